package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * The definition of a map's scale bar as the scale bar renderer draws it: its mode (which units
 * it shows, e.g. "METRIC_MODE", "US_MODE" or "DUAL_MODES"), its position on the map (a compass
 * corner such as "SOUTH_EAST") and the halo size of its labels.
 */
public class ScaleBar implements Serializable
{
    private String mode = "METRIC_MODE";
    private String position = "SOUTH_WEST";
    private float labelHaloSize = 0f;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public float getLabelHaloSize() {
        return labelHaloSize;
    }

    public void setLabelHaloSize(float labelHaloSize) {
        this.labelHaloSize = labelHaloSize;
    }
}
