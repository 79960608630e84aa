package oracle.sdovis.vt;

/**
 * One vector tile: the area {minx, miny, maxx, maxy} it covers in data coordinates and the tile
 * scheme it belongs to.
 */
public class VectorTile
{
    private final TileScheme tileScheme;
    private final double[] mbr;

    public VectorTile(TileScheme tileScheme, double[] mbr)
    {
        this.tileScheme = tileScheme;
        this.mbr = mbr;
    }

    public TileScheme getTileScheme()
    {
        return tileScheme;
    }

    /** The area of the tile: {minx, miny, maxx, maxy}. */
    public double[] getMBR()
    {
        return mbr;
    }

    /** Whether a bounding box {minx, miny, maxx, maxy} touches the tile. */
    public boolean anyinteract(double[] box)
    {
        if (box == null || box.length < 4)
            return false;
        return box[0] <= mbr[2] && box[2] >= mbr[0] && box[1] <= mbr[3] && box[3] >= mbr[1];
    }
}
