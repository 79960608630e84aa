package oracle.mdeditor;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Host of the editor's applet for Java 17, which has no applet viewer: gives the applet its
 * parameters (name=value arguments) and document base, puts it in a frame and calls init().
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=oracle.mdeditor.AppletHost
 */
public class AppletHost {
    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        for (String arg : args)
            params.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        URL base = new URL(params.getProperty("document_base", "http://localhost:8080/mapviewer/editor/"));
        MapEditorApplet applet = new MapEditorApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.getProperty(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        JFrame frame = new JFrame("Map data editor (applet)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.setSize(1024, 768);
        applet.init();
        frame.setVisible(true);
        applet.start();
    }
}
