/*
 * Wraps Oracle Help: the constructor loads helpfiles/helpset.xml next to this class and registers
 * it with a context-sensitive help manager as the default book. The show methods open navigator
 * windows by position, and addComponent links a component to a help topic.
 */
package oracle.mdeditor.help;

import java.awt.Component;
import java.net.URL;

import oracle.help.CSHManager;
import oracle.help.Help;
import oracle.help.library.helpset.HelpSet;
import oracle.help.navigator.Navigator;

public class MapEditorHelp {
    Help help = null;
    HelpSet hs = null;
    CSHManager contextManager = null;

    public MapEditorHelp() {
        help = new Help(true, false, true);
        URL helpURL = MapEditorHelp.class.getResource("helpfiles/helpset.xml");
        try {
            // If loading fails, hs stays null, no book is registered, and showTopic passes null as
            // the helpset.
            hs = new HelpSet(helpURL);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Could not open help file!");
        }

        contextManager = new CSHManager(help);
        if (hs != null) {
            contextManager.addBook(hs, /*add Presentations*/ true);
            contextManager.setDefaultBook(hs);
        }
    }

    public void showContent() {
        Navigator[] navs = contextManager.getAllNavigators();
        if (navs != null) {
            // Opens the first navigator the manager reports; showIndex and showSearch use the
            // second and third.
            contextManager.showNavigatorWindow(navs[0]);
        }
    }

    public void showIndex() {
        Navigator[] navs = contextManager.getAllNavigators();
        if (navs != null) {
            contextManager.showNavigatorWindow(navs[1]);
        }
    }

    public void showSearch() {
        Navigator[] navs = contextManager.getAllNavigators();
        if (navs != null) {
            contextManager.showNavigatorWindow(navs[2]);
        }
    }

    public void addComponent(Component component, String topic) {
        contextManager.addComponent(component, topic, /* dynamic */ true, false);
    }

    public void removeComponent(Component component) {
        contextManager.removeComponent(component);
    }

    public void showTopic(String topic) {
        help.showTopic(hs, topic);
    }

    public Help getHelpProvider() {
        return help;
    }
}
