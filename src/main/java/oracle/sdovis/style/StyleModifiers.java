package oracle.sdovis.style;

/**
 * Per-request values of a style, such as sizes already converted to pixels for the current map
 * scale. Styles return them from convertToPixelSize and receive them back in apply.
 */
public class StyleModifiers implements Cloneable
{
    /** The type name of the style these modifiers belong to. */
    protected String styleType = null;

    public StyleModifiers()
    {
    }
}
