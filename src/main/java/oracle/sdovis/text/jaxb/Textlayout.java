/*
 * JAXB binding of the textlayout element: four attributes stored as nullable fields, whose getters
 * return a default for each absent one. Alignment and justification are free strings rather than
 * enums, so any text passes through unchecked. multilineSpacing is a boxed Float so that a missing
 * value can be told apart in the field.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Placement of annotation text at its location. Attributes left out read as "start", "top",
 * "left" and a spacing of 0 (the font's own).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Textlayout
{
    @XmlAttribute
    protected String horizontalAlignment;
    @XmlAttribute
    protected String verticalAlignment;
    @XmlAttribute
    protected String multilineJustification;
    @XmlAttribute
    protected Float multilineSpacing;

    public String getHorizontalAlignment()
    {
        return horizontalAlignment == null ? "start" : horizontalAlignment;
    }

    public void setHorizontalAlignment(String value)
    {
        horizontalAlignment = value;
    }

    public String getVerticalAlignment()
    {
        return verticalAlignment == null ? "top" : verticalAlignment;
    }

    public void setVerticalAlignment(String value)
    {
        verticalAlignment = value;
    }

    public String getMultilineJustification()
    {
        return multilineJustification == null ? "left" : multilineJustification;
    }

    public void setMultilineJustification(String value)
    {
        multilineJustification = value;
    }

    public float getMultilineSpacing()
    {
        // An explicit 0 and a missing attribute both give 0.0f here, so callers cannot tell them
        // apart through this getter.
        return multilineSpacing == null ? 0.0f : multilineSpacing.floatValue();
    }

    public void setMultilineSpacing(float value)
    {
        multilineSpacing = value;
    }
}
