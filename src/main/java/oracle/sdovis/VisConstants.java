package oracle.sdovis;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Constants shared by the map maker, the rendering context and theme definitions.
 */
public interface VisConstants {
    /**
     * Background of a map when the request sets none.
     */
    Color DEFAULT_MAP_BACKGROUND = new Color(166, 202, 240);

    /**
     * The identity transform, set on a Graphics2D to draw in device coordinates.
     */
    AffineTransform ID_TRANSFORM = new AffineTransform();

    /**
     * Caching modes of predefined geometry themes ("normal", "all", "none" in a definition).
     */
    int LAZY_CACHING = 1;
    int IN_MEMORY_CACHING = 2;
    int DIRECT_QUERY = 3;
}
