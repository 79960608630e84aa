/*
 * Holds one axis of spatial metadata. The constructor sets all four values, and there are no
 * setters.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * One dimension of a spatial column's metadata (an SDO_DIM_ELEMENT): name, bounds and
 * tolerance.
 */
public class DimensionInfo implements Serializable
{
    private String name;
    private double min;
    private double max;
    /**
     * Stored as given. Nothing here checks it against the bounds, or checks that min is below max.
     */
    private double tolerance;

    public DimensionInfo(String name, double min, double max, double tolerance) {
        this.name = name;
        this.min = min;
        this.max = max;
        this.tolerance = tolerance;
    }

    public String getName() {
        return name;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getTolerance() {
        return tolerance;
    }
}
