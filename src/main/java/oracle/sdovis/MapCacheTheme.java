package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.Properties;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.sdovis.theme.MapCacheThemeDefinition;
import oracle.sdovis.theme.MapCacheThemeProducer;

/**
 * A theme showing the tiles of a map cache (tile layer): from a local cache instance, or from
 * an external map server when its URL is set.
 */
public class MapCacheTheme extends Theme {

    protected MapCache cacheInstance = null;
    protected String dataSourceName = null;
    protected String tileLayerName = null;
    protected String externalMapViewerURL = null;
    protected Properties parameters = new Properties();
    /**
     * The map window the cache covers for the current request (null until adjusted).
     */
    protected Rectangle2D mapWindow = null;
    /**
     * Whether the request's query window is snapped to the cached scale.
     */
    protected boolean snapToCachedScale = false;

    public MapCacheTheme(String name, String dataSourceName, String tileLayerName,
                         MapCache cacheInstance, String externalMapViewerURL, int srid) {
        MapCacheThemeDefinition def = new MapCacheThemeDefinition(name, tileLayerName, externalMapViewerURL);
        def.setDataSourceName(dataSourceName);
        def.setSrid(srid);
        setDefinition(def);
        this.dataSourceName = dataSourceName;
        this.tileLayerName = tileLayerName;
        this.cacheInstance = cacheInstance;
        this.externalMapViewerURL = externalMapViewerURL;
        setProducer(new MapCacheThemeProducer(this));
    }

    public MapCache getCacheInstance() {
        return cacheInstance;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getTileLayerName() {
        return tileLayerName;
    }

    public String getExternalMapViewerURL() {
        return externalMapViewerURL;
    }

    public String getParameter(String name) {
        return parameters.getProperty(name);
    }

    public Rectangle2D getMapWindow() {
        return mapWindow;
    }

    public void setMapWindow(Rectangle2D mapWindow) {
        this.mapWindow = mapWindow;
    }

    public boolean snapToCachedScale() {
        return snapToCachedScale;
    }

    public String getTileResizingOption() {
        return decorator.getTileResizingOption();
    }

    public boolean isTextLabelPresent() {
        return false;
    }
}
