/*
 * Builds map-editor layers from WFS servers and offers them in a Swing tree whose root expands to
 * an "add connection" entry plus one node per known server. Choosing that entry opens a connection
 * dialog, then a background worker reads and caches the server's capabilities and swaps a
 * "Working..." placeholder for a connection node listing its feature types. Picking a feature type
 * (getEditorObject), or restoring a layer from XML (public createLayer), goes through the private
 * createLayer, which resolves capabilities and attribute types, settles the geometry attribute and
 * attaches a WFS theme producer. Credentials live in the static addConnAuthParams table and are
 * registered with WSAuthenticator only for URLs with the same origin as the server the user
 * entered.
 */
package oracle.mdeditor.wfs.layer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import oracle.maps.core.Layer;
import oracle.maps.util.PropertySupportObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.layer.LayerProvider;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.mdeditor.wfs.ui.WFSConnectionPanel;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.WFSTheme;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.theme.WFSThemeProducer;
import oracle.sdovis.util.WSAuthenticator;
import oracle.sdovis.util.WfsCapabilities;
import oracle.sdovis.util.WfsFeatureType;
import oracle.spatial.security.ChecksumHelper;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Provides WFS layers from different servers. It implements LayerProvider interface.
 */
public class WFSLayerProvider implements LayerProvider {

	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
	/**
	 * Passed as the timeout to every capabilities, DescribeFeatureType and theme request made
	 * here.
	 */
	private final int timeout = 30000;
	/**
	 * Appended to the URL to form the capabilities cache key and passed as the version to each
	 * read.
	 */
	private final String version = "1.0.0";
	
	protected MainAppPanel mainApp = null;
	/**
	 * Filled by GetCapabilitiesWorker after each successful read and replayed by populate on the
	 * root's first expansion.
	 */
	protected ArrayList<WfsCapabilities> connections = new ArrayList<>();
	/**
	 * The root's user object is this provider, which the renderer shows through getProviderName.
	 */
	protected EmptyNonLeaf rootNode = new EmptyNonLeaf(WFSLayerProvider.this);
    
    /**
     * Tree nodes hold this exact String instance, so the renderer and selection listener find the
     * entry with ==, not equals.
     */
    protected static final String ADDCONNECTION = "Connect to WFS server";
    // authentication parameters keyed by lower-cased server URL
    protected static Hashtable<String, ArrayList<String>> addConnAuthParams = new Hashtable<>();

    public WFSLayerProvider(MainAppPanel mainApp) {
		super();
		this.mainApp = mainApp;
	}

    @Override
    public Layer createLayer(Element xmlElement) {
      // Used when a layer is restored from XML: with no capabilities or feature type given, the
      // private overload fetches them from the stored server URL.
      return createLayer(xmlElement, null, null);
    }

  /**
   * Returns null when the class cannot be instantiated or no geometry attribute can be settled;
   * returns the layer without a theme producer when capabilities or attribute types cannot be
   * read.
   */
  private Layer createLayer(Element xmlElement, WfsCapabilities capabilities, WfsFeatureType wfstype) {
    WFSLayer layer = null;

    // The element must carry a class attribute naming a WFSLayer type; otherwise no layer is made.
    String className = xmlElement.getAttribute("class");
    if (className != null && !className.trim().isEmpty()) {
      try {
        // A missing class, a failed instantiation, a non-WFSLayer type or a fromXMLElement failure
        // all land in the catch, leaving layer null.
        WFSLayer created = (WFSLayer) Class.forName(className).newInstance();
        created.fromXMLElement(xmlElement);
        layer = created;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    
    if (layer == null) {
      return null;
    }

    // Create and attach theme imp to data set layer
    String serverURL = layer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.serverURL");
    String featTypeName = layer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.featureTypeName");
    String geomColumn = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
    // Properties can hold the text "null" in any case; that text is treated like an absent value
    // here and for the user and password below.
    if (geomColumn != null && geomColumn.equalsIgnoreCase("null")) {
      geomColumn = null;
    }

    String authUser = layer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationUser");
    if (authUser != null && authUser.equalsIgnoreCase("null")) {
      authUser = null;
    }
    
    String authPwd = layer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationPassword");
    if (authPwd != null && authPwd.equalsIgnoreCase("null")) {
      authPwd = null;
    }
    // Only values of 32 or more characters go through decAsc; shorter values are used exactly as
    // stored.
    if (authPwd != null && authPwd.length() >= 32) {
      // decrypt password
      authPwd = ChecksumHelper.decAsc(authPwd);
    }

    // Null only on the restore path: getEditorObject already supplies both capabilities and
    // feature type, so no new request is made for them.
    if (capabilities == null) {
      String featNSAlias = layer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.featureTypeNSAlias");
      try {
        capabilities = getCapabilities(serverURL, authUser, authPwd);
        if (capabilities != null) {
          Iterator types = capabilities.getFeatureTypes().iterator();
          while (types.hasNext()) {
            WfsFeatureType type = (WfsFeatureType) types.next();
            if (type.getName() != null) {
              // The feature type must match both the stored name and the namespace alias, ignoring
              // case; if none matches, wfstype stays null and the layer comes back without a
              // theme.
              if (type.getName().equalsIgnoreCase(featTypeName)
                      && type.getNameSpaceAlias().equalsIgnoreCase(featNSAlias)) {
                wfstype = type;
                break;
              }
            }
          }
        }
      } catch (Exception ex) {
        // Covers an empty URL, an unreadable server, a server without transaction support, and
        // errors raised during the type search.
        log.warning("Unable to read capabilities: " + ex.getMessage());
        return layer;
      }
    }

    if (capabilities != null && wfstype != null) {
      // Attribute types are read once per feature type object; the GET endpoint is used when
      // present, POST only as a fallback.
      if (wfstype.getAttributeTypes() == null) {
        String describeUrl_get = capabilities.describeFeatureTypeGetURL();
        String describeUrl_post = capabilities.describeFeatureTypePostURL();
        if (describeUrl_get != null) {
          wfstype.readAttributesWithTypesUsingHttpGet(describeUrl_get,
                  (long) timeout, version);
        } else if (describeUrl_post != null) {
          wfstype.readAttributesWithTypesUsingHttpPost(describeUrl_post,
                  (long) timeout, version);
        }

        // Still null after the read (neither endpoint listed, or the read failed), so the layer is
        // returned without a theme producer.
        if (wfstype.getAttributeTypes() == null) {
          log.warning("Attribute types list is null.");
          return layer;
        }
      }

      StylingRule styleRule = new StylingRule();
      ArrayList<String> geomAttrs = new ArrayList<>();
      // Sorts attributes by their declared type: names whose type passes isOGCgeometryType are
      // geometry candidates, and the rest become the styling rule's attribute columns.
      ArrayList<String> nonGeomAttrs = new ArrayList<>(wfstype.getAttributeTypes().size());
      Set<Map.Entry> entries = wfstype.getAttributeTypes().entrySet();
      for (Map.Entry e : entries) {
        String attrName = e.getKey().toString();
        String attrType = e.getValue().toString();
        if (isOGCgeometryType(attrType)) {
          geomAttrs.add(attrName);
        } else {
          nonGeomAttrs.add(attrName);
        }
      }
      styleRule.setAttributeColumns(nonGeomAttrs.toArray(new String[nonGeomAttrs.size()]));
      // A geometry column already stored on the layer is kept. Otherwise a single geometry
      // candidate is picked without asking, and zero or several candidates open a dialog.
      if (geomColumn == null) {
        if (geomAttrs.size() == 1) {
          geomColumn = geomAttrs.get(0);
        } else {
          // The panel lists every attribute name, not only the geometry candidates, so the user
          // may pick any attribute.
          SpatialAttributePanel panel = new SpatialAttributePanel(wfstype.getAttributeTypes());
          OlafDialog dlg = new OlafDialog(mainApp.getFrameForDialog(), "", panel);
          dlg.setVisible(true);

          if (!dlg.isCancelled()) {
            geomColumn = panel.getSpatialColumn();
          }
        }

        // The property is written even when the dialog was cancelled and the value is null, and
        // the method then returns null just below.
        layer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn", geomColumn);
      }

      if (geomColumn == null) {
        log.warning("WFS layer geometry attribute is null.");
        return null;
      }

      // The null slots are filled by nothing in this file; the one styling rule carries only the
      // non-geometry attribute columns gathered above.
      WFSThemeDefinition themeDef = new WFSThemeDefinition(
              layer.getName(), // theme name
              null,
              serverURL, // server url
              null,
              featTypeName, // feature type name
              geomColumn, // feature geometry
              new StylingRule[]{styleRule}, // styling rules
              null,
              null);

      // Credentials are set on the definition before readCapabilities runs, and the same timeout
      // value is given to the theme's decorator.
      themeDef.setAuthentication(authUser, authPwd);
      themeDef.readCapabilities(timeout);

      WFSTheme theme = new WFSTheme(themeDef);
      theme.getDecorator().setRequestTimeout(timeout);
      WFSThemeProducer producer = new WFSThemeProducer(theme);
      layer.setThemeProducer(producer);
    }

    return layer;
  }

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public String getProviderName() {
		return "WFS layers";
	}
	
	@Override
	public Layer getEditorObject(TreePath path) {    
    
    // Expects the tree shape root, connection node, feature type node: the last user object is the
    // WfsFeatureType and the one before it is the WfsCapabilities.
    Object[] objPath = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObjectPath();    
    WfsFeatureType wfstype = (WfsFeatureType)objPath[objPath.length - 1];
    WfsCapabilities capabilities = (WfsCapabilities)objPath[objPath.length - 2];
    
    PropertySupportObject props = new PropertySupportObject(this);
    props.setProperty("oracle.maps.core.Layer.name", wfstype.getName());
    // The capabilities GetCapabilities URL becomes the layer's server URL, so a later restore
    // calls getCapabilities with it and uses it as the cache key.
    props.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.serverURL", capabilities.getCapabilitiesGetURL());
    props.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.featureTypeName", wfstype.getName());
    props.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.featureTypeNSAlias", wfstype.getNameSpaceAlias());
    props.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.featureTypeNSURI", wfstype.getNameSpaceAliasURL());
    // The lookup uses the lowercased capabilities URL. getCapabilities also stores credentials
    // under that URL when it differs from the entered one, so servers that report another
    // GetCapabilities address still match.
    ArrayList<String> authParams = addConnAuthParams.get(capabilities.getCapabilitiesGetURL().toLowerCase());
    if (authParams != null) {
      props.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationUser", authParams.get(0));
      // The password is stored encoded with encAsc; createLayer passes it through decAsc only when
      // the stored text is at least 32 characters long.
      props.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationPassword",
              ChecksumHelper.encAsc(authParams.get(1)));
    }

    // Wraps the properties in a <layer class="..."> element, the same form the public createLayer
    // reads, so both paths share one build step.
    XMLDocument doc = new XMLDocument();
    doc.setXmlVersion("1.0");
    Element root = doc.createElement("layer");
    root.setAttribute("class", WFSLayer.class.getCanonicalName());

    if (props.size() > 0) {
      try {
        Element propsElem = props.toXMLElement();
        if (propsElem != null) {
          root.appendChild(doc.adoptNode(propsElem));
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      } catch (SAXException ex) {
        ex.printStackTrace();
      }
    }

    // Passing the known capabilities and type skips the server lookup in createLayer, though
    // attribute types may still be fetched.
    return createLayer(root, capabilities, wfstype);
  }
    
	@Override
	public Layer removeEditorObject(TreePath layerDesc) {
		return null;
	}

    @Override
	public DefaultMutableTreeNode getProviderRootNode() {
        return rootNode;
	}

	@Override
	public TreeCellRenderer getTreeCellRenderer() {
		return new MyTreeCellRenderer();
	}

    private class MyTreeCellRenderer extends DefaultTreeCellRenderer {

      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
              boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Every node in this tree is assumed to be a DefaultMutableTreeNode; the label text is
        // taken from the user object, not from the node.
        Object obj = ((DefaultMutableTreeNode) value).getUserObject();
        String txt = "";
        Icon icon = null;

        // Placeholders have empty user objects, so the working flag is checked before the type
        // dispatch.
        if (value instanceof EmptyNonLeaf && ((EmptyNonLeaf) value).isWorking()) {
          txt = "Working...";
          icon = Icons.getIcon("refresh.png");
        } else {
          if (obj instanceof WFSLayerProvider) {
            txt = ((WFSLayerProvider) obj).getProviderName();
          } else if (obj instanceof WfsCapabilities) {
            txt = ((WfsCapabilities) obj).getServiceName();
            icon = Icons.getIcon("db_connected.png");
          } else if (obj instanceof WfsFeatureType) {
            WfsFeatureType type = (WfsFeatureType) obj;
            // A type with alias "topp", name "states" and SRS "EPSG:4326" shows as "topp:states
            // [EPSG:4326]".
            txt = type.getNameSpaceAlias() + ":" + type.getName() + " [" + type.getSRS() + "]";
            icon = Icons.getIcon("earth16.gif");
          } else {
            txt = obj.toString();
            if (WFSLayerProvider.ADDCONNECTION == obj) {
              icon = Icons.getIcon("connect_ena.png");
            }
          }
        }

        // The built text, not the node, is passed to the default renderer, which yields the JLabel
        // that gets the chosen icon.
        JLabel label = (JLabel) super.getTreeCellRendererComponent(tree,
                txt, selected, expanded, leaf, row, hasFocus);
        if (icon != null) {
          label.setIcon(icon);
        }

        return label;
      }
  }

	@Override
	public TreeExpansionListener getTreeExpansionListener() {
		return null;
	}

	@Override
	public TreeWillExpandListener getTreeWillExpandListener() {
		return new TreeWillExpandListener() {

            @Override
            public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
                // Fills the tree lazily just before a node opens; the JTree is taken from the
                // event source so its model can be updated.
                populate(evt.getPath(), (JTree) evt.getSource());
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent evt) {
            }
        };
	}
	
	
	private void populate(TreePath path, JTree tree) throws ExpandVetoException {  
        
		// The cast assumes every expandable node is an EmptyNonLeaf; plain DefaultMutableTreeNode
		// feature-type nodes are leaves and never reach here.
		EmptyNonLeaf root = (EmptyNonLeaf) path.getLastPathComponent();
		Object obj = root.getUserObject();
		
		// Runs only the first time the provider root opens; later connections are inserted by the
		// worker, so rebuilding is skipped to avoid duplicate nodes.
		if (obj instanceof WFSLayerProvider && root.getChildCount() == 0) {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            root.removeAllChildren();
            // The add-connection entry always takes index 0; addConnection relies on this when it
            // puts the placeholder at index 1.
            model.insertNodeInto(new DefaultMutableTreeNode(ADDCONNECTION), root, root.getChildCount());
            
            for (WfsCapabilities conn : connections) {            	
            	EmptyNonLeaf connectionNode = new EmptyNonLeaf(conn);
            	model.insertNodeInto(connectionNode, root, root.getChildCount());
            }            
            model.nodeStructureChanged(root);
		}
	}

	@Override
	public TreeSelectionListener getTreeSelectionListener() {
		return new TreeSelectionListener() {
			
			// Set while the listener clears the selection itself, because removeSelectionPath
			// fires another valueChanged that must be ignored.
			boolean supressEvent = false;
			
            @Override
            public void valueChanged(TreeSelectionEvent evt) {
                TreePath newSel = evt.getNewLeadSelectionPath();

                if (!supressEvent && newSel != null && newSel.getLastPathComponent() instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) newSel.getLastPathComponent();
                    Object obj = node.getUserObject();

                    // Connection nodes, the provider root and the add-connection entry are
                    // deselected after handling, so clicking the same node again fires a fresh
                    // selection event.
                    if (node instanceof EmptyNonLeaf || WFSLayerProvider.ADDCONNECTION == obj) {

                        TreeSelectionModel selModel = ((JTree) evt.getSource()).getSelectionModel();
                        if (WFSLayerProvider.ADDCONNECTION == obj) {
                            // The dialog runs before the selection is cleared; it is modal, so the
                            // tree keeps this selection until the dialog closes.
                            addConnection(newSel, (JTree) evt.getSource());
                        }

                        supressEvent = true;
                        selModel.removeSelectionPath(newSel);
                        supressEvent = false;
                    }
                }
            }   
		};
	}

	private void addConnection(TreePath path, JTree tree) {

		String baseURL = null;
        // The connection panel is always given a null base URL here.
        WFSConnectionPanel connPanel = new WFSConnectionPanel(baseURL);
        
        OlafDialog connDlg = new OlafDialog(mainApp.getFrameForDialog(),
                                            MessagesBundle.getMessage("Select_data_source"),
                                            connPanel); 
        connDlg.getHelpButton().setVisible(false);
        connDlg.setVisible(true);
        
        if (connDlg.isCancelled()) {
        	return;
        }
        
        String serverURL = connPanel.getServer();
        if (serverURL == null || serverURL.trim().isEmpty()) {
        	// A blank server URL stops here with an error dialog, before any tree node or
        	// credential entry is created.
        	ErrorDialog.showErrorDialog(null, mainApp.getFrameForDialog(), "error", "error", 0);
        	return;
        }
        
        //add new connection
        String ufVersion = connPanel.getVersion();
        String authUser = null;
        String authPwd = null;
        
        // Credentials are collected only when the panel's authentication option is on; otherwise
        // both stay null and any stored credentials for this URL are removed below.
        if (connPanel.isAuthenticationEnabled()) {
        	authUser = connPanel.getUser();
        	authPwd = connPanel.getPassword();
        }
        try {
		  // The URL object is built only to reject malformed input before the background read
		  // starts.
		  URL url = new URL(serverURL);
        } catch (MalformedURLException ex) {
          ErrorDialog.showErrorDialog(null, mainApp.getFrameForDialog(),
                                      MessagesBundle.getMessage("Error"),
                                      MessagesBundle.getMessage("Error"), 0);
        	return;
        }
        
        // The parent of the selected add-connection node, which is the provider root that the
        // worker later edits through the rootNode field.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) path.getPathComponent(path.getPathCount() - 2);
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        EmptyNonLeaf placeHolderNode = new EmptyNonLeaf("");
        placeHolderNode.setWorking(true);
        
        // Index 1 puts the "Working..." placeholder right after the add-connection entry; the
        // worker later finds it by identity and replaces it.
        model.insertNodeInto(placeHolderNode, root, 1);
		if (authUser != null && authPwd != null) {
		  ArrayList<String> authParams = new ArrayList<>();
		  authParams.add(authUser);
          authParams.add(authPwd);
          addConnAuthParams.put(serverURL.toLowerCase(), authParams);
        } else {
		  addConnAuthParams.remove(serverURL.toLowerCase());
		}
        // The read runs off the event thread through SwingWorker.execute; tree changes come back
        // through invokeLater.
        new GetCapabilitiesWorker(serverURL, authUser, authPwd, placeHolderNode, tree).execute();
	}

    /**
     * Returns cached capabilities when present; otherwise reads them over HTTP GET, registers
     * credentials, requires a transaction endpoint, caches the result and returns it. It never
     * returns null: every failure throws.
     */
    private WfsCapabilities getCapabilities(String url, String user, String pwd) throws Exception {
      WfsCapabilities capabilities = null;

      // validate params
      if (url == null || url.trim().length() == 0) {
        throw new Exception("Unable to get Capabilities from empmty url.");
      }
      
    CacheGroup cg = CacheMgr2.getGroup("WFS_URL", "WFS_CAPABILITIES");
      if (cg != null) {
        capabilities = (WfsCapabilities) cg.get(url.trim() + WFSLayerProvider.this.version);
      }

      //check if already in cache
      if (capabilities != null) {
        // A cache hit returns before any authenticator registration; credentials are registered
        // only on the read that first filled the cache.
        return capabilities;
      }
      
        //protect url
      WSAuthenticator authenticator = null;
      if (user != null && pwd != null) {
        authenticator = WSAuthenticator.getInstance();
        // The connection URL is both base and target here, so it passes the same-origin check
        // unless it is malformed.
        addProtectedURL(authenticator, url, url, user, pwd);
      }

        capabilities = new WfsCapabilities();
      if (!capabilities.readUsingHttpGet(url, (long) WFSLayerProvider.this.timeout, WFSLayerProvider.this.version)) {
          throw new Exception("Unable to get Capabilities from url: " + url);
      }

    if (user != null && pwd != null) {
      String docGetURL = capabilities.getCapabilitiesGetURL();
      // If the same, don't bother to add.
      if(docGetURL != null && !docGetURL.equalsIgnoreCase(url) && isSameOrigin(url, docGetURL)) {
        ArrayList<String> authParams = new ArrayList<String>();
        authParams.add(user);
        authParams.add(pwd);
        addConnAuthParams.put(docGetURL.toLowerCase(), authParams);
      }
    }

      String transactionGetUrl = capabilities.getTransactionGetURL();
      String transactionPostUrl = capabilities.getTransactionPostURL();

      // if no transaction - do not add connecton
      if (transactionGetUrl == null && transactionPostUrl == null) {
        // Servers offering neither transaction endpoint are rejected and not cached, so each later
        // attempt reads them again.
        throw new Exception("WFS server at " + url + " does not support transaction");
      }
      
      //do complete authentication
      if (authenticator != null) {
        // Only reached when credentials were given; extends the authenticator to the operation
        // endpoints the document lists.
        doCompleteAuthentication(authenticator, url, user, pwd, capabilities);
      }

      // store capabilities in cacheMgr
      if (cg == null) {
          // The cache manager, sub-region and group are created on first use, then the group is
          // fetched again so the put below has a target.
          if (!CacheMgr2.isReady()) {
              CacheMgr2.init();
          }
        CacheMgr2.createSubRegion("WFS_URL");
        CacheMgr2.createGroup("WFS_URL", "WFS_CAPABILITIES");
        cg = CacheMgr2.getGroup("WFS_URL", "WFS_CAPABILITIES");
      }
        
      if (cg != null) {
        cg.put(url.trim() + WFSLayerProvider.this.version, capabilities, 0L);
      }

      return capabilities;
    }

	/**
	 * Reads one server's capabilities off the event thread and builds its connection subtree
	 * there; only the finished subtree is attached to the live tree, inside invokeLater.
	 */
	private class GetCapabilitiesWorker extends SwingWorker {
	    
	    private String user = null;
        private String pwd = null;
        private String url = null;
        private EmptyNonLeaf placeHolder = null;
        private JTree tree = null;
        /**
         * Stays null when the read fails, telling the event-thread step to drop the placeholder
         * without inserting anything.
         */
        private EmptyNonLeaf connRoot = null;
        
        
        public GetCapabilitiesWorker(String url, String user, String pwd, EmptyNonLeaf placeHolder, JTree tree) {
        	super();
        	this.user = user;
        	this.pwd = pwd;
        	this.url = url;
        	this.placeHolder = placeHolder;
        	this.tree = tree;
        }
        
        @Override
        public Object doInBackground() {
            try {
                log.info("Reading WFS capabilities for URL: " + url);
                WfsCapabilities capabilities = getCapabilities(url, user, pwd);
                // The capabilities are recorded in connections before the subtree is built, so
                // populate can list this server if the root is first expanded later.
                if (capabilities != null && WFSLayerProvider.this.connections.add(capabilities)) {
                    connRoot = new EmptyNonLeaf(capabilities);
                    Vector types = capabilities.getFeatureTypes();
                    Iterator entries = types.iterator();
                    while (entries.hasNext()) {
                        
                        // One plain child node per feature type; being plain nodes with no
                        // children, they show as leaves and are what getEditorObject expects as
                        // the last path component.
                        DefaultMutableTreeNode layerNode = new DefaultMutableTreeNode(entries.next());
                        connRoot.add(layerNode);
                    }                    
                } 
                log.info("Done with reading WFS capabilities.");
            } catch (Exception ex) {
                log.severe("Exception: " + ex.getMessage());
                ex.printStackTrace();
                final String errMsg = ex.getMessage();
                // The error dialog is posted to the event thread because Swing components must not
                // be built from the worker thread.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        ErrorDialog.showErrorDialog(null, mainApp.getFrameForDialog(), errMsg,
                                                    MessagesBundle.getMessage("Error"), 0);
                    }
                });
            }
            
            // Runs on both success and failure, so the placeholder is always removed; on success
            // the connection node takes its index and is expanded.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {                    
                    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                    // The placeholder is found by identity among rootNode's children, since other
                    // insertions may have moved it since index 1.
                    int idx = rootNode.getIndex(placeHolder);
                    model.removeNodeFromParent((MutableTreeNode) rootNode.getChildAt(idx));
                    
                    if (connRoot != null) {
                        model.insertNodeInto(connRoot, rootNode, idx);
                        tree.expandPath(new TreePath(connRoot.getPath()));
                    }
                }
            });
            return null;
        }
    }
    
    @Override
	public MouseListener getMouseListener() {
		return null;
	}

    @Override
	public MouseMotionListener getMouseMotionListener() {
		return null;
	}

    @Override
	public MouseWheelListener getMouseWheelListener() {
		return null;
	}
	
	/**
	 * Tree node that always reports itself as expandable, so the tree shows an expand handle
	 * before any children exist; only a working placeholder reports itself as a leaf.
	 */
	private class EmptyNonLeaf extends DefaultMutableTreeNode {
        
        private boolean working = false;

        public EmptyNonLeaf(Object userObject) {
            super(userObject);
        }

        @Override
        public boolean isLeaf() {
            // A working placeholder is a leaf, so it cannot be expanded and never reaches
            // populate.
            return isWorking();
        }
        
        public void setWorking(boolean working) {
        	this.working = working;
        }
        
        public boolean isWorking() {
        	return working;
        }
        
    }
    
        /**
         * Registers each of the ten operation endpoints listed in the capabilities; null endpoints
         * and ones from another origin are filtered out by addProtectedURL.
         */
        private void doCompleteAuthentication(WSAuthenticator authenticator, String url, String user,
                String pwd, WfsCapabilities capabilities) {
            if (authenticator != null && user != null && pwd != null && capabilities != null) {
                
                String describeUrl_get = capabilities.describeFeatureTypeGetURL();
                addProtectedURL(authenticator, url, describeUrl_get, user, pwd);
                String describeUrl_post = capabilities.describeFeatureTypePostURL();
                addProtectedURL(authenticator, url, describeUrl_post, user, pwd);
                String getfeatureGetUrl = capabilities.getFeatureGetURL();
                addProtectedURL(authenticator, url, getfeatureGetUrl, user, pwd);
                String getfeaturePostUrl = capabilities.getFeaturePostURL();
                addProtectedURL(authenticator, url, getfeaturePostUrl, user, pwd);
                String featurewithlockGetUrl = capabilities.getFeatureWithLockGetURL();
                addProtectedURL(authenticator, url, featurewithlockGetUrl, user, pwd);
                String featurewithlockPostUrl = capabilities.getFeatureWithLockPostURL();
                addProtectedURL(authenticator, url, featurewithlockPostUrl, user, pwd);
                String lockfeatureGetURL = capabilities.getLockFeatureGetURL();
                addProtectedURL(authenticator, url, lockfeatureGetURL, user, pwd);
                String lockfeaturePostUrl = capabilities.getLocFeaturePostURL();
                addProtectedURL(authenticator, url, lockfeaturePostUrl, user, pwd);
                String transactionGetUrl = capabilities.getTransactionGetURL();
                addProtectedURL(authenticator, url, transactionGetUrl, user, pwd);
                String transactionPostUrl = capabilities.getTransactionPostURL();
                addProtectedURL(authenticator, url, transactionPostUrl, user, pwd);
                
            }
        }
        
        private static boolean isSameOrigin(String baseUrl, String otherUrl) {
            try {
                URL base = new URL(baseUrl.trim());
                URL other = new URL(otherUrl.trim());
                int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
                int otherPort = other.getPort() == -1 ? other.getDefaultPort() : other.getPort();
                return base.getProtocol().equalsIgnoreCase(other.getProtocol())
                        && base.getHost().equalsIgnoreCase(other.getHost())
                        && basePort == otherPort;
            } catch (MalformedURLException ex) {
                // A malformed URL counts as a different origin, so addProtectedURL and the
                // credential copy in getCapabilities then skip it.
                return false;
            }
        }
        
        private void addProtectedURL (WSAuthenticator authenticator, String baseUrl, String urlString, String user, String pwd){
            // credentials go only to the server the user gave them for
            if (authenticator != null && urlString != null && user != null && pwd != null && isSameOrigin(baseUrl, urlString)) {
                    // strip a trailing '?' before registering the URL
                    if (urlString.endsWith("?")) {
                        authenticator.addProtectedURL(urlString.substring(0, urlString.length() - 1), user, pwd);
                    } else {
                        authenticator.addProtectedURL(urlString, user, pwd);
                    }
                }
        }
        
	/**
	 * Case-insensitive substring test against GML type names: "gml:MultiPolygonPropertyType" is
	 * accepted, "xsd:string" is not, and null is not.
	 */
	private boolean isOGCgeometryType(String type) {
		
		if (type == null) {
			return false;
		}
		
		if (type.toUpperCase().indexOf("AbstractGeometryType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("GeometryCollectionType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("GeometryAssociationType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("GeometryPropertyType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("PointMemberType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("LineStringMemberType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("PolygonMemberType".toUpperCase()) > -1 ||
			
			type.toUpperCase().indexOf("LinearRingMemberType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("LinearRingMemberType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("PointType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("LineStringType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("LinearRingType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("PolygonType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("BoxType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("GeometryCollectionType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("MultiPointType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("MultiLineStringType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("MultiPolygonType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("CoordType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("CoordinatesType".toUpperCase()) > -1 ||
			type.toUpperCase().indexOf("LinearRingMemberType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("LineStringMemberType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("LineStringPropertyType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("MultiGeometryPropertyType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("MultiLineStringPropertyType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("MultiPointPropertyType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("MultiPolygonPropertyType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("PointMemberType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("PointPropertyType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("PolygonMemberType".toUpperCase()) > -1 ||
				type.toUpperCase().indexOf("PolygonPropertyType".toUpperCase()) > -1 ) {
				return true;
			} else {
				return false;
			}
		}
		
    /**
     * a panel that allows for the selection of spatial attribute name
     */
    private class SpatialAttributePanel extends JPanel {

      private JLabel attrSelectLabel = null;
      /**
       * Raw combo box holding the attribute-name keys in the Hashtable's key iteration order.
       */
      private JComboBox attrSelect = new JComboBox();

      /**
       * Every key of the attribute table becomes a choice, whatever its type.
       */
      public SpatialAttributePanel(Hashtable attrTypes) {

        Iterator it = attrTypes.keySet().iterator();
        while (it.hasNext()) {
          Object attrName = it.next();
          attrSelect.addItem(attrName);
        }

        attrSelectLabel = new JLabel(MessagesBundle.getMessage("Label_wfs_select_geom_attr"));
        setLayout(new GridBagLayout());

        // Label in column 0 at its natural size; the combo in column 1 takes all spare width
        // through weightx 1.0 and fill BOTH.
        add(attrSelectLabel, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        add(attrSelect, new GridBagConstraints(1, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
      }

      public String getSpatialColumn() {
        // Reads the current combo selection; with at least one attribute, the combo starts with
        // its first item selected.
        return attrSelect.getSelectedItem().toString();
      }
    }
}
