/*
 * Declares how themes hand features to rendering: Theme.getStyledFeature and getStyledFeatures
 * return this type from their producer. It groups the source geometry with its device shape and
 * bounds, and the feature and label styles, each given as an object or by name. It also groups the
 * marker size and orientation, the rendering rules, and attributes in three sets: all, renderable
 * and identifiable. No behavior is fixed here; implementations supply it.
 */
package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.style.Style;
import oracle.sdovis.text.AnnotationText;

/**
 * A feature as the engine renders it: geometry, its renderable shape, styles, label and
 * attributes. StyledFeature is the default implementation.
 */
public interface StyledFeatureI {
    /**
     * The only input is an AffineTransform, so the geometry it works from must already be held by
     * the implementation.
     */
    void buildShapeFromGeometry(AffineTransform at);
    AnnotationText getAnnotationTextLabel();
    Field[] getAttributes();
    double getCenterX();
    String getDataSource();
    Style getFeatureStyle();
    String getFeatureStyleName();
    boolean getForceLabel();
    /**
     * There are two bounds: this one is a plain double array, while getShpMBR returns a
     * Rectangle2D that setShpMBR can replace.
     */
    double[] getGeomMBR();
    int getGeomType();
    JSDOGeometry getGeometry();
    String getID();
    /**
     * Indexed getters sit beside the whole-array ones, and getNumIdentifiableAttributes and
     * getNumRenderableAttributes give matching counts.
     */
    Field getIdentifiableAttribute(int pos);
    Field[] getIdentifiableAttributes();
    String getLabel();
    Style getLabelLeaderLineStyle();
    String getLabelLeaderLineStyleName();
    Style getLabelStyle();
    String getLabelStyleName();
    double getMarkerStyleOrientation();
    int getMarkerStyleSize();
    Rectangle2D[] getMultiPointShapeMBRs();
    int getNumAttributes();
    int getNumIdentifiableAttributes();
    int getNumRenderableAttributes();
    Point2D getPoint();
    double[] getRadius();
    Field getRenderableAttribute(int pos);
    Field[] getRenderableAttributes();
    RenderingRule[] getRenderingRules();
    Shape getShape();
    Rectangle2D getShpMBR();
    String getTranslatedLabel();
    boolean hasRenderableShape();
    boolean isAllowNakedPoints();
    boolean isShapeSimplified();
    boolean labelAsOrientedPoint();
    void resetRenderableShape();
    void setAllowNakedPoints(boolean val);
    void setAnnotationTextLabel(AnnotationText val);
    void setDataSource(String s);
    void setElementPosition(int val);
    void setFeatureStyle(Style f);
    void setFeatureStyleName(String val);
    void setForceLabel(boolean b);
    void setGeomType(int newType);
    void setGeometry(JSDOGeometry g);
    void setID(String s);
    void setIdentifiableAttributes(Field[] iav);
    void setLabel(String labelVal);
    void setLabelAsOrientedPoint(boolean val);
    void setLabelLeaderLineStyle(Style val);
    void setLabelLeaderLineStyleName(String val);
    void setLabelStyle(Style s);
    void setLabelStyleName(String val);
    void setMarkerStyleOrientation(double orientation);
    /**
     * Orientation can be set as one double or as three components, but getMarkerStyleOrientation
     * always returns a single double.
     */
    void setMarkerStyleOrientation(double dx, double dy, double dz);
    void setMarkerStyleSize(int val);
    void setMultiPointShapeMBRs(Rectangle2D[] val);
    void setPoint(Point2D pt);
    void setRenderableAttributes(Field[] rav);
    void setRenderingRules(RenderingRule[] rr);
    void setShape(Shape r);
    void setShapeSimplified(boolean val);
    void setShapeToNull();
    void setShpMBR(Rectangle2D shpMBR);
    void setThemeName(String val);
    void setTranslatedLabel(String val);
}
