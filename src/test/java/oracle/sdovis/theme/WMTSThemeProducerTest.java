/*
 * Builds GetTile request URLs through WMTSThemeProducer's private KVP and REST builders, called by
 * reflection, with URL encoding on. It checks that values are encoded while the & and / separators
 * stay as they are. The helper puts one tile matrix id with a space into the private tileMatrixID
 * field and sets a REST template, so the encoding shows in both forms.
 */
package oracle.sdovis.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import oracle.sdovis.WMTSTheme;
import org.junit.jupiter.api.Test;

/** The GetTile requests the WMTS theme sends with URL encoding on. */
class WMTSThemeProducerTest
{
    static String request(String builder) throws Exception
    {
        // Nothing listens on this port, so reading the capabilities fails and the tile matrix is set here.
        WMTSThemeDefinition def = new WMTSThemeDefinition("t", null, "http://localhost:18120/wmts?",
            "1.0.0", "default", "roads", "image/png", "set", null, null);
        Field ids = WMTSThemeDefinition.class.getDeclaredField("tileMatrixID");
        ids.setAccessible(true);
        ids.set(def, new String[] {"level 0"});
        def.tileTemplateURL = "http://localhost:18120/wmts/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png";
        WMTSTheme theme = new WMTSTheme(def) { { useURLEncoding = true; } };
        Method m = WMTSThemeProducer.class.getDeclaredMethod(builder, int.class, long.class, long.class);
        m.setAccessible(true);
        // The arguments 0, 1 and 2 appear in the expected URLs as TileMatrix "level 0", TileCol=1
        // and TileRow=2.
        return (String) m.invoke(new WMTSThemeProducer(theme), 0, 1L, 2L);
    }

    @Test
    void encodedRequestsKeepTheirSeparators() throws Exception
    {
        assertTrue(request("buildURL_KVP").endsWith("&format=image%2Fpng&TileMatrixSet=set&TileMatrix=level+0&TileRow=2&TileCol=1"));
        // The REST form encodes the space as %20, while the KVP form above uses +.
        assertEquals("http://localhost:18120/wmts/default/set/level%200/2/1.png", request("buildURL_REST"));
    }
}
