/*
 * Prepares one theme's data for a map request and keeps any data failure for later reporting. The
 * constructor works out a pixel window buffer for vector themes on tile requests and widens the
 * query window by it. For server tile requests the buffer comes from a label buffer, a heat map
 * spotlight radius or a default. For client tile requests it is sized from the theme's marker
 * styles. run() then calls prepareData and postPreparation on that window, records failures on the
 * context, and marks the theme's decorator prepared.
 */
package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.HeatMapStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.stylex.HeatMapStyleModifiers;
import oracle.sdovis.theme.ThemeUtils;
import oracle.sdovis.theme.VectorThemeDefinition;

/**
 * This class calls the prepareData method on the Theme.
 * In case of an error stores it for later reporting
 */
public class LoadThemeData2 
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  Theme   mTheme  = null;
  /**
   * Starts as the caller's window and is replaced by vc.getExtendedQueryWindow(buffer) for vector
   * themes on tile requests.
   */
  Rectangle2D mQueryWin = null; // query window
  VisContext vc = null;    
  /**
   * Zero unless the theme is a WMSMapTheme or MapCacheTheme, in which case it is read from the
   * theme's decorator.
   */
  long reqTimeout = 0;

  /**
   * Set by run() to a DataException that was not a user abort; stays null after success or an
   * out-of-memory error.
   */
  Exception exception= null;
  /**
   * Constructor.
   * @param theme the theme to exec
   * @param queryWin window in which to execute the query
   * @param vc the visualization context
   */
  public LoadThemeData2( Theme theme, Rectangle2D queryWin, VisContext vc ) 
  {
    mTheme = theme;
    mQueryWin = queryWin;
    this.vc = vc;
    // if its preparing for tile generation and is vector theme, get extended query window.
    if(vc.isTileRequest() && theme.getDefinition() instanceof VectorThemeDefinition)
    {
      if(isLabelTheme(theme, vc))
      {
        // A theme qualifies as a label theme when isLabelTheme finds a matching rendering style;
        // it gets the fixed label buffer.
        theme.windowBuffer =  vc.BUFFER_LABEL_THEME;
      }
      else if( ThemeUtils.isHeatMapTheme(theme.getDefinition(), vc))
      {
        HeatMapStyle style = ThemeUtils.getHeatMapStyle(theme.getDefinition(), vc);
        HeatMapStyleModel model = (HeatMapStyleModel)style.getModel();
        // The buffer is the model's spotlight radius, replaced by the pixel-converted radius when
        // convertToPixelSize returns modifiers. The int cast truncates, so a radius of 25.7 gives
        // a buffer of 25.
        double splRadius = 0;
        if(model != null)
        {
          splRadius = model.getSpotLightRadius();
          HeatMapStyleModifiers hmmods = (HeatMapStyleModifiers)style.convertToPixelSize(vc);
          if (hmmods != null)
          {
            splRadius = hmmods.getSpotLightRadius();
          }          
          theme.windowBuffer = (int)splRadius;        
        }
        else
        {
          // A heat map style without a model falls back to the default vector buffer.
          theme.windowBuffer = vc.BUFFER_VECTOR_THEME;
        }
      }
      else
      {
        theme.windowBuffer = vc.BUFFER_VECTOR_THEME;
      }
      mQueryWin = vc.getExtendedQueryWindow(theme.windowBuffer);
    }
    else if(vc.isClientTileRequest() && theme.getDefinition() instanceof VectorThemeDefinition)
    {
      // Client tile requests size the buffer from the rendering styles instead of the server-side
      // rules above.
      theme.windowBuffer = getBufferSize(theme, vc);
      mQueryWin = vc.getExtendedQueryWindow(theme.windowBuffer);
    }
    if(theme instanceof WMSMapTheme || theme instanceof MapCacheTheme)
    {
      reqTimeout = theme.getDecorator().getRequestTimeout();        
    }
    else
    {
      reqTimeout = 0;
    } 
  }
  
  public void run()
  {
    log.finer("LoadThemeData2 running thread: " +
              Thread.currentThread().getName());
    try
    {
      // prepareData must run before postPreparation; both use the possibly extended window.
      mTheme.prepareData(mQueryWin, vc);
      mTheme.postPreparation(vc);
    }
    catch (OutOfMemoryError om) {
      // On out-of-memory only a generic DataException goes to the context; the exception field is
      // left null.
      log.severe("Out of memory error while preparing " + 
                mTheme.getName() + " : " +
                om.getMessage());
      if(vc != null) {
        vc.setDataException(new DataException("Out of memory."));
      }
      return;
    }
    catch(DataException de)
    {
      // A user abort is logged and returns without touching the exception field or the context.
      if (de.isAbortedByUser()) 
      {
        log.info("Theme " + mTheme.getName() + " is aborted per user's request.");
        return;
      }
      exception = de;
      if(vc != null)
      {
        vc.setDataException(de);
      }        
      log.log(Level.SEVERE, 
                "Exception fetching data for theme " + 
                mTheme.getName() + ".", de);
      return;
    }
    finally
    {
      // This runs on every exit path, including exceptions not caught above. Any failure in
      // setPrepared is swallowed so that the references below are still cleared.
      try {
        mTheme.getDecorator().setPrepared(true);
      } catch (Exception npe) {
        // Just incase mTheme is null because of the error 
      }
      mTheme = null;
      vc = null;
    }
  }  
  
  /**
   * Returns true if any rendering style that resolves has model type 5. When the theme has a text
   * label, a type 2 marker style also counts, whether it is the style itself or the render style
   * of any of its buckets. Names that do not resolve are skipped, and null styles give false.
   */
  private boolean isLabelTheme(Theme theme, VisContext vc)
  {
    String sty[] = theme.getRenderingStyles();
    if(sty == null)
    {
      return false;
    }
    for(int i = 0;i < sty.length; i++)
    {        
      Style s = MapMaker.getStyleWithName(sty[i], theme.getDataSourceName(), vc);
      if(s != null)
      {
        if(s.getModel().getType() == 5)
        {
          return true;
        }
        else if(theme.isTextLabelPresent())
        {
          // type 2 is a marker style
          if(s.getModel().getType() == 2)
          {
            return true;
          }
          else if(s instanceof BucketStyle)
          {
            BucketStyle bsty = (BucketStyle)s;
            for (int j = 0; j < bsty.getNumBuckets(); j++)
            {
              Bucket b = bsty.getBucket(j);
              Style bsrc = null;
              // A bucket's own render style is used first; only when it is null is the style
              // looked up by name.
              if ((bsrc = (Style)b.getRenderStyle()) == null)
              {
                bsrc = MapMaker.getStyleWithName(b.getRenderStyleName(), theme.getDataSourceName(), vc);
              }
              if(bsrc != null && bsrc.getModel().getType() == 2)
              {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Uses the larger of the marker's pixel width and height. It falls back to
   * BUFFER_IMAGE_TILE_LAYER when the conversion returns null or throws.
   */
  private double getBuferSizeForMarkerStyle(StyleMarker styM, VisContext vc)
  {
    double maxsz = 0;
    try
    {
      MarkerStyleModifiers sm = (MarkerStyleModifiers) styM.convertToPixelSize(vc);      
      if(sm==null)
      {
       maxsz = VisContext.BUFFER_IMAGE_TILE_LAYER;
       log.warning("Failed to get the marker style size. Default value is used.");
      }
      else
      {        
        maxsz = Math.max(sm.getHeight(), sm.getWidth());
      }
    }
    catch(Exception e)
    {
      maxsz = VisContext.BUFFER_IMAGE_TILE_LAYER;
      log.warning("Failed to get the marker style size. Default value is used.");
    }
    return maxsz;
  }
  
  /**
   * Returns BUFFER_LABEL_THEME at the first resolved style that has type 5 while a text label is
   * present. Otherwise it collects the largest marker size found in direct or bucketed type 2
   * styles.
   */
  private int getBufferSize(Theme theme, VisContext vc)
  {      
    String sty[] = theme.getRenderingStyles();
    if(sty == null)
    {
      return VisContext.BUFFER_IMAGE_TILE_LAYER * 2;
    }      
    double maxsz = 0;
    for(int i = 0;i < sty.length; i++)
    {        
      Style s = MapMaker.getStyleWithName(sty[i], theme.getDataSourceName(), vc);  
      if(s != null)
      {
        if(s.getModel().getType() == 5 ||  theme.isTextLabelPresent())
        {
          return VisContext.BUFFER_LABEL_THEME;
        }
        else if(s.getModel().getType() == 2)
        {
          maxsz = Math.max(maxsz, getBuferSizeForMarkerStyle((StyleMarker)s, vc));
        }
        else if(s instanceof BucketStyle)
        {
           BucketStyle bsty = (BucketStyle)s;
           for (int j = 0; j < bsty.getNumBuckets(); j++)
           {
              Bucket b = bsty.getBucket(j);
              Style bsrc = null;
              if ((bsrc = (Style)b.getRenderStyle()) == null)
              {
                bsrc = MapMaker.getStyleWithName(b.getRenderStyleName(), theme.getDataSourceName(), vc);
              }
              if(bsrc != null && bsrc.getModel().getType() == 2)
              {
                maxsz = Math.max(maxsz, getBuferSizeForMarkerStyle((StyleMarker)bsrc, vc));
              }
           }              
        }
      }
    }
    int bufsize = 0;
    if(maxsz > 0)
    {
      // The buffer is half the largest marker size, rounded up and clamped to between 1 and 2 *
      // BUFFER_LABEL_THEME. For example, a 30-pixel marker gives ceil(15) = 15.
      bufsize = (int)Math.max(1,(Math.min(2 * VisContext.BUFFER_LABEL_THEME, Math.ceil(maxsz/2)))); 
    }
    else
    {
      // Without any marker size, and likewise when no styles are given, twice
      // BUFFER_IMAGE_TILE_LAYER is used.
      bufsize = VisContext.BUFFER_IMAGE_TILE_LAYER * 2;
    }
    return bufsize;
  }
}
