// Stand-in for the outside geometry library's raster SubLayerInfo: NODATA values and ranges of a
// layer (replacement, see README).
package oracle.spatial.georaster;

import java.util.Vector;

public class SubLayerInfo {

    private final Vector<Double> nodataValues = new Vector<>();
    private final Vector<Double> nodataRanges = new Vector<>();

    public Vector<Double> getNODATAValue() {
        return nodataValues;
    }

    /** Flat min, max pairs. */
    public Vector<Double> getNODATARange() {
        return nodataRanges;
    }
}
