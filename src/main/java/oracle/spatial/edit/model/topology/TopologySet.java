package oracle.spatial.edit.model.topology;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSet;
import oracle.spatial.edit.model.EditChangeEvent;
import oracle.spatial.edit.model.MDSException;

/**
 * TopologySet represents a collection of related topology features(geometries).
 * 
 */
public class TopologySet extends AbstractDataSet
{
  private TopologyModel topoModel = null;

  private TopologyMetadata metadata = null;

  /** Hashtable for the topology relation with nodes. */
  private Hashtable<String, ArrayList<TopologyFeature>> nodeRelations;

  /** Hashtable for the topology relation with edges. */
  private Hashtable<String, ArrayList<TopologyFeature>> edgeRelations;

  /** Hashtable for the topology relation with faces. */
  private Hashtable<String, ArrayList<TopologyFeature>> faceRelations;

  /** Related child topology set. */
  private TopologySet childSet = null;

  /** Hashtable for the topology relation with topogeometries. */
  private Hashtable<String, TopologyFeature> topogeomRelations;

  public TopologySet(String name, TopologyModel tp)
  {
    nodeRelations = new Hashtable<String,ArrayList<TopologyFeature>>();
    edgeRelations = new Hashtable<String,ArrayList<TopologyFeature>>();
    faceRelations = new Hashtable<String,ArrayList<TopologyFeature>>();
    topogeomRelations = new Hashtable<String,TopologyFeature>();

    setName(name);
    dataModel = tp;
    topoModel = tp;
    // With a null model the set is created unregistered; loadData then throws until a model is
    // set.
    if (tp != null)
    {
      tp.registerTopologySet(this);
    }
    type = AbstractDataSet.TOPOLOGY_FEATURE_SET;
  }

  /**
   * Gets the associated base topology model.
   * @return The associated base topology model.
   */
  public TopologyModel getTopologyModel()
  {
    return topoModel;
  }

  /**
   * Sets the associated base topology model for this set.
   * @param tp The associated base topology model.
   */
  public void setTopologyModel(TopologyModel tp)
  {
    // The same model is kept both as the generic data model and as the topology model so that
    // base-class code and topology code see one object.
    dataModel = tp;
    topoModel = tp;
    if (tp != null)
    {
      // The set registers itself again each time a model is set; a null model clears both
      // references and registers nothing.
      tp.registerTopologySet(this);
    }
  }

  /**
   * Gets the associated child topology set.
   * @return The associated child topology set.
   */
  public TopologySet getTopologyChildSet()
  {
    return childSet;
  }

  /**
   * Sets the associated child topology set.
   * @param ts The associated child topology set.
   */
  public void setTopologyChildSet(TopologySet ts)
  {
    childSet = ts;
  }

  /**
   * Loads topology features for a given bounding box from the database using
   * the given data access object.
   * @param da Data access object used.
   * @param boundingBox The geographic bounding box of loaded features.
   * @param workspace The workspace that the features belong to.
   * @param mode Load mode passed on to the base data set.
   * @return true - Operation succeeded.
   */
  public boolean loadData(AbstractDataAccessObject da, Rectangle2D boundingBox,
                          String workspace, int mode) throws Exception, MDSException
  {
    if (topoModel == null)
    {
      throw new Exception("Topology model is null.");
    }

    // Metadata is loaded only on the first call and reused on later loads; it must exist before
    // features are added, because layer id, type and level come from it.
    if (metadata == null)
    {
      metadata = da.loadTopologyMetadata(topoModel.getName(), baseTable,
                                             geometryColumn);
    }
    // The base set is loaded before the topology features, which are then put into the same
    // features table by key, replacing any entry with an equal key.
    super.loadData(da, boundingBox, new WorkSpace(workspace), mode);
    Vector<AbstractFeature> topoFeatures = da.loadTopologyFeatures(topoModel.getName(),
                                                        baseTable,
                                                        geometryColumn,
                                                        boundingBox,
                                            new WorkSpace(workspace));
    if (topoFeatures != null)
    {
      for (int i = 0; i < topoFeatures.size(); i++)
      {
        AbstractFeature tf = topoFeatures.get(i);
        Field f = tf.getAttribute(keyColumn);
        // Features without a key attribute are skipped entirely and get no relations.
        if (f != null)
        {
          String key = f.getValue().toString();
          features.put(key, tf);
          updateFeatureParameters((TopologyFeature) tf);
          addTopoPrimitiveRelations((TopologyFeature) tf);
          addTopoFeatureRelation((TopologyFeature) tf);
        }
      }

      // If no feature supplied a dimension, the set falls back to 2 whenever at least one feature
      // was loaded.
      if (geomDimension == -1 && topoFeatures.size()>0)
        geomDimension = 2;
    }
    return true;
  }

  /**
   * Gets metadata of the topology feature type.
   * @return The metadata object.
   */
  public TopologyMetadata getMetadata()
  {
    return metadata;
  }

  /**
   * Sets metadata for this topology feature type.
   * @param m The metadata object.
   */
  public void setMetadata(TopologyMetadata m)
  {
    metadata = m;
  }

  /**
   * Adds a topology feature to this topology set.
   * @param feature The new topology feature.
   * @return true - Operation succeeded.
   */
  @Override
  public boolean addFeature(AbstractFeature feature) throws Exception
  {
    // The base class adds the feature first; relations are then built from its geometry and the
    // set's metadata.
    super.addFeature(feature);

    updateFeatureParameters((TopologyFeature) feature);
    addTopoPrimitiveRelations((TopologyFeature) feature);
    addTopoFeatureRelation((TopologyFeature) feature);

    return true;
  }

  /**
   * Appends a topology feature to this topology set. Different with addFeature method,
   * this method does not require setting keyColumn on the given feature. Instead,
   * a new unique key value will be generated automatically.
   * @param feature The new topology feature.
   * @return true - Operation succeeded.
   */
  @Override
  public boolean appendFeature(AbstractFeature feature) throws Exception
  {
    // The base class assigns the generated key before relations are built, since later removal
    // matches entries by that key.
    super.appendFeature(feature);

    updateFeatureParameters((TopologyFeature)feature);
    addTopoPrimitiveRelations((TopologyFeature) feature);
    addTopoFeatureRelation((TopologyFeature)feature);

    return true;
  }

  /**
   * Removes a topology feature whose <em>key</em> value equals the given key
   * value from this topology set.
   * @param key Key value of the feature to be removed.
   * @return true - Operation succeeded.
   */
  @Override
  public boolean removeFeature(String key) throws Exception
  {
    // The feature is looked up before the base removal, because the relations can only be removed
    // through the feature object.
    TopologyFeature feature = (TopologyFeature) getFeature(key);
    if (feature == null)
    {
      // An unknown key returns false without calling the base class.
      return false;
    }

    super.removeFeature(key);
    removeTopoPrimitiveRelations(feature);
    removeTopoFeatureRelation(feature);

    return true;
  }

  /**
   * Updates geometry of a topology feature whose <em>key</em> value equals the given
   * key value.
   * @param key Key value.
   * @param newGeometry New value of geometry.
   * @return true - Operation succeeded.
   */
  @Override
  public boolean updateFeatureGeometry(String key, Object newGeometry) throws Exception
  {
    if (key == null || newGeometry == null)
    {
      return false;
    }

    TopologyFeature feature = (TopologyFeature) getFeature(key);
    if (feature == null)
    {
      return false;
    }

    // Relations must be dropped before the geometry is replaced, because removal reads the
    // primitive ids from the feature's current geometry; afterwards they are rebuilt from the new
    // one.
    removeTopoPrimitiveRelations(feature);
    removeTopoFeatureRelation(feature);
    super.updateFeatureGeometry(key, newGeometry);
    addTopoPrimitiveRelations(feature);
    addTopoFeatureRelation(feature);

    return true;
  }

  /**
   * Updates parameters on the given topology feature.
   * @param feature Topology feature whose value of parameters are to be updated.
   */
  private void updateFeatureParameters(TopologyFeature feature)
  {
    if (feature == null)
    {
      return;
    }

    feature.setTopologyModel(topoModel);
    // The first feature that is added fixes the set's dimension; later features never change it.
    if (geomDimension == -1)
    {
      geomDimension = feature.getSpatialDimension();
    }

    TopologyGeometry tpgeom = feature.getSpatialAttribute();
    // Layer id and type can only be stamped when metadata is present; otherwise the geometry keeps
    // whatever values it already has.
    if (tpgeom != null && metadata != null)
    {
      tpgeom.setLayerId(metadata.getTopoLayerId());
      tpgeom.setTopoType(metadata.getTopoLayerType());
    }
  }

  /**
   * Adds relations between feature and its topology primitives(nodes/edges/faces).
   * @return true - Operation succeeded.
   * @see getFeaturesWithTopoPrimitiveRelation
   */
  private boolean addTopoPrimitiveRelations(TopologyFeature feature)
  {
    if (feature == null || metadata == null)
    {
      return false;
    }
    // Primitive relations are indexed only for a layer at level 0; other levels return false and
    // add nothing.
    if (metadata.getTopoLayerLevel() != 0)
    {
      return false;
    }

    TopologyGeometry tpgeom = feature.getSpatialAttribute();
    if (tpgeom != null)
    {
      TopoPrimitiveDescriptor[] tpds = tpgeom.getTopoPrimitives();
      if (tpds != null)
      {
        for (int j = 0; j < tpds.length; j++)
        {
          addTopoPrimitiveRelation(tpds[j].getTopoId(), tpds[j].getTopoType(), feature);
        }
      }
    }

    return true;
  }

  /**
   * Adds a relation between a topology feature and a base topology primitive.
   * @param topoId Base topology primitive id.
   * @param topoType Base topology primitive type.
   * @param feature Topology feature.
   * @return true - Operation succeeded.
   */
  private boolean addTopoPrimitiveRelation(int topoId, int topoType, TopologyFeature feature)
  {
    if (feature == null || metadata == null)
    {
      return false;
    }

    if (metadata.getTopoLayerLevel() != 0)
    {
      return false;
    }

    // Type 1 goes to node relations, 2 to edge relations and 3 to face relations; any other type
    // is not indexed. Keys are the id as a string, so id 42 is stored under "42".
    if (topoType == 1)
    {
      ArrayList<TopologyFeature> feats = nodeRelations.get("" + topoId);
      if (feats == null)
      {
        feats = new ArrayList<>();
        nodeRelations.put("" + topoId, feats);
      }
      feats.add(feature);
    }
    else if (topoType == 2)
    {
      ArrayList<TopologyFeature> feats = edgeRelations.get("" + topoId);
      if (feats == null)
      {
        feats = new ArrayList<>();
        edgeRelations.put("" + topoId, feats);
      }
      feats.add(feature);
    }
    else if (topoType == 3)
    {
      ArrayList<TopologyFeature> feats = faceRelations.get("" + topoId);
      if (feats == null)
      {
        feats = new ArrayList<>();
        faceRelations.put("" + topoId, feats);
      }
      feats.add(feature);
    }
    else
    {
      return false;
    }

    return true;
  }

  /**
   * Removes relations between a topology feature and its base topology primitives.
   * @param feature The topology feature.
   * @return true - Operation succeeded.
   */
  private boolean removeTopoPrimitiveRelations(TopologyFeature feature)
  {
    if (feature == null)
    {
      return false;
    }

    Field key = feature.getAttribute(keyColumn);
    // Without a key value, removal cannot match index entries, so nothing is removed.
    if (key == null || key.getValue() == null)
    {
      return false;
    }

    TopologyGeometry tpgeom = feature.getSpatialAttribute();
    if (tpgeom != null)
    {
      TopoPrimitiveDescriptor[] tpds = tpgeom.getTopoPrimitives();
      if (tpds != null)
      {
        for (int j = 0; j < tpds.length; j++)
        {
          removeTopoPrimitiveRelation(tpds[j].getTopoId(), tpds[j].getTopoType(),
                                       key.getValue().toString());
        }
      }
    }

    return true;
  }

  /**
   * Removes a relations between a topology feature and a topology primitive.
   * @param topoId Base topology primitive id.
   * @param topoType Base topology primitive type.
   * @param featureKey Key value of related topology feature.
   * @return true - Operation succeeded.
   */
  private boolean removeTopoPrimitiveRelation(int topoId, int topoType, String featureKey)
  {
    if (featureKey == null)
    {
      return false;
    }

    ArrayList<TopologyFeature> feats = null;
    if (topoType == 1)
    {
      feats = nodeRelations.get("" + topoId);
    }
    else if (topoType == 2)
    {
      feats = edgeRelations.get("" + topoId);
    }
    else if (topoType == 3)
    {
      feats = faceRelations.get("" + topoId);
    }
    else
    {
      return false;
    }

    if (feats == null)
    {
      return false;
    }

    // Entries are matched by key value, not by object identity, and only the first match is
    // removed; the list stays in the map even when it becomes empty.
    for (int j = 0; j < feats.size(); j++)
    {
      TopologyFeature tf = feats.get(j);
      Field key = tf.getAttribute(keyColumn);
      if (key == null || key.getValue() == null)
      {
        continue;
      }
      if (key.getValue().toString().equals(featureKey))
      {
        feats.remove(j);
        return true;
      }
    }

    return false;
  }

  /**
   * Adds a relation between a topology feature and a TopoGeometry spatial object.
   * @param feature The topology feature.
   * @return true - Operation succeeded.
   */
  private boolean addTopoFeatureRelation(TopologyFeature feature)
  {
    if (feature == null)
    {
      return false;
    }
    TopologyGeometry tpgeom = feature.
        getSpatialAttribute();
    if (tpgeom != null)
    {
      int id = tpgeom.getId();
      // The TopoGeometry id is stored as a string key; a second feature with the same id replaces
      // the first.
      topogeomRelations.put("" + id, feature);
    }

    return true;
  }

  /**
   * Removes a relations between a topology feature and a TopoGeometry spatial object.
   * @param feature The topology feature.
   * @return true - Operation succeeded.
   */
  private boolean removeTopoFeatureRelation(TopologyFeature feature)
  {
    if (feature == null)
    {
      return false;
    }

    TopologyGeometry tpgeom = feature.getSpatialAttribute();
    if (tpgeom != null)
    {
      topogeomRelations.remove("" + tpgeom.getId());
    }

    return true;
  }

  /**
   * Gets a feature related with the given topogeometry id.
   * @param tpgeomId Given topogeometry id.
   * @return The related feature.
   */
  public TopologyFeature getFeatureFromTopoRelation(int tpgeomId)
  {
    return topogeomRelations.get("" + tpgeomId);
  }

  /**
   * Gets an array of related topology features with a topology primitive. This method
   * should be called only on a base topology feature type.
   * @param topoId The topology primitive id.
   * @param topoType The topology primitive type.
   * @return Array of related topology features. If no features found, null is
   * returned.
   * @see addTopoPrimitiveRelations
   */
  public TopologyFeature[] getFeaturesWithTopoPrimitiveRelation(int topoId, int topoType)
  {
    ArrayList<TopologyFeature> features = null;
    if (topoType == 1)
    {
      features = nodeRelations.get("" + topoId);
    }
    else if (topoType == 2)
    {
      features = edgeRelations.get("" + topoId);
    }
    else if (topoType == 3)
    {
      features = faceRelations.get("" + topoId);
    }
    // An empty list is reported as null, the same as an unknown primitive or type, so callers only
    // need a null check.
    if (features == null || features.size() == 0)
    {
      return null;
    }

    return features.
        toArray(new TopologyFeature[features.size()]);
  }

  /**
   * Gets next topogeometry id from its sequence.
   * @param dataAccess Data access object.
   * @return Next topogeometry id from its sequence.
   */
  public int getNextTopoGeometryId(AbstractDataAccessObject dataAccess) throws Exception
  {
    if (dataAccess == null)
      throw new Exception("Data access is null.");
    if (metadata == null)
      throw new Exception("Metadata is null.");

    try
    {
      dataAccess.openConnection();
      // The sequence value is narrowed to int.
      return (int) dataAccess.getSequenceNextValue(metadata.getTopoGeometrySequence());
    }
    catch(MDSException me)
    {
      throw new Exception(me.getMessage());
    }
    catch(Exception ex)
    {
      throw ex;
    }
    finally
    {
      // Close failures are ignored, so they cannot hide the returned id or the exception already
      // being thrown.
      try
      {
        dataAccess.closeConnection();
      }
      catch(Exception ex)
      {
      }
    }
  }

  /**
   * Saves all the named updates(insert/delete/update) on this topology
   * feature set(table) into the databases.
   * @param da Data access object used.
   * @return true - Operation succeeded.
   */
  @Override
  public boolean save(AbstractDataAccessObject da) throws Exception, MDSException
  {
    // An unmodified set saves nothing and reports success without touching the data access object.
    if (!isModified())
    {
      return true;
    }

    // Edits to base primitives must be saved through the topology model; saving this set alone is
    // refused while the model is modified.
    if (topoModel != null && topoModel.isModified())
    {
      throw new Exception("Base topology primitives have been modified. Use save method "
                          + "of topology model class");
    }

    return super.save(da);
  }

  /**
   * Undoes an editing operation represented by the given change event.
   * @param change The change event.
   */
  @Override
  public void undo(EditChangeEvent change)
  {
    if (change == null)
    {
      return;
    }
    String key = change.getKey();
    int eventType = change.getEventType();
    int updateType = change.getUpdateType();

    TopologyFeature feature = null;
    if (eventType == EditChangeEvent.NEW_EVENT ||
        (eventType == EditChangeEvent.UPDATE_EVENT &&
         updateType == EditChangeEvent.SPATIAL_UPDATE))
    {
      feature = (TopologyFeature) getFeature(key);
      if (feature == null)
      {
        return;
      }
      // A NEW event undone removes the feature, so its relations are cleared first while
      // getFeature can still find it.
      removeTopoPrimitiveRelations(feature);
      removeTopoFeatureRelation(feature);
    }

    // For a spatial update, relations are taken down against the current geometry and rebuilt
    // after super.undo against the restored one.
    super.undo(change);

    if (eventType == EditChangeEvent.REMOVE_EVENT ||
        (eventType == EditChangeEvent.UPDATE_EVENT &&
         updateType == EditChangeEvent.SPATIAL_UPDATE))
    {
      feature = (TopologyFeature) getFeature(key);
      if (feature == null)
      {
        return;
      }
      // A REMOVE event undone brings the feature back, so relations can only be rebuilt once
      // super.undo has restored it.
      addTopoPrimitiveRelations(feature);
      addTopoFeatureRelation(feature);
    }
  }

  /**
   * Re-does an editing operation represented by the given change event.
   * @param change The change event.
   */
  @Override
  public void redo(EditChangeEvent change)
  {
    if (change == null)
    {
      return;
    }
    String key = change.getKey();
    int eventType = change.getEventType();
    int updateType = change.getUpdateType();

    TopologyFeature feature = null;
    if (eventType == EditChangeEvent.REMOVE_EVENT ||
        (eventType == EditChangeEvent.UPDATE_EVENT &&
         updateType == EditChangeEvent.SPATIAL_UPDATE))
    {
      feature = (TopologyFeature) getFeature(key);
      if (feature == null)
      {
        return;
      }
      // Mirrors undo: a redone REMOVE deletes the feature, so its relations are cleared while it
      // can still be looked up.
      removeTopoPrimitiveRelations(feature);
      removeTopoFeatureRelation(feature);
    }

    super.redo(change);

    if (eventType == EditChangeEvent.NEW_EVENT ||
        (eventType == EditChangeEvent.UPDATE_EVENT &&
         updateType == EditChangeEvent.SPATIAL_UPDATE))
    {
      feature = (TopologyFeature) getFeature(key);
      if (feature == null)
      {
        return;
      }
      // A redone NEW event re-creates the feature, so its relations are rebuilt only after
      // super.redo.
      addTopoPrimitiveRelations(feature);
      addTopoFeatureRelation(feature);
    }
  }
}
