// Stand-in for the outside help system's CSHManager: the books of a Help viewer and the components
// that open a topic when F1 is pressed in them (replacement, see README).
package oracle.help;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import oracle.help.library.helpset.HelpSet;
import oracle.help.navigator.Navigator;

public class CSHManager {
    private static final String F1_ACTION = "showContextHelp";

    private final Help help;
    private boolean navigable;
    private HelpSet defaultBook;
    private final Map<Component, KeyListener> listeners = new HashMap<>();

    public CSHManager(Help help) {
        this.help = help;
    }

    /** withNavigators: whether the book's contents, index and search take part in getAllNavigators. */
    public void addBook(HelpSet book, boolean withNavigators) {
        if (withNavigators) {
            navigable = true;
        }
        if (defaultBook == null) {
            defaultBook = book;
        }
    }

    public void setDefaultBook(HelpSet book) {
        defaultBook = book;
    }

    /** Contents, index and search of the default book; null when there is no book. */
    public Navigator[] getAllNavigators() {
        return defaultBook == null || !navigable ? null : help.getNavigators();
    }

    public void showNavigatorWindow(Navigator navigator) {
        help.showNavigator(defaultBook, navigator);
    }

    /**
     * F1 in the component (or, for a Swing component, anywhere inside it) opens topicId of the
     * default book. The two flags tune the original's topic lookup, which this viewer does not have.
     */
    public void addComponent(Component component, final String topicId, boolean dynamic, boolean flag) {
        if (component instanceof JComponent) {
            JComponent jc = (JComponent) component;
            jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
              .put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), F1_ACTION);
            jc.getActionMap().put(F1_ACTION, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    help.showTopic(defaultBook, topicId);
                }
            });
        } else {
            KeyListener l = new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_F1) {
                        help.showTopic(defaultBook, topicId);
                    }
                }
            };
            listeners.put(component, l);
            component.addKeyListener(l);
        }
    }

    public void removeComponent(Component component) {
        if (component instanceof JComponent) {
            JComponent jc = (JComponent) component;
            jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
              .remove(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            jc.getActionMap().remove(F1_ACTION);
        } else {
            KeyListener l = listeners.remove(component);
            if (l != null) {
                component.removeKeyListener(l);
            }
        }
    }
}
