/*
 * Loads tile layer templates from JSON through loadInfo and checks what getDefinition and
 * getConfig write for a layer whose vendor is nokia.
 */
package oracle.mapviewer.template;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class TTileLayerTest
{
    static TTileLayer load(String json) throws Exception
    {
        TTileLayer tl = new TTileLayer();
        tl.loadInfo(new ObjectMapper().readTree(json));
        return tl;
    }

    @Test
    void nokiaLayerWithoutMapTypesIsWrittenWithNone() throws Exception
    {
        TTileLayer tl = load("{\"dn\":\"here\",\"vendor\":\"nokia\",\"universe\":\"u\",\"key\":\"k\",\"secondary_key\":\"s\"}");
        // Without mapTypes, the definition gets an empty array and the config an empty string. The
        // dn value is written out as name.
        assertEquals("{key:\"k\",secondary_key:\"s\",mapTypes:[],name:\"here\",universe:\"u\",vendor:\"nokia\"}",
            tl.getDefinition());
        assertTrue(tl.getConfig().contains("\"mapTypes\":\"\""), tl.getConfig());

        tl = load("{\"dn\":\"here\",\"vendor\":\"nokia\",\"universe\":\"u\",\"mapTypes\":\"normal,satellite\"}");
        // A comma-separated mapTypes string becomes an array of quoted names, here normal and
        // satellite.
        assertTrue(tl.getDefinition().contains("mapTypes:[\"normal\",\"satellite\"]"), tl.getDefinition());
    }
}
