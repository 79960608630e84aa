// Stand-in for the outside monitoring library's Event: a sensor for occurrences (replacement, see
// README).
package oracle.dms.instrument;

public class Event extends Sensor {
    private Event(Noun parent, String name, String description) {
        super(parent, name, description);
    }

    public static Event create(Noun parent, String name, String description) {
        return new Event(parent, name, description);
    }
}
