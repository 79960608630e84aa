package oracle.mapviewer.share;

import java.io.Serializable;

import java.util.HashMap;

/**
 * One rendering rule of a theme's styling rules: the style and the columns its values come
 * from, an optional sub style with its columns and the property it changes, the scale range in
 * which the rule applies, and the label properties of the rule (label_always_on and the like,
 * kept as their raw text).
 */
public class RenderingRule implements Serializable
{
    public static final String LABEL_ALWAYS_ON_PROPERTY      = "label_always_on";
    public static final String NO_REPETITIVE_LABEL_PROPERTY  = "no_repetitive_label";
    public static final String UPSIDE_DOWN_LABELS_PROPERTY   = "upside_down_labels";
    public static final String ALLOW_NAKED_POINTS_PROPERTY   = "allow_naked_points";

    public static final String FILL_COLOR_CHANGE               = "FILL_COLOR";
    public static final String MARKER_SIZE_SCALE_FACTOR_CHANGE = "MARKER_SIZE_SCALE_FACTOR";

    private String styleName = null;
    private String[] styleColumns = null;
    private String subStyleName = null;
    private String[] subStyleColumns = null;
    private String subStyleChangeProperty = null;
    private double minScale = Double.POSITIVE_INFINITY;
    private double maxScale = Double.NEGATIVE_INFINITY;
    private HashMap<String, String> labelProperties = new HashMap<String, String>();

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String[] getStyleColumns() {
        return styleColumns;
    }

    public void setStyleColumns(String[] styleColumns) {
        this.styleColumns = styleColumns;
    }

    public String getSubStyleName() {
        return subStyleName;
    }

    public void setSubStyleName(String subStyleName) {
        this.subStyleName = subStyleName;
    }

    public String[] getSubStyleColumns() {
        return subStyleColumns;
    }

    public void setSubStyleColumns(String[] subStyleColumns) {
        this.subStyleColumns = subStyleColumns;
    }

    public String getSubStyleChangeProperty() {
        return subStyleChangeProperty;
    }

    public void setSubStyleChangeProperty(String subStyleChangeProperty) {
        this.subStyleChangeProperty = subStyleChangeProperty;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Same rule as for themes: the minimum scale is the larger number, and a scale s is inside
     * when maxScale &lt; s &lt;= minScale. An infinite or zero scale is always inside.
     */
    public boolean isWithinScaleLimits(double scale) {
        if (scale == Double.NEGATIVE_INFINITY || scale == Double.POSITIVE_INFINITY || scale == 0.0)
            return true;
        return scale > maxScale && scale <= minScale;
    }

    public String getLabelProperty(String name) {
        return labelProperties.get(name);
    }

    public void setLabelProperty(String name, String value) {
        labelProperties.put(name, value);
    }
}
