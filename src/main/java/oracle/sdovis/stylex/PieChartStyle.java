/*
 * Draws a pie chart per feature: the definition gives a radius and a list of colored slices, held
 * in a PieChartStyleModel. The feature-drawing apply reads one number per slice from the attribute
 * fields and finds the centre, either the label point or a spot inside a polygon. It then reserves
 * the circle with the conflict resolver and hands the numbers to drawPie, which turns each share
 * of the total into a slice angle. convertToPixelSize turns a radius in ground units into pixels
 * for the current scale, and apply prefers that value over the model's.
 */
package oracle.sdovis.stylex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.BarInfo;
import oracle.mapviewer.share.stylex.PieChartStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SphereCG;
import oracle.sdovis.LabelHelper;
import oracle.sdovis.SRS;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A pie chart drawn at a feature's label point: one slice per attribute value, each slice's
 * angle in proportion to its value, in the slice's color.
 */
public class PieChartStyle implements AdvancedStyle
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    private PieChartStyleModel bean;

    /**
     * The stroke is transient, so a deserialized style has it null; drawPie then falls back to a
     * new 1-pixel stroke.
     */
    private transient BasicStroke outline = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

    public PieChartStyle(StyleModel model)
    {
        setModel(model);
    }

    /**
     * Reads an AdvancedStyle/PieChartStyle definition: the pieradius attribute and one PieSlice
     * element (name, color, optional opacity 0 to 255) per slice.
     */
    public PieChartStyle(Document doc) throws StyleException
    {
        bean = new PieChartStyleModel();
        try
        {
            Node elem = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
            elem = XMLDOMParser.getSubElement(elem, "PieChartStyle");
            // A missing or unparsable radius is reported with its own message, which the
            // StyleException branch below passes on unchanged instead of wrapping.
            SizeDefinition r = SizeDefinition.parse(XMLDOMParser.getAttribute(elem, "pieradius"));
            if (r == null)
                throw new StyleException("Invalid pie radius in PieChartStyle definition.");
            bean.setPieRadiusSize(r);
            bean.setSlices(readSlices(elem));
        }
        catch (StyleException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new StyleException("Invalid PieChartStyle definition.", e);
        }
    }

    /**
     * The PieSlice children of a chart element.
     */
    static BarInfo[] readSlices(Node elem)
    {
        // A chart element without PieSlice children gives an empty slice array, which the legend
        // apply then skips entirely.
        ArrayList nl = XMLDOMParser.getSubElements(elem, "PieSlice");
        if (nl == null)
            return new BarInfo[0];
        BarInfo[] slices = new BarInfo[nl.size()];
        for (int i = 0; i < nl.size(); i++)
        {
            Node e = (Node) nl.get(i);
            Color c = StyleUtils.getColor(XMLDOMParser.getAttribute(e, "color"));
            if (c == null)
                c = Color.black;
            String op = XMLDOMParser.getAttribute(e, "opacity");
            if (op != null && op.trim().length() > 0)
            {
                try
                {
                    int a = Integer.parseInt(op.trim());
                    // Opacity replaces the color's alpha only within 0 to 255, so "128" gives a
                    // half-transparent slice; values outside that range are ignored silently, and
                    // non-numbers are only logged.
                    if (a >= 0 && a <= 255)
                        c = new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
                }
                catch (NumberFormatException ex)
                {
                    log.warning("Invalid pie slice opacity: " + op);
                }
            }
            slices[i] = new BarInfo(XMLDOMParser.getAttribute(e, "name"), c);
        }
        return slices;
    }

    public Object clone()
    {
        try
        {
            PieChartStyle sty = (PieChartStyle) super.clone();
            // The copy gets its own cloned model, so the two styles no longer share one model
            // object.
            sty.setModel((StyleModel) bean.clone());
            return sty;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    public StyleModel getModel()
    {
        return bean;
    }

    public void setModel(StyleModel model)
    {
        if (!(model instanceof PieChartStyleModel))
            throw new IllegalArgumentException("Not a PieChartStyleModel instance.");
        bean = (PieChartStyleModel) model;
    }

    public String getDefinition()
    {
        return bean.toXMLString();
    }

    /**
     * The pie radius in the model's unit, truncated to an integer.
     */
    public int getPieRadius()
    {
        return bean.getPieRadius();
    }

    /**
     * Widest slice name in Serif at fontSize.
     */
    public int getMaxLegendWidth(Graphics2D g, int fontSize)
    {
        Font font = new Font("Serif", Font.PLAIN, fontSize);
        // Without a Graphics2D, a default render context (antialiased, integer metrics) measures
        // the text, so widths can be asked for before any drawing.
        FontRenderContext frc = g == null ? new FontRenderContext(null, true, false) : g.getFontRenderContext();
        int max = 0;
        // Unnamed slices get no legend text, so they don't count; with no named slices the width
        // is 0.
        for (BarInfo b : bean.getSlices())
            if (b.getName() != null && b.getName().length() > 0)
                max = Math.max(max, (int) font.getStringBounds(b.getName(), frc).getWidth());
        return max;
    }

    public boolean resolveStyles(StyleCache sc, Hashtable dynaStyles)
    {
        return true;
    }

    public boolean refreshResolvedStyles(StyleCache sc, Hashtable dynaStyles)
    {
        return true;
    }

    public Object getPropertyValue(String propertyType)
    {
        return null;
    }

    /**
     * Draws the pie filling the circle of the rectangle; negative or missing values count as 0.
     */
    private void drawPie(Graphics2D g, Rectangle2D box, double[] values)
    {
        BarInfo[] slices = bean.getSlices();
        // Only positive values add to the total, so negative, zero and NaN values all get no
        // slice.
        double total = 0;
        for (double v : values)
            if (v > 0)
                total += v;
        Color oldColor = g.getColor();
        java.awt.Stroke oldStroke = g.getStroke();
        // Arc2D measures degrees counterclockwise from three o'clock, so starting at 90 with
        // negative extents lays the slices clockwise from twelve o'clock. For values 1 and 3 the
        // total is 4: the first slice runs -90 degrees from 90, and the second runs -270 degrees
        // from 0.
        double start = 90;
        for (int i = 0; i < values.length && i < slices.length; i++)
        {
            // A zero total means nothing is filled and only the outline circle is drawn.
            if (!(values[i] > 0) || total <= 0)
                continue;
            double extent = -360.0 * values[i] / total;
            Arc2D arc = new Arc2D.Double(box, start, extent, Arc2D.PIE);
            g.setColor(slices[i].getColor() != null ? slices[i].getColor() : Color.black);
            g.fill(arc);
            start += extent;
        }
        g.setColor(Color.darkGray);
        g.setStroke(outline != null ? outline : new BasicStroke(1));
        g.draw(new Ellipse2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight()));
        // The caller's color and stroke are restored so the drawing of later features isn't
        // affected.
        g.setColor(oldColor);
        g.setStroke(oldStroke);
    }

    public void apply(VisContext vc, Graphics2D g, float x, float y, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        throw new StyleNotApplicableException("PieChartStyle not applicable to a point.");
    }

    /**
     * Legend sample: equal slices in a circle filling the rectangle's height.
     */
    public void apply(VisContext vc, Graphics2D g, Rectangle2D rect, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        int n = bean.getSlices().length;
        if (n == 0)
            return;
        double[] fake = new double[n];
        java.util.Arrays.fill(fake, 1.0);
        // The diameter is one pixel under the shorter side: a 20 by 16 rectangle gives a 15-pixel
        // circle anchored at its top-left corner.
        double d = Math.min(rect.getWidth(), rect.getHeight()) - 1;
        drawPie(g, new Rectangle2D.Double(rect.getX(), rect.getY(), d, d), fake);
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        // Only a rectangle, drawn as a legend sample, can be handled without attribute values.
        if (shp instanceof Rectangle2D)
            apply(null, g, (Rectangle2D) shp, stymods);
        else
            throw new StyleNotApplicableException("PieChartStyle not applicable without values.");
    }

    /**
     * Draws the pie centered at the label point (for polygons without one, at a place inside the
     * polygon) from the first values, one per slice.
     */
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values,
                      StyleModifiers stymods) throws StyleNotApplicableException
    {
        int r = bean.getPieRadius();
        // A positive radius from the modifiers, as set by convertToPixelSize, overrides the
        // model's radius; a zero or negative one falls back to the model's.
        if (stymods instanceof PieChartStyleModifiers && ((PieChartStyleModifiers) stymods).getPieRadius() > 0)
            r = ((PieChartStyleModifiers) stymods).getPieRadius();
        if (labelPoint == null)
        {
            // Without a label point, only gtypes 3 and 7 look for a spot: a 5 by 5 pixel box is
            // placed inside the polygon, and if none fits the feature gets no chart.
            if (gtype != 3 && gtype != 7)
                return;
            float[] pos = LabelHelper.findLoc4RectInPolygon(shp, 5.0, 5.0, (RectArray) cr, true, false, null);
            if (pos == null)
                return;
            labelPoint = new Point2D.Float(pos[0], pos[1]);
        }
        int n = bean.getSlices().length;
        // Fields are matched to slices by position, so fewer fields than slices skips the feature
        // with a warning; extra fields are ignored.
        if (values == null || values.length < n)
        {
            log.warning("Insufficient attribute fields for the given pie chart style.");
            return;
        }
        double[] vs = new double[n];
        try
        {
            for (int i = 0; i < n; i++)
            {
                // Null or no-data fields count as 0, string fields are parsed as numbers and other
                // fields are read as doubles; one unparsable value drops the whole chart.
                if (values[i] == null || values[i].isNoData())
                    vs[i] = 0;
                else if (values[i].getShortJavaTypeName().equalsIgnoreCase("string"))
                    vs[i] = Double.parseDouble(values[i].getString());
                else
                    vs[i] = values[i].getDouble();
            }
        }
        catch (Exception e)
        {
            log.warning("invalid (type of) values for PieChartStyle.");
            return;
        }
        // The circle's bounding box is reserved before drawing so that later labels and charts can
        // avoid it; with r = 10 at (100, 50) the box is at x 90, y 40 and is 20 by 20.
        if (cr != null)
            cr.insert(labelPoint.getX() - r, labelPoint.getY() - r, 2 * r, 2 * r);
        drawPie(g, new Rectangle2D.Double(labelPoint.getX() - r, labelPoint.getY() - r, 2 * r, 2 * r), vs);
    }

    /**
     * The values of the style columns, in slice order.
     */
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values,
                      String[] styleColumns, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        // Unlike the shorter overload, which logs and skips, missing values are an error here.
        if (values == null)
            throw new StyleNotApplicableException("PieChartStyle not applicable without attribute values.");
        if (styleColumns == null)
        {
            apply(vc, g, shp, gtype, label, labelPoint, cr, values, stymods);
            return;
        }
        int n = bean.getSlices().length;
        // Style columns map to slices by position: columns past the slice count are ignored, and a
        // column missing from the values throws.
        if (styleColumns.length < n)
            throw new StyleNotApplicableException("Not enough style columns for PieChartStyle.");
        Field[] svalue = new Field[n];
        for (int i = 0; i < n; i++)
        {
            svalue[i] = Util.getField(styleColumns[i], values);
            if (svalue[i] == null)
                throw new StyleNotApplicableException("Unable to find attribute " + styleColumns[i] +
                                                      " for PieChartStyle.");
        }
        apply(vc, g, shp, gtype, label, labelPoint, cr, svalue, stymods);
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values,
                      String[] styleColumns, Style subStyle, String[] substyleColumns,
                      String changeProperty, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        // Substyles and the change property don't apply to pie charts, so this delegates to the
        // style-column overload.
        apply(vc, g, shp, gtype, label, labelPoint, cr, values, styleColumns, stymods);
    }

    /**
     * Null for a radius in pixels; otherwise the radius converted to pixels at the query
     * window's scale (left unset without a usable query window or with an unknown unit).
     */
    public StyleModifiers convertToPixelSize(VisContext vc)
    {
        SizeDefinition r = bean.getPieRadiusSize();
        if (r.isPixelUnit())
            return null;
        PieChartStyleModifiers mods = new PieChartStyleModifiers();
        if (vc == null ||
            Util.isFullExtent(vc.getQueryWindow().getMinX(), vc.getQueryWindow().getMinY(),
                              vc.getQueryWindow().getMaxX(), vc.getQueryWindow().getMaxY()) ||
            vc.getQueryWindow().getWidth() == 0 || vc.getQueryWindow().getHeight() == 0)
            return mods;
        // This gives map units per pixel along the height: a query window 1000 m tall on a
        // 500-pixel device gives 2 m per pixel.
        double pixel = vc.getQueryWindow().getHeight() / vc.getDeviceWindow().getHeight();
        Double convFactor = r.getUnit() == null ? null : SRS.getDistanceConversionFactor(r.getUnit());
        if (convFactor != null)
        {
            // The radius is scaled by its unit's conversion factor and, on a geodetic SRS, passed
            // through SphereCG.convertRadius at the origin before being divided by the pixel size.
            double rd = r.getValue() * convFactor;
            if (vc.getSrs() != null && vc.getSrs().isGeodetic())
                rd = SphereCG.convertRadius(0, 0, rd);
            // Adding 0.5 before truncating rounds to the nearest pixel: a converted radius of 21
            // units at 2 units per pixel is 10.5 pixels and becomes 11.
            mods.setPieRadius((int) (rd / pixel + 0.5));
        }
        return mods;
    }
}
