package oracle.dfw.common;

import java.util.EventObject;

/**
 * Base class of the events the framework hands to its listeners through
 * DiagnosticsEventManager. The source is the object the event is about.
 */
public class DiagnosticsEvent extends EventObject {

    public DiagnosticsEvent(Object source) {
        super(source);
    }
}
