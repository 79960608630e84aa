// Part of the stand-in for the outside monitoring library: what every sensor (Event, PhaseEvent,
// State) has, its noun, name, description and the metrics asked for (replacement, see README).
package oracle.dms.instrument;

public abstract class Sensor {
    private final Noun parent;
    private final String name;
    private final String description;
    private volatile int metrics;

    Sensor(Noun parent, String name, String description) {
        this.parent = parent;
        this.name = name;
        this.description = description;
    }

    /** Adds to the bit set of metrics derived from the sensor's raw values. */
    public void deriveMetric(int metrics) {
        this.metrics |= metrics;
    }
}
