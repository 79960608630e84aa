package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * Tells that a topology primitive (id and type) belongs to a topology feature (layer id and
 * feature id).
 */
public class TopologyRelation implements Serializable
{
    private int layerId;
    private int featureId;
    private int topoId;
    private int topoType;

    public TopologyRelation(int layerId, int featureId, int topoId, int topoType) {
        this.layerId = layerId;
        this.featureId = featureId;
        this.topoId = topoId;
        this.topoType = topoType;
    }

    public int getLayerId() {
        return layerId;
    }

    public int getFeatureId() {
        return featureId;
    }
}
