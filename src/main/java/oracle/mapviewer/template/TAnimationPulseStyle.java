package oracle.mapviewer.template;

import java.awt.Color;

/**
 * Holds pulse animation settings. strokeColor must not be null, because both output methods call
 * getRGB on it.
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
    // getRGB returns ARGB; the mask drops the alpha bits. Example: opaque
    // Color(255,128,0) is 0xFFFF8000, which becomes "FF8000". This always gives six digits.
    int iHex = animationPulseStyle.getStrokeColor().getRGB();
    String def = "{";

    def += "beginSize:" + animationPulseStyle.getBeginSize() + ",";
    def += "endSize:" + animationPulseStyle.getEndSize() + ",";
    def += "duration:" + animationPulseStyle.getDuration() + ",";
    def += "stroke:\"#" + String.format("%06X", iHex & 0xFFFFFF) + "\"";
    def += "}";
    return def;
  }

  /**
   * Unlike the colour animation style, this output includes its own braces, with the closing brace
   * indented for nesting one level deep.
   */
  public String getConfig() {
    TAnimationPulseStyle animationPulseStyle = this;
    int iHex = animationPulseStyle.getStrokeColor().getRGB();
    StringBuilder sb = new StringBuilder();

    sb.append("{\n");
    sb.append("\t\t\"beginSize\":" + animationPulseStyle.getBeginSize() + ",\n");
    sb.append("\t\t\"endSize\":" + animationPulseStyle.getEndSize() + ",\n");
    sb.append("\t\t\"duration\":" + animationPulseStyle.getDuration() + ",\n");
    sb.append("\t\t\"stroke\":\"#" + String.format("%06X", iHex & 0xFFFFFF) + "\"\n");
    sb.append("\t}");

    return sb.toString();
  }
}
