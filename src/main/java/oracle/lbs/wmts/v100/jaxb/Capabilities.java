/*
 * JAXB binding for the root Capabilities element; field access lets the unmarshaller fill the
 * three protected fields directly, and the getters only read them back.
 */
package oracle.lbs.wmts.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The capabilities document: version, operations metadata and contents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Capabilities")
public class Capabilities {

    /**
     * Bound in the namespace held by ObjectFactory.OWS, unlike Contents, which names none here.
     */
    @XmlElement(name = "OperationsMetadata", namespace = ObjectFactory.OWS)
    protected OperationsMetadata operationsMetadata;
    @XmlElement(name = "Contents")
    protected ContentsType contents;
    /**
     * Read from an attribute on the root element itself, not a child element.
     */
    @XmlAttribute(name = "version")
    protected String version;

    /**
     * Returns null when the document has no OperationsMetadata element.
     */
    public OperationsMetadata getOperationsMetadata() {
        return operationsMetadata;
    }

    public ContentsType getContents() {
        return contents;
    }

    public String getVersion() {
        return version;
    }
}
