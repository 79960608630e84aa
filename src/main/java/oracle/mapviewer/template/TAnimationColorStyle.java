package oracle.mapviewer.template;

/**
 * Holds the colour animation settings and writes them as a script object literal (getDefinition)
 * or as JSON entries (getConfig).
 */
public class TAnimationColorStyle {

  /**
   * attribute beginColor
   */
  private String beginColor;

  /**
   * attribute endColor
   */
  private String endColor;

  /**
   * attribute movingDashLine
   */
  private boolean movingDashLine = false;

  /**
   * attribute duration
   */
  private int duration = 5;

  public TAnimationColorStyle() {
  }

  /**
   * Sets the value of movingDashLine.
   * @param movingDashLine the value to set.
   */
  public void setMovingDashLine(boolean movingDashLine) {
    this.movingDashLine = movingDashLine;
  }

  /**
   * @return the value of movingDashLine.
   */
  public boolean isMovingDashLine() {
    return movingDashLine;
  }

  /**
   * Sets the value of duration.
   * @param duration the value to set.
   */
  public void setDuration(int duration) {
    this.duration = duration;
  }

  /**
   * @return the value of duration.
   */
  public int getDuration() {
    return duration;
  }

  /**
   * Sets the value of beginColor.
   * @param beginColor the value to set.
   */
  public void setBeginColor(String beginColor) {
    this.beginColor = beginColor;
  }

  /**
   * @return the value of beginColor.
   */
  public String getBeginColor() {
    return beginColor;
  }

  /**
   * Sets the value of endColor.
   * @param endColor the value to set.
   */
  public void setEndColor(String endColor) {
    this.endColor = endColor;
  }

  /**
   * @return the value of endColor.
   */
  public String getEndColor() {
    return endColor;
  }

  public String getDefinition() {
    TAnimationColorStyle animationColorStyle = this;
    String def = "{";

    // A null colour is left out entirely. The trailing comma is always followed by duration, so
    // the output stays well formed.
    if (animationColorStyle.getBeginColor() != null) {
      def += "beginColor:\"" + animationColorStyle.getBeginColor() + "\",";
    }
    if (animationColorStyle.getEndColor() != null) {
      def += "endColor:\"" + animationColorStyle.getEndColor() + "\",";
    }

    def += "duration:" + animationColorStyle.getDuration() + ",";
    def += "movingDashLine:" + animationColorStyle.isMovingDashLine();
    def += "}";
    return def;
  }

  /**
   * Returns entries without surrounding braces and with no newline after the last entry, so the
   * caller supplies the braces and any separator. Example with defaults only:
   * "\t\"duration\":5,\n\t\"movingDashLine\":false".
   */
  public String getConfig() {
    TAnimationColorStyle animationColorStyle = this;
    StringBuilder sb = new StringBuilder();

    if (animationColorStyle.getBeginColor() != null) {
      sb.append("\t\"beginColor\":\"" + animationColorStyle.getBeginColor() + "\",\n");
    }
    if (animationColorStyle.getEndColor() != null) {
      sb.append("\t\"endColor\":\"" + animationColorStyle.getEndColor() + "\",\n");
    }

    sb.append("\t\"duration\":" + animationColorStyle.getDuration() + ",\n");
    sb.append("\t\"movingDashLine\":" + animationColorStyle.isMovingDashLine());

    return sb.toString();
  }
}
