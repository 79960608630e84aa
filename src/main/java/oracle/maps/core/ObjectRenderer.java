/*
 * Declares a callback that draws one geo object through a canvas's Graphics2D.
 */
package oracle.maps.core;

import java.awt.Graphics2D;

public interface ObjectRenderer
{
    public void renderObject(GeoObject obj, MapCanvas canvas, Graphics2D g);

}
