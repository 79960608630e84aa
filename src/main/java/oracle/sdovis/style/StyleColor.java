/*
 * Paints a two-color style: every drawing method funnels into paint, which fills the shape when it
 * is treated as an area and then outlines it. A ColorStyleModel holds the fill color, stroke color
 * and stroke width. That model is either created from colors or parsed from the definition text,
 * and clone gives each copy its own cloned model. Geometry type codes decide whether a shape is an
 * area or a line, and points are rejected.
 */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.style.ColorStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.XMLDOMParser;

/**
 * A COLOR style: fills areas with the fill color and outlines them (or draws lines) with the
 * stroke color. Its definition is an SVG g element whose style attribute holds "fill",
 * "stroke" and "stroke-width" (each color with an optional "-opacity" entry).
 */
public class StyleColor implements Style
{
    static final long serialVersionUID = 1L;

    ColorStyleModel bean;

    public StyleColor(Color fill)
    {
        this(fill, null);
    }

    public StyleColor(Color fill, Color stroke)
    {
        bean = new ColorStyleModel(fill, stroke);
        // Styles built from colors get a 1-pixel stroke width, unlike a parsed definition that
        // gives no width.
        bean.setStrokeWidth(1.0f);
    }

    /**
     * Reads the colors from the style attribute of the definition's g element.
     */
    public StyleColor(String svg) throws StyleException
    {
        bean = new ColorStyleModel();
        XMLDOMParser parser = new XMLDOMParser();
        // Definition text that fails to parse is rejected; a g element without a style attribute
        // is accepted and leaves the model's defaults in place.
        if (!parser.parse(svg))
            throw new StyleException("Invalid COLOR style definition.");
        String style = parser.getAttribute("g", "style");
        if (style == null)
            return;
        bean.setFillColor(StyleUtils.getColor("fill", style));
        bean.setStrokeColor(StyleUtils.getColor("stroke", style));
        // Only a width that the style text actually gives overwrites the model's width; without
        // one, paint falls back to 1 pixel.
        SizeDefinition w = StyleUtils.getStrokeWidthSize(style);
        if (w != null)
            bean.setStrokeWidth((float) w.getValue());
    }

    public Object clone()
    {
        try
        {
            StyleColor sty = (StyleColor) super.clone();
            sty.bean = (ColorStyleModel) bean.clone();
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
        // Any other model type is refused, since every method here reads the color fields of
        // ColorStyleModel.
        if (!(model instanceof ColorStyleModel))
            throw new IllegalArgumentException("Not a valid Color style model");
        bean = (ColorStyleModel) model;
    }

    public String getDefinition()
    {
        return bean.toXMLString();
    }

    public Color getFillColor()
    {
        return bean.getFillColor();
    }

    public void setFillColor(Color c)
    {
        bean.setFillColor(c);
    }

    public Color getStrokeColor()
    {
        return bean.getStrokeColor();
    }

    public void setStrokeColor(Color c)
    {
        bean.setStrokeColor(c);
    }

    /**
     * Negative when the definition gave no width.
     */
    public float getStrokeWidth()
    {
        return bean.getStrokeWidth();
    }

    public void setStrokeWidth(float w)
    {
        bean.setStrokeWidth(w);
    }

    /**
     * Nothing is looked up here; both resolve calls report success at once.
     */
    public boolean resolveStyles(StyleCache cache, Hashtable renderers)
    {
        return true;
    }

    public boolean refreshResolvedStyles(StyleCache cache, Hashtable renderers)
    {
        return true;
    }

    public Object getPropertyValue(String theProperty)
    {
        return null;
    }

    /**
     * Null: no size of this style is converted to pixels per request.
     */
    public StyleModifiers convertToPixelSize(VisContext context)
    {
        return null;
    }

    /**
     * Fills the shape with the fill color and outlines it with the stroke color.
     */
    public void apply(Graphics2D g, Shape shp)
    {
        paint(g, shp, true, bean.getFillColor(), bean.getStrokeColor());
    }

    /**
     * As apply, with the given color for both fill and outline.
     */
    public void applyUTFGrid(Graphics2D g, Shape shp, Color color)
    {
        paint(g, shp, true, color, color);
    }

    /**
     * Fill comes first so that the outline is drawn on top of it. A null fill leaves an area
     * unfilled, and with no usable stroke color nothing is outlined.
     */
    private void paint(Graphics2D g, Shape shp, boolean area, Color fill, Color stroke)
    {
        if (shp == null)
            return;
        if (area && fill != null)
        {
            g.setPaint(fill);
            g.fill(shp);
        }
        // a line without a stroke color is drawn with the fill color
        Color sc = (!area && stroke == null) ? fill : stroke;
        if (sc != null)
        {
            float w = bean.getStrokeWidth();
            // A negative width, meaning none was defined, becomes 1 pixel; round caps and joins
            // keep thick outlines smooth at corners.
            g.setStroke(new BasicStroke(w < 0 ? 1.0f : w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(sc);
            g.draw(shp);
        }
    }

    /**
     * Geometry type codes 2 and 6 are drawn as lines, and every other code as an area.
     */
    private static boolean isLine(int gtype)
    {
        return gtype == 2 || gtype == 6;
    }

    public void apply(VisContext vc, Graphics2D g, float x, float y, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        // There is nothing to fill at a bare point, so point rendering is refused.
        throw new StyleNotApplicableException("COLOR style cannot be applied to a point.");
    }

    public void apply(VisContext vc, Graphics2D g, Rectangle2D rect, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        // For a legend swatch, the rectangle is filled and outlined like an area.
        paint(g, rect, true, bean.getFillColor(), bean.getStrokeColor());
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        // The gtype alone picks area or line; the modifiers are not read.
        paint(g, shp, !isLine(gtype), bean.getFillColor(), bean.getStrokeColor());
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values,
                      StyleModifiers stymods) throws StyleNotApplicableException
    {
        paint(g, shp, !isLine(gtype), bean.getFillColor(), bean.getStrokeColor());
    }

    public void applyUTFGrid(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                             Point2D labelPoint, ConflictResolver cr, Field[] values,
                             StyleModifiers stymods, Color color) throws StyleNotApplicableException
    {
        // UTF grid drawing uses one color for both fill and outline, so every pixel of the feature
        // carries the same grid color.
        paint(g, shp, !isLine(gtype), color, color);
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values,
                      String[] styleColumns, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        // Style columns and substyles don't change a color style, so both longer overloads
        // delegate to the labeled one, which also ignores the label.
        apply(vc, g, shp, gtype, label, labelPoint, cr, values, stymods);
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values,
                      String[] styleColumns, Style subStyle, String[] substyleColumns,
                      String changeProperty, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        apply(vc, g, shp, gtype, label, labelPoint, cr, values, stymods);
    }
}
