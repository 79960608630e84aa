/*
 * Binds the feature's spatial attribute to an Oracle JGeometry: the setter casts to JGeometry, so
 * any other non-null object fails with ClassCastException, and the accessors return null, or -1
 * for the dimension, when no geometry is set.
 */
package oracle.maps.geoobject;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.maps.core.Drawable;
import oracle.maps.core.GeoObject;
import oracle.spatial.geometry.JGeometry;

/**
 * The class <code>GeometryFeature</code> represents a spatial feature where
 * the spatial attribute is a <code>JGeometry</code>.
 */
public class GeometryFeature extends AbstractFeature {

    @Override
    public JGeometry getSpatialAttribute() {
        return (JGeometry) spatialAttr;
    }

    @Override
    public void setSpatialAttribute(Object spatialAttr) {
        this.spatialAttr = (JGeometry) spatialAttr;
    }

    /**
     * Returns the minimum bounding rect present in the object.
     *
     * @return            the <code>Rectangle2D</code> of the object's bounding area
     */
    @Override
    public Rectangle2D getMBR() {
        if (spatialAttr == null) {
            return null;
        }
        double[] mbr = getSpatialAttribute().getMBR();
        if (mbr == null) {
            return null;
        }
        // The MBR array holds the minimum corner followed by the maximum corner, so half its
        // length is where the maximum starts; for [1, 2, 11, 7], d is 2 and the rectangle is at
        // (1, 2) sized 10 by 5, and in 3D the z values are skipped.
        int d = mbr.length / 2;
        return new Rectangle2D.Double(mbr[0], mbr[1],
                mbr[d] - mbr[0], mbr[d + 1] - mbr[1]);
    }

    @Override
    public int getSpatialDimension() {
        if (spatialAttr == null) {
            return -1;
        }
        return getSpatialAttribute().getDimensions();
    }

    @Override
    public JGeometry getSpatialAttributeClone() {
        if (spatialAttr == null) {
            return null;
        }
        // Copies the geometry through JGeometry.clone, which gives deepClone its own geometry
        // object.
        return (JGeometry) getSpatialAttribute().clone();
    }

    @Override
    public Point2D[] getSpatialJavaPoints() {
        if (spatialAttr == null) {
            return null;
        }
        return getSpatialAttribute().getJavaPoints();
    }

    @Override
    public Drawable getDrawable(AffineTransform viewportTransform) {
        // Passes the stored geometry, null included, straight to Drawable.createDrawable with the
        // viewport transform.
        return Drawable.createDrawable(getSpatialAttribute(), viewportTransform);
    }

    @Override
    public boolean isSubElementOf(GeoObject obj) {
        return false;
    }

    @Override
    public List<GeoObject> substract(List<? extends GeoObject> obj) {
        throw new UnsupportedOperationException();
    }
}
