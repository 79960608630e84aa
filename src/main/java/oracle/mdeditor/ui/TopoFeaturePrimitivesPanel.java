/*
 * Shows the node, edge and face ids and the child features of one topology feature in an expanded
 * tree, and zooms a map canvas to the primitive the user selects. The constructor resolves a
 * topology model, builds the tree from the feature's topology geometry, then lays it out with a
 * zoom button. The tree's selection listener enables that button, and a click looks the selected
 * id up in the model and recentres the canvas. PrimitiveEntry carries the id and type from the
 * tree to the zoom.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import oracle.maps.core.MapCanvas;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.index.topology.IndexedTopologySet;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.edit.model.topology.TopologySet;
import oracle.spatial.geometry.JGeometry;

/**
 * Lists the topology primitives (nodes, edges, faces) and the child features that make up a
 * topology feature. A selected primitive can be zoomed to on the map canvas.
 */
public class TopoFeaturePrimitivesPanel extends JPanel
{
    /** Primitive types as stored in the feature's topology geometry. */
    private static final int NODE = 1, EDGE = 2, FACE = 3;

    /**
     * Taken from the feature, or else from the set's data set when that is a TopologySet; while it
     * is null, zoom does nothing.
     */
    private TopologyModel topoModel = null;
    /**
     * May be null; then the zoom button is never enabled.
     */
    private MapCanvas canvas = null;

    private JTree tree = null;
    private JScrollPane treeScroll = null;
    private JButton zoomButton = new JButton();

    /** Tree entry for one primitive; shows its id. */
    private static class PrimitiveEntry
    {
        /**
         * The type is one of NODE, EDGE or FACE and picks which model lookup the zoom uses.
         */
        int id, type;
        PrimitiveEntry(int id, int type)
        {
            this.id = id;
            this.type = type;
        }
        public String toString()
        {
            // The tree renders a node by its user object's toString, so only the id shows, under
            // its group title.
            return String.valueOf(id);
        }
    }

    public TopoFeaturePrimitivesPanel(IndexedTopologySet set, TopologyFeature feature, MapCanvas canvas)
    {
        this.canvas = canvas;
        topoModel = feature.getTopologyModel();
        // The set is consulted only when the feature carries no model of its own.
        if (topoModel == null && set.getDataSet() instanceof TopologySet)
            topoModel = ((TopologySet)set.getDataSet()).getTopologyModel();
        // The tree must exist before jbInit, which configures it and relies on treeScroll already
        // wrapping it.
        tree = new JTree(buildTree(feature));
        treeScroll = new JScrollPane(tree);
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private DefaultMutableTreeNode buildTree(TopologyFeature feature)
    {
        TopologyGeometry tg = feature.getSpatialAttribute();
        // Without a topology geometry the root gets an empty id and no children.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(
            MessagesBundle.getFormattedMessage("Topology_feature_n", tg == null ? "" : String.valueOf(tg.getId())));
        if (tg == null)
            return root;
        addPrimitives(root, tg, NODE, MessagesBundle.getMessage("Nodes"));
        addPrimitives(root, tg, EDGE, MessagesBundle.getMessage("Edges"));
        addPrimitives(root, tg, FACE, MessagesBundle.getMessage("Faces"));
        // Child features are added as plain labels, so selecting one never enables zoom.
        TopoChildFeatureDescriptor[] children = tg.getChildFeatures();
        if (children != null && children.length > 0)
        {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(MessagesBundle.getMessage("Child_features"));
            for (TopoChildFeatureDescriptor c : children)
                node.add(new DefaultMutableTreeNode(
                    MessagesBundle.getFormattedMessage("Child_feature_n", c.getLayerId(), c.getFeatureId())));
            root.add(node);
        }
        return root;
    }

    private void addPrimitives(DefaultMutableTreeNode root, TopologyGeometry tg, int type, String title)
    {
        TopoPrimitiveDescriptor[] prims = tg.getTopoPrimitives(type);
        // A null array adds no group; an empty array adds a group title with no entries.
        if (prims == null)
            return;
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(title);
        for (TopoPrimitiveDescriptor p : prims)
            node.add(new DefaultMutableTreeNode(new PrimitiveEntry(p.getTopoId(), type)));
        root.add(node);
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        this.setSize(new Dimension(340, 280));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Expanding row i inserts its children after it, and getRowCount is re-read on each turn,
        // so the loop opens nested rows too.
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // The root, group titles and child feature rows hold strings, so only primitive
                // rows can enable the button.
                zoomButton.setEnabled(getSelectedPrimitive() != null && canvas != null);
            }
        });
        zoomButton.setText(MessagesBundle.getMessage("Zoom_to_primitive"));
        zoomButton.setEnabled(false);
        zoomButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                zoomButton_actionPerformed(e);
            }
        });
        this.add(treeScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                    new Insets(10, 10, 0, 10), 0, 0));
        this.add(zoomButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                    new Insets(5, 10, 5, 10), 0, 0));
    }

    private PrimitiveEntry getSelectedPrimitive()
    {
        // Returns the selected row's entry, or null when nothing or a non-primitive row is
        // selected.
        Object last = tree.getLastSelectedPathComponent();
        if (last instanceof DefaultMutableTreeNode &&
            ((DefaultMutableTreeNode)last).getUserObject() instanceof PrimitiveEntry)
            return (PrimitiveEntry)((DefaultMutableTreeNode)last).getUserObject();
        return null;
    }

    /**
     * Centres the map on the selected primitive with a quarter of its size as margin; a node, or
     * a primitive without extent, keeps the current window height.
     */
    private void zoomButton_actionPerformed(ActionEvent e)
    {
        PrimitiveEntry p = getSelectedPrimitive();
        if (p == null || topoModel == null || canvas == null || canvas.getMapRegion() == null)
            return;
        // Any type other than NODE or EDGE is looked up as a face.
        JGeometry geom = (p.type == NODE) ? topoModel.getNodeGeometry(p.id) :
                         (p.type == EDGE) ? topoModel.getEdgeGeometry(p.id) : topoModel.getFaceGeometry(p.id);
        if (geom == null)
            return;
        // The MBR holds dim minimum ordinates followed by dim maximums, so mbr[dim] and mbr[dim+1]
        // are max x and y; for {0, 0, 4, 2} in 2D, dx is 4, dy is 2, size is 5 and the centre is
        // (2, 1).
        double[] mbr = geom.getMBR();
        int dim = geom.getDimensions();
        double dx = mbr[dim] - mbr[0], dy = mbr[dim + 1] - mbr[1];
        double size = 1.25 * Math.max(dx, dy);
        Rectangle2D window = canvas.getMapRegion().getDataWindow();
        // A node has dx and dy of 0, so the current window height is reused; with no data window
        // the size stays 0.
        if (size == 0 && window != null)
            size = window.getHeight();
        canvas.getMapRegion().setDataWindowByHeight(mbr[0] + dx / 2, mbr[1] + dy / 2, size);
    }
}
