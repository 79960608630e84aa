/*
 * Builds and drives a lazily loaded Swing tree of MapViewer server connections, their data sources
 * and their edit sessions, and turns a selected session node into a loaded MDSEditSession. The
 * root expands to a connect action node plus one node per connection. Data source nodes load their
 * session names in a SwingWorker the first time they are expanded, and the two action nodes act
 * like buttons through the selection listener. Each piece of server work runs in a SwingWorker
 * behind a Working... placeholder node, and that node is swapped out on the event thread through
 * invokeLater. The connections list, rootNode and each data source's session cache are the state
 * these listeners and workers share.
 */
package oracle.spatial.edit.session;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.layer.ui.FeatureTipLayer;
import oracle.maps.layer.ui.ManipulatorLayer;
import oracle.maps.layer.ui.MapNavLayer;
import oracle.maps.layer.ui.PointerLocationLayer;
import oracle.maps.layer.ui.ScaleBarLayer;
import oracle.maps.layer.ui.SimpleBGLayer;
import oracle.maps.tools.FeaturePickTool;
import oracle.maps.tools.configurable.DrawToolsConfigurable;
import oracle.maps.tools.configurable.FeatureSelectionConfigurable;
import oracle.maps.tools.configurable.VertexToolsConfigurable;
import oracle.maps.util.PropertySupportObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.MapConstants;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.EditSessionProvider;
import oracle.mdeditor.session.layer.LayerProvider;
import oracle.mdeditor.ui.CreateSessionPanel;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.ui.MVServerConnectionPanel;
import oracle.spatial.edit.util.MVConnection;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides content to the session tree
 * of the main application for MDSEditor objects.
 * 
 */
public class MDSEditSessionProvider implements EditSessionProvider {

  private static final Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);

  /**
   * Supplies the parent frame for every dialog, and the registry of layer providers that rebuild
   * layers from session XML.
   */
  protected MainAppPanel mainApp = null;
  /**
   * Connections currently shown under the root. A new connection is appended only after its data
   * sources load. Duplicate checks and removals go through this list.
   */
  protected ArrayList<MVConnection> connections = null;
  /**
   * Root of the provider's subtree. Its user object is the provider itself, which populate
   * recognizes by identity and the renderer shows as the provider name. Its children are filled on
   * first expansion.
   */
  protected EmptyNonLeaf rootNode = new EmptyNonLeaf(this);

  /**
   * Label of the action node under the root that opens the connect dialog. Tree code compares it
   * by reference, so a session name or other String with the same text is never treated as this
   * action.
   */
  static protected final String ADDCONNECTION =
       MessagesBundle.getMessage("Connect_to_server");
  /**
   * Label of the action node placed first under each data source; selecting it starts session
   * creation. Like the connect label, it is matched by reference.
   */
  static protected final String NEWSESSION =
       MessagesBundle.getMessage("Create_edit_session");

  /**
   * Starts with an empty, mutable connection list that later connections are added to.
   */
  public MDSEditSessionProvider(MainAppPanel mainApp) {
    this(mainApp, new ArrayList<MVConnection>());
  }

  /**
   * The list is stored as given, without a copy, so connections added or removed through the tree
   * show up in the caller's list.
   */
  public MDSEditSessionProvider(MainAppPanel mainApp, 
                                ArrayList<MVConnection> connections) {
    this.mainApp  = mainApp;
    this.connections = connections;
  }

  public String getProviderName() {
    return "MapViewer sessions";
  }

  public boolean isVisible() {
    return true;
  }

  /**
   * Resolves a selected session node to an edit session: the last path element holds the session
   * name and the element above it holds the data source. A cached session is reused; otherwise the
   * definition XML is fetched from the server, turned into a default or a fully configured
   * session, and cached. In both cases the visible area and the pick tool are set before
   * returning. Null means no data source or cache, a load error, or XML that could not be parsed.
   */
  public EditSession getEditorObject(TreePath selectionPath) {
    DefaultMutableTreeNode sessionNode =
       (DefaultMutableTreeNode) selectionPath.getLastPathComponent();

    DefaultMutableTreeNode dsNode = 
       (DefaultMutableTreeNode) selectionPath.getPathComponent(
              selectionPath.getPathCount()-2);

    String sessionName = (String) sessionNode.getUserObject();
    MVConnection.DataSource ds = (MVConnection.DataSource) dsNode.getUserObject();

    AbstractDataSource dataSource = ds.getDataSource();

    // If the session cache can't be obtained, the stack trace is printed and null is returned,
    // with no dialog.
    Hashtable<String, MDSEditSession> cache = null;
    try {
      cache = ds.getEditSessions();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
    if(cache == null || dataSource == null) {
      return null;
    }
    MDSEditSession ed = null;
    // A missing entry and the marker value both count as not loaded yet, and only then is the
    // server contacted.
    if((ed = cache.get(sessionName)) == null || ed == MVConnection.DataSource.NULLSESSIONMARKER) {
      String definitionXML = "";
      AbstractDataAccessObject dao = dataSource.getDataAccessObject();
      StringReader reader = null;
      Throwable exception = null;
      try {
        
        log.info("Getting edit session definition [" + 
                              sessionName + "] ...");
        // The DAO connection is closed in the finally block whether or not fetching the definition
        // succeeded.
        dao.openConnection();
        definitionXML =
                  dao.getEditSession(sessionName);
        log.info("End getting session definition " + 
                             "[" + sessionName + "].");
      }
      catch(MDSException ex) {
        exception = ex;
      }
      catch(Exception ex) {
        exception = ex;
      }
      finally {
        if (dao != null) {
          try {
            dao.closeConnection();
          }
          catch(Exception e) {
            e.printStackTrace();
          }
        }
        if (reader != null)
          reader.close();
      }
      // A failure while fetching is shown to the user and ends the lookup; nothing is cached.
      if(exception != null) {
        ErrorDialog.showErrorDialog(exception, 
                    mainApp.getFrameForDialog(),
                    MessagesBundle.getFormattedMessage("Unable_toload_edit_session",
                                               sessionName),
                    MessagesBundle.getMessage("Error"),
                    JOptionPane.ERROR_MESSAGE);
        return null;
      }
      // An empty definition element means nothing was saved for the session. In that case a
      // session is built with the standard control layers, an empty description and versioning
      // off.
      if ("<session_definition/>".equals(definitionXML.trim())) {
        ed = getDefaultEditSession(dataSource, 
                                                          sessionName, "",
                                                          false);
        log.info("Default edit session loaded.");
      }
      else {
        // prepare session xml definition
        Element sessionElem = null;
        // A parse failure only prints its trace and leaves sessionElem null, so the method then
        // returns null without showing a dialog.
        try {
          DOMParser parser = new DOMParser();
          parser.setValidationMode(0);
          parser.setPreserveWhitespace(false);
          reader =
          new StringReader(definitionXML);
          parser.parse(reader);

          XMLDocument sessionDoc = parser.getDocument();
          sessionElem = sessionDoc.getDocumentElement();
        }
        catch(IOException ex) {
          ex.printStackTrace();
        }
        catch(SAXException ex) {
          ex.printStackTrace();
        }
        if(sessionElem != null) {
          // Only the first properties element is read. Without one, the session starts from empty
          // properties plus the name set below.
          Properties props = new Properties();
          NodeList propsNodeList =
            sessionElem.getElementsByTagName("properties");
          if(propsNodeList != null && propsNodeList.getLength() > 0) {
            try {
              PropertySupportObject.fromXMLElement((XMLElement)propsNodeList.item(0), props);
            }
            catch(IOException ex) {
              ex.printStackTrace();
            }
          }
          // check session name and adjust properties
          if(!sessionName.equals(
	      props.getProperty("oracle.mdeditor.session.EditSession.name"))) {
            // The tree node name overrides any stored name, so the session is created under the
            // name shown in the tree.
            props.setProperty("oracle.mdeditor.session.EditSession.name", sessionName);
          }

          // create edit session
          log.info("Edit session to be created [" + sessionName + "].");
          ed = new MDSEditSession(dataSource,
                                             mainApp.getFrameForDialog(),
                                               props);
          String proxyHost 
           = ed.getProperty("oracle.spatial.edit.session.MDSEditSession.proxyhost");
          String proxyPort 
           = ed.getProperty("oracle.spatial.edit.session.MDSEditSession.proxyport");

          // Host and port must both be present and not the literal text null. Then they are
          // written into the JVM-wide system properties; otherwise all three keys are removed.
          // These properties are shared by the whole process, so opening one session changes them
          // for every other connection as well.
          if (proxyHost != null && 
             !proxyHost.equalsIgnoreCase("null") && 
              proxyPort != null && 
             !proxyPort.equalsIgnoreCase("null")) {
            Properties p = System.getProperties();
            p.put("proxySet", "true");
            p.put("proxyHost", proxyHost);
            p.put("proxyPort", proxyPort);
          }
          else { 
            Properties p = System.getProperties();
            p.remove("proxySet");
            p.remove("proxyHost");
            p.remove("proxyPort");
          }

          // add layers
          NodeList lmNodeList = 
                sessionElem.getElementsByTagName("layerManager");
          // Only the first layerManager element is used. The array is sized by the number of entry
          // elements and filled by each entry's order attribute. Order values must therefore lie
          // between 0 and the count minus one; a value outside that range throws.
          if(lmNodeList != null && lmNodeList.getLength() > 0) {
            Element lmNode = (Element)lmNodeList.item(0);
            NodeList entryNodeList = lmNode.getElementsByTagName("entry");
            if(entryNodeList != null) {
              LayerEntry[] layers = new LayerEntry[entryNodeList.getLength()];
              for(int i = 0; i < entryNodeList.getLength(); i++) {
                Element entryElem = (Element)entryNodeList.item(i);
                NodeList layerNodeList = entryElem.getElementsByTagName("layer");
                if(layerNodeList != null && layerNodeList.getLength() > 0) {
                  LayerProvider prov = null;
                  // An entry with a missing or blank providerID falls back to the default provider
                  // key. An entry whose provider isn't registered, or whose provider returns null,
                  // is skipped and leaves a null slot in the array.
                  String providerID = entryElem.getAttribute("providerID");
                  if(providerID == null || providerID.trim().isEmpty()) {
                    providerID = "oracle.mdeditor.defaultLayerProvider";
                  }
                  prov = mainApp.getLayerProviders().get(providerID);
                  if(prov != null) {
                    // Only the first layer element of an entry is handed to the provider.
                    Element layerElem = (Element)layerNodeList.item(0);
                    Layer layer = prov.createLayer(layerElem);
                    if(layer != null) {
                     LayerEntry layerEntry = new LayerEntry();
                     layerEntry.layer = layer;
                     // The position and order attributes must be integer text. Otherwise parseInt
                     // throws, and that exception is not caught here.
                     layerEntry.position = 
                           Integer.parseInt(entryElem.getAttribute("position"));
                      // add layer tags
                      NodeList tagNodeList = entryElem.getElementsByTagName("tag");
                      // When the entry has no tag elements, tags stays null and the layer is added
                      // without tags.
                      if(tagNodeList != null && tagNodeList.getLength() > 0) {
                        ArrayList<String> tagList = new ArrayList<String>();
                        for(int j = 0; j < tagNodeList.getLength(); j++) {
                          String cTag = tagNodeList.item(j).getTextContent();
                          // special tag "selectionLayer" is not supported
                          if(!cTag.equals("selectionLayer"))
                          {  
                             tagList.add(cTag);
                          }
                        }
                        layerEntry.tags = tagList.toArray(new String[tagList.size()]);
                      }
                      int order = Integer.parseInt(entryElem.getAttribute("order"));
                      // A later entry with the same order overwrites the earlier one.
                      layers[order] = layerEntry;
                    }
                  }
                }
              }
              // Layers are added in order-attribute sequence rather than document order. For
              // example, entries with order 2, 0, 1 are added as slots 0, 1, 2, and null slots are
              // passed over.
              for(LayerEntry entry : layers) {
                if(entry != null) {
                  log.finest("Adding layer [" + entry.layer.getName() +
                             "] to session ...");
                  ed.addLayer(entry.layer, entry.position, entry.tags);
                  log.finest("Layer [" + entry.layer.getName() + "] added.");
                }
              }
            }
          }
        }
      }
    }
    // set map visible area
    if(ed != null) {
      // This block runs for cached and freshly loaded sessions alike.
      LayerManager lm = ed.getLayers();
      Rectangle2D area = ed.getArea();
      // Without a stored area, the first layer in the manager's iteration order that reports a
      // full extent supplies it. If no layer does, the data window is left unchanged.
      if(area == null) {
        Layer layer;
        for (Iterator<Layer> itr = lm.iterator(); itr.hasNext();) {
          layer = itr.next();
          area = layer.getFullExtent();
          if(area != null) {
            break;
          }
        }
      }
      if(area != null) ed.getMapCanvas().getMapRegion().setDataWindow(area);

      // Whatever layer is tagged toolLayer is swapped for a new pick tool over the data layers, so
      // every call leaves the session in feature-pick mode.
      Layer oldTool = lm.getLayerByTag("toolLayer");
      lm.remove(oldTool);
      Layer pickTool = new FeaturePickTool(ed.getMapCanvas());
      lm.add(pickTool, 
               MapConstants.POSITION_OVERDATA_LAYERS);
      lm.tag(pickTool, "toolLayer");
      // The put also runs on cache hits. For a fresh load it replaces the marker or fills the
      // missing entry.
      cache.put(ed.getName(), ed);
    }
    return ed;
  }

  /**
   * Drops the selected session from its data source's cache and returns it. It returns null when
   * the session is absent or the cache can't be read. The tree node and the server copy are left
   * alone, so a later getEditorObject call reloads the session from the server.
   */
  public EditSession removeEditorObject(TreePath selectionPath) {
    DefaultMutableTreeNode sessionNode =
       (DefaultMutableTreeNode) selectionPath.getLastPathComponent();

    DefaultMutableTreeNode dsNode = 
       (DefaultMutableTreeNode) selectionPath.getPathComponent(
              selectionPath.getPathCount()-2);

    String sessionName = (String) sessionNode.getUserObject();
    MVConnection.DataSource ds = (MVConnection.DataSource) dsNode.getUserObject();
    Hashtable<String, MDSEditSession> cache = null;
    try {
      cache = ds.getEditSessions();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
    if(cache == null) {
      return null;
    }
    return cache.remove(sessionName);
  }

  public DefaultMutableTreeNode getProviderRootNode() {
    return rootNode;
  }

  /**
   * Builds a session with no stored properties and the standard control layers. Every layer gets
   * the controlLayer tag plus its own tag. The three tool configurables and the plain background
   * go at background position, the scale bar goes over the data, and the manipulator, navigation,
   * pointer location and feature tip layers go overhead. A null description leaves the session's
   * default in place.
   */
  private MDSEditSession getDefaultEditSession(AbstractDataSource dataSource,
                                               String name, String description,
                                               boolean versionEnabled) {
    MDSEditSession ed =
                                new MDSEditSession(dataSource,
                                             mainApp.getFrameForDialog(),
                                             null);
    ed.setName(name);
    ed.setVersioned(versionEnabled);
    if (description != null) {
      ed.setDescription(description);
    }
    
    MapCanvas canvas = ed.getMapCanvas();

    LayerManager layerManager = canvas.getLayerManager();
    
    FeatureSelectionConfigurable featureSelectionConfig = new FeatureSelectionConfigurable(canvas);
    layerManager.add(featureSelectionConfig, MapConstants.POSITION_BACKGROUND_LAYERS);
    layerManager.tag(featureSelectionConfig, new String[] { "controlLayer", "featureSelectionConfigLayer" });
    
    DrawToolsConfigurable drawToolsConfig = new DrawToolsConfigurable(canvas);
    layerManager.add(drawToolsConfig, MapConstants.POSITION_BACKGROUND_LAYERS);
    layerManager.tag(drawToolsConfig, new String[] { "controlLayer", "drawingToolsConfigLayer" });
    
    VertexToolsConfigurable vertexToolsConfig = new VertexToolsConfigurable(canvas);
    layerManager.add(vertexToolsConfig, MapConstants.POSITION_BACKGROUND_LAYERS);
    layerManager.tag(vertexToolsConfig, new String[] { "controlLayer", "vertexToolsConfigLayer" });


    SimpleBGLayer simpleBGLayer = new SimpleBGLayer(canvas);
    layerManager.add(simpleBGLayer, MapConstants.POSITION_BACKGROUND_LAYERS);
    layerManager.tag(simpleBGLayer, new String[] { "controlLayer", "backgroundLayer" });

    ScaleBarLayer scaleLayer = new ScaleBarLayer(canvas);
    layerManager.add(scaleLayer, MapConstants.POSITION_OVERDATA_LAYERS);
    layerManager.tag(scaleLayer, new String[] { "controlLayer", "scaleBarLayer" });

    ManipulatorLayer manipLayer = new ManipulatorLayer(canvas);
    layerManager.add(manipLayer, MapConstants.POSITION_OVERHEAD_LAYERS);
    layerManager.tag(manipLayer, new String[] { "controlLayer", "manipulatorLayer" });

    MapNavLayer mapNavLayer = new MapNavLayer(canvas);
    layerManager.add(mapNavLayer, MapConstants.POSITION_OVERHEAD_LAYERS);
    layerManager.tag(mapNavLayer, new String[] { "controlLayer", "mapNavigationLayer" });

    PointerLocationLayer pointerLayer = new PointerLocationLayer(canvas);
    layerManager.add(pointerLayer, MapConstants.POSITION_OVERHEAD_LAYERS);
    layerManager.tag(pointerLayer, new String[] { "controlLayer", "pointerLocationLayer" });

    FeatureTipLayer tipLayer = new FeatureTipLayer(canvas);
    layerManager.add(tipLayer, MapConstants.POSITION_OVERHEAD_LAYERS);
    layerManager.tag(tipLayer, new String[] { "controlLayer", "featureTipLayer" });

    return ed;
  }

  /**
   * Returns a new renderer on every call; it draws each node by the type of its user object.
   */
  public TreeCellRenderer getTreeCellRenderer() {
    return new MyTreeCellRenderer();
  }

  /**
   * Node whose children may not be loaded yet. While not working it reports itself as non-leaf, so
   * the tree draws an expand handle even when it has no children. While working it reports itself
   * as a leaf and the renderer shows Working..., which is how placeholders and loading data
   * sources appear.
   */
  private class EmptyNonLeaf extends DefaultMutableTreeNode {
    private boolean working = false;
    public EmptyNonLeaf(Object userObject) {
      super(userObject);
    }
    public boolean isLeaf() {
      return isWorking();
    }
    public void setWorking(boolean working) {
      this.working = working;
    }
    public boolean isWorking() {
      return working;
    }
  }

  private class MyTreeCellRenderer extends DefaultTreeCellRenderer {
    /**
     * Picks text and icon from the node's user object and passes that text, not the node, to the
     * default renderer. The working check comes first, so a loading node shows Working... whatever
     * it holds. Plain Strings, including session names and the empty placeholder label, show their
     * own text. Only the two action constants, matched by identity, also get an icon.
     */
    public Component getTreeCellRendererComponent(
                    JTree tree,
                    Object value,
                    boolean selected,
                    boolean expanded,
                    boolean leaf,
                    int row,
                    boolean hasFocus) {
      Object obj = ((DefaultMutableTreeNode)value).getUserObject();
      String txt = "";
      Icon icon = null;
      if(value instanceof EmptyNonLeaf &&
                           ((EmptyNonLeaf) value).isWorking()) {
        txt = "Working...";
        icon = Icons.getIcon("refresh.png");
      }
      else if(obj instanceof MDSEditSessionProvider) {
        txt = ((MDSEditSessionProvider) obj).getProviderName();
      }
      else if(obj instanceof MVConnection) {
        MVConnection conn = (MVConnection) obj;
        txt = conn.getEditor() + "@" + conn.getServerURL();
        icon = Icons.getIcon("db_connected.png");
      }
      else if(obj instanceof MVConnection.DataSource) {
        txt = ((MVConnection.DataSource)obj).getName().toUpperCase();
        icon = Icons.getIcon("dbuser.gif");
      }
      else if(obj instanceof MDSEditSession) {
        txt = ((MDSEditSession)obj).getName();
      }
      else if(obj != null) {
        if(ADDCONNECTION == obj) {
          icon = Icons.getIcon("connect_ena.png");
        }
        else if(NEWSESSION == obj) {
          icon = Icons.getIcon("add_sm_ena.png");
        }
        txt = obj.toString();
      }
      JLabel label = (JLabel) super.getTreeCellRendererComponent(
		                 tree, txt, selected, expanded, leaf, row, hasFocus);
      if(icon != null) {
        label.setIcon(icon);
      }

      return label;
    }  
  }

  /**
   * After a node expands, if it has exactly one real child, that child is expanded too. Root and
   * data source nodes carry an action node at index 0, so two children means one real child at
   * index 1. Connection nodes hold only data sources, so their limit is one.
   */
  public TreeExpansionListener getTreeExpansionListener() {
    return new TreeExpansionListener() {
      public void treeExpanded(TreeExpansionEvent evt) {
        DefaultMutableTreeNode treeNode = 
                       (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
        Object userObject = treeNode.getUserObject();

        int limit = 2;
        if(userObject instanceof MVConnection) {
          limit = 1;
        }

        if(treeNode.getChildCount() == limit) {
          // auto expand the only child node
          DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeNode.getChildAt(limit - 1);
          (((JTree)evt.getSource())).expandPath(new TreePath(child.getPath()));
        }
      }
      public void treeCollapsed(TreeExpansionEvent evt) {}
    };

  }

  /**
   * Children are filled before expansion so that a veto can still stop the expansion.
   */
  public TreeWillExpandListener getTreeWillExpandListener() {
    return new TreeWillExpandListener() {
      public void treeWillExpand(TreeExpansionEvent evt)
                               throws ExpandVetoException {
        populate(evt);
      }
      public void treeWillCollapse(TreeExpansionEvent evt) {}
    };

  }

  /**
   * Fills a node on first expansion. The root gets the connect action and one lazy node per known
   * connection, added synchronously and only while it is empty. A data source with no children
   * starts a background load and vetoes this expansion; the worker inserts the children later, and
   * the next expansion finds them and goes ahead. Other nodes expand as they are. The cast relies
   * on every expandable node here being an EmptyNonLeaf.
   */
  private void populate(TreeExpansionEvent evt) throws ExpandVetoException {
    JTree tree = (JTree) evt.getSource();
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    EmptyNonLeaf root = (EmptyNonLeaf) evt.getPath().getLastPathComponent();
    Object obj = root.getUserObject();

    if(obj == this && rootNode.getChildCount() == 0) {
      rootNode.add(new DefaultMutableTreeNode(ADDCONNECTION));
      for(MVConnection conn : connections) {
        rootNode.add(new EmptyNonLeaf(conn));
      }
    }
    else if(obj instanceof MVConnection.DataSource) {
      MVConnection.DataSource ds = (MVConnection.DataSource) obj;
      if(root.getChildCount() == 0) {
        GetEditSessionsWorker worker = new GetEditSessionsWorker(ds, root, tree);
        worker.execute();
        // Prevent expanding the node yet. If its followed by a dialog (is the case)
        // the node is seen as expanding indefinitely. Setting the node to "working"
        // should indicate to the tree that even as the expansion is in progress, the
        // node is a leaf and does not have children (yet).
        throw new ExpandVetoException(evt);
      }
      Hashtable<String,MDSEditSession> eds = null;
    }
  }

  /**
   * Loads session names for one data source off the event thread, marking the data source node as
   * working meanwhile. Afterwards, on the event thread, it inserts the create-session action first
   * and then one node per cache key, in the table's iteration order.
   */
  private class GetEditSessionsWorker extends SwingWorker {
    private MVConnection.DataSource ds = null;
    private EmptyNonLeaf root = null;
    private JTree tree = null;
    private Hashtable<String,MDSEditSession> editSessions = null;

    public GetEditSessionsWorker(MVConnection.DataSource ds, EmptyNonLeaf root, JTree tree) {
      this.ds = ds;
      this.root = root;
      this.tree = tree;
    }

    /**
     * On failure, an error dialog is queued on the event thread and no children are inserted. The
     * node therefore stays empty, and the next expansion tries again. The finally block clears the
     * working flag and repaints in both cases.
     */
    public Object doInBackground() {
       try {
        log.info("Loading edit sessions ...");
        root.setWorking(true);
        editSessions = ds.getEditSessions();
      }
      catch(Exception ex) {
        log.severe("Exception: " + ex.getMessage());
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ErrorDialog.showErrorDialog(ex, mainApp.getFrameForDialog(),
                    MessagesBundle.getMessage("Unable_toload_editor_sessions"),
                    MessagesBundle.getMessage("Error"),
                    JOptionPane.ERROR_MESSAGE);
          }
        });
        return null;
      }
      finally {
        root.setWorking(false);
        tree.repaint();
        log.info("Done with loading edit sessions.");
      }
      // Inserting through the model rather than the node is what notifies the tree of the new
      // children.
      SwingUtilities.invokeLater(
                  new Runnable() {
                    public void run() {
                      DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                      model.insertNodeInto(new DefaultMutableTreeNode(NEWSESSION),
                                root, root.getChildCount());

                      if(editSessions != null) {
                        for(String sessionName : editSessions.keySet()) {
                          DefaultMutableTreeNode sessionNode = new DefaultMutableTreeNode(sessionName);
                          model.insertNodeInto(sessionNode, root, root.getChildCount());
                        }
                      }
                    }
                  }
      );

      return null;
    }
  }

  /**
   * Makes the action nodes behave like buttons: selecting one runs its action and immediately
   * clears the selection. Selections of root, connection, data source and placeholder nodes are
   * cleared as well, so only session nodes stay selected.
   */
  public TreeSelectionListener getTreeSelectionListener() {
    return new TreeSelectionListener() {

      // Set while this listener clears the selection itself, so the second event that clearing
      // fires is ignored.
      boolean supressEvent = false;

      public void valueChanged(TreeSelectionEvent evt) {
        TreePath newSel = evt.getNewLeadSelectionPath();
        if(!supressEvent 
            && newSel != null
            && newSel.getLastPathComponent() instanceof DefaultMutableTreeNode) {
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)newSel.getLastPathComponent();
          Object obj = node.getUserObject();
          if(node instanceof EmptyNonLeaf ||
             ADDCONNECTION == obj ||
             NEWSESSION == obj) {
            TreeSelectionModel selModel = ((JTree)evt.getSource()).getSelectionModel();
            if(ADDCONNECTION == obj) {
              // The node above the connect action is the root. Passing a null URL and editor
              // always opens the connection dialog.
              addConnection((DefaultMutableTreeNode) newSel.getPathComponent(
                         newSel.getPathCount()-2), (JTree)evt.getSource(),
                             null, null);
            }
            else if(NEWSESSION == obj) {
              createEditSession(newSel, (JTree) evt.getSource());
            }
            supressEvent = true;
            selModel.removeSelectionPath(newSel);
            supressEvent = false;
          }
        }
      }
    };
  }

  /**
   * Adds a server connection. If the URL or editor is missing, or the editor is the literal text
   * null, a dialog asks for them and for login credentials; only this dialog path can supply
   * credentials. After validation, an optional form login obtains a session id and duplicates are
   * rejected. A placeholder node at index 1 under the root, just below the connect action, then
   * stands in while a worker loads the data sources.
   */
  private void addConnection(DefaultMutableTreeNode root, JTree tree, 
                            String serverURL, String editor) {
    String authUser = null;
    String authPwd  = null;
    if(serverURL == null || editor == null || editor.equalsIgnoreCase("null")) {
      String baseURL  = serverURL;
      String userName = editor;
      MVServerConnectionPanel connPanel = new MVServerConnectionPanel(baseURL, userName);
      OlafDialog connDlg =
        new OlafDialog(mainApp.getFrameForDialog(),
                       MessagesBundle.getMessage("Select_data_source"), connPanel);
      connDlg.getHelpButton().setVisible(false);
      connDlg.setVisible(true);
      if(connDlg.isCancelled()) {
        return;
      }
    
      serverURL = connPanel.getMapViewerServer();
      editor = connPanel.getEditorName();
      authUser = connPanel.getUser();
      authPwd  = connPanel.getPassword();
    }

    // A blank URL or editor name stops here with an error dialog, and no connection is attempted.
    if(serverURL == null || serverURL.trim().isEmpty()) {
      ErrorDialog.showErrorDialog(null,
         mainApp.getFrameForDialog(),
         MessagesBundle.getMessage("Undefined_server"),
         MessagesBundle.getMessage("Error"),
         JOptionPane.ERROR_MESSAGE);
         return;
    }
    if(editor == null || editor.trim().isEmpty()) {
      ErrorDialog.showErrorDialog(null,
          mainApp.getFrameForDialog(),
          MessagesBundle.getMessage("Undefined_editor_name"),
          MessagesBundle.getMessage("Error"),
          JOptionPane.ERROR_MESSAGE);
         return;
    }
    URL url = null;
    String jSessionID = null;
    HttpURLConnection connection = null;
    try {
      // Without credentials the URL is only parsed, which rejects malformed text, and no request
      // is sent.
      if(authUser == null || authPwd == null) {
        url = new URL(serverURL);

      }
      else {
        if(serverURL.endsWith("/")) {
          url = new URL(serverURL+
            "dataserver/j_security_check");
        }
        else {
          url = new URL(serverURL +
            "/dataserver/j_security_check");
        }
        // The credentials are URL-encoded as a form body and sent with POST. The output stream is
        // closed before the response code is read.
        String loginForm = "j_username=" +
            URLEncoder.encode(authUser, "UTF-8") + "&j_password=" + URLEncoder.encode(authPwd, "UTF-8");
        connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        try {
          out.write(loginForm.getBytes("UTF-8"));
        }
        finally {
          out.close();
        }
        int idx = -1;

        int connResponse = connection.getResponseCode();
        // Any status other than 200 counts as a failed login and ends the method; the finally
        // block still disconnects.
        if (connResponse != HttpURLConnection.HTTP_OK) {
        ErrorDialog.showErrorDialog(new Exception("Unauthorized code: " + connResponse),
         mainApp.getFrameForDialog(),
         MessagesBundle.getMessage("Undefined_server"),
         MessagesBundle.getMessage("Error"),
         JOptionPane.ERROR_MESSAGE);
         return;
        }

        // The session id is the first segment of Set-Cookie with the JSESSIONID= prefix removed,
        // so JSESSIONID=abc123; Path=/ yields abc123. Without that header the final URL is
        // searched instead, and the id is whatever follows jsessionid plus one separator
        // character, which is why 11 is added: ;jsessionid=abc123 yields abc123. If neither source
        // has it, the id stays null.
        if(connection.getHeaderField("Set-Cookie") != null)
        {
          jSessionID = connection.getHeaderField("Set-Cookie").split(";",2)[0];
          if(jSessionID != null)
          {
            jSessionID = jSessionID.replace("JSESSIONID=","");
          }
        }
        else
        {
          String urlString = connection.getURL().toString();
          if(urlString != null)
          {
           idx = urlString.indexOf("jsessionid");
          }
          if(idx > -1)
          {
           jSessionID = urlString.substring(idx+11);
          }
        }
      }
    }
    catch(MalformedURLException ex) {
      ErrorDialog.showErrorDialog(ex,
            mainApp.getFrameForDialog(),
            MessagesBundle.getMessage("Undefined_server"),
            MessagesBundle.getMessage("Error"),
            JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch(IOException ioex) {
      ErrorDialog.showErrorDialog(ioex,
            mainApp.getFrameForDialog(),
            MessagesBundle.getMessage("Undefined_server"),
            MessagesBundle.getMessage("Error"),
            JOptionPane.ERROR_MESSAGE);
      return;
    }
    finally {
      if(connection != null) {
        connection.disconnect();
      }
    }
    // check if connection exists
    for(MVConnection c : connections) {
      if(serverURL.equalsIgnoreCase(c.getServerURL()) &&
         editor.equalsIgnoreCase(c.getEditor())) {
        ErrorDialog.showErrorDialog(null,
            mainApp.getFrameForDialog(),
            MessagesBundle.getMessage("Connection_exists"),
            MessagesBundle.getMessage("Error"),
            JOptionPane.ERROR_MESSAGE);

         return;
      }
    }

    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    // The empty-label placeholder starts out working, so it renders as Working... until the worker
    // replaces it.
    EmptyNonLeaf placeHolderNode = new EmptyNonLeaf("");
    placeHolderNode.setWorking(true);
    model.insertNodeInto(placeHolderNode, root, 1);


    // The connection carries the session id found above, which is null when no login took place.
    MVConnection conn = new MVConnection(serverURL, editor, mainApp
                            , jSessionID);
    GetDataSourcesWorker worker = new GetDataSourcesWorker(conn, placeHolderNode, tree);
    worker.execute();

  }

  /**
   * Loads a connection's data sources off the event thread, then replaces the placeholder under
   * the root on the event thread. The connection is recorded and shown only when it has at least
   * one data source. Otherwise an error dialog is shown and the connection is dropped.
   */
  private class GetDataSourcesWorker extends SwingWorker {
    private MVConnection conn = null;
    private JTree tree = null;
    private EmptyNonLeaf placeHolder = null;
    private ArrayList<MVConnection.DataSource> dataSources = null;
    private EmptyNonLeaf connRoot = null;

    public GetDataSourcesWorker(MVConnection conn, 
			        EmptyNonLeaf placeHolder, JTree tree) {
      this.conn = conn;
      this.tree = tree;
      this.placeHolder = placeHolder;
    }

    public Object doInBackground() {
      Exception exception = null;
      try {
          log.info("Loading data sources ...");
          dataSources = conn.getDataSources();
          // connRoot stays null for an empty or failed result, which is the signal checked below.
          if(dataSources != null && dataSources.size() > 0) {
              // save only non-empty connections
              connRoot = new EmptyNonLeaf(conn);
              for(MVConnection.DataSource dataSource : dataSources) {
                EmptyNonLeaf dsNode = new EmptyNonLeaf(dataSource);
                connRoot.add(dsNode);
              }
          }
          log.info("Done with loading data sources.");
      }
      catch(Exception ex) {
        log.severe("Exception: " + ex.getMessage());
        exception = ex;
      }
      // The cause given to the dialog is null when the server returned no data sources instead of
      // failing.
      if (connRoot == null) {
        final Exception cause = exception;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ErrorDialog.showErrorDialog(cause,
                    mainApp.getFrameForDialog(),
                    MessagesBundle.getMessage("Undefined_editable_datasources"),
                    MessagesBundle.getMessage("Error"),
                    JOptionPane.ERROR_MESSAGE);
          }
        });
      }
      SwingUtilities.invokeLater(
                  new Runnable() {
                    public void run() {
                      DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                      // The placeholder is looked up by identity under rootNode, so every caller
                      // must have inserted it there. The new node takes the same index, which
                      // keeps it just below the connect action.
                      int idx = rootNode.getIndex(placeHolder);
                      model.removeNodeFromParent((MutableTreeNode)rootNode.getChildAt(idx));
                      if (connRoot != null) {
                        connections.add(conn);
                        model.insertNodeInto(connRoot, rootNode, idx);
                        // Expanding the new node fires the expansion listener, which in turn
                        // expands a sole data source.
                        tree.expandPath(new TreePath(connRoot.getPath()));
                      }
                    }
                  }
      );

      return null;
    }
  }

  /**
   * Asks for a session name, description and versioning flag, and rejects blank or duplicate
   * names. It then builds a default session locally and hands server creation to a worker, with a
   * working placeholder at index 1 under the data source. The name is upper-cased first, so roads
   * and ROADS are the same session and the duplicate check looks for ROADS.
   */
  private void createEditSession(TreePath path, JTree tree) {
    CreateSessionPanel txtPanel = new CreateSessionPanel();
    OlafDialog txtDlg =
        new OlafDialog(mainApp.getFrameForDialog(),
              MessagesBundle.getMessage("Create_edit_session"),
              txtPanel);
    txtDlg.setSize(300,200);
    txtDlg.setVisible(true);
    // The dialog is disposed before its result is read; the values entered are still read from the
    // panel afterwards.
    txtDlg.dispose();
    if(txtDlg.isCancelled()) {
      return;
    }
    String name = txtPanel.getSessionName();

    if(name == null || name.trim().isEmpty()) {
      JOptionPane.showMessageDialog(mainApp.getFrameForDialog(),
                  MessagesBundle.getMessage("Undefined_session_name"),
                  MessagesBundle.getMessage("Warning"),
                  JOptionPane.WARNING_MESSAGE);
      return;
    }
    name = name.toUpperCase();
    DefaultMutableTreeNode root =
          (DefaultMutableTreeNode) path.getPathComponent(path.getPathCount()-2);

    MVConnection.DataSource ds = 
          (MVConnection.DataSource) root.getUserObject();
    Hashtable<String,MDSEditSession> cache = null;
    // If the cache can't be read, the request is dropped without any message.
    try {
      cache = ds.getEditSessions();
    }
    catch(Exception ex) {
      return;
    }
    if(cache.containsKey(name)) {
      JOptionPane.showMessageDialog(mainApp.getFrameForDialog(),
                  MessagesBundle.getFormattedMessage("Session_already_exists",
                                             name),
                  MessagesBundle.getMessage("Warning"),
                  JOptionPane.WARNING_MESSAGE);
       return;
    }
    AbstractDataSource dataSource = ds.getDataSource();
    if(dataSource == null) {
      return;
    }
    String description = txtPanel.getDescription();
    boolean versionEnabled = txtPanel.isVersionEnabled();

    MDSEditSession ed = getDefaultEditSession(dataSource, name, description,
                                               versionEnabled);

    EmptyNonLeaf placeHolderNode = new EmptyNonLeaf("");
    placeHolderNode.setWorking(true);
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    model.insertNodeInto(placeHolderNode, root, 1);      

    CreateSessionOnServerWorker thread =
          new CreateSessionOnServerWorker(dataSource, ed, cache, tree, root, placeHolderNode);
    thread.execute();
  }

  /**
   * Creates the session on the server, then writes the local session's content with an update. If
   * the update fails, the server session is removed again. Success requires both steps; any
   * failure shows a dialog and clears ed, and the event-thread step then only removes the
   * placeholder.
   */
  private class CreateSessionOnServerWorker extends SwingWorker {
    private AbstractDataSource dataSource = null;
    private MDSEditSession ed = null;
    private Hashtable<String,MDSEditSession> cache = null;
    private JTree tree = null;
    private DefaultMutableTreeNode root = null;
    private TreeNode placeHolder = null;

    public CreateSessionOnServerWorker(AbstractDataSource dataSource, MDSEditSession ed,
                 Hashtable<String,MDSEditSession> cache, JTree tree, 
		 DefaultMutableTreeNode root, TreeNode placeHolder) {
      this.dataSource = dataSource;
      this.ed = ed;      
      this.cache = cache;
      this.tree = tree;      
      this.root = root;
      this.placeHolder = placeHolder;
    }

    public Object doInBackground() {
      boolean success = false;
      Throwable exception = null;
      AbstractDataAccessObject dao = dataSource.getDataAccessObject();
      try {
        log.info("Creating edit session on server ...");
        dao.openConnection();
        // When createEditSession returns false, no update runs and success stays false.
        if(dao.createEditSession(ed.getName(), ed.getDescription(), ed.isVersioned())) {
          // update
          success = dao.updateEditSession(ed);
          if(!success) {
            dao.removeEditSession(ed.getName());
          }
        }
        log.info("Done with creating edit session on server.");
      }
      catch(MDSException ex) {
        exception = ex;
      }
      catch(Exception ex) {
        exception = ex;
      }
      if(exception != null) {
        log.severe("Exception: " + exception.getMessage());
      }
      if(!success || exception != null) {
        final Throwable cause = exception;
        final String message = MessagesBundle.getFormattedMessage("Unable_tocreate_session",
                                     ed.getName());
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ErrorDialog.showErrorDialog(cause,
                  mainApp.getFrameForDialog(),
                  message,
                  MessagesBundle.getMessage("Warning"),
                  JOptionPane.ERROR_MESSAGE);
          }
        });
        ed = null;
      }
      // Queued only after ed is settled, so the runnable sees null on failure.
      SwingUtilities.invokeLater(
                  new Runnable() {
                    public void run() {
                    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                    TreeSelectionModel selModel = tree.getSelectionModel();
                    // The new session node takes the placeholder's index and is cached before it
                    // is selected. Selecting it goes through the selection listener, which leaves
                    // session nodes selected.
                    int idx = root.getIndex(placeHolder);
                    model.removeNodeFromParent((MutableTreeNode)root.getChildAt(idx));
                      if(ed != null) {
                        cache.put(ed.getName(), ed);
                        DefaultMutableTreeNode sessionNode = new DefaultMutableTreeNode(ed.getName());
                        model.insertNodeInto(sessionNode, root, idx);
                        selModel.addSelectionPath(new TreePath(sessionNode.getPath()));
                      }
                    }
                  }
      );

      return null;
    }
  }

  /**
   * A single right click on a connection node opens a popup with Refresh and Remove. Clicks
   * outside any row or on other nodes do nothing.
   */
  public MouseListener getMouseListener() {
    return new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if(e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) {
          JTree tree = (JTree) e.getSource();
          TreePath path = tree.getPathForLocation(e.getX(), e.getY());
          if(path == null) {
            return;
          }
          Object obj = 
              ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();

          if(obj instanceof MVConnection) {
            JPopupMenu menu = new JPopupMenu();
            JMenuItem mi = new JMenuItem(MessagesBundle.getMessage("Refresh_connection"));
            mi.addActionListener(new ConnectionActionListener(ConnectionActionListener.REFRESH
                                 , (MVConnection)obj, tree, path));
            menu.add(mi);
            mi = new JMenuItem(MessagesBundle.getMessage("Remove_connection"));
            mi.addActionListener(new ConnectionActionListener(ConnectionActionListener.REMOVE
                                 , (MVConnection)obj, tree, path));
            menu.add(mi);
            menu.show(tree, e.getX(), e.getY());
          }
          else if(obj instanceof String) {
            if(obj != NEWSESSION && obj != ADDCONNECTION) {
            }
          }
        }
      }
    };
  }

  /**
   * No motion handling is provided, so null is returned.
   */
  public MouseMotionListener getMouseMotionListener() {
    return null;
  }

  /**
   * No wheel handling is provided, so null is returned.
   */
  public MouseWheelListener getMouseWheelListener() {
    return null;
  }

  /**
   * Serves both popup items; the action code chooses the behaviour.
   */
  private class ConnectionActionListener implements ActionListener {
    public static final int REFRESH = 1;
    public static final int REMOVE  = 2;

    private int action = -1;
    private MVConnection connection = null;
    private JTree tree = null;
    private TreePath path  = null;

    public ConnectionActionListener(int action, MVConnection connection,
                              JTree tree, TreePath path) {
      this.action = action;
      this.connection = connection;
      this.tree = tree;
      this.path  = path;
    }

    /**
     * Both actions first take the connection out of the list and the tree. Refresh then rebuilds
     * it with the same URL, editor and session id and reloads its data sources in a worker. The
     * refreshed connection therefore reappears at index 1 under the root, or is gone for good if
     * it now has no data sources.
     */
    public void actionPerformed(ActionEvent evt) {
      // remove connection from the list
      connections.remove(connection);
      // remove connection from the tree
      DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
      MutableTreeNode node = (MutableTreeNode)path.getLastPathComponent();
      model.removeNodeFromParent(node);

      if(action == REFRESH) {
        EmptyNonLeaf placeHolderNode = new EmptyNonLeaf("");
        placeHolderNode.setWorking(true);
        model.insertNodeInto(placeHolderNode, rootNode, 1);
        MVConnection conn =
           new MVConnection(connection.getServerURL(),
                             connection.getEditor(), mainApp, connection.getJSessionID());
        GetDataSourcesWorker worker =
	      new GetDataSourcesWorker(conn, placeHolderNode, tree);
        worker.execute();
      }
    }
  }

  /**
   * One parsed layerManager entry: the created layer, its position as passed to addLayer, and its
   * tags, which stay null when the entry has none.
   */
  private class LayerEntry {
    public Layer layer;
    public Integer position;
    public String[] tags;
  }

}
