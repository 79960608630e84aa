package oracle.maps.core;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/** 
 * An undo manager that allows group of edits execute as changes. <p>
 * Map editor as well as other GUI componenets may perform many changes starting
 * single change action. E.g. when user drags a rubber band rect the
 * inspector GUI changes value. The single change in inspector value changes
 * the selection geometry, which fires several changes in geometry which 
 * in turn fires changes in rubber band graphic move and resize.<p>
 * The usual UndoManager works edit by edit. If you use addEdit to merge
 * one or another edit, the undo/redo will not work with edits in sync.
 * Instead, changes can be grouped between startChangeBlock and endChangeBlock
 */
public class MapUndoManager extends UndoManager 
{
    /**
     * Block boundaries are stored as marker edits in the same list as normal edits.
     */
    private static final int BLOCKSTART = 1;
    private static final int BLOCKEND = 2;
    
    /**
     * Block nesting depth. While above zero, addEdit sends no notifications and undo/redo throw.
     */
    private int openBlocks = 0;

    private EventListenerList listenerList;
    private boolean undoORredoPerformed;

    public MapUndoManager()
    {
        super();
        listenerList = new EventListenerList();
        undoORredoPerformed = false;
        setLimit(-1); //no limit
    }
    
    /** 
     * Overriding super implementation to fire a change notification
     * */
    public synchronized boolean addEdit(UndoableEdit anEdit) {
        boolean result = super.addEdit(anEdit);
        // Nested edits are silent. endChangeBlock decrements before adding its end marker, so only
        // closing the outermost block notifies.
        if(result && openBlocks==0 )  //ignore edits inside special blocks
            fireStateChanged();
        return result;
    }    

    public synchronized boolean trimEdits(UndoableEdit from, boolean inclusiveFrom) {
        // With no edits there is nothing to trim. Otherwise trims from "from" through the newest
        // edit.
        if(edits.size()==0)
            return false;
        return trimEdits(from, inclusiveFrom, edits.get( edits.size() - 1 ), true);
    }
    
    /** Removes edits from the undo list down to "from", and all edits newer than "to". 
     * "from" and "to" are included to be removed. (It parallels UndoManager.undoTo behavior.)
     * */
    public synchronized boolean trimEdits( UndoableEdit from, UndoableEdit to )
    {
       return trimEdits( from, true, to, true );
    }

    /** Removes edits from the undo list down to "from", and all edits newer than "to". 
     * Inclusiveness of "from" and "to" is regulated by flags.
     * */
    public synchronized boolean trimEdits(UndoableEdit from, boolean inclusiveFrom,
                                          UndoableEdit to, boolean inclusiveTo)
    {
        // If "from" lies after "to", the index trim removes nothing and false is returned.
        int indFrom = edits.lastIndexOf( from );
        int indTo = edits.indexOf( to );
        
        if( indFrom == -1 || indTo == -1 ) return false; // some of edits not on the list
        
        if( !inclusiveFrom )
        	indFrom ++;
        if( !inclusiveTo)
        	indTo --;
        
        int prevSize = edits.size();
        trimEdits( indFrom, indTo );  //removes edits between indices, including both indices
        // Notifies only when something was actually removed.
        if( prevSize == edits.size() )
        	return false;
        else {
            fireStateChanged();
            return true;
        }
    }
    
    public synchronized void discardAllEdits() {
        int prevSize = edits.size();
        super.discardAllEdits();
        if(prevSize != edits.size())
            fireStateChanged();
    }
    
    
    /**
     * Iterrupts an undoing action is openBlocks>0
     * @throws CannotUndoException
     */
    public synchronized void undo() throws CannotUndoException{
        
        if( openBlocks > 0 )
            throw new CannotUndoException(); 

        // Undoes back to the matching start: an end marker raises the depth and a start marker
        // lowers it. Example: [S, a, b, E] undoes E, b, a, S; a plain edit alone undoes only
        // itself.
        int blocks = 0;
        do{
            UndoableEdit  edit = editToBeUndone();
            
            super.undo();
            
            if(edit instanceof SpecialUndoableEdit) {
                SpecialUndoableEdit se = (SpecialUndoableEdit)edit;
                int type = se.getType();

                // Matching non-ended block
                if(type == BLOCKEND) {
                    blocks++;
                } else {
                    blocks--;
                }
            }
            
        } while(blocks>0);
        
        // The flag is true only while listeners run, so they can tell undo/redo from new edits.
        undoORredoPerformed = true;
        fireStateChanged();
        undoORredoPerformed = false;
    }    
    
    
    /**
     * Iterrupts an redoing action is openBlocks>0
     * @throws CannotRedoException
     */
    public synchronized void redo() throws CannotRedoException{
        
        if( openBlocks > 0 )
            throw new CannotRedoException();        
        
        // Mirror of undo: a start marker raises the depth and an end marker lowers it, so redo
        // runs forward to the matching end.
        int blocks = 0;
        do {
            UndoableEdit  edit = editToBeRedone();
            
            super.redo();
            
            if(edit instanceof SpecialUndoableEdit) {
                SpecialUndoableEdit se = (SpecialUndoableEdit)edit;
                int type = se.getType();
                if(type == BLOCKSTART) {
                    blocks++;
                } else {
                    blocks--;
                }
            }
        } while(blocks > 0);
        
        undoORredoPerformed = true;
        fireStateChanged();
        undoORredoPerformed = false;
    }
    
    public boolean undoORredoPerfomed() {
        return undoORredoPerformed;
    }
    
    
    /**
     * Begins a block of changes comprising a single undo/redo
     */
    public synchronized UndoableEdit startChangeBlock(String changeName) {
        // Incremented before addEdit so the start marker itself fires no notification.
        openBlocks ++;
        UndoableEdit edit = new SpecialUndoableEdit(BLOCKSTART, changeName);
        addEdit(edit);
        return edit;
    }
    
    /** 
     * Ends the block of changes comprising a single undo/redo
     * Block is not ended if no start was issued before
     * */
    public synchronized UndoableEdit endChangeBlock(String changeName) {
        // An end without a start is ignored and returns null.
        if(openBlocks < 1 )
            return null;
        openBlocks --;

        UndoableEdit edit = null;
        
        //if the block start is the last edit, the block is empty
        //and the start edit is removed
        UndoableEdit last = edits.get( edits.size() - 1 );
        // An empty block leaves no trace. The start marker is removed through the index-based
        // trim, which fires nothing, and null is returned.
        if( last instanceof SpecialUndoableEdit && ( (SpecialUndoableEdit) last ).getType() == BLOCKSTART )
        	trimEdits( edits.size() - 1, edits.size() -1 );
        else {
            // otherwise, just add special edit an notify the CHANGE
            edit = new SpecialUndoableEdit(BLOCKEND, changeName);
            addEdit(edit);
        }
        return  edit;
    }   
    
    public void addChangeListener(ChangeListener l) {
          listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
          listenerList.remove(ChangeListener.class, l);
    }
    
    private void fireStateChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ChangeEvent changeEvent = null;
        
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ChangeListener.class) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
            }
        }
    
    }    
    
    
    /**
     * Marker edit carrying the block type and the name given at start/end, shown as its
     * presentation name.
     */
    private class SpecialUndoableEdit  extends AbstractUndoableEdit {
      
            int type = -1;
            String name = null;
            
            public SpecialUndoableEdit(int type, String name) {
                this.type = type;
                this.name = name;
            }
            
            public String getPresentationName()
            {
                return name;
            }
            
            public int getType() {
                return type;
            }
        }

    public int getNumberOfEdits()
    {
        if (edits == null)
            return 0;
        else
            return edits.size();
    }
    
}
