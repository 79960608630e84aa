package oracle.sdovis;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The tile layers of a catalog data source, read from its tile layers file:
 * <pre>
 * &lt;tile_layers&gt;
 *   &lt;tile_layer name="..." description="..." base_map="..."&gt;
 *     &lt;map_tile_layer ...&gt;...&lt;/map_tile_layer&gt;
 *   &lt;/tile_layer&gt;
 * &lt;/tile_layers&gt;
 * </pre>
 * The element inside tile_layer is the layer's definition. A missing file gives no layers.
 */
public class TileLayerCatalog implements TileLayerStore {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    protected String dataSource;
    protected String fileName;
    protected Map<String, TileLayerRowData> layers = new LinkedHashMap<String, TileLayerRowData>();

    public TileLayerCatalog(String dataSource, String fileName) throws Exception {
        this.dataSource = dataSource;
        this.fileName = fileName;
        if (fileName != null && new File(fileName).isFile())
            load();
    }

    private void load() throws Exception {
        XMLDOMParser parser = new XMLDOMParser();
        try (FileInputStream in = new FileInputStream(fileName)) {
            if (!parser.parse(in))
                throw new IllegalArgumentException("cannot parse the tile layer catalog " + fileName);
        }
        NodeList nl = parser.getElementNodes("tile_layer");
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            TileLayerRowData row = new TileLayerRowData();
            row.name = XMLDOMParser.getAttribute(n, "name");
            if (row.name == null)
                continue;
            row.description = XMLDOMParser.getAttribute(n, "description");
            row.baseMap = XMLDOMParser.getAttribute(n, "base_map");
            row.isOnline = "YES";
            row.isInternal = "YES";
            Node def = XMLDOMParser.getFirstRealChildNode(n);
            try {
                row.definition = def == null ? null : XMLDOMParser.nodeToString(def);
            } catch (Exception e) {
                log.log(Level.WARNING, "bad definition of tile layer " + row.name, e);
            }
            layers.put(row.name.toUpperCase(), row);
        }
    }

    public TileLayerRowData getTileLayerData(String name) {
        return name == null ? null : layers.get(name.toUpperCase());
    }
}
