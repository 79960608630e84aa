package oracle.lbs.wmts.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The link of a layer to a tile matrix set, with its optional limits.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TileMatrixSetLink {

    @XmlElement(name = "TileMatrixSet")
    protected String tileMatrixSet;
    @XmlElement(name = "TileMatrixSetLimits")
    protected TileMatrixSetLimits tileMatrixSetLimits;

    public String getTileMatrixSet() {
        return tileMatrixSet;
    }

    public TileMatrixSetLimits getTileMatrixSetLimits() {
        return tileMatrixSetLimits;
    }
}
