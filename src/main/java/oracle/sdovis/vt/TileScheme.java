package oracle.sdovis.vt;

/**
 * How the vector tiles of a tile layer are laid out; the tile extent is the size of a tile's
 * own integer coordinate space (4096 by default).
 */
public class TileScheme
{
    private int tileExtent = 4096;

    public TileScheme(int tileExtent)
    {
        this.tileExtent = tileExtent;
    }

    public int getTileExtent()
    {
        return tileExtent;
    }
}
