/*
 * Pairs an Oracle JGeometry with a String key and an owning layer as a GeoObject; both drawing and
 * bounds are derived from the geometry, and the setters return the value they replace.
 */
package oracle.maps.geoobject;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.maps.core.Drawable;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.spatial.geometry.JGeometry;

public class JGeometryObject implements GeoObject {

    private JGeometry geom = null;
    private String key = null;
    private Layer owner = null;

    public JGeometryObject(JGeometry geom, Object key, Layer layer) {
        this.geom = geom;
        // The key is cast to String, so a key of any other type throws ClassCastException here and
        // in setKey, while null is accepted.
        this.key = (String) key;
        this.owner = layer;
    }

    @Override
    public JGeometryObject clone() {
        try {
            // Shallow copy: the clone shares the geometry, key and layer with the original, so
            // changes made inside the geometry show in both.
            return (JGeometryObject) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean isSubElementOf(GeoObject obj) {
        return false;
    }

    @Override
    public List<GeoObject> substract(List<? extends GeoObject> obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Layer getLayer() {
        return owner;
    }

    public JGeometry getGeometry() {
        return geom;
    }

    public JGeometry setGeometry(JGeometry value) {
        JGeometry old = geom;
        geom = value;
        return old;
    }

    @Override
    public Object setKey(Object key) {
        Object old = this.key;
        this.key = (String) key;
        return old;
    }

    @Override
    public void setLayer(Layer layer) {
        owner = layer;
    }

    @Override
    public Drawable getDrawable(AffineTransform viewportTransform) {
        return Drawable.createDrawable(geom, viewportTransform);
    }

    @Override
    public Rectangle2D getMBR() {
        if (geom == null) {
            return null;
        }
        // The geometry's dimension count gives the index where the maximum corner starts in the
        // MBR array.
        int dim = geom.getDimensions();
        double[] mbr = geom.getMBR();
        if (mbr == null) {
            return null;
        }
        // For a 2D MBR [0, 0, 4, 3], dim is 2 and the rectangle starts at (0, 0) with width 4 and
        // height 3.
        return new Rectangle2D.Double(mbr[0], mbr[1], mbr[dim] - mbr[0], mbr[dim + 1] - mbr[1]);
    }
}
