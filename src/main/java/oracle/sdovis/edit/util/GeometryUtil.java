package oracle.sdovis.edit.util;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import oracle.spatial.geometry.JGeometry;

/**
 * Plane geometry helpers on ordinate arrays and points used by the editing tools. Ordinate
 * arrays without a dimension argument are taken as 2D (x1,y1,x2,y2,...).
 */
public class GeometryUtil
{
    /**
     * Distance from p to the segment a-b. Returns {distance, location}, where location is 0 when
     * the nearest point is a, 1 when it is b and 2 when it lies inside the segment.
     */
    public static double[] distToLine(Point2D p, Point2D a, Point2D b)
    {
        return distToLine(p.getX(), p.getY(), a.getX(), a.getY(), b.getX(), b.getY());
    }

    public static double[] distToLine(double px, double py, double ax, double ay,
                                      double bx, double by)
    {
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = (len2 == 0.0) ? 0.0 : ((px - ax) * dx + (py - ay) * dy) / len2;
        if (t <= 0.0)
            return new double[] { Point2D.distance(px, py, ax, ay), 0 };
        if (t >= 1.0)
            return new double[] { Point2D.distance(px, py, bx, by), 1 };
        return new double[] { Point2D.distance(px, py, ax + t * dx, ay + t * dy), 2 };
    }

    /**
     * The foot of the perpendicular from p on the line through a and b, or null when a and b
     * coincide.
     */
    public static Point2D getIntersectionPoint(Point2D p, Point2D a, Point2D b)
    {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double len2 = dx * dx + dy * dy;
        if (len2 == 0.0)
            return null;
        double t = ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / len2;
        return new Point2D.Double(a.getX() + t * dx, a.getY() + t * dy);
    }

    /**
     * MBR {minx, miny, maxx, maxy} of the circular arc from (x1,y1) through (x2,y2) to (x3,y3),
     * or null when the three points are collinear.
     */
    public static double[] getArcMBR(double x1, double y1, double x2, double y2,
                                     double x3, double y3)
    {
        double[] c = JGeometry.computeArc(x1, y1, x2, y2, x3, y3);
        if (c == null)
            return null;
        double cx = c[0], cy = c[1], r = c[2];

        double[] mbr = { Math.min(x1, x3), Math.min(y1, y3), Math.max(x1, x3), Math.max(y1, y3) };
        double a1 = Math.atan2(y1 - cy, x1 - cx);
        double a2 = Math.atan2(y2 - cy, x2 - cx);
        double a3 = Math.atan2(y3 - cy, x3 - cx);
        // the arc runs counter-clockwise from a1 to a3 when a2 lies on that sweep
        boolean ccw = normalize(a2 - a1) < normalize(a3 - a1);
        double start = ccw ? a1 : a3;
        double sweep = ccw ? normalize(a3 - a1) : normalize(a1 - a3);
        for (int k = 0; k < 4; k++)
        {
            double ang = k * Math.PI / 2.0;
            if (normalize(ang - start) <= sweep)
            {
                double x = cx + r * Math.cos(ang);
                double y = cy + r * Math.sin(ang);
                mbr[0] = Math.min(mbr[0], x);
                mbr[1] = Math.min(mbr[1], y);
                mbr[2] = Math.max(mbr[2], x);
                mbr[3] = Math.max(mbr[3], y);
            }
        }
        return mbr;
    }

    private static double normalize(double a)
    {
        double twoPi = 2.0 * Math.PI;
        a = a % twoPi;
        return (a < 0) ? a + twoPi : a;
    }

    /** Signed area of a 2D ring: positive when counter-clockwise. */
    public static double getPolygonArea(double[] oords)
    {
        if (oords == null || oords.length < 6)
            return 0.0;
        int n = oords.length / 2;
        double area = 0.0;
        for (int i = 0; i < n; i++)
        {
            int j = (i + 1) % n;
            area += oords[2 * i] * oords[2 * j + 1] - oords[2 * j] * oords[2 * i + 1];
        }
        return area / 2.0;
    }

    public static boolean isClockwise(double[] oords)
    {
        return getPolygonArea(oords) < 0.0;
    }

    /** The vertices of an ordinate array in reverse order, dim ordinates per vertex. */
    public static double[] reverseCoordinates(double[] oords, int dim)
    {
        if (oords == null)
            return null;
        double[] rev = new double[oords.length];
        int n = oords.length / dim;
        for (int i = 0; i < n; i++)
            System.arraycopy(oords, i * dim, rev, (n - 1 - i) * dim, dim);
        return rev;
    }

    /** Even-odd test of a point against a ring. */
    public static boolean pointInPolygon(Point2D p, Point2D[] ring)
    {
        if (p == null || ring == null || ring.length < 3)
            return false;
        boolean inside = false;
        double x = p.getX(), y = p.getY();
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++)
        {
            double xi = ring[i].getX(), yi = ring[i].getY();
            double xj = ring[j].getX(), yj = ring[j].getY();
            if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi))
                inside = !inside;
        }
        return inside;
    }

    /**
     * Whether two line strings cross. With touchCounts, segments that only touch (shared end
     * point, one end on the other segment) count as intersecting too.
     */
    public static boolean lineStringsIntersect(Point2D[] line1, Point2D[] line2,
                                               boolean touchCounts)
    {
        if (line1 == null || line2 == null)
            return false;
        for (int i = 0; i < line1.length - 1; i++)
        {
            Point2D a = line1[i], b = line1[i + 1];
            for (int j = 0; j < line2.length - 1; j++)
            {
                Point2D c = line2[j], d = line2[j + 1];
                if (!Line2D.linesIntersect(a.getX(), a.getY(), b.getX(), b.getY(),
                                           c.getX(), c.getY(), d.getX(), d.getY()))
                    continue;
                if (touchCounts)
                    return true;
                // proper crossing: the end points of each lie strictly on both sides of the other
                if (Line2D.relativeCCW(a.getX(), a.getY(), b.getX(), b.getY(), c.getX(), c.getY()) *
                    Line2D.relativeCCW(a.getX(), a.getY(), b.getX(), b.getY(), d.getX(), d.getY()) < 0 &&
                    Line2D.relativeCCW(c.getX(), c.getY(), d.getX(), d.getY(), a.getX(), a.getY()) *
                    Line2D.relativeCCW(c.getX(), c.getY(), d.getX(), d.getY(), b.getX(), b.getY()) < 0)
                    return true;
            }
        }
        return false;
    }
}
