package oracle.sdovis.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Helpers on device shapes: clipping, length, linear referencing along the outline, hash
 * marks, and writing a shape to an object stream. Curved segments are flattened.
 */
public class ShapeUtil
{
    private static final double FLATNESS = 0.25;

    /**
     * The straight segments of a shape, four values each (start x, start y, end x, end y). A
     * close adds the segment back to its sub-path's start. Null for a shape without segments.
     */
    public static double[] lrSegmentPoints(Shape shp)
    {
        double[] segs = segments(shp);
        return (segs.length == 0) ? null : segs;
    }

    /**
     * Fills seg with the segment (start x, start y, end x, end y) holding the point at the given
     * fraction of the shape's length. Returns false when there is none.
     */
    public static boolean lrSegmentPoints(Shape shp, double pos, double[] seg)
    {
        double[] segs = segments(shp);
        int i = locate(segs, pos);
        if (i < 0)
            return false;
        System.arraycopy(segs, 4 * i, seg, 0, 4);
        return true;
    }

    /**
     * Fills pt with the point at the given fraction (0 to 1) of the shape's length. Returns false
     * when pos is outside 0..1 or the shape has no length.
     */
    public static boolean lrPoint(Shape shp, double pos, float[] pt)
    {
        double[] segs = segments(shp);
        if (pos < 0.0 || pos > 1.0)
            return false;
        double total = length(segs);
        if (total <= 0.0)
            return false;
        double target = pos * total;
        double run = 0.0;
        for (int i = 0; i < segs.length; i += 4)
        {
            double len = Point2D.distance(segs[i], segs[i + 1], segs[i + 2], segs[i + 3]);
            if (run + len >= target || i + 4 >= segs.length)
            {
                double t = (len == 0.0) ? 0.0 : Math.min(1.0, (target - run) / len);
                pt[0] = (float) (segs[i] + t * (segs[i + 2] - segs[i]));
                pt[1] = (float) (segs[i + 1] + t * (segs[i + 3] - segs[i + 1]));
                return true;
            }
            run += len;
        }
        return false;
    }

    private static int locate(double[] segs, double pos)
    {
        if (pos < 0.0 || pos > 1.0 || segs.length == 0)
            return -1;
        double target = pos * length(segs);
        double run = 0.0;
        for (int i = 0; i < segs.length; i += 4)
        {
            run += Point2D.distance(segs[i], segs[i + 1], segs[i + 2], segs[i + 3]);
            if (run >= target)
                return i / 4;
        }
        return segs.length / 4 - 1;
    }

    /** Length of the shape's outline. */
    public static double lengthOf(Shape shp)
    {
        return length(segments(shp));
    }

    private static double length(double[] segs)
    {
        double len = 0.0;
        for (int i = 0; i < segs.length; i += 4)
            len += Point2D.distance(segs[i], segs[i + 1], segs[i + 2], segs[i + 3]);
        return len;
    }

    private static double[] segments(Shape shp)
    {
        ArrayList<double[]> list = new ArrayList<double[]>();
        if (shp != null)
        {
            double[] c = new double[6];
            double sx = 0, sy = 0, lx = 0, ly = 0;
            for (PathIterator pi = shp.getPathIterator(null, FLATNESS); !pi.isDone(); pi.next())
            {
                switch (pi.currentSegment(c))
                {
                case PathIterator.SEG_MOVETO:
                    sx = lx = c[0];
                    sy = ly = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    list.add(new double[] { lx, ly, c[0], c[1] });
                    lx = c[0];
                    ly = c[1];
                    break;
                case PathIterator.SEG_CLOSE:
                    list.add(new double[] { lx, ly, sx, sy });
                    lx = sx;
                    ly = sy;
                    break;
                default:
                }
            }
        }
        double[] segs = new double[list.size() * 4];
        for (int i = 0; i < list.size(); i++)
            System.arraycopy(list.get(i), 0, segs, 4 * i, 4);
        return segs;
    }

    /** First and last point of the shape {x0, y0, xn, yn}, or null for an empty shape. */
    public static double[] getEndPoints(Shape shp)
    {
        if (shp == null)
            return null;
        double[] c = new double[6];
        double[] ends = null;
        double sx = 0, sy = 0;
        for (PathIterator pi = shp.getPathIterator(null, FLATNESS); !pi.isDone(); pi.next())
        {
            int type = pi.currentSegment(c);
            if (type == PathIterator.SEG_CLOSE)
            {
                ends[2] = sx;
                ends[3] = sy;
                continue;
            }
            if (ends == null)
                ends = new double[] { c[0], c[1], c[0], c[1] };
            if (type == PathIterator.SEG_MOVETO)
            {
                sx = c[0];
                sy = c[1];
            }
            ends[2] = c[0];
            ends[3] = c[1];
        }
        return ends;
    }

    /** Projects (px, py) on the line through (x1, y1) and (x2, y2); the result goes into out. */
    public static void projection(double px, double py, double x1, double y1, double x2,
                                  double y2, Point2D out)
    {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        if (len2 == 0.0)
        {
            out.setLocation(x1, y1);
            return;
        }
        double t = ((px - x1) * dx + (py - y1) * dy) / len2;
        out.setLocation(x1 + t * dx, y1 + t * dy);
    }

    /**
     * Clips the segment in (x1, y1, x2, y2) to a rectangle (Liang-Barsky); the clipped segment
     * goes into out. Returns false when no part of the segment is inside.
     */
    public static boolean clipLineSegment(double[] in, Rectangle2D rect, double[] out)
    {
        double x1 = in[0], y1 = in[1], x2 = in[2], y2 = in[3];
        double dx = x2 - x1, dy = y2 - y1;
        double[] p = { -dx, dx, -dy, dy };
        double[] q = { x1 - rect.getMinX(), rect.getMaxX() - x1, y1 - rect.getMinY(),
                       rect.getMaxY() - y1 };
        double t0 = 0.0, t1 = 1.0;
        for (int i = 0; i < 4; i++)
        {
            if (p[i] == 0.0)
            {
                if (q[i] < 0.0)
                    return false;
            }
            else
            {
                double r = q[i] / p[i];
                if (p[i] < 0.0)
                {
                    if (r > t1)
                        return false;
                    if (r > t0)
                        t0 = r;
                }
                else
                {
                    if (r < t0)
                        return false;
                    if (r < t1)
                        t1 = r;
                }
            }
        }
        out[0] = x1 + t0 * dx;
        out[1] = y1 + t0 * dy;
        out[2] = x1 + t1 * dx;
        out[3] = y1 + t1 * dy;
        return true;
    }

    /**
     * The parts of a line string inside a rectangle, as an open path; null when no part is
     * inside.
     */
    public static Shape clipLineString(Rectangle2D clip, Shape shp)
    {
        if (shp == null || clip == null)
            return null;
        if (clip.contains(shp.getBounds2D()))
            return shp;
        double[] segs = segments(shp);
        GeneralPath gp = new GeneralPath();
        double[] out = new double[4];
        double[] in = new double[4];
        boolean any = false;
        double lastx = Double.NaN, lasty = Double.NaN;
        for (int i = 0; i < segs.length; i += 4)
        {
            System.arraycopy(segs, i, in, 0, 4);
            if (!clipLineSegment(in, clip, out))
                continue;
            if (!any || out[0] != lastx || out[1] != lasty)
                gp.moveTo((float) out[0], (float) out[1]);
            gp.lineTo((float) out[2], (float) out[3]);
            lastx = out[2];
            lasty = out[3];
            any = true;
        }
        return any ? gp : null;
    }

    /**
     * Whether a shape touches a rectangle: one of its segments crosses it, or a closed part of
     * the shape holds it.
     */
    public static boolean intersects(Shape shp, Rectangle2D rect)
    {
        if (shp == null || rect == null)
            return false;
        if (!shp.getBounds2D().intersects(rect) && !rect.contains(shp.getBounds2D()))
            return false;
        double[] c = new double[6];
        Path2D.Double closed = new Path2D.Double(shp instanceof Path2D ?
                                   ((Path2D) shp).getWindingRule() : Path2D.WIND_EVEN_ODD);
        Path2D.Double part = null;
        double sx = 0, sy = 0, lx = 0, ly = 0;
        for (PathIterator pi = shp.getPathIterator(null, FLATNESS); !pi.isDone(); pi.next())
        {
            switch (pi.currentSegment(c))
            {
            case PathIterator.SEG_MOVETO:
                sx = lx = c[0];
                sy = ly = c[1];
                part = new Path2D.Double();
                part.moveTo(sx, sy);
                if (rect.contains(sx, sy))
                    return true;
                break;
            case PathIterator.SEG_LINETO:
                if (rect.intersectsLine(lx, ly, c[0], c[1]))
                    return true;
                lx = c[0];
                ly = c[1];
                if (part != null)
                    part.lineTo(lx, ly);
                break;
            case PathIterator.SEG_CLOSE:
                if (rect.intersectsLine(lx, ly, sx, sy))
                    return true;
                if (part != null)
                {
                    part.closePath();
                    closed.append(part, false);
                    part = null;
                }
                lx = sx;
                ly = sy;
                break;
            default:
            }
        }
        return closed.contains(rect.getCenterX(), rect.getCenterY());
    }

    /** Adds the open parts of a shape to lines and its closed parts to rings. */
    public static void extractLinesAndRings(Shape shp, GeneralPath lines, GeneralPath rings)
    {
        if (shp == null)
            return;
        double[] c = new double[6];
        Path2D.Double part = null;
        double sx = 0, sy = 0;
        for (PathIterator pi = shp.getPathIterator(null); !pi.isDone(); pi.next())
        {
            int type = pi.currentSegment(c);
            if (part == null && type != PathIterator.SEG_MOVETO && type != PathIterator.SEG_CLOSE)
            {
                part = new Path2D.Double();
                part.moveTo(sx, sy);
            }
            switch (type)
            {
            case PathIterator.SEG_MOVETO:
                if (part != null && lines != null)
                    lines.append(part, false);
                sx = c[0];
                sy = c[1];
                part = new Path2D.Double();
                part.moveTo(c[0], c[1]);
                break;
            case PathIterator.SEG_LINETO:
                part.lineTo(c[0], c[1]);
                break;
            case PathIterator.SEG_QUADTO:
                part.quadTo(c[0], c[1], c[2], c[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                part.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                break;
            case PathIterator.SEG_CLOSE:
                if (part != null)
                {
                    part.closePath();
                    if (rings != null)
                        rings.append(part, false);
                }
                part = null;
                break;
            default:
            }
        }
        if (part != null && lines != null)
            lines.append(part, false);
    }

    /**
     * Draws hash marks across a line: every gap pixels along it, a tick of the given length
     * perpendicular to it, centered on the line, with the current stroke.
     */
    public static void drawHashmarksOnShape(Graphics2D g2, Color hmColor, Shape shp, float gap,
                                            float length)
    {
        if (hmColor != null)
            g2.setColor(hmColor);
        drawHashmarks(g2, shp, gap, length);
    }

    /** As drawHashmarksOnShape, with the marks in the feature's grid color. */
    public static void drawHashmarksOnShapeUTFGrid(Graphics2D g2, Color hmColor, Shape shp,
                                                   float gap, float length, Color color)
    {
        if (color != null)
            g2.setColor(color);
        drawHashmarks(g2, shp, gap, length);
    }

    private static void drawHashmarks(Graphics2D g2, Shape shp, float gap, float length)
    {
        if (shp == null || gap <= 0f || length <= 0f)
            return;
        double[] segs = segments(shp);
        double half = length / 2.0;
        double next = gap;    // distance along the line of the next mark
        double run = 0.0;
        Line2D.Double tick = new Line2D.Double();
        for (int i = 0; i < segs.length; i += 4)
        {
            double dx = segs[i + 2] - segs[i];
            double dy = segs[i + 3] - segs[i + 1];
            double len = Math.sqrt(dx * dx + dy * dy);
            if (len == 0.0)
                continue;
            double nx = -dy / len * half, ny = dx / len * half;
            while (next <= run + len)
            {
                double t = (next - run) / len;
                double x = segs[i] + t * dx, y = segs[i + 1] + t * dy;
                tick.setLine(x - nx, y - ny, x + nx, y + ny);
                g2.draw(tick);
                next += gap;
            }
            run += len;
        }
    }

    /** Writes a shape's path (winding rule, then each segment's type and points). */
    public static void store(Shape shp, ObjectOutputStream out) throws IOException
    {
        PathIterator pi = shp.getPathIterator(null);
        out.writeInt(pi.getWindingRule());
        double[] c = new double[6];
        for (; !pi.isDone(); pi.next())
        {
            int type = pi.currentSegment(c);
            out.writeInt(type);
            for (int i = 0; i < pointCount(type) * 2; i++)
                out.writeDouble(c[i]);
        }
        out.writeInt(-1);
    }

    /** Reads a shape written by store. */
    public static Shape load(ObjectInputStream in) throws IOException
    {
        Path2D.Double p = new Path2D.Double(in.readInt());
        double[] c = new double[6];
        for (int type = in.readInt(); type != -1; type = in.readInt())
        {
            for (int i = 0; i < pointCount(type) * 2; i++)
                c[i] = in.readDouble();
            switch (type)
            {
            case PathIterator.SEG_MOVETO:
                p.moveTo(c[0], c[1]);
                break;
            case PathIterator.SEG_LINETO:
                p.lineTo(c[0], c[1]);
                break;
            case PathIterator.SEG_QUADTO:
                p.quadTo(c[0], c[1], c[2], c[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                p.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                break;
            case PathIterator.SEG_CLOSE:
                p.closePath();
                break;
            default:
                throw new IOException("Invalid path segment type " + type);
            }
        }
        return p;
    }

    private static int pointCount(int type)
    {
        switch (type)
        {
        case PathIterator.SEG_MOVETO:
        case PathIterator.SEG_LINETO:
            return 1;
        case PathIterator.SEG_QUADTO:
            return 2;
        case PathIterator.SEG_CUBICTO:
            return 3;
        default:
            return 0;
        }
    }
}
