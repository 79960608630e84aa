package oracle.mapviewer.share.style;

import java.awt.Color;

/**
 * Model of a COLOR style: a fill color and a stroke color with its width. The definition is an
 * SVG g element of class "color" whose style holds fill, stroke and stroke-width.
 */
public class ColorStyleModel extends StyleModel
{
    private Color fillColor;
    private Color strokeColor;
    /** A negative width means none is given. */
    private float strokeWidth = -1;

    public ColorStyleModel()
    {
    }

    public ColorStyleModel(Color fill, Color stroke)
    {
        fillColor = fill;
        strokeColor = stroke;
    }

    public int getType()
    {
        return 1;
    }

    public Color getFillColor()
    {
        return fillColor;
    }

    public void setFillColor(Color c)
    {
        fillColor = c;
    }

    public Color getStrokeColor()
    {
        return strokeColor;
    }

    public void setStrokeColor(Color c)
    {
        strokeColor = c;
    }

    public float getStrokeWidth()
    {
        return strokeWidth;
    }

    public void setStrokeWidth(float w)
    {
        strokeWidth = w;
    }

    public String toXMLString()
    {
        StringBuilder sb = svgStart(getDescription(), "color");
        sb.append(" style=\"");
        sb.append(StyleUtils.colorEntry("stroke", strokeColor));
        sb.append(StyleUtils.colorEntry("fill", fillColor));
        if (strokeWidth >= 0)
            sb.append("stroke-width:").append(num(strokeWidth)).append(";");
        sb.append("\"/>\n</svg>");
        return sb.toString();
    }
}
