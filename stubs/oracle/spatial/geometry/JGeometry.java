// Stand-in for the outside geometry library's JGeometry: the SDO geometry model (gtype, srid, point,
// elem info triplets, ordinates), Java2D shapes, MBR, elements, arcs, affine transforms, load/store
// through oracle.sql.STRUCT; geometry operations are handed on to JTS (replacement, see README).
package oracle.spatial.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateList;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;
import org.locationtech.jts.simplify.VWSimplifier;

public class JGeometry implements Cloneable, java.io.Serializable {

    public static final int GTYPE_POINT = 1;
    public static final int GTYPE_CURVE = 2;
    public static final int GTYPE_POLYGON = 3;
    public static final int GTYPE_COLLECTION = 4;
    public static final int GTYPE_MULTIPOINT = 5;
    public static final int GTYPE_MULTICURVE = 6;
    public static final int GTYPE_MULTIPOLYGON = 7;

    /** Points per full circle when arcs and circles are turned into line segments. */
    private static final int CIRCLE_POINTS = 64;

    protected int gtype;      // type digit: 0..7
    protected int dim;        // number of dimensions
    protected int linfo;      // measure dimension position (0 = none)
    protected int srid;
    protected double x = Double.NaN, y = Double.NaN, z = Double.NaN;
    protected int[] elemInfo;
    protected double[] ordinates;

    // ------------------------------------------------------------------ constructors

    public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
        setGtype(gtype);
        this.srid = srid;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    public JGeometry(int gtype, int srid, double x, double y, double z, int[] elemInfo, double[] ordinates) {
        this(gtype, srid, elemInfo, ordinates);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A 2D point held in the point slot. */
    public JGeometry(double x, double y, int srid) {
        this(2001, srid, null, null);
        this.x = x;
        this.y = y;
    }

    /** A 3D point held in the point slot. */
    public JGeometry(double x, double y, double z, int srid) {
        this(3001, srid, null, null);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** An optimized rectangle polygon. */
    public JGeometry(double minX, double minY, double maxX, double maxY, int srid) {
        this(2003, srid, new int[] {1, 1003, 3}, new double[] {minX, minY, maxX, maxY});
    }

    private void setGtype(int fullType) {
        gtype = fullType % 100;
        int d = fullType / 1000;
        dim = d > 0 ? d : 2;
        linfo = (fullType / 100) % 10;
    }

    // ------------------------------------------------------------------ factories

    public static JGeometry createPoint(double[] coords, int dim, int srid) {
        if (dim == 2 || dim == 3) {
            JGeometry g = new JGeometry(dim * 1000 + 1, srid, null, null);
            g.x = coords[0];
            g.y = coords[1];
            if (dim == 3) g.z = coords[2];
            return g;
        }
        return new JGeometry(dim * 1000 + 1, srid, new int[] {1, 1, 1}, Arrays.copyOf(coords, dim));
    }

    public static JGeometry createLinearLineString(double[] coords, int dim, int srid) {
        return new JGeometry(dim * 1000 + 2, srid, new int[] {1, 2, 1}, coords);
    }

    public static JGeometry createLinearPolygon(double[] coords, int dim, int srid) {
        return new JGeometry(dim * 1000 + 3, srid, new int[] {1, 1003, 1}, closeRing(coords, dim));
    }

    /** First ring is the exterior, the others are holes. */
    public static JGeometry createLinearPolygon(Object[] coords, int dim, int srid) {
        int[] ei = new int[coords.length * 3];
        int len = 0;
        double[][] rings = new double[coords.length][];
        for (int i = 0; i < coords.length; i++) {
            rings[i] = closeRing((double[]) coords[i], dim);
            ei[3 * i] = len + 1;
            ei[3 * i + 1] = i == 0 ? 1003 : 2003;
            ei[3 * i + 2] = 1;
            len += rings[i].length;
        }
        double[] ords = new double[len];
        int p = 0;
        for (double[] r : rings) {
            System.arraycopy(r, 0, ords, p, r.length);
            p += r.length;
        }
        return new JGeometry(dim * 1000 + 3, srid, ei, ords);
    }

    private static double[] closeRing(double[] c, int dim) {
        int n = c.length;
        if (n < 2 * dim) return c;
        for (int k = 0; k < dim; k++) {
            if (c[k] != c[n - dim + k]) {
                double[] r = Arrays.copyOf(c, n + dim);
                System.arraycopy(c, 0, r, n, dim);
                return r;
            }
        }
        return c;
    }

    /** A circle polygon given by its center and radius. */
    public static JGeometry createCircle(double x, double y, double radius, int srid) {
        return new JGeometry(2003, srid, new int[] {1, 1003, 4},
            new double[] {x - radius, y, x, y + radius, x + radius, y});
    }

    // ------------------------------------------------------------------ accessors

    public int getType() {
        return gtype;
    }

    public void setType(int type) {
        gtype = type % 100;
    }

    public int getDimensions() {
        return dim;
    }

    public int getLRMDimension() {
        return linfo;
    }

    public void setLRMDimension(int lrmDim) {
        linfo = lrmDim;
    }

    public boolean isLRSGeometry() {
        return linfo > 0;
    }

    public int getSRID() {
        return srid;
    }

    public void setSRID(int srid) {
        this.srid = srid;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    public double[] getOrdinatesArray() {
        return ordinates;
    }

    /** The full SDO gtype (DLTT). */
    public int getGType() {
        return dim * 1000 + linfo * 100 + gtype;
    }

    private boolean hasPointSlot() {
        return !Double.isNaN(x) && !Double.isNaN(y);
    }

    /** The point slot, or for a single point held in the ordinates its coordinates. */
    public double[] getPoint() {
        if (hasPointSlot()) {
            return dim >= 3 ? new double[] {x, y, z} : new double[] {x, y};
        }
        if (gtype == GTYPE_POINT && ordinates != null && ordinates.length >= dim) {
            return Arrays.copyOf(ordinates, dim);
        }
        return null;
    }

    public double[] getFirstPoint() {
        if (ordinates != null && ordinates.length >= dim) return Arrays.copyOf(ordinates, dim);
        return getPoint();
    }

    public Point2D getJavaPoint() {
        double[] p = getPoint();
        if (p == null) p = getFirstPoint();
        return p == null ? null : new Point2D.Double(p[0], p[1]);
    }

    public Point2D[] getJavaPoints() {
        if (ordinates == null) {
            Point2D p = getJavaPoint();
            return p == null ? new Point2D[0] : new Point2D[] {p};
        }
        int n = ordinates.length / dim;
        Point2D[] pts = new Point2D[n];
        for (int i = 0; i < n; i++) pts[i] = new Point2D.Double(ordinates[i * dim], ordinates[i * dim + 1]);
        return pts;
    }

    public int getNumPoints() {
        if (ordinates != null) return ordinates.length / dim;
        return hasPointSlot() ? 1 : 0;
    }

    /** Rough memory size in bytes. */
    public int getSize() {
        return 64 + (elemInfo == null ? 0 : elemInfo.length * 4) + (ordinates == null ? 0 : ordinates.length * 8);
    }

    // ------------------------------------------------------------------ predicates

    public boolean isPoint() {
        return gtype == GTYPE_POINT;
    }

    public boolean isMultiPoint() {
        return gtype == GTYPE_MULTIPOINT;
    }

    public boolean isOrientedPoint() {
        return gtype == GTYPE_POINT && elemInfo != null && elemInfo.length >= 6
            && elemInfo[1] == 1 && elemInfo[4] == 1 && elemInfo[5] == 0;
    }

    public boolean isOrientedMultiPoint() {
        if (gtype != GTYPE_MULTIPOINT || elemInfo == null) return false;
        for (int i = 2; i < elemInfo.length; i += 3) {
            if (elemInfo[i - 1] == 1 && elemInfo[i] == 0) return true;
        }
        return false;
    }

    public boolean isRectangle() {
        return gtype == GTYPE_POLYGON && elemInfo != null && elemInfo.length == 3
            && elemInfo[1] % 1000 == 3 && elemInfo[2] == 3;
    }

    public boolean isCircle() {
        return gtype == GTYPE_POLYGON && elemInfo != null && elemInfo.length == 3
            && elemInfo[1] % 1000 == 3 && elemInfo[2] == 4;
    }

    public boolean hasCircularArcs() {
        if (elemInfo == null) return false;
        for (int i = 0; i + 2 < elemInfo.length; i += 3) {
            int et = elemInfo[i + 1] % 1000, in = elemInfo[i + 2];
            if ((et == 2 || et == 3) && (in == 2 || in == 4)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ elements

    /** Offset (0-based) of triplet t, or the ordinate count past the last. */
    private int offsetOf(int t) {
        if (t * 3 >= elemInfo.length) return ordinates == null ? 0 : ordinates.length;
        return elemInfo[t * 3] - 1;
    }

    /** Number of triplets the element starting at triplet t uses (itself and its sub-elements). */
    private int tripletsOf(int t) {
        int et = elemInfo[t * 3 + 1];
        if (et == 4 || et == 1005 || et == 2005) return 1 + elemInfo[t * 3 + 2];
        return 1;
    }

    /**
     * The elements: each point, each line, each polygon with its holes; a geometry held in the
     * point slot is its own single element.
     */
    public JGeometry[] getElements() {
        if (elemInfo == null || elemInfo.length < 3) {
            return hasPointSlot() ? new JGeometry[] {this} : new JGeometry[0];
        }
        List<JGeometry> out = new ArrayList<>();
        int nt = elemInfo.length / 3;
        int t = 0;
        while (t < nt) {
            int et = elemInfo[t * 3 + 1];
            int in = elemInfo[t * 3 + 2];
            int start = offsetOf(t);
            if (et == 1) {
                int end = offsetOf(t + 1);
                int tEnd = t + 1;
                if (in == 0) { t++; continue; }
                boolean oriented = tEnd < nt && elemInfo[tEnd * 3 + 1] == 1 && elemInfo[tEnd * 3 + 2] == 0;
                if (in == 1) {
                    if (oriented) {
                        end = offsetOf(tEnd + 1);
                        out.add(new JGeometry(dim * 1000 + 1, srid, new int[] {1, 1, 1, dim + 1, 1, 0},
                            Arrays.copyOfRange(ordinates, start, end)));
                        t = tEnd + 1;
                        continue;
                    }
                    out.add(new JGeometry(dim * 1000 + linfo * 100 + 1, srid, new int[] {1, 1, 1},
                        Arrays.copyOfRange(ordinates, start, start + dim)));
                } else {
                    for (int k = 0; k < in; k++) {
                        int s = start + k * dim;
                        out.add(new JGeometry(dim * 1000 + linfo * 100 + 1, srid, new int[] {1, 1, 1},
                            Arrays.copyOfRange(ordinates, s, s + dim)));
                    }
                }
                t = tEnd;
                continue;
            }
            int tEnd = t + tripletsOf(t);
            int type;
            if (et == 2 || et == 4) {
                type = GTYPE_CURVE;
            } else if (et % 1000 == 3 || et % 1000 == 5) {
                type = GTYPE_POLYGON;
                // holes follow the exterior ring
                while (tEnd < nt && elemInfo[tEnd * 3 + 1] / 1000 == 2) tEnd += tripletsOf(tEnd);
            } else {
                t = tEnd;
                continue;
            }
            out.add(subGeometry(type, t, tEnd));
            t = tEnd;
        }
        return out.toArray(new JGeometry[0]);
    }

    /** The geometry made of the triplets t0 (incl.) to t1 (excl.). */
    private JGeometry subGeometry(int type, int t0, int t1) {
        int start = offsetOf(t0), end = offsetOf(t1);
        int[] ei = Arrays.copyOfRange(elemInfo, t0 * 3, t1 * 3);
        for (int i = 0; i < ei.length; i += 3) ei[i] -= start;
        return new JGeometry(dim * 1000 + linfo * 100 + type, srid, ei, Arrays.copyOfRange(ordinates, start, end));
    }

    /** The element at a 1-based index, or null. */
    public JGeometry getElementAt(int i) {
        JGeometry[] els = getElements();
        if (i < 1 || i > els.length) return null;
        return els[i - 1];
    }

    // ------------------------------------------------------------------ linear parts

    private List<double[]> linearParts(List<Integer> kinds) {
        return linearParts(kinds, 0);
    }

    /**
     * Each simple part (ring, line, point) as 2D linear coordinates, arcs, circles and rectangles
     * turned into vertices (arc chords within tol when tol > 0). kinds receives each part's etype.
     */
    private List<double[]> linearParts(List<Integer> kinds, double tol) {
        List<double[]> parts = new ArrayList<>();
        if (elemInfo == null || elemInfo.length < 3) {
            if (hasPointSlot()) {
                parts.add(new double[] {x, y});
                kinds.add(1);
            }
            return parts;
        }
        int nt = elemInfo.length / 3;
        int t = 0;
        while (t < nt) {
            int et = elemInfo[t * 3 + 1];
            int in = elemInfo[t * 3 + 2];
            int start = offsetOf(t);
            if (et == 1) {
                for (int k = 0; k < in; k++) {
                    int s = start + k * dim;
                    if (s + 1 < ordinates.length) {
                        parts.add(new double[] {ordinates[s], ordinates[s + 1]});
                        kinds.add(1);
                    }
                }
                t++;
            } else if (et == 2 || et % 1000 == 3) {
                parts.add(linearize(start, offsetOf(t + 1), et, in, tol));
                kinds.add(et);
                t++;
            } else if (et == 4 || et % 1000 == 5) {
                List<Double> acc = new ArrayList<>();
                for (int k = 1; k <= in && t + k < nt; k++) {
                    int sub = t + k;
                    int end = k == in ? offsetOf(t + in + 1) : Math.min(ordinates.length, offsetOf(sub + 1) + dim);
                    double[] c = linearize(offsetOf(sub), end, 2, elemInfo[sub * 3 + 2], tol);
                    for (int m = acc.isEmpty() ? 0 : 2; m < c.length; m++) acc.add(c[m]);
                }
                parts.add(toArray(acc));
                kinds.add(et == 4 ? 2 : (et / 1000) * 1000 + 3);
                t += 1 + in;
            } else {
                t++;
            }
        }
        return parts;
    }

    private static double[] toArray(List<Double> l) {
        double[] r = new double[l.size()];
        for (int i = 0; i < r.length; i++) r[i] = l.get(i);
        return r;
    }

    private static int arcSegments(double r, double sweep, double tol) {
        int full = CIRCLE_POINTS;
        if (tol > 0 && r > tol) full = (int) Math.min(4096, Math.max(8, Math.ceil(Math.PI / Math.acos(1 - tol / r))));
        return Math.max(2, (int) Math.ceil(full * Math.abs(sweep) / (2 * Math.PI)));
    }

    /** Linear 2D coordinates of the simple element held in ordinates [start, end). */
    private double[] linearize(int start, int end, int et, int in, double tol) {
        int n = Math.max(0, (end - start) / dim);
        double[] pts = new double[n * 2];
        for (int i = 0; i < n; i++) {
            pts[2 * i] = ordinates[start + i * dim];
            pts[2 * i + 1] = ordinates[start + i * dim + 1];
        }
        boolean poly = et % 1000 == 3;
        if (poly && in == 3 && n >= 2) {
            double x1 = pts[0], y1 = pts[1], x2 = pts[2], y2 = pts[3];
            if (et / 1000 == 2) {
                return new double[] {x1, y1, x1, y2, x2, y2, x2, y1, x1, y1};
            }
            return new double[] {x1, y1, x2, y1, x2, y2, x1, y2, x1, y1};
        }
        if (poly && in == 4 && n >= 3) {
            double[] c = computeArc(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
            if (c == null) return pts;
            int segs = arcSegments(c[2], 2 * Math.PI, tol);
            double[] r = new double[(segs + 1) * 2];
            boolean hole = et / 1000 == 2;
            for (int k = 0; k <= segs; k++) {
                double a = 2 * Math.PI * k / segs * (hole ? -1 : 1);
                r[2 * k] = c[0] + c[2] * Math.cos(a);
                r[2 * k + 1] = c[1] + c[2] * Math.sin(a);
            }
            r[2 * segs] = r[0];
            r[2 * segs + 1] = r[1];
            return r;
        }
        if (in == 2 && n >= 3) {
            List<Double> acc = new ArrayList<>();
            acc.add(pts[0]);
            acc.add(pts[1]);
            for (int i = 0; i + 2 < n; i += 2) {
                double x1 = pts[2 * i], y1 = pts[2 * i + 1], x2 = pts[2 * i + 2], y2 = pts[2 * i + 3];
                double x3 = pts[2 * i + 4], y3 = pts[2 * i + 5];
                double[] c = computeArc(x1, y1, x2, y2, x3, y3);
                double[] a = c == null ? null : linearizeArc(x1, y1, x2, y2, x3, y3,
                    arcSegments(c[2], arcSweep(c, x1, y1, x2, y2, x3, y3), tol) + 1);
                if (a == null) a = new double[] {x1, y1, x2, y2, x3, y3};
                for (int m = 2; m < a.length; m++) acc.add(a[m]);
            }
            return toArray(acc);
        }
        return pts;
    }

    // ------------------------------------------------------------------ MBR, label point

    /** {minX, minY, maxX, maxY}. */
    public double[] getMBR() {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (double[] p : linearParts(new ArrayList<>())) {
            for (int i = 0; i + 1 < p.length; i += 2) {
                minX = Math.min(minX, p[i]);
                minY = Math.min(minY, p[i + 1]);
                maxX = Math.max(maxX, p[i]);
                maxY = Math.max(maxY, p[i + 1]);
            }
        }
        if (minX > maxX) return null;
        return new double[] {minX, minY, maxX, maxY};
    }

    private boolean hasRectangles() {
        if (elemInfo == null) return false;
        for (int i = 0; i + 2 < elemInfo.length; i += 3) {
            if (elemInfo[i + 1] % 1000 == 3 && elemInfo[i + 2] == 3) return true;
        }
        return false;
    }

    /** The label point kept in the point slot: always x, y, z, each NaN where not given (callers read z). */
    public double[] getLabelPointXYZ() {
        return new double[] {x, y, z};
    }

    public Point2D getLabelPoint() {
        if (gtype == GTYPE_POINT) return getJavaPoint();
        try {
            Geometry g = toJTS();
            if (g == null || g.isEmpty()) return null;
            org.locationtech.jts.geom.Point ip = g.getInteriorPoint();
            return new Point2D.Double(ip.getX(), ip.getY());
        } catch (RuntimeException ex) {
            double[] mbr = getMBR();
            return mbr == null ? null : new Point2D.Double((mbr[0] + mbr[2]) / 2, (mbr[1] + mbr[3]) / 2);
        }
    }

    // ------------------------------------------------------------------ shapes

    public Shape createShape() {
        return createShape(null, false);
    }

    public Shape createShape(AffineTransform at) {
        return createShape(at, false);
    }

    /**
     * A Java2D shape of the geometry; points give a tiny circle. Circles are exact ellipses when
     * untransformed.
     */
    public Shape createShape(AffineTransform at, boolean simple) {
        if (isCircle() && at == null) {
            double[] c = computeArc(ordinates[0], ordinates[1], ordinates[dim], ordinates[dim + 1],
                ordinates[2 * dim], ordinates[2 * dim + 1]);
            if (c != null) return new Ellipse2D.Double(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]);
        }
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        List<Integer> kinds = new ArrayList<>();
        List<double[]> parts = linearParts(kinds);
        double[] tp = new double[2];
        for (int k = 0; k < parts.size(); k++) {
            double[] p = parts.get(k);
            int et = kinds.get(k);
            if (et == 1) {
                double px = p[0], py = p[1];
                if (at != null) {
                    tp[0] = px;
                    tp[1] = py;
                    at.transform(tp, 0, tp, 0, 1);
                    px = tp[0];
                    py = tp[1];
                }
                path.append(new Ellipse2D.Double(px - 0.5, py - 0.5, 1, 1), false);
                continue;
            }
            for (int i = 0; i + 1 < p.length; i += 2) {
                double px = p[i], py = p[i + 1];
                if (at != null) {
                    tp[0] = px;
                    tp[1] = py;
                    at.transform(tp, 0, tp, 0, 1);
                    px = tp[0];
                    py = tp[1];
                }
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            if (et % 1000 == 3) path.closePath();
        }
        return path;
    }

    // ------------------------------------------------------------------ arcs

    /**
     * Center and radius of the circle through three points: {cx, cy, r}; null when the points
     * are collinear or coincide.
     */
    public static double[] computeArc(double x1, double y1, double x2, double y2, double x3, double y3) {
        double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
        if (d == 0 || Double.isNaN(d)) return null;
        double s1 = x1 * x1 + y1 * y1, s2 = x2 * x2 + y2 * y2, s3 = x3 * x3 + y3 * y3;
        double cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d;
        double cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d;
        double r = Math.hypot(x1 - cx, y1 - cy);
        return new double[] {cx, cy, r};
    }

    /**
     * Points (x, y pairs) along the arc from the first point through the second to the third,
     * numPoints of them (at least 3); null for collinear points.
     */
    public static double[] linearizeArc(double x1, double y1, double x2, double y2, double x3, double y3, int numPoints) {
        double[] c = computeArc(x1, y1, x2, y2, x3, y3);
        if (c == null) return null;
        int n = Math.max(3, numPoints);
        double a1 = Math.atan2(y1 - c[1], x1 - c[0]);
        double sweep = arcSweep(c, x1, y1, x2, y2, x3, y3);
        double[] r = new double[n * 2];
        for (int i = 0; i < n; i++) {
            double a = a1 + sweep * i / (n - 1);
            r[2 * i] = c[0] + c[2] * Math.cos(a);
            r[2 * i + 1] = c[1] + c[2] * Math.sin(a);
        }
        r[0] = x1;
        r[1] = y1;
        r[2 * n - 2] = x3;
        r[2 * n - 1] = y3;
        return r;
    }

    /** Signed angle from the first to the third point passing the second (positive = counterclockwise). */
    private static double arcSweep(double[] c, double x1, double y1, double x2, double y2, double x3, double y3) {
        double a1 = Math.atan2(y1 - c[1], x1 - c[0]);
        double a2 = Math.atan2(y2 - c[1], x2 - c[0]);
        double a3 = Math.atan2(y3 - c[1], x3 - c[0]);
        double ccw3 = norm(a3 - a1), ccw2 = norm(a2 - a1);
        if (x1 == x3 && y1 == y3) return 2 * Math.PI;
        return ccw2 <= ccw3 ? ccw3 : ccw3 - 2 * Math.PI;
    }

    private static double norm(double a) {
        while (a < 0) a += 2 * Math.PI;
        while (a >= 2 * Math.PI) a -= 2 * Math.PI;
        return a;
    }

    /**
     * The geometry with arcs and circles replaced by line segments whose chord deviates at most
     * tol from the arc (2D result).
     */
    public JGeometry densifyArcs(double tol) {
        if (!hasCircularArcs()) return this;
        List<Integer> kinds = new ArrayList<>();
        List<double[]> parts = linearParts(kinds, tol);
        List<Integer> ei = new ArrayList<>();
        List<Double> ords = new ArrayList<>();
        for (int k = 0; k < parts.size(); k++) {
            ei.add(ords.size() + 1);
            ei.add(kinds.get(k));
            ei.add(1);
            for (double v : parts.get(k)) ords.add(v);
        }
        int[] e = new int[ei.size()];
        for (int i = 0; i < e.length; i++) e[i] = ei.get(i);
        return new JGeometry(2000 + gtype, srid, e, toArray(ords));
    }

    // ------------------------------------------------------------------ transforms

    /** The geometry reduced to 2D (drops z and measures); the flags are kept for callers. */
    public static JGeometry make_2d(JGeometry g, boolean keepLRS, int dummy) {
        if (g == null || g.dim == 2) return g;
        double[] o = null;
        if (g.ordinates != null) {
            int n = g.ordinates.length / g.dim;
            o = new double[n * 2];
            for (int i = 0; i < n; i++) {
                o[2 * i] = g.ordinates[i * g.dim];
                o[2 * i + 1] = g.ordinates[i * g.dim + 1];
            }
        }
        int[] ei = null;
        if (g.elemInfo != null) {
            ei = g.elemInfo.clone();
            for (int i = 0; i < ei.length; i += 3) ei[i] = (ei[i] - 1) / g.dim * 2 + 1;
        }
        return new JGeometry(2000 + g.gtype, g.srid, g.x, g.y, Double.NaN, ei, o);
    }

    /**
     * Translation, scaling about a point, rotation about a point, shear and reflection through a
     * line or point, applied in that order to x and y (z is translated and scaled).
     */
    public JGeometry affineTransforms(boolean translate, double tx, double ty, double tz,
                                      boolean scale, JGeometry scalePoint, double sx, double sy, double sz,
                                      boolean rotate, JGeometry rotatePoint, JGeometry rotateLine, double angle, int dir,
                                      boolean shear, double shxy, double shxz, double shyx, double shyz, double shzx, double shzy,
                                      boolean reflect, JGeometry reflectLine, JGeometry reflectPoint, int reflectDir,
                                      boolean extra, JGeometry extraGeom1, JGeometry extraGeom2) {
        // Only the 2D parts of the arguments are used: rotateLine, dir, reflectDir, the z shears
        // (shxz, shyz, shzx, shzy) and the extra geometries are ignored. Rotation is always about
        // a point in the x-y plane, whereas Oracle Spatial can also rotate 3D geometries about an
        // axis or a line.
        AffineTransform at = new AffineTransform();
        if (reflect) {
            if (reflectLine != null && reflectLine.ordinates != null && reflectLine.ordinates.length >= 2 * reflectLine.dim) {
                double[] o = reflectLine.ordinates;
                int d = reflectLine.dim;
                double a = Math.atan2(o[d + 1] - o[1], o[d] - o[0]);
                at.translate(o[0], o[1]);
                at.rotate(a);
                at.scale(1, -1);
                at.rotate(-a);
                at.translate(-o[0], -o[1]);
            } else if (reflectPoint != null) {
                double[] p = reflectPoint.getFirstPoint();
                at.translate(p[0], p[1]);
                at.scale(-1, -1);
                at.translate(-p[0], -p[1]);
            }
        }
        if (shear) at.preConcatenate(new AffineTransform(1, shyx, shxy, 1, 0, 0));
        if (rotate) {
            double[] p = rotatePoint != null ? rotatePoint.getFirstPoint() : new double[] {0, 0};
            at.preConcatenate(AffineTransform.getRotateInstance(angle, p[0], p[1]));
        }
        if (scale) {
            double[] p = scalePoint != null ? scalePoint.getFirstPoint() : new double[] {0, 0};
            AffineTransform s = new AffineTransform();
            s.translate(p[0], p[1]);
            s.scale(sx, sy);
            s.translate(-p[0], -p[1]);
            at.preConcatenate(s);
        }
        if (translate) at.preConcatenate(AffineTransform.getTranslateInstance(tx, ty));
        JGeometry r = (JGeometry) clone();
        if (hasRectangles() && (rotate || shear || reflect)) r = r.withRectanglesAsRings();
        double[] t = new double[2];
        if (!Double.isNaN(r.x)) {
            t[0] = r.x;
            t[1] = r.y;
            at.transform(t, 0, t, 0, 1);
            r.x = t[0];
            r.y = t[1];
            if (!Double.isNaN(r.z)) r.z = (scale ? r.z * sz : r.z) + (translate ? tz : 0);
        }
        if (r.ordinates != null) {
            boolean circle = isCircle();
            for (int i = 0; i + 1 < r.ordinates.length; i += dim) {
                t[0] = r.ordinates[i];
                t[1] = r.ordinates[i + 1];
                at.transform(t, 0, t, 0, 1);
                r.ordinates[i] = t[0];
                r.ordinates[i + 1] = t[1];
                if (dim >= 3 && linfo != 3) r.ordinates[i + 2] = (scale ? r.ordinates[i + 2] * sz : r.ordinates[i + 2]) + (translate ? tz : 0);
            }
            if (circle && at.getDeterminant() < 0) {
                // keep the orientation of the three circle points
                for (int k = 0; k < dim; k++) {
                    double v = r.ordinates[k];
                    r.ordinates[k] = r.ordinates[2 * dim + k];
                    r.ordinates[2 * dim + k] = v;
                }
            }
        }
        return r;
    }

    /** A copy where optimized rectangles are written out as five point rings. */
    private JGeometry withRectanglesAsRings() {
        List<Integer> ei = new ArrayList<>();
        List<Double> ords = new ArrayList<>();
        int nt = elemInfo.length / 3;
        for (int t = 0; t < nt; t++) {
            int et = elemInfo[t * 3 + 1], in = elemInfo[t * 3 + 2];
            int start = offsetOf(t), end = offsetOf(t + 1);
            ei.add(ords.size() + 1);
            ei.add(et);
            if (et % 1000 == 3 && in == 3) {
                ei.add(1);
                double[] ring = linearize(start, end, et, in, 0);
                for (int i = 0; i < ring.length; i += 2) {
                    ords.add(ring[i]);
                    ords.add(ring[i + 1]);
                    for (int k = 2; k < dim; k++) ords.add(ordinates[start + k]);
                }
            } else {
                ei.add(in);
                for (int i = start; i < end; i++) ords.add(ordinates[i]);
            }
        }
        int[] e = new int[ei.size()];
        for (int i = 0; i < e.length; i++) e[i] = ei.get(i);
        return new JGeometry(getGType(), srid, x, y, z, e, toArray(ords));
    }

    @Override
    public Object clone() {
        try {
            JGeometry g = (JGeometry) super.clone();
            if (elemInfo != null) g.elemInfo = elemInfo.clone();
            if (ordinates != null) g.ordinates = ordinates.clone();
            return g;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    // ------------------------------------------------------------------ JTS bridge

    private static final GeometryFactory GF = new GeometryFactory();

    /** The geometry as a 2D JTS geometry (arcs and circles as line segments). */
    public Geometry toJTS() {
        List<Integer> kinds = new ArrayList<>();
        List<double[]> parts = linearParts(kinds);
        List<org.locationtech.jts.geom.Point> points = new ArrayList<>();
        List<LineString> lines = new ArrayList<>();
        List<Polygon> polys = new ArrayList<>();
        LinearRing shell = null;
        List<LinearRing> holes = new ArrayList<>();
        for (int k = 0; k <= parts.size(); k++) {
            int et = k < parts.size() ? kinds.get(k) : 0;
            if (shell != null && (k == parts.size() || et / 1000 != 2 || et % 1000 != 3)) {
                polys.add(GF.createPolygon(shell, holes.toArray(new LinearRing[0])));
                shell = null;
                holes.clear();
            }
            if (k == parts.size()) break;
            Coordinate[] cs = coords(parts.get(k));
            if (et == 1) {
                points.add(GF.createPoint(cs[0]));
            } else if (et == 2) {
                lines.add(GF.createLineString(cs));
            } else if (et % 1000 == 3) {
                CoordinateList closed = new CoordinateList(cs);
                closed.closeRing();
                LinearRing ring = GF.createLinearRing(closed.toCoordinateArray());
                if (et / 1000 == 2 && shell != null) holes.add(ring);
                else shell = ring;
            }
        }
        switch (gtype) {
            case GTYPE_POINT:
                return points.isEmpty() ? GF.createPoint() : points.get(0);
            case GTYPE_CURVE:
                return lines.size() == 1 ? lines.get(0) : GF.createMultiLineString(lines.toArray(new LineString[0]));
            case GTYPE_POLYGON:
                return polys.size() == 1 ? polys.get(0) : GF.createMultiPolygon(polys.toArray(new Polygon[0]));
            case GTYPE_MULTIPOINT:
                return GF.createMultiPoint(points.toArray(new org.locationtech.jts.geom.Point[0]));
            case GTYPE_MULTICURVE:
                return GF.createMultiLineString(lines.toArray(new LineString[0]));
            case GTYPE_MULTIPOLYGON:
                return GF.createMultiPolygon(polys.toArray(new Polygon[0]));
            default:
                List<Geometry> all = new ArrayList<>(points);
                all.addAll(lines);
                all.addAll(polys);
                return GF.createGeometryCollection(all.toArray(new Geometry[0]));
        }
    }

    private static Coordinate[] coords(double[] xy) {
        Coordinate[] cs = new Coordinate[xy.length / 2];
        for (int i = 0; i < cs.length; i++) cs[i] = new Coordinate(xy[2 * i], xy[2 * i + 1]);
        return cs;
    }

    /** A 2D geometry from a JTS geometry; exterior rings counterclockwise, holes clockwise. */
    public static JGeometry fromJTS(Geometry g, int srid) {
        return fromJTS(g, srid, true);
    }

    /** As fromJTS(g, srid); with orient false the rings keep the direction they have in g. */
    public static JGeometry fromJTS(Geometry g, int srid, boolean orient) {
        if (g == null) return null;
        List<Integer> ei = new ArrayList<>();
        List<Double> ords = new ArrayList<>();
        addJTS(g, ei, ords, orient);
        int type;
        if (g instanceof org.locationtech.jts.geom.Point) type = GTYPE_POINT;
        else if (g instanceof LineString) type = GTYPE_CURVE;
        else if (g instanceof Polygon) type = GTYPE_POLYGON;
        else if (g instanceof MultiPoint) type = GTYPE_MULTIPOINT;
        else if (g instanceof MultiLineString) type = GTYPE_MULTICURVE;
        else if (g instanceof MultiPolygon) type = GTYPE_MULTIPOLYGON;
        else type = GTYPE_COLLECTION;
        if (type == GTYPE_POINT && !g.isEmpty()) {
            return new JGeometry(g.getCoordinate().x, g.getCoordinate().y, srid);
        }
        if (ei.isEmpty()) return null;
        int[] e = new int[ei.size()];
        for (int i = 0; i < e.length; i++) e[i] = ei.get(i);
        double[] o = new double[ords.size()];
        for (int i = 0; i < o.length; i++) o[i] = ords.get(i);
        return new JGeometry(2000 + type, srid, e, o);
    }

    private static void addJTS(Geometry g, List<Integer> ei, List<Double> ords, boolean orient) {
        if (g.isEmpty()) return;
        if (g instanceof GeometryCollection) {
            for (int i = 0; i < g.getNumGeometries(); i++) addJTS(g.getGeometryN(i), ei, ords, orient);
        } else if (g instanceof org.locationtech.jts.geom.Point) {
            addPart(ei, ords, 1, g.getCoordinates());
        } else if (g instanceof LineString) {
            addPart(ei, ords, 2, g.getCoordinates());
        } else if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            LineString sh = p.getExteriorRing();
            addPart(ei, ords, 1003, (!orient || Orientation.isCCW(sh.getCoordinates()) ? sh : sh.reverse()).getCoordinates());
            for (int i = 0; i < p.getNumInteriorRing(); i++) {
                LineString h = p.getInteriorRingN(i);
                addPart(ei, ords, 2003, (orient && Orientation.isCCW(h.getCoordinates()) ? h.reverse() : h).getCoordinates());
            }
        }
    }

    private static void addPart(List<Integer> ei, List<Double> ords, int et, Coordinate[] cs) {
        ei.add(ords.size() + 1);
        ei.add(et);
        ei.add(1);
        for (Coordinate c : cs) {
            ords.add(c.x);
            ords.add(c.y);
        }
    }

    // ------------------------------------------------------------------ operations (JTS)

    public JGeometry buffer(double distance) throws Exception {
        return fromJTS(toJTS().buffer(distance), srid);
    }

    /** Geodetic data: the distance in meters becomes degrees of arc on the ellipsoid's equator. */
    public JGeometry buffer(double distance, double semiMajor, double invFlattening, double arcTolerance) throws Exception {
        // invFlattening and arcTolerance are ignored and the buffer is built in planar degrees,
        // unlike the library's ellipsoidal buffer. Away from the equator its east-west reach in
        // meters shrinks: at latitude 60 a 1000 m buffer reaches only about 500 m east and west,
        // since a degree of longitude there is half as long.
        return buffer(distance / (Math.PI * semiMajor / 180.0));
    }

    /** Geodetic data: the tolerance in meters becomes degrees of arc on the ellipsoid's equator. */
    public JGeometry simplify(double threshold, double semiMajor, double invFlattening) throws Exception {
        // invFlattening is ignored and the tolerance is turned into degrees as in the geodetic
        // buffer, so this is a planar approximation rather than the library's geodetic
        // simplification.
        return simplify(threshold / (Math.PI * semiMajor / 180.0));
    }

    /** Douglas-Peucker simplification with the given distance tolerance. */
    public JGeometry simplify(double threshold) throws Exception {
        if (gtype == GTYPE_POINT || gtype == GTYPE_MULTIPOINT) return this;
        return fromJTS(DouglasPeuckerSimplifier.simplify(toJTS(), threshold), srid);
    }

    /**
     * Visvalingam-Whyatt simplification: vertices whose effective triangle area is under the
     * threshold (an area) are removed. The weighting factors are accepted for callers; the plain
     * area metric is used.
     */
    public static JGeometry simplifyVW(JGeometry g, double threshold, boolean tallerTriangles,
                                       double m, double n, double ks, double kh, double sm, double sk) throws Exception {
        if (g == null) return null;
        if (g.gtype == GTYPE_POINT || g.gtype == GTYPE_MULTIPOINT) return g;
        // VWSimplifier takes a distance tolerance whose square is the area threshold
        return fromJTS(VWSimplifier.simplify(g.toJTS(), Math.sqrt(Math.abs(threshold))), g.srid);
    }

    /** As above for geodetic data given by the ellipsoid's semi-major axis and inverse flattening. */
    public static JGeometry simplifyVW(JGeometry g, double threshold, boolean tallerTriangles,
                                       double m, double n, double ks, double kh, double sm, double sk,
                                       double semiMajor, double invFlattening) throws Exception {
        // semiMajor and invFlattening are ignored, unlike in the library. The area threshold is
        // applied in coordinate units (degrees for geodetic data) with no conversion from meters.
        return simplifyVW(g, threshold, tallerTriangles, m, n, ks, kh, sm, sk);
    }

    /**
     * True when the two geometries meet within the tolerance; for geodetic data ("true") the
     * tolerance is in meters and taken as degrees along a meridian.
     */
    public boolean anyInteract(JGeometry other, double tolerance, String geodetic) throws Exception {
        if (other == null) return false;
        // A fixed 111320 meters per degree is used and the test then runs in planar degrees,
        // whereas the library measures geodetic distances on the ellipsoid.
        if ("true".equalsIgnoreCase(geodetic)) tolerance = tolerance / 111320.0;
        double[] a = getMBR(), b = other.getMBR();
        if (a == null || b == null) return false;
        if (a[0] > b[2] + tolerance || b[0] > a[2] + tolerance || a[1] > b[3] + tolerance || b[1] > a[3] + tolerance) {
            return false;
        }
        if (isRectangle() && other.isRectangle()) return true;
        Geometry g1 = toJTS(), g2 = other.toJTS();
        return g1.intersects(g2) || g1.isWithinDistance(g2, tolerance);
    }

    /** True when (px, py) lies inside the polygons of the geometry (even-odd over all rings). */
    public boolean pointInPolygon(double px, double py) {
        List<Integer> kinds = new ArrayList<>();
        List<double[]> parts = linearParts(kinds);
        boolean inside = false;
        for (int k = 0; k < parts.size(); k++) {
            if (kinds.get(k) % 1000 != 3) continue;
            double[] r = parts.get(k);
            int n = r.length / 2;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double yi = r[2 * i + 1], yj = r[2 * j + 1];
                if ((yi > py) != (yj > py)
                    && px < (r[2 * j] - r[2 * i]) * (py - yi) / (yj - yi) + r[2 * i]) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    // ------------------------------------------------------------------ STRUCT load/store

    public static JGeometry load(STRUCT st) throws SQLException {
        if (st == null) return null;
        Object[] a = st.getAttributes();
        int gt = a[0] == null ? 0 : ((Number) a[0]).intValue();
        int srid = a[1] == null ? 0 : ((Number) a[1]).intValue();
        double px = Double.NaN, py = Double.NaN, pz = Double.NaN;
        if (a.length > 2 && a[2] instanceof STRUCT) {
            Object[] p = ((STRUCT) a[2]).getAttributes();
            if (p[0] != null) px = ((Number) p[0]).doubleValue();
            if (p[1] != null) py = ((Number) p[1]).doubleValue();
            if (p.length > 2 && p[2] != null) pz = ((Number) p[2]).doubleValue();
        }
        int[] ei = null;
        if (a.length > 3 && a[3] != null) {
            Object[] v = numbers(a[3]);
            ei = new int[v.length];
            for (int i = 0; i < v.length; i++) ei[i] = ((Number) v[i]).intValue();
        }
        double[] ords = null;
        if (a.length > 4 && a[4] != null) {
            Object[] v = numbers(a[4]);
            ords = new double[v.length];
            for (int i = 0; i < v.length; i++) ords[i] = v[i] == null ? Double.NaN : ((Number) v[i]).doubleValue();
        }
        return new JGeometry(gt, srid, px, py, pz, ei, ords);
    }

    /**
     * A geometry from the raw bytes of a geometry column: a serialized STRUCT (as the database
     * stand-in keeps object values) or well-known binary.
     */
    public static JGeometry load(byte[] image) throws Exception {
        if (image == null) return null;
        if (image.length > 2 && (image[0] & 0xff) == 0xAC && (image[1] & 0xff) == 0xED) {
            try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(image))) {
                in.setObjectInputFilter(info -> {
                    Class<?> c = info.serialClass();
                    if (c == null) return java.io.ObjectInputFilter.Status.UNDECIDED;
                    while (c.isArray()) c = c.getComponentType();
                    String n = c.getName();
                    return c.isPrimitive() || n.startsWith("oracle.sql.") || n.startsWith("java.lang.")
                        || n.startsWith("java.math.") || n.startsWith("java.util.")
                        ? java.io.ObjectInputFilter.Status.ALLOWED : java.io.ObjectInputFilter.Status.REJECTED;
                });
                Object o = in.readObject();
                if (o instanceof STRUCT) return load((STRUCT) o);
                throw new SQLException("Not a geometry value: " + o);
            }
        }
        Geometry g = new org.locationtech.jts.io.WKBReader().read(image);
        return fromJTS(g, g.getSRID());
    }

    private static Object[] numbers(Object o) throws SQLException {
        if (o instanceof ARRAY) o = ((ARRAY) o).getArray();
        if (o instanceof Object[]) return (Object[]) o;
        if (o instanceof double[]) {
            double[] d = (double[]) o;
            Object[] r = new Object[d.length];
            for (int i = 0; i < d.length; i++) r[i] = d[i];
            return r;
        }
        if (o instanceof int[]) {
            int[] d = (int[]) o;
            Object[] r = new Object[d.length];
            for (int i = 0; i < d.length; i++) r[i] = d[i];
            return r;
        }
        throw new SQLException("Unexpected array value: " + o);
    }

    public static STRUCT store(JGeometry g, Connection conn) throws SQLException {
        return store(g, conn, new Object[] {
            StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn),
            StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn),
            ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn),
            ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn)});
    }

    /** descs: geometry, point struct descriptors, elem info and ordinate array descriptors. */
    public static STRUCT store(JGeometry g, Connection conn, Object[] descs) throws SQLException {
        if (g == null) return null;
        StructDescriptor geomDesc = (StructDescriptor) descs[0];
        StructDescriptor pointDesc = (StructDescriptor) descs[1];
        ArrayDescriptor eiDesc = (ArrayDescriptor) descs[2];
        ArrayDescriptor ordDesc = (ArrayDescriptor) descs[3];
        Object[] attrs = new Object[5];
        attrs[0] = new BigDecimal(g.getGType());
        attrs[1] = g.srid == 0 || g.srid == -1 ? null : new BigDecimal(g.srid);
        if (g.hasPointSlot()) {
            attrs[2] = new STRUCT(pointDesc, conn, new Object[] {
                BigDecimal.valueOf(g.x), BigDecimal.valueOf(g.y), Double.isNaN(g.z) ? null : BigDecimal.valueOf(g.z)});
        }
        if (g.elemInfo != null) {
            BigDecimal[] v = new BigDecimal[g.elemInfo.length];
            for (int i = 0; i < v.length; i++) v[i] = new BigDecimal(g.elemInfo[i]);
            attrs[3] = new ARRAY(eiDesc, conn, v);
        }
        if (g.ordinates != null) {
            BigDecimal[] v = new BigDecimal[g.ordinates.length];
            for (int i = 0; i < v.length; i++) v[i] = Double.isNaN(g.ordinates[i]) ? null : BigDecimal.valueOf(g.ordinates[i]);
            attrs[4] = new ARRAY(ordDesc, conn, v);
        }
        return new STRUCT(geomDesc, conn, attrs);
    }

    // ------------------------------------------------------------------ text

    @Override
    public String toString() {
        return "JGeometry (gtype=" + getGType() + ", srid=" + srid + ", point=" + (hasPointSlot() ? "(" + x + ", " + y + (Double.isNaN(z) ? "" : ", " + z) + ")" : "null")
            + ", elemInfo=" + (elemInfo == null ? "null" : "[" + elemInfo.length + "]")
            + ", ordinates=" + (ordinates == null ? "null" : "[" + ordinates.length + "]") + ")";
    }

    public String toStringFull() {
        return "JGeometry (gtype=" + getGType() + ", srid=" + srid + ", point=" + (hasPointSlot() ? "(" + x + ", " + y + (Double.isNaN(z) ? "" : ", " + z) + ")" : "null")
            + ", elemInfo=" + Arrays.toString(elemInfo) + ", ordinates=" + Arrays.toString(ordinates) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JGeometry)) return false;
        JGeometry g = (JGeometry) o;
        return getGType() == g.getGType() && srid == g.srid && Double.compare(x, g.x) == 0 && Double.compare(y, g.y) == 0
            && Double.compare(z, g.z) == 0 && Arrays.equals(elemInfo, g.elemInfo) && Arrays.equals(ordinates, g.ordinates);
    }

    @Override
    public int hashCode() {
        return getGType() * 31 + Arrays.hashCode(ordinates) + Double.hashCode(x);
    }
}
