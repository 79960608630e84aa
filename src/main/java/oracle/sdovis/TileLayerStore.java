package oracle.sdovis;

import java.util.List;

/**
 * Where the tile layers (cached maps) of a data source are stored.
 */
public interface TileLayerStore {
    TileLayerRowData getTileLayerData(String name) throws DataException;

    String getTileLayerDefinition(String name);

    List getTileLayerNames();
}
