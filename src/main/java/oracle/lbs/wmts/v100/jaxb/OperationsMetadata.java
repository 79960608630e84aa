/*
 * Binds the operation elements, in document order, as Operation objects, each carrying its name
 * attribute.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The operations a server offers (ows:OperationsMetadata).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OperationsMetadata {

    @XmlElement(name = "Operation", namespace = ObjectFactory.OWS)
    protected List<Operation> operation;

    /**
     * Creates the list on the first call and returns the live list, empty rather than null when no
     * operation is present.
     */
    public List<Operation> getOperation() {
        if (operation == null)
            operation = new ArrayList<Operation>();
        return operation;
    }
}
