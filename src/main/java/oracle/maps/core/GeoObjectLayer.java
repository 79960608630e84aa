package oracle.maps.core;

/**
 * Extension of Layer, to specify that a layer should have some notion of 
 * GeoObjects.
 */
public interface GeoObjectLayer extends Layer {
	/**
	 * Returns an array of all GeoObjects in this Layer
	 */
	public GeoObject[] getObjects();
	
	/**
	 * Get the GeoObject with the passed key
	 */
	public GeoObject getObject( Object key );
}
