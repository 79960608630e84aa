package oracle.mapviewer.share.stylex;

import java.awt.Color;
import java.io.Serializable;

/**
 * Name (the attribute it shows) and color of one bar of a bar chart or one slice of a pie
 * chart.
 */
public class BarInfo implements Serializable
{
    private String name;
    private Color color;

    public BarInfo()
    {
    }

    public BarInfo(String name, Color color)
    {
        this.name = name;
        this.color = color;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }
}
