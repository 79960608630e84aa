/*
 * Declares the drawing calls a style must support, from a bare point or a legend rectangle up to a
 * shape with label, attribute values, style columns and a substyle. Each call throws
 * StyleNotApplicableException when the style can't draw that case. The modifiers passed in are
 * those the style produced for the request.
 */
package oracle.sdovis.style;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.Field;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;

/**
 * The drawing side of a style: renders it at a point, into a rectangle (legends) or onto a
 * feature's shape.
 */
public interface StyleRenderer
{
    public void apply(VisContext vc, Graphics2D g, float x, float y, StyleModifiers stymods)
            throws StyleNotApplicableException;

    public void apply(VisContext vc, Graphics2D g, Rectangle2D rect, StyleModifiers stymods)
            throws StyleNotApplicableException;

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, StyleModifiers stymods)
            throws StyleNotApplicableException;

    /**
     * Adds the label, its anchor point, a conflict resolver for placement and the feature's
     * attribute values.
     */
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values,
                      StyleModifiers stymods) throws StyleNotApplicableException;

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values,
                      String[] styleColumns, StyleModifiers stymods)
            throws StyleNotApplicableException;

    /**
     * Also passes a substyle with its own columns and the name of the property it changes.
     */
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                      Point2D labelPoint, ConflictResolver cr, Field[] values,
                      String[] styleColumns, Style subStyle, String[] substyleColumns,
                      String changeProperty, StyleModifiers stymods)
            throws StyleNotApplicableException;
}
