/*
 * Binds a Get or Post request method: its address from the xlink:href attribute and its constraint
 * elements.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A request method: its address (xlink:href) and constraints.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestMethodType {

    @XmlElement(name = "Constraint", namespace = ObjectFactory.OWS)
    protected List<DomainType> constraint;
    /**
     * Binds only an href attribute qualified with the XLink namespace; an href without that
     * namespace is not picked up.
     */
    @XmlAttribute(name = "href", namespace = "http://www.w3.org/1999/xlink")
    protected String href;

    /**
     * Creates the list on the first call and returns the live list of constraints, in document
     * order.
     */
    public List<DomainType> getConstraint() {
        if (constraint == null)
            constraint = new ArrayList<DomainType>();
        return constraint;
    }

    public String getHref() {
        return href;
    }
}
