/*
 * Checks that expanding the map server part of the session tree rebuilds the root's children
 * instead of appending to them. The tree is built on the event thread with the provider's
 * will-expand and expansion listeners attached, and the root is collapsed and expanded twice; each
 * time it must hold the connect action first and the one connection node second, already expanded.
 */
package oracle.spatial.edit.session;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import oracle.spatial.edit.util.MVConnection;
import org.junit.jupiter.api.Test;

/** The session tree's map server part: the connect action and one node per connection. */
class MDSEditSessionProviderTest
{
    @Test
    void reopeningTheRootListsEachConnectionOnceAndOpensTheOnlyOne() throws Exception
    {
        // A single connection, so the provider has exactly one to list and open.
        ArrayList<MVConnection> connections = new ArrayList<>(List.of(new MVConnection("http://localhost:18242", "tester", null, null)));
        MDSEditSessionProvider provider = new MDSEditSessionProvider(null, connections);
        DefaultMutableTreeNode root = provider.getProviderRootNode();
        EventQueue.invokeAndWait(() -> {
            JTree tree = new JTree(new DefaultTreeModel(root));
            tree.addTreeWillExpandListener(provider.getTreeWillExpandListener());
            tree.addTreeExpansionListener(provider.getTreeExpansionListener());
            TreePath rootPath = new TreePath(root);
            // Two rounds: if a second expansion appended instead of rebuilding, the root would
            // hold more than two children.
            for (int i = 0; i < 2; i++)
            {
                tree.collapsePath(rootPath);
                tree.expandPath(rootPath);
                assertEquals(2, root.getChildCount());
                assertEquals(MDSEditSessionProvider.ADDCONNECTION, ((DefaultMutableTreeNode) root.getChildAt(0)).getUserObject());
                DefaultMutableTreeNode connection = (DefaultMutableTreeNode) root.getChildAt(1);
                assertSame(connections.get(0), connection.getUserObject());
                // The only connection's node is expanded by the provider without any call from the
                // test.
                assertTrue(tree.isExpanded(new TreePath(connection.getPath())));
            }
        });
    }
}
