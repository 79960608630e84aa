/*
 * JAXB mapping of the textDecoration attribute to four constants, each keeping its XML text; the
 * hyphenated "line-through" becomes LINE_THROUGH. fromValue compares that text ignoring case, so
 * "Underline" yields UNDERLINE. Any other input, null included, throws IllegalArgumentException
 * carrying the input.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Text decoration of annotation text.
 */
@XmlType(name = "textDecoration")
@XmlEnum
public enum TextDecoration
{
    @XmlEnumValue("none")
    NONE("none"),
    @XmlEnumValue("underline")
    UNDERLINE("underline"),
    @XmlEnumValue("overline")
    OVERLINE("overline"),
    @XmlEnumValue("line-through")
    LINE_THROUGH("line-through");

    private final String value;

    TextDecoration(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    public static TextDecoration fromValue(String v)
    {
        for (TextDecoration c : TextDecoration.values())
            if (c.value.equalsIgnoreCase(v))
                return c;
        throw new IllegalArgumentException(v);
    }
}
