/*
 * Draws the features of a vector theme onto a Java2D graphics, places their labels, and builds UTF
 * grid images in which each feature is painted in a colour that encodes its index. render walks
 * the theme's styled features and resolves each feature's style. It then sends the feature to a
 * point, multipoint, collection or line/polygon path, and on wraparound maps it also draws copies
 * shifted by one world width. label places text, marker and chart labels, avoiding the collision
 * rectangle arrays held in the VisContext; prepare creates and clears those arrays, and rendering
 * fills them with marker footprints. renderUTFGrid paints key colours, samples the result cell by
 * cell and maps each sampled key back to the feature's attributes as JSON. State is shared through
 * the VisContext (collision arrays, cased-line helper, text stroke, marker sequence) and the
 * instance field wrap_step_x, so prepare is meant to run first and label relies on marker
 * rectangles left by render.
 */
package oracle.sdovis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.foi.foiUtil;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.stylex.BarChartStyleModel;
import oracle.mapviewer.share.stylex.CollectionStyleModel;
import oracle.mapviewer.share.stylex.PieChartStyleModel;
import oracle.mapviewer.share.stylex.VariablePieChartStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.style.TextStroke;
import oracle.sdovis.stylex.AdvancedStyleModifiers;
import oracle.sdovis.stylex.BarChartStyle;
import oracle.sdovis.stylex.BarChartStyleModifiers;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.CollectionStyle;
import oracle.sdovis.stylex.ColorSchemeStyle;
import oracle.sdovis.stylex.PieChartStyle;
import oracle.sdovis.stylex.PieChartStyleModifiers;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.theme.AnnotationTextThemeProducer;
import oracle.sdovis.theme.DynGeomThemeProducer;
import oracle.sdovis.theme.PredGeomThemeProducer;
import oracle.sdovis.theme.ThemeUtils;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.ShapeUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.xdo.generator.graphics2d.XDOGraphics2D;

/**
 * this class renders a vector theme. User can subclass this call to customize the renderer.
 */

public class VectorRenderer implements Renderer
  {
    
    /**
     * Shared logger for the renderer; most failures in this class are logged as warnings and the
     * feature is skipped, rather than the exception being passed to the caller.
     */
    private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );
   

    /**
     * Device-pixel width of one full world span in x, set by render and renderUTFGrid when
     * wraparound is on and used as the shift for repeated copies of each feature. Zero means no
     * copies are drawn. Because it is an instance field, it keeps its last value between calls,
     * and concurrent calls on the same renderer instance share it.
     */
    private int wrap_step_x = 0;
    
    /**
     * default constructor
     */

    public VectorRenderer()
      {
      }

    /**
     * Prepare to render a vector theme.  This method will be called once before the rendering
     * starts.  This method does the following actions: (1) creates collision detection array (2) creates
     * text stroke parser.
     *
     * @param vc the visualization context
     *
     */

    public void prepare( VisContext vc )
      {
        // The device window gives the pixel extent of the output; it is handed to the text stroke
        // at the end so that stroked text knows the view it draws into.
        Rectangle2D mDeviceView = vc.getDeviceWindow();

        // Each collision array is created only if the context does not already have one, so a
        // context reused across themes keeps its array objects. CRArray holds label and
        // placed-marker rectangles, MarkerCRArray holds every marker footprint, and
        // RenderedMarkerCRArray holds markers drawn without a label until label() merges them into
        // CRArray.
        if ( vc.getCRArray() == null )
          vc.setCRArray( new RectArray( 111 ) );
        if (vc.getMarkerCRArray() == null)
          vc.setMarkerCRArray( new RectArray( 111 ) );
        
        if (vc.getRenderedMarkerCRArray() == null)
          vc.setRenderedMarkerCRArray( new RectArray( 111 ) );
        
        // All three arrays are emptied on every prepare, so rectangles left by an earlier
        // render/label cycle on this context cannot block labels of the theme about to be drawn.
        vc.getCRArray().freeAll();
        vc.getMarkerCRArray().freeAll();
        vc.getRenderedMarkerCRArray().freeAll();
        
        // The text stroke is built once per context with a 12-point plain Serif font; later
        // prepare calls keep the existing stroke and only refresh its device view.
        if ( vc.getTextStroke() == null )
          vc.setTextStroke( new TextStroke( new Font( "Serif", Font.PLAIN, 12 ), false, -1.0f, 0.2 ) );
        // The device view is pushed on every prepare because the window may differ between
        // requests that reuse the same context.
        vc.getTextStroke().setDeviceView( mDeviceView.getMinX(), mDeviceView.getMinY(), mDeviceView.getWidth(), mDeviceView.getHeight() );
      }

    // Helper to create a JSDOGeometry rectangle
    private JSDOGeometry buildRectGeom(VisContext vc, double mbr[]) 
    {
      // Builds an SDO polygon (gtype 2003) whose single element {1, 1003, 3} is the
      // optimized-rectangle form, so the four ordinates are the lower-left and upper-right corners
      // taken from mbr[0..3] in the order minX, minY, maxX, maxY.
      int elemInfo[] = {1, 1003, 3};
      double ordinates[] = {mbr[0], mbr[1], mbr[2], mbr[3]};
      // The three NaN values fill the point slots, which a rectangle polygon does not use; the
      // SRID is the map's master SRID so the shape is built in the same model system as the
      // features.
      return new JSDOGeometry(2003, vc.getMasterSRID(),
                                        Double.NaN, Double.NaN, Double.NaN, elemInfo, ordinates);
    }

   // Helper function for wraparound map wheel iterative render
    private int getWrapAroundXStep(VisContext vc, Theme t) throws Exception 
    {
        // Gets the request rectangle from the theme's producer, replaces its x range with the full
        // x range of the master SRS, transforms that rectangle to device space and returns its
        // rounded pixel width. For example, if the SRS x bounds are -180 to 180 and the transform
        // maps one unit to 2 pixels, the device width is 720 and the step is 720.
        double tmpmbr[] = null;

        // Only these two producer types supply a request rectangle; for any other producer this
        // method throws, and the callers log the message and keep whatever wrap_step_x already
        // held.
        if(t.getProducer() instanceof PredGeomThemeProducer) {
          tmpmbr = ((PredGeomThemeProducer)t.getProducer()).getRequestMBR(); // tile mbr
        }
        else if(t.getProducer() instanceof DynGeomThemeProducer) {
          tmpmbr = ((DynGeomThemeProducer)t.getProducer()).getRequestMBR(); // tile mbr
        }
        else
        throw(new Exception("Theme is not supported for wraparound."));

        // using whole world mbr for x,
        // this code assumes the queried data is wrapped around the world...
        double bounds[] = new double[4];  // this code does not handle M or Z
        // bounds receives minX, minY, maxX, maxY of the SRS; only indexes 0 and 2 are used below,
        // so the y range of the request rectangle is left as it was.
        SRS.getSRSBounds(vc.getMasterSRID(), bounds);

        tmpmbr[0] = bounds[0]; 
        tmpmbr[2] = bounds[2];
       
        AffineTransform xfm = vc.getAffineXF();

        // createShape applies the affine transform, and getBounds returns the integer pixel
        // rectangle that encloses the transformed world-width rectangle.
        Rectangle rectBounds = buildRectGeom(vc, tmpmbr).createShape(xfm, true).getBounds();
        double minx = rectBounds.getMinX();
        double maxx = rectBounds.getMaxX();

        // Adding 0.5 before the int cast rounds the non-negative width to the nearest pixel, e.g.
        // 719.6 becomes 720.
        return (int)(maxx - minx + 0.5);
    }  

   // Helper function for wraparound map wheel iterative render
    private int getValidMapWidth(VisContext vc, Theme t) 
    {
        double []inmbrValid = null;
        double []inmbrValid2 = null;

        Rectangle rectBounds= null;
        Rectangle rectBounds2= null;

        if(t.getProducer() instanceof PredGeomThemeProducer) {
          inmbrValid = ((PredGeomThemeProducer)t.getProducer()).getRequestMBR(); // tile mbr
          inmbrValid2 = ((PredGeomThemeProducer)t.getProducer()).getRequestMBR2(); // tile mbr
        }      

        if(inmbrValid == null || Double.isNaN(inmbrValid[0]) ) {
          log.warning("wraparound map width on screen error.");
          return 10000;
        }
       

        AffineTransform xfm = vc.getAffineXF();

        rectBounds = buildRectGeom(vc, inmbrValid).createShape(xfm, true).getBounds();
        if(inmbrValid2 != null && !Double.isNaN(inmbrValid2[0]))
          rectBounds2 = buildRectGeom(vc, inmbrValid2).createShape(xfm, true).getBounds();

        double minx = 10000;   
        double maxx = -10000; 
        
        if(rectBounds2 == null) {
          minx = rectBounds.getMinX();
          maxx = rectBounds.getMaxX();
        }
        else {
          minx = Math.min(rectBounds.getMinX(), rectBounds2.getMinX());
          maxx = Math.max(rectBounds.getMaxX(), rectBounds2.getMaxX());
        }

        return (int)(maxx - minx + 0.5);
    }  

    /** 
     * Renders a vector theme.  This method renders a vector theme as a sequence of styled objects.
     * The styled objects may come in geometry and style, or already-shaped styled features.
     * To render an already-shaped styled feature, it needs to be converted to the model coordinate
     * system using the affine transformation, accessible through vc.getAffineXF. To render a geometry
     * styled feature, it simply asks the GeometryFactory to generate a shape in device coordinate system,
     * then renders it on the graphics. For all styles, their model attributes are converted to pixel
     * attributes effectively before rendering. This method uses the hierarchical heuristics to resolve
     * styles based on their priorities.
     *
     * @param g2     :   the graphics
     * @param t      :   the theme to be rendered
     * @param vc     :   visualization context
     *
     */
    public void render( Graphics2D g2, Theme t, VisContext vc )
      {
        // An interrupted request stops before any graphics state is changed, so nothing needs
        // restoring on this path.
        if (vc.isInterrupted())
          return;

        // The caller's antialiasing hint is saved here and put back after drawing, so the
        // context's antialias setting only affects this theme.
        Object oldHint = g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
        boolean aa = vc.getAntialiasing();

        if( aa )
          g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        else
          g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );

        // The query window, extended by the theme's window buffer, is what visible() tests each
        // feature MBR against; features outside it are skipped unless wraparound is on.
        Rectangle2D qw = vc.getExtendedQueryWindow(t.windowBuffer);
        StyledFeatureI sf = null;
        long t0 = System.currentTimeMillis();
        // Heat map themes are drawn as a whole by HeatMapRenderer; none of the per-feature logic
        // below, including decorator styles and wraparound copies, applies to them.
        if (isHeatMapTheme(t, vc))
          HeatMapRenderer.renderHeatMap(g2, t, vc);
        else {
        // marker sequence
        vc.enableMarkerSequence(t.getDecorator().markerSequence);
        // The marker sequence counter restarts for every theme, so numbered markers begin again at
        // the first value on each theme.
        vc.resetMarkerSequence();

        // A decorator render style, when named, is looked up once here and then forced onto
        // features in the loop below, overriding their own style.
        String decoRenderStyleName = t.getDecorator().renderStyleName;
        Style decoSty = null;
        if(decoRenderStyleName != null) {
          decoSty = MapMaker.getStyleWithName(decoRenderStyleName, t.getDataSourceName(), vc);
        }
        
        // Gets the network data provider handler for this theme
        NsDpHandler nsdp = Theme.getNsdpHandler(vc, t.getDefinition().getName());

        // The wrap step is computed once per theme; for producers without a request rectangle it
        // is set to zero so no shifted copies are drawn.
        if(vc.getWrapAround()) {
          if(t.getProducer() instanceof PredGeomThemeProducer || 
           t.getProducer() instanceof DynGeomThemeProducer  ) {
            try {
              wrap_step_x = getWrapAroundXStep(vc,t);
            }
            catch (Exception e) {
              log.severe(e.getMessage());
            }  
          }  
         else {
           wrap_step_x = 0;
         }  
        } // end of if WrapAround flag is checked.
       
        // Features are drawn in theme order, so later features paint over earlier ones and take
        // later positions in the collision arrays.
        for (int i = 0; i < t.size(); i++)
          {
            sf = t.getStyledFeature( i );

            if(sf != null) {
              // Without a network data provider handler every feature gets the decorator style.
              // With one, only features that have no style name, or whose style name equals the
              // decorator style name ignoring case, are overridden; e.g. a feature styled "L.RED"
              // keeps its style when the decorator style is "L.BLUE".
              if(decoSty != null) {
                if(nsdp == null) 
                  sf.setFeatureStyle(decoSty);
                else {
                  String featureStyleName = sf.getFeatureStyleName();
                  if(featureStyleName == null)
                    sf.setFeatureStyle(decoSty);
                  else if(decoRenderStyleName.equalsIgnoreCase(featureStyleName))
                    sf.setFeatureStyle(decoSty);
                }
              } // The decoration style is set.

              // With wraparound on, the visibility test is skipped, because a shifted copy of a
              // feature outside the query window may still land inside the view.
              if(vc.getWrapAround() || visible(sf, qw) ) {  
                  // Clickable themes are not painted: a null graphics makes renderStyledFeature
                  // only build the device shape from the geometry and return, after which the
                  // feature is registered as live.
                  if (t.getDecorator().isClickable())
                    {
                      try
                        {
                          renderStyledFeature( (Graphics2D) null, sf, vc );
                        }
                      catch (NullPointerException e)
                        {
                        }
                      vc.addLiveFeature(sf);
                    }
                  else
                    {
                      // Draws the feature at its own position first; the wraparound block that
                      // follows adds copies shifted by whole world widths.
                      renderStyledFeature( g2, sf, vc );  
                      
                      // Copies are drawn only when wraparound is on and a positive step was
                      // computed; the x extent below is in device pixels because the shape was
                      // built through the affine transform.
                      if(vc.getWrapAround() == true && wrap_step_x > 0) { // it is on
                        int minx = 0;
                        int maxx = 0; 

                        // Point features use their centre x for both ends of the extent, other
                        // features use the bounds of their device shape, each rounded to the
                        // nearest pixel.
                        if(sf.getGeomType() == JGeometry.GTYPE_POINT) {
                          minx = (int)(sf.getCenterX() + 0.5);
                          maxx = minx;
                        }
                        else
                        {
                          minx = (int)(sf.getShape().getBounds().getMinX() + 0.5);
                          maxx = (int)(sf.getShape().getBounds().getMaxX() + 0.5);
                        }  

                        // Left copies: while the right edge of the feature shifted one step
                        // further left is still right of x = 0, the graphics origin moves left by
                        // another step and the feature is drawn again. With step 720 and maxx
                        // 1500, edge goes 780 → 60 → -660, giving copies at -720 and -1440, and
                        // rnx ends at 1440.
                        int edge = maxx - wrap_step_x;
                        int rnx = 0;
                        while(edge > 0 && wrap_step_x > 0) {
                          g2.translate(-wrap_step_x, 0);
                          rnx = rnx + wrap_step_x;
                          renderStyledFeature( g2,sf, vc );
                          edge = edge - wrap_step_x;
                        }
                        // done with left overlap()
                        g2.translate( rnx, 0 );

                        // Right copies work the same way towards the device window's right edge.
                        // With step 720, minx 100 and a window right edge of 1024, edge is 820 so
                        // one copy is drawn at +720; then edge becomes 1540 and the loop stops.
                        // The accumulated shift is undone afterwards so the next feature starts at
                        // the unshifted origin.
                        edge = minx + wrap_step_x;
                        rnx = 0;
                        while(edge < vc.getDeviceWindow().getMaxX() && wrap_step_x > 0) {
                          g2.translate(wrap_step_x, 0);
                          rnx = rnx + wrap_step_x;
                          renderStyledFeature( g2,sf, vc );
                          edge = edge + wrap_step_x;
                        }
                        g2.translate( -rnx, 0);   
                      }  
                    }
                }
              }
          } // end for
        }
        
        long t1 = System.currentTimeMillis();
        // Timing is logged at finer level only; the antialiasing hint saved at the start is
        // restored on the next line whichever branch ran.
        log.finer("time to render theme " + t.getName() + " with " + t.size() + " styled features: " + (t1 - t0) + "ms");
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldHint );
      }

    /** 
     * renders a vector theme for UTF Grid
     * The styled objects may come in geometry and style, or already-shaped styled features.
     * To render an already-shaped styled feature, it needs to be converted to the model coordinate
     * system using the affine transformation, accessible through vc.getAffineXF. To render a geometry
     * styled feature, it simply asks the GeometryFactory to generate a shape in device coordinate system,
     * then renders it on the graphics. For all styles, their model attributes are converted to pixel
     * attributes effectively before rendering. This method uses the hierarchical heuristics to resolve
     * styles based on their priorities.
     *
     * @param img  orignal rendered image
     * @param g2     :   the graphics
     * @param t      :   the theme to be rendered
     * @param vc     :   visualization context
     * @param styOption   :   option for color arragnement
     */
    public void renderUTFGrid( BufferedImage img, Graphics2D g2, Theme t, VisContext vc, int styOption )
      {  
        // An interrupted request returns before any grid or cased-line state is touched, so the
        // UTF grid of the theme is left as it was.
        if (vc.isInterrupted())
          return;

        // The UTF grid path filters features twice: first by an exact interaction test against the
        // query rectangle, then by the same visible() MBR test used in render.
        Rectangle2D qw = vc.getExtendedQueryWindow(t.windowBuffer);
        StyledFeatureI sf = null;
        long t0 = System.currentTimeMillis();
        Theme.getNsdpHandler(vc, t.getDefinition().getName());
        // The wrap step is derived exactly as in render, so grid copies line up with the copies
        // drawn on the map image.
        if(vc.getWrapAround()) {
          if(t.getProducer() instanceof PredGeomThemeProducer || 
                 t.getProducer() instanceof DynGeomThemeProducer  ) {
            try {
              wrap_step_x = getWrapAroundXStep(vc,t);
            }
            catch (Exception e) {
              log.severe(e.getMessage());
            }  
          }  
         else {
           wrap_step_x = 0;
         }  
        } // end of if WrapAround flag is checked.

        // only styled features interacting with the query window are rendered
        JGeometry geomRect;
        String isGeo;
        double tol = 0;

        // The query window becomes an SDO optimized rectangle in the master SRID. The tolerance is
        // one thousandth of the larger side; for a 2000 by 1000 window it is max(2, 1) = 2 model
        // units.
        int elemInfo[] = {1, 1003, 3};
        double mbr[] = {qw.getMinX(), qw.getMinY(), qw.getMaxX(), qw.getMaxY()};
        geomRect = new JGeometry(2003, vc.getMasterSRID(), elemInfo, mbr);
        tol = Math.max((mbr[2] - mbr[0])/1000, (mbr[3] - mbr[1])/1000);

        // anyInteract takes the geodetic flag as the string "true" or "false", set here from the
        // SRS of the context.
        isGeo = "false";
        if (vc.getSrs().isGeodetic()) {
                isGeo = "true";
        }
        // clear casedlineshelper for the new set of rendering
        CasedLineHelper clh = vc.getCasedLines();
        // Cased lines collected by an earlier UTF grid pass on this context are cleared, so only
        // features of this theme are drawn by the cased-line step after the loop.
        if ( (clh != null) && (clh.size() > 0) )
               clh.clear ();
                
        int i=0;
        // Feature keys are index + 1 and must fit in the colour encoding, so at most
        // UTFGrid.MAX_KEY_VAL features are painted; features past the cap are left out of the grid
        // and a warning records how many there were.
        int maxFs = t.size();
        if (t.size() > UTFGrid.MAX_KEY_VAL) 
        {
          maxFs = UTFGrid.MAX_KEY_VAL;
          log.warning("maximum features is capped at: " + maxFs + " from " + t.size());
        }

        for (; i<maxFs; i++)
          {
            sf = t.getStyledFeature( i );
            // skip the ones which do not interact the bounding screen window
            if(sf != null) {
                    // A failed interaction test is logged and the feature skipped, so a single bad
                    // geometry does not abort the grid.
                    JSDOGeometry geom = sf.getGeometry();
                    try {
                      if (!geomRect.anyInteract(geom, tol, isGeo))
                        continue;
                    } catch (Exception ex) {
                      log.warning("Failed in checking if a styled feature interacts the query window.");
                      log.warning(ex.getMessage());
                      continue;
                    }
                    
                  // clickable themes are not rendered into the grid
                  if(vc.getWrapAround() || visible(sf, qw) ) {
                    // The key passed is i + 1, so colour 0 (black) stays free to mean no feature
                    // when the image is sampled later.
                    if (!t.getDecorator().isClickable())
                      renderStyledFeatureUTFGrid( g2, sf, vc, styOption, i + 1 );
                  }
            } // end of checking styled feature null or not.
          } // end for
          
           try
           {
              // Cased lines were only collected during the loop; they are painted here in their
              // key colours, after all other features, and a failure is logged without losing the
              // rest of the grid.
              if (vc.getCasedLines().size() > 0)
                vc.getCasedLines().renderCasedLinesUTFGrid(g2, vc);
           }
           catch(Exception e)
           {
             log.log(Level.WARNING, "exception while rendering cased lines.", e);
           }
           
        // iterate over styled features from image
        String strNames = null;
        String [] attrArray = null;
        // One StringBuilder is reused for every JSON object; setLength(0) clears it before each
        // feature.
        StringBuilder sb = new StringBuilder();
        // utfCount counts the features whose attributes have been added; it equals 1 only before
        // the first one, which is when the attribute names are read.
        int utfCount = 1;
        UTFGrid utfGrid = vc.getUTFGrid();
        // The resolution is the side of one grid cell in image pixels; the grid image therefore
        // has width/resolution by height/resolution cells.
        int resolution = utfGrid.getGridResolution();
        utfGrid.init();
        
        int x,y,w,h;
        int rows = img.getHeight();
        int cols = img.getWidth();
        // Integer division drops a partial cell at the right and bottom; a 256 by 256 image at
        // resolution 4 gives a 64 by 64 grid.
        int gridcols = cols/resolution;
        int gridrows = rows/resolution;
        int [] rgbs;
        // gridimg receives the key values as RGB pixels, and nGrid is the int buffer that is
        // filled per cell and copied into it at the end.
        BufferedImage gridimg = new BufferedImage(gridcols, gridrows, BufferedImage.TYPE_INT_RGB);
        int [] nGrid = new int[gridcols*gridrows];
        int xx, yy;
        // Samples are centred every resolution pixels starting at resolution/2. For 256 rows at
        // resolution 4, y takes 2, 6, …, 250, which fill grid rows 0 to 62.
        for (y=resolution/2; y<rows-resolution/2; y+=resolution)
        {
          h = resolution;
          // Near the bottom edge the sample block is shortened so it does not read past the last
          // row, but it is never less than one pixel high.
          if (y + resolution > rows - 1)
            h = Math.max(rows - 1 - y, 1);
          for (x=resolution/2; x<cols-resolution/2; x+=resolution)
          {
            w = resolution;
            // Near the right edge the sample width is reduced in the same way, keeping at least
            // one pixel.
            if (x + resolution > cols - 1)
              w = Math.max(cols - 1 - x, 1);
            // Reads a w by h block centred on (x, y) from the rendered key image; the returned
            // array is laid out row by row with scan width w.
            rgbs = img.getRGB(x-w/2, y-h/2, w, h, null, 0, w);
            // The block is reduced to a single RGB value by utfGrid.getMode, so one cell stands
            // for one key even where several features meet.
            int modePixelRGB = utfGrid.getMode(rgbs);
            // Masking drops the alpha byte, and the three channels are rebuilt into the key that
            // renderStyledFeatureUTFGrid encoded; colour (0, 1, 44) gives (0*256 + 1)*256 + 44 =
            // 300.
            int r = (modePixelRGB>>16) & 0xFF;    // Red
            int g = (modePixelRGB>> 8) & 0xFF;    // Green
            int b = (modePixelRGB    ) & 0xFF;    // Blue
            int modePixel = 0;
            modePixel = (r * 256 + g) * 256 + b;
            try {
              xx = x/resolution;
              yy = y/resolution;
              // Samples whose cell index falls outside the grid are skipped; this guards the last
              // partial cells produced by the integer division.
              if (xx >= gridcols || yy >= gridrows)
                continue;
              // The grid stores the key itself, so after setRGB a cell's low 24 bits are the key
              // colour.
              nGrid[yy*gridcols+xx] = modePixel;
            }
            catch(Exception ex)
            {
            }
            // A non-zero key refers to feature key - 1 in the theme; 0 is background.
            if (modePixel != 0)
            {
              sf = t.getStyledFeature( modePixel-1 );
              if (sf == null)
                 log.warning("Failed to get a styled feature[" + (modePixel-1) + "]");
              else {
                // Attribute names are taken once, from the first feature found, and the same name
                // list is used for every later feature.
                if (utfCount == 1)
                {
                  strNames = foiUtil.getJSONAttrNamesString(Util.getFeatureAttributes(sf, false));
                  if (strNames == null || strNames.trim().length() == 0)
                  {
                    log.warning("Failed to get attribute names from styled features.");
                    break;
                  }

                  // split to array list
                  attrArray = Util.convertJSONArrayToStringArray(strNames);
                  if (attrArray == null || attrArray.length == 0)
                  {
                    log.warning("Failed to get the attribute names from: " + strNames);
                    break;
                  }
                }
  
                // Each feature's attribute values are read as a JSON array and must have exactly
                // as many entries as the name list, otherwise the loop stops with a warning.
                String strVal = foiUtil.getJSONAttrString(Util.getFeatureAttributes(sf, false));
                String [] valArray = Util.convertJSONArrayToStringArray(strVal);
                if (attrArray == null || valArray == null || attrArray.length != valArray.length)
                {
                  log.warning("The length of the attribute names does not match the values'.");
                  break;
                }
  
                // Builds one flat JSON object with every value quoted as a string; names
                // ["ID","NAME"] with values ["7","Elm"] give {"ID":"7","NAME":"Elm"}.
                sb.setLength(0);
                sb.append("{\"" + attrArray[0] +"\":\"" + valArray[0] + "\"");
                for (i=1; i<attrArray.length; i++)
                   sb.append(",\"" +  attrArray[i] +"\":\"" + valArray[i] + "\"");
                sb.append("}");
              
                // This runs once for every cell whose sampled key is non-zero, so a feature
                // covering several cells is passed to appendKVP several times under the same key.
                utfGrid.appendKVP(modePixel, sb.toString());
                
                // With wraparound on, the feature is painted again into the graphics at shifted
                // positions, using the same left and right stepping as render.
                if(vc.getWrapAround() == true && wrap_step_x > 0) { // it is on
                  int minx = 0;
                  int maxx = 0; 
  
                  if(sf.getGeomType() == JGeometry.GTYPE_POINT) {
                    minx = (int)(sf.getCenterX() + 0.5);
                    maxx = minx;
                  }
                  else
                  {
                    minx = (int)(sf.getShape().getBounds().getMinX() + 0.5);
                    maxx = (int)(sf.getShape().getBounds().getMaxX() + 0.5);
                  }  
  
                  int edge = maxx - wrap_step_x;
                  int rnx = 0;
                  while(edge > 0 && wrap_step_x > 0) {
                    g2.translate(-wrap_step_x, 0);
                    rnx = rnx + wrap_step_x;
                    renderStyledFeatureUTFGrid( g2,sf, vc, styOption, utfCount);
                    edge = edge - wrap_step_x;
                  }
                  // done with left overlap()
                  g2.translate( rnx, 0 );
  
                  edge = minx + wrap_step_x;
                  rnx = 0;
                  while(edge < vc.getDeviceWindow().getMaxX() && wrap_step_x > 0) {
                    g2.translate(wrap_step_x, 0);
                    rnx = rnx + wrap_step_x;
                    renderStyledFeatureUTFGrid( g2,sf, vc, styOption, utfCount );
                    edge = edge + wrap_step_x;
                  }
                  g2.translate( -rnx, 0);   
                }  
                
              ++utfCount;
              }
            }
          }
        }
        // Copies the key buffer into the grid image with scan width gridcols, then stores the
        // image under the theme name; nGrid is released afterwards.
        gridimg.setRGB(0, 0, gridcols, gridrows, nGrid,0,gridcols);
        utfGrid.setGrid(t.getName(), gridimg);
        nGrid = null;
        long t1 = System.currentTimeMillis();
        log.finer("time spent rendering UTFGrid for theme " + t.getName() + " with " + t.size() + " styled features: " + (t1 - t0) + "ms");
      }
    
   /**
     * Labels a vector theme.  This method paints a vector theme with label decoration.  The styled objects may come in geometry
     * and style, or already-shaped styled features. The labeling framework is somewhat involved, Here is a description.  To draw
     * a text style label on a geometry, it first converts the geometry to a model shape through the affine transform from the Visualization
     * context, then the ShapeUtil will find labeling anchor points and renders the label text style on these anchor points by passing
     * a collision detector (vc.CRArray), through this mechanism, labels can be prevented from colliding with markers or other labels.
     * Drawing a marker label style on a geometry follows a simpler strategy: find an anchor point, then draw the marker by passing this
     * point. For all geometry styled feature, this method converts the model geometry to a device shape using the affine transform from the
     * visualization context VisContext.  This method uses the hierarchical heuristics to resolve styles based on their priorities.
     *
     * @param g2     :   the graphics (which has not AntiAliasing set)
     * @param t      :   the theme to be labeled
     * @param vc     :   visualization context
     *
     */
    public void label( Graphics2D g2, Theme t, VisContext vc )
      {
        if( vc.isInterrupted() )
          return;
       
        if( t.getDecorator().isClickable() )
          return;

        if( !t.getDecorator().isRenderLabels() )
          return;
   
        if (isHeatMapTheme(t, vc))
          return;

        vc.setThemeWindowBuffer(t.windowBuffer);

        Object oldHint = g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
        boolean taa = vc.getTextAntialiasing();
   
        if( taa )
          g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        else
          g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );

        float coords[] = new float[6];
        boolean loo = t.getDecorator().noRepetitiveLabel, looDecor = loo;
        boolean laon = t.getDecorator().labelAlwaysOn, laonDecor=laon;
        boolean updwl = t.getDecorator().upsideDownLabels, updwlDecor = updwl;
        Hashtable segmentLabelHelper = null;
        Object flag = null;
        if( loo )
          {
            segmentLabelHelper = new Hashtable();
            flag = new Integer( 1 );
          }
   
        Rectangle2D qw = vc.getExtendedQueryWindow(t.windowBuffer);
        StyledFeatureI sf = null;

        long t0 = System.currentTimeMillis();
        try
          {
            for (int i = 0; i < t.size(); i++)
              {
                if( (sf = t.getStyledFeature( i ) ) == null )
                  continue;
                
                if (sf.getAnnotationTextLabel() != null) // multiline label
                  {
                    if (visible(sf, qw) )
                      labelStyledFeatureWithAnnotationText( g2, sf, sf.getAnnotationTextLabel(),
                                                            t.getDecorator().getNoRepetitiveLabel(),
                                                            t.getDecorator().isLabelAlwaysOn(), vc );

                  }
                else // traditional single line label
                  {
                    String label = sf.getLabel();
                    if( label == null || label.length() == 0 )
                      continue;

                    loo = looDecor;
                    if( loo && segmentLabelHelper.get( label ) != null )
                      continue;

                    if( !visible( sf, qw ) )
                      continue;

                    // reset label depending on rendering rules
                    for( int k = 0; k < 6; k++ )
                      coords[k] = 0f;

                    boolean isWithinScaleRange = true;
                    laon = laonDecor; updwl = updwlDecor;
                    try
                      {
                        RenderingRule[] rrules = sf.getRenderingRules();
                        double currentRatioScale = vc.getCurrentRatioScale();

                        if( rrules != null && rrules.length > 0 )
                          {
                            int countScaleSkipped = 0;
                            for( int k = 0; k < rrules.length; k++ )
                              {
                                RenderingRule rule = rrules[k];
                                if ( !rule.isWithinScaleLimits(currentRatioScale) )
			                          {
				                          countScaleSkipped++;
			                            continue;
			                          }

                                String labelalwayson=rule.getLabelProperty(RenderingRule.LABEL_ALWAYS_ON_PROPERTY);
                                if (labelalwayson != null) {
                                  if (labelalwayson.equalsIgnoreCase("true")) {
                                    laon=true;
                                  }
                                  else
                                   if (labelalwayson.equalsIgnoreCase("false")) {
                                     laon=false;
                                   }
                                }

                                String noreplabels=rule.getLabelProperty(RenderingRule.NO_REPETITIVE_LABEL_PROPERTY);
                                if (noreplabels != null) {
                                  if (noreplabels.equalsIgnoreCase("true")) {
                                    loo=true;
                                  }
                                  else
                                   if (noreplabels.equalsIgnoreCase("false")) {
                                     loo=false;
                                   }
                                }

                                String upsidedwnlabels=rule.getLabelProperty(RenderingRule.UPSIDE_DOWN_LABELS_PROPERTY);
                                if (upsidedwnlabels != null) {
                                  if (upsidedwnlabels.equalsIgnoreCase("true")) {
                                    updwl=true;
                                  }
                                  else
                                   if (upsidedwnlabels.equalsIgnoreCase("false")) {
                                     updwl=false;
                                   }
                                }        
                              } // end for

                              if ( countScaleSkipped == rrules.length ) // no rules matched with scale range
                                {
                                  isWithinScaleRange = false;
                                }
                          }

                        if( isWithinScaleRange )
                          {
                            // if multiple occurrence of all the same label text in the view, only label the first one:
                            if( loo && loo != looDecor )
                              {
                                if( segmentLabelHelper == null )
                                  {
                                    segmentLabelHelper = new Hashtable();
                                    flag = new Integer( 1 );
                                  }

                                if( segmentLabelHelper.get( label ) != null )
                                  continue;
                              }

                            boolean labeld = labelStyledFeature( g2, sf, coords, laon, loo, updwl, vc );
                            if( labeld && loo )
                              {
                                if( segmentLabelHelper == null )
                                  {
                                    segmentLabelHelper = new Hashtable();
                                    flag = new Integer( 1 );
                                  }
                                segmentLabelHelper.put( label, flag );
                              }
                          }
                      }
                    catch( StyleNotApplicableException se )
                      {
                        log.warning( se.getMessage() );
                      }
                  } // end traditional label - else
            } // end for - for each styled feature
            vc.getCRArray().addAll(vc.getRenderedMarkerCRArray());
            vc.getRenderedMarkerCRArray().freeAll();
          }
        finally
          {
            if( segmentLabelHelper != null )
              {
                segmentLabelHelper.clear();
                segmentLabelHelper = null;
              }
          }
        long t1 = System.currentTimeMillis();
        log.finer("time to label theme " + t.getName() + " with " + t.size() + " styled features: " + (t1 - t0) + "ms");
       g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldHint );
  }

    // test if a styled feature is visible based on its enclosing MBR against the screen query
    /**
     * @param sf the styled feature
     * @param qr the query rectangle
     *
     * @return true if the mbr of the styled feature intersects the query rectangle
     */
    public static boolean visible( StyledFeatureI sf, Rectangle2D qr )
      {
        JSDOGeometry geom = sf.getGeometry();
        if (geom == null)
          return true;

        if( qr == null )
          return true;

        double mbr[] = geom.getMBR();

        if( mbr == null )
          return true;

        double w = 0.0, h = 0.0;

        if (mbr.length==4)
         {
          w = mbr[2] - mbr[0];
          h = mbr[3] - mbr[1];
         }
        else {
              w = mbr[3] - mbr[0]; // 3D mbr: max x is at index 3
              h = mbr[4] - mbr[1]; // and max y at index 4
             }

        if( w == 0 && h == 0 )
          return qr.contains( mbr[0], mbr[1] );
        if( w != 0 && h != 0 )
          return qr.intersects( mbr[0], mbr[1], w, h );
        if (mbr.length==4)
          return qr.intersectsLine( mbr[0], mbr[1], mbr[2], mbr[3] );
        else
          return qr.intersectsLine( mbr[0], mbr[1], mbr[3], mbr[4] );
      }

    private static StyleCache getSytleCache(String dataSource, VisContext vc) {
      if (vc.getTemporaryStyleCache() != null)
        return vc.getTemporaryStyleCache();
      else
        return DSManager.getStyleCache(dataSource);
    }
    /**  
     * render one styled feature.
     * This method renders one styled feature. The styled features comes in two forms, one form includes geometry and style,
     * and the other form is a just-shaped object ready to be rendered to graphics device.  
     * This method will resolve style before rendered to graphics device if the style is not resolved.
     * 
     * @param g2 the graphics context
     * @param sf the styled feature to be rendered.
     * @param vc visualization context to be used for rendering
     * 
     */
    public static Point2D renderStyledFeature( Graphics2D g2, StyledFeatureI sf, VisContext vc )
      {
        // Returns a label point only for chart-styled polygons in FOI requests; every other path
        // returns null.
        Point2D labelPoint = null;
        
        // The device shape is built from the geometry through the affine transform on first use;
        // this happens even when g2 is null, which is how clickable themes get shapes without
        // being drawn.
        if (!sf.hasRenderableShape() )
          sf.buildShapeFromGeometry(vc.getAffineXF());

        if( g2 == null )
          return null;
        Shape shp = null; Point2D pt = null;
        Style sty = null;

        int    gType = sf.getGeomType();

        // Points take a separate path that handles markers, charts and collision rectangles
        // themselves, and never produce a label point.
        if( gType == JGeometry.GTYPE_POINT )
          {
            renderStyledPoint( g2, sf, vc );
            return null;
          }

        shp = sf.getShape();
        if (shp == null)
          return null;

        // Style resolution order: the style already attached to the feature, then the style looked
        // up by the feature's style name, then the default style for the geometry type.
        sty = sf.getFeatureStyle();

        if( sty == null )
          sty = MapMaker.getStyleWithName( sf.getFeatureStyleName(), sf.getDataSource(), vc );

        if( sty == null )
          sty = StyleFactory.getDefaultStyle( gType );

        // Referenced styles are resolved against the context's temporary cache if present, else
        // the data source cache; if resolution fails only a warning is logged and drawing still
        // goes ahead with the style as it is.
        boolean res = sty.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );
        if( !res )
          log.warning( "cannot resolve referenced styles for style " + sty.getModel().getName() );
        
        // For PDF output, fonts used by marker or text styles are registered with the PDF
        // generator before the first draw that needs them.
        if ( vc.isPDFformatRequest() )
          checkRegisterTTFforPDF( sf.getFeatureStyleName(), sty, sf.getDataSource(), g2 ) ;
        
        if( gType == JGeometry.GTYPE_COLLECTION )
          {
            renderStyledCollection( g2, sty, sf, vc );
          }
        else if( gType == JGeometry.GTYPE_MULTIPOINT )
          {
            // Multipoints are split into one point feature per vertex so each vertex gets its own
            // marker and collision rectangle.
            renderStyledMultiPoint( g2, sty, sf, vc );

          }
        else
          {
            // The clip rectangle is the device window grown by BUFFER_VECTOR_THEME on every side;
            // with a 0,0,800,600 window and buffer B it is (-B, -B, 800 + 2B, 600 + 2B).
            Rectangle2D clip = new Rectangle2D.Double();
            clip.setFrame( vc.getDeviceWindow().getMinX() - VisContext.BUFFER_VECTOR_THEME, vc.getDeviceWindow().getMinY() - VisContext.BUFFER_VECTOR_THEME, vc.getDeviceWindow().getWidth() + VisContext.BUFFER_VECTOR_THEME * 2, vc.getDeviceWindow().getHeight() + VisContext.BUFFER_VECTOR_THEME * 2 );

            if( ( gType == JGeometry.GTYPE_CURVE ) || ( gType == JGeometry.GTYPE_MULTICURVE ) )
              {
                // Only lines are clipped; a line entirely outside the buffered window clips to
                // null and nothing is drawn. Polygons keep their full shape.
                shp = ShapeUtil.clipLineString( clip, shp );

                if( shp == null )
                  return null;

                // Outside tile requests the clipped line replaces the feature's shape, so later
                // labelling works on the shorter visible part.
                if(!vc.isTileRequest()) // if this is a tile request, don't store the shape
                  sf.setShape( shp );

                // if geomType is MULTICURVE...
                // shp is a GeneralPath of line strings (multiple line strings)
              }

            try
              {
                // Lines with a cased-line style and no rendering rules are only handed to the
                // cased-line helper here; the helper draws them later so casings and centre lines
                // layer correctly across features.
                if( ( ( gType == JGeometry.GTYPE_CURVE ) || ( gType == JGeometry.GTYPE_MULTICURVE ) ) && sty instanceof StyleLine && ( (StyleLine) sty ).supportCasedLine() && ( sf.getRenderingRules() == null ) ) // cased lines with rendering rules are not supported natively
                  {
                    CasedLineHelper ch = vc.getCasedLines();
                    ch.addStyledFeature(sf, shp, sty);
                  }
                else
                  {
                    // Model-unit sizes of the style are converted to pixels for the current scale;
                    // the modifiers returned are passed to every apply call instead of changing
                    // the style itself.
                    StyleModifiers stymods = sty.convertToPixelSize(vc);
                    RenderingRule[] rrules = sf.getRenderingRules();
                    
                    // For chart styles on polygons in tile or FOI requests, a point that fits the
                    // chart inside both polygon and tile is found before drawing.
                    if ((vc.isTileRequest() || vc.isFOIRequest()) && (gType == JGeometry.GTYPE_POLYGON || gType == JGeometry.GTYPE_MULTIPOLYGON)
                        && (sty instanceof PieChartStyle || sty instanceof BarChartStyle || sty instanceof VariablePieChartStyle)) {
                      labelPoint = getChartPointForPolygon(sty, vc, sf, shp);
                    }
                    
                    if( rrules == null )
                      {
                        // Bucket styles other than colour schemes and variable styles go through
                        // applyDeferringCasedLines, which receives the context and feature as
                        // well; every other style uses plain apply.
                        if( isNativeBucketStyle( sty ) )
                          ( (BucketStyle) sty ).applyDeferringCasedLines( g2, shp, sf.getGeomType(), null, null, vc.getCRArray(), sf.getRenderableAttributes(), stymods, vc, sf );
                        else
                          sty.apply( vc, g2, shp, sf.getGeomType(), null, null, vc.getCRArray(), sf.getRenderableAttributes(), stymods );
                      }
                    else
                      applyFeatureRR( sf, rrules, shp, sty, vc, g2, null, stymods );
                  }
              }
            catch( StyleNotApplicableException ex )
              {
                log.warning( ex.getMessage() );
              }
 
          }
        
        // The chart point is converted back to model coordinates only for FOI requests; for other
        // requests it is dropped and null returned. If the transform cannot be inverted, the
        // device point is returned unchanged.
        if (vc.isFOIRequest() && labelPoint != null) {
            try {
                labelPoint = vc.getAffineXF().inverseTransform(labelPoint, null);
            } catch (Exception e) {
            }
        } else {
            labelPoint = null;
        }

        return labelPoint;
      }

    /**  
     * render one styled feature for UTF Grid.
     * This method renders one styled feature. The styled features comes in two forms, one form includes geometry and style,
     * and the other form is a just-shaped object ready to be rendered to graphics device.  
     * This method will resolve style before rendered to graphics device if the style is not resolved.
     * 
     * @param g2 the graphics context
     * @param sf the styled feature to be rendered.
     * @param vc visualization context to be used for rendering
     * 
     */
    public static boolean renderStyledFeatureUTFGrid( Graphics2D g2, StyledFeatureI sf, VisContext vc, int styOption, int key )
      {
        // Keys above UTFGrid.MAX_KEY_VAL cannot be encoded, so such features are skipped and false
        // is returned.
        if (key > UTFGrid.MAX_KEY_VAL)
        {
          log.finest(new StringBuilder("Key value [").append(key).append("] surpassed the limit [").append(UTFGrid.MAX_KEY_VAL).append("]").toString());
          return false;
        }
        // The key is spread over the red, green and blue bytes; key 300 becomes (0, 1, 44).
        // renderUTFGrid reverses this when it samples the image.
        int r = ( key >> 16 ) & 0xFF;    // Red
        int g = ( key >>  8 ) & 0xFF;    // Green
        int b = ( key       ) & 0xFF;
        Color color = new Color(r,g,b);
        Point2D labelPoint = null;
        // As in renderStyledFeature, the device shape is built before the null-graphics check.
        if (!sf.hasRenderableShape() )
          sf.buildShapeFromGeometry(vc.getAffineXF());

        if( g2 == null )
          return false;
        Shape shp = null;
        Style sty = null;

        int    gType = sf.getGeomType();

        if( gType == JGeometry.GTYPE_POINT )
          {
            // Point features always report true here, even when their style lets nothing be drawn.
            renderStyledPointUTFGrid( g2, sf, vc, false, color );
            return true;
          }

        shp = sf.getShape();
        if (shp == null)
          return false;

        sty = sf.getFeatureStyle();

        if( sty == null )
          sty = MapMaker.getStyleWithName( sf.getFeatureStyleName(), sf.getDataSource(), vc );

        if( sty == null )
          sty = StyleFactory.getDefaultStyle( gType );

        boolean res = sty.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );
        if( !res )
          log.warning( "cannot resolve referenced styles for style " + sty.getModel().getName() );

        // Collections and multipoints are painted in the key colour by their own UTF grid helpers.
        if( gType == JGeometry.GTYPE_COLLECTION )
          {
            renderStyledCollectionUTFGrid( g2, sty, sf, vc, color );
          }
        else if( gType == JGeometry.GTYPE_MULTIPOINT )
          {
            renderStyledMultiPointUTFGrid( g2, sty, sf, vc, color );
          }
        else
          {
            Rectangle2D clip = new Rectangle2D.Double();
            clip.setFrame( vc.getDeviceWindow().getMinX() - VisContext.BUFFER_VECTOR_THEME, vc.getDeviceWindow().getMinY() - VisContext.BUFFER_VECTOR_THEME, vc.getDeviceWindow().getWidth() + VisContext.BUFFER_VECTOR_THEME * 2, vc.getDeviceWindow().getHeight() + VisContext.BUFFER_VECTOR_THEME * 2 );

            if( ( gType == JGeometry.GTYPE_CURVE ) || ( gType == JGeometry.GTYPE_MULTICURVE ) )
              {
                shp = ShapeUtil.clipLineString( clip, shp );

                if( shp == null )
                  return false;

                // Client tile requests, like tile requests, keep the unclipped shape on the
                // feature.
                if(!vc.isTileRequest() && !vc.isClientTileRequest()) // if this is a tile request, don't store the shape
                  sf.setShape( shp );

                // if geomType is MULTICURVE...
                // shp is a GeneralPath of line strings (multiple line strings)
              }

            try
              {
                // Cased lines are deferred to the helper together with their key colour, and drawn
                // in renderUTFGrid after the feature loop.
                if( ( ( gType == JGeometry.GTYPE_CURVE ) || ( gType == JGeometry.GTYPE_MULTICURVE ) ) && sty instanceof StyleLine && ( (StyleLine) sty ).supportCasedLine() && ( sf.getRenderingRules() == null ) ) // cased lines with rendering rules are not supported natively
                  {
                    CasedLineHelper ch = vc.getCasedLines();
                    ch.addStyledFeatureUTFGrid(sf, shp, sty, color);
                  }
                else
                  {
                    StyleModifiers stymods = sty.convertToPixelSize(vc);
                    RenderingRule[] rrules = sf.getRenderingRules();
                    
                    // The chart point is computed as in renderStyledFeature, including for client
                    // tile requests, but the result is not returned from this method.
                    if ((vc.isTileRequest() || vc.isClientTileRequest() || vc.isFOIRequest()) && (gType == JGeometry.GTYPE_POLYGON || gType == JGeometry.GTYPE_MULTIPOLYGON)
                        && (sty instanceof PieChartStyle || sty instanceof BarChartStyle || sty instanceof VariablePieChartStyle)) {
                      labelPoint = getChartPointForPolygon(sty, vc, sf, shp);
                    }
                    
                    // Both branches paint the shape with a StyleColor whose fill and stroke are
                    // the key colour, so the grid shows the feature's footprint whatever its real
                    // style; the pixel modifiers of the real style are still passed along.
                    if( rrules == null )
                      {
                        if( isNativeBucketStyle( sty ) )
                        {
                          StyleColor style = new StyleColor(color, color);
                          style.applyUTFGrid( vc,g2, shp, sf.getGeomType(), null, null, vc.getCRArray(), sf.getRenderableAttributes(), stymods, color );
                        }
                        else
                        {
                          StyleColor style = new StyleColor(color, color);
                          style.applyUTFGrid( vc,g2, shp, sf.getGeomType(), null, null, vc.getCRArray(), sf.getRenderableAttributes(), stymods, color );
                        }
                      }
                    else
                      applyFeatureRRUTFGrid( sf, rrules, shp, sty, vc, g2, null, stymods, color);
                  }
              }
            catch( StyleNotApplicableException ex )
              {
                // A style that cannot be applied makes this method report false after logging.
                log.warning( ex.getMessage() );
                return false;
              }
          }
      
         return true;   
      }
   

    /**
     * Draws a geometry collection in two phases: the line and polygon members through the
     * feature's device shape, then each point member as its own point feature with the same style.
     * Timing for both phases is logged at finer level.
     */
    private static void renderStyledCollection( Graphics2D g2, Style sty, StyledFeatureI sf, VisContext vc )
      {
        long t0 = System.currentTimeMillis();
        RenderingRule[] rrules = sf.getRenderingRules();


        try
          {
            // A collection style draws the rings as polygons and the lines as curves separately,
            // so the style can pick its member style by shape; rendering rules are not applied on
            // this path.
            if( sty instanceof CollectionStyle )
              {
                if( rrules!=null )
                 {
                  log.warning ("Rendering rules are currently ignored for lines and polygons with collection style");
                 }

                StyleModifiers stymods = sty.convertToPixelSize( vc );

                GeneralPath gpLines = new GeneralPath();
                GeneralPath gpRings = new GeneralPath();

                // extractLinesAndRings splits the single device shape into open line paths and
                // closed ring paths, which are drawn with polygon and curve geometry types
                // respectively.
                ShapeUtil.extractLinesAndRings( sf.getShape(), gpLines, gpRings );
                if( gpRings != null )
                  sty.apply( vc, g2, gpRings, JGeometry.GTYPE_POLYGON, null, null, null, sf.getRenderableAttributes(), stymods );
                if( gpLines != null )
                  sty.apply( vc, g2, gpLines, JGeometry.GTYPE_CURVE, null, null, null, sf.getRenderableAttributes(), stymods );
              }
            else
              {
                // Any other style draws the whole shape at once, honouring rendering rules if the
                // feature has them.
                StyleModifiers stymods = sty.convertToPixelSize( vc );
                if( rrules==null )
                  sty.apply( vc, g2, sf.getShape(),sf.getGeomType(), null, null, null, sf.getRenderableAttributes(), stymods );
                else
                   applyFeatureRR( sf, rrules, sf.getShape(), sty, vc, g2, null, stymods );
              }
          }
        catch( StyleNotApplicableException ex )
          {
            log.warning( ex.getMessage() );
          }

        long t1 = System.currentTimeMillis();

        // render the point members of the collection
        Point2D[] pts = Util.getJavaPointsForGeometryCollection( sf.getGeometry() );

        // Point members come from the model geometry, so each temporary feature carries a model
        // point and renderStyledPoint builds its device position through the affine transform.
        if( pts != null )
          {
            for( int i = 0; i < pts.length; i++ )
              {
                // The temporary feature copies the orientation, attributes, style and rules of the
                // collection, so its point markers look like those of a plain point feature with
                // the same settings.
                StyledFeature sf2 = new StyledFeature();
                JSDOGeometry ptgeom = new JSDOGeometry( pts[i].getX(), pts[i].getY(), 0 );

                sf2.setGeometry( ptgeom );
                sf2.setMarkerStyleOrientation( sf.getMarkerStyleOrientation() );
                sf2.setRenderableAttributes( sf.getRenderableAttributes() );
                sf2.setGeomType( JGeometry.GTYPE_POINT );
                sf2.setFeatureStyle( sty );
                sf2.setRenderingRules(sf.getRenderingRules());
                renderStyledPoint( g2, sf2, vc );
              }
          }

        long t2 = System.currentTimeMillis();

        log.finer( "non-point styled collection time: " + ( t1 - t0 ) );
        log.finer( "    point styled collection time: " + ( t2 - t1 ) );

      }

    /**
     * UTF grid form of renderStyledCollection: line and polygon members are painted with a
     * key-coloured StyleColor instead of the real style, and point members are extracted and drawn
     * in the same way.
     */
    private static void renderStyledCollectionUTFGrid( Graphics2D g2, Style sty, StyledFeatureI sf, VisContext vc, Color color)
      {
        long t0 = System.currentTimeMillis();
        RenderingRule[] rrules = sf.getRenderingRules();


        try
          {
            if( sty instanceof CollectionStyle )
              {
                if( rrules!=null )
                 {
                  log.warning ("Rendering rules are currently ignored for lines and polygons with collection style");
                }

                StyleModifiers stymods = sty.convertToPixelSize( vc );

                GeneralPath gpLines = new GeneralPath();
                GeneralPath gpRings = new GeneralPath();

                ShapeUtil.extractLinesAndRings( sf.getShape(), gpLines, gpRings );
                // Rings and lines each get a fresh StyleColor in the key colour; only the geometry
                // type passed differs.
                if( gpRings != null )
                  new StyleColor( color, color ).applyUTFGrid( vc, g2, gpRings, JGeometry.GTYPE_POLYGON, null, null, null, sf.getRenderableAttributes(), stymods, color );
                if( gpLines != null )
                  new StyleColor( color, color ).applyUTFGrid( vc, g2, gpLines, JGeometry.GTYPE_CURVE, null, null, null, sf.getRenderableAttributes(), stymods, color );
              }
            else
              {
                StyleModifiers stymods = sty.convertToPixelSize( vc );
                if( rrules==null )
                  new StyleColor( color, color ).applyUTFGrid( vc, g2, sf.getShape(),sf.getGeomType(), null, null, null, sf.getRenderableAttributes(), stymods, color );
                else
                   applyFeatureRRUTFGrid( sf, rrules, sf.getShape(), sty, vc, g2, null, stymods, color );
              }
          }
        catch( StyleNotApplicableException ex )
          {
            log.warning( ex.getMessage() );
          }

        long t1 = System.currentTimeMillis();

        // render the point members of the collection
        Point2D[] pts = Util.getJavaPointsForGeometryCollection( sf.getGeometry() );

        if( pts != null )
          {
            for( int i = 0; i < pts.length; i++ )
              {
                StyledFeature sf2 = new StyledFeature();
                JSDOGeometry ptgeom = new JSDOGeometry( pts[i].getX(), pts[i].getY(), 0 );

                sf2.setGeometry( ptgeom );
                sf2.setMarkerStyleOrientation( sf.getMarkerStyleOrientation() );
                sf2.setRenderableAttributes( sf.getRenderableAttributes() );
                sf2.setGeomType( JGeometry.GTYPE_POINT );
                sf2.setFeatureStyle( sty );
                sf2.setRenderingRules(sf.getRenderingRules());
                renderStyledPoint( g2, sf2, vc );
              }
          }

        long t2 = System.currentTimeMillis();

        log.finer( "non-point styled collection time: " + ( t1 - t0 ) );
        log.finer( "    point styled collection time: " + ( t2 - t1 ) );

      }

    /**
     * Walks the device shape of the multipoint and turns each move-to or line-to vertex into a
     * temporary point feature drawn by renderStyledPoint. The marker rectangle of each vertex is
     * then stored on the original feature.
     */
    private static void renderStyledMultiPoint( Graphics2D g2, Style sty, StyledFeatureI sf, VisContext vc )
      {
        int[]    elemInfo = sf.getGeometry().getElemInfo();
        double[] oordsArray = sf.getGeometry().getOrdinatesArray();
        float[]  segCoords = new float[6];
        PathIterator pi = sf.getShape().getPathIterator( null );
        // index counts every path segment visited; it is used both to find orientation entries in
        // the element info and as the length of the MBR array.
        int index = 0;

        Vector<Rectangle2D> shpMbrs = new Vector<Rectangle2D>();
        Vector<Boolean> shpMbrIsNull = new Vector<Boolean>();

        while( pi.isDone() == false )
          {
            int t = pi.currentSegment( segCoords );

            if( ( t == PathIterator.SEG_MOVETO ) || ( t == PathIterator.SEG_LINETO ) )
              {
                StyledFeature sf2 = new StyledFeature();

                // The point is already in device coordinates, taken from the transformed shape, so
                // it is set directly rather than through a geometry.
                sf2.setPoint( new Point2D.Double( segCoords[0], segCoords[1] ) );
                sf2.setGeomType( JGeometry.GTYPE_POINT );
                sf2.setFeatureStyle( sty );
                sf2.setFeatureStyleName(sf.getFeatureStyleName());
                sf2.setMarkerStyleOrientation( sf.getMarkerStyleOrientation() );
                sf2.setRenderableAttributes( sf.getRenderableAttributes() );
                sf2.setRenderingRules(sf.getRenderingRules());

                // In an oriented multipoint each point is followed by an orientation entry, so
                // point i's orientation triplet starts at elemInfo[i*6 + 3]; its 1-based offset
                // minus one indexes the ordinate array. For i = 1 that is elemInfo[9] - 1.
                if( sf.getGeometry().isOrientedMultiPoint() )
                  {
                    int orientStart = elemInfo[index * 6 + 3] - 1;
                    double ox = oordsArray[orientStart];
                    double oy = oordsArray[orientStart + 1];

                    // The angle is taken from the orientation vector with y negated; a vector (1,
                    // 1) gives atan2(-1, 1) = -π/4.
                    sf2.setMarkerStyleOrientation( Math.atan2( -oy, ox ) );
                  }

                renderStyledPoint( g2, sf2, vc );
                
                // Each vertex records whether it produced a marker rectangle, so that the
                // rectangles can be put back at the right positions below.
                if (sf2.shpMBR != null)
                {
                    shpMbrs.add(sf2.shpMBR);
                    shpMbrIsNull.add(new Boolean(false));
                }
                else
                    shpMbrIsNull.add(new Boolean(true));
              }
            pi.next();
            index++;
          }
        
        // Rectangles go to the position of the vertex they belong to, and vertices without one
        // stay null; three vertices where the second had no rectangle give [r0, null, r2].
        if (shpMbrIsNull.size() > 0)
        {
            Rectangle2D [] mbrs = new Rectangle2D[index];
            int added = 0;
            for (int i=0; i<shpMbrIsNull.size(); i++)
                if (!shpMbrIsNull.get(i).booleanValue())
                    mbrs[i] = shpMbrs.get(added++);
            sf.setMultiPointShapeMBRs(mbrs);
        }
          
          
      }

    /**
     * UTF grid form of renderStyledMultiPoint: each vertex becomes a temporary point feature
     * painted in the key colour, with orientation taken the same way.
     */
    private static void renderStyledMultiPointUTFGrid( Graphics2D g2, Style sty, StyledFeatureI sf, VisContext vc, Color color )
      {
        int[]    elemInfo = sf.getGeometry().getElemInfo();
        double[] oordsArray = sf.getGeometry().getOrdinatesArray();
        float[]  segCoords = new float[6];
        PathIterator pi = sf.getShape().getPathIterator( null );
        int index = 0;

        Vector<Rectangle2D> shpMbrs = new Vector<Rectangle2D>();
        Vector<Boolean> shpMbrIsNull = new Vector<Boolean>();

        while( pi.isDone() == false )
          {
            int t = pi.currentSegment( segCoords );

            if( ( t == PathIterator.SEG_MOVETO ) || ( t == PathIterator.SEG_LINETO ) )
              {
                StyledFeature sf2 = new StyledFeature();

                sf2.setPoint( new Point2D.Double( segCoords[0], segCoords[1] ) );
                sf2.setGeomType( JGeometry.GTYPE_POINT );
                sf2.setFeatureStyle( sty );
                sf2.setFeatureStyleName(sf.getFeatureStyleName());
                sf2.setMarkerStyleOrientation( sf.getMarkerStyleOrientation() );
                sf2.setRenderableAttributes( sf.getRenderableAttributes() );
                sf2.setRenderingRules(sf.getRenderingRules());

                if( sf.getGeometry().isOrientedMultiPoint() )
                  {
                    int orientStart = elemInfo[index * 6 + 3] - 1;
                    double ox = oordsArray[orientStart];
                    double oy = oordsArray[orientStart + 1];

                    sf2.setMarkerStyleOrientation( Math.atan2( -oy, ox ) );
                  }

                renderStyledPointUTFGrid( g2, sf2, vc, false, color );
                if (sf2.shpMBR != null) {
                    shpMbrs.add(sf2.shpMBR);
                    shpMbrIsNull.add(new Boolean(false));
                }
                else
                    shpMbrIsNull.add(new Boolean(true));
              }
            pi.next();
            index++;
          }
          
          
      }
        
    /**  
     * get the mass or anchor point for a point feature.
     * This method gets the anchor point for the point styled feature. 
     * This method will resolve style before rendered to graphics device if the style is not resolved.
     * 
     * @param sf the styled feature to be returned point of. It must be a point styled feature.
     * @param vc visualization context to be used for rendering
     */
    
    public static Point2D getPointOfPointFeature( StyledFeatureI sf, VisContext vc)
    {
        // Returns the device point of a point feature, building the shape first if needed.
        if (!sf.hasRenderableShape() )
          sf.buildShapeFromGeometry(vc.getAffineXF());

        Point2D pt = sf.getPoint();

        // When no point is stored, the centre of the shape bounds is used and stored on the
        // feature, so later calls and the labelling code reuse the same anchor.
        if( pt == null ) // fall back to the center of the shape bounds
          {
            Shape shp = sf.getShape();

            if( shp != null )
              {
                Rectangle2D r2 = shp.getBounds2D();

                pt = new Point2D.Double( r2.getCenterX(), r2.getCenterY() );
                sf.setPoint( pt );
              }
            else
              {
                // With neither point nor shape there is nothing to place, so a warning is logged
                // and null returned; callers then draw nothing.
                log.warning( RSBundle.getMsg( "MAPVIEWER-01007" ) );
                return null;
              }
          }
        
        return pt;
    }
    
    /**  
     * render a styled feature as a point feature.
     * This method renders one styled feature. The styled features comes in two forms, one form includes geometry and style,
     * and the other form is a just-shaped object ready to be rendered to graphics device.  
     * This method will resolve style before rendered to graphics device if the style is not resolved.
     * 
     * @param g2 the graphics context
     * @param sf the styled feature to be rendered. It must be a point styled feature.
     * @param vc visualization context to be used for rendering
     */

    private static void renderStyledPoint( Graphics2D g2, StyledFeatureI sf, VisContext vc )
      {
        // Points drawn through this overload never render their label text inside the marker.
        renderStyledPoint( g2, sf, vc, false );
      }
    
    /**
     * UTF grid form of renderStyledPoint: the style is resolved the same way and the same chain of
     * casts picks the branch. Markers, crosses, radius circles and bucket or variable-pie crosses
     * are painted in the key colour. The pie, bar and variable marker branches call the style's
     * own apply and reserve collision rectangles just as on the map.
     */
    public static void renderStyledPointUTFGrid( Graphics2D g2, StyledFeatureI sf, VisContext vc, boolean renderLableInside, Color color )
      {
        Point2D pt = getPointOfPointFeature(sf, vc);
        if (pt == null)
          return;
        Style sty = null;

        if( g2 == null )
          return;

          sty = sf.getFeatureStyle();

        if( sty == null )
          sty = MapMaker.getStyleWithName( sf.getFeatureStyleName(), sf.getDataSource(), vc );

        if( sty == null )
          sty = StyleFactory.getDefaultStyle( JGeometry.GTYPE_POINT );

        if(sty != null )
          sty.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );

        if( sty instanceof CollectionStyle )
          {
            renderStyledPointWithCollectionStyleUTFGrid( g2, sf, vc, sty, color );
            return;
          }

        // 9 by 9 pixels is the marker size used when the marker style has no positive desired size
        // and no pixel modifiers.
        int realw = 9, realh = 9;

        try
          {
            // Style kinds are tried by casting in turn, and a ClassCastException moves on to the
            // next kind, so the first cast that succeeds decides the branch.
            StyleMarker msty = (StyleMarker) sty;

            drawMarkerOnPointUTFGrid( g2, msty, sf, pt, vc, realw, realh, renderLableInside, color );
            if (sf.getRadius() != null) // Use radius property
              renderRadiusUTFGrid(g2, sf, vc, color);
            return;
          }
        catch( ClassCastException e )
          {
          }

        try
          {
            StyleColor csty = (StyleColor) sty;
            boolean draw = false;
            
            // The cross is drawn only if fill or stroke is non-null and not fully transparent;
            // here both colours are replaced by the key colour.
            if(csty.getFillColor() != null && csty.getFillColor().getAlpha() != 0)
              draw = true;
            if( csty.getStrokeColor() != null && csty.getStrokeColor().getAlpha() != 0 )
              draw = true;

            if( draw == true )
              {
                int x = (int) pt.getX();
                int y = (int) pt.getY();

                if( csty.getFillColor() != null )
                  g2.setColor( color );
                
                if( csty.getStrokeColor() != null )
                  g2.setColor( color );

                realw = 6;
                realh = 6;
                g2.drawLine( x - 3, y - 3, x + 3, y + 3 );
                g2.drawLine( x - 3, y + 3, x + 3, y - 3 );
                Rectangle2D r2 = new Rectangle2D.Float( x - 3, y - 3, 6, 6 );
                vc.getCRArray().insert( r2 );

                sf.setShpMBR( r2 );
              }
            
            if (sf.getRadius() != null) // Use radius property
              renderRadiusUTFGrid(g2, sf, vc, color);

            return;
          }
        catch( ClassCastException e )
          {
          }

        try
          {
            BucketStyle bs = (BucketStyle) sty;
            int x = (int) pt.getX();
            int y = (int) pt.getY();
            StyleModifiers stymods = bs.convertToPixelSize( vc );

            // An orientation or a URL-column marker requires per-feature changes to the bucket's
            // markers; the handling matches renderStyledPoint, including restoring orientations in
            // the finally block.
            if((sf.getMarkerStyleOrientation() != 0) || bs.hasMarkerWithURLColumn()) // is there an orientation angle?
              {
                boolean cloned = false;
                Style defaultStyle = bs.getDefaultStyle();

                if( defaultStyle != null && defaultStyle instanceof StyleMarker )
                  {
                    if( stymods == null )
                      {
                        if( cloned == false )
                          {
                            bs = (BucketStyle) bs.clone();
                            cloned = true;
                            defaultStyle = bs.getDefaultStyle();
                          }
                        try
                          {
                            defaultStyle = (StyleMarker) ( (StyleMarker) defaultStyle ).clone();
                            ( (StyleMarker) defaultStyle ).setOrientation( sf.getMarkerStyleOrientation() );
                            bs.setDefaultStyle(defaultStyle);
                          }
                        catch( Exception e )
                          {
                          }
                      }
                    else {
                            StyleModifiers smods = ( (AdvancedStyleModifiers) stymods ).getStyleModifiers( bs.getDefaultStyleName().toUpperCase() );

                            if( smods != null && smods instanceof MarkerStyleModifiers )
                              ( (MarkerStyleModifiers) smods ).setOrientationAngle( sf.getMarkerStyleOrientation() );
                         }
                  }

                int n = bs.getNumBuckets();
                for( int i = 0; i < n; i++ )
                  {
                    Style stybkt = (Style) bs.getBucket( i ).getRenderStyle();

                    if( stybkt != null && stybkt instanceof StyleMarker )
                      {
                        if( stymods == null )
                          {
                            if( cloned == false )
                              {
                                bs = (BucketStyle) bs.clone();
                                cloned = true;
                                stybkt = (Style) bs.getBucket( i ).getRenderStyle();
                              }

                            try
                              {
                                stybkt = (StyleMarker) ( (StyleMarker) stybkt ).clone();
                              }
                            catch( Exception e )
                              {
                                continue;
                              }

                            ( (StyleMarker) stybkt ).setOrientation( sf.getMarkerStyleOrientation() );
                            bs.getBucket( i ).setRenderStyle(stybkt);
                          }
                        else {
                                StyleModifiers smods = ( (AdvancedStyleModifiers) stymods ).getStyleModifiers( bs.getBucket( i ).getRenderStyleName().toUpperCase() + "_" + i );

                                if( smods != null && smods instanceof MarkerStyleModifiers )
                                  ( (MarkerStyleModifiers) smods ).setOrientationAngle( sf.getMarkerStyleOrientation() );
                             }
                      }
                  }
              }

            Rectangle2D r2 = new Rectangle2D.Float( x - 3, y - 3, 6, 6 );
            GeneralPath gp = new GeneralPath();
            gp.moveTo( x - 3, y - 3 );
            gp.lineTo( x + 3, y + 3 );
            gp.moveTo( x - 3, y + 3 );
            gp.lineTo( x + 3, y - 3 );
            Point2D lbpt = null;
            if( bs instanceof VariablePieChartStyle )
              {
                lbpt = new Point2D.Double( x, y );
              }
            try
              {
                RenderingRule[] rrules = sf.getRenderingRules();
                if( rrules == null )
                  {
                    // The cross path is passed as a curve so that the bucket style's applyUTFGrid
                    // draws its chosen member at the point in the key colour.
                    bs.applyUTFGrid( vc, g2, gp, JGeometry.GTYPE_CURVE, null, lbpt, null, sf.getRenderableAttributes(), stymods, color );
                  }
                else
                  applyFeatureRRUTFGrid( sf, rrules, gp, bs, vc, g2, lbpt, stymods, color );
                // When the chosen bucket member is a marker of known size, its anchored rectangle
                // replaces the default 6 by 6 cross rectangle as the collision footprint.
                Rectangle2D ptr2 = getPointFeatureMbr(pt, sf, bs, rrules, stymods);
                if (ptr2 != null)
                    r2 = ptr2;
              }
            catch( Exception ex )
              {
                log.warning( ex.getMessage() );
              }
            finally {
                      Style defaultStyle = bs.getDefaultStyle();
                      if( defaultStyle != null && defaultStyle instanceof StyleMarker )
                        ( (StyleMarker) defaultStyle ).resetOrientation();

                      for( int i = 0; i < bs.getNumBuckets(); i++ )
                        {
                          Style stybkt = (Style) bs.getBucket( i ).getRenderStyle();

                          if( stybkt != null && stybkt instanceof StyleMarker )
                            ( (StyleMarker) stybkt ).resetOrientation();
                        }
                    }
            vc.getCRArray().insert( r2 );

            sf.setShpMBR( r2 );
            return;
          }
        catch( ClassCastException e )
          {
          }

        RenderingRule[] rrules= sf.getRenderingRules();
        String [] styleColumns=null;

        if (rrules != null)
          for (int r=0;r<rrules.length;r++)
            {
             String basestyle=rrules[r].getStyleName();
             if (basestyle!=null&&basestyle.equalsIgnoreCase(sf.getFeatureStyleName())) {
               styleColumns=rrules[r].getStyleColumns();
               break;
             }
            }

        try
          {
            // The pie chart is drawn with the style's own apply; its collision box is 2.5 times
            // the pie radius on each side, as on the map.
            PieChartStyle pcs = (PieChartStyle) sty;

            StyleModifiers stymods = pcs.convertToPixelSize( vc );

            Point2D lpt = null;
            lpt = sf.getPoint();
            try{
                 pcs.apply( vc, g2, sf.getShape(), sf.getGeomType(), null, lpt, null, sf.getRenderableAttributes(), styleColumns,stymods );
               }
            catch (Exception ex) {
                  log.warning (ex.getMessage());
                }
            int cx = (int) lpt.getX();
            int cy = (int) lpt.getY();

            int w = (int) ( pcs.getPieRadius() * 2.5 );
            int h = w;
            if (stymods!=null && stymods instanceof PieChartStyleModifiers)
              {
                 w = (int) ( ((PieChartStyleModifiers) stymods).getPieRadius() * 2.5 );
                 h = w;
              }
            Rectangle2D.Float r2 = new Rectangle2D.Float( cx - w / 2, cy - h / 2, w, h );
            vc.getCRArray().insert( r2 );
            sf.setShpMBR( r2 );
            return;
          }
        catch( ClassCastException e )
          {
          }

        try
          {
            BarChartStyle bcs = (BarChartStyle) sty;

            StyleModifiers stymods = bcs.convertToPixelSize( vc );

            Point2D lpt = null;
            lpt = sf.getPoint();
            try{
                  bcs.apply( vc, g2, sf.getShape(), sf.getGeomType(), null, lpt, null, sf.getRenderableAttributes(), styleColumns, stymods );
               }
            catch (Exception ex) {
                                   log.warning (ex.getMessage());
                                 }
            int cx = (int) lpt.getX();
            int cy = (int) lpt.getY();

            int w = ( (BarChartStyleModel) bcs.getModel() ).getWidth();
            int h = ( (BarChartStyleModel) bcs.getModel() ).getHeight();

            if (stymods!=null && stymods instanceof BarChartStyleModifiers)
              {
                 w=((BarChartStyleModifiers) stymods).getBarWidth();
                 h=((BarChartStyleModifiers) stymods).getBarHeight();
              }
              
            Rectangle2D.Float r2 = new Rectangle2D.Float( cx - w / 2, cy - h / 2, w, h );
            vc.getCRArray().insert( r2 );
            sf.setShpMBR( r2 );
            return;
          }
        catch( ClassCastException e )
          {
          }

        try
          {
            VariableMarkerStyle vms = (VariableMarkerStyle) sty;
            Shape trfshp = sf.getShape();
            Point2D lpt = sf.getPoint();
            Field[] values = sf.getRenderableAttributes(); 

            // The variable marker is chosen by the first renderable attribute; only a collision
            // rectangle is recorded, no shape MBR.
            StyleMarker stmk = (StyleMarker)vms.chooseStyle(values[0]);

            if(stmk == null)
            {
              log.warning("cannot find a suitable variable marker style based on your values ["+values[0]+"].");
            }
            else
            {
              stmk.setOrientation(sf.getMarkerStyleOrientation());
              try{
                vms.apply( vc, g2, trfshp, sf.getGeomType(), null, lpt, null, sf.getRenderableAttributes(), null);
               }
              catch (Exception ex) {
                                     log.warning (ex.getMessage());
                                   }
              finally{
                       stmk.resetOrientation();
                     }
              int stw = stmk.getDesiredWidth();
              int sth = stmk.getDesiredHeight();
              
              int cx = (int) lpt.getX();
              int cy = (int) lpt.getY();

              vc.getCRArray().insert( cx - stw / 2, cy - sth / 2, stw, sth );
            }
          }
        catch( ClassCastException e )
          {
             // no supported style for point
             log.severe(RSBundle.getMsg("MAPVIEWER-01006"));
          }

        return;
      }
    
    /**
     * Draws one point feature and records its footprint: each branch inserts a rectangle into
     * CRArray (markers use the marker arrays) and most set it as the feature's shape MBR. Branches
     * are tried in order: collection, marker, colour cross, bucket, pie chart, bar chart, variable
     * marker. A ClassCastException moves to the next, so the first compatible type wins.
     * renderLableInside makes a marker draw the label text with itself.
     */
    public static void renderStyledPoint( Graphics2D g2, StyledFeatureI sf, VisContext vc, boolean renderLableInside )
    {
    // A null point means neither point nor shape could be found; the feature is skipped silently
    // apart from the warning logged by getPointOfPointFeature.
    Point2D pt = getPointOfPointFeature(sf, vc);
    if (pt == null)
      return;
    
    Style sty = null;

    // Checked after the point lookup so that callers passing null graphics still get the point and
    // shape cached on the feature.
    if( g2 == null )
        return;

    sty = sf.getFeatureStyle();

    if( sty == null )
        sty = MapMaker.getStyleWithName( sf.getFeatureStyleName(), sf.getDataSource(), vc );

    if( sty == null )
        sty = StyleFactory.getDefaultStyle( JGeometry.GTYPE_POINT );

    // Resolution and PDF font registration happen only for the style actually chosen; the default
    // point style is used when neither an attached nor a named style exists.
    if(sty != null )
      {
       sty.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );
       if ( vc.isPDFformatRequest() )
         checkRegisterTTFforPDF( sf.getFeatureStyleName(), sty, sf.getDataSource(), g2 ) ;
      }

    // A collection style draws each of its point members over the same point.
    if( sty instanceof CollectionStyle )
      {
        renderStyledPointWithCollectionStyle( g2, sf, vc, sty );
        return;
      }

    // These sizes are passed to drawMarkerOnPoint and only used when the marker style has no
    // positive desired size of its own.
    int realw=9,realh=9;
    
    try
      {
        StyleMarker msty = (StyleMarker) sty;

        // drawMarkerOnPoint draws the marker unless it is held back for a label, and records its
        // anchored rectangle in the marker arrays and on the feature.
        drawMarkerOnPoint( g2, msty, sf, pt, vc, realw, realh, renderLableInside );
        // Radius circles are drawn after the marker, so they paint over it.
        if (sf.getRadius() != null) // Use radius property
          renderRadius(g2, sf, vc);
        return;
      }
    catch( ClassCastException e )
      {
      }

    try
      {
        // A colour style draws a 6 by 6 pixel X. The stroke colour is set after the fill colour,
        // so it wins when both exist. A point at (100.7, 50.2) truncates to (100, 50), giving
        // lines (97,47)-(103,53) and (97,53)-(103,47) and the collision box (97, 47, 6, 6).
        StyleColor csty = (StyleColor) sty;
        boolean draw = false;
        
        if(csty.getFillColor() != null && csty.getFillColor().getAlpha() != 0)
            draw = true;
        if( csty.getStrokeColor() != null && csty.getStrokeColor().getAlpha() != 0 )
            draw = true;

        if( draw == true )  // if there are nothing, nothing is drawn...
          {
            int x = (int) pt.getX();
            int y = (int) pt.getY();

            if( csty.getFillColor() != null )
                g2.setColor( csty.getFillColor() );
            
            if( csty.getStrokeColor() != null )
                g2.setColor( csty.getStrokeColor() );

            realw=6; realh=6;
            g2.drawLine( x - 3, y - 3, x + 3, y + 3 );
            g2.drawLine( x - 3, y + 3, x + 3, y - 3 );

            Rectangle2D r2 = new Rectangle2D.Float( x - 3, y - 3, 6, 6 );
            vc.getCRArray().insert( r2 );

            sf.setShpMBR( r2 );
          }
        
        // Radius circles are drawn even when the style has no visible colour and the cross was
        // skipped.
        if (sf.getRadius() != null) // Use radius property
          renderRadius(g2, sf, vc);

        return;
      }
    catch( ClassCastException e )
      {
      }

    try
      {
        BucketStyle bs = (BucketStyle) sty;

        int x = (int) pt.getX();
        int y = (int) pt.getY();
        // Pixel modifiers decide how orientation is applied below: without them the marker styles
        // themselves are cloned and changed, with them only the modifiers are changed.
        StyleModifiers stymods = bs.convertToPixelSize( vc );

        // Without modifiers the bucket style is cloned once (tracked by cloned) and each marker is
        // cloned before its orientation is set, so the style object the feature referenced is not
        // changed for other features. With modifiers, the orientation goes into the modifier entry
        // keyed by the upper-cased default style name.
        if((sf.getMarkerStyleOrientation() != 0) || bs.hasMarkerWithURLColumn()) // is there an orientation angle?
          {
            boolean cloned = false;
            Style defaultStyle = bs.getDefaultStyle();

            if( defaultStyle != null && defaultStyle instanceof StyleMarker )
              {
                if( stymods == null )
                  {
                    if( cloned == false )
                      {
                        bs = (BucketStyle) bs.clone();
                        cloned = true;
                        defaultStyle = bs.getDefaultStyle();
                      }
                    try
                      {
                        defaultStyle = (StyleMarker) ( (StyleMarker) defaultStyle ).clone();
                        ( (StyleMarker) defaultStyle ).setOrientation( sf.getMarkerStyleOrientation() );
                        bs.setDefaultStyle(defaultStyle);
                      }
                    catch( Exception e )
                      {
                      }
                  }
                else {
                        StyleModifiers smods = ( (AdvancedStyleModifiers) stymods ).getStyleModifiers( bs.getDefaultStyleName().toUpperCase() );

                        if( smods != null && smods instanceof MarkerStyleModifiers )
                          ( (MarkerStyleModifiers) smods ).setOrientationAngle( sf.getMarkerStyleOrientation() );
                     }
              }

            int n = bs.getNumBuckets();
            for( int i = 0; i < n; i++ )
              {
                Style stybkt = (Style) bs.getBucket( i ).getRenderStyle();

                if( stybkt != null && stybkt instanceof StyleMarker )
                  {
                    if( stymods == null )
                      {
                        if( cloned == false )
                          {
                            bs = (BucketStyle) bs.clone();
                            cloned = true;
                            stybkt = (Style) bs.getBucket( i ).getRenderStyle();
                          }

                        try
                          {
                            stybkt = (StyleMarker) ( (StyleMarker) stybkt ).clone();
                          }
                        catch( Exception e )
                          {
                            continue;
                          }

                        ( (StyleMarker) stybkt ).setOrientation( sf.getMarkerStyleOrientation() );
                        bs.getBucket( i ).setRenderStyle(stybkt);
                      }
                    else {
                            // Bucket member modifiers are keyed by the upper-cased render style
                            // name plus "_" and the bucket index; member 2 using "m.circle" is
                            // looked up as "M.CIRCLE_2".
                            StyleModifiers smods = ( (AdvancedStyleModifiers) stymods ).getStyleModifiers( bs.getBucket( i ).getRenderStyleName().toUpperCase() + "_" + i );

                            if( smods != null && smods instanceof MarkerStyleModifiers )
                              ( (MarkerStyleModifiers) smods ).setOrientationAngle( sf.getMarkerStyleOrientation() );
                         }
                  }
              }
          }

        // The 6 by 6 box around the point is the default footprint; it is replaced below when the
        // chosen bucket member is a marker or pie chart of known size.
        Rectangle2D r2 = new Rectangle2D.Float( x - 3, y - 3, 6, 6 );

        // A small X path centred on the point is passed to the bucket style as a curve, so the
        // chosen bucket member is drawn at the point.
        GeneralPath gp = new GeneralPath();
        gp.moveTo( x - 3, y - 3 );
        gp.lineTo( x + 3, y + 3 );
        gp.moveTo( x - 3, y + 3 );
        gp.lineTo( x + 3, y - 3 );
        
        Point2D lbpt = null;
        // Only variable pie charts receive the point explicitly as their label point.
        if( bs instanceof VariablePieChartStyle )
          {
            lbpt = new Point2D.Double( x, y );
          }
        try
          {
            RenderingRule[] rrules = sf.getRenderingRules();
            if( rrules == null )
              {
                bs.apply( vc, g2, gp, JGeometry.GTYPE_CURVE, null, lbpt, null, sf.getRenderableAttributes(), stymods );
              }
            else
              applyFeatureRR( sf, rrules, gp, bs, vc, g2, lbpt, stymods );
            // getPointFeatureMbr chooses the same bucket member from the feature's attributes to
            // size the collision rectangle.
            Rectangle2D ptr2 = getPointFeatureMbr(pt, sf, bs, rrules, stymods);
            if (ptr2 != null)
                r2 = ptr2;
          }
        catch( Exception ex )
          {
            log.warning( ex.getMessage() );
          }
        finally {
                  // Runs after success or failure: orientation is reset on the default style and
                  // on every marker member of bs, which may be the clone made above.
                  Style defaultStyle = bs.getDefaultStyle();
                  if( defaultStyle != null && defaultStyle instanceof StyleMarker )
                    ( (StyleMarker) defaultStyle ).resetOrientation();

                  for( int i = 0; i < bs.getNumBuckets(); i++ )
                    {
                      Style stybkt = (Style) bs.getBucket( i ).getRenderStyle();

                      if( stybkt != null && stybkt instanceof StyleMarker )
                        ( (StyleMarker) stybkt ).resetOrientation();
                    }
                }
        vc.getCRArray().insert( r2 );

        sf.setShpMBR( r2 );
        return;
      }
    catch( ClassCastException e )
      {
      }

    // Style columns come from the first rendering rule whose style name equals the feature style
    // name, ignoring case; pie and bar charts take their values from those columns.
    RenderingRule[] rrules= sf.getRenderingRules();
    String [] styleColumns=null;

    if (rrules != null)
      for (int r=0;r<rrules.length;r++)
        {
         String basestyle=rrules[r].getStyleName();
         if (basestyle!=null&&basestyle.equalsIgnoreCase(sf.getFeatureStyleName())) {
           styleColumns=rrules[r].getStyleColumns();
           break;
         }
        }

    try
      {
        // Pie charts reserve a square 2.5 times the pie radius on each side, using the pixel
        // radius from the modifiers when present; radius 20 gives a 50 by 50 box from (cx - 25, cy
        // - 25).
        PieChartStyle pcs = (PieChartStyle) sty;

        StyleModifiers stymods = pcs.convertToPixelSize( vc );

        Point2D lpt = null;
        lpt = sf.getPoint();
        try{
             pcs.apply( vc, g2, sf.getShape(), sf.getGeomType(), null, lpt, null, sf.getRenderableAttributes(), styleColumns,stymods );
           }
        catch (Exception ex) {
              log.warning (ex.getMessage());
            }
        // lpt is the point stored by getPointOfPointFeature at the start, so it is already in
        // device coordinates.
        int cx = (int) lpt.getX();
        int cy = (int) lpt.getY();

        int w = (int) ( pcs.getPieRadius() * 2.5 );
        int h = w;
        if (stymods!=null && stymods instanceof PieChartStyleModifiers)
          {
             w = (int) ( ((PieChartStyleModifiers) stymods).getPieRadius() * 2.5 );
             h = w;
          }
        Rectangle2D.Float r2 = new Rectangle2D.Float( cx - w / 2, cy - h / 2, w, h );
        vc.getCRArray().insert( r2 );
        sf.setShpMBR( r2 );
        return;
      }
    catch( ClassCastException e )
      {
      }

    try
      {
        // Bar charts reserve a box of the model's width and height, or of the pixel bar size from
        // the modifiers, centred on the point.
        BarChartStyle bcs = (BarChartStyle) sty;

        StyleModifiers stymods = bcs.convertToPixelSize( vc );

        Point2D lpt = null;
        lpt = sf.getPoint();
        try{
              bcs.apply( vc, g2, sf.getShape(), sf.getGeomType(), null, lpt, null, sf.getRenderableAttributes(), styleColumns, stymods );
           }
        catch (Exception ex) {
                               log.warning (ex.getMessage());
                             }
        int cx = (int) lpt.getX();
        int cy = (int) lpt.getY();

        int w = ( (BarChartStyleModel) bcs.getModel() ).getWidth();
        int h = ( (BarChartStyleModel) bcs.getModel() ).getHeight();

        if (stymods!=null && stymods instanceof BarChartStyleModifiers)
          {
             w=((BarChartStyleModifiers) stymods).getBarWidth();
             h=((BarChartStyleModifiers) stymods).getBarHeight();
          }
          
        Rectangle2D.Float r2 = new Rectangle2D.Float( cx - w / 2, cy - h / 2, w, h );
        vc.getCRArray().insert( r2 );
        sf.setShpMBR( r2 );
        return;
      }
    catch( ClassCastException e )
      {
      }

    try
      {
        // A variable marker picks its marker from the first renderable attribute; the orientation
        // is set only for the draw and reset in finally. Only a collision rectangle is recorded,
        // no shape MBR.
        VariableMarkerStyle vms = (VariableMarkerStyle) sty;
        Shape trfshp = sf.getShape();
        Point2D lpt = sf.getPoint();
        Field[] values = sf.getRenderableAttributes(); 

        StyleMarker stmk = (StyleMarker)vms.chooseStyle(values[0]);

        if(stmk == null)
        {
          log.warning("cannot find a suitable variable marker style based on your values ["+values[0]+"].");
        }
        else
        {
          stmk.setOrientation(sf.getMarkerStyleOrientation());
          try{
            vms.apply( vc, g2, trfshp, sf.getGeomType(), null, lpt, null, sf.getRenderableAttributes(), null);
           }
          catch (Exception ex) {
                                 log.warning (ex.getMessage());
                               }
          finally{
                   stmk.resetOrientation();
                 }
          int stw = stmk.getDesiredWidth();
          int sth = stmk.getDesiredHeight();
          
          int cx = (int) lpt.getX();
          int cy = (int) lpt.getY();

          // The reserved box is the chosen marker's desired size centred on the point, with
          // integer halves.
          vc.getCRArray().insert( cx - stw / 2, cy - sth / 2, stw, sth );
        }
      }
    catch( ClassCastException e )
      {
         // no supported style for point
         log.severe(RSBundle.getMsg("MAPVIEWER-01006"));
      }

    return;
  }
    
    /**
     * Convenience overload that never draws the label inside the marker.
     */
    static void drawMarkerOnPoint( Graphics2D g2, StyleMarker msty, StyledFeatureI sf, Point2D pt, VisContext vc, int realw, int realh )
      {
        drawMarkerOnPoint(g2, msty, sf, pt, vc, realw, realh, false);
      }
  
    /**
     * UTF grid form of drawMarkerOnPoint: sizing, anchoring, URL columns and collision rectangles
     * are handled identically. The marker is painted through applyUTFGrid in the key colour,
     * except where a marker sequence number or an inside label is drawn, which use the normal
     * apply.
     */
    static void drawMarkerOnPointUTFGrid( Graphics2D g2, StyleMarker msty, StyledFeatureI sf, Point2D pt, VisContext vc, int realw, int realh, boolean renderLabelInside, Color color )
    {
      MarkerStyleModifiers stymods = (MarkerStyleModifiers) msty.convertToPixelSize( vc );

      if(stymods != null)
        stymods.setOrientationAngle(sf.getMarkerStyleOrientation());

      boolean cloned = false;

      if(sf.getMarkerStyleOrientation() != 0)
        {
          msty = (StyleMarker) msty.clone();
          msty.setOrientation(sf.getMarkerStyleOrientation());

          cloned = true;
        }    

      // Markers whose model reports type 5 with no URL but a URL column take their URL from that
      // attribute of the feature; a missing column skips the marker entirely.
      if(((MarkerStyleModel)msty.getModel()).getMarkerType() == 5 &&
         ((MarkerStyleModel)msty.getModel()).getUrl() == null &&
         ((MarkerStyleModel)msty.getModel()).getUrlColumn() != null
        )
        {
          String urlColumn = ((MarkerStyleModel)msty.getModel()).getUrlColumn();
          Field[] attributes = sf.getAttributes();
          Field urlcol = Util.getField(urlColumn, attributes);
          if(urlcol == null)
            {
              log.warning("URL column ["+urlColumn+"] is not part of feature attributes. Check theme query.");
              return;
            }

          if(!cloned)
            msty = (StyleMarker) msty.clone();

          ((MarkerStyleModel)msty.getModel()).setUrl(urlcol.getValue().toString());
          msty.refreshThis();
          
        }
      
      // Set the desired marker size from feature if set
      int msz = sf.getMarkerStyleSize();
      double oldw = 0.0, oldh=0.0;
      if(msz > 0)
        {
          oldw = msty.getDoubleDesiredWidth();
          oldh = msty.getDoubleDesiredHeight();
          
          msty.setDesiredWidth(msz);
          msty.setDesiredHeight(msz);
          
          if(stymods != null)
            {
              stymods.setWidth(msz);
              stymods.setHeight(msz);
            }
        }

      // Without modifiers, the style's desired size is used when positive, otherwise the 9 by 9
      // passed in; with modifiers, a width or height under 1 pixel means nothing is drawn.
      if (stymods == null)
        {
          if ( msty.getDesiredWidth() > 0 )
            realw = msty.getDesiredWidth();
          if ( msty.getDesiredHeight() > 0 )
            realh = msty.getDesiredHeight();
        }
      else
        {
          if ( stymods.getWidth() < 1 || stymods.getHeight() < 1 )
            {
              if(msz > 0)
                {
                  msty.setDesiredWidth(oldw);
                  msty.setDesiredHeight(oldh);
                }
              return;
            }

          realw = stymods.getWidth();
          realh = stymods.getHeight();
        }

      Rectangle2D r2 = new Rectangle2D.Float((float)(pt.getX()-realw/2), (float)(pt.getY()-realh/2), realw, realh );

      double[] anchorPoint = ((MarkerStyleModel)msty.getModel()).getAnchorPoint();

      Rectangle2D r2anchored = new Rectangle2D.Float((float)(pt.getX()-realw/2 + (0.5 - anchorPoint[0])*realw), 
           (float)(pt.getY()-realh/2 + (0.5 - anchorPoint[1])*realh), realw, realh ); 

      try
        {
          if( sf.isAllowNakedPoints() || ( sf.getLabel() == null || ( sf.getLabelStyleName() == null && sf.getLabelStyle() == null ) ) )
            {
              if ( vc.getRenderedMarkerCRArray() != null )
                vc.getRenderedMarkerCRArray().insert(r2anchored);
              
              if(vc.shouldRenderMarkerSequence())
                { 
                  if(vc.getDeviceWindow().contains(pt)) {
                    String sequence = vc.getNextMarkerSequence();
                    if(sequence != null)
                      msty.apply( vc, g2, r2, JGeometry.GTYPE_POINT, sequence, null, null, null, stymods );
                    else
                      msty.applyUTFGrid( vc, g2, r2, stymods, color );
                  }
                  else
                    msty.applyUTFGrid( vc, g2, r2, stymods, color );
                }
      	      else if(renderLabelInside)
			          msty.apply( vc, g2, r2, JGeometry.GTYPE_POINT, sf.getLabel(), null, null, null, stymods );
      	      else
      	      {
                msty.applyUTFGrid( vc, g2, r2, stymods, color);
              }
            }
        }
      catch( StyleNotApplicableException ex )
        {
          log.warning( ex.getMessage() );
        } 

      if ( vc.getMarkerCRArray() != null)
        vc.getMarkerCRArray().insert(r2anchored);

      sf.setShpMBR( r2anchored );
      
      if(msz > 0)
        {
          msty.setDesiredWidth(oldw);
          msty.setDesiredHeight(oldh);
        }
    }
      
    /**
     * Sizes, anchors and draws a marker on a device point, then records its anchored rectangle in
     * the marker collision arrays and on the feature. Any temporary size taken from the feature is
     * put back before returning.
     */
    static void drawMarkerOnPoint( Graphics2D g2, StyleMarker msty, StyledFeatureI sf, Point2D pt, VisContext vc, int realw, int realh, boolean renderLabelInside )
      {
        // Pixel modifiers carry the scaled size and the feature's orientation; when the style has
        // none, the orientation is set on a clone of the style instead.
        MarkerStyleModifiers stymods = (MarkerStyleModifiers) msty.convertToPixelSize( vc );

        if(stymods != null)
          stymods.setOrientationAngle(sf.getMarkerStyleOrientation());

        boolean cloned = false;

        // A non-zero orientation clones the marker before changing it, so a style shared by many
        // features keeps its own orientation.
        if(sf.getMarkerStyleOrientation() != 0)
          {
            msty = (StyleMarker) msty.clone();
            msty.setOrientation(sf.getMarkerStyleOrientation());

            cloned = true;
          }    

        // Markers whose model reports type 5, have no URL and name a URL column take their URL
        // from that attribute of this feature, set on a clone and refreshed. If the column is
        // missing from the attributes the method returns before drawing or recording anything.
        if(((MarkerStyleModel)msty.getModel()).getMarkerType() == 5 &&
           ((MarkerStyleModel)msty.getModel()).getUrl() == null &&
           ((MarkerStyleModel)msty.getModel()).getUrlColumn() != null
          )
          {
            String urlColumn = ((MarkerStyleModel)msty.getModel()).getUrlColumn();
            Field[] attributes = sf.getAttributes();
            Field urlcol = Util.getField(urlColumn, attributes);
            if(urlcol == null)
              {
                log.warning("URL column ["+urlColumn+"] is not part of feature attributes. Check theme query.");
                return;
              }

            if(!cloned)
              msty = (StyleMarker) msty.clone();

            ((MarkerStyleModel)msty.getModel()).setUrl(urlcol.getValue().toString());
            msty.refreshThis();
            
          }
        
        // Set the desired marker size from feature if set
        int msz = sf.getMarkerStyleSize();
        // A positive feature marker size overrides the desired width and height and the modifier
        // size. The old desired size is kept so it can be restored, on the early return below and
        // at the end.
        double oldw = 0.0, oldh=0.0;
        if(msz > 0)
          {
            oldw = msty.getDoubleDesiredWidth();
            oldh = msty.getDoubleDesiredHeight();
            
            msty.setDesiredWidth(msz);
            msty.setDesiredHeight(msz);
            
            if(stymods != null)
              {
                stymods.setWidth(msz);
                stymods.setHeight(msz);
              }
          }

        // Without modifiers, the desired size is used when positive, otherwise the passed-in
        // default (9 by 9 from renderStyledPoint). With modifiers, a width or height below one
        // pixel means the marker is too small to draw, so nothing is drawn or recorded.
        if (stymods == null)
          {
            if ( msty.getDesiredWidth() > 0 )
              realw = msty.getDesiredWidth();
            if ( msty.getDesiredHeight() > 0 )
              realh = msty.getDesiredHeight();
          }
        else
          {
            if ( stymods.getWidth() < 1 || stymods.getHeight() < 1 )
              {
                if(msz > 0)
                  {
                    msty.setDesiredWidth(oldw);
                    msty.setDesiredHeight(oldh);
                  }
                return;
              }

            realw = stymods.getWidth();
            realh = stymods.getHeight();
          }

        // r2 is centred on the point with integer halves: realw 9 at x = 100 starts at 100 - 4 =
        // 96. It is the rectangle handed to the style.
        Rectangle2D r2 = new Rectangle2D.Float((float)(pt.getX()-realw/2), (float)(pt.getY()-realh/2), realw, realh );

        // The anchor point is a fraction of the marker size; each axis is shifted by (0.5 -
        // anchor) times the size. With anchor (0.5, 1.0) and height 20, y = pt.y - 10 - 10 = pt.y
        // - 20, so the box spans from 20 pixels above the point down to the point itself.
        double[] anchorPoint = ((MarkerStyleModel)msty.getModel()).getAnchorPoint();

        Rectangle2D r2anchored = new Rectangle2D.Float((float)(pt.getX()-realw/2 + (0.5 - anchorPoint[0])*realw), 
             (float)(pt.getY()-realh/2 + (0.5 - anchorPoint[1])*realh), realw, realh ); 

        try
          {
            // The marker is drawn now only if naked points are allowed or the feature has no label
            // or no label style; otherwise it is left to the labelling step, though its rectangle
            // still goes into MarkerCRArray and onto the feature.
            if( sf.isAllowNakedPoints() || ( sf.getLabel() == null || ( sf.getLabelStyleName() == null && sf.getLabelStyle() == null ) ) )
              {
                // Drawn markers also go into RenderedMarkerCRArray, which label() merges into
                // CRArray after the theme so later labels avoid them.
                if ( vc.getRenderedMarkerCRArray() != null )
                  vc.getRenderedMarkerCRArray().insert(r2anchored);
                
                // With marker sequencing on, only points inside the device window take the next
                // sequence value, drawn as the marker's text; points outside, or a null sequence,
                // get the plain marker.
                if(vc.shouldRenderMarkerSequence())
                  { 
                    if(vc.getDeviceWindow().contains(pt)) {
                      String sequence = vc.getNextMarkerSequence();
                      if(sequence != null)
                        msty.apply( vc, g2, r2, JGeometry.GTYPE_POINT, sequence, null, null, null, stymods );
                      else
                        msty.apply( vc, g2, r2, stymods );
                    }
                    else
                      msty.apply( vc, g2, r2, stymods );
                  }
        	      else if(renderLabelInside)
  			          msty.apply( vc, g2, r2, JGeometry.GTYPE_POINT, sf.getLabel(), null, null, null, stymods );
        	      else
        	      {
                  msty.apply( vc, g2, r2, stymods );
                }
              }
          }
        catch( StyleNotApplicableException ex )
          {
            log.warning( ex.getMessage() );
          } 

        // Every marker footprint, drawn or held back, goes into MarkerCRArray;
        // findLabelPointOnLinearFeature checks it so line labels avoid markers.
        if ( vc.getMarkerCRArray() != null)
          vc.getMarkerCRArray().insert(r2anchored);

        sf.setShpMBR( r2anchored );
        
        // Restores the desired size changed for a feature-specific marker size. The style object
        // may be shared when it was not cloned above.
        if(msz > 0)
          {
            msty.setDesiredWidth(oldw);
            msty.setDesiredHeight(oldh);
          }
      }
  
    /**
     * Draws every member of a collection style that is meant for points on the same location. A
     * single temporary feature is reused, its style and style name swapped each time. Members with
     * no shape or the point shape are drawn; members meant for other shapes are skipped.
     */
    private static void renderStyledPointWithCollectionStyle( Graphics2D g2, StyledFeatureI sf, VisContext vc, Style sty )
      {
        if( sty == null )
          return;
        if( sf == null )
          return;
        if( !( sty instanceof CollectionStyle ) )
          return;

        // The temporary feature shares shape, point and geometry with the original, so no new
        // device shape has to be built for each member.
        StyledFeature sf2 = new StyledFeature();
        sf2.setShape(sf.getShape());
        sf2.setPoint(sf.getPoint());
        sf2.setGeometry(sf.getGeometry());
        sf2.setGeomType(JGeometry.GTYPE_POINT);
        sf2.setMarkerStyleOrientation(sf.getMarkerStyleOrientation());
        sf2.setRenderableAttributes(sf.getRenderableAttributes());
        sf2.setRenderingRules(sf.getRenderingRules());
        
        Style style = null;
        String shape = null;
        CollectionStyleModel model = (CollectionStyleModel) sty.getModel();
        
        for( int i=0; i<model.getNumberOfStyles(); i++)
          {
            style = (Style)model.getStyle(i);
            sf2.setFeatureStyle(style);
            sf2.setFeatureStyleName(model.getStyleName(i));
            shape = model.getStyleShape(i);
            if( shape == null ||
                ( shape != null && shape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE) ) )
              renderStyledPoint( g2, sf2, vc );
          }
      }

    /**
     * UTF grid form of renderStyledPointWithCollectionStyle: each point member is painted in the
     * key colour on one reused temporary feature.
     */
    private static void renderStyledPointWithCollectionStyleUTFGrid( Graphics2D g2, StyledFeatureI sf, VisContext vc, Style sty, Color color )
    {
      if( sty == null )
        return;
      if( sf == null )
        return;
      if( !( sty instanceof CollectionStyle ) )
        return;

      StyledFeature sf2 = new StyledFeature();
      sf2.setShape(sf.getShape());
      sf2.setPoint(sf.getPoint());
      sf2.setGeometry(sf.getGeometry());
      sf2.setGeomType(JGeometry.GTYPE_POINT);
      sf2.setMarkerStyleOrientation(sf.getMarkerStyleOrientation());
      sf2.setRenderableAttributes(sf.getRenderableAttributes());
      sf2.setRenderingRules(sf.getRenderingRules());
      
      Style style = null;
      String shape = null;
      CollectionStyleModel model = (CollectionStyleModel) sty.getModel();
      
      for( int i=0; i<model.getNumberOfStyles(); i++)
        {
          style = (Style)model.getStyle(i);
          sf2.setFeatureStyle(style);
          sf2.setFeatureStyleName(model.getStyleName(i));
          shape = model.getStyleShape(i);
          if( shape == null ||
              ( shape != null && shape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE) ) )
            renderStyledPointUTFGrid( g2, sf2, vc, false, color );
        }
    }

    /**
     * Draws one unfilled circle per radius around the point. Each radius is in model units around
     * the first two MBR values. The box is transformed to device space and drawn as a curve with a
     * red stroke and no fill.
     */
    private static void renderRadius(Graphics2D g2, StyledFeatureI sf, VisContext vc)
      {
        Point2D pt = sf.getPoint();
        
        if(pt != null)
          {
            StyleColor sc = new StyleColor( null, Color.red );
            StyledFeature sf2 = new StyledFeature();
            
            double [] ptmbr = sf.getGeometry().getMBR();
            double [] rt = new double[4];
            double [] rs = sf.getRadius();
            
            for(int i=0; i<rs.length; i++)
              {
                double r = rs[i];
                // The box corners are (x - r, y - r) and (x + r, y + r); for a point at (10, 20)
                // and r = 5 they are (5, 15) and (15, 25) before transforming both pairs in place.
                rt[0] = ptmbr[0] - r;
                rt[1] = ptmbr[1] - r;
                rt[2] = ptmbr[0] + r;
                rt[3] = ptmbr[1] + r;
                
                vc.getAffineXF().transform( rt, 0, rt, 0, 2 );
              
                // min and abs rebuild a proper rectangle after the transform, because the y axis
                // may be flipped and the corners swapped.
                Ellipse2D cir = new Ellipse2D.Double(Math.min( rt[0],rt[2] ), Math.min( rt[1],rt[3] ), Math.abs( rt[2]-rt[0] ), Math.abs( rt[3]-rt[1] ) );
                sf2.setShape(cir);
                sf2.setFeatureStyle(sc);
                sf2.setGeomType(JGeometry.GTYPE_CURVE);
                
                // The circle goes through renderStyledFeature as a curve, so it is clipped to the
                // buffered device window like any line.
                renderStyledFeature( g2, sf2, vc );
              }
          }
      }
    
    /**
     * UTF grid form of renderRadius: the circles get a stroke in the key colour and no fill.
     */
    private static void renderRadiusUTFGrid(Graphics2D g2, StyledFeatureI sf, VisContext vc, Color color)
    {
      Point2D pt = sf.getPoint();
      
      if(pt != null)
        {
          StyleColor sc = new StyleColor( null, color);
          StyledFeature sf2 = new StyledFeature();
          
          double [] ptmbr = sf.getGeometry().getMBR();
          double [] rt = new double[4];
          double [] rs = sf.getRadius();
          
          for(int i=0; i<rs.length; i++)
            {
              double r = rs[i];
              rt[0] = ptmbr[0] - r;
              rt[1] = ptmbr[1] - r;
              rt[2] = ptmbr[0] + r;
              rt[3] = ptmbr[1] + r;
              
              vc.getAffineXF().transform( rt, 0, rt, 0, 2 );
            
              Ellipse2D cir = new Ellipse2D.Double(Math.min( rt[0],rt[2] ), Math.min( rt[1],rt[3] ), Math.abs( rt[2]-rt[0] ), Math.abs( rt[3]-rt[1] ) );
              sf2.setShape(cir);
              sf2.setFeatureStyle(sc);
              sf2.setGeomType(JGeometry.GTYPE_CURVE);
              
              renderStyledFeature( g2, sf2, vc );
            }
        }
    }
    
    // generally labeling the styled feature
    /**
     * produces labels
     *
     * @param g2 the graphics
     * @param sf the styled feature to be labeled
     * @param coords return the labeling coordinates for the tested labeling point
     * @param forcedLabeling should the labeling not be refused even the marker itself overlapps
     * other objects?
     * @param labelOnlyOnce do we print it only once (for the current screen)?
     * @param upsideDownLabels should it support uside down labels?
     * @param vc the visual context
     *
     * @return true if the feature was labeled
     */

    
    public boolean labelStyledFeature( Graphics2D g2, StyledFeatureI sf, float[] coords, boolean forcedLabeling, boolean labelOnlyOnce, boolean upsideDownLabels, VisContext vc ) throws StyleNotApplicableException
      {
        // A translated label is preferred over the plain label; an empty result means nothing is
        // placed and false is returned.
        String label = sf.getTranslatedLabel();
        
        if (label==null)
           label = sf.getLabel();
        
        if( label == null || label.length() == 0 )
          return false;
        
        Style sty = null;
        Shape shp = null;
        int w = 0, h = 0;

        // The label style comes from the feature, then from its label style name, and finally the
        // default text style, so text labelling is the fallback.
        if( ( sty = sf.getLabelStyle() ) == null )
          sty = MapMaker.getStyleWithName( sf.getLabelStyleName(), sf.getDataSource(), vc );

        if( sty == null )
          sty = StyleFactory.getDefaultTextStyle();


        // The style model type decides the labelling method; unknown types return false without
        // placing anything.
        switch( sty.getModel().getType() )
          {
            case 2: // marker style
              StyleMarker stm = (StyleMarker) sty;

              // A marker label is placed at the point, or along the line or boundary of the
              // feature. A failure breaks out to the final false.
              if( labelFeatureWithMarker(g2, stm, sf, vc, coords, forcedLabeling) )
                return true;
              
             break;
            case 5: // text style
              StyleText stx = (StyleText) sty;
              // Text styles are resolved here, not earlier, because only text labels draw through
              // a resolved style with fonts.
              sty.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );

              if ( vc.isPDFformatRequest() )
                checkRegisterTTFforPDF( sf.getFeatureStyleName(), sty, sf.getDataSource(), g2 ) ;

              // this is the text style, jus render the text on the point (to be labeled with upside down sort of stuff)
              return TextLabeler.applyTextLabel( g2, sf, stx, label, forcedLabeling, labelOnlyOnce, upsideDownLabels, vc );

            case 9: // bucket style
              // Pie and bar charts used as label styles are drawn at the stored point when there
              // is one. Otherwise lines use a point along the line and other shapes their bounds
              // centre. Polygons keep a null point and leave placement to the style. The chart is
              // drawn and true returned without a collision check.
              if( sty instanceof PieChartStyle || sty instanceof BarChartStyle ) // style pie chart
                {  
                  Point2D lpt = null;
                  shp = sf.getShape(); 

                  lpt = sf.getPoint();
                  if (lpt==null && shp!=null)
                    {
                      if ((sf.getGeomType()==JGeometry.GTYPE_POLYGON) || (sf.getGeomType()==JGeometry.GTYPE_MULTIPOLYGON))
                        lpt=null;
                      else if ((sf.getGeomType()==JGeometry.GTYPE_CURVE) || (sf.getGeomType()==JGeometry.GTYPE_MULTICURVE))
                             {
                              if( findLabelPointOnLinearFeature( shp, coords, 5, 5, true, vc ) != null )
                                lpt = new Point2D.Double( coords[0], coords[1] );
                             }
                           else {
                                  Rectangle r=shp.getBounds();
                                  lpt=new Point2D.Double (r.getCenterX(),r.getCenterY());
                                 }
                    }
                  StyleModifiers stymods = sty.convertToPixelSize( vc );
                  sty.apply( vc, g2, shp,sf.getGeomType(), null, lpt, vc.getCRArray(), sf.getRenderableAttributes(), stymods );

                  return true;
                }
              else if( ( sty instanceof VariableMarkerStyle ) || ( sty instanceof VariablePieChartStyle )) // label the feature with the label of its associated variable pie chart style
                {     
                  sty.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );

                  if ( vc.isPDFformatRequest() )
                    checkRegisterTTFforPDF( sf.getFeatureStyleName(), sty, sf.getDataSource(), g2 ) ;

                  Point2D lpt = null;
                  shp = sf.getShape(); 
                  lpt = sf.getPoint();

                  if (lpt==null && shp!=null)
                    {
                      if ((sf.getGeomType()==JGeometry.GTYPE_POLYGON) || (sf.getGeomType()==JGeometry.GTYPE_MULTIPOLYGON))
                        {
                          // Searches for a free 5 by 5 spot inside the polygon against CRArray.
                          // The result is moved by half the box, +2.5 in x and -2.5 in y. Tile
                          // requests pass the device window as the boundary.
                          float[] res = LabelHelper.findLoc4RectInPolygon(shp, 5.0, 5.0, vc.getCRArray(), true, !vc.isTileRequest(),vc.isTileRequest()? vc.deviceWindow: null);
                                                    
                          if( res != null )
                            lpt = new Point2D.Double( res[0]+2.5, res[1]-2.5 );
                        }
                      else if ((sf.getGeomType()==JGeometry.GTYPE_CURVE) || (sf.getGeomType()==JGeometry.GTYPE_MULTICURVE))
                             {
                              if( findLabelPointOnLinearFeature( shp, coords, 5, 5, true, vc ) != null )
                                lpt = new Point2D.Double( coords[0], coords[1] );
                             }
                           else {
                                  Rectangle r=shp.getBounds();
                                  lpt=new Point2D.Double (r.getCenterX(),r.getCenterY());
                                 }
                    }

                  if (lpt == null)
                  {
                    log.warning("cannot find a suitable place to draw variable marker.");
                    return false;
                  }

                  if ( sty instanceof VariableMarkerStyle )  // label the feature with the label of its associated variable marker style
                           {
                             StyleMarker stmk;
                             VariableMarkerStyle vms=(VariableMarkerStyle) sty;
                             StyleModifiers stymods=vms.convertToPixelSize(vc);

                             Field [] values=sf.getRenderableAttributes();
                             // The marker is chosen by the first renderable attribute together
                             // with the matching pixel modifiers.
                             BucketStyle.BucketDescription bd = vms.chooseRenderStyle(values[0], stymods); 
                             stmk=(StyleMarker) bd.style;
                             if(stmk == null)
                             {
                                log.warning("cannot find a suitable variable marker style based on your values ["+values[0]+"].");
                                return false; 
                              }
                             else
                              {
                                vms.apply(vc, g2, shp, sf.getGeomType(), null, lpt, null, sf.getRenderableAttributes(), stymods);
                              }
                             int stw=stmk.getDesiredWidth();
                             int sth=stmk.getDesiredHeight();
                    
                             // When the chosen bucket has marker modifiers, their pixel size
                             // replaces the desired size for the reserved box.
                             if (bd.styleMods!=null && bd.styleMods instanceof MarkerStyleModifiers)
                               {
                                 stw=((MarkerStyleModifiers) bd.styleMods).getWidth();
                                 sth=((MarkerStyleModifiers) bd.styleMods).getHeight();
                               }
                    
                             int cx=(int) lpt.getX();
                             int cy=(int) lpt.getY();
                             vc.getCRArray().insert(cx-stw/2,cy-sth/2,stw,sth);

                             return true;
                           }
                        else {
                                 VariablePieChartStyle vpc=(VariablePieChartStyle) sty;
                                 StyleModifiers stymods=vpc.convertToPixelSize(vc);
                                 Field [] values=sf.getRenderableAttributes(); 

                                 // the pie chart is chosen on the sum of all attribute values
                                 double total=0.0;
                                 double d;
                                 for (int i=0;i<values.length;i++)
                                   {
                                    if (values[i].getShortJavaTypeName().equalsIgnoreCase("string"))
                                      {
                                        try 
                                           {
                                            d=Double.parseDouble(values[i].getString());
                                            total+=d;
                                           }
                                         catch (Exception e){
                                                             log.warning ("Attribute for VariablePieChartStyle is not numeric.");
                                                            }
                                      }
                                    else total+=values[i].getDouble();  
                                   }
                       
                                 Field value=new Field(total);
                                 BucketStyle.BucketDescription bd = vpc.chooseRenderStyle(value, stymods);

                                 PieChartStyle vpcsty=(PieChartStyle) bd.style;

                                 if (vpcsty == null)
                                 {
                                   log.warning("cannot find a suitable variable pie chart style based on your value ["+value+"].");
                                   return false;
                                 }
                                 
                                 vpcsty.apply( vc,g2,shp,sf.getGeomType(),null,lpt,null,sf.getRenderableAttributes(),bd.styleMods );

                                 // The reserved box is the pie's diameter in each direction,
                                 // centred on the label point.
                                 int stw = vpcsty.getPieRadius() * 2;
                                 int sth = vpcsty.getPieRadius() * 2;

                                 int cx = (int) lpt.getX();
                                 int cy = (int) lpt.getY();

                                 vc.getCRArray().insert( cx - stw / 2, cy - sth / 2, stw, sth );

                                 return true;
                              }

                   }
              else if( sty instanceof BucketStyle ) // label with the label style of the chosen bucket
                {
                  sty.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );
                  BucketStyle bsty = (BucketStyle) sty;
                  Field [] values = sf.getRenderableAttributes();

                  if( values != null )
                    {
                      Style lblSty = bsty.chooseLabelStyle( values[0] );

                      if( lblSty != null && lblSty instanceof StyleText )
                        return TextLabeler.applyTextLabel( g2, sf, (StyleText) lblSty, label, forcedLabeling, labelOnlyOnce, upsideDownLabels, vc );

                      if( lblSty != null && lblSty instanceof StyleMarker )
                        return labelFeatureWithMarker( g2, (StyleMarker) lblSty, sf, vc, coords, forcedLabeling );

                      return false;
                    }
                }
              break;

            default:
              return false;
          }

        return false;
      }

    /**
     * Places a marker label and reserves its anchored rectangle in CRArray. Points use their own
     * location or bounds centre. Other geometries search a point along the shape with
     * findLabelPointOnLinearFeature, which checks for collisions. Returns true only if the marker
     * fits inside the device window and was drawn.
     */
    private boolean labelFeatureWithMarker(Graphics2D g2, StyleMarker stm, StyledFeatureI sf, VisContext vc, float[] coords, boolean forcedLabeling)
      {
        Shape shp = null;
        
        if( stm == null || sf == null )
          return false;

        // The desired size is replaced by the pixel size from the modifiers when the style has
        // any.
        int w = stm.getDesiredWidth(), h = stm.getDesiredHeight();
        MarkerStyleModifiers mkmods=(MarkerStyleModifiers) stm.convertToPixelSize (vc);

        if (mkmods!=null)
          {
            w=mkmods.getWidth();
            h=mkmods.getHeight();
          }

	      double[] anchorPoint = ((MarkerStyleModel)stm.getModel()).getAnchorPoint();
  
        if( sf.getGeomType() == JGeometry.GTYPE_POINT )
          {
            Point2D pt = sf.getPoint();

            if( pt == null )
              {
                shp = sf.getShape();

                if( shp != null )
                  {
                    Rectangle2D r2 = shp.getBounds2D();

                    pt = new Point2D.Double( r2.getCenterX(), r2.getCenterY() );
                    sf.setPoint( pt );
                  }
                else
                  {
              	    log.warning( RSBundle.getMsg( "MAPVIEWER-01007" ) );
               	    return false;
	              }
              }

            // coords doubles as the output of the chosen location; callers reuse the same array
            // for the next feature.
            coords[0] = (float) pt.getX();
            coords[1] = (float) pt.getY();
          }
        else
          {
	        shp = sf.getShape();
      	    // The feature's own force flag also allows forced placement when the caller did not
      	    // ask for it.
      	    if( findLabelPointOnLinearFeature( shp, coords, w, h, forcedLabeling || sf.getForceLabel(), vc ) == null )
      	    {
              return false;
            }
          }

        // The anchored box, grown by one pixel on every side, must lie fully inside the device
        // window, or the label is refused.
        if( contains( vc, coords[0]+(0.5-anchorPoint[0])*w, coords[1]+(0.5-anchorPoint[1])*h, w, h ) )
          {
            Rectangle2D r2 = new Rectangle2D.Float( coords[0] - w / 2, coords[1] - h / 2, w, h );

            try
              {
      	        // A marker whose model reports type 5 with no URL but a URL column is cloned
      	        // before drawing.
      	        if(((MarkerStyleModel)stm.getModel()).getMarkerType() == 5 &&
      	           ((MarkerStyleModel)stm.getModel()).getUrl() == null &&
      	           ((MarkerStyleModel)stm.getModel()).getUrlColumn() != null
      	          )
                  stm = (StyleMarker)stm.clone();
      	          
                // The marker is drawn with the label text, using the polygon geometry type, with
                // the feature's attributes.
                stm.apply( vc, g2, r2, JGeometry.GTYPE_POLYGON, sf.getLabel(), null, null,sf.getRenderableAttributes(), mkmods );

                // The reserved rectangle is shifted by the anchor just like markers drawn in
                // drawMarkerOnPoint.
                Rectangle2D r2anchored = new Rectangle2D.Float( (float)(r2.getMinX()+(0.5-anchorPoint[0])*r2.getWidth()),
                                                        (float)(r2.getMinY()+(0.5-anchorPoint[1])*r2.getHeight()),
                                                        (float)r2.getWidth(),
                                                        (float)r2.getHeight() );
                vc.getCRArray().insert( r2anchored );
              }
            catch( Exception ex )
              {
                log.warning( ex.getMessage() );
                return false;
              }
            return true;
          }

        return false;
      }
    
    /**
     * Places each point-located element of an annotation text. Each time, the feature's geometry,
     * shape and point are swapped for the element location, TextLabeler is called, and the
     * originals are restored. Polygon features with leader lines are only tried if they fit inside
     * the polygon. If none of them was placed, they are drawn with their leader lines through
     * labelStyledFeatureWithAnnotationTextElement. Returns true whenever the element list is
     * non-empty.
     */
    public boolean labelStyledFeatureWithAnnotationText(Graphics2D g2, StyledFeatureI sf, AnnotationText atext, boolean labelOnlyOnce, boolean forcedLabeling, VisContext vc)
      {
        if (atext == null)
          return false;

        AnnotationTextElement[] elements = atext.getElements();

        if (elements == null || elements.length == 0)
          return false;

        boolean status = false;
        boolean labeled = false;
        boolean haspolygon = false;
        boolean hasleaderline = false;

        for (int i=0; i<elements.length; i++)
          {
            String label = elements[i].getValue();

            JGeometry location     = elements[i].getLocation();
            JGeometry leaderline   = elements[i].getLeaderLine();
            TextAttributesType textattrs = elements[i].getAttributes();

            if ( (location != null) && (location.getType() == JGeometry.GTYPE_POINT) )
              {
                Point2D    backpt    = sf.getPoint();
                JSDOGeometry backgeom= sf.getGeometry();
                Shape      backshape = sf.getShape();

                // Elements are tried now unless the feature is a polygon with a leader line and
                // labelling is not forced; those are only flagged for the fallback at the end.
                if ( !( (backgeom.getType()==JGeometry.GTYPE_POLYGON) ||(backgeom.getType()==JGeometry.GTYPE_MULTIPOLYGON) )
                    || (leaderline == null) || forcedLabeling)
                  {
                    // The text style is built from the element's attributes, and oriented-point
                    // hints are set to apply to simple points too.
                    StyleText stx=AnnotationTextThemeProducer.getTextStyle(textattrs);
                    ((TextStyleModel)stx.getModel()).setApplyOPointsHintsToSimplePoints(true);
                    Shape txtOutline = StyleText.getStringOutline(label, (TextStyleModel)stx.getModel(), null);

                    if (txtOutline != null) { // if styles are not set up correctly
                      Rectangle2D outlineMBR = txtOutline.getBounds2D();
                      Point2D p2 = location.getJavaPoint();
                      Point2D p2new = null;

                      // The element location is in model coordinates; a clone receives the device
                      // position so the element's own point is not changed.
                      if (vc.getAffineXF() != null) {
                        p2new = (Point2D)p2.clone();
                        vc.getAffineXF().transform( p2, p2new);
                      }
                      else
                        p2new = p2;

                      // For unforced polygon labels, the text box is placed next to the location
                      // using the alignment hints and must fit inside the feature's device shape,
                      // else the element is skipped.
                      if ( ( (backgeom.getType()==JGeometry.GTYPE_POLYGON) ||(backgeom.getType()==JGeometry.GTYPE_MULTIPOLYGON) )
                        && !forcedLabeling)
                        {
                          if (sf.getShape()==null)
                            continue;
                          else {
                                 Rectangle2D  shpMBR = sf.getShape().getBounds2D();
                                 if (shpMBR == null)
                                   continue;

                                 LabelingHints hints = ((TextStyleModel) stx.getModel()).getLabelingHints();
                                 Object halign = hints.get( LabelingHints.KEY_OPOINT_HALIGN);
                                 Object valign = hints.get( LabelingHints.KEY_OPOINT_VALIGN);
                                 // Missing hints default to START horizontally and TOP vertically.
                                 if (halign == null)
                                   halign = LabelingHints.VALUE_OPOINT_HALIGN_START;
                                 if (valign == null)
                                   valign = LabelingHints.VALUE_OPOINT_VALIGN_TOP;

                                 float sx = (float)p2new.getX();
                                 float sy = (float)p2new.getY();
                                 // The gaps are half the polygon's device bounds plus 2 pixels, so
                                 // a non-centred label sits beyond the middle of the shape.
                                 float hgap = (float)shpMBR.getWidth() / 2 + 2;
                                 float vgap = (float)shpMBR.getHeight() / 2 + 2;

                                 float cx = 0, cy = 0, w, h;

                                 w = (float)outlineMBR.getWidth( );
                                 h = (float)outlineMBR.getHeight( );

                                 // CENTER puts the box centre at the location, START to the right
                                 // by hgap + w/2, anything else to the left. For sx = 100, a
                                 // polygon 40 wide (hgap 22) and text 30 wide, START gives cx =
                                 // 100 + 22 + 15 = 137.
                                 if ( LabelingHints.VALUE_OPOINT_HALIGN_CENTER == halign )
                                   cx = sx;
                                 else if ( LabelingHints.VALUE_OPOINT_HALIGN_START == halign )
                                   cx = sx + hgap + w/2;
                                 else
                                   cx = sx - hgap - w/2;

                                 // Vertically, MIDDLE uses the location, TOP adds vgap + h/2,
                                 // anything else subtracts it.
                                 if ( LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE == valign )
                                   cy = sy;
                                 else if ( LabelingHints.VALUE_OPOINT_VALIGN_TOP == valign )
                                   cy = sy + vgap + h/2;
                                 else
                                   cy = sy - vgap - h/2;

                                 outlineMBR.setRect( cx - w/2, cy - h/2, w, h );

                                 // check if the label overlaps the polygon at any corner:
                                 if (!location.isOrientedPoint( ))
                                   {
                                    // All four corners of the placed box must be inside the
                                    // polygon.
                                    if ( !sf.getShape().contains( outlineMBR.getMinX( ), outlineMBR.getMinY( ) ) ||
                                         !sf.getShape().contains( outlineMBR.getMaxX( ), outlineMBR.getMaxY( ) ) ||
                                         !sf.getShape().contains( outlineMBR.getMinX( ), outlineMBR.getMaxY( ) ) ||
                                         !sf.getShape().contains( outlineMBR.getMaxX( ), outlineMBR.getMinY( ) ) )
                                      continue;
                                   }
                                 else
                                   { // check oriented point label
                                     // For an oriented location the direction vector follows the
                                     // point ordinates, at dim and dim + 1. The box is rotated
                                     // about the location by atan2(-vy, vx). Only when
                                     // lrSegmentPoints returns exactly 20 values are the pairs at
                                     // 0/1, 2/3, 6/7 and 10/11 tested; any other result skips the
                                     // element.
                                     double coords[] = location. getOrdinatesArray();
                                     int dim = location. getDimensions( );

                                     if (coords == null) continue;

                                     AffineTransform at = new AffineTransform();
                                     double rotation    = Math.atan2(-coords[dim+1], coords[dim  ]);

                                     at.setToRotation(rotation, sx, sy);
                                     Shape shp = at.createTransformedShape(outlineMBR);
                                     double []outsegs= ShapeUtil.lrSegmentPoints(shp);

                                     if (outsegs!=null && outsegs.length==5*4)
                                       {
                                         if ( !sf.getShape().contains( outsegs[  0], outsegs[  1] ) ||
                                              !sf.getShape().contains( outsegs[  2], outsegs[  3] ) ||
                                              !sf.getShape().contains( outsegs[  6], outsegs[  7] ) ||
                                              !sf.getShape().contains( outsegs[ 10], outsegs[ 11] ) )
                                           continue;
                                       }
                                     else continue;
                                   }
                               }
                        }

                      // The feature briefly takes the element's location as geometry, no shape and
                      // the device point, so TextLabeler treats it as a plain point label.
                      sf.setGeometry(JSDOGeometry.recast(location));
                      sf.setShape(null);
                      sf.setPoint(p2new);

                      try {
                            // labelOnlyOnce is forwarded and upside-down labels are off; a failure
                            // to apply the style counts as not placed.
                            status = TextLabeler.applyTextLabel( g2, sf, stx, label, forcedLabeling, labelOnlyOnce, false, vc );
                            if (status)
                              labeled = true;
                          }
                        catch( StyleNotApplicableException ex ) {}

                      // The feature's point, geometry and shape are restored whether or not the
                      // label was placed.
                      sf.setPoint(backpt);
                      sf.setGeometry(backgeom);
                      sf.setShape(backshape);

                      // The leader line is drawn as its own feature with the feature's leader-line
                      // style, even when the text itself was refused.
                      if (leaderline != null) // render leader line
                        {
                          StyledFeature llf = new StyledFeature();
                          llf.setDataSource(sf.getDataSource());
                          llf.setGeometry(JSDOGeometry.recast(leaderline));
                          llf.setFeatureStyleName(sf.getLabelLeaderLineStyleName());
                          llf.setFeatureStyle(sf.getLabelLeaderLineStyle());

                          renderStyledFeature( g2, llf, vc);
                        }
                    }
                  }
                else {
                       haspolygon    = true;
                       hasleaderline = true;
                     }
              }
          }

        // Fallback: when nothing was placed and some elements were held back for polygons with
        // leader lines, those elements are drawn without the fit test.
        if (!labeled && haspolygon && hasleaderline && !forcedLabeling) // render original text element on the point feature
          {
            for (int i=0; i<elements.length; i++)
              {
                JGeometry location   = elements[i].getLocation();
                JGeometry leaderline = elements[i].getLeaderLine();

                if ( (location != null) && (location.getType() == JGeometry.GTYPE_POINT) && (leaderline != null) )
                  labelStyledFeatureWithAnnotationTextElement( g2, sf, elements[i], labelOnlyOnce, forcedLabeling, vc );
              }
          }

        return true;
      }

    /**
     * Draws one point-located annotation element without the polygon fit test: the location is
     * swapped in, TextLabeler places the text, the feature is restored and the leader line is
     * drawn. Returns whether the text was placed.
     */
    private boolean labelStyledFeatureWithAnnotationTextElement(Graphics2D g2, StyledFeatureI sf, AnnotationTextElement atextElem, boolean labelOnlyOnce, boolean forcedLabeling, VisContext vc)
      {
        if (atextElem == null)
          return false;

        String label = atextElem.getValue();

        JGeometry location     = atextElem.getLocation();
        JGeometry leaderline   = atextElem.getLeaderLine();
        TextAttributesType textattrs = atextElem.getAttributes();

        if ( (location != null) && (location.getType() == JGeometry.GTYPE_POINT) )
          {
            StyleText stx=AnnotationTextThemeProducer.getTextStyle(textattrs);
            ((TextStyleModel)stx.getModel()).setApplyOPointsHintsToSimplePoints(true);

            Point2D    backpt    = sf.getPoint();
            JSDOGeometry backgeom= sf.getGeometry();
            Shape      backshape = sf.getShape();

            Point2D p2 = location.getJavaPoint();
            Point2D p2new = null;
            if (vc.getAffineXF() != null) {
              p2new = (Point2D)p2.clone();
              vc.getAffineXF().transform( p2, p2new);
            }
            else
              p2new = p2;

            sf.setGeometry( JSDOGeometry.recast( location ) );
            sf.setShape(null);
            sf.setPoint(p2new);

            boolean status = false;
            try {
                  status = TextLabeler.applyTextLabel( g2, sf, stx, label, forcedLabeling, labelOnlyOnce, false, vc );
                }
            catch( StyleNotApplicableException ex ) {}

            sf.setPoint(backpt);
            sf.setGeometry(backgeom);
            sf.setShape(backshape);

            if (leaderline != null) // render leader line
              {
                StyledFeature llf = new StyledFeature();
                llf.setDataSource(sf.getDataSource());
                llf.setGeometry(JSDOGeometry.recast(leaderline));
                llf.setFeatureStyleName(sf.getLabelLeaderLineStyleName());
                llf.setFeatureStyle(sf.getLabelLeaderLineStyle());

                renderStyledFeature( g2, llf, vc);
              }

            return status;
          }

        return false;
      }

    // try a couple of label points
    static double trys[] = { 0.5, 0.33333, 0.66666, 0.18, 0.82 };

    /**
     * Finds a free label point along a line in device space and writes it into coords[0..1],
     * returning coords, or null. Lines shorter than the label's width or height are refused unless
     * forcedLabeling is set.
     */
    private float[] findLabelPointOnLinearFeature(Shape shp, float[] coords, int w, int h, boolean forcedLabeling, VisContext vc)
      {
        if( shp == null )
          return null;

        double length = ShapeUtil.lengthOf( shp );

        if( !( ( length < w ) || ( length < h ) ) || forcedLabeling )
          {
            // The line is clipped to the device window first, so candidate points fall on its
            // visible part. A clipped shape of zero bounding width yields no point.
            shp = ShapeUtil.clipLineString( vc.getDeviceWindow(), shp );

            if((shp != null) && (shp.getBounds().getWidth() != 0))
              {
                double off=0.75;
                double inc=0.098;
                
                // tries offsets around 75% of the line length, in steps of 9.8% in both directions
                
                for( int i = 0; i <= 5; i++ )
                  {
                    // Candidate offsets, as fractions of the line length, are tried in this order:
                    // 0.75, 0.848, 0.652, 0.946, 0.554, 1.044, 0.456, 1.142, 0.358, 1.24, 0.26.
                    double thisOff=off+inc*i;

                    ShapeUtil.lrPoint( shp, thisOff, coords );

                    // A candidate is accepted if it lies inside the device window and, unless
                    // forced, a w by h box centred on it conflicts with neither CRArray nor
                    // MarkerCRArray. For w = 10 at x = 50.7 the box starts at (int)(50.7 - 5) =
                    // 45.
                    if( vc.getDeviceWindow().contains( coords[0], coords[1] ) &&
                                                      ( forcedLabeling ||
                                                      ( !vc.getCRArray().conflicts( (int)(coords[0] - w / 2), (int)(coords[1] - h / 2), w, h ) && 
                                                        !vc.getMarkerCRArray().conflicts( (int)( coords[0] - w / 2), (int)(coords[1] - h / 2), w, h ) ) ) )
                        return coords;

                    if( i == 0 )
                        continue;
                    thisOff=off-inc*i;
                
                    ShapeUtil.lrPoint( shp, thisOff, coords );

                    if( vc.getDeviceWindow().contains( coords[0], coords[1] ) && ( forcedLabeling || ( !vc.getCRArray().conflicts((int)( coords[0] - w / 2 ), (int)(coords[1] - h / 2), w, h ) && 
                                                                                   !vc.getMarkerCRArray().conflicts((int)(coords[0] - w / 2 ), (int)(coords[1] - h / 2), w, h ) ) ) )
                        return coords;
                  }

                // When forced and no offset worked, the centre of the clipped shape's bounds is
                // used even though it may not lie on the line.
                if (forcedLabeling)
                  {
                    Rectangle2D mbr = shp.getBounds2D();

                    if( mbr == null )
                        return null;

                    coords[0] = (float) mbr.getCenterX();
                    coords[1] = (float) mbr.getCenterY();
                    return coords;
                  }
                else return null;
              }
            else
              return null;
          }
          else
          return null;
      }

    /**
     * find  location in an area feature for text label. This method is not used anymore.
     *
     * @param sf the styled feature
     * @param coords the coordaintes
     * @param stx the text style
     * @param label the label
     * @param forcedLabeling if true, the label is always positioned within the area geometry of the styled feature
     * @param vc the visualizationcontext
     *
     * @return coordinate if succeeded
     */

    private float[] findTextLabelPointOnAreaFeature(StyledFeatureI sf, float[] coords, StyleText stx, String label, boolean forcedLabeling, VisContext vc)
        {
        Shape shp = sf.getShape();

        if( shp == null )
          return null;

        float off = 5;

        // vertical or horizontal
        Rectangle2D textRect = stx.getVisualBounds( label, null );

        Rectangle2D shpBound=shp.getBounds();

        float tx = (float) textRect.getMinX();
        float ty = (float) textRect.getMinY();

        float w = (float) textRect.getWidth();
        float h = (float) textRect.getHeight();

        float[] res = LabelHelper.findLoc4RectInPolygon(shp, (int)w, (int)h, vc.getCRArray(), forcedLabeling, !vc.isTileRequest(),vc.isTileRequest()? vc.deviceWindow: null);
        
        if( res == null )
            return null;

        coords[2] = res[2];

        if( res[2] == 0 )
          {
            coords[0] = res[0] + tx;
            coords[1] = res[1];
          }
        else if( res[2] == -Math.PI / 2 )
          {
            coords[0] = res[0];
            coords[1] = res[1] + tx;
          }
        else
          {
            coords[0] = res[0];
            coords[1] = res[1];
          }
        return coords;
      }

    /**
     * a debugging method.
     */

    public void drawLimits(Graphics2D g2, VisContext vc)
      {
        // Outlines every rectangle currently in CRArray in red with a one-pixel stroke, showing
        // where labels and markers have been reserved.
        g2.setColor( Color.red );
        g2.setStroke( new BasicStroke() );

       for( int i = 0; i < vc.getCRArray().size(); i++ )
          {
           Rectangle2D r2 = vc.getCRArray().elementAt( i );
           g2.draw( r2 );
          }
      }

    /**
     * Tests that a w by h box centred on (cx, cy), with one pixel of margin on every side, fits in
     * the device window. For cx = 50 and w = 10 the tested box runs from x = 44 with width 12; w/2
     * uses integer division.
     */
    private static boolean contains(VisContext vc, double cx, double cy, int w, int h)
      {
        double x = cx - w / 2 - 1;
        double y = cy - h / 2 - 1;

        w += 2;
        h += 2;

        return vc.getDeviceWindow().contains( x, y, w, h );
      }

    // if there is a rendering rule....
    /**
     * feature rendering rules.
     *
     * @param sf the styled feature
     * @param rrules the styled feature's rendering rules
     * @param shp  the shape to be renderd
     * @param sty the style to rendered the shape
     * @param vc the visualization context
     * @param g2 the graphics
     * @param lbpt the label point, used for variable pie chart styles
     * @param stymods the style modifiers
     *
     * @throws StyleNotApplicableException
     */
    public static void applyFeatureRR( StyledFeatureI sf, RenderingRule[] rrules, Shape shp, Style sty, VisContext vc, Graphics2D g2, Point2D lbpt, StyleModifiers stymods ) throws StyleNotApplicableException
      {
        // Applies rendering rules in two passes. The first in-scale rule naming the feature's own
        // style draws that style with the rule's columns and substyle. If no rule names the
        // feature style at all, the style is drawn plainly. Then every in-scale rule naming
        // another style draws that style on top. Feature style "A" with rules [A, B, C out of
        // scale] draws A per rule 0, then B.
        if( rrules == null || rrules.length == 0 )
          return;

        Point2D labelPoint = null;
        // Only variable pie charts get the label point; other styles receive null.
        if( sty instanceof VariablePieChartStyle )
          labelPoint = lbpt;

        boolean basestylefound = false;
        double currentRatioScale = vc.getCurrentRatioScale();

        for( int k = 0; k < rrules.length; k++ ) // first pass, we apply all style
          {
            String basestyle = rrules[k].getStyleName();

            if( ( basestyle == null ) || !basestyle.equalsIgnoreCase( sf.getFeatureStyleName() ) )
              continue;

            basestylefound = true;

            // An out-of-scale rule for the base style still counts as found, so the base style is
            // not drawn plainly; the loop goes on so a later rule for it can still apply.
            if( !rrules[k].isWithinScaleLimits(currentRatioScale) )
              {
                continue;
              }
	         
            // The rule can turn naked points on or off for the feature, which affects whether its
            // marker is drawn together with a label.
            String allowNakedPoints=rrules[k].getLabelProperty(RenderingRule.ALLOW_NAKED_POINTS_PROPERTY);
	        if (allowNakedPoints != null)
	          {
	              if (allowNakedPoints.equalsIgnoreCase("true"))
	                sf.setAllowNakedPoints(true);
	              else
	                if (allowNakedPoints.equalsIgnoreCase("false"))
	                sf.setAllowNakedPoints(false);
		      }
	      
            Style substyle = null;
 
            if( rrules[k].getSubStyleName() != null )
              {
                substyle = MapMaker.getStyleWithName( rrules[k].getSubStyleName(), sf.getDataSource(), vc );

                substyle.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );

                if ( vc.isPDFformatRequest() )
                  checkRegisterTTFforPDF( rrules[k].getSubStyleName(), substyle, sf.getDataSource(), g2 ) ;
              }

            // Cased lines are handed to the helper even when rules apply, and drawn later with the
            // other cased lines.
            if( ( ( sf.getGeomType() == JGeometry.GTYPE_CURVE) || ( sf.getGeomType() == JGeometry.GTYPE_MULTICURVE ) ) && sty instanceof StyleLine && ( (StyleLine) sty ).supportCasedLine() )
              {
                CasedLineHelper ch = vc.getCasedLines();
                ch.addStyledFeature(sf, shp, sty);
              }
            else
              {
                if( isNativeBucketStyle( sty ) )
                  ( (BucketStyle) sty ).applyDeferringCasedLines( g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(), sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), stymods, vc, sf );
                else
                  sty.apply( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(), sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), stymods );

              }

            // Only the first in-scale rule for the base style is applied.
            break;
          }

        // Reached when no rule names the feature's style; the style is then drawn without rule
        // columns or substyle.
        if( !basestylefound )
          {
            if( ( ( sf.getGeomType() == JGeometry.GTYPE_CURVE) || ( sf.getGeomType() == JGeometry.GTYPE_MULTICURVE ) ) && sty instanceof StyleLine && ( (StyleLine) sty ).supportCasedLine() )
              {
                CasedLineHelper ch = vc.getCasedLines();
                ch.addStyledFeature(sf, shp, sty);
              }
            else
              {
                if( isNativeBucketStyle( sty ) )
                  {
                    ( (BucketStyle) sty ).applyDeferringCasedLines( g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(), sf.getRenderableAttributes(), stymods, vc, sf );
                  }
                else
                  sty.apply( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(), sf.getRenderableAttributes(), stymods );
              }
          }

        for( int k = 0; k < rrules.length; k++ ) // second pass, we apply all styles that are not the default style
          {
            String nextstyle = rrules[k].getStyleName();

            if( ( nextstyle != null ) && nextstyle.equalsIgnoreCase( sf.getFeatureStyleName() ) )
              continue;

            if( !rrules[k].isWithinScaleLimits(currentRatioScale) )
              {
                continue;
              }

            // The other style is looked up by name, and rules whose style cannot be found are
            // skipped.
            Style nextsty = MapMaker.getStyleWithName( nextstyle, sf.getDataSource(), vc );

            if( nextsty == null )
                continue;

            nextsty.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );

            if ( vc.isPDFformatRequest() )
              checkRegisterTTFforPDF( nextstyle, nextsty, sf.getDataSource(), g2 ) ;

            Style substyle = null;

            if( rrules[k].getSubStyleName() != null )
              {
                substyle = MapMaker.getStyleWithName( rrules[k].getSubStyleName(), sf.getDataSource(), vc );

                substyle.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );

                if ( vc.isPDFformatRequest() )
                  checkRegisterTTFforPDF( rrules[k].getSubStyleName(), substyle, sf.getDataSource(), g2 ) ;

              }

            // Each extra style gets its own pixel modifiers, as the modifiers passed in belong to
            // the base style.
            StyleModifiers nxmods = nextsty.convertToPixelSize( vc );
            
            labelPoint = null;
            if( nextsty instanceof VariablePieChartStyle )
              labelPoint = lbpt;

            if( ( ( sf.getGeomType() == JGeometry.GTYPE_CURVE ) || ( sf.getGeomType() == JGeometry.GTYPE_MULTICURVE ) ) && nextsty instanceof StyleLine && ( (StyleLine) nextsty ).supportCasedLine() )
              {
                CasedLineHelper ch = vc.getCasedLines();
                ch.addStyledFeature(sf, shp, nextsty);
              }
            else
              {
                if( isNativeBucketStyle( nextsty ) )
                  ( (BucketStyle) nextsty ).applyDeferringCasedLines( g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(), sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), nxmods, vc, sf );
                else
                  nextsty.apply( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(), sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), nxmods );

              }
          }
      }

    // if there is a rendering rule....
    /**
     * feature rendering rules for an UTF Grid
     * @param sf the styled feature
     * @param rrules the styled feature's rendering rules
     * @param shp  the shape to be renderd
     * @param sty the style to rendered the shape
     * @param vc the visualization context
     * @param g2 the graphics
     * @param lbpt the label point, used for variable pie chart styles
     * @param stymods the style modifiers
     *
     * @throws StyleNotApplicableException
     */
    
    public static void applyFeatureRRUTFGrid( StyledFeatureI sf, RenderingRule[] rrules, Shape shp, Style sty, VisContext vc, Graphics2D g2, Point2D lbpt, StyleModifiers stymods, Color color ) throws StyleNotApplicableException
      {
        // UTF grid form of applyFeatureRR with the same two passes. The base style is painted
        // through the applyUTFGrid method of its concrete type in the key colour, and an unhandled
        // type is only logged. Without a rule for the base style the shape is filled plainly in
        // the key colour. Extra styles are treated as bucket styles, and failures are logged.
        if( rrules == null || rrules.length == 0 )
          return;

        Point2D labelPoint = null;
        if( sty instanceof VariablePieChartStyle )
          labelPoint = lbpt;

        boolean basestylefound = false;
        double currentRatioScale = vc.getCurrentRatioScale();

        for( int k = 0; k < rrules.length; k++ ) // first pass, we apply all style
          {
            String basestyle = rrules[k].getStyleName();

            if( ( basestyle == null ) || !basestyle.equalsIgnoreCase( sf.getFeatureStyleName() ) )
              continue;

            basestylefound = true;

            if( !rrules[k].isWithinScaleLimits(currentRatioScale) )
              {
                continue;
              }
	  
            String allowNakedPoints=rrules[k].getLabelProperty(RenderingRule.ALLOW_NAKED_POINTS_PROPERTY);
	        if (allowNakedPoints != null)
	          {
	              if (allowNakedPoints.equalsIgnoreCase("true"))
	                sf.setAllowNakedPoints(true);
	              else
	                if (allowNakedPoints.equalsIgnoreCase("false"))
	                sf.setAllowNakedPoints(false);
		      }
	      
            Style substyle = null;
 
            if( rrules[k].getSubStyleName() != null )
              {
                substyle = MapMaker.getStyleWithName( rrules[k].getSubStyleName(), sf.getDataSource(), vc );

                substyle.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );

              }

            if( ( ( sf.getGeomType() == JGeometry.GTYPE_CURVE) || ( sf.getGeomType() == JGeometry.GTYPE_MULTICURVE ) ) && sty instanceof StyleLine && ( (StyleLine) sty ).supportCasedLine() )
              {
                CasedLineHelper ch = vc.getCasedLines();
                ch.addStyledFeatureUTFGrid(sf, shp, sty, color);
              }
            else
              {
                // The first type that matches decides the call, so the order of these checks
                // matters where one style class extends another.
                if( isNativeBucketStyle( sty ) )
                  ( (BucketStyle) sty ).applyDeferringCasedLinesUTFGrid( g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(), sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), stymods, vc, sf, color);
                else if( sty instanceof ColorSchemeStyle )
                {
                  ((ColorSchemeStyle)sty).applyUTFGrid( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(),
                                        sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(),rrules[k].getSubStyleChangeProperty(), stymods, color);
                }
                else if( sty instanceof StyleColor )
                {
                  ((StyleColor)sty).applyUTFGrid( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(),
                      sf.getRenderableAttributes(), stymods, color);
                }
                else if( sty instanceof VariableMarkerStyle )
                {
                  ((VariableMarkerStyle)sty).applyUTFGrid( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(),
                            sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), stymods, color);
                }
                else if( sty instanceof VariablePieChartStyle )
                {
                  ((VariablePieChartStyle)sty).applyUTFGrid( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(),
                      sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), stymods, color);
                }
                else if( sty instanceof StyleLine )
                {
                  ((StyleLine)sty).applyUTFGrid( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(),
                      sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), stymods, color);
                }
                else
                  log.warning("Style not supported yet.");

              }

            break; 
          }

        if( !basestylefound )
          {
            if( ( ( sf.getGeomType() == JGeometry.GTYPE_CURVE) || ( sf.getGeomType() == JGeometry.GTYPE_MULTICURVE ) ) && sty instanceof StyleLine && ( (StyleLine) sty ).supportCasedLine() )
              {
                CasedLineHelper ch = vc.getCasedLines();
                ch.addStyledFeatureUTFGrid(sf, shp, sty, color);
              }
            else
              new StyleColor( color, color ).applyUTFGrid( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(), sf.getRenderableAttributes(), stymods, color );
          }

        for( int k = 0; k < rrules.length; k++ ) // second pass, we apply all styles that are not the default style
          {
            String nextstyle = rrules[k].getStyleName();

            if( ( nextstyle != null ) && nextstyle.equalsIgnoreCase( sf.getFeatureStyleName() ) )
              continue;

            if( !rrules[k].isWithinScaleLimits(currentRatioScale) )
              {
                continue;
              }

            Style nextsty = MapMaker.getStyleWithName( nextstyle, sf.getDataSource(), vc );

            if( nextsty == null )
                continue;

            nextsty.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );

            Style substyle = null;

            if( rrules[k].getSubStyleName() != null )
              {
                substyle = MapMaker.getStyleWithName( rrules[k].getSubStyleName(), sf.getDataSource(), vc );

                substyle.resolveStyles( getSytleCache(sf.getDataSource(), vc), vc.getDynamicStyles() );

                if ( vc.isPDFformatRequest() )
                  log.warning("UTFGrid does not support PDF format request.");
              }

            StyleModifiers nxmods = nextsty.convertToPixelSize( vc );
            
            labelPoint = null;
            if( nextsty instanceof VariablePieChartStyle )
              labelPoint = lbpt;

            if( ( ( sf.getGeomType() == JGeometry.GTYPE_CURVE ) || ( sf.getGeomType() == JGeometry.GTYPE_MULTICURVE ) ) && nextsty instanceof StyleLine && ( (StyleLine) nextsty ).supportCasedLine() )
              {
                CasedLineHelper ch = vc.getCasedLines();
                ch.addStyledFeatureUTFGrid(sf, shp, nextsty, color);
              }
            else
              {
                if( isNativeBucketStyle( nextsty ) )
                  ( (BucketStyle) nextsty ).applyDeferringCasedLinesUTFGrid( g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(), sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), nxmods, vc, sf, color);
                else
                {
                   // Extra styles that are not native bucket styles are cast to BucketStyle; a
                   // failed cast or apply is logged and the next rule is tried.
                   try 
                    {
                      ((BucketStyle)nextsty).applyUTFGrid( vc, g2, shp, sf.getGeomType(), null, labelPoint, vc.getCRArray(),
                                                               sf.getRenderableAttributes(), rrules[k].getStyleColumns(), substyle, rrules[k].getSubStyleColumns(), rrules[k].getSubStyleChangeProperty(), nxmods, color);
                    }
                    catch (Exception e)
                    {
                      log.warning("UTFGrid needs to support this style. " + e.getMessage());
                    }
                }    

              }
          }

      }
    
    /**
     * True for bucket styles other than colour schemes and variable marker or variable pie chart
     * styles; these are the styles routed through applyDeferringCasedLines.
     */
    private static boolean isNativeBucketStyle( Style sty )
      {
        if( sty == null )
            return false;

        // let the color scheme style only native on rendering...
        if( ( sty instanceof BucketStyle ) && !( sty instanceof ColorSchemeStyle ) && !(sty instanceof VariableMarkerStyle) && !(sty instanceof VariablePieChartStyle)) // colorscheme style is different from bucketstyle.
            return true;
        
        return false;
      }
    
    /**
     * Computes the collision rectangle of a bucket-styled point from the bucket member that will
     * be drawn, or returns null so the caller keeps its default box. Colour scheme styles always
     * give null.
     */
    private static Rectangle2D getPointFeatureMbr(Point2D pt, StyledFeatureI sf, BucketStyle bs, RenderingRule[] rrules, StyleModifiers stymods)
      {
        if(pt == null || bs == null)
          return null;
        
        double x = pt.getX();
        double y = pt.getY();
        Rectangle2D r2 = null;
        
        if(!(bs instanceof ColorSchemeStyle || 
            bs instanceof VariablePieChartStyle ))
         {
           // The bucket is chosen from the attribute named by the first style column of the
           // matching rule, or from the first renderable attribute when no rule matches.
           BucketStyle.BucketDescription bd = null;
           if(sf.getRenderableAttributes() != null &&
              sf.getRenderableAttributes().length > 0)
             {
               String [] styleColumns = null;
               
               if(rrules != null && rrules.length > 0)
                 {
                   for( int k = 0; k < rrules.length; k++ )
                     {
                       String basestyle = rrules[k].getStyleName();
                       
                       if((basestyle != null) && basestyle.equalsIgnoreCase( sf.getFeatureStyleName() ))
                         {
                           styleColumns = rrules[k].getStyleColumns();
                           break;
                         }
                     }
                 }
                 
               if(styleColumns == null)
                 bd = bs.chooseRenderStyle( (sf.getRenderableAttributes())[0], stymods );
               else
                 {
                   // Only the first style column is used; if the feature lacks that attribute no
                   // bucket is chosen and null is returned.
                   Field [] svalue = new Field[1];  // creates the svalue to pass, assuming a unique element...
                   svalue[0] = null;

                   String col = styleColumns[0];            
                   svalue[0] = Util.getField(col, sf.getRenderableAttributes());

                   if(svalue[0] != null)
                       bd = bs.chooseRenderStyle( (svalue)[0], stymods );
                 }
             
               // Only marker members give a rectangle, sized by their desired size or their pixel
               // modifiers and shifted by the anchor as in drawMarkerOnPoint; a 20 by 20 marker
               // anchored (0.5, 1.0) at (100, 50) gives (90, 30, 20, 20).
               if(bd != null &&
                  bd.style != null &&
                  bd.style instanceof StyleMarker)
                {  
                  double dw = ((StyleMarker) bd.style).getDoubleDesiredWidth();
                  double dh = ((StyleMarker) bd.style).getDoubleDesiredHeight();
             		       
                   if( bd.styleMods!=null && bd.styleMods instanceof MarkerStyleModifiers )
                     {
                       dw = ((MarkerStyleModifiers) bd.styleMods).getWidth();
                       dh = ((MarkerStyleModifiers) bd.styleMods).getHeight();
                     }
                  
                  if(dw > 0.0 && dh > 0.0)
                    {
                      double [] anchorPoint = ((MarkerStyleModel)bd.style.getModel()).getAnchorPoint();
                      r2 = new Rectangle2D.Float ( (float)( x-dw/2 + (0.5-anchorPoint[0])*dw ), 
                                                   (float)( y-dh/2 + (0.5- anchorPoint[1])*dh ), (float)dw, (float)dh );
                    }
                }  
             }  
           
         }
        else if(bs instanceof VariablePieChartStyle && 
              sf.getRenderableAttributes() != null && 
              sf.getRenderableAttributes().length > 0)
         {
           Field [] values = sf.getRenderableAttributes();
           String [] styleColumns = null;

           if(rrules != null && rrules.length > 0)
             {
               for( int k = 0; k < rrules.length; k++ )
                 {
                   String basestyle = rrules[k].getStyleName();
                   
                   if((basestyle != null) && basestyle.equalsIgnoreCase( sf.getFeatureStyleName() ))
                     {
                       styleColumns = rrules[k].getStyleColumns();
                       break;
                     }
                 }
             }
           
           // With style columns, one attribute per pie slice is collected. Too few columns, or a
           // missing attribute, leaves values null so no rectangle is produced.
           if(styleColumns != null)
             {
               Field [] svalue = null;
               int numSlices = ((VariablePieChartStyleModel)bs.getModel()).getNumSlices();
               if(styleColumns.length >= numSlices)
                 {
                    svalue = new Field[numSlices];  // one value per slice
               
                    for(int i=0; i<numSlices; i++)
                    {
                      svalue[i] = null;
                      String col = styleColumns[i];            
                      svalue[i] = Util.getField(col, values);
                      
                      if(svalue[i] == null)
                        {
                          log.warning("Unable to find attribute "+col+" for "+
                                      "VariablePieChartStyle while computing point feature mbr.");
                          svalue = null;
                          break;
                        }
                    }
                 }
               else
                    log.warning("Not enough style columns for VariablePieChartStyle "+
                      "to compute point feature mbr.");
               
               values = svalue;
             }           
            
            if(values != null)
              {
                // The slice values are added up, with non-numeric strings silently left out. The
                // total picks the pie, and the box is 2.5 times its radius per side, so radius 20
                // at (100, 50) gives (75, 25, 50, 50).
                double total = 0.0;
                
                for(int i=0; i<values.length; i++)
                {
                  if(values[i].getShortJavaTypeName().equalsIgnoreCase("string")) {
                    try {
                      double d = Double.parseDouble(values[i].getString());
                      total += d;
                    }
                    catch (Exception e){
                                      }
                  }  
                  else total+=values[i].getDouble();
                }
                
                Field value = new Field(total);
                BucketStyle.BucketDescription bd = bs.chooseRenderStyle(value, stymods);
                
                if(bd != null &&
                    bd.style != null &&
                    bd.style instanceof PieChartStyle)
                {  
                
                  double dw = ((PieChartStyle) bd.style).getPieRadius()*2.5;
                  double dh = dw;
                      
                  if(bd.styleMods!=null && bd.styleMods instanceof PieChartStyleModifiers)
                     {
                       dw = ((PieChartStyleModifiers) bd.styleMods).getPieRadius()*2.5;
                       dh = dw;
                     }
                      
                  if(dw > 0.0 && dh > 0.0)
                      r2 = new Rectangle2D.Float( (float)(x-dw/2), (float)(y-dh/2), (float)dw, (float)dh ); 
                }
              }
         }
      return r2;
     }

   /**
    * Picks a centre for a chart inside a polygon on a tile and keeps the chart inside the tile. A
    * free 5 by 5 spot is found in the polygon, ignoring the tile edge. Then the chart size is
    * worked out, and the spot is moved so the whole chart fits with one pixel to spare. A spot
    * outside the tile gives emptyPos.
    */
   private static Point2D getChartPointForPolygon(Style sty, VisContext vc, StyledFeatureI sf, Shape shp) {
      float pos[] = null;
      Point2D emptyPos = new Point2D.Double(-999, -999);
      int h=5, w=5;
      Rectangle2D tileMBR = vc.getDeviceWindow();
      
      // The search ignores the tile boundary, so the result may fall outside the tile and is
      // checked against it below.
      pos = LabelHelper.findLoc4RectInPolygon(shp, 5, 5, vc.getCRArray(), true, false,null);    // null means we don't care the boundary of the tile
 
      StyleModifiers stymods = sty.convertToPixelSize( vc );
      // Bar charts use bar width and height, pie charts 2.5 times the pie radius, each taken from
      // pixel modifiers when present.
      if ((sty instanceof BarChartStyle) || (sty instanceof PieChartStyle)) 
        {
          if (sty instanceof BarChartStyle)
            {
              BarChartStyleModifiers  bcmods = (BarChartStyleModifiers) stymods;
              if(bcmods!=null)
                {
                  h = bcmods.getBarHeight();
                  w = bcmods.getBarWidth();
                }
              else
                {
                  h = ((BarChartStyleModel) sty.getModel()).getHeight();
                  w = ((BarChartStyleModel) sty.getModel()).getWidth();
                }
            }  

          if (sty instanceof PieChartStyle)
            {
              PieChartStyleModifiers  pcmods = (PieChartStyleModifiers) stymods;

              if(pcmods!=null)
                w = h = (int) ( pcmods.getPieRadius() * 2.5 );
              else
                w = h = (int) (2.5*((PieChartStyleModel)sty.getModel()).getPieRadius());
            }
            
        }
      else if (sty instanceof VariablePieChartStyle)
      { 
        // The variable pie chart is chosen from the sum of all attributes. Any non-numeric string
        // returns null, and so does a total that matches no pie.
        Field [] values = sf.getAttributes();
        if (values == null)
          return null;

        double total=0.0;
        for(int i=0; i<values.length; i++)
          {
            if(values[i].getShortJavaTypeName().equalsIgnoreCase("string")) 
            {
              try {
                    double d = Double.parseDouble(values[i].getString());
                    total += d;
                  } 
                catch (Exception e)  
                  {
                    return null;
                  } 
            }  
            else total+=values[i].getDouble();
          }

          Field value = new Field(total);
          BucketStyle.BucketDescription bd = ((VariablePieChartStyle) sty).chooseRenderStyle(value, (AdvancedStyleModifiers)stymods);
    
          PieChartStyle stpc = (PieChartStyle) bd.style;
          if(stpc==null)
            return null;

          w= h= (int)(2.5* ((PieChartStyleModel)stpc.getModel()).getPieRadius());

          if (bd.styleMods != null && bd.styleMods instanceof PieChartStyleModifiers)
            {
              w = (int) ( ((PieChartStyleModifiers) bd.styleMods).getPieRadius() * 2.5 );
              h = w;
            }
      }
        
      // A spot on or beyond the tile's minimum edges, or beyond its maximum edges, returns
      // emptyPos.
      if(pos == null || pos[0] <= tileMBR.getMinX() || pos[0] > tileMBR.getMaxX() || pos[1] <=tileMBR.getMinY() || pos[1] > tileMBR.getMaxY())
        {
          return emptyPos;
        }
     
        
      //pos[0],[1] should be the center, if this point is on the edge of tile and there is not enough space to 
      //render the chart, move more inner of the tile.
      if(pos[0] - w/2 <= tileMBR.getMinX())
        pos[0] = (float) (tileMBR.getMinX() + w/2 + 1.0);

      if(pos[1] - h/2 <= tileMBR.getMinY())
        pos[1] = (float) (tileMBR.getMinY() + h/2 + 1.0);
      
      if(pos[0] + w/2 >= tileMBR.getMaxX())
        pos[0] = (float) (tileMBR.getMaxX() - w/2 - 1.0);
      
      if(pos[1] + h/2 >= tileMBR.getMaxY())
        pos[1] = (float) (tileMBR.getMaxY() - h/2 - 1.0);
      
      return (new Point2D.Double (pos[0],pos[1]));
      
    }

  /**
   * Public instance method, so a subclass can change which themes are sent to HeatMapRenderer in
   * render and are left out by label.
   */
  public boolean isHeatMapTheme(Theme t, VisContext vc) {
    return ThemeUtils.isHeatMapTheme(t.getDefinition(), vc);
  }
  
  /**
   * Only acts for PDF output: the graphics must be an XDOGraphics2D, and a data source, a
   * temporary directory and a style name must all be present. Marker and text styles are passed on
   * for font registration, other styles are ignored.
   */
  public static void checkRegisterTTFforPDF( String name, Style sty, String dataSource, Graphics2D g2d ) 
  {      
      String tempDir = PDFTTFcache.getTemporaryDirectory();
      
      if ( sty == null || dataSource == null || tempDir == null )
        return;
      
      if ( g2d == null || ! ( g2d instanceof XDOGraphics2D ) || name == null  )
        return;
      
      DataSourceI ds = DSManager.get( dataSource );
      
      if ( ds == null )
        return;
      
      if ( sty instanceof StyleMarker || sty instanceof StyleText ) 
        {
          String owner = ds.getOwner();
          String sname = name;
        
          // A name of the form "OWNER1:M.STAR" takes its owner from the part before the first
          // colon; a colon at position 0 is ignored and the data source owner is kept.
          if ( name.indexOf( ':' ) > 0 )
            {
              int idx = name.indexOf( ':' );
              owner = name.substring( 0, idx );
              sname = name.substring( idx+1, name.length() );
            }
          registerTTFforPDF(sty, dataSource, owner, g2d);
        }
      
      return ;
  } 
    
  /**
    * Registers the TTF font of a marker or text style with the PDF generator
    */
  private static void registerTTFforPDF(Style sty, String dsrc, String  owner, Graphics2D g2dPdf) 
    {  
    // Marker styles supply a font only when their model reports type 6, which has a TrueType font,
    // and text styles only when they carry an embedded TrueType font; otherwise nothing is
    // registered.
    String tempDir = PDFTTFcache.getTemporaryDirectory();
    
    if ( sty == null || g2dPdf == null || tempDir == null || dsrc == null || owner == null )
      return;
    
    if ( ! ( g2dPdf instanceof XDOGraphics2D ) )
      return;
    
    Font ttfont = null;
    
    if ( sty instanceof StyleMarker ) 
      {
      StyleMarker sm = ( StyleMarker ) sty;
     
      if ( ( ( MarkerStyleModel ) sm.getModel() ).getMarkerType()  == 6 ) 
        {
          ttfont = ((MarkerStyleModel) sm.getModel()).getTruetypeFont().getFont();
        }
      }
    
    else if ( sty instanceof StyleText ) 
      {
      StyleText st = ( StyleText ) sty;
      
      if( ((TextStyleModel) st.getModel()).getEmbeddedTTFont() != null )
        ttfont = ((TextStyleModel) st.getModel()).getFont();
      }
    
    
    if ( ttfont == null )
      return;
    
    String ttfName = ttfont.getFontName();
        
    if ( ttfName == null )
      return;
    
    
    String ttfreg = PDFTTFcache.getFilePathForTTF( ttfName );
    
    // The file name is the lower-cased data source and owner plus the font name with spaces
    // replaced by "-_-". Data source "mvdemo", owner "OWNER1" and font "My Font" give
    // "mvdemo_owner1_-_My-_-Font.ttf".
    String fileName = dsrc  +  "_" + owner + "_-_" ; 
    String tfname = ttfName.replaceAll( " ", "-_-" );
    
    fileName = fileName.toLowerCase() + tfname + ".ttf";
    
    // The font is registered only when the cache has no path for it, or a path that differs,
    // ignoring case, from the temporary directory plus this file name.
    if ( ttfreg == null || ! ttfreg.equalsIgnoreCase( tempDir + fileName ) ) 
      {                  
         PDFTTFcache.registerTTF( ttfName, fileName, ( XDOGraphics2D ) g2dPdf );
      }        
    
    return;
    } 

  }
