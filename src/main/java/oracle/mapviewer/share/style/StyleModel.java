package oracle.mapviewer.share.style;

import java.io.Serializable;

import oracle.mapviewer.share.XMLUtil;

/**
 * The persistent properties of a style: its name, description and type, and its XML definition
 * as written by toXMLString (the form the style classes of the renderer parse).
 */
public abstract class StyleModel implements Cloneable, Serializable
{
    private String name;
    private String description;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * The style type code (see StyleUtils.getTypeCodeFromName).
     */
    public abstract int getType();

    public String getTypeName()
    {
        return StyleUtils.getTypeNameFromCode(getType());
    }

    /**
     * Names of the other styles this style refers to; null when none.
     */
    public String[] getStyleDependency()
    {
        return null;
    }

    /**
     * The XML definition of this style.
     */
    public abstract String toXMLString();

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Opening of an SVG style definition with a g element of the given class; the caller adds
     * the rest of the g element's attributes, then its content and the closing tags.
     */
    protected static StringBuilder svgStart(String desc, String gclass)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        sb.append("<svg width=\"1in\" height=\"1in\">\n");
        sb.append("<desc>").append(desc == null ? "" : escape(desc)).append("</desc>\n");
        sb.append("<g class=\"").append(gclass).append("\"");
        return sb;
    }

    public static String escape(String s)
    {
        if (s == null)
            return "";
        return XMLUtil.replaceXMLEntities(s);
    }

    public static String num(double d)
    {
        return StyleUtils.cleanDecimalZeros(StyleUtils.getUSLocaleFormat(d), 0);
    }

    protected static String size(double v, String unit)
    {
        return num(v) + (unit == null ? "" : unit);
    }
}
