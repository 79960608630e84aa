/*
 * Binds a tile matrix set: its identifier, its coordinate reference system as text, and its tile
 * matrices. Layers refer to a set through TileMatrixSetLink by its identifier.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A tile matrix set: identifier, coordinate reference system and tile matrices.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TileMatrixSet {

    @XmlElement(name = "Identifier", namespace = ObjectFactory.OWS)
    protected CodeType identifier;
    /**
     * Lives in the ows namespace, unlike TileMatrix, which takes wmts from the package default.
     */
    @XmlElement(name = "SupportedCRS", namespace = ObjectFactory.OWS)
    protected String supportedCRS;
    @XmlElement(name = "TileMatrix")
    protected List<TileMatrix> tileMatrix;

    public CodeType getIdentifier() {
        return identifier;
    }

    public String getSupportedCRS() {
        return supportedCRS;
    }

    /**
     * Creates the list on the first call and returns the live list of tile matrices, in document
     * order.
     */
    public List<TileMatrix> getTileMatrix() {
        if (tileMatrix == null)
            tileMatrix = new ArrayList<TileMatrix>();
        return tileMatrix;
    }
}
