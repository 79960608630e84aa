// Stand-in for the outside monitoring library's PhaseEvent: times a phase, counting completed
// phases and their total duration in milliseconds (replacement, see README).
package oracle.dms.instrument;

public class PhaseEvent extends Sensor {
    private long completed;
    private long totalMillis;

    private PhaseEvent(Noun parent, String name, String description) {
        super(parent, name, description);
    }

    public static PhaseEvent create(Noun parent, String name, String description) {
        return new PhaseEvent(parent, name, description);
    }

    /** Starts a phase; the value returned is passed to stop. */
    public long start() {
        return System.currentTimeMillis();
    }

    public synchronized void stop(long startToken) {
        completed++;
        totalMillis += System.currentTimeMillis() - startToken;
    }
}
