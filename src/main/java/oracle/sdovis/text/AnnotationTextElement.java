package oracle.sdovis.text;

import oracle.spatial.geometry.JGeometry;
import oracle.sdovis.text.jaxb.TextAttributesType;

/**
 * One element of an annotation text: the text value, its location, an optional leader line and
 * optional text attributes overriding those of the annotation text.
 */
public class AnnotationTextElement implements Cloneable
{
    private String value = null;
    private JGeometry location = null;
    private JGeometry leaderLine = null;
    private TextAttributesType attributes = null;

    /**
     * The geometries are cloned; the attributes object is shared.
     */
    public Object clone() throws CloneNotSupportedException
    {
        AnnotationTextElement obj = (AnnotationTextElement) super.clone();
        if (location != null)
            obj.location = (JGeometry) location.clone();
        if (leaderLine != null)
            obj.leaderLine = (JGeometry) leaderLine.clone();
        return obj;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public JGeometry getLocation()
    {
        return location;
    }

    public void setLocation(JGeometry location)
    {
        this.location = location;
    }

    public JGeometry getLeaderLine()
    {
        return leaderLine;
    }

    public void setLeaderLine(JGeometry leaderLine)
    {
        this.leaderLine = leaderLine;
    }

    public TextAttributesType getAttributes()
    {
        return attributes;
    }

    public void setAttributes(TextAttributesType attributes)
    {
        this.attributes = attributes;
    }
}
