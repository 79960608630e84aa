// Stand-in for the outside geometry library's topology CompGeom: plane computational geometry on
// Point2DD coordinate strings (replacement, see README).
package oracle.spatial.topo;

import java.util.ArrayList;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.spatial.util.RTree;

public class CompGeom {

    private CompGeom() {
    }

    private static double cross(Point2DD o, Point2DD a, Point2DD b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    private static boolean same(Point2DD a, Point2DD b) {
        return a.x == b.x && a.y == b.y;
    }

    /** Sets mbr[0] to the lower left and mbr[1] to the upper right of the coordinates. */
    public static void computeMBR(Point2DD[] coords, Point2DD[] mbr) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (Point2DD p : coords) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        if (mbr[0] == null) mbr[0] = new Point2DD();
        if (mbr[1] == null) mbr[1] = new Point2DD();
        mbr[0].x = minX;
        mbr[0].y = minY;
        mbr[1].x = maxX;
        mbr[1].y = maxY;
    }

    /** Grows mbr (the second argument) to cover other; an mbr without corners yet starts as other. */
    public static void augmentMBR(Point2DD[] other, Point2DD[] mbr) {
        if (other == null) return;
        if (mbr[0] == null || mbr[1] == null) {
            mbr[0] = new Point2DD(other[0]);
            mbr[1] = new Point2DD(other[1]);
            return;
        }
        mbr[0].x = Math.min(mbr[0].x, other[0].x);
        mbr[0].y = Math.min(mbr[0].y, other[0].y);
        mbr[1].x = Math.max(mbr[1].x, other[1].x);
        mbr[1].y = Math.max(mbr[1].y, other[1].y);
    }

    public static boolean pointInMBR(Point2DD p, Point2DD[] mbr) {
        if (mbr == null) return false;
        return p.x >= mbr[0].x && p.x <= mbr[1].x && p.y >= mbr[0].y && p.y <= mbr[1].y;
    }

    /** Signed area of the coordinate string closed back to its start (positive counterclockwise). */
    public static double subtendedArea(Point2DD[] coords) {
        double a = 0;
        for (int i = 0; i + 1 < coords.length; i++) {
            a += coords[i].x * coords[i + 1].y - coords[i + 1].x * coords[i].y;
        }
        return a / 2;
    }

    public static boolean isClockwise(Point2DD[] coords) {
        Point2DD[] c = coords;
        if (c.length > 0 && !same(c[0], c[c.length - 1])) {
            c = java.util.Arrays.copyOf(coords, coords.length + 1);
            c[c.length - 1] = coords[0];
        }
        return subtendedArea(c) < 0;
    }

    /** True when p lies on the segment a-b strictly between its end points (callers test those apart). */
    public static boolean onLine(Point2DD p, Point2DD a, Point2DD b) {
        return !same(p, a) && !same(p, b) && onSegment(p, a, b);
    }

    /** True when p lies on the segment a-b (end points included). */
    private static boolean onSegment(Point2DD p, Point2DD a, Point2DD b) {
        if (cross(a, b, p) != 0) {
            // allow for rounding relative to the segment length
            double len = Math.hypot(b.x - a.x, b.y - a.y);
            if (len == 0 || Math.abs(cross(a, b, p)) / len > 1e-12 * Math.max(1, Math.max(Math.abs(p.x), Math.abs(p.y)))) {
                return false;
            }
        }
        return p.x >= Math.min(a.x, b.x) && p.x <= Math.max(a.x, b.x)
            && p.y >= Math.min(a.y, b.y) && p.y <= Math.max(a.y, b.y);
    }

    /** Distance from p to the segment a-b. */
    public static double distToLine(Point2DD p, Point2DD a, Point2DD b) {
        return GeometryUtil.distToLine(p, a, b)[0];
    }

    /**
     * True when a-b and c-d are parallel; with sameDirection they must also point the same way.
     */
    public static boolean areSegmentsParallel(Point2DD a, Point2DD b, Point2DD c, Point2DD d, boolean sameDirection) {
        double ux = b.x - a.x, uy = b.y - a.y, vx = d.x - c.x, vy = d.y - c.y;
        double cr = ux * vy - uy * vx;
        double scale = Math.hypot(ux, uy) * Math.hypot(vx, vy);
        if (scale == 0 || Math.abs(cr) > 1e-12 * scale) return false;
        return !sameDirection || ux * vx + uy * vy > 0;
    }

    /**
     * True when the segments a-b and c-d cross at a point inside both; p receives it. Touches (an
     * end point on the other segment) do not count: callers test those apart.
     */
    public static boolean lineLineIntersect(Point2DD a, Point2DD b, Point2DD c, Point2DD d, Point2DD p) {
        double d1 = cross(c, d, a), d2 = cross(c, d, b), d3 = cross(a, b, c), d4 = cross(a, b, d);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            double t = d1 / (d1 - d2);
            if (p != null) {
                p.x = a.x + t * (b.x - a.x);
                p.y = a.y + t * (b.y - a.y);
            }
            return true;
        }
        return false;
    }

    /**
     * True when the segments a-b and c-d cross or touch; p receives the meeting point (for
     * overlapping segments, an end point inside the overlap).
     */
    private static boolean meet(Point2DD a, Point2DD b, Point2DD c, Point2DD d, Point2DD p) {
        if (lineLineIntersect(a, b, c, d, p)) return true;
        Point2DD hit = null;
        if (onSegment(a, c, d)) hit = a;
        else if (onSegment(b, c, d)) hit = b;
        else if (onSegment(c, a, b)) hit = c;
        else if (onSegment(d, a, b)) hit = d;
        if (hit == null) return false;
        if (p != null) {
            p.x = hit.x;
            p.y = hit.y;
        }
        return true;
    }

    /** True when the segments overlap along a stretch of positive length. */
    private static boolean overlap(Point2DD a, Point2DD b, Point2DD c, Point2DD d) {
        if (cross(a, b, c) != 0 || cross(a, b, d) != 0) return false;
        boolean useX = Math.abs(b.x - a.x) >= Math.abs(b.y - a.y);
        double a0 = useX ? a.x : a.y, a1 = useX ? b.x : b.y, c0 = useX ? c.x : c.y, c1 = useX ? d.x : d.y;
        double lo = Math.max(Math.min(a0, a1), Math.min(c0, c1));
        double hi = Math.min(Math.max(a0, a1), Math.max(c0, c1));
        return hi > lo;
    }

    /**
     * Incremental point in polygon: flips inside for each crossing of a ray from p to +x by the
     * segments of coords, so calls over the pieces of one ring give the parity for the ring.
     */
    public static boolean incPointInPolygon(Point2DD p, Point2DD[] coords, boolean inside) {
        for (int i = 0; i + 1 < coords.length; i++) {
            Point2DD a = coords[i], b = coords[i + 1];
            if ((a.y > p.y) != (b.y > p.y)) {
                double xi = a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y);
                if (p.x < xi) inside = !inside;
            }
        }
        return inside;
    }

    /**
     * True when the direction from the apex sector[1] to p lies strictly inside the sector swept
     * clockwise from the direction to sector[0] to the direction to sector[2].
     */
    public static boolean inSector(Point2DD p, Point2DD[] sector) {
        Point2DD o = sector[1];
        double a0 = Math.atan2(sector[0].y - o.y, sector[0].x - o.x);
        double a2 = Math.atan2(sector[2].y - o.y, sector[2].x - o.x);
        double ap = Math.atan2(p.y - o.y, p.x - o.x);
        double toP = norm(a0 - ap), toEnd = norm(a0 - a2);
        if (toEnd == 0) toEnd = 2 * Math.PI;
        return toP > 0 && toP < toEnd;
    }

    private static double norm(double a) {
        double t = a % (2 * Math.PI);
        return t < 0 ? t + 2 * Math.PI : t;
    }

    /**
     * True when the coordinate string crosses or touches itself other than between neighbouring
     * segments (and, when closed, at the shared first and last point).
     */
    public static boolean lineStringSelfIntersects(Point2DD[] coords, boolean closed) {
        return lineStringSelfIntersects(coords, closed, null);
    }

    /** As above; segTree (entries: segment indexes) narrows the pairs tested. */
    public static boolean lineStringSelfIntersects(Point2DD[] coords, boolean closed, RTree segTree) {
        int n = coords.length - 1;
        ArrayList<Object> found = new ArrayList<>();
        double[][] box = new double[2][2];
        Point2DD p = new Point2DD();
        for (int i = 0; i < n; i++) {
            Point2DD a = coords[i], b = coords[i + 1];
            int[] cands = candidates(segTree, a, b, i + 1, n, found, box);
            for (int j : cands) {
                Point2DD c = coords[j], d = coords[j + 1];
                boolean adjacent = j == i + 1 || (closed && i == 0 && j == n - 1);
                if (adjacent) {
                    if (overlap(a, b, c, d)) return true;
                    // the shared vertex is allowed; any other meeting is not
                    if (j == i + 1) {
                        if (onLine(a, c, d) && !same(a, c) && !same(a, b)) return true;
                        if (onLine(d, a, b) && !same(d, b) && !same(d, c)) return true;
                    } else {
                        if (onLine(b, c, d) && !same(b, d) && !same(b, a)) return true;
                        if (onLine(c, a, b) && !same(c, a) && !same(c, d)) return true;
                    }
                    continue;
                }
                if (meet(a, b, c, d, p)) return true;
            }
        }
        return false;
    }

    /** Segment indexes j in [from, n) whose segment box may meet a-b. */
    private static int[] candidates(RTree segTree, Point2DD a, Point2DD b, int from, int n,
                                    ArrayList<Object> found, double[][] box) {
        if (segTree == null) {
            int[] r = new int[Math.max(0, n - from)];
            for (int k = 0; k < r.length; k++) r[k] = from + k;
            return r;
        }
        box[0][0] = Math.min(a.x, b.x);
        box[0][1] = Math.max(a.x, b.x);
        box[1][0] = Math.min(a.y, b.y);
        box[1][1] = Math.max(a.y, b.y);
        found.clear();
        segTree.search(box, found);
        int[] r = new int[found.size()];
        int m = 0;
        for (Object o : found) {
            int j = ((Integer) o).intValue();
            if (j >= from && j < n) r[m++] = j;
        }
        int[] out = java.util.Arrays.copyOf(r, m);
        java.util.Arrays.sort(out);
        return out;
    }

    /**
     * True when the two coordinate strings meet; with endsMayTouch a meeting at a point that is an
     * end point of both strings does not count.
     */
    public static boolean lineStringsIntersect(Point2DD[] s1, Point2DD[] s2, boolean endsMayTouch) {
        return lineStringsIntersect(s1, s2, endsMayTouch, null);
    }

    /** As above; segTree indexes the segments of s1 (entries: segment indexes). */
    public static boolean lineStringsIntersect(Point2DD[] s1, Point2DD[] s2, boolean endsMayTouch, RTree segTree) {
        Point2DD p = new Point2DD();
        ArrayList<Object> found = new ArrayList<>();
        double[][] box = new double[2][2];
        int n1 = s1.length - 1;
        for (int j = 0; j + 1 < s2.length; j++) {
            Point2DD c = s2[j], d = s2[j + 1];
            int[] cands = candidates(segTree, c, d, 0, n1, found, box);
            for (int i : cands) {
                Point2DD a = s1[i], b = s1[i + 1];
                if (!meet(a, b, c, d, p)) continue;
                if (overlap(a, b, c, d)) return true;
                if (endsMayTouch && isEnd(p, s1) && isEnd(p, s2)) continue;
                return true;
            }
        }
        return false;
    }

    private static boolean isEnd(Point2DD p, Point2DD[] s) {
        return same(p, s[0]) || same(p, s[s.length - 1]);
    }
}
