/*
 * Binds an identifier element, keeping its text as value and its codeSpace attribute separately.
 */
package oracle.lbs.wmts.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * An identifier (ows:Identifier).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CodeType {

    /**
     * Text content of the element; stays null until JAXB sets it.
     */
    @XmlValue
    protected String value;
    @XmlAttribute(name = "codeSpace")
    protected String codeSpace;

    public String getValue() {
        return value;
    }
}
