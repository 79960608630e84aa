/*
 * Draws a feature with a sub style through BucketStyle's deferring grid path and checks that the
 * image holds only the grid color. The helper paints onto a 30x30 RGB image and collects every
 * pixel value. It drops black, the background of a new TYPE_INT_RGB image, and returns the rest.
 * The test runs the helper for a filled color style with gtype 3 and for a circle marker style
 * with gtype 1.
 */
package oracle.sdovis.stylex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import oracle.mapviewer.share.Field;
import oracle.sdovis.BuiltinStyles;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;

import org.junit.jupiter.api.Test;

class BucketStyleTest {

    /**
     * A near-black blue, so it differs from the black background that the helper removes.
     */
    private static final Color GRID = new Color(0, 0, 7);

    /** Draws a 20x20 feature with a sub style through the deferring grid path; returns the colors seen. */
    private static Set<Integer> drawDeferredGrid(Style base, int gtype) throws Exception {
        BucketStyle bs = new BucketStyle();
        bs.setDefaultStyle(base);
        BucketStyle sub = new BucketStyle();
        sub.setDefaultStyle(new StyleColor(Color.green));
        Field[] values = { new Field("a").setName("A"), new Field("b").setName("B") };
        BufferedImage img = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The 20x20 bounds start at 5, so the image keeps a black margin. GRID goes in as the last
        // argument, and it is the one color the test expects to see drawn.
        bs.applyDeferringCasedLinesUTFGrid(g, new Rectangle2D.Double(5, 5, 20, 20), gtype, null, null, null,
                                           values, null, sub, new String[] { "B" }, null, null, null, null, GRID);
        g.dispose();
        Set<Integer> seen = new HashSet<Integer>();
        for (int x = 0; x < 30; x++)
            for (int y = 0; y < 30; y++)
                seen.add(img.getRGB(x, y));
        seen.remove(Color.black.getRGB());
        return seen;
    }

    @Test
    void deferredGridWithSubStyleDrawsOnlyTheGridColor() throws Exception {
        assertEquals(Set.of(GRID.getRGB()), drawDeferredGrid(new StyleColor(Color.red, Color.yellow), 3));
        assertEquals(Set.of(GRID.getRGB()), drawDeferredGrid(BuiltinStyles.circleMarkerStyle, 1));
    }
}
