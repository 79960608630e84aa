/*
 * Narrows the tree-based object provider to supply EditSession objects.
 */
package oracle.mdeditor.session;

import oracle.mdeditor.EditorObjectProvider;

public interface EditSessionProvider extends EditorObjectProvider<EditSession> {

}
