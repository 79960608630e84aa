package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * The area a map request asks for, in the given SRID. Its type tells which form it has:
 * 1 a rectangle {xmin, ymin, xmax, ymax}, 2 a center and a size {cx, cy, size}, 3 a set of
 * bounding themes, 4 a center {cx, cy} and a scale.
 */
public class MapBounds implements Serializable
{
    private int type;
    private int srid;
    private double[] rect;
    private boolean keepBoxAspectRatio;
    private double[] centerSize;
    private long scale;
    private String[] boundingThemes;
    private float boundingThemeBorderMargin;
    private boolean boundingThemeKeepAspectRatio;
    private double boundingThemeSizeHint;

    public MapBounds(double xmin, double ymin, double xmax, double ymax, int srid,
                     boolean keepBoxAspectRatio) {
        this.type = 1;
        this.rect = new double[] {xmin, ymin, xmax, ymax};
        this.srid = srid;
        this.keepBoxAspectRatio = keepBoxAspectRatio;
    }

    public MapBounds(double cx, double cy, double size, int srid) {
        this.type = 2;
        this.centerSize = new double[] {cx, cy, size};
        this.srid = srid;
    }

    public MapBounds(double cx, double cy, long scale, int srid) {
        this.type = 4;
        this.centerSize = new double[] {cx, cy};
        this.scale = scale;
        this.srid = srid;
    }

    public int getType() {
        return type;
    }

    public int getSrid() {
        return srid;
    }

    public double[] getRect() {
        return rect;
    }

    public boolean isKeepBoxAspectRatio() {
        return keepBoxAspectRatio;
    }

    public double[] getCenterSize() {
        return centerSize;
    }

    public long getScale() {
        return scale;
    }

    public String[] getBoundingThemes() {
        return boundingThemes;
    }

    public float getBoundingThemeBorderMargin() {
        return boundingThemeBorderMargin;
    }

    public boolean isBoundingThemeKeepAspectRatio() {
        return boundingThemeKeepAspectRatio;
    }

    public double getBoundingThemeSizeHint() {
        return boundingThemeSizeHint;
    }
}
