package oracle.mapviewer.share.stylex;

import java.util.ArrayList;

import oracle.mapviewer.share.style.StyleModel;

/**
 * Model of a collection style: a list of named styles, each drawn in turn, optionally only for
 * one shape of geometry (point, line or polygon). The definition is an AdvancedStyle element
 * holding a CollectionStyle element with one style element (name, shape) per member.
 */
public class CollectionStyleModel extends StyleModel
{
    public static final String POINT_SHAPE = "point";
    public static final String LINE_SHAPE = "line";
    public static final String POLYGON_SHAPE = "polygon";

    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<String> shapes = new ArrayList<String>();
    private ArrayList<Object> styles = new ArrayList<Object>();
    private Object defaultStyle = null;

    public int getType()
    {
        return 9;
    }

    /**
     * Adds a member style by name, with its resolved style (or null) and its shape (or null for
     * all shapes).
     */
    public void addStyle(String name, Object style, String shape)
    {
        names.add(name);
        styles.add(style);
        shapes.add(shape);
    }

    public int getNumberOfStyles()
    {
        return names.size();
    }

    public String getStyleName(int i)
    {
        return names.get(i);
    }

    public Object getStyle(int i)
    {
        return styles.get(i);
    }

    public String getStyleShape(int i)
    {
        return shapes.get(i);
    }

    /**
     * Sets the resolved style of every member of that name.
     */
    public void setStyle(String name, Object style)
    {
        for (int i = 0; i < names.size(); i++)
            if (names.get(i).equals(name))
                styles.set(i, style);
    }

    public void setDefaultStyle(Object style)
    {
        defaultStyle = style;
    }

    public String[] getStyleDependency()
    {
        return names.isEmpty() ? null : names.toArray(new String[names.size()]);
    }

    public Object clone()
    {
        CollectionStyleModel m = (CollectionStyleModel) super.clone();
        m.names = new ArrayList<String>(names);
        m.shapes = new ArrayList<String>(shapes);
        m.styles = new ArrayList<Object>(styles);
        return m;
    }

    public String toXMLString()
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n<CollectionStyle>\n");
        for (int i = 0; i < names.size(); i++)
        {
            sb.append("<style name=\"").append(escape(names.get(i))).append("\"");
            if (shapes.get(i) != null)
                sb.append(" shape=\"").append(escape(shapes.get(i))).append("\"");
            sb.append("/>\n");
        }
        sb.append("</CollectionStyle>\n</AdvancedStyle>");
        return sb.toString();
    }
}
