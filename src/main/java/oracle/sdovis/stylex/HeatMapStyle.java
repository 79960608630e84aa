/*
 * Holds a heat-map style definition parsed from XML into a HeatMapStyleModel and draws its legend,
 * a gradient built from the model's color stops. convertToPixelSize turns the spotlight radius
 * from distance units into pixels for the current view, using the ratio of query window to device
 * window, and returns the result as modifiers. The apply methods for shapes and points draw
 * nothing, and style resolution does nothing and reports success. All state lives in the model
 * held in bean.
 */
package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.HeatMapStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SphereCG;
import oracle.sdovis.SRS;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * HeatMap Style. 
 */
public class HeatMapStyle implements AdvancedStyle
{
    private static Logger    log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS); 

    /**
     * The only state of the style. It is set by the constructors and by setModel, whose cast
     * throws ClassCastException for any other model type.
     */
    HeatMapStyleModel bean; 
    
    /**
     * Returns a fixed width of 250 whatever the graphics or font size.
     */
    public int getMaxLegendWidth(Graphics2D g, int fontSize)
    {
        return 250;
    }

    public StyleModel getModel() {
        return bean;
    }
    public void setModel(StyleModel model) {
        bean = (HeatMapStyleModel)model;
    }

    public HeatMapStyle(StyleModel model) {
        setModel(model);
    }
    
    /**
     * Requires color_stops with at least two valid colors and a parsable spot_light_radius.
     * num_steps, alpha and grid_sample_factor that fail to parse are skipped and leave the model's
     * values unchanged. Any failure is rethrown as StyleException with the cause attached.
     */
    public HeatMapStyle(Document doc) throws StyleException
    {
        bean = new HeatMapStyleModel();
        
        try {
            Node             elem = XMLDOMParser.getSubElement(doc,  "AdvancedStyle");
                  elem = XMLDOMParser.getSubElement(elem, "HeatMapStyle");
            
            Node             csElem = XMLDOMParser.getSubElement(elem, "color_stops");
            
            String v = XMLDOMParser.getAttribute(csElem, "num_steps");
            try
            {
                int iv = Integer.parseInt(v);
                bean.setNumSteps(iv);
            }
            catch(Exception ex){}

            v = XMLDOMParser.getAttribute(csElem, "alpha");
            try
            {
                int iv = Integer.parseInt(v);
                bean.setAlpha(iv);
            }
            catch(Exception ex){}

            // The element text is split into colors by the model. Fewer than two colors, or any
            // entry that is not a color, rejects the whole definition.
            v = XMLDOMParser.getElementValue(csElem);
            Color[] cstops = HeatMapStyleModel.stringToColorStops(v);
            if (cstops.length < 2)
            {
                log.severe("Must have at least two color stops.");
                throw new IllegalArgumentException("Invalid number of color stops.");
            }
            for (int i=0; i < cstops.length; i++)
            {
                if (cstops[i] == null)
                    throw new IllegalArgumentException("Invalid color in color stops.");
            }
            bean.setColorStops(cstops);

            Node node = XMLDOMParser.getSubElement(elem, "spot_light_radius");
            v = XMLDOMParser.getElementValue(node);
            // A null parse result raises a StyleException, which the outer catch wraps again in
            // another StyleException.
            SizeDefinition slrsize = SizeDefinition.parse(v);
            
            if (slrsize == null)
            {
                throw new StyleException("Invalid spot light radius size in HeatMapStyle definition.");
            }
            bean.setSpotLightRadiusSize(slrsize);

            node = XMLDOMParser.getSubElement(elem, "grid_sample_factor");
            v = XMLDOMParser.getElementValue(node);
            try
            {
                double dv = Double.parseDouble(v);
                bean.setGridSampleFactor(dv);
            }
            catch(Exception ex){}

            node = XMLDOMParser.getSubElement(elem, "container_theme");
            v = XMLDOMParser.getElementValue(node);
            bean.setContainerThemeName(v);

            // The method element is optional. Only text equal to the model's name for method 2, 3
            // or 1 is applied; anything else leaves the model's method as it was.
            node = XMLDOMParser.getSubElement(elem, "method");
            if (node != null)
            {
                v = XMLDOMParser.getElementValue(node);
                if (HeatMapStyleModel.getMethodName(2).equals(v))
                    bean.setMethod(2);
                else if (HeatMapStyleModel.getMethodName(3).equals(v))
                    bean.setMethod(3);
                else if (HeatMapStyleModel.getMethodName(1).equals(v))
                    bean.setMethod(1);
            }

            // Global range enforcement defaults to false and is turned on only by "true" or "yes",
            // in any letter case. When enforce_global_range is present, max_records_in_raidus
            // becomes mandatory and must parse as a double, or the whole definition fails.
            node = XMLDOMParser.getSubElement(elem, "enforce_global_range");
            bean.setGlobalCellValueRangeEnforced(false);
            if (node != null)
            {
                v = XMLDOMParser.getElementValue(node);
                if (("true".equalsIgnoreCase(v))
                    || ("yes".equalsIgnoreCase(v)))
                    bean.setGlobalCellValueRangeEnforced(true);

                node = XMLDOMParser.getSubElement(elem, "max_records_in_raidus");
                if (node == null)
                    throw new IllegalArgumentException("Missing element: max_records_in_raidus");
                v = XMLDOMParser.getElementValue(node);

                bean.setMaxPointsInSpotlight(Double.parseDouble(v));
                
            }
        }
        catch(Exception ex)
        {
            throw new StyleException("Invalid HeatMapStyle definition.", ex);
        }
    }
    
    public String getDefinition()
    {
        return bean.toXMLString();
    }

    public boolean resolveStyles(StyleCache sc, Hashtable dynaStyles)
    {
        return true;
    }
	
    public boolean refreshResolvedStyles(StyleCache sc, Hashtable dynaStyles)
    {
        return resolveStyles(sc, dynaStyles);
    }

    public Object getPropertyValue(String propertyType)
    {
        return null;
    }

    /**
     * Returns null for pixel units, meaning no conversion. Empty modifiers are returned when there
     * is no context, the query window is the full extent, or the window has zero width or height.
     * Otherwise the radius in meters is divided by the query height per device pixel and rounded.
     * For example, a radius of 5 with factor 1000 is 5000 m; over a query height of 100000 m on
     * 500 px, that is 200 m per pixel, or 25 px. If the unit has no conversion factor, the radius
     * is left unset.
     */
    public StyleModifiers convertToPixelSize(VisContext vc)
    {
        // pixel unit needs no conversion.
        if (isPixelUnit(bean.getSpotLightRadiusUnit()))
            return null;
        
        HeatMapStyleModifiers hmmods = new HeatMapStyleModifiers();

        if (vc == null ||
            (Util.isFullExtent(vc.getQueryWindow().getMinX(),
                vc.getQueryWindow().getMinY(),
                vc.getQueryWindow().getMaxX(), vc.getQueryWindow().getMaxY()))
            || (vc.getQueryWindow().getWidth() == 0 || vc.getQueryWindow().getHeight() == 0))
        {
            if (isPixelUnit(bean.getSpotLightRadiusUnit()))
                hmmods.setSpotLightRadius((int)bean.getSpotLightRadius());
            return hmmods;
        }

        Rectangle2D devW = vc.getDeviceWindow();
        Rectangle2D queW = vc.getQueryWindow();
        
        double pixelX = (queW.getWidth()/devW.getWidth());
        double pixelY = (queW.getHeight()/devW.getHeight());

        // anisotropic scaling is treated as the isotropic case
        double pixel = pixelY;
        
        Double     convFactor = null;
            if(bean.getSpotLightRadiusUnit() != null)
                convFactor = SRS.getDistanceConversionFactor(bean.getSpotLightRadiusUnit());

        if (isPixelUnit(bean.getSpotLightRadiusUnit()))
            hmmods.setSpotLightRadius((int)bean.getSpotLightRadius());
        else if (convFactor != null)
        {
            // calc pierdelta for spot light radius is in meters
            double pierd = bean.getSpotLightRadius()*convFactor;
            
            // For geodetic systems the meter radius is first converted by SphereCG.convertRadius
            // at coordinate (0,0) before it is divided by the pixel size.
            if (vc.getSrs() != null && vc.getSrs().isGeodetic())
            {
                double dgw = SphereCG.convertRadius(0, 0, pierd);
                hmmods.setSpotLightRadius((int)(dgw / pixel + 0.5));
            }
            else
                hmmods.setSpotLightRadius((int)(pierd / pixel + 0.5));
        }
        
        return hmmods;
    }

    /**
     * A null unit, "px" and "pt" count as pixel units, compared ignoring letter case.
     */
    private boolean isPixelUnit(String unit)
    {
        if ((unit == null)
            || ("px".equalsIgnoreCase(unit))
            || ("pt".equalsIgnoreCase(unit)))
            return true;
        return false;
    }

    /**
     * Replaces the copied model reference with the model's own clone. A CloneNotSupportedException
     * becomes an InternalError.
     */
    public Object clone() {
        HeatMapStyle sty;
        try {
            sty = (HeatMapStyle)super.clone();
            sty.setModel((StyleModel)this.bean.clone());
        } catch(CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
        return sty;
    }

    /**
     * Drawing at a point produces no output.
     */
    public void apply(VisContext vc, Graphics2D g, float x, float y,
                      StyleModifiers stymods)
            throws StyleNotApplicableException
    {
    }

    /**
     * Builds the gradient from the color stops, the step count and the alpha, and turns any
     * failure into StyleNotApplicableException. Each color fills one pixel column of an image as
     * tall as the rectangle, and the image is then stretched to the rectangle's width. For
     * example, 10 colors and a 200x20 rectangle give a 10x20 image whose columns are stretched
     * across destination x 0 to 199, starting at the origin of g.
     */
    public void apply(VisContext vc, Graphics2D g, Rectangle2D rect,
                      StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        Color[] colors = null;

        // createMultiStopGradient may throw any Exception
        try {
            colors = StyleUtils.createMultiStopGradient(bean.getColorStops(),
                                                        bean.getNumSteps(),
                                                        bean.getAlpha());
        } catch(Exception ex) {
            throw new StyleNotApplicableException("failed to create gradient",ex);
        }

        // draw one column per color into an image, then scale it onto the legend rectangle
        int barHeight = (int)rect.getHeight();
        BufferedImage img = new BufferedImage(colors.length,barHeight,
                                              BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = (Graphics2D)img.getGraphics();
        for(int i=0;i<colors.length;i++) {
            ig.setColor(colors[i]);
            ig.fillRect(i,0,1,barHeight);
        }
        ig.dispose();
        g.drawImage(img,
                    0,0,(int)(rect.getWidth()-1.0),(int)(rect.getHeight()-1.0),
                    0,0,colors.length-1,(int)(rect.getHeight()-1.0),null);
        img.flush();
        img = null;
    }
    
    /**
     * This and the remaining shape apply methods have empty bodies, so a heat-map style draws
     * nothing for individual features.
     */
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,
                      StyleModifiers stymods)
            throws StyleNotApplicableException
    {
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,
                      String label, Point2D labelPoint, ConflictResolver cr,
                      Field[] values, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,
            String label, Point2D labelPoint, ConflictResolver cr,
            Field[] values, String[] styleColumns, 
            StyleModifiers stymods) throws StyleNotApplicableException
    {
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,
                      String label, Point2D labelPoint, ConflictResolver cr,
                      Field[] values, String[] styleColumns,
                      Style subStyle, String[] substyleColumns, 
                      String changeProperty, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
    }
}
