package oracle.maps.core;

import java.awt.geom.Point2D;

/**
 * Provides snapping of a point to geometries displayed on this layer.
 */
public interface SnappableLayer extends Layer
{
    /**
     * Get the point closest to <code>refPt</code> which
     * is within <code>snapDist</code> geographic units of the <code>refPt</code>.
     * @param refPt The reference point to which snap will be performed.
     * @param snapDist Maximal distance up to which snap should be performed.
     * @param srid The SRID of the reference point.
     * @return The snapped point or null if refPt is outside the snapping distance.
     */
    public Point2D snapTo( final Point2D refPt, final double snapDist, final int srid );
}
