package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Where a text label goes: its outline shape and the shape's MBR (as laid out at the origin),
 * the device point its MBR center is moved to, and a rotation about an anchor.
 */
public class TextPlacementInfo {

    protected String label;
    protected Shape textShape;
    protected Rectangle2D textShapeMBR;
    protected float textCenterX;
    protected float textCenterY;
    protected double rotation = 0;
    protected float rotationAnchorX;
    protected float rotationAnchorY;

    public TextPlacementInfo(String label) {
        this.label = label;
    }

    public Shape getTextShape() {
        return textShape;
    }

    public void setTextShape(Shape textShape) {
        this.textShape = textShape;
    }

    public Rectangle2D getTextShapeMBR() {
        return textShapeMBR;
    }

    public void setTextShapeMBR(Rectangle2D textShapeMBR) {
        this.textShapeMBR = textShapeMBR;
    }

    public float getTextCenterX() {
        return textCenterX;
    }

    public float getTextCenterY() {
        return textCenterY;
    }

    public void setTextCenter(float x, float y) {
        textCenterX = x;
        textCenterY = y;
    }

    /**
     * Rotation in radians.
     */
    public double getRotation() {
        return rotation;
    }

    public float getRotationAnchorX() {
        return rotationAnchorX;
    }

    public float getRotationAnchorY() {
        return rotationAnchorY;
    }

    public void setRotation(double rotation, float anchorX, float anchorY) {
        this.rotation = rotation;
        this.rotationAnchorX = anchorX;
        this.rotationAnchorY = anchorY;
    }
}
