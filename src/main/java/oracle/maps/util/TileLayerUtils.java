package oracle.maps.util;

import oracle.maps.core.TileLayerConfig;
import oracle.mapviewer.share.XMLUtil;
import oracle.sdovis.util.HttpConnection;

/**
 * Reads tile layer definitions from a map server.
 */
public class TileLayerUtils {

    /**
     * Asks the map server for the definition of a tile layer and parses it.
     *
     * @param mapViewerURL the map server's omserver URL (the layer's server URL property)
     * @param dataSource data source of the tile layer
     * @param tileLayer tile layer name
     * @throws Exception when the server cannot be reached or the definition is not valid
     */
    public static TileLayerConfig getTileLayerConfig(String mapViewerURL, String dataSource,
                                                     String tileLayer) throws Exception {
        String request =
            "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
            "<non_map_request>\n" +
            "  <get_tile_layer_config data_source=\"" + XMLUtil.replaceXMLEntities(dataSource) +
            "\" tile_layer=\"" + XMLUtil.replaceXMLEntities(tileLayer) + "\"/>\n" +
            "</non_map_request>";
        String url = mapViewerURL;
        HttpConnection conn = new HttpConnection();
        if (!conn.connect(url)) {
            throw new Exception("Could not connect to the map server at: " + url);
        }
        String response = null;
        try {
            conn.setContentTypeProperty("application/x-www-form-urlencoded");
            conn.sendXMLRequest("xml_request", request);
            response = conn.getXMLResponse();
        } finally {
            conn.disConnect();
        }
        // The reply is the tile layer's definition: a map_tile_layer element, possibly inside
        // map_tile_layer_config.
        return new TileLayerConfig(response);
    }
}
