/*
 * Builds the property panel for a parks layer whose data source cannot be reached and checks what
 * it shows and what Apply writes back. parks stores every layer setting as a property: base table,
 * key, spatial and label columns, a query condition and the share-boundary flag. Each test builds
 * the panel on the event thread, as Swing requires.
 */
package oracle.spatial.edit.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.Properties;
import javax.swing.JButton;

import oracle.maps.core.MapCanvas;
import oracle.mdeditor.ui.InvalidGeometryPanelTest;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.XMLDataSource;
import oracle.spatial.edit.model.geometry.GeometrySet;
import org.junit.jupiter.api.Test;

/** The property panel of a geometry layer. */
class GeometryLayerPropertyPanelTest
{
    /**
     * Property key under which the layer keeps its query condition; both tests read or write it
     * through this constant.
     */
    static final String QUERY_CONDITION = "oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition";

    /** A parks layer on a map server that does not answer, so neither attributes nor sequences can be listed. */
    static GeometrySetLayer parks()
    {
        Properties conn = new Properties();
        conn.setProperty("serverURL", "http://localhost:18240");
        conn.setProperty("dataSource", "demo");
        XMLDataSource source = new XMLDataSource("demo");
        source.init(conn);
        // The geometry set starts empty; the panel reads everything it shows from the properties
        // set below.
        GeometrySetLayer parks = new GeometrySetLayer(new MapCanvas(), new IndexedGeometrySet(new GeometrySet()));
        parks.setName("Parks");
        parks.setDataSource(source);
        parks.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable", "SAMPLE_PARKS");
        parks.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", "ID");
        parks.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn", "GEOM");
        parks.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn", "NAME");
        parks.setProperty(QUERY_CONDITION, "ID > 1");
        // The share-boundary flag is stored as the text true.
        parks.setProperty("oracle.spatial.edit.layer.GeometrySetLayer.shareboundary", "true");
        return parks;
    }

    @Test
    void aLayerWhoseAttributesCannotBeListedShowsItsStoredSettings() throws Exception
    {
        GeometrySetLayer parks = parks();
        EventQueue.invokeAndWait(() -> {
            GeometryLayerPropertyPanel panel = new GeometryLayerPropertyPanel(parks);
            // The condition and flag come from the stored properties; labeling is not selected
            // even though a label column is stored.
            assertEquals("ID > 1", panel.getQueryCondition());
            assertTrue(panel.isShareBoundary());
            assertFalse(panel.isLabelSelected());
        });
    }

    @Test
    void clearingTheQueryConditionAndApplyingDropsTheFilter() throws Exception
    {
        GeometrySetLayer parks = parks();
        EventQueue.invokeAndWait(() -> {
            GeometryLayerPropertyPanel panel = new GeometryLayerPropertyPanel(parks);
            // An empty condition is what a user clearing the field would leave.
            panel.setQueryCondition("");
            InvalidGeometryPanelTest.find(panel, JButton.class, MessagesBundle.getMessage("Apply")).doClick();
            // Apply removes the property instead of storing an empty string, so the layer keeps no
            // filter.
            assertNull(parks.getProperty(QUERY_CONDITION));
        });
    }
}
