/*
 * Holds the pixel values a marker style works out for one request, each read and written through a
 * plain getter and setter pair; the constructor fixes the type name to MARKER.
 */
package oracle.sdovis.style;

/**
 * Modifiers for marker styles: marker size, label font size and label offsets in pixels, and
 * the orientation angle.
 */
public class MarkerStyleModifiers extends StyleModifiers
{
    /**
     * Width, height and font size start at -1 until a style sets them, while the label offsets and
     * the angle start at 0.
     */
    private int width = -1;
    private int height = -1;
    private int fontSize = -1;
    private int labelOffsetX = 0;
    private int labelOffsetY = 0;
    private double orientationAngle = 0;

    public MarkerStyleModifiers()
    {
        super();
        styleType = "MARKER";
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int w)
    {
        width = w;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int h)
    {
        height = h;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(int s)
    {
        fontSize = s;
    }

    public int getLabelOffsetX()
    {
        return labelOffsetX;
    }

    public void setLabelOffsetX(int x)
    {
        labelOffsetX = x;
    }

    public int getLabelOffsetY()
    {
        return labelOffsetY;
    }

    public void setLabelOffsetY(int y)
    {
        labelOffsetY = y;
    }

    public double getOrientationAngle()
    {
        return orientationAngle;
    }

    public void setOrientationAngle(double a)
    {
        orientationAngle = a;
    }
}
