package oracle.sdovis;

import java.awt.Shape;

/**
 * What a client keeps of a rendered feature for interaction after the map is drawn: its device
 * position (center point or shape), geometry type, attribute values, label, marker size and
 * radius.
 */
public class LiveFeature {

    protected double centerX;
    protected double centerY;
    protected Shape shape;
    protected int geomType;
    protected String[] attrs;
    protected String label;
    protected int markerStyleSize;
    protected double[] radius;

    public void setCenter(double x, double y) {
        centerX = x;
        centerY = y;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public void setGeomType(int geomType) {
        this.geomType = geomType;
    }

    public void setAttrs(String[] attrs) {
        this.attrs = attrs;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMarkerStyleSize(int markerStyleSize) {
        this.markerStyleSize = markerStyleSize;
    }

    public void setRadius(double[] radius) {
        this.radius = radius;
    }
}
