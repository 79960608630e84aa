/*
 * Binds one operation element: its name attribute and the DCP elements that carry its HTTP request
 * methods.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One operation (ows:Operation) with its distributed computing platforms.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Operation {

    @XmlElement(name = "DCP", namespace = ObjectFactory.OWS)
    protected List<DCP> dcp;
    @XmlAttribute(name = "name")
    protected String name;

    /**
     * Creates the list on the first call and returns the live list; it is empty when the operation
     * has no DCP.
     */
    public List<DCP> getDCP() {
        if (dcp == null)
            dcp = new ArrayList<DCP>();
        return dcp;
    }

    /**
     * Null when the name attribute is absent.
     */
    public String getName() {
        return name;
    }
}
