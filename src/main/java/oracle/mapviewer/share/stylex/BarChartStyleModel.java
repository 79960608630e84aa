/*
 * Keeps the chart settings in fields with fixed defaults and turns them into AdvancedStyle XML in
 * toXMLString, which reads every field. Setters store values as given, except setBars, which swaps
 * null for an empty array so that bars is never null for getNumBars, clone or the XML loop. Width
 * and height are read either truncated to int or as double, and getBarSize bundles both with the
 * unit. No setter checks ranges, so negative sizes or a minimum above the maximum are written out
 * as they stand.
 */
package oracle.mapviewer.share.stylex;

import java.awt.Color;

import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;

/**
 * Model of a bar chart style: chart width and height with their unit, the bars (attribute name
 * and color), whether the bars share one scale (with an optional fixed value range), whether an
 * x axis is drawn, and the stroke color. The definition is an AdvancedStyle element holding a
 * BarChartStyle element with width, height, share_scale, show_x_axis, min_value, max_value,
 * stroke and stroke-opacity attributes and one Bar element (name, color) per bar.
 */
public class BarChartStyleModel extends StyleModel
{
    private double width = 20;
    private double height = 20;
    private String sizeUnit = null;
    private BarInfo[] bars = new BarInfo[0];
    private boolean shareScale = true;
    private boolean showXAxis = false;
    /**
     * NaN in either bound means there is no fixed range; both bounds must be numbers for the range
     * to be written.
     */
    private double minValue = Double.NaN;
    private double maxValue = Double.NaN;
    private Color strokeColor = null;

    public BarChartStyleModel()
    {
    }

    public BarChartStyleModel(BarInfo[] bars)
    {
        setBars(bars);
    }

    public int getType()
    {
        return 9;
    }

    /**
     * Casting truncates toward zero, so a width of 20.7 reads back as 20; use getDoubleWidth to
     * keep the fraction.
     */
    public int getWidth()
    {
        return (int) width;
    }

    public double getDoubleWidth()
    {
        return width;
    }

    public void setWidth(double w)
    {
        width = w;
    }

    public int getHeight()
    {
        return (int) height;
    }

    public double getDoubleHeight()
    {
        return height;
    }

    public void setHeight(double h)
    {
        height = h;
    }

    public String getSizeUnit()
    {
        return sizeUnit;
    }

    public void setSizeUnit(String unit)
    {
        sizeUnit = unit;
    }

    public SizeDefinition2D getBarSize()
    {
        return new SizeDefinition2D(width, height, sizeUnit);
    }

    public BarInfo[] getBars()
    {
        return bars;
    }

    public void setBars(BarInfo[] bars)
    {
        // With null, getNumBars returns 0 and toXMLString writes a BarChartStyle element with no
        // Bar children.
        this.bars = bars != null ? bars : new BarInfo[0];
    }

    public int getNumBars()
    {
        return bars.length;
    }

    public BarInfo getBarInfo(int i)
    {
        // There is no bounds check, so an index outside 0 to getNumBars()-1 throws
        // ArrayIndexOutOfBoundsException.
        return bars[i];
    }

    public boolean isShareScale()
    {
        return shareScale;
    }

    public void setShareScale(boolean b)
    {
        shareScale = b;
    }

    public boolean isShowXAxis()
    {
        return showXAxis;
    }

    public void setShowXAxis(boolean b)
    {
        showXAxis = b;
    }

    /**
     * NaN when no fixed range is set.
     */
    public double getMinValue()
    {
        return minValue;
    }

    public double getMaxValue()
    {
        return maxValue;
    }

    /**
     * Both bounds are set together; passing NaN for either one drops the range from the XML.
     */
    public void setMinMaxValues(double min, double max)
    {
        minValue = min;
        maxValue = max;
    }

    public Color getStrokeColor()
    {
        return strokeColor;
    }

    public void setStrokeColor(Color c)
    {
        strokeColor = c;
    }

    public Object clone()
    {
        BarChartStyleModel m = (BarChartStyleModel) super.clone();
        // The array is copied, but a Java array clone is shallow, so the copy and the original
        // share the same BarInfo objects.
        m.bars = bars.clone();
        return m;
    }

    public String toXMLString()
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n<BarChartStyle");
        sb.append(" width=\"").append(size(width, sizeUnit)).append("\"");
        sb.append(" height=\"").append(size(height, sizeUnit)).append("\"");
        sb.append(" share_scale=\"").append(shareScale).append("\"");
        sb.append(" show_x_axis=\"").append(showXAxis).append("\"");
        // If only one bound is a number, neither min_value nor max_value is written.
        if (!Double.isNaN(minValue) && !Double.isNaN(maxValue))
        {
            sb.append(" min_value=\"").append(num(minValue)).append("\"");
            sb.append(" max_value=\"").append(num(maxValue)).append("\"");
        }
        if (strokeColor != null)
        {
            sb.append(" stroke=\"").append(StyleUtils.getHexidecimalString(strokeColor)).append("\"");
            // Opacity is written as the 0–255 alpha value and only when the color is not fully
            // opaque, so alpha 128 gives stroke-opacity="128".
            if (strokeColor.getAlpha() != 255)
                sb.append(" stroke-opacity=\"").append(strokeColor.getAlpha()).append("\"");
        }
        sb.append(">\n");
        for (BarInfo b : bars)
        {
            sb.append("<Bar name=\"").append(escape(b.getName())).append("\"");
            // A bar with no color gets a Bar element with only its name.
            if (b.getColor() != null)
                sb.append(" color=\"").append(StyleUtils.getHexidecimalString(b.getColor())).append("\"");
            sb.append("/>\n");
        }
        sb.append("</BarChartStyle>\n</AdvancedStyle>");
        return sb.toString();
    }
}
