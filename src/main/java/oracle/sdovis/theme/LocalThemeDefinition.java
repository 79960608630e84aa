package oracle.sdovis.theme;

import oracle.mapviewer.share.Field;

/**
 * A in-memory representation of a theme. A local theme cannot be saved into the
 * metadata.
 */
public class LocalThemeDefinition extends ThemeDefinition {

  /**
   * rendering style name
   */
  private String renderingStyleName;

  /**
   * labeling style name
   */
  private String labelingStyleName;

  public LocalThemeDefinition() {
  }

  /**
   * return an empty string
   */
  public String getXMLDefinition() {
    return "";
  }

  /**
   * return null this method is defined not applicable for in-memory local theme
   */
  public BasicThemeInfo getBasicThemeInfo() {
    return null;
  }

  public String[] getRenderingStyles() {
    return renderingStyleName == null ? null
        : new String[] { renderingStyleName };
  }

  public String[] getLabelingStyles() {
    return labelingStyleName == null ? null
        : new String[] { labelingStyleName };
  }

  public String getRenderingStyleName() {
    return renderingStyleName;
  }

  public void setRenderingStyleName(String renderingStyleName) {
    this.renderingStyleName = renderingStyleName;
  }

  public String getLabelingStyleName() {
    return labelingStyleName;
  }

  public void setLabelingStyleName(String labelingStyleName) {
    this.labelingStyleName = labelingStyleName;
  }

  public String[] getHighlightStyles() {
    return null;
  }

  public String[] getLabelColumns() {
    return null;
  }

  public Field[] getDistinctAttrColumns() {
    return null;
  }
}
