package oracle.spatial.edit.layer;

import static org.junit.jupiter.api.Assertions.*;

import oracle.maps.core.MapCanvas;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.model.geometry.GeometrySet;
import org.junit.jupiter.api.Test;

/** Setting up a data set layer's connection properties one by one. */
class AbstractDataSetLayerTest
{
    /** The server URL may come first; the data source is built once all three values are set. */
    @Test
    void connectionPropertiesInAnyOrder()
    {
        GeometrySetLayer layer = new GeometrySetLayer(new MapCanvas(), new IndexedGeometrySet(new GeometrySet()));
        assertDoesNotThrow(() -> layer.setProperty(AbstractDataSetLayer.PROPERTY_SERVERURL, "http://localhost:18180/mapviewer"));
        layer.setProperty(AbstractDataSetLayer.PROPERTY_DATASOURCE, "demo");
        assertNull(layer.getDataSource());
        layer.setProperty(AbstractDataSetLayer.PROPERTY_EDITOR, "tester");
        assertNotNull(layer.getDataSource());
    }
}
