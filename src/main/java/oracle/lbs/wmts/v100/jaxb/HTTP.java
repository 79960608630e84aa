/*
 * Binds the HTTP element of a DCP, keeping its Get and Post request methods together in one list.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

/**
 * The HTTP binding of an operation: its Get and Post request methods in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HTTP {

    /**
     * Both references resolve to the Get and Post declarations that ObjectFactory scopes to HTTP.
     * The JAXBElement name tells the two apart: getName().getLocalPart() is "Get" or "Post".
     */
    @XmlElementRefs({ @XmlElementRef(name = "Get", namespace = ObjectFactory.OWS, type = JAXBElement.class),
                      @XmlElementRef(name = "Post", namespace = ObjectFactory.OWS, type = JAXBElement.class) })
    protected List<JAXBElement<RequestMethodType>> getOrPost;

    /**
     * Creates the list on the first call and returns the live list; it is empty, not null, when
     * neither method is present.
     */
    public List<JAXBElement<RequestMethodType>> getGetOrPost() {
        if (getOrPost == null)
            getOrPost = new ArrayList<JAXBElement<RequestMethodType>>();
        return getOrPost;
    }
}
