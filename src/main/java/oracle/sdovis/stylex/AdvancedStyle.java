package oracle.sdovis.stylex;

import java.awt.Graphics2D;

import oracle.sdovis.style.Style;

/**
 * A style of type ADVANCED (buckets, charts, collections, heat maps), whose legend entry may
 * take several rows.
 */
public interface AdvancedStyle extends Style
{
    /**
     * The width in pixels the legend of this style needs, with labels in the given font size.
     */
    public int getMaxLegendWidth(Graphics2D g, int fontSize);
}
