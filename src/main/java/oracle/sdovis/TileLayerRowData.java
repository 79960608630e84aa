package oracle.sdovis;

/**
 * The stored values of one tile layer (cached map) row.
 */
public class TileLayerRowData {
    public String name;
    public String description;
    public String tilesTable;
    public String isOnline;
    public String isInternal;
    public String definition;
    public String baseMap;
    public byte[] mapAdapter;
}
