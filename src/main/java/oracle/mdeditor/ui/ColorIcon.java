/*
 * Paints a fixed-size swatch whose color can be changed after it is created, and puts the Graphics
 * color back when it is done.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A rectangle filled with a color, framed in black. A null color shows an empty frame with a
 * diagonal line.
 */
public class ColorIcon implements Icon
{
    private int width;
    private int height;
    private Color color;

    public ColorIcon(int width, int height, Color color)
    {
        this.width = width;
        this.height = height;
        this.color = color;
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Color old = g.getColor();
        if (color != null)
        {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        g.setColor(Color.black);
        // The frame is one pixel smaller than the icon, so its right and bottom edges stay inside
        // the icon's area: a 10 by 10 icon frames pixels x to x+9.
        g.drawRect(x, y, width - 1, height - 1);
        if (color == null)
            g.drawLine(x, y + height - 1, x + width - 1, y);
        // Restoring the caller's color keeps later painting on the same Graphics unaffected.
        g.setColor(old);
    }

    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }
}
