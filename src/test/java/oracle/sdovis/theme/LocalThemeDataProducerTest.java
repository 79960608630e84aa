package oracle.sdovis.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.geom.Rectangle2D;

import oracle.mdeditor.ui.GeometryViewPanel;
import oracle.sdovis.JSDOGeometry;
import org.junit.jupiter.api.Test;

/** Features of a local theme, as the editor's geometry view shows them. */
class LocalThemeDataProducerTest
{
    /** The view fits its map to the geometries given last, not to those of an earlier drawing. */
    @Test
    void viewFitsTheGeometriesSetLast() throws Exception
    {
        Rectangle2D[] area = new Rectangle2D[1];
        EventQueue.invokeAndWait(() -> {
            try
            {
                GeometryViewPanel view = new GeometryViewPanel();
                view.setSize(300, 300);
                view.setBaseGeometries(new JSDOGeometry[] {new JSDOGeometry(0, 0, 1, 1, 0)});
                view.renderData();
                view.setBaseGeometries(new JSDOGeometry[] {new JSDOGeometry(50, 50, 51, 51, 0)});
                view.renderData();
                area[0] = view.getMapArea();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        assertTrue(area[0].contains(50.5, 50.5), "map area " + area[0]);
    }
}
