/*
 * Checks that turning on URL encoding in WMSMapThemeProducer changes only how parameter values are
 * written. The helper calls the private constructURL by reflection on a theme built with or
 * without encoding. It splits the query on & and the first =, then decodes each value. Both maps
 * must then match, including the layer list and format.
 */
package oracle.sdovis.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sdovis.VisContext;
import oracle.sdovis.WMSMapTheme;
import org.junit.jupiter.api.Test;

/** The GetMap query the WMS theme sends. */
class WMSMapThemeProducerTest
{
    static Map<String, String> query(boolean encode) throws Exception
    {
        WMSMapThemeDefinition def = new WMSMapThemeDefinition("t", "http://localhost/wms", "1.1.1",
            new String[] {"city streets", "parks"}, null, "EPSG:4326", "image/png", true, "0xffffff", null, null);
        // An anonymous subclass sets the useURLEncoding flag in its instance initializer, before
        // the producer is used.
        WMSMapTheme theme = new WMSMapTheme(def) { { useURLEncoding = encode; } };
        VisContext vc = new VisContext();
        vc.setDeviceWindow(new Rectangle2D.Double(0, 0, 200, 100));
        Method m = WMSMapThemeProducer.class.getDeclaredMethod("constructURL", VisContext.class);
        m.setAccessible(true);
        Map<String, String> params = new LinkedHashMap<>();
        for (String kv : ((String) m.invoke(theme.getProducer(), vc)).split("&"))
        {
            String[] p = kv.split("=", 2);
            // Decoding lets the encoded and plain forms compare equal. A part without = maps to
            // null.
            params.put(p[0], p.length < 2 ? null : URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    @Test
    void encodedQueryKeepsItsParameters() throws Exception
    {
        Map<String, String> encoded = query(true);
        assertEquals(query(false), encoded);
        // The layer name with a space must come back whole, joined to the next layer by a comma.
        assertEquals("city streets,parks", encoded.get("LAYERS"));
        assertEquals("image/png", encoded.get("FORMAT"));
    }
}
