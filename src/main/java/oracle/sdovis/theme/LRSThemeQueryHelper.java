package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.ext.NSDataSet;
import oracle.mapviewer.share.ext.NSRow;
import oracle.mapviewer.share.ext.NsDpInfo;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.mapviewer.utils.MapCSBean;
import oracle.sdovis.NsDpHandler;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.query.SDOBoxFilter;
import oracle.sdovis.style.StylingRule;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Helper object for a {@link LRSThemeDefinition} to help build queries.
 */
public class LRSThemeQueryHelper {

    private static Logger log = LogFactory.getLogger (LogFactory.LoggerEnum.SDOVIS);

    transient LRSThemeDefinition def = null;
    
    String baseQuery = null;
 
    boolean is9i = false;
    boolean isPassThrough = false;
    int mSrid = 0;
    String mTable = null;
    String mGeomColumn = null;
    String mKeyColumn = null;
    String joinLink = null;
    
    int [] bindingVaraiblesNumArray = null;
    int totalBindingVariablesNum = 0;
    boolean isSTgeometry = false;

    String dbType = "ORACLE";

    private String setLRSOperation() {
      String lrsGeom = null;
      String startMeasure = def.getStartMeasure();
      if (startMeasure != null) startMeasure = startMeasure.trim();
      String endMeasure = def.getEndMeasure();
      if (endMeasure != null) endMeasure = endMeasure.trim();
      String measure = def.getMeasure();
      if (measure != null) measure = measure.trim();

      if (startMeasure != null && endMeasure!=null){
        if (!startMeasure.equalsIgnoreCase(endMeasure)){
          lrsGeom = "SDO_LRS.CLIP_GEOM_SEGMENT("+
                    def.getGeomColumn()+ ", "+
                    startMeasure+", "+
                    endMeasure+ ") "+
                    def.getGeomColumn();
          return lrsGeom;
        }

        // if startMeasure and endMeasure are same then do locate_pt
        lrsGeom = "SDO_LRS.LOCATE_PT("+
                  def.getGeomColumn()+ ", "+
                  startMeasure+ ") "+
                  def.getGeomColumn();
        return lrsGeom;
      }

      // do locate_pt only
      if (measure != null){
        lrsGeom = "SDO_LRS.LOCATE_PT("+
                  def.getGeomColumn()+ ", "+
                  measure+ ") "+
                  def.getGeomColumn();
        return lrsGeom;
      }

      log.severe("Measure column(s) must be specified in theme definition." );
      return null;
    }

    /**
     * Constructor to create an instance of this helper for a theme definition.
     * 
     * @param def the LRS theme definition
     * 
     */
    public LRSThemeQueryHelper (LRSThemeDefinition def) {
        this.def = def;
        is9i = def.is9i();
        isPassThrough = def.isQueryPassThrough();
        mSrid = def.getSrid();
        mTable = def.getBaseTable () + ", " + def.getJoinTable();
        mGeomColumn = setLRSOperation();
        mKeyColumn = def.getKeyColumn();
        joinLink = def.getLRSTableLink()+"="+def.getJoinTableLink();

        if (def != null && def.getDataSourceName() != null)
          dbType = DSManager.getDataSourceType(def.getDataSourceName());
        
        createBaseQuery();
    }

    /**
     * Returns whether pass-through is on for this theme.
     * 
     * @return true if pass-through is on; false otherwise
     */
    public boolean isPassThrough () {
        return isPassThrough;
    }
    
    /**
     *  Returns the geometry expression.  
     * 
     * @return the geometry expression
     */
    public String getGeomColumn () {
        return mGeomColumn;
    }
    
    /**
     * Returns the query string for this theme.
     * 
     * @return the query string for this theme
     * 
     */
    public String getBaseQuery () {
        return baseQuery;
    }

    /**
     * Creates the base query string, minus the final SDO clause, for the associated theme. Masters
     * are expected to add an SDO clause for a window filter and then execute the query.
     * 
     */
    public void createBaseQuery () {
      if (def == null) 
        throw new IllegalArgumentException ("theme definition is null.");

      StylingRule[] rules = def.getStylingRules ();
      ArrayList attrs = new ArrayList (8);
        
      if (rules != null) {
        for (int i=0; i<rules.length; i++) {
          String[] attrColumns = rules[i].getAttributeColumnsAsArray ();
          if (attrColumns != null) {
            for (int k=0; k<attrColumns.length; k++)
            {
              String upAttr = attrColumns [k].toUpperCase ();
              if (!attrs.contains (upAttr))
                attrs.add (upAttr);
            }
          }
          RenderingRule[] rrules = rules[i].getRenderingRules ();

          if (rrules != null) {
            for (int k=0; k<rrules.length; k++) {
              // rule 1 - get style columns
              String[] styleColumns = rrules[k].getStyleColumns ();
              if (styleColumns != null) {
                for (int l=0; l<styleColumns.length; l++) {
                  String styColumn = styleColumns [l].toUpperCase ();
                  if (!attrs.contains (styColumn)) 
                    attrs.add (styColumn);
                }
              }
              // rule 2 - get substyle columns
              rrules[k].getSubStyleName();
              String[] subColumns = rrules[k].getSubStyleColumns();
              if (subColumns != null) {
                for (int l=0; l<subColumns.length; l++) {
                  String styColumn = subColumns [l].toUpperCase ();
                  if (!attrs.contains (styColumn)) attrs.add (styColumn);
                }
              }
            }
          }
        }
      }

      // now for any identifiable columns defined in the theme definition
      if (def != null && def.getIdentifiableColumns () != null) {
        Field[] infoCols = def.getIdentifiableColumns ();
        for (int k=0; k<infoCols.length; k++) {
            int idx = attrs.indexOf (infoCols [k].getName ());
            if (idx < 0)
              attrs.add (infoCols [k].getName ());
          }
        }

      // now for any sorting
      String orderByClause = "";
      if (rules != null && rules[0].getOrderByColumns () != null) {
        if (rules.length>1 && !attrs.contains (rules[0].getOrderByColumns ()))
          attrs.add (rules[0].getOrderByColumns ());

        orderByClause = " ORDER BY "+rules[0].getOrderByColumns ()+" ";
        if (rules[0].getSortOrder () != null)
          orderByClause += rules[0].getSortOrder ()+" ";
      }

      // build the column list by simply concatenating values contained in attrs
      String attrColumns = "";
      for (int i=0; i<attrs.size(); i++)
        attrColumns += ", "+attrs.get (i);

      // build the query itself - union style
      if (rules != null && rules.length>=1) {
        baseQuery = "";
        bindingVaraiblesNumArray = new int[rules.length];

        totalBindingVariablesNum = 0;
        for (int i=0; i<rules.length; i++) {
          bindingVaraiblesNumArray [i] = 0;
          StylingRule rule = rules[i];

          String subQuery = null;
          if(dbType.equalsIgnoreCase("ORACLE")){
            subQuery = "SELECT "+mKeyColumn+", "+"#GEOMCOL#"+", '"+rule.getFeatureStyleName ()+"', "+
                         rule.getLabelColumn ()+", '"+rule.getLabelStyleName ()+"', "+
                         rule.getLabelFunction ()+", 'rule#"+i +"'"+ attrColumns +" FROM "+mTable;
          }else{
            String key = mKeyColumn;
            if(mKeyColumn.equalsIgnoreCase("rowid"))
              key = "'rowid'";
            String lbcol = rule.getLabelColumn();
            if(lbcol == null)
              lbcol = "''";
            subQuery = "SELECT "+key+", "+"#GEOMCOL#"+", '"+rule.getFeatureStyleName ()+"', "+
                         lbcol+", '"+rule.getLabelStyleName ()+"', "+
                         rule.getLabelFunction ()+", 'rule#"+i +"'"+ attrColumns +" FROM "+mTable;
          }
          subQuery += " WHERE "+joinLink+" AND #SDOOP# #NSDPFLTROP#";

          String cond = rules[i].getFeatureCond ();
          if (cond != null) {
            subQuery += " AND "+cond;

            bindingVaraiblesNumArray [i] = SharedUtils.countBindingVariables(cond);
            totalBindingVariablesNum += bindingVaraiblesNumArray [i];
          }
          
          if (rules.length == 1) baseQuery = subQuery;
          else {
            if (i>0)
              baseQuery += " UNION ALL ";
            baseQuery += subQuery;
          }
        }
        // add the order by condition
        baseQuery += orderByClause;
        log.finest ("Theme base-query ["+def.getName ()+"]: "+baseQuery);
        return;
      }
      else {
        if(dbType.equalsIgnoreCase("ORACLE")){
          baseQuery = "SELECT "+mKeyColumn+", "+"#GEOMCOL#"+", "+
               "null, null, null, -1,"+
               "'rule#" + "-1'" + attrColumns+" FROM "+mTable;
        }else{
          String key = mKeyColumn;
          if(mKeyColumn.equalsIgnoreCase("rowid"))
            key = "'rowid'";
          baseQuery = "SELECT "+key+", "+"#GEOMCOL#"+", "+
               "'', '', '', -1,"+
               "'rule#" + "-1'" + attrColumns+" FROM "+mTable;
        }
        baseQuery += " WHERE "+joinLink+" AND #SDOOP#";

        // extra handling to account for binding variables if any
        // for now, we assume no binding variables in default rule
        bindingVaraiblesNumArray = new int[1];
        bindingVaraiblesNumArray [0] = 0;
        totalBindingVariablesNum = 0;
        
        log.finest ("base-query: "+baseQuery);
      }
    }

    /**
     * Return a fully formed query string with master-supplied SDO filter and hints.
     * 
     * @param isFullExt true if the theme fully covers the extent of interest; false otherwise
     * @param vc the VisContext for the theme, for extra information like the NSDP filter
     * 
     * @return the query string for this theme
     * 
     */
    public String buildQueryString (boolean isFullExt, VisContext vc, boolean isOracleDB) {
        // see if we can handle pass-through - if we can and it applies
        // we can use a true-for-ever filter we treat like an SDO filter
        if (isPassThrough) 
          isFullExt = true;
        else
          log.warning("asis=\"true\" is set for this LRS theme.");

        // for now ignore pass-through in the LRS theme.
        isFullExt = true;

        String query = baseQuery;
        boolean csTransform = false;
        
        // CS Transform
          if (isOracleDB && def.getSrid () > 0 && vc.getMasterSRID () > 0 && def.getSrid () != vc.getMasterSRID ())
            csTransform = true;
        
        if (MapCSBean.supported (def.getSrid (), vc.getMasterSRID ())) {
          csTransform = false;
          log.fine ("Mid-tier will carry out CS transform: "+def.getSrid ()+" to "+vc.getMasterSRID ());
        }
        
        boolean pinned = false;
        String stComplement = "";
        if (isSTgeometry)
            stComplement = ".geom";

        // some simple operations
        if (!csTransform) {
            if(pinned)
        	query = query.replaceAll ("#GEOMCOL#","null");
            else
        	query = query.replaceAll ("#GEOMCOL#", mGeomColumn+stComplement);
        }
        else {
            String geoCol = def.getGeomColumn ();
            int pos = mGeomColumn.lastIndexOf (geoCol);
            String tmpGeoCol = mGeomColumn.substring (0,pos);
            String csCol = "sdo_cs.transform("+tmpGeoCol+","+vc.getMasterSRID ()+") "+geoCol;
            query = query.replaceAll ("#GEOMCOL#", csCol);
        }
            
        query = query.replaceAll ("#SDOOP#", SDOBoxFilter.TRUE4EVER);  

        // summarize the NSDP filter information
        String nsdpPred = buildNSDPFilter (vc);
        query = query.replaceAll ("#NSDPFLTROP#", nsdpPred);

        return query;
    }
    
    /**
     * Creates a properly initialized prepared statement that's ready to be executed.
     * 
     * @param conn the Connection to use
     * @param query the query string to use for the prepared statement
     * @param bindingVariables the array of binding variables to use for the prepared statement
     * @param vc the VisContext of the request
     * 
     * @return a properly initialized prepared statement for this theme
     * 
     * @throws IllegalArgumentException if the bindingVariables array is null but binding
     *                                  variables are required or does not have enough
     *                                  values for the required binding variables
     * @throws SQLException on any failure while creating the prepared statement
     *  
     */
    public PreparedStatement prepare (Connection conn, String query, Object[] bindingVariables, 
                                      VisContext vc) 
           throws SQLException, IllegalArgumentException {
        if (query == null) 
            throw new IllegalArgumentException ("query string is null!");
        int k=1;
        if ((bindingVariables == null && totalBindingVariablesNum > 0) 
            || ((bindingVariables != null) && (bindingVariables.length < totalBindingVariablesNum))) {
            throw new IllegalArgumentException ("Not enough binding variables!");
        }

        // isolate the NSDP handler that supports this theme
        boolean bindNsdp = false;
        NsDpHandler nsdp = getNsdpHandler (vc);
        if (nsdp != null && query.indexOf (":NSDPVLIST") >= 0) bindNsdp = true;
        if (bindNsdp) {
          NSDataSet ds = nsdp.getData ();
          if (ds == null) 
             throw new SQLException ("NSDP contains no data. Theme query will not be executed for "+def.getName ()+".");
        }

        PreparedStatement ps = conn.prepareStatement (query);
        try {
        if (bindNsdp)
          bindNsdpData (ps, nsdp, conn);
        
        StylingRule[] rules = def.getStylingRules ();
        if (rules != null && rules.length > 0) {
            
            int bIdx = 0;
            for (int i=0; i<rules.length; i++) {
                if (bindNsdp)
                  k++;
                for (int j=0; j<bindingVaraiblesNumArray [i]; j++) {
                    DynGeomThemeProducer.setBindingVariable (conn, ps, bindingVariables [bIdx++], k++);
                }
            }            
        }
        }
        catch (SQLException | RuntimeException e) {
          try { ps.close (); } catch (SQLException e2) { }
          throw e;
        }
        
        return ps;        
    }
    
    private NsDpHandler getNsdpHandler (VisContext vc) {
      if (vc == null) return null;
      Vector handlers = vc.getNsDpHandlers ();
      if (handlers == null) return null;
        
      for (int i=0; i<handlers.size (); i++) {
        NsDpHandler handler = (NsDpHandler)handlers.get (i);
        NsDpInfo temp = handler.getDef ();
        String themeName = temp.getTheme ();
        if (themeName != null && themeName.equalsIgnoreCase (def.name))
          return handler;  
      }
      return null;
    }
    
    static String NSDPFilter = " AND #NSDPCOL# IN (select * from TABLE (:NSDPVLIST) )";
    
    private String buildNSDPFilter (VisContext vc) {
      // by default NSDP-related filtering is not done
      NsDpHandler ndh = getNsdpHandler (vc);
        
      if (ndh == null)  return "";
      NsDpInfo ndi = ndh.getDef ();
      if (ndi == null) return "";
      boolean showUnmatched = ndi.isShowUnmatched ();
      if (showUnmatched) return "";

      NSDataSet data = ndh.getData ();
      boolean hasData = (data != null && data.size () > 0);
      if (!hasData) {
        log.warning ("Your NSDP data set contains no data yet; no DB filtering will be done!");
        return "";
      }
      String res = NSDPFilter;
      res = res.replaceAll ("#NSDPCOL#", ndi.getJoinColumnSpatial ());
      return res;
    }
    
    private void bindNsdpData (PreparedStatement ps, NsDpHandler nsdp, Connection conn) {
      // get the data set out
      NSDataSet ds = nsdp.getData ();
      NSRow[] rows = ds.getRows (); 

      // need to know what binding type to use to convert arrays to
      // table types: use the first row whose key has a non-zero type
      NSRow row = rows[0];
      for (int i=0; i<rows.length; i++) {
        row = rows[i];
        Field key = row.getKeyAttribute ();
        int type = key.getType ();
        if (type != 0)
          break;
      }
      ARRAY array = null;
      
      try {
      
      // now construct the array
      Field key = row.getKeyAttribute ();

      String etype = null;
      int type = key.getType ();
      if (type == 8) {
        etype = "string";
        String[] values = new String [rows.length];
        for (int i=0; i<rows.length; i++) {
          values [i] = rows[i].getKeyAttribute().getString ();
        }
        
        Level glevel = log.getLevel ();
        if (glevel == Level.FINEST){
          StringBuffer sb = new StringBuffer ("NSDP keys begin: \n");
          for (int i=0; i<rows.length; i++) {
              sb.append (values [i]).append ("\n");
          }
          sb.append ("NSDP keys end.");
          log.finest (sb.toString ());
        }
        
        ArrayDescriptor descriptor = DSUtil.getArrayDescriptor (conn, "string", false);
        array = new ARRAY (descriptor, conn, values);
      }
      else if (type == 3) {
        etype = "number";
        int[] values = new int [rows.length];
        for (int i=0; i<rows.length; i++) {
          values [i] = rows[i].getKeyAttribute().getInt ();
        }

        ArrayDescriptor descriptor = DSUtil.getArrayDescriptor (conn, "number", false);
        array = new ARRAY (descriptor, conn, values);
      }
      else if (type == 4) {
        etype = "number";
        long[] values = new long [rows.length];
        for (int i=0; i<rows.length; i++) {
          values [i] = rows[i].getKeyAttribute().getLong ();
        }

        ArrayDescriptor descriptor = DSUtil.getArrayDescriptor (conn, "number", false);
        array = new ARRAY (descriptor, conn, values);
      }
      else if (type == 6) {
        etype = "number";
        double[] values = new double [rows.length];
        for (int i=0; i<rows.length; i++) {
          values [i] = rows[i].getKeyAttribute().getDouble ();
        }

        ArrayDescriptor descriptor = DSUtil.getArrayDescriptor (conn, "number", false);
        array = new ARRAY (descriptor, conn, values);
      }
      else if (type == 5) {
        etype = "number";
        float[] values = new float [rows.length];
        for (int i=0; i<rows.length; i++) {
          values [i] = rows[i].getKeyAttribute().getFloat();
        }

        ArrayDescriptor descriptor = DSUtil.getArrayDescriptor (conn, "number", false);
        array = new ARRAY (descriptor, conn, values);
      }           
      else if (type == 10) {
       etype = "date";
       Date[] values = new Date [rows.length];
       for (int i=0; i<rows.length; i++) {
         long time = rows[i].getKeyAttribute ().getDate ();
         values [i] = new Date (time);
       }
       ArrayDescriptor descriptor = DSUtil.getArrayDescriptor (conn, "date", false);
        array = new ARRAY (descriptor, conn, values);
      }           
      else {
        log.info ("NSDP key-column data type not supported: "+type+".");
      }
      
      if (array == null) {
        log.info ("No valid NSDP data found. Using an empty ARRAY as binding value.");
        ArrayDescriptor descriptor = DSUtil.getArrayDescriptor (conn, "string", false);
        array = new ARRAY (descriptor, conn, new String [0]);
      }
      
      if (array != null) {
        OraclePreparedStatement ops = (OraclePreparedStatement)ps;
        ops.setARRAYAtName ("NSDPVLIST", array); 
      }
      }
      catch (Exception ex) {
        log.warning ("error binding NSDP data to a theme: "+ex.getMessage ());
        throw new IllegalStateException ("error binding NSDP data to a theme: "+ex.getMessage (), ex);
      }
    }
}
