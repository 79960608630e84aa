/*
 * Builds a bucketed color-scheme style in which each bucket that has neither a render style nor a
 * style name gets a fill color generated from one base color, with brightness stepped down bucket
 * by bucket. Constructors fill a ColorSchemeStyleModel from an XML document or from arguments and
 * then call reset, which writes a generated StyleColor into each such bucket. Drawing a feature
 * passes it to the style that chooseStyle picks for the first attribute value. Drawing into a
 * rectangle paints a vertical legend with one strip per bucket. All state lives in the model held
 * in bean, which setModel restricts to ColorSchemeStyleModel.
 */
package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.ColorSchemeStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A color scheme style.  The color for each bucket is:
 * <li>the user assigned style if the bucket has one</li>
 * <li>otherwise derived from the base color using decreasing brightness</li>
 * @see AdvancedStyle
 */

public class ColorSchemeStyle extends BucketStyle
{
    private static Logger log
      = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Creates an empty model without calling reset, so no bucket colors are generated until reset
     * runs.
     */
    public ColorSchemeStyle() {
        bean = new ColorSchemeStyleModel();
    }
    
    /**
     * Does not call reset; a model of any other type makes setModel throw
     * IllegalArgumentException.
     */
    public ColorSchemeStyle(StyleModel model) {
        setModel(model);
    }

    /**
     * Reads the Buckets element and the attributes of AdvancedStyle/ColorSchemeStyle. Any
     * exception while parsing becomes a StyleException with a fixed message, and the cause is not
     * attached.
     */
    public ColorSchemeStyle(Document doc) throws StyleException
    {
        bean = new ColorSchemeStyleModel();
        try
        {
            Node             elem   = XMLDOMParser.getSubElement(doc,  "AdvancedStyle");
            Node             elemCS = XMLDOMParser.getSubElement(elem, "ColorSchemeStyle");
            
            // buckets
            elem = XMLDOMParser.getSubElement(elemCS, "Buckets");
            fetchBuckets(elem, bean.getBucketSeries());

            // If basecolor does not yield a color, the model's existing base color is kept.
            Color baseColor = StyleUtils.getColor(XMLDOMParser.getAttribute(elemCS, "basecolor"));
            if(baseColor != null)
                ((ColorSchemeStyleModel)bean).setBaseColor(baseColor);
            if(XMLDOMParser.getAttribute(elemCS, "strokecolor").length()>0)
                ((ColorSchemeStyleModel)bean).setStrokeColor(StyleUtils.getColor(XMLDOMParser.getAttribute(elemCS, "strokecolor")));
                
            // Opacity replaces only the alpha of the base color already parsed, so it must run
            // after basecolor is read; for example "128" keeps the RGB values and sets alpha to
            // 128. Values outside 0..255 and non-integers are silently ignored.
            String opac = XMLDOMParser.getAttribute(elemCS, "basecolor_opacity");
            if(opac != null && opac.trim().length() > 0)
            {
                try
                {
                    int op = Integer.parseInt(opac.trim());
                    if(op >= 0 && op <= 255)
                    {
                        Color bc = ((ColorSchemeStyleModel)bean).getBaseColor();
                        if(bc != null)
                            ((ColorSchemeStyleModel)bean).setBaseColor(new Color(bc.getRed(), bc.getGreen(), bc.getBlue(), op));
                    }
                }
                catch(Exception ex){/*just ignore*/}
            }
            // Applies the same alpha override to the stroke color, and only when a stroke color is
            // set.
            opac = XMLDOMParser.getAttribute(elemCS, "strokecolor_opacity");
            if(opac != null && opac.trim().length() > 0)
            {
                try
                {
                    int op = Integer.parseInt(opac.trim());
                    if(op >= 0 && op <= 255)
                    {
                        Color bc = ((ColorSchemeStyleModel)bean).getStrokeColor();
                        if(bc != null)
                            ((ColorSchemeStyleModel)bean).setStrokeColor(new Color(bc.getRed(), bc.getGreen(), bc.getBlue(), op));
                    }
                }
                catch(Exception ex){/*just ignore*/}
            }

            // Widths below 1 are raised to 1, so "0.5" becomes 1.0. The width is stored only when
            // a stroke color exists, so a width given without a stroke color is dropped.
            String stkwd = XMLDOMParser.getAttribute(elemCS, "strokewidth");
            if(stkwd != null && stkwd.trim().length() > 0)
            {
                try
                {
                    float op = Float.parseFloat(stkwd.trim());
                    if(op < 1.0f)
                        op = 1.0f;
                    Color bc = ((ColorSchemeStyleModel)bean).getStrokeColor();
                    if(bc != null)
                        ((ColorSchemeStyleModel)bean).setStrokeWidth(op);
                }
                catch(Exception ex){/*just ignore*/}
            }

            // Generates bucket colors from the values just parsed, so it has to come after every
            // attribute is read.
            reset();
        }
        catch(Exception e){throw new StyleException("Invalid ColorScheme style definition.");}
    }
    
    public ColorSchemeStyle(BucketSeries bkts, Color baseColor, Color strokeColor)
    {
        bean = new ColorSchemeStyleModel(bkts);
        ((ColorSchemeStyleModel)bean).setBaseColor(baseColor);
        ((ColorSchemeStyleModel)bean).setStrokeColor(strokeColor);
        reset();
    }

    public ColorSchemeStyle(BucketSeries bkts, Color baseColor, Color strokeColor, float strokeWidth)
    {
        bean = new ColorSchemeStyleModel(bkts);
        ((ColorSchemeStyleModel)bean).setBaseColor(baseColor);
        ((ColorSchemeStyleModel)bean).setStrokeColor(strokeColor);
        ((ColorSchemeStyleModel)bean).setStrokeWidth(strokeWidth);
        reset();
    }
    
    /**
     * Replaces the model reference copied by super.clone with the result of the model's own clone,
     * so the copy does not hold this instance's model object.
     */
    public Object clone() {
        ColorSchemeStyle sty = (ColorSchemeStyle)super.clone();
        sty.setModel((StyleModel)this.bean.clone());
        return sty;
    }
    
    public String getDefinition()
    {
        return bean.toXMLString();
    }

    public Color getBaseColor()
    {
        return ((ColorSchemeStyleModel)bean).getBaseColor();
    }
    /**
     * Calls reset, which fills only buckets that still have neither a render style nor a style
     * name.
     */
    public void setBaseColor(Color c)
    {
        ((ColorSchemeStyleModel)bean).setBaseColor(c);
        reset();
    }

    public Color getStrokeColor()
    {
        return ((ColorSchemeStyleModel)bean).getStrokeColor();
    }
    public void setStrokeColor(Color c)
    {
        ((ColorSchemeStyleModel)bean).setStrokeColor(c);
        reset();
    }

    /**
     * For bucket i of n, brightness is B - B*i/n with the base color's hue and saturation kept, so
     * the first bucket has the base brightness and later ones get darker. For example, n=4 and
     * B=0.8 give 0.8, 0.6, 0.4 and 0.2. With zero buckets the loop does not run. The base color
     * must be set before this is called.
     */
    public void reset()
    {
        Color baseColor       = ((ColorSchemeStyleModel)bean).getBaseColor();
        Color strokeColor     = ((ColorSchemeStyleModel)bean).getStrokeColor();
        float strokeWidth     = ((ColorSchemeStyleModel)bean).getStrokeWidth();

        int           r = baseColor.getRed();
        int           g = baseColor.getGreen();
        int           b = baseColor.getBlue();
        int     alpha   = baseColor.getAlpha();
        float[] hsb     = new float[3];
        Color.RGBtoHSB(r,g,b,hsb);
    
        BucketSeries buckets = bean.getBucketSeries();
    
        int nBuckets = buckets.size();
        float incr = 1.0f / nBuckets;
        for(int i=0; i<nBuckets; i++)
        {
            Bucket sb = buckets.getBucket(i);
            // Buckets that already have a render style object or a style name are left as the user
            // defined them.
            if(sb.getRenderStyle() == null && sb.getRenderStyleName() == null)
            {
                float brightness = hsb[2] - hsb[2]*(incr*i);
                // HSBtoRGB returns an opaque color, so the base color's alpha is put back on the
                // next line.
                Color hsbtorgb = new Color(Color.HSBtoRGB(hsb[0],hsb[1],brightness));
                Color c = new Color(hsbtorgb.getRed(),hsbtorgb.getGreen(),hsbtorgb.getBlue(), alpha);
                StyleColor stycolor = new StyleColor(c, strokeColor);
                // The stroke width is applied only when a stroke color is present.
                if(strokeColor != null)
                    stycolor.setStrokeWidth(strokeWidth);
                sb.setRenderStyle(stycolor);
            }
            else
                log.finest("using user specified style.");
        }
    }

    public int getMaxLegendWidth(Graphics2D g, int fontSize)
    {
        return super.getMaxLegendWidth(g, fontSize);
    }

    /**
     * After the superclass refresh, clears the style name on every bucket and calls reset. Buckets
     * that still hold a render style object keep it. Always returns true.
     */
    public boolean refreshResolvedStyles(StyleCache sc, Hashtable dynaStyles)
    {
        super.refreshResolvedStyles(sc, dynaStyles);
        BucketSeries   buckets = bean.getBucketSeries();
    
        if(buckets != null)
        {
            int nBuckets = buckets.size();
            for(int i=0; i<nBuckets; i++)
            {
                Bucket sb = buckets.getBucket(i);
                sb.setRenderStyleName(null);
            }
        }
        reset();
        return true;
    }

    /**
     * Resolves only the series' default render style. If only its name is known, the style is
     * looked up and stored in the series. It is then resolved unless it is itself an
     * AdvancedStyle. Always returns true, including when bean is null.
     */
    public boolean resolveStyles(StyleCache sc, Hashtable dynaStyles)
    {
        if(bean == null)
            return true;

        String defaultStyleName = bean.getBucketSeries().getDefaultRenderStyleName();
        Style defaultStyle = (Style)bean.getBucketSeries().getDefaultRenderStyle();
     
        if(defaultStyleName != null && defaultStyle == null)
        {
            defaultStyle = Util.getStyle(defaultStyleName,sc,dynaStyles);
            bean.getBucketSeries().setDefaultRenderStyle(defaultStyle);
        }
        
        if(defaultStyle != null
           && !(defaultStyle instanceof AdvancedStyle))
            defaultStyle.resolveStyles(sc, dynaStyles);
        
        return true;
    }

    public StyleModel getModel() {
        return bean;
    }
    public void setModel(StyleModel model) {
        if( !(model instanceof ColorSchemeStyleModel) )
            throw new IllegalArgumentException("Not a ColorSchemeStyleModel instance.");
        bean = (ColorSchemeStyleModel)model;
    }
    
    /**
     * A color scheme cannot be drawn at a single point.
     */
    public void apply(VisContext vc, Graphics2D g, float x, float y, StyleModifiers stymods) 
        throws StyleNotApplicableException
    {
        throw new StyleNotApplicableException("Cannot apply ColorSchemeStyle to a point.");
    }

    /**
     * Legend layout: the rectangle's height minus 4 is split evenly among the buckets, drawn from
     * top to bottom. For example, a height of 104 with 5 buckets gives strips 20 high, starting 0,
     * 20, 40, 60 and 80 below the top. With no buckets nothing is drawn.
     */
    public void apply(VisContext vc, Graphics2D g, Rectangle2D rect, StyleModifiers stymods) 
        throws StyleNotApplicableException
    {
        BucketSeries   buckets = bean.getBucketSeries();
        int        nBuckets = buckets.size();
        double             incr = (rect.getHeight()-4.0)/((double)(nBuckets)); 
        Rectangle2D   sr  = new Rectangle2D.Float();

        for(int i=0; i<nBuckets; i++)
        {
            Bucket sb      = buckets.getBucket(i); 
            double y       = rect.getMinY()+incr*i;
            sr.setRect(rect.getMinX(),y,rect.getWidth(),incr);
            drawBucketWithLabel(g,sb,sr,0.2f,0.8f,null); 
        }
    }
    
    /**
     * Only a Rectangle2D is handled, through the legend path with a null context. Any other shape
     * needs attribute values and is rejected.
     */
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, StyleModifiers stymods) 
        throws StyleNotApplicableException
    {
        if(shp instanceof Rectangle2D)
            apply(null, g, (Rectangle2D)shp, stymods);
        else
            throw new StyleNotApplicableException("ColorSchemeStyle not applicable without an attr value.");
    }

    /**
     * Picks the bucket style from values[0] only, so values must be non-empty. If no style
     * matches, nothing is drawn. The context and modifiers are not passed to the chosen style.
     */
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label, Point2D labelPoint,
            ConflictResolver cr, Field[] values, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        oracle.sdovis.style.Style sty = chooseStyle(values[0]);
        if(sty != null)
            sty.apply(null, g, shp, gtype, label, labelPoint, cr, values, null);
    }

    /**
     * Delegates to BucketStyle with every argument unchanged.
     */
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label, Point2D labelPoint,
            ConflictResolver cr, Field[] values, String[] styleColumns, 
            StyleModifiers stymods) throws StyleNotApplicableException
    {
        super.apply(vc, g, shp, gtype, label, labelPoint, cr, values, styleColumns, stymods);
    }
	
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, 
                      String label, Point2D labelPoint, 
                      ConflictResolver cr, Field[] values,
                      String[] styleColumns, oracle.sdovis.style.Style subStyle, 
                      String[] substyleColumns, String changeProperty, StyleModifiers stymods)
        throws StyleNotApplicableException
    {
        super.apply(vc, g, shp, gtype, label, labelPoint, cr, values, styleColumns, subStyle, substyleColumns, changeProperty, stymods);
    }
    
    public void applyUTFGrid(VisContext vc, Graphics2D g, Shape shp, int gtype, String label, Point2D labelPoint, 
            ConflictResolver cr, Field[] values, String[] styleColumns, Style subStyle, String[] substyleColumns, 
            String changeProperty, StyleModifiers stymods, Color color) throws StyleNotApplicableException  
    {
        super.applyUTFGrid(vc, g, shp, gtype, label, labelPoint, cr, values, styleColumns, subStyle, substyleColumns, changeProperty, stymods, color);
    }

    /**
     * This style exposes no properties, so every property type returns null.
     */
    public Object getPropertyValue(String propertyType)
    {
        return null;
    }
}
