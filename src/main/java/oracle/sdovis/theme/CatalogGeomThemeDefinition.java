/*
 * Holds the definition of a geometry theme built from one base table: its geometry column, its key
 * column or columns, an ordered array of styling rules and its data-cache settings. The
 * constructor derives the composite-key count, a default cache group name and the pass-through
 * flag from its arguments. Cache groups for each SRID are created on demand through CacheMgr2 and
 * remembered in sridCache, keyed by SRID. The styling rules feed the XML serialization in
 * getXMLDefinition and its static helpers, and also the style listings, which compare names
 * without regard to case. Index name, MBR and geodetic settings are only stored and returned here.
 */
package oracle.sdovis.theme;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.FeatureSet;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.spatial.util.RTree;

/**
 * Vector type theme.
 *   baseTable      - data table name
 *   spatialColumn  - geometry column name
 *   keyColumn      - pick column name
 *   styleRules     - list of StylingRule
 */
public class CatalogGeomThemeDefinition extends VectorThemeDefinition {

    /**
     * One logger shared by every instance; it reports cache group creation and style cache lookups
     * that fail.
     */
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Order matters: the single-array rendering-rule accessors act on element 0 only, and the
     * two-dimensional setter pairs rows with rules by position. A null value means no rules, and
     * most listing methods then return null.
     */
    protected StylingRule[] styleRules = null;
    protected String baseTable;
    protected String spatialColumn;
    /**
     * "ROWID" survives only with the no-argument constructor, because the full constructor
     * overwrites this with its argument.
     */
    protected String keyColumn = "ROWID";

    // data cache definitions
    protected String cacheSubRegionName = null;
    /**
     * Default group name from the constructor; for example, table ROADS and column GEOM give
     * "ROADS_GEOM_PDT_GEOM". Groups for a specific SRID are kept in sridCache instead.
     */
    protected String cacheGroupName = null;
    /**
     * In the XML, 2 is written as caching="all" and 3 as "none"; 1 and any other value give
     * "normal". Mode 2 also makes createCacheGroup pin the group.
     */
    protected int    cachingMode = 1;
    protected double mXMin, mYMin, mXMax, mYMax;

    /**
     * Maps an Integer SRID to a cache group name. It is filled only after a successful
     * createCacheGroup, so an entry means the group was created.
     */
    protected Hashtable sridCache = new Hashtable(5);

    protected boolean no_Unpickler = false;
    protected boolean reorient_Lines = true;

    /**
     * The tree and its MBR are only returned by getters in this class.
     */
    protected RTree styTree = null;
    protected Rectangle2D treeMBR = null;
    protected Vector styFeats = new Vector(100, 100);

    // to used directly the query specified in the styling rule
    protected boolean mPassThrough = false;

    // table alias used in join query, for example "srm, sdo_rdf"
    protected String table_Alias = null;

    // type name in case the baseColumn is object type. e.g. foo.bar
    protected String baseColumnType = null;

    boolean isHeatMapTheme = false;

    private String rtreeIndexName;

    /**
     * Both MBRs and the geodetic flag are held only for callers, through their setters and
     * getters.
     */
    private Rectangle2D baseTableMBR;
    private Rectangle2D baseTableLatLonMBR;

    private boolean basetableGeodetic;

    /**
     * Defaults to enabled until a caller turns it off.
     */
    private boolean spatialIndexHintEnabled = true;

    /**
     * Stays 1 unless the constructor finds a composite key; setKeyColumn does not recompute it.
     */
    private int numKeyColumns = 1;

    private FeatureSet featureSet;

    /**
     * Stores the arguments and then derives the key count, the default cache group name and the
     * pass-through flag. Every element of styleRules must be non-null here, because each one is
     * asked isQueryPassThrough().
     */
    public CatalogGeomThemeDefinition(String name, String dataSrc, String baseTable,
                                      String spatialColumn,
                                      String keyColumn,
                                      StylingRule[] styleRules, int srid) {
        this.name = name;
        this.dataSource = dataSrc;
        this.baseTable = baseTable;
        this.spatialColumn = spatialColumn;
        this.keyColumn = keyColumn;
        this.styleRules = styleRules;
        this.srid = srid;
        // The key count is computed only here, so a later key change leaves it as it was.
        if (ThemeUtils.isCompositeKey(keyColumn)) {
            numKeyColumns = ThemeUtils.getCompositeKeyCount(keyColumn);
        }
        this.cacheGroupName = baseTable + "_" + spatialColumn + "_" + "PDT_GEOM";
        // One pass-through rule is enough to mark the whole theme, so the scan stops at the first
        // match.
        if (styleRules != null) {
            // check if the SQL text is specified in any of the styles
            for (int i = 0; i < styleRules.length; i++) {
                StylingRule sr  = styleRules[i];
                if (sr.isQueryPassThrough()) {
                    mPassThrough = true;
                    break;
                }
            }
        }
    }

    /**
     * Leaves every field at its default: key "ROWID", no rules, no cache group name and one key
     * column.
     */
    public CatalogGeomThemeDefinition() {
    }


    public FeatureSet getFeatureSet(){
    	return this.featureSet;
    }

    public void setFeatureSet(FeatureSet fs){
    	this.featureSet = fs;
    }

    /**
     * Reflects the rules passed to the constructor; setStylingRules does not update this flag.
     */
    public boolean isQueryPassThrough() {
        return mPassThrough;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public void setBaseTable(String t) {
        baseTable = t;
    }
    
    public String getGeomColumn() {
        return spatialColumn;
    }

    public void setGeomColumn(String geom) {
        spatialColumn = geom;
    }

    /**
     * numKeyColumns is not updated here, so callers that switch to a composite key also see the
     * old count.
     */
    public void setKeyColumn(String key) {
        keyColumn = key;
    }
    
    public String getKeyColumn() {
        return keyColumn;
    }

    public String getCacheSubRegionName() {
        return cacheSubRegionName;
    }
    
    public void setCacheSubRegionName(String n) {
        cacheSubRegionName = n;
    }
    
    public int getCachingMode() {
        return cachingMode;
    }

    public void setCachingMode(int m) {
        cachingMode = m;
    }
    
    public int getNumKeyColumns() {
        return numKeyColumns;
    }

    public String getCacheGroupName() {
        return cacheGroupName;
    }
    
    public void setCacheGroupName(String cg) {
        cacheGroupName = cg;
    }

    /**
     * mPassThrough is not recomputed, so the flag may no longer match the new rules.
     */
    public void setStylingRules(StylingRule[] sr) {
        styleRules = sr;
    }
    
    public StylingRule[] getStylingRules() {
        return styleRules;
    }
    
    /**
     * Returns true only when some non-null rule has a label style and its label function parses to
     * a positive number. For example "1" counts, while "0", an expression that is not a number, or
     * null does not.
     */
    public boolean hasTextLabel() {
        if (styleRules == null) 
            return false;
        for(int i=0; i<styleRules.length; i++) {
            StylingRule rule = styleRules[i];
            if (rule == null)
                continue;
            if (rule.getLabelStyleName() != null) {
                // the label function must resolve to a positive number
                // for the rule to be labeled
                String func = rule.getLabelFunction();
                double f = 0.0;
                try {
                    // A function that cannot be parsed, null included, throws here and leaves f at
                    // 0.0, so the rule is treated as unlabeled.
                    f = Double.parseDouble(func);
                } catch (Exception e) {}
                if (f > 0.0)
                    return true;
            }
        }
        return false;
    }
    
    public String getThemeType() {
    	return "GEOM_CATALOG";
    }

    /**
     * Looks up the group made by createCacheGroup for that SRID and returns null if none exists
     * yet. This is separate from the no-argument getter, which returns the default group name.
     */
    public String getCacheGroupName(int SRid) {
        Integer id = new Integer(SRid);
        Object obj = sridCache.get(id);

        if (obj != null)
            return obj.toString();
        else
            return null;
    }

    public Hashtable getSRidCache() {
        return sridCache;
    }
    
    /**
     * Returns false when the SRID already has a group or when creation throws, and true only when
     * a new group is created and recorded. For example, ROADS, GEOM and SRID 8307 give
     * "ROADS_GEOM_8307_PDT_GEOM". cacheSubRegionName should be set first, because it is passed
     * through as the region.
     */
    public boolean createCacheGroup(int SRid) {
        //Create cache group if needed...
        Integer id = new Integer(SRid);

        if (sridCache.get(id) != null) {
            log.info("Cache group for SRid " + SRid + " already exists.");
            return false;
        }

        // Create new cache group for SRID SRid
        log.finer("Creating a cache group for SRID: " + SRid);

        String CacheGroup = baseTable + "_" + spatialColumn + "_" + SRid + "_PDT_GEOM";
        log.finer("Cache group: " + CacheGroup);

        boolean pinned = (cachingMode == 2);
        try {
            CacheMgr2.createGeomGroup(cacheSubRegionName, CacheGroup, 0, pinned);
        } catch (Exception e) {
            log.severe(e.getMessage());
            return false;
        }
        // The group is recorded only after creation succeeds, so a failed SRID can be tried again
        // later.
        sridCache.put(id, CacheGroup);
        return true;
    }

    public Rectangle2D getTreeMBR() {
        return treeMBR;
    }

    public RTree getTree() {
        return styTree;
    }

    /**
     * Get the theme definition in an xml string
     */
    public String getXMLDefinition() {
        // Builds a root styling_rules element carrying the common attributes, an optional
        // hidden_info block, and one rule element per styling rule with its features and label
        // children.
        StringBuffer xmlDef = new StringBuffer(2048);
        xmlDef.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        xmlDef.append("<styling_rules");
        
        getCommonAttributes(xmlDef);
        
        xmlDef.append(">\n");
        // hidden info fields
        getInfoFields(xmlDef);

        // for each rules
        StylingRule[] rules = getStylingRules();
        // With no rules the root element is left empty. When rules exist, every element must be
        // non-null, because the helpers call methods on it.
        if (rules != null) {
            for(int i=0;i<rules.length;i++) {
                StylingRule    sr = rules[i];
                xmlDef.append("  <rule"+getRuleAttributes(sr)+">\n");
                xmlDef.append(getRuleFeatures(sr));
                xmlDef.append(getRuleLabel(sr));
                xmlDef.append("  </rule>\n");
            }
        }
        xmlDef.append("</styling_rules>");
        return xmlDef.toString();
    }

    /**
     * Example: caching mode 2 with key ROWID appends ` theme_type="GEOM_CATALOG"
     * key_column="ROWID" caching="all"`. A key column that is null or blank is left out.
     */
    void getCommonAttributes(StringBuffer xmlAttr) {
        // theme_type
        String themeType = getThemeType();
        if (themeType != null) {
            if (themeType.trim().length() > 0) {
                xmlAttr.append(" theme_type=\""+themeType+"\"");
            }
        }
        
        String key = getKeyColumn();
        if (key != null) {
            if (key.trim().length() > 0) {
                xmlAttr.append(" key_column=\""+key+"\"");
            }
        }
        
        int cm = this.getCachingMode();
        String caching = "normal";
        if (cm == 2) {
           caching = "all";
        } else if (cm == 3) {
           caching = "none";
        }

        // caching is always one of three non-empty words, so this attribute is always written.
        if (caching != null) {
            if (caching.trim().length() > 0) {
                xmlAttr.append(" caching=\""+caching+"\"");
            }
        }

        if (table_Alias != null) {
            xmlAttr.append(" table_alias=\""+table_Alias+"\"");
        }
    }
    
    /**
     * Writes nothing when identifiableColumns, inherited from the parent class, is null or empty.
     * Otherwise it writes one field element per column, holding its name and display name.
     */
    void getInfoFields(StringBuffer infoFields) {
        if (identifiableColumns == null || identifiableColumns.length == 0) {
            return;
        }
        
        infoFields.append("  <hidden_info>\n");
        for(int i=0; i< identifiableColumns.length; i++) {
            infoFields.append("    <field column=\""+identifiableColumns[i].getName()+"\""+" name=\""+identifiableColumns[i].getDisplayName()+"\"/>\n");
        }
        infoFields.append("  </hidden_info>\n");
    }

    /**
     * Example: attribute columns ["NAME","TYPE"] with order by POP and sort order DESC give `
     * column="NAME,TYPE" order_by="POP" sort_order="DESC"`. A non-null array must have at least
     * one element, because attr[0] is always read. sort_order is written only when order_by is
     * present.
     */
    public static String getRuleAttributes(StylingRule sr) {
        String ruleAttr = "";

        if (sr.getStarColumn()) {
            ruleAttr += " column=\"*\"";
        } else {
            String[] attr = sr.getAttributeColumnsAsArray();
            if (attr != null) {
                ruleAttr += " column=\""+attr[0];
                for(int i=1; i< attr.length; i++)
                    ruleAttr += ","+attr[i];
                ruleAttr += "\"";
            }
        }

        String orderBy = sr.getOrderByColumns();
        if (orderBy != null) {
            ruleAttr += " order_by=\"" + orderBy + "\"";
            String sortOrder = sr.getSortOrder();
            if (sortOrder != null)
                ruleAttr += " sort_order=\"" + sortOrder + "\"";
        }
        return ruleAttr;
    }

    /**
     * Example: style C.RED and condition "pop > 5" give `    <features style="C.RED"> pop &gt; 5
     * </features>`. Only the condition text is passed through removeXMLEntities.
     */
    public static String getRuleFeatures(StylingRule sr) {
        String ruleFeat = "    <features";
        boolean asis = sr.isQueryPassThrough();
        if (asis) {
            ruleFeat += " asis=\"true\"";
        }
        // get the feature style
        String styleName = sr.getFeatureStyleName();
        if (styleName != null) {
            ruleFeat += " style=\""+styleName+"\"";
        }
        ruleFeat += ">";
        // get the feature condition
        String featCondition = sr.getFeatureCond();
        if (featCondition != null) {
            StringBuffer str = new StringBuffer(featCondition);
            str = removeXMLEntities(str);
            ruleFeat += " "+str.toString();
        }
        ruleFeat += " </features>\n";
        return ruleFeat;
    }

    /**
     * Returns an empty string unless the rule is labeled and its label function parses to a
     * positive number, the same test hasTextLabel uses plus getLabeled. Example: function "1",
     * column NAME and style T.LABEL give `    <label column="NAME" style="T.LABEL"> 1 </label>`.
     */
    public static String getRuleLabel(StylingRule sr) {
        // if no label, then return
        if (!sr.getLabeled())
            return "";
        // if label function is 0, then not labeled
        double v = 0.0;
        try {
            v = Double.parseDouble(sr.getLabelFunction());
        } catch (Exception e) {}
        // A null function has already failed to parse and left v at 0.0, so this null test only
        // spells out that case.
        if (sr.getLabelFunction() == null || v <= 0.0)
            return "";
        
        String ruleLabel = "    <label";
        String labelCol = sr.getLabelColumn();
        if (labelCol != null) {
            ruleLabel += " column=\""+labelCol+"\"";
        }
        // get the label style
        String labelStyle = sr.getLabelStyleName();
        if (labelStyle != null) {
            ruleLabel += " style=\""+labelStyle+"\"";
        }
        ruleLabel += ">";
        // get the label function
        String labelFunc = sr.getLabelFunction();
        if (labelFunc != null) {
            ruleLabel += " "+labelFunc;
        }
        ruleLabel += " </label>\n";
        return ruleLabel;
    }

    /**
     * Replaces <, > and " inside the buffer it is given, which changes the caller's buffer, and
     * returns that same buffer. Each loop searches again from the start after every replacement.
     * The loops end because the inserted entities contain none of the three searched characters.
     * Example: a<b"c becomes a&lt;b&quot;c.
     */
    public static StringBuffer removeXMLEntities(StringBuffer inBuf) {
        int idx = 0;
        String inStr = inBuf.toString();
        // replace < with &lt;
        while ((idx = inStr.indexOf("<")) >= 0)  {
            inBuf = inBuf.replace(idx, idx+1, "&lt;");
            inStr = inBuf.toString();
        }
        // replace > with &gt;
        while ((idx = inStr.indexOf(">")) >= 0)  {
            inBuf = inBuf.replace(idx, idx+1, "&gt;");
            inStr = inBuf.toString();
        }
        // replace " with &quot;
        while ((idx = inStr.indexOf("\"")) >= 0) {
            inBuf = inBuf.replace(idx, idx+1, "&quot;");
            inStr = inBuf.toString();
        }
        return inBuf;
    }

    public String getTableAlias() {
        return table_Alias;
    }
    /**
     *   Set the table alias, e.g. "srm, sdo_rdf"
     */
    public void setTableAlias(String alias) {
        table_Alias = alias;
    }

    /**
     * Collect the highlight, rendering and labeling styles used by this theme definition.
     * @return the styles found in the style cache, or null if there are none to look up
     */
    public ThemeStyleInfo[] getStyleList() {
        if (this.styleRules == null || styleRules.length == 0)
            return null;

        int i, j;
        // Styles are resolved against the style cache of this theme's data source, so a data
        // source with no cache yields null even when rules exist.
        StyleCache sc = DSManager.getStyleCache(dataSource);

        if (null == sc) {
            log.warning("cannot locate the style cache for datasource: " + dataSource);
            return null;
        }

        Vector stylesV = new Vector();

        // process highlight style
        String name = getHighlightStyleName();
        // The highlight name is not added to renderStyles, so the same style may appear again
        // below as a plain rendering entry.
        if (name != null) {
            Style sty = sc.get(name);
            if (null == sty) {
                log.warning("Highlight style '" + name + "' cannot be found for theme "  + getName() + ".");
            } else {
                ThemeStyleInfo si = new ThemeStyleInfo(name);
                si.setRendering(true);
                si.setHighlighting(true);
                si.setType(sty.getModel().getTypeName());
                si.setDescription(sty.getModel().getDescription());
                stylesV.add(si);
            }
        }

        ArrayList<String> renderStyles = new ArrayList();
        ArrayList<String> labelStyles = new ArrayList();
        // For each rule, in order, this checks the feature style, then the styles of its rendering
        // rules, then its label style. Render and label names are deduplicated separately as
        // uppercase strings, so one style can be listed once as a render style and once as a label
        // style.
        for (i = 0; i < styleRules.length; i++) {
            StylingRule r = styleRules[i];
            name = r.getFeatureStyleName();
            // A name is recorded as seen only after the cache finds it, so a missing style is
            // looked up again and warned about each time it recurs.
            if (name != null && !renderStyles.contains(name.toUpperCase())) {
                Style sty = sc.get(name);
                if (null == sty) {
                    log.warning("Render style '" + name + "' cannot be found for theme "  + getName() + ".");
                } else {
                    ThemeStyleInfo si = new ThemeStyleInfo(name);
                    si.setRendering(true);
                    si.setType(sty.getModel().getTypeName());
                    si.setDescription(sty.getModel().getDescription());
                    stylesV.add(si);
                    renderStyles.add(name.toUpperCase());
                }
            }
                // Rendering-rule styles share the renderStyles list with feature styles, so a
                // style used both ways is listed only once.
                RenderingRule[] rrules = styleRules[i].getRenderingRules();
                if (rrules != null) {
                    for(j = 0; j < rrules.length; j++) {
                        name = rrules[j].getStyleName();
                        if (name != null && !renderStyles.contains(name.toUpperCase())) {
                            Style sty = sc.get(name);
                            if (null == sty) {
                                log.warning("Render style '" + name + "' cannot be found for theme "  + getName() + ".");
                            } else {
                                ThemeStyleInfo si = new ThemeStyleInfo(name);
                                si.setRendering(true);
                                si.setType(sty.getModel().getTypeName());
                                si.setDescription(sty.getModel().getDescription());
                                stylesV.add(si);
                                renderStyles.add(name.toUpperCase());
                            }
                        }
                    }
                }
                name = r.getLabelStyleName();
                if (name != null && !labelStyles.contains(name.toUpperCase())) {
                    Style sty = sc.get(name);
                    if (null == sty) {
                        log.warning("Label style '" + name + "' cannot be found for theme " + getName() + ".");
                    } else {
                        ThemeStyleInfo si = new ThemeStyleInfo(name);

                        si = new ThemeStyleInfo(name);
                        si.setLabeling(true);
                        si.setType(sty.getModel().getTypeName());
                        si.setDescription(sty.getModel().getDescription());
                        stylesV.add(si);
                        labelStyles.add(name.toUpperCase());
                    }
                }
        }

        // Rules that exist but whose styles were all missing give an empty array, not null.
        return (ThemeStyleInfo[])stylesV.toArray(new ThemeStyleInfo[stylesV.size()]);        
    }

    /**
     * Pairs row i with styling rule i. Extra rows are ignored, and rules beyond the last row keep
     * the rendering rules they already had.
     */
    public void setRenderingRules(RenderingRule[][] rrules) {
        if (this.styleRules == null || rrules == null || this.styleRules.length == 0)
            return;
        // match up the rendering rules
        for(int i=0; i < styleRules.length; i++) {
            if (rrules.length > i)
                styleRules[i].setRenderingRules(rrules[i]);
        }
    }

    /**
     * ruleIndex must not be negative; an index past the end returns null.
     */
    public RenderingRule[] getRenderingRules(int ruleIndex) {
        if (this.styleRules == null || this.styleRules.length == 0)
            return null;
        if (ruleIndex >= this.styleRules.length)
            return null;
        return styleRules[ruleIndex].getRenderingRules();
    }

    /**
     * Get rendering rules. Returns the rendering rules of the first styling rule.
     */
    public RenderingRule[] getRenderingRules() {
        if (this.styleRules == null || this.styleRules.length == 0)
            return null;
        return styleRules[0].getRenderingRules();
    }

    /**
     * Set the rendering rules on the first styling rule.
     * @param rrules rendering rules to apply
     */
    @Override
    public void setRenderingRules(RenderingRule[] rrules) {
        if (this.styleRules == null || this.styleRules.length == 0)
            return;
        styleRules[0].setRenderingRules(rrules);
    }

     /**
     * if spatial column is object type, this return the type name of spatialColumn
     * e.g. jpr.shape
     */
    public String getBaseColumnType() {
        return baseColumnType;
    }
    
    /**
     * if spatial column is object type, this sets the type name of spatialColumn
     * e.g. jpr.shape
     * @param typeName sdo_geometry type name
     */
    public void setBaseColumnType(String typeName) {
        baseColumnType = typeName;
    }

    /**
     * The type reported here is "GEOMETRY", not the "GEOM_CATALOG" value from getThemeType.
     */
    public BasicThemeInfo getBasicThemeInfo() {
        BasicThemeInfo ti = new BasicThemeInfo();
        ti.setName(getName());
        ti.setBaseTable(baseTable);
        ti.setType("GEOMETRY");
        ti.setKeyColumn(getKeyColumn());
        ti.setSrid(getSrid());
        ti.setSpatialColumn(getGeomColumn());
        return ti;
    }

    /**
     * Returns uppercase names without duplicates, in the order rules and then their rendering
     * rules are met. Unlike getStyleList it makes no style cache lookup and leaves out the
     * highlight style. Returns null when no name is found.
     */
    public String[] getRenderingStyles() {
        ArrayList<String> styleNames = new ArrayList();
        if (this.styleRules != null) {
            for(int i=0; i < styleRules.length; i++) {
                String style = styleRules[i].getFeatureStyleName();
                if (style != null && !styleNames.contains(style.toUpperCase())) {
                    styleNames.add(style.toUpperCase());
                }
                RenderingRule[] rrules = styleRules[i].getRenderingRules();
                if (rrules != null) {
                    for(int j = 0; j < rrules.length; j++) {
                        style = rrules[j].getStyleName();
                        if (style != null && !styleNames.contains(style.toUpperCase())) {
                            styleNames.add(style.toUpperCase());
                        }
                    }
                }
            }
        }
        if (styleNames.size() < 1) {
            return null;
        }
        return styleNames.toArray(new String[styleNames.size()]);
    }

    /**
     * Returns uppercase label style names without duplicates, in rule order, or null when no rule
     * has one.
     */
    public String[] getLabelingStyles() {
        ArrayList<String> styleNames = new ArrayList();
        if (this.styleRules != null) {
            for(int i=0; i < styleRules.length; i++) {
                String style = styleRules[i].getLabelStyleName();
                if (style != null && !styleNames.contains(style.toUpperCase())) {
                    styleNames.add(style.toUpperCase());
                }
            }
        }
        if (styleNames.size() < 1) {
            return null;
        }
        return styleNames.toArray(new String[styleNames.size()]);
    }

    /**
     * Keeps the column names in their original case and removes only exact duplicates. The
     * Hashtable records names already seen, while the list keeps them in first-seen order.
     */
    public String[] getLabelColumns() {
        ArrayList<String> columns = new ArrayList();
        if (this.styleRules != null) {
            Hashtable cols = new Hashtable(10);
            for(int i=0; i < styleRules.length; i++) {
                String labelCol = styleRules[i].getLabelColumn();
                if (labelCol != null && cols.get(labelCol) == null) {
                    columns.add(labelCol);
                    cols.put(labelCol, labelCol);
                }
            }
        }
        if (columns.size() == 0) {
            return null;
        }
        return columns.toArray(new String[columns.size()]);
    }
    
    public String getRtreeIndexName() {
        return this.rtreeIndexName;
    }

    public void setRtreeIndexName(String rtreeIndexName) {
        this.rtreeIndexName = rtreeIndexName;
    }

    public Rectangle2D getBaseTableMBR() {
        return this.baseTableMBR;
    }

    public void setBaseTableMBR(Rectangle2D baseTableMBR) {
        this.baseTableMBR = baseTableMBR;
    }
    
    public boolean isBasetableGeodetic() {
        return basetableGeodetic;
    }

    public void setBasetableGeodetic(boolean basetableGeodetic) {
        this.basetableGeodetic = basetableGeodetic;
    }

    /**
     * :1 is bound to the table name and :2 to the column name, and the query returns the spatial
     * index name.
     */
    static String idxNameQuery = "select index_name from user_sdo_index_info where table_name=:1 and column_name=:2";
    /**
     * Given the index name in :1, the query returns the geodetic flag and the root MBR from the
     * index metadata.
     */
    static String idxMBRQuery = "select sdo_index_geodetic, sdo_root_mbr from user_sdo_index_metadata where sdo_index_name=:1";

    public void populateIndexInfo(Connection conn) {
        
    }

    public void populateIndexMBR(Connection conn, String idxName) {

    }

    public boolean isSpatialIndexHintEnabled() {
        return spatialIndexHintEnabled;
    }

    public void setSpatialIndexHintEnabled(boolean spatialIndexHintEnabled) {
        this.spatialIndexHintEnabled = spatialIndexHintEnabled;
    }

    public Rectangle2D getBaseTableLatLonMBR() {
        return baseTableLatLonMBR;
    }

    public void setBaseTableLatLonMBR(Rectangle2D baseTableLatLonMBR) {
        this.baseTableLatLonMBR = baseTableLatLonMBR;
    }
}
