/*
 * Shows the structure of one geometry feature in a tree beside read-only fields, and lets the user
 * zoom to or highlight the whole geometry, one of its elements, or one void ring. The constructor
 * builds a GeometryElementsTree from the feature's spatial attribute, and jbInit lays out the
 * widgets and wires the listeners. Selecting a tree node parses the node names into currentElement
 * and currentVoid, refills the text fields through updateElementInformation, and asks the
 * GeometrySetLayer to highlight the matching geometry. The zoom buttons later read those two
 * fields and pass a geometry to zoomToGeometry, which recentres the MapCanvas map region.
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.geometry.JGeometry;

/**
 * This class is the graphical user interface for the Geometry Elements dialog.
 * This dialog allows the user to examine the various elements that make up a 
 * geometry. 
 */
public class GeometryElementsPanel extends JPanel 
{
    /**
     * Feature whose spatial attribute feeds the tree; the Zoom to Feature button also zooms to it
     * directly.
     */
    private GeometryFeature feature = null;
    /**
     * Used only to look up the key column whose value is shown as the feature name.
     */
    private IndexedGeometrySet geomset = null;
    /**
     * Target of every zoom, and a precondition for highlighting: when null, both highlight methods
     * return without calling the layer.
     */
    private MapCanvas drawPanel = null;

    private JLabel featLabel = new JLabel();
    private JTextField featText = new JTextField();

    /**
     * Built in the constructor before jbInit runs, because jbInit attaches the selection listener
     * to it.
     */
    private GeometryElementsTree tree = null;
    private JScrollPane treeScrollPane = new JScrollPane();
    
    private JLabel elemtypeLabel = new JLabel();
    private JTextField elemtypeTxt = new JTextField();

    private JLabel elempointLabel = new JLabel();
    private JTextField elempointTxt = new JTextField();

    private JLabel eleminfoLabel = new JLabel();
    private TextAreaPanel eleminfoText = new TextAreaPanel();

    private JLabel oordsLabel = new JLabel();
    private TextAreaPanel oordsText = new TextAreaPanel();

    private JButton zoomfeatButton = new JButton();
    private JButton zoomelemButton = new JButton();
    private JButton zoomvoidButton = new JButton();
    private JButton removeButton = new JButton();
    private JButton undoButton = new JButton();
    private JLabel  fillerLabel = new JLabel();;

    /**
     * Selection code: -1 means nothing selected, 0 means the whole geometry, and n of 1 or more
     * means the nth element, 1-based to match the tree's "Element_n" names, so it is always used
     * as elems[n - 1].
     */
    private int currentElement = -1;
    /**
     * Ring index inside the selected element: -1 for none, otherwise k of 1 or more from a
     * "Void_k" node, where ring 0 is the exterior ring, so k indexes elem info triplet k directly.
     */
    private int currentVoid = -1;

    // number of oordinates to show in the Oordinates text area
    private int maxOordsToShow = 500; 
    /**
     * Layer that receives highlight requests; may be null, in which case selection still updates
     * the fields but highlights nothing.
     */
    private GeometrySetLayer gsLayer = null;

    /**
     * Create a new GeometryElementsPanel for the given feature.
     * @param gset The GeometrySet that contains the feature.
     * @param feat The GeometryFeature to show elements for.
     * @param dp The drawing panel used to zoom to geometries.  
     */
    public GeometryElementsPanel(IndexedGeometrySet gset, 
                                 GeometryFeature feat, 
                                 MapCanvas dp, GeometrySetLayer layer) 
    {
        // Fields are stored before the tree and widgets are built, because jbInit and the tree
        // listener read them.
        this.feature = feat;
        this.geomset = gset;
        this.drawPanel = dp;
        JGeometry geom = null;

        // Without a feature the tree gets a null geometry, shows only its root, and the selection
        // listener does nothing.
        if (feat != null )
            geom = feat.getSpatialAttribute();

        this.tree = new GeometryElementsTree(geom);
        // Adding the tree to the viewport makes it the scroll pane's view.
        treeScrollPane.getViewport().add(tree);
        this.gsLayer = layer;

        // A failure while building the widgets is only printed, so the panel may come up partly
        // laid out instead of the constructor throwing.
        try 
        { 
            jbInit(); 
        }
        catch(Exception e) 
        { 
        	e.printStackTrace(); 
        }
    }

   /*****************************************************************/

    /**
     * Initialise the graphical components.
     * @throws Exception
     */  
    private void jbInit() throws Exception 
    {
        this.setLayout(new GridBagLayout());
        // Fixed preferred size, which a dialog that packs this panel will use.
        this.setPreferredSize(new Dimension(390, 580));

        featLabel.setText(MessagesBundle.getMessage("Label_feature"));
        featText.setEditable(false);

        elemtypeLabel.setText(MessagesBundle.getMessage("Label_element_type"));
        elemtypeTxt.setEditable(false);

        elempointLabel.setText(MessagesBundle.getMessage("Label_element_point"));
        elempointTxt.setEditable(false);

        eleminfoLabel.setText(MessagesBundle.getMessage("Element_info_array"));
        oordsLabel.setText(MessagesBundle.getMessage("Element_oordinates"));

        zoomfeatButton.setText(MessagesBundle.getMessage("Zoom_to_feature"));
        zoomfeatButton.addActionListener(new ActionListener() 
        {
                public void actionPerformed(ActionEvent e) 
                {
                zoomfeatButton_actionPerformed(e);
                }});

        zoomelemButton.setText(MessagesBundle.getMessage("Zoom_to_element"));
        zoomelemButton.addActionListener(new ActionListener() 
        {
                public void actionPerformed(ActionEvent e) 
                {
                zoomelemButton_actionPerformed(e);
                }});

        zoomvoidButton.setText(MessagesBundle.getMessage("Zoom_to_void"));
        zoomvoidButton.addActionListener(new ActionListener() 
        {
                public void actionPerformed(ActionEvent e) 
                {
                zoomvoidButton_actionPerformed(e);
                }});
			
			removeButton.setText(MessagesBundle.getMessage("Remove"));
			removeButton.addActionListener(new ActionListener() 
				{ 
			public void actionPerformed(ActionEvent e) 
			{
                removeButton_actionPerformed(e);
			}			
		});
        
			undoButton.setText(MessagesBundle.getMessage("Undo"));
        undoButton.addActionListener(new ActionListener() 
			{ 
			    public void actionPerformed(ActionEvent e) 
			    {
				undoButton_actionPerformed(e);
			    }			
        });

    // Rows 0 and 1 hold the feature name and the tree; the negative left inset on featText pulls
    // the field back over the wide label column.
    this.add(featLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
    this.add(featText, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, -90, 0, 0), 0, 0));

    // The tree spans columns 0 and 1, and its internal padding of 100 by 120 gives the scroll pane
    // a minimum visible size.
    this.add(treeScrollPane, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 0), 100, 120));
    // All five buttons share grid cell (2,1) and are stacked only by their top insets of 10, 35,
    // 60, 85 and 110, so each sits 25 pixels below the one before; changing a button's height
    // means changing these offsets.
    this.add(zoomfeatButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    this.add(zoomelemButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(35, 10, 0, 10), 0, 0));
    this.add(zoomvoidButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(60, 10, 0, 10), 0, 0));
    this.add(removeButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(85, 10, 0, 10), 0, 0));
    this.add(undoButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(110, 10, 0, 10), 0, 0));

    // The type and label point rows use a negative left inset of -58 so their fields start close
    // to the label text.
    this.add(elemtypeLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    this.add(elemtypeTxt, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, -58, 0, 0), 0, 0));

    this.add(elempointLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    this.add(elempointTxt, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, -58, 0, 10), 0, 0));

    this.add(eleminfoLabel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    // The element info and ordinates areas span all three columns with their labels on the row
    // above; the -5 top inset tucks each area under its label.
    this.add(eleminfoText, new GridBagConstraints(0, 6, 3, 1, 1.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(-5, 0, 0, 0), 100, 40));

    this.add(oordsLabel, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
    this.add(oordsText, new GridBagConstraints(0, 8, 3, 1, 1.0, 0.0
                                               ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(-5, 0, 0, 0), 100, 100));

    // Only this label has a vertical weight, so it takes all the extra height and keeps the other
    // rows packed against the top.
    this.add(fillerLabel, new GridBagConstraints(0,9,1,1,1.0,1.0
                                                 , GridBagConstraints.NORTHWEST,GridBagConstraints.NONE
                                                 ,new Insets(0, 5, 0, 0), 0, 0));

    // Add listener to tree
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Must be attached before the initial setSelectionInterval at the end of jbInit, otherwise
    // that first selection would not fill the fields or highlight anything.
    tree.addTreeSelectionListener(new TreeSelectionListener() 
    {
            public void valueChanged(TreeSelectionEvent e) 
            {
                // Both indexes are reset on every selection change, so deselecting leaves them at
                // -1 and the zoom handlers then return without acting.
                currentElement = -1;
                currentVoid = -1;

                if (drawPanel != null)
                {
                }

                // With single selection mode this is the one selected node, or null when the
                // selection is cleared.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
                if (node != null && tree.getGeometry() != null) 
                {
                    Object nodeInfo = node.getUserObject();
                    String nodeName = nodeInfo.toString();

                    JGeometry[] elements = JGeometryUtil.getElements(tree.getGeometry());
                    // The node depth decides the case: 0 is the root standing for the whole
                    // geometry, 1 is an "Element_n" node, and 2 is a "Void_k" node under an
                    // element.
                    int level = node.getLevel();

                    if (level == 0)
                    {
                        // root element selected - geometry
                        zoomelemButton.setEnabled(false);
                        zoomvoidButton.setEnabled(false);
                        removeButton.setEnabled(false);
                        // Element 0 tells updateElementInformation to describe the whole geometry
                        // and switches the labels to their geometry wording.
                        updateElementInformation(0);
                        currentElement = 0;
                        highlightCurrentElement();
                    } 
                    else if (level == 1) 
                    {
                        // one of the elements selected
                        if (elements.length < 2) removeButton.setEnabled(false);

                        zoomelemButton.setEnabled(true);
                        zoomvoidButton.setEnabled(false);
                        int idx = nodeName.indexOf("_");
                        // The number after the underscore becomes the 1-based element index; for
                        // "Element_3", idx is 7 and the substring "3" gives currentElement 3.
                        currentElement = (Integer.valueOf(nodeName.substring(idx+1,nodeName.length()))).intValue();
                        updateElementInformation(currentElement);
                        highlightCurrentElement();
                    } 
                    else if (level == 2) 
                    {
                        // void within an element selected
                        zoomelemButton.setEnabled(true);
                        zoomvoidButton.setEnabled(true);
                        int idxV = nodeName.indexOf("_");
                        // For a void node such as "Void_1", currentVoid becomes 1; the element
                        // index then comes from the parent's name, so "Element_2" gives
                        // currentElement 2.
                        currentVoid = (Integer.valueOf(nodeName.substring(idxV+1, nodeName.length()))).intValue();

                        TreeNode parent = node.getParent();
                        nodeName = parent.toString();
                        int idx = nodeName.indexOf("_");
                        currentElement = (Integer.valueOf(nodeName.substring(idx+1,nodeName.length()))).intValue();
                        updateElementInformation(currentElement);
                        // Unlike the element case, this highlights only the void ring, rebuilt as
                        // a line, not the whole element.
                        highlightCurrentVoidElement();
                    }
                }  
            }
        });

    // Set the feature name
    if (geomset != null && feature != null) 
    {
        // The feature name shown is the value of the geometry set's key column attribute,
        // converted with toString.
        String keyColumn = geomset.getGeometrySet().getKeyColumn();
        featText.setText(feature.getAttribute(keyColumn).getValue().toString());
    }

    eleminfoText.setTextLineWrap(true);
    oordsText.setTextLineWrap(true);

    // Start state: only Zoom to Feature is usable until a tree selection enables the element and
    // void buttons.
    zoomfeatButton.setEnabled(true);
    zoomelemButton.setEnabled(false);
    zoomvoidButton.setEnabled(false);
    removeButton.setEnabled(false);
    undoButton.setEnabled(false);

    // When the geometry has elements, row 0, the root, is selected, which fires the listener above
    // and fills the fields for the whole geometry on opening.
    if (tree.getGeometry() != null)
    {
        JGeometry[] elements = tree.getGeometry().getElements();
        if (elements != null && elements.length > 0)
            tree.setSelectionInterval(0,0);
    }

    }

   /*****************************************************************/

    /**
     * Handle the "Zoom to Feature" button, zooming into the geometry.
     * @param e Action event.
     */  
    private void zoomfeatButton_actionPerformed(ActionEvent e) 
    {
        // Zooms to the feature's own spatial attribute, not to the tree's copy of it.
        if (feature == null || drawPanel == null)
            return;

        zoomToGeometry(feature.getSpatialAttribute());
    }

   /*****************************************************************/

    /**
     * Handle the "Zoom to Element" button, zooming into the currently selected
     * element.
     * @param e Action event.
     */  
    private void zoomelemButton_actionPerformed(ActionEvent e) 
    {
        // Returns when nothing is selected; otherwise currentElement is the 1-based element index
        // and is shifted to a 0-based array index.
        if (currentElement == -1)
            return;

        JGeometry geom = tree.getGeometry();
        if (geom == null) return;

        JGeometry[] elems = JGeometryUtil.getElements(geom);
        zoomToGeometry(elems[currentElement - 1]);
    }
        
   /*****************************************************************/

    /**
     * Handle the "Zoom to Void" button, zooming into the currently selected
     * void.
     * @param e Action event.
     */  
    private void zoomvoidButton_actionPerformed(ActionEvent e) 
    {
        // Both indexes must be set, which happens only after a void node has been selected.
        if (currentElement == -1 || currentVoid == -1)
            return;

        JGeometry geom = tree.getGeometry();
        if (geom == null) return;

        JGeometry[] elems = JGeometryUtil.getElements(geom);
        // The void is zoomed to as its boundary line built from the selected element's ordinates.
        JGeometry voidGeom = getVoidBoundaryAsGeometry(elems[currentElement - 1]);
        zoomToGeometry(voidGeom);
        voidGeom = null;
    }

    /**
     * Build a line geometry from the ring of the current void in the given
     * polygon element.
     * @param geom The polygon element containing the void.
     * @return The void boundary, or null if no geometry is given.
     */
    private JGeometry getVoidBoundaryAsGeometry(JGeometry geom)
    {
        // Relies on currentVoid already pointing at an existing interior ring of this element.
        if (geom == null) return null;
        double[] oords = geom.getOrdinatesArray();
        int[] eInfo = geom.getElemInfo();
        // Elem info holds one triplet of offset, element type and interpretation per ring, so the
        // ring count is its length divided by three.
        int nrings = eInfo.length/3;

        // The first value of triplet currentVoid is the 1-based position in the ordinate array
        // where that ring starts.
        int oordStart = eInfo[3*currentVoid];

        // For the last ring the end is one past the array length, so the copy runs to the last
        // ordinate. Example: elem info {1,1003,1, 11,2003,1} with 18 ordinates and currentVoid 1
        // gives start 11 and end 19, so 8 values, oords[10] to oords[17], are copied.
        int oordEnd = oords.length+1;
        // Any other ring ends where the next ring's triplet says the next ring starts.
        if (currentVoid < nrings-1)
            oordEnd = eInfo[3*(currentVoid+1)];
        double[] voidOords = new double[oordEnd - oordStart];

        int count = 0;
        // The loop shifts the 1-based offsets down by one to index the 0-based Java array.
        for (int i=oordStart-1; i < oordEnd-1; i++) 
        {
            voidOords[count++] = oords[i];
        }
        // Elem info {1,2,1} marks one line string of straight segments starting at the first
        // ordinate, and the element's SRID is kept so the line lines up with its polygon.
        return new JGeometry(JGeometry.GTYPE_CURVE, 
                             geom.getSRID(), 
                             new int[]{1,2,1}, 
                             voidOords);
    }
        
   /*****************************************************************/

    /**
     * Handle the "Remove" button. Not implemented yet.
     * @param e Action event.
     */  
    private void removeButton_actionPerformed(ActionEvent e) 
    {
        System.out.println("To be implemented.");
    }
        
   /*****************************************************************/

    /**
     * Handle the "Undo" button. Not implemented yet.
     * @param e Action event.
     */  
    private void undoButton_actionPerformed(ActionEvent e) 
    {
        System.out.println("To be implemented.");
    }
        
   /*****************************************************************/
    /**
     * Zoom to the given geometry in order to display it in the draw pane at
     * optimal size.
     * @param geom The geometry to zoom to.
     */
        private void zoomToGeometry(JGeometry geom) 
        {
            // Returns when there is nothing to zoom to or no map region to move.
            if (geom == null || drawPanel == null || drawPanel.getMapRegion() == null)
                return;

            int dim = geom.getDimensions();
            // The MBR holds all minimum values followed by all maximum values, so with dim
            // dimensions the maximum x is at index dim and the maximum y at dim + 1; in 2D it is
            // {xmin, ymin, xmax, ymax}.
            double[] geommbr = geom.getMBR();

            double xmin = geommbr[0], xmax = geommbr[dim], 
            ymin = geommbr[1], ymax = geommbr[dim+1];

            double dx = xmax - xmin, dy = ymax - ymin;
            Rectangle2D mbr = drawPanel.getMapRegion().getDataWindow();

            // Take mbr with most margin
            double size = dy + .25*dy;
            if (dx > dy) 
            {
                size = dx + .25*dx; 
            }

            // check for geometries whose mbr has zero height
            if (dx == 0 && dy == 0) 
            {  
                // point geometry
                size = .1 * mbr.getHeight();
            }

            // The window is centred on the MBR midpoint and sized by the value computed above.
            drawPanel.getMapRegion().setDataWindowByHeight(xmin + dx/2, ymin + dy/2, size);
        }

   /*****************************************************************/

    /**
     * Update the element information for the given element. This method updates
     * the element type, label point, element info and oordinates text fields.
     * @param element The element to show information about.
     */
    private void updateElementInformation(int element) 
    {
        // All four fields are cleared first, so an early return leaves them blank instead of
        // showing the previous selection.
        elemtypeTxt.setText("");
        elempointTxt.setText("");
        eleminfoText.setTextContents("");
        oordsText.setTextContents("");

        if (element < 0) return;

        JGeometry geom = tree.getGeometry();
        JGeometry[] elems = JGeometryUtil.getElements(geom);
        // Element 0 still needs this array to be non-null, although it then reads only the whole
        // geometry.
        if (elems == null) return;

        double[] xyz = null;

        // Set type text and labels
        if (element == 0)
        {
            // The type is shown as the number returned by getType.
            elemtypeTxt.setText("" + geom.getType());
            xyz = geom.getLabelPointXYZ();
            elemtypeLabel.setText(MessagesBundle.getMessage("Label_geometry_type"));            
            elempointLabel.setText(MessagesBundle.getMessage("Label_geometry_point"));            
            eleminfoLabel.setText(MessagesBundle.getMessage("Geometry_info_array"));            
            oordsLabel.setText(MessagesBundle.getMessage("Geometry_oordinates"));            
        }
        else
        {
            elemtypeTxt.setText("" + elems[element-1].getType());
            xyz = elems[element-1].getLabelPointXYZ();
            elemtypeLabel.setText(MessagesBundle.getMessage("Label_element_type"));            
            elempointLabel.setText(MessagesBundle.getMessage("Label_element_point"));            
            eleminfoLabel.setText(MessagesBundle.getMessage("Element_info_array"));            
            oordsLabel.setText(MessagesBundle.getMessage("Element_oordinates"));            
        }

        // Set label point text
        String xyzStr = "";
        // Coordinates are appended in order until the first NaN, so a 2D label point shows "x,y";
        // if x itself is NaN the field stays empty.
        if (!Double.isNaN(xyz[0])) 
        {
            xyzStr = "" + xyz[0];
            if (!Double.isNaN(xyz[1])) 
            {
                xyzStr += "," + xyz[1];
                if (!Double.isNaN(xyz[2])) 
                {
                    xyzStr += "," + xyz[2];
                }
            }
            elempointTxt.setText(xyzStr);
            // Selecting the empty range at 0 puts the caret at the start, so a long value shows
            // from its first coordinate.
            elempointTxt.select(0,0);  // move the caret to the start of the point field
        }

        // Set element info text
        int[] elemInfo = null;
        if (element == 0)
        {
            elemInfo = geom.getElemInfo();
        }
        else
        {
            elemInfo = elems[element-1].getElemInfo();
        }

        // Elem info values are joined with commas, in the same triplet order used by
        // getVoidBoundaryAsGeometry.
        if (elemInfo != null && elemInfo.length > 0) 
        {
            String einfo = "" + elemInfo[0];
            for (int i = 1; i < elemInfo.length; i++) 
            {
                einfo += "," + elemInfo[i];
            }
            eleminfoText.setTextContents(einfo);
        }

        // Set oordinates text
        double[] oords = null;
        if (element == 0)
        {
            oords = geom.getOrdinatesArray();
        }
        else
        {
            oords = elems[element-1].getOrdinatesArray();
        }

        if (oords != null && oords.length > 0) 
        {
            // The capacity of 5000 is only an initial size; the buffer grows as needed.
            StringBuffer buffer = new StringBuffer(5000);
            buffer.append(""+oords[0]);
            for (int i = 1; i < oords.length; i++) 
            {
                // Output stops after maxOordsToShow values: when i reaches 500, indexes 0 to 499
                // are already written, so 1200 ordinates show 500 values followed by "(showing 500
                // of 1200 oordinates)".
                if (i == maxOordsToShow) 
                {
                    buffer.append("\n... (showing "+maxOordsToShow+" of "+oords.length+" oordinates)");
                    break;
                }
                buffer.append("," + oords[i]);
            }
            oordsText.setTextContents(buffer.toString());
        }
    }

   /*****************************************************************/

    /**
     * Call the GeometrySetLayer to highlight the current element.
     */
    private void highlightCurrentElement()
    {
        // Does nothing without a selection or without a map canvas, even when a layer is present.
        if (currentElement == -1 || drawPanel == null) return;

        JGeometry geom = tree.getGeometry();
        if (geom == null) return;

        // The layer takes an array, so the single geometry to highlight is wrapped in one: the
        // whole geometry for index 0, otherwise the 1-based element.
        JGeometry[] geomTohigh = new JGeometry[1];
        if (currentElement == 0)
        {
            geomTohigh[0] = geom;
        }
        else
        {
            JGeometry[] elems = JGeometryUtil.getElements(geom);
            JGeometry elemGeom = elems[currentElement-1];
            geomTohigh[0] = elemGeom;
        }
        if (gsLayer != null) gsLayer.setHighliteGeometries(geomTohigh);
    }

   /*****************************************************************/

    /**
     * Call the GeometrySetLayer to highlight the current void element.
     */
    private void highlightCurrentVoidElement()
    {
        // Uses the same ring extraction as the void zoom, so the highlight and the zoom cover the
        // same line.
        if (currentElement == -1 || currentVoid == -1 || drawPanel == null) return;

        JGeometry geom = tree.getGeometry();
        if (geom == null) return;

        JGeometry[] elems = JGeometryUtil.getElements(geom);
        JGeometry voidGeom = getVoidBoundaryAsGeometry(elems[currentElement - 1]);
        if (gsLayer != null) gsLayer.setHighliteGeometries(new JGeometry[]{voidGeom});
    }

   /*****************************************************************/

}
