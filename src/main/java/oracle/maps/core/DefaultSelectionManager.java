package oracle.maps.core;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/** SelectionManager manages the selection of objects in a layer. */
public class DefaultSelectionManager<V extends GeoObject> 
{
    private Layer parent = null;
    /**
     * Maps each object's key to the selected objects sharing that key; size holds the total across
     * all vectors and only add and remove change it.
     */
    private Hashtable<Object, Vector<V>> selected = new Hashtable<Object, Vector<V>>(0);
    private int size = 0;

    private EventListenerList listenerList = new EventListenerList(); 

    public DefaultSelectionManager(Layer parent)
    {
        this.parent = parent;
    }


    public synchronized boolean isSelected( V obj )
    {
        // Returns before obj is touched, so a null obj is only accepted while the selection is
        // empty.
        if (size() == 0)
            return false;
        
        // Also true when obj is a sub element of a selected object with the same key.
        Vector<V> sub = selected.get(obj.getKey());
        if( sub != null )
            for( V existing : sub )
                if( obj.equals(existing) || obj.isSubElementOf(existing) )
                        return true;
        
        return false;
    }

    /**
     * Clear everything from the SelectionManager. 
     * @return True if this modified the SelectionManager.
     */
    public synchronized boolean clear()
    {
        return clear(true);
    }
    
    /**
     * Clear everything from the SelectionManager. 
     * @return True if this modified the SelectionManager.
     */
    private synchronized boolean clear(boolean fireEvent)
    {
        // setSelection calls this with fireEvent false so that it fires a single event of its own.
        boolean change = false;

        if (size != 0)
        {
            selected.clear();
            size = 0;
            change = true;
            if (fireEvent)
            {
                // clear fires code 2, setSelection 0, unselect 1, and select -1 through a null
                // event.
                fireSelectionChanged( new SelectionEvent(parent, SelectionEvent.TYPE_SELECTION_CLEARED) );
            }
        }
        
        return change;
    }

    
    /**
     * @return Return the number of objects in the SelectionManager.
     */
    public synchronized int size()
    {
        return size;
    }
    
    /**
     * @return Returns a List of all of the GeoObjects currently in the SelectionManager. 
     */
    public synchronized List<V> getSelection()
    {

        // Sized to size() so the copy never grows; it is a new list and does not reflect later
        // changes.
        Vector<V> allSelected = new Vector<V>(size());
        for( Vector<V> sub : selected.values() )
            allSelected.addAll(sub);
        return allSelected;
    }
    
    /**
     * Return a Vector<V> containing all GeoObjects currently in the SelectionManager
     * that have the same key as the given GeoObject. 
     *  
     * @param obj GeoObject to match against.
     * @return Vector<V> containing all GeoObjects currently in the SelectionManager
     * that have the same key as the given GeoObject.
     */
    public synchronized List<V> getSelection( V obj )
    {
        Vector<V> sub = selected.get(obj.getKey());
        Vector<V> result = null;
        if( sub != null )
        {
            // A copy, so changes to the returned list do not touch the selection.
            result = new Vector<V>(sub);
        }
        else 
        {
            result = new Vector<V>(0);
        }
        return result;
    }

    /**
     * Sets the selection to list of objects. Clears any previous selection.
     * This method will fire a SelectionEvent to the registered SelectionListeners.
     * @param objs List of objects to set as the selection.
     * @return True if this modified the SelectionManager.
     */
    public synchronized boolean setSelection(List<V> objs)
    {
        // Uses the raw add, so unlike select no parent or sub element conflicts are resolved. The
        // result is also true when only the old selection was cleared, even if objs is null or
        // empty.
        boolean change = clear(false);

        if (objs != null)
        {
            for(V obj : objs)
            {
                if( add(obj) )
                    change = true;
            }
        }
            
        // Fire this even now that any old selection has been cleared.
        if (change)
            fireSelectionChanged( new SelectionEvent(parent, SelectionEvent.TYPE_SELECTION_ADDED) );
        
        return change;
    }

    /**
     * Adds objs to the selected objects after removing any sub elements from the current selection <br>
     * If objs contains a sub element, then it will not be selected, if 
     * the current selection already contains a parent element. <br> 
     * Adding a parent element to the current selection will remove all sub elements from the current selection. 
     * @param objs   List of objects to add to the selection. <br>
     * @return   True if this modified the SelectionManager. <br>
     */
    public synchronized boolean select( List<V> objs )
    {
        if( objs == null || objs.size() == 0)
            return false;


        // Keys are V Vector<V> arrays in the subtree
        Hashtable<Object, Hashtable<V, Vector<V>>> trees = new Hashtable<Object, Hashtable<V, Vector<V>>>();

        Vector<V> toAdd = new Vector<V>();
        Vector<V> toRemove = new Vector<V>();



        // Each new object is compared only with selected objects of the same key.
        for( V newObj : objs )
        {
            boolean add = true;

            Vector<V> sub = selected.get(newObj.getKey());
            if( sub != null )
            {
                for( V existing : sub )
                {
                    V parent = null, child = null;

                    if( newObj.equals(existing) )
                    {
                        // An exact match toggles: the selected object is removed and the new one
                        // is not added.
                        add = false;
                        toRemove.add(existing); // Remove the exact match
                    }
                    else if( newObj.isSubElementOf(existing) )
                    {
                        parent = existing;
                        child = newObj;
                    }
                    else if( existing.isSubElementOf(newObj) )
                    {
                        parent = newObj;
                        child = existing;
                    }

                    // Check for parent/child relationship
                    if( parent != null && child != null )
                    {
                        // Related pairs are grouped by the parent's key, then by the parent, so
                        // each parent is resolved once for all its children.
                        add = false; // Do not add without resolving conflict

                        Hashtable<V, Vector<V>> keyTrees = trees.get(parent.getKey());
                        if( keyTrees == null )
                        {
                            keyTrees = new Hashtable<V, Vector<V>>();
                            trees.put(parent.getKey(), keyTrees);
                        }

                        Vector<V> children = keyTrees.get(parent);
                        if( children == null )
                        {
                            children = new Vector<V>(1);
                            keyTrees.put(parent, children);
                        }

                        children.add(child);
                    }
                }
            }

            if( add )
                toAdd.add(newObj);
        }

        // Resolve conflicts	
        for( Hashtable<V, Vector<V>> keyTrees : trees.values() )
        {
            // Parent and children are both removed and replaced by what substract leaves. Example:
            // with P selected, selecting its sub element C removes P and C and adds P minus C;
            // with C selected, selecting P gives the same result.
            for( V parent : keyTrees.keySet() )
            {
                Vector<V> children = keyTrees.get(parent);
                toRemove.add(parent);
                toRemove.addAll(children);
                
                List<GeoObject> siblings = parent.substract(children);
                for (GeoObject sib : siblings)
                {
                    // Unchecked cast: the pieces from substract are assumed to be of type V.
                    toAdd.add((V) sib);
                }

            }
        }

        // Adds run before removes, so an object in both lists ends up unselected.
        boolean change = false;
        for( V o : toAdd )
        {
            if( add(o) )
                change = true;
        }

        for( V o : toRemove )
        {
            if( remove(o) )
                change = true;
        }

        if( change )
        {
            // A null event makes fireSelectionChanged create one with code -1, and only when a
            // listener is registered.
            fireSelectionChanged( null );
        }

        return change;
    }

    /**
     * Removes objs from the selected objects. <br>
     * Does not matter if objs contains sub element or parent element. <br>
     * Fires an event if anything from objs is removed from the selection manager set. <br>
     * @param objs   List of objects to remove from the selection. <br>
     * @return   True if this modified the SelectionManager. <br>
     */
    public synchronized boolean unselect( List<V> objs )
    {
        boolean change = false;

        // No null check, unlike select. Removal matches by equals only, so a selected parent of a
        // sub element in objs stays selected.
        for( V o : objs )
            if( remove(o) )
                change = true;

        if( change )
        {
            fireSelectionChanged( new SelectionEvent(parent, SelectionEvent.TYPE_SELECTION_REMOVED) );
        }
        return change;
    }

    
    public void addSelectionListener(SelectionListener l) 
    {
        listenerList.add(SelectionListener.class, l);
    }

    public void removeSelectionListener(SelectionListener l) 
    {
        listenerList.remove(SelectionListener.class, l);
    }
    
    
    public void fireSelectionChanged(SelectionEvent evt)
    {
        // Guaranteed L and P are in same place.
        // Guaranteed listeners.length is even.
        Object[] listeners = listenerList.getListenerList();
     
        // The list stores class and listener in pairs and is walked from the end; every listener
        // receives the same event object.
        for (int i = listeners.length - 2 ; i >= 0 ; i-=2) 
        {
            if (listeners[i] == SelectionListener.class) 
            {
                if (evt == null)
                {
                    evt = new SelectionEvent(parent, -1);
                }
                ((SelectionListener) listeners[i + 1]).selectionChanged(evt);              
            }
        }
    }
    

    ////////////////////////// Begin PRIVATE methods
    // The following methods manipulate the selected Hashtable directly
    // without performing any checks for sub elements.
    // Checks for sub elements occur in the select and unselect methods.
    // These methods DO NOT fire SelectionEvents.
    
    /**
     * Adds a single object to the current selection. <br>
     * Do not check whether there is an intersection with anything in the current selection set. <br>
     * @param obj The object to add to the seleciton. <br>
     * @return True if this modified the SelectionManager.
     */
    private boolean add( V obj )
    {
        boolean change = false;
        
        Vector<V> sub = selected.get(obj.getKey());
        if (sub == null) 
        {
            sub = new Vector<V>(1);
            selected.put(obj.getKey(), sub);
        }
        // Objects equal to a selected one are skipped, so size counts distinct entries per key.
        if (!sub.contains(obj))
        {
            change = sub.add(obj);
            size++;
        }
            
        return change;
    }
    
    /**
     * Removes a single object from the current selection. <br>
     * @param obj The object to remove from the seleciton. <br>
     * @return True if this modified the SelectionManager. <br>
     */
    private boolean remove( V obj )
    {
        boolean change = false;

        Vector<V> sub = selected.get( obj.getKey() );
        if( sub != null
        && sub.remove(obj) )
        {

          // Empty vectors are dropped so that a key stays in the table only while it has objects.
          if( sub.size() == 0 )
              selected.remove(obj.getKey()); // No objects with this key left
          change = true;

          size--;
        }

        return change;
      }

}
