package oracle.spatial.edit.index.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mapviewer.share.Field;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

/** Picking features of an indexed geometry set at a point. */
class IndexedGeometrySetTest
{
    static GeometryFeature line(String id, JGeometry geom)
    {
        GeometryFeature f = new GeometryFeature();
        f.setSpatialAttribute(geom);
        f.setAttributes(new Field[] {new Field(id).setName("ID")});
        return f;
    }

    /** A multi-line whose second line passes nearest the point wins over a line found before it. */
    @Test
    void identifyTakesNearestLineOfAnyElement() throws Exception
    {
        GeometrySet roads = new GeometrySet();
        roads.setSpatialInfo("ROADS", "ID", "GEOM");
        IndexedGeometrySet indexed = new IndexedGeometrySet(roads);
        // 0.5 from the point (5, 0)
        indexed.appendFeature(line("1", JGeometry.createLinearLineString(new double[] {4.5, -5, 4.5, 5}, 2, 0)));
        // first line 3 away, second line 0.1 away
        indexed.appendFeature(line("2", new JGeometry(2006, 0, new int[] {1, 2, 1, 5, 2, 1},
            new double[] {1, 3, 9, 3, 1, 0.1, 9, 0.1})));

        assertEquals("2", ((GeometryFeature) indexed.identify(new Point2D.Double(5, 0), 1, 0)).getAttribute("ID").getValue());
    }
}
