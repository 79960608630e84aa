/*
 * Shows the preferences of one edit session as a split pane, with a tree on the left and, on the
 * right, the configuration panel of the selected node. buildTree fills the tree with a node for
 * the session and one node per configurable layer. Each layer goes under the data-layer group if
 * its entry is tagged "dataLayer", else under the control-layer group. It then preselects the
 * requested layer's node, or else the session node. Each later selection goes through
 * processTreeSelection to updatePanel, which swaps in the panel that the selected session or layer
 * returns.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.layer.ConfigurableLayer;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class EditSessionPreferencesPanel
  extends JPanel
{
  protected MainAppPanel mainApp = null;
  protected EditSession editSession = null;
  protected JTree preferencesTree = new JTree();
  protected JPanel attrPanel = new JPanel();
  /**
   * Layer whose node starts selected; when it is null or matches no configurable layer, the
   * session node is selected instead.
   */
  protected Layer initialSelection = null;

  public EditSessionPreferencesPanel( MainAppPanel mainApp,
                                      EditSession editSession,
                                      Layer initialSelection)
  {
    this.mainApp = mainApp;
    this.editSession = editSession;
    this.initialSelection = initialSelection;

    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  private void jbInit() throws Exception
  {
    this.setLayout(new GridBagLayout());
    this.setPreferredSize( new Dimension(610, 400) );

    preferencesTree.setEditable( false );
    preferencesTree.setToggleClickCount( 1 ); // expand/collapse nodes on a single click
    preferencesTree.setCellRenderer( new MyTreeCellRenderer() );
	// Only one node can be selected, so getLastSelectedPathComponent in processTreeSelection names
	// the one node whose panel is to be shown.
	preferencesTree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );

    attrPanel.setLayout( new GridBagLayout() );

    // load the tree
    buildTree();

	JScrollPane treeScrollPane = new JScrollPane( preferencesTree );
  // The tree side is at least 185 pixels wide, so the split divider cannot squeeze it narrower;
  // the height of 1 leaves the height to the split pane.
  treeScrollPane.setPreferredSize( new Dimension( 185, 1 ) );
  treeScrollPane.setMinimumSize( new Dimension( 185, 1 ) );

	// The listener is added after buildTree has already set the first selection, so that selection
	// never reaches processTreeSelection; buildTree calls updatePanel itself for it.
	preferencesTree.addTreeSelectionListener( new TreeSelectionListener()
		{
			public void valueChanged( TreeSelectionEvent e)
			{
				processTreeSelection( e );
			}
		} );

    // use scroller to handle overflow
    JScrollPane attrScollPane = new JScrollPane( attrPanel );
    attrScollPane.setBorder( UIManager.getBorder("TitledBorder.border") );

		JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, attrScollPane);
		splitPane.setDividerSize( 2 );
    this.add(splitPane,
             new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
	}


	/**
	 * Labels nodes by their user object: a configurable layer by its name, the session by a
	 * localized message built around the session name, and the root and group nodes by their
	 * message text.
	 */
	private class MyTreeCellRenderer
	  extends DefaultTreeCellRenderer
	{
		public MyTreeCellRenderer()
		{
		}

		public Component getTreeCellRendererComponent( JTree tree,
				Object value,
				boolean selected,
				boolean expanded,
				boolean leaf,
				int row,
				boolean hasFocus)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object userObject = node.getUserObject();

			if ( userObject instanceof ConfigurableLayer )
			{
				ConfigurableLayer layer = (ConfigurableLayer)userObject;
				value = layer.getName();
			}
			else
			if ( userObject instanceof EditSession )
			{
				EditSession session = (EditSession)userObject;
				value = MessagesBundle.getFormattedMessage( "Treenode_session_props", session.getName() );
			}
			else
			{
				value = value.toString();
			}

			return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
	}


	/**
	 * Replaces the tree model with a fresh root and three children, then walks the session's layer
	 * entries in iteration order, so layers appear in each group in that order.
	 */
	private void buildTree()
	{
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode( MessagesBundle.getMessage("Preference_itens" ) );
		DefaultTreeModel treeModel = new DefaultTreeModel( rootNode );
		preferencesTree.setModel( treeModel );

		DefaultMutableTreeNode sessionPrefsNode = new DefaultMutableTreeNode( editSession );
		rootNode.add( sessionPrefsNode );


		DefaultMutableTreeNode controlLayersNode = new DefaultMutableTreeNode( MessagesBundle.getMessage( "Treenode_control_layer_props" ) );
		rootNode.add( controlLayersNode );

		DefaultMutableTreeNode dataLayersNode = new DefaultMutableTreeNode( MessagesBundle.getMessage( "Treenode_data_layer_props" ) );
		rootNode.add( dataLayersNode );


		DefaultMutableTreeNode selectNode = sessionPrefsNode;

    Iterator<LayerManager.Entry> itr = editSession.getLayers().entryIterator();
    while ( itr.hasNext() )
    {
      LayerManager.Entry e = itr.next();
      Layer layer = e.getLayer();
			// Layers other than ConfigurableLayer get no node, since updatePanel can only ask a
			// ConfigurableLayer or the session for a panel.
			if ( layer instanceof ConfigurableLayer )
			{
        DefaultMutableTreeNode layerNode = new DefaultMutableTreeNode( layer );

        DefaultMutableTreeNode addTo = null;
        if ( e.getTags().contains("dataLayer") )
        {
          addTo = dataLayersNode;
        }
        else
        {
          addTo = controlLayersNode;
        }
        addTo.add( layerNode );

				// Matching uses equals; if several layers match, the last one in iteration order
				// ends up selected.
				if ( layer.equals( initialSelection ) )
				{
					selectNode = layerNode;
				}
      }
    }


		// Row 0 is the root while it is still visible; expanding it makes its three children
		// showable, and the two layer groups are opened before the root is hidden.
		preferencesTree.expandRow( 0 );
		preferencesTree.expandPath( new TreePath( controlLayersNode.getPath() ) );
		preferencesTree.expandPath( new TreePath( dataLayersNode.getPath() ) );
		preferencesTree.setRootVisible( false );
		preferencesTree.setSelectionPath( new TreePath( selectNode.getPath() ) );
		updatePanel( selectNode.getUserObject() );
	}


	private void processTreeSelection( TreeSelectionEvent e )
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)preferencesTree.getLastSelectedPathComponent();
		// A cleared selection gives null, and the right side then keeps showing the last
		// configuration.
		if ( node == null ) return;
		Object userObject = node.getUserObject();
		updatePanel( userObject );
	}


	private void updatePanel( Object userObject )
	{
		attrPanel.removeAll();
		JPanel configPanel = null;
		if ( userObject instanceof ConfigurableLayer )
		{
			configPanel = ((ConfigurableLayer)userObject).getConfigurationPanel( mainApp.getFrameForDialog() );
		}
		else
		if ( userObject instanceof EditSession )
		{
			configPanel = ((EditSession)userObject).getConfigurationPanel( mainApp.getFrameForDialog() );
		}

		// For a group node neither branch matches, so configPanel stays null and the scroll pane
		// is added with nothing in it.
		JScrollPane sp = new JScrollPane(configPanel);
		sp.setBorder(null);
		attrPanel.add( sp, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );
		revalidate();
	}
}
