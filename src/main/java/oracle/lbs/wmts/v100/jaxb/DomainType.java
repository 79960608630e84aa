/*
 * Binds a named constraint element, pairing its name attribute with its allowed values.
 */
package oracle.lbs.wmts.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A named constraint with its allowed values (ows:Constraint).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainType {

    @XmlElement(name = "AllowedValues", namespace = ObjectFactory.OWS)
    protected AllowedValues allowedValues;
    @XmlAttribute(name = "name")
    protected String name;

    /**
     * Null when the constraint has no AllowedValues child.
     */
    public AllowedValues getAllowedValues() {
        return allowedValues;
    }

    public String getName() {
        return name;
    }
}
