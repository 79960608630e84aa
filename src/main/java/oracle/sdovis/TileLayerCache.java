package oracle.sdovis;

/**
 * The tile layers of one data source, read from its tile layer store.
 */
public class TileLayerCache {

    protected String dsName;
    protected TileLayerStore store;

    public TileLayerCache(String dsName, TileLayerStore store) {
        this.dsName = dsName;
        this.store = store;
    }
}
