package oracle.maps.tools;

import oracle.maps.core.Layer;

/**
 * A layer that handles events in order to manipulate objects
 * drawn within the map.
 */
public interface Tool extends Layer {
    /**
     * Use to ask if the tool is "armed" - ready to receive actions
     * which will change the data
     * @return True or False
     */
    boolean isInAction();
}
