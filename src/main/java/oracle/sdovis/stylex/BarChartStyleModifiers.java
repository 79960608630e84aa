/*
 * Carries the bar width and height in pixels that a bar chart style works out for one request;
 * both start at -1 until set, and the type name is ADVANCED.
 */
package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleModifiers;

/**
 * Bar chart size in pixels.
 */
public class BarChartStyleModifiers extends StyleModifiers
{
    private int barWidth = -1;
    private int barHeight = -1;

    public BarChartStyleModifiers()
    {
        super();
        styleType = "ADVANCED";
    }

    public int getBarWidth()
    {
        return barWidth;
    }

    public void setBarWidth(int w)
    {
        barWidth = w;
    }

    public int getBarHeight()
    {
        return barHeight;
    }

    public void setBarHeight(int h)
    {
        barHeight = h;
    }
}
