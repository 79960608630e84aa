package oracle.maps.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A button that shows a color as a swatch across its face.
 */
public class ColorButton extends JButton {

  private Color color = null;

  public void setColor(Color color) {
    this.color = color;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (color != null) {
      // The swatch leaves a 5 pixel margin so the button border stays visible.
      g.setColor(color);
      g.fillRect(5, 5, getWidth() - 10, getHeight() - 10);
      g.setColor(Color.darkGray);
      g.drawRect(5, 5, getWidth() - 11, getHeight() - 11);
    }
  }
}
