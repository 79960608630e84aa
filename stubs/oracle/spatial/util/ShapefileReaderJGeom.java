// Stand-in for the outside geometry library's shapefile reader: header, record index (.shx) and
// record geometries of an ESRI shapefile (.shp) (replacement, see README).
package oracle.spatial.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.spatial.geometry.JGeometry;

public class ShapefileReaderJGeom {

    private RandomAccessFile shp;
    private RandomAccessFile shx;
    private int shapeType;
    private double minX, minY, maxX, maxY;
    private int numRecords;

    /** Opens name + ".shp" and name + ".shx" (name may end with ".shp"). */
    public ShapefileReaderJGeom(String name) throws IOException {
        String base = name.toLowerCase().endsWith(".shp") ? name.substring(0, name.length() - 4) : name;
        shp = new RandomAccessFile(find(base, "shp"), "r");
        File x = find(base, "shx");
        if (x.exists()) shx = new RandomAccessFile(x, "r");
        byte[] h = new byte[100];
        shp.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        shapeType = b.getInt(32);
        minX = b.getDouble(36);
        minY = b.getDouble(44);
        maxX = b.getDouble(52);
        maxY = b.getDouble(60);
        if (shx != null) numRecords = (int) ((shx.length() - 100) / 8);
    }

    private static File find(String base, String ext) {
        File f = new File(base + "." + ext);
        if (!f.exists()) {
            File up = new File(base + "." + ext.toUpperCase());
            if (up.exists()) return up;
        }
        return f;
    }

    public int getShpFileType() {
        return shapeType;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public int numRecords() {
        return numRecords;
    }

    /** The content of record i (0-based), starting with its shape type. */
    public synchronized byte[] getGeometryBytes(int i) throws IOException {
        long off;
        if (shx != null) {
            shx.seek(100L + 8L * i);
            off = 2L * (shx.readInt() & 0xffffffffL);
        } else {
            off = 100;
            for (int k = 0; k < i; k++) {
                shp.seek(off + 4);
                off += 8 + 2L * shp.readInt();
            }
        }
        shp.seek(off + 4);
        int len = 2 * shp.readInt();
        byte[] c = new byte[len];
        shp.readFully(c);
        return c;
    }

    /** The box {minX, minY, maxX, maxY} of a record's content, or null for a null shape. */
    public static double[] getRecordBox(byte[] c) {
        ByteBuffer b = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
        int t = b.getInt(0);
        if (t == 0) return null;
        if (t == 1 || t == 11 || t == 21) {
            double x = b.getDouble(4), y = b.getDouble(12);
            return new double[] {x, y, x, y};
        }
        return new double[] {b.getDouble(4), b.getDouble(12), b.getDouble(20), b.getDouble(28)};
    }

    /**
     * The geometry of a record's content: points, multipoints, lines and polygons (rings grouped
     * by orientation: a clockwise ring starts a polygon, counterclockwise rings are its holes).
     * Z types give 3D geometries; measures are dropped.
     */
    public static JGeometry getGeometry(byte[] c, int srid) {
        ByteBuffer b = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
        int t = b.getInt(0);
        boolean hasZ = t >= 11 && t <= 18;
        int base = t % 10;
        int dim = hasZ ? 3 : 2;
        if (t == 0) return null;
        if (base == 1) {
            double x = b.getDouble(4), y = b.getDouble(12);
            return hasZ ? new JGeometry(x, y, b.getDouble(20), srid) : new JGeometry(x, y, srid);
        }
        if (base == 8) {
            int n = b.getInt(36);
            double[] o = new double[n * dim];
            int zOff = 40 + 16 * n + 16;
            for (int i = 0; i < n; i++) {
                o[i * dim] = b.getDouble(40 + 16 * i);
                o[i * dim + 1] = b.getDouble(48 + 16 * i);
                if (hasZ) o[i * dim + 2] = b.getDouble(zOff + 8 * i);
            }
            return new JGeometry(dim * 1000 + 5, srid, new int[] {1, 1, n}, o);
        }
        int numParts = b.getInt(36), numPoints = b.getInt(40);
        int[] parts = new int[numParts + 1];
        for (int i = 0; i < numParts; i++) parts[i] = b.getInt(44 + 4 * i);
        parts[numParts] = numPoints;
        int ptOff = 44 + 4 * numParts;
        int zOff = ptOff + 16 * numPoints + 16;
        List<double[]> rings = new ArrayList<>();
        for (int p = 0; p < numParts; p++) {
            int n = parts[p + 1] - parts[p];
            double[] o = new double[n * dim];
            for (int i = 0; i < n; i++) {
                int k = parts[p] + i;
                o[i * dim] = b.getDouble(ptOff + 16 * k);
                o[i * dim + 1] = b.getDouble(ptOff + 16 * k + 8);
                if (hasZ) o[i * dim + 2] = b.getDouble(zOff + 8 * k);
            }
            rings.add(o);
        }
        if (base == 3) {
            return build(rings, null, dim, srid, rings.size() == 1 ? 2 : 6);
        }
        // polygons: shapefile outer rings are clockwise; SDO wants outer counterclockwise
        List<Integer> etypes = new ArrayList<>();
        int outers = 0;
        for (int r = 0; r < rings.size(); r++) {
            double[] o = rings.get(r);
            boolean cw = area(o, dim) < 0;
            if (cw || outers == 0) {
                outers++;
                etypes.add(1003);
                if (cw) rings.set(r, GeometryUtil.reverseCoordinates(o, dim));
            } else {
                etypes.add(2003);
                rings.set(r, GeometryUtil.reverseCoordinates(o, dim));
            }
        }
        return build(rings, etypes, dim, srid, outers > 1 ? 7 : 3);
    }

    private static JGeometry build(List<double[]> parts, List<Integer> etypes, int dim, int srid, int type) {
        int[] ei = new int[parts.size() * 3];
        int len = 0;
        for (double[] p : parts) len += p.length;
        double[] o = new double[len];
        int pos = 0;
        for (int i = 0; i < parts.size(); i++) {
            ei[3 * i] = pos + 1;
            ei[3 * i + 1] = etypes == null ? 2 : etypes.get(i);
            ei[3 * i + 2] = 1;
            System.arraycopy(parts.get(i), 0, o, pos, parts.get(i).length);
            pos += parts.get(i).length;
        }
        return new JGeometry(dim * 1000 + type, srid, ei, o);
    }

    private static double area(double[] o, int dim) {
        double a = 0;
        int n = o.length / dim;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            a += o[i * dim] * o[j * dim + 1] - o[j * dim] * o[i * dim + 1];
        }
        return a / 2;
    }

    public void closeShapefile() throws IOException {
        if (shp != null) shp.close();
        if (shx != null) shx.close();
        shp = null;
        shx = null;
    }
}
