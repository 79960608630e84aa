package oracle.sdovis.edit.session;

import oracle.sdovis.edit.session.store.EditSessionStore;

/**
 * The edit sessions of one data source, read from its edit session store.
 */
public class EditSessionCache {

    protected String dsName;
    protected EditSessionStore store;

    public EditSessionCache(String dsName, EditSessionStore store) {
        this.dsName = dsName;
        this.store = store;
    }
}
