/*
 * Binds the ows:Value children of an allowed-values element as ValueType objects, which JAXB fills
 * in directly through the field.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * The allowed values of a constraint; only the single values (ows:Value) are bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AllowedValues {

    /**
     * Typed as Object because of the XmlElements choice, but the one registered mapping makes each
     * unmarshalled entry a ValueType, so readers cast.
     */
    @XmlElements({ @XmlElement(name = "Value", namespace = ObjectFactory.OWS, type = ValueType.class) })
    protected List<Object> valueOrRange;

    /**
     * Creates the list on the first call and returns the live list, so it is empty rather than
     * null, and changes to it change this object.
     */
    public List<Object> getValueOrRange() {
        if (valueOrRange == null)
            valueOrRange = new ArrayList<Object>();
        return valueOrRange;
    }
}
