package oracle.mapviewer.template;

import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.style.StyleUtils;

public class TBarChartStyle {

  /**
   * attribute width
   */
  private double width = 100;

  /**
   * attribute height
   */
  private double height = 100;

  /**
   * attribute lengthUnit
   */
  private String lengthUnit = "pixel";

  /**
   * attribute minPixelLength
   */
  private int minPixelLength = 0;

  /**
   * attribute maxPixelLength
   */
  private int maxPixelLength = 5000;

  /**
   * The list of BarSlices in the bar chart
   * The index of an element is the order of the BarSlice for representation
   */
  private List<BarSlice> barList = new ArrayList<BarSlice>();


  public TBarChartStyle() {
    barList = new ArrayList<BarSlice>();
  }

  /**
   * Sets both bounds without clamping. getMaxPixelLength raises max to min when it is read.
   */
  public void setLengthRange(int minLength, int maxLength) {
    minPixelLength = minLength;
    maxPixelLength = maxLength;
  }

  /**
   * Header comparison is exact and case-sensitive. A bar with a null header throws here.
   */
  public boolean isBarInChart(String str) {
    for (int i = 0; i < barList.size(); i++) {
      if (barList.get(i).getHeader().equals(str)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the value of width.
   * @param width the value to set.
   */
  public void setWidth(double width) {
    this.width = width;
  }

  /**
   * @return the value of width.
   */
  public double getWidth() {
    return width;
  }

  /**
   * Sets the value of height.
   * @param height the value to set.
   */
  public void setHeight(double height) {
    this.height = height;
  }

  /**
   * @return the value of height.
   */
  public double getHeight() {
    return height;
  }

  /**
   * Sets the value of lengthUnit.
   * @param lengthUnit the value to set.
   */
  public void setLengthUnit(String lengthUnit) {
    this.lengthUnit = lengthUnit;
  }

  /**
   * @return the value of lengthUnit.
   */
  public String getLengthUnit() {
    return lengthUnit;
  }

  /**
   * Sets the value of minPixelLength.
   * @param minPixelLength the value to set.
   */
  public void setMinPixelLength(int minPixelLength) {
    this.minPixelLength = minPixelLength;
  }

  /**
   * @return the value of minPixelLength.
   */
  public int getMinPixelLength() {
    return minPixelLength;
  }

  /**
   * Sets the value of maxPixelLength.
   * @param maxPixelLength the value to set.
   */
  public void setMaxPixelLength(int maxPixelLength) {
    // Clamped against the current minimum, so set the minimum first. Example: min 100, then
    // setMaxPixelLength(50), stores 100.
    this.maxPixelLength = Math.max(maxPixelLength, minPixelLength);
  }

  /**
   * @return the value of maxPixelLength.
   */
  public int getMaxPixelLength() {
    // The getter also writes the clamped value back, so reading can change the field.
    maxPixelLength = Math.max(maxPixelLength, minPixelLength);
    return maxPixelLength;
  }
  
  public void setBarList(List<BarSlice> barList) {
    this.barList = barList;
  }

  public List<BarSlice> getBarList() {
    return barList;
  }

  /**
   * barHeaders and barColors are parallel arrays. Index i in both describes the i-th bar of
   * barList, and every bar needs a non-null colour.
   */
  public String getDefinition(String name) {
    TBarChartStyle barChartStyle = this;
    List<BarSlice> barList = barChartStyle.getBarList();
    String def = "{";

    def += "info:{";
    def += "styleName:\"" + name + "\",";
    def += "width:" + barChartStyle.getWidth() + ",";
    def += "height:" + barChartStyle.getHeight() + ",";
    def += "lengthUnit:\"" + barChartStyle.getLengthUnit() + "\",";
    def += "lengthPixelRange:{";
    def += "min:" + barChartStyle.getMinPixelLength() + ",";
    def += "max:" + barChartStyle.getMaxPixelLength();
    def += "}";
    def += "},";

    def += "bars:{";
    def += "barHeaders:[";
    for (int i = 0; i < barList.size(); i++) {
      if (i == 0) {

        def += "\"" + barList.get(i).getHeader() + "\"";

      } else {

        def += ",\"" + barList.get(i).getHeader() + "\"";

      }
    }
    def += "],";

    def += "barColors:[";
    for (int i = 0; i < barList.size(); i++) {
      String hex = StyleUtils.getHexidecimalString(barList.get(i).getColor());

      if (i == 0) {

        // Written as #RRGGBB without alpha: Color(0,0,255) becomes "#0000FF".
        def += "\"" + hex + "\"";

      } else {

        def += ",\"" + hex + "\"";

      }
    }
    def += "]";
    def += "}";

    def += "}";
    return def;
  }

  /**
   * The result is an object value followed by a sibling "barArr" entry. The caller writes the key
   * in front of it and the enclosing braces around it.
   */
  public String getConfig(String name) {
    TBarChartStyle barChartStyle = this;
    StringBuilder sb = new StringBuilder();

    sb.append("{\n");
    sb.append("\t\t\"styleName\":\"" + TVectorLayer.esc(name) + "\",\n");
    sb.append("\t\t\"width\":" + barChartStyle.getWidth() + ",\n");
    sb.append("\t\t\"height\":" + barChartStyle.getHeight() + ",\n");
    sb.append("\t\t\"lengthUnit\":\"" + barChartStyle.getLengthUnit() + "\",\n");
    sb.append("\t\t\"lengthPixelRange\":{\n");
    sb.append("\t\t\t\"min\":" + barChartStyle.getMinPixelLength() + ",\n");
    sb.append("\t\t\t\"max\":" + barChartStyle.getMaxPixelLength());
    sb.append("\t\t}\n");
    sb.append("\t},\n");

    sb.append("\t\"barArr\":[\n");
    for (int i = 0; i < barList.size(); i++) {
      if (i > 0) {
        sb.append(",\n");
      }
      // Each bar writes its own config text. Entries are joined with ",\n", and there is no comma
      // after the last one.
      sb.append("\t\t" + barList.get(i).getConfig());
    }
    sb.append("\n\t]");

    return sb.toString();
  }
}
