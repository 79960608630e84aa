/*
 * Binds one tile matrix of a set: its identifier, scale denominator, top left corner, tile width
 * and height, and matrix width and height.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;

/**
 * One tile matrix (zoom level): scale, top left corner, tile size and matrix size.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TileMatrix {

    @XmlElement(name = "Identifier", namespace = ObjectFactory.OWS)
    protected CodeType identifier;
    /**
     * A primitive double, so an absent element leaves 0 rather than null.
     */
    @XmlElement(name = "ScaleDenominator")
    protected double scaleDenominator;
    /**
     * XmlList splits the whitespace-separated text of the element into Doubles; for example, "-180
     * 90" gives [-180.0, 90.0]. The getter creates no list, so the value is null, not empty, when
     * the element is absent.
     */
    @XmlList
    @XmlElement(name = "TopLeftCorner", type = Double.class)
    protected List<Double> topLeftCorner;
    /**
     * The four sizes are BigInteger values and stay null when their element is absent.
     */
    @XmlElement(name = "TileWidth")
    protected BigInteger tileWidth;
    @XmlElement(name = "TileHeight")
    protected BigInteger tileHeight;
    @XmlElement(name = "MatrixWidth")
    protected BigInteger matrixWidth;
    @XmlElement(name = "MatrixHeight")
    protected BigInteger matrixHeight;

    public CodeType getIdentifier() {
        return identifier;
    }

    public double getScaleDenominator() {
        return scaleDenominator;
    }

    public List<Double> getTopLeftCorner() {
        return topLeftCorner;
    }

    public BigInteger getTileWidth() {
        return tileWidth;
    }

    public BigInteger getTileHeight() {
        return tileHeight;
    }

    public BigInteger getMatrixWidth() {
        return matrixWidth;
    }

    public BigInteger getMatrixHeight() {
        return matrixHeight;
    }
}
