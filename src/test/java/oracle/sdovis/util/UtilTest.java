/*
 * Checks Util's release tests on a 19c banner and a 10g banner. It also checks that getJSessionID
 * logs in by POSTing form-encoded credentials to j_security_check under the given URL, then
 * returns the JSESSIONID cookie value. A local HttpServer on a free port records each request's
 * method, URI and body, and answers with a session cookie.
 */
package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class UtilTest
{
    @Test
    void newerDatabasesCountAsLaterReleases()
    {
        String v19 = "Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production";
        assertTrue(Util.is11gOrAfter(v19));
        assertTrue(Util.is10gOrAfter(v19));
        assertFalse(Util.is11gOrAfter("Oracle Database 10g Enterprise Edition Release 10.2.0.1.0 - 64bit Production"));
    }

    @Test
    void loginPostsTheCredentialsInTheBody() throws Exception
    {
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc; Path=/");
            // A length of -1 sends the headers with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try
        {
            String url = "http://localhost:" + server.getAddress().getPort() + "/mapviewer";
            assertEquals("abc", Util.getJSessionID(url, "scott", "ti&ger"));
            // The & in the password must arrive as %26, so it is not read as a field separator.
            assertEquals(List.of("POST /mapviewer/j_security_check j_username=scott&j_password=ti%26ger"), requests);
        }
        finally
        {
            server.stop(0);
        }
    }
}
