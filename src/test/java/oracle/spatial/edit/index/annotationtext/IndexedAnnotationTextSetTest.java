/*
 * Checks that IndexedAnnotationTextSet.identify at element level returns the nearest text element.
 * A single annotation feature holds two elements, and its envelope covers the query point. The
 * element index of the hit shows which of the two was picked.
 */
package oracle.spatial.edit.index.annotationtext;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import oracle.mapviewer.share.Field;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;
import oracle.spatial.edit.model.annotationtext.AnnotationTextSet;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

/** Picking text elements of an indexed annotation text set at a point. */
class IndexedAnnotationTextSetTest
{
    static AnnotationTextElement at(double x, double y)
    {
        AnnotationTextElement elem = new AnnotationTextElement();
        elem.setLocation(new JGeometry(x, y, 0));
        return elem;
    }

    /** Of two text elements near the point, the nearer one is picked, not the first one in tolerance. */
    @Test
    void identifyPicksNearestElement() throws Exception
    {
        AnnotationText text = new AnnotationText();
        // Element 0 is 0.5 from the query point (5, 5) and element 1 only 0.1. Both are within the
        // tolerance of 1, so index 1 must win over the element listed first.
        text.setElements(new AnnotationTextElement[] {at(5.5, 5), at(5.1, 5)});
        text.setEnvelope(new JGeometry(5, 4, 6, 6, 0));
        AnnotationTextFeature label = new AnnotationTextFeature();
        label.setSpatialAttribute(text);
        label.setAttributes(new Field[] {new Field("1").setName("ID")});
        AnnotationTextSet labels = new AnnotationTextSet();
        labels.setSpatialInfo("LABELS", "ID", "TEXTS");
        IndexedAnnotationTextSet indexed = new IndexedAnnotationTextSet(labels);
        indexed.appendFeature(label);

        AnnotationTextFeature hit = (AnnotationTextFeature) indexed.identify(new Point2D.Double(5, 5), 1, AnnotationTextFeature.LVL_ELEMENT);
        assertEquals(1, hit.getElement());
    }
}
