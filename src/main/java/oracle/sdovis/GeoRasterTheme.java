/*
 * Models a GeoRaster theme: the constructors attach a definition and a producer that holds this
 * theme, and the other methods delegate to that producer. prepareData passes the area and context
 * to it, and the rendered images and MBR arrays are read back by casting the producer to
 * GeoRasterThemeProducer. destroy releases the producer and clears the definition, so the theme
 * cannot be used afterwards.
 */
package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.theme.GeoRasterThemeDefinition;
import oracle.sdovis.theme.GeoRasterThemeProducer;
import oracle.sdovis.util.Util;

public class GeoRasterTheme extends Theme
{
  private static Logger log= LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);


  /**
   * constructor
   */
  public GeoRasterTheme(GeoRasterThemeDefinition def)
  {
    setDefinition(def);
    setProducer(new GeoRasterThemeProducer(this));
  }


  /**
   * constructor
   */
  public GeoRasterTheme(GeoRasterThemeDefinition def, Object[]  params)
  {
    // Each binding value is checked before the definition or producer is set, so a rejected value
    // throws and no producer is attached; a null array skips the check.
    if(params!=null)
    {
      for(int i=0;i<params.length;i++)
      {
        if(!Util.isBindingParameterAllowed(params[i]))
          throw new IllegalArgumentException(params[i]+":Invalid binding variable!.");
      }
    }
    setDefinition(def);
    GeoRasterThemeProducer producer = new GeoRasterThemeProducer(this,params);
    setProducer(producer);
  }


  /**
  * destroy this theme.
  */
  public void destroy()
  {
    decorator = null;
    producer.destroy();
    definition = null;
  }


  /**
   * prepare data for the given area through the producer
   */
  public int prepareData(Rectangle2D r2d,VisContext context)
    throws DataException
  {
    return getProducer().prepareData(r2d, context);
  }


  public boolean isTextLabelPresent()
  {
    return false;
  }

  public HashMap getRenderedImages()
  {
    return ((GeoRasterThemeProducer)producer).getRenderedImages();
  }
  
  public double[][] getMBRs()
  {
    return ((GeoRasterThemeProducer)producer).getMBRs();
  }
}
