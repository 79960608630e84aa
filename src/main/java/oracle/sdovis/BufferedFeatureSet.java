/*
 * Stores styled features in a list and answers window queries from a lazily built index.
 * updateIndex computes each feature's 2D MBR and a permutation of list indexes sorted by minimum
 * x, and anyInteract scans that permutation until MBRs start right of the window. add and
 * transformTo drop the index so that the next query rebuilds it.
 */
package oracle.sdovis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import oracle.mapviewer.utils.CSTransformUtils;

/**
 * A feature set held in a list, indexed by the features' MBRs sorted on their minimum x.
 */
public class BufferedFeatureSet extends FeatureSet {

    protected List<StyledFeatureI> features;
    /**
     * Indexes into features, sorted by minX of the MBR; null until updateIndex.
     */
    protected Integer[] order = null;
    /**
     * One {minX, minY, maxX, maxY} array per feature, in list order, or null for a feature with no
     * geometry or no MBR.
     */
    protected double[][] mbrs = null;
    /**
     * Largest MBR width, bounding how far left of the window a match can start.
     */
    protected double maxWidth = 0;

    public BufferedFeatureSet(int capacity) {
        features = new ArrayList<StyledFeatureI>(capacity);
    }

    public void add(StyledFeatureI feature) {
        features.add(feature);
        // Any add invalidates the sorted index; the next anyInteract calls updateIndex.
        order = null;
    }

    public void updateIndex() {
        int n = features.size();
        mbrs = new double[n][];
        maxWidth = 0;
        for (int i = 0; i < n; i++) {
            double[] m = mbrOf(features.get(i));
            mbrs[i] = m;
            if (m != null)
                maxWidth = Math.max(maxWidth, m[2] - m[0]);
        }
        order = new Integer[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        final double[][] mb = mbrs;
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                // Features without an MBR sort first as negative infinity, and anyInteract skips
                // them.
                double xa = mb[a] == null ? Double.NEGATIVE_INFINITY : mb[a][0];
                double xb = mb[b] == null ? Double.NEGATIVE_INFINITY : mb[b][0];
                return Double.compare(xa, xb);
            }
        });
    }

    private static double[] mbrOf(StyledFeatureI f) {
        JSDOGeometry g = f.getGeometry();
        if (g == null)
            return null;
        double[] m = g.getMBR();
        if (m == null)
            return null;
        // The geometry MBR lists all minimums, then all maximums; for a 3D MBR of length 6, d is 3
        // and m[3], m[4] are max x and y.
        int d = m.length / 2;
        return new double[] { m[0], m[1], m[d], m[d + 1] };
    }

    public FeatureSet anyInteract(GeoRectangle window) {
        if (order == null)
            updateIndex();
        BufferedFeatureSet result = new BufferedFeatureSet(16);
        // The first feature's SRID is used for the whole set; an empty set or a null first
        // geometry gives 0, which skips conversion.
        int srid = features.isEmpty() || features.get(0).getGeometry() == null ? 0
                   : features.get(0).getGeometry().getSRID();
        if (srid != 0 && window.getSRID() != 0 && window.getSRID() != srid) {
            // A copy is transformed, so the caller's window keeps its coordinates.
            window = new GeoRectangle(window.getMinX(), window.getMinY(), window.getMaxX(),
                                      window.getMaxY(), window.getSRID());
            window.transformTo(srid);
        }
        double wminx = window.getMinX(), wminy = window.getMinY();
        double wmaxx = window.getMaxX(), wmaxy = window.getMaxY();
        for (int k = 0; k < order.length; k++) {
            int i = order[k];
            double[] m = mbrs[i];
            if (m == null)
                continue;
            // Entries are sorted by minimum x, so once one starts right of the window, all later
            // ones do too.
            if (m[0] > wmaxx)
                break;
            if (m[2] < wminx || m[1] > wmaxy || m[3] < wminy)
                continue;
            // StyledFeature instances are cloned, so the result can be changed without touching
            // this set; other implementations are shared.
            result.features.add(copy(features.get(i)));
        }
        return result;
    }

    private static StyledFeatureI copy(StyledFeatureI f) {
        if (f instanceof StyledFeature)
            return (StyledFeatureI) ((StyledFeature) f).clone();
        return f;
    }

    public List<StyledFeatureI> getAllFeatures() {
        // Returns the live list, not a copy; adding to it directly does not reset the index.
        return features;
    }

    /**
     * Geodetic (8307) and web mercator (3857) geometries are converted into each other; other
     * pairs are left as they are.
     */
    public void transformTo(int srid) {
        for (StyledFeatureI f : features) {
            JSDOGeometry g = f.getGeometry();
            if (g == null || g.getSRID() == srid || g.getSRID() == 0 || srid == 0)
                continue;
            JSDOGeometry t = null;
            if (g.getSRID() == 8307 && srid == 3857)
                t = CSTransformUtils.doTransform(g, "8307", "3857");
            else if (g.getSRID() == 3857 && srid == 8307)
                t = CSTransformUtils.doTransform(g, "3857", "8307");
            if (t != null && t != g)
                f.setGeometry(t);
        }
        // Geometries may have moved, so the MBR index is rebuilt on the next query.
        order = null;
    }
}
