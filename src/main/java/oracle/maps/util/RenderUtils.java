package oracle.maps.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.maps.core.Drawable;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.SphereCG;
import oracle.sdovis.SRS;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.style.TextStyleModifiers;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.theme.AnnotationTextThemeProducer;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.geometry.JGeometry;

/**
 * Draws editor features with engine styles. Features are given in world coordinates and drawn
 * through the viewport transform. A style that does not apply to a shape or point leaves it
 * undrawn, but a point drawn with a color style gets the engine's 6 by 6 cross.
 */
public class RenderUtils {

    public static void renderGeometryObject(Graphics2D g, AffineTransform at,
                                            GeometryFeature feat, Style style) {
        renderDrawable(g, at, feat.getDrawable(at), style);
    }

    public static void renderTopologyObject(Graphics2D g, AffineTransform at,
                                            TopologyFeature feat, Style style) {
        renderDrawable(g, at, feat.getDrawable(at), style);
    }

    /**
     * Draws a point style (usually a marker) centred on a device point.
     *
     * @param rotation marker rotation in radians, clockwise on the screen
     */
    public static void renderStyledPoint(Graphics2D g, Style style, Point2D p, double rotation) {
        if (style == null || p == null) {
            return;
        }
        StyleMarker marker = (style instanceof StyleMarker) ? (StyleMarker)style : null;
        double oldRotation = 0.0;
        if (marker != null) {
            oldRotation = marker.getOrientation();
            marker.setOrientation(rotation);
        }
        try {
            style.apply(null, g, (float)p.getX(), (float)p.getY(), null);
        } catch (StyleNotApplicableException ex) {
            // not a point style; a color style marks the point with a cross in its stroke color,
            // or its fill color without a stroke, as the engine's renderer does
            if (style instanceof StyleColor) {
                Color c = ((StyleColor)style).getStrokeColor();
                if (c == null || c.getAlpha() == 0)
                    c = ((StyleColor)style).getFillColor();
                if (c != null && c.getAlpha() != 0) {
                    int x = (int)p.getX(), y = (int)p.getY();
                    g.setColor(c);
                    g.drawLine(x - 3, y - 3, x + 3, y + 3);
                    g.drawLine(x - 3, y + 3, x + 3, y - 3);
                }
            }
        } finally {
            if (marker != null) {
                marker.setOrientation(oldRotation);
            }
        }
    }

    /**
     * Draws the elements of an annotation text: each leader line with the leader line style and
     * each text at its location. A text uses its element's attributes, or the metadata style when
     * it has none, and its value, or the nearest earlier value, or the metadata value. Font sizes
     * are defined for the map base scale, so the text grows and shrinks with the current scale.
     *
     * @param metaScale map base scale of the text; NaN or below 1 draws the fonts at their own size
     * @param deviceRect device area of the map
     * @param dataWindow world area shown in deviceRect
     * @param srs coordinate system of the map
     */
    public static void renderAnnotationtextObject(Graphics2D g, AffineTransform at,
                                                  AnnotationTextFeature feat, StyleText metaStyle,
                                                  String metaValue, double metaScale,
                                                  Style leaderlineStyle,
                                                  Rectangle2D.Double deviceRect,
                                                  Rectangle2D dataWindow, SRS srs) {
        AnnotationText atext = feat.getSpatialAttribute();
        if (atext == null || atext.getElements() == null) {
            return;
        }
        // Pixels at the current scale for one pixel at the base scale.
        double factor = Double.NaN;
        if (!Double.isNaN(metaScale) && metaScale >= 1.0 && dataWindow != null &&
            deviceRect.getWidth() > 0 && dataWindow.getWidth() > 0) {
            double pxsize = metaScale * 0.0254 / SRS.getDPI();
            if (srs != null && srs.isGeodetic()) {
                pxsize = SphereCG.convertRadius(0.0, 0.0, pxsize);
            }
            factor = pxsize / (dataWindow.getWidth() / deviceRect.getWidth());
        }

        AnnotationTextElement[] elems = atext.getElements();
        for (int i = 0; i < elems.length; i++) {
            JGeometry leader = elems[i].getLeaderLine();
            if (leader != null && leaderlineStyle != null) {
                for (Drawable dr = Drawable.createDrawable(leader, at); dr != null; dr = dr.getNext()) {
                    if (dr.isShape()) {
                        applyToShape(g, leaderlineStyle, dr.getShape(), JGeometry.GTYPE_CURVE);
                    }
                }
            }

            JGeometry location = elems[i].getLocation();
            String value = atext.getOGCElementValue(i, metaValue);
            if (location == null || value == null) {
                continue;
            }
            StyleText style = metaStyle;
            TextAttributesType attrs = elems[i].getAttributes();
            if (attrs != null) {
                StyleText elemStyle = AnnotationTextThemeProducer.getTextStyle(attrs);
                if (elemStyle != null) {
                    style = elemStyle;
                }
            }
            if (style == null || style.getFont() == null) {
                continue;
            }
            TextStyleModel model = (TextStyleModel)style.getModel();
            TextStyleModifiers mods = null;
            if (!Double.isNaN(factor)) {
                mods = new TextStyleModifiers();
                mods.setFontSize((int)Math.round(style.getFont().getSize2D() * factor));
                mods.setHaloWidth((float)(model.getHaloWidth() * factor));
                if (mods.getFontSize() < 1) {
                    continue; // too small to be seen at this scale
                }
            }

            Point2D p = at.transform(location.getJavaPoint(), null);
            double rotation = 0.0;
            if (location.isOrientedPoint()) {
                double[] ords = location.getOrdinatesArray();
                int dim = location.getDimensions();
                Point2D v = at.deltaTransform(new Point2D.Double(ords[dim], ords[dim + 1]), null);
                rotation = Math.atan2(v.getY(), v.getX());
            }

            LabelingHints hints = model.getLabelingHints();
            Object halign = (hints == null) ? null : hints.get(LabelingHints.KEY_OPOINT_HALIGN);
            Object valign = (hints == null) ? null : hints.get(LabelingHints.KEY_OPOINT_VALIGN);
            if (halign == null) {
                halign = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
            }
            // The text is laid out centred on the anchor vertically; top and bottom alignment move
            // it by half its height along the text's own down direction.
            if (valign != null && valign != LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE) {
                Shape outline = StyleText.getStringOutline(value, model, mods);
                if (outline == null) {
                    continue;
                }
                double h = outline.getBounds2D().getHeight() / 2.0;
                double down = (valign == LabelingHints.VALUE_OPOINT_VALIGN_TOP) ? h : -h;
                p.setLocation(p.getX() - Math.sin(rotation) * down,
                              p.getY() + Math.cos(rotation) * down);
            }
            try {
                style.apply(g, (float)p.getX(), (float)p.getY(), halign, rotation, 0, value, mods);
            } catch (StyleNotApplicableException ex) {
                // nothing drawn for this element
            }
        }
    }

    private static void renderDrawable(Graphics2D g, AffineTransform at, Drawable dr, Style style) {
        if (style == null) {
            return;
        }
        for (; dr != null; dr = dr.getNext()) {
            if (dr.isPoint()) {
                double rotation = 0.0;
                if (dr.getType() == Drawable.TYPE_ORIENTED_POINT) {
                    // The orientation vector is kept in world units; it is turned into a device
                    // direction here.
                    Point2D v = at.deltaTransform(new Point2D.Double(dr.getVectorX(), dr.getVectorY()), null);
                    rotation = Math.atan2(v.getY(), v.getX());
                }
                renderStyledPoint(g, style, dr.getPoint(), rotation);
            } else if (dr.isShape()) {
                int gtype = (dr.getType() == Drawable.TYPE_AREA) ? JGeometry.GTYPE_POLYGON : JGeometry.GTYPE_CURVE;
                applyToShape(g, style, dr.getShape(), gtype);
            }
        }
    }

    private static void applyToShape(Graphics2D g, Style style, Shape shape, int gtype) {
        try {
            style.apply(null, g, shape, gtype, null);
        } catch (StyleNotApplicableException ex) {
            // not a style for this kind of shape
        }
    }
}
