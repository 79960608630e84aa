/*
 * Shows one image, made by a server, for the visible MapViewer theme layers on the canvas. The
 * producer, which must be an MVImageProducer, calls onDataReady. That method takes the image from
 * the first data object and marks it as not yet drawn. render draws a new image straight away and
 * records the query window in the transition helper; after that it draws through the helper while
 * a server reply is awaited or the region has changed. The layer counts as visible only while some
 * theme layer is visible. added and setTileLayerConfig re-set the current data window to force a
 * region change notification.
 */
package oracle.maps.layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.lbs.mapclient.ThemeDescriptor;
import oracle.maps.core.DataProducer;
import oracle.maps.core.GeoDataProducer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MVThemeLayer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.core.TileLayerConfig;
import oracle.maps.geoobject.ImageObject;
import oracle.maps.internal.LayerTransitionHelper;
import oracle.maps.producer.MVImageProducer;

public class ServerMapLayer extends BasicLayer implements ChangeListener
{
  /**
   * False means a newly arrived image that render has not drawn yet.
   */
  protected boolean imgUpToDate = false;
  protected GeoDataProducer geoProducer = null;
  protected Image img = null;
  protected Color backgroundColor = new Color( 0xCC, 0xCC, 0xFF );
  /**
   * Tracks whether a server reply is pending and the window of the last query, and draws the
   * transition image.
   */
  private LayerTransitionHelper transitionHelper = null;


  public ServerMapLayer( MapCanvas canvas )
  {
      super(canvas);

      transitionHelper=new LayerTransitionHelper(canvas);
  }

  /**
   * With img null, render returns at once until onDataReady supplies a new image.
   */
  public void clear()
  {
      img = null;
      imgUpToDate = false;
  }

  /**
   * Returns the theme descriptors of all visible theme layers.
   *
   * @return list of theme descriptors
   */
  public List<ThemeDescriptor> getThemes()
  {
      // Keeps the layer manager's iteration order and includes only visible MVThemeLayer
      // instances.
      ArrayList<ThemeDescriptor> themes = new ArrayList<ThemeDescriptor>();
      Layer l;
      Iterator<Layer> itr = canvas.getLayerManager().iterator();
      while( itr.hasNext() )
      {
          l = itr.next();
          if( ( l instanceof MVThemeLayer ) && ( l.isVisible() ) )
          {
              themes.add( ( ( MVThemeLayer )l ).getThemeDescriptor() );
          }
      }
      return themes;
  }

    @Override
    public boolean isVisible()
    {
        // Hides the layer when no theme layer is visible, even if an image is held.
        return super.isVisible() && getThemes().size() > 0;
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
   * Same test as getThemes, but it stops at the first match and builds no list.
   */
  public boolean hasEnabledThemes()
  {
      Layer l;
      Iterator<Layer> itr = canvas.getLayerManager().iterator();
      while( itr.hasNext() )
      {
          l = itr.next();
          if( ( l instanceof MVThemeLayer ) && ( l.isVisible() ) )
            return true;
      }
      return false;
  }

  /**
   * True when any visible theme has type 9, the tile theme type.
   */
  public boolean hasTileLayer()
  {
      List<ThemeDescriptor> tds = getThemes();
      for(ThemeDescriptor td : tds)
      {
        // 9 is the tile theme type
        if( td.type == 9 )
          return true;
      }
      return false;
  }
  
  public long render( Graphics2D g )
  {
      // Nothing to draw yet, so 0 milliseconds are reported.
      if(img==null)
        return 0;
      long t1=System.currentTimeMillis();
      if(imgUpToDate)
      {
        // While the helper reports a pending reply or a changed region, the held image is drawn
        // through the helper instead of as is.
        if(transitionHelper.isWaitingOnServer() || transitionHelper.regionChanged())
        {
          // data coming from server, so turnon the filter
          transitionHelper.drawTransitionImage(g, img);
        }
        else
        {
          //turn off the filter as there is the new data
          g.drawImage(img, 0, 0, null);
        }
      }
      else
      {
        g.drawImage(img, 0, 0, null);
        // After the first plain draw of a new image, later renders take the branch above, and the
        // helper is told which data window this image belongs to.
        imgUpToDate=true;
        transitionHelper.setLastQueryWindow(canvas.getMapRegion().getDataWindow());
      }

      long t2=System.currentTimeMillis();
      // Returns the time the draw took in milliseconds.
      return t2-t1;
  }

  public void mapRegionChanged( MapRegionEvent e )
  {
  }

  public void setCanvas( MapCanvas canvas )
  {
      super.setCanvas( canvas  );
      // A null canvas is skipped so that detaching does not call into a missing layer manager.
      if( canvas != null )
         canvas.getLayerManager().addChangeListener( this );
      // transitionHelper stays null until the constructor body assigns it, so this check covers
      // any call made before that.
      if(transitionHelper!=null)
        transitionHelper.setCanvas(canvas);
  }

  public void stateChanged( ChangeEvent evt )
  {
  }

  public void onDataException(DataProducer producer, Throwable exception)
  {
    // The pending flag is cleared on failure while the previous image is kept, and the exception
    // is only printed.
    transitionHelper.setWaitingOnServer(false);
    exception.printStackTrace();
  }
  
  public void onDataReady( DataProducer producer )
    {
      transitionHelper.setWaitingOnServer(false);
      // Takes the first data object as an ImageObject, so geoProducer must be set and must return
      // at least one ImageObject.
      img = ((ImageObject)geoProducer.getData()[0]).getImage();
      // Marks the image as not drawn, so the next render draws it directly and records its window.
      imgUpToDate = false;
    }


  
  public GeoDataProducer getGeoDataProducer()
  {
    return geoProducer;
  }

  public void setGeoDataProducer( GeoDataProducer producer )
  {
    // null also fails this instanceof test, so every producer that is not an MVImageProducer is
    // rejected with UnsupportedOperationException.
    if( !( producer instanceof MVImageProducer ) )
        throw new UnsupportedOperationException( "Invalid producer" );
    geoProducer = producer;
    // Registers this layer with the producer so its data callbacks reach this layer.
    geoProducer.setLayer( this );
  }
  public Color getBackgroundColor()
  {
    return backgroundColor;
  }
  public void setBackgroudnColor( Color color )
  {
      if( color == null )
          return;
      // null is ignored, and the same Color instance is skipped by reference; an equal but
      // separate Color still replaces the field.
      if( backgroundColor == color )
          return;
      backgroundColor = color;
  }

  public void repaint()
  {
  }

  /**
     * Returns the tile layer configuration; always null here.
     *
     */
    public TileLayerConfig getTileLayerConfig()
    {
        return null;
    }

    /** Triggers a map region change notification; the given configuration is not stored.
     *
     * @param tileLayerConfig
     */
    public void setTileLayerConfig(TileLayerConfig tileLayerConfig)
    {
        // this will force region change notification to go out
        canvas.getMapRegion().setDataWindow(canvas.getMapRegion().getDataWindow());
    }

    @Override
    public Rectangle2D getDataMBR()
    {
      return null;
    }


    
    public void added(Object source)
    {
      super.added(source);
      // when added to a canvas with tile themes, force a region change notification
      if(source instanceof MapCanvas && hasTileLayer())
      {
        // Re-sets the current data window only when the source is a MapCanvas that has a tile
        // theme, so the region change notification goes out without moving the map.
        canvas.getMapRegion().setDataWindow(canvas.getMapRegion().getDataWindow());
      }
}  
  
}
