/*
 * Builds a GeometryFeaturePump for a geometry theme. The theme is either looked up by name in a
 * data source's theme cache or assembled from a SQL query as a dynamic theme. Each public method
 * creates the Theme and, when a workspace is given, sets it on the theme's decorator. It then
 * fills a fresh VisContext with the master data source, target SRID and query window, and passes
 * the theme, context and window rectangle to a new pump. Overloads without bounds pass infinite
 * corners, so the window is unbounded.
 */
package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;

import oracle.sdovis.CatalogGeometryTheme;
import oracle.sdovis.CustomGeomTheme;
import oracle.sdovis.DynamicGeometryTheme;
import oracle.sdovis.LRSTheme;
import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.RSBundle;
import oracle.sdovis.Theme;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.WFSTheme;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.theme.CatalogGeomThemeDefinition;
import oracle.sdovis.theme.CustomGeomThemeDefinition;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.theme.LRSThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.theme.WFSThemeDefinition;

/**
 * Façade class providing utility functions to get feature pumps from various
 * ways. It provides methods to handle a bounding box and to supply specific
 * SRIDs for the master data source (coordinate system) and for the input
 * bounding box.
 */
public class GeometryGateway
{
  public GeometryGateway()
  {
  }

  /**
   * Unbounded window: both min corners are negative infinity and both max corners positive
   * infinity, so width and height come out as positive infinity. The bounding box SRID is passed
   * as 0.
   */
  public static GeometryFeaturePump getFeaturePumpFromPT(String ptName,
      String dataSource, int targetSRID, String workspace, 
      Object[] parameters)
      throws Exception
  {
    return getFeaturePumpFromPT( ptName, dataSource, targetSRID,
      Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, 
      Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 
      0, workspace, parameters );
  }
  
  /**
   * The rectangle is built from corners, not from width and height. For example, minx 0, miny 10,
   * maxx 100, maxy 50 gives origin (0,10), width 100 and height 40. The bounding box SRID is set
   * separately from the target SRID, so the window may be given in a different coordinate system.
   */
  public static GeometryFeaturePump getFeaturePumpFromPT(String ptName,
      String dataSource, int targetSRID, double minx, double miny,
      double maxx, double maxy, int bboxSrid, String workspace, 
      Object[] parameters)
      throws Exception
  {
    Theme t = getPredefinedTheme(ptName, dataSource, parameters);
    
    if( workspace != null && t != null )
      t.getDecorator().setWorkspaceName( workspace );
    
    VisContext vc = new VisContext();
    vc.setMasterDataSourceName(dataSource);
    vc.setMasterSRID( targetSRID );
    vc.setQueryWindowSrid( bboxSrid );
    Rectangle2D rect = new Rectangle2D.Double( minx, miny, maxx-minx, maxy-miny );
    vc.setQueryWindow( rect );
    
    return new GeometryFeaturePump(t, vc, rect);
  }
  
  /**
   * Resolves the data source, loads the definition through its theme cache, then picks a theme
   * class by the definition's type string. params reach only the predefined and dynamic themes.
   * Each cast assumes the definition's class matches its type string; a mismatch raises
   * ClassCastException. The method either returns a new theme or throws: once when no definition
   * exists under ptName, and once for any type not listed.
   */
  static Theme getPredefinedTheme(String ptName,String dataSource, Object[] params)
      throws Exception
  {
    Theme theme = null;
    
    ThemeDefinition themeDef = null;
    ThemeCache tCache = null;
  
    DataSourceI ads = DSManager.get(dataSource);
    
    tCache = ads.getThemeCache();
    themeDef = tCache.getOrLoadThemeDefinition(ptName);
  
    if( themeDef == null )
      throw new Exception(RSBundle.getMsg("MAPVIEWER-01002") + " [" + ptName
        + "]");
  
    String tt = themeDef.getThemeType();
  
    if ("GEOM_PREDEFINED".equals(tt))
    {
      PredGeomThemeDefinition pdef = (PredGeomThemeDefinition) themeDef;
  
      theme = new PredefinedGeometryTheme(ptName, pdef, params);
  
      return theme;
    }
    else
    if ("GEOM_CATALOG".equals(tt))
    {
      CatalogGeomThemeDefinition cgdef = (CatalogGeomThemeDefinition) themeDef;
  
      theme = new CatalogGeometryTheme(cgdef);
  
      return theme;
    }
    else
    if ("GEOM_CUSTOM".equals(tt))
    {
      CustomGeomThemeDefinition cdef = (CustomGeomThemeDefinition) themeDef;
  
      theme = new CustomGeomTheme(cdef);
  
      return theme;
    }
    else
    if ("GEOM_DYNAMIC".equals(tt))
    {
      theme = new DynamicGeometryTheme((DynGeomThemeDefinition) themeDef, params);
  
      return theme;
    }
    else
    if ("WFS".equals(tt))
    {
      theme = new WFSTheme((WFSThemeDefinition) themeDef);
  
      return theme;
    }
    else
    if ("LRS".equals(tt))
    {
      theme = new LRSTheme((LRSThemeDefinition) themeDef);
  
      return theme;
    }
  
    throw new Exception("Theme is not a supported geometry theme.");
  }

  /**
   * Shortcut with asis set to true and an unbounded window. Because the bounds are infinite, the
   * scale override in the full overload is skipped.
   */
  public static GeometryFeaturePump getFeaturePumpFromDynamicTheme(
      String themeName, String query, String geomCol, String ds,
      int targetSrid, String workspace, 
      String baseTable, int jdbcSrid)
  {
    return getFeaturePumpFromDynamicTheme( themeName, query, geomCol, 
        ds, targetSrid, true, Double.NEGATIVE_INFINITY, 
        Double.NEGATIVE_INFINITY, 
        Double.POSITIVE_INFINITY,
        Double.POSITIVE_INFINITY,
        workspace, baseTable, jdbcSrid );
  }
  
  public static GeometryFeaturePump getFeaturePumpFromDynamicTheme(
      String themeName, String query, String geomCol, String ds,
      int targetSrid, boolean asis, double minx, double miny,
      double maxx, double maxy, String workspace,
      String baseTable, int jdbcSrid)
  {
    Theme t = createDynamicTheme(themeName,query,geomCol,ds,asis,jdbcSrid);
    
    if( workspace != null )
      t.getDecorator().setWorkspaceName( workspace );
  
    // The cast relies on getDefinition returning the DynGeomThemeDefinition that
    // createDynamicTheme built.
    if( baseTable != null ) // in that case, we set the base table specified...
      ((DynGeomThemeDefinition)t.getDefinition()).setBaseTable( baseTable );
    
    VisContext vc = new VisContext();
    vc.setMasterDataSourceName(ds);
    vc.setMasterSRID( targetSrid );
    
    Rectangle2D rect = new Rectangle2D.Double( minx, miny, maxx-minx, maxy-miny );
    vc.setQueryWindow( rect );
    // Unlike getFeaturePumpFromPT, there is no separate bounding box SRID here.
    vc.setQueryWindowSrid( targetSrid ); // the BBOX is expressed in the target SRID

    // The scale is forced only for a fully finite window. With bounds 0,0,100,100, minX is 0 and
    // width is 100, so the scale is set. If any corner is infinite, then minX, minY, width or
    // height is infinite and the context keeps its default scale.
    if( rect.getMinX() != Double.NEGATIVE_INFINITY &&
        rect.getMinY() != Double.NEGATIVE_INFINITY &&
        rect.getWidth() != Double.POSITIVE_INFINITY &&
        rect.getHeight() != Double.POSITIVE_INFINITY
        )
      vc.setCurrentScale( 10000000.0 ); // set a large scale in that case for the lib to load it all

    return new GeometryFeaturePump(t, vc, rect);
  }
  
  /**
   * asis is applied only when the new definition is not already passthrough. A definition that
   * starts as passthrough therefore stays passthrough even when asis is false. The theme gets null
   * parameters.
   */
  private static Theme createDynamicTheme( 
      String themeName, String query, String geomCol, String ds, 
      boolean asis, int jdbcSrid )
  {
    DynGeomThemeDefinition dtd = new DynGeomThemeDefinition(
      themeName, ds, query, geomCol, jdbcSrid
    );
  
    if( !dtd.isPassthrough() )
      dtd.setPassthrough( asis );
    
    return new DynamicGeometryTheme( dtd, null );
  }
}
