/*
 * JAXB-bound holder whose fields are mapped directly and written in the order textStyle, then
 * textlayout, as propOrder fixes. Either child left out of the XML stays null, because this class
 * supplies no defaults, unlike its children's getters.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The text attributes of annotation text: a textStyle and a textlayout element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textAttributesType", propOrder = { "textStyle", "textlayout" })
public class TextAttributesType
{
    protected TextStyle textStyle;
    protected Textlayout textlayout;

    public TextStyle getTextStyle()
    {
        return textStyle;
    }

    public void setTextStyle(TextStyle value)
    {
        textStyle = value;
    }

    public Textlayout getTextlayout()
    {
        return textlayout;
    }

    public void setTextlayout(Textlayout value)
    {
        textlayout = value;
    }
}
