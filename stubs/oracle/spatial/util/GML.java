// Stand-in for the outside geometry library's GML reader: GML 2 (and GML 3) geometry elements of
// a DOM tree to JGeometry (replacement, see README).
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateList;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns a GML DOM element into a JGeometry through JTS: parse dispatches on the element's local
 * name, with any prefix cut and case ignored, and gives null for a name it does not know.
 * Collections gather the parsed children of member and members elements, and polygons take the
 * first ring found in document order as the shell. Coordinates are gathered recursively and only x
 * and y are kept; the dimension comes from srsDimension or dimension, passes down to children and
 * starts at 2. The SRID is the trailing digit run of the nearest srsName, so "EPSG:4326" gives
 * 4326, and an srsName with no digits gives 0 without looking further up.
 */
public class GML {

    private static final GeometryFactory GF = new GeometryFactory();

    /** The geometry of a GML geometry element, or null when the element is none. */
    public static JGeometry fromNodeToGeometry(Node node) throws Exception {
        return fromNodeToGeometry(node, true);
    }

    /** As fromNodeToGeometry(node); with orient false the rings keep their direction in the GML. */
    public static JGeometry fromNodeToGeometry(Node node, boolean orient) throws Exception {
        if (node == null) return null;
        Geometry g = parse(node);
        if (g == null) return null;
        return JGeometry.fromJTS(g, srid(node), orient);
    }

    static String name(Node n) {
        String s = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        int i = s.indexOf(':');
        return i >= 0 ? s.substring(i + 1) : s;
    }

    static List<Node> children(Node n) {
        List<Node> r = new ArrayList<>();
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) r.add(nl.item(i));
        }
        return r;
    }

    static Node child(Node n, String name) {
        for (Node c : children(n)) if (name(c).equalsIgnoreCase(name)) return c;
        return null;
    }

    /** SRID from the srsName of the node or its nearest ancestor having one (last number in it). */
    static int srid(Node n) {
        for (Node p = n; p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) {
            String s = ((Element) p).getAttribute("srsName");
            if (s != null && !s.isEmpty()) {
                int e = s.length();
                while (e > 0 && !Character.isDigit(s.charAt(e - 1))) e--;
                int b = e;
                while (b > 0 && Character.isDigit(s.charAt(b - 1))) b--;
                if (b < e) return Integer.parseInt(s.substring(b, e));
                return 0;
            }
        }
        return 0;
    }

    static Geometry parse(Node n) {
        String nm = name(n);
        switch (nm.toLowerCase()) {
            case "point":
                return GF.createPoint(coords(n)[0]);
            case "linestring":
            case "curve":
            case "linestringsegment":
            case "linearring":
            case "ring":
            case "compositecurve":
                return GF.createLineString(coords(n));
            case "polygon":
            case "surface":
            case "polygonpatch":
                return polygon(n);
            case "box":
            case "envelope": {
                Coordinate[] c = coords(n);
                return GF.toGeometry(new org.locationtech.jts.geom.Envelope(c[0], c[c.length - 1]));
            }
            case "multipoint":
            case "multilinestring":
            case "multicurve":
            case "multipolygon":
            case "multisurface":
            case "multigeometry":
            case "compositesurface": {
                List<Geometry> parts = new ArrayList<>();
                members(n, parts);
                if (nm.equalsIgnoreCase("multipoint")) {
                    return GF.createMultiPoint(parts.toArray(new org.locationtech.jts.geom.Point[0]));
                }
                if (nm.toLowerCase().endsWith("linestring") || nm.equalsIgnoreCase("multicurve")) {
                    return GF.createMultiLineString(parts.toArray(new LineString[0]));
                }
                if (nm.toLowerCase().endsWith("polygon") || nm.toLowerCase().endsWith("surface")) {
                    List<Polygon> ps = new ArrayList<>();
                    for (Geometry g : parts) {
                        for (int i = 0; i < g.getNumGeometries(); i++) ps.add((Polygon) g.getGeometryN(i));
                    }
                    return GF.createMultiPolygon(ps.toArray(new Polygon[0]));
                }
                return GF.createGeometryCollection(parts.toArray(new Geometry[0]));
            }
            default:
                return null;
        }
    }

    /** Geometries under member elements (and member-array elements) of n. */
    private static void members(Node n, List<Geometry> parts) {
        for (Node c : children(n)) {
            String cn = name(c).toLowerCase();
            if (cn.endsWith("member") || cn.endsWith("members")) {
                for (Node g : children(c)) {
                    Geometry geom = parse(g);
                    if (geom != null) parts.add(geom);
                }
            }
        }
    }

    private static Polygon polygon(Node n) {
        LinearRing shell = null;
        List<LinearRing> holes = new ArrayList<>();
        collectRings(n, holes);
        if (!holes.isEmpty()) shell = holes.remove(0);
        return GF.createPolygon(shell, holes.toArray(new LinearRing[0]));
    }

    /** Rings in document order: the exterior first, then the interiors. */
    private static void collectRings(Node n, List<LinearRing> rings) {
        for (Node c : children(n)) {
            String cn = name(c).toLowerCase();
            if (cn.equals("linearring") || cn.equals("ring")) {
                CoordinateList cs = new CoordinateList(coords(c));
                cs.closeRing();
                rings.add(GF.createLinearRing(cs.toCoordinateArray()));
            } else {
                collectRings(c, rings);
            }
        }
    }

    /** All coordinates under n in document order (coordinates, coord, pos, posList, corners). */
    static Coordinate[] coords(Node n) {
        List<Coordinate> out = new ArrayList<>();
        collectCoords(n, out, 2);
        if (out.isEmpty()) throw new IllegalArgumentException("No coordinates in " + n.getNodeName());
        return out.toArray(new Coordinate[0]);
    }

    private static void collectCoords(Node n, List<Coordinate> out, int dim) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            String d = ((Element) n).getAttribute("srsDimension");
            if (d == null || d.isEmpty()) d = ((Element) n).getAttribute("dimension");
            if (d != null && !d.isEmpty()) dim = Integer.parseInt(d.trim());
        }
        for (Node c : children(n)) {
            String cn = name(c).toLowerCase();
            String text = c.getTextContent() == null ? "" : c.getTextContent().trim();
            if (cn.equals("coordinates")) {
                Element e = (Element) c;
                String cs = e.getAttribute("cs").isEmpty() ? "," : e.getAttribute("cs");
                String ts = e.getAttribute("ts").isEmpty() ? " " : e.getAttribute("ts");
                String dec = e.getAttribute("decimal").isEmpty() ? "." : e.getAttribute("decimal");
                for (String tuple : text.split(ts.equals(" ") ? "\\s+" : java.util.regex.Pattern.quote(ts))) {
                    tuple = tuple.trim();
                    if (tuple.isEmpty()) continue;
                    String[] v = tuple.split(java.util.regex.Pattern.quote(cs));
                    out.add(new Coordinate(num(v[0], dec), num(v[1], dec)));
                }
            } else if (cn.equals("coord")) {
                Node xn = child(c, "X"), yn = child(c, "Y");
                out.add(new Coordinate(Double.parseDouble(xn.getTextContent().trim()),
                    Double.parseDouble(yn.getTextContent().trim())));
            } else if (cn.equals("pos") || cn.equals("lowercorner") || cn.equals("uppercorner")) {
                String[] v = text.split("\\s+");
                out.add(new Coordinate(Double.parseDouble(v[0]), Double.parseDouble(v[1])));
            } else if (cn.equals("poslist")) {
                int pd = dim;
                String d = ((Element) c).getAttribute("srsDimension");
                if (d != null && !d.isEmpty()) pd = Integer.parseInt(d.trim());
                String[] v = text.split("\\s+");
                for (int i = 0; i + pd - 1 < v.length; i += pd) {
                    out.add(new Coordinate(Double.parseDouble(v[i]), Double.parseDouble(v[i + 1])));
                }
            } else {
                collectCoords(c, out, dim);
            }
        }
    }

    private static double num(String s, String dec) {
        return Double.parseDouble(dec.equals(".") ? s.trim() : s.trim().replace(dec, "."));
    }
}
