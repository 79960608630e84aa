/*
 * Loads map features for a data-set layer from a WFS theme producer in the background. loadData
 * finds the part of the requested area that is neither loaded nor being loaded and starts a
 * SwingWorker for it. The worker fetches styled features, wraps each one in a GeometryFeature and
 * publishes it, and process passes the batches to the layer. The loaded and loading areas are
 * shared state guarded by this producer's lock.
 */
package oracle.mdeditor.wfs.producer;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.VisContext;
import oracle.sdovis.theme.WFSThemeProducer;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.producer.AbstractDataSetProducer;

public class WFSLayerProducer extends AbstractDataSetProducer
{
	
  protected WFSThemeProducer themeProd=null;
	
  public WFSLayerProducer(AbstractDataSetLayer dsl,WFSThemeProducer themeProd)
  {
    super(dsl);
    this.themeProd=themeProd;
  }
  	
  @Override
  protected String buildQuery(Area queryArea, int srid) {
  	return null;
  }
  
  @Override
  protected String getSpatialType() {
  	return null;
  }
	
  @Override
  public synchronized void loadData(Area area, int srid)
  {
    // Copying keeps the caller's Area unchanged. For example, if the square 0..10 is loaded and
    // 0..20 is requested, only the L-shaped remainder is queried; if nothing remains, the method
    // returns.
    Area queryArea=new Area(area);
    queryArea.subtract(loadedArea);
    queryArea.subtract(loadingArea);                

    if(queryArea.isEmpty())
    {
      return;
    }
    // Marking the area as loading before the worker starts stops a second call for the same area
    // from starting another fetch.
    loadingArea.add(queryArea);
    WFSDataGetter worker=new WFSDataGetter(queryArea);              
    worker.addPropertyChangeListener(layer.getCanvas());
    worker.execute();
  }
  
  private class WFSDataGetter extends SwingWorker<Void,AbstractFeature> 
  {
    private Area queryArea=null;

    public WFSDataGetter(Area queryArea)
    {
      this.queryArea=queryArea;
    }
    
    @Override
    public Void doInBackground()
    {
      Throwable exception=null;
      try
      {
      	//get map features
        getPropertyChangeSupport().firePropertyChange("progressIndeterminate", null, true);
        getPropertyChangeSupport().firePropertyChange("progressString", null, MessagesBundle.getMessage("Progressbar_waitingresponse"));
        WFSThemeProducer prod=themeProd;
        StyledFeatureI[] sf;
        // Workers sharing the theme producer prepare and fetch one at a time.
        synchronized (prod)
        {
          // The query uses the area's bounding box, which covers more than the area when the area
          // is not a rectangle.
          prod.prepareData(queryArea.getBounds2D(), new VisContext());
          getPropertyChangeSupport().firePropertyChange("progressIndeterminate", null, false);
          getPropertyChangeSupport().firePropertyChange("progressString", null, MessagesBundle.getMessage("Progressbar_processfeatures")); 
          
          sf=prod.getStyledFeatures();
        }
        if (sf!=null&&sf.length>0)
        {       	     
	        for(int i=0;i<sf.length;i++)
	        {
	        	StyledFeatureI feat=sf[i];
	        	feat.getGeometry().setSRID(layer.getSRID());    	
	          GeometryFeature geomFeat=new GeometryFeature();
	          geomFeat.setLayer(layer);
	          geomFeat.setAttributes(feat.getAttributes());
	          geomFeat.setSpatialAttribute(feat.getGeometry());
	          geomFeat.setKey(feat.getID());
	          publish(geomFeat);  
	          // Progress is set before each feature is counted, so with 4 features it goes 0, 25,
	          // 50, 75 and never reaches 100 here.
	          setProgress(100 * i / sf.length);
	        }
        }
      }
      catch(Exception ex)
      {
        exception=ex;
      }
      synchronized (WFSLayerProducer.this)
      {
        // The area always leaves the loading set but joins the loaded set only on success, so a
        // failed area can be requested again.
        loadingArea.subtract(queryArea);
        if(exception==null)
        {
          loadedArea.add(queryArea);
        }
      }
      if(exception!=null)
      {
        layer.onDataException(WFSLayerProducer.this, exception);
      }
      return null;
    }

    @Override
    protected void process(List<AbstractFeature> list)
    {
      // SwingWorker calls process on the event dispatch thread with a batch of published features,
      // which is copied into a new list for the layer.
      layer.onDataReady(WFSLayerProducer.this, new ArrayList<AbstractFeature>(list));
    }
  }
  
  public void setThemeProd(WFSThemeProducer themeProd)
  {
  	this.themeProd=themeProd;
  }
  
  public WFSThemeProducer getThemeProd()
  {
  	return themeProd;
  }
}
