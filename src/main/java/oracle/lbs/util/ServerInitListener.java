package oracle.lbs.util;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Sets up the server folders when the web application starts. The templates folder holds the
 * map templates and their files; it is the context parameter "templates_folder" when given,
 * otherwise the "templates" folder of the web application. Before the application has started
 * it is the system property "mapviewer.templates.folder", or "templates" in the working folder.
 * The folder name always ends with a file separator.
 */
public class ServerInitListener implements ServletContextListener {

    private static String templatesFolder =
        withSeparator(System.getProperty("mapviewer.templates.folder",
                                         new File(System.getProperty("user.dir"), "templates").getPath()));

    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        String folder = context.getInitParameter("templates_folder");
        if (folder == null)
            folder = context.getRealPath("/templates");
        if (folder != null)
            templatesFolder = withSeparator(folder);
    }

    public void contextDestroyed(ServletContextEvent event) {
    }

    public static String getTemplatesFolder() {
        return templatesFolder;
    }

    private static String withSeparator(String folder) {
        return (folder.endsWith("/") || folder.endsWith(File.separator)) ? folder
                                                                         : folder + File.separator;
    }
}
