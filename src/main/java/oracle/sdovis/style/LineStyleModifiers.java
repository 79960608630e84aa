/*
 * Holds the settings for drawing one line style: widths, dash patterns and phases for a centre
 * line and its wings, hash-mark spacing, marker size, and the Mp offset, interval and size. Every
 * setter stores its argument unchanged, with no range check, and every getter returns the stored
 * value. Fields not set keep the defaults given below.
 */
package oracle.sdovis.style;

public class LineStyleModifiers extends StyleModifiers {

    private float lineWidth = 1;
    private float centerLineWidth = 1;
    /**
     * Starts as null, not as an empty array, so callers reading it must allow for null.
     */
    private float[] centerLineDashPattern = null;
    private float centerLinePhase = 0;
    private float[] wingDashPattern = null;
    private float wingWidth = 0;
    private float wingPhase = 0;
    /**
     * Defaults: gap 8.5, length 3.0 and width 1, used until the matching setters are called.
     */
    private float hashMarkGap = (float)8.5;
    private float hashMarkLength = (float)3.0;
    private float hashMarkWidth = 1;
    /**
     * Marker and Mp sizes are ints and start at -1, unlike the float fields, which start at 0 or
     * above.
     */
    private int markerSizeWidth = -1;
    private int markerSizeHeight = -1;
    private float mpStartingOffset = 0;
    private float mpInterval = 5;
    private int mpWidth = -1;
    private int mpHeight = -1;

    public LineStyleModifiers()
    {
        super();
        // Assigned after super() returns, so "LINE" is the value the object holds once
        // construction finishes.
        styleType = "LINE";
    }

    public void setLineWidth(float l)
    {
        lineWidth = l;
    }

    public float getLineWidth()
    {
        return lineWidth;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show through
     * getCenterLineDashPattern.
     */
    public void setCenterLineDashPattern(float[] f)
    {
        centerLineDashPattern = f;
    }

    public float[] getCenterLineDashPattern()
    {
        return centerLineDashPattern;
    }

    public void setCenterLinePhase(float f)
    {
        centerLinePhase = f;
    }

    public float getCenterLinePhase()
    {
        return centerLinePhase;
    }

    public void setCenterLineWidth(float l)
    {
        centerLineWidth = l;
    }

    public float getCenterLineWidth()
    {
        return centerLineWidth;
    }

    public void setHashMarkGap(float f)
    {
        hashMarkGap = f;
    }

    public float getHashMarkGap()
    {
        return hashMarkGap;
    }

    public void setHashMarkLength(float f)
    {
        hashMarkLength = f;
    }

    public float getHashMarkLength()
    {
        return hashMarkLength;
    }

    public void setHashMarkWidth(float f)
    {
        hashMarkWidth = f;
    }

    public float getHashMarkWidth()
    {
        return hashMarkWidth;
    }

    /**
     * Writes markerSizeWidth; the method name leaves out "Size".
     */
    public void setMarkerWidth(int w)
    {
        markerSizeWidth = w;
    }

    public int getMarkerWidth()
    {
        return markerSizeWidth;
    }

    public void setMarkerHeight(int h)
    {
        markerSizeHeight = h;
    }

    public int getMarkerHeight()
    {
        return markerSizeHeight;
    }

    public void setMpStartingOffset(float f)
    {
        mpStartingOffset = f;
    }

    public float getMpStartingOffset()
    {
        return mpStartingOffset;
    }

    public void setMpInterval(float f)
    {
        mpInterval = f;
    }

    public float getMpInterval()
    {
        return mpInterval;
    }

    public void setMpWidth(int w)
    {
        mpWidth = w;
    }

    public int getMpWidth()
    {
        return mpWidth;
    }

    public void setMpHeight(int h)
    {
        mpHeight = h;
    }

    public int getMpHeight()
    {
        return mpHeight;
    }

    /**
     * Stores the array by reference, as setCenterLineDashPattern does.
     */
    public void setWingDashPattern(float[] f)
    {
        wingDashPattern = f;
    }

    public float[] getWingDashPattern()
    {
        return wingDashPattern;
    }

    public void setWingWidth(float w)
    {
        wingWidth = w;
    }

    public float getWingWidth()
    {
        return wingWidth;
    }

    public void setWingPhase(float p)
    {
        wingPhase = p;
    }

    public float getWingPhase()
    {
        return wingPhase;
    }

}
