/*
 * Starts a local HTTP server that answers every request with WFS 1.0.0 capabilities whose
 * operations all point at another host. It loads those capabilities through the provider's
 * getCapabilities with a user and password, then asks the default Authenticator which credentials
 * it hands out. The credentials must be given for the server that was contacted, but not for the
 * other host named in the document.
 */
package oracle.mdeditor.wfs.layer;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

/** Connecting to a WFS server with a user and password. */
class WFSLayerProviderTest
{
    /**
     * Asks the default Authenticator for server credentials, using the host, port, protocol and
     * URL taken from url. The result is null when no default authenticator is set or when it
     * offers nothing for that site.
     */
    static PasswordAuthentication credentialsFor(String url) throws Exception
    {
        URL u = new URL(url);
        return Authenticator.requestPasswordAuthentication(u.getHost(), null, u.getPort(), u.getProtocol(), "wfs", "basic", u,
            Authenticator.RequestorType.SERVER);
    }

    @Test
    void credentialsStayWithTheServerTheyWereGivenFor() throws Exception
    {
        // Names under .invalid never resolve, so nothing can be sent to this host.
        String other = "http://other.invalid:8081/wfs";
        String op = "<DCPType><HTTP><Get onlineResource=\"" + other + "?\"/></HTTP></DCPType>"
            + "<DCPType><HTTP><Post onlineResource=\"" + other + "\"/></HTTP></DCPType>";
        byte[] caps = ("<WFS_Capabilities version=\"1.0.0\" xmlns=\"http://www.opengis.net/wfs\"><Service><Name>WFS</Name></Service>"
            + "<Capability><Request><GetCapabilities>" + op + "</GetCapabilities><DescribeFeatureType>" + op
            + "</DescribeFeatureType><GetFeature>" + op + "</GetFeature><Transaction>" + op + "</Transaction></Request></Capability>"
            + "<FeatureTypeList></FeatureTypeList></WFS_Capabilities>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, caps.length);
            ex.getResponseBody().write(caps);
            ex.close();
        });
        server.start();
        try
        {
            String url = "http://localhost:" + server.getAddress().getPort() + "/wfs";
            // getCapabilities is not public, so the test reaches it through reflection.
            Method m = WFSLayerProvider.class.getDeclaredMethod("getCapabilities", String.class, String.class, String.class);
            m.setAccessible(true);
            assertNotNull(m.invoke(new WFSLayerProvider(null), url, "scott", "tiger"));
            assertEquals("scott", credentialsFor(url + "?REQUEST=GetFeature").getUserName());
            // The other host is advertised for every operation, yet it must get no credentials.
            assertNull(credentialsFor(other + "?REQUEST=Transaction"));
        }
        finally
        {
            server.stop(0);
        }
    }
}
