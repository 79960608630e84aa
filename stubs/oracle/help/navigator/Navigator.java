// Stand-in for the outside help system's Navigator: one way through a help book (contents, index
// or search), shown as a tab of the help window (replacement, see README).
package oracle.help.navigator;

public class Navigator {
    private final String label;

    public Navigator(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
