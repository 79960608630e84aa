/*
 * Binds one DCP element, which holds the HTTP binding of an operation.
 */
package oracle.lbs.wmts.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A distributed computing platform of an operation (ows:DCP).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DCP {

    @XmlElement(name = "HTTP", namespace = ObjectFactory.OWS)
    protected HTTP http;

    /**
     * Null when the element has no HTTP child.
     */
    public HTTP getHTTP() {
        return http;
    }
}
