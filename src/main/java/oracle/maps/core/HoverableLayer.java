package oracle.maps.core;

import java.util.List;

/**
 * A GeoObjectLayer with a hover set. setHover and clearHover report whether that set actually
 * changed.
 */
public interface HoverableLayer 
extends GeoObjectLayer
{
	/**
	 * Sets the List of hovered GeoObjects for this HoverableLayer
	 * 
	 * @return true if the set of hovered GeoObjects changed
	 */
	public boolean setHover( List<GeoObject> objs );
	
	/**
	 * Clears the set of hovered GeoObjects
	 */
	public boolean clearHover();
	
	/**
	 * Get the List of currently hovered GeoObjects
	 */
	public List<GeoObject> getHover();
	
	/**
	 * Returns true if the passed GeoObject is a active hover element
	 */
	public boolean isHover( GeoObject obj );
	
	/**
	 * Returns the number of currently hovered GeoObjects.
	 */
	public int numHovered();
}
