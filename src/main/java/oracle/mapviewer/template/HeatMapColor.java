/*
 * Wraps one mutable AWT colour, opaque white unless one is given; the constructor and setter
 * accept any value, null included.
 */
package oracle.mapviewer.template;

import java.awt.Color;

public class HeatMapColor {
  private Color color;

  public HeatMapColor() {
    this.color = new Color(255, 255, 255);
  }
  public HeatMapColor(Color col) {
    this.color = col;
  }
  public void setColor(Color color) {
    this.color = color;
  }

  public Color getColor() {
    return color;
  }
}
