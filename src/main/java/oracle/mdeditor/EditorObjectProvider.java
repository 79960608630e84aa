/*
 * Contract for a named source of editor objects of type O shown in a Swing tree: the provider
 * supplies its root node, cell renderer and tree and mouse listeners, and maps a TreePath to its
 * object or removes it, returning the object.
 */
package oracle.mdeditor;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public interface EditorObjectProvider<O> {

    public boolean isVisible();

    public String getProviderName();

    public O getEditorObject(TreePath tp);

    public O removeEditorObject(TreePath tp);

    public DefaultMutableTreeNode getProviderRootNode();

    public TreeCellRenderer getTreeCellRenderer();
    
    public TreeExpansionListener getTreeExpansionListener();

    public TreeWillExpandListener getTreeWillExpandListener();

    public TreeSelectionListener getTreeSelectionListener();
    
    public MouseListener getMouseListener();
    
    public MouseMotionListener getMouseMotionListener();
    
    public MouseWheelListener getMouseWheelListener();
    
}
