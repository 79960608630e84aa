package oracle.sdovis;

/**
 * Where the tile layers (cached maps) of a data source are stored.
 */
public interface TileLayerStore {
}
