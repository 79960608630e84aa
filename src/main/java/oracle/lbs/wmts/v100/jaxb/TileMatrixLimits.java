/*
 * Binds the limits of one tile matrix: the identifier string of that matrix and its minimum and
 * maximum tile row and column.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The range of tile rows and columns of a layer in one tile matrix.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TileMatrixLimits {

    /**
     * Holds the matrix identifier as plain text; matching it against the identifier value of a
     * TileMatrix is left to the caller.
     */
    @XmlElement(name = "TileMatrix")
    protected String tileMatrix;
    /**
     * Each bound is a BigInteger and stays null when its element is absent.
     */
    @XmlElement(name = "MinTileRow")
    protected BigInteger minTileRow;
    @XmlElement(name = "MaxTileRow")
    protected BigInteger maxTileRow;
    @XmlElement(name = "MinTileCol")
    protected BigInteger minTileCol;
    @XmlElement(name = "MaxTileCol")
    protected BigInteger maxTileCol;

    public String getTileMatrix() {
        return tileMatrix;
    }

    public BigInteger getMinTileRow() {
        return minTileRow;
    }

    public BigInteger getMaxTileRow() {
        return maxTileRow;
    }

    public BigInteger getMinTileCol() {
        return minTileCol;
    }

    public BigInteger getMaxTileCol() {
        return maxTileCol;
    }
}
