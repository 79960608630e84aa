package oracle.mapviewer.template;

import java.awt.Color;

import oracle.mapviewer.share.style.StyleUtils;

/**
 * Holds pulse animation settings. strokeColor must be set before either output method is called.
 */
public class TAnimationPulseStyle {

  /**
   * attribute beginSize
   */
  private double beginSize = 10;

  /**
   * attribute endSize
   */
  private double endSize = 20;

  /**
   * attribute duration
   */
  private int duration = 5;

  /**
   * attribute strokeColor
   */
  private Color strokeColor = new Color(0, 0, 0);


  public TAnimationPulseStyle() {
  }

  /**
   * Sets the value of beginSize.
   * @param beginSize the value to set.
   */
  public void setBeginSize(double beginSize) {
    this.beginSize = beginSize;
  }

  /**
   * @return the value of beginSize.
   */
  public double getBeginSize() {
    return beginSize;
  }

  /**
   * Sets the value of endSize.
   * @param endSize the value to set.
   */
  public void setEndSize(double endSize) {
    this.endSize = endSize;
  }

  /**
   * @return the value of endSize.
   */
  public double getEndSize() {
    return endSize;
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
   * Sets the value of strokeColor.
   * @param strokeColor the value to set.
   */
  public void setStrokeColor(Color strokeColor) {
    this.strokeColor = strokeColor;
  }

  /**
   * @return the value of strokeColor.
   */
  public Color getStrokeColor() {
    return strokeColor;
  }

  public String getDefinition() {
    TAnimationPulseStyle animationPulseStyle = this;
    // The stroke is written as #RRGGBB without alpha. Example: Color(255,128,0) becomes
    // "#FF8000".
    String def = "{";

    def += "beginSize:" + animationPulseStyle.getBeginSize() + ",";
    def += "endSize:" + animationPulseStyle.getEndSize() + ",";
    def += "duration:" + animationPulseStyle.getDuration() + ",";
    def += "stroke:\"" + StyleUtils.getHexidecimalString(animationPulseStyle.getStrokeColor()) + "\"";
    def += "}";
    return def;
  }

  /**
   * Unlike the colour animation style, this output includes its own braces, with the closing brace
   * indented for nesting one level deep.
   */
  public String getConfig() {
    TAnimationPulseStyle animationPulseStyle = this;
    StringBuilder sb = new StringBuilder();

    sb.append("{\n");
    sb.append("\t\t\"beginSize\":" + animationPulseStyle.getBeginSize() + ",\n");
    sb.append("\t\t\"endSize\":" + animationPulseStyle.getEndSize() + ",\n");
    sb.append("\t\t\"duration\":" + animationPulseStyle.getDuration() + ",\n");
    sb.append("\t\t\"stroke\":\"" + StyleUtils.getHexidecimalString(animationPulseStyle.getStrokeColor()) + "\"\n");
    sb.append("\t}");

    return sb.toString();
  }
}
