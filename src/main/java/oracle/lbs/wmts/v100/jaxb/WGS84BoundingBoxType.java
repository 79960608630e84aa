/*
 * Binds a WGS 84 bounding box as its lower and upper corner coordinates plus an optional
 * dimensions attribute.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;

/**
 * A bounding box in WGS 84 (ows:WGS84BoundingBox): lower and upper corner.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WGS84BoundingBoxType {

    /**
     * XmlList parses the whitespace-separated text into Doubles; for example, "-180 -90" gives
     * [-180.0, -90.0]. The list is null when the element is absent.
     */
    @XmlList
    @XmlElement(name = "LowerCorner", namespace = ObjectFactory.OWS, type = Double.class)
    protected List<Double> lowerCorner;
    /**
     * Parsed the same way as the lower corner; for example, "180 90" gives [180.0, 90.0].
     */
    @XmlList
    @XmlElement(name = "UpperCorner", namespace = ObjectFactory.OWS, type = Double.class)
    protected List<Double> upperCorner;
    /**
     * Null when the attribute is absent.
     */
    @XmlAttribute(name = "dimensions")
    protected BigInteger dimensions;

    public List<Double> getLowerCorner() {
        return lowerCorner;
    }

    public List<Double> getUpperCorner() {
        return upperCorner;
    }

    public BigInteger getDimensions() {
        return dimensions;
    }
}
