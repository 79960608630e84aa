// Part of the map server stand-in (replacement, see README): /omserver — the listings asked for with
// <non_map_request> (data sources, predefined themes, base maps, tile layers) read from the dictionary
// tables of the database stand-in, the definition of a tile layer (get_tile_layer_config), and <map_request>
// answered with a map image drawn plainly with Java2D from the geometries of the requested themes in the
// requested window.
package mapserver.standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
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
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.sdovis.util.JDBCUtil;
import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
    private static final Pattern FILL = Pattern.compile("fill\\s*:\\s*#([0-9A-Fa-f]{6})");
    private static final Pattern STROKE = Pattern.compile("stroke\\s*:\\s*#([0-9A-Fa-f]{6})");
    private static final Pattern WIDTH = Pattern.compile("stroke-width\\s*:\\s*([0-9.]+)");
    private static final Pattern FEATURE_STYLE = Pattern.compile("<features[^>]*\\sstyle\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern LABEL = Pattern.compile("<label[^>]*\\scolumn\\s*=\\s*\"([^\"]+)\"");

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
            case "list_data_sources":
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

    /** One theme to draw: its geometries and labels, with colors from its style. */
    private static final class Layer
    {
        final List<JGeometry> geoms = new ArrayList<JGeometry>();
        final List<String> labels = new ArrayList<String>();
        Color fill;
        Color stroke;
        float width = 1.5f;
    }

    private static Color color(Pattern p, String def)
    {
        Matcher m = p.matcher(def == null ? "" : def);
        return m.find() ? new Color(Integer.parseInt(m.group(1), 16)) : null;
    }

    private static String styleDefinition(Connection c, String name, Map<String, String> dynamic) throws Exception
    {
        if (name == null)
            return null;
        if (dynamic.containsKey(name))
            return dynamic.get(name);
        Data.Result r = Data.query(c, "SELECT DEFINITION FROM USER_SDO_STYLES WHERE UPPER(NAME) = UPPER(?)", name);
        return r.rows.isEmpty() ? null : String.valueOf(r.rows.get(0).get("DEFINITION"));
    }

    private static Layer layer(Connection c, String sql, String geomCol, String labelCol, String style,
        Map<String, String> dynamic) throws Exception
    {
        Layer l = new Layer();
        Data.Result r = Data.query(c, sql);
        for (Map<String, Object> row : r.rows)
        {
            Object g = geomCol == null ? null : Data.get(row, geomCol);
            if (g == null)
                for (Object v : row.values())
                    if (v instanceof JGeometry)
                        g = v;
            if (!(g instanceof JGeometry))
                continue;
            l.geoms.add((JGeometry) g);
            l.labels.add(labelCol == null ? null : MapServer.format(Data.get(row, labelCol)));
        }
        String def = styleDefinition(c, style, dynamic);
        l.fill = color(FILL, def);
        l.stroke = color(STROKE, def);
        Matcher w = WIDTH.matcher(def == null ? "" : def);
        if (w.find())
            l.width = Float.parseFloat(w.group(1));
        return l;
    }

    private static Layer predefined(Connection c, String name, Map<String, String> dynamic) throws Exception
    {
        Map<String, String> t = theme(c, name);
        if (t == null)
            throw Data.error("Theme " + name + " does not exist");
        String rules = t.get("STYLING_RULES");
        Matcher st = FEATURE_STYLE.matcher(rules == null ? "" : rules);
        Matcher lb = LABEL.matcher(rules == null ? "" : rules);
        String label = lb.find() ? MapServer.ident(lb.group(1)) : null;
        return layer(c, "SELECT * FROM " + MapServer.ident(t.get("BASE_TABLE")), t.get("GEOMETRY_COLUMN"), label,
            st.find() ? st.group(1) : null, dynamic);
    }

    private void map(HttpExchange ex, Element req) throws Exception
    {
        int w = req.hasAttribute("width") ? Integer.parseInt(req.getAttribute("width")) : 500;
        int h = req.hasAttribute("height") ? Integer.parseInt(req.getAttribute("height")) : 500;
        String format = req.hasAttribute("format") ? req.getAttribute("format").toUpperCase() : "PNG_STREAM";
        List<Layer> layers = new ArrayList<Layer>();
        Map<String, String> dynamic = new LinkedHashMap<String, String>();
        Element styles = MapServer.child(req, "styles");
        for (Element s : styles == null ? new ArrayList<Element>() : MapServer.children(styles))
            dynamic.put(s.getAttribute("name"), MapServer.serialize(s));
        try (Connection c = MapServer.db())
        {
            if (req.hasAttribute("basemap") && !req.getAttribute("basemap").isEmpty())
                for (String t : mapThemes(c, req.getAttribute("basemap")))
                    layers.add(predefined(c, t, dynamic));
            Element themes = MapServer.child(req, "themes");
            for (Element t : themes == null ? new ArrayList<Element>() : MapServer.children(themes))
            {
                Element q = MapServer.first(t);
                if (q == null)
                    layers.add(predefined(c, t.getAttribute("name"), dynamic));
                else if (MapServer.local(q).equals("map_tile_theme"))
                    // a tile layer is drawn as its base map in the window asked for, not cut into tiles
                    for (String n : mapThemes(c, cachedMap(c, MapServer.attr(q, "map_tile_layer")).get("BASE_MAP")))
                        layers.add(predefined(c, n, dynamic));
                else if (MapServer.local(q).matches("jdbc_query|jdbc_topology_query|jdbc_annotation_query"))
                    layers.add(layer(c, q.getTextContent().trim(), MapServer.attr(q, "spatial_column"),
                        MapServer.attr(q, "label_column"), MapServer.attr(q, "render_style"), dynamic));
                else
                    throw Data.error("Unsupported theme kind: " + MapServer.local(q));
            }
        }
        double[] box = null;
        boolean keepAspect = true;
        int srid = req.hasAttribute("srid") ? Integer.parseInt(req.getAttribute("srid")) : 0;
        Element b = MapServer.child(req, "box");
        if (b != null)
        {
            box = Data.box(MapServer.text(b));
            keepAspect = !"false".equalsIgnoreCase(b.getAttribute("preserve_aspect_ratio"));
        }
        else
        {
            for (Layer l : layers)
                for (JGeometry g : l.geoms)
                    box = Data.cover(box, Data.mbr(g));
            if (box == null)
                box = new double[] { -180, -90, 180, 90 };
        }
        for (Layer l : layers)
            if (srid == 0 && !l.geoms.isEmpty())
                srid = l.geoms.get(0).getSRID();
        double bw = Math.max(box[2] - box[0], 1e-9), bh = Math.max(box[3] - box[1], 1e-9);
        if (keepAspect)
        {
            double ratio = (double) w / h;
            if (bw / ratio > bh)
            {
                double cy = (box[1] + box[3]) / 2;
                bh = bw / ratio;
                box = new double[] { box[0], cy - bh / 2, box[2], cy + bh / 2 };
            }
            else
            {
                double cx = (box[0] + box[2]) / 2;
                bw = bh * ratio;
                box = new double[] { cx - bw / 2, box[1], cx + bw / 2, box[3] };
            }
        }
        byte[] image = draw(layers, box, w, h, format, req);
        String ext = format.startsWith("GIF") ? "gif" : format.startsWith("JPEG") ? "jpeg" : "png";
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
        MapServer.send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map_response><map_image>"
            + "<map_content url=\"" + MapServer.baseUrl(ex) + "/omserver?img=" + id + "\"/><box srsName=\"SDO:" + srid
            + "\"><coordinates>" + box[0] + "," + box[1] + "," + box[2] + "," + box[3] + "</coordinates></box>"
            + "<WMTException version=\"1.0.0\" error_code=\"SUCCESS\"></WMTException></map_image></map_response>");
    }

    private static byte[] draw(List<Layer> layers, double[] box, int w, int h, String format, Element req) throws IOException
    {
        boolean transparent = "true".equalsIgnoreCase(req.getAttribute("transparent")) && !format.startsWith("JPEG");
        BufferedImage img = new BufferedImage(w, h, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (!"false".equalsIgnoreCase(req.getAttribute("antialiase")))
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (!transparent)
        {
            String bg = req.getAttribute("bgcolor");
            g.setColor(bg.matches("#[0-9A-Fa-f]{6}") ? new Color(Integer.parseInt(bg.substring(1), 16)) : Color.WHITE);
            g.fillRect(0, 0, w, h);
        }
        final double sx = w / (box[2] - box[0]), sy = h / (box[3] - box[1]);
        final double x0 = box[0], y1 = box[3];
        ShapeWriter sw = new ShapeWriter((Coordinate src, Point2D dest) -> dest.setLocation((src.x - x0) * sx, (y1 - src.y) * sy));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        for (Layer l : layers)
        {
            g.setStroke(new BasicStroke(l.width));
            Color stroke = l.stroke != null ? l.stroke : l.fill != null ? l.fill.darker() : new Color(0x33, 0x33, 0x99);
            for (int i = 0; i < l.geoms.size(); i++)
            {
                Geometry jts = l.geoms.get(i).toJTS();
                if (!Data.inBox(l.geoms.get(i), box))
                    continue;
                for (int k = 0; k < jts.getNumGeometries(); k++)
                {
                    Geometry part = jts.getGeometryN(k);
                    if (part instanceof Point)
                    {
                        double px = (part.getCoordinate().x - x0) * sx, py = (y1 - part.getCoordinate().y) * sy;
                        Shape s = new Ellipse2D.Double(px - 4, py - 4, 8, 8);
                        g.setColor(l.fill != null ? l.fill : new Color(0xcc, 0x33, 0x33));
                        g.fill(s);
                        g.setColor(stroke);
                        g.draw(s);
                        continue;
                    }
                    Shape s = sw.toShape(part);
                    if (part.getDimension() == 2)
                    {
                        Color f = l.fill != null ? l.fill : new Color(0x99, 0xbb, 0xee);
                        g.setColor(new Color(f.getRed(), f.getGreen(), f.getBlue(), 160));
                        g.fill(s);
                    }
                    g.setColor(stroke);
                    g.draw(s);
                }
                String label = l.labels.get(i);
                if (label != null)
                {
                    Coordinate p = jts.getInteriorPoint().getCoordinate();
                    if (p != null)
                    {
                        g.setColor(Color.BLACK);
                        g.drawString(label, (float) ((p.x - x0) * sx) + 5, (float) ((y1 - p.y) * sy) - 5);
                    }
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, format.startsWith("GIF") ? "gif" : format.startsWith("JPEG") ? "jpeg" : "png", bos);
        return bos.toByteArray();
    }
}
