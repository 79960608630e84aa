/*
 * Checks that the versioning panel, given three layers that share one data source, reports them
 * ready for editing and closes each connection it opened. Each access object the source hands out
 * adds one to a shared counter on open and subtracts one on close. The panel is built and queried
 * on the AWT event thread through invokeAndWait, and the counter is read only after that call
 * returns.
 */
package oracle.spatial.edit.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.maps.core.MapCanvas;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.XMLDataAccessObject;
import oracle.spatial.edit.model.XMLDataSource;
import oracle.spatial.edit.model.geometry.GeometrySet;
import org.junit.jupiter.api.Test;

/** The versioning check of the layers about to be edited in a versioned session. */
class VersioningTablePanelTest
{
    @Test
    void checkingSeveralLayersClosesEveryConnection() throws Exception
    {
        // Shared by every access object the source creates, so the count covers all three layers
        // and ends at 0 only if each open is matched by a close.
        AtomicInteger open = new AtomicInteger();
        // a data source whose tables all have a key and are versioned; it counts the connections left open
        XMLDataSource source = new XMLDataSource("demo")
        {
            // A new access object is made on each call, but all of them update the same counter.
            public AbstractDataAccessObject getDataAccessObject()
            {
                return new XMLDataAccessObject(this)
                {
                    public boolean openConnection() { open.incrementAndGet(); return true; }
                    public boolean closeConnection() { open.decrementAndGet(); return true; }
                    // Every table reports a key and is versioned in any workspace, so nothing in
                    // the check gives the panel a reason to refuse the layers.
                    public String getTablePrimaryKey(String table) { return "ID"; }
                    public boolean isTableVersioned(String table, String workspace) { return true; }
                };
            }
        };
        ArrayList<AbstractDataSetLayer> layers = new ArrayList<>();
        for (String table : new String[] {"PARKS", "ROADS", "CITIES"})
        {
            // Each layer has its own canvas and empty geometry set but the same data source; only
            // the base table property differs.
            GeometrySetLayer layer = new GeometrySetLayer(new MapCanvas(), new IndexedGeometrySet(new GeometrySet()));
            layer.setDataSource(source);
            layer.setProperty(AbstractDataSetLayer.PROPERTY_BASETABLE, table);
            layers.add(layer);
        }
        // A fail or exception inside the runnable reaches this thread as the
        // InvocationTargetException that invokeAndWait throws, which fails the test.
        EventQueue.invokeAndWait(() -> {
            try
            {
                // One geometry column name per layer, in the same order as the layers list.
                assertTrue(new VersioningTablePanel(null, layers, new String[] {"geometry", "geometry", "geometry"}).isReadyForEditing());
            }
            catch (Exception e)
            {
                fail(e);
            }
        });
        // The panel's work is finished by now, since invokeAndWait blocks until the runnable ends.
        assertEquals(0, open.get());
    }
}
