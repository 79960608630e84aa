package oracle.spatial.edit.layer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import javax.swing.undo.AbstractUndoableEdit;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mapviewer.share.Field;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

/** Edits on a geometry layer, grouped into one undo step on the layer's canvas. */
class GeometrySetLayerTest
{
    /** A scale that the data set refuses still closes its undo block, so later edits can be undone. */
    @Test
    void failedScaleClosesItsUndoBlock() throws Exception
    {
        GeometrySet parks = new GeometrySet() {{ mode = READ_ONLY_SET; }};
        parks.setSpatialInfo("PARKS", "ID", "GEOM");
        GeometryFeature park = new GeometryFeature();
        park.setSpatialAttribute(JGeometry.createLinearPolygon(new double[] {0, 0, 2, 0, 2, 2, 0, 2, 0, 0}, 2, 0));
        park.setAttributes(new Field[] {new Field("1").setName("ID")});
        IndexedGeometrySet indexed = new IndexedGeometrySet(parks);
        indexed.appendFeature(park);
        MapCanvas canvas = new MapCanvas();
        GeometrySetLayer layer = new GeometrySetLayer(canvas, indexed);

        assertThrows(Exception.class, () -> layer.scaleFeatures(new String[] {"1"}, new Point2D.Double(1, 1), 2));
        canvas.getUndoManager().addEdit(new AbstractUndoableEdit());
        canvas.getUndoManager().undo();
        assertFalse(canvas.getUndoManager().canUndo());
    }
}
