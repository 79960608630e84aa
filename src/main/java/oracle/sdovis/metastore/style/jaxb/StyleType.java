package oracle.sdovis.metastore.style.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The type of an exported style, as in the TYPE column of the style tables.
 */
@XmlType(name = "StyleType")
@XmlEnum
public enum StyleType
{
    COLOR, MARKER, LINE, AREA, TEXT, TTF, ADVANCED;

    public String value()
    {
        return name();
    }

    public static StyleType fromValue(String v)
    {
        return valueOf(v.toUpperCase());
    }
}
