// Stand-in for the outside geometry library's disk R-tree for shapefiles: record boxes of a
// shapefile kept in an index file (<name>.oix, a format of its own) and searched in memory
// (replacement, see README).
package oracle.spatial.shape.rtree;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import oracle.spatial.util.RTree;
import oracle.spatial.util.ShapefileReaderJGeom;

public class Rtree {

    private static final int MAGIC = 0x4F495831; // "OIX1"

    private static final class Rec {
        final int id;
        final double w, h;

        Rec(int id, double w, double h) {
            this.id = id;
            this.w = w;
            this.h = h;
        }
    }

    private final RTree tree;
    private int nodeCacheSize = 300;

    private Rtree(RTree tree) {
        this.tree = tree;
    }

    private static String base(String name) {
        return name.toLowerCase().endsWith(".shp") ? name.substring(0, name.length() - 4) : name;
    }

    /** Builds the index of the shapefile's record boxes, writes it to name + ".oix" and returns it; null on failure. */
    public static Rtree createPackedShapeRtree(String name, int dims, int fanout) {
        try {
            return createIndex(base(name));
        } catch (IOException e) {
            return null;
        }
    }

    private static Rtree createIndex(String b) throws IOException {
        ShapefileReaderJGeom shp = new ShapefileReaderJGeom(b);
        int n = shp.numRecords();
        ArrayList<double[]> boxes = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            for (int i = 0; i < n; i++) {
                double[] box = ShapefileReaderJGeom.getRecordBox(shp.getGeometryBytes(i));
                if (box == null) continue;
                boxes.add(box);
                ids.add(i + 1);
            }
        } finally {
            shp.closeShapefile();
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(b + ".oix")))) {
            out.writeInt(MAGIC);
            out.writeInt(boxes.size());
            for (int i = 0; i < boxes.size(); i++) {
                out.writeInt(ids.get(i));
                for (double v : boxes.get(i)) out.writeDouble(v);
            }
        }
        return open(b, true);
    }

    /** Reads the index file name + ".oix". */
    public static Rtree open(String name, boolean readOnly) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(base(name) + ".oix")))) {
            if (in.readInt() != MAGIC) throw new IOException("Not an index file: " + name + ".oix");
            int n = in.readInt();
            double[][][] boxes = new double[n][][];
            Object[] ids = new Object[n];
            for (int i = 0; i < n; i++) {
                int id = in.readInt();
                double x1 = in.readDouble(), y1 = in.readDouble(), x2 = in.readDouble(), y2 = in.readDouble();
                ids[i] = new Rec(id, x2 - x1, y2 - y1);
                boxes[i] = new double[][] {{x1, x2}, {y1, y2}};
            }
            RTree t = new RTree(2, 8, 1);
            t.packTree(boxes, ids);
            return new Rtree(t);
        }
    }

    /**
     * Adds the 1-based record numbers whose box meets box ({x range}, {y range}) to entries.
     * With a filter {w, h}, records with an extent that is smaller than w and h are skipped.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean search(double[][] box, double[] filter, int maxLevel, ArrayList<Integer> entries) {
        ArrayList found = new ArrayList();
        tree.search(box, found);
        for (Object o : found) {
            Rec r = (Rec) o;
            if (filter != null && (r.w > 0 || r.h > 0) && r.w < filter[0] && r.h < filter[1]) continue;
            entries.add(r.id);
        }
        java.util.Collections.sort(entries);
        return true;
    }

    public int getNodeCacheSize() {
        return nodeCacheSize;
    }

    public void setNodeCacheSize(int size) {
        nodeCacheSize = size;
    }

    /** The index stays usable in memory; there is no open file to release. */
    public void close() {
    }
}
