package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;

import oracle.maps.geoobject.AbstractFeature;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.text.AnnotationText;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.geometry.JGeometry;

/**
 * Describes a single edit change event to be kept in undo manager.
 * Each edit change event has a type: new object event, update object event,
 * or remove object event. Each updated object event has also an update type:
 * attribute data update or spatial update.
 *
 */
public class EditChangeEvent {
  /** No event change constant. */
  public static int NO_EVENT = 0;
  /** New object event constant. */
  public static int NEW_EVENT = 1;
  /** Update to existing object event constant. */
  public static int UPDATE_EVENT = 2;
  /** Remove object event constant. */
  public static int REMOVE_EVENT = 3;
  /** No edit update constant. */
  public static int NO_UPDATE = 0;
  /** Spatial edit update constant. */
  public static int SPATIAL_UPDATE = 1;
  /** Attribute edit update constant. */
  public static int ATTRIBUTE_UPDATE = 2;
  
  /**
   * Event types and update types are separate numbering spaces: NEW_EVENT and SPATIAL_UPDATE are
   * both 1. Compare eventType only with the *_EVENT constants and updateType only with the
   * *_UPDATE constants.
   */
  private int eventType = NO_EVENT;
  private int updateType = NO_UPDATE;
  private String key = null;
  
  /**
   * For a NEW event, current is the feature and old is null. For a REMOVE event, current is null
   * and old is the removed feature. For an UPDATE event, they are the new and previous spatial
   * object or Field array.
   */
  private Object current = null;
  private Object old = null;
  /**
   * isNewFeature means the feature was created in this session. isModifiedFeature means the key
   * was already in the modified set before this change, and undo uses it to decide whether to drop
   * the key from that set.
   */
  private boolean isNewFeature = false;
  private boolean isModifiedFeature = false;
  
  /*
   * Creates an edit change event.
   *
   * @param evType The event type, can be new object, update object, remove object.
   * @param upType The update type, can be spatial update, attribute update.
   * @param key The object identifier key.
   * @param current The updated current object.
   * @param old The old object before update.
   * @param isNew Flag identifying if object is new or was previously created.
   * @param isModified Flag identifying if object was previously changed.
   */
  public EditChangeEvent(int evType, int upType, String key, Object current,
                         Object old, boolean isNew, boolean isModified) {
    this.eventType = evType;
    this.updateType = upType;
    this.key = key;
    
    this.current = current;
    this.old = old;
    this.isNewFeature = isNew;
    this.isModifiedFeature = isModified;
  }

  /*
   * Description of the change event.
   * 
   * @return Description of the change event.
   */
  public String getDescriptionString() {
    // Any other combination, including UPDATE with NO_UPDATE, falls through to the fixed text "No
    // update", which is not looked up in the bundle.
    if (eventType == NEW_EVENT) {
      return MessagesBundle.getFormattedMessage("Change_new_feature", key);
    } else if (eventType == REMOVE_EVENT) {
      return MessagesBundle.getFormattedMessage("Change_delete_feature", key);
    } else if (eventType == UPDATE_EVENT) {
      if (updateType == SPATIAL_UPDATE) {
        return MessagesBundle.getFormattedMessage("Change_update_spatial_single", key);
      } else if (updateType == ATTRIBUTE_UPDATE) {
        return MessagesBundle.getFormattedMessage("Change_update_attr_single", key);
      }
    }

    return "No update";
  }

  /*
   * Gets the event type, NEW_EVENT, UPDATE_EVENT, REMOVE_EVENT.
   *
   * @return The event type.
   */
  public int getEventType() {
    return eventType;
  }

  /*
   * Gets the update type.
   *
   * @return The update type.
   */
  public int getUpdateType() {
    return updateType;
  }

  /*
   * Gets the key identifying the object.
   * 
   * @return The object key.
   */
  public String getKey() {
    return key;
  }

  /*
   * Gets the current object (new or updated).
   *
   * @return The object updated by the event change.
   */
  public Object getCurrentObject() {
    return current;
  }

  /*
   * Gets the old object before update or remove.
   * 
   * @return The object before update/remove.
   */
  public Object getOldObject() {
    return old;
  }

  /*
   * Flag identifying if the object is new or was previous created.
   * 
   * @return True if the object is new, false otherwise.
   */
  public boolean isNewFeature() {
    return isNewFeature;
  }

  /*
   * Flag identifying if the object was already updated and not yet saved.
   * 
   * @return True if the object was previously changed and not yet saved, false otherwise.
   */
  public boolean isModifiedFeature() {
    return isModifiedFeature;
  }

  /*
   * Gets the affected spatial area of the change event.
   * Getting the affected spatial area is supported only for change events with 
   * spatial update type, or when object is created or removed.
   *
   * @return Spatial area affected by change event (bounding box).
   */
  public Rectangle2D getAffectedSpatialArea() {
    // Attribute updates have no spatial extent, so they report null rather than a box.
    if (eventType == EditChangeEvent.UPDATE_EVENT && 
        updateType != EditChangeEvent.SPATIAL_UPDATE) {
      return null;
    }
    
    if (eventType == EditChangeEvent.NEW_EVENT) {
      try {
        // A wrong type (ClassCastException) or a null object (NullPointerException from getMBR) is
        // caught here and yields null.
        AbstractFeature feat = (AbstractFeature)current;
        return feat.getMBR();
      } catch (Exception e) {
        System.out.println("Expecting AbstractFeature object.\n" + e.getMessage());
        return null;
      }
    } else if (eventType == EditChangeEvent.REMOVE_EVENT) {
      try {
        AbstractFeature feat = (AbstractFeature)old;
        return feat.getMBR();
      } catch (Exception e) {
        System.out.println("Expecting AbstractFeature object.\n" + e.getMessage());
        return null;
      }
    } else if (eventType == EditChangeEvent.UPDATE_EVENT && 
               updateType == EditChangeEvent.SPATIAL_UPDATE) {
      Rectangle2D oldMbr = null;
      Rectangle2D currentMbr = null;
      Rectangle2D resultMbr = null;
      // The branch is chosen by the type of current, and old is cast to the same type. If old and
      // current differ in type, the cast fails and the catch returns null.
      if (current instanceof JGeometry) {
        try {
          JGeometry oldGeom = (JGeometry)old;
          if (oldGeom != null) {
            // The array is read as {minX, minY, maxX, maxY}, and width and height are max minus
            // min. For example, {2, 3, 10, 7} gives a rectangle at (2, 3) of size 8 by 4.
            double[] mbr = oldGeom.getMBR();
            oldMbr = 
                new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0], mbr[3] - mbr[1]);
            resultMbr = oldMbr;
          }
          JGeometry currentGeom = (JGeometry)current;
          if (currentGeom != null) {
            double[] mbr = currentGeom.getMBR();
            currentMbr = 
                new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0], mbr[3] - mbr[1]);
            // Either side may be null, so the result is whichever box exists, or null if neither
            // does.
            if (resultMbr == null) {
              resultMbr = currentMbr;
            } else {
              // add grows the result to the union of both boxes, so the area covers where the
              // object was and where it is now. For example, old (0,0,2,2) and new (5,5,1,1) give
              // (0,0,6,6).
              resultMbr.add(currentMbr);
            }
          }
        } catch (Exception e) {
          System.out.println("Expecting JGeometry object.\n" + e.getMessage());
          return null;
        }
      } else if (current instanceof AnnotationText) {
        try {
          AnnotationText oldAText = (AnnotationText)old;
          if (oldAText != null) {
            oldMbr = oldAText.getMBR();
            resultMbr = oldMbr;
          }
          AnnotationText currentAText = (AnnotationText)current;
          if (currentAText != null) {
            currentMbr = currentAText.getMBR();
            if (resultMbr == null) {
              resultMbr = currentMbr;
            } else {
              resultMbr.add(currentMbr);
            }
          }
        } catch (Exception e) {
          System.out.println("Expecting AnnotationText object.\n" + e.getMessage());
          return null;
        }
      } else if (current instanceof TopologyGeometry) {
        try {
          TopologyGeometry oldTPgeom = (TopologyGeometry)old;
          if (oldTPgeom != null) {
            oldMbr = oldTPgeom.getMBR();
            resultMbr = oldMbr;
          }
          TopologyGeometry currentTPgeom = (TopologyGeometry)current;
          if (currentTPgeom != null) {
            currentMbr = currentTPgeom.getMBR();
            if (resultMbr == null) {
              resultMbr = currentMbr;
            } else {
              resultMbr.add(currentMbr);
            }
          }
        } catch (Exception e) {
          System.out.println("Expecting TopologyGeometry object.\n" + e.getMessage());
          return null;
        }
      } else {
        // Other spatial object types report no affected area.
        return null;
      }
      return resultMbr;
    }

    return null;
  }
  
}
