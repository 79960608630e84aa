package oracle.sdovis;

/**
 * Where the tile layers (cached maps) of a data source are stored.
 */
public interface TileLayerStore {
    TileLayerRowData getTileLayerData(String name) throws DataException;
}
