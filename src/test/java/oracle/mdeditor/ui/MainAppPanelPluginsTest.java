package oracle.mdeditor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.net.URL;
import javax.swing.JFrame;
import javax.swing.JLabel;

import oracle.mdeditor.SDEPlugin;
import org.junit.jupiter.api.Test;

/** Plug-ins named to the main panel are loaded and initialised; a bad one is left out. */
class MainAppPanelPluginsTest
{
    /** Adds a status label in a frame of its own. */
    public static class LabelPlugin implements SDEPlugin, SDEUIComponent
    {
        static MainAppPanel initedWith;
        final JLabel label = new JLabel();
        int updates;

        public void init(MainAppPanel appPanel)
        {
            initedWith = appPanel;
            appPanel.addUIComponent(this, appPanel.getDockFrame("pluginFrame"), null);
        }
        public void destroy() { }
        public void updateUIStatus() { label.setText("update " + ++updates); }
        public Component getComponent() { return label; }
    }

    public static class FailingPlugin implements SDEPlugin
    {
        static boolean destroyed;

        public void init(MainAppPanel appPanel) { throw new IllegalStateException("cannot start"); }
        public void destroy() { destroyed = true; }
    }

    @Test
    void loadsAndInitsPluginsSkippingBadOnes() throws Exception
    {
        URL[] classes = { MainAppPanelPluginsTest.class.getProtectionDomain().getCodeSource().getLocation() };
        EventQueue.invokeAndWait(() -> {
            MainAppPanel panel = new MainAppPanel(new Object[] {
                "no.such.Plugin", classes,
                FailingPlugin.class.getName(), classes,
                LabelPlugin.class.getName(), classes });
            assertSame(panel, LabelPlugin.initedWith);
            assertEquals(1, panel.pluginList.size());
            LabelPlugin plugin = (LabelPlugin) panel.pluginList.get(0);
            assertSame(panel.getDockFrame("pluginFrame"), CollapsiblePanel.getCollapsiblePanelParent(plugin.label).getDockFrame());
            assertSame(panel.getContentPanel(), panel.getDockFrame("pluginFrame").getParent());
            // the status update after loading reaches the plug-in's component too
            assertTrue(plugin.updates >= 2, plugin.label.getText());
            assertTrue(FailingPlugin.destroyed);
            // laying out the shown window places the label in the plug-in's new frame
            JFrame frame = new JFrame();
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
            assertTrue(plugin.label.isShowing());
            frame.dispose();
        });
    }
}
