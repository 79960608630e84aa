package oracle.maps.core;

import java.util.Collection;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;

/**
 * LayerManagerEvent : 	Represents an event triggered by a LayerManager
 * 						This may be a layer is added or removed, the
 * 						layer index of a layer has changed or a layer
 * 						has been tagged or untagged.
 *
 */
public class LayerManagerEvent 
extends ChangeEvent
{
	/**
	 * Represents a 'Layer-added' event
	 * @see LayerManagerEvent#getType()
	 */
	public static final int LAYER_ADDED = 0;
	
	/**
	 * Represents a 'Layer-removed' event
	 * @see LayerManagerEvent#getType()
	 */	
	public static final int LAYER_REMOVED = 1;
	
	/**
	 * A layer position has changed
	 */
	public static final int LAYER_POSITION_CHANGED = 2;
	
	/**
	 * Represents a bulk tag-added event
	 * @see LayerManagerEvent#getType()
	 */
	public static final int LAYER_TAGGED = 3;

	/**
	 * Represents a bulk tag-removed event
	 * @see LayerManagerEvent#getType
	 */
	public static final int LAYER_UNTAGGED = 4;
	
	/**
	 * The type of this ChangeEvent
	 * @see LayerManagerEvent#getType()
	 */
	private int type = -1;
	
	/**
	 * The Layer affacted by this ChangeEvent
	 * @see LayerManagerEvent#getLayer()
	 */
	private oracle.maps.core.Layer layer = null;
	
	/**
	 * The old index of the Layer
	 */
	private Integer oldPosition = null;
	
	/**
	 * The new index of the Layer
	 */
	private Integer newPosition = null;
	
	/**
	 * The collection of tagd which has changed
	 */
	private TreeSet<String> tags = null;
	
	/**
	 * Constructor to construct a layer event
	 * @param src : Source of the event, set by the super class
	 * @param type : Type of the event, see consts
	 * @param layer : The layer affected by this event
	 * @param position : The new layer position
	 */
	public LayerManagerEvent( Object src, int type, oracle.maps.core.Layer layer, Integer position ) {
		super(src);
		
		this.type 		 = type;
		this.layer 		 = layer;
		// Only the new position is stored here. oldPosition and tags stay null unless one of the
		// longer constructors sets them.
		this.newPosition = position;
	}

	/**
	 * Constructor to construct a layer event 
	 * @param src : Source of the event, set by the super class
	 * @param type : Type of the event, see consts
	 * @param layer : The layer affected by this event
	 * @param newPosition : The new layer position
	 * @param oldPosition : The old layer position
	 */
	public LayerManagerEvent( Object src, int type, oracle.maps.core.Layer layer, Integer newPosition, Integer oldPosition) {
		// Delegates so that every constructor shares the same source, type and layer setup, then
		// adds only the old position.
		this( src, type, layer, newPosition );
		this.oldPosition = oldPosition;
	}
	
	/**
	 * Constructor to construct a tag event
	 * @param src : Source of the event
	 * @param type : Type of the event, see consts
	 * @param layer : The layer affected by this event
	 * @param position : The layer position
	 * @param tags : The tags
	 */
	public LayerManagerEvent( Object src, int type, oracle.maps.core.Layer layer, Integer position, Collection<String> tags ) {
		// Tag events reuse the position constructor. Here oldPosition stays null.
		this(src, type, layer, position);
		// Copying into a TreeSet sorts the tags and drops duplicates: ["b","a","b"] becomes [a,
		// b]. Later changes to the caller's collection do not reach the event. A null collection
		// or null tag throws NullPointerException.
		this.tags = new TreeSet<String>( tags );
	}
	
	/**
	 * Returns the type of this event, can be either:
	 * LAYER_ADDED (Layer has been added).
	 * LAYER_REMOVED (Layer has been removed)
	 * LAYER_POSITION_CHANGED (Layer position changed)
	 * LAYER_TAGGED (Tags have been added)
	 * LAYER_UNTAGGED (Tags have been removed)
	 */
	public int getType() 
	{ return this.type; }
	
	/**
	 * Returns the Layer of this event.
	 */
	public oracle.maps.core.Layer getLayer() 
	{ return this.layer; }
	
	/**
	 * Return the old position of the layer (defaults to null)
	 */
	public Integer getOldPosition() 
	{ return this.oldPosition; }
	
	/**
	 * Returns the new position of the layer (defaults to null)
	 */	
	public Integer getPosition() 
	{ return this.newPosition; }
	
	/**
	 * Returns the tags of this event
	 */
	public Collection<String> getTags()
	{ return this.tags; }
}
