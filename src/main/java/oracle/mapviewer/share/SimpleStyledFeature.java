/*
 * Extends SimpleFeature with the name of the style it is rendered with and the name of the style
 * it is labeled with. Each style name has the attribute columns that style takes its values from.
 * All values are stored and returned as given.
 */
package oracle.mapviewer.share;

/**
 * A feature with the styles it is rendered and labeled with and the attribute columns each
 * style takes its values from.
 */
public class SimpleStyledFeature extends SimpleFeature
{
    /**
     * All four start null, which means no style or columns have been set.
     */
    private String renderingStyleName = null;
    private String[] renderingColumns = null;
    private String labelingStylename = null;
    private String[] labelingColumns = null;

    public String getRenderingStyleName() {
        return renderingStyleName;
    }

    public void setRenderingStyleName(String renderingStyleName) {
        this.renderingStyleName = renderingStyleName;
    }

    public String[] getRenderingColumns() {
        return renderingColumns;
    }

    public void setRenderingColumns(String[] renderingColumns) {
        this.renderingColumns = renderingColumns;
    }

    public String getLabelingStylename() {
        return labelingStylename;
    }

    public void setLabelingStylename(String labelingStylename) {
        this.labelingStylename = labelingStylename;
    }

    /**
     * Returns the held array itself, not a copy, so a caller's edits change the feature.
     */
    public String[] getLabeingColumns() {
        return labelingColumns;
    }

    public void setLabeingColumns(String[] labelingColumns) {
        this.labelingColumns = labelingColumns;
    }
}
