// Stand-in for the outside monitoring library's State: a sensor for a current value of a given
// type and units (replacement, see README).
package oracle.dms.instrument;

public class State extends Sensor {
    private final byte valueType;
    private final String units;

    private State(Noun parent, String name, byte valueType, String units, String description) {
        super(parent, name, description);
        this.valueType = valueType;
        this.units = units;
    }

    public static State create(Noun parent, String name, byte valueType, String units, String description) {
        return new State(parent, name, valueType, units, description);
    }
}
