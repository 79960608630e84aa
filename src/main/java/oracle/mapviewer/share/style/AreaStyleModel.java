package oracle.mapviewer.share.style;

import java.awt.Color;

/**
 * Model of an AREA style: fill color or fill pattern image, border color and width, and an
 * optional named line style for the border. The definition is an SVG g element of class "area"
 * whose style holds fill, stroke, stroke-width and line-style, with a fill-pattern element
 * telling whether the pattern image is repeated.
 */
public class AreaStyleModel extends StyleModel
{
    private Color fillColor = null;
    private Color borderColor = null;
    private float borderWidth = 1.0f;
    private String borderStyleName = null;
    private byte[] fillPatternImage = null;
    private boolean repeatFillPattern = true;

    public int getType()
    {
        return 4;
    }

    /**
     * 2 when a fill pattern image is set, else 1 (plain fill color).
     */
    public int getAreaStyleType()
    {
        return fillPatternImage != null ? 2 : 1;
    }

    public Color getFillColor()
    {
        return fillColor;
    }

    public void setFillColor(Color c)
    {
        fillColor = c;
    }

    public Color getBorderColor()
    {
        return borderColor;
    }

    public void setBorderColor(Color c)
    {
        borderColor = c;
    }

    public float getBorderWidth()
    {
        return borderWidth;
    }

    public void setBorderWidth(float w)
    {
        borderWidth = w;
    }

    public String getBorderStyleName()
    {
        return borderStyleName;
    }

    public void setBorderStyleName(String name)
    {
        borderStyleName = name;
    }

    public byte[] getFillPatternImage()
    {
        return fillPatternImage;
    }

    public void setFillPatternImage(byte[] image)
    {
        fillPatternImage = image;
    }

    public boolean isRepeatFillPattern()
    {
        return repeatFillPattern;
    }

    public void setRepeatFillPattern(boolean b)
    {
        repeatFillPattern = b;
    }

    public String[] getStyleDependency()
    {
        return borderStyleName == null ? null : new String[] { borderStyleName };
    }

    public String toXMLString()
    {
        StringBuilder sb = svgStart(getDescription(), "area");
        sb.append(" style=\"");
        sb.append(StyleUtils.colorEntry("stroke", borderColor));
        sb.append(StyleUtils.colorEntry("fill", fillColor));
        sb.append("stroke-width:").append(num(borderWidth)).append(";");
        if (borderStyleName != null)
            sb.append("line-style:").append(escape(borderStyleName)).append(";");
        sb.append("\">\n");
        if (fillPatternImage != null)
            sb.append("<fill-pattern repeat=\"").append(repeatFillPattern).append("\"/>\n");
        sb.append("</g>\n</svg>");
        return sb.toString();
    }
}
