package oracle.lbs.mapcache;

import java.util.ArrayList;
import java.util.List;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.CacheInstanceConfig;

/**
 * The map caches of the running server, looked up by the base map they show.
 */
public class MapCacheServer {

    public static final MapCacheServer _server = new MapCacheServer();

    private final List<MapCache> caches = new ArrayList<MapCache>();

    /**
     * Registers a cache of the server, to be found by getMapCacheByBaseMap.
     */
    public synchronized void addMapCache(MapCache cache) {
        caches.add(cache);
    }

    /**
     * The cache of the base map in the data source (names ignore case) whose SRID is srid; an SRID
     * of 0 on either side matches any. Null when there is none.
     */
    public synchronized MapCache getMapCacheByBaseMap(String dataSource, String baseMap, int srid) {
        for (MapCache cache : caches) {
            CacheInstanceConfig config = cache.getConfig();
            int cacheSrid = Integer.parseInt(config.getProperty("srid") == null ? "0" : config.getProperty("srid"));
            if (baseMap != null && baseMap.equalsIgnoreCase(config.getProperty("base_map"))
                && (dataSource == null || dataSource.equalsIgnoreCase(config.getProperty("data_source")))
                && (srid == 0 || cacheSrid == 0 || srid == cacheSrid))
                return cache;
        }
        return null;
    }
}
