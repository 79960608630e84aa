package oracle.maps.core;

/*
 * EditableLayer is an interface for layers whose objects can be edited.
 */

public interface EditableLayer extends GeoObjectLayer
{

    /**
     * As an interface field this is implicitly public, static and final, so implementors can use
     * the bare name.
     */
    static final String PROPERTY_EDITABLE = "oracle.maps.core.EditableLayer.editable";
    
    /**
     * Updates the given object key with this object.
     *
     * @param key 
     * @param obj
     */
    GeoObject updateObject(Object key, GeoObject obj);

    GeoObject deleteObject(Object key);
    
	/**
	 * Inserts an existing object with existing key.
	 * @param key
	 * @param obj
	 */
	boolean insertObject(Object key, GeoObject obj) throws Exception;

	/**
	 * insertObject, newObject and appendToObject declare checked exceptions, unlike updateObject
	 * and deleteObject, so callers must handle failures.
	 */
	GeoObject newObject(Object source, Object[] values) throws Exception;
	
	/**
	 * Appends to an object.
	 * @param source
	 * @param key
	 * @throws Exception
	 */
    boolean appendToObject(Object source, Object key) throws Exception;


    /**
     * Sets the editable state.
     * @param modifiedState
     */
    void setEditable(boolean modifiedState);

    boolean isEditable();

    boolean isModified();

    boolean save();

    void clearChanges();

    /**
     * Adds a listener for state changes
     * @param listener
     */
    void addEditChangeListener(EditChangeListener listener);

    /**
     * Removes a listener
     * @param listener
     */
    void removeEditChangeListener(EditChangeListener listener);

}
