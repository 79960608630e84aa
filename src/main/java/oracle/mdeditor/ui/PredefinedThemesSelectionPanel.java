/*
 * Builds a Swing panel for choosing predefined map themes: a bold caption above a scroll pane
 * holding a JTree, whose root carries ten category nodes, one per theme type. A caller passes the
 * full theme list and the names to leave out to setupTree or buildTree. That method drops the
 * excluded names, files each remaining theme under the category matching its type and expands the
 * root, and getSelectedThemes then reads back the labels of the chosen nodes. A private renderer
 * picks each row's icon from its depth and, for theme rows, from the parent category's label, so
 * the category labels are the keys that link building and drawing.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class PredefinedThemesSelectionPanel extends JPanel
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPBUILDER);

  /**
   * Icons are loaded once at class initialisation and shared by every instance of the panel.
   */
  private static ImageIcon    annotationThemeIcon  = Icons.getIcon("font.png");
  private static ImageIcon    customgeomThemeIcon  = Icons.getIcon("ora_geomThemeItem.png");
  private static ImageIcon    geometryThemeIcon    = Icons.getIcon("geometry_theme.png");
  private static ImageIcon    georasterThemeIcon   = Icons.getIcon("georaster_theme.png");
  private static ImageIcon    imageThemeIcon       = Icons.getIcon("image_theme.png");
  private static ImageIcon    networkThemeIcon     = Icons.getIcon("network_theme.png");
  private static ImageIcon    topologyThemeIcon    = Icons.getIcon("topology_theme.png");
  /**
   * The WFS, WMS and WMTS icons load the same image file, so rows in those three categories look
   * alike.
   */
  private static ImageIcon    wfsThemeIcon         = Icons.getIcon("earth16.gif");
  private static ImageIcon    wmsThemeIcon         = Icons.getIcon("earth16.gif");
  private static ImageIcon    wmtsThemeIcon        = Icons.getIcon("earth16.gif");

  private static ImageIcon    closedfolderIcon     = Icons.getIcon("folder_closed.png");
  private static ImageIcon    openedfolderIcon     = Icons.getIcon("folder_opened.png");

  /**
   * buildTree uses these labels as the user objects of the category nodes, and the renderer
   * compares parent labels against them, so both must see the same values; they are public and not
   * final, so reassigning one after a tree is built leaves its theme rows without their icon.
   */
  public static String ANNOTATIONTHEME_ENTRY   = ""+"Annotation Themes";
  public static String CUSTOMGEOMETRYTHEME_ENTRY   = ""+"Custom Geometry Themes";
  public static String GEOMETRYTHEME_ENTRY     = ""+"Geometry Themes";
  public static String IMAGETHEME_ENTRY        = ""+"Image Themes";
  public static String GEORASTERTHEME_ENTRY    = ""+"GeoRaster Themes";
  public static String NETWORKTHEME_ENTRY      = ""+"Network Themes";
  public static String TOPOLOGYTHEME_ENTRY     = ""+"Topology Themes";
  public static String WFSTHEME_ENTRY          = ""+"Wfs Themes";
  public static String WMSTHEME_ENTRY          = ""+"Wms Themes";
  public static String WMTSTHEME_ENTRY         = ""+"Wmts Themes";

  private JLabel        jLabel1     = new JLabel();
    
  private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(MessagesBundle.getMessage("Available_themes"));

  /**
   * Categories are inserted under this node, which is the root itself, so categories sit at depth
   * 1 and themes at depth 2, the depths the renderer switches on.
   */
  private DefaultMutableTreeNode themeNode = rootNode;

  /**
   * Category nodes stay null until buildTree creates them; themes are then inserted under them by
   * type.
   */
  private DefaultMutableTreeNode annothemeNode = null;
  private DefaultMutableTreeNode customgeomthemeNode = null;
  private DefaultMutableTreeNode geomthemeNode = null;
  private DefaultMutableTreeNode imgthemeNode = null;
  private DefaultMutableTreeNode georthemeNode = null;
  private DefaultMutableTreeNode netthemeNode = null;
  private DefaultMutableTreeNode topothemeNode = null;
  private DefaultMutableTreeNode wfsthemeNode  = null;
  private DefaultMutableTreeNode wmsthemeNode  = null;
  private DefaultMutableTreeNode wmtsthemeNode  = null;

  /**
   * All inserts go through this model so the JTree is told of each new node and redraws it.
   */
  private DefaultTreeModel treeModel    = new DefaultTreeModel(rootNode);
  private JTree        tree         = new JTree(treeModel);;
  private JScrollPane  jScrollPane1 = new JScrollPane();
  private GridBagLayout gridBagLayout1 = new GridBagLayout();

  public PredefinedThemesSelectionPanel()
  {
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
    this.setLayout(gridBagLayout1);
    this.setSize(new Dimension(300, 324));
    this.jLabel1.setText(MessagesBundle.getMessage("Select_themes"));
    jScrollPane1.getViewport().add(tree);
    nodeIcon renderer = new nodeIcon();
    jLabel1.setForeground(SystemColor.textHighlight);
    jLabel1.setFont(new Font("Tahoma", Font.BOLD, 11));
    tree.setCellRenderer(renderer);
    // Row 1 gets weights of 1.0 and BOTH fill, so the scroll pane takes all extra space, while the
    // caption in row 0 keeps its preferred size with a 5-pixel left inset.
    this.add(jScrollPane1,   new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    this.add(jLabel1,   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
  }
  
  /**
   * Returns the user object of the last node on each selected path; a selected category or the
   * root gives its label just as a theme does, and the casts hold because every node this class
   * creates is a DefaultMutableTreeNode holding a String.
   */
  public String[] getSelectedThemes()
  {
    TreePath[] paths = tree.getSelectionModel().getSelectionPaths();
    String   [] s = new String[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      TreeNode node = (TreeNode)paths[i].getLastPathComponent();
      s[i] = (String)((DefaultMutableTreeNode)node).getUserObject();
    }
    return s;
  }

  /**
   * Passes straight to buildTree; incThemes names the themes to leave out of the tree.
   */
  public void setupTree(String[] incThemes, Vector<MVThemeMetadata> mvPredefinedThemes)
  {
    buildTree (incThemes, mvPredefinedThemes);
  }
  /**
   * Appends the ten category nodes to the root in a fixed order, then files the pruned themes
   * under them; inserting at getChildCount appends, so each category keeps its themes in their
   * order in mvPredefinedThemes.
   */
  public void buildTree(String[] inMap, Vector<MVThemeMetadata> mvPredefinedThemes)
  {
    annothemeNode  = new DefaultMutableTreeNode(ANNOTATIONTHEME_ENTRY);
    treeModel.insertNodeInto(annothemeNode,themeNode, themeNode.getChildCount());
    
    customgeomthemeNode  = new DefaultMutableTreeNode(CUSTOMGEOMETRYTHEME_ENTRY);
    treeModel.insertNodeInto(customgeomthemeNode,themeNode, themeNode.getChildCount());
    
    geomthemeNode  = new DefaultMutableTreeNode(GEOMETRYTHEME_ENTRY);
    treeModel.insertNodeInto(geomthemeNode,themeNode, themeNode.getChildCount());
    
    georthemeNode = new DefaultMutableTreeNode(GEORASTERTHEME_ENTRY);
    treeModel.insertNodeInto(georthemeNode,themeNode, themeNode.getChildCount());

    imgthemeNode = new DefaultMutableTreeNode(IMAGETHEME_ENTRY);
    treeModel.insertNodeInto(imgthemeNode,themeNode, themeNode.getChildCount());

    netthemeNode = new DefaultMutableTreeNode(NETWORKTHEME_ENTRY);
    treeModel.insertNodeInto(netthemeNode,themeNode, themeNode.getChildCount());

    topothemeNode = new DefaultMutableTreeNode(TOPOLOGYTHEME_ENTRY);
    treeModel.insertNodeInto(topothemeNode,themeNode, themeNode.getChildCount());

    wfsthemeNode = new DefaultMutableTreeNode(WFSTHEME_ENTRY);
    treeModel.insertNodeInto(wfsthemeNode,themeNode, themeNode.getChildCount());

    wmsthemeNode = new DefaultMutableTreeNode(WMSTHEME_ENTRY);
    treeModel.insertNodeInto(wmsthemeNode,themeNode, themeNode.getChildCount());

    wmtsthemeNode = new DefaultMutableTreeNode(WMTSTHEME_ENTRY);
    treeModel.insertNodeInto(wmtsthemeNode,themeNode, themeNode.getChildCount());
    
    // Themes already named in inMap are removed here, so they never appear as choices.
    Vector<MVThemeMetadata> themes = pruneThemes(mvPredefinedThemes, inMap);

    // add available themes
    for (int i = 0; i < themes.size(); i++)
    {
      MVThemeMetadata t = themes.get(i);
      // The type is compared case-insensitively with the MVThemeMetadata constants; a type
      // matching none of them, null included, falls through to the geometry category.
      String type = t.getType();
      // The node's user object is the theme name, which getSelectedThemes later returns.
      DefaultMutableTreeNode nd = new DefaultMutableTreeNode(t.getName());
      if (MVThemeMetadata.GEOMETRY_TYPE.equalsIgnoreCase(type))
        treeModel.insertNodeInto(nd, geomthemeNode, geomthemeNode.getChildCount());
      else if (MVThemeMetadata.GEORASTER_TYPE.equalsIgnoreCase(type)) 
        treeModel.insertNodeInto(nd, georthemeNode, georthemeNode.getChildCount());
      else if (MVThemeMetadata.NETWORK_TYPE.equalsIgnoreCase(type)) 
        treeModel.insertNodeInto(nd, netthemeNode, netthemeNode.getChildCount());
      else if (MVThemeMetadata.TOPOLOGY_TYPE.equalsIgnoreCase(type)) 
        treeModel.insertNodeInto(nd, topothemeNode, topothemeNode.getChildCount());
      else if (MVThemeMetadata.IMAGE_TYPE.equalsIgnoreCase(type)) 
        treeModel.insertNodeInto(nd, imgthemeNode, imgthemeNode.getChildCount());
      else if (MVThemeMetadata.WFS_TYPE.equalsIgnoreCase(type)) 
        treeModel.insertNodeInto(nd, wfsthemeNode, wfsthemeNode.getChildCount());
      else if (MVThemeMetadata.WMS_TYPE.equalsIgnoreCase(type)) 
        treeModel.insertNodeInto(nd, wmsthemeNode, wmsthemeNode.getChildCount());
      else if (MVThemeMetadata.ANNOTATION_TYPE.equalsIgnoreCase(type)) 
        treeModel.insertNodeInto(nd, annothemeNode, annothemeNode.getChildCount());
      else if (MVThemeMetadata.CUSTOMGEOM_TYPE.equalsIgnoreCase(type)) 
        treeModel.insertNodeInto(nd, customgeomthemeNode, customgeomthemeNode.getChildCount());
      else if (MVThemeMetadata.WMTS_TYPE.equalsIgnoreCase(type)) 
        treeModel.insertNodeInto(nd, wmtsthemeNode, wmtsthemeNode.getChildCount());
      else 
        treeModel.insertNodeInto(nd, geomthemeNode, geomthemeNode.getChildCount());
    }

    // Row 0 is the root, so this shows the ten categories while each category stays collapsed.
    tree.expandRow(0);
    updateUI();
      
  }

  /**
   * Keeps the themes whose upper-cased names are not keys built from inMap; for a null or empty
   * inMap the Vector passed in is returned itself, not a new one. For example, inMap {"roads"}
   * with themes named ROADS and Rivers yields a Vector holding only Rivers.
   */
  private Vector<MVThemeMetadata> pruneThemes(Vector<MVThemeMetadata> themes, String[] inMap)
  {
    if (inMap == null || inMap.length <= 0) return themes;
    // build lookup table
    Hashtable  ht = new Hashtable(inMap.length*3+1);
    // Keys are the upper-cased names and the value is unused, so a name listed twice just
    // overwrites its own entry.
    for (int i = 0; i < inMap.length; i++)
      ht.put(inMap[i].toUpperCase(), "");
    
    int initSz = themes.size()-inMap.length;
    Vector<MVThemeMetadata>  al = new Vector<MVThemeMetadata>();
    
    for (int i = 0; i < themes.size(); i++)
    {
      MVThemeMetadata t = themes.get(i);
      // themes are matched by name, case-insensitively; every theme whose name is already in the map is skipped
      if (ht.containsKey(t.getName().toUpperCase())) continue;;
      al.add(t);
    }

    return al;
  }

  /**
   * Keeps the default label drawing and replaces only the icon, chosen by node depth and parent
   * label.
   */
  private class nodeIcon extends DefaultTreeCellRenderer
  {
    public nodeIcon()
    {
    }

    public Component getTreeCellRendererComponent(
      JTree tree,
      Object value,
      boolean sel,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus)
    {
      // The superclass sets text, colours and the default icon first; rows at other depths or
      // under an unknown parent keep that default icon.
      super.getTreeCellRendererComponent(tree, value, sel,
           expanded, leaf, row, hasFocus);        
      DefaultMutableTreeNode node = ((DefaultMutableTreeNode)value);
      String name = node.toString();
      String parentName = null;
      TreeNode parent = node.getParent();
      if (parent != null)
        parentName = parent.toString();
      // Depth 0 is the root, 1 a category, 2 a theme.
      switch (node.getLevel())
      {
        case 0:
        case 1:
          // Root and category rows show an open or closed folder according to their expanded
          // state, whether or not they have children.
          if (expanded)
            setIcon(openedfolderIcon);
          else
            setIcon(closedfolderIcon);
          break;
        case 2:
          // This test stands outside the else-if chain below; since all category labels differ, an
          // annotation parent matches none of the later tests, so the icon set here is kept.
          if (parentName.equals(ANNOTATIONTHEME_ENTRY))
             setIcon(annotationThemeIcon);  
          if (parentName.equals(CUSTOMGEOMETRYTHEME_ENTRY))
            setIcon(customgeomThemeIcon);  
          else if (parentName.equals(GEOMETRYTHEME_ENTRY))
            setIcon(geometryThemeIcon);  
          else if (parentName.equals(GEORASTERTHEME_ENTRY))
            setIcon(georasterThemeIcon);  
          else if (parentName.equals(IMAGETHEME_ENTRY))
            setIcon(imageThemeIcon);  
          else if (parentName.equals(NETWORKTHEME_ENTRY))
            setIcon(networkThemeIcon);  
          else if (parentName.equals(TOPOLOGYTHEME_ENTRY))
            setIcon(topologyThemeIcon);  
          else if (parentName.equals(WFSTHEME_ENTRY))
            setIcon(wfsThemeIcon);  
          else if (parentName.equals(WMSTHEME_ENTRY))
            setIcon(wmsThemeIcon);  
          else if (parentName.equals(WMTSTHEME_ENTRY))
            setIcon(wmtsThemeIcon);  
          break;
      }
      return this;
    }
  }
}
