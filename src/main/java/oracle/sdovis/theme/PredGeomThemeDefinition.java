package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.MapMaker;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.GeomMetaTable;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
  * This class defines a pre-defined theme on a geometry column of a database
  * table. This class only defines a theme. The actual data and rendering are
  * done by other supporting classes. Objects of this class is also used to
  * capture and define styling rules.
  */

public class PredGeomThemeDefinition extends VectorThemeDefinition
{
  private static Logger                     log = LogFactory.getLogger( 
    LogFactory.LoggerEnum.SDOVIS               );
  /* styling rules of this theme */
  protected StylingRule[]                   styleRules = null;

  // Base table name
  protected String                          baseTable;
    
  // Spatial column name in base table
  protected String                          spatialColumn;

  // Unique identifier column name in base table
  protected String                          keyColumn="ROWID";

  // name of cache region
  protected String                          cacheSubRegionName = null;
  
  // default cache group name for default SRID
  protected String                          cacheGroupName = null;  
  
  // Caching mode indicating whether all features from base table
  // should be cached or just the features currently being used. 
  // By default, the  features used are cached in memory.
  protected int                             cachingMode = 1;
  protected double                          mXMin, mYMin, mXMax, mYMax;
  // spatial info from USER_SDO_GEOM_METADATA

  // cache group names keyed by SRID
  protected Hashtable                       sridCache = new Hashtable(5);

  protected boolean                         no_Unpickler=false;
  protected boolean                         reorient_Lines = true;
  
  protected RTree                           styTree = null;
  protected Rectangle2D                     treeMBR = null;
  /**
   * Features indexed by buildRTree, in the order given; read by the return-everything path of
   * searchStyledFeatures.
   */
  protected Vector                          styFeats = new Vector(100,100);
  protected boolean                         mPassThrough = false;

  protected String                          table_Alias = null;


    protected transient PredGeomThemeQueryHelper queryHelper = null;

  // cached column type name
  protected String                          baseColumnType = null;
  boolean                                   isHeatMapTheme = false;

    //index info for a geometry theme
    /** the rtree index name for the base table of this theme */
    private String rtreeIndexName;
    /** root mbr from spatial index */
    private Rectangle2D baseTableMBR;
    /** root mbr in lon/lat from spatial index */
    private Rectangle2D baseTableLatLonMBR;
    /** is the base table of this theme geodetic? */
    private boolean basetableGeodetic;
  
    /** spatial index reference hint enabled for theme queriers */
    private boolean spatialIndexHintEnabled = true;

    /**number of primary keys for this theme*/
    private int numKeyColumns = 1;

  /**
   * constructor
   *
   * @param name theme name
   * @param dataSrc datasource name
   * @param baseTable base table name
   * @param spatialColumn geometry column name
   * @param keyColumn key column name. It could be a unique identifier 
   *  column, <code>ROWID</code>, or a composite key.
   * @param styleRules styling rules
   * @param srid SRID
   */
  public PredGeomThemeDefinition( String name, String dataSrc, 
    String baseTable, String spatialColumn,
    String keyColumn, StylingRule[] styleRules, int srid )
  {
    this.name = name;
    this.dataSource = dataSrc;
    this.baseTable = baseTable;
    this.spatialColumn = spatialColumn;
    this.keyColumn = keyColumn;
    this.styleRules = styleRules;
    this.srid = srid;
    // A composite key sets numKeyColumns from the key string. Any other key, ROWID included,
    // counts as one column.
    if(ThemeUtils.isCompositeKey(keyColumn) == true)
        this.numKeyColumns = ThemeUtils.getCompositeKeyCount(keyColumn);
    // The data source must already be registered with DSManager and be an AbstractDBDataSource;
    // otherwise this cast or call fails.
    is9i = (( AbstractDBDataSource ) DSManager.get( dataSrc )).is9i();
    // This is the default group name without an SRID. Per-SRID groups from createCacheGroup put
    // the SRID before the suffix.
    cacheGroupName = baseTable + "_" + spatialColumn + "_PDT_GEOM";

    // One pass-through rule is enough to mark the whole theme as pass-through. Every entry in
    // styleRules must be non-null here.
    if( styleRules != null )
    {
      // see if at least one styling rule has query pass-through
      for( int i = 0; i < styleRules.length; i++ )
      {
        StylingRule sr = styleRules[ i ];
        if( sr.isQueryPassThrough() ) 
        {
          mPassThrough = true;
          break;
        }
      }
    }

    baseColumnType = Util.getColumnTypeName( dataSrc,
      // datasource
      baseTable, spatialColumn );
  }

  public PredGeomThemeDefinition(){ }

  public boolean isQueryPassThrough(){ return mPassThrough; }

  public String getBaseTable(){ return baseTable; }
  public void setBaseTable( String t ){ baseTable = t; }
  public String getGeomColumn(){ return spatialColumn; }
  public void setGeomColumn( String geom ){ spatialColumn = geom; }
  public void setKeyColumn( String key ){ keyColumn = key; }
  public String getKeyColumn(){ return keyColumn; }

  public String getCacheSubRegionName(){ return cacheSubRegionName; }
  public void setCacheSubRegionName( String n ){ cacheSubRegionName = n; }
  public int getCachingMode(){ return cachingMode; }
  public void setCachingMode( int m ){ cachingMode = m; }
  public int getNumKeyColumns(){ return numKeyColumns; }
  public String getCacheGroupName(){ return cacheGroupName; }
  public void setCacheGroupName( String cg ){ cacheGroupName = cg; }
  public void setStylingRules( StylingRule[] sr ){ styleRules = sr; }
  public StylingRule[] getStylingRules(){ return styleRules; }

  public boolean hasTextLabel()
  {
    if( styleRules == null ) 
      return false;
    for( int i = 0; i < styleRules.length; i++ )
    {
      StylingRule rule = styleRules[ i ];
      if( rule != null && rule.getLabelStyleName() != null )
      {
        String func = rule.getLabelFunction();
        double f = 0;
        try
        {
          // A label function that is null or not a number throws here and leaves f at 0. So a rule
          // counts as labeled only when its function parses to a positive number.
          f = Double.parseDouble( func );
        }
        catch( Exception e )
        {
        }
        if( f > 0 ) return true;
      }
    }
    return false;
  }
  
  public String getThemeType(){ return "GEOM_PREDEFINED"; }
  
  public String getCacheGroupName( int SRid )
  {
    // Returns null until createCacheGroup has succeeded for this SRID.
    Integer id = new Integer( SRid );
    Object obj = sridCache.get( id );
    if ( obj != null ) return obj.toString();
    return null;
  } // getCacheGroupName()

  public Hashtable getSRidCache(){ return sridCache; }

  
  public boolean createCacheGroup( int SRid )
  {
    Integer id = new Integer( SRid );
    // A duplicate SRID returns false and leaves the existing group alone. This is the same result
    // as a failed creation, so callers cannot tell the two apart from the return value.
    if ( sridCache.get( id ) != null )
    {
      log.info( "Cache group for SRid " + SRid + " already exists." );
      return false;                         // quietly fail.
    }

    log.finer( "Creating a cache group for SRID: " + SRid );
    
    // Example: base table ROADS, column GEOM and SRID 4326 give the group name
    // ROADS_GEOM_4326_PDT_GEOM.
    String   CacheGroup = baseTable + "_" + spatialColumn + "_" + SRid +
        "_PDT_GEOM";
    log.finer( "Cache group: " + CacheGroup );
    // Caching mode 2 is the "all" mode in getCommonAttributes. Only then is the new group created
    // pinned.
    boolean pinned = (cachingMode == 2 ? true : false);

    try 
    {
      CacheMgr2.createGeomGroup( cacheSubRegionName,
        CacheGroup, 0, pinned );
    } 
    catch ( Exception e ) 
    {
      log.severe( e.getMessage() );
      return false;
    } 
    // The group is recorded only after it exists, so a failed creation can be retried for the same
    // SRID.
    sridCache.put( id, CacheGroup );
    return true;
  } // createCacheGroup()

  private void getSpatialMetaData() throws SQLException
  {
    // query USER_SDO_GEOM_METADATA
    GeomMetaTable  gmt = new GeomMetaTable( dataSource );
    // Copies the extent for this table and column from USER_SDO_GEOM_METADATA into mXMin through
    // mYMax.
    gmt.query( getBaseTable(), getGeomColumn() );
    mXMin = gmt.getXMin();
    mYMin = gmt.getYMin();
    mXMax = gmt.getXMax();
    mYMax = gmt.getYMax();
    gmt.closeQuery();
    gmt = null;
  }  // getSpatialMetaData()

  public Rectangle2D getTreeMBR() { return treeMBR; }

  /** get r-tree of styled features */
  public RTree getTree() { return styTree; }

  /**
   * build Rtree for all features of a theme
   *
   * @param styfeatures styled features for which an R-tree index is built
   * @return false if indexing no features or failed while building r-tree for some possible reasons
   */
  public boolean buildRTree( List styfeatures )
  {
    // Clearing first means that a call which finds no features or fails leaves no tree behind, so
    // searchStyledFeatures returns an empty result.
    styTree = null;
    treeMBR = null;
    styFeats.clear();

    int size = styfeatures.size();
    if( size == 0) // no features attached to the theme
      return( false );

    RTree _styTree = new RTree( 2, 8, 2 ); // set dimensions to 2 (only 2-D supported), contents to 8 (large enough),
                                        // leaf to 2 (simple geoms only) for all dimensions
    double mbh[][][] = new double[ size ][][]; // mbr-hierarchy array that holds boundaries of all "size" geoms
    StyledFeatureI sf;
    Object[] o = new Object[ size ];             // store references to styled features, no need to clone them
    for( int i = 0; i < size ; i++ )
    {
      mbh[i] = new double[2][];
      mbh[i][0] = new double[2];
      mbh[i][1] = new double[2]; //for a 2-D geom

      sf = ( StyledFeatureI )styfeatures.get( i );
      JSDOGeometry geom = sf.getGeometry();
      double[] geomMBR = geom.getMBR();
      int dim = geom.getDimensions(); // geom dimension 
      double minX = geomMBR[0], minY = geomMBR[1];
      double maxX = 0, maxY = 0;
      if( geomMBR.length == 4) // if 4-ord MBR form storage coords
      {
        maxX = geomMBR[2];
        maxY = geomMBR[3];
      }
      else // if 2*D ord.
      {
        // For an MBR that is not the 4-ordinate form, the maxima start at index dim. For a 3-D
        // geometry the MBR is minX, minY, minZ, maxX, maxY, maxZ, so maxX is geomMBR[3] and maxY
        // is geomMBR[4]; Z is dropped.
        maxX = geomMBR[dim];
        maxY = geomMBR[dim + 1];
      }

      // build mbr
      mbh[i][0][0] = minX;
      mbh[i][0][1] = maxX;  
      mbh[i][1][0] = minY;  
      mbh[i][1][1] = maxY;
      
      // build treeMBR to record the MBR for all features of the theme
      if( treeMBR == null )
      {
        // The theme extent starts as a zero-size rectangle at the first minimum corner. Adding
        // both corners of every geometry then grows it to the union of all feature MBRs.
        treeMBR = new Rectangle2D.Double( minX, minY, 0, 0 );
      }
      else
        treeMBR.add( minX, minY ); // add each geom's MBR
      treeMBR.add( maxX, maxY );

      // add references to styled features to o array
      o[i] = sf;
      // styFeats keeps the features in list order. It serves the return-everything path of
      // searchStyledFeatures without a tree search.
      styFeats.add( sf );
    }

    long t0 = System.currentTimeMillis();
    try
    {
    _styTree.packTree( mbh, o );
      styTree = _styTree;
    }
    catch( Exception ex )
    {
      log.warning( ex.getMessage() );
      styTree = null;
      _styTree = null;  // flag as null for garbage collection
      treeMBR = null;
      // All partial state is undone so that the tree, the extent and the feature list stay
      // consistent with each other.
      styFeats.clear(); // clear vector
      return( false );
    }
    log.finer( "STR pack tree elapsed time: " + ( System.currentTimeMillis() - t0 ) +  
      " mseconds for " + size + " geometries" );
    return( true );
  }

  /**
   * search for geometries whose MBRs intersect a query window
   *
   * @param queryWin query window as a MBR
   * @return a vector of styled features whose geometry MBRs intersect with query window
   */
  public Vector searchStyledFeatures( Rectangle2D queryWin )
  {
    Vector stylefeats = new Vector(100,100);

    if( ( styTree == null ) || ( treeMBR == null ) ) // no features attached to the theme
      return( stylefeats );

    double xl =  queryWin.getMinX(),
      yl =  queryWin.getMinY(),
      xh =  queryWin.getMaxX(),
      yh =  queryWin.getMaxY();
    boolean getAll = false;
    // Windows flagged by MapMaker.isSpecial, and windows covering the whole theme extent, skip the
    // tree and return every feature.
    if( MapMaker.isSpecial( xl, yl, xh, yh ) || queryWin.contains( treeMBR ) )
    {
      getAll = true;
    }
    else if( ( treeMBR.getWidth() == 0 ) && ( treeMBR.getHeight() == 0 ) && 
      queryWin.contains( new Point2D.Double( treeMBR.getCenterX(), treeMBR.getCenterY() ) ) ) //a single point theme
    {
      getAll = true; //must get all
    }

    if( getAll )// if window contains the MBR of the tree
    {
      for( int i = 0; i < styFeats.size(); i++ )
      {
        StyledFeatureI sf = ( StyledFeatureI )styFeats.get( i );
        sf.setShapeToNull(); // set shape to  null before returning caller arguments
        stylefeats.add( sf );
      }
      return( stylefeats );
    }

    // it's intersection testing
    if( treeMBR.intersects( queryWin ) )
    {
      boolean gotSome = false;
      // Same per-dimension [min, max] layout as the MBRs packed in buildRTree.
      double[][] searchMBR = new double[2][];
      searchMBR[0] = new double[2];
      searchMBR[1] = new double[2];
      searchMBR[0][0] = queryWin.getMinX();
      searchMBR[0][1] = queryWin.getMaxX();
      searchMBR[1][0] = queryWin.getMinY();
      searchMBR[1][1] = queryWin.getMaxY();

      ArrayList hits = new ArrayList(500);
      hits.clear();
      long t0 = System.currentTimeMillis();
      gotSome = styTree.search( searchMBR, hits );
      log.finer( "Rtree search time: " + ( System.currentTimeMillis() - t0 ) + " mseconds" +
        "   #Features returned: " + hits.size() );

      if( gotSome ) // got some features, add them to the result vector
      {
        for( int i = 0; i < hits.size(); i++ )
        {
          StyledFeatureI sf = ( StyledFeatureI )hits.get( i );
          sf.setShapeToNull(); // set shape to  null before returning caller arguments
          stylefeats.add( sf );
        }
      }
      return( stylefeats );
    } // end of test if query win and tree MBR intersect
    
    return( stylefeats ); // exit with empty vector
  }


  /**
   * Returns the XML definition for this theme
   */
  public String getXMLDefinition()
  {
    StringBuffer xmlDef = new StringBuffer( 2048 );
    xmlDef.append( "<?xml version=\"1.0\" standalone=\"yes\"?>\n" );
    xmlDef.append( "<styling_rules" );

    getCommonAttributes( xmlDef );

    xmlDef.append( ">\n" );

    // The hidden_info block comes before the rules and is left out when there are no identifiable
    // columns.
    getInfoFields( xmlDef );

    StylingRule rules[] = getStylingRules();
    if( rules != null )
    {
      for( int i = 0; i < rules.length; i++ )
      {
        StylingRule sr = rules[ i ];
        xmlDef.append( "  <rule" + getRuleAttributes( sr ) + ">\n" );
        xmlDef.append( getRuleFeatures( sr ) );
        xmlDef.append( getRuleLabel( sr ) );
        xmlDef.append( "  </rule>\n" );
      }
    }
    xmlDef.append( "</styling_rules>" );


    return( xmlDef.toString() );
  }

  /**
   * Returns the common attributes in XML format
   */
  void getCommonAttributes( StringBuffer xmlAttr )
  {
    String theme_type = getThemeType();
    if( theme_type != null && theme_type.trim().length() > 0 )
      xmlAttr.append( " theme_type=\"" + theme_type + "\"" );
    String key = getKeyColumn();
    if( key != null && key.trim().length() > 0 )
      xmlAttr.append( " key_column=\"" + key + "\"" );

    // Mode 2 is written as "all" and mode 3 as "none". Every other value, including the default 1,
    // is written as "normal".
    int cm = getCachingMode();
    String caching = "normal";
    if( cm == 2 )
      caching = "all";
    else if( cm == 3 )
      caching = "none";

    if( caching != null && caching.trim().length() > 0 )
      xmlAttr.append( " caching=\"" + caching + "\"" );

    if( table_Alias != null )
      xmlAttr.append( " table_alias=\"" + table_Alias + "\"" );
  }

  /**
   * Get the information fields in XML format, as appropriate for 
   * <code>getXMLDefinition()</code>.
   */
    void getInfoFields( StringBuffer infoFields )
    {
        if ( ( identifiableColumns == null ) || (identifiableColumns.length == 0 )) 
            return;
       infoFields.append( "  <hidden_info>\n" );

        for( int i = 0; i < identifiableColumns.length; i++ )
        {
            infoFields.append( "    <field column=\""+ identifiableColumns[i].getName() + "\" name=\"" + 
                                identifiableColumns[i].getDisplayName() + "\"/>\n" );
        }
        infoFields.append( "  </hidden_info>\n" );
      return;
    }

  public static String getRuleAttributes( StylingRule sr )
  {
    String ruleAttr = "";
    // A star column replaces any listed attribute columns.
    if( sr.getStarColumn() )
      ruleAttr += " column=\"*\"";
    else
    {
      String attr[] = sr.getAttributeColumnsAsArray();
      if( attr != null )
      {
        // A non-null column array must hold at least one entry. Columns are joined with commas,
        // for example column="A,B".
        ruleAttr += " column=\"" + attr[ 0 ];
        for( int i = 1; i < attr.length; i++ )
          ruleAttr += "," + attr[ i ];
        ruleAttr += "\"";
      }
    }
    String orderBy = sr.getOrderByColumns();
    if( orderBy != null )
    {
      ruleAttr += " order_by=\"" + orderBy + "\"";

      // sort_order is written only together with order_by.
      String sortOrder = sr.getSortOrder();
      if( sortOrder != null )
        ruleAttr += " sort_order=\"" + sortOrder + "\"";
    }

    return( ruleAttr );
  }

  public static String getRuleFeatures( StylingRule sr )
  {
    String ruleFeat = "    <features";

    boolean asis = sr.isQueryPassThrough();
    if( asis ) ruleFeat += " asis=\"true\"";

    String styleName = sr.getFeatureStyleName();
    if( styleName != null )
      ruleFeat += " style=\"" + styleName + "\"";
    
    ruleFeat += ">";

    String featCondition;

    featCondition = sr.getFeatureCond();
    if( featCondition != null )
    {
      // Only the feature condition is escaped; style names go into the XML as they are.
      StringBuffer str = new StringBuffer( featCondition );
      str = removeXMLEntities( str );
      ruleFeat += " " + str.toString();
    }
    ruleFeat += " </features>\n";

    return( ruleFeat );
  }

  public static String getRuleLabel( StylingRule sr )
  {
    // A rule gets a label element only when it is marked labeled and its label function parses to
    // a positive number.
    if( !sr.getLabeled() )
      return "";

    double v = 0;
    try
    {
      // Same rule as hasTextLabel: a null or non-numeric label function leaves v at 0, and no
      // label element is written.
      v = Double.parseDouble( sr.getLabelFunction() );
    } catch (Exception ex) {}

    if( sr.getLabelFunction() == null || v <= 0 )
      return( "" );

    String ruleLabel = "    <label";

    String labelCol = sr.getLabelColumn();
    if( labelCol != null )
      ruleLabel += " column=\"" + labelCol + "\"";

    String labelStyle = sr.getLabelStyleName();
    if( labelStyle != null )
      ruleLabel += " style=\"" + labelStyle + "\"";
    ruleLabel += ">";

    String labelFunc = sr.getLabelFunction();
    if( labelFunc != null )
      ruleLabel += " " + labelFunc;

    ruleLabel += " </label>\n";

    return( ruleLabel );
  }

  /**
   * Replaces the characters &lt; &gt; and " in the buffer with their
   * XML entities.
   */
    public static StringBuffer removeXMLEntities( StringBuffer inBuf )
    {
        int idx = 0;
        String inStr = inBuf.toString();
        
        // The string is re-read after every replacement because inserting an entity shifts the
        // later indexes. No entity contains the character being searched for, so each loop ends.
        while( ( idx = inStr.indexOf( "<" ) ) >= 0 )
        {
            inBuf = inBuf.replace( idx, idx + 1, "&lt;" );
            inStr = inBuf.toString();
        }
        while( ( idx = inStr.indexOf( ">" ) ) >= 0 )
        {
            inBuf = inBuf.replace( idx, idx + 1, "&gt;" );
            inStr = inBuf.toString();
        }
        while( ( idx = inStr.indexOf( "\"" ) ) >= 0 )
        {
            inBuf = inBuf.replace( idx, idx + 1, "&quot;" );
            inStr = inBuf.toString();
        }

        return( inBuf );
    }
  
  
  public String getTableAlias() { return table_Alias; }
  public void setTableAlias( String alias ) { table_Alias = alias; }

  public void setQueryHelper( PredGeomThemeQueryHelper queryHelper )
  {
    this.queryHelper = queryHelper;
  }
  
    public PredGeomThemeQueryHelper getQueryHelper() 
    {
    return( queryHelper );
  }

  
  public ThemeStyleInfo[] getStyleList()
  {
    // Returns null, not an empty array, when there are no rules or no style cache.
    if( styleRules == null || styleRules.length == 0 )
      return null;

    StyleCache sc = DSManager.getStyleCache( dataSource );
    if( sc == null )
    {
      log.warning( "cannot locate the style cache for datasource: " +
                   dataSource );
      return null;
    }

    Vector stylesV = new Vector();
    // The highlight style, if found, is listed first and marked as both rendering and
    // highlighting.
    String name = getHighlightStyleName();
    if( name != null )
    {
      Style sty = sc.get( name );
      if( sty == null )
        log.warning( "Highlight style '" + name + "' cannot be found for "+
                     "theme " + getName() + "." );
      else
      {
        ThemeStyleInfo si = new ThemeStyleInfo( name );
        si.setRendering( true );
        si.setHighlighting( true );
        si.setType( sty.getModel().getTypeName() );
        si.setDescription( sty.getModel().getDescription() );
        stylesV.add( si );
      }
    }

    // Go through the rules and find the rendering and labeling styles. 
    // Can't use blind add, therefore, keep track of the added render
    // styles so far to make sure they are not added again. Case 
    // insensitive search too...
    ArrayList<String> renderStyles = new ArrayList<String>();
    ArrayList<String> labelStyles = new ArrayList<String>();
    for( int i = 0; i < styleRules.length; i++ )
    {
      StylingRule r = styleRules[ i ];
      name = r.getFeatureStyleName();
      if( name != null && !renderStyles.contains( name.toUpperCase() ) )
      {
        Style sty = sc.get( name );
        // A style missing from the cache is logged and left out of the result.
        if( sty == null )
          log.warning( "Render style '" + name + "' cannot be found for "+
                       "theme " + getName() + "." );
        else
        {
          ThemeStyleInfo si = new ThemeStyleInfo( name );
          si.setRendering( true );
          si.setType( sty.getModel().getTypeName() );
          si.setDescription( sty.getModel().getDescription() );
          stylesV.add( si );
          renderStyles.add( name.toUpperCase() );
        }
      } // feature style name is not in list yet

        // see if there are rendering rules for this rule
        RenderingRule rrules[] = styleRules[ i ].getRenderingRules();
        if( rrules != null )
        {
          for( int j = 0; j < rrules.length; j++ )
          {
            name = rrules[ j ].getStyleName();
            if( name != null && !renderStyles.contains( name.toUpperCase() ) )
            {
              Style sty = sc.get( name );
              if( sty == null )
                log.warning( "Render style '" + name + "' cannot be found for "+
                             "theme " + getName() + "." );
              else
              {
                ThemeStyleInfo si = new ThemeStyleInfo( name );
                si.setRendering( true );
                si.setType( sty.getModel().getTypeName() );
                si.setDescription( sty.getModel().getDescription() );
                stylesV.add( si );
                renderStyles.add( name.toUpperCase() );
              }
            } 
          }
        }

        name = r.getLabelStyleName();
        if( name != null && !labelStyles.contains( name.toUpperCase() ) )
        {
          Style sty = sc.get( name );
          if( sty == null )
            log.warning( "Label style '" + name + "' cannot be found for " +
                         "theme " + getName() + "." );
          else
          {
            ThemeStyleInfo si = new ThemeStyleInfo( name );
            si = new ThemeStyleInfo( name );
            si.setLabeling( true );
            si.setType( sty.getModel().getTypeName() );
            si.setDescription( sty.getModel().getDescription() );
            stylesV.add( si );
            labelStyles.add( name.toUpperCase() );
          }
        }
    } // for i

    return (ThemeStyleInfo[])stylesV.toArray( new ThemeStyleInfo[
                                                stylesV.size() ] );
  }

  public void setRenderingRules( RenderingRule rrules[][] )
  {
    if( styleRules != null && rrules != null && styleRules.length != 0 )
    {
      // Rule i receives rrules[i]. Rules beyond the length of rrules keep their current rendering
      // rules, and extra entries in rrules are ignored.
      for( int i = 0; i < styleRules.length; i++ )
        if( rrules.length > i )
          styleRules[ i ].setRenderingRules( rrules[ i ] );
    }
  }

    public RenderingRule[] getRenderingRules( int ruleIndex )
    {
        if( ( styleRules != null) &&(styleRules.length != 0) && ( ruleIndex < styleRules.length ))
            return( styleRules[ ruleIndex ].getRenderingRules());
        else
            return( null );
    }

  public RenderingRule[] getRenderingRules()
  {
    // These single-array forms read and write only the first styling rule.
    if( styleRules != null && styleRules.length != 0 )
      return styleRules[ 0 ].getRenderingRules();
    else
      return null;
  }

  public void setRenderingRules ( RenderingRule[] rrules )
  {
    if( styleRules != null && styleRules.length != 0 )
      styleRules[ 0 ].setRenderingRules( rrules );
    else
      return;
  }

  public String getBaseColumnType() { return baseColumnType; }
  public void setBaseColumnType( String typeName )
  {
    baseColumnType = typeName;
  }

  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo ti = new BasicThemeInfo();
    ti.setName( getName() );
    ti.setBaseTable( baseTable );
    ti.setType( "GEOMETRY" );
    ti.setKeyColumn( getKeyColumn() );
    ti.setSrid( getSrid() );
    ti.setSpatialColumn( getGeomColumn() );
    return ti;
  }
  
  public String[] getRenderingStyles()
  {
    if( styleRules == null )
      return null; // No rules ?

    ArrayList<String> styleNames = new ArrayList<String>();
    for( int i = 0; i < styleRules.length; i++ )
    {
      String style = styleRules[i].getFeatureStyleName(); 
      if( style != null )
      {
        // Names are upper-cased before the duplicate check, so names that differ only in case
        // collapse into one entry, returned in upper case.
        if( !styleNames.contains( style.toUpperCase() ))
          styleNames.add( style.toUpperCase() );
      }

      RenderingRule rrules[] = styleRules[ i ].getRenderingRules();
      if( rrules != null )
      {
        for( int j = 0; j < rrules.length; j++ )
        {
          style = rrules[ j ].getStyleName();
          if( style != null )
          {
            if( !styleNames.contains( style.toUpperCase() ) )
              styleNames.add( style.toUpperCase() );
          }
        }
      }
    }

    // Returns null, not an empty array, when no rule names a style.
    if( styleNames.size() < 1 ) return null;

    return styleNames.toArray( new String[ styleNames.size() ] );
  }


  public String[] getLabelingStyles()
  {
    if( styleRules == null )
      return null; // No rules ?

    ArrayList<String> styleNames = new ArrayList<String>();
    for( int i = 0; i < styleRules.length; i++ )
    {
      String style = styleRules[i].getLabelStyleName(); 
      if( style != null )
      {
        if( !styleNames.contains( style.toUpperCase() )) // add if is not in the list
          styleNames.add( style.toUpperCase() );
      }
    }

    if( styleNames.size() < 1 ) return null;

    return( styleNames.toArray( new String[ styleNames.size() ] ) );
  }
  
  public String[] getLabelColumns()
  {
    if( styleRules == null )
      return null;

    ArrayList<String> columns = new ArrayList<String>();
    {
      // Unlike the style lists, label columns are compared case-sensitively and returned as
      // written, in first-seen order.
      Hashtable cols = new Hashtable( 10 );
      for( int i = 0; i < styleRules.length; i++ )
      {
        String labelCol = styleRules[i].getLabelColumn(); 
        if( labelCol != null )
          if( cols.get( labelCol ) == null )
          {
            cols.put( labelCol, labelCol );
            columns.add( labelCol );
          }
      }
    }
    if( columns.size() == 0 ) return null;
    
    return columns.toArray( new String[ columns.size() ] );
  }


    public String getRtreeIndexName() {
        return rtreeIndexName;
    }

    public void setRtreeIndexName(String rtreeIndexName) {
        this.rtreeIndexName = rtreeIndexName;
    }

    public Rectangle2D getBaseTableMBR() {
        return baseTableMBR;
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
     * Both queries bind the table, column and index names exactly as held in this object.
     */
    static String idxNameQuery = "select index_name from user_sdo_index_info where table_name=:1 and column_name=:2";
    static String idxMBRQuery = "select sdo_index_geodetic, sdo_root_mbr from user_sdo_index_metadata where sdo_index_name=:1";


    public void populateIndexInfo(Connection conn)
    {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = conn.prepareStatement(idxNameQuery);
            pst.setString(1, baseTable);
            pst.setString(2, spatialColumn);
            rs = pst.executeQuery();
            // Only the first matching index name is used. With no row, or on a logged failure, the
            // stored name stays unchanged.
            if (rs != null && rs.next())
            {
                String idxName = rs.getString(1);
                setRtreeIndexName(idxName);
            }
        }catch(Exception ex)
        {
            log.warning("Exception while querying spatial index name for theme " + getName()+": "+ex.getMessage());
        } finally
        {
            if(rs != null)
                try{ rs.close(); } catch (Exception ex) {}
            if(pst != null)
                try{ pst.close(); } catch (Exception ex) {}
        }
    }

    public void populateIndexMBR(Connection conn, String idxName)
    {
        PreparedStatement pst = null;
        ResultSet rs = null;
        // Any failure is only logged, and fields not yet assigned keep their earlier values. Only
        // the first row is used.
        try
        {
            pst = conn.prepareStatement(idxMBRQuery);
            pst.setString(1, idxName);
            rs = pst.executeQuery();
            if (rs != null && rs.next())
            {
                // A null value, or anything other than TRUE in any case, leaves the table treated
                // as non-geodetic.
                String geod = rs.getString(1);
                basetableGeodetic="TRUE".equalsIgnoreCase(geod);
                JGeometry mbrGeom = JDBCUtil.loadGeometry(rs, 2, true);
                baseTableMBR = Util.geom2MBR(mbrGeom, this.basetableGeodetic);
                if(basetableGeodetic)
                {
                    baseTableLatLonMBR=baseTableMBR;
                }
                else {
                     // A projected root MBR is transformed to SRID 8307 so that baseTableLatLonMBR
                     // holds longitude/latitude. The returned array is minX, minY, maxX, maxY, so
                     // width and height are the differences.
                     double[] latlons = Util.transform(conn, baseTableMBR.getMinX(),
                    baseTableMBR.getMinY(), baseTableMBR.getMaxX(), baseTableMBR.getMaxY(), srid, 8307);
                    baseTableLatLonMBR = new Rectangle2D.Double(latlons[0], latlons[1], latlons[2]-latlons[0], latlons[3]-latlons[1]);
                }
            }
        }catch(Exception ex)
        {
            log.warning("Exception while querying spatial index metadata for theme " + getName()+": "+ex.getMessage());
        } finally
        {
            if(rs != null)
                try{ rs.close(); } catch (Exception ex) {}
            if(pst != null)
                try{ pst.close(); } catch (Exception ex) {}
        }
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
