/*
 * Parses WFS 1.1.0 capabilities whose root element carries the wfs: prefix. It checks that the
 * GetFeature GET URL is found under the ows: operations metadata. It also checks that the root's
 * wfs namespace declaration is recorded under its attribute name.
 */
package oracle.sdovis.util.wfs110;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CapabilitiesTest
{
    @Test
    void prefixedRootIsRead() throws Exception
    {
        Capabilities cap = new Capabilities();
        cap.parseCapabilities("<wfs:WFS_Capabilities version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" "
            + "xmlns:ows=\"http://www.opengis.net/ows\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
            + "<ows:OperationsMetadata><ows:Operation name=\"GetFeature\"><ows:DCP><ows:HTTP>"
            + "<ows:Get xlink:href=\"http://localhost/wfs?\"/></ows:HTTP></ows:DCP></ows:Operation>"
            + "</ows:OperationsMetadata></wfs:WFS_Capabilities>");
        assertEquals("http://localhost/wfs?", cap.getGETURLforGetFeature());
        assertEquals("http://www.opengis.net/wfs", cap.getXmlNameSpace("xmlns:wfs"));
    }
}
