package oracle.lbs.mapcache.config;

import java.util.Properties;

/**
 * Configuration of one map cache (tile layer) instance, read from its properties:
 * <ul>
 * <li>data_source, base_map, srid: the map the tiles show;</li>
 * <li>min_x, min_y, max_x, max_y: the extent the tiles cover (default the whole SRS for
 *     8307/4326, the Web Mercator square otherwise);</li>
 * <li>zoom_levels (default 19), tile_width, tile_height (default 256): at level 0 one tile spans
 *     the width of the extent, each level halves the tile span;</li>
 * <li>storage_path: folder of the tile files; map_service_url: the map server (omserver)
 *     address that renders missing tiles;</li>
 * <li>client_side_tile_access_type (mapviewer, google, bing) with external_map_service_url,
 *     tile_layer_name, key, client, static_map_url: tiles fetched from an outside service;</li>
 * <li>copyright: the notice drawn with the cached map.</li>
 * </ul>
 */
public class CacheInstanceConfig {

    /**
     * Null when the cache's own tiles are used.
     */
    public String clientSideTileAccessType = null;
    public String externalMapServiceURL = null;

    private Properties properties;

    public CacheInstanceConfig(Properties properties) {
        this.properties = properties;
        clientSideTileAccessType = properties.getProperty("client_side_tile_access_type");
        externalMapServiceURL = properties.getProperty("external_map_service_url");
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public boolean isClientSideTileAccess() {
        return clientSideTileAccessType != null;
    }

    public String getCopyright() {
        return properties.getProperty("copyright");
    }
}
