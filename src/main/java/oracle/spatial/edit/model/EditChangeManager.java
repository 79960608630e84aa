package oracle.spatial.edit.model;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.maps.core.MapUndoManager;
import oracle.maps.geoobject.AbstractFeature;
import oracle.mapviewer.share.Field;
import oracle.spatial.edit.layer.AbstractDataSetLayer;

/**
 * Keeps track of all changes made by an editing session and
 * allows undo/redo using undo manager.
 * Keeps lists of updated objects (new, removed, modified) and
 * provides undo/redo initiated by user using undo manager. 
 *
 */
public class EditChangeManager {
  private AbstractDataSet dataSet = null;
  private Hashtable<String, AbstractFeature> cachedFeatures = null;
  
  // keys of new features
  private Hashtable<String, String> newFeatures = new Hashtable<String, String>();
  // keys of removed features
  private Hashtable<String, String> removedFeatures = new Hashtable<String, String>();
  // keys of modified features
  private Hashtable<String, String> modifiedFeatures = new Hashtable<String, String>();
  
  // Hashtable of {key} -> {Vector of update edit changes}
  // for each updated feature keep a list of all update changes
  private Hashtable<String, Vector<EditChangeEvent>> updateChanges = 
    new Hashtable<String, Vector<EditChangeEvent>>();
  
  private Hashtable<String, Integer> changeBlocks = new Hashtable<String, Integer>();
  private int changeStart = -1;
  
  /**
   * Flag to disable layer update when a change is made.
   * Can be set by a transaction.
   */
  private boolean holdLayerUpdate = false;

  /**
   * Creates an EditChangeManager.
   * @param features The cached features of the session.
   * @param dataSet The edit data set.
   */
  public EditChangeManager(Hashtable<String, AbstractFeature> features, 
                           AbstractDataSet dataSet) {
    // The table is kept by reference, not copied, so adds and removes here change the caller's
    // table too.
    this.cachedFeatures = features;
    this.dataSet = dataSet;
  }
  
  /**
   * Resets the tracking lists with a new set of features.
   * @param features The new features to be tracked.
   */
  public void setFeatures(Hashtable<String, AbstractFeature> features) {
    // Tracking lists are cleared first, so keys from the previous feature set do not count as new,
    // removed or modified in the new one.
    clearChanges();
    this.cachedFeatures = features;
  }
 
  /**
   * Removes change tracking lists.
   */
  public void clearChanges() {
    this.newFeatures.clear();
    this.removedFeatures.clear();
    this.modifiedFeatures.clear();
    this.updateChanges.clear();
    this.changeBlocks.clear();
  }
  
  /**
   * Gets a cached feature.
   * @param key The object identifier.
   * @return Cached feature with identifier key.
   */
  public AbstractFeature getFeature(String key) {
    // A null cache yields null instead of throwing.
    if (key == null || cachedFeatures == null) {
      return null;
    }
    
    return cachedFeatures.get(key);
  }
  
  /**
   * Removes a feature from the cache. 
   * @param key The object identifier.
   * @return True when the feature was removed.
   * @throws Exception If the key is null or the feature is not in the cache.
   */
  public boolean removeFeature(String key) throws Exception {
    if (key == null) {
      throw new Exception("key is null");
    }
    
    // The feature leaves the cache first. If the key was absent, the exception is thrown before
    // any tracking list changes.
    AbstractFeature old = cachedFeatures.remove(key);
    if (old == null) {
      throw new Exception("feature was not in cache");
    }
    boolean isNew = false;
    boolean isModified = false;
    // A feature created in this session just stops being new and is never listed as removed.
    // Otherwise the key moves from modified to removed, and isModified lets undo put it back in
    // the modified set.
    if (isNewFeature(key)) {
      isNew = true;
      newFeatures.remove(key);
    } else {
      removedFeatures.put(key, key);
      if (isModifiedFeature(key)) {
        modifiedFeatures.remove(key);
        isModified = true;
      }
    }
    EditChangeEvent change = 
      new EditChangeEvent(EditChangeEvent.REMOVE_EVENT, EditChangeEvent.NO_UPDATE, 
                          key, null, old, isNew, isModified);
    // The edit is registered after the cache and sets are already updated, so the recorded event
    // describes a change that has already been applied.
    AbstractDataSetLayer layer = dataSet.getIndexedSet().getDataSetLayer();
    MapUndoManager um = layer.getCanvas().getUndoManager();
    um.undoableEditHappened(new UndoableEditEvent(this, new DataSetUndoableEdit(layer, 
                                                                                change)));
    // While holdLayerUpdate is set, only the change is recorded and the layer is not marked for
    // update here.
    if (!holdLayerUpdate) {
      // don't update layer if transaction in process
      layer.setToUpdate();
    }

    return true;
  }
  
  /**
   * Adds a new object to the cache.
   * A new object creates a new change event that is kept in undo manager. 
   * @param key The object identifier.
   * @param feature The new object.
   * @return True if successful.
   * @throws Exception If the key or the feature is null.
   */
  public boolean addFeature(String key, AbstractFeature feature) throws Exception {
    if (key == null || feature == null) {
      throw new Exception("The key or the feature is null");
    }

    // An existing key is overwritten without a check. The event always carries isNew true and a
    // null old object, so undo removes the key entirely.
    newFeatures.put(key, key);
    cachedFeatures.put(key, feature);
    
    EditChangeEvent change = 
      new EditChangeEvent(EditChangeEvent.NEW_EVENT, EditChangeEvent.NO_UPDATE, 
                          key, feature, null, true, false);
    AbstractDataSetLayer layer = dataSet.getIndexedSet().getDataSetLayer();
    MapUndoManager um = layer.getCanvas().getUndoManager();
    um.undoableEditHappened(new UndoableEditEvent(this, new DataSetUndoableEdit(layer, 
                                                                                change)));
    if (!holdLayerUpdate) {
      // don't update layer if transaction in process
      layer.setToUpdate();
    }
    
    return true;
  }
  
  /**
   * Updates existing cached object. Updates are spatial data or attribute data 
   * according to the edit update type provided. 
   * Each object updates has its associate change event. 
   * Change events are kept by the undo manager and allow 
   * undo and redo initiated from interface.
   * @param key The object identifier.
   * @param newObject The updated object (spatial data or attribute fields array).
   * @param updateType The type of update, spatial or attribute data update.
   * @return True if successful.
   * @throws Exception If the key or new object is null, the feature is not cached,
   * or the update type is unknown.
   */
  public boolean updateFeature(String key, Object newObject, 
                               int updateType) throws Exception {
    if (key == null || newObject == null) {
      throw new Exception("key or newobject is null");
    }
    
    AbstractFeature currentFeature = cachedFeatures.get(key);
    if (currentFeature == null) {
      throw new Exception("current feature is null");
    }
    
    // The previous value is captured before the setter overwrites it, and it becomes the event's
    // old object that undo restores.
    Object currentObject = null;
    if (updateType == EditChangeEvent.SPATIAL_UPDATE) {
      currentObject = currentFeature.getSpatialAttribute();
      currentFeature.setSpatialAttribute(newObject);
    } else if (updateType == EditChangeEvent.ATTRIBUTE_UPDATE) {
      // newObject must be a Field array, or the cast throws. Only the named fields are captured,
      // so updating fields A and B saves just the old A and B values.
      Field[] fields = (Field[])newObject;
      String[] names = new String[fields.length];
      for (int i = 0; i < fields.length; i++) {
        names[i] = fields[i].getName();
      }
      currentObject = currentFeature.getAttributes(names);
      currentFeature.setAttributes((Field[])newObject);
    } else {
      throw new Exception("Unknown edit update type");
    }

    boolean isNew = false;
    boolean isModified = false;
    // isModified records whether the key was already modified before this change, so undo clears
    // the modified mark only when undoing the first modification.
    if (!isNewFeature(key)) {
      if (isModifiedFeature(key)) {
        isModified = true;
      }
      modifiedFeatures.put(key, key);
    } else {
      isNew = true;
      newFeatures.put(key, key);
    }

    EditChangeEvent change = 
      new EditChangeEvent(EditChangeEvent.UPDATE_EVENT, updateType, key, 
                          newObject, currentObject, isNew, isModified);
    AbstractDataSetLayer layer = dataSet.getIndexedSet().getDataSetLayer();
    MapUndoManager um = layer.getCanvas().getUndoManager();
    um.undoableEditHappened(new UndoableEditEvent(this, new DataSetUndoableEdit(layer, 
                                                                                change)));
    // add change event to the update vector
    // update change events applies only to existing features
    if (!isNew) {
      // Update history is kept only for features that existed at session start. Undo and redo pop
      // and push its last entry, and the change queries read it.
      Vector<EditChangeEvent> upv = updateChanges.get(key);
      if (upv == null) {
        upv = new Vector<EditChangeEvent>();
        updateChanges.put(key, upv);
      }
      upv.add(change);
    }
    if (!holdLayerUpdate) {
      // don't update layer if transaction in process
      layer.setToUpdate();
    }
    
    return true;
  }
  
  /**
   * Flag identifying if object is new or was existing on edit start.
   * @param key The object identifier.
   * @return True if object is new.
   */
  public boolean isNewFeature(String key) {
    // Hashtable rejects null keys with NullPointerException, so a null key is answered before the
    // lookup.
    if (key == null) {
      return false;
    }
    
    if (newFeatures.get(key) == null) {
      return false;
    }
    
    return true;
  }

  /**
   * Get the identifiers of new objects created since the edit session start.
   * @return Array of new objects identifiers.
   */
  public String[] getNewFeatures() {
    // Returns null, not an empty array, when there is nothing to list. The order follows Hashtable
    // enumeration, not creation order.
    if (newFeatures.size() == 0) {
      return (String[])null;
    }
    
    ArrayList<String> feats = new ArrayList<String>();
    
    Enumeration<String> e = newFeatures.keys();
    while (e.hasMoreElements()) {
      feats.add(e.nextElement());
    }
    if (feats.size() == 0) {
      return (String[])null;
    }
    
    return feats.toArray(new String[feats.size()]);
  }

  /**
   * Flag identifying if object was removed since the session start.
   * @param key The object identifier.
   * @return True if the object was removed.
   */
  public boolean isRemovedFeature(String key) {
    if (key == null) {
      return false;
    }
    
    if (removedFeatures.get(key) == null) {
      return false;
    }
    
    return true;
  }

  /**
   * Get the identifiers of logically deleted objects since the start of the session.
   * @return Array with object identifiers of the removed objects.
   */
  public String[] getRemovedFeatures() {
    // Same convention as getNewFeatures: null when empty, in no particular order.
    if (removedFeatures.size() == 0) {
      return (String[])null;
    } 
    ArrayList<String> feats = new ArrayList<String>();
    
    Enumeration<String> e = removedFeatures.keys();
    while (e.hasMoreElements()) {
      feats.add(e.nextElement());
    }
      
    return feats.toArray(new String[feats.size()]);
  }

  /**
   * Get list of modified objects since the session start.
   * @return Array of modified objects identifiers.
   */
  public String[] getModifiedFeatures() {
    if (modifiedFeatures.size() == 0) {
      return (String[])null;
    } 
    ArrayList<String> feats = new ArrayList<String>();
    
    Enumeration<String> e = modifiedFeatures.keys();
    while (e.hasMoreElements()) {
      feats.add(e.nextElement());
    }
    
    return feats.toArray(new String[feats.size()]);
  }

  /**
   * Flag identifying if an object was modified since the start of the session.
   * @param key The object identifier.
   * @return True if object was modified.
   */
  public boolean isModifiedFeature(String key) {
    if (key == null) {
      return false;
    }
    
    if (modifiedFeatures.get(key) == null) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Flag identifying if there are modifications in the layer 
   * @return True if there are modifications.
   */  
  public boolean hasChanges() {
    // A feature added and then removed in the same session leaves no trace in any set, so it does
    // not count as a change here.
    if (modifiedFeatures.size() > 0 || newFeatures.size() > 0 ||
        removedFeatures.size() > 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Revert the change identified by the change event.
   * @param change The change event to be reverted.
   */
  public void undo(EditChangeEvent change) {
    // Changes must be reverted in reverse order of recording, as the undo manager does. The update
    // history pop below assumes this change is the newest one for its key.
    if (change == null) {
      return;
    }
    String key = change.getKey();
    int eventType = change.getEventType();
    
    if (eventType == EditChangeEvent.NEW_EVENT) {
      cachedFeatures.remove(key);
      newFeatures.remove(key);
    } else if (eventType == EditChangeEvent.UPDATE_EVENT) {
      AbstractFeature feature = cachedFeatures.get(key);
      if (feature == null) {
        return;
      }

      int updateType = change.getUpdateType();
      if (updateType == EditChangeEvent.SPATIAL_UPDATE) {
        // The old object is restored as recorded. For attribute updates, it holds only the fields
        // that update touched.
        feature.setSpatialAttribute(change.getOldObject());
      } else if (updateType == EditChangeEvent.ATTRIBUTE_UPDATE) {
        Field[] fields = (Field[])change.getOldObject();
        feature.setAttributes(fields);
      }

      if (!change.isNewFeature()) {
        // revert the last update change for the feature
        Vector<EditChangeEvent> upv = updateChanges.get(key);
        if (upv != null && upv.size() > 0) {
          // Removes the newest entry, which is this change when undo runs in reverse order.
          upv.remove(upv.size() - 1);
          if (upv.size() == 0) {
            updateChanges.remove(key);
          }
        }
        // not modified won't be in updateChanges list 
        // assuming that updateChanges list is properly updated
        if (!change.isModifiedFeature()) {
          // Only undoing the first modification (isModified false) takes the key out of the
          // modified set. Later undos leave it, because earlier changes still apply.
          modifiedFeatures.remove(key);
        }
      }
    } else if (eventType == EditChangeEvent.REMOVE_EVENT) {
      // add back to the cachedFeatures list
      AbstractFeature feat = (AbstractFeature)change.getOldObject();
      // A REMOVE event stores the removed feature itself, so the same instance returns to the
      // cache.
      cachedFeatures.put(key, feat);
      
      // Mirrors removeFeature: a session-created feature becomes new again. Otherwise the key
      // leaves the removed set and regains its modified status if it had it.
      if (!change.isNewFeature()) {
        removedFeatures.remove(key);
        if (change.isModifiedFeature()) {
          modifiedFeatures.put(key, key);
        }
      } else {
        newFeatures.put(key, key);
      }
    }
  }
  
  /**
   * Redo the change identified by the change event.
   * @param change The change event to be redone.
   */
  public void redo(EditChangeEvent change) {
    if (change == null) {
      return;
    }
    String key = change.getKey();
    int eventType = change.getEventType();
    if (eventType == EditChangeEvent.NEW_EVENT) {
      newFeatures.put(key, key);
      // The instance recorded at creation is the one put back, so redo restores the same object
      // that undo removed.
      cachedFeatures.put(key, (AbstractFeature)change.getCurrentObject());
    } else if (eventType == EditChangeEvent.UPDATE_EVENT) {
      AbstractFeature feature = cachedFeatures.get(key);
      if (feature == null) {
        return;
      }

      int updateType = change.getUpdateType();
      if (updateType == EditChangeEvent.SPATIAL_UPDATE) {
        feature.setSpatialAttribute(change.getCurrentObject());
      } else if (updateType == EditChangeEvent.ATTRIBUTE_UPDATE) {
        Field[] fields = (Field[])change.getCurrentObject();
        feature.setAttributes(fields);
      }

      if (!change.isNewFeature()) {
        // add back update change to the updateChanges list
        Vector<EditChangeEvent> upv = updateChanges.get(key);
        if (upv == null) {
          upv = new Vector<EditChangeEvent>();
          updateChanges.put(key, upv);
        }
        upv.add(change);
        // Mirrors updateFeature: a first modification re-adds the key. When isModified is true,
        // the key is already in the set.
        if (!change.isModifiedFeature()) {
          modifiedFeatures.put(key, key);
        }
      } else {
        newFeatures.put(key, key);
      }
    } else if (eventType == EditChangeEvent.REMOVE_EVENT) {
      // remove from cachedFeatures list
      cachedFeatures.remove(key);
      
      if (!change.isNewFeature()) {
        removedFeatures.put(key, key);
        if (change.isModifiedFeature()) {
          modifiedFeatures.remove(key);
        }
      } else {
        newFeatures.remove(key);
      }
    }
  }

  /**
   * Searches for spatial change event for the object identified by key.
   * @param key The object identifier.
   * @return True if spatial data was changed.
   */
  public boolean hasSpatialAttributeChanged(String key) {
    if (key == null) {
      return false;
    }
    
    // New features have no update history and are not in the modified set, so they always report
    // false.
    if (!isModifiedFeature(key)) {
      return false;
    }
    Vector<EditChangeEvent> upv = updateChanges.get(key);
    if (upv == null || upv.size() == 0) {
      return false;
    }
    
    for (int i = 0; i < upv.size(); i++) {
      EditChangeEvent edv = upv.get(i);
      if (edv.getUpdateType() == EditChangeEvent.SPATIAL_UPDATE) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Gets list of modified attributes for a modified object.
   * Combines all attributes changed by all update change events.
   * @param key The object identifier.
   * @return List of attribute names modified for the object in edit session.
   */
  public String[] getChangedAttributesOfModifiedFeature(String key) {
    if (key == null) {
      return (String[])null;
    }
    
    if (!isModifiedFeature(key)) {
      return (String[])null;
    }
    Vector<EditChangeEvent> upv = updateChanges.get(key);
    if (upv == null || upv.size() == 0) {
      return (String[])null;
    }
    
    ArrayList<String> names = new ArrayList<String>();
    // Collects names across all recorded attribute updates without duplicates, in first-seen
    // order, and skips null fields. For example, updates of {A, B} then {B, C} give A, B, C.
    for (int i = 0; i < upv.size(); i++) {
      EditChangeEvent edv = upv.get(i);
      if (edv.getUpdateType() == EditChangeEvent.ATTRIBUTE_UPDATE) {
        Field[] fields = (Field[])edv.getCurrentObject();
        if (fields != null && fields.length > 0) {
          Field field = null;
          for (int k = 0; k < fields.length; k++) {
            field = fields[k];
            if (field == null) {
              continue;
            }
            if (!names.contains(field.getName())) {
              names.add(field.getName());
            }
          }
        }
      }
    }
    
    if (names.size() == 0) {
      return (String[])null;
    }
    
    return names.toArray(new String[names.size()]);
  }

  /**
   * To hold to true when a transaction is in process. 
   * @param holdLayerUpdate New value.
   */
  public void setHoldLayerUpdate(boolean holdLayerUpdate) {
    this.holdLayerUpdate = holdLayerUpdate;
  }

  /**
   * Returns true if holding the layer update.
   * @return True if holding the layer update.
   */
  public boolean isHoldLayerUpdate() {
    return holdLayerUpdate;
  }

  /**
   * Wraps one change event for the Swing undo manager. Undo and redo go through the layer rather
   * than straight to this manager.
   */
  private class DataSetUndoableEdit extends AbstractUndoableEdit {
    private AbstractDataSetLayer layer = null;
    private EditChangeEvent change = null;
    
    public DataSetUndoableEdit(AbstractDataSetLayer layer, EditChangeEvent change) {
      this.layer = layer;
      this.change = change;
    }
    
    public String getPresentationName() {
      if (change != null) {
        return change.getDescriptionString();
      }

      return "DataSet change";
    }

    public void undo() throws CannotUndoException {
      // super.undo() throws CannotUndoException when the edit cannot be undone, so the layer is
      // called only for a valid transition. Layer failures are rethrown as CannotUndoException.
      super.undo();
      try {
        layer.undo(change);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new CannotUndoException();
      }
    }

    public void redo() throws CannotRedoException {
      // Same pattern as undo: super.redo() checks the state first, and layer failures become
      // CannotRedoException.
      super.redo();
      try {
        layer.redo(change);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new CannotRedoException();
      }
    }

  }

}
