package oracle.sdovis;

/**
 * The tile layer store of a catalog data source: its tile layers file.
 */
public class TileLayerCatalog implements TileLayerStore {

    protected String dataSource;
    protected String fileName;

    public TileLayerCatalog(String dataSource, String fileName) {
        this.dataSource = dataSource;
        this.fileName = fileName;
    }
}
