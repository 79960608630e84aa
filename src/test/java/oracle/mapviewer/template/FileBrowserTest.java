/*
 * Starts the file browser servlet in an embedded Jetty server over a temporary templates folder
 * and posts form requests to it. The servlet gets its folder from the templates_folder context
 * parameter, with ServerInitListener registered alongside it. Each request names a path, an
 * extension filter and, optionally, a newFolder. The tests check three things: only files with the
 * asked extension plus subfolders are listed, paths outside the templates folder fall back to it,
 * and a form without newFolder still lists.
 */
package oracle.mapviewer.template;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.lbs.util.ServerInitListener;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBrowserTest
{
    /**
     * The form string is sent exactly as given, with no URL encoding of its values.
     */
    static String post(int port, String form) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/mapviewer/filebrowser").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream())
        {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The file browser servlet over the given templates folder, on a free port. */
    static Server start(Path templates) throws Exception
    {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/mapviewer");
        context.setInitParameter("templates_folder", templates.toString());
        context.addEventListener(new ServerInitListener());
        context.addServlet(FileBrowser.class, "/filebrowser");
        // Port 0 lets Jetty pick a free port, and each test reads it back from getURI().
        Server server = new Server(0);
        server.setHandler(context);
        server.start();
        return server;
    }

    @Test
    void listsTemplatesBelowTheTemplatesFolderOnly(@TempDir Path dir) throws Exception
    {
        Path templates = Files.createDirectories(dir.resolve("templates"));
        Files.writeString(templates.resolve("city.json"), "{}");
        Files.writeString(templates.resolve("notes.txt"), "x");
        Files.createDirectories(templates.resolve("maps"));
        // secret.json sits beside the templates folder rather than inside it, so seeing it in a
        // listing would mean the browser had left that folder.
        Files.writeString(dir.resolve("secret.json"), "{}");

        Server server = start(templates);
        try
        {
            int port = server.getURI().getPort();
            // path=@ lists the templates folder itself. ext=json keeps city.json, and the
            // subfolder maps is listed as well.
            String root = post(port, "path=@&ext=json&newFolder=");
            assertTrue(root.contains("city.json") && root.contains("maps"), root);
            // notes.txt is left out because it does not match the json filter.
            assertFalse(root.contains("notes.txt"), root);
            // a path above the templates folder lists the templates folder instead
            for (String outside : new String[] {templates.resolve("..").toString(), dir.toString()})
            {
                // templates/.. and dir name the same folder, once through a dot-dot segment and
                // once directly. Both requests are answered with the templates listing.
                String listed = post(port, "path=" + outside + "&ext=json&newFolder=&id=1");
                assertTrue(listed.contains("city.json") && !listed.contains("secret.json"), listed);
            }
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void listsTheFolderWhenNoNewFolderIsGiven(@TempDir Path dir) throws Exception
    {
        Path templates = Files.createDirectories(dir.resolve("templates"));
        Files.writeString(templates.resolve("city.json"), "{}");

        Server server = start(templates);
        try
        {
            // This form has no newFolder field at all, unlike the empty one sent in the other
            // test.
            String root = post(server.getURI().getPort(), "path=@&ext=json");
            assertTrue(root.contains("city.json"), root);
        }
        finally
        {
            server.stop();
        }
    }
}
