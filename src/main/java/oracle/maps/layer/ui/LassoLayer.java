package oracle.maps.layer.ui;

import oracle.maps.core.MapCanvas;
import oracle.maps.layer.BasicLayer;

/**
 * Layer meant for lasso drawing; it currently adds no behaviour of its own.
 * 
 * @see BasicLayer
 */
public class LassoLayer extends BasicLayer {

    /**
     * Creates a new instance of LassoLayer.
     *
     * @param parent a parent map canvas.
     */
    public LassoLayer(MapCanvas parent) {
        // Sets no default properties; all behaviour is inherited from BasicLayer.
        super(parent);
    }
}
