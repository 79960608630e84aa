/*
 * Installs the first usable Swing look and feel from a fixed preference list, then patches its
 * UIManager defaults with overrides for that look. setupLookAndFeel walks the list in order, skips
 * entries that cannot be found or installed, and stops after the first success.
 */
package oracle.mdeditor.ui;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.UIManager;

import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class LookAndFeelHelper {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);

    public LookAndFeelHelper() {
    }

    /**
     * One candidate look and feel. When findIt is true, name is a display name matched among
     * installed looks; otherwise it is a class name passed straight to UIManager. The defaults map
     * holds keys to override after the look is installed.
     */
    private static class LaFDefaults {

        private boolean findIt = false;
        private String name;
        private HashMap defaults;

        public LaFDefaults(String name) {
            this(name, false);
        }

        public LaFDefaults(String name, boolean findIt) {
            this.findIt = findIt;
            this.name = name;
            this.defaults = new HashMap();
        }

        public Object put(Object k, Object v) {
            return this.defaults.put(k, v);
        }

        public String getName() {
            return name;
        }

        public HashMap getDefaults() {
            return defaults;
        }

        public boolean isFindIt() {
            return findIt;
        }
    }

    public static void setupLookAndFeel() {

        ArrayList<LaFDefaults> lafs = new ArrayList<LaFDefaults>(5);
        LaFDefaults ld;

        // Nimbus is located by display name. A null value removes the key from the look and feel
        // defaults, which drops the toolbar handle icon and the enabled button background painter.
        ld = new LaFDefaults("Nimbus", true);
        ld.put("ToolBar.handleIcon", null);
        ld.put("Button[Enabled].backgroundPainter", null);

        ld.put("Button.contentMargins", new Insets(5, 5, 5, 5));
        ld.put("ToggleButton.contentMargins", new Insets(5, 5, 5, 5));

        ld.put("Tree.drawHorizontalLines", true);
        ld.put("Tree.drawVerticalLines", true);

        lafs.add(ld);

        ld = new LaFDefaults("com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
        ld.put("Button.margin", new Insets(1, 1, 1, 1));
        ld.put("ToggleButton.margin", new Insets(1, 1, 1, 1));
        lafs.add(ld);

        ld = new LaFDefaults("oracle.bali.ewt.olaf2.OracleLookAndFeel");
        lafs.add(ld);

        // Last resort is the platform's native look and feel, which, like the entry above, has no
        // overrides.
        ld = new LaFDefaults(UIManager.getSystemLookAndFeelClassName());
        lafs.add(ld);

        // try each look and feel in order until one can be installed
        for(LaFDefaults laf: lafs) {
            try {
                if (laf.isFindIt())  {
                    boolean found = false;
                    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                        if (info.getName().equals(laf.getName())) {
                            UIManager.setLookAndFeel(info.getClassName());
                            found = true;
                            break;
                        }
                    }
                    // A display name that is not installed moves on to the next candidate without
                    // logging anything.
                    if (!found) continue;
                }
                else {
                    // A missing class or an unsupported look throws here, the exception is
                    // printed, and the loop tries the next entry; if every entry fails, the
                    // current look and feel stays.
                    UIManager.setLookAndFeel(laf.getName());
                }
                // Overrides are applied only after setLookAndFeel, because installing a look
                // replaces the defaults table they are written into.
                HashMap defaults = laf.getDefaults();
                for(Object key: defaults.keySet()) {
                    UIManager.getLookAndFeelDefaults().put(key, defaults.get(key));
                }
                log.info(MessagesBundle.getFormattedMessage("Look_and_feel_set", UIManager.getLookAndFeel().getName()));
                break;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
