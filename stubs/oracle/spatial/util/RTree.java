// Stand-in for the outside geometry library's in-memory RTree: entries are boxes ({dim}{min,max})
// with an object each; the spatial index work is handed on to a JTS quadtree (replacement, see
// README).
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

public class RTree {

    private static class Entry {
        final double[][] box;
        final Object obj;

        Entry(double[][] box, Object obj) {
            this.box = box;
            this.obj = obj;
        }
    }

    private Quadtree index = new Quadtree();

    /** Only x and y are indexed; dims, fanout and type are accepted for callers. */
    public RTree(int dims, int fanout, int type) {
    }

    private static Envelope env(double[][] b) {
        return new Envelope(b[0][0], b[0][1], b[1][0], b[1][1]);
    }

    private static double[][] copy(double[][] b) {
        double[][] c = new double[b.length][];
        for (int i = 0; i < b.length; i++) c[i] = b[i].clone();
        return c;
    }

    private static boolean overlaps(double[][] a, double[][] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            if (a[i][0] > b[i][1] || b[i][0] > a[i][1]) return false;
        }
        return true;
    }

    /** Replaces the content by the given boxes and objects. */
    public void packTree(double[][][] boxes, Object[] objs) {
        index = new Quadtree();
        for (int i = 0; i < boxes.length; i++) addEntry(boxes[i], objs[i]);
    }

    public void addEntry(double[][] box, Object obj) {
        index.insert(env(box), new Entry(copy(box), obj));
    }

    /** Removes the entry holding obj (found near box); true when one was removed. */
    public boolean removeEntry(double[][] box, Object obj) {
        Envelope e = env(box);
        for (Object o : index.query(e)) {
            Entry en = (Entry) o;
            if (en.obj == obj || (en.obj != null && en.obj.equals(obj))) {
                return index.remove(env(en.box), en);
            }
        }
        // the stored box may differ from the one given
        for (Object o : index.queryAll()) {
            Entry en = (Entry) o;
            if (en.obj == obj || (en.obj != null && en.obj.equals(obj))) {
                return index.remove(env(en.box), en);
            }
        }
        return false;
    }

    /** Adds the objects of all entries whose box meets the given box; true when any was found. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean search(double[][] box, ArrayList result) {
        boolean any = false;
        for (Object o : index.query(env(box))) {
            Entry en = (Entry) o;
            if (overlaps(en.box, box)) {
                result.add(en.obj);
                any = true;
            }
        }
        return any;
    }

    public int getEntryCount() {
        return index.size();
    }

    /** The box covering all entries, or null when empty. */
    public double[][] getMBH() {
        List<?> all = index.queryAll();
        if (all.isEmpty()) return null;
        double[][] r = null;
        for (Object o : all) {
            double[][] b = ((Entry) o).box;
            if (r == null) {
                r = copy(b);
                continue;
            }
            for (int i = 0; i < Math.min(r.length, b.length); i++) {
                r[i][0] = Math.min(r[i][0], b[i][0]);
                r[i][1] = Math.max(r[i][1], b[i][1]);
            }
        }
        return r;
    }
}
