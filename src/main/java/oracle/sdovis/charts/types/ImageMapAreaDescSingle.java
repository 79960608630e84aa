package oracle.sdovis.charts.types;

/**
 * One area of an HTML image map drawn with a chart: its shape (0 rectangle, 1 circle,
 * 2 polygon) and its pixel coordinates in the order the shape's "coords" attribute lists them.
 */
public class ImageMapAreaDescSingle
{
    private int shape = 0;
    private int[] coords = null;

    public void setShape(int shape)
    {
        this.shape = shape;
    }

    public void setCoords(int[] coords)
    {
        this.coords = coords;
    }
}
