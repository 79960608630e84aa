// Stand-in for the outside geometry library's raster LayerInfo: the object layer and the band
// layers (1-based) (replacement, see README).
package oracle.spatial.georaster;

import java.util.HashMap;
import java.util.Map;

public class LayerInfo {

    private SubLayerInfo objectLayer;
    private final Map<Integer, SubLayerInfo> subLayers = new HashMap<>();

    public SubLayerInfo getObjectLayer() {
        return objectLayer;
    }

    void setObjectLayer(SubLayerInfo l) {
        objectLayer = l;
    }

    public SubLayerInfo getSubLayer(int layerNumber) {
        return subLayers.get(layerNumber);
    }

    void putSubLayer(int layerNumber, SubLayerInfo l) {
        subLayers.put(layerNumber, l);
    }
}
