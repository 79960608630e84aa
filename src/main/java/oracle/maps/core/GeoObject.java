package oracle.maps.core;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Keys are used for lookup and sorting. Cloneable declares no clone method, so implementors must
 * make clone public for callers to use it.
 */
public interface GeoObject 
extends Cloneable
{
	/**
	 * Returns the equals method of the underlying data object
	 */
    public boolean equals(Object obj);
    
    /**
     * Returns the hash code of the underlying data object.
     */
    public int hashCode();
    
   	/**
   	 * Return the key of this GeoObject, which is used for lookup and sorting.
   	 * 
   	 * @return the key of this geo object.
   	 */
   	public Object getKey();
   	
   	/**
   	 * Sets the key of the GeoObject.
   	 * 
   	 * @param key the key of the object
   	 * @return the passed key instance
   	 */
   	public Object setKey(Object key);
   	
   	/**
   	 * Return the layer this GeoObject is associated with.
   	 * 
   	 * @return the parent Layer.
   	 */
   	public Layer getLayer();
   	
   	/**
   	 * Sets the Layer this GeoObject belongs to
   	 */
   	void setLayer( Layer layer);
   	
   	/**
   	 * Returns the Drawable view of this GeoObject for the passed transform.
   	 * The returned Drawable might not be limited to the view-port defined by
   	 * the transform. It is up to the caller to verify that it is wise to 
   	 * return the entire Drawable.
   	 * 
	 * @param transform The View-Transform defining the View-port and scale
	 *                  applied to the returned Drawable.
	 */
   	public Drawable getDrawable(AffineTransform transform);
   	
   	/**
	 * Returns the MBR of this GeoObject
	 */
	public Rectangle2D getMBR();

	/**
	 * GeoObject subclass should implement this method to define whether 
	 * itself can be subelement of another GeoObject.
	 * 
	 * @param that the possible parent GeoObject
	 * @return true if this is a subelement of the passed GeoObject
	 */
	public boolean isSubElementOf(GeoObject that);
	
	/**
	 * Returns a List of GeoObjects by the given List of GeoObjects substracted
	 * from this GeoObject.
	 */
	public List<GeoObject> substract( List<? extends GeoObject> l);
}
