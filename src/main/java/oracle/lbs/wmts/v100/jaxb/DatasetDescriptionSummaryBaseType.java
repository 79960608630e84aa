/*
 * Binds the fields that every dataset description shares. LayerType extends this class, and
 * XmlSeeAlso makes a JAXB context built from this class know that subclass too.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The common part of a dataset description (a layer): identifier and WGS 84 bounding boxes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ LayerType.class })
public class DatasetDescriptionSummaryBaseType {

    @XmlElement(name = "WGS84BoundingBox", namespace = ObjectFactory.OWS)
    protected List<WGS84BoundingBoxType> wgs84BoundingBox;
    @XmlElement(name = "Identifier", namespace = ObjectFactory.OWS)
    protected CodeType identifier;

    // Creates the list on the first call and returns the live list, with one entry per bounding
    // box element in document order.
    public List<WGS84BoundingBoxType> getWGS84BoundingBox() {
        if (wgs84BoundingBox == null)
            wgs84BoundingBox = new ArrayList<WGS84BoundingBoxType>();
        return wgs84BoundingBox;
    }

    // Null when the description has no Identifier element.
    public CodeType getIdentifier() {
        return identifier;
    }
}
