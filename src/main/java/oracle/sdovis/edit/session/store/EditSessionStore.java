package oracle.sdovis.edit.session.store;

import oracle.sdovis.edit.session.EditSessionDescriptor;

/**
 * Where the edit sessions of a data source are stored.
 */
public interface EditSessionStore {
    /**
     * The session of the name owned by the user; null when there is none.
     */
    EditSessionDescriptor getEditSession(String name, String user);
}
