// Part of the map server stand-in (replacement, see README): /omserver — the listings asked for with
// <non_map_request> (data sources, predefined themes, base maps, tile layers) read from the dictionary
// tables of the database stand-in, the definition of a tile layer (get_tile_layer_config), and <map_request>
// answered with the map image the engine (oracle.sdovis.DBMapMaker) draws, this server being its host.
package mapserver.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import oracle.mapviewer.share.DimensionInfo;
import oracle.mapviewer.share.MapBounds;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.sdovis.DBMapMaker;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.util.JDBCUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Answers /omserver requests. A query with img returns an image stored earlier. Otherwise the XML
 * request, taken from the xml_request parameter or a POST body, is parsed and dispatched by its
 * root: a map_request is drawn by map through a DBMapMaker, a get_tile_layer_config child gets the
 * stored tile layer definition, and for any other root each child element is answered by listing
 * into one non_map_response. The shared images map links the two steps of a non-stream map
 * request: map stores the encoded image under a counter id ending in its format extension and
 * replies with a URL, and handle later looks that id up by its img parameter and takes the content
 * type from the extension. Any exception becomes an oms_error reply with status 500.
 */
final class MapHandler implements HttpHandler
{
    /** Images of URL-format map requests, kept for a while to be fetched with ?img=id. */
    private static final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>(16, 0.75f, false)
    {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry<String, byte[]> e)
        {
            return size() > 50;
        }
    };
    private static final AtomicLong counter = new AtomicLong();

    public void handle(HttpExchange ex) throws IOException
    {
        try
        {
            Map<String, String> q = MapServer.query(ex.getRequestURI().getRawQuery());
            if (q.containsKey("img"))
            {
                byte[] img;
                synchronized (images)
                {
                    img = images.get(q.get("img"));
                }
                if (img == null)
                    MapServer.send(ex, 404, "text/plain", "No such image");
                else
                    MapServer.send(ex, 200, "image/" + q.get("img").replaceAll(".*\\.", ""), img, false);
                return;
            }
            String xml = q.containsKey("xml_request") ? q.get("xml_request")
                : "POST".equalsIgnoreCase(ex.getRequestMethod()) ? MapServer.xmlRequest(MapServer.body(ex)) : null;
            if (xml == null)
            {
                MapServer.send(ex, 400, "text/plain", "Missing xml_request");
                return;
            }
            Document doc = MapServer.parseXml(xml);
            Element root = doc.getDocumentElement();
            if (MapServer.local(root).equals("map_request"))
            {
                map(ex, root);
                return;
            }
            if (MapServer.child(root, "get_tile_layer_config") != null)
            {
                tileLayerConfig(ex, MapServer.child(root, "get_tile_layer_config"));
                return;
            }
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<non_map_response>");
            try (Connection c = MapServer.db())
            {
                for (Element req : MapServer.children(root))
                    listing(c, req, sb);
            }
            MapServer.send(ex, 200, "text/xml; charset=UTF-8", sb.append("</non_map_response>").toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MapServer.send(ex, 500, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<oms_error>"
                + MapServer.esc(e.getMessage() == null ? e.toString() : e.getMessage()) + "</oms_error>");
        }
    }

    /** The predefined theme of this name (any case): BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES; or null. */
    static Map<String, String> theme(Connection c, String name) throws Exception
    {
        if (name == null)
            return null;
        return firstRow(Data.query(c, "SELECT NAME, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES FROM USER_SDO_THEMES "
            + "WHERE UPPER(NAME) = UPPER(?)", name));
    }

    /** The first row of a result as text values, or null when there is none. */
    private static Map<String, String> firstRow(Data.Result r)
    {
        if (r.rows.isEmpty())
            return null;
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> e : r.rows.get(0).entrySet())
            m.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
        return m;
    }

    /** The theme type of a theme: the theme_type of its styling rules, geometry by default. */
    private static String themeType(String rules)
    {
        Matcher m = Pattern.compile("theme_type\\s*=\\s*\"([^\"]+)\"").matcher(rules == null ? "" : rules);
        return m.find() ? m.group(1) : "geometry";
    }

    private void listing(Connection c, Element req, StringBuilder sb) throws Exception
    {
        String tag = MapServer.local(req);
        switch (tag)
        {
            case "list_editable_data_sources":
                sb.append("<map_data_source_list succeed=\"true\"><map_data_source name=\"").append(MapServer.esc(MapServer.dataSource))
                    .append("\" jdbc_user=\"")
                    .append(MapServer.esc(MapServer.dbUser)).append("\" editable=\"true\"/></map_data_source_list>");
                return;
            case "list_predefined_themes_metadata":
            {
                sb.append("<predefined_theme_metadata_list succeed=\"true\">");
                for (Map<String, Object> t : Data.query(c, "SELECT NAME, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES FROM "
                    + "USER_SDO_THEMES ORDER BY NAME").rows)
                {
                    if (!themeType(MapServer.format(t.get("STYLING_RULES"))).equals("geometry"))
                        continue;
                    double[] dim = dimensions(c, (String) t.get("BASE_TABLE"), (String) t.get("GEOMETRY_COLUMN"));
                    sb.append("<predefined_theme name=\"").append(MapServer.esc(t.get("NAME"))).append("\"><type>geometry</type>")
                        .append("<base_table>").append(MapServer.esc(t.get("BASE_TABLE"))).append("</base_table><spatial_column>")
                        .append(MapServer.esc(t.get("GEOMETRY_COLUMN"))).append("</spatial_column><srid>").append((long) dim[6])
                        .append("</srid><xmin>").append(dim[0]).append("</xmin><xmax>").append(dim[1]).append("</xmax><xtolerance>")
                        .append(dim[2]).append("</xtolerance><ymin>").append(dim[3]).append("</ymin><ymax>").append(dim[4])
                        .append("</ymax><ytolerance>").append(dim[5]).append("</ytolerance></predefined_theme>");
                }
                sb.append("</predefined_theme_metadata_list>");
                return;
            }
            case "list_predefined_themes_type":
            {
                List<String> types = Arrays.asList(req.getAttribute("types").toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
                sb.append("<predefined_theme_type_list succeed=\"true\">");
                for (Map<String, Object> t : Data.query(c, "SELECT NAME, STYLING_RULES FROM USER_SDO_THEMES ORDER BY NAME").rows)
                {
                    String type = themeType(MapServer.format(t.get("STYLING_RULES")));
                    if (types.contains(type.toLowerCase(Locale.ROOT)))
                        sb.append("<predefined_theme name=\"").append(MapServer.esc(t.get("NAME"))).append("\" type=\"")
                            .append(MapServer.esc(type)).append("\"/>");
                }
                sb.append("</predefined_theme_type_list>");
                return;
            }
            case "list_maps":
                sb.append("<map_list succeed=\"true\">");
                for (Map<String, Object> m : Data.query(c, "SELECT NAME FROM USER_SDO_MAPS ORDER BY NAME").rows)
                    sb.append("<map name=\"").append(MapServer.esc(m.get("NAME"))).append("\"/>");
                sb.append("</map_list>");
                return;
            case "list_predefined_themes":
            {
                sb.append("<predefined_theme_list succeed=\"true\">");
                List<String> names = new ArrayList<String>();
                if (req.hasAttribute("map"))
                    names = mapThemes(c, req.getAttribute("map"));
                else
                    for (Map<String, Object> t : Data.query(c, "SELECT NAME FROM USER_SDO_THEMES ORDER BY NAME").rows)
                        names.add((String) t.get("NAME"));
                for (String n : names)
                    sb.append("<predefined_theme name=\"").append(MapServer.esc(n)).append("\"/>");
                sb.append("</predefined_theme_list>");
                return;
            }
            case "list_tile_layers":
            {
                sb.append("<tile_layer_list succeed=\"true\">");
                for (Map<String, Object> m : Data.query(c, "SELECT NAME, DEFINITION FROM USER_SDO_CACHED_MAPS ORDER BY NAME").rows)
                {
                    Element cs = null;
                    try
                    {
                        cs = (Element) MapServer.parseXml(String.valueOf(m.get("DEFINITION"))).getElementsByTagName("coordinate_system").item(0);
                    }
                    catch (Exception e)
                    {
                        // a definition that does not parse lists the layer without bounds
                    }
                    sb.append("<tile_layer name=\"").append(MapServer.esc(m.get("NAME"))).append("\" srid=\"")
                        .append(cs == null || cs.getAttribute("srid").isEmpty() ? "0" : cs.getAttribute("srid"));
                    for (String[] b : new String[][] { { "minx", "minX" }, { "miny", "minY" }, { "maxx", "maxX" }, { "maxy", "maxY" } })
                        sb.append("\" ").append(b[0]).append("=\"").append(cs == null || cs.getAttribute(b[1]).isEmpty() ? "NaN"
                            : MapServer.esc(cs.getAttribute(b[1])));
                    sb.append("\"/>");
                }
                sb.append("</tile_layer_list>");
                return;
            }
            default:
                sb.append("<oms_error>Unsupported request: ").append(MapServer.esc(tag)).append("</oms_error>");
        }
    }

    /** The definition of a tile layer as the document root map_tile_layer_config, its data source set. */
    private void tileLayerConfig(HttpExchange ex, Element req) throws Exception
    {
        Element def;
        try (Connection c = MapServer.db())
        {
            def = MapServer.parseXml(cachedMap(c, req.getAttribute("tile_layer")).get("DEFINITION")).getDocumentElement();
        }
        def.setAttribute("data_source", req.getAttribute("data_source"));
        MapServer.send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map_tile_layer_config>"
            + MapServer.serialize(def) + "</map_tile_layer_config>");
    }

    /** The row of a tile layer (any case): NAME, DEFINITION, BASE_MAP. */
    private static Map<String, String> cachedMap(Connection c, String name) throws Exception
    {
        Map<String, String> m = firstRow(Data.query(c, "SELECT NAME, DEFINITION, BASE_MAP FROM USER_SDO_CACHED_MAPS "
            + "WHERE UPPER(NAME) = UPPER(?)", name));
        if (m == null)
            throw Data.error("Tile layer " + name + " does not exist");
        return m;
    }

    /** {xmin, xmax, xtol, ymin, ymax, ytol, srid} of a spatial column from its metadata. */
    private static double[] dimensions(Connection c, String table, String column) throws Exception
    {
        double[] d = { -180, 180, 0.05, -90, 90, 0.05, 0 };
        for (SpatialTableMetadata m : JDBCUtil.getGeometryTablesMetadata(c))
        {
            if (!m.getName().equals(table.toUpperCase()) || !m.getSpatialColumn().equals(column.toUpperCase()))
                continue;
            d[6] = m.getSRID();
            List<DimensionInfo> dims = m.getDimensionInfo();
            for (int i = 0; i < Math.min(2, dims.size()); i++)
            {
                d[3 * i] = dims.get(i).getMin();
                d[3 * i + 1] = dims.get(i).getMax();
                d[3 * i + 2] = dims.get(i).getTolerance();
            }
            break;
        }
        return d;
    }

    /** Theme names of a base map, in drawing order. */
    private static List<String> mapThemes(Connection c, String map) throws Exception
    {
        List<String> names = new ArrayList<String>();
        Data.Result r = Data.query(c, "SELECT DEFINITION FROM USER_SDO_MAPS WHERE UPPER(NAME) = UPPER(?)", map);
        if (r.rows.isEmpty())
            throw Data.error("Base map " + map + " does not exist");
        Document def = MapServer.parseXml(String.valueOf(r.rows.get(0).get("DEFINITION")));
        org.w3c.dom.NodeList nl = def.getElementsByTagName("theme");
        for (int i = 0; i < nl.getLength(); i++)
            names.add(((Element) nl.item(i)).getAttribute("name"));
        return names;
    }

    // ------------------------------------------------------------------ map images

    /** The map of a map_request, made by the engine's DBMapMaker as its host, the map server, calls it. */
    private void map(HttpExchange ex, Element req) throws Exception
    {
        int w = req.hasAttribute("width") ? Integer.parseInt(req.getAttribute("width")) : 500;
        int h = req.hasAttribute("height") ? Integer.parseInt(req.getAttribute("height")) : 500;
        String format = req.hasAttribute("format") ? req.getAttribute("format").toUpperCase() : "PNG_STREAM";
        String ds = req.hasAttribute("datasource") ? req.getAttribute("datasource") : MapServer.dataSource;
        DBMapMaker mm = new DBMapMaker(ds);
        mm.setDeviceSize(0, 0, w, h);
        mm.setAntiAliasing(!"false".equalsIgnoreCase(req.getAttribute("antialiase")));
        mm.setTransparent("true".equalsIgnoreCase(req.getAttribute("transparent")) && !format.startsWith("JPEG"));
        if (req.getAttribute("bgcolor").matches("#[0-9A-Fa-f]{6}"))
            mm.setBackgroundColor(Color.decode(req.getAttribute("bgcolor")));
        if (req.hasAttribute("srid"))
            mm.setMasterSRID(Integer.parseInt(req.getAttribute("srid")));
        Element styles = MapServer.child(req, "styles");
        for (Element s : styles == null ? new ArrayList<Element>() : MapServer.children(styles))
            mm.getVisContext().addDynamicStyle(s.getAttribute("name"),
                StyleFactory.createStyleFromXML(MapServer.serialize(MapServer.first(s))));
        if (req.hasAttribute("basemap") && !req.getAttribute("basemap").isEmpty())
            mm.addPredefinedMap(req.getAttribute("basemap"));
        Element themes = MapServer.child(req, "themes");
        for (Element t : themes == null ? new ArrayList<Element>() : MapServer.children(themes))
        {
            String name = t.getAttribute("name");
            Element q = MapServer.first(t);
            String kind = q == null ? "" : MapServer.local(q);
            String qds = q == null || !q.hasAttribute("datasource") ? ds : q.getAttribute("datasource");
            boolean asis = q != null && "true".equalsIgnoreCase(q.getAttribute("asis"));
            if (q == null)
                mm.addPredefinedTheme(name);
            else if (kind.equals("map_tile_theme"))
            {
                // a tile layer is drawn as its base map in the window asked for, not cut into tiles
                try (Connection c = MapServer.db())
                {
                    mm.addPredefinedMap(cachedMap(c, MapServer.attr(q, "map_tile_layer")).get("BASE_MAP"));
                }
            }
            else if (kind.equals("jdbc_query"))
                mm.addJDBCTheme(name, qds, q.getTextContent().trim(), MapServer.attr(q, "spatial_column"),
                    MapServer.attr(q, "jdbc_srid"), MapServer.attr(q, "render_style"), MapServer.attr(q, "label_column"),
                    MapServer.attr(q, "label_style"), asis);
            else if (kind.equals("jdbc_topology_query"))
                mm.addJDBCTopologyTheme(name, qds, q.getTextContent().trim(), MapServer.attr(q, "topology_name"),
                    MapServer.attr(q, "feature_table"), MapServer.attr(q, "jdbc_srid"), MapServer.attr(q, "spatial_column"),
                    MapServer.attr(q, "render_style"), MapServer.attr(q, "label_column"), MapServer.attr(q, "label_style"),
                    asis, mm.getNumThemes(), null, null, -1, false);
            else if (kind.equals("jdbc_topology_debug_query"))
                mm.addJDBCTopologyDebugTheme(name, qds, MapServer.attr(q, "topology_name"), MapServer.attr(q, "feature_table"),
                    MapServer.attr(q, "jdbc_srid"), MapServer.attr(q, "edge_style"), MapServer.attr(q, "edge_marker_style"),
                    q.hasAttribute("edge_marker_size") ? Integer.parseInt(q.getAttribute("edge_marker_size")) : 0,
                    MapServer.attr(q, "edge_label_style"), MapServer.attr(q, "node_style"), MapServer.attr(q, "node_label_style"),
                    MapServer.attr(q, "face_style"), MapServer.attr(q, "face_label_style"), asis, mm.getNumThemes());
            else if (kind.equals("jdbc_annotation_query"))
                mm.addJDBCAnnotationTheme(name, qds, q.getTextContent().trim(), MapServer.attr(q, "feature_table"),
                    MapServer.attr(q, "spatial_column"), MapServer.attr(q, "expression_column"),
                    q.hasAttribute("jdbc_srid") ? Integer.parseInt(q.getAttribute("jdbc_srid")) : 0, asis);
            else
                throw Data.error("Unsupported theme kind: " + kind);
        }
        Element b = MapServer.child(req, "box");
        Image rendered;
        if (b == null)
            rendered = mm.renderMap();
        else
        {
            double[] box = Data.box(MapServer.text(b));
            String srs = b.getAttribute("srsName");
            rendered = mm.renderMap(new MapBounds(box[0], box[1], box[2], box[3],
                srs.isEmpty() ? 0 : Integer.parseInt(srs.substring(srs.lastIndexOf(':') + 1).trim()),
                !"false".equalsIgnoreCase(b.getAttribute("preserve_aspect_ratio"))));
        }
        BufferedImage img = (BufferedImage) rendered;
        if (format.startsWith("JPEG"))
        {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(rendered, 0, 0, null);
            g.dispose();
        }
        String ext = format.startsWith("GIF") ? "gif" : format.startsWith("JPEG") ? "jpeg" : "png";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, ext, bos);
        byte[] image = bos.toByteArray();
        if (format.endsWith("_STREAM"))
        {
            MapServer.send(ex, 200, "image/" + ext, image, false);
            return;
        }
        String id = counter.incrementAndGet() + "." + ext;
        synchronized (images)
        {
            images.put(id, image);
        }
        Rectangle2D win = mm.getQueryWindow();
        MapServer.send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map_response><map_image>"
            + "<map_content url=\"" + MapServer.baseUrl(ex) + "/omserver?img=" + id + "\"/><box srsName=\"SDO:" + mm.getMasterSrid()
            + "\"><coordinates>" + win.getMinX() + "," + win.getMinY() + "," + win.getMaxX() + "," + win.getMaxY()
            + "</coordinates></box><WMTException version=\"1.0.0\" error_code=\"SUCCESS\"></WMTException></map_image></map_response>");
    }
}
