package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SphereCG;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.LabelHelper;
import oracle.sdovis.SRS;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.svg.SVGDomUtil;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.GIFMaker;
import oracle.sdovis.util.ImageUtils;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Document;

/**
 * Graphical primitive representing a Marker.
 */
public class StyleMarker implements Style {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    static final AffineTransform idTransform = new AffineTransform();
    /**
     * This shared context has an identity transform, antialiasing on and fractional metrics off.
     * All glyph outlines here are measured with it.
     */
    static final FontRenderContext frc =
            new FontRenderContext(null, true, false);
    MarkerStyleModel bean = null;
    transient Shape markerShp = null;
    private transient Image           image         = null;
    transient StyleColor        styColor      = null;
    transient Rectangle2D       mbr           = null;
    private transient Image     urlImage      = null;
    private transient String    currentUrl    = null;

    private transient GraphicsNode svgRootNode = null;

    public StyleMarker() {
        bean = new MarkerStyleModel();
    }

    public StyleMarker(StyleModel model) {
        setModel(model);
    }

    @Override
    public void setModel(StyleModel model) {
        // Any other model type is rejected; a valid model has its transient state rebuilt straight
        // away.
        if (!(model instanceof MarkerStyleModel))
            throw new IllegalArgumentException("Not a valid Marker style model");
        bean = (MarkerStyleModel)model;
        refreshThis();
    }

    @Override
    public StyleModel getModel() {
        return bean;
    }

    public StyleMarker(String svg) throws StyleException {
        bean = new MarkerStyleModel();
        if (!parseMarker(svg))
            throw new StyleException("Invalid marker style definition.");
    }

    /**
     * create a image marker from the given image data and MARKER TYPE definition.
     * @param imageType image type.
     * @param imageData image data.
     * @param svg marker definition string.
     * @throws StyleException style exception.
     */
    public StyleMarker(int imageType, byte[] imageData, String svg) throws StyleException {
        bean = new MarkerStyleModel();
        // image marker
        bean.setMarkerType(5);
        bean.setMarkerImageBinary(imageData);
        bean.setMarkerImageType(imageType);
        // The image is decoded before the definition is parsed, so a definition with an href then
        // replaces it with the URL image.
        recreateImageMarker();

        if ((svg != null) && !parseMarker(svg) )
            throw new StyleException("Invalid marker style definition.");
    }

    /**
     * Create a marker from image.
     * @param img image.
     * @param svg marker style definition.
     */
    public StyleMarker(Image img, String svg) {
        bean = new MarkerStyleModel();
        // image marker
        bean.setMarkerType(5);
        ImageUtils.waitForImage(img);
        this.image = img;
        mbr      = new Rectangle2D.Double(0.0, 0.0,
                                  img.getWidth(null), img.getHeight(null));

        bean.setForcedWidth(img.getWidth(null));
        bean.setForcedHeight(img.getHeight(null));

        // create binary marker from image
        BufferedImage bimg = null;
        try {
            // Only a BufferedImage can be GIF-encoded. Other images are redrawn into one when the
            // cast fails.
            bimg = (BufferedImage)img;
        } catch (ClassCastException ex) {
            bimg = ImageUtils.makeBufferedImage(img);
        }
        try {
            ByteArrayOutputStream bs =
                new ByteArrayOutputStream();
            BufferedOutputStream bufs =
                new BufferedOutputStream( bs );
            GIFMaker gifM = new GIFMaker( bufs );
            gifM.encode( bimg );
            bean.setMarkerImageBinary(bs.toByteArray());
            bean.setMarkerImageType(0);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }finally{
            // The image is removed from the tracker even when encoding fails, matching the
            // waitForImage call above.
            ImageUtils.removeImageFromTracker(img);
        }

        if ((svg != null) && (svg.length() > 0))
            parseMarker(svg);
    }

    /**
     * Create a TrueType Font based Marker
     * @param ttFont True Type font.
     * @param code character code
     */
    public StyleMarker(Font ttFont, char code) {
        bean = new MarkerStyleModel();
        // TrueType symbol marker
        bean.setMarkerType(6);
        bean.setTruetypeFont(ttFont);
        bean.setGlyphCharCode(code);
    }

    /**
     * Clone.
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies the fields shallowly. Giving the copy its own model clone and
            // rebuilding the transient state keeps the two instances from sharing a model.
            StyleMarker sty = (StyleMarker) super.clone();
            sty.setModel( (StyleModel)bean.clone() );
            return sty;
        }
        catch(CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }

    }

    /**
     * return the definition of this marker.
     * @return marker definition.
     */
    @Override
    public String getDefinition() {
        return bean.toXMLString();
    }


    /**
     * re-create image marker.
     */
    private void recreateImageMarker() {
        // Once a URL is set it wins over the embedded binary, and this method always returns from
        // inside this branch.
        if( bean.getUrl() != null ) {
            try {
                if( urlImage == null ||
                    (bean.getUrl() != currentUrl)  ) {
                    byte[] bs         = null;
                    CacheGroup cg = null;

                    // The shared image cache is used only for column-driven URLs. A fixed URL is
                    // loaded once per instance and kept in urlImage.
                    if( bean.getUrlColumn() != null ) {
                        if( !CacheMgr2.isReady() )
                            CacheMgr2.init();
                        cg = CacheMgr2.getGroup("IMAGE_URL", "IMAGE_OBJECT");
                        if( cg != null ) {
                            urlImage = (Image)cg.get(bean.getUrl());
                        }
                        else {
                            // When the group is newly created it is empty, so urlImage stays null
                            // and the image is fetched and stored below.
                            CacheMgr2.createSubRegion("IMAGE_URL");
                            CacheMgr2.createImageURLGroup("IMAGE_URL", "IMAGE_OBJECT");
                            cg = CacheMgr2.getGroup("IMAGE_URL", "IMAGE_OBJECT");
                        }
                    }

                    if( urlImage == null ) {
                        try {
                            bs = Util.readBinaryFromURL(bean.getUrl());
                        } catch (Exception ex) {
                            bs = null;
                        }
                        // An unreadable URL leaves urlImage null. drawMarker then logs a warning
                        // instead of drawing.
                        if( bs == null ) {
                            log.warning("cannot load url-based marker: "+bean.getUrl());
                            urlImage = null;
                            return;
                        }
                        Image img = null;
                        try {
                            img = ImageIO.read( new ByteArrayInputStream(bs) );
                        } catch (IOException ex) {
                        }
                        urlImage = ImageUtils.makeBufferedImage( img, BufferedImage.TYPE_INT_ARGB );
                        if( bean.getUrlColumn() != null ) {
                            cg.put( bean.getUrl(), urlImage, 0L);
                        }
                    }
                    currentUrl = bean.getUrl();
                }

                mbr = new Rectangle2D.Double(0.0, 0.0,
                                             urlImage.getWidth(null),
                                             urlImage.getHeight(null));

                // The image's own pixel size becomes the forced size only when no complete forced
                // size was set. For example, width 0 with height 20 replaces both.
                if( bean.getForcedWidth() == 0 ||
                    bean.getForcedHeight() == 0 ) {
                    bean.setForcedWidth(urlImage.getWidth(null));
                    bean.setForcedHeight(urlImage.getHeight(null));
                }

            } catch (Exception ex) {
                log.log(Level.WARNING, "cannot load url-based marker: "+bean.getUrl(), ex);
                this.urlImage = null;
                return;
            }
            return;
        }

        // A column-driven marker has no image until a feature supplies the URL value in apply.
        if( bean.getUrlColumn() != null ) {
            // load url+column based marker later
            return;
        }
        Image img = null;
        try {
            img = ImageIO.read( new ByteArrayInputStream
                                (bean.getMarkerImageBinary()) );
        } catch (IOException ex) {
            log.warning("Cannot create marker image instance:"+ex.getMessage());
        }
        this.image = img;
        if( img == null ) {
            log.warning("Image marker is null.");
            return;
        }
        mbr = new Rectangle2D.Double(0.0, 0.0, img.getWidth(null), img.getHeight(null));
        if( bean.getForcedWidth() == 0 ||
            bean.getForcedHeight() == 0 ) {
            bean.setForcedWidth(img.getWidth(null));
            bean.setForcedHeight(img.getHeight(null));
        }
    }

    /**
     * re-create the SVG symbol marker from the raw SVG string of the model.
     */
    private void recreateSVGMarker() {
        String s = bean.getRawSVGString();
        if( s == null || s.length()==0  )
            return;

        try {
            Document svgDom = SVGDomUtil.parseSVGFromString(s);
            double[] dim = SVGDomUtil.getSVGPreferredSize(svgDom);
            mbr      = new Rectangle2D.Double(0.0, 0.0, dim[0], dim[1]);
            svgRootNode = SVGDomUtil.getGraphicsRootNode(svgDom);
        }catch(Exception e){}
    }

    /**
     * parse a vector marker from definition.
     * @param svg SVG string.
     * @return return true if successfully parsed otherwise return false.
     */
    private boolean parseMarker(String svg) {
        // Rotation is reset before parsing, so re-parsing a definition never keeps an earlier
        // orientation.
        this.bean.setRotation(0.0);

        XMLDOMParser parser = new XMLDOMParser();
        if( !parser.parse(svg) ) {
            return false;
        }

        String t = parser.getAttribute("g", "class");
        if( t == null ) {
            return false;
        }
        if( !t.toUpperCase().equals("MARKER")) {
            log.warning("svg error: wrong type (expecting MARKER)");
            return false;
        }

        String style = parser.getAttribute("g", "style");

        // MAX MARKER SIZE
        String strMaxSizeInPixels = parser.getAttribute("g", "max_size_in_px");
        // A non-integer max_size_in_px throws NumberFormatException out of this method.
        if(strMaxSizeInPixels != null)
        {
            int maxSizeInPixels = Integer.parseInt(strMaxSizeInPixels);
            this.bean.setMarkerMaxSize(maxSizeInPixels);
        }
        // background color for marker
        String strbackground = StyleUtils.getNamedString(style, "background");
        if(strbackground != null)
        {
            this.bean.setBackgroundColor(StyleUtils.getColor("background",
                    style));
        }

        // extract anchor, anchor offset, marker size and label font.
        extractCommonAttributes(style, parser);

        // marker types: 1 polygon, 2 polyline, 3 circle, 4 rectangle, 5 image, 6 TrueType symbol, 7 SVG symbol
        String s = null;
        if( ((s = parser.getAttribute("polygon", "points")) != null) ) {
            bean.setMarkerType(1);
        } else if( ((s = parser.getAttribute("polyline", "points")) != null) ) {
            bean.setMarkerType(2);
        } else if( ((s = parser.getAttribute("circle", "r")) != null) ||
                   parser.getElementNode("circle") != null) {
            bean.setMarkerType(3);
        } else if( ((s = parser.getAttribute("rect", "points")) != null) ) {
            bean.setMarkerType(4);
        } else if( ((s = parser.getAttribute("image", "width")) != null) ) {
            bean.setMarkerType(5);
        } else if( ((s = parser.getAttribute("ttfSymbol", "fontName")) != null) ) {
            bean.setMarkerType(6);
        } else if( parser.getElementNode("svgSymbol") != null ) {
            bean.setMarkerType(7);
        }
        if( parser.getElementNode("svgSymbol") != null ) {
            s = parser.getElementValue("svgSymbol");
            if( s != null )
                s = s.trim();
            return parseSVGSymbol(s);
        }
        // s holds the matched element's coordinate text. Images and TrueType symbols keep no
        // vector, and an empty list rejects the definition.
        if (s != null && s.length() > 0 &&
            (bean.getMarkerType() != 6) &&
            (bean.getMarkerType() != 5) ) {
            double[] coord = Util.convert(s);
            if (coord.length < 1)
                return false;
            bean.setVector(coord);
        }
        recreateVectorMarker();
        try{
            styColor = new StyleColor(svg);
            // A colour style with neither fill nor stroke is dropped. Vector markers then draw
            // with the graphics' current colour.
            if (styColor.getFillColor() == null &&
                styColor.getStrokeColor() == null) {
                styColor = null;
            } else { // add stroke width, fill color and stroke color into model
                bean.setVectorFillColor(styColor.getFillColor());
                bean.setVectorStrokeColor(styColor.getStrokeColor());
                bean.setVectorStrokeWidth(styColor.getStrokeWidth());
            }
        }catch(Exception e){
            styColor = null;
        }

        try {
            if( bean.getMarkerType() == 6 ) {
                bean.setTruetypeFontName(parser.getAttribute("ttfSymbol", "fontName"));
                // A missing or non-numeric charCode is printed and ignored, leaving the previous
                // char code.
                bean.setGlyphCharCode(Integer.parseInt(parser.getAttribute("ttfSymbol", "charCode")));
            }
        }catch(Exception ex){
            ex.printStackTrace(System.err);
        }

        if (bean.getMarkerType() == 5) {
            String mktype = parser.getAttribute("image", "markerType");
            if( mktype != null && mktype.trim().length() > 0 ) {
                bean.setUrlMarkerImageFormat(mktype.trim());
            }

            String href = parser.getAttribute("image", "href");
            // A missing href or the placeholder "dummy.gif" means the image comes from a feature
            // column named by hrefColumn.
            if ((href == null) || href.equalsIgnoreCase("dummy.gif")) {
                // image style marker by url column name
                String hrefColumn = parser.getAttribute("image", "hrefColumn");
                if( hrefColumn != null && hrefColumn.trim().length() > 0 ) {
                    bean.setUrlColumn(hrefColumn.trim());
                }
            } else {
                bean.setUrl(href);
                recreateImageMarker();
            }
        }
        return true;
    } // end of parseMarker




    private boolean parseSVGSymbol(String svg) {
        try {
            Document svgDom = SVGDomUtil.parseSVGFromString(svg);
            double[] dim = SVGDomUtil.getSVGPreferredSize(svgDom);
            mbr      = new Rectangle2D.Double(0.0, 0.0, dim[0], dim[1]);

            // The natural size is recorded only once, so a later re-parse keeps the first size
            // seen.
            if( bean.getSVGNaturalSize() == null )
                bean.setSVGNaturalSize(dim);

            if( bean.getForcedWidth() == 0 ||
                bean.getForcedHeight() == 0 ) {
                // Forced sizes are truncated to whole pixels. For example, 24.7 becomes 24.
                bean.setForcedWidth((int)dim[0]);
                bean.setForcedHeight((int)dim[1]);
            }
            bean.setMarkerType(7);
            bean.setRawSVGString(svg);
            svgRootNode = SVGDomUtil.getGraphicsRootNode(svgDom);
        } catch(Exception e) {
            log.warning("Error parsing embedded SVG symbol doc: "+ e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * create color style from model..
     */
    public void recreateColorStyle() {
        styColor = new StyleColor(bean.getVectorFillColor(),
                                  bean.getVectorStrokeColor());
        styColor.setStrokeWidth(bean.getVectorStrokeWidth());
    }

    /**
     * create vector marker from model.
     */
    public void recreateVectorMarker() {
        int type = bean.getMarkerType();
        // These types have no vector outline. The image and TrueType shapes are built elsewhere,
        // and type 0 means no type has been set.
        if ((type == 6) ||
            (type == 5) ||
            (type == 0) )
            return; //no-op for TrueType symbol, image and undefined marker types

        double[] coord =  bean.getVector();
        if (coord == null) {
            log.warning("Unable to create vector representation due to undefined vector value(s)");
            return;
        }
        switch (type) {

            case 1: // polygon
            case 2: // polyline
                {
                    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                    path.moveTo((float)coord[0], (float)coord[1]);
                    // The first lineTo repeats the moveTo point, which adds a zero-length segment
                    // and does not change the outline.
                    for (int i = 0; i < coord.length / 2; i+=1) {
                        path.lineTo((float)coord[i*2+0], (float)coord[i*2+1]);
                    }
                    if (type == 1)
                        path.closePath();
                    markerShp = path;
                    mbr      = Util.mbr(coord);
                    if( mbr.getMinX() != 0.0 || mbr.getMinY() != 0.0 ) {
                        // The polygon is shifted so its bounding box starts at the origin, which
                        // the anchor and scale maths in apply rely on. For example, points
                        // (10,5),(20,5),(15,15) become (0,0),(10,0),(5,10) with 10×10 bounds.
                        AffineTransform at = AffineTransform.getTranslateInstance(-mbr.getMinX(), -mbr.getMinY() );
                        markerShp = at.createTransformedShape(path);
                    }
                    mbr = markerShp.getBounds2D();
                }
                return;

            case 3: // circle
                {
                    // Ellipse2D takes a width and height, so this is a 16×16 circle. The parsed
                    // coordinates are not used for its size.
                    int radius = 16;
                    Ellipse2D e =
                        new Ellipse2D.Float(0, 0, radius,
                                            radius);
                    markerShp = e;
                    mbr      = new Rectangle2D.Double(0.0, 0.0, radius, radius);
                }
                return;

            case 4: // rectangle
                {
                    // A rectangle needs at least four values, read as x, y, width and height. The
                    // box is then shifted to the origin like the polygon.
                    markerShp = new Rectangle2D.Float( (float)coord[0],
                                                       (float)coord[1],
                                                       (float)coord[2],
                                                       (float)coord[3] );
                    mbr = markerShp.getBounds2D();
                    if( mbr.getMinX() != 0.0 || mbr.getMinY() != 0.0 ) {
                        AffineTransform at = AffineTransform.getTranslateInstance(-mbr.getMinX(), -mbr.getMinY() );
                        markerShp = at.createTransformedShape(markerShp);
                    }
                }
                return;
        } // end switch (type)
    }

    /**
     * returns approximate marker shape.
     * @return rectangular region of this marker.
     */
    public Rectangle2D getMBR() {
        return mbr;
    }

    public void setMBR( Rectangle2D rect ) {
        mbr = rect;
    }

    /**
     * get the desired/forced width for this marker style.
     * @return forced width for this marker style.
     */
    public int getDesiredWidth() {
        // A non-positive forced size is reported as -1.
        if( bean.getForcedWidth() > 0 )
            return bean.getForcedWidth();
        return -1;
    }

    /**
     * get the desired/forced height for this marker style.
     * @return forced height for this marker style.
     */
    public int getDesiredHeight() {
        if( bean.getForcedHeight() > 0 )
            return bean.getForcedHeight();
        return -1;
    }

    /**
     * set desired/forced width for this marker style.
     * @param width desired width
     */
    public void setDesiredWidth(int width) {
        bean.setForcedWidth(width);
    }

    /**
     * set desired/forced height for this marker style
     * @param height desired height
     */
    public void setDesiredHeight(int height) {
        bean.setForcedHeight(height);
    }

    /**
     * Set desired width for this marker style.
     * @param width marker width.
     */
    public void setDesiredWidth(double width) {
        bean.setMarkerWidth(width);
    }

    /**
     * getDoubleDesiredWidth method.
     * @return double markerWidth.
     */
    public double getDoubleDesiredWidth() {
        return bean.getMarkerWidth();
    }

    /**
     * Set desired height for this marker style.
     * @param height marker height.
     */
    public void setDesiredHeight(double height) {
        bean.setMarkerHeight(height);
    }

    /**
     * getDoubleDesiredHeight method.
     * @return double markerHeight.
    */
    public double getDoubleDesiredHeight() {
        return bean.getMarkerHeight();
    }

    /**
     * set unit for desired size.
     * @param unit unit for desired size.
     */
    public void setDesiredUnit(String unit) {
        bean.setMarkerSizeUnit(unit);
    }

    /**
     * Set render orientation.
     *
     * @param originX the X coordinate of the rotation center.
     * @param originY the Y coordinate of the rotation center.
     * @param rotationAngle the rotation angle in radians. see {@link java.awt.geom.AffineTransform} for angle convention.
     *
     * @return rotation angle (radians) as set by the model.
     *
     */
     public double setOrientation (double originX, double originY, double rotationAngle)
     {
        return bean.setOrientation(originX, originY, rotationAngle);
     }

    /**
     * Get current orientation
     *
     * @return  orientation (radians)
     */
     public double getOrientation ()
     {
        return bean.getRotation();
     }

    /**
     * Set orientation for this MARKER style.
     * @param radians Rotation in radians.
     */
    public void setOrientation(double radians) {
            bean.setRotation(radians);
    }

    public void resetOrientation ()
    {
        bean.resetOrientation();
    }

    private void extractCommonAttributes(String rootStyle, XMLDOMParser parser) {
        // With no style attribute, none of the defaults below are applied, including the 16×16
        // size.
        if (rootStyle == null)
            return;

        // MARKER SIZE:
        String w = StyleUtils.getNamedString(rootStyle, "width");
        String h = StyleUtils.getNamedString(rootStyle, "height");
        if (w != null && h != null) {
            bean.setMarkerSize( SizeDefinition2D.parse(w, h) );
        }else{
            // set default size.
            bean.setMarkerSize( new SizeDefinition2D(16.0, 16.0, null) );
        }
        /* MARKER ANCHOR POINT
         */
        String _anchorX = null;
        String _anchorY = null;
        _anchorX = parser.getAttribute("anchor", "x");
        _anchorY = parser.getAttribute("anchor", "y");
        // Negative anchor values are ignored and the model's current anchor stays. Non-numeric
        // values throw NumberFormatException.
        if( _anchorX != null || _anchorY != null) {
            if(_anchorX != null) {
                double ax = Double.parseDouble(_anchorX);
                if( ax >= 0.0)
                    bean.setAnchorX(ax);
            }
            if(_anchorY != null) {
                double ay = Double.parseDouble(_anchorY);
                if( ay >= 0.0)
                    bean.setAnchorY(ay);
            }
        }
        /* MARKER ANCHOR OFFSET
         */
        SizeDefinition ofx = null;
        SizeDefinition ofy = null;

        String offX = StyleUtils.getNamedString(rootStyle, "text-offset-x");
        if( offX != null && offX.length()>0 ) {
            ofx = SizeDefinition.parse(offX);
            if(ofx !=null){
                bean.setLabelOffsetSizeX(ofx.getValue());
                bean.setLabelOffsetUnit(ofx.getUnit());
            }
        }

        String offY = StyleUtils.getNamedString(rootStyle, "text-offset-y");
        if( offY != null && offY.length()>0 ) {
            ofy = SizeDefinition.parse(offY);
            if(ofy !=null){
                bean.setLabelOffsetSizeY(ofy.getValue());
                // When both offsets are given, the X offset's unit applies to both.
                if (ofx==null) //one value unit is sufficient
                                   bean.setLabelOffsetUnit(ofy.getUnit());
            }
        }


        // font
        String fontFamily = StyleUtils.getNamedString(rootStyle, "font-family");
        String fontSize   = StyleUtils.getNamedString(rootStyle, "font-size");
        String fontWeight = StyleUtils.getNamedString(rootStyle, "font-weight");
        String fontStyle  = StyleUtils.getNamedString(rootStyle, "font-style");
        String fill       = StyleUtils.getNamedString(rootStyle, "font-fill");
        if (fill == null || fill.length() == 0)
            fill = StyleUtils.getNamedString(rootStyle, "fill");

        if (fill != null) {
            // check font-fill attrib before fill
            String f1 = StyleUtils.getNamedString(rootStyle, "font-fill");
            if (f1 != null && f1.length() > 0)
                bean.setLabelFontColor(StyleUtils.getColor("font-fill", rootStyle));
            else
                bean.setLabelFontColor(StyleUtils.getColor("fill", rootStyle));
        }
        int jfStyle = Font.PLAIN;
        if (fontStyle != null && fontStyle.toUpperCase().equals("ITALIC"))
            jfStyle = Font.ITALIC;
        if (fontWeight != null && fontWeight.toUpperCase().equals("BOLD")) {
            // Italic and bold combine into Font.ITALIC | Font.BOLD.
            if (jfStyle == Font.ITALIC)
                jfStyle = jfStyle | Font.BOLD;
            else
                jfStyle = Font.BOLD;
        }

        // Without a parsable font-size the label font is 12 points. A fractional size is truncated
        // for the AWT font but kept exactly in the model.
        int jfSize = 12;
        SizeDefinition fsize = SizeDefinition.parse(fontSize);

        if (fsize != null){
            jfSize = (int)fsize.getValue();
            bean.setLabelFontSizeValue((float)fsize.getValue());
            bean.setLabelFontSizeUnit(fsize.getUnit());
        }
        // A null family makes AWT use its logical default font.
        bean.setLabelFont(new Font(fontFamily, jfStyle, jfSize));
    } // end of extractCommonAttributes

    /**
     * getImageTypeString method.
     * @return string representation of IMAGE_TYPE.
     */
    private String getImageTypeString() {
        // 0 is GIF, 1 is JPEG, and any other value is PNG. The Image constructor stores GIF data,
        // so it sets 0.
        if (bean.getMarkerImageType() == 0)
        {
            return "GIF";
        }
        else if (bean.getMarkerImageType() == 1)
        {
            return "JPEG";
        }
        else
        {
            return "PNG";
        }
    }

    /**
     * re-create transient state after deserialization.
     * @param stream input stream.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        // The transient shapes, images and colours are not serialized, so they are rebuilt from
        // the model.
        stream.defaultReadObject();
        refreshThis();
    }

    /**
     * For vector and TrueType types the order is outline, then colours, then glyph. The glyph is
     * built only when no vector outline exists.
     */
    public void refreshThis() {
        if (bean.getMarkerType() == 5) {
            recreateImageMarker();
        } else if( bean.getMarkerType() == 7 ) {
            recreateSVGMarker();
        }else {
            recreateVectorMarker();
            recreateColorStyle();
            getGlyphShape();
        }
    }

    /**
     * draw TTF marker.
     * @param g    graphics 2D object. It can be a valid image.
     * @param rect A Rectangle that defines an area to draw.
     * @param realw adjusted width of marker symbol.
     * @param realh adjusted height of marker symbol.
     * @param theta an angle in radians for text word oriented.
     */
    private void
        drawTTFMarker(Graphics2D g, Rectangle2D rect, int realw, int realh, double theta) {
        if (bean.getMarkerType() == 6) {
            if( rect == null )
                return;

            int x = (int)rect.getCenterX();
            int y = (int)rect.getCenterY();
            int w = (int)rect.getWidth();
            int h = (int)rect.getHeight();
            AffineTransform xf = g.getTransform();
            Color bkc = g.getColor();
            Font  bkf = g.getFont();
            // The font is derived to the target pixel height, so the glyph scales with the forced
            // size rather than through a transform.
            Font f = bean.getTruetypeFont().getFont().deriveFont((float)realh);
            char[] cs = new char[1];
            cs[0] = (char)bean.getGlyphCharCode();
            GlyphVector gv = f.createGlyphVector(frc, cs);
            // get overall bounds of glyphs
            Shape shp = gv.getGlyphOutline(0);
            //draw relative to the center of the given area

            Rectangle2D mbrg = shp.getBounds2D();
            // Blue is used when no colour style exists. A style without a fill falls back to its
            // stroke colour.
            Color c = Color.blue;
            if( styColor != null ) {
                c = styColor.getFillColor();
                if( c == null)
                    c = styColor.getStrokeColor();
            }
            g.setColor( c );
            g.setFont( f );
            int dx = 0;
            double anchorX = mbrg.getWidth()*bean.getAnchorX();
            double anchorY = mbrg.getHeight()*bean.getAnchorY();
            // dx moves the glyph so its anchor point sits at the area's horizontal centre. The
            // +0.5 rounds to the nearest pixel.
            dx = (int)((float)w/2-anchorX-mbrg.getMinX()+0.5);
            int dy = 0;
            // A negative minY means the glyph rises above the baseline. The vertical shift then
            // uses its distance from the baseline instead of the box top.
            if( mbrg.getMinY() < 0.0 ) {
                dy = (int)((float)h-Math.abs(mbrg.getMinY())-(h/2.0-anchorY)+0.5);
            } else {
                dy = (int)((float)h/2.0-anchorY-mbrg.getMinY()+0.5);
            }
            g.translate(dx+(int)rect.getMinX(), (h-dy)+(int)rect.getMinY());
            if( theta != 0.0 )
                g.rotate( theta, w/2-dx, -(h/2)+dy );
            g.drawString( Character.toString(cs[0]), 0, 0);
            // The caller's transform, colour and font are restored after drawing.
            g.setTransform(xf);
            g.setColor(bkc);
            g.setFont(bkf);
        }
    }

    /**
     * Draw the the marker represented by this StyleMarker.
     * @param g Graphics2D canvas.
     */
    private void drawMarker(Graphics2D g) {
        // A URL image takes precedence over every marker type. When it failed to load, nothing is
        // drawn and only a warning is logged.
        if( bean.getUrl() != null ) {
            if( urlImage != null ) {

                // A missing interpolation hint is replaced by nearest neighbour so the restore
                // below never passes null back to setRenderingHint.
                Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
                if( hint == null )
                    hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                g.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BILINEAR );

                if( urlImage != null )
                    g.drawImage(urlImage, null, null);

                g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, hint );
            } else {
                log.warning("URL image is null. Check http address of image URL.");
            }
            return;
        }

        if (bean.getMarkerType() == 5) {

            Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            if( hint == null )
                hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            if( image != null )
                g.drawImage(image, null, null);

            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, hint );
        } else if( markerShp != null ) {
            if (bean.getMarkerType() == 6) {
                log.finest("We should never be here!");
                Color c = Color.blue;
                if( styColor != null ) {
                    c = styColor.getFillColor();
                    if( c == null)
                        c = styColor.getStrokeColor();
                }
                g.setColor(c);
                g.fill(markerShp);
            } else
                drawVectorMarker(g);
        } else if ( bean.getMarkerType() == 7 ) {

            if( svgRootNode == null )
            {
                log.warning("SVG graphics node does not exist!");
                return;
            }

            svgRootNode.paint(g);
        }
    } // end of drawMarker



    private void drawMarkerUTFGrid(Graphics2D g, Color color) {
        if( bean.getUrl() != null ) {
            if( urlImage != null ) {

                Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
                if( hint == null )
                    hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                g.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BILINEAR );

                if( urlImage != null )
                    g.drawImage(urlImage, null, null);

                g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, hint );
            } else {
                log.warning("URL image is null. Check http address of image URL.");
            }
            return;
        }

        if (bean.getMarkerType() == 5) {

            Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            if( hint == null )
                hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            if( image != null ) {

                int w = image.getWidth( null );
                int h = image.getHeight( null );

                // TYPE_INT_RGB has no alpha, so the grid draws the image's full bounding box as a
                // solid block of the feature colour, whatever the image's own transparency.
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = img.createGraphics();
                g2.setPaint( color );
                g2.fillRect( 0, 0, w, h );

                g.drawImage(img, null, null);
                img.flush();
                img = null;
                g2 = null;
            }

            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, hint );
        } else if( markerShp != null ) {
            if (bean.getMarkerType() == 6) {
                log.finest("We should never be here!");
                Color c = Color.blue;
                if( styColor != null ) {
                    c = styColor.getFillColor();
                    if( c == null)
                        c = styColor.getStrokeColor();
                }
                g.setColor(c);
                g.fill(markerShp);
            } else
                drawVectorMarkerUTFGrid(g, color);
        } else if ( bean.getMarkerType() == 7 ) {

            if( svgRootNode == null )
            {
                log.warning("SVG graphics node does not exist!");
                return;
            }

            svgRootNode.paint(g);
        }
    } // end of drawMarkerUTFGrid




    /**
     * draw vector marker.
     * @param g graphics 2D object.
     */
    private void drawVectorMarker(Graphics2D g) {

        // The shape is moved into device space and the graphics reset to identity, so the stroke
        // is drawn at its nominal pixel width. The marker's scale and rotation therefore never
        // widen or skew the stroke.
        Shape shp = markerShp;
        AffineTransform xfm = g.getTransform();
        if( xfm != null && shp != null )
            shp = xfm.createTransformedShape(shp);
        g.setTransform(VisContext.ID_TRANSFORM);
        try {
            if (styColor != null)
                styColor.apply(g, shp);
            else {
                g.draw(shp);
            }
        } catch (Exception ex) {
        } finally {
            // The finally block restores the caller's transform even when painting throws. The
            // exception itself is dropped.
            g.setTransform(xfm);
        }
    }

    /**
     * draw vector marker for UTFGrid.
     * @param g graphics 2D object.
     * @param color color for color mapping.
     */
    private void drawVectorMarkerUTFGrid(Graphics2D g, Color color) {

        Shape shp = markerShp;
        AffineTransform xfm = g.getTransform();
        if( xfm != null && shp != null )
            shp = xfm.createTransformedShape(shp);
        g.setTransform(VisContext.ID_TRANSFORM);
        try {
            if( styColor != null )
                styColor.applyUTFGrid(g, shp, color);
            else{
                g.setColor(color);
                g.setPaint(color);
                g.draw(shp);
            }
        } catch (Exception ex) {
        } finally {
            g.setTransform(xfm);
        }
    }

    /**
     * This runs only while markerShp is still null, so it never overwrites a vector outline built
     * earlier. It also does nothing without a loaded font or for char code 0.
     */
    private void getGlyphShape() {
        if( markerShp != null )
            return;
        TruetypeFont ttf = bean.getTruetypeFont();
        if ((ttf == null) ||
            (bean.getGlyphCharCode() == 0) )
            return;

        Font font = ttf.getFont();
        if( font == null )
            return;

        char[] cs = new char[1];

        cs[0] = (char)bean.getGlyphCharCode();
        GlyphVector gv = font.createGlyphVector(frc, cs);

        // get overall bounds of glyphs
        markerShp = gv.getGlyphOutline(0);

        mbr = markerShp.getBounds2D();
        // The glyph outline is moved so its bounds start at the origin. Glyph outlines sit around
        // the baseline and usually have a negative minY.
        if( mbr.getMinX() != 0.0 || mbr.getMinY() != 0.0 ) {
            AffineTransform at = AffineTransform.getTranslateInstance(-mbr.getMinX(), -mbr.getMinY() );
            markerShp = at.createTransformedShape(markerShp);
        }
        mbr = markerShp.getBounds2D();
    }

//============= start of interface Style implementation.=====================/

    /**
     * resolve any style definitions (e.g. fontName, strokePen, etc....).
     * @param sc a style cache (from where the specified styles can be found.)
     * @param dynaStyles a table containing various URLs.
     * @return returns true if resolution of styles succeeded.
     */
    @Override
    public boolean resolveStyles(StyleCache sc, Hashtable dynaStyles) {
        // This returns at once when a shape already exists, and it always reports success.
        if( markerShp != null )
            return true;

        TruetypeFont ttFont = null;
        // A TrueType marker whose font is not loaded gets it from the style cache by name. An
        // unknown name leaves it unloaded and no glyph is built.
        if ( (bean.getMarkerType() == 6) &&
             bean.getTruetypeFont() != null &&
             bean.getTruetypeFont().getFont() == null) {

            ttFont = sc.getFont(bean.getTruetypeFontName());
            if (ttFont != null)
                bean.setTruetypeFont( ttFont.getFont() );
        }
        getGlyphShape();
        return true;
    }

    /**
     * resolve any style definitions (e.g. fontName, strokePen, etc....).
     * @param sc a style cache (from where the specified styles can be found.)
     * @param dynaStyles a table containing various URLs.
     * @return returns true if resolution of styles succeeded.
     */
    @Override
    public boolean refreshResolvedStyles(StyleCache sc, Hashtable dynaStyles){
        // Clearing markerShp lets the glyph and vector outline be rebuilt. Image and SVG markers
        // keep their current state.
        markerShp = null;
        if (bean.getMarkerType() != 5 &&
            bean.getMarkerType() != 7 )
        refreshThis();

        if (bean.getMarkerType() == 6 &&
            bean.getTruetypeFont() != null &&
            bean.getTruetypeFont().getFont() != null) {
            // The loaded font is dropped so resolveStyles fetches it again from the cache.
            bean.getTruetypeFont().setFont(null);
        }
        return resolveStyles( sc, dynaStyles );
    }

    /**
     * apply this marker.
     * @param g Graphics2D canvas.
     * @param x unsnapped x coordinate.
     * @param y Y coordn.
     * @param stymods the style modifiers object.
     */
    @Override
    public void apply(VisContext vc, Graphics2D g, float x, float y,
                      StyleModifiers stymods)
        throws StyleNotApplicableException
    {
        // Centres an mbr-sized rectangle on the point; the rectangle overload then scales it to
        // any forced size.
        Rectangle2D rect = new Rectangle2D.Float( (float)(x-mbr.getWidth()/2.0),
                                                  (float)(y-mbr.getHeight()/2.0),
                                                  (float)mbr.getWidth(),
                                                  (float)mbr.getHeight() );
        apply(null, g, rect, stymods);
    }

    public void applyUTFGrid(VisContext vc, Graphics2D g, float x, float y,
                      StyleModifiers stymods, Color color)
        throws StyleNotApplicableException
    {
        Rectangle2D rect = new Rectangle2D.Float( (float)(x-mbr.getWidth()/2.0),
                                                  (float)(y-mbr.getHeight()/2.0),
                                                  (float)mbr.getWidth(),
                                                  (float)mbr.getHeight() );
        applyUTFGrid(null, g, rect, stymods, color);
    }

    /**
     * apply this marker.
     * @param g Graphics2D canvas.
     * @param rect given rectangular region to be used to draw this marker.
     * @param stymods the style modifiers object.
     */
    @Override
    public void apply(VisContext vc, Graphics2D g, Rectangle2D rect,
                      StyleModifiers stymods)
        throws StyleNotApplicableException{
        int forcedWidth   = bean.getForcedWidth();
        int forcedHeight  = bean.getForcedHeight();

        double theta = bean.getRotation();

        // Any MarkerStyleModifiers fully replace the model's forced size and rotation. This
        // includes a zero width or height that they may carry.
        if( stymods != null && stymods instanceof MarkerStyleModifiers ) {
            forcedWidth  = ((MarkerStyleModifiers)stymods).getWidth();
            forcedHeight = ((MarkerStyleModifiers)stymods).getHeight();
            theta = ((MarkerStyleModifiers)stymods).getOrientationAngle();
        }

        // render marker bounding box with the background color
        // for image and ttf symbol type, MBR is bitmap area, for other type, MBR is geometry area
        // create a rectangular as this MBR, workaround to avoid problem in fillMarkerBackground().
        Rectangle2D rectMBR = new Rectangle2D.Double(rect.getCenterX()-forcedWidth/2.0, rect.getCenterY()-forcedHeight/2.0, forcedWidth, forcedHeight);
        fillMarkerBackground( g, rectMBR, bean.getAnchorX(), bean.getAnchorY(), theta);

        // TTF Symbol Marker
        if (bean.getMarkerType() == 6) {
            drawTTFMarker(g, rect, forcedWidth, forcedHeight, theta);
            return;
        }

        // Image or Vector Marker
        int x = (int)rect.getCenterX();
        int y = (int)rect.getCenterY();
        int w = (int)rect.getWidth();
        int h = (int)rect.getHeight();

        if( forcedWidth > 0 )
            w = forcedWidth;
        if( forcedHeight > 0 )
            h = forcedHeight;

        // Scale factors map the marker's natural bounds onto the target size. For example, a 16×16
        // mbr forced to 32×24 gives xF = 2.0 and yF = 1.5. A zero-width or zero-height mbr falls
        // back to 1.0 so the division never yields infinity.
        double xF = w/mbr.getWidth();
        if( mbr.getWidth() == 0.0 )
            xF = 1.0;
        double yF = h/mbr.getHeight();
        if( mbr.getHeight() == 0.0 )
            yF=1.0;

        double anchorX = w*bean.getAnchorX();
        double anchorY = h*bean.getAnchorY();

        // The translation puts the anchor point of the scaled box on the target centre. For
        // example, with x = 100, w = 32, anchorX coefficient 0.5 and mbr min 0, the result is sx =
        // 100 - 16 = 84.
        double sx = (double)x-(mbr.getMinX()+anchorX);
        double sy = (double)y-(mbr.getMinY()+anchorY);

        // if scaling factor>1.0 and marker is circle, use real circle shape.
        Rectangle2D oldMbr = mbr;
        boolean backupCircle = false;
        if( (bean.getMarkerType()==3) && (xF > 1.0  || yF > 1.0)  )
        {
            Ellipse2D e =
                new Ellipse2D.Float(0, 0, w, h);
            markerShp = e;
            mbr      = new Rectangle2D.Double(0.0, 0.0, w, h);
            xF = 1.0;
            yF = 1.0;
            backupCircle = true;
        }
        // Order matters: translate first, then rotate about the anchor (in unscaled units), then
        // scale. Swapping the rotation and the scale would move the pivot.
        AffineTransform xf = g.getTransform();
        g.transform( AffineTransform.getTranslateInstance(sx, sy) );
        if( theta != 0.0 )
            g.rotate( theta, mbr.getMinX()+anchorX , mbr.getMinY()+anchorY );

        g.transform(AffineTransform.getScaleInstance(xF, yF));

        drawMarker(g);
        // The caller's transform is restored exactly, so the translate, rotate and scale above
        // never leak out of this call.
        g.setTransform(xf);

        // This restores the 16-pixel circle and the original mbr, so the next call computes its
        // scale from the natural size again.
        if( backupCircle )
        {
            Ellipse2D e =
                    new Ellipse2D.Float(0, 0, (float)oldMbr.getWidth(), (float)oldMbr.getHeight());
            markerShp = e;
            mbr      = oldMbr;
        }

    }

    public void applyUTFGrid(VisContext vc, Graphics2D g, Rectangle2D rect,
                      StyleModifiers stymods, Color color)
        throws StyleNotApplicableException{
        int forcedWidth   = bean.getForcedWidth();
        int forcedHeight  = bean.getForcedHeight();

        double theta = bean.getRotation();

        if( stymods != null && stymods instanceof MarkerStyleModifiers ) {
            forcedWidth  = ((MarkerStyleModifiers)stymods).getWidth();
            forcedHeight = ((MarkerStyleModifiers)stymods).getHeight();
            theta = ((MarkerStyleModifiers)stymods).getOrientationAngle();
        }

        Rectangle2D rectMBR = new Rectangle2D.Double(rect.getCenterX() - forcedWidth/2.0,
                                                     rect.getCenterY() - forcedHeight/2.0,
                                                     forcedWidth,
                                                     forcedHeight);
        fillMarkerBackgroundUTFGrid( g, rectMBR, bean.getAnchorX(), bean.getAnchorY(), theta, color);

        if (bean.getMarkerType() == 6) {
            drawTTFMarker(g, rect, forcedWidth, forcedHeight, theta);
            return;
        }

        int x = (int)rect.getCenterX();
        int y = (int)rect.getCenterY();
        int w = (int)rect.getWidth();
        int h = (int)rect.getHeight();

        if( forcedWidth > 0 )
            w = forcedWidth;
        if( forcedHeight > 0 )
            h = forcedHeight;

        double xF = w/mbr.getWidth();
        if( mbr.getWidth() == 0.0 )
            xF = 1.0;
        double yF = h/mbr.getHeight();
        if( mbr.getHeight() == 0.0 )
            yF=1.0;

        double anchorX = w*bean.getAnchorX();
        double anchorY = h*bean.getAnchorY();

        double sx = (double)x-(mbr.getMinX()+anchorX);
        double sy = (double)y-(mbr.getMinY()+anchorY);

        // if scaling factor>1.0 and marker is circle, use real circle shape.
        Rectangle2D oldMbr = mbr;
        boolean backupCircle = false;
        if( (bean.getMarkerType()==3) && (xF > 1.0  || yF > 1.0)  )
        {
            Ellipse2D e =
                new Ellipse2D.Float(0, 0, w, h);
            markerShp = e;
            mbr      = new Rectangle2D.Double(0.0, 0.0, w, h);
            xF = 1.0;
            yF = 1.0;
            backupCircle = true;
        }
        AffineTransform xf = g.getTransform();
        g.transform( AffineTransform.getTranslateInstance(sx, sy) );
        if( theta != 0.0 )
            g.rotate( theta, mbr.getMinX()+anchorX , mbr.getMinY()+anchorY );
        g.transform(AffineTransform.getScaleInstance(xF, yF));

        drawMarkerUTFGrid(g, color);
        g.setTransform(xf);

        if( backupCircle )
        {
            Ellipse2D e =
                new Ellipse2D.Float(0, 0, (float)oldMbr.getWidth(), (float)oldMbr.getHeight());
            markerShp = e;
            mbr      = oldMbr;
        }
    }

    /**
     * Apply style model to a given shape.
     * @param g a Graphics2D canvas.
     * @param shp a shape (usually it is a geometry shape).
     * @param gtype geometry type (e.g. GTYPE_POINT ...)
     * @param stymods style modifiers supplied by the vis filter.
     * @exception thrown when the style model cannot be applied to the specified shape type.
     */
    @Override
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,
                      StyleModifiers stymods)
        throws StyleNotApplicableException{
        if( shp != null && (shp instanceof Rectangle2D) ) {
            apply(null, g, (Rectangle2D)shp, stymods);
        } else if( ( shp != null && (gtype == 2 ||
                      gtype == 6) ) ) {
            Rectangle2D rect = shp.getBounds2D();
            apply(null, g, (float)rect.getCenterX(), (float)rect.getCenterY(), stymods);
        } else if( (gtype == 3) ||
                   (gtype == 7) ) {
            double w = (double)getDesiredWidth();
            double h = (double)getDesiredHeight();

            if( stymods != null && stymods instanceof MarkerStyleModifiers ) {
                w = ((MarkerStyleModifiers)stymods).getWidth();
                h = ((MarkerStyleModifiers)stymods).getHeight();
            }

            // Failures while drawing the marker placed inside the polygon are swallowed, so one
            // bad placement does not stop the caller.
            float[] pos = LabelHelper.findLoc4RectInPolygon(shp, w, h, null, true, true);
            try{
                apply(null, g, new Rectangle2D.Float( pos[0], (float)(pos[1]-h), (float)w, (float)h ),
                              stymods);
            } catch(Exception ex){}
        } else {
            throw new StyleNotApplicableException( "cannot apply MARKER to gtype "+gtype );
        }
    }

    /**
     * apply this marker style and the mark the given label at a specified point.
     * @param g Graphics2D canvas.
     * @param shp geometry shape.
     * @param gtype geometry type.
     * @param label label text.
     * @param labelPoint label placement coordinate (e.g. from GCI) - which takes precedence over
     *                   labelPosition argument (if applicable).
     * @param cr conflict resolver which keeps the track of all overlaps
     * @param values values from a feature table (this is important if type to value/color
     *               mapping is involved).
     * @param stymods the style modifiers object.
     */
    @Override
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr,
                      Field[] values, StyleModifiers stymods)
        throws StyleNotApplicableException {

        if ((bean.getMarkerType() == 5) &&
            (bean.getUrlColumn() != null)) {
            String urlColumn = bean.getUrlColumn();
            Field urlcol = Util.getField(urlColumn, values);
            if( urlcol == null ) {
                throw new StyleNotApplicableException("URL column ["+urlColumn+"] is not part of feature attributes.");
            }
            // The URL column is compared case-insensitively. The image is reloaded only when its
            // value differs from the current URL.
            if( bean.getUrl() == null ||
                !bean.getUrl().equalsIgnoreCase(urlcol.getValue().toString()) ) {

                bean.setUrl(urlcol.getValue().toString());
                refreshThis();
            }
        }

        AffineTransform xfm = g.getTransform();
        float[] pos = null;

        // An explicit label point draws the marker centred there and returns without drawing the
        // label.
        if( labelPoint != null ) {
            // labelPoint takes the precedence over all other alternatives
            apply(null, g, (float)labelPoint.getX(), (float)labelPoint.getY(), stymods);
            return;
        }

        if( (shp != null) && (shp instanceof Rectangle2D) ) {
            Rectangle2D rect = (Rectangle2D)shp;

            double w = rect.getWidth();
            double h = rect.getHeight();

            apply(null, g, rect, stymods);

            double[] anchorPoint = bean.getAnchorPoint();

            // check conflict resolver.
            if( cr != null ) {
                // The conflict box is shifted by the anchor so it covers where the marker was
                // drawn. For example, anchor 0.25 on a 20-pixel width moves it right by (0.5 -
                // 0.25) × 20 = 5.
                Rectangle2D r2anchored = new Rectangle2D.Float(
                    (float)(rect.getMinX()+(0.5-anchorPoint[0])*rect.getWidth()),
                    (float)(rect.getMinY()+(0.5-anchorPoint[1])*rect.getHeight()),
                    (float)(rect.getWidth()),
                    (float)(rect.getHeight())
                    );

                cr.insert( r2anchored );
            }

            pos = new float[2];
            pos[0] = (float)(rect.getCenterX()+(0.5-anchorPoint[0])*rect.getWidth());
            pos[1] = (float)(rect.getCenterY()+(0.5-anchorPoint[1])*rect.getHeight());

        } else if( ( shp != null && (gtype == 2 ||
                      gtype == 6) ) ) {
            Rectangle2D rect = shp.getBounds2D();
            apply(null, g, (float)rect.getCenterX(), (float)rect.getCenterY(), stymods);
            return;
        } else if( shp != null && (gtype == 1) ) {
            Rectangle2D rect = shp.getBounds2D();
            apply(null, g, (float)rect.getCenterX(), (float)rect.getCenterY(), stymods);
            pos = new float[2];
            pos[0] = (float)rect.getCenterX();
            pos[1] = (float)rect.getCenterY();
        } else if( shp != null && ((gtype == 3) ||
                  (gtype == 7)) ) {
            double w = (double)getDesiredWidth();
            double h = (double)getDesiredHeight();

            if( stymods != null && stymods instanceof MarkerStyleModifiers ) {
                w = ((MarkerStyleModifiers)stymods).getWidth();
                h = ((MarkerStyleModifiers)stymods).getHeight();
            }

            pos = LabelHelper.findLoc4RectInPolygon(shp, w, h, null, true, true);

            // check conflict resolver.
            Rectangle2D rect = new Rectangle2D.Float(pos[0], (float)(pos[1]-h), (float)w, (float)h );
            apply(null, g, rect, stymods);
            if( cr != null ) {
                cr.insert(rect);
            }

            pos[0] = (float)(pos[0]+w/2.0);
            pos[1] = (float)(pos[1]-h/2.0);
        } else if( shp != null && gtype == 4 ) {
            Rectangle2D rect = shp.getBounds2D();
            apply(null, g, rect, stymods);

            pos = new float[3];
            pos[0] = (float)rect.getCenterX();
            pos[1] = (float)rect.getCenterY();
            pos[2] = 0.0f;
        }

        if( label != null ) {
            // draw label...
            g.setTransform(idTransform);
            Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );

            StyleText st = null;
            if(  bean.getLabelFont() != null ) {
                // A MarkerStyleModifiers font size replaces the model's font size but keeps its
                // family and style.
                if( stymods != null && (stymods instanceof MarkerStyleModifiers)) {
                     // re-construct font with new size
                     Font f = new Font( bean.getLabelFont().getFamily(),  bean.getLabelFont().getStyle(), ((MarkerStyleModifiers)stymods).getFontSize());
                     st = new StyleText(f, bean.getLabelFontColor());
                } else {
                     st = new StyleText(bean.getLabelFont(), bean.getLabelFontColor());
                }
            } else {
                st = new StyleText();
                g.setColor(Color.white);
            }

            int lboffX = bean.getLabelOffsetX();
            int lboffY = bean.getLabelOffsetY();
            if( stymods != null && stymods instanceof MarkerStyleModifiers )
            {
                lboffX = ((MarkerStyleModifiers)stymods).getLabelOffsetX();
                lboffY = ((MarkerStyleModifiers)stymods).getLabelOffsetY();
            }
            // The Y offset is subtracted, so a positive offset moves the label up on screen.
            st.apply(g, pos[0]+lboffX, pos[1]-lboffY, label, stymods);
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldHint );
        }
        g.setTransform(xfm);
    }

    public void applyUTFGrid(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                             Point2D labelPoint, ConflictResolver cr,
                             Field[] values, StyleModifiers stymods, Color color )
        throws StyleNotApplicableException {

        if ((bean.getMarkerType() == 5) &&
            (bean.getUrlColumn() != null)) {
            String urlColumn = bean.getUrlColumn();
            Field urlcol = Util.getField(urlColumn, values);
            if( urlcol == null ) {
                throw new StyleNotApplicableException("URL column ["+urlColumn+"] is not part of feature attributes.");
            }
            if( bean.getUrl() == null ||
                    !bean.getUrl().equalsIgnoreCase(urlcol.getValue().toString()) ) {
                log.warning("UTFGrid has not been implemented.");
                bean.setUrl(urlcol.getValue().toString());
                refreshThis();
            }
        }

        AffineTransform xfm = g.getTransform();
        float[] pos = null;
        if( labelPoint != null ) {
            // labelPoint takes the precedence over all other alternatives
            applyUTFGrid(null, g, (float)labelPoint.getX(), (float)labelPoint.getY(), stymods, color);
            return;
        }
        if( (shp != null) && (shp instanceof Rectangle2D) ) {
            Rectangle2D rect = (Rectangle2D)shp;
            double w = rect.getWidth();
            double h = rect.getHeight();
            applyUTFGrid(null, g, rect, stymods, color);
            double[] anchorPoint = bean.getAnchorPoint();
            if( cr != null ) {
                Rectangle2D r2anchored = new Rectangle2D.Float(
                    (float)(rect.getMinX()+(0.5-anchorPoint[0])*rect.getWidth()),
                    (float)(rect.getMinY()+(0.5-anchorPoint[1])*rect.getHeight()),
                    (float)(rect.getWidth()),
                    (float)(rect.getHeight())
                    );
                cr.insert( r2anchored );
            }

            pos = new float[2];
            pos[0] = (float)(rect.getCenterX()+(0.5-anchorPoint[0])*rect.getWidth());
            pos[1] = (float)(rect.getCenterY()+(0.5-anchorPoint[1])*rect.getHeight());
        } else if( ( shp != null && (gtype == 2 ||
                      gtype == 6) ) ) {
            Rectangle2D rect = shp.getBounds2D();
            applyUTFGrid(null, g, (float)rect.getCenterX(), (float)rect.getCenterY(), stymods, color);
            return;
        } else if( shp != null && (gtype == 1) ) {
            Rectangle2D rect = shp.getBounds2D();
            applyUTFGrid(null, g, (float)rect.getCenterX(), (float)rect.getCenterY(), stymods, color);
        } else if( shp != null && ((gtype == 3) ||
                  (gtype == 7)) ) {
            double w = (double)getDesiredWidth();
            double h = (double)getDesiredHeight();

            if( stymods != null && stymods instanceof MarkerStyleModifiers ) {
                 w = ((MarkerStyleModifiers)stymods).getWidth();
                 h = ((MarkerStyleModifiers)stymods).getHeight();
            }

            pos = LabelHelper.findLoc4RectInPolygon(shp, w, h, null, true, true);

            // check conflict resolver.
            Rectangle2D rect = new Rectangle2D.Float(pos[0], (float)(pos[1]-h), (float)w, (float)h );
            applyUTFGrid(null, g, rect, stymods, color);
            if( cr != null ) {
                cr.insert(rect);
            }

            pos[0] = (float)(pos[0]+w/2.0);
            pos[1] = (float)(pos[1]-h/2.0);
        } else if( shp != null && gtype == 4 ) {
            Rectangle2D rect = shp.getBounds2D();
            applyUTFGrid(null, g, rect, stymods, color);
            pos = new float[3];
            pos[0] = (float)rect.getCenterX();
            pos[1] = (float)rect.getCenterY();
            pos[2] = 0.0f;
        }

        if( label != null ) {
            // draw label...
            log.warning("UTFGrid for labeling not yet implemented");
        }
        g.setTransform(xfm);
    }

    /**
     * apply this style model. If any of the numeric display attributes have a non-null
     *   definition and this style model was loaded using a ValueStyleCache, the specified
     *   range map (if any) will be used to convert a numeric value (from valCol) to an appropriate
     *   display style.
     * @param g Graphics2D canvas.
     * @param shp geometry shape.
     * @param gtype geometry type.
     * @param label label text.
     * @param labelPoint label placement coordinate (e.g. from GCI) - which takes precedence over
     *                   labelPosition argument (if applicable).
     * @param cr conflict resolver which keeps the track of all overlaps
     * @param values values from a feature table (this is important if type to value/color
     *               mapping is involved).
     * @param styleColumns value for mapping .
     * @param stymods the style modifiers object.
     */
    @Override
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr,
                      Field[] values, String[] styleColumns, StyleModifiers stymods)
        throws StyleNotApplicableException{
        this.apply(null, g, shp, gtype, label, labelPoint, cr, values, stymods);
    }

    /**
     * apply this style model. If any of the numeric display attributes have a non-null
     *   definition and this style model was loaded using a ValueStyleCache, the specified
     *   range map (if any) will be used to convert a numeric value (from valCol) to an appropriate
     *   display style.
     * @param g Graphics2D canvas.
     * @param shp geometry shape.
     * @param gtype geometry type.
     * @param label label text.
     * @param labelPoint label placement coordinate (e.g. from GCI) - which takes precedence over
     *                   labelPosition argument (if applicable).
     * @param cr conflict resolver which keeps the track of all overlaps
     * @param values values from a feature table (this is important if type to value/color
     *               mapping is involved).
     * @param styleColumns value for mapping .
     * @param stymods the style modifiers object.
     * @param subStyle sub style (e.g. in case of the MArker style, the sub style
     *                 can be an AdvancedAreaStyle)
     * @param substyleColumns columns to be used for numeric/y-mapped values for the substyle.
     * @param changeProperty defines the properties that are to be changed.
     */
    @Override
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values, String[] styleColumns,
                      Style subStyle, String[] substyleColumns, String changeProperty,
                      StyleModifiers stymods)
        throws StyleNotApplicableException{
        this.apply(null, g, shp, gtype, label, labelPoint, cr, values, stymods);
    }
//======================= end of Interface Style ============================/

    /**
     * set the marker shape.
     *
     * @param shp a shape
     */
    public void setMarkerShp( Shape shp )
    {
    	this.markerShp = shp;
    }

    /**
     * get the marker shape.
     *
     * @return a Shape value
     */
    public Shape getMarkerShp()
    {
    	return markerShp;
    }


    public StyleColor getColorStyle() {
        return styColor;
    }

    public void setColorStyle(StyleColor color) {
        // A style with neither colour clears both model colours. The stroke width is left
        // unchanged in that case.
        if( color.getFillColor() == null &&
            color.getStrokeColor() == null ) {
            styColor = null;
            bean.setVectorFillColor(null);
            bean.setVectorStrokeColor(null);
        } else {
            styColor = color;

            bean.setVectorFillColor(styColor.getFillColor());
            bean.setVectorStrokeColor(styColor.getStrokeColor());
            bean.setVectorStrokeWidth(styColor.getStrokeWidth());
        }
    }

    /**
     * This is a decorator style (it does not have an influence on
     *   fill color, that's why this function returns null;
     */
    @Override
    public Object getPropertyValue(String propertyType){
        return null;
    }

    /**
     * convert nominal style size into pixels (in case they are not defined in pixels already).
     * @param vc VisContext used as a context.
     * @return converted nominal size into pixel size in StyleModifiers, otherwise returns null
     */
    @Override
    public StyleModifiers convertToPixelSize(VisContext vc) {
        // Returns null when marker size, label font size and label offset are all in pixels. In
        // that case no modifiers are needed.
        if( bean.getMarkerSize().isPixelUnit() &&
            isPixelUnit(bean.getLabelFontSizeUnit()) &&
            bean.getLabelOffsetSize().isPixelUnit() )
            return null;

        MarkerStyleModifiers mkmods = new MarkerStyleModifiers();

        if( vc != null &&
            !Util.isFullExtent(vc.getQueryWindow().getMinX(), vc.getQueryWindow().getMinY(),
                               vc.getQueryWindow().getMaxX(), vc.getQueryWindow().getMaxY()) &&
            (vc.getQueryWindow().getWidth()!=0 && vc.getQueryWindow().getHeight()!=0) ) {

            // get pixel value
            Rectangle2D devW = vc.getDeviceWindow();
            Rectangle2D queW = vc.getQueryWindow();
            double pixelX, pixelY;
            // get modifiers for marker style dimensions......
            pixelX = queW.getWidth()/devW.getWidth();
            pixelY = queW.getHeight()/devW.getHeight();
            pixelX = pixelY;

            // size for marker
            Double convFactor = null;
            SizeDefinition2D mksize = bean.getMarkerSize();
            if( mksize.getUnit() != null )
               convFactor = SRS.getDistanceConversionFactor(mksize.getUnit());
            if( mksize.isPixelUnit() ) {
               mkmods.setWidth( (int)bean.getMarkerWidth() );
               mkmods.setHeight( (int)bean.getMarkerHeight() );
            } else if( convFactor == null ){
               // A ground unit that SRS cannot convert falls back to an 8×8 marker.
               mkmods.setWidth(  8 );
               mkmods.setHeight( 8 );
            } else {
               // Marker sizes in ground units become pixels through the ratio. For example, 10
               // units with a factor of 1 and 2 units per pixel gives (int)(5 + 0.5) = 5. The
               // projected branch never goes below 1 pixel.
               double mkwidth = bean.getMarkerWidth()*convFactor;
               double mkheight = bean.getMarkerHeight()*convFactor;
               int curwidth = 0, curheight = 0;
               if (vc.getSrs() != null && vc.getSrs().isGeodetic())
               {
                   double dgw = SphereCG.convertRadius(0, 0, mkwidth);
                   curwidth = (int)(dgw/pixelX+0.5);
                   double dgh = SphereCG.convertRadius(0, 0, mkheight);
                   curheight = (int)(dgh/pixelY+0.5);
               }
               else
               {
                   curwidth = Math.max((int)(mkwidth/pixelX+0.5), 1);
                   curheight = Math.max((int)(mkheight/pixelY+0.5), 1);
               }
               //max marker size for dynamic sizing
               if(bean.getMarkerMaxSize() > 0) {
                   curwidth = Math.min(curwidth, bean.getMarkerMaxSize());
                   curheight = Math.min(curheight, bean.getMarkerMaxSize());
               }
               mkmods.setWidth(curwidth);
               mkmods.setHeight(curheight);
            }

            // size for label font
            if(isPixelUnit(bean.getLabelFontSizeUnit()) ) {
               if( bean.getLabelFont() != null )
                   mkmods.setFontSize( bean.getLabelFont().getSize() );
               else
                   mkmods.setFontSize( 12 );
            } else{
               double fsize = 12;
               convFactor = null;
               if( bean.getLabelFontSizeUnit() != null )
                  convFactor = SRS.getDistanceConversionFactor(bean.getLabelFontSizeUnit());
               if( bean.getLabelFont() != null && convFactor != null ) {
                   fsize = bean.getLabelFont().getSize()*convFactor;

                   if (vc.getSrs() != null && vc.getSrs().isGeodetic())
                   {
                       fsize = SphereCG.convertRadius(0, 0, fsize);
                       mkmods.setFontSize((int)(fsize/pixelY+0.5));
                   }
                   else
                   {
                       mkmods.setFontSize( (int)(fsize/pixelY+0.5) );
                   }
               } else
                   mkmods.setFontSize( 12 );
            }

            // offset for label of marker
            SizeDefinition2D txtoffset = bean.getLabelOffsetSize();
            convFactor = null;
            if( txtoffset.getUnit() != null )
               convFactor = SRS.getDistanceConversionFactor(txtoffset.getUnit());
            if( txtoffset.isPixelUnit() ) {
               mkmods.setLabelOffsetX( (int)bean.getLabelOffsetSizeX() );
               mkmods.setLabelOffsetY( (int)bean.getLabelOffsetSizeY() );
            } else if( convFactor == null ) {
               mkmods.setLabelOffsetX( 0 );
               mkmods.setLabelOffsetY( 0 );
            } else {
               double lbwidth   = bean.getLabelOffsetSizeX() * convFactor;
               double lbheight  = bean.getLabelOffsetSizeY() * convFactor;

               if (vc.getSrs() != null && vc.getSrs().isGeodetic()) {
                   double dgw = SphereCG.convertRadius(0, 0, lbwidth);
                   mkmods.setLabelOffsetX( (int)(dgw/pixelX+0.5) );
                   double dgh = SphereCG.convertRadius(0, 0, lbheight);
                   mkmods.setLabelOffsetY( (int)(dgh/pixelY+0.5) );
               }
               else {
                   mkmods.setLabelOffsetX( (int)(lbwidth/pixelX+0.5)  );
                   mkmods.setLabelOffsetY( (int)(lbheight/pixelY+0.5) );
               }
            }
        }
        else //no vis context or current extent is full extent
        {
            // set style modifiers for marker style dimensions......

            // size for marker
            SizeDefinition2D mksize = bean.getMarkerSize();
            if( mksize.isPixelUnit() ) {
               mkmods.setWidth( (int)bean.getMarkerWidth() );
               mkmods.setHeight( (int)bean.getMarkerHeight() );
            }

            // size for label font
            if(isPixelUnit(bean.getLabelFontSizeUnit()) ) {
               if( bean.getLabelFont() != null )
                   mkmods.setFontSize( bean.getLabelFont().getSize() );
               else
                   mkmods.setFontSize( 12 );
            }

            // offset for label of marker
            SizeDefinition2D txtoffset = bean.getLabelOffsetSize();
            if( txtoffset.isPixelUnit() ) {
               mkmods.setLabelOffsetX( (int)bean.getLabelOffsetSizeX() );
               mkmods.setLabelOffsetY( (int)bean.getLabelOffsetSizeY() );
            }
        }
        return mkmods;
    }

    private boolean isPixelUnit( String unit ) {
         // A null unit counts as pixels, and "pt" is treated the same as "px".
         if( unit==null ||
             unit.equalsIgnoreCase("px") ||
             unit.equalsIgnoreCase("pt" ))
             return true;
         else
             return false;
    }

    /**
     * fill the (rotated) marker bounding box with the background color, if any.
     */
    private void fillMarkerBackground(Graphics2D g, Rectangle2D rectMBR,  double OffsetCoefX, double OffsetCoefY,  double theta )
    {
    	if(g==null || rectMBR == null)
    		return;
        Color backColor = bean.getBackgroundColor();
    	if(backColor == null)
    		return;
    	Paint backupPaint = g.getPaint();
        AffineTransform backupAffTr = g.getTransform();

        g.setPaint(backColor);
        double offsetX = rectMBR.getWidth() * OffsetCoefX;
        double offsetY = rectMBR.getHeight() * OffsetCoefY;

        AffineTransform afftr = new AffineTransform();
        afftr.setToRotation(theta, rectMBR.getMinX()+offsetX, rectMBR.getMinY()+offsetY);
        Shape shp = afftr.createTransformedShape(rectMBR);
        // The box is rotated about its anchor point and then shifted so the anchor lands on the
        // box centre. For example, a 20×20 box at (0,0) with coefficients 0.25 pivots at (5,5) and
        // is translated by (5,5).
        g.translate(rectMBR.getCenterX()-(rectMBR.getMinX()+offsetX), rectMBR.getCenterY()-(rectMBR.getMinY()+offsetY));
        g.fill(shp);

        g.setPaint(backupPaint);
        g.setTransform(backupAffTr);
    }

    private void fillMarkerBackgroundUTFGrid(Graphics2D g, Rectangle2D rectMBR,  double OffsetCoefX, double OffsetCoefY,  double theta, Color color )
    {
        if(g==null || rectMBR == null)
            return;
        Color backColor = bean.getBackgroundColor();
        if(backColor == null)
            return;

        // In the grid variant the feature colour replaces the background. It is still painted only
        // when the model defines a background.
        backColor = color;
        Paint backupPaint = g.getPaint();
        AffineTransform backupAffTr = g.getTransform();

        g.setPaint(backColor);
        double offsetX = rectMBR.getWidth() * OffsetCoefX;
        double offsetY = rectMBR.getHeight() * OffsetCoefY;

        AffineTransform afftr = new AffineTransform();
        afftr.setToRotation(theta, rectMBR.getMinX()+offsetX, rectMBR.getMinY()+offsetY);
        Shape shp = afftr.createTransformedShape(rectMBR);
        g.translate(rectMBR.getCenterX()-(rectMBR.getMinX()+offsetX), rectMBR.getCenterY()-(rectMBR.getMinY()+offsetY));
        g.fill(shp);

        g.setPaint(backupPaint);
        g.setTransform(backupAffTr);
    }
}
