/*
 * Hosts the map editor as a Swing applet. init sets the look and feel, then builds the UI on the
 * event thread, turning the plugins parameter into class-name and jar-URL pairs for MainAppPanel.
 * Once the panel is in place, the page's setEditorLoaded script function is called.
 * checkForChanges just forwards to the panel and needs init to have run first.
 */
package oracle.mdeditor;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JApplet;

import oracle.mdeditor.ui.LookAndFeelHelper;
import oracle.mdeditor.ui.MainAppPanel;

public class MapEditorApplet extends JApplet {

  private MainAppPanel mainApp = null;

  /** Initializes the applet MapEditorApplet */
  public void init() {
    LookAndFeelHelper.setupLookAndFeel();
    try {
      // invokeAndWait makes init block until the components exist; any failure is only printed.
      EventQueue.invokeAndWait(new Runnable() {
            public void run() {
              initComponents();
            }
          });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void checkForChanges() {
    mainApp.checkForChanges();
  }

  private void initComponents() {
    Object[] plugins = null;
    try {
      String pluginParam = getParameter("plugins");
      if (pluginParam != null && !pluginParam.isEmpty()) {
        String url = getDocumentBase().toString();
        url = url.substring(0, url.indexOf("mapviewer") + 9) + "/editor/plugins";
        String[] sets = pluginParam.split(";");
        plugins = new Object[sets.length * 2];
        String sessionID = getParameter("session_id");
        // Drops everything from the last '!', so abc!42 gives abc.
        sessionID = sessionID.substring(0, sessionID.lastIndexOf("!"));
        for (int i = 0; i < sets.length; i++) {
          // Each ';'-separated set reads mainClass:folder:extraJar... For a.B:foo:x.jar, jars
          // holds foo/foo.jar and foo/x.jar, each with the session id appended.
          String[] parts = sets[i].split(":");
          String mainClass = parts[0];
          String pluginSub = URLEncoder.encode(parts[1], "utf-8");
          URL[] jars = new URL[parts.length - 1];
          jars[0] = new URL(url + "/" + pluginSub + "/" + pluginSub + ".jar;jsessionid="+sessionID);
          for (int j = 2; j < parts.length; j++)
            jars[j - 1] = new URL(url + "/" + pluginSub + "/" + URLEncoder.encode(parts[j], "utf-8")+";jsessionid="+sessionID);
          plugins[i * 2] = mainClass;
          plugins[i * 2 + 1] = jars;
        }
      }
    } catch (Exception ex) {
      // Slots filled before the failure are kept, and the array is still passed to MainAppPanel.
      System.err.println("Failed to load plugins. Parameter value:("+getParameter("plugins")+")");
      ex.printStackTrace();
    }
    EditorAppletInfo bean = new EditorAppletInfo(this);
    mainApp = new MainAppPanel(plugins);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainApp, BorderLayout.CENTER);
    bean.callJSFunction("setEditorLoaded", new Object[] { });
  }

}
