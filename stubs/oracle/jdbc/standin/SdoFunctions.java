// Part of the database stand-in server: the spatial SQL functions and operators of the outside database
// (SDO_GEOMETRY and its array constructors, SDO_FILTER, SDO_RELATE, SDO_WITHIN_DISTANCE, SDO_ANYINTERACT,
// EMPTY_CLOB/EMPTY_BLOB, the SDO_GEOM and SDO_UTIL functions the code calls, SDO_AGGR_UNION), registered in
// H2 as Java functions; the tests and operations run on JTS (replacement, see README).
package oracle.jdbc.standin;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Locale;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.Distance;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;
import org.locationtech.jts.operation.valid.IsValidOp;
import org.locationtech.jts.operation.valid.TopologyValidationError;

import oracle.spatial.geometry.JGeometry;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public final class SdoFunctions
{
    /** Metres per degree along a great circle of the WGS 84 sphere of equal area. */
    private static final double METRES_PER_DEGREE = 111195.08;

    private SdoFunctions()
    {
    }

    private static STRUCT struct(String type, Object... attributes) throws SQLException
    {
        return new STRUCT(StructDescriptor.createDescriptor(type, null), null, attributes);
    }

    private static ARRAY array(String type, Object elements) throws SQLException
    {
        return new ARRAY(ArrayDescriptor.createDescriptor(type, null), null, elements);
    }

    public static Object sdoGeometry(BigDecimal gtype, BigDecimal srid, Object point, Object elemInfo,
        Object ordinates) throws SQLException
    {
        return struct("MDSYS.SDO_GEOMETRY", gtype, srid, point, elemInfo, ordinates);
    }

    public static Object sdoPointType(BigDecimal x, BigDecimal y, BigDecimal z) throws SQLException
    {
        return struct("MDSYS.SDO_POINT_TYPE", x, y, z);
    }

    public static Object sdoElemInfoArray(BigDecimal... values) throws SQLException
    {
        return array("MDSYS.SDO_ELEM_INFO_ARRAY", values);
    }

    public static Object sdoOrdinateArray(BigDecimal... values) throws SQLException
    {
        return array("MDSYS.SDO_ORDINATE_ARRAY", values);
    }

    public static Object sdoDimElement(String name, BigDecimal lb, BigDecimal ub, BigDecimal tolerance)
        throws SQLException
    {
        return struct("MDSYS.SDO_DIM_ELEMENT", name, lb, ub, tolerance);
    }

    public static Object sdoDimArray(Object... elements) throws SQLException
    {
        return array("MDSYS.SDO_DIM_ARRAY", elements);
    }

    /** A LOB value of length 0 (an empty string would be NULL in the compatibility mode). */
    public static java.sql.Clob emptyClob()
    {
        return new oracle.sql.CLOB("", null);
    }

    public static java.sql.Blob emptyBlob()
    {
        return new oracle.sql.BLOB(new byte[0], null);
    }

    private static String bool(boolean b)
    {
        return b ? "TRUE" : "FALSE";
    }

    /** Primary filter: the bounding rectangles interact. */
    public static String sdoFilter(Object geometry, Object window)
    {
        Geometry a = toJts(geometry), b = toJts(window);
        return bool(a != null && b != null && a.getEnvelopeInternal().intersects(b.getEnvelopeInternal()));
    }

    /**
     * The params argument is ignored in this stub, so options the database honours in it, such as
     * a minimum or maximum resolution, change nothing and the answer is always the plain
     * bounding-rectangle test.
     */
    public static String sdoFilter(Object geometry, Object window, String params)
    {
        return sdoFilter(geometry, window);
    }

    public static String sdoAnyinteract(Object geometry, Object window)
    {
        return sdoRelate(geometry, window, "mask=ANYINTERACT");
    }

    /** params holds mask=M1+M2... ; the relation holds when any of the masks does. */
    public static String sdoRelate(Object geometry, Object window, String params)
    {
        Geometry a = toJts(geometry), b = toJts(window);
        if (a == null || b == null)
            return "FALSE";
        String masks = param(params, "mask");
        if (masks == null)
            masks = "ANYINTERACT";
        for (String mask : masks.toUpperCase(Locale.ROOT).split("\\+"))
            if (relate(a, b, mask.trim()))
                return "TRUE";
        return "FALSE";
    }

    private static boolean relate(Geometry a, Geometry b, String mask)
    {
        switch (mask)
        {
            case "ANYINTERACT":
                return a.intersects(b);
            case "DISJOINT":
                return a.disjoint(b);
            case "TOUCH":
                return a.touches(b);
            case "EQUAL":
                return a.equalsTopo(b);
            case "INSIDE":
                return a.relate(b, "TFF*FF***");
            case "CONTAINS":
                return b.relate(a, "TFF*FF***");
            case "COVEREDBY":
                return a.coveredBy(b) && !a.relate(b, "TFF*FF***") && !a.equalsTopo(b);
            case "COVERS":
                return b.coveredBy(a) && !b.relate(a, "TFF*FF***") && !a.equalsTopo(b);
            case "ON":
                return a.relate(b, "FTF*F****");
            case "OVERLAPBDYDISJOINT":
                return a.relate(b, "T*T*F*T**");
            case "OVERLAPBDYINTERSECT":
                return a.relate(b, "T*T*T*T**");
            default:
                throw new IllegalArgumentException("Invalid mask: " + mask);
        }
    }

    /** params holds distance=D and optionally unit=U (M, KM, MILE, FOOT...); geodetic data measures in metres. */
    public static String sdoWithinDistance(Object geometry, Object window, String params)
    {
        Geometry a = toJts(geometry), b = toJts(window);
        String d = param(params, "distance");
        if (a == null || b == null || d == null)
            return "FALSE";
        double distance = Double.parseDouble(d);
        String unit = param(params, "unit");
        if (unit != null)
        {
            switch (unit.toUpperCase(Locale.ROOT))
            {
                case "KM":
                case "KILOMETER":
                    distance *= 1000;
                    break;
                case "MILE":
                    distance *= 1609.344;
                    break;
                case "FOOT":
                    distance *= 0.3048;
                    break;
                default:
                    break;
            }
        }
        // Geodetic data is converted from metres to degrees here by one fixed factor and then
        // measured as planar distance in degrees, unlike the database's geodetic distance on the
        // ellipsoid. East-west distances away from the equator therefore come out differently,
        // because a degree of longitude shrinks toward the poles while the factor stays the same.
        if (isGeodetic(geometry))
            distance /= METRES_PER_DEGREE;
        return bool(a.isWithinDistance(b, distance));
    }

    // SDO_GEOM: set operations and buffer; an empty result is NULL.

    public static Object sdoUnion(Object g1, Object g2, double tolerance) throws SQLException
    {
        // In this stub the tolerance argument of all four set operations is ignored and JTS
        // overlays at full precision. The database applies the tolerance when it compares
        // coordinates, so results here can keep near-coincident vertices or slivers that the
        // tolerance would merge.
        return overlay(g1, g2, OverlayNG.UNION);
    }

    public static Object sdoDifference(Object g1, Object g2, double tolerance) throws SQLException
    {
        return overlay(g1, g2, OverlayNG.DIFFERENCE);
    }

    public static Object sdoIntersection(Object g1, Object g2, double tolerance) throws SQLException
    {
        return overlay(g1, g2, OverlayNG.INTERSECTION);
    }

    public static Object sdoXor(Object g1, Object g2, double tolerance) throws SQLException
    {
        return overlay(g1, g2, OverlayNG.SYMDIFFERENCE);
    }

    /** SDOAGGRTYPE(geometry, tolerance): the geometry, as the SDO_AGGR_ aggregates read it. */
    public static Object sdoAggrType(Object geometry, double tolerance)
    {
        // The tolerance is ignored and the geometry passes through unchanged in this stub, so
        // AggrUnion unions at full precision.
        return geometry;
    }

    /** Aggregate SDO_AGGR_UNION: the union of the SDOAGGRTYPE values of a group; NULL for none. */
    public static final class AggrUnion implements org.h2.api.AggregateFunction
    {
        private Object union;

        public int getType(int[] inputTypes)
        {
            return java.sql.Types.JAVA_OBJECT;
        }

        public void add(Object value) throws SQLException
        {
            if (value instanceof byte[]) // aggregates get JAVA_OBJECT values serialized
                value = org.h2.util.JdbcUtils.deserialize((byte[]) value, null);
            if (value != null)
                union = union == null ? value : sdoUnion(union, value, 0);
        }

        public Object getResult()
        {
            return union;
        }
    }

    private static Object overlay(Object g1, Object g2, int op) throws SQLException
    {
        Geometry a = toJts(g1), b = toJts(g2);
        return a == null || b == null ? null : fromJts(OverlayNGRobust.overlay(a, b, op), g1);
    }

    /** distance in the data's unit, metres for geodetic data. */
    public static Object sdoBuffer(Object geometry, double distance, double tolerance) throws SQLException
    {
        Geometry g = toJts(geometry);
        if (g == null)
            return null;
        // The tolerance is ignored here, and a geodetic distance becomes degrees by the same fixed
        // factor as in sdoWithinDistance. The buffer is therefore built in plain degrees, not as a
        // true distance on the ellipsoid.
        return fromJts(g.buffer(isGeodetic(geometry) ? distance / METRES_PER_DEGREE : distance), geometry);
    }

    private static Object fromJts(Geometry g, Object like) throws SQLException
    {
        if (g == null || g.isEmpty())
            return null;
        Object srid = ((STRUCT) like).getAttributes()[1];
        return JGeometry.store(JGeometry.fromJTS(g, srid == null ? 0 : ((Number) srid).intValue()), null);
    }

    private static double tolerance(Object geometry, double tolerance)
    {
        return isGeodetic(geometry) ? tolerance / METRES_PER_DEGREE : tolerance;
    }

    /**
     * 'TRUE', or the first error as "code message [Element <e>] [Ring <r>]..." (rings, coordinates and
     * edges are numbered from 1 within their element and ring).
     */
    public static String validateGeometryWithContext(Object geometry, double tolerance) throws SQLException
    {
        return geometry instanceof STRUCT ? validate((STRUCT) geometry, tolerance(geometry, tolerance)) : null;
    }

    private static String validate(STRUCT geometry, double tol) throws SQLException
    {
        Object[] a = geometry.getAttributes();
        if (a[3] == null || a[4] == null)
            return "TRUE";
        int[] info = ((ARRAY) a[3]).getIntArray();
        double[] ord = ((ARRAY) a[4]).getDoubleArray();
        int gtype = a[0] == null ? 0 : ((Number) a[0]).intValue();
        int dim = gtype / 1000 > 1 ? gtype / 1000 : 2;
        int element = 0, ring = 0;
        for (int t = 0; t + 2 < info.length; t += 3)
        {
            int etype = info[t + 1], interp = info[t + 2];
            if (etype == 2003 || etype == 2005)
                ring++;
            else
            {
                element++;
                ring = 1;
            }
            if (etype == 4 || etype == 1005 || etype == 2005)
                t += 3 * interp;
            if (interp != 1 || (etype != 2 && etype != 1003 && etype != 2003))
                continue;
            Coordinate[] c = coords(ord, info[t] - 1, t + 3 < info.length ? info[t + 3] - 1 : ord.length, dim);
            boolean polygon = etype != 2;
            String at = " [Element <" + element + ">]" + (polygon ? " [Ring <" + ring + ">]" : "");
            if (polygon && c.length < 4)
                return "13343 A polygon geometry has fewer than four coordinates" + at;
            if (!polygon && c.length < 2)
                return "13341 A line geometry has fewer than two coordinates" + at;
            for (int i = 1; i < c.length; i++)
                if (c[i].distance(c[i - 1]) <= tol)
                {
                    int k = polygon && i == c.length - 1 ? i : i + 1;
                    return "13356 Adjacent points in a geometry are redundant [Element <" + element + ">] [Coordinate <"
                        + k + ">]" + (polygon ? "[Ring <" + ring + ">]" : "");
                }
            if (!polygon)
                continue;
            if (!c[0].equals2D(c[c.length - 1]))
                return "13348 Polygon boundary is not closed" + at;
            int n = c.length - 1;
            for (int i = 0; i < n; i++)
                for (int j = i + 2; j < n; j++)
                    if (!(i == 0 && j == n - 1) && Distance.segmentToSegment(c[i], c[i + 1], c[j], c[j + 1]) <= tol)
                        return "13349 Polygon boundary crosses itself" + at + "[Edge <" + (i + 1) + ">][Edge <" + (j + 1) + ">]";
            if (Orientation.isCCW(c) != (etype == 1003))
                return "13367 Wrong orientation for interior/exterior rings" + at;
        }
        TopologyValidationError err = new IsValidOp(toJts(geometry)).getValidationError();
        if (err == null)
            return "TRUE";
        boolean rings = err.getErrorType() == TopologyValidationError.HOLE_OUTSIDE_SHELL
            || err.getErrorType() == TopologyValidationError.NESTED_HOLES
            || err.getErrorType() == TopologyValidationError.NESTED_SHELLS;
        return (rings ? "13366 Invalid combination of interior exterior rings: " : "13351 Rings of the polygon interact: ")
            + err.getMessage() + " at " + err.getCoordinate().x + " " + err.getCoordinate().y;
    }

    // SDO_UTIL

    /** The geometry without vertices that lie within tolerance of the vertex kept before them. */
    public static Object removeDuplicateVertices(Object geometry, double tolerance) throws SQLException
    {
        return geometry instanceof STRUCT ? dedupe((STRUCT) geometry, tolerance(geometry, tolerance)) : null;
    }

    private static STRUCT dedupe(STRUCT geometry, double tol) throws SQLException
    {
        Object[] a = geometry.getAttributes().clone();
        if (a[3] == null || a[4] == null)
            return geometry;
        int[] info = ((ARRAY) a[3]).getIntArray();
        double[] ord = ((ARRAY) a[4]).getDoubleArray();
        int gtype = a[0] == null ? 0 : ((Number) a[0]).intValue();
        int dim = gtype / 1000 > 1 ? gtype / 1000 : 2;
        BigDecimal[] outInfo = new BigDecimal[info.length];
        double[] out = new double[ord.length];
        int n = 0;
        for (int t = 0; t + 2 < info.length; t += 3)
        {
            int etype = info[t + 1], from = info[t] - 1, to = t + 3 < info.length ? info[t + 3] - 1 : ord.length;
            boolean linear = info[t + 2] == 1 && (etype == 2 || etype == 1003 || etype == 2003);
            int start = n;
            for (int i = from; i < to; i += dim)
            {
                boolean dup = linear && n > start
                    && Math.hypot(ord[i] - out[n - dim], ord[i + 1] - out[n - dim + 1]) <= tol;
                // a ring keeps its closing vertex: it replaces the vertex kept before it
                if (dup && etype != 2 && i + dim >= to && n - dim > start)
                    n -= dim;
                else if (dup)
                    continue;
                System.arraycopy(ord, i, out, n, dim);
                n += dim;
            }
            outInfo[t] = new BigDecimal(start + 1);
            outInfo[t + 1] = new BigDecimal(etype);
            outInfo[t + 2] = new BigDecimal(info[t + 2]);
        }
        BigDecimal[] outOrd = new BigDecimal[n];
        for (int i = 0; i < n; i++)
            outOrd[i] = BigDecimal.valueOf(out[i]);
        a[3] = sdoElemInfoArray(outInfo);
        a[4] = sdoOrdinateArray(outOrd);
        return struct("MDSYS.SDO_GEOMETRY", a);
    }

    /** Removes duplicate vertices; a geometry still invalid after that is repaired by JTS (rings reoriented). */
    public static Object rectifyGeometry(Object geometry, double tolerance) throws SQLException
    {
        if (!(geometry instanceof STRUCT))
            return null;
        double tol = tolerance(geometry, tolerance);
        STRUCT g = dedupe((STRUCT) geometry, tol);
        return "TRUE".equals(validate(g, tol)) ? g : fromJts(GeometryFixer.fix(toJts(g)), geometry);
    }

    private static boolean isGeodetic(Object geometry)
    {
        Object srid = ((STRUCT) geometry).getAttributes()[1];
        int s = srid == null ? 0 : ((Number) srid).intValue();
        // Only these four SRIDs count as geodetic in this stub. The database treats the SRID of
        // any geographic coordinate system as geodetic, so other geographic data is measured here
        // in plain degrees.
        return s == 8307 || s == 4326 || s == 8265 || s == 4269;
    }

    /** Value of name=value in a parameter string such as 'distance = 10 unit=meter'. */
    private static String param(String params, String name)
    {
        if (params == null)
            return null;
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("(?i)\\b" + name + "\\s*=\\s*([^\\s,]+)").matcher(params);
        return m.find() ? m.group(1) : null;
    }

    /** The JTS form of an SDO_GEOMETRY STRUCT, by the geometry library. */
    private static Geometry toJts(Object value)
    {
        try
        {
            return value instanceof STRUCT ? JGeometry.load((STRUCT) value).toJTS() : null;
        }
        catch (SQLException | RuntimeException e)
        {
            return null;
        }
    }

    private static Coordinate[] coords(double[] ord, int from, int to, int dim)
    {
        Coordinate[] c = new Coordinate[Math.max(0, (to - from) / dim)];
        for (int i = 0; i < c.length; i++)
            c[i] = new Coordinate(ord[from + i * dim], ord[from + i * dim + 1]);
        return c;
    }
}
