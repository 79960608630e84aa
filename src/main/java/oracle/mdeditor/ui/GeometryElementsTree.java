package oracle.mdeditor.ui;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.geometry.JGeometry;

/**
 * This class extends JTree and is used to show the elements that make up a
 * geometry. 
 */
public class GeometryElementsTree extends JTree 
{
	private JGeometry geometry = null;
	private DefaultMutableTreeNode rootNode = null;
	private DefaultTreeModel treeModel   = null;

	/**
	 * Create a new GeometryElementsTree from the given geometry.
	 * @param geom The JGeometry to model.
	 */
	public GeometryElementsTree(JGeometry geom) 
	{
		this.geometry = geom;
		// The panel treats depth 0 as the whole geometry, whatever text this root shows.
		rootNode = new DefaultMutableTreeNode(MessagesBundle.getMessage("Geometry"));
		treeModel = new DefaultTreeModel(rootNode);

		this.setModel(treeModel);
		refresh();
	}

	/*****************************************************************/

	/**
	 * Refresh the tree by rebuilding the nodes from the current geometry. 
	 */
	public void refresh() 
	{
		// remove all children
		clear();

		// With no geometry, only the root remains.
		if (this.geometry == null) return;

		// Add tree nodes for each geometry element
		JGeometry[] elements = geometry.getElements();
		if (elements == null || elements.length == 0) 
		{
			return;
		}

		for (int i = 0; i < elements.length; i++) 
		{
			JGeometry elem = elements[i];

			// Element nodes are numbered from 1. The panel parses the number after "_", so this
			// "Name_n" format must stay in step with it.
			DefaultMutableTreeNode child = insertAtParentNode(rootNode, "Element_"+(i+1));
			if (elem.getType() == JGeometry.GTYPE_POLYGON)
			{
				// One elem info triplet per ring. The first ring is the outer boundary, so rings
				// 1..nrings-1 become "Void_k" nodes. Only polygon elements get them.
				int nrings = elem.getElemInfo().length / 3;
				if (nrings > 1)
				{
					for (int k = 1; k < nrings; k++)
					{
						insertAtParentNode(child, "Void_" + k);
					}
				}
			}
		}
		// This expands the root so the element nodes are visible straight away.
		expandRow(0);
	}

	/*****************************************************************/

	/**
	 * Clear all children from the tree.
	 */
	public void clear() 
	{
		DefaultMutableTreeNode child = null;

		// Remove all children from rootnode
		while (rootNode.getChildCount() > 0) 
		{
			// Removal goes through the model so that tree listeners are notified. The root itself
			// is kept.
			child = (DefaultMutableTreeNode)treeModel.getChild(rootNode,0);
			treeModel.removeNodeFromParent(child);
		} 
	}

	/*****************************************************************/

	/**
	 * Insert a new child to the given parent node.
	 * @param parentNode The node to add the child to.
	 * @param name The child to add.
	 * @return Returned DefaultMutableTreeNode object.
	 */
	private DefaultMutableTreeNode insertAtParentNode(DefaultMutableTreeNode parentNode, 
			String name) 
	{
		if (parentNode == null || name == null) 
			return null;

		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(name);
		// Appending at the current child count keeps nodes in insertion order, so element and void
		// numbering match their positions.
		treeModel.insertNodeInto(newNode, parentNode, parentNode.getChildCount());
		return newNode;
	}

	/*****************************************************************/

	/**
	 * Get the JGeometry used to construct the tree.
	 * @return geometry The JGeometry object.
	 */
	public JGeometry getGeometry() 
	{
		return this.geometry;
	}

	/*****************************************************************/
    
	/**
	 * Set the geometry and refresh the tree.
	 * @param geom The JGeometry object to model in the tree.
	 */
	public void setGeometry(JGeometry geom) 
	{
		this.geometry = geom;
		refresh();
	}

	/*****************************************************************/
    
}
