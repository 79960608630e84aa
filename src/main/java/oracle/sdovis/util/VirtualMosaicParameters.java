/*
 * Holds the settings for a virtual mosaic built from raster tables and converts them to and from
 * an XML fragment. Callers either register source tables with addTable, each with a column and an
 * optional condition, or set a single SQL query; getParametersAsXML writes the SQL when one is set
 * and the table list otherwise. parseParameters reads a virtual_mosaic element through
 * XMLDOMParser and resets each option to its default when its attribute is absent, then rebuilds
 * the table list or SQL. The writer omits most attributes still at their defaults, and the reader
 * restores those same defaults.
 */
package oracle.sdovis.util;

import java.util.ArrayList;

import oracle.mapviewer.share.XMLUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VirtualMosaicParameters {
    /**
     * One source entry, made of a table name, a column and an optional query condition; there are
     * no setters, so an entry only changes by being replaced, and the no-argument constructor
     * leaves all three null.
     */
    private class VirtualMosaicTableDef {
        private String table = null;
        private String georcolumn = null;
        private String queryCondition = null;
        
        public VirtualMosaicTableDef() {
        }
        public VirtualMosaicTableDef(String table, String column, String condition) {
            this.table = table;
            this.georcolumn = column;
            this.queryCondition = condition;
        }
        public String getGeoRasterTable() {
            return table;
        }
        public String getGeoRasterColumn() {
            return georcolumn;
        }
        public String getQueryCondition() {
            return queryCondition;
        }
    }
    
    /**
     * getParametersAsXML compares color balance and common point rule with case-sensitive equals,
     * so stored values must use these exact upper-case spellings; parseParameters upper-cases what
     * it reads.
     */
    public static String COLORBALANCE_NONE = "NONE";
    public static String COLORBALANCE_LINEARSTRETCHING = "LINEARSTRETCHING";
    public static String COLORBALANCE_NORMALIZATION = "NORMALIZATION";
    public static String COMMONPOINTRULE_START = "START";
    public static String COMMONPOINTRULE_END = "END";
    public static String COMMONPOINTRULE_LATEST = "LATEST";
    public static String COMMONPOINTRULE_OLDEST = "OLDEST";
    public static String COMMONPOINTRULE_CTC = "CTC";
    public static String COMMONPOINTRULE_HIGH = "HIGH";
    public static String COMMONPOINTRULE_LOW = "LOW";
    public static String COMMONPOINTRULE_AVERAGE = "AVERAGE";
    public static String COMMONPOINTRULE_HIGHRES = "HIGHRES";

    public static String RESAMPLING_NN = "NN";
    public static String RESAMPLING_BILINEAR = "BILINEAR";
    public static String RESAMPLING_BIQUADRATIC = "BIQUADRATIC";
    public static String RESAMPLING_CUBIC = "CUBIC";
    public static String RESAMPLING_AVERAGE4 = "AVERAGE4";
    public static String RESAMPLING_AVERAGE16 = "AVERAGE16";    
        
    /**
     * Kept in insertion order, which is also the order the table elements are written in.
     */
    private ArrayList<VirtualMosaicTableDef> vmMosaicTables = new ArrayList<VirtualMosaicTableDef>();
    /**
     * When non-null, the XML output contains this query and none of the registered tables.
     */
    private String vmMosaicSQL = null;
    private String vmColorBalance = COLORBALANCE_NONE;
    private boolean vmFillGap = true;
    private boolean vmNODATA = false;
    private String vmResampling = RESAMPLING_BILINEAR;
    /**
     * setResamplingTolerance keeps this between 0 and 0.5; the default 0.5 is left out of the XML.
     */
    private double vmResamplingTolerance = 0.5;
    private boolean vmResolutionFilter = true;
    /**
     * Written to XML only when color balance is LINEARSTRETCHING; the setters keep both bounds
     * within 0 to 255.
     */
    private int vmMinStretchValue = 0;
    private int vmMaxStretchValue = 255;
    /**
     * Written to XML only when color balance is NORMALIZATION.
     */
    private double vmMean = 1.0f;
    private double vmStandardDeviation = 1.0f;
    private String vmCommonPointRule = COMMONPOINTRULE_START;
    private int vmSrid = 8307;  // LongLat WGS84

    /**
     * Ignores a null table or column. Duplicates are matched on the table and column pair without
     * regard to case or condition, so adding ("T","C","a=1") after ("t","c",null) keeps the first
     * entry and its null condition.
     */
    public void addTable(String table, String column, String condition) {
        if(table == null || column == null) return;
        for(int i=0; i<vmMosaicTables.size(); i++) {
            VirtualMosaicTableDef vm = vmMosaicTables.get(i);
            if(vm.getGeoRasterTable().equalsIgnoreCase(table) &&
                vm.getGeoRasterColumn().equalsIgnoreCase(column))
                return;
        }
        VirtualMosaicTableDef vmDef = new VirtualMosaicTableDef(table, column, condition);
        vmMosaicTables.add(vmDef);
    }
    
    public int getNumberOfTables() {
        return vmMosaicTables.size();
    }
    
    public void clearTables() {
        vmMosaicTables.clear();
    }
    
    /**
     * Returns null for any index outside 0 to size minus one, which covers every index when the
     * list is empty.
     */
    public String getTable(int index) {
        if(vmMosaicTables.size() == 0) return null;
        if(index<0 || index>=vmMosaicTables.size())
            return null;
        
        VirtualMosaicTableDef vm = vmMosaicTables.get(index);
        return vm.getGeoRasterTable();
    }
    
    public String getTableColumn(int index) {
        if(vmMosaicTables.size() == 0) return null;
        if(index<0 || index>=vmMosaicTables.size())
            return null;
        
        VirtualMosaicTableDef vm = vmMosaicTables.get(index);
        return vm.getGeoRasterColumn();
    }

    /**
     * Null also comes back for a valid index whose table has no condition, so null alone does not
     * show a bad index.
     */
    public String getTableCondition(int index) {
        if(vmMosaicTables.size() == 0) return null;
        if(index<0 || index>=vmMosaicTables.size())
            return null;
        
        VirtualMosaicTableDef vm = vmMosaicTables.get(index);
        return vm.getQueryCondition();
    }
    
    /**
     * Setting a query does not clear the table list; the tables stay stored but are not written
     * while the query is non-null.
     */
    public void setSQL(String sql) {
        vmMosaicSQL = sql;
    }
    
    public String getSQL() {
        return vmMosaicSQL;
    }
    
    public String getColorBalance() {
        return vmColorBalance;
    }
    
    public void setColorBalance(String color) {
        vmColorBalance = color;
    }

    public boolean getFillGap() {
        return vmFillGap;
    }
    
    public void setFillGap(boolean fillgap) {
        vmFillGap = fillgap;
    }
    
    public boolean getIncludeNODATA() {
        return vmNODATA;
    }
    
    public void setIncludeNODATA(boolean nodata) {
        vmNODATA = nodata;
    }
    
    public String getResamplingMode() {
        return vmResampling;
    }
    
    public void setResamplingMode(String resampling) {
        vmResampling = resampling;
    }
    
    public double getResamplingTolerance() {
        return vmResamplingTolerance;
    }
    
    /**
     * Clamps into 0 to 0.5: 0.8 becomes 0.5 and -1 becomes 0.
     */
    public void setResamplingTolerance(double tol) {
        if(tol<0.0f) vmResamplingTolerance=0.0f;
        else if(tol>0.5f) vmResamplingTolerance=0.5f;
        else vmResamplingTolerance=tol;
    }
    
    public boolean getApplyResolutionFilter() {
        return vmResolutionFilter;
    }
    
    public void setApplyResolutionFilter(boolean filter) {
        vmResolutionFilter = filter;
    }
    
    public int getMinStretchValue() {
        return vmMinStretchValue;
    }
    
    /**
     * Clamps into 0 to 255, so 300 becomes 255; min and max are not checked against each other.
     */
    public void setMinStretchValue(int value) {
        if(value<0) vmMinStretchValue=0;
        else if(value>255) vmMinStretchValue=255;
        else vmMinStretchValue=value;
    }
    
    public int getMaxStretchValue() {
        return vmMaxStretchValue;
    }
    
    public void setMaxStretchValue(int value) {
        if(value<0) vmMaxStretchValue=0;
        else if(value>255) vmMaxStretchValue=255;
        else vmMaxStretchValue=value;
    }
    
    public double getMean() {
        return vmMean;
    }
    
    public void setMean(double mean) {
        vmMean = mean;
    }
    
    public double getStandardDeviation() {
        return vmStandardDeviation;
    }
    
    public void setStandardDeviation(double std) {
        vmStandardDeviation = std;
    }
    
    public String getCommonPointRule() {
        return vmCommonPointRule;
    }
    
    public void setCommonPointRule(String rule) {
        vmCommonPointRule = rule;
    }
    
    public int getSrid() {
        return vmSrid;
    }
    
    /**
     * Any value of zero or below falls back to 8307.
     */
    public void setSrid(int srid) {
        if(srid<=0) vmSrid = 8307;
        else vmSrid = srid;
    }
    
    /**
     * Returns indented element text ending in a newline. srid is always written; other attributes
     * appear only when they differ from their defaults.
     */
    public String getParametersAsXML() {
        String vmString = "";
        vmString += "  <virtual_mosaic ";
        vmString += " srid=\"" + vmSrid + "\"";
        // Matching is case-sensitive: "linearstretching" given to setColorBalance is written as
        // color_balance but without the stretch bounds.
        if(vmColorBalance!=null && !vmColorBalance.equals(COLORBALANCE_NONE)) {
            vmString += " color_balance=\"" + vmColorBalance + "\"";
            if(vmColorBalance.equals(COLORBALANCE_LINEARSTRETCHING)) {
                vmString += " min_stretch_value=\"" + vmMinStretchValue + "\"";
                vmString += " max_stretch_value=\"" + vmMaxStretchValue + "\"";
            } else if(vmColorBalance.equals(COLORBALANCE_NORMALIZATION)) {
                vmString += " mean=\"" + vmMean + "\"";
                vmString += " standard_deviation=\"" + vmStandardDeviation + "\"";
            }
        }
        if(vmCommonPointRule!=null && !vmCommonPointRule.equals(COMMONPOINTRULE_START))
            vmString += " common_point_rule=\"" + vmCommonPointRule + "\"";
        if(!vmFillGap) vmString += " fill_gap=\"false\"";
        if(vmNODATA) vmString += " nodata_cell=\"true\"";
        if(!vmResolutionFilter) vmString += " resolution_filter=\"false\"";
        if(!vmResampling.equalsIgnoreCase(RESAMPLING_BILINEAR))
            vmString += " resampling_mode=\"" + vmResampling + "\"";
        // Exact comparison, so any value other than 0.5, such as 0.25, is written out.
        if(vmResamplingTolerance!=0.5)
            vmString += " resampling_tolerance=\"" + vmResamplingTolerance + "\"";
        vmString += ">\n";
        // The query wins over the table list; with no query, an empty list still produces an empty
        // tables element.
        if(vmMosaicSQL != null) {
            vmString += "    <sql>" + XMLUtil.replaceXMLEntities(vmMosaicSQL) + "</sql>\n";
        } else {
            vmString += "    <tables>\n";
            for(int i=0; i<vmMosaicTables.size(); i++) {
                VirtualMosaicTableDef tdef = vmMosaicTables.get(i);
                vmString += "      <table name=\"" +
                    XMLUtil.replaceXMLEntities(tdef.getGeoRasterTable()) + "\"" +
                    " georaster_column=\"" + XMLUtil.replaceXMLEntities(tdef.getGeoRasterColumn()) + "\"";
                // query_condition appears only when the entry has one.
                if(tdef.getQueryCondition() != null) {
                    vmString += " query_condition=\"" +
                        XMLUtil.replaceXMLEntities(tdef.getQueryCondition()) + "\"";
                }
                vmString += " />\n";
            }
            vmString += "    </tables>\n";
        }
        vmString += "  </virtual_mosaic>\n";
            
        return vmString;
     }
    
    /**
     * Does nothing when parser is null or has no virtual_mosaic element; otherwise every option
     * below is overwritten, either from its attribute or with its default.
     */
    public void parseParameters(XMLDOMParser parser) {
        if(parser == null) return;
        
        Node vmNode = parser.getElementNode("virtual_mosaic");
        if(vmNode != null) {
            // An empty or non-numeric srid is ignored and the previous value kept; a parsed value
            // of zero or below becomes 8307 through setSrid.
            String SRID = XMLDOMParser.getAttribute(vmNode, "srid");
            if(SRID!=null && SRID.length()>0) {
                try {
                    int s = Integer.parseInt(SRID);
                    this.setSrid(s);
                } catch(Exception ex) {
                    
                }
            }
            
            String cbal = XMLDOMParser.getAttribute(vmNode, "color_balance");
            if(cbal != null) {
                // Any value is stored upper-cased, including names that match none of the
                // constants.
                vmColorBalance = cbal.toUpperCase();
                if(cbal.toUpperCase().equalsIgnoreCase(COLORBALANCE_LINEARSTRETCHING)) {
                    String minst = XMLDOMParser.getAttribute(vmNode, "min_stretch_value");
                    String maxst = XMLDOMParser.getAttribute(vmNode, "max_stretch_value");
                    // A missing or non-numeric attribute makes parseInt throw; when only max
                    // fails, as with min "10" and max "x", min is already 10 and max keeps its old
                    // value. Values are assigned directly, outside the setters' 0 to 255 clamp.
                    try {
                        vmMinStretchValue = Integer.parseInt(minst);
                        vmMaxStretchValue = Integer.parseInt(maxst);
                    } catch(Exception ex) {
                        System.out.println("Invalid min or max stretch value.");
                    }
                } else if(cbal.toUpperCase().equalsIgnoreCase(COLORBALANCE_NORMALIZATION)) {
                    String mean = XMLDOMParser.getAttribute(vmNode, "mean");
                    String std = XMLDOMParser.getAttribute(vmNode, "standard_deviation");
                    // Same pattern as the stretch bounds: mean may be updated even when the
                    // standard deviation fails to parse.
                    try {
                        vmMean = Double.parseDouble(mean);
                        vmStandardDeviation = Double.parseDouble(std);
                    } catch(Exception ex) {
                        System.out.println("Invalid mean or standard deviation value.");
                    }
                }
            } else {
                vmColorBalance = COLORBALANCE_NONE;
            }
            
            String cptrule = XMLDOMParser.getAttribute(vmNode, "common_point_rule");
            if(cptrule != null) {
                vmCommonPointRule = cptrule.toUpperCase();
            } else {
                vmCommonPointRule = COMMONPOINTRULE_START;
            }
            
            // Only "false" in any case, ignoring surrounding spaces, turns gap filling off; any
            // other text, such as "no", leaves it on.
            String fillGap = XMLDOMParser.getAttribute(vmNode, "fill_gap");
            if(fillGap != null) {
                if(fillGap.trim().equalsIgnoreCase("false"))
                    vmFillGap = false;
                else
                    vmFillGap = true;
            } else {
                vmFillGap = true;
            }
            
            // Only "true", trimmed and in any case, enables NODATA cells; every other value
            // disables them.
            String nodataCell = XMLDOMParser.getAttribute(vmNode, "nodata_cell");
            if(nodataCell != null) {
                if(nodataCell.trim().equalsIgnoreCase("true"))
                    vmNODATA = true;
                else
                    vmNODATA = false;
            } else {
                vmNODATA = false;
            }
            
            String resFilter = XMLDOMParser.getAttribute(vmNode, "resolution_filter");
            if(resFilter != null) {
                if(resFilter.trim().equalsIgnoreCase("false"))
                    vmResolutionFilter = false;
                else
                    vmResolutionFilter = true;
            } else {
                vmResolutionFilter = true;
            }
            
            String resampleMode = XMLDOMParser.getAttribute(vmNode, "resampling_mode");
            if(resampleMode != null) {
                vmResampling = resampleMode.toUpperCase();
            } else {
                vmResampling = RESAMPLING_BILINEAR;
            }
            
            // Falls back to the shorter attribute name when the full one is absent. A non-numeric
            // value becomes 0.5, but a numeric one is stored without the setter's clamp, so "2"
            // stays 2.0.
            String resampleTol = XMLDOMParser.getAttribute(vmNode, "resampling_tolerance");
            if(resampleTol == null) resampleTol = XMLDOMParser.getAttribute(vmNode, "resampling_tol");
            if(resampleTol !=null) {
                try {
                    vmResamplingTolerance = Double.parseDouble(resampleTol);
                } catch(Exception ex) {
                    vmResamplingTolerance = 0.5;
                }
            } else {
                vmResamplingTolerance = 0.5;
            }
            
            // Cleared first so the result reflects only this XML, not tables or a query from
            // earlier calls.
            vmMosaicSQL = null;
            vmMosaicTables.clear();
            Node tablesNode = parser.getElementNode("tables");
            // When a tables element exists, any sql element is never read.
            if(tablesNode != null) {
                NodeList nodes = parser.getElementNodes("table");
                if (nodes != null && nodes.getLength() > 0) {
                    for(int i=0; i<nodes.getLength(); i++) {
                        Node tb = nodes.item(i);
                        String tableName = XMLDOMParser.getAttribute(tb, "name");
                        // Entries lacking a non-blank name or column are skipped; a blank
                        // condition becomes null, and the trimmed values go through addTable,
                        // which drops duplicates.
                        if(tableName == null || tableName.trim().length()==0) continue;
                        String georColumn = XMLDOMParser.getAttribute(tb, "georaster_column");
                        if(georColumn == null || georColumn.trim().length()==0) continue;
                        String qcondition = XMLDOMParser.getAttribute(tb, "query_condition");
                        if(qcondition != null && qcondition.trim().length()==0) qcondition=null;
                        if(qcondition != null) qcondition = qcondition.trim();
                        addTable(tableName.trim(), georColumn.trim(), qcondition);
                    }
                }
            } else {
                Node sqlNode = parser.getElementNode("sql");
                // Only the first child node's value is taken; an empty sql element leaves the
                // query null.
                if(sqlNode !=null && sqlNode.getFirstChild()!= null) {
                    vmMosaicSQL = sqlNode.getFirstChild().getNodeValue();
                }
            }
        }
    }
}
