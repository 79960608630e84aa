package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A north arrow of a map: the marker style drawing it, its size and its location, in device
 * pixels.
 */
public class NorthArrow implements Serializable
{
    private String style;
    private int width;
    private int height;
    private float locationX;
    private float locationY;

    public String getStyle() {
        return style;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getLocationX() {
        return locationX;
    }

    public float getLocationY() {
        return locationY;
    }
}
