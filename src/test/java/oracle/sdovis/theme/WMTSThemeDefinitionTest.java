package oracle.sdovis.theme;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Parameters of the capabilities URL that the WMTS theme passes on to the server. */
class WMTSThemeDefinitionTest
{
    @Test
    void parameterWithoutValueBeforeAPairIsSkipped()
    {
        // Nothing listens on this port, so reading the capabilities fails after the URL is parsed.
        WMTSThemeDefinition def = new WMTSThemeDefinition("t", null, "http://localhost:18120/wmts?debug&user=scott",
            "1.0.0", null, "layer", null, "set", null, null);
        assertEquals("scott", def.getKVPs().get("user"));
        assertEquals(1, def.getKVPs().size());
    }
}
