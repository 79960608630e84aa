/*
 * JAXB mapping of the fontStyle attribute to two constants, each keeping its XML text. fromValue
 * matches that text ignoring case and throws IllegalArgumentException holding the input when
 * nothing matches.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Font style of annotation text.
 */
@XmlType(name = "fontStyle")
@XmlEnum
public enum FontStyle
{
    @XmlEnumValue("normal")
    NORMAL("normal"),
    @XmlEnumValue("italics")
    ITALICS("italics");

    private final String value;

    FontStyle(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    public static FontStyle fromValue(String v)
    {
        for (FontStyle c : FontStyle.values())
            if (c.value.equalsIgnoreCase(v))
                return c;
        throw new IllegalArgumentException(v);
    }
}
