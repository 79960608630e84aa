package oracle.maps.core;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

/**
 * EditChangeListener lets the UI follow changes of the edit state.
 */

public interface EditChangeListener extends EventListener
{
    /**
     * Called when the edit state of an object changes.
     * @param e
     */
    void editStateChanged(ChangeEvent e);
}
