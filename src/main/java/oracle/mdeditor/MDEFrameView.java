package oracle.mdeditor;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.MainToolBar;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main window of the application: the editor's main panel with its tool bar above it.
 */
public class MDEFrameView extends FrameView {

    private MainAppPanel mainAppPanel = null;

    /**
     * @param app the application
     * @param args plug-ins in pairs: the plug-in's main class, then its jar files separated by
     * the path separator
     */
    public MDEFrameView(SingleFrameApplication app, String[] args) {
        super(app);
        mainAppPanel = new MainAppPanel(getPlugins(args));
        // Row 0 of the panel's layout is free above the desktop pane.
        mainAppPanel.addUIComponent(new MainToolBar(mainAppPanel), mainAppPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        setComponent(mainAppPanel);
    }

    public MainAppPanel getMainAppPanel() {
        return mainAppPanel;
    }

    private static Object[] getPlugins(String[] args) {
        if (args == null || args.length < 2)
            return null;
        Object[] plugins = new Object[args.length - args.length % 2];
        for (int i = 0; i < plugins.length; i += 2) {
            String[] jars = args[i + 1].split(File.pathSeparator);
            URL[] urls = new URL[jars.length];
            try {
                for (int j = 0; j < jars.length; j++)
                    urls[j] = new File(jars[j]).toURI().toURL();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
            plugins[i] = args[i];
            plugins[i + 1] = urls;
        }
        return plugins;
    }
}
