/*
 * Binds a layer dimension with its identifier, its default and its list of values, all held as
 * strings.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A dimension of a layer (time, elevation ...): identifier, default and values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Dimension {

    @XmlElement(name = "Identifier", namespace = ObjectFactory.OWS)
    protected CodeType identifier;
    /**
     * Named with a leading underscore because default is a Java keyword; the XML element name
     * stays Default.
     */
    @XmlElement(name = "Default")
    protected String _default;
    @XmlElement(name = "Value")
    protected List<String> value;

    public CodeType getIdentifier() {
        return identifier;
    }

    public String getDefault() {
        return _default;
    }

    /**
     * Creates the list on the first call and returns the live list of the Value texts, in document
     * order.
     */
    public List<String> getValue() {
        if (value == null)
            value = new ArrayList<String>();
        return value;
    }
}
