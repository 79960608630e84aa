package oracle.mapviewer.share;

/**
 * An annotation text table with its annotation metadata: the default text expression, the
 * text attributes (XML) and the map base scale (NaN when not set).
 */
public class AnnotationTextMetadata extends SpatialTableMetadata
{
    private String textExpression = null;
    private String textAttributes = null;
    private double mapBaseScale = Double.NaN;

    public AnnotationTextMetadata() {
        setType(ANNOTATION_TYPE);
    }

    public String getTextExpression() {
        return textExpression;
    }

    public void setTextExpression(String textExpression) {
        this.textExpression = textExpression;
    }

    public String getTextAtttributes() {
        return textAttributes;
    }

    public void setTextAttributes(String textAttributes) {
        this.textAttributes = textAttributes;
    }

    public double getMapBaseScale() {
        return mapBaseScale;
    }

    public void setMapBaseScale(double mapBaseScale) {
        this.mapBaseScale = mapBaseScale;
    }
}
