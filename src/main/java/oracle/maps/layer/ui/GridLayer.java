package oracle.maps.layer.ui;

import oracle.maps.core.MapCanvas;
import oracle.maps.layer.BasicLayer;

/**
 * Layer meant for displaying a grid; it currently draws nothing of its own.
 *
 * @see BasicLayer
 */
public class GridLayer extends BasicLayer {

    /**
     * Creates a new instance of GridLayer.
     *
     * @param canvas a parent map canvas.
     */
    public GridLayer(MapCanvas canvas)
    {
        // Sets no properties and draws nothing; all behaviour comes from BasicLayer.
        super(canvas);
    }
}
