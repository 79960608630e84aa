package oracle.sdovis.style;

/**
 * Modifiers for text styles: font size, minimum font size and halo width in pixels.
 */
public class TextStyleModifiers extends StyleModifiers
{
    private int fontSize = 12;
    /** -1 means no minimum. */
    private int minFontSize = -1;
    private float haloWidth = 0;

    public TextStyleModifiers()
    {
        super();
        styleType = "TEXT";
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(int s)
    {
        fontSize = s;
    }

    public int getMinFontSize()
    {
        return minFontSize;
    }

    public void setMinFontSize(int s)
    {
        minFontSize = s;
    }

    public float getHaloWidth()
    {
        return haloWidth;
    }

    public void setHaloWidth(float w)
    {
        haloWidth = w;
    }
}
