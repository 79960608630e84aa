package oracle.sdovis.stylex;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.VariableMarkerStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Marker style where the size of each marker is bucketized according to some
 * attribute's value from a series of ranges or intervals.
 */
public class VariableMarkerStyle extends BucketStyle {

    private static Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    StyleMarker baseMarker = null;

    public VariableMarkerStyle() {

        bean = new VariableMarkerStyleModel();
    }
    
    public VariableMarkerStyle(StyleModel model){
        setModel(model);
    }

    /**
     * Constructor from an XML definition of a variable marker style.
     * Example XML string:
     * <pre>
     * <AdvancedStyle>
     *   <VariableMarkerStyle basemarker="MARKER_NAME" startsize="XX" increment="XX" >
     *      <Buckets> 
     *         <Bucket id="bucket_1" low_value ="10" low_inclusive = "Y"
     * high_value ="15"  high_inclusive ="N"  />
     *      </Buckets>
     *   </VariableMarkerStyle>  
     * </AdvancedStyle>
     * </pre>
     * 
     * @param doc XML definition of style
     * @throws StyleException
     */
    public VariableMarkerStyle(Document doc) throws StyleException {

        bean = new VariableMarkerStyleModel();

        try {
            Node elem = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
            Node elemVMS = XMLDOMParser.getSubElement(elem, "VariableMarkerStyle");
            elem = XMLDOMParser.getSubElement(elemVMS, "Buckets");

            BucketStyle.fetchBuckets(elem, bean.getBucketSeries());

            ((VariableMarkerStyleModel)bean).setBaseMarkerName(XMLDOMParser.getAttribute(elemVMS, "basemarker"));
            String startSize = XMLDOMParser.getAttribute(elemVMS, "startsize");
            String incSize = XMLDOMParser.getAttribute(elemVMS, "increment");
            SizeDefinition2D sizes = SizeDefinition2D.parse(startSize, incSize);
            if (sizes == null) {
                throw new StyleException("Invalid sizes in VariableMarker style definition.");
            }
            ((VariableMarkerStyleModel)bean).setSizes(sizes);
        }
            catch (Exception e) {    
            throw new StyleException("Invalid VariableMarker style definition.");
        }
    }

    /**
     * Constructor.
     * <p>
     * @param bkts bucket series. If the render style of any bucket is unset,
     * then a marker style will be assigned to it. 
     * @param baseMarker the base marker; will be used only if the render
     * style for some or all of the buckets is unset. 
     * @param startWidth start marker width.
     * @param increment marker width increment between buckets.
     */
    public VariableMarkerStyle(BucketSeries bkts,  StyleMarker baseMarker,
                               int startWidth, int increment) {

        bean = new VariableMarkerStyleModel(bkts);
        this.baseMarker = baseMarker;
        ((VariableMarkerStyleModel)bean).setStartSize(startWidth);
        ((VariableMarkerStyleModel)bean).setIncrement(increment);

        reset();
    }

    public Object clone(){
        VariableMarkerStyle sty = (VariableMarkerStyle)super.clone();
        sty.setModel((StyleModel)bean.clone());
        return sty;
    }
    
    public StyleModel getModel(){
        return bean;
    }
    
    public void setModel(StyleModel model){
        if (!(model instanceof VariableMarkerStyleModel))
            throw new IllegalArgumentException("Not a VariableMarkerStyleModel instance.");
        bean = (VariableMarkerStyleModel)model;    
    }

    public String getBaseMarkerName() {
        return ((VariableMarkerStyleModel)bean).getBaseMarkerName();
    }

    public void setBaseMarkerName(String marker) {
        ((VariableMarkerStyleModel)bean).setBaseMarkerName(marker);
    }

    public StyleMarker getBaseMakerStyle() {
        return baseMarker;
    }

    public void setBaseMarkerStyle(StyleMarker marker) {
        baseMarker = marker;
    }

    /**
     * Returns the XML definition of this style.
     */
    public String getDefinition() {
        return bean.toXMLString();
    }

    /**
     * may be called to reset the base marker and start size/increment.
     */
    public void reset() {
        double size = ((VariableMarkerStyleModel)bean).getDoubleStartSize();
        BucketSeries buckets = bean.getBucketSeries();
        for (int i = 0; i < buckets.size(); i++) {
            Bucket sb = buckets.getBucket(i);
            if ((sb.getRenderStyle() == null) &&
                (sb.getRenderStyleName() == null)) {
                StyleMarker sm = (StyleMarker)baseMarker.clone();
                sm.setDesiredWidth(size);
                sm.setDesiredHeight(size);
                sm.setDesiredUnit(((VariableMarkerStyleModel)bean).getSizesUnit());
                sb.setRenderStyle(sm);
                size += ((VariableMarkerStyleModel)bean).getDoubleIncrement();
            } else {
               log.finest("using user specified style.");
            }
        }
    }

    /**
     * Overridden so as to nullify the baseMarker before refreshing.
     * 
     * @param sc 
     * @param dynaStyles 
     * @return true
     */
    public boolean refreshResolvedStyles(StyleCache sc,
                                         Hashtable dynaStyles) {
        baseMarker = null;
        super.refreshResolvedStyles(sc, dynaStyles);
        return true;
    }

    /**
     * Overridden to take care of resolving the styles of buckets.
     */
    public boolean resolveStyles(StyleCache sc, Hashtable dynaStyles) {
        String defaultStyleName =
            bean.getBucketSeries().getDefaultRenderStyleName();
        
        Style defaultStyle = (Style)bean.getBucketSeries().getDefaultRenderStyle();
        
        if ((defaultStyleName != null) && (defaultStyle == null)) {
            defaultStyle = Util.getStyle(defaultStyleName, sc, dynaStyles);
            bean.getBucketSeries().setDefaultRenderStyle(defaultStyle);
        }

        // resolve default style
        if ((defaultStyle != null) &&
            !(defaultStyle instanceof AdvancedStyle)) {
            defaultStyle.resolveStyles(sc, dynaStyles);
        }

        String baseMarkerName = ((VariableMarkerStyleModel)bean).getBaseMarkerName();
        
        if ((baseMarkerName != null) && (baseMarker == null)) {
            baseMarker =
                (StyleMarker)Util.getStyle(baseMarkerName, sc, dynaStyles);
            if (baseMarker != null) {
                reset();
                return true;
            }
            return false;
        }
        return true;
    }

    public int getMaxLegendWidth(Graphics2D gc, int fontSize) {
        return super.getMaxLegendWidth(gc, fontSize);
    }

    /**
     * The style cannot be applied outside the context of a bucket style.
     */
    public void apply(VisContext vc, Graphics2D gc, float x, float y,
                      StyleModifiers stymods) throws StyleNotApplicableException {
        throw new StyleNotApplicableException("Cannot apply VariableMarkerStyle to a point without attribute.");
    }

    /**
     * Draws the various marker styles into the bounding rectangle,
     * stacked one below the other and center aligned on the widest marker.
     */
    public void apply(VisContext vc, Graphics2D gc, Rectangle2D rect,
                      StyleModifiers stymods) throws StyleNotApplicableException {
        double w = rect.getWidth();
        double h = rect.getHeight();

        // compute maximum width of any marker
        BucketSeries buckets = bean.getBucketSeries();

        int nBuckets = buckets.size();
        try {
            int widest = ((StyleMarker)buckets.getBucket(nBuckets-1).
                          getRenderStyle()).getDesiredWidth();
            int narrowest = ((StyleMarker)buckets.getBucket(0).getRenderStyle())
                .getDesiredWidth();

            if ((stymods != null) &&
                (stymods instanceof AdvancedStyleModifiers)) {
                StyleModifiers smods =
                    ((AdvancedStyleModifiers)stymods).getStyleModifiers(getBaseMarkerName().toUpperCase() +
                                 "_" + (nBuckets-1));

                if ((smods != null) && (smods instanceof MarkerStyleModifiers)) {
                    widest = ((MarkerStyleModifiers)smods).getWidth();
                }

                smods =
                        ((AdvancedStyleModifiers)stymods).getStyleModifiers(getBaseMarkerName().toUpperCase() +
                                     "_0");

                if ((smods != null) && (smods instanceof MarkerStyleModifiers)) {
                    narrowest = ((MarkerStyleModifiers)smods).getWidth();
                }
            }

            widest = Math.max(widest, narrowest);

            double sx = rect.getMinX();
            double sy = rect.getMinY() + 2.0;

            Rectangle2D sr = new Rectangle2D.Float();
            for (int i = 0; i < nBuckets; i++) {
                StyleModifiers smods = null;
                Bucket bucket = buckets.getBucket(i);
                StyleMarker sty = (StyleMarker)bucket.getRenderStyle();

                int styleW = sty.getDesiredWidth();
                int styleH = sty.getDesiredHeight();

                if ((stymods != null) &&
                    (stymods instanceof AdvancedStyleModifiers)) {
                    smods =
                            ((AdvancedStyleModifiers)stymods).getStyleModifiers(getBaseMarkerName().toUpperCase() +
                                         "_" + i);

                    if ((smods != null) && (smods instanceof MarkerStyleModifiers)) {
                        styleW = ((MarkerStyleModifiers)smods).getWidth();
                        styleH = ((MarkerStyleModifiers)smods).getHeight();
                    }
                }
                double x = sx + ((widest-styleW)/2.0);
                sr.setRect(x, sy, w, styleH);
                drawBucketWithLabel(gc, bucket, sr, (float)(styleW/w), 0f, smods);
                sy += (styleH + 2);
            }
        } catch (Exception e) {
            gc.drawString(" * bad style *", 10, 10);
        }
    }

    /**
     * Invoked when a shape without an attribute value is passed for
     * style application. Only rectangles can be drawn in that case.
     * @param vc
     * @param gc
     * @param shp
     * @param gtype
     * @param stymods
     * @throws StyleNotApplicableException
     */
    public void apply(VisContext vc, Graphics2D gc, Shape shp, int gtype,
                      StyleModifiers stymods) throws StyleNotApplicableException {
        if (shp instanceof Rectangle2D)
            apply(null, gc, (Rectangle2D)shp, stymods);
        else
            throw new StyleNotApplicableException("VariableMarkerStyle not applicable without an attr value.");
    }

    public void apply(VisContext vc, Graphics2D gc, Shape shp, int gtype,
                      String label, Point2D labelPoint, ConflictResolver cr,
                      Field[] values, StyleModifiers stymods) throws StyleNotApplicableException {
        super.apply(vc, gc, shp, gtype, label, labelPoint, cr, values,
                    stymods);
    }

    public void apply(VisContext vc, Graphics2D gc, Shape shp, int gtype,
                      String label, Point2D labelPoint, ConflictResolver cr,
                      Field[] values, String[] styleColumns,
                      StyleModifiers stymods) throws StyleNotApplicableException {
        super.apply(vc, gc, shp, gtype, label, labelPoint, cr, values,
                    styleColumns, stymods);
    }

    public void apply(VisContext vc, Graphics2D gc, Shape shp, int gtype,
                      String label, Point2D labelPoint, ConflictResolver cr,
                      Field[] values, String[] styleColumns,
                      Style subStyle, String[] subStyleColumns,
                      String changeProperty, StyleModifiers stymods) throws StyleNotApplicableException {
            super.apply(vc, gc, shp, gtype, label, labelPoint, cr,
                            values, styleColumns, subStyle,
                            subStyleColumns, changeProperty, stymods);
        }

    /**
     * 
     * @param propertyType
     * @return null - not handling things at this time
     */
    public Object getPropertyValue(String propertyType) {    
        return null;
    }

}
