/*
 * Supplies MapEditor's server-based layer tree and builds layers from XML definitions. The tree
 * runs from the provider root to a "connect" entry and one node per known connection matching the
 * current edit session, then to four layer-type nodes per connection, each holding every data
 * source, then to layer nodes. Children load lazily: the will-expand listener starts population
 * and vetoes the expansion, and background workers fill connection and data source nodes on the
 * Swing event thread and expand them, while the shared workerExpanding flag lets those expansions
 * through. createLayer copies a matching connection's session id onto restored geometry-set
 * layers.
 */
package oracle.spatial.edit.layer;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import oracle.maps.core.Layer;
import oracle.maps.core.MVImageLayerProvider;
import oracle.maps.core.MapCanvas;
import oracle.maps.layer.BasicLayer;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.layer.LayerProvider;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.spatial.edit.ui.MVServerConnectionPanel;
import oracle.spatial.edit.util.MVConnection;

import org.w3c.dom.Element;

/**
 * Layer provider for MapViewer layers (server based).
 *
 */
public class MVLayerProvider implements LayerProvider {
  private final static Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
  
  /**
   * Gives access to the current edit session and to the parent frame used by every dialog here.
   */
  protected MainAppPanel mainApp = null;
  /**
   * Known server connections. populate filters them by the edit session, and addConnection and
   * createLayer search them for matches.
   */
  protected ArrayList<MVConnection> connections = null;
  /**
   * Raised only on the event thread, around an expandPath call made by a worker, so that the
   * will-expand listener lets that one expansion pass instead of repopulating and vetoing it.
   */
  private boolean workerExpanding = false;

  /**
   * The first child of the provider root holds this exact object. The renderer and the selection
   * listener compare by reference, so an equal string from elsewhere is not treated as the connect
   * entry.
   */
  protected static final String ADDCONNECTION =
    MessagesBundle.getMessage("Connect_to_server");
  protected static final String NEWLAYER = MessagesBundle.getMessage("Create_edit_session");
  public static final String GEOMLAYERS = "Geometry layers";
  public static final String PREDEFTHEMES = "Predefined Themes";
  public static final String BASEMAPS = "Base Maps";
  public static final String TILECACHES = "Tile Cache";
  /**
   * The order sets the order of type nodes under each connection. Each entry is also the key used
   * to look up a data source's layer provider, so a type with no provider shows data sources with
   * no layers.
   */
  protected String[] layerTypes =
    new String[] { GEOMLAYERS, PREDEFTHEMES, BASEMAPS, TILECACHES };

  /**
   * MVLayer Provider constructor.
   * @param mainApp the MapEditor application panel
   */
  public MVLayerProvider(MainAppPanel mainApp) {
    // Starts with an empty, mutable connection list.
    this(mainApp, new ArrayList<MVConnection>());    
  }

  /**
   * MVLayer Provider constructor
   * @param mainApp the MapEditor application panel
   * @param connections existing server connections
   */
  public MVLayerProvider(MainAppPanel mainApp, ArrayList<MVConnection> connections) {
    this.mainApp = mainApp;
    // The caller's list is stored as is, so changes made through either reference are seen by
    // both.
    this.connections = connections;        
  }
  
  /**
   * Returns a user friendly name for this layer provider.
   * @return String
   */
  public String getProviderName() {
    return "MapViewer layers";
  }

  /**
   * Returns true if layer provider tags should be displayed in MapEditor layer tree.
   * @return boolean
   */
  public boolean isVisible() {
    return true;
  }

  /**
   * Creates a layer object from XML definition.
   * @param xmlElement XML layer definition
   * @return new layer
   */
  public Layer createLayer(Element xmlElement) {
    // Stays null when the class attribute is blank, or when any reflection or parsing step fails.
    // Callers get null rather than an exception.
    Layer layer = null;
    String className = xmlElement.getAttribute("class");

    if (className != null && !className.trim().isEmpty()) {
      try {
        // The class named in the XML must have a public constructor taking a single MapCanvas.
        // Otherwise getConstructor throws and the method returns null.
        Constructor ctor =
          Class.forName(className).getConstructor(new Class[] { MapCanvas.class });
        Layer created = (Layer)ctor.newInstance(new Object[] { null }); // map canvas can be null, it's not needed

        // Only class names containing GeometrySetLayer get a session id, and only when a
        // connection list exists. The XML is parsed into a separate BasicLayer just to read its
        // properties, so created is untouched until its own fromXMLElement.
        if (className.indexOf("GeometrySetLayer") > -1 && connections != null) {
          BasicLayer bl = new BasicLayer(null);
          String jsessionid = null;
          String lyName = null;
            
          bl.fromXMLElement(xmlElement);
          lyName = bl.getProperty("oracle.maps.core.Layer.name");
            
          String dsrc = bl.getProperty("oracle.lbs.mapviewer.dataSource");
          String serverURL = bl.getProperty("oracle.lbs.mapviewer.serverURL");
          String editor = bl.getProperty("oracle.lbs.mapviewer.editor");

          // All three properties are needed for a match. If any is absent the search is skipped
          // and no id is set.
          if (dsrc != null && serverURL != null && editor != null) {
            search:
            for (MVConnection conn : connections) {
              if (serverURL.equalsIgnoreCase(conn.getServerURL()) || areSameLocalHosts(serverURL, conn.getServerURL())) {
                if (editor.equalsIgnoreCase(conn.getEditor())) {
                  ArrayList<MVConnection.DataSource> dsList = conn.getDataSources();
                  boolean foundDS = false;
                  if (dsList != null) {
                    for (MVConnection.DataSource ds : dsList) {
                      if (dsrc.equalsIgnoreCase(ds.getName())) {
                        jsessionid =
                            ds.getDataSource().getConnectionProperties().getProperty("jsessionID");
                        foundDS = true;
                        break;
                      }
                    }
                  }

                  // Only a connection that actually holds the named data source ends the outer
                  // search. A connection with the right server and editor but without that data
                  // source lets the search go on to the next one, and the first matching data
                  // source wins.
                  if (foundDS) {
                    break search;
                  }
                }
              }
            }
          }

          // A missing or blank id leaves the layer without the session property.
          if (jsessionid != null && !jsessionid.trim().isEmpty()) {
            created.setProperty("oracle.lbs.mapviewer.jsessionID", jsessionid);
            log.info("Java session id assigned to layer [" + lyName + "].");
          }
        }
        
        // The XML is applied after the session id has been set, and layer is assigned only once
        // both steps have succeeded.
        created.fromXMLElement(xmlElement);
        layer = created;
      } catch (InvocationTargetException ex) {
        ex.getTargetException().printStackTrace();
        System.err.println("on " + className);
      } catch (Exception ex) {
        ex.printStackTrace();
        System.err.println("on " + className);
      }
    }

    return layer;
  }

  /**
   * Gets the layer for the layer node at the end of the given tree path,
   * using the layer provider of its data source and layer type.
   * @param path path selected in tree
   * @return layer correponding to the selected path
   */
  public Layer getEditorObject(TreePath path) {
    // Expects a path ending at a layer node whose parent is a data source node and whose
    // grandparent is a layer-type node. A shorter path or other node kinds cause an exception from
    // the index or the casts.
    DefaultMutableTreeNode layerNode = (DefaultMutableTreeNode)path.getLastPathComponent();
    DefaultMutableTreeNode dsNode =
      (DefaultMutableTreeNode)path.getPathComponent(path.getPathCount() - 2);
    DefaultMutableTreeNode typeNode = 
      (DefaultMutableTreeNode)path.getPathComponent(path.getPathCount() - 3);
    Object layerDesc = layerNode.getUserObject();
    MVConnection.DataSource ds = (MVConnection.DataSource)dsNode.getUserObject();
    String type = (String)typeNode.getUserObject();
    Hashtable<String, LayerProvider> lps = ds.getLayerProviders();
    // The type string picks one of the data source's providers. Only vector and image providers
    // are handled; any other kind, or a missing key, yields null.
    LayerProvider prov = lps.get(type);

    if (prov instanceof MVVectorLayerProvider) {
      return ((MVVectorLayerProvider)prov).getEditorObject(layerDesc);
    } else if (prov instanceof MVImageLayerProvider) {
      return ((MVImageLayerProvider)prov).getEditorObject(layerDesc);
    }

    return null;
  }

  /**
   * Removing layers is not supported by this provider.
   * @param layerDesc a tree path corresponding to the layer that needs to be removed
   * @return always null
   */
  public Layer removeEditorObject(TreePath layerDesc) {
    return null;
  }

  /**
   * Returns the root node for this layer provider. The node wraps this
   * provider for use by the TreeCellRenderer.
   * @return Root node for this layer provider.
   */
  public DefaultMutableTreeNode getProviderRootNode() {
    // A new node on each call, wrapping this provider so that populate and the renderer recognise
    // the root. As an EmptyNonLeaf it shows an expand handle before it has any children.
    return new EmptyNonLeaf(this);
  }

  /**
   * Dispatches on the user object of the node about to expand: the provider root, a connection or
   * a data source. Any other user object leaves the node unchanged.
   */
  private void populate(TreePath path, JTree tree) {
    EmptyNonLeaf root = (EmptyNonLeaf)path.getLastPathComponent();
    Object obj = root.getUserObject();

    if (obj instanceof MVLayerProvider) {
      populate((MVLayerProvider)obj, root, tree);
    } else if (obj instanceof MVConnection) {
      populate((MVConnection)obj, root, tree);
    } else if (obj instanceof MVConnection.DataSource) {
      populateDataSource(path, tree);
    }
  }

  private void populate(MVLayerProvider prov, DefaultMutableTreeNode root,
    JTree tree) {
    DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
    String serverURL = null;
    String editor = null;

    // The children are rebuilt from scratch on each expansion, so repeating it never duplicates
    // nodes.
    root.removeAllChildren();

    EditSession ed = mainApp.getEditSessionPanel().getEditSession();
    
    // Only an MDSEditSession supplies a server and editor. With any other session both stay null,
    // the filter below rejects every connection, and only the connect entry is shown.
    if (ed instanceof MDSEditSession) {
      AbstractDataSource sessionDS = ((MDSEditSession)ed).getDataSource();
      
      serverURL = sessionDS.getConnectionProperties().getProperty("serverURL");
      editor = sessionDS.getConnectionProperties().getProperty("editor");
    }

    // The connect entry is always at index 0. addConnection relies on this when it inserts new
    // connections at index 1.
    model.insertNodeInto(new DefaultMutableTreeNode(ADDCONNECTION), root,
      root.getChildCount());

    for (MVConnection conn : connections) {
      // show only the connections whose server and editor match
      // the current edit session
      if (conn.getServerURL().equalsIgnoreCase(serverURL) && 
          conn.getEditor().equalsIgnoreCase(editor)) {
        EmptyNonLeaf connectionNode = new EmptyNonLeaf(conn);
        
        model.insertNodeInto(connectionNode, root, root.getChildCount());
      }
    }

    model.nodeStructureChanged(root);
  }

  /**
   * Existing children are dropped first. The working flag stops a second worker from starting
   * while one is still loading this connection.
   */
  private void populate(MVConnection conn, EmptyNonLeaf root, JTree tree) {
    root.removeAllChildren();

    if (!root.isWorking()) {
      new GetDataSourcesWorker(conn, root, tree).execute();
    }
  }

  /**
   * Loads a connection's data sources off the event thread, then builds the type and data source
   * nodes under the connection node on the event thread. If loading throws, it shows an error and
   * removes the connection node from the tree.
   */
  private class GetDataSourcesWorker extends SwingWorker {
    private MVConnection conn = null;
    private EmptyNonLeaf root = null;
    private JTree tree = null;
    private ArrayList<MVConnection.DataSource> dataSources = null;

    public GetDataSourcesWorker(MVConnection conn, EmptyNonLeaf root,
      JTree tree) {
      this.conn = conn;
      this.root = root;
      this.tree = tree;
    }

    public Object doInBackground() {
      boolean success = true;
      
      // While working, the node reports itself as a leaf, renders as "Working...", and populate
      // will not start another load for it.
      root.setWorking(true);

      try {
        log.info("Loading data sources ...");
        dataSources = conn.getDataSources();
      } catch (Exception ex) {
        success = false;
        log.warning(ex.getMessage());

        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ErrorDialog.showErrorDialog(ex, mainApp.getFrameForDialog(),
              MessagesBundle.getMessage("Unable_toload_connection"), 
              MessagesBundle.getMessage("Error"),
              JOptionPane.ERROR_MESSAGE);
          }
        });

        // The finally block below still runs before this return, clearing the working flag and
        // scheduling the node's removal.
        return null;
      } finally {
        root.setWorking(false);

        // success is false only when the load threw. The removal is queued on the event thread
        // because Swing tree models are meant to be changed there.
        if (!success) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              ((DefaultTreeModel)tree.getModel()).removeNodeFromParent(root);
            }
          });
        }

        tree.repaint();
        log.info("Done with loading data sources.");
      }

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
          boolean added = false;
          
          // Each of the four type nodes gets its own node for every data source, so a connection
          // with two data sources gets eight data source nodes. A null or empty list adds nothing,
          // and the connection is then not expanded.
          if (dataSources != null && dataSources.size() > 0) {
            for (String layerType : layerTypes) {
              EmptyNonLeaf typeNode = new EmptyNonLeaf(layerType);
            
              model.insertNodeInto(typeNode, root, root.getChildCount());
            
              for (MVConnection.DataSource dataSource : dataSources) {
                EmptyNonLeaf dsNode = new EmptyNonLeaf(dataSource);

                model.insertNodeInto(dsNode, typeNode, typeNode.getChildCount());
                added = true;
              }
            }
          }

          model.nodeStructureChanged(root);

          if (added) {             
            // The flag covers only this expandPath, so the will-expand listener neither
            // repopulates nor vetoes it. The finally clears the flag even if expansion throws.
            workerExpanding = true;
            try {
              tree.expandPath(new TreePath(root.getPath()));
            } finally {
              workerExpanding = false;
            }
          }
        }
      });

      return null;
    }
  }

  /**
   * Same pattern as for a connection, applied to one data source node under a given type node.
   */
  private void populateDataSource(TreePath path, JTree tree) {
    EmptyNonLeaf root = (EmptyNonLeaf)path.getLastPathComponent();

    root.removeAllChildren();

    if (!root.isWorking()) {
      new GetLayersWorker(path, tree).execute();
    }
  }

  /**
   * Fetches the layer descriptions for one data source and layer type off the event thread, then
   * adds a plain leaf node for each one and expands the data source node.
   */
  private class GetLayersWorker extends SwingWorker {
    private TreePath path = null;
    private JTree tree = null;
    private Object[] layerDescs = null;
    
    public GetLayersWorker(TreePath path, JTree tree) {
      this.path = path;
      this.tree = tree;
    }

    public Object doInBackground() {
      // The path ends at the data source node and its parent is the type node. The type string
      // selects the provider that supplies the layers.
      EmptyNonLeaf dsNode = (EmptyNonLeaf)path.getLastPathComponent();
      EmptyNonLeaf typeNode =
        (EmptyNonLeaf)path.getPathComponent(path.getPathCount() - 2);
      MVConnection.DataSource ds = (MVConnection.DataSource)dsNode.getUserObject();
      String type = (String)typeNode.getUserObject();
      Hashtable<String, LayerProvider> lps = ds.getLayerProviders();
      LayerProvider prov = lps.get(type);

      dsNode.setWorking(true);

      try {
        // Providers other than vector or image ones leave layerDescs null, so the node is expanded
        // with no children.
        if (prov instanceof MVVectorLayerProvider) {
          layerDescs = ((MVVectorLayerProvider)prov).getEditorObjects();
        } else if (prov instanceof MVImageLayerProvider) {
          layerDescs = ((MVImageLayerProvider)prov).getEditorObjects();
        }
      } catch (final Exception ex) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ErrorDialog.showErrorDialog(ex, mainApp.getFrameForDialog(),
              MessagesBundle.getMessage("Unable_toload_edit_session"), MessagesBundle.getMessage("Error"),
              JOptionPane.ERROR_MESSAGE);
          }
        });
      }
      
      // Reached after success or a caught exception, so the node leaves the working state before
      // its children are added.
      dsNode.setWorking(false);

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
          EmptyNonLeaf dsNode = (EmptyNonLeaf)path.getLastPathComponent();
          
          if (layerDescs != null) {
            for (Object layerDesc : layerDescs) {
              DefaultMutableTreeNode layerNode = new DefaultMutableTreeNode(layerDesc);

              model.insertNodeInto(layerNode, dsNode, dsNode.getChildCount());
            }
          }

          model.nodeStructureChanged(dsNode);
          // As in the connection worker, the flag lets this expansion pass the will-expand
          // listener.
          workerExpanding = true;
          try {
            tree.expandPath(new TreePath(dsNode.getPath()));
          } finally {
            workerExpanding = false;
          }
        }
      });

      return null;
    }
  }

  /**
   * Adds a connection node under the provider root. With a null server or editor, a dialog asks
   * for server, editor and credentials. Leaving the labelled block or returning ends the method
   * with nothing added.
   */
  private void addConnection(TreePath path, JTree tree, String serverURL,
    String editor) {
    showmeshit:
    {
      String authUser = null;
      String authPwd = null;

      // The dialog is shown only when a value is missing, and it replaces both values. Credentials
      // are only set here, so a caller passing both values never logs in.
      if (serverURL == null || editor == null) {
        MVServerConnectionPanel connPanel = new MVServerConnectionPanel(serverURL,
                                                                                     editor);

        OlafDialog connDlg =
          new OlafDialog(mainApp.getFrameForDialog(), MessagesBundle.getMessage("Select_data_source"),
                         connPanel);

        connDlg.getHelpButton().setVisible(false);
        connDlg.setVisible(true);

        if (connDlg.isCancelled()) {
          break showmeshit;
        } else {
          serverURL = connPanel.getMapViewerServer();
          editor = connPanel.getEditorName();
          authUser = connPanel.getUser();
          authPwd = connPanel.getPassword();
        }   
      }

      // A blank server or editor entered in the dialog reports an error and stops.
      if (serverURL == null || serverURL.trim().isEmpty()) {
        ErrorDialog.showErrorDialog(null, mainApp.getFrameForDialog(),
          MessagesBundle.getMessage("Undefined_server"), MessagesBundle.getMessage("Error"),
          JOptionPane.ERROR_MESSAGE);        
        break showmeshit;
      }

      if (editor == null || editor.trim().isEmpty()) {
        ErrorDialog.showErrorDialog(null, mainApp.getFrameForDialog(),
          MessagesBundle.getMessage("Undefined_editor_name"), MessagesBundle.getMessage("Error"),
          JOptionPane.ERROR_MESSAGE);        
        break showmeshit;
      }

      URL url = null;
      String jSessionID = null;
      HttpURLConnection connection = null;
      
      try {
        // Without credentials the URL is only parsed. That checks its form but makes no request,
        // and no session id is obtained.
        if(authUser == null || authPwd == null){
          url = new URL(serverURL);
        } else {          
          // credentials are URL-encoded so special characters survive the form body
          if(serverURL.endsWith("/")){
            url = new URL(serverURL+"dataserver/j_security_check");
          } else {
            url = new URL(serverURL+"/dataserver/j_security_check");
          }

          connection = (HttpURLConnection) url.openConnection();
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
          try (OutputStream out = connection.getOutputStream()) {
            out.write(("j_username="+URLEncoder.encode(authUser, "UTF-8")+"&j_password="+URLEncoder.encode(authPwd, "UTF-8")).getBytes("UTF-8"));
          }
          int idx = -1;
          int connResponse = connection.getResponseCode();

          // Any status other than 200 shows an error with the code and returns. The finally block
          // still disconnects.
          if (connResponse != HttpURLConnection.HTTP_OK) {
            ErrorDialog.showErrorDialog(new Exception("Unauthorized code: "+connResponse), mainApp.getFrameForDialog(),
              MessagesBundle.getMessage("Undefined_server"), MessagesBundle.getMessage("Error"),
              JOptionPane.ERROR_MESSAGE);        
            return;
          }
        
          if (connection.getHeaderField("Set-Cookie") != null) {
              // The id is the Set-Cookie value up to its first semicolon, with the JSESSIONID=
              // prefix removed, e.g. "JSESSIONID=ABC123; Path=/" gives "ABC123".
              jSessionID = connection.getHeaderField("Set-Cookie").split(";", 2)[0];
            
              if (jSessionID != null) {
                jSessionID = jSessionID.replace("JSESSIONID=", "");
              }
          } else {
            // With no cookie, the id is looked for in the connection's final URL. The 11 skipped
            // characters are "jsessionid=", so ".../map;jsessionid=XYZ" gives "XYZ".
            String urlString = connection.getURL().toString();

            if (urlString != null) {
              idx = urlString.indexOf("jsessionid");
            } 
            if (idx > -1) {
              jSessionID = urlString.substring(idx + 11);
            }
          }
        }
      }catch (MalformedURLException ex) {
        ErrorDialog.showErrorDialog(ex, mainApp.getFrameForDialog(),
                MessagesBundle.getMessage("Undefined_server"), MessagesBundle.getMessage("Error"),
                JOptionPane.ERROR_MESSAGE);        
        return;     
      } catch (IOException ioex) {
        ErrorDialog.showErrorDialog(ioex, mainApp.getFrameForDialog(),
                MessagesBundle.getMessage("Undefined_server"), MessagesBundle.getMessage("Error"),
                JOptionPane.ERROR_MESSAGE);        
        return;
      } finally {
        // Runs on every exit from the try, including the early returns.
        if (connection != null) {
          connection.disconnect();
        }
      }
    
      // The duplicate check ignores case on both server and editor, and runs only after any login.
      // A duplicate reports an error and adds nothing.
      for (MVConnection c : connections) {
        if (serverURL.equalsIgnoreCase(c.getServerURL()) &&
          editor.equalsIgnoreCase(c.getEditor())) {
          ErrorDialog.showErrorDialog(null, mainApp.getFrameForDialog(),
            MessagesBundle.getMessage("Connection_exists"), MessagesBundle.getMessage("Error"),
            JOptionPane.ERROR_MESSAGE);        
          break showmeshit;
        }
      }
        
      // The selected path ends at the connect entry, so its parent is the provider root.
      DefaultMutableTreeNode root =
        (DefaultMutableTreeNode)path.getPathComponent(path.getPathCount() - 2);
      DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
      MVConnection conn = new MVConnection(serverURL, editor, mainApp, jSessionID);
      EmptyNonLeaf placeHolderNode = new EmptyNonLeaf(conn);
      
      placeHolderNode.setWorking(true);
      // Inserted just after the connect entry. Marking it working first makes it render
      // "Working..." and blocks a second load until the worker finishes.
      model.insertNodeInto(placeHolderNode, root, 1);
            
      new GetDataSourcesWorker(conn, placeHolderNode, tree).execute();
    }
  }

  /**
   * A tree cell render should be used to paint nodes for your layer's tree.
   * @return TreeCellRenderer
   */
  public TreeCellRenderer getTreeCellRenderer() {
    return new MyTreeCellRenderer();
  }

  /**
   * A tree node that counts as a non-leaf whenever it is not loading, so the tree shows an expand
   * handle before any children exist, and expanding it is what starts lazy loading. While working
   * it counts as a leaf.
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
    public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean selected, boolean expanded, boolean leaf, int row,
      boolean hasFocus) {
      Object obj = ((DefaultMutableTreeNode)value).getUserObject();
      String txt = "";
      Icon icon = null;

      // The working check comes first, so any loading node shows "Working..." with the refresh
      // icon, whatever object it holds.
      if (value instanceof EmptyNonLeaf && ((EmptyNonLeaf)value).isWorking()) {
        txt = "Working...";
        icon = Icons.getIcon("refresh.png");
      } else if (obj instanceof MVLayerProvider) {
        txt = ((MVLayerProvider)obj).getProviderName();
      } else if (obj instanceof MVConnection) {
        MVConnection conn = (MVConnection)obj;

        txt = conn.getServerURL();

        icon =
            Icons.getIcon("db_connected.png");
      } else if (obj instanceof MVConnection.DataSource) {
        txt = ((MVConnection.DataSource)obj).getName().toUpperCase();

        icon = Icons.getIcon("dbuser.gif");
      } else if (obj instanceof String) {
        // Reference comparison: only nodes built with the shared constants get the connect or
        // new-layer icons.
        if (ADDCONNECTION == obj) {
          icon = Icons.getIcon("connect_ena.png");
        } else if (NEWLAYER == obj) {
          icon = Icons.getIcon("add_sm_ena.png"); 
        }  
        txt = obj.toString(); // this can be a GEOMLAYERS, TILECACHES, etc
      } else { // this can be an actual layer ... get the proper layer provider
        // Any other user object is taken as a layer description, whose parent is a data source
        // node and whose grandparent is a type node. Painting is handed to that data source's
        // provider for the type.
        EmptyNonLeaf dsNode = (EmptyNonLeaf)((TreeNode)value).getParent();
        EmptyNonLeaf typeNode = (EmptyNonLeaf)dsNode.getParent();
        MVConnection.DataSource ds = (MVConnection.DataSource)dsNode.getUserObject();
        String type = (String)typeNode.getUserObject();
        LayerProvider prov = ds.getLayerProviders().get(type);

        return prov.getTreeCellRenderer()
                   .getTreeCellRendererComponent(tree, value, selected,
          expanded, leaf, row, hasFocus);
      }

      JLabel label =
          (JLabel)super.getTreeCellRendererComponent(tree, txt, selected,
          expanded, leaf, row, hasFocus);

      if (icon != null) {
        label.setIcon(icon);
      }

      return label;
    }
  }

  /**
   * No expansion listener is provided; nodes are loaded lazily through
   * the tree will-expand listener.
   * 
   * @return always null
   */
  public TreeExpansionListener getTreeExpansionListener() {
    return null;
  }

  /**
   * Returns a listener that lazily populates a node's children when the
   * node is about to be expanded. The expansion itself is vetoed; the
   * background workers expand the node once its children are loaded.
   * 
   * @return TreeWillExpandListener
   */
  public TreeWillExpandListener getTreeWillExpandListener() {
    return new TreeWillExpandListener() {
        public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
          // Expansions made by the workers pass unchanged. Every other expansion first triggers
          // population and is then vetoed; the workers expand connection and data source nodes
          // once loading ends.
          if (workerExpanding) {
            return;
          }
          populate(evt.getPath(), (JTree)evt.getSource());
          throw new ExpandVetoException(evt);
        }

        public void treeWillCollapse(TreeExpansionEvent evt) {
        }
      };
  }

  /**
   * Returns a listener for selections in the layer tree. Selecting the
   * "connect to server" node opens the connection dialog; selections of
   * provider, connection, type and data source nodes are cleared.
   * @return TreeSelectionListener
   */
  public TreeSelectionListener getTreeSelectionListener() {
    return new TreeSelectionListener() {
        // Set around removeSelectionPath so that the selection event caused by removing the path
        // is ignored.
        boolean supressEvent = false;
        public void valueChanged(TreeSelectionEvent evt) {
          TreePath newSel = evt.getNewLeadSelectionPath();

          if (!supressEvent && newSel != null) {
            if (newSel.getLastPathComponent() instanceof DefaultMutableTreeNode) {
              DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)newSel.getLastPathComponent();
              Object obj = node.getUserObject();

              // Provider, connection, type and data source nodes, and the two action entries,
              // never stay selected. Only layer nodes keep a selection.
              if (node instanceof EmptyNonLeaf || ADDCONNECTION == obj ||
                NEWLAYER == obj) {
                TreeSelectionModel selModel =
                  ((JTree)evt.getSource()).getSelectionModel();

                if (ADDCONNECTION == obj) {
                  // Passing null for both server and editor forces the connection dialog. The
                  // selection is cleared only after addConnection returns.
                  addConnection(newSel, (JTree)evt.getSource(), null, null);
                }

                supressEvent = true;
                selModel.removeSelectionPath(newSel);
                supressEvent = false;
              }
            }
          }
        }
      };
  }

  /**
   * No mouse listener is provided by this layer provider.
   * @return always null
   */
  public MouseListener getMouseListener() {
    return null;
  }

  /**
   * No mouse motion listener is provided by this layer provider.
   * @return always null
   */
  public MouseMotionListener getMouseMotionListener() {
    return null;
  }

  /**
   * No mouse wheel listener is provided by this layer provider.
   * @return always null
   */
  public MouseWheelListener getMouseWheelListener() {
    return null;
  }

  /**
   * Compares two given URL and if they are same like localhost:8080 = 127.0.0.1:8080 both are localhost with
   * same port.
   * @param serverURL
   * @param mvconnServerURL
   * @return boolean true/false
   */
  private boolean areSameLocalHosts(String serverURL, String mvconnServerURL) {
    // A null on either side means no match.
    if (serverURL == null || mvconnServerURL == null) {
        return false;
    }
    
    String tempServerURL = serverURL.toLowerCase();
    String tempMVconnURL = mvconnServerURL.toLowerCase();
    
    try {
        // If the local host cannot be resolved, the catch below returns false.
        InetAddress ownIP = InetAddress.getLocalHost();
        String ip = ownIP.getHostAddress();

        boolean svIsLocalHost = false;

        if (serverURL.toLowerCase().indexOf("localhost:") > -1) {
          svIsLocalHost = true;
        } else if (serverURL.toLowerCase().indexOf("127.0.0.1:") > -1) {
          svIsLocalHost = true;
          tempServerURL = tempServerURL.replaceFirst("127.0.0.1:", "localhost:");
        } else if (serverURL.toLowerCase().indexOf(ip + ":") > -1) {
          svIsLocalHost = true;
          tempServerURL = tempServerURL.replaceFirst(ip + ":", "localhost:");
        }

        boolean mvconnIsLocalHost = false;

        if (mvconnServerURL.toLowerCase().indexOf("localhost:") > -1) {
          mvconnIsLocalHost = true;
        } else if (mvconnServerURL.toLowerCase().indexOf("127.0.0.1:") > -1) {
          mvconnIsLocalHost = true;
          tempMVconnURL = tempMVconnURL.replaceFirst("127.0.0.1:", "localhost:");
        } else if (mvconnServerURL.toLowerCase().indexOf(ip + ":") > -1) {
          mvconnIsLocalHost = true;
          tempMVconnURL = tempMVconnURL.replaceFirst(ip + ":", "localhost:");
        }

        if (!svIsLocalHost || !mvconnIsLocalHost || !tempServerURL.equalsIgnoreCase(tempMVconnURL)) {
          return false;
        }

    } catch (Exception ex) {
        return false;
    }

    return true;
  }
}
