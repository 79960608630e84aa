/*
 * JsonToSDOGeometry takes a dimension from the first position it finds, then walks the geometry
 * with add. add appends element-info triples and ordinates to two shared lists and returns the
 * gtype digit, which is combined with dim*1000. Collection members recurse into the same lists, so
 * offsets keep counting across members. Points are built with createPoint and get no element info.
 */
package oracle.sdovis.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sdovis.JSDOGeometry;

/**
 * Converts GeoJSON geometry objects (as parsed into maps and lists) to SDO geometries. Polygon
 * rings are oriented as SDO wants them: exterior rings counter-clockwise, holes clockwise.
 */
public class GeoJson2GeometryUtils
{
    /**
     * The geometry of a GeoJSON geometry object in the given SRID; null when it is not a
     * supported geometry or has no coordinates.
     */
    public static JSDOGeometry JsonToSDOGeometry(Map<String, Object> geom, int srid)
    {
        if (geom == null)
            return null;
        String type = (String) geom.get("type");
        if (type == null)
            return null;
        int dim = dimension(geom);
        ArrayList<Integer> elemInfo = new ArrayList<Integer>();
        ArrayList<Double> ords = new ArrayList<Double>();
        // Example: a 2D LineString returns 2, giving SDO_GTYPE 2002; a 3D Polygon gives 3003.
        int gtype = add(geom, dim, elemInfo, ords);
        if (gtype <= 0 || ords.isEmpty())
            return null;
        double[] o = new double[ords.size()];
        for (int i = 0; i < o.length; i++)
            o[i] = ords.get(i);
        if (gtype == 1)
            return JSDOGeometry.createPoint(o, dim, srid);
        int[] ei = new int[elemInfo.size()];
        for (int i = 0; i < ei.length; i++)
            ei[i] = elemInfo.get(i);
        return new JSDOGeometry(dim * 1000 + gtype, srid, ei, o);
    }

    /** Adds the elements of a geometry object; returns its SDO type (1..7), or 0. */
    private static int add(Map<String, Object> geom, int dim, List<Integer> elemInfo,
                           List<Double> ords)
    {
        String type = (String) geom.get("type");
        Object coords = geom.get("coordinates");
        if ("GeometryCollection".equals(type))
        {
            List geoms = (List) geom.get("geometries");
            if (geoms == null)
                return 0;
            for (Object g : geoms)
                add((Map<String, Object>) g, dim, elemInfo, ords);
            // A collection reports 4 even when its members added nothing; the ords.isEmpty check
            // in the caller then returns null.
            return 4;
        }
        if (coords == null)
            return 0;
        if ("Point".equals(type))
        {
            addElement(1, 1, dim, elemInfo, ords);
            addPosition((List) coords, dim, ords);
            return 1;
        }
        if ("MultiPoint".equals(type))
        {
            List pts = (List) coords;
            // A single element whose interpretation is the point count: three points give {1, 1,
            // 3} when first.
            addElement(1, pts.size(), dim, elemInfo, ords);
            for (Object p : pts)
                addPosition((List) p, dim, ords);
            return 5;
        }
        if ("LineString".equals(type))
        {
            addLine((List) coords, dim, elemInfo, ords);
            return 2;
        }
        if ("MultiLineString".equals(type))
        {
            for (Object l : (List) coords)
                addLine((List) l, dim, elemInfo, ords);
            return 6;
        }
        if ("Polygon".equals(type))
        {
            addPolygon((List) coords, dim, elemInfo, ords);
            return 3;
        }
        if ("MultiPolygon".equals(type))
        {
            for (Object p : (List) coords)
                addPolygon((List) p, dim, elemInfo, ords);
            return 7;
        }
        return 0;
    }

    private static void addElement(int etype, int interpretation, int dim, List<Integer> elemInfo,
                                   List<Double> ords)
    {
        // Offsets are 1-based into the ordinates, so each is taken before the element's ordinates
        // are appended; after a 5-vertex 2D ring the next ring starts at 11.
        elemInfo.add(ords.size() + 1);
        elemInfo.add(etype);
        elemInfo.add(interpretation);
    }

    private static void addLine(List line, int dim, List<Integer> elemInfo, List<Double> ords)
    {
        addElement(2, 1, dim, elemInfo, ords);
        for (Object p : line)
            addPosition((List) p, dim, ords);
    }

    private static void addPolygon(List rings, int dim, List<Integer> elemInfo, List<Double> ords)
    {
        for (int r = 0; r < rings.size(); r++)
        {
            List ring = (List) rings.get(r);
            boolean exterior = (r == 0);
            addElement(exterior ? 1003 : 2003, 1, dim, elemInfo, ords);
            // exterior rings go counter-clockwise (positive area), holes clockwise
            boolean reverse = (signedArea(ring) > 0) != exterior;
            // reverse is set when orientation disagrees with role, so a clockwise exterior or
            // counter-clockwise hole is read backwards; a zero-area ring counts as clockwise.
            int n = ring.size();
            for (int i = 0; i < n; i++)
                addPosition((List) ring.get(reverse ? n - 1 - i : i), dim, ords);
        }
    }

    private static double signedArea(List ring)
    {
        double a = 0;
        int n = ring.size();
        for (int i = 0; i < n; i++)
        {
            List p = (List) ring.get(i);
            List q = (List) ring.get((i + 1) % n);
            // Shoelace sum on x and y, wrapping from the last position to the first; the square
            // (0,0),(1,0),(1,1),(0,1) gives +1.
            a += num(p, 0) * num(q, 1) - num(q, 0) * num(p, 1);
        }
        return a / 2;
    }

    private static void addPosition(List pos, int dim, List<Double> ords)
    {
        // Each position yields exactly dim ordinates: a missing z becomes NaN and values beyond
        // dim are dropped.
        for (int d = 0; d < dim; d++)
            ords.add(d < pos.size() ? num(pos, d) : Double.NaN);
    }

    private static double num(List pos, int i)
    {
        // A non-numeric value throws ClassCastException, which is not caught in this class.
        return ((Number) pos.get(i)).doubleValue();
    }

    /** 3 when the first position of the geometry has a z value, else 2. */
    private static int dimension(Object o)
    {
        while (o instanceof Map)
        {
            Map m = (Map) o;
            if (m.get("coordinates") != null)
                o = m.get("coordinates");
            else if (m.get("geometries") instanceof List && !((List) m.get("geometries")).isEmpty())
                o = ((List) m.get("geometries")).get(0);
            else
                return 2;
        }
        // Descends first elements to the innermost position, so [[[1,2,3]]] gives 3; only that one
        // position decides.
        while (o instanceof List && !((List) o).isEmpty() && ((List) o).get(0) instanceof List)
            o = ((List) o).get(0);
        return (o instanceof List && ((List) o).size() >= 3) ? 3 : 2;
    }
}
