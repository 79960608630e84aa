package oracle.dfw.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Dispatches framework events to the registered listeners. Events are delivered on the
 * caller's thread, or, when asked for, in order on one background thread so that the sender does
 * not wait for the listeners.
 */
public class DiagnosticsEventManager {

    private static final List<DiagnosticsListener> s_listeners =
        new CopyOnWriteArrayList<DiagnosticsListener>();

    private static ExecutorService s_dispatcher;

    private DiagnosticsEventManager() {
    }

    public static void registerListener(DiagnosticsListener listener) {
        if (listener != null && !s_listeners.contains(listener))
            s_listeners.add(listener);
    }

    public static void deregisterListener(DiagnosticsListener listener) {
        s_listeners.remove(listener);
    }

    /**
     * Delivers the event to the interested listeners before returning.
     */
    public static void notifyListeners(DiagnosticsEvent event) {
        notifyListeners(event, true);
    }

    /**
     * Delivers the event to the interested listeners, on this thread when synchronous is true,
     * otherwise on the dispatcher thread.
     */
    public static void notifyListeners(final DiagnosticsEvent event, boolean synchronous) {
        if (synchronous) {
            dispatch(event);
        } else {
            getDispatcher().execute(new Runnable() {
                public void run() {
                    dispatch(event);
                }
            });
        }
    }

    private static synchronized ExecutorService getDispatcher() {
        if (s_dispatcher == null) {
            s_dispatcher = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "DiagnosticsEventDispatcher");
                t.setDaemon(true);
                return t;
            });
        }
        return s_dispatcher;
    }

    private static void dispatch(DiagnosticsEvent event) {
        for (DiagnosticsListener listener : s_listeners) {
            Class<? extends DiagnosticsEvent>[] handled = listener.getHandledEventClasses();
            if (handled == null)
                continue;
            for (Class<? extends DiagnosticsEvent> c : handled) {
                if (c.isInstance(event)) {
                    try {
                        listener.handleEvent(event);
                    } catch (RuntimeException e) {
                        // one failing listener does not keep the event from the others
                        LoggerFactory.getFrameworkLogger().log(Level.FINE,
                            "listener " + listener + " failed on " + event, e);
                    }
                    break;
                }
            }
        }
    }
}
