/*
 * Holds an optional pie radius override for one feature; the initial -1 marks it unset, and the
 * constructor tags the modifiers "ADVANCED".
 */
package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleModifiers;

/**
 * Pie radius in pixels.
 */
public class PieChartStyleModifiers extends StyleModifiers
{
    private int pieRadius = -1;

    public PieChartStyleModifiers()
    {
        super();
        styleType = "ADVANCED";
    }

    public int getPieRadius()
    {
        return pieRadius;
    }

    public void setPieRadius(int r)
    {
        pieRadius = r;
    }
}
