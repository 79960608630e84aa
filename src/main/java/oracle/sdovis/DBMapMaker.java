/*
 * Builds and renders maps whose themes, styles and base maps are resolved through the caches of a
 * named master data source. The constructor records that data source in the shared VisContext `vc`
 * and creates a geometry-cache sub-region for it. The add* methods turn cached or ad-hoc theme
 * definitions into Theme objects and insert them into `vc`'s theme list. The render and
 * feature-info paths first move the request bounds into the master SRID. They then settle the
 * query window (from bounding themes, a cached base map, or map-cache and WMTS snapping), start
 * the non-spatial data provider handlers, load each theme in scale through LoadThemeData2, and
 * join the provider data. Only then does the render engine draw. The invalidate and clear methods
 * drop the CacheMgr2 groups and theme or base map cache entries tied to that data source, so later
 * requests reload them.
 */
package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.MapBounds;
import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.theme.ThemeDecorator;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.CatalogDataSource;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.theme.AnnotationTextThemeDefinition;
import oracle.sdovis.theme.CatalogGeomThemeDefinition;
import oracle.sdovis.theme.CustomGeomThemeDefinition;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.theme.GeoRasterThemeDefinition;
import oracle.sdovis.theme.ImageThemeDefinition;
import oracle.sdovis.theme.LRSThemeDefinition;
import oracle.sdovis.theme.MapCacheThemeProducer;
import oracle.sdovis.theme.NetworkThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.theme.TopologyThemeDefinition;
import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.theme.WMSMapThemeDefinition;
import oracle.sdovis.theme.WMTSThemeDefinition;
import oracle.sdovis.theme.WMTSThemeProducer;
import oracle.sdovis.util.Util;

/**
 * Every method reads and writes the inherited VisContext `vc`, so one instance serves one map
 * request at a time; the theme list, query window, scale and rotation left by one call are the
 * starting state of the next.
 */
public class DBMapMaker extends MapMaker {
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	/**
	 * Name of the geometry-cache sub-region set up by the constructor, or null when the data
	 * source is neither a DBDataSource nor a CatalogDataSource, or when creation failed; clear()
	 * passes it to CacheMgr2.invalidate.
	 */
	String mCacheSubRegion = null;
	/**
	 * Base maps added through addPredefinedMap, at most one per case-insensitive name;
	 * getPredefinedMapList hands out this same Vector, so callers see and can change the live
	 * list.
	 */
	Vector  mBaseMaps = new Vector();

	public DBMapMaker(String dataSrc) throws SQLException, OMSException {
		// Delegates with the default map, theme and style table names, so the data source name is
		// the only thing the caller has to give.
		this (dataSrc, "USER_SDO_MAPS", "USER_SDO_THEMES", "ALL_SDO_STYLES");
	}

	public DBMapMaker(String dataSrc, String mapTable, String themeTable, String styleTable) throws SQLException, OMSException {
		super();
		// Recorded first because every later lookup (DSManager.get, DSUtil.getDBConnection, the
		// add* defaults) reads the master data source name back from `vc`.
		vc.setMasterDataSourceName(dataSrc);
		DataSourceI dsi = DSManager.get(dataSrc);
		// Only database and catalog data sources get a cache sub-region; for any other kind, or
		// when DSManager.get returns null, both instanceof tests fail and mCacheSubRegion stays
		// null.
		if (dsi instanceof DBDataSource) {
			Connection conn = null;
			try {
				CacheMgr2.init();
				// The connection is borrowed only so that CacheMgr2 can create the sub-region. The
				// finally block returns it even when creation throws, and errors are logged rather
				// than rethrown, so construction still succeeds without a sub-region.
				conn = DSUtil.getDBConnection(dataSrc, vc);
				mCacheSubRegion = CacheMgr2.createSubRegion(conn);
			} catch(  Exception ex) {
				log.log(Level.SEVERE, ex.getMessage(), ex);
			} finally {
				if(conn != null) try { DSUtil.closeDBConnection(conn, dataSrc);} catch(Exception e1) { log.warning(e1.getMessage()); }
			}
		} else if (dsi instanceof CatalogDataSource) {
			try {
				CacheMgr2.init();
				// For a catalog source the sub-region name is derived from the data source name,
				// and createSubRegion returns the name actually in use, which replaces it.
				mCacheSubRegion = CacheMgr2.getSubRegionNameforCatalogDS(dataSrc);
				mCacheSubRegion = CacheMgr2.createSubRegion(mCacheSubRegion);
			} catch(Exception e) {
				log.warning("failed to create cache sub-region: " + mCacheSubRegion);
			}

		}

	}

	public String getCacheSubRegionName() {
		return  mCacheSubRegion;
	}

	public void destroy() {
		// Tearing down the maker is the same as clear(): cache sub-region, theme list, theme cache
		// and base map cache are all emptied.
		clear();
	}

	public void addPredefinedMap(String mapName) throws SQLException {
		BasemapCache mc = null;
		DataSourceI  ads = DSManager.get(vc.getMasterDataSourceName());
		// The base map comes from the master data source's BasemapCache, which loads it on first
		// use; if that yields null, the method does nothing.
		mc = ads.getBasemapCache();
		BaseMap map = mc.getOrLoadBasemap(mapName);
		if (map != null) {
			// The map's content is applied to this maker before the duplicate-name check, so a map
			// whose name is already listed still reaches addMapToMapMaker; only the list entry is
			// skipped.
			map.addMapToMapMaker(this);
			// only add to the map list if its name does not match
			// an existing map object's name in the list.
			for (int i=0; i<mBaseMaps.size(); i++) {
				BaseMap map1 = (BaseMap)mBaseMaps.get(i);
				if (map1.getName().equalsIgnoreCase(map.getName()))
					return;
			}
			mBaseMaps.add(map);
		}
	}

	public Theme addPredefinedTheme(String name, int pos, double minScale, double maxScale) throws SQLException {
		// Shortest scale-limited form: master data source, forcedLabeling false,
		// minDistBetweenPoints -1, fastUnpickle false, reorientLines true, no binding parameters
		// and no template.
		return  addPredefinedTheme(name, vc.getMasterDataSourceName(), pos, minScale, maxScale, false, -1,false,false,true);
	}

	public Theme addPredefinedTheme(String name, int pos, double minScale, double maxScale, boolean snapToTileScale, String tileResizingOption, int currentThreads) throws SQLException {
		// Same defaults as above, but the tile-snapping option, tile resizing option and thread
		// count reach the decorator.
		return  addPredefinedTheme(name, vc.getMasterDataSourceName(), pos, minScale, maxScale, false, -1,false,false,true, snapToTileScale, tileResizingOption, currentThreads);
	}

	public Theme addPredefinedTheme(String name, int pos, double minScale, double maxScale, boolean forcedLabeling, double minDistBetweenPoints, boolean fixedSVGLabel, boolean fastUnpickle,boolean reorientLines, boolean snapToTileScale, String tileResizingOption, int currentThreads) throws SQLException {
		return  addPredefinedTheme(name, vc.getMasterDataSourceName(), pos, minScale, maxScale, forcedLabeling, minDistBetweenPoints, fixedSVGLabel, fastUnpickle,reorientLines, snapToTileScale, tileResizingOption, currentThreads);
	}

	public Theme addPredefinedTheme(String themeName, String dataSrc, int pos, double minScale, double maxScale, boolean forcedLabeling, double minDistBetweenPoints, boolean fixedSVGLabel, boolean fastUnpickle,boolean reorientLines) throws SQLException {
		// A null binding parameter array is passed on; only the theme types handed
		// bindingParameters in the dispatch below ever see it.
		return  addPredefinedTheme(themeName, dataSrc, pos, minScale, maxScale, forcedLabeling, minDistBetweenPoints, fixedSVGLabel, fastUnpickle,reorientLines, (Object[])null);
	}

	public Theme addPredefinedTheme(String themeName, String dataSrc, int pos, double minScale, double maxScale, boolean forcedLabeling, double minDistBetweenPoints, boolean fixedSVGLabel, boolean fastUnpickle, boolean reorientLines, boolean snapToTileScale, String tileResizingOption, int currentThreads) throws SQLException{
		return addPredefinedTheme(themeName, dataSrc, pos, minScale, maxScale, forcedLabeling, minDistBetweenPoints, fixedSVGLabel, fastUnpickle,reorientLines, (Object[])null, snapToTileScale, tileResizingOption, currentThreads);
	}

	public Theme addPredefinedTheme(String themeName, String dataSrc, int pos, double minScale, double maxScale, boolean forcedLabeling, double minDistBetweenPoints, boolean fixedSVGLabel, boolean fastUnpickle,boolean reorientLines, Object[] bindingParameters) throws SQLException {
		// A null template means the definition is looked up by themeName itself.
		return addPredefinedTheme(themeName, dataSrc, pos, minScale, maxScale, forcedLabeling, minDistBetweenPoints, fixedSVGLabel, fastUnpickle, reorientLines, bindingParameters, (String)null);
	}

	public Theme addPredefinedTheme(String themeName, String dataSrc, int pos, double minScale, double maxScale, boolean forcedLabeling, double minDistBetweenPoints, boolean fixedSVGLabel, boolean fastUnpickle,boolean reorientLines, Object[] bindingParameters, boolean snapToTileScale, String tileResizingOption, int currentThreads) throws SQLException {
		return addPredefinedTheme(themeName, dataSrc, pos, minScale, maxScale, forcedLabeling, minDistBetweenPoints, fixedSVGLabel, fastUnpickle, reorientLines, bindingParameters, (String)null, snapToTileScale,  tileResizingOption, currentThreads);
	}

	public Theme addPredefinedTheme(String themeName, String dataSrc, int pos, double minScale, double maxScale, boolean forcedLabeling, double minDistBetweenPoints, boolean fixedSVGLabel, boolean fastUnpickle,boolean reorientLines, Object[] bindingParameters, String templateTheme) throws SQLException {
		// Collects the per-request overrides into a fresh ThemeDecorator, which later replaces the
		// theme's own decorator; fixedSVGLabel is not copied onto it.
		ThemeDecorator mods = new ThemeDecorator();
		mods.setLabelAlwaysOn(forcedLabeling);
		mods.setMinScale(minScale);
		mods.setMaxScale(maxScale);
		mods.setMinDistBetweenPoints(minDistBetweenPoints);
		mods.setFastUnpickle(fastUnpickle);
		mods.setReorientLines(reorientLines);
		return addPredefinedTheme(themeName,dataSrc,pos,mods, bindingParameters, templateTheme);
	}

	public Theme addPredefinedTheme(String themeName, String dataSrc, int pos, double minScale, double maxScale, boolean forcedLabeling, double minDistBetweenPoints, boolean fixedSVGLabel, boolean fastUnpickle,boolean reorientLines, Object[] bindingParameters, String templateTheme, boolean snapToTileScale, String tileResizingOption, int currentThreads) throws SQLException {
		// Like the previous overload, with the three tile settings also copied onto the decorator;
		// every shorter overload with tile options ends up here.
		ThemeDecorator mods = new ThemeDecorator();
		mods.setLabelAlwaysOn(forcedLabeling);
		mods.setMinScale(minScale);
		mods.setMaxScale(maxScale);
		mods.setMinDistBetweenPoints(minDistBetweenPoints);
		mods.setFastUnpickle(fastUnpickle);
		mods.setReorientLines(reorientLines);
		mods.setSnapToTileScale(snapToTileScale);
		mods.setTileResizingOption(tileResizingOption);
		mods.setCurrentThreads(currentThreads);
		
		return addPredefinedTheme(themeName,dataSrc,pos,mods, bindingParameters, templateTheme);
	}

	public Theme addPredefinedTheme(String themeName, String dataSrc, int pos, ThemeDecorator mods, Object[] bindingParameters,
			String templateTheme) throws SQLException {
		// Only themeName is upper-cased, so theme-cache lookups by name are case-insensitive for
		// the caller, while a templateTheme name is used exactly as given.
		themeName = themeName.toUpperCase();
		if(templateTheme != null) {
			log.finest("using template theme [name=" + templateTheme + "]");
		}
		Theme theme = null;
		ThemeDefinition themeDef = null;
		ThemeCache tCache = null;
		DataSourceI ds = DSManager.get(dataSrc);
		tCache = ds.getThemeCache();
		// With a template, the template's definition is loaded. Only PredefinedGeometryTheme is
		// also given themeName, so every other theme type built below carries the template
		// definition as it is.
		if(templateTheme == null) {
			themeDef = tCache.getOrLoadThemeDefinition(themeName);
		} else {
			themeDef = tCache.getOrLoadThemeDefinition(templateTheme);
		}

		// An unknown theme name yields null, and the theme list is left unchanged.
		if (themeDef == null) {
			log.severe(RSBundle.getMsg("MAPVIEWER-01002") + " [" + themeName + "]");
			return null;
		}
		// Dispatch on the definition's type string. Binding parameters reach only the predefined,
		// dynamic, GeoRaster, custom, annotation, LRS and catalog themes; the other types are
		// built from the definition alone.
		String tt = themeDef.getThemeType();
		if ("GEOM_PREDEFINED".equals(tt)) {
			PredGeomThemeDefinition pdef = (PredGeomThemeDefinition)themeDef;
			theme = new PredefinedGeometryTheme(themeName, pdef, bindingParameters);
		} else if ("GEOM_DYNAMIC".equals(tt)) {
			theme = new DynamicGeometryTheme((DynGeomThemeDefinition)themeDef, bindingParameters);
		} else if ("GEORASTER".equals(tt)) {
			theme = new GeoRasterTheme((GeoRasterThemeDefinition)themeDef, bindingParameters);
		} else if ("IMAGE".equals(tt)) {
			theme = new ImageTheme((ImageThemeDefinition)themeDef);
		} else if ("NETWORK".equals(tt)) {
			theme = new NetworkTheme((NetworkThemeDefinition)themeDef);
		} else if ("TOPOLOGY".equals(tt)) {
			theme = new TopologyTheme((TopologyThemeDefinition)themeDef);
		} else if ("WFS".equals(tt)) {
			theme = new WFSTheme((WFSThemeDefinition)themeDef);
		} else if ("GEOM_CUSTOM".equals(tt)) {
			theme = new CustomGeomTheme((CustomGeomThemeDefinition)themeDef, bindingParameters);
		} else if ("ANNOTATION".equals(tt)) {
			theme = new AnnotationTextTheme((AnnotationTextThemeDefinition)themeDef, bindingParameters);
		} else if ("WMS".equals(tt)) {
			theme = new WMSMapTheme((WMSMapThemeDefinition)themeDef);
		} else if ("WMTS".equals(tt)) {
			theme = new WMTSTheme((WMTSThemeDefinition)themeDef);
		} else if ("LRS".equals(tt)) {
			theme = new LRSTheme((LRSThemeDefinition)themeDef, bindingParameters);
		} else if ("GEOM_CATALOG".equals(tt)) {
			theme = new CatalogGeometryTheme((CatalogGeomThemeDefinition)themeDef, bindingParameters);
		} else {
			log.severe("Invalid theme definition type returned.");
			return null;
		}
		// The decorator built by the caller replaces whatever the constructor installed, so scale
		// limits, labeling and tile options always come from mods.
		theme.setDecorator(mods);

		// The theme is inserted at pos; the overloads that omit pos pass the current list size,
		// which appends it.
		vc.getThemeList().addTheme(theme, pos);
		return theme;
	}

	/**
	 * Add a theme from a catalog as opposed to user maintained SDO_THEMES table
	 * @param themeName name of theme
	 * @param dataSrc data source name
	 * @param pos position in theme list to place the new theme
	 * @param mods theme decorator for the intended theme
	 * @param bindingParameters binding parameters passed to the theme
	 * @param templateTheme name of a theme definition to use instead of themeName, or null
	 * @return a Theme class implementation built from the catalog information
	 * @throws SQLException
	 */
	public Theme addCatalogTheme(String themeName, String dataSrc, int pos, ThemeDecorator mods, Object[] bindingParameters, String templateTheme) throws SQLException {
		// Same lookup as addPredefinedTheme; the two differ only in that a GEOM_CATALOG definition
		// is built with the requested, upper-cased name as well.
		themeName = themeName.toUpperCase();
		if(templateTheme != null) {
			log.finest("using template theme [name=" + templateTheme + "]");
		}
		Theme theme = null;
		ThemeDefinition themeDef = null;
		ThemeCache tCache = null;
		DataSourceI ds = DSManager.get(dataSrc);
		tCache = ds.getThemeCache();
		if(templateTheme == null) {
			themeDef = tCache.getOrLoadThemeDefinition(themeName);
		} else {
			themeDef = tCache.getOrLoadThemeDefinition(templateTheme);
		}

		if (themeDef == null) {
			log.severe(RSBundle.getMsg("MAPVIEWER-01002") + " [" + themeName + "]");
			return null;
		}
		String tt = themeDef.getThemeType();
		if ("GEOM_PREDEFINED".equals(tt)) {
			PredGeomThemeDefinition pdef = (PredGeomThemeDefinition)themeDef;
			theme = new PredefinedGeometryTheme(themeName, pdef, bindingParameters);
		} else if ("GEOM_CATALOG".equals(tt)) {
			CatalogGeomThemeDefinition cdef = (CatalogGeomThemeDefinition)themeDef;
			// Unlike addPredefinedTheme, a catalog definition receives themeName here, so a
			// template-based catalog theme is named after the request rather than after the
			// template.
			theme = new CatalogGeometryTheme(themeName, cdef, bindingParameters);
		}	else if ("GEOM_DYNAMIC".equals(tt)) {
			theme = new DynamicGeometryTheme((DynGeomThemeDefinition)themeDef, bindingParameters);
		} else if ("GEORASTER".equals(tt)) {
			theme = new GeoRasterTheme((GeoRasterThemeDefinition)themeDef, bindingParameters);
		} else if ("IMAGE".equals(tt)) {
			theme = new ImageTheme((ImageThemeDefinition)themeDef);
		} else if ("NETWORK".equals(tt)) {
			theme = new NetworkTheme((NetworkThemeDefinition)themeDef);
		} else if ("TOPOLOGY".equals(tt)) {
			theme = new TopologyTheme((TopologyThemeDefinition)themeDef);
		} else if ("WFS".equals(tt)) {
			theme = new WFSTheme((WFSThemeDefinition)themeDef);
		} else if ("GEOM_CUSTOM".equals(tt)) {
			theme = new CustomGeomTheme((CustomGeomThemeDefinition)themeDef, bindingParameters);
		} else if ("ANNOTATION".equals(tt)) {
			theme = new AnnotationTextTheme((AnnotationTextThemeDefinition)themeDef, bindingParameters);
		} else if ("WMS".equals(tt)) {
			theme = new WMSMapTheme((WMSMapThemeDefinition)themeDef);
		} else if ("WMTS".equals(tt)) {
			theme = new WMTSTheme((WMTSThemeDefinition)themeDef);
		} else if ("LRS".equals(tt)) {
			theme = new LRSTheme((LRSThemeDefinition)themeDef, bindingParameters);
		} else if ("GEOM_CATALOG".equals(tt)) {
			theme = new CatalogGeometryTheme((CatalogGeomThemeDefinition)themeDef, bindingParameters);
		} else {
			log.severe("Invalid theme definition type returned.");
			return null;
		}
		theme.setDecorator(mods);

		vc.getThemeList().addTheme(theme, pos);
		return theme;
	}

	public Theme addPredefinedTheme(String name, int pos) throws SQLException {
		// Passes +infinity as minScale and -infinity as maxScale, tile snapping off, "unbiased"
		// tile resizing and the decorator's default thread count, with the theme placed at pos.
		return addPredefinedTheme(name, vc.getMasterDataSourceName(), pos, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, false, -1, false, false,true,false,"unbiased",ThemeDecorator.CURRENT_THREADS);
	}

	public Theme addPredefinedTheme(String name) throws SQLException {
		// Uses the current theme list size as the position, so the theme is appended after every
		// theme already present.
		return addPredefinedTheme(name, vc.getMasterDataSourceName(), vc.getThemeList().size(), Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, false, -1, false, false,true,false,"unbiased",ThemeDecorator.CURRENT_THREADS);
	}

	public Theme addPredefinedTheme(String name, boolean snapToTileScale) throws SQLException {
		// Appends with the given snap flag and otherwise the same defaults as the name-only form.
		return addPredefinedTheme(name, vc.getMasterDataSourceName(), vc.getThemeList().size(), Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, false, -1, false, false,true,snapToTileScale,"unbiased",ThemeDecorator.CURRENT_THREADS);
	}

	public Theme addPredefinedTheme(String name, boolean snapToTileScale, String tileResizingOption) throws SQLException {
		return addPredefinedTheme(name, vc.getMasterDataSourceName(), vc.getThemeList().size(), Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, false, -1, false, false,true,snapToTileScale,tileResizingOption,ThemeDecorator.CURRENT_THREADS);
	}

	public Theme addPredefinedTheme(String name, boolean snapToTileScale, String tileResizingOption, int currentThreads) throws SQLException {
		return addPredefinedTheme(name, vc.getMasterDataSourceName(), vc.getThemeList().size(), Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, false, -1, false, false,true,snapToTileScale,tileResizingOption,currentThreads);
	}

	public Theme addPredefinedTheme(String name, String dataSrc) throws SQLException {
		// Same as the name-only form, but the definition is looked up in the theme cache of
		// dataSrc instead of the master data source.
		return addPredefinedTheme(name, dataSrc, vc.getThemeList().size(), Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, false, -1, false, false,true,false,"unbiased",ThemeDecorator.CURRENT_THREADS);
	}

	public Theme addPredefinedTheme(String name, double minScale, double maxScale) throws SQLException {
		// Appends with caller-given scale limits; labeling, point spacing and tile settings keep
		// their defaults.
		return addPredefinedTheme(name, vc.getMasterDataSourceName(), vc.getThemeList().size(), minScale, maxScale, false, -1, false, false,true,false,"unbiased",ThemeDecorator.CURRENT_THREADS);
	}

	public Theme addPredefinedTheme(String name, double minScale, double maxScale, boolean fastUnpickle, boolean reorientLines) throws SQLException {
		return addPredefinedTheme(name, vc.getMasterDataSourceName(), vc.getThemeList().size(), minScale, maxScale, false, -1, false, fastUnpickle,reorientLines,false,"unbiased",ThemeDecorator.CURRENT_THREADS);
	}

	public Theme addPredefinedTheme(String name, double minScale, double maxScale, boolean forcedLabeling) throws SQLException {
		return addPredefinedTheme(name, vc.getMasterDataSourceName(), vc.getThemeList().size(), minScale, maxScale, forcedLabeling, -1, false, false,true,false,"unbiased",ThemeDecorator.CURRENT_THREADS);
	}

	public Theme addJDBCTheme(String name, String dataSrc, String query, String spatialColumn, String srid, String renderStyle, String labelColumn, String labelStyle, boolean passThrough, int pos, String[] hiddenInfoColumns, String[] hiddenInfoNames, double minDistBetweenPoints, boolean forcedLabeling) {
		// Builds a dynamic geometry theme straight from a SQL query instead of a cached
		// definition. The name is upper-cased like the predefined paths, and a missing or
		// non-numeric srid leaves sridNum at 0 instead of failing; for example "abc" gives 0 while
		// "4326" gives 4326.
		name = name.toUpperCase();
		int sridNum = 0;
		try {
			sridNum = Integer.parseInt(srid);
		} catch(Exception e) {}
		DynGeomThemeDefinition td = new DynGeomThemeDefinition(name, dataSrc, query, spatialColumn, sridNum);
		td.setFeatureStyleName(renderStyle);
		td.setLabelColumn(labelColumn);
		td.setLabelStyleName(labelStyle);
		// hiddenInfoNames must hold at least as many entries as hiddenInfoColumns, since both are
		// read by the same index; column i gets display name i.
		if ((hiddenInfoColumns != null)&&(hiddenInfoColumns.length > 0)){
			Field[] attrs = new Field[hiddenInfoColumns.length];
			for (int i=0; i<attrs.length; i++) {
				Field attr = new Field("").setName(hiddenInfoColumns[i]);
				attr.setDisplayName(hiddenInfoNames[i]);
				attrs[i] = attr;
			}
			td.setIdentifiableColumns(attrs);
		}
		td.setPassthrough(passThrough);
		// No binding parameters are passed, and the theme keeps its own decorator, onto which only
		// the labeling flag and point spacing are set.
		DynamicGeometryTheme theme = new DynamicGeometryTheme(td,null);
		theme.getDecorator().setLabelAlwaysOn(forcedLabeling);
		theme.getDecorator().setMinDistBetweenPoints(minDistBetweenPoints);
		// The theme goes into the list through the inherited addTheme, which receives pos as
		// given.
		addTheme(theme, pos);
		return theme;
	}

	public Theme addJDBCTheme(String name, String dataSrc, String query, String spatialColumn, String srid, String renderStyle, String labelColumn, String labelStyle, int pos, String[] hiddenInfoColumns, String[] hiddenInfoNames, double minDistBetweenPoints, boolean forcedLabeling) {
		return addJDBCTheme(name, dataSrc, query, spatialColumn, srid, renderStyle, labelColumn, labelStyle, false, pos, hiddenInfoColumns, hiddenInfoNames, minDistBetweenPoints, forcedLabeling);
	}

	public Theme addJDBCTheme(String name, String dataSrc, String query, String spatialColumn, String srid, String renderStyle, String labelColumn, String labelStyle, int pos) {
		// Defaults give no hidden info columns, a minimum point spacing of 1 and no forced labels.
		return addJDBCTheme(name, dataSrc, query, spatialColumn, srid, renderStyle, labelColumn, labelStyle, pos, null, null, 1, false);
	}

	public Theme addJDBCTheme(String name, String dataSrc, String query, String spatialColumn, String srid, String renderStyle, String labelColumn, String labelStyle, boolean passThrough, int pos) {
		return addJDBCTheme(name, dataSrc, query, spatialColumn, srid, renderStyle, labelColumn, labelStyle, passThrough, pos, null, null, 1, false);
	}

	public Theme addJDBCTheme(String name, String dataSrc, String query, String spatialColumn, String srid, String renderStyle, String labelColumn, String labelStyle) {
		// Appends by passing the current theme list size as the position.
		return addJDBCTheme(name, dataSrc, query, spatialColumn, srid, renderStyle, labelColumn, labelStyle, vc.getThemeList().size());
	}

	public Theme addJDBCTheme(String name, String dataSrc, String query, String spatialColumn, String srid, String renderStyle, String labelColumn, String labelStyle, boolean passThrough) {
		return addJDBCTheme(name, dataSrc, query, spatialColumn, srid, renderStyle, labelColumn, labelStyle, passThrough, vc.getThemeList().size());
	}

	public Theme addJDBCTheme(String name, String dataSrc, String query, String spatialColumn, String srid, String renderStyle, String labelColumn, String labelStyle, String[] hiddenInfoColumns, String[] hiddenInfoNames, double minDistBetweenPoints, boolean forcedLabeling) {
		return addJDBCTheme(name, dataSrc, query, spatialColumn, srid, renderStyle, labelColumn, labelStyle, vc.getThemeList().size(), hiddenInfoColumns, hiddenInfoNames, minDistBetweenPoints, forcedLabeling);
	}

	public Theme addJDBCTheme(String name, String dataSrc, String query, String spatialColumn, String srid, String renderStyle, String labelColumn, String labelStyle, boolean passThrough, String[] hiddenInfoColumns, String[] hiddenInfoNames, double minDistBetweenPoints) {
		return addJDBCTheme(name, dataSrc, query, spatialColumn, srid, renderStyle, labelColumn, labelStyle, passThrough, vc.getThemeList().size(), hiddenInfoColumns, hiddenInfoNames, minDistBetweenPoints, false);
	}

	public void addJDBCTopologyTheme(String name, String dataSource, String query, String topologyName, String featureTable, String srid, String spatialColumn, String renderStyle, String labelColumn, String labelStyle, boolean passThrough, int pos, String[] hiddenInfoColumns, String[] hiddenInfoNames, double minDistBetweenPoints, boolean forcedLabeling) {
		// Builds an ad-hoc topology theme from a query. passThrough is given both to the
		// constructor and to setASIS, and minDistBetweenPoints sets the node spacing on the
		// definition as well as the point spacing on the decorator.
		name = name.toUpperCase();
		TopologyThemeDefinition ttd = null;
		ttd = new TopologyThemeDefinition(name,dataSource,query,srid,topologyName,featureTable,spatialColumn,renderStyle,labelColumn,labelStyle,passThrough);
		ttd.setMinDistBetweenNodes(minDistBetweenPoints);
		ttd.setASIS(passThrough);
		// Same pairing rule as in addJDBCTheme: hiddenInfoNames must be at least as long as
		// hiddenInfoColumns.
		if ((hiddenInfoColumns != null)&&(hiddenInfoColumns.length > 0)){
			Field[] attrs = new Field[hiddenInfoColumns.length];
			for (int i=0; i<attrs.length; i++) {
				Field attr = new Field("").setName(hiddenInfoColumns[i]);
				attr.setDisplayName(hiddenInfoNames[i]);
				attrs[i] = attr;
			}
			ttd.setIdentifiableColumns(attrs);
		}
		TopologyTheme theme = new TopologyTheme(ttd);
		theme.getDecorator().setLabelAlwaysOn(forcedLabeling);
		theme.getDecorator().setMinDistBetweenPoints(minDistBetweenPoints);
		addTheme(theme, pos);
	}

	public void addJDBCTopologyDebugTheme(String name, String dataSource, String topoName, String featureTable, String srid,
			String edgeStyleName, String edgeMarkerStyleName, int edgeMarkerSize, String edgeLabelStyleName,
			String nodeStyleName, String nodeLabelStyleName, String faceStyleName, String faceLabelStyleName,
			boolean passThrough, int pos) {
		// Debug variant that draws the topology's edges, nodes and faces with their own styles and
		// always turns labels on; the theme is not returned.
		name = name.toUpperCase();
		TopologyThemeDefinition ttd = null;
		ttd = new TopologyThemeDefinition(name,dataSource,srid,topoName,featureTable,edgeStyleName,edgeMarkerStyleName,edgeMarkerSize,edgeLabelStyleName,
				nodeStyleName,nodeLabelStyleName,faceStyleName,faceLabelStyleName,passThrough);
		ttd.setASIS(passThrough);
		TopologyTheme theme = new TopologyTheme(ttd);
		theme.getDecorator().setLabelAlwaysOn(true);
		addTheme(theme, pos);
	}

	public void addJDBCAnnotationTheme(String name, String dataSource, String query, String annotationTable, String annotationColumn, int srid, boolean passThrough) {
		// Appends the annotation theme after the current themes.
		addJDBCAnnotationTheme(name, dataSource, query, annotationTable, annotationColumn, srid, passThrough, vc.getThemeList().size());
	}

	public void addJDBCAnnotationTheme(String name, String dataSource, String query, String annotationTable, String annotationColumn, int srid, boolean passThrough, int pos) {
		name = name.toUpperCase();
		// Annotation text comes from annotationColumn of annotationTable, filtered by query; the
		// theme keeps its default decorator.
		AnnotationTextThemeDefinition atd = new AnnotationTextThemeDefinition(name,dataSource,query,annotationTable,annotationColumn,
				srid,passThrough);
		AnnotationTextTheme theme = new AnnotationTextTheme(atd);
		addTheme(theme, pos);
	}

	public void addJDBCAnnotationTheme(String name, String dataSource, String query, String annotationTable, String annotationColumn, String exprtextColumn, int srid, boolean passThrough){
		addJDBCAnnotationTheme(name, dataSource, query, annotationTable, annotationColumn, exprtextColumn, srid, passThrough, vc.getThemeList().size());
	}

	public void addJDBCAnnotationTheme(String name, String dataSource, String query, String annotationTable, String annotationColumn, String exprtextColumn, int srid, boolean passThrough, int pos) {
		name = name.toUpperCase();
		// Same as the previous overload, with an extra expression-text column handed to the
		// definition.
		AnnotationTextThemeDefinition atd = new AnnotationTextThemeDefinition(name,dataSource,query,annotationTable,annotationColumn,
				exprtextColumn,srid,passThrough);
		AnnotationTextTheme theme = new AnnotationTextTheme(atd);
		addTheme(theme, pos);
	}

	/** Load a style from database */
	public Style loadStyleFromDB(String name) {
		// Resolves the style through the master data source's style cache.
		return loadStyleFromDB(name, vc.getMasterDataSourceName());
	}

	/**
	 * Load a style from database through the data source's style cache.
	 * If the style does not exist or cannot be loaded, null is returned.
	 *
	 * @param name
	 * @param dataSrc
	 * @return a reference of the loaded style 
	 */
	public Style loadStyleFromDB(String name, String dataSrc)  {
		// A null or empty name returns null without touching any cache.
		if ((name == null)||(name.length()==0))
			return null;
		try {
			// The cast requires a DBDataSource; any other data source type, a missing source or a
			// cache failure lands in the catch and yields null, so callers cannot tell a missing
			// style from a load error.
			DBDataSource ds = (DBDataSource)DSManager.get(dataSrc);
			StyleCache cache=ds.getStyleCache();
			return cache.get(name);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Loads into the style cache the feature style of every rule and, for labeled rules, its label
	 * style; the returned styles are discarded. A null array is ignored, but each element must be
	 * non-null.
	 */
	public void loadStylesFromDB(StylingRule[] srules) {
		if (srules == null) return;
		for (int i=0; i<srules.length; i++) {
			StylingRule rule = srules[i];
			String name = rule.getFeatureStyleName();
			loadStyleFromDB(name);
			if (rule.getLabeled()){
				name = rule.getLabelStyleName();
				loadStyleFromDB(name);
			}
		}
	}

	public void loadStylesFromDB(Theme t) {
		if (t == null) return;
		// Loads the feature and label style of every styled feature in the theme; empty or null
		// style names are skipped inside loadStyleFromDB.
		for (int i=0; i<t.size(); i++) {
			StyledFeatureI sf = t.getStyledFeature(i);
			loadStyleFromDB(sf.getFeatureStyleName());
			loadStyleFromDB(sf.getLabelStyleName());
		}
	}

	public void renderMap(MapBounds bounds, Graphics2D g2) throws DataException {
		// Bounds are converted to the master SRID first, and the query window SRID is taken from
		// the converted bounds so that it matches the coordinates actually used.
		MapBounds b = transformBounds(bounds);
		vc.setQueryWindowSrid(b.getSrid());

		switch(b.getType()) {
		// Type 1 uses the corner rectangle from getRect as xmin, ymin, xmax, ymax.
		case 1:
			double[] mbr = b.getRect();
			// When the bounds ask to keep the box aspect ratio, the rectangle is widened to the
			// device window's width/height ratio before rendering, and the four corner values are
			// replaced by the widened corners.
			if(b.isKeepBoxAspectRatio()) {
				Rectangle2D rect = new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0], mbr[3] - mbr[1]);
				rect = getMBRWithAspectRatio(vc, rect);
				mbr[0] = rect.getMinX();
				mbr[1] = rect.getMinY();
				mbr[2] = rect.getMaxX();
				mbr[3] = rect.getMaxY();
			}

			renderMap(mbr[0], mbr[1], mbr[2], mbr[3], g2);
			break;
		// Type 2 uses the center x, center y and size triple from getCenterSize.
		case 2:
			double[] cs=b.getCenterSize();
			renderMap(cs[0], cs[1], cs[2], g2);
			break;
		case 3:
			// Type 3 renders with no explicit window: the bounding themes, margin, aspect flag and
			// size hint stored here are what renderEm later uses to compute one.
			vc.setBoundingThemes(b.getBoundingThemes(), b.getBoundingThemeBorderMargin(), b.isBoundingThemeKeepAspectRatio());
			vc.setBoundingThemesSizeHint(b.getBoundingThemeSizeHint());
			renderMap(g2);
			break;
		// Type 4 renders around the center point at a fixed scale.
		case 4:
			double[] csc=b.getCenterSize();
			long scale = b.getScale();
			renderMapWithScale(csc[0], csc[1], scale, g2);
			break;
		default:
			// Any other type renders with whatever window and settings `vc` already holds.
			renderMap(g2);
			break;
		}
	}

	/**
	 * The real worker for preparing the getFeatureInfo output.
	 */
	private void prepareGetFeatureInfo(MapBounds bounds) throws DataException {
		// Runs the same window setup and theme loading as rendering, but draws nothing, so the
		// features are ready for the point query in getFeatureInfo.
		vc.setQueryWindowSrid(bounds.getSrid());
		double[] mbr = bounds.getRect();
		vc.setBBox(true);

		SRS mSRS = vc.getSrs();
		// Without a usable SRS (null or SRID below 1), the master SRID is taken from the first
		// theme in the list, so at least one theme must have been added.
		if(mSRS == null || mSRS.getSRID() < 1) {
			Theme t = vc.getThemeList().getTheme(0);
			if(t != null) {
				vc.setMasterSRID(t.getSRID());
			} 
		}
		// Read again because setMasterSRID may have replaced the SRS that supplies the optimal
		// query window.
		mSRS = vc.getSrs();
		vc.setQueryWindow(mSRS.getOptimalQueryWindow(mbr[0], mbr[1], mbr[2], mbr[3], vc.getDeviceWindow(), vc));

		long t1 =  System.currentTimeMillis();
		try {
			Rectangle2D mQueryWin = vc.getQueryWindow();
			Rectangle2D mDeviceWin = vc.getDeviceWindow();
			// An unbounded query window cannot be rotated, so any rotation is cleared before the
			// scale is computed from it.
			if (mQueryWin.getMinX() == Double.NEGATIVE_INFINITY ||
					mQueryWin.getMinY() == Double.NEGATIVE_INFINITY ||
					mQueryWin.getMaxX() == Double.POSITIVE_INFINITY ||
					mQueryWin.getMaxY() == Double.POSITIVE_INFINITY)
				clearRotation();
			vc.setInterrupted(false);
			vc.setScale(mQueryWin, mDeviceWin);

			// begin handling data provider threads
			beginHandlingNSProviders(vc, null);

			try {
				if (!vc.getNoQuery())
					prepareThemes(vc);
			} finally {
				// The no-query flag is reset in finally, so it suppresses loading for one request
				// only, even if loading fails.
				vc.setNoQuery(false);
			}
		}	catch(Exception e) {
			// Any failure, including a DataException from the provider handlers, is rewrapped with
			// this message.
			throw new DataException("Error in getting retrieving features.", e);
		}
		long t2 =  System.currentTimeMillis();
		long mLoadTime=t2-t1;
		log.info(" **** time spent on loading features: " + mLoadTime + "ms.");
	}

	/**
	 * Prepare a geometry rect which will be used to compute getFeatureInfo.
	 * @param bounds the request bounds
	 * @return the geometry rect for computing getFeatureInfo.
	 */
	private JSDOGeometry createGeomRect(MapBounds bounds) {
		double[] mbr = bounds.getRect();
		//create a geometry object for this bounds
		JSDOGeometry geomRect;
		SRS mSRS = vc.getSrs();
		if (mSRS == null || mSRS.getSRID() < 1) {
			Theme t = vc.getThemeList().getTheme(0);
			if (t != null) {
				vc.setMasterSRID(t.getSRID());
			}
		}
		mSRS = vc.getSrs();
		// The SRID comes from the same fallback as prepareGetFeatureInfo, so the rectangle and the
		// loaded features share one SRID.
		int srid = mSRS.getSRID();
		boolean geodetic = mSRS.isGeodetic();
		int gtype=2003;// rectangle query, thus using type 2003
		int[] elemInfo = {1, 1003, 3};// elemInfo = {startOffset,type,interpretationFlag}.
		// the original bounds are used, not the optimal query window
		double[] ordinates={mbr[0],mbr[1],mbr[2],mbr[3]};
		geomRect=new JSDOGeometry(gtype,srid,elemInfo,ordinates);

		return geomRect;
	}

	/**
	 * To retrieve the feature's information at the specified point.
	 * @param bounds the request bounds
	 * @param infoformat the requested output format
	 * @return The retrieved feature's information, in JSON, HTML or XML format, depending on the request.
	 */
	public String getFeatureInfo(MapBounds bounds, String infoformat) throws DataException {
		// Transforming once and passing the same transformed bounds to both steps keeps the loaded
		// features and the query rectangle in the same coordinate system.
		MapBounds b = transformBounds(bounds);

		prepareGetFeatureInfo(b);
		JSDOGeometry geomRect=createGeomRect(b);

		//out of the features fallen in the Rect, pick the ones at the point.
		//meanwhile, prepare the output.
		String info=null;
		// Formats are compared case-insensitively, and infoformat must not be null. Any format
		// other than JSON or HTML, such as "image/png", falls through to the XML output.
		if(infoformat.equalsIgnoreCase("APPLICATION/JSON"))  //output String in JSON
			info = Util.getFeatureInfoInJSON(vc, geomRect);
		else if(infoformat.equalsIgnoreCase("TEXT/HTML"))
			info = Util.getFeatureInfoInHTML(vc, geomRect);					 
		else if(infoformat.equalsIgnoreCase("TEXT/XML"))
			info = Util.getFeatureInfoInXML(vc, geomRect);
		else	{
			log.warning("WMTS getFeatureInfo format was not recognized;TEXT/XML is assigned.");
			info = Util.getFeatureInfoInXML(vc, geomRect);							
		}
		return info;
	}

	public Image renderMap(MapBounds bounds) throws DataException {
		// Draws straight into the image held by `vc` through a new Graphics2D, which is disposed
		// after drawing. The returned Image is that same object, so a later render draws over it.
		Graphics2D g2 = ((Graphics2D) vc.getMapImage().getGraphics());
		renderMap(bounds, g2);
		g2.dispose();
		return vc.getMapImage();
	}

	/**
	 * Grows mbr around its center until its width/height ratio equals the device window's.
	 * Example: device 800x400 gives r1 = 2; a 10x10 box has r2 = 1 < r1, so w becomes 20, and x
	 * spans center ±10 while y keeps center ±5.
	 */
	private Rectangle2D getMBRWithAspectRatio(VisContext vc, Rectangle2D mbr) {
		if (mbr == null) return null;
		Rectangle2D newMBR = new Rectangle2D.Double(mbr.getMinX(), mbr.getMinY(), mbr.getWidth(), mbr.getHeight());
		//enlarge the query window so that it has the aspect ratio as the device window
		double xl=newMBR.getMinX(), yl, xh, yh;
		yl = newMBR.getMinY(); xh = newMBR.getMaxX(); yh = newMBR.getMaxY();

		double h = Math.abs(yh - yl);
		double w = Math.abs(xh - xl);
		// A box with zero width or height has no ratio to keep and is returned unchanged as a
		// copy.
		if (h == 0 || w == 0) return newMBR;
		Rectangle2D deviceWin = vc.getDeviceWindow();

		double r1 = deviceWin.getWidth() / deviceWin.getHeight();
		double r2 = w / h;

		// Only one side ever grows: a box wider than the device gets more height, a taller one
		// gets more width, and equal ratios leave both as they are.
		if(r2 > r1)	{
			h = w / r1;
		}
		else if(r2 < r1) {
			w = h * r1;
		}
		double cx = (xl+xh)/2;
		double cy = (yl+yh)/2;
		xl = cx-w/2;
		yl = cy-h/2;
		xh = cx+w/2;
		yh = cy+h/2;

		// The new box shares the old center and is never smaller, so adding its corners to the
		// copy yields exactly the new box.
		newMBR.add(xl, yl);
		newMBR.add(xh, yh);

		return newMBR;
	}

	/**
	 * Converts the request bounds to the master SRID through the database; whenever that is not
	 * possible or not needed, the original bounds object is returned.
	 */
	protected MapBounds transformBounds(MapBounds bounds) {
		int bsrid = bounds.getSrid();
		int msrid = vc.getMasterSRID();
		// A master SRID of 0 means none has been set, so the first theme's SRID is used instead.
		if (msrid == 0) {
			// try get SRID from theme list
			if (vc.getThemeList() != null) {
				Theme t = vc.getThemeList().getTheme(0);
				if (t != null)
					msrid = t.getSRID();
			}
		}
		// No conversion happens when either SRID is unknown (0), when the two already match, or
		// for type 3, which carries theme names rather than coordinates.
		if (bsrid == 0 || msrid == 0 ||
				bsrid == msrid || bounds.getType() == 3)
			return bounds;
		// Without a connection nothing can be converted, so the original bounds are used in their
		// own SRID.
		Connection conn = getJDBCConnection();
		if (conn == null) {
			log.warning("error getting a database connection.");
			return bounds;
		}

		try {
			switch(bounds.getType()) {
			case 1:
				double[] mbr = bounds.getRect();
				// The converted rectangle keeps the caller's keep-aspect-ratio flag but takes the
				// master SRID.
				double[] result = Util.transform(conn, mbr[0], mbr[1], mbr[2], mbr[3], bsrid, msrid);
				if (result != null)
					return new MapBounds(result[0], result[1], result[2], result[3], msrid, bounds.isKeepBoxAspectRatio());
				else
					throw new DataException("cannot transform rectangle.");
			case 2:
				double[] cs = bounds.getCenterSize();
				double[] result1 = Util.transform(conn, cs[0], cs[1], cs[2], bsrid, msrid);
				if (result1 != null)
					return new MapBounds(result1[0], result1[1], result1[2], msrid);
				// falls through to the center point transformation
			case 4:
				double[] csc = bounds.getCenterSize();
				double[] result2 = Util.transform(conn, csc[0], csc[1], bsrid, msrid);
				// The scale is not converted; only the center point is, so the result keeps the
				// original scale around the moved center.
				if (result2 != null)
					return new MapBounds(result2[0], result2[1], bounds.getScale(), msrid);
				else
					throw new DataException("cannot transform center point");
			}
		} catch(Exception e) {
			// Any failure, including the DataExceptions raised just above, is only logged, and the
			// method returns the untransformed bounds.
			log.warning(e.getMessage());
		} finally {
			try {
				// Runs on every path after the connection was obtained, including the early
				// returns inside the switch.
				DSUtil.closeDBConnection(conn, vc.getMasterDataSourceName());
			} catch(Exception e1) {
				log.severe(e1.getMessage());
			}
		}
		return bounds;
	}

	/**
	 * Settles the query window, loads every theme and its provider data, then draws onto g2. The
	 * local mQueryWin is refreshed only after the bounding-theme step and after the data-extent
	 * step; the checks in between use that local value, not window changes made by the cache
	 * adjustments.
	 */
	protected Image renderEm(Graphics2D g2) throws DataException  {
		long t1 =  System.currentTimeMillis();
		Rectangle2D mQueryWin = vc.getQueryWindow();
		Rectangle2D mDeviceWin = vc.getDeviceWindow();
		if (mQueryWin.getMinX() == Double.NEGATIVE_INFINITY ||
				mQueryWin.getMinY() == Double.NEGATIVE_INFINITY ||
				mQueryWin.getMaxX() == Double.POSITIVE_INFINITY ||
				mQueryWin.getMaxY() == Double.POSITIVE_INFINITY) {
			clearRotation();
		}
		// Clears any interrupt left by an earlier request before the scale is derived from the
		// current query and device windows.
		vc.setInterrupted(false);
		vc.setScale(mQueryWin, mDeviceWin);

		// prepare query window if not specified
		if (vc.getBoundingThemes() != null &&
				(mQueryWin.getMinX() == Double.NEGATIVE_INFINITY ||
				mQueryWin.getMinY() == Double.NEGATIVE_INFINITY ||
				mQueryWin.getMaxX() == Double.POSITIVE_INFINITY ||
				mQueryWin.getMaxY() == Double.POSITIVE_INFINITY) &&
				!vc.getNoQuery()) {
			// A null window means the bounding themes produced no extent, and rendering stops with
			// the MAPVIEWER-01004 message.
			if (prepareBoundingThemes(vc) == null) {
				log.info(RSBundle.getMsg("MAPVIEWER-01004"));
				throw new DataException(RSBundle.getMsg("MAPVIEWER-01004"));
			}

			mQueryWin = vc.getQueryWindow();
		}
		// A cached base map image needs a finite window and must be enabled in `vc`; a failure
		// there is only logged and the themes are drawn normally.
		if (mQueryWin.getMinX() != Double.NEGATIVE_INFINITY &&
				mQueryWin.getMinY() != Double.NEGATIVE_INFINITY &&
				mQueryWin.getMaxX() != Double.POSITIVE_INFINITY &&
				mQueryWin.getMaxY() != Double.POSITIVE_INFINITY &&
				vc.shouldUseCachedBaseMap() ) {
			try {
				processCachedBaseMap();
			} catch (OMSException ex) {
				log.severe(ex.getMessage());
			}
		}

		// if the query window is set and there is no cached base map image,
		// adjust the query window for a map cache theme
		if((mQueryWin.getMinX() != Double.NEGATIVE_INFINITY) &&
				(mQueryWin.getMinY() != Double.NEGATIVE_INFINITY) &&
				(mQueryWin.getMaxX() != Double.POSITIVE_INFINITY) &&
				(mQueryWin.getMaxY() != Double.POSITIVE_INFINITY) &&
				vc.getBgImage()==null) {
			// Skipped when processCachedBaseMap already set a background image, since that image
			// already fixes the window.
			if(vc.mapCacheThemeExists()){
				adjustQueryWindowForMapCacheTheme();
			}
		}
		
		if((mQueryWin.getMinX() != Double.NEGATIVE_INFINITY) &&
				(mQueryWin.getMinY() != Double.NEGATIVE_INFINITY) &&
				(mQueryWin.getMaxX() != Double.POSITIVE_INFINITY) &&
				(mQueryWin.getMaxY() != Double.POSITIVE_INFINITY) &&
				vc.getBgImage()==null) {
			if(vc.mapWMTSThemeExists()){
				try {
					// Any failure while snapping to WMTS tile scales aborts the render; the
					// original exception is not attached as the cause.
					adjustQueryWindowForWMTSTheme();
				} catch (Exception e) {
					throw new DataException("Failed in adjust query window for WMTS theme.");
				}
			}
		}
		// begin handling data provider threads
		beginHandlingNSProviders(vc, null);

		try {
			// Loads only when querying is allowed; the flag is cleared in finally so it covers
			// this request alone.
			if (!vc.getNoQuery())
				prepareThemes(vc);
		} finally {
			vc.setNoQuery(false);
		}

		if (mQueryWin.getMinX() == Double.NEGATIVE_INFINITY ||
				mQueryWin.getMinY() == Double.NEGATIVE_INFINITY ||
				mQueryWin.getMaxX() == Double.POSITIVE_INFINITY ||
				mQueryWin.getMaxY() == Double.POSITIVE_INFINITY) {
			// no query window set, we need to figure out the data-rich area
			mQueryWin = buildDataMBR();
			// If the loaded data has no extent, there is nothing to frame and rendering fails with
			// the MAPVIEWER-01005 message.
			if (mQueryWin != null) {
				vc.setQueryWindow(mQueryWin);
				vc.setScale(mQueryWin, mDeviceWin);
			} else {
				throw new DataException(RSBundle.getMsg("MAPVIEWER-01005"));
			}
		}

		// finishing up handling data provider threads
		endHandlingNSProviders(vc, null);

		long t2 =  System.currentTimeMillis();
		long mLoadTime=t2-t1;
		log.info(" **** time spent on loading features: " + mLoadTime + "ms.");
		t1 =  System.currentTimeMillis();

		// The load time logged above covers window setup, theme loading and data joins, while this
		// second timing covers drawing alone.
		mRenderEng.render(g2, vc);
		t2 =  System.currentTimeMillis();
		long mRenderTime=t2-t1;
		log.info(" **** time spent on rendering: " + mRenderTime + "ms");
		// The rotation just drawn is remembered as the last rotation for the next request.
		vc.setLastRotation(vc.getRotation());
		return vc.getMapImage();
	}
	
	/**
	 * Adjust query window for the mapcache theme based on the current scale.
	 * @throws DataException
	 */
	private void adjustQueryWindowForMapCacheTheme()  throws DataException {
		// Acts only on the first MapCacheTheme in the list and returns after handling it; later
		// map cache themes reuse its window.
		ThemeList list = vc.getThemeList();
		boolean windowAdjusted = false;

		for(int i=0; i<list.size(); i++) {
			Theme theme = list.getTheme(i);
			if(theme instanceof MapCacheTheme) {
				MapCacheTheme cacheTheme = (MapCacheTheme)theme;
				Rectangle2D window = null;
				// A theme without an external URL asks its local cache instance for the box that
				// covers the query window at the device pixel size, using the theme's tile
				// resizing option; otherwise the producer fetches data for the window and reports
				// the box it used.
				if(cacheTheme.getExternalMapViewerURL() == null) {
					window = cacheTheme.getCacheInstance().getMapBoundingBox(vc.getQueryWindow(),(int)vc.getDeviceWindow().getWidth(),(int)vc.getDeviceWindow().getHeight(), false,((MapCacheTheme)theme).getTileResizingOption());
				} else {
					MapCacheThemeProducer producer = (MapCacheThemeProducer)theme.getProducer();
					producer.prepareData(vc.getQueryWindow(), vc);
					window = producer.getMapWindow();
				}

				cacheTheme.setMapWindow(window);
				//snap the query window to the cached scale if requested
				if(!windowAdjusted && cacheTheme.snapToCachedScale()) {
					vc.setQueryWindow(window);
				}
				//copy the map window to mapcache themes located after cacheTheme
				for (int j = i + 1; j < list.size(); j++) {
					Theme th = list.getTheme(j);
					if (th instanceof MapCacheTheme)
						((MapCacheTheme)th).setMapWindow(window);
				}
				return;
			}
		} 
	}

	/**
	 * Processes a cached base map. This method checks if a cached map matches 
	 * the current view and if so then the cached image is used as background and the
	 * base map themes are removed from the theme list. This method should be called before preparing theme layers.
	 * @throws OMSException 
	 */
	private void processCachedBaseMap() throws OMSException  {
		// Registers this maker with `vc` before asking for the map cache, which is then read back
		// from `vc`.
		vc.setMapCacheInstance(this);
		MapCache cache = vc.getMapCache();
		if(cache == null) {
			return;
		}	 
		
		// The window is snapped to a cached scale only when snapToCachedScale is set (the flag
		// passed is its negation), and "unbiased" resizing is used both here and when fetching the
		// image.
		Rectangle2D mapWindow = cache.getMapBoundingBox(vc.getQueryWindow(),(int)vc.getDeviceWindow().getWidth(),(int)vc.getDeviceWindow().getHeight(), !vc.snapToCachedScale(),"unbiased");

		Image cachedImage = null;
		if(mapWindow != null) {
			try {
				cachedImage = cache.getMap(mapWindow,(int)vc.getDeviceWindow().getWidth(),(int)vc.getDeviceWindow().getHeight(), "unbiased");
			} catch(Exception e) {
			 log.log(Level.SEVERE, "Failed to generated cached base map!", e);
			}
		} 

		// Only with an image in hand are the window replaced, the base map themes removed and the
		// image installed as the background; bgImage being non-null is what later steps test.
		if(cachedImage != null) {
			vc.setQueryWindow(mapWindow);
			vc.removeBaseMapThemes();
			vc.setBgImage(cachedImage);
		} 
	}

	public void beginHandlingNSProviders(VisContext vc, String thisThemeOnly) throws DataException {
		// Each matching handler is started before any is waited on, so the providers run
		// concurrently. A null thisThemeOnly selects every handler, otherwise matching is by theme
		// name ignoring case.
		Vector v = vc.getNsDpHandlers();
		if ((v != null) && (v.size() != 0)) {
			NsDpHandler nsdh;
			for (int i=0; i<v.size(); i++) {
				nsdh = (NsDpHandler)v.get(i);
				if (thisThemeOnly == null ||
						nsdh.getDef().getTheme().equalsIgnoreCase(thisThemeOnly))
					nsdh.startThread();
			}
			// Only failures while waiting are wrapped in DataException; an exception from
			// startThread propagates as thrown.
			try {
				for (int i=0; i<v.size(); i++) {
					nsdh = (NsDpHandler)v.get(i);
					if (thisThemeOnly == null ||
							nsdh.getDef().getTheme().equalsIgnoreCase(thisThemeOnly))
						nsdh.waitForThread();
				}
			} catch(Exception e) {
				throw new DataException("Error processing NS data provider(s).", e);
			}
		}
	}

	/**
	 * Joins each matching handler's provider data into the loaded features; it must follow
	 * beginHandlingNSProviders and theme loading for the same handlers.
	 */
	public void endHandlingNSProviders(VisContext vc, String thisThemeOnly) throws DataException {
		Vector v = vc.getNsDpHandlers();
		if ((v != null) && (v.size() != 0)) {
			NsDpHandler nsdh;
			try {
				for (int i=0; i<v.size(); i++) {
					nsdh = (NsDpHandler)v.get(i);
					if (thisThemeOnly == null ||
							nsdh.getDef().getTheme().equalsIgnoreCase(thisThemeOnly))
						nsdh.doDataJoin(vc);
				}
			} catch(Exception e) {
				throw new DataException("Error processing NS data provider(s).", e);
			}
		}
	}

	public Connection getJDBCConnection() {
		try {
			// Returns null instead of throwing when no connection can be had; a caller that gets a
			// connection must return it with DSUtil.closeDBConnection.
			return DSUtil.getDBConnection(vc.getMasterDataSourceName(), vc);
		} catch(Exception e) {
			log.severe(e.getMessage());
			return null;
		}
	}

	public Style getStyleWithName(String name) {
		// Resolves the style by name against the master data source with the current `vc`.
		return getStyleWithName(name, vc.getMasterDataSourceName(), vc);
	}

	/** Invalidates the cached data for the specific theme. A theme's cached data
	 * might be invalidated because the underlying layer content changed; therefore,
	 * the cached data for a theme is out-of-date and mapviewer needs to reload it.
	 * By calling this API, mapviewer will invalidate all the cached data associated
	 * with the theme, and reload them (if needed) from the database next time *
	 * @param themeName the theme's name in SDO_THEMES table
	 */
	public void invalidateThemeDataCache(String themeName) {
		invalidateThemeDataCache(themeName, vc.getMasterDataSourceName());
	}

	/**
	 * Drops every cache that the definition's type keeps. The type checks are independent ifs, so
	 * a definition matching more than one type gets each treatment.
	 */
	private void invalidateThemeDataCache(ThemeDefinition td, ThemeCache tCache) {
		String themeName = td.getName();

		if (td instanceof PredGeomThemeDefinition) {
			PredGeomThemeDefinition pt = (PredGeomThemeDefinition) td;
			String cacheGroup = pt.getCacheGroupName();
			String cacheSubRegion =  pt.getCacheSubRegionName();
			Exception e = null;
			try{
				// A failure on the main cache group is caught and not reported; the SRID-specific
				// caches are still invalidated after it.
				CacheMgr2.invalidate (cacheSubRegion, cacheGroup);
				log.info("Invalidated theme " + themeName + "'s cached data: " + cacheGroup);
			}catch (Exception ex) {
				e = ex;
			}
			// Each entry in the SRID cache names a further cache group, one per SRID the theme was
			// served in. Each is invalidated separately, failures are logged and skipped, and the
			// map is then emptied so that new names are collected on reload.
			if (pt.getSRidCache().size() > 0) {
				Enumeration el = pt.getSRidCache().elements();

				while (el.hasMoreElements()) {
					try {
						String cachename = el.nextElement().toString();
						CacheMgr2.invalidate (cacheSubRegion, cachename);
						log.info("Invalidated theme " + themeName + "'s cached data: " + cachename);
					} catch(Exception ex) {
						log.warning(ex.getMessage());
						continue;
					}
				}

				pt.getSRidCache().clear();
			}
			// Removing the definition from the theme cache forces the next
			// getOrLoadThemeDefinition to read it again from its source.
			tCache.remove(themeName);
		}
		// Network themes keep separate link and node groups, each with its own SRID caches, and
		// both sets are cleared; the definition itself stays in the theme cache.
		if (td instanceof NetworkThemeDefinition) {
			NetworkThemeDefinition nt = (NetworkThemeDefinition) td;
			String cacheGroup=nt.getLinkCacheGroup();
			String cacheSubRegion = nt.getCacheSubRegion();
			Exception e = null;
			try{
				CacheMgr2.invalidate (cacheSubRegion, cacheGroup);
				log.info("Invalidated theme " + themeName + "'s cached data: " + cacheGroup);
			}catch (Exception ex) {
				e = ex;
			}
			if (nt.getLinkSRidCache().size() > 0) {
				Enumeration el = nt.getLinkSRidCache().elements();

				while (el.hasMoreElements()) {
					try {
						String cachename = el.nextElement().toString();
						CacheMgr2.invalidate (cacheSubRegion, cachename);
						log.info("Invalidated theme " + themeName + "'s cached data: " + cachename);
					} catch(Exception ex) {
						log.warning(ex.getMessage());
						continue;
					}
				}

				nt.getLinkSRidCache().clear();
			}
			cacheGroup = nt.getNodeCacheGroup();
			try{
				CacheMgr2.invalidate (cacheSubRegion, cacheGroup);
				log.info("Invalidated theme " + themeName + "'s cached data: " + cacheGroup);
			}catch (Exception ex) {
				e = ex;
			}
			if (nt.getNodeSRidCache().size() > 0) {
				Enumeration el = nt.getNodeSRidCache().elements();

				while (el.hasMoreElements()) {
					try {
						String cachename = el.nextElement().toString();
						CacheMgr2.invalidate (cacheSubRegion, cachename);
						log.info("Invalidated theme " + themeName + "'s cached data: " + cachename);
					} catch(Exception ex) {
						log.warning(ex.getMessage());
						continue;
					}
				}

				nt.getNodeSRidCache().clear();
			}
		}	
		// Topology themes split their data into edge and node groups, treated like the network
		// case, and the definition is then removed from the theme cache.
		if (td instanceof TopologyThemeDefinition) {
			TopologyThemeDefinition tp = (TopologyThemeDefinition) td;
			String cacheGroup = tp.getCacheEdgeGroup();
			String cacheSubRegion = tp.getCacheSubRegion();
			Exception e = null;
			try{
				CacheMgr2.invalidate (cacheSubRegion, cacheGroup);
				log.info("Invalidated theme " + themeName + "'s cached data: " + cacheGroup);
			}catch (Exception ex) {
				e = ex;
			}
			if (tp.getSRidEdgeCache().size() > 0) {
				Enumeration el = tp.getSRidEdgeCache().elements();

				while (el.hasMoreElements()) {
					try {
						String cachename = el.nextElement().toString();
						CacheMgr2.invalidate (cacheSubRegion, cachename);
						log.info("Invalidated theme " + themeName + "'s cached data: " + cachename);
					} catch(Exception ex) {
						log.warning(ex.getMessage());
						continue;
					}
				}

				tp.getSRidEdgeCache().clear();
			}
			cacheGroup = tp.getCacheNodeGroup();
			try{
				CacheMgr2.invalidate (cacheSubRegion, cacheGroup);
				log.info("Invalidated theme " + themeName + "'s cached data: " + cacheGroup);
			}catch (Exception ex) {
				e = ex;
			}
			if (tp.getSRidNodeCache().size() > 0) {
				Enumeration el = tp.getSRidNodeCache().elements();

				while (el.hasMoreElements()) {
					try {
						String cachename = el.nextElement().toString();
						CacheMgr2.invalidate (cacheSubRegion, cachename);
						log.info("Invalidated theme " + themeName + "'s cached data: " + cachename);
					} catch(Exception ex) {
						log.warning(ex.getMessage());
						continue;
					}
				}

				tp.getSRidNodeCache().clear();
			}
			tCache.remove(themeName);
		}
		// WFS and GeoRaster definitions keep no CacheMgr2 groups here; only their own cached
		// capabilities or objects are cleared.
		if (td instanceof WFSThemeDefinition) {
			WFSThemeDefinition wfst = (WFSThemeDefinition)td;
			wfst.clearCapabilitiesFromCache();
		}
		if (td instanceof GeoRasterThemeDefinition) {
			GeoRasterThemeDefinition grtd = (GeoRasterThemeDefinition)td;
			grtd.clearObjectCache();
		}
	}

	/** Invalidates the cached data for the specific theme. A theme's cached data
	 * might be invalidated because the underlying layer content changed; therefore,
	 * the cached data for a theme is out-of-date and mapviewer needs to reload it.
	 * By calling this API, mapviewer will invalidate all the cached data associated
	 * with the theme, and reload them (if needed) from the database next time *
	 * @param themeName the theme's name in SDO_THEMES table
	 * @param dataSrc The named datasource to use to obtain data
	 */
	public void invalidateThemeDataCache(String themeName, String dataSrc) {
		ThemeDefinition td = null;
		ThemeCache tCache = null;
		try {
			DataSourceI ads = DSManager.get(dataSrc);
			tCache=ads.getThemeCache();
			// getThemeDefinition, not getOrLoadThemeDefinition, is used, so a theme that was never
			// loaded is left alone instead of being read just to be invalidated.
			td = tCache.getThemeDefinition(themeName);
			if(td == null)
				return;
		} catch(Exception ex) {
			log.warning(ex.getMessage());
			return;
		}

		invalidateThemeDataCache(td, tCache);
	}

	/** Invalidates the cached data for ALL cached themes of the data source.
	*
	* @param dataSrc The named datasource to use to obtain data
	*/
	public void inavlidateAllThemeDataCaches(String dataSrc) {
		ThemeDefinition td = null;
		ThemeCache tCache = null;
		try {
			DataSourceI ads = DSManager.get(dataSrc);
			tCache=ads.getThemeCache();
			if ( tCache==null )
				return;
			String[] names = tCache.getCachedThemeNames();
			for (int i = 0; i< names.length; i++) {
				String tname = names[i];
				td = tCache.getThemeDefinition(tname);
				if(td != null) {
					invalidateThemeDataCache(td,tCache);
				}
			}
		} catch(Exception ex) {
			log.warning(ex.getMessage());
			return;
		}

		
	}

	public void prepareThemes(VisContext vct) throws DataException {
		// All theme preparation goes through prepareThemes2.
		prepareThemes2(vct);
	}

	public void prepareThemes2(VisContext vct) throws DataException {
		// Clears any exception left by an earlier request, so shouldReportError reflects only the
		// themes loaded now.
		vct.setDataException(null);
		for(int i=0; i<vct.getThemeList().size(); i++) {

			Theme t = vct.getThemeList().getTheme(i);
			// Themes already prepared, such as bounding themes loaded earlier in the same render,
			// are not loaded twice.
			if(t.getDecorator().isPrepared()) {
				continue;
			}
			if (isThemeToBePrepared(t, vct)) {
				Rectangle2D box = vct.getQueryWindow();
				
				LoadThemeData2 td = new LoadThemeData2(t, box,vct);
				// run() is called directly, so themes load one after another on the calling
				// thread, in list order.
				td.run();
				if(vct.shouldReportError()) {
					// A severe error stops rendering at once, and the stored DataException is
					// rethrown; themes later in the list are left unloaded.
					log.log(Level.SEVERE, "Aborting map rendering because of severe error!");
					throw vct.getDataException();
				}
			} else {
				// A theme outside its scale range is emptied instead of keeping features from an
				// earlier request.
				setEmptyFeatures(t);
			}
		}
	}

	private boolean isThemeToBePrepared(Theme t, VisContext vct) {
		// A theme whose definition SRID differs from a set master SRID is always loaded, skipping
		// the scale test.
		if (vct.getMasterSRID() > 0 && t.getDefinition().getSrid() > 0 && t.getDefinition().getSrid() != vct.getMasterSRID())
			return true;

		Rectangle2D queryWin = vct.getQueryWindow();
		double xl=queryWin.getMinX(), yl, xh, yh;
		yl = queryWin.getMinY(); xh = queryWin.getMaxX(); yh = queryWin.getMaxY();
		double masterScale = vct.getCurrentScale();

		//do nothing if its full extent
		if(Util.isFullExtent(xl, yl, xh, yh) || masterScale == Double.POSITIVE_INFINITY || masterScale == Double.NEGATIVE_INFINITY) {
			return true;
		}


		SRSCache sc = DSManager.getSRSCache(t.getDefinition().getDataSourceName()); 
		// Without an SRS cache for the theme's data source, the scale cannot be converted, so the
		// theme is loaded.
		if(sc == null) {
			return true;
		}

		SRS srs = sc.get(t.getDefinition().getSrid());

		// factor is fixed at 1, so the scale tested is the master scale unless the theme uses
		// ratio scales.
		double factor=  1;
		double scale = masterScale * factor;


		if("RATIO".equals(t.getScaleType())) {
			if(srs == null) {
				log.severe("Theme must have SRS when using ratio scale mode. [" + t.getName() + "]");
				return false;
			} else {
				double centerx = (xl + xh)/2;
				double centery = (yl + yh)/2;
				// for geodetic tile requests use 0,0 as center point so that all tiles share the same center
				if (vct.isTileRequest() && srs.isGeodetic()) {
					centerx = 0.0;
					centery = 0.0;
				}
				// The ratio scale is rounded to a whole number before the limit check, for example
				// 24999.6 becomes 25000.
				scale = Math.round(srs.getRatioScale(masterScale * factor, new Point2D.Double(centerx, centery)));
			}
		}

		// Outside the theme's render scale limits the theme is skipped, and the log line shows the
		// scale in the theme's own unit.
		if(!t.withinRenderScaleLimits(scale)) {
			if("RATIO".equals(t.getScaleType())) {
				log.info("Scale range for theme " + t.getName() + " is out of map scale [Ratio scale= 1:" + Math.round(scale) + "].");
			} else {
				log.info("Scale range for theme " + t.getName() + " is out of map scale [Screen inch scale= " + scale + "].");
			}
			return false;
		} else {
			return true;
		}

	}

	public void setEmptyFeatures(Theme t) {
		if(t == null) return;

		// GeoRaster, image, WMS and map cache themes release their producer's data outright;
		// LocalTheme keeps its features; every other theme gets an empty feature array.
		if((t instanceof GeoRasterTheme) || (t instanceof ImageTheme)  || (t instanceof WMSMapTheme) || (t instanceof MapCacheTheme)) {
			t.getProducer().destroy();
		} else if(t instanceof LocalTheme) {
			// local themes keep their features
		} else {
			t.getProducer().setStyledFeatures(new StyledFeatureI[0]);
		}
	}

	/**
	 * Loads the named bounding themes and derives the query window from their extent;
	 * vct.getBoundingThemes() must be non-null, as renderEm ensures before calling.
	 */
	public Rectangle2D prepareBoundingThemes(VisContext vct) throws DataException {
		log.finest("Preparing bounding themes...");
		String[] themes = vct.getBoundingThemes();
		for(int i=0; i<themes.length; i++) {
			// When several list entries match a name, the last one is used, and only if it is not
			// yet prepared.
			Theme t = vct.getThemeList().getLastMatchingTheme(themes[i]);
			if (t != null && !t.getDecorator().isPrepared()) {

				LoadThemeData2 td = new LoadThemeData2(t, vct.getQueryWindow(), vct);
				td.run();
				if(vct.shouldReportError())	{
					throw vct.getDataException();
				}
			}
		}
		// handle data provider threads of the bounding themes
		for (int i=0; i<themes.length; i++) {
			beginHandlingNSProviders(vc, themes[i]);
		}
		for (int i=0; i<themes.length; i++) {
			endHandlingNSProviders(vc, themes[i]);
		}

		Rectangle2D mQueryWin = vc.getQueryWindow();
		Rectangle2D mDeviceWin = vc.getDeviceWindow();
		// A size hint of 0 or less fits the window tightly around the bounding themes' data plus
		// the margin; a positive hint lets buildDataMBR enlarge the window toward that size.
		if (vct.getBoundingThemesSizeHint() <= 0) {
			// fix the size of the map window to the extent of the themes included
			mQueryWin  =
					buildDataMBR(themes, vct.getBorderMarginForBoundingThemes(),
							vct.boundingThemesRespectAspectRatio(),
							mDeviceWin);
		} else {
			// increase the size of the map window to fill it up as much as possible
			mQueryWin =
					buildDataMBR(themes, vct.getBoundingThemesSizeHint(),
							vct.getBorderMarginForBoundingThemes(),
							vct.boundingThemesRespectAspectRatio(),
							mDeviceWin);

		}
		// A null extent leaves `vc` untouched and is returned so renderEm can report it.
		if (mQueryWin != null) {
			vc.setQueryWindow(mQueryWin);
			vc.setScale(mQueryWin, mDeviceWin);
		}
		return mQueryWin;
	}

	public void clear() {
		// Empties every cache tied to the master data source: the CacheMgr2 sub-region, GeoRaster
		// entries, the current theme list and all cached theme definitions and base maps.
		// mBaseMaps is not touched.
		log.info("Clearing in-memory geometry and metadata caches.");
		try {
			CacheMgr2.invalidate (mCacheSubRegion);
		} catch(Exception ex) {
			log.warning(ex.getMessage());
		}
		GeoRasterCacheMgr.removeDataSource(vc.getMasterDataSourceName());

		ThemeList tl = vc.getThemeList();
		if(tl != null) {
			tl.clear();
		}

		ThemeCache tCache = null;
		BasemapCache mCache = null;
		DataSourceI ads = DSManager.get(vc.getMasterDataSourceName());
		if (ads != null) {
			tCache=ads.getThemeCache();
			if (tCache!=null)
				tCache.removeAll();
			mCache=ads.getBasemapCache();
			if (mCache!=null)
				mCache.removeAll();
		}
	}

	/**
	 * Clear up owner-table-srid cache in the oracle database datasource,
	 * so that out of date srid values are reloaded.
	 */
	public void clearOwnerTableSridCache() {
		log.info("clearing data source owner-table-srid cache");
		DataSourceI ads = DSManager.get(vc.getMasterDataSourceName());
		ads = DSManager.get(vc.getMasterDataSourceName());
		if(ads != null) {
			// Requires the master data source to be an AbstractDBDataSource; any other type throws
			// ClassCastException here.
			Hashtable ht = ((AbstractDBDataSource)ads).getOwnerTableSridCache();

			if(ht != null) {
				ht.clear();
			}
		} 
	}

	public Vector getPredefinedMapList() {
		// The live list is returned, so additions or removals by the caller change what
		// addPredefinedMap compares against.
		return mBaseMaps;
	}

	public void clearPredefinedMapList() {
		mBaseMaps.clear();
	}

	public BaseMap getPredefinedBaseMap(String mapname) {
		// Returns the first base map whose name matches ignoring case, or null for a null name or
		// no match.
		if (mapname == null)
			return null;
		for (int i=0; i<mBaseMaps.size(); i++) {
			BaseMap map = (BaseMap)mBaseMaps.get(i);
			if (map.getName().equalsIgnoreCase(mapname))
				return map;
		}
		return null;
	}

	/**
	 * Snaps the query window to a WMTS tile scale for the first WMTS theme that requests snapping;
	 * WMTS themes that do not request it are passed over and the search continues.
	 */
	private void adjustQueryWindowForWMTSTheme() throws DataException, OMSException {
		ThemeList list = vc.getThemeList();
		for(int i=0; i<list.size(); i++) {
			Theme theme = list.getTheme(i);
			if(theme instanceof WMTSTheme) {
				// adjust query window for WMTS theme runs at most once
				// find out the first WMTS theme so that we just adjust query window once
				WMTSTheme wmtsTheme = (WMTSTheme)theme;
				Rectangle2D window = null;
				if(wmtsTheme.getSnapToTileScale()) {
					WMTSThemeProducer producer = (WMTSThemeProducer)theme.getProducer();
					window = producer.calAdjustedQueryWindow(vc.getQueryWindow(), vc);
					// The snapped window becomes the request's query window, and this theme's
					// resizing is forced to "unbiased" to match the snapped scale.
					vc.setQueryWindow(window);
					wmtsTheme.setTileResizingOption("unbiased");
					// set snap to tile scale to false for rest of the wmts themes
					for(int j=i+1; j<list.size(); j++) {
						Theme th = list.getTheme(j);
						if (th instanceof WMTSTheme && ((WMTSTheme)th).getSnapToTileScale())
							((WMTSTheme)th).setSnapToTileScale(false);
					}
					return;
				}
			}
		} 
	}
}
