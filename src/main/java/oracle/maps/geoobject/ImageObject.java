/*
 * Wraps an AWT Image with a key and an owning layer as a GeoObject, so an image can be handled
 * like other map objects; drawing hands the raw image to Drawable without applying the viewport
 * transform.
 */
package oracle.maps.geoobject;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.maps.core.Drawable;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;

public class ImageObject implements GeoObject {

    Image image = null;
    Object key = null;
    Layer layer = null;

    /**
     * The layer is not taken here and stays null until setLayer is called.
     */
    public ImageObject(Object key, Image value) {
        this.key = key;
        this.image = value;
    }

    @Override
    public ImageObject clone() {
        try {
            // Shallow copy: the clone shares the same Image, key and layer objects with the
            // original.
            return (ImageObject) super.clone();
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
    public Object setKey(Object key) {
        // Any key type is accepted, null included, and the replaced key is returned.
        Object old = this.key;
        this.key = key;
        return old;
    }

    @Override
    public Layer getLayer() {
        return layer;
    }

    @Override
    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public Drawable getDrawable(AffineTransform viewportTransform) {
        // The viewport transform is ignored, so the image is drawn as is.
        return new Drawable(image);
    }

    public Drawable[] getDrawables(AffineTransform viewportTransform) {
        return null;
    }

    @Override
    public Rectangle2D getMBR() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
