/*
 * Runs the suggest and upload servlets in an embedded Jetty server over a temporary repository
 * folder and drives them over HTTP. part() builds multipart sections by hand with boundary XB,
 * send() posts them, and each upload is checked on disk under GLOBAL and through a suggest query.
 * The second test hooks the suggest logger so that an upload happens while a forced index rebuild
 * is still scanning the folder. It then checks that the new layer is suggested afterwards.
 */
package oracle.maps.fileupload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.maps.suggest.MVSuggestServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An uploaded layer is stored in the global tenant's folder and then suggested by its name. */
class FileUploaderServletTest
{
    /**
     * With a null body this is a GET; otherwise HttpURLConnection turns it into a POST once output
     * is enabled, and sends the body as UTF-8. getInputStream throws for HTTP error statuses, so
     * the error codes the tests look for must arrive as text inside a reply that succeeded at the
     * HTTP level.
     */
    static String send(String url, String contentType, String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Builds one section that opens with the XB boundary. With a fileName it is a file part typed
     * application/json; without one it is a plain field. For example, part("name", null, "Rivers")
     * gives --XB, the Content-Disposition line with name="name", a blank line and Rivers. The
     * caller appends the closing --XB-- line itself.
     */
    static String part(String name, String fileName, String value)
    {
        return "--XB\r\nContent-Disposition: form-data; name=\"" + name + "\""
            + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/json")
            + "\r\n\r\n" + value + "\r\n";
    }

    /** The suggest and upload servlets under /mapviewer on a free port, indexing repo. */
    static Server startServlets(Path repo) throws Exception
    {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/mapviewer");
        // Only the suggest servlet is given the repository folder, as an init parameter, and it
        // builds its index from that folder.
        context.addServlet(MVSuggestServlet.class, "/suggest").setInitParameter("repositoryFolder", repo.toString());
        context.addServlet(FileUploaderServlet.class, "/fileupload");
        // Port 0 lets Jetty choose a free port, and the tests read it back from getURI().
        Server server = new Server(0);
        server.setHandler(context);
        server.start();
        return server;
    }

    @Test
    void uploadedLayerIsStoredAndSuggested(@TempDir Path repo) throws Exception
    {
        Server server = startServlets(repo);
        try
        {
            String base = "http://localhost:" + server.getURI().getPort() + "/mapviewer/";
            // The index starts empty, so any later match can only come from the upload.
            assertEquals("[]", send(base + "suggest?q=riv", null, null));
            String layer = "{\"type\":\"FeatureCollection\",\"features\":[]}";
            String multipart = "multipart/form-data; boundary=XB";
            // The name field carries the display name that is suggested, and layerFile carries the
            // content together with the file name it is stored under.
            String reply = send(base + "fileupload", multipart,
                part("name", null, "Rivers") + part("layerFile", "rivers.json", layer) + "--XB--\r\n");
            assertTrue(reply.contains("\"code\":200"), reply);
            // The layer is stored byte for byte under the repository's GLOBAL folder, using the
            // uploaded file name.
            assertEquals(layer, Files.readString(repo.resolve("GLOBAL").resolve("rivers.json")));
            // The lowercase query riv matches the display name Rivers, not the file name
            // rivers.json.
            assertEquals("[\"Rivers\"]", send(base + "suggest?q=riv", null, null));

            // a file name that climbs out of the repository folder is refused
            reply = send(base + "fileupload", multipart, part("fileName", null, "../evil.json") + part("layerFile", null, layer) + "--XB--\r\n");
            // The refusal comes back as code 500 inside the reply body.
            assertTrue(reply.contains("\"code\":500"), reply);
            // Resolved against GLOBAL, ../evil.json would land directly in repo, so that is where
            // a written file would show up.
            assertFalse(Files.exists(repo.resolve("evil.json")));
            // a request that is no upload at all
            reply = send(base + "fileupload", "application/x-www-form-urlencoded", "name=x");
            // A form-encoded body with no multipart content is answered with code 400.
            assertTrue(reply.contains("\"code\":400"), reply);
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void layerUploadedDuringARebuildIsSuggested(@TempDir Path repo) throws Exception
    {
        Files.createDirectories(repo.resolve("GLOBAL"));
        // A description file holding only { cannot be read, so the rebuild logs a warning about
        // it. The second test uses that warning as the moment to upload.
        Files.writeString(repo.resolve("GLOBAL").resolve("broken.info"), "{");
        Server server = startServlets(repo);
        // Loggers are shared across the JVM by name, so a handler added here sees the suggest
        // servlet's warnings.
        Logger log = Logger.getLogger("oracle.mapviewer.suggest");
        try
        {
            String base = "http://localhost:" + server.getURI().getPort() + "/mapviewer/";
            // Starting from an empty answer shows that Lakes can only come from the upload made
            // during the rebuild.
            assertEquals("[]", send(base + "suggest?q=lak", null, null));
            // the rebuild warns about broken.info after listing the folder; a layer is uploaded just then
            Handler uploadDuringScan = new Handler()
            {
                @Override
                public void publish(LogRecord r)
                {
                    // java.util.logging calls publish on the thread that logs, so this upload
                    // finishes before the rebuild goes past the warning. The folder listing was
                    // taken before the warning, so lakes.json is not in it.
                    if (r.getMessage().startsWith("Cannot read layer description"))
                    {
                        try
                        {
                            send(base + "fileupload", "multipart/form-data; boundary=XB",
                                part("name", null, "Lakes") + part("layerFile", "lakes.json", "{}") + "--XB--\r\n");
                        }
                        catch (Exception ex)
                        {
                            // publish cannot throw checked exceptions, so the failure is wrapped
                            // in an unchecked one.
                            throw new IllegalStateException(ex);
                        }
                    }
                }

                @Override
                public void flush() {}

                @Override
                public void close() {}
            };
            log.addHandler(uploadDuringScan);
            try
            {
                MVSuggestServlet.forceIndexRebuild();
            }
            finally
            {
                // The handler is removed in finally so that later log records in the same JVM do
                // not trigger more uploads.
                log.removeHandler(uploadDuringScan);
            }
            // The upload also writes a description file beside the layer, named after it with
            // .info appended.
            assertTrue(Files.exists(repo.resolve("GLOBAL").resolve("lakes.json.info")));
            // The layer uploaded while the folder was being scanned is still suggested once the
            // rebuild has finished.
            assertEquals("[\"Lakes\"]", send(base + "suggest?q=lak", null, null));
        }
        finally
        {
            server.stop();
        }
    }
}
