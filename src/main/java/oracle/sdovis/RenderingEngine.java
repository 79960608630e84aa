/*
 * Draws a complete map onto a Graphics2D in a fixed order: it sets up the viewport transform,
 * clears the background, draws raster-like themes (image, georaster, WMS, map cache), then vector
 * themes with deferred cased lines, optional UTFGrid data, labels, and finally the title,
 * footnote, logo, legend, scale bar and north arrow. The VisContext carries the shared state,
 * including windows, theme list, styles, cased lines and UTFGrid, and it is changed along the way
 * (affine transform, footnote, title and footnote styles, last scale). The keep-themes-order flag
 * decides whether raster themes go in a first pass beneath all vectors or are interleaved with
 * vectors in list order. Drawing is delegated to the engine's VectorRenderer and ImageRenderer,
 * and an attached MapMaker is consulted only when building an automatic legend.
 */
package oracle.sdovis;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.NorthArrow;
import oracle.mapviewer.share.ScaleBar;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.ColorSchemeStyle;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;
import oracle.sdovis.theme.MapCacheThemeProducer;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeProducer;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.theme.VectorThemeDefinition;
import oracle.sdovis.theme.WMSMapThemeDefinition;
import oracle.sdovis.theme.WMSMapThemeProducer;
import oracle.sdovis.util.ImageUtils;
import oracle.sdovis.util.RenderingUtils;

/**
 * A simple rendering engine
 *
 */
public class RenderingEngine
{
  /**
   * Static, so it is shared by every engine instance and also used by the nested image filter
   * classes.
   */
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * the vector render
   */
  VectorRenderer vecRenderer = null;
  /**
   * the image renderer
   */
  ImageRenderer imgRenderer= null;

  /**
   * reference to the mapper
   */
  MapMaker mapper = null;
  
  /**
   * create a rendering engine instance
   */
  public RenderingEngine()
  {
    // Each engine owns one renderer pair for its whole life; render() calls prepare on the vector
    // renderer before every map, so the same instances serve successive maps.
    vecRenderer = new VectorRenderer();
    imgRenderer = new ImageRenderer();
  }

  /**
   * get the vector renderer
   * @return the vector renderer
   */
  public VectorRenderer getVectorRenderer()
  {
    return vecRenderer;
  }

  /**
   * get the image renderer
   * @return the image renderer
   */
  public ImageRenderer getImageRenderer()
  {
    return imgRenderer;
  }

  /**
   * attach the mapper to the engine
   * @param mapmk the mapper to attach
   */
  public void setMapper(MapMaker mapmk)
  {
    // The mapper is read only by prepareLegend; while it is null, a legend is returned as
    // configured, without being prepared from the rendered themes.
    mapper = mapmk;
  }  
  
  /**
   * wipe the image
   * @param g2 the graphic object
   * @param vc the visualization context
   */
  public static void wipeImage(Graphics2D g2, VisContext vc){
    // Clears the device window rectangle in one of three ways: a filled rectangle for PDF requests
    // with a background color, clearRect with the background color otherwise, or a fully
    // transparent clear for tile requests without a background color; when none applies, nothing
    // is cleared.
    Rectangle2D mDeviceView = vc.getDeviceWindow();
    Composite oldComp = g2.getComposite();
    Color mBackgroundColor = vc.getBgColor();
    if (mBackgroundColor != null)
    {
      // need to explicitly clear the background
      if (vc.isPDFformatRequest())
      {
        // Device types other than 1 and 3 fall to the last branch and also use the background
        // color, so type 1 gets the same result as the default case.
        if (vc.getDeviceType() == 1)
          g2.setColor(mBackgroundColor);
        else
        if (vc.getDeviceType() == 3)
          // device type 3 gets a white background
          g2.setColor(Color.white);
        else
          g2.setColor(mBackgroundColor);

        // Transparent output overrides the device-type choice with a fill color whose alpha is
        // zero.
        if (vc.getTransparent())
          g2.setColor(new Color(1,1,1,0));

        g2.fillRect((int)mDeviceView.getMinX(), (int)mDeviceView.getMinY(),
          (int)(mDeviceView.getMaxX()-mDeviceView.getMinX()),
          (int)(mDeviceView.getMaxY()-mDeviceView.getMinY()));
      }
      else{
        // For transparent output the background keeps its RGB but gets alpha 0, and the SRC
        // composite with an extra alpha of 0 writes fully transparent pixels instead of blending
        // with what was there.
        g2.setBackground(mBackgroundColor);
        if (vc.getTransparent()){
          g2.setBackground(new Color(mBackgroundColor.getRed(), mBackgroundColor.getGreen(), mBackgroundColor.getBlue(), 0));
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0));
        }
        
        // The width and height come from max minus min and are truncated to int, so a fractional
        // window edge loses its partial pixel.
        g2.clearRect((int)mDeviceView.getMinX(), (int)mDeviceView.getMinY(),
          (int)(mDeviceView.getMaxX()-mDeviceView.getMinX()),
          (int)(mDeviceView.getMaxY()-mDeviceView.getMinY()));
          
        // The old composite is restored only on the path that changed it, so later drawing blends
        // normally again.
        if (vc.getTransparent())
          g2.setComposite(oldComp);
      }
    }
    else if (vc.isTileRequest()){
      // With no background color, a tile request starts from fully transparent pixels, using the
      // same SRC plus zero-alpha composite as the transparent case above.
      g2.setBackground(new Color(1,1,1,0));
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0));
      
      g2.clearRect((int)mDeviceView.getMinX(), (int)mDeviceView.getMinY(),
        (int)(mDeviceView.getMaxX()-mDeviceView.getMinX()),
        (int)(mDeviceView.getMaxY()-mDeviceView.getMinY()));

      g2.setComposite(oldComp);
    }    
  }

  /**
   * render the image
   * @param g2 the graphic object for rendering to
   * @param vc the visualization context
   */
  public void render(Graphics2D g2, VisContext vc)
  {
    // Order matters: prepareForRendering clears the previous map's cased lines and live features
    // and sets the affine transform that all later drawing uses, and the wipe must happen before
    // anything is painted.
    prepareForRendering(vc);    
    wipeImage(g2, vc);
    
    Rectangle2D mDeviceView = vc.getDeviceWindow();

    // render image bgImage
    Image mBackgroundImage = vc.getBgImage();
    // The background image is stretched to the device window size but drawn at 0,0 rather than at
    // the window's minimum corner.
    if(mBackgroundImage != null)
      g2.drawImage(mBackgroundImage, 0,0,
          (int)(mDeviceView.getMaxX()-mDeviceView.getMinX()),
          (int)(mDeviceView.getMaxY()-mDeviceView.getMinY()), null);

    // prep for rendering
    vecRenderer.prepare(vc);

    vc.getCurrentScale();

    // The theme list is walked three times: a raster pass, a vector pass and a label pass.
    ThemeList themes = vc.getThemeList();
    List<Theme> utfGridThemes = null;
    UTFGrid utfGrid = null;

    // utfGridThemes stays null when no UTFGrid is requested; every later use of it is guarded by
    // the same isWithUTFGrid check.
    if ( vc.isWithUTFGrid() ) {
        utfGridThemes = new ArrayList<Theme>();
        utfGrid = vc.initUTFGrid();
    }

    // Cased lines gathered while themes are drawn are painted once, right after the vector pass
    // reaches this index, so they sit above every theme up to it.
    int lastLineThemeIdx = this.findLastCasedLineTheme(themes, vc);
    String copyright = null;
    
    // render the base raster data
    for (int i=0; i<themes.size(); i++)
    {
      // for each theme
      Theme theme = themes.getTheme(i);

      if(theme != null)
      {
        // With keep-order off, this pass draws background WMS themes, map cache themes, and image
        // and georaster themes, in list order. With keep-order on, every theme enters this branch
        // but both inner conditions require keep-order off, so nothing is drawn or collected in
        // this pass.
        if (    !(theme instanceof ImageTheme) 
             && !(theme instanceof GeoRasterTheme)
             || vc.getKeepThemesOrder())                  
        {        
          // Only WMS themes flagged as background images are drawn beneath the vectors; other WMS
          // themes wait for the second pass.
          if (theme instanceof WMSMapTheme && !vc.getKeepThemesOrder() && ((WMSMapTheme)theme).getIsBackgroundImage())
          {
            WMSMapThemeProducer wtp = (WMSMapThemeProducer) theme.getProducer();          
            Image wmsMap = wtp.getWMSMap();
            if (wmsMap != null)
            {
              renderWMSImage(wmsMap, theme, vc, g2);
            }
          }
          else        
          if (theme instanceof MapCacheTheme && !vc.getKeepThemesOrder()) {

              // With no map rotation, the cached image is stretched over the device window; a
              // rotated map goes through ImageRenderer.renderImage with the cache's data MBR so
              // the image is placed in data coordinates.
              MapCacheThemeProducer p = (MapCacheThemeProducer)theme.getProducer();
              Image cachedMap = p.getThemeImage();
              if ( cachedMap != null ) {
                  if ( vc.getRotation() == 0 ) {
                      int w = (int)vc.getDeviceWindow().getWidth();
                      int h = (int)vc.getDeviceWindow().getHeight();
                      float alpha = theme.getDecorator().getOpacity();
                      // Only opacities in [0, 1) are blended, for example 0.5 gives SRC_OVER at
                      // half strength; 1.0, negative or larger values draw the image opaque.
                      if ( alpha >= 0.0f && alpha < 1.0f ) {
                          java.awt.Composite cOld = g2.getComposite();
                          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                  alpha));
                          g2.drawImage(cachedMap, 0, 0, w, h, null);
                          g2.setComposite(cOld);
                      }
                      else {
                          g2.drawImage(cachedMap, 0, 0, w, h, null);
                      }
                  }
                  else {
                      ImageRenderer.renderImage(g2, cachedMap, p.getDataMBR(), theme.getDecorator().getOpacity(), vc);
                  }
              }
              if ( vc.getFootnote() == null
                  && (((MapCacheTheme)theme).getCacheInstance()) != null ) {
                  String c = ((MapCacheTheme)theme).getCacheInstance().getConfig().getCopyright();
                  if ( c != null ) {
                      if ( copyright == null ) copyright = c;
                      else copyright += "; " + c;
                  }
              }
          }
        }        
        else
        {
          // for each predefined raster theme
          if (theme instanceof ImageTheme ||
              theme instanceof GeoRasterTheme)
          {
            // Without keep-order, image and georaster themes are drawn here, under every vector
            // theme.
            imgRenderer.render(g2, theme, vc);
          }
        }
      }
    }

    if ( copyright != null ) {
        vc.setFootnote(copyright);
    }
    // render the base vectors
    if (!vc.renderRasterOnly())
    {
      // Second pass dispatch: with keep-order, image, georaster and map cache themes are drawn
      // here in list position; WMS themes are drawn here when keep-order is on or they are not
      // background images; any theme not matched by those branches goes to the vector renderer.
      for (int i=0; i<themes.size(); i++)
      {
        // for each theme
        Theme theme = themes.getTheme(i);

        if(theme != null)
        {
          if (    ((theme instanceof ImageTheme) 
               || (theme instanceof GeoRasterTheme))
                  && vc.getKeepThemesOrder())           
          {
            imgRenderer.render(g2, theme, vc);
          }
          else
          if (theme instanceof WMSMapTheme && (vc.getKeepThemesOrder() || !((WMSMapTheme)theme).getIsBackgroundImage()))             
          {
            WMSMapThemeProducer wtp = (WMSMapThemeProducer) theme.getProducer();          
            Image wmsMap = wtp.getWMSMap();
            if (wmsMap != null)
            {
              renderWMSImage(wmsMap, theme, vc, g2);            
            }
          }
          else
          if (theme instanceof MapCacheTheme && vc.getKeepThemesOrder() ) {
            MapCacheThemeProducer p = (MapCacheThemeProducer)theme.getProducer();
            Image cachedMap = p.getThemeImage();
            if ( cachedMap != null ) {
                if ( vc.getRotation() == 0 ) {
                    int w = (int)vc.getDeviceWindow().getWidth();
                    int h = (int)vc.getDeviceWindow().getHeight();
                    float alpha = theme.getDecorator().getOpacity();
                    if ( alpha >= 0.0f && alpha < 1.0f ) {
                        java.awt.Composite cOld = g2.getComposite();
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                alpha));
                        g2.drawImage(cachedMap, 0, 0, w, h, null);
                        g2.setComposite(cOld);
                    }
                    else {
                        g2.drawImage(cachedMap, 0, 0, w, h, null);
                    }
                }
                else {
                    ImageRenderer.renderImage(g2, cachedMap, p.getDataMBR(), theme.getDecorator().getOpacity(), vc);
                }
            }
          }          
          else
            if (!vc.renderRasterOnly()) {
                  // A translucent theme is rendered into an offscreen ARGB image the size of the
                  // map image and then composited once at the theme's opacity, so overlapping
                  // features of that theme do not darken one another. Cased-line drawing and
                  // UTFGrid collection happen only in the opaque branch below.
                  BufferedImage bimage = vc.getMapImage();
                  float alpha = theme.getDecorator().getOpacity();
                  if ( alpha >= 0.0f && alpha < 1.0f ) {
                      // translucent themes are drawn offscreen and composited
                      BufferedImage argbimage =
                      new BufferedImage(bimage.getWidth(),bimage.getHeight(), BufferedImage.TYPE_INT_ARGB);
                      Graphics2D gg = argbimage.createGraphics();
                      vecRenderer.render(gg, theme, vc);
                      gg.dispose();
                      java.awt.Composite cOld = g2.getComposite();
                      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                              alpha));
                      g2.drawImage(argbimage, 0,0,null);
                      g2.setComposite(cOld);
                      // flush releases the offscreen image's resources as soon as it has been
                      // composited.
                      argbimage.flush();
                      argbimage=null;
                  }
                  else {
                      vecRenderer.render(g2, theme, vc);
                      // The check uses >= so that if the theme at the index is translucent, the
                      // next opaque theme triggers the drawing. Example: cased themes at indices 1
                      // and 3 give index 3; after theme 3 is drawn the cased lines are painted,
                      // and resetting to -1 stops any repeat.
                      if(lastLineThemeIdx >= 0 && i >= lastLineThemeIdx) {
                          try {
                              if(vc.getCasedLines().size() > 0) {
                                  vc.getCasedLines().renderCasedLines(g2, vc);
                              }
                              lastLineThemeIdx = -1;
                          } catch (Exception e) {
                              // A failure while painting cased lines is logged, and the index is
                              // still reset so the attempt is not repeated for later themes.
                              log.log(Level.WARNING, "exception while rendering cased lines.", e);
                              lastLineThemeIdx = -1;
                          } finally {
                              lastLineThemeIdx = -1;
                          }
                      }
                      // Heat map themes are left out of the UTFGrid list.
                      if ( vc.isWithUTFGrid() && !vecRenderer.isHeatMapTheme(theme, vc))
                        utfGridThemes.add(theme);
                  }
          }

        }
        else
          log.fine("theme is null or out of scale range.");
      }

      // Builds a JSON-like pack such as
      // {"roads":{...},"resolution":"4","rows":"64","columns":"64"}: one entry per qualifying
      // theme, each ending in a comma, followed by the grid metrics as quoted strings.
      if ( vc.isWithUTFGrid() ) {
          StringBuilder sb = new StringBuilder();
          sb.append("{");
          //iterate all themes like for labels

          for ( int k = 0; k < utfGridThemes.size(); k++) {
              Theme utft = utfGridThemes.get(k);
              // one rendering for each theme
              if ( !vecRenderer.isHeatMapTheme(utft, vc) &&
                   !(utft instanceof MapCacheTheme)      &&
                   !(utft instanceof WMSMapTheme)        &&
                   !(utft instanceof GeoRasterTheme)     &&
                   !(utft instanceof ImageTheme)
                 ) {
                  // The definition is cast to VectorThemeDefinition; a theme without identifiable
                  // columns is skipped with a warning and gets no entry in the pack.
                  if (((VectorThemeDefinition)utft.getDefinition()).getIdentifiableColumns() == null) {
                      log.warning("Theme has no info columns. No UTFGrid info will be generated for theme [" + utft.getName() + "]");
                  }
                  else {
                      sb.append("\"" + utft.getName() + "\":{");

                      // An RGB image without alpha is drawn with antialiasing off, so each pixel
                      // gets an exact drawn color rather than an edge blend, using the
                      // STYLE_UTFGRID style mode.
                      BufferedImage argbimage =
                      new BufferedImage(vc.getMapImage().getWidth(),
                                        vc.getMapImage().getHeight(),
                                        BufferedImage.TYPE_INT_RGB);
                      Graphics2D gg = argbimage.createGraphics();
                      gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                          RenderingHints.VALUE_ANTIALIAS_OFF);
                      vecRenderer.renderUTFGrid(argbimage, gg, utft, vc,
                                                VisContext.STYLE_UTFGRID);
                      gg.dispose();

                      // The string is read from the UTFGrid held by the context immediately after
                      // this theme's grid rendering.
                      String str1 = vc.getUTFGrid().toString();
                      argbimage.flush();
                      argbimage = null;
                      sb.append(str1);
                      sb.append("}");
                      sb.append(",");
                  }

              }
          }
          sb.append("\"resolution\":\"" + vc.getUTFGrid().getGridResolution() + "\",");
          sb.append("\"rows\":\"" + vc.getUTFGrid().getGridHeight() + "\",");
          sb.append("\"columns\":\"" + vc.getUTFGrid().getGridWidth() + "\"");
          sb.append("}");

          // The finished pack is stored on the grid before disposeGrid is called on it.
          vc.getUTFGrid().setUTFGridPack(sb.toString());
          vc.getUTFGrid().disposeGrid();
      }

      // Orders themes for labelling: themes with text labels are appended and the others inserted
      // at the front, with image, georaster and WMS themes excluded. Example: A(text), B(none),
      // C(text) gives [B, A, C].
      Vector tmp  = new Vector(themes.size());
      for(int i = 0; i < themes.size(); i++)
      {
        Theme t = themes.getTheme(i);
        if (    ! ( t instanceof ImageTheme )
             && ! ( t instanceof GeoRasterTheme )
             && ! ( t instanceof WMSMapTheme)
           )
        {
          if(t.isTextLabelPresent() )
            tmp.addElement(t);
          else
            tmp.insertElementAt(t,0);
        }
      }

      // Records one theme per data source and name key, the first in tmp order that shows labels
      // and is within its scale limits, for predefined geometry themes without binding parameters.
      Hashtable baseMapThemesToBeLabeled = new Hashtable();
      for(int i = 0; i < tmp.size(); i++)
      {
        Theme theme = (Theme)tmp.elementAt(i);
        
        if(    theme.getShowLabels()
            && theme.withinRenderScaleLimits(vc.getCurrentScale()))
        {            
          if (theme instanceof PredefinedGeometryTheme)
          {
            PredefinedGeometryTheme pt = (PredefinedGeometryTheme) theme;                        
            if (    ((PredGeomThemeProducer)theme.getProducer()).getBindingParameters() == null)                 
            {
              String key = ((PredefinedGeometryTheme) theme).getDataSourceName() + "." + ((PredefinedGeometryTheme) theme).getName() ;
              if (baseMapThemesToBeLabeled.get(key) == null)
                baseMapThemesToBeLabeled.put(key, theme);
            }
          }
        }                
      }
      
      // Labels are drawn from the end of tmp backwards, so for [B, A, C] the order is C, A, B. A
      // duplicate of a recorded key is skipped unless it is the recorded theme itself; when no
      // theme was recorded for the key, the theme is still labelled.
      for(int i = tmp.size()-1; i >= 0; i--)
      {
        Theme theme = (Theme)tmp.elementAt(i);
        if(theme.getShowLabels())
        {          
          if (theme instanceof PredefinedGeometryTheme &&
             ((PredGeomThemeProducer)theme.getProducer()).getBindingParameters() == null)                 
          {
            String key = ((PredefinedGeometryTheme) theme).getDataSourceName() + "." + ((PredefinedGeometryTheme) theme).getName() ;
            Theme t = (Theme) baseMapThemesToBeLabeled.get(key);
            if (t != null && t != theme)
              continue;
          }

          if (theme != null && !vc.renderRasterOnly())
          {
            BufferedImage bimage = vc.getMapImage();
            float alpha = theme.getDecorator().getOpacity();
            // Translucent themes get their labels composited from an offscreen ARGB image at the
            // theme's opacity, as in the vector pass.
            if ( alpha >= 0.0f && alpha < 1.0f ) {
                BufferedImage argbimage =
                    new BufferedImage(bimage.getWidth(),bimage.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D gg = argbimage.createGraphics();
                vecRenderer.label(gg, theme, vc);
                gg.dispose();
                java.awt.Composite cOld = g2.getComposite();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        alpha));
                g2.drawImage(argbimage, 0,0,null);
                g2.setComposite(cOld);
                argbimage.flush();
                argbimage=null;
            }
            else {
                vecRenderer.label(g2, theme, vc);
            }
          }
        }
      }
      // render the title
      //- map title **************************************************************************************           
      renderMapTitle(g2, vc);

      // render the footnote
      //- map footnote ***********************************************************************************      
      renderMapFootNote(g2, vc);

      // render the map logo
      //- map logo  ****************************************************************************************       
      try
      {
        // Logo and legend share one try block, so an exception from the logo also skips the
        // legend; either failure is logged and rendering continues with the scale bar.
        renderMapLogo(g2, vc);

        // render the legend
        //- legend  ****************************************************************************************     
        renderMapLengend(g2, vc);
      }
      catch(Exception ex)
      {
        log.log(Level.SEVERE, "error rendering logo and/or legend.", ex);
      }
    }

    // render the scale bar
    //- scale bar  *****************************************************************************************
    renderScaleBar(g2, vc);

    // render the north arrow
    renderNorthArrow(g2, vc);

    // cache map scale
    vc.setLastMapScale(vc.getCurrentScale());

    // When the global debug flag is set, the query window is drawn as a green-styled feature with
    // geometry type 2 in a temporary LocalTheme, named with the current time in milliseconds.
    if (GlobalVisContext.showQueryWindow)
    {
      java.util.ArrayList al = new java.util.ArrayList(1);
      StyledFeatureI sf = new StyledFeature();
      sf.setShape(vc.getQueryWindow());
      sf.setGeomType(2);
      sf.setFeatureStyle(new StyleColor(null, Color.green));
      al.add(sf);
      LocalTheme lt = new LocalTheme("tmp_"+System.currentTimeMillis(), al);
      vecRenderer.render(g2, lt, vc);
    }
  }
  
  
  /**
  * finds the index of the last theme that could be rendered with the cased lines technique,
  * or -1 if there is none
  */
  private int findLastCasedLineTheme(ThemeList themes, VisContext vc)
  {  
  
    // rules to detect cased line themes
    // STYLED features are used
    // the style must be a line style, or a BucketStyle with cased line styles
    // ColorSchemeStyle, VariableMarkerStyle and VariablePieChartStyle are ignored
    
    int lastLineThemeIdx = -1;    
    // Later matches overwrite earlier ones, so the highest matching index is returned; the break
    // only ends the scan of one theme's features. Example: matches at themes 1 and 3 return 3.
    for (int i=0;i<themes.size();i++)
    {
      Theme t = themes.getTheme(i);
      if ( !(t instanceof ImageTheme) && !(t instanceof GeoRasterTheme) && 
          !(t instanceof WMSMapTheme) && !(t instanceof MapCacheTheme) )
      {
        // Predefined geometry themes are first screened by their rendering style names; a theme
        // without a cased line style is skipped before its features are fetched.
        if (t instanceof PredefinedGeometryTheme)
        {
          PredGeomThemeDefinition pdf = (PredGeomThemeDefinition) t.getDefinition();
          String[] styles = pdf.getRenderingStyles();
          boolean hasCasedLineStyle = RenderingUtils.hasCasedLineStyle(styles, t.getDataSourceName(), vc);
          if (!hasCasedLineStyle)
            continue;        
        }        
       
        // Features come from the theme's producer; a null array or null entries are skipped.
        StyledFeatureI[] sfs = t.getProducer().getStyledFeatures();
        if (sfs != null)
        {
          for (int k=0;k<sfs.length;k++)
          {
            StyledFeatureI sf = sfs[k];
            if (sf == null)
              continue;
              
            Style sty = sf.getFeatureStyle();
            // Only features with no style, a StyleLine or a BucketStyle are considered; a missing
            // style is looked up by the feature's style name in the theme's data source.
            if (sty == null || sty instanceof StyleLine || sty instanceof BucketStyle)
            {
              if (sty == null)
              {
                sty = vc.resolveStyle(sf.getFeatureStyleName(), t.getDataSourceName());
                if (  sty != null)
                {
                  // Referenced styles are resolved against the data source's style cache, or the
                  // context's temporary cache when one is set; a failure is logged and the style
                  // is still examined.
                  StyleCache sc = DSManager.getStyleCache(sf.getDataSource());
                  if (vc.getTemporaryStyleCache() != null)
                    sc = vc.getTemporaryStyleCache();                      
                  boolean res = sty.resolveStyles(sc, vc.getDynamicStyles());
                  if (!res)
                    log.warning("cannot resolve referenced styles for style "+sty.getModel().getName());
                }
              }
              
              if (sty != null)
              {                
                if (sty instanceof StyleLine)                
                {                  
                  // A line style counts only for geometry types 2 or 6 and only when it supports
                  // cased lines; bucket styles follow the same geometry rule via
                  // hasCasedLineStyles.
                  if ( (sf.getGeomType() == 2 || sf.getGeomType() == 6) &&
                        ((StyleLine)sty).supportCasedLine() )
                  {
                    lastLineThemeIdx = i;
                    break;
                  }
                }
                else
                if (sty instanceof BucketStyle && !(sty instanceof ColorSchemeStyle) &&
                    !(sty instanceof VariableMarkerStyle) &&
                    !(sty instanceof VariablePieChartStyle)
                    )          
                { 
                  if ( (sf.getGeomType() == 2 || sf.getGeomType() == 6) &&
                        ((BucketStyle)sty).hasCasedLineStyles())
                  {
                    lastLineThemeIdx = i;
                    break;
                  }
                }
              }
            }            
          }          
        }
      }
    }    
    return lastLineThemeIdx;
  }
  
  /**
  * prepare for rendering
  * @param vc the visualization context
  */
  private void prepareForRendering(VisContext vc){
    // Resets state left from the previous map on the same context: live features and collected
    // cased lines.
    vc.clearLiveFeatures();
    if (vc.getCasedLines() != null){
      vc.getCasedLines().clear();
    }
    
    // apply projection on the bbox
    Proj mProjection = vc.getProjection();
    // With a projection, the query window is replaced by the projection's bounding box for the
    // current query and device windows before the viewport is configured.
    if (mProjection != null)
      vc.setQueryWindow(applyProjection(vc.getQueryWindow(), vc.getDeviceWindow(), vc.getProjection()));

    // The X data scale is reset to 1.0, and the strict bbox, data view and device view are all set
    // before getAffineTransform is called, so the transform reflects this map's windows.
    vc.getViewportTransform().setDataScaleOnX(1.0);
    XFViewPort mXFViewPort = vc.getViewportTransform();
    mXFViewPort.setStrict(vc.getBBox());
    mXFViewPort.setDataView(vc.getQueryWindow());
    mXFViewPort.setDeviceView(vc.getDeviceWindow());

    AffineTransform mAT = mXFViewPort.getAffineTransform();
    // The transform is stored on the context so the renderers can map data coordinates to device
    // pixels.
    vc.setAffineXF(mAT);

    double [] xfmMatrix = new double [6];
    mAT.getMatrix(xfmMatrix);    
    // Logs the six entries in AffineTransform.getMatrix order: m00, m10, m01, m11, m02, m12.
    log.finest("xfm: " + xfmMatrix[0] + " " +
                          xfmMatrix[1] + " " +
                          xfmMatrix[2] + " " +
                          xfmMatrix[3] + " " +
                          xfmMatrix[4] + " " +
                          xfmMatrix[5]);
  }
  

  /**
   * Draws nothing when prepareLegend returns null. An explicit legend location wins; otherwise the
   * position hint and offsets give the top-left corner.
   */
  public void renderMapLengend(Graphics2D g2, VisContext vc)
  {
    Legend legend = prepareLegend(vc);
    Rectangle2D mDeviceView = vc.getDeviceWindow();
    
    if (legend == null)
      return;

    Rectangle2D mbr = legend.computeMBR();
    int sx = -1;
    int sy = -1;        
    int offx = legend.getOffsetX();
    int offy = legend.getOffsetY();

    if (legend.getLocation() == null)
    {
      String pos = legend.getPositionHint();
      
      if ("SOUTH_WEST".equals(pos))
      {
        sx = offx;
        // Example: an 800x600 device, a 200x100 legend and offsets of 10 give SOUTH_WEST at (10,
        // 490) and SOUTH_EAST at (590, 490); centered axes ignore the offset.
        sy = (int)(mDeviceView.getHeight() - mbr.getHeight() - offy);
      }
      else if ("SOUTH_EAST".equals(pos))
      {
        sx = (int)(mDeviceView.getWidth() - mbr.getWidth() - offx);
        sy = (int)(mDeviceView.getHeight() - mbr.getHeight() - offy);      
      }
      else if ("SOUTH".equals(pos))
      {
        sx = (int)((mDeviceView.getWidth() - mbr.getWidth())/2.0);
        sy = (int)(mDeviceView.getHeight() - mbr.getHeight() - offy);      
      }
      else if ("NORTH".equals(pos))
      {
        sx = (int)((mDeviceView.getWidth() - mbr.getWidth())/2.0);
        sy = offy;
      }
      else if ("NORTH_EAST".equals(pos))
      {
        sx = (int)(mDeviceView.getWidth() - mbr.getWidth() - offx);
        sy = offy;      
      }
      else if ("NORTH_WEST".equals(pos))
      {
        sx = offx;
        sy = offy;
      }
      else if ("CENTER".equals(pos))
      {
        sx = (int)((mDeviceView.getWidth() - mbr.getWidth())/2.0);
        sy = (int)((mDeviceView.getHeight() - mbr.getHeight())/2.0);
      }
      else if ("EAST".equals(pos))
      {
        sx = (int)(mDeviceView.getWidth() - mbr.getWidth() - offx);
        sy = (int)((mDeviceView.getHeight() - mbr.getHeight())/2.0);      
      }
      else if ("WEST".equals(pos))
      {
        sx = offx;
        sy = (int)((mDeviceView.getHeight() - mbr.getHeight())/2.0);      
      }
      else
      {
        // An unrecognised hint, including a null one, logs an error and the legend is not drawn.
        log.severe("Invalid legend positioning hint!");
        return;
      }
    }
    else 
    {
      sx = (int) legend.getLocation().getX();
      sy = (int) legend.getLocation().getY();
    }

// The antialiasing hint is saved, set from the context for the legend only, and restored after
// painting.
Object oldRHint=g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    
if (vc.getAntialiasing())
  g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
else
  g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

    legend.paint(g2, sx, sy);
  g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldRHint);
  }

  public void renderMapLogo(Graphics2D g2, VisContext vc)
  {    
    // Disabled map pieces suppress the logo. The logo configured for the master data source is
    // preferred, with the global logo as fallback.
    if (vc.isDisableMapPieces())
      return;
      
    CustomLogo logo = GlobalVisContext.getLogo(vc.getMasterDataSourceName());
    if (logo == null)
      logo = GlobalVisContext.getLogo();
    if (logo == null)
      return;

    Image img = logo.getLogo();
    if (img == null)
      return;

    Rectangle2D mDeviceView = vc.getDeviceWindow();
    // The logo uses a fixed 2-pixel gap instead of offsets; an 800x600 device and a 100x40 logo
    // give NORTH_EAST at (698, 2).
    int gap = 2;
    Rectangle2D mbr = new Rectangle2D.Float(0,0,img.getWidth(null), img.getHeight(null));
    int sx = -1;
    int sy = -1;        
        
    String pos = logo.getPositionHint();

    if ("SOUTH_WEST".equals(pos))
    {
      sx = gap;
      sy = (int)(mDeviceView.getHeight() - mbr.getHeight() - gap);
    }
    else if ("SOUTH_EAST".equals(pos))
    {
      sx = (int)(mDeviceView.getWidth() - mbr.getWidth() - gap);
      sy = (int)(mDeviceView.getHeight() - mbr.getHeight() - gap);      
    }
    else if ("SOUTH".equals(pos))
    {
      sx = (int)((mDeviceView.getWidth() - mbr.getWidth())/2.0);
      sy = (int)(mDeviceView.getHeight() - mbr.getHeight() - gap);      
    }
    else if ("NORTH".equals(pos))
    {
      sx = (int)((mDeviceView.getWidth() - mbr.getWidth())/2.0);
      sy = gap;
    }
    else if ("NORTH_EAST".equals(pos))
    {
      sx = (int)(mDeviceView.getWidth() - mbr.getWidth() - gap);
      sy = gap;      
    }
    else if ("NORTH_WEST".equals(pos))
    {
      sx = gap;
      sy = gap;
    }
    else if ("CENTER".equals(pos))
    {
      sx = (int)((mDeviceView.getWidth() - mbr.getWidth())/2.0);
      sy = (int)((mDeviceView.getHeight() - mbr.getHeight())/2.0);
    }
    else if ("EAST".equals(pos))
    {
      sx = (int)(mDeviceView.getWidth() - mbr.getWidth() - gap);
      sy = (int)((mDeviceView.getHeight() - mbr.getHeight())/2.0);      
    }
    else if ("WEST".equals(pos))
    {
      sx = gap;
      sy = (int)((mDeviceView.getHeight() - mbr.getHeight())/2.0);      
    }
    else
    {
      // An unrecognised or null hint logs an error and the logo is not drawn.
      log.severe("Invalid map logo positioning hint!");
      return;
    }

    g2.drawImage(img, sx, sy, null);
  }  
  
  public void renderMapTitle(Graphics2D g2, VisContext vc)
  {
    if (vc.isDisableMapPieces())
      return;
    
    // prepareMapTitle both resolves the title style, storing it on the context, and computes the
    // text center; null means there is no title text or no style, so nothing is drawn.
    double [] pos = prepareMapTitle(vc);
    if (pos == null)
      return;
 
    String mTitle = vc.getTitle();
    if (mTitle == null)
    {
      mTitle = GlobalVisContext.getGlobalMapTitle(vc.getMasterDataSourceName());
      if (mTitle == null)
        mTitle = GlobalVisContext.getGlobalMapTitle();
    }

    StyleText mTitleStyle = vc.getTitleStyle();
    try
    {
      // The style draws the text at the computed center point; any exception is only logged.
      mTitleStyle.apply(g2, (float)pos[0], (float)pos[1], mTitle, null);
    }
    catch(Exception e)
    {
      log.severe(e.getMessage());
    }
  }

  private double [] prepareMapTitle(VisContext vc)
  {      
    // Title fallback chain: the context's title, then the global title for the master data source,
    // then the global title; an empty result means no title.
    String mTitle = vc.getTitle();
    if (mTitle == null)
    {
      mTitle = GlobalVisContext.getGlobalMapTitle(vc.getMasterDataSourceName());
      if (mTitle == null)
        mTitle = GlobalVisContext.getGlobalMapTitle();
    }
    
    if (mTitle != null && mTitle.length() != 0)
    {
       // set up the title style
       if (vc.getTitleStyle() == null)
       {
         // A named style is resolved and cast to StyleText; any failure, including a wrong style
         // type, falls back to a bold 18-point blue font with a 3.2 white halo. The style is
         // stored on the context, so later calls skip this step.
         if (vc.getTitleStyleName() != null)
         {
           try
           {
             StyleText sty = (StyleText) vc.resolveStyle(vc.getTitleStyleName());
             vc.setTitleStyle(sty);
           }
           catch(Exception ex)
           {
             log.severe(ex.getMessage());
             vc.setTitleStyle(new StyleText(new Font(GlobalVisContext.getGlobalMaptitleFont(), Font.BOLD, 18), Color.blue));
             ((TextStyleModel)vc.getTitleStyle().getModel()).setHalo(3.2f, Color.white);
           }
         }
         else
         {
           vc.setTitleStyle(new StyleText(new Font(GlobalVisContext.getGlobalMaptitleFont(), Font.BOLD, 18), Color.blue));
           ((TextStyleModel)vc.getTitleStyle().getModel()).setHalo(3.2f, Color.white);
         }
       }

       StyleText mTitleStyle = vc.getTitleStyle();
       Rectangle2D mDeviceView = vc.getDeviceWindow();
       if(mTitleStyle == null)
        return null;

       Rectangle2D mbr = mTitleStyle.getVisualBounds(mTitle, null);
       double cx = 0, cy = 0;
       double w = mbr.getWidth();
       double h = mbr.getHeight();
       // Padding is 4% of the width and 3% of the height. Example: an 800x600 device and a 200x30
       // title give NORTH at (400, 33), WEST at (132, 33) and EAST at (668, 33); WEST and EAST are
       // both placed at the top.
       double xpad = mDeviceView.getWidth()*0.04;
       double ypad = mDeviceView.getHeight()*0.03;
       String pos = vc.getTitlePos();
       if (pos == null)
        pos = GlobalVisContext.getGlobalMapTitlePos();
       
       if("NORTH".equals(pos)) {
         cx = mDeviceView.getWidth()/ 2.0;
         cy = h/2.0 + ypad;
       }
       else if("SOUTH".equals(pos)) {
         cx = mDeviceView.getWidth() / 2.0;
         cy = mDeviceView.getHeight() - h/2.0 - ypad;
       }
       else if("WEST".equals(pos)) {
         cx = xpad+w/2.0;
         cy = h/2.0 + ypad;
       }
       else if("EAST".equals(pos)) {
         cx = mDeviceView.getWidth()-w/2.0-xpad;
         cy = h/2.0 + ypad;
       }
       else
       {
         // Any other position, including a null global default, is logged and placed as NORTH.
         log.warning("invalid map title positioin; placing on NORTH");
         cx = mDeviceView.getWidth()/ 2.0;      
         cy = h/2.0 + ypad;
       }
       
       return new double []{cx,cy};
    }
    
    return null;
  }    

  public void renderMapFootNote(Graphics2D g2, VisContext vc)
  {
    if (vc.isDisableMapPieces())
      return;
    
    double [] pos = prepareMapFootNote(vc);
    if (pos == null)
      return;

    String mFootNote = vc.getFootnote();

    if (mFootNote == null)
    {
      mFootNote = GlobalVisContext.getGlobalMapFootnote(vc.getMasterDataSourceName());
      if (mFootNote == null)
        mFootNote = GlobalVisContext.getGlobalMapFootnote();
    }
    
    StyleText mFootNoteStyle = vc.getFootnoteStyle();
    try
    {            
      // The footnote is centered on the computed point; any exception is only logged.
      mFootNoteStyle.apply(g2, (float)pos[0], (float)pos[1], mFootNote, null);
    }
    catch(Exception ex)
    {
      log.severe(ex.getMessage());
    }
  }
  
  private double [] prepareMapFootNote(VisContext vc)
  {
    String mFootNote = vc.getFootnote();
    if (mFootNote == null)
    {
      mFootNote = GlobalVisContext.getGlobalMapFootnote(vc.getMasterDataSourceName());
      if (mFootNote == null)
        mFootNote = GlobalVisContext.getGlobalMapFootnote();
    }    
    
    // An empty or missing footnote returns null. Style resolution mirrors the title's, with a
    // plain 12-point black default and a 2.5 white halo.
    if (mFootNote != null && mFootNote.length() != 0)
    {
       // set up the footnote style
       if (vc.getFootnoteStyle() == null)
       {
         if (vc.getFootnoteStyleName() != null)
         {
           try
           {
             StyleText sty = (StyleText) vc.resolveStyle(vc.getFootnoteStyleName());
             vc.setFootnoteStyle(sty);
           }
           catch(Exception ex)
           {
             log.severe(ex.getMessage());             
             StyleText sty = new StyleText(new Font(GlobalVisContext.getGlobalMapFootnoteFont(), Font.PLAIN, 12), Color.black);
             ((TextStyleModel)sty.getModel()).setHalo(2.5f, Color.white);
             vc.setFootnoteStyle(sty);
           }
         }
         else
         {
           StyleText sty = new StyleText(new Font(GlobalVisContext.getGlobalMapFootnoteFont(), Font.PLAIN, 12), Color.black);
           ((TextStyleModel)sty.getModel()).setHalo(2.5f, Color.white);
           vc.setFootnoteStyle(sty);
         }
       }

       StyleText mFootNoteStyle = vc.getFootnoteStyle();
       if(mFootNoteStyle == null)
        return null;
        
       Rectangle2D mDeviceView = vc.getDeviceWindow();       
       Rectangle2D mbr = mFootNoteStyle.getVisualBounds(mFootNote, null);
       
       double cx = 0, cy = 0;
       double w = mbr.getWidth();
       double h = mbr.getHeight();
       // Padding is 1% of the width and 0.75% of the height. Example: an 800x600 device and a
       // 300x12 footnote give SOUTH_EAST at (642, 589.5); unlike the title, WEST and EAST sit at
       // the bottom corners.
       double xpad = mDeviceView.getWidth()*0.01;
       double ypad = mDeviceView.getHeight()*0.0075;
       String pos = vc.getFootnotePos();
       if (pos == null)
        pos = GlobalVisContext.getGlobalMapFootnotePos();
       
       if("NORTH".equals(pos)) {
         cx = mDeviceView.getWidth()/ 2.0;
         cy = h/2.0 + ypad;
       }
       else if("SOUTH".equals(pos)) {
         cx = mDeviceView.getWidth() / 2.0;
         cy = mDeviceView.getHeight() - h/2.0 - ypad;
       }
       else if("WEST".equals(pos) ||
               "SOUTH_WEST".equals(pos)) {
         cx = xpad+w/2.0;
         cy = mDeviceView.getHeight() - h/2.0 - ypad;
       }
       else if("EAST".equals(pos) ||
               "SOUTH_EAST".equals(pos)) {
         cx = mDeviceView.getWidth()-w/2.0-xpad;
         cy = mDeviceView.getHeight() - h/2.0 - ypad;
       }
       else if("NORTH_EAST".equals(pos))
       {
         cx = mDeviceView.getWidth()-w/2.0-xpad;
         cy = h/2.0 + ypad;
       }
       else if("NORTH_WEST".equals(pos))
       {
         cx = xpad+w/2.0;
         cy = h/2.0 + ypad;
       }
       else
       {
         // An unrecognised or null position centers the footnote on the device window without a
         // warning.
         cx = mDeviceView.getWidth()/2.0;
         cy = mDeviceView.getHeight()/2.0;
       }

      return new double [] {cx, cy};
    }
    
    return null;
  }    

  public void renderScaleBar(Graphics2D g, VisContext vc)
  {    
    if (vc.isDisableMapPieces())
      return;
    
    // Disabled map pieces, a missing SRS or a missing scale bar definition suppress the bar. A new
    // ScaleBarRenderer is built on each call from the current query and device windows.
    if (vc.getSrs() == null)
    {
      log.warning("SRS is null. Scale bar not rendered.");
      return;
    }
    
    ScaleBar barDef = vc.getScaleBar();    
    if (barDef == null)
      return;
    
    ScaleBarRenderer bar = new ScaleBarRenderer(barDef, vc.getSrs(), vc.getQueryWindow(), vc.getDeviceWindow(), vc.getMasterDataSourceName());
    bar.renderScaleBar(g);
  }

  public void renderNorthArrow(Graphics2D g, VisContext vc)
  {
    // Unlike the title, footnote, logo and scale bar, the north arrow is not suppressed by
    // isDisableMapPieces.
    NorthArrow na = vc.getNorthArrow();               
    if (na == null)
      return;
    
    if (na.getStyle() == null)
    {
      log.warning("North arrow must have a style defined. Not rendered.");
      return;
    }
    
    // The resolved style is cast to StyleMarker. Its model's forced size and rotation are changed
    // only for this draw; for example, a map rotation of 30 degrees gives an arrow rotation of
    // -PI/6, about -0.5236 radians.
    StyleMarker northArrow = (StyleMarker) vc.resolveStyle(na.getStyle());
    if (northArrow != null)
    {
      MarkerStyleModel mm = (MarkerStyleModel) northArrow.getModel();
      int fw = mm.getForcedWidth();
      int fh = mm.getForcedHeight();
      double rotation = mm.getRotation();

      mm.setForcedWidth(na.getWidth());
      mm.setForcedHeight(na.getHeight());            
      mm.setRotation(-1*vc.getRotation()*Math.PI/180.0);

      try
      {
        northArrow.apply(vc, g,
                       na.getLocationX(),
                       na.getLocationY(), null);
      }
      catch(Exception e)
      {
        log.severe(e.getMessage());
      }
 
      // The earlier size and rotation are put back even when apply threw, because that exception
      // is caught above, so the temporary settings do not stay in the style.
      mm.setForcedWidth(fw);
      mm.setForcedHeight(fh);      
      mm.setRotation(rotation);
    }
    else
      log.warning("Unable to load north arrow style "+na.getStyle()+". Not rendered.");    
  }  

  private Rectangle2D applyProjection(Rectangle2D dataView,
                                    Rectangle2D deviceView,
                                    Proj proj)
  {
    // The projection supplies the bounding box that covers the given data view for this device
    // view.
    return proj.getBoundingBox(dataView, deviceView);
  }

 public static void setShowQW(boolean v)
 {
  // Sets a static global flag, so it affects every engine and every later render call.
  GlobalVisContext.showQueryWindow = v;
 }  

 /**
  * compute the legend as necessary
  * @param vc the visualization context
  * @return the created legend
  */
 public Legend prepareLegend(VisContext vc){
   // With no mapper, or a legend that has columns defined, the legend is returned as configured.
   if(vc == null)
     return null;

   Legend legend = vc.getLegend();
   if(legend == null)
     return null;

   if (mapper != null && legend.getNumColumns() <= 0 )
   {     
     // For an automatic legend, the rendered theme names are matched case-insensitively against
     // the context's theme list, first match winning, so "Roads" matches a theme named ROADS.
     // Unmatched names are dropped; if nothing matches, null is returned and no legend is drawn.
     String[] renderedThemes = mapper.getRenderedThemes(localthemesInLegend);
   
     if (renderedThemes == null || renderedThemes.length == 0)
       return null;
     
     ArrayList<ThemeDefinition> themeDefs = new ArrayList<ThemeDefinition>();            
     for(int i = 0; i < renderedThemes.length; i++) 
     {
       Theme theme = null;
       ThemeDefinition themeDef = null;
       if(vc.getThemeList() != null) {
         for(int j = 0; j < vc.getThemeList().size(); j++) {
           Theme th = vc.getThemeList().getTheme(j);
           if(th.getName().equalsIgnoreCase(renderedThemes[i]))
           {
             theme = th;
             themeDef = theme.getDefinition();
             break;
           }
         }
       }
       
       if (themeDef != null)
         themeDefs.add(themeDef);
     }
     
     if (themeDefs.size() > 0)
     {
       // The definitions are copied in the order of the mapper's rendered names before the legend
       // is prepared from them.
       ThemeDefinition[] tdefs = new ThemeDefinition[themeDefs.size()];
       for (int i=0;i<themeDefs.size(); i++)
       {
         tdefs[i] = themeDefs.get(i);
       }       
       legend.prepare(tdefs, vc);
       
       return legend;
     }
     else
       return null;   
   }
   else
     return legend;
 }
 
 public void useLocalThemesInAutomaticLegend(boolean uselocalThemes)
 {
   // Read by prepareLegend and passed to the mapper when it lists rendered themes for an automatic
   // legend.
   localthemesInLegend = uselocalThemes;
 }

 public boolean useLocalThemesInAutomaticLegend()
 {
   return localthemesInLegend;
 }
 
 /**
  * Defaults to false and is read on every prepareLegend call.
  */
 boolean localthemesInLegend = false;

/**
 * An inner class that produces a copy of an image with one exact color made fully transparent.
 */
public class ImageFilter {

    private ResImageFilter m_imageFilter = new ResImageFilter();

    public void setTransparentColor(int red, int green, int blue) {
        m_imageFilter.setTransparentColor(red, green, blue);
    }

    /**
     * The filter is applied through a FilteredImageSource, so pixels are produced only when the
     * new image is loaded; any Throwable from createImage is logged and null is returned.
     */
    public Image getFilteredImage( Image img ) {

        if (img == null)
            return null;

        ImageProducer ip = new FilteredImageSource(img.getSource(), m_imageFilter);

        try {
            return Toolkit.getDefaultToolkit().createImage(ip);
        } catch (Throwable ex) {
            log.warning("cannot create filtered image.");
        }

        return null;
    }

    public class ResImageFilter extends RGBImageFilter {

        /**
         * The mask starts at 0 until setTransparentColor is called; Color.getRGB includes an alpha
         * of 0xFF, so only fully opaque pixels of that color match.
         */
        private int m_rgbMaskColor = 0;

        public void setTransparentColor(int red, int green, int blue) {
            // The Color constructor rejects components outside 0 to 255 with an
            // IllegalArgumentException.
            m_rgbMaskColor = new Color(red, green, blue).getRGB();
        }

        @Override
        public int filterRGB(int x, int y, int rgb) {
            // pixels of the mask color become fully transparent
            if (rgb == m_rgbMaskColor) {
                // The alpha byte is cleared and RGB kept: opaque white 0xFFFFFFFF becomes
                // 0x00FFFFFF.
                return 0x00FFFFFF & rgb;
            } else {
                return rgb;
            }
        }
    }
}

  private void renderWMSImage(Image wmsMap, Theme theme, VisContext vc, Graphics2D g2)
  {
      if (wmsMap == null || theme == null)
        return;
      
      WMSMapThemeProducer wtp = (WMSMapThemeProducer) theme.getProducer();
      WMSMapThemeDefinition wtd = (WMSMapThemeDefinition) theme.getDefinition();
      Image filteredImage = null;
      
      // Filtering applies only to transparent WMS themes whose format is PNG or unset; the
      // definition's background color becomes transparent, with white used when no color is given.
      if ((wtd.getFormat()==null || wtd.getFormat().equalsIgnoreCase("image/png")) && wtd.isTransparent())
      {
          Color bgcolor = StyleUtils.getColor(wtd.getBgColor());
          if (bgcolor == null)
              bgcolor = new Color(255, 255, 255);

          ImageFilter filter = new ImageFilter();
          filter.setTransparentColor(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue());
          filteredImage = filter.getFilteredImage(wmsMap);

          // The filtered image is loaded before use; if loading fails, it is removed from the
          // tracker and flushed, and the unfiltered WMS image is drawn instead.
          if (filteredImage != null && !ImageUtils.waitForImage(filteredImage))
          {
              log.warning("Unable to get filtered image for WMS png format.");
              ImageUtils.removeImageFromTracker(filteredImage);
              filteredImage.flush();
              filteredImage = null;
          }
          else
          {
              log.info("Transparent pixels of WMS png image have been filtered.");
          }
      }

      // Drawing follows the map cache rules: stretched over the device window when unrotated,
      // blended only for opacities in [0, 1), and placed by its data MBR when rotated.
      if (vc.getRotation() == 0)
      {
        int w = (int)vc.getDeviceWindow().getWidth();
        int h = (int)vc.getDeviceWindow().getHeight();
        float alpha = theme.getDecorator().getOpacity();
        
        if ( alpha >= 0.0f && alpha < 1.0f ) 
        {
            java.awt.Composite cOld = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha));        
            
            if (filteredImage == null)
              g2.drawImage(wmsMap, 0, 0, w, h, null);
            else                            
              g2.drawImage(filteredImage, 0, 0, w, h, null);
              
            g2.setComposite(cOld);                
        }
        else
        {
          if (filteredImage == null)
            g2.drawImage(wmsMap, 0, 0, w, h, null);
          else                            
            g2.drawImage(filteredImage, 0, 0, w, h, null);                         
        }                  
      }
      else
      {          
        if (filteredImage == null)
          ImageRenderer.renderImage(g2, wmsMap, wtp.getDataMBR(), theme.getDecorator().getOpacity(), vc);
        else
          ImageRenderer.renderImage(g2, filteredImage, wtp.getDataMBR(), theme.getDecorator().getOpacity(), vc);
      }
      
      // The filtered image lives only for this call, so it is untracked and flushed after drawing.
      if (filteredImage != null)
      {
        ImageUtils.removeImageFromTracker(filteredImage);
        filteredImage.flush();
        filteredImage = null;
      }
  }
  
}
