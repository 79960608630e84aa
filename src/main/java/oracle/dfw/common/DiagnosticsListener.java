package oracle.dfw.common;

/**
 * A receiver of framework events. It is handed only the events whose class is one of (or a
 * subclass of) the classes it names.
 */
public interface DiagnosticsListener {

    /**
     * @return the event classes this listener wants to receive
     */
    Class<? extends DiagnosticsEvent>[] getHandledEventClasses();

    void handleEvent(DiagnosticsEvent event);
}
