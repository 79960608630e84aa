package oracle.mapviewer.template;

import java.awt.Color;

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
   * getRGB packs alpha into the top byte; it is set to FF, so dropping two hex digits leaves
   * RRGGBB. For example, red gives "ffff0000", which becomes "#FF0000". A colour must be set
   * first.
   */
  public String getConfig() {
    StringBuilder sb = new StringBuilder();
    int iHex = getColor().getRGB() | 0xFF000000;

    sb.append("{\"name\":\"" + TVectorLayer.esc(getHeader()) + "\",");
    sb.append("\"color\":\"#"+Integer.toHexString(iHex).substring(2).toUpperCase()+"\"}");
    return sb.toString();
  }
}
