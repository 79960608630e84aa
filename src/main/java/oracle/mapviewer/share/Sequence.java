/*
 * Holds a database sequence's name, its lower and upper bounds and its step, as setters fill them
 * in.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A database sequence as the map server lists it: name, bounds and increment.
 */
public class Sequence implements Serializable
{
    private String name = null;
    /**
     * These defaults (start 1, no practical upper bound, step 1) hold until a setter replaces
     * them.
     */
    private double minValue = 1;
    private double maxValue = Double.MAX_VALUE;
    private int incrementBy = 1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void setIncrementBy(int incrementBy) {
        this.incrementBy = incrementBy;
    }
}
