package oracle.sdovis.util;

import java.awt.geom.Rectangle2D;

/**
 * Keeps the device areas already taken by labels and markers, so new ones can avoid them.
 */
public interface ConflictResolver
{
    /** Records an area as taken. */
    public void insert(Rectangle2D r);

    /** Records the area x, y, w, h as taken. */
    public void insert(double x, double y, double w, double h);

    /** Whether an area overlaps any recorded one. */
    public boolean conflicts(Rectangle2D r);

    public boolean conflicts(double x, double y, double w, double h);
}
