package oracle.sdovis.util;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of device rectangles taken by labels and markers, with overlap tests against all of
 * them.
 */
public class RectArray implements ConflictResolver
{
    private ArrayList<Rectangle2D> rects;

    public RectArray(int capacity)
    {
        rects = new ArrayList<Rectangle2D>(Math.max(capacity, 1));
    }

    public void insert(Rectangle2D r)
    {
        if (r != null)
            rects.add(r);
    }

    public void insert(double x, double y, double w, double h)
    {
        rects.add(new Rectangle2D.Double(x, y, w, h));
    }

    public void addAll(RectArray other)
    {
        if (other != null && other != this)
            rects.addAll(other.rects);
    }

    /** Adds the Rectangle2D elements of a collection. */
    public void addAll(Collection c)
    {
        if (c == null)
            return;
        for (Object o : c)
        {
            if (o instanceof Rectangle2D)
                rects.add((Rectangle2D) o);
        }
    }

    public boolean conflicts(Rectangle2D r)
    {
        if (r == null)
            return false;
        return conflicts(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public boolean conflicts(double x, double y, double w, double h)
    {
        for (int i = 0; i < rects.size(); i++)
        {
            if (rects.get(i).intersects(x, y, w, h))
                return true;
        }
        return false;
    }

    /** The summed area (device pixels, rounded) by which r overlaps the recorded rectangles. */
    public int agregateConflictArea(Rectangle2D r)
    {
        if (r == null)
            return 0;
        double area = 0.0;
        for (int i = 0; i < rects.size(); i++)
        {
            Rectangle2D c = rects.get(i);
            if (c.intersects(r))
            {
                Rectangle2D in = c.createIntersection(r);
                area += in.getWidth() * in.getHeight();
            }
        }
        return (int) Math.round(area);
    }

    public Rectangle2D elementAt(int i)
    {
        return rects.get(i);
    }

    public int size()
    {
        return rects.size();
    }

    /** Drops all rectangles. */
    public void freeAll()
    {
        rects.clear();
    }

    /** Same as freeAll, for reuse of the array with the next map. */
    public void reset()
    {
        rects.clear();
    }
}
