/*
 * Shows a tree whose hidden root holds one top-level node per provider, and hands each tree event
 * to the provider that owns the node involved. The table nodeProviders links each top-level node
 * to its provider, and it is filled only by setProviders, so nothing is forwarded until that
 * method has run. The selection, expansion and mouse listeners all find the provider the same way:
 * they take path component 1, the top-level node under the hidden root. The cell renderer instead
 * walks up the ancestors of a node until it reaches a mapped node. An exception from a provider is
 * printed and then swallowed.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import oracle.mdeditor.EditorObjectProvider;

public class ProviderTreePanel extends JPanel
{
  /**
   * Keys are the provider root nodes inserted directly under the hidden root; lookups with deeper
   * nodes miss unless the caller first moves up to the top-level ancestor.
   */
  protected Hashtable<TreeNode, EditorObjectProvider> nodeProviders = new Hashtable<TreeNode, EditorObjectProvider>();
  protected JTree sessionTree = null;
  /**
   * Holds the latest selection paths, taken from the selection model on each selection event; it
   * stays null until the first selection change.
   */
  protected TreePath[] selections = null;

  protected static final Object PROVIDERROOTNODE = "oracle.mdeditor.ui.ProdiverTreePanel.PROVIDERROOTNODE";

  public ProviderTreePanel(int selectionMode)
  {
    super();
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    this.sessionTree = new JTree(root);
    this.sessionTree.setEditable(false);
    // One click toggles expansion instead of the usual double click.
    this.sessionTree.setToggleClickCount(1);
    this.sessionTree.setCellRenderer(new MyTreeCellRenderer());

    this.sessionTree.getSelectionModel().setSelectionMode(selectionMode);

    // A single adapter is registered for button, motion and wheel events, so every kind of mouse
    // event goes through the same routing in mouseEvent.
    MouseAdapter ma = new MouseAdapterProxy();
    this.sessionTree.addMouseListener(ma);
    this.sessionTree.addMouseMotionListener(ma);
    this.sessionTree.addMouseWheelListener(ma);

    this.sessionTree.addTreeSelectionListener(new TreeSelectionListener()
                                              {
                                                @Override
                                                public void valueChanged(TreeSelectionEvent evt)
                                                {
                                                  TreeSelectionModel model = ((JTree)evt.getSource()).getSelectionModel();
                                                  // Recorded before any provider lookup, so
                                                  // getSelections stays current even when the changed
                                                  // path belongs to no provider.
                                                  selections = model.getSelectionPaths();
                                                  Object provNode = null;
                                                  // Component 0 is the hidden root and component 1 is
                                                  // the provider node; for a path [root, provNode,
                                                  // child] this yields provNode, and a path holding
                                                  // only the root yields no provider.
                                                  if (evt.getPath().getPathCount() > 1)
                                                    provNode = evt.getPath().getPathComponent(1);

                                                  if (provNode instanceof DefaultMutableTreeNode)
                                                  {
                                                    // Path components are only read here, never cast, so
                                                    // a node of any other type is skipped by the
                                                    // instanceof check above.
                                                    EditorObjectProvider prov = nodeProviders.get(provNode);
                                                    try
                                                    {
                                                      // A provider may leave any listener null; it then
                                                      // gets no event of that kind.
                                                      if (prov != null && prov.getTreeSelectionListener() != null)
                                                        prov.getTreeSelectionListener().valueChanged(evt);
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                      ex.printStackTrace();
                                                    }
                                                  }
                                                }
                                              }
                                              );

    this.sessionTree.addTreeWillExpandListener(new TreeWillExpandListener()
                                               {
                                                 // Because provider vetoes are caught below, a
                                                 // provider cannot stop an expansion or collapse; its
                                                 // listener is only notified.
                                                 public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException
                                                 {
                                                   Object provNode = null;
                                                   if (evt.getPath().getPathCount() > 1)
                                                     provNode = evt.getPath().getPathComponent(1);
                                                     
                                                   if (provNode instanceof DefaultMutableTreeNode)
                                                   {
                                                     EditorObjectProvider prov = nodeProviders.get(provNode);
                                                     try
                                                     {
                                                       if (prov != null && prov.getTreeWillExpandListener() != null)
                                                         prov.getTreeWillExpandListener().treeWillExpand(evt);
                                                     }
                                                     catch (ExpandVetoException ex)
                                                     {
                                                       // vetoes from providers are ignored
                                                     }
                                                     catch (Exception ex)
                                                     {
                                                       ex.printStackTrace();
                                                     }
                                                   }
                                                 }
                                                     
                                                 @Override
                                                 public void treeWillCollapse(TreeExpansionEvent evt) throws ExpandVetoException
                                                 {
                                                   Object provNode = null;
                                                   if (evt.getPath().getPathCount() > 1)
                                                     provNode = evt.getPath().getPathComponent(1);
                                                     
                                                   if (provNode instanceof DefaultMutableTreeNode)
                                                   {
                                                     EditorObjectProvider prov = nodeProviders.get(provNode);
                                                     try
                                                     {
                                                       if (prov != null && prov.getTreeWillExpandListener() != null)
                                                         prov.getTreeWillExpandListener().treeWillCollapse(evt);
                                                     }
                                                     catch (ExpandVetoException ex)
                                                     {
                                                       // vetoes from providers are ignored
                                                     }
                                                     catch (Exception ex)
                                                     {
                                                       ex.printStackTrace();
                                                     }
                                                   }
                                                 }
                                               }
                                               );

    // Forwards events after expansion or collapse has happened, using the same component-1 lookup
    // as the listeners above.
    this.sessionTree.addTreeExpansionListener(new TreeExpansionListener()
                                              {
                                                @Override
                                                public void treeExpanded(TreeExpansionEvent evt)
                                                {
                                                  Object provNode = null;
                                                  if (evt.getPath().getPathCount() > 1)
                                                    provNode = evt.getPath().getPathComponent(1);
                                                    
                                                  if (provNode instanceof DefaultMutableTreeNode)
                                                  {
                                                    EditorObjectProvider prov = nodeProviders.get(provNode);
                                                    try
                                                    {
                                                      if (prov != null && prov.getTreeExpansionListener() != null)
                                                        prov.getTreeExpansionListener().treeExpanded(evt);
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                      ex.printStackTrace();
                                                    }
                                                  }
                                                }
                                                      
                                                @Override
                                                public void treeCollapsed(TreeExpansionEvent evt)
                                                {
                                                  Object provNode = null;
                                                  if (evt.getPath().getPathCount() > 1)
                                                    provNode = evt.getPath().getPathComponent(1);
                                                    
                                                  if (provNode instanceof DefaultMutableTreeNode)
                                                  {
                                                    EditorObjectProvider prov = nodeProviders.get(provNode);
                                                    try
                                                    {
                                                      if (prov != null && prov.getTreeExpansionListener() != null)
                                                        prov.getTreeExpansionListener().treeCollapsed(evt);
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                      ex.printStackTrace();
                                                    }
                                                  }
                                                }
                                              }
                                              );
    
    // The root is hidden, so the providers look like top-level entries; showsRootHandles gives
    // those entries expand handles even though the root has none.
    this.sessionTree.setRootVisible(false);

    this.sessionTree.setShowsRootHandles(true);

    this.setLayout(new GridBagLayout());
    this.setPreferredSize(new Dimension(400, 300));
    // Weights of 1 with BOTH fill let the scroll pane take all the space of the panel.
    this.add(new JScrollPane(this.sessionTree), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
  }

  /**
   * Sends a mouse event to the provider whose subtree lies under the pointer, choosing the
   * listener method by the event ID.
   */
  private class MouseAdapterProxy extends MouseAdapter
  {
    private void mouseEvent(MouseEvent e)
    {
      // getPathForLocation returns null when the pointer is not over a row, so events over empty
      // tree space reach no provider.
      TreePath path = sessionTree.getPathForLocation(e.getX(), e.getY());
      if (path != null && path.getPathCount() > 1 && path.getPathComponent(1) instanceof DefaultMutableTreeNode)
      {
        DefaultMutableTreeNode provNode = (DefaultMutableTreeNode)path.getPathComponent(1);
        EditorObjectProvider prov = nodeProviders.get(provNode);
        if (prov != null)
        {
          try
          {
            // Entered and exited events are forwarded only when their location is over a provider
            // row, like every other event here.
            switch (e.getID())
            {
              case MouseEvent.MOUSE_CLICKED:
                if (prov.getMouseListener() != null)
                  prov.getMouseListener().mouseClicked(e);
                break;
              case MouseEvent.MOUSE_PRESSED:
                if (prov.getMouseListener() != null)
                  prov.getMouseListener().mousePressed(e);
                break;
              case MouseEvent.MOUSE_RELEASED:
                if (prov.getMouseListener() != null)
                  prov.getMouseListener().mouseReleased(e);
                break;
              case MouseEvent.MOUSE_MOVED:
                if (prov.getMouseMotionListener() != null)
                  prov.getMouseMotionListener().mouseMoved(e);
                break;
              case MouseEvent.MOUSE_ENTERED:
                if (prov.getMouseListener() != null)
                  prov.getMouseListener().mouseEntered(e);
                break;
              case MouseEvent.MOUSE_EXITED:
                if (prov.getMouseListener() != null)
                  prov.getMouseListener().mouseExited(e);
                break;
              case MouseEvent.MOUSE_DRAGGED:
                if (prov.getMouseMotionListener() != null)
                  prov.getMouseMotionListener().mouseDragged(e);
                break;
              // The cast holds because only MouseWheelEvent instances carry the MOUSE_WHEEL ID.
              case MouseEvent.MOUSE_WHEEL:
                if (prov.getMouseWheelListener() != null)
                  prov.getMouseWheelListener().mouseWheelMoved((MouseWheelEvent)e);
                break;
            }
                
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }

    public void mouseClicked(MouseEvent e)
    {
      mouseEvent(e);
    }
    
    public void mouseEntered(MouseEvent e) 
    {
      mouseEvent(e);
    }
    
    public void mouseExited(MouseEvent e) 
    {
      mouseEvent(e);
    }
    
    public void mousePressed(MouseEvent e) 
    {
      mouseEvent(e);
    }
    
    public void mouseReleased(MouseEvent e) 
    {
      mouseEvent(e);
    }

    public void mouseMoved(MouseEvent e)
    {
      mouseEvent(e);
    }

    public void mouseDragged(MouseEvent e)
    {
      mouseEvent(e);
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
      mouseEvent(e);
    }
  }

  /**
   * Sorts a copy of the providers by name, inserts the root node of each visible provider under
   * the hidden root in that order, records each mapping, and expands the first provider that was
   * added. The tree is filled only while the root has no children, so a second call adds nothing
   * and only expands the root again.
   */
  public void setProviders(Collection<? extends EditorObjectProvider> providerList)
  {
    ArrayList<EditorObjectProvider> sortedProviders = new ArrayList<EditorObjectProvider>(providerList);
    Collections.sort(sortedProviders, new Comparator<EditorObjectProvider>()
      {
        @Override
        public int compare(EditorObjectProvider first, EditorObjectProvider second)
        {
          // If getProviderName throws for the first provider, both names stay null and the pair
          // compares as equal.
          String nameA = null, nameB = null;
          try
          {
            nameA = first.getProviderName();
            nameB = second.getProviderName();
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
          
          // Null names sort last: with nameA null and nameB "X" the result is Integer.MAX_VALUE, a
          // positive value, so first is placed after second.
          if (nameA == null && nameB == null)
            return 0;
          else if (nameA == null)
            return Integer.MAX_VALUE;
          else if (nameB == null)
            return Integer.MIN_VALUE;
          else
            return first.getProviderName().compareTo(second.getProviderName());
        }
      });
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)this.sessionTree.getModel().getRoot();
    TreePath expandPath = null;
    // This guard covers the whole loop below, so providers are inserted only into an empty tree.
    if (root.getChildCount() == 0)
    for (EditorObjectProvider prov : sortedProviders)
      if (prov.isVisible())
      {
        try
        {
          DefaultMutableTreeNode provNode = prov.getProviderRootNode();
          if (provNode != null)
          {
            // The node's user object becomes the provider, so the default renderer labels the node
            // with the provider's toString.
            provNode.setUserObject(prov);
            ((DefaultTreeModel)this.sessionTree.getModel()).insertNodeInto(provNode, root, root.getChildCount());
            // Inserting through the model notifies the tree; appending at the current child count
            // keeps the sorted order.
            this.nodeProviders.put(provNode, prov);
            // Only the first provider that was actually inserted is expanded; providers that are
            // hidden, lack a root node, or throw are skipped.
            if (expandPath == null)
              expandPath = new TreePath(provNode.getPath());
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    // When nothing was inserted, including on a repeat call, the root path is expanded instead.
    if (expandPath == null)
      expandPath = new TreePath(root.getPath());
    this.sessionTree.expandPath(expandPath);
  }

  public TreePath[] getSelections()
  {
    return this.selections;
  }

  public JTree getTree()
  {
    return this.sessionTree;
  }

  public DefaultTreeModel getTreeModel()
  {
    return (DefaultTreeModel)this.sessionTree.getModel();
  }

  /**
   * Returns the expanded paths below the root; the enumeration comes from getExpandedDescendants,
   * which gives null when the root path is not expanded.
   */
  public Enumeration<TreePath> getExpandedPaths()
  {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)this.sessionTree.getModel().getRoot();
    return this.sessionTree.getExpandedDescendants(new TreePath(root.getPath()));
  }
  
  /**
   * Draws a node with the renderer of the nearest ancestor provider, or with the default renderer
   * when no provider supplies one.
   */
  private class MyTreeCellRenderer extends DefaultTreeCellRenderer
  {
    public MyTreeCellRenderer()
    {
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      TreeCellRenderer r = null;
      if (value instanceof TreeNode)
      {
        EditorObjectProvider prov = null;
        TreeNode p = (TreeNode)value;
        // The lookup starts at the node itself and moves up one parent at a time; for a grandchild
        // of a provider node it tries the grandchild, then the child, and then finds the provider
        // node. It stops at the root with no provider when none matches.
        do
        {
          prov = nodeProviders.get(p);
        }
        while ((prov == null) && ((p = p.getParent()) != null));
        if (prov != null && prov.getTreeCellRenderer() != null)
          r = prov.getTreeCellRenderer();
      }
      if (r != null)
        return r.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      else
        return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
  }
}
