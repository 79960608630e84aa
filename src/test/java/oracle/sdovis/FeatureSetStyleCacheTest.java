/*
 * Checks two parts of the rendering engine. A buffered feature set must still find a point by area
 * after its coordinates are transformed to web mercator. A style cache must keep a style put into
 * it by the application while further styles are fetched from its store.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.lang.reflect.Proxy;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import org.junit.jupiter.api.Test;

/** The engine's in-memory feature set and style cache. */
class FeatureSetStyleCacheTest
{
    @Test
    void featureSetFindsFeaturesAfterTransform()
    {
        BufferedFeatureSet fs = new BufferedFeatureSet(1);
        StyledFeature f = new StyledFeature();
        f.setGeometry(new JSDOGeometry(10, 10, 8307));
        fs.add(f);
        // The rectangle from 9 to 11 around the point, in SRID 8307, finds it before the
        // transform.
        assertEquals(1, fs.anyInteract(new GeoRectangle(9, 9, 11, 11, 8307)).getAllFeatures().size());
        fs.transformTo(3857);
        // 10 degrees east and north lie near 1113195 m and 1118890 m in web mercator
        assertEquals(1, fs.anyInteract(new GeoRectangle(1.0e6, 1.0e6, 1.2e6, 1.2e6, 3857)).getAllFeatures().size());
    }

    @Test
    void appStyleSurvivesFullCache()
    {
        StyleCache sc = new StyleCache("test", 2);
        // The store gives a red color style for any name except M.APP and null for every other
        // call, so M.APP can only come from the put.
        sc.setStyleStore((StyleStore) Proxy.newProxyInstance(StyleStore.class.getClassLoader(),
            new Class<?>[] {StyleStore.class},
            (p, m, a) -> m.getName().equals("getStyleObject") && !"M.APP".equals(a[0]) ? new StyleColor(Color.red) : null));
        Style app = new StyleColor(Color.green);
        // Put under a lower-case name and read back below as M.APP, after two more styles have
        // been fetched from the store.
        sc.put("m.app", app);
        assertNotNull(sc.get("C.ONE"));
        assertNotNull(sc.get("C.TWO"));
        assertSame(app, sc.get("M.APP"));
    }
}
