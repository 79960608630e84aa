/*
 * Layer that exposes an array of GeoObjects and a data producer that loads the data for the
 * current map region. The editable flag is stored as a string property. isModified and save always
 * return false, and the editing, hit-test, event-handling and render methods throw
 * UnsupportedOperationException. getObject searches the array by key, mapRegionChanged asks the
 * producer to load the canvas's current data window, and getDataMBR asks the producer for its
 * bounds.
 */
package oracle.maps.layer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.List;

import oracle.maps.core.EditChangeListener;
import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoDataProducer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegion;
import oracle.maps.core.MapRegionEvent;

public class PointLayer extends BasicLayer implements EditableLayer
{
  /**
   * May be null; getObjects returns this array itself, and getObject treats null or empty as no
   * match.
   */
  protected GeoObject[]  points;

  protected Image defaultMarker;
  protected Image selectedMarker;

  private GeoDataProducer geoDataProducer;

  public PointLayer(MapCanvas canvas)
  {
    super(canvas);

    // A default, so isEditable reports false until setEditable stores another value.
    properties.setDefaultProperty( "oracle.maps.core.EditableLayer.editable", Boolean.toString( false ) );
  }

  public void setEditable(boolean editable)
  {
    setProperty( "oracle.maps.core.EditableLayer.editable", Boolean.toString( editable ));
  }

  public boolean isEditable()
  {
    // parseBoolean returns true only for "true" in any letter case; a missing property gives
    // false.
    return Boolean.parseBoolean( getProperty( "oracle.maps.core.EditableLayer.editable" ) );
  }

  public boolean isModified()
  {
    return false;
  }

  public boolean save()
  {
    return false;
  }

  public void clearChanges()
  {
  }

  public void addEditChangeListener(EditChangeListener l)
  {
    throw new UnsupportedOperationException("not implemented");
  }

  public void removeEditChangeListener(EditChangeListener l)
  {
    throw new UnsupportedOperationException("not implemented");
  }

  public GeoObject deleteObject(Object key)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public boolean insertObject(Object key, GeoObject obj)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public GeoObject updateObject(Object key, GeoObject changedObject)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public GeoObject getObject( Object key)
  {
    // A linear scan that returns the first object whose key equals the given one; a null key, or
    // an object with a null key, never matches.
    if(points==null || points.length==0) return null;
    for(int i=0;i<points.length;i++)
    {
      GeoObject o = points[i];
      if(o.getKey()!=null && key!=null && key.equals(o.getKey()))
        return o;
    }
    return null;
  }

  public GeoObject[] getObjects()
  {
    return points;
  }

  public GeoObject newObject(Object spatialObject, Object[] params) throws Exception
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public boolean appendToObject(Object key, Object spatialObject) throws Exception
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }


    public GeoDataProducer getGeoDataProducer()
    {
      return geoDataProducer;
    }

    public void setGeoDataProducer(GeoDataProducer producer)
    {
      geoDataProducer=producer;
    }

    /**
     * Event handler
     * This layer does not propagate events.
     *
     */
    public boolean propagateEvent(EventObject evt)
    {
      // Returning false keeps events from being passed on to other layers.
      return false;
    }

    /**
     * Event handler
     * Handles the event.
     *
     */
    public void handleTheEvent(EventObject evt)
    {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Hit Test
     * Hit test geo-spatial objects at given screen position
     *
     */
    public List<GeoObject> hitTest(int x, int y, int granularity)
    {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Hit Test
     * Hit test geo-spatial objects inside given box
     *
     */
    public List<GeoObject> hitTest(Rectangle2D box, int granularity)
    {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Checks if it's PointLayer's event
     *
     * @return true if my event
     */
    public boolean isMyEvent(EventObject evt)
    {
      // Claims every event, without looking at its type or position.
      return true;
    }

    /**
     * Called when map region changed
     *
     * @param e event
     */
    public void mapRegionChanged(MapRegionEvent e)
    {
      if( geoDataProducer !=null)
      {
        // Reads the region from the canvas rather than from the event, and loads nothing while the
        // canvas has no region.
        MapRegion region=canvas.getMapRegion();
        if(region!=null)
          geoDataProducer.loadData(region.getDataWindow(), region.getDataWindowSrid());
      }
    }

    /**
     * Render the layer (draw it) onto provided graphics object.
     *
     */
    public long render(Graphics2D g)
    {
      throw new UnsupportedOperationException("Not supported yet.");
    }

  @Override
  public Rectangle2D getDataMBR()
  {
    // Null when no producer has been set.
    if (geoDataProducer!=null)
      return geoDataProducer.getDataMBR();
    return null;
  }

}
