/*
 * Gives the invalid geometries panel one polygon feature and one validation error that names two
 * edges of the polygon's inner ring. It then selects the error row, presses Zoom to error and
 * checks that the canvas is centred on those edges. find is the component search also used by the
 * other panel tests in this package.
 */
package oracle.mdeditor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import javax.swing.JButton;
import javax.swing.JTable;

import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

/** The invalid geometries list: selecting an error highlights it, and zoom to error shows it. */
public class InvalidGeometryPanelTest
{
    /**
     * Searches depth first for the first component of the given type. When text is given, each
     * match is cast to JButton to compare its label, so text can only be used when searching for
     * buttons.
     */
    public static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container)
            {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    void zoomToErrorShowsTheReportedEdgesOfAnInnerRing() throws Exception
    {
        // a 10 x 10 square with a hole from (2,2) to (4,4); the inner ring starts at ordinate 11
        JGeometry polygon = new JGeometry(2003, 8307, new int[] {1, 1003, 1, 11, 2003, 1},
            new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2});
        AbstractFeature feature = new GeometryFeature();
        feature.setSpatialAttribute(polygon);
        Hashtable<String, AbstractFeature> features = new Hashtable<>();
        features.put("1", feature);
        MapCanvas canvas = new MapCanvas();
        // The canvas gets a fixed size, since it is never shown on screen.
        canvas.setSize(400, 400);
        EventQueue.invokeAndWait(() -> {
            InvalidGeometryPanel panel = new InvalidGeometryPanel(null, null, features, canvas, null);
            Hashtable<String, String> errors = new Hashtable<>();
            // edges 1 and 2 of the hole: (2,2)-(2,4) and (2,4)-(4,4)
            errors.put("1", "13349 [Element <1>] [Ring <2>][Edge <1>][Edge <2>]");
            panel.updateTable(errors);
            find(panel, JTable.class, null).setRowSelectionInterval(0, 0);
            JButton zoomError = find(panel, JButton.class, MessagesBundle.getMessage("Zoom_to_error"));
            assertTrue(zoomError.isEnabled());
            zoomError.doClick();
            Rectangle2D window = canvas.getMapRegion().getDataWindow();
            // Edge 1 runs from (2,2) to (2,4) and edge 2 from (2,4) to (4,4). Their bounding box
            // is (2,2) to (4,4), whose centre is (3,3).
            assertEquals(3, window.getCenterX(), 1e-9);
            assertEquals(3, window.getCenterY(), 1e-9);
        });
    }
}
