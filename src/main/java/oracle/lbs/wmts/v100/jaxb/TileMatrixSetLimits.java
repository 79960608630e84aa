package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The tile limits of a layer in each tile matrix of a set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TileMatrixSetLimits {

    @XmlElement(name = "TileMatrixLimits")
    protected List<TileMatrixLimits> tileMatrixLimits;

    public List<TileMatrixLimits> getTileMatrixLimits() {
        if (tileMatrixLimits == null)
            tileMatrixLimits = new ArrayList<TileMatrixLimits>();
        return tileMatrixLimits;
    }
}
