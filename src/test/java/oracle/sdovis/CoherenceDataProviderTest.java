/*
 * Checks that the provider, which caches features by their ID attribute, does not answer a request
 * with features cached for another filter or window. The wrapped provider is a dynamic proxy whose
 * buildDataSet returns a single point chosen by the where clause, so each result shows which
 * filter produced it.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;
import java.util.Properties;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.Test;

class CoherenceDataProviderTest {

    /** A cached provider over one point per where clause: KIND='A' gives ID 1, any other gives ID 2. */
    private static CoherenceDataProvider cachedProvider(String cacheName) {
        // Calls other than buildDataSet return false when the result is boolean and null
        // otherwise; args[2] is the where clause, the third argument in the calls below.
        SDataProvider inner = (SDataProvider) Proxy.newProxyInstance(SDataProvider.class.getClassLoader(),
            new Class<?>[] { SDataProvider.class }, (proxy, m, args) -> {
                if (!m.getName().equals("buildDataSet"))
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                int id = "KIND='A'".equals(args[2]) ? 1 : 2;
                SDataSet ds = new SDataSet();
                // The point sits at (id, id) with SRID 0 and carries id as its ID, so both points
                // fall inside the 10 by 10 window.
                ds.addObject(new SObject(new JGeometry(id, id, 0), new Field[] { new Field(id).setName("ID") }));
                return ds;
            });
        CoherenceDataProvider p = new CoherenceDataProvider(inner);
        Properties init = new Properties();
        init.setProperty(CoherenceDataProvider.PARAM_CACHENAME, cacheName);
        init.setProperty(CoherenceDataProvider.PARAM_KEYATTRIBUTE, "ID");
        // init must accept the cache name and key attribute before the test goes on.
        assertTrue(p.init(init));
        return p;
    }

    @Test
    void requestUnderAnotherFilterOrWithoutWindowGetsTheProviderFeatures() {
        CoherenceDataProvider p = cachedProvider("coherence-filter-test");
        Rectangle2D window = new Rectangle2D.Double(0, 0, 10, 10);
        assertEquals("1", p.buildDataSet(window, null, "KIND='A'", null, null).getObject(0).getAtttributes()[0].toString());

        // With the KIND='A' feature already cached, the B filter must still return exactly one
        // feature, ID 2.
        SDataSet b = p.buildDataSet(window, null, "KIND='B'", null, null);
        assertEquals(1, b.getSize());
        assertEquals("2", b.getObject(0).getAtttributes()[0].toString());
        // A request without a window must still return exactly one feature.
        assertEquals(1, p.buildDataSet(null, null, "KIND='A'", null, null).getSize());
    }
}
