package oracle.lbs.util;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import oracle.mapviewer.share.FeatureGroup;
import oracle.mapviewer.share.SimpleFeatureI;
import oracle.mapviewer.share.SimpleGeometry;
import oracle.sdovis.SRS;

/**
 * Simplifies the geometries of a feature group by removing a percentage of the vertices of each
 * line and polygon ring, the least significant first (Visvalingam-Whyatt: the vertex that forms
 * the smallest triangle with its neighbours goes first). Points and geometries with arcs,
 * circles, rectangles or compound elements are left as they are.
 */
public class GeometrySimplifier {

    private FeatureGroup features;

    public GeometrySimplifier(FeatureGroup features) {
        this.features = features;
    }

    /**
     * Removes percent % of the vertices of each line string and ring; a line keeps at least
     * minPoints (and 2) vertices, a ring at least 4, and end points stay. The geometries are
     * changed in place and the group's features returned. For a geodetic SRS the triangle
     * areas are measured with longitudes shortened by the cosine of the latitude.
     */
    public List<SimpleFeatureI> applySimplification(int percent, int minPoints, SRS srs) {
        boolean geodetic = srs != null && srs.isGeodetic();
        List<SimpleFeatureI> result = new ArrayList<SimpleFeatureI>(features.size());
        for (SimpleFeatureI feature : features.getFeatures()) {
            SimpleGeometry geom = feature.getGeometry();
            if (geom != null)
                simplify(geom, percent, minPoints, geodetic);
            result.add(feature);
        }
        return result;
    }

    private static void simplify(SimpleGeometry geom, int percent, int minPoints, boolean geodetic) {
        int[] elemInfo = geom.getElemInfo();
        double[] ords = geom.getOrdinates();
        if (elemInfo == null || ords == null || elemInfo.length < 3)
            return;
        for (int i = 0; i < elemInfo.length; i += 3) {
            int etype = elemInfo[i + 1];
            if (etype != 1 && (etype % 1000 > 3 || etype % 1000 < 1 || elemInfo[i + 2] != 1))
                return;
        }
        int dim = geom.getDim() > 0 ? geom.getDim() : 2;
        double[] out = new double[ords.length];
        int[] newInfo = elemInfo.clone();
        int n = 0;
        for (int i = 0; i < elemInfo.length; i += 3) {
            int start = elemInfo[i] - 1;
            int end = (i + 3 < elemInfo.length) ? elemInfo[i + 3] - 1 : ords.length;
            int points = (end - start) / dim;
            newInfo[i] = n + 1;
            boolean[] keep = null;
            if (elemInfo[i + 1] != 1) {
                int min = (elemInfo[i + 1] == 2) ? Math.max(2, minPoints) : Math.max(4, minPoints);
                int target = Math.max(min, (int)Math.round(points * (100 - percent) / 100.0));
                if (target < points)
                    keep = select(ords, start, points, dim, target, geodetic);
            }
            for (int p = 0; p < points; p++) {
                if (keep != null && !keep[p])
                    continue;
                System.arraycopy(ords, start + p * dim, out, n, dim);
                n += dim;
            }
        }
        if (n == ords.length)
            return;
        double[] simplified = new double[n];
        System.arraycopy(out, 0, simplified, 0, n);
        geom.setOrdinates(simplified);
        geom.setElemInfo(newInfo);
        if (geom.getMbr() != null)
            geom.setMbr(FeatureGroup.ordinatesMbr(geom));
    }

    /**
     * Marks the target vertices of a run that stay, removing the one with the smallest effective
     * area again and again.
     */
    private static boolean[] select(double[] ords, int start, int points, int dim, int target,
                                    boolean geodetic) {
        boolean[] keep = new boolean[points];
        int[] prev = new int[points];
        int[] next = new int[points];
        int[] version = new int[points];
        PriorityQueue<double[]> queue = new PriorityQueue<double[]>(points,
            (a, b) -> Double.compare(a[0], b[0]));
        for (int p = 0; p < points; p++) {
            keep[p] = true;
            prev[p] = p - 1;
            next[p] = p + 1;
            if (p > 0 && p < points - 1)
                queue.add(new double[] { area(ords, start, dim, p - 1, p, p + 1, geodetic), p, 0 });
        }
        int left = points;
        double last = 0;
        while (left > target && !queue.isEmpty()) {
            double[] e = queue.poll();
            int p = (int)e[1];
            if (!keep[p] || (int)e[2] != version[p])
                continue;
            keep[p] = false;
            left--;
            last = Math.max(last, e[0]);
            int a = prev[p], b = next[p];
            next[a] = b;
            prev[b] = a;
            for (int q : new int[] { a, b }) {
                if (prev[q] < 0 || next[q] >= points)
                    continue;
                version[q]++;
                double ar = Math.max(last, area(ords, start, dim, prev[q], q, next[q], geodetic));
                queue.add(new double[] { ar, q, version[q] });
            }
        }
        return keep;
    }

    private static double area(double[] o, int start, int dim, int a, int b, int c, boolean geodetic) {
        int i = start + a * dim, j = start + b * dim, k = start + c * dim;
        double ar = Math.abs((o[j] - o[i]) * (o[k + 1] - o[i + 1]) - (o[k] - o[i]) * (o[j + 1] - o[i + 1])) / 2;
        return geodetic ? ar * Math.cos(Math.toRadians(o[j + 1])) : ar;
    }
}
