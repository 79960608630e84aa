package oracle.mapviewer.template;

import java.awt.Color;

import oracle.mapviewer.share.style.StyleUtils;

public class BarSlice {
  private String header;
  private Color color;

  public BarSlice() {
  }

  public BarSlice(String header, Color color) {
    this.header = header;
    this.color = color;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public String getHeader() {
    return header;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public Color getColor() {
    return color;
  }

  /**
   * The colour is written as #RRGGBB without alpha. For example, red becomes "#FF0000". A colour
   * must be set first.
   */
  public String getConfig() {
    StringBuilder sb = new StringBuilder();

    sb.append("{\"name\":\"" + TVectorLayer.esc(getHeader()) + "\",");
    sb.append("\"color\":\""+StyleUtils.getHexidecimalString(getColor())+"\"}");
    return sb.toString();
  }
}
