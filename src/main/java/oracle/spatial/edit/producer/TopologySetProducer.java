package oracle.spatial.edit.producer;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import oracle.maps.core.GeoObject;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.TopologySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.edit.model.topology.TopologySet;

/**
 * Class that produces the objects for the TopologySetLayer
 *
 */
public class TopologySetProducer extends AbstractDataSetProducer
{
  private TopologyPrimitivesProducer primProducer = null;

  /**
   * Constructor
   * 
   * @param layer
   *          TopologySetLayer
   * @param primProducer
   *          TopologyPrimitivesProducer
   */
  public TopologySetProducer(TopologySetLayer layer,
                             TopologyPrimitivesProducer  primProducer)
   {
	   super(layer);
	   this.primProducer = primProducer; 
   }

  /* (non-Javadoc)
   * @see oracle.spatial.edit.producer.AbstractDataSetProducer#buildQuery(java.awt.geom.Area, int)
   */
  protected String buildQuery(Area queryArea, int srid)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.edit.producer.AbstractDataSetProducer#getSpatialType()
   */
  protected String getSpatialType()
  {
    return null;
  }

  /**
   * Do loading of the topology features into the data set
   * 
   * @param load
   *          Callable load
   * @param pcs
   *          PropertyChange support
   * @param queryArea
   *          Area
   * @param srid
   *          int, source SRID
   * @param dao
   *          AbstractDataAccessObject
   * @throws Exception
   *           Exception
   * @throws MDSException
   *           MDSException
   */
  protected void doLoad(Callable load, PropertyChangeSupport pcs,
                                 Area queryArea, int srid,
                                 AbstractDataAccessObject dao) throws Exception, MDSException
  {
    // Get the metadata information from the layer
    AbstractDataSetLayer layer = this.layer;
    String baseTable = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
    String keyCol = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
    String spCol = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
    WorkSpace ws = layer.getWorkspace();
    TopologySet tset = (TopologySet)layer.getDataSet();
    TopologyModel tmodel = tset.getTopologyModel();
    String tpName = tmodel.getName();
    
    // Every later step uses this bounding rectangle, not the exact area, so features of a
    // non-rectangular area are loaded for its whole bounds.
    Rectangle2D qWin = queryArea.getBounds2D();
    System.out.println(this.layer.getName() + "(" + this.getClass().getSimpleName() + ")"
        + ": Topology Data set query-loading: started...");
    long t1 = System.currentTimeMillis();

    // Load the primitives associated with the topology features
    // unless the query window lies inside the area already loaded
    if (primProducer.getLoadedArea().isEmpty() || !primProducer.getLoadedArea().contains(qWin))
    {
      // Primitives are loaded only when nothing is loaded yet or the loaded area does not fully
      // contain the query rectangle; a window already covered skips this step.
      primProducer.loadPrimitives(qWin, this.layer.getSRID(), this.layer);
    }

    dao.openConnection();

    // Counts only the features newly appended by this call, not those already in the set.
    int topoCount = 0;

    // Load data to dataset
    Vector<AbstractFeature> v =
      dao.loadTopologyFeatures(tpName, baseTable, spCol, qWin, ws);

    if (v != null)
    {
      // The data set might have some features already, so we need to check by the new key
      // value
      for (int i = 0; i < v.size(); i++)
      {
        try
        {
          TopologyFeature f = (TopologyFeature)v.get(i);
          String key = f.getAttribute(keyCol).getValue().toString();
          // A key already in the set is skipped so a reload does not duplicate it, and a key
          // marked removed is skipped so a deleted feature does not come back from the database.
          if (tset.getFeature(key) == null && !tset.isRemovedFeature(key))
          {
            // The topology model is attached only to features appended here; features already in
            // the set keep theirs.
            f.setTopologyModel(tmodel);
            tset.appendFeature(v.get(i));
            topoCount++;
          }
        }
        catch (ArrayIndexOutOfBoundsException aex)
        {
          aex.printStackTrace();
        }
      }
    }

    System.out.println(this.layer.getName() + "(" + this.getClass().getSimpleName() + ")"
        + ": New #tree entries: " + topoCount);

    long t2 = System.currentTimeMillis();
    System.out.println(this.layer.getName() + "(" + this.getClass().getSimpleName() + ")"
        + ": Data loading: finished after " + (t2 - t1) + " ms.");

    AbstractFeature[] deletedFeats = layer.getCurrentDeletedFeatures();

    /*
     * update the readyFeatures with the dataset features inside the query window
     * and with the currently deleted features.
     */
    List<GeoObject> currentFeatures = tset.getIndexedSet().getFeatures(qWin);

    int nrNewFeatures = 0;
    if (currentFeatures != null)
    {
      nrNewFeatures += currentFeatures.size();
    }
    if (deletedFeats != null)
    {
      nrNewFeatures += deletedFeats.length;
    }

    if (nrNewFeatures > 0)
    {
      int currentIndex = 0;
      if (currentFeatures != null && currentFeatures.size() > 0)
      {
        for (int i = 0; i < currentFeatures.size(); i++)
        {
          TopologyFeature f = (TopologyFeature)currentFeatures.get(i);
          String key = f.getAttribute(keyCol).getValue().toString();
          f.setKey(key);
          f.setLayer(this.layer);
          readyFeatures.add(f);
          // The callback runs once per feature, right after it is added to readyFeatures.
          load.call();
        }
      }

      // Deleted features are added after the window features, whatever their location.
      if (deletedFeats != null && deletedFeats.length > 0)
      {
        for (int i = 0; i < deletedFeats.length; i++)
        {
          TopologyFeature f = (TopologyFeature)deletedFeats[i];
          String key = f.getAttribute(keyCol).getValue().toString();
          f.setKey(key);
          f.setLayer(this.layer);
          readyFeatures.add(f);
          load.call();
        }
      }

    }

  }
  
  public TopologyPrimitivesProducer getTopologyPrimitivesProducer() { return primProducer; }
}
