package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A width and a height sharing one unit (see SizeDefinition for the units).
 */
public class SizeDefinition2D implements Serializable
{
    private double width;
    private double height;
    private String unit;

    public SizeDefinition2D(double width, double height, String unit) {
        this.width = width;
        this.height = height;
        this.unit = unit;
    }

    /**
     * Reads a width and a height (e.g. "20px" and "10px"); the unit is the width's, or the
     * height's when the width has none. Null when either does not parse.
     */
    public static SizeDefinition2D parse(String width, String height) {
        SizeDefinition w = SizeDefinition.parse(width);
        SizeDefinition h = SizeDefinition.parse(height);
        if (w == null || h == null) {
            return null;
        }
        String unit = (w.getUnit() != null) ? w.getUnit() : h.getUnit();
        return new SizeDefinition2D(w.getValue(), h.getValue(), unit);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isPixelUnit() {
        return SizeDefinition.isPixel(unit);
    }
}
