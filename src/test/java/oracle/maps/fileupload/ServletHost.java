package oracle.maps.fileupload;

import java.io.File;

import oracle.lbs.util.ServerInitListener;
import oracle.mapviewer.template.FileBrowser;
import oracle.maps.suggest.MVSuggestServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Hosts the upload and template-browsing servlets in an embedded servlet container under
 * /mapviewer: POST multipart to /mapviewer/fileupload (fields name, layerFile=*.json),
 * POST path=@&amp;ext=*&amp;newFolder= to /mapviewer/filebrowser, GET /mapviewer/suggest?q=...
 * Arguments: port [templates folder [suggest repository folder]].
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *      -Dexec.mainClass=oracle.maps.fileupload.ServletHost -Dexec.args="8090"
 */
public class ServletHost {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File templates = new File(args.length > 1 ? args[1] : "templates").getAbsoluteFile();
        templates.mkdirs();
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/mapviewer");
        context.setInitParameter("templates_folder", templates.getPath());
        context.addEventListener(new ServerInitListener());
        ServletHolder suggest = context.addServlet(MVSuggestServlet.class, "/suggest");
        if (args.length > 2)
            suggest.setInitParameter("repositoryFolder", args[2]);
        suggest.setInitOrder(1);
        context.addServlet(FileUploaderServlet.class, "/fileupload");
        context.addServlet(FileBrowser.class, "/filebrowser");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        System.out.println("Servlets on http://localhost:" + port + "/mapviewer/ (templates: " + templates + ")");
        server.join();
    }
}
