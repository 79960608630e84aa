package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * Names one child feature of a hierarchical topology feature: its layer id and feature id.
 */
public class TopoChildFeatureDescriptor implements Serializable
{
    private int layerId;
    private int featureId;

    public TopoChildFeatureDescriptor() {
    }

    public TopoChildFeatureDescriptor(int layerId, int featureId) {
        this.layerId = layerId;
        this.featureId = featureId;
    }

    public int getLayerId() {
        return layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }
}
