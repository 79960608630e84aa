/*
 * Holds a base color plus a stroke color and width that are shared by all buckets. toXMLString
 * turns them into an attribute string and passes it to the inherited toXMLString, which wraps it
 * in a ColorSchemeStyle element together with the Buckets element.
 */
package oracle.mapviewer.share.stylex;

import java.awt.Color;

import oracle.mapviewer.share.style.StyleUtils;

/**
 * Model of a color scheme style: buckets whose fill colors are shades of a base color, with a
 * common stroke color and width.
 */
public class ColorSchemeStyleModel extends AbstractBucketStyleModel
{
    /**
     * Defaults to blue; when it is set to null, the basecolor attribute is left out.
     */
    private Color baseColor = Color.blue;
    private Color strokeColor = null;
    private float strokeWidth = 1.0f;

    public ColorSchemeStyleModel()
    {
        super();
    }

    public ColorSchemeStyleModel(BucketSeries buckets)
    {
        super(buckets);
    }

    public Color getBaseColor()
    {
        return baseColor;
    }

    public void setBaseColor(Color c)
    {
        baseColor = c;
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
        StringBuilder a = new StringBuilder();
        if (baseColor != null)
        {
            a.append(" basecolor=\"").append(StyleUtils.getHexidecimalString(baseColor)).append("\"");
            // Opacity appears only for a color that is not fully opaque, as the 0–255 alpha, so
            // alpha 64 gives basecolor_opacity="64".
            if (baseColor.getAlpha() != 255)
                a.append(" basecolor_opacity=\"").append(baseColor.getAlpha()).append("\"");
        }
        // The strokecolor attribute is always written and is empty when there is no stroke color,
        // in which case strokewidth is left out too.
        a.append(" strokecolor=\"");
        if (strokeColor != null)
        {
            a.append(StyleUtils.getHexidecimalString(strokeColor)).append("\"");
            if (strokeColor.getAlpha() != 255)
                a.append(" strokecolor_opacity=\"").append(strokeColor.getAlpha()).append("\"");
            a.append(" strokewidth=\"").append(num(strokeWidth)).append("\"");
        }
        else
            a.append("\"");
        return toXMLString("ColorSchemeStyle", a.toString(), null);
    }
}
