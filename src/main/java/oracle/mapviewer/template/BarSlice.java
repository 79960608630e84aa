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

    sb.append("{\"name\":\"" + escapeJson(getHeader()) + "\",");
    sb.append("\"color\":\"#"+Integer.toHexString(iHex).substring(2).toUpperCase()+"\"}");
    return sb.toString();
  }

  private static String escapeJson(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < 0x20) {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }
}
