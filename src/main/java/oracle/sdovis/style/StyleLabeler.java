package oracle.sdovis.style;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A style that draws label text at a point or centered in a rectangle.
 */
public interface StyleLabeler
{
    public void apply(Graphics2D g, float x, float y, String s, StyleModifiers stymods)
            throws StyleNotApplicableException;

    public void apply(Graphics2D g, Rectangle2D rect, String s, StyleModifiers stymods)
            throws StyleNotApplicableException;
}
