package oracle.lbs.mapclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.StyleModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the map server. It collects the parts of a map request (data source, base map,
 * themes, dynamic styles, the map window, image size and format ...), writes them as a
 * map_request XML document, posts it as the form field xml_request to the map server URL
 * given to the constructor (the omserver address) and keeps the image, its MBR and the
 * response it got back.
 */
public class MapViewer {

    /**
     * Image format names, indexed by the value given to setImageFormat. With a *_STREAM format
     * the server answers with the image bytes; otherwise with a map_response document that holds
     * the URL of the image.
     */
    private static final String[] FORMATS = {
        "GIF_URL", "GIF_STREAM", "JPEG_URL", "JPEG_STREAM", "PNG8_URL", "PNG8_STREAM",
        "SVG_URL", "SVGZ_URL", "PNG_URL", "PNG_STREAM"
    };

    private String serverURL;
    private String dataSourceName = null;
    private String baseMapName = null;
    private int imageFormat = 9;
    private Dimension deviceSize = new Dimension(500, 500);
    private int mapRequestSRID = 0;
    private boolean antiAliasing = true;
    private Color bgColor = Color.WHITE;
    private boolean bgTransparent = false;
    private boolean snapToCachedZoomLevel = false;
    private boolean wrapAround = false;
    private boolean tileRequest = false;

    // Map window: null box means the full extent of the data.
    private double[] box = null;
    private int boxSRID = 0;
    private boolean preserveAspectRatio = true;

    private List<ThemeEntry> themes = new ArrayList<ThemeEntry>();
    private Map<String, StyleModel> styles = new LinkedHashMap<String, StyleModel>();

    // Results of the last run().
    private Image mapImage = null;
    private double[] mapMBR = null;
    private MapResponse mapResponse = null;

    public MapViewer(String serverURL) {
        this.serverURL = serverURL;
    }

    public void setDataSourceName(String name) {
        dataSourceName = name;
    }

    public void setBaseMapName(String name) {
        baseMapName = name;
    }

    public void setImageFormat(int format) {
        imageFormat = format;
    }

    public void setDeviceSize(Dimension size) {
        deviceSize = size;
    }

    public void setMapRequestSRID(int srid) {
        mapRequestSRID = srid;
    }

    public void setAntiAliasing(boolean aa) {
        antiAliasing = aa;
    }

    /**
     * Null sends no background color, so the server uses its own.
     */
    public void setBackgroundColor(Color color) {
        bgColor = color;
    }

    public void setBackgroundTransparent(boolean transparent) {
        bgTransparent = transparent;
    }

    public void setSnapToCachedZoomLevel(boolean snap) {
        snapToCachedZoomLevel = snap;
    }

    public void setWrapAround(boolean wrap) {
        wrapAround = wrap;
    }

    public void setIsTileRequest(boolean tile) {
        tileRequest = tile;
    }

    /**
     * Requests the whole extent of the themes' data (no map window is sent).
     */
    public void setFullExtent() {
        box = null;
    }

    /**
     * Map window in the request SRID, keeping the aspect ratio of the image.
     */
    public void setBox(double minX, double minY, double maxX, double maxY) {
        setBox(minX, minY, maxX, maxY, 0, true);
    }

    /**
     * Map window in the given SRID (0: the request SRID). With preserveAspectRatio the server
     * widens the shorter side of the window around its center to the image's aspect ratio;
     * otherwise the window is stretched over the image.
     */
    public void setBox(double minX, double minY, double maxX, double maxY, int srid,
                       boolean preserveAspectRatio) {
        box = new double[] { minX, minY, maxX, maxY };
        boxSRID = srid;
        this.preserveAspectRatio = preserveAspectRatio;
    }

    public void deleteAllThemes() {
        themes.clear();
    }

    public void removeAllDynamicStyles() {
        styles.clear();
    }

    /**
     * A style sent with the request under the given name; a later style of the same name
     * replaces it.
     */
    public void addStyle(String name, StyleModel style) {
        styles.put(name, style);
    }

    public void addPredefinedTheme(String name) {
        themes.add(new ThemeEntry(name, null, null));
    }

    public void addJDBCTheme(String dataSource, String name, String query, String spatialColumn,
                             String srid, String renderStyle, String labelColumn,
                             String labelStyle, boolean asis) {
        ThemeEntry t = new ThemeEntry(name, "jdbc_query", query);
        t.query("datasource", dataSource);
        t.query("spatial_column", spatialColumn);
        t.query("jdbc_srid", srid);
        t.query("render_style", renderStyle);
        t.query("label_column", labelColumn);
        t.query("label_style", labelStyle);
        t.query("asis", String.valueOf(asis));
        themes.add(t);
    }

    public void addTopologyTheme(String dataSource, String name, String query,
                                 String topology, String featureTable, String spatialColumn,
                                 String srid, String renderStyle, String labelColumn,
                                 String labelStyle, boolean asis) {
        ThemeEntry t = new ThemeEntry(name, "jdbc_topology_query", query);
        t.query("datasource", dataSource);
        t.query("topology_name", topology);
        t.query("feature_table", featureTable);
        t.query("spatial_column", spatialColumn);
        t.query("jdbc_srid", srid);
        t.query("render_style", renderStyle);
        t.query("label_column", labelColumn);
        t.query("label_style", labelStyle);
        t.query("asis", String.valueOf(asis));
        themes.add(t);
    }

    /**
     * A theme drawing the primitives (edges, nodes, faces) of a topology with their own styles.
     */
    public void addTopologyDebugTheme(String dataSource, String name, String topology,
                                      String srid, String edgeStyle, String edgeMarkerStyle,
                                      int edgeMarkerSize, String edgeLabelStyle,
                                      String nodeStyle, String nodeLabelStyle,
                                      String faceStyle, String faceLabelStyle, boolean asis) {
        ThemeEntry t = new ThemeEntry(name, "jdbc_topology_debug_query", null);
        t.query("datasource", dataSource);
        t.query("topology_name", topology);
        t.query("jdbc_srid", srid);
        t.query("edge_style", edgeStyle);
        t.query("edge_marker_style", edgeMarkerStyle);
        t.query("edge_marker_size", String.valueOf(edgeMarkerSize));
        t.query("edge_label_style", edgeLabelStyle);
        t.query("node_style", nodeStyle);
        t.query("node_label_style", nodeLabelStyle);
        t.query("face_style", faceStyle);
        t.query("face_label_style", faceLabelStyle);
        t.query("asis", String.valueOf(asis));
        themes.add(t);
    }

    public void addAnnotationTextTheme(String dataSource, String name, String query,
                                       String featureTable, String spatialColumn, String srid,
                                       String renderStyle, boolean asis) {
        ThemeEntry t = new ThemeEntry(name, "jdbc_annotation_query", query);
        t.query("datasource", dataSource);
        t.query("feature_table", featureTable);
        t.query("spatial_column", spatialColumn);
        t.query("jdbc_srid", srid);
        t.query("render_style", renderStyle);
        t.query("asis", String.valueOf(asis));
        themes.add(t);
    }

    /**
     * The column whose values are drawn as the text of an annotation text theme.
     */
    public void setAnnoTextThemeExpressionColumn(String themeName, String column) {
        ThemeEntry t = getTheme(themeName);
        if (t != null)
            t.query("expression_column", column);
    }

    /**
     * A theme showing the images of a tile layer (map cache) of the data source.
     */
    public void addMapTileTheme(String name, String dataSource, String tileLayer,
                                boolean snapToTileScale) {
        ThemeEntry t = new ThemeEntry(name, "map_tile_theme", null);
        t.query("datasource", dataSource);
        t.query("map_tile_layer", tileLayer);
        t.attr("snap_to_tile_scale", String.valueOf(snapToTileScale));
        themes.add(t);
    }

    public void addMapCacheTheme(String name, String dataSource, String tileLayer,
                                 boolean snapToTileScale) {
        addMapTileTheme(name, dataSource, tileLayer, snapToTileScale);
    }

    public void setTileResizingOption(String themeName, String option) {
        ThemeEntry t = getTheme(themeName);
        if (t != null)
            t.attr("tile_resizing_option", option);
    }

    /**
     * Timeout in milliseconds for the theme's data; a name that is no theme (the base map) is
     * ignored.
     */
    public void setThemeRequestTimeout(String themeName, long timeout) {
        ThemeEntry t = getTheme(themeName);
        if (t != null)
            t.attr("timeout", String.valueOf(timeout));
    }

    /**
     * The version workspace the theme's data is read from; null reads the default.
     */
    public void setThemeWorkspace(String themeName, String workspace) {
        ThemeEntry t = getTheme(themeName);
        if (t != null)
            t.attr("workspace_name", workspace);
    }

    /**
     * The map_request document for the current settings.
     */
    public String getMapRequestString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        sb.append("<map_request");
        attr(sb, "datasource", dataSourceName);
        if (deviceSize != null) {
            attr(sb, "width", String.valueOf(deviceSize.width));
            attr(sb, "height", String.valueOf(deviceSize.height));
        }
        attr(sb, "format", getFormatName());
        if (mapRequestSRID != 0)
            attr(sb, "srid", String.valueOf(mapRequestSRID));
        attr(sb, "antialiase", String.valueOf(antiAliasing));
        if (bgColor != null)
            attr(sb, "bgcolor", String.format("#%02x%02x%02x", bgColor.getRed(),
                                              bgColor.getGreen(), bgColor.getBlue()));
        attr(sb, "transparent", String.valueOf(bgTransparent));
        attr(sb, "basemap", baseMapName);
        if (snapToCachedZoomLevel)
            attr(sb, "snap_to_cache_scale", "true");
        if (wrapAround)
            attr(sb, "wraparound", "true");
        if (tileRequest)
            attr(sb, "tile_request", "true");
        sb.append(">\n");

        if (box != null) {
            sb.append("  <box");
            if (boxSRID != 0)
                attr(sb, "srsName", "SDO:" + boxSRID);
            attr(sb, "preserve_aspect_ratio", String.valueOf(preserveAspectRatio));
            sb.append("><coordinates>").append(box[0]).append(',').append(box[1]).append(',')
              .append(box[2]).append(',').append(box[3]).append("</coordinates></box>\n");
        }

        if (!themes.isEmpty()) {
            sb.append("  <themes>\n");
            for (ThemeEntry t : themes)
                t.write(sb);
            sb.append("  </themes>\n");
        }

        if (!styles.isEmpty()) {
            sb.append("  <styles>\n");
            for (Map.Entry<String, StyleModel> e : styles.entrySet()) {
                String xml = e.getValue().toXMLString();
                // The style definition is embedded, so its own XML declaration is dropped.
                if (xml != null && xml.startsWith("<?xml"))
                    xml = xml.substring(xml.indexOf("?>") + 2).trim();
                sb.append("    <style");
                attr(sb, "name", e.getKey());
                sb.append(">").append(xml == null ? "" : xml).append("</style>\n");
            }
            sb.append("  </styles>\n");
        }
        sb.append("</map_request>");
        return sb.toString();
    }

    /**
     * Sends the request and keeps the map image, its MBR and the response. An error answer of
     * the server is thrown as an exception with its message.
     */
    public void run() throws Exception {
        mapImage = null;
        mapMBR = null;
        mapResponse = null;

        String request = getMapRequestString();
        HttpURLConnection conn = (HttpURLConnection)new URL(serverURL).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        byte[] body = ("xml_request=" + URLEncoder.encode(request, "UTF-8"))
                      .getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        int code = conn.getResponseCode();
        String contentType = conn.getContentType();
        byte[] data;
        try (InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream()) {
            data = (in == null) ? new byte[0] : in.readAllBytes();
        } finally {
            conn.disconnect();
        }
        if (code >= 400)
            throw new IOException("Map server error " + code + ": "
                                  + new String(data, StandardCharsets.UTF_8));

        boolean xmlAnswer = contentType != null && contentType.contains("xml");
        if (isStreamFormat() && !xmlAnswer) {
            mapImage = ImageIO.read(new ByteArrayInputStream(data));
            if (mapImage == null)
                throw new IOException("The map server response is no image (" + contentType + ")");
            mapResponse = new MapResponse(null,
                                          mapRequestSRID != 0 ? mapRequestSRID : boxSRID,
                                          getRequestedMBR());
        } else {
            mapResponse = MapResponse.parse(new String(data, StandardCharsets.UTF_8));
            if (mapResponse.imageURL != null)
                mapImage = ImageIO.read(new URL(new URL(serverURL), mapResponse.imageURL));
            if (mapResponse.mbr == null)
                mapResponse.mbr = getRequestedMBR();
        }
        mapMBR = mapResponse.mbr;
    }

    public Image getGeneratedMapImage() {
        return mapImage;
    }

    /**
     * MBR of the last map as {minX, minY, maxX, maxY}; null before a run or for a full-extent
     * request the server did not describe.
     */
    public double[] getMapMBR() {
        return mapMBR;
    }

    public MapResponse getMapResponse() {
        return mapResponse;
    }

    private String getFormatName() {
        return (imageFormat >= 0 && imageFormat < FORMATS.length) ? FORMATS[imageFormat]
                                                                  : "PNG_STREAM";
    }

    private boolean isStreamFormat() {
        return getFormatName().endsWith("_STREAM");
    }

    /**
     * The window the server draws for the requested box: with preserveAspectRatio the shorter
     * side is widened around the center to the image's aspect ratio.
     */
    private double[] getRequestedMBR() {
        if (box == null)
            return null;
        double[] mbr = box.clone();
        if (preserveAspectRatio && deviceSize != null && deviceSize.width > 0 &&
            deviceSize.height > 0) {
            double w = mbr[2] - mbr[0];
            double h = mbr[3] - mbr[1];
            double ratio = (double)deviceSize.width / deviceSize.height;
            if (w / ratio > h) {
                double cy = (mbr[1] + mbr[3]) / 2;
                mbr[1] = cy - w / ratio / 2;
                mbr[3] = cy + w / ratio / 2;
            } else {
                double cx = (mbr[0] + mbr[2]) / 2;
                mbr[0] = cx - h * ratio / 2;
                mbr[2] = cx + h * ratio / 2;
            }
        }
        return mbr;
    }

    private ThemeEntry getTheme(String name) {
        for (ThemeEntry t : themes)
            if (t.name != null && t.name.equals(name))
                return t;
        return null;
    }

    private static void attr(StringBuilder sb, String name, String value) {
        if (value != null)
            sb.append(' ').append(name).append("=\"").append(XMLUtil.replaceXMLEntities(value)).append('"');
    }

    /**
     * One theme of the request: a predefined theme when element is null, otherwise a dynamic
     * theme whose element carries the query attributes and the SQL text.
     */
    private static class ThemeEntry {
        String name;
        String element;
        String sql;
        Map<String, String> themeAttrs = new LinkedHashMap<String, String>();
        Map<String, String> queryAttrs = new LinkedHashMap<String, String>();

        ThemeEntry(String name, String element, String sql) {
            this.name = name;
            this.element = element;
            this.sql = sql;
        }

        void attr(String key, String value) {
            themeAttrs.put(key, value);
        }

        void query(String key, String value) {
            queryAttrs.put(key, value);
        }

        void write(StringBuilder sb) {
            sb.append("    <theme");
            MapViewer.attr(sb, "name", name);
            for (Map.Entry<String, String> e : themeAttrs.entrySet())
                MapViewer.attr(sb, e.getKey(), e.getValue());
            if (element == null) {
                sb.append("/>\n");
                return;
            }
            sb.append(">\n      <").append(element);
            for (Map.Entry<String, String> e : queryAttrs.entrySet())
                MapViewer.attr(sb, e.getKey(), e.getValue());
            if (sql == null)
                sb.append("/>");
            else
                sb.append('>').append(XMLUtil.replaceXMLEntities(sql)).append("</").append(element).append('>');
            sb.append("\n    </theme>\n");
        }
    }

    /**
     * The server's answer to a map request: the SRID and MBR of the map and, for URL formats,
     * the address of the image.
     */
    public static class MapResponse {
        String imageURL;
        int srid;
        double[] mbr;

        MapResponse(String imageURL, int srid, double[] mbr) {
            this.imageURL = imageURL;
            this.srid = srid;
            this.mbr = mbr;
        }

        public int getSRID() {
            return srid;
        }

        /**
         * Reads &lt;map_response&gt;&lt;map_image&gt;&lt;map_content url=".."/&gt;&lt;box
         * srsName="SDO:srid"&gt;&lt;coordinates&gt;minx,miny,maxx,maxy&lt;/coordinates&gt;
         * &lt;/box&gt;&lt;/map_image&gt;&lt;/map_response&gt;; any other document is an error
         * whose text is thrown.
         */
        static MapResponse parse(String xml) throws Exception {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder()
                              .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element root = doc.getDocumentElement();
            if (!"map_response".equals(root.getTagName()))
                throw new Exception("Map server error: " + root.getTextContent().trim());
            String url = null;
            NodeList nl = root.getElementsByTagName("map_content");
            if (nl.getLength() > 0)
                url = ((Element)nl.item(0)).getAttribute("url");
            int srid = 0;
            double[] mbr = null;
            nl = root.getElementsByTagName("box");
            if (nl.getLength() > 0) {
                Element box = (Element)nl.item(0);
                String srs = box.getAttribute("srsName");
                if (srs.length() > 0)
                    srid = Integer.parseInt(srs.substring(srs.lastIndexOf(':') + 1).trim());
                String[] c = box.getTextContent().trim().split("[,\\s]+");
                if (c.length >= 4)
                    mbr = new double[] { Double.parseDouble(c[0]), Double.parseDouble(c[1]),
                                         Double.parseDouble(c[2]), Double.parseDouble(c[3]) };
            }
            return new MapResponse((url == null || url.length() == 0) ? null : url, srid, mbr);
        }
    }
}
