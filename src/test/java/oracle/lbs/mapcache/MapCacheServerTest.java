/*
 * Checks that a cache registered with MapCacheServer is found by its configuration and missed when
 * the SRID differs.
 */
package oracle.lbs.mapcache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import org.junit.jupiter.api.Test;

class MapCacheServerTest
{
    /** A registered cache is found by its data source, base map (either case) and SRID. */
    @Test
    void registeredCacheIsFound()
    {
        Properties p = new Properties();
        p.setProperty("data_source", "demo");
        p.setProperty("base_map", "SAMPLE_MAP");
        p.setProperty("srid", "8307");
        MapCache cache = new MapCache(new CacheInstanceConfig(p));
        MapCacheServer server = new MapCacheServer();
        server.addMapCache(cache);
        // Data source and base map are passed in the opposite case from the properties, so the
        // match shows both names compare ignoring case.
        assertSame(cache, server.getMapCacheByBaseMap("DEMO", "sample_map", 8307));
        // The same names with SRID 3857 instead of 8307 give null, so the SRID must match too.
        assertNull(server.getMapCacheByBaseMap("demo", "SAMPLE_MAP", 3857));
    }
}
