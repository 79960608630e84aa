/*
 * Checks the union-by-attribute tool when the target layer cannot be written to. Two one-feature
 * layers over the same square share one canvas. PARKS is tagged as the target, is editable, and
 * has a data source that refuses every connection. ZONES is tagged as the selection, and its
 * selected zone refers to park 1. The pane is built and its button pressed on the event thread,
 * while the test thread polls for the join dialog and then the warning, answers OK to each, and
 * finally checks that the zone is still selected.
 */
package oracle.mdeditor.ui.actiongroup;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import oracle.maps.core.GeoObject;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mapviewer.share.Field;
import oracle.mdeditor.ui.InvalidGeometryPanelTest;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.XMLDataAccessObject;
import oracle.spatial.edit.model.XMLDataSource;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

/** Union by attribute: each target feature takes the union of the selected features joined to it. */
class GroupingToolsPaneTest
{
    /**
     * A 2-by-2 square closed on its first vertex, given as five x,y pairs in SRID 8307; both test
     * layers give their feature this same shape.
     */
    static final JGeometry SQUARE = JGeometry.createLinearPolygon(new double[] {0, 0, 2, 0, 2, 2, 0, 2, 0, 0}, 2, 8307);

    /**
     * Builds a layer holding only the given feature. The set is named after the table, with the
     * key column and a GEOM spatial column, every attribute is declared as a String, and the key
     * column is set on the layer as well. The feature is bound to the layer and given the square
     * before it is added, the assertion fails the test if the set refuses it, and the layer is
     * then registered with the canvas.
     */
    static GeometrySetLayer layer(MapCanvas canvas, String table, String key, GeometryFeature feature) throws Exception
    {
        GeometrySet set = new GeometrySet();
        set.setSpatialInfo(table, key, "GEOM");
        for (Field f : feature.getAttributes())
            set.setAttributeJavaType(f.getName(), "String");
        GeometrySetLayer layer = new GeometrySetLayer(canvas, new IndexedGeometrySet(set));
        layer.setProperty(AbstractDataSetLayer.PROPERTY_KEYCOLUMN, key);
        feature.setLayer(layer);
        feature.setSpatialAttribute(SQUARE);
        assertTrue(set.addFeature(feature));
        canvas.getLayerManager().add(layer);
        return layer;
    }

    /**
     * Scans only the direct children of c, so a button inside an inner panel is not found, and
     * returns null when nothing matches. Any child of the given type is cast to AbstractButton, so
     * type must be a button class, and toolTip must not be null.
     */
    static <T extends Component> T find(Container c, Class<T> type, String toolTip)
    {
        for (Component child : c.getComponents())
            if (type.isInstance(child) && toolTip.equals(((AbstractButton) child).getToolTipText()))
                return type.cast(child);
        return null;
    }

    /** The first showing window of that type holding a component of that class, waiting up to 5 seconds. */
    static <T extends Component> T showing(Class<? extends Window> type, Class<T> content, String text) throws Exception
    {
        // Rescans every open window and sleeps 20 ms after each full pass until 5 seconds have
        // gone by; null means nothing turned up in time.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && InvalidGeometryPanelTest.find(w, content, text) != null)
                    return InvalidGeometryPanelTest.find(w, content, text);
        return null;
    }

    @Test
    void aFailureIsReportedAndKeepsTheSelection() throws Exception
    {
        // The 400 by 200 pixel canvas and the 4 by 2 data window have the same 2:1 shape, which
        // gives 100 pixels per map unit.
        MapCanvas canvas = new MapCanvas();
        canvas.setSize(400, 200);
        canvas.getMapRegion().setDataWindow(new Rectangle2D.Double(0, 0, 4, 2));
        GeometryFeature park = new GeometryFeature();
        park.setAttributes(new Field[] {new Field("1").setName("ID")});
        GeometrySetLayer parks = layer(canvas, "PARKS", "ID", park);
        parks.setEditable(true);
        // the parks' server cannot be reached
        parks.setDataSource(new XMLDataSource("demo")
        {
            // Each data access object this source hands out throws when it opens its connection,
            // so every attempt to reach the parks' data fails with that exception.
            public AbstractDataAccessObject getDataAccessObject()
            {
                return new XMLDataAccessObject(this)
                {
                    public boolean openConnection() throws Exception { throw new Exception("server not reachable"); }
                };
            }
        });
        GeometryFeature zone = new GeometryFeature();
        // The zone's PARK value "1" equals the park's ID "1", so joining PARKS.ID to ZONES.PARK
        // matches this pair.
        zone.setAttributes(new Field[] {new Field("a").setName("ZID"), new Field("1").setName("PARK")});
        GeometrySetLayer zones = layer(canvas, "ZONES", "ZID", zone);
        canvas.getLayerManager().tag(parks, "targetLayer");
        canvas.getLayerManager().tag(zones, "selectionLayer");
        // The final assertion checks that this same selection survives the failure.
        zones.setSelection(new Vector<GeoObject>(List.of(zone)));

        // Completed on the event thread only after doClick returns, so waiting on it tells the
        // test thread that the button's action has finished.
        CompletableFuture<Void> click = new CompletableFuture<>();
        EventQueue.invokeLater(() -> {
            // The anonymous panel hands the pane the test's canvas instead of one of its own.
            GroupingToolsPane pane = new GroupingToolsPane(new MainAppPanel()
            {
                public MapCanvas getMapCanvas() { return canvas; }
            });
            // The button is found by its tool tip from the message bundle, so the test follows the
            // localised text.
            JButton unionByAttribute = find(pane, JButton.class, MessagesBundle.getMessage("Tooltip_union_by_attribute"));
            // doClick on a disabled button fires no action, so the enabled state is checked first.
            assertTrue(unionByAttribute.isEnabled());
            unionByAttribute.doClick();
            click.complete(null);
        });
        // join PARKS.ID to ZONES.PARK, as the dialog proposes
        JButton ok = showing(OlafDialog.class, JButton.class, MessagesBundle.getMessage("Ok"));
        // The OK button is pressed on the event thread, as Swing requires; the test thread only
        // finds it.
        EventQueue.invokeLater(ok::doClick);
        // Fails the test if the button's action has not returned within 10 seconds.
        click.get(10, TimeUnit.SECONDS);
        // The warning is looked for as a JDialog holding a JOptionPane; showing gives null if none
        // appears within 5 seconds, and the next line reports that.
        JOptionPane warning = showing(JDialog.class, JOptionPane.class, null);
        assertNotNull(warning);
        // Setting the option pane's value closes its dialog, just as pressing its OK button would.
        EventQueue.invokeAndWait(() -> warning.setValue(JOptionPane.OK_OPTION));
        // Running an empty task to completion means every event queued before it, including those
        // from closing the warning, has been handled.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(List.of(zone), zones.getSelection());
    }
}
