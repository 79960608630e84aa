/*
 * Plugin hook: init receives the main application panel, destroy ends it.
 */
package oracle.mdeditor;

import oracle.mdeditor.ui.MainAppPanel;

public interface SDEPlugin {
    void init(MainAppPanel appPanel);
    void destroy();
}
