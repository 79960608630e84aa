/*
 * Binds a single value element, keeping its text content as a string.
 */
package oracle.lbs.wmts.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A single value (ows:Value).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ValueType {

    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }
}
