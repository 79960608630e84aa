/*
 * Draws raster map layers into a Graphics2D: image and WMTS themes supplied as encoded byte
 * arrays, and GeoRaster themes whose producer supplies RenderedImages. render picks a path from
 * the theme type and format. Common image formats go through renderImageTheme and renderImage,
 * with TIFF data decoded by JAI in renderTIFFImage. Other formats go to a CustomImageRenderer
 * looked up by format, and anything not an ImageTheme is treated as a GeoRaster theme. Each
 * image's ground MBR is mapped to device pixels through the context's affine transform, then drawn
 * with optional alpha and map rotation. The currentFormat field is written by renderImageTheme
 * before each renderImage call and read there, so renderImage depends on that order.
 */
package oracle.sdovis;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.jai.BorderExtender;
import javax.media.jai.Interpolation;
import javax.media.jai.InterpolationBicubic;
import javax.media.jai.InterpolationBicubic2;
import javax.media.jai.InterpolationBilinear;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.operator.MedianFilterDescriptor;
import javax.media.jai.operator.ShearDescriptor;
import javax.media.jai.operator.TransposeDescriptor;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.theme.GeoRasterThemeDefinition;
import oracle.sdovis.theme.GeoRasterThemeProducer;
import oracle.sdovis.theme.ImageThemeDefinition;
import oracle.sdovis.theme.WMTSThemeDefinition;
import oracle.sdovis.util.ImageUtils;

/**
 * Provides image rendering functionality.
 * 
 * It can render 
 * <ul>
 * <li> an image theme (ImageTheme)
 * <li> a WMTS theme (WMTSTheme)
 * <li> a GeoRaster theme (GeoRasterTheme)
 * </ul>
 */
public class ImageRenderer implements Renderer
{
  static { 
    // disable JAI native acceleration
    System.setProperty("com.sun.media.jai.disableMediaLib", "true");
  }

  /**
   * Static so the public static renderImage method can log through the same logger as the instance
   * methods.
   */
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  
  /**
   * format of the image (content type) to be rendered
   */
  private String currentFormat=null;


  /**
   * Does nothing; these themes need no setup before render is called.
   */
  public void prepare()
  {
  }
  
  /**
   * Chooses a rendering path from the theme type and its format string, upper-cased. Example:
   * format "image/png" becomes "IMAGE/PNG" and passes the prefix test, so renderImageTheme draws
   * it. A format such as "XYZ" is looked up as a custom renderer, and if none is registered an
   * error naming the format is logged and nothing is drawn.
   */
  @Override
  public void render(Graphics2D g2, Theme t, VisContext vc)
  {
    if( t instanceof ImageTheme)
    {
      ImageTheme it = null;
      try
      {
        it =(ImageTheme) t;
      }
      catch(Exception e)
      {
        log.severe(e.getMessage());
        return;
      }

      String fmt = null;
      
      // get the image format (content type)
      if(it instanceof WMTSTheme)
      {
        WMTSThemeDefinition idef = 
          (WMTSThemeDefinition) it.getDefinition();
        // The definition must return a non-null format, since it is upper-cased without a check.
        fmt = idef.getFormat().toUpperCase();
      }
      else
      {
        ImageThemeDefinition idef = 
          (ImageThemeDefinition) it.getDefinition();
        
        fmt = idef.getImageFormat().toUpperCase();
      }
      
      log.finer("format of image theme data: "+ fmt);
      // The named formats are compared exactly, so "TIF" or a padded " PNG" matches only through
      // the trimmed IMAGE/ prefix test, and otherwise falls through to the custom renderer lookup.
      if("GIF".equals(fmt) || "JPEG".equals(fmt) || "JPG".equals(fmt) || "PNG".equals(fmt) ||
          "TIFF".equals(fmt) || fmt.trim().startsWith("IMAGE/"))
      {
        renderImageTheme(g2, it, vc.getImageScaling(), vc);
      }
      else
      {
        // The upper-cased format string is the key for finding a custom renderer.
        CustomImageRenderer cir = GlobalVisContext.findCustomImageRenderer(fmt);
        if(cir != null)
        {
          renderImageThemeUsingCIR(g2, it, cir, vc.getImageScaling(), vc);
        }
        else
        {
          log.severe(RSBundle.getMsg("MAPVIEWER-01011") + fmt);
        }
      }
    }
    else
    {
      // Every theme that is not an ImageTheme is taken to be a GeoRaster theme; if the cast fails,
      // the error is logged with its stack trace and nothing is drawn.
      GeoRasterTheme gt = null;
      try
      {
        gt =(GeoRasterTheme) t;
      }
      catch(Exception e)
      {
        log.log(Level.SEVERE,e.getMessage(),e);
        return;
      }

      renderGeoRasterTheme(g2, gt, vc.getImageScaling(), vc);
    }
  }

  @Override
  public void label(Graphics2D g2, Theme t, VisContext vc)
  {
    // do nothing: image does not have label
  }


  /**
   * Draws each encoded image of the theme at its matching MBR: images[i] pairs with mbrs[i], so
   * mbrs must be in the same order and hold at least as many entries. Returns without drawing when
   * there are no images.
   */
  private void renderImageTheme(Graphics2D g2, ImageTheme it,
    boolean imgScaling, VisContext vc)
  {
    byte[][] images = it.getImages();
    double[][] mbrs = it.getMBRs();

    if( images == null || images.length==0)
    {
      return;
    }
    for( int i=0; i< images.length; i++)
    {
      // the theme decorator's opacity, if it is between 0 (inclusive)
      // and 1 (exclusive), overrides the alpha value.
      float alpha = 0f;
      float transparency = 0f;

      // For WMTS themes alpha starts at 0, so unless the decorator opacity lies in [0,1) no alpha
      // composite is set and the image draws opaque. Image themes start from the definition's
      // alpha instead. Example: opacity 0.5 gives alpha 0.5, while opacity 1 keeps the
      // definition's value.
      if(it instanceof WMTSTheme) {
         // currentFormat is set before every renderImage call because renderImage reads it to
         // choose the TIFF path; the raw format is stored, and renderImage compares it without
         // regard to case.
         currentFormat = ((WMTSThemeDefinition) it.getDefinition()).getFormat();
         transparency = it.getDecorator().getOpacity();
         if( transparency>=0 && transparency<1) {
            alpha = transparency;
         }
      } else {
         currentFormat = ((ImageThemeDefinition) it.getDefinition()).getImageFormat();
         // get alpha value from image theme definition
         alpha = ((ImageThemeDefinition) it.getDefinition()).getAlpha();
         // get the transparency value out of the theme's decorator
         transparency = it.getDecorator().getOpacity();
         if( transparency>=0 && transparency<1) {
           alpha = transparency;
         }
      }
      renderImage(g2, images[i], mbrs[i], imgScaling, alpha, vc);
    }
  }


  /**
   * Decodes one image with ImageIO, maps its MBR corners to device pixels and draws it. TIFF data
   * is handed to renderTIFFImage instead. The mbr array is read as minX, minY, maxX, maxY.
   */
  private void renderImage(Graphics2D g2, byte[] image, double[] mbr,
    boolean imgScaling, float alpha, VisContext vc)
  {
    log.finest("image[].length="+image.length);

    Image img = null;

    // Any format containing TIF in any case, such as "image/tiff", takes the JAI-based TIFF path.
    if (currentFormat != null
        && (currentFormat.equalsIgnoreCase("TIFF") || currentFormat
            .toUpperCase().indexOf("TIF") > -1)) {
      renderTIFFImage(g2, image, mbr, imgScaling, alpha, vc);
      return;
    }
    try
    {
      // ImageIO.read returns null when no installed reader recognises the bytes; that case draws
      // nothing, through the img != null test below, and does not reach this catch.
      img = ImageIO.read(new ByteArrayInputStream(image));
    }
    catch(Exception ex)
    {
      // could not convert the image bytes into an image
      log.severe(RSBundle.getMsg("MAPVIEWER-01012"));
      return;
    }

    log.finest("image ground mbr="+mbr[0]+","+mbr[1]+" "+mbr[2]+","+mbr[3]);

    Point2D ul = new Point2D.Double();
    Point2D lr = new Point2D.Double();

    AffineTransform mAT = vc.getAffineXF();

    // Upper-left is the ground point (minX, maxY) and lower-right is (maxX, minY), because device
    // y grows downward. With no transform both points stay at (0,0).
    if( mAT != null)
    {
      mAT.transform(new Point2D.Double(mbr[0], mbr[3]), ul);
      mAT.transform(new Point2D.Double(mbr[2], mbr[1]), lr);
    }

    if(img != null)
    {
      // Truncation to int sets the top-left pixel; for example ul = (10.7, 20.2) draws at (10,
      // 20).
      int sx = (int)ul.getX();
      int sy = (int)ul.getY();

      int iw = img.getWidth(null);
      int ih = img.getHeight(null);

      log.finest("image width: "+iw+", height:"+ih);
      log.finest("rendering image at: "+sx+", "+sy);

      Composite cOld = null;
      // An alpha composite is used only for alpha strictly between 0 and 1. Both 0 and 1 draw with
      // the current composite, so alpha 0 does not hide the image.
      if( alpha>0 && alpha<1)
      {
        cOld = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(
          AlphaComposite.SRC_OVER, alpha));
      }

      // The current transform and interpolation hint are saved so they can be put back after a
      // rotated draw. A missing hint is recorded as nearest neighbour so the restore always sets a
      // concrete value.
      AffineTransform aft = g2.getTransform();
      Object hint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
      if ( hint == null ) hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
      try
      {
        boolean applyRotation = false;
        // Map rotation applies unless MapMaker.isSpecial reports the query window as special.
        // Degrees are converted to radians with the sign reversed, about the query window centre
        // in device space; rotation 90 gives -π/2. setTransform replaces the whole transform
        // rather than adding to it, and bilinear interpolation is used for the rotated draw.
        if(vc.getRotation() != 0 && !MapMaker.isSpecial(vc.getQueryWindow()))
        {
            double rotation = -1 * vc.getRotation() * Math.PI/180;
            
            Point2D center = new Point2D.Double();
            mAT.transform(new Point2D.Double(vc.getQueryWindow().getCenterX(),
                                             vc.getQueryWindow().getCenterY()),
                          center);
            AffineTransform rot = AffineTransform.getRotateInstance(rotation,
                                                                    center.getX(),
                                                                    center.getY());
            g2.setTransform(rot);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            applyRotation = true;
        }

        // With scaling, the image is stretched over the device box, and the +1 makes the span
        // include both corner pixels. Example: ul.x 10 and lr.x 265.5 give (int)256.5 = 256 pixels
        // wide.
        if(imgScaling)
        {
          g2.drawImage(img, sx, sy,
            (int)(lr.getX() - ul.getX() + 1),
            (int)(lr.getY() - ul.getY() + 1), null);
        }
        else
        {
          log.finest("Drawing image in original resolution.");
          // Without scaling, the image keeps its own size. When either test point lies inside the
          // device window it is drawn one pixel larger in each direction; otherwise it is drawn at
          // its natural size.
          if (vc.getDeviceWindow().contains( 10 , ih - sy ) ||
              vc.getDeviceWindow().contains( iw -  sx , 10  ))
          {
            g2.drawImage(img, sx, sy, iw + 1, ih + 1, null);
          }
          else
          {
            g2.drawImage(img, sx, sy, null);
          }
        }

        // The saved state is restored here only after a rotated draw; the catch below restores it
        // whether or not rotation was applied.
        if ( applyRotation )
        {
            g2.setTransform(aft);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        }
      }
      catch(Exception ex)
      {
        // restore the previous affine transform
        g2.setTransform(aft);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        log.severe(ex.getMessage());
      }
      finally
      {
        // The composite is put back only when the same alpha test replaced it above.
        if( alpha>0 && alpha<1)
        {
          try
          {
            g2.setComposite(cOld);
          }
          catch( Exception ex)
          {
            // ignore
          }
        }
        // The decoded image is removed from the image tracker and flushed once drawing has been
        // tried, because nothing uses it afterward.
        if( img != null) {
          ImageUtils.removeImageFromTracker(img);
          img.flush();
          img = null;
        }
      }
    }
  }

  /**
   * Hands all images and MBRs of the theme to the custom renderer in one call, along with the
   * query window, device window and ground-to-device transform. Any exception it throws is logged
   * with its stack trace instead of propagating.
   */
  private void renderImageThemeUsingCIR(Graphics2D g2, ImageTheme it,
    CustomImageRenderer cir, boolean imageScaling, VisContext vc)
  {
    byte[][] images = it.getImages();
    double[][] mbrs = it.getMBRs();

    if( images == null || images.length==0)
    {
      return;
    }
    try
    {
      cir.renderImages(g2, images, mbrs,vc.getQueryWindow(),
        vc.getDeviceWindow(), vc.getAffineXF(),
        imageScaling);
    }
    catch(Exception e)
    {
      log.log(Level.SEVERE,e.getMessage(),e);
    }
    images = null;
    mbrs =null;
  }
  
  /**
   * Draws every image the GeoRaster producer prepared, pairing mbrs[i] with the producer's i-th
   * image, rotation data, masks and model location. After the loop, if the producer prepared the
   * data with reprojection, the context's whole map image may be median filtered and drawn over
   * the map.
   */
  private void renderGeoRasterTheme(Graphics2D g2, GeoRasterTheme gt,
    boolean imgScaling, VisContext vc)
  {
    double[][] mbrs = gt.getMBRs();

    GeoRasterThemeProducer gp = (GeoRasterThemeProducer) gt.getProducer();
    GeoRasterThemeDefinition gd = (GeoRasterThemeDefinition) gt.getDefinition();

    // Returns with a warning when there are no MBRs or the producer holds no images; the producer
    // is used here without a null check.
    if( mbrs == null || mbrs.length==0 || gp.getRenderedImages().size() ==0)
    {
      log.warning("GeoRaster theme " + gt.getName() + " has no rendered images.");
      return;
    }
    // Gathers the reprojection mask of every image so that their boundaries can be filtered
    // together after all images are drawn.
    Vector<JSDOGeometry> reprojectionMasks = new Vector<JSDOGeometry>();

    for( int i=0; i< mbrs.length; i++) {

      RenderedImage ri = gp.getRenderedImage(i);

      // Entries without an MBR or an image are skipped, while the index stays in step with the
      // producer's per-image data.
      if(mbrs[i] == null || ri==null) {
        continue;
      }

      double imgRot = 0L;
      int imgTransf = 0;
      Point2D imgRotRef = null;
      boolean imgFlip = gp.isImageFlipped(i);
      JSDOGeometry imgMask = null;

      // Rotation data is fetched only for a non-zero rotation. Otherwise imgRot stays 0, so
      // renderGeoRasterImage skips transformImage, and imgMask stays null.
      double rotation = gp.getImageRotation(i);

      if( rotation != 0L) {
        imgRot = rotation;
        imgRotRef = gp.getImageRotationRefPoint(i);
        imgMask = gp.getImageRotationMask(i);
        imgTransf = gp.getImageTransformation(i);
      }

      // the alpha value comes from the theme definition; the theme decorator's
      // opacity, if it is between 0 (inclusive) and 1 (exclusive), overrides it.
      float alpha = gd.getAlpha();
      float transparency = gt.getDecorator().getOpacity();
      // Example: a definition alpha of 0.8 with decorator opacity 0.3 draws at 0.3, while opacity
      // 1 keeps 0.8.
      if( transparency>=0 && transparency<1)
        alpha = transparency;

      Vector<JSDOGeometry> polyMasks = null;

      // A single polygon mask from the producer takes precedence over the mask map. With a join
      // column, masks are looked up by the i-th GeoRaster id, so getGeoRasterIds must line up with
      // the image indices. Without one, every image uses the entry keyed "1". A missing key leaves
      // polyMasks null.
      if( gp.getPolygonMask() != null) {
        polyMasks = new Vector<JSDOGeometry>();
        polyMasks.add(gp.getPolygonMask());
      }
      else if(gp.getPolygonMasks() != null &&
        gp.getPolygonMasks().size()>0) {
        if( gd.getPolygonMaskGeoRasterJoinColumn() != null) {
          // polygon masks mapped to each GeoRaster image
          String georasterId = gp.getGeoRasterIds().get(i);
          polyMasks = gp.getPolygonMasks().get(georasterId);
        }
        else {
          // exactly one polydata. 
          polyMasks = gp.getPolygonMasks().get("1");
        }
      }

      // image reprojection mask provided by the producer
      JSDOGeometry reprojMask = gp.getImageReprojectionMask(i);

      // The reprojection mask clips this image together with any polygon masks, and it is also
      // kept for the boundary filtering after the loop.
      if( reprojMask != null) {
        if(polyMasks == null) {
          polyMasks = new Vector<JSDOGeometry>();
        }
        polyMasks.add(reprojMask);
        // adjacent image boundaries will be filtered later, if no filter specified
        reprojectionMasks.add(reprojMask);
      }

      // model location of the image
      String modelLocation = gp.getImageModelLocation(i);
      
      // The interpolation hint comes from the definition, and hasQueryWindow2 lets
      // renderGeoRasterImage wrap the start position across the device width.
      renderGeoRasterImage(g2, ri, mbrs[i], imgScaling, alpha, vc,
        polyMasks, imgRot, imgRotRef, imgFlip, imgMask, imgTransf,
        modelLocation,
        gd.getRenderInterpolationHint(), gp.hasQueryWindow2());
      mbrs[i] = null;
    }
    mbrs = null;
    // This step works on the whole map image held by the context, not on a single GeoRaster image,
    // and runs only when the producer reprojected and has images.
    if(gp.isPreparedWithReprojection() && gp.getRenderedImages().size()>0) {
       Image img = vc.getMapImage();
       if(img != null) {
         // When the definition asks for filtering, a 3x3 median filter runs over the whole map
         // image and the result is drawn over it at the origin.
         if(((GeoRasterThemeDefinition) gp.getTheme().getDefinition()).getFilterReprojectionResult()) {
           // apply a median filter on the reprojected result
           ParameterBlock pb = new ParameterBlock();
           pb.addSource(img);
           pb.add(MedianFilterDescriptor.MEDIAN_MASK_SQUARE);
           pb.add(3); // this is a 3 x 3 mask size.
           BufferedImage bmnew = JAI.create("MedianFilter", pb, null).getAsBufferedImage();

           if(bmnew != null) {
              g2.drawImage(bmnew, 0, 0, null);
              log.info("Median filter applied on reprojected result." );
              bmnew.flush();
              bmnew = null;
           }
         } 
         else if(reprojectionMasks.size()>0 && gp.getRenderedImages().size()>1) {
           ParameterBlock pb = new ParameterBlock();
           pb.addSource(img);
           pb.add(MedianFilterDescriptor.MEDIAN_MASK_SQUARE);
           pb.add(3); // this is a 3 x 3 mask size.
           BufferedImage bmnew = JAI.create("MedianFilter", pb, null).getAsBufferedImage();
           // keep the filtered result only along the reprojection mask boundaries
           BufferedImage filterImage = filterReprojectionBoundaries(bmnew, reprojectionMasks, vc.getQueryWindow());
           if(filterImage != null) {
              g2.drawImage(filterImage, 0, 0, null);
              log.info("Filter applied on adjacent boundaries of reprojected result." );
              filterImage.flush();
              filterImage = null;
           }
         }
       }
    }
  }

  /**
   * Converts one GeoRaster image to a BufferedImage and applies, in this order, flip, rotation or
   * shear, the rotation mask and the polygon masks. It then scales the result with JAI to the
   * device box of its MBR and draws it with optional alpha and map rotation.
   */
  private void renderGeoRasterImage(Graphics2D g2, RenderedImage ri, double[] mbr,
    boolean imgScaling, float alpha, VisContext vc, Vector<JSDOGeometry> mask,
    double imgRot, Point2D imgRotRefPoint, boolean imgFlip, JSDOGeometry imgMask,
    int imgTransf, String modelLocation,
    String renderInterpolateHint, boolean hasQueryWindow2)
  {
    log.finest("image ground mbr="+mbr[0]+","+mbr[1]+" "+mbr[2]+","+mbr[3]);

    Point2D ul = new Point2D.Double();
    Point2D lr = new Point2D.Double();

    int iw = ri.getWidth();
    int ih = ri.getHeight();

    AffineTransform mAT = vc.getAffineXF();

    if( mAT != null)
    {
      mAT.transform(new Point2D.Double(mbr[0], mbr[3]), ul);
      mAT.transform(new Point2D.Double(mbr[2], mbr[1]), lr);
    }

    if(ri != null)  // ri could be a Planar Image
    {
      // off is zero, so the start and end pixels are just the truncated corner positions.
      double off =0;

      int sx = (int)(ul.getX()-off);
      int sy = (int)(ul.getY()-off);
      int ex = (int)(lr.getX()+off);
      int ey = (int)(lr.getY()+off);

      // With a second query window the start x is wrapped across the device width while the width
      // ex - sx is kept. Example: device width 800, sx -100 and ex 199 give width 299, so sx
      // becomes 501 and ex becomes 800. If sx is at or past the right edge, the image moves to x
      // 0.
      if (hasQueryWindow2) {
        Rectangle2D rect = vc.getDeviceWindow();
        if (sx >= rect.getWidth() ) {
          int lrx = ex - sx;
          sx = 0;
          ex = lrx;
        }
        else if (sx < 0) {
          int lrx = ex - sx;
          sx =(int) rect.getWidth() - lrx;
          ex = sx + lrx;
        }
      }
      log.finest("image width: "+iw+", height:"+ih);
      log.finest("rendering image at: "+sx+", "+sy+", "+ex+", "+ey);

      BufferedImage bimage = null;
      // Only BufferedImage and PlanarImage sources can be drawn; any other RenderedImage is logged
      // and skipped.
      if( ri instanceof BufferedImage) {
        log.finer("Rendered Image is buffered image.");
        bimage = (BufferedImage) ri;
      }
      else {
        log.finer("Rendered Image is not buffered image.");
        if( ri instanceof PlanarImage == false) {
          log.info("Unable to render this type of Java Image.");
          return;
        }
        bimage = ((PlanarImage)ri).getAsBufferedImage();
        log.finer("Planar Image converted to BufferedImage.");
      }
      if(bimage == null) {
        log.info("Unable to render null image.");
        // not an image supported
        return;
      }

      // flip first
      if( imgFlip) {
        bimage = flipImage(bimage);
      }
      // rotate
      if( imgRot != 0L) {
        bimage = transformImage(bimage, imgRot, imgRotRefPoint, imgTransf);
      }
      // apply image mask
      if( imgMask != null) {
        // The rotation mask is applied on its own before the polygon masks; both use the same
        // mapping from ground MBR to image pixels.
        Vector<JSDOGeometry> iMask = new Vector<JSDOGeometry>();
        iMask.add(imgMask);
        bimage = applyPolygonMask(bimage, mbr, iMask, modelLocation);
      }
      // apply polygon mask
      if(mask != null) {
        bimage = applyPolygonMask(bimage, mbr, mask, modelLocation);
      }

      Composite cOld = null;
      // As in renderImage, an alpha composite is used only for alpha strictly between 0 and 1.
      if( alpha>0 && alpha<1) {
        cOld = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(
          AlphaComposite.SRC_OVER, alpha));
      }
      BufferedImage bmnew = null;
      AffineTransform aft = g2.getTransform();

      try
      {
        /* scale the image with JAI */
        if( !imgScaling) {
          // A false imgScaling only produces a warning; GeoRaster images are scaled either way.
          log.warning("Image scaling set to false is ignored. GeoRaster image is always scaled");
        }
        // The scale factors make the output span the device box, including both end pixels.
        // Example: sx 0, ex 511 and an image 256 pixels wide give scalex 512/256 = 2.0.
        double scalex = (double)(ex-sx+1)/bimage.getWidth();
        double scaley = (double)(ey-sy+1)/bimage.getHeight();

        // The JAI scale parameters are x scale, y scale, x translation, y translation, then
        // interpolation. Translation is zero because drawImage sets the position.
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(bimage);
        pb.add((float)scalex);
        pb.add((float)scaley);
        pb.add(0.0F);
        pb.add(0.0F);
        // add an interpolation with the scale parameter. 
        BorderExtender extender = BorderExtender.createInstance(BorderExtender.BORDER_COPY);

        // A null or unrecognised hint uses nearest neighbour with no rendering hints. The bilinear
        // and bicubic kernels read neighbouring pixels, so they get a BORDER_COPY extender, which
        // fills samples beyond the edge by copying the nearest edge pixel.
        RenderingHints rh = null;
        Interpolation interp = null;
        
        if (renderInterpolateHint == null) {
          interp = new InterpolationNearest();
        }
        else if (renderInterpolateHint.equalsIgnoreCase(GeoRasterThemeDefinition.RENDER_INTERPOLATE_BILINEAR)) {
          interp = new InterpolationBilinear();
          rh = new RenderingHints(JAI.KEY_BORDER_EXTENDER, extender);
        }
        else if (renderInterpolateHint.equalsIgnoreCase(GeoRasterThemeDefinition.RENDER_INTERPOLATE_BICUBIC)) {
          interp = new InterpolationBicubic(8);
          rh = new RenderingHints(JAI.KEY_BORDER_EXTENDER, extender);
        }
        else if (renderInterpolateHint.equalsIgnoreCase(GeoRasterThemeDefinition.RENDER_INTERPOLATE_BICUBIC2)) {
          interp = new InterpolationBicubic2(8);
          rh = new RenderingHints(JAI.KEY_BORDER_EXTENDER, extender);
        }
        else {
          interp = new InterpolationNearest(); // fallback for unknown hints
        }
        log.finest("Rendering interpolation hint: " + renderInterpolateHint);
        pb.add(interp);

        bmnew = JAI.create("scale", pb, rh).getAsBufferedImage();
        
        boolean applyRotation = false;
        // The same map rotation as in renderImage, except that the interpolation hint is not
        // changed here.
        if(vc.getRotation() != 0 && !MapMaker.isSpecial(vc.getQueryWindow()))
        {
            double rotation = -1 * (vc.getRotation() * Math.PI/180);
            
            Point2D center = new Point2D.Double();
            mAT.transform(new Point2D.Double(vc.getQueryWindow().getCenterX(),
                                             vc.getQueryWindow().getCenterY()),
                          center);
            AffineTransform rot = AffineTransform.getRotateInstance(rotation,
                                                                    center.getX(),
                                                                    center.getY());
            g2.setTransform(rot);
            applyRotation = true;
        }

        // Drawn at its own size, because the JAI scale already produced the final pixel
        // dimensions.
        g2.drawImage(bmnew, sx, sy, null);

        if ( applyRotation )
        {
            g2.setTransform(aft);
        }
      }
      catch(Exception eix)
      {
        // restore the previous affine transform
        g2.setTransform(aft);
        log.severe(eix.getMessage());
      }
      finally
      {
        if( alpha>0 && alpha<1)
        {
          try
          {
            g2.setComposite(cOld);
          }
          catch( Exception exc)
          {
            // ignore
          }
        }
        // The scaled copy is flushed whether drawing succeeded or failed.
        if( bmnew != null) {
          bmnew.flush();
          bmnew = null;
        }
      }
    }
  }

  /**
   * Returns a new ARGB copy of the image in which pixels outside the mask shapes are transparent;
   * with a null image or no masks the input is returned unchanged. Each mask is applied in turn
   * with DST_IN, so with several masks only pixels inside all of them keep their alpha.
   */
  private BufferedImage applyPolygonMask(BufferedImage bimage, double[] mbr,
    Vector<JSDOGeometry> mask, String modelLocation)
  {
    // if mask == null then return
    if(bimage == null)
      return bimage;

    if(mask == null || mask.size()<=0)
      return bimage;

    // create transparent image
    BufferedImage argbimage = new BufferedImage(bimage.getWidth(),
      bimage.getHeight(),
      BufferedImage.TYPE_INT_ARGB);
    
    // copy bimage on to argbimage
    Graphics2D gg = argbimage.createGraphics();
    gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);

    gg.drawImage(bimage, 0, 0, null);


    // set the mask on the argb image

    // get the transform from mbr to image dimension
    XFViewPort mXFViewPort = new XFViewPort();
    // The viewport maps the ground MBR onto the image's pixel grid, so mask geometries given in
    // ground coordinates land on the matching pixels.
    mXFViewPort.setStrict(true);
    mXFViewPort.setDataView( mbr[0],mbr[1],mbr[2],mbr[3]);
    mXFViewPort.setDeviceView(0,0, bimage.getWidth(), bimage.getHeight());
    AffineTransform transf = mXFViewPort.getAffineTransform();
    
    for( int i=0; i< mask.size(); i++)
    {
      JSDOGeometry maskElem = mask.get(i);
      Shape shp = maskElem.createShape(transf);
      // Each shape is filled into a fresh transparent image. Under DST_IN only the alpha of the
      // filled area counts, so the fill colour has no effect.
      BufferedImage maskimage = new BufferedImage(bimage.getWidth(), bimage.getHeight(), BufferedImage.TYPE_INT_ARGB);
      
      // draw the mask shape in a temporary image
      Graphics2D mg = maskimage.createGraphics();
      // Antialiasing gives edge pixels partial alpha, so the masked edge fades over about one
      // pixel instead of cutting sharply.
      mg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);        
      mg.setPaint(Color.blue);
      mg.fill(shp);
      // dispose 
      mg.dispose();

      // keep only the pixels inside the mask shape
      gg.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
      gg.drawImage(maskimage, 0, 0, null);
    }

    // finally, dispose all graphics resources
    gg.dispose();

    return argbimage;
  }

  /**
   * Returns an ARGB copy of the image that keeps pixels only in a stroke along each mask outline
   * and leaves the rest transparent; returns null for a null image or no masks. Masks are mapped
   * through the given rectangle, here the query window, because the input is the whole map image.
   */
  private BufferedImage filterReprojectionBoundaries(BufferedImage bimage, Vector<JSDOGeometry> masks, Rectangle2D mbr) {

    // if mask == null then return
    if(bimage == null)
      return null;

    if(masks == null || masks.size()<=0)
      return null;

    // create transparent image
    BufferedImage argbimage = new BufferedImage(bimage.getWidth(),
      bimage.getHeight(),
      BufferedImage.TYPE_INT_ARGB);
    
    // copy bimage on to argbimage
    Graphics2D gg = argbimage.createGraphics();
    gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);

    gg.drawImage(bimage, 0, 0, null);

    // get the transform from mbr to image dimension
    XFViewPort mXFViewPort = new XFViewPort();
    mXFViewPort.setStrict(true);
    mXFViewPort.setDataView( mbr.getMinX(),mbr.getMinY(), mbr.getMaxX(), mbr.getMaxY());
    mXFViewPort.setDeviceView(0,0, bimage.getWidth(), bimage.getHeight());
    AffineTransform transf = mXFViewPort.getAffineTransform();
    
    BufferedImage maskimage = new BufferedImage(bimage.getWidth(), bimage.getHeight(), BufferedImage.TYPE_INT_ARGB);

    Graphics2D mg = maskimage.createGraphics();
    mg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);        

    for( int i=0; i< masks.size(); i++) {
      JSDOGeometry maskElem = masks.get(i);

      // draw the mask in a temporary image
      Shape shp = maskElem.createShape(transf); 
       
      // draw the shape boundaries in RED with boldness
      mg.setColor(Color.red);
      // The 4-pixel stroke is centred on the outline, keeping about 2 pixels on each side. All
      // outlines go into one mask image, so the union of the strips is kept by the single DST_IN
      // draw.
      mg.setStroke(new BasicStroke(4.0f));
      mg.draw(shp);
    }
    // dispose        
    mg.dispose();

    gg.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
    gg.drawImage(maskimage, 0, 0, null);

    gg.dispose();

    return argbimage;
  }

  /**
   * Flips the image top to bottom with the JAI transpose operator; returns null for null input.
   */
  private BufferedImage flipImage(BufferedImage bimage) {
    if(bimage == null) return null;
    return
      JAI.create("transpose", bimage,
      TransposeDescriptor.FLIP_VERTICAL).getAsBufferedImage();

  }
  /**
   * Converts imgRot from degrees to radians with the sign reversed. For imgTransf 2 or 3 it shears
   * horizontally or vertically, using that radian value as the shear amount. Otherwise it rotates
   * about the reference point, or about the image centre when none is given. Example: a 256x128
   * image with imgRot 90 and no reference point rotates by -π/2 about (128, 64).
   */
  private BufferedImage transformImage(BufferedImage bimage, double imgRot,
    Point2D imgRotRefPoint, int imgTransf)
  {
    if(bimage == null) return null;

    double rotation = -1 * (imgRot * Math.PI) / 180;
    BufferedImage transfImg = null;

    ParameterBlock pb = null;

    pb = new ParameterBlock();
    pb.addSource(bimage);
    

    if( imgTransf == 2 || imgTransf == 3) {
      // shear: 2 is horizontal, 3 is vertical
      pb.add((float)rotation);
      if(imgTransf == 2)
        pb.add(ShearDescriptor.SHEAR_HORIZONTAL);
      else
        pb.add( ShearDescriptor.SHEAR_VERTICAL);
      pb.add(0.0f);
      pb.add(0.0f);

      // Nearest neighbour keeps the original pixel values in the sheared image.
      pb.add(new InterpolationNearest());

      transfImg = JAI.create("shear", pb, null).getAsBufferedImage();
    }
    else {
      if(imgRotRefPoint == null) {
        // Integer division happens before the cast, so an odd width such as 257 gives a centre x
        // of 128.
        pb.add((float)(bimage.getWidth()/2));
        pb.add((float)(bimage.getHeight()/2));
      }
      else {
        pb.add((float)(imgRotRefPoint.getX()));
        pb.add((float)(imgRotRefPoint.getY()));
      }

      pb.add((float)rotation);
      pb.add(new InterpolationNearest());

      transfImg = JAI.create("rotate", pb, null).getAsBufferedImage();
    }
    return transfImg;
  }

  /**
   * Scales a 0..1 component to 0..255 and clamps values outside that range; 0.5 gives 127, and 1.2
   * gives 255.
   */
  private byte clampColorComponent( double c) {
    int tmp = (int)(c*255);
    if( tmp <0) tmp =0;
    if( tmp > 255) tmp = 255;
    return (byte) tmp;
  }

  /**
   * Decodes TIFF bytes with the JAI stream operator over an in-memory seekable stream and converts
   * the result to a BufferedImage. It then draws the image the same way renderImage does: MBR
   * corners to device pixels, optional alpha, map rotation, and scaled or natural size.
   */
  private void renderTIFFImage(Graphics2D g2, byte[] img, double[] mbr,
    boolean imgScaling, float alpha, VisContext vc) {

    if(img == null) return;
    ByteArraySeekableStream stream = null;
    try {  
      stream = new ByteArraySeekableStream(img);
    } catch(Exception e) {
      log.severe("Unable to create TIFF image.");
      return;
    }
    RenderedImage ri = JAI.create("stream", stream);

    log.finest("image ground mbr="+mbr[0]+","+mbr[1]+" "+mbr[2]+","+mbr[3]);

    Point2D ul = new Point2D.Double();
    Point2D lr = new Point2D.Double();

    AffineTransform mAT = vc.getAffineXF();

    if( mAT != null)
    {
      mAT.transform(new Point2D.Double(mbr[0], mbr[3]), ul);
      mAT.transform(new Point2D.Double(mbr[2], mbr[1]), lr);
    }

    if(ri != null)  // ri could be a Planar Image
    {
      int sx = (int)ul.getX();
      int sy = (int)ul.getY();

      int iw = ri.getWidth();
      int ih = ri.getHeight();

      log.finest("image width: "+iw+", height:"+ih);
      log.finest("rendering image at: "+sx+", "+sy);

      BufferedImage bimage = null;
      if( ri instanceof BufferedImage) {
        log.finer("Rendered Image is buffered image.");
        bimage = (BufferedImage) ri;
      }
      else {
        log.finer("Rendered Image is not buffered image.");
        // As for GeoRaster images, only BufferedImage and PlanarImage results can be drawn.
        if( ri instanceof PlanarImage == false) {
          log.info("Unable to render this type of Java Image.");
          return;
        }
        bimage = ((PlanarImage)ri).getAsBufferedImage();
        log.finer("Planar Image converted to BufferedImage.");
      }
      if(bimage == null) {
        log.info("Unable to render null image.");
        // not an image supported
        return;
      }
      Composite cOld = null;
      if( alpha>0 && alpha<1)
      {
        cOld = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(
          AlphaComposite.SRC_OVER, alpha));
      }

      AffineTransform aft = g2.getTransform();
      Object hint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
      if ( hint == null ) hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
      try
      {
        boolean applyRotation = false;
        // Rotation, interpolation hint handling and restore follow renderImage exactly.
        if(vc.getRotation() != 0 && !MapMaker.isSpecial(vc.getQueryWindow()))
        {
            double rotation = -1 * vc.getRotation() * Math.PI/180;
            
            Point2D center = new Point2D.Double();
            mAT.transform(new Point2D.Double(vc.getQueryWindow().getCenterX(),
                                             vc.getQueryWindow().getCenterY()),
                          center);
            AffineTransform rot = AffineTransform.getRotateInstance(rotation,
                                                                    center.getX(),
                                                                    center.getY());
            g2.setTransform(rot);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            applyRotation = true;
        }

        if(imgScaling)
        {
          g2.drawImage(bimage, sx, sy,
            (int)(lr.getX() - ul.getX() + 1),
            (int)(lr.getY() - ul.getY() + 1), null);
        }
        else
        {
          log.finest("Drawing image in original resolution.");
          if (vc.getDeviceWindow().contains( 10 , ih - sy ) ||
              vc.getDeviceWindow().contains( iw -  sx , 10  ))
          {
            g2.drawImage(bimage, sx, sy, iw + 1, ih + 1, null);
          }
          else
          {
            g2.drawImage(bimage, sx, sy, null);
          }
        }

        if ( applyRotation )
        {
            g2.setTransform(aft);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        }
      }
      catch(Exception ex)
      {
        // restore the previous affine transform
        g2.setTransform(aft);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        log.severe(ex.getMessage());
      }
      finally
      {
        if( alpha>0 && alpha<1)
        {
          try
          {
            g2.setComposite(cOld);
          }
          catch( Exception ex)
          {
            // ignore
          }
        }
        // The decoded image is flushed once drawing has been tried, whether or not it succeeded.
        bimage.flush();
        bimage = null;
      }
    }
  }

  /**
   * Draws the image into the graphics context <code>g2</code>
   * according to the minimum bounding rectangle <code>mbr</code>
   * of the image's ground footprint, the transparency value
   * (0 totally transparent to 1 totally opaque) of the image and
   * the viewing context information.
   * 
   * @param g2 the graphics context to draw the image
   * @param img the image to draw
   * @param mbr the minimum bounding rectangle of the
   * image's ground footprint
   * @param alpha the transparency value for the image (0 to 1)
   * @param vc the viewing context
   */
  public static void renderImage(Graphics2D g2, Image img, double[] mbr,
                                 float alpha, VisContext vc)
  {
    // A null image is only logged at the finest level, and nothing is drawn.
    if(img == null) {
      log.finest("Image is null. Rendering aborted.");
      return;
    }
    
    // Without an MBR there is no ground position, so a warning is logged and nothing is drawn.
    if(mbr != null) {

      log.finest("Image ground mbr="+mbr[0]+","+mbr[1]+" "+mbr[2]+","+mbr[3]);
  
      Point2D ul = new Point2D.Double();
      Point2D lr = new Point2D.Double();
  
      AffineTransform mAT = vc.getAffineXF();
  
      if( mAT != null)
      {
        mAT.transform(new Point2D.Double(mbr[0], mbr[3]), ul);
        mAT.transform(new Point2D.Double(mbr[2], mbr[1]), lr);
      }
  
      if(img != null)
      {
        int sx = (int)ul.getX();
        int sy = (int)ul.getY();
  
        int iw = img.getWidth(null);
        int ih = img.getHeight(null);
  
        log.finest("image width: "+iw+", height:"+ih);
        log.finest("rendering image at: "+sx+", "+sy);
  
        Composite cOld = null;
        if( alpha>0 && alpha<1)
        {
          cOld = g2.getComposite();
          g2.setComposite(AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, alpha));
        }
  
        AffineTransform aft = g2.getTransform();
        Object hint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        
        if ( hint == null ) hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        
        try
        {
          // Unlike the instance method, this one always stretches the image over the device box of
          // its MBR, with the inclusive +1 span; corners at x 0 and 99.9 give a width of 100.
          boolean applyRotation = false;
          if(vc.getRotation() != 0 && !MapMaker.isSpecial(vc.getQueryWindow()))
          {
              double rotation = -1 * vc.getRotation() * Math.PI/180;
              
              Point2D center = new Point2D.Double();
              mAT.transform(new Point2D.Double(vc.getQueryWindow().getCenterX(),
                                               vc.getQueryWindow().getCenterY()),
                            center);
              AffineTransform rot = AffineTransform.getRotateInstance(rotation,
                                                                      center.getX(),
                                                                      center.getY());
              g2.setTransform(rot);
              g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
              applyRotation = true;
          }
  
          { 
            g2.drawImage(img, sx, sy,
                  (int)(lr.getX() - ul.getX() + 1),
                  (int)(lr.getY() - ul.getY() + 1), null);
          }
  
          if ( applyRotation )
          {
              g2.setTransform(aft);
              g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
          }  
        }
        catch(Exception ex) 
        {
          // restore the previous affine transform
          g2.setTransform(aft);
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
          log.severe(ex.getMessage());
        }
        finally {
          // Only the composite is restored here. The image is neither flushed nor removed from a
          // tracker, so it stays usable by the caller.
          if( alpha>0 && alpha<1)
          {
            try
            {
              g2.setComposite(cOld);
            }
            catch( Exception ex)
            {
              // ignore
            }
          }
        }
      }
    }
    else {
      log.warning("Image MBR not defined. Rendering aborted.");
    }
  }
}
