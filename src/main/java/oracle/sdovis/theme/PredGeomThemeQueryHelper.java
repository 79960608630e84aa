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
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Theme query helper is a utility class that builds and binds actual column values of a theme query to a
 * PreparedStatement.
 *
 */

public class PredGeomThemeQueryHelper
{
  /**
   * Shared by all helper instances.
   */
  private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );
  
  /**
   * Every query this helper builds or binds is derived from this definition; the constructor reads
   * it before any null check.
   */
  transient PredGeomThemeDefinition def = null;
  
  String baseQuery = null;
  boolean is9i = false;
  boolean isPassThrough = false;
  int mSrid = 0 ;
  String mTable ; 
  String mGeomColumn ;
  String mKeyColumn ;
  /* 
   * bindingVaraiblesNumArray holds how many ?s are in each of the SQL theme queries, i.e. the number of binding variables.
   * Each index in the array represents the number of binding variables used in the query of the rule with that index.
   * e.g. a rule condition "a1=? and a2=?" at index 0 gives bindingVaraiblesNumArray[0] = 2
   */
  int[] bindingVaraiblesNumArray = null;
  /**
   * Sum of bindingVaraiblesNumArray; prepare rejects a binding array shorter than this.
   */
  int totalBindingVariablesNum = 0;
  
  boolean isSTgeometry = false;
  String dbType = "ORACLE";

  /**
   * Construct a theme query helper with a theme definition.
   * @param def
   */
  public PredGeomThemeQueryHelper( PredGeomThemeDefinition def )
  {
    this.def = def;
    
    is9i = def.is9i();
    isPassThrough = def.isQueryPassThrough();
    
    mSrid = def.getSrid();
    mTable = def.getBaseTable();
    
    // Geometry Column pre-processing
    mGeomColumn = def.getGeomColumn();
    
    // the following is needed since the theme is defined with the alias while base columns still need to use base table names
    // as own alias. Ex: prefix part in "a.geom" for basecol "geom" which is in a subquery.
    mKeyColumn = def.getKeyColumn();
    // An alias is appended to the FROM table and prefixed to the geometry column. A column
    // containing "MDSYS." is a function expression and is left unprefixed.
    if ( def.getTableAlias() != null )
    {
      mTable = mTable + " " + def.getTableAlias(); // switch mTable to access SQL query with table-alias.
      if ( mGeomColumn.toUpperCase().indexOf ( "MDSYS." ) == -1 ) // Note: mGeomColumn contains functional use -- MDSYS.SDO_LRS....
        mGeomColumn = def.getTableAlias() + "." + mGeomColumn; // with nonfull-ext query, the geometry needs to have alias prefix
      // This may need improvement later to handle more complicated SQL functions on geometry.
    }
    
    isSTgeometry = Util.isSTGeometryType(def.getBaseColumnType());
    // ST_Geometry without a user alias gets the fixed alias st_mv_table. mGeomColumn is rebuilt
    // from the definition, not from the value above.
    if(isSTgeometry&&def.getTableAlias()==null){
   	 // if it is st_geometry and table alias is not set by the user, create a dummy table alias here
     mTable=def.getBaseTable()+" "+ "st_mv_table";
     if ( mGeomColumn.toUpperCase().indexOf ( "MDSYS." ) == -1 )// Note: mGeomColumn contains functional use -- MDSYS.SDO_LRS....
     	  mGeomColumn = "st_mv_table"+"." + def.getGeomColumn(); // with nonfull-ext query, the geometry needs to have alias prefix
   	 
    }
    
    if ( def != null )
    {
      String dbn = def.getDataSourceName();
      if ( dbn != null )
      {
        dbType = DSManager.getDataSourceType( def.getDataSourceName() );
      }
    }
    
    // Builds the query template once; later changes to the definition's rules are not picked up.
    createBaseQuery();
  }
  
  /**
   * Leaves def and baseQuery null; createBaseQuery throws IllegalArgumentException until def is
   * set.
   */
  public PredGeomThemeQueryHelper()
  {
    
  }
  
  public boolean isPassThrough()
  {
    return isPassThrough;
  }
  public String getGeomColumn()
  {
    return mGeomColumn;
  }
  public String getBaseQuery()
  {
    return baseQuery;
  }
  
  /**
   * #NSDPCOL# is replaced by the join column. :NSDPVLIST is a named bind filled with a collection
   * by bindNsdpData, so the IN list needs no literal values.
   */
  static String NSDPFilter = " AND #NSDPCOL# IN (select * from TABLE (:NSDPVLIST) )";
  
  /**
   * The theme base query may be associated with more than one rules. Each rule may have one or more SQL queries associated. 
   * This is the case for composite queries used by the theme filter window. Each rule represents how a given query result 
   * should be rendered against other query results, in this theme.
   */
  public void createBaseQuery()
  {
    if ( def == null )
      throw new IllegalArgumentException( "theme definition is null." );
    
    StylingRule[] rules = def.getStylingRules();
    
    // now append all needed attribute columns from rule definitions
    ArrayList attrs = new ArrayList( 8 ); // hopefully not to large
    if ( rules != null )
    {
      for ( int i = 0; i < rules.length; i++ )
      {
        String[] attrColumns = rules[i].getAttributeColumnsAsArray();
        if ( attrColumns != null )
        {
          for ( int k = 0; k < attrColumns.length; k++ )
          {
            // Upper-casing makes the duplicate check case-insensitive. Columns keep first-seen
            // order across all rules, so every rule's SELECT lists the same columns.
            String upAttr = attrColumns[k].toUpperCase(); // theme definition columns are in upper case
            if ( !attrs.contains( upAttr ) )
              attrs.add( upAttr );
          }
        }
        
        // if there are rendering rules...
        RenderingRule[] rrules = rules[i].getRenderingRules();
        if ( rrules != null )
        {
          for ( int k = 0; k < rrules.length; k++ )
          {
            String[] styleColumns = rrules[k].getStyleColumns();
            if ( styleColumns != null )
            {
              for ( int l = 0; l < styleColumns.length; l++ )
              {
                String styColumn = styleColumns[l].toUpperCase();
                if ( !attrs.contains( styColumn ) )
                  attrs.add( styColumn );
              }
            }
            
            // if the style supports sub-styles...
            rrules[k].getSubStyleName(); // learn about it for later enhancement
            String[] subColumns = rrules[k].getSubStyleColumns();
            if ( subColumns != null )
            {
              for ( int l = 0; l < subColumns.length; l++ )
              {
                String styColumn = subColumns[l].toUpperCase();
                if ( !attrs.contains( styColumn ) )
                  attrs.add( styColumn );
              }
            }
            
          }
        }
      }
    }
    
    if ( def != null )
    {
      if ( def.getIdentifiableColumns() != null )
      {
        Field[] infoCols = def.getIdentifiableColumns();
        for ( int k = 0; k < infoCols.length; k++ )
        {
          // Identifiable column names are compared and added as given, without upper-casing.
          int idx = attrs.indexOf( infoCols[k].getName() );
          if ( idx < 0 )
            attrs.add( infoCols[k].getName() );
        }
      }
    }
    
    String orderByClause = "";
    // Only the first rule's ORDER BY is used. With several rules the UNION ALL can be ordered only
    // by selected columns, so the order column is added to the select list.
    if (rules!=null && rules.length>0 && rules[0].getOrderByColumns()!=null){
      if (rules!=null && rules.length>1){
        if(!attrs.contains(rules[0].getOrderByColumns()))
          attrs.add(rules[0].getOrderByColumns());
      }      
      orderByClause=" ORDER BY "+ rules[0].getOrderByColumns() + " ";
      if (rules[0].getSortOrder()!=null){
        orderByClause+=rules[0].getSortOrder() + " ";
      }
    }
    
    String attrColumns = "";
    for ( int i = 0; i < attrs.size(); i++ )
      attrColumns += ", " + attrs.get( i );
    
    String spatialIndexHint = "";
    
    // The hint names the alias when one is set, otherwise the base table.
    if ( def.isSpatialIndexHintEnabled() && def.getRtreeIndexName() != null )
    {
      spatialIndexHint = "/*+ index(";
      if ( def.getTableAlias() != null )
        spatialIndexHint += def.getTableAlias();
      else
        spatialIndexHint += def.getBaseTable();
      spatialIndexHint += " " + def.getRtreeIndexName() + ") */ ";
    }
    
    log.finest( "Theme " + def.getName() + " uses index hint: " + spatialIndexHint );
    
    // Each rule yields one SELECT with the same column layout: key, geometry, feature style, label
    // column, label style, label function, a 'rule#<i>' tag, then the shared attribute columns.
    // Several rules are joined with UNION ALL.
    if ( rules != null && rules.length >= 1 )
    {
      // handle composite query here...
      baseQuery = "";
      this.bindingVaraiblesNumArray = new int[rules.length];
      this.totalBindingVariablesNum = 0;
      
      for ( int i = 0; i < rules.length; i++ )
      {
        bindingVaraiblesNumArray[i] = 0;
        
        StylingRule rule = rules[i];
        String subQuery = null;
        
        // Only Oracle gets the index hint. Other databases get ROWID as the literal 'rowid' and a
        // null label column as ''.
        if(dbType.equalsIgnoreCase("ORACLE")){
        	subQuery = "SELECT " + spatialIndexHint + mKeyColumn + ", " + "#GEOMCOL#" + ", '" + rule.getFeatureStyleName() + "', " + 
          rule.getLabelColumn() +", '" + rule.getLabelStyleName() + "', " + rule.getLabelFunction() + ", 'rule#" + i + "'" +
          attrColumns + " FROM " + mTable ;
        }
        else{
        	String key = mKeyColumn;
        	if(mKeyColumn.equalsIgnoreCase("rowid")){
        		//when it is "ROWID" keyword
        		key = "'rowid'";        		
        	}
        	
        	String lbcol = rule.getLabelColumn();
        	if(lbcol==null)
        		lbcol = "''";
        	
        	subQuery = "SELECT " + key + ", " + "#GEOMCOL#" + ", '" + rule.getFeatureStyleName() + "', " + 
            lbcol +", '" + rule.getLabelStyleName() + "', " + rule.getLabelFunction() + ", 'rule#" + i + "'" +
            attrColumns + " FROM " + mTable ;
        }
        
        // Both placeholders are resolved in buildQueryString, so their order here fixes the order
        // of bind positions that prepare relies on.
        subQuery += " WHERE #SDOOP# #NSDPFLTROP#";	// for NSDP 
        
        String cond = rules[i].getFeatureCond();
        if (cond != null)
        {
          subQuery+= " AND " + cond;
          
          // Counts the ?s per rule so prepare can hand each rule its slice of the binding values
          // in rule order.
          bindingVaraiblesNumArray[i] = SharedUtils.countBindingVariables( cond );
          totalBindingVariablesNum += bindingVaraiblesNumArray[i];       
        }
        
        if ( rules.length == 1 )
          baseQuery = subQuery;
        else
        {
          if ( i > 0 ){
            baseQuery += " UNION ALL ";
          }
          baseQuery += subQuery;                 
        }
      }
      
      // Appended once, so it orders the whole UNION ALL, not the last subquery.
      baseQuery+=orderByClause;
      
      log.finest( "Theme base-query [" + def.getName() + "]: " + baseQuery );
      return;
    }
    
    // for non-Oracle data sources a ROWID key column is selected as the literal 'rowid'
    
    if(dbType.equalsIgnoreCase("ORACLE")){
        // With no styling rules the style and label columns are empty, the label function is -1
        // and the tag is 'rule#-1'.
        baseQuery = "SELECT " + spatialIndexHint + mKeyColumn + ", " + "#GEOMCOL#" + ", null, null, null, -1," + 
          "'rule#" + "-1'" + attrColumns + " FROM " + mTable;
    }
    else{
    	String key = mKeyColumn;
    	if(mKeyColumn.equalsIgnoreCase("rowid")){
    		//when it is "ROWID" keyword
    		key = "'rowid'";    		
    	}
    	
    	baseQuery = "SELECT " + key + ", " + "#GEOMCOL#" + ", '', '', '', -1," + 
        "'rule#" + "-1'" + attrColumns + " FROM " + mTable;
    	
    }
    
    // No #NSDPFLTROP# and no ORDER BY here, so the NSDP filter never applies when there are no
    // rules.
    baseQuery += " WHERE #SDOOP#";
    bindingVaraiblesNumArray = new int[1];
    bindingVaraiblesNumArray[0] = 0;
    this.totalBindingVariablesNum = 0;
    log.finest( "base-query: " + baseQuery );
  }
  
  /**
   * Prepare the complete SQL query string for a given set of query parameters.
   * @param op Spatial operator. It is used in the form: sdo_filter(geom,op)='TRUE'
   * @param vc Visualization Context holds the placeholder for NSDP filtering data.
   * @return Complete SQL query string.
   */
  public String buildQueryString( boolean isFullExt, SpatialOp op, VisContext vc, boolean isORACLE )
  {
    // Pass-through queries take the full-extent path, so no spatial predicate is inserted.
    if ( this.isPassThrough )
      isFullExt = true;
    
    String query = baseQuery;
    
    // 1. resolve CS transform
    boolean needCSTrans = false;
    
    // The database transforms coordinates only on Oracle when both SRIDs are positive and differ,
    // e.g. 8307 vs 3857.
    if(isORACLE){
	    if ( def.getSrid() > 0 && vc.getMasterSRID() > 0 )
	    {
	    	if(def.getSrid() != vc.getMasterSRID())
	    		needCSTrans = true;
	    }
    }
    
    // Mid-tier support overrides the database transform decided above.
    if( MapCSBean.supported(def.getSrid(), vc.getMasterSRID())){
    	 // if the mid-tier supports CS transform, don't consider db for CS transform
    	needCSTrans = false;
    	log.fine("Mid-tier will carry out CS transform: "+ def.getSrid() + " to "+vc.getMasterSRID());
    }
    
    boolean pinned = (def.getCachingMode() == 2 );
    
    // ST_Geometry RT theme supports, add ".geom"
    String stComplement= "";
    // ST_Geometry columns expose the SDO geometry through ".geom"; the suffix is added only on the
    // non-transform path.
    if(isSTgeometry)
    	stComplement=".geom";
    
    if ( !needCSTrans )
    {
      // no transparent CS transformation...
      query = query.replaceAll( "#GEOMCOL#", mGeomColumn+stComplement );
    } else
    {
      String csCol = "sdo_cs.transform(" + mGeomColumn + "," + vc.getMasterSRID() + ")";
      query = query.replaceAll( "#GEOMCOL#", csCol );
    }
    
    // replaceAll treats its replacement as a regex replacement, so a '$' or '\' in the predicate
    // text would be interpreted rather than copied.
    if ( !isFullExt && isORACLE)
    {
      if ( op != null )
      {
        String spatialPred = op.getSpatialPredicate();
        query = query.replaceAll( "#SDOOP#", spatialPred );
      } else
      {
        query = query.replaceAll( "#SDOOP#", SDOBoxFilter.TRUE4EVER );
      }
     	// The ST predicate form does not take the WINDOW query-type parameter, so it is removed.
     	if(isSTgeometry && op != null){
    		   // there is a st predicate needs to replaced
    		   // replace "'querytype=WINDOW'" with ""
    		   query = query.replaceAll(", 'querytype=WINDOW'", "");
     	}
      
      // NSDP processing
      String nsdpPred = this.buildNSDPFilter( vc );
      query = query.replaceAll( "#NSDPFLTROP#", nsdpPred );
      
      return query;
    }
    
    // Full extent or non-Oracle: the spatial placeholder becomes an always-true condition.
    query = query.replaceAll( "#SDOOP#", SDOBoxFilter.TRUE4EVER );
    
    // NSDP processing
    String nsdpPred = this.buildNSDPFilter( vc );
    query = query.replaceAll( "#NSDPFLTROP#", nsdpPred );
    
    return query;
  }
  
  /**
   * Prepare a query statement and set binding values.
   * @throws SQLException
   * @throws IllegalArgumentException
   */
  @SuppressWarnings( "unchecked" )
  public PreparedStatement prepare( Connection conn, String query, SpatialOp op, Object[] bindingVariables, VisContext vc ) throws SQLException, IllegalArgumentException
  {
    if ( query == null )
      throw new IllegalArgumentException( "query string is null!" );
    
    // Too few values is an error; extra values are ignored.
    if ( bindingVariables == null && totalBindingVariablesNum > 0 ||
        ( bindingVariables != null && bindingVariables.length < totalBindingVariablesNum ) )
      throw new IllegalArgumentException( "Not enough binding variables!" ); 
    
    boolean bindNsdp = false;
    NsDpHandler nsdp = getNsdpHandler( vc );
    if ( nsdp != null && query.indexOf( ":NSDPVLIST" ) >= 0 )
      bindNsdp = true;
    
    // Fails before preparing when the query expects the NSDP list but the handler has no data.
    if ( bindNsdp && nsdp.getData() == null )
      throw new SQLException( "NSDP contains no data. Theme query will not be executed for " + def.getName() + "." );
    
    PreparedStatement ps = conn.prepareStatement( query );
    try
    {
    
    // bind the spatial op
    if ( op != null && !isPassThrough )
    {
      // The spatial operator binds its values only when the driver reports an Oracle database.
      if ( conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf( "ORACLE" ) > -1 )
        op.prepare( ps );
    }
    
    // bind the NSDP list
    if ( bindNsdp )
      bindNsdpData( ps, nsdp, conn );
    
    // bind the actual definition variables
    
    StylingRule[] rules = def.getStylingRules();
    // Positions follow each subquery's placeholder order: operator values, the NSDP slot, then the
    // rule's own ?s. Example: an operator with 1 value, NSDP on, and rules with 2 and 1 values
    // bind the rule values at 3,4 and then 7.
    if ( rules != null && rules.length > 0 )
    {
      int varCount = 0;
      int bIdx = 0;
      for ( int i = 0; i < rules.length; i++ )
      {
        int j;
        
        if ( op != null && !isPassThrough )
        {
          varCount += op.getNumBindingVariables();
        }
        
        if ( bindNsdp )
          varCount++;
        
        // Assumes def still returns the same number of rules as when bindingVaraiblesNumArray was
        // built.
        for ( j = 0; j < bindingVaraiblesNumArray[i]; j++ )
          DynGeomThemeProducer.setBindingVariable( conn, ps, bindingVariables[bIdx++], ++varCount );
      }
    } 
    
    } catch ( SQLException | RuntimeException e )
    {
      try { ps.close(); } catch ( SQLException e2 ) { }
      throw e;
    }
    
    return ps;
  }
  
  /*
   * **********************************************************************************
   *  NSDP IMPLEMENTATION
   * **********************************************************************************
   * 
   */
  private NsDpHandler getNsdpHandler( VisContext vc)
  {
    if(vc==null)
    	return null;
    
	  Vector v = vc.getNsDpHandlers();  // may return null
    if ( v == null )
      return null;
    
    int i;
    for ( i = 0; i < v.size(); i++ )
    {
      NsDpHandler handler = (NsDpHandler) v.get( i );
      NsDpInfo temp = handler.getDef();
      String themeName = temp.getTheme();
      // The first handler whose theme name matches, ignoring case, wins.
      if ( themeName != null && themeName.equalsIgnoreCase( def.name ) )
        return handler;
    }
    return null;
  }
  
  /**
   * Returns an empty filter when there is no handler, no definition, unmatched rows are to be
   * shown, or there is no data yet.
   */
  private String buildNSDPFilter( VisContext vc )
  {
    NsDpHandler ndh = getNsdpHandler( vc );
    if ( ndh == null )
      return "";
    
    NsDpInfo ndi = ndh.getDef();
    
    if ( ndi == null )
      return "";
    
    // Unmatched features must still be drawn, so the database may not drop them.
    boolean showUnmatched = ndi.isShowUnmatched();
    if ( showUnmatched )
      return "" ;
    
    NSDataSet data = ndh.getData();
    boolean hasData = ( data != null && data.size() > 0 );
    
    if(hasData){
        String res = NSDPFilter;
        res = res.replaceAll( "#NSDPCOL#", ndi.getJoinColumnSpatial() );
        return res;
    }
    else
    {
      log.warning( "Your NSDP data set contains no data yet; no DB filtering will be done!" );
    }
    
    return "";
  }
  
  private void bindNsdpData( PreparedStatement ps, NsDpHandler nsdp, Connection conn )
  {
    NSDataSet ds = nsdp.getData();
    
    // Only reached when the query carries :NSDPVLIST, which buildNSDPFilter adds only for a
    // non-empty data set, so rows[0] exists.
    NSRow[] rows = ds.getRows();
    NSRow row = rows[0];
    int i;
    
    // find the first row whose key type is known (type 0)
    for ( i = 0; i < rows.length; i++ )
    {
      row = rows[i];
      Field key = row.getKeyAttribute();
      int type = key.getType();
      if ( type != 0 )
        break;
    }
    
    // now find out type of key column
    ARRAY array = null;
    try
    {
      Field key = row.getKeyAttribute();
      String etype = null;
      int type = key.getType();
      if ( type == 8 ) // string
      {
        etype = "string";
        String[] keys = new String[rows.length];
        for ( i = 0; i < rows.length; i++ )
          keys[i] = rows[i].getKeyAttribute().getString();
        
        // getLevel returns only this logger's own level, so the key dump runs only when FINEST is
        // set directly on it.
        Level glevel = log.getLevel();
        if ( glevel == Level.FINEST )
        {
          StringBuffer sb = new StringBuffer( "NSDP keys begin: \n" );
          for ( i = 0; i < rows.length; i++ )
            sb.append( keys[i] ).append( "\n" );
          sb.append( "NSDP keys end." );
          log.finest( sb.toString() );
        }
        
        ArrayDescriptor ad = DSUtil.getArrayDescriptor( conn, "string", false );
        array = new ARRAY( ad, conn, keys );
      } else if ( type == 3 ) // int
      {
        etype = "number";
        int[] keys = new int[rows.length];
        for ( i = 0; i < rows.length; i++ )
          keys[i] = rows[i].getKeyAttribute().getInt();
        ArrayDescriptor ad = DSUtil.getArrayDescriptor( conn, "number", false );
        array = new ARRAY( ad, conn, keys );
      } else if ( type == 4 ) // long
      {
        etype = "number";
        long[] keys = new long[rows.length];
        for ( i = 0; i < rows.length; i++ )
          keys[i] = rows[i].getKeyAttribute().getLong();
        ArrayDescriptor ad = DSUtil.getArrayDescriptor( conn, "number", false );
        array = new ARRAY( ad, conn, keys );
      } else if ( type == 6 ) // double
      {
        etype = "number";
        double[] keys = new double[rows.length];
        for ( i = 0; i < rows.length; i++ )
          keys[i] = rows[i].getKeyAttribute().getDouble();
        ArrayDescriptor ad = DSUtil.getArrayDescriptor( conn, "number", false );
        array = new ARRAY( ad, conn, keys );
      } else if ( type == 5 ) // float
      {
        etype = "number";
        float[] keys = new float[rows.length];
        for ( i = 0; i < rows.length; i++ )
          keys[i] = rows[i].getKeyAttribute().getFloat();
        ArrayDescriptor ad = DSUtil.getArrayDescriptor( conn, "number", false );
        array = new ARRAY( ad, conn, keys );
      } else if ( type == 10 ) // date
      {
        etype = "date";
        Date[] keys = new Date[rows.length];
        for ( i = 0; i < rows.length; i++ )
        {
          long time = rows[i].getKeyAttribute().getDate();
          keys[i] = new Date( time );
        }
        ArrayDescriptor ad = DSUtil.getArrayDescriptor( conn, "date", false );
        array = new ARRAY( ad, conn, keys );
      } else
      {
        log.info( "NSDP key-column data type not supported: " + type + "." );
      }
      
      // An unsupported key type binds an empty string collection, so the IN list matches no rows.
      if ( array == null )
      {
        log.info( "No valid NSDP data found. Using an empty ARRAY as binding value." );
        ArrayDescriptor ad = DSUtil.getArrayDescriptor( conn, "string", false );
        array = new ARRAY( ad, conn, new String[0] );
      }
      
      if ( array != null )
      {
        // The named ARRAY bind needs the Oracle driver's statement type.
        OraclePreparedStatement ops = (OraclePreparedStatement) ps;
        ops.setARRAYAtName( "NSDPVLIST", array );
      }
    } catch ( Exception ex )
    {
      // Binding errors are logged and rethrown, so no statement is returned without the list
      // bound.
      log.warning( "error binding NSDP data to a theme: " + ex.getMessage() );
      throw new IllegalStateException( "error binding NSDP data to a theme: " + ex.getMessage(), ex );
    }
    
  }
}
