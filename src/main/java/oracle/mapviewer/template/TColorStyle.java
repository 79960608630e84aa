package oracle.mapviewer.template;

import java.awt.Color;

import oracle.mapviewer.share.style.StyleUtils;

/**
 * Opacities are whole percentages and are written as fractions. strokeThickness is always written,
 * as the last entry.
 */
public class TColorStyle {

  /**
   * attribute fillColor
   */
  private Color fillColor = Color.red;

  /**
   * attribute strokeColor
   */
  private Color strokeColor = Color.black;

  /**
   * attribute fillOpacity
   */
  private int fillOpacity = 100;

  /**
   * attribute strokeOpacity
   */
  private int strokeOpacity = 100;

  /**
   * attribute strokeThickness
   */
  private double strokeThickness = 1;


  public TColorStyle() {
  }

  /**
   * Sets the value of fillColor.
   * @param fillColor the value to set.
   */
  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }

  /**
   * @return the value of fillColor.
   */
  public Color getFillColor() {
    return fillColor;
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

  /**
   * Sets the value of fillOpacity.
   * @param fillOpacity the value to set.
   */
  public void setFillOpacity(int fillOpacity) {
    this.fillOpacity = fillOpacity;
  }

  /**
   * @return the value of fillOpacity.
   */
  public int getFillOpacity() {
    return fillOpacity;
  }

  /**
   * Sets the value of strokeOpacity.
   * @param strokeOpacity the value to set.
   */
  public void setStrokeOpacity(int strokeOpacity) {
    this.strokeOpacity = strokeOpacity;
  }

  /**
   * @return the value of strokeOpacity.
   */
  public int getStrokeOpacity() {
    return strokeOpacity;
  }

  /**
   * Sets the value of strokeThickness.
   * @param strokeThickness the value to set.
   */
  public void setStrokeThickness(double strokeThickness) {
    this.strokeThickness = strokeThickness;
  }

  /**
   * @return the value of strokeThickness.
   */
  public double getStrokeThickness() {
    return strokeThickness;
  }

  public String getDefinition() {
    String def = "{";

    // A null fill leaves out both fill and fillOpacity. The comma after each pair is safe because
    // strokeThickness always follows.
    if (getFillColor() != null) {
      // #RRGGBB without alpha. Example: the default red fill gives "#FF0000".
      def += "fill:\"" + StyleUtils.getHexidecimalString(getFillColor()) + "\",";
      // Percent to fraction: 75 becomes 0.75 and the default 100 becomes 1.0. Integer input never
      // loses precision here because the division is by 100.0.
      def += "fillOpacity:" + getFillOpacity() / 100.0 + ",";
    }
    if (getStrokeColor() != null) {
      def += "stroke:\"" + StyleUtils.getHexidecimalString(getStrokeColor()) + "\",";
      def += "strokeOpacity:" + getStrokeOpacity() / 100.0 + ",";
    }
    def += "strokeThickness:" + getStrokeThickness();
    def += "}";
    return def;
  }

  /**
   * Same rules as getDefinition, but as quoted JSON keys wrapped in braces. A null colour drops
   * that colour and its opacity entry.
   */
  public String getConfig() {
    StringBuilder sb = new StringBuilder();

    sb.append("{\n");
    if (getFillColor() != null) {
      sb.append("\t\t\"fill\":\"" + StyleUtils.getHexidecimalString(getFillColor()) + "\",\n");
      sb.append("\t\t\"fillOpacity\":" + getFillOpacity() / 100.0 + ",\n");
    }
    if (getStrokeColor() != null) {
      sb.append("\t\t\"stroke\":\"" + StyleUtils.getHexidecimalString(getStrokeColor()) + "\",\n");
      sb.append("\t\t\"strokeOpacity\":" + getStrokeOpacity() / 100.0 + ",\n");
    }
    sb.append("\t\t\"strokeThickness\":" + getStrokeThickness());
    sb.append("\t" + "\n}");

    return sb.toString();
  }
}
