/*
 * Converts an SDO-style geometry (type code, element info triples and ordinates) into vector tile
 * command integers. encode scales data coordinates into the tile's integer grid with toTile,
 * collects each element's points while dropping consecutive duplicates, fixes ring orientation
 * using area, and feeds commands and points to a Cursor that delta- and zigzag-encodes them.
 * Points and multipoints become one MoveTo; each line or ring element gets its own MoveTo and
 * LineTo, rings also a ClosePath.
 */
package oracle.sdovis.vt;

import java.util.ArrayList;

import oracle.mapviewer.share.SimpleGeometry;

/**
 * Encodes a geometry as the command integers of a vector tile feature (MoveTo, LineTo,
 * ClosePath with zigzag-encoded coordinate deltas), in the tile's integer coordinates with the
 * y axis pointing down. Polygon exterior rings come out with positive area in tile coordinates
 * (clockwise on screen), holes with negative area. Arcs are taken by their vertices.
 */
public class GeometryEncoder
{
    private static final int MOVE_TO = 1;
    private static final int LINE_TO = 2;
    private static final int CLOSE_PATH = 7;

    /** The command integers, or null when nothing of the geometry is left to encode. */
    public static int[] encode(SimpleGeometry g, VectorTile vt)
    {
        double[] mbr = vt.getMBR();
        int extent = vt.getTileScheme().getTileExtent();
        // Scale from data units to tile units, e.g. extent 4096 over a tile 2048 units wide gives
        // 2 tile units per data unit.
        double sx = extent / (mbr[2] - mbr[0]);
        double sy = extent / (mbr[3] - mbr[1]);
        Cursor c = new Cursor();
        // Last digit of the gtype: 1 and 5 points, 2 and 6 lines, 3 and 7 polygons; 2003 gives 3.
        int type = g.gtype % 10;
        int dim = Math.max(2, g.dim);
        double[] ords = g.ordinates;
        int[] ei = g.elemInfo;

        if (type == 1 || type == 5)
        {
            ArrayList<int[]> pts = new ArrayList<int[]>();
            if (ords == null || ei == null)
            {
                if (!Double.isNaN(g.x))
                    pts.add(toTile(g.x, g.y, mbr, sx, sy));
            }
            else
            {
                for (int i = 0; i < ei.length; i += 3)
                {
                    if (ei[i + 1] != 1 || ei[i + 2] == 0)
                        continue; // orientation vectors are no points
                    int start = ei[i] - 1;
                    // An element's ordinates run from its own 1-based offset up to the next
                    // element's offset, or to the end of the array for the last element.
                    int end = (i + 3 < ei.length) ? ei[i + 3] - 1 : ords.length;
                    for (int k = start; k + 1 < end; k += dim)
                        pts.add(toTile(ords[k], ords[k + 1], mbr, sx, sy));
                }
            }
            if (pts.isEmpty())
                return null;
            c.command(MOVE_TO, pts.size());
            for (int[] p : pts)
                c.point(p);
            return c.result();
        }
        if (ords == null || ei == null || (type != 2 && type != 6 && type != 3 && type != 7))
            return null;

        int next = 0;
        while (next < ei.length)
        {
            int i = next;
            int etype = ei[i + 1];
            int interp = ei[i + 2];
            int start = ei[i] - 1;
            next = i + 3;
            // For compound elements interp holds the subelement count, so with interp 2 the next
            // element starts 9 entries on and the whole chain's points are read as one run.
            if (etype == 4 || etype == 1005 || etype == 2005)
                next = i + 3 * (interp + 1); // a compound chain: its subelements follow
            int end = (next < ei.length) ? ei[next] - 1 : ords.length;
            int baseType = etype % 1000;
            ArrayList<int[]> pts = new ArrayList<int[]>();
            // An optimized rectangle stores only two corners and is expanded into a closed
            // five-point ring.
            if ((baseType == 3) && interp == 3)
            {
                // rectangle given by two corners
                double x1 = ords[start], y1 = ords[start + 1];
                double x2 = ords[start + dim], y2 = ords[start + dim + 1];
                double[][] corners = { { x1, y1 }, { x2, y1 }, { x2, y2 }, { x1, y2 }, { x1, y1 } };
                for (double[] p : corners)
                    addDistinct(pts, toTile(p[0], p[1], mbr, sx, sy));
            }
            else
            {
                for (int k = start; k + 1 < end; k += dim)
                    addDistinct(pts, toTile(ords[k], ords[k + 1], mbr, sx, sy));
            }
            // A line with fewer than two distinct tile points has collapsed at this scale and is
            // left out.
            if (baseType == 2 || etype == 4)
            {
                if (pts.size() < 2)
                    continue;
                c.command(MOVE_TO, 1);
                c.point(pts.get(0));
                c.command(LINE_TO, pts.size() - 1);
                for (int k = 1; k < pts.size(); k++)
                    c.point(pts.get(k));
            }
            else if (baseType == 3 || etype == 1005 || etype == 2005)
            {
                // the ring's closing point is given by ClosePath
                if (pts.size() > 1 && sameAs(pts.get(0), pts.get(pts.size() - 1)))
                    pts.remove(pts.size() - 1);
                if (pts.size() < 3)
                    continue;
                // Outer rings (etype 1003, 1005, or plain 3) must come out with positive area and
                // inner rings (2003, 2005) with negative area; a ring with the wrong sign is
                // reversed.
                boolean exterior = (etype / 1000) != 2;
                if ((area(pts) > 0) != exterior)
                    java.util.Collections.reverse(pts);
                c.command(MOVE_TO, 1);
                c.point(pts.get(0));
                c.command(LINE_TO, pts.size() - 1);
                for (int k = 1; k < pts.size(); k++)
                    c.point(pts.get(k));
                c.command(CLOSE_PATH, 1);
            }
        }
        return c.result();
    }

    private static int[] toTile(double x, double y, double[] mbr, double sx, double sy)
    {
        // y is flipped: data maxy maps to tile row 0 and miny to row extent.
        return new int[] { (int) Math.round((x - mbr[0]) * sx), (int) Math.round((mbr[3] - y) * sy) };
    }

    private static boolean sameAs(int[] a, int[] b)
    {
        return a[0] == b[0] && a[1] == b[1];
    }

    private static void addDistinct(ArrayList<int[]> pts, int[] p)
    {
        if (pts.isEmpty() || !sameAs(pts.get(pts.size() - 1), p))
            pts.add(p);
    }

    /** Surveyor's formula in tile coordinates. */
    private static long area(ArrayList<int[]> pts)
    {
        long a = 0;
        for (int i = 0; i < pts.size(); i++)
        {
            int[] p = pts.get(i);
            int[] q = pts.get((i + 1) % pts.size());
            // Products are taken as long so large tile coordinates cannot overflow int.
            a += (long) p[0] * q[1] - (long) q[0] * p[1];
        }
        return a;
    }

    /** Collects command integers; points are written as deltas from the previous point. */
    private static class Cursor
    {
        private final ArrayList<Integer> out = new ArrayList<Integer>();
        private int cx = 0, cy = 0;

        void command(int id, int count)
        {
            // The command id sits in the low three bits and the count above them, e.g. MoveTo with
            // 1 point is 9 and LineTo with 3 points is 26.
            out.add((id & 0x7) | (count << 3));
        }

        void point(int[] p)
        {
            // Deltas carry over between elements, so each element's first MoveTo is relative to
            // the last point of the element before.
            out.add(zigzag(p[0] - cx));
            out.add(zigzag(p[1] - cy));
            cx = p[0];
            cy = p[1];
        }

        int[] result()
        {
            if (out.isEmpty())
                return null;
            int[] r = new int[out.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = out.get(i);
            return r;
        }

        private static int zigzag(int n)
        {
            // Zigzag maps signed to unsigned so small negatives stay small: 0, -1, 1, -2 become 0,
            // 1, 2, 3.
            return (n << 1) ^ (n >> 31);
        }
    }
}
