/*
 * Wraps a Java2D Shape with a String key and an owning layer as a GeoObject; bounds come straight
 * from the shape, and drawing maps it through the viewport transform.
 */
package oracle.maps.geoobject;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.maps.core.Drawable;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;

public class ShapeObject implements GeoObject {

    Shape shape;
    String key;
    Layer owner;

    public ShapeObject(Shape shp, Object key, Layer layer) {
        this.shape = shp;
        // The key is cast to String, so a key of any other type throws ClassCastException here and
        // in setKey, while null is accepted.
        this.key = (String) key;
        this.owner = layer;
    }

    @Override
    public ShapeObject clone() {
        try {
            // Shallow copy: the clone shares the shape, key and layer with the original.
            return (ShapeObject) super.clone();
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

    public Shape getShape() {
        return shape;
    }

    public Shape setShape(Shape value) {
        Shape old = shape;
        shape = value;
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
        Shape shp;
        if (viewportTransform != null) {
            // createTransformedShape returns a new shape, so the stored shape keeps its own
            // coordinates; a null transform draws the shape as stored.
            shp = viewportTransform.createTransformedShape(shape);
        } else {
            shp = shape;
        }
        // Every shape is handed to Drawable as TYPE_LINESTRING, whatever its outline.
        return new Drawable(shp, Drawable.TYPE_LINESTRING);
    }

    @Override
    public Rectangle2D getMBR() {
        // getBounds2D gives the shape's bounding box, and a null shape gives null rather than an
        // exception.
        return shape != null ? shape.getBounds2D() : null;
    }
}
