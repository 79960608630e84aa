/*
 * Lists the spatial tables of one vector type (geometry, annotation text or topology feature)
 * under a tree node, and builds editable layers from them. Expanding the root node is vetoed; a
 * background worker then calls getEditorObjects, which fetches table metadata from the data source
 * once and caches it, and the worker inserts the rows on the event thread and expands the node
 * itself. Passing a table's metadata to getEditorObject(Object) builds a layer: createLayer(meta,
 * props) turns the metadata into an XML layer descriptor, and createLayer(Element) instantiates
 * the named class. Passing the NEWLAYER entry opens a creation dialog for the provider's type
 * instead. The table list, primary keys and topology names are kept in fields that
 * clearEditorObjectCache resets together.
 */
package oracle.spatial.edit.layer;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import oracle.maps.core.Layer;
import oracle.maps.util.PropertySupportObject;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.layer.LayerProvider;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.spatial.edit.ui.CreateAnnotationTextTablePanel;
import oracle.spatial.edit.ui.CreateGeometryTablePanel;
import oracle.spatial.edit.ui.CreateTopologyTablePanel;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * One provider is created per vector type; the type string filters which tables are listed and
 * chooses which creation dialog opens.
 */
public class MVVectorLayerProvider implements LayerProvider {

    /**
     * Supplies the parent frame for dialogs and the edit session whose SRID drives the icon check
     * and the default SRID for new geometry tables.
     */
    protected MainAppPanel mainApp = null;

    // vector layer type: geometry, annotation text or topology feature
    protected String type = SpatialTableMetadata.GEOMETRY_TYPE;

    /**
     * When null, every server fetch and creation method returns early, so getEditorObjects yields
     * null and no new table can be created.
     */
    protected AbstractDataSource dataSource = null;

    // list simple layers so that we don't have to reconnect & get metadata every time we need the list
    protected Vector<SpatialTableMetadata> cache = null;

    // caches primary keys for tables
    protected Hashtable<String, String> tablePKeys = new Hashtable<String, String>();

    /**
     * Stays null until fetchTopologyNames succeeds, so a failed fetch is retried on the next call;
     * while it is null, geometry tables ending in _NODE$, _EDGE$ or _FACE$ cannot be turned into
     * layers.
     */
    protected Vector<String> topologyNames = null;
    
    /**
     * Always compared by identity (==), never by equals, so no real table's metadata can be
     * mistaken for it; it is the first row of every listing and triggers the create dialog.
     */
    protected static final SpatialTableMetadata NEWLAYER = new SpatialTableMetadata(); // dummy table with no name only matches one instance

    /**
     * One renderer instance is shared by every row; its inner class reads this provider's type and
     * NEWLAYER.
     */
    protected TreeCellRenderer cellRenderer = new MyTreeCellRenderer();

    /**
     * The type is later compared with equals against each table's type, so only tables whose type
     * string matches exactly are listed.
     */
    public MVVectorLayerProvider(String type, MainAppPanel mainApp, AbstractDataSource dataSource) {
        this.type = type;
        this.mainApp = mainApp;
        this.dataSource = dataSource;
    }

    @Override
    public String getProviderName() {
        // Capitalises only the first letter, for example a type of geometry gives Geometry layers;
        // an empty type string makes substring throw.
        return type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase() + " layers";
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Resets all four caches, so the next getEditorObjects, primary key or topology lookup goes
     * back to the data source; with dataSource null those lookups return early until it is
     * assigned again.
     */
    public void clearEditorObjectCache() {
        dataSource = null;
        cache = null;
        tablePKeys = new Hashtable<String, String>();
        topologyNames = null;
    }

    /**
     * Returns null when no metadata could be fetched; otherwise NEWLAYER followed by the tables of
     * this provider's type in name order. For example, cached tables roads (geometry), labels
     * (annotation) and parcels (geometry) on a geometry provider give NEWLAYER, parcels, roads.
     */
    public SpatialTableMetadata[] getEditorObjects() {
        fetchLayerMetadata(); // get the table list from the server if not already done

        if (cache == null) {
            return null;
        }

        // sort tables by names
        Collections.sort(cache, new Comparator<SpatialTableMetadata>() {
            @Override
            public int compare(SpatialTableMetadata o1, SpatialTableMetadata o2) {
                // String compareTo is case-sensitive, so upper-case names sort before lower-case
                // ones; a table with a null name would throw here.
                return o1.getName().compareTo(o2.getName());
            }
        });

        // only keep the layers matching the type we are interested in
        ArrayList<SpatialTableMetadata> list = new ArrayList<SpatialTableMetadata>(cache.size() + 1);
        // NEWLAYER goes in before the filter runs so it stays first whatever the sort order; the
        // extra capacity slot is reserved for it.
        list.add(NEWLAYER);
        for (SpatialTableMetadata stm : cache) {
            // The cached Vector itself was sorted in place above, so the filtered copy inherits
            // that order.
            if (stm.getType().equals(type)) {
                list.add(stm);
            }
        }
        return list.toArray(new SpatialTableMetadata[list.size()]);
    }
    
    @Override
    public Layer getEditorObject(TreePath layerDesc) {
        // Tree-path lookups produce no layer; layers are built through the Object overload below.
        return null;
    }

    public Layer getEditorObject(Object layerDesc) {
        // Only real table metadata takes this branch; null, NEWLAYER and any other object fall
        // through to the create dialog for the provider's type.
        if (layerDesc != null && layerDesc != NEWLAYER && (layerDesc instanceof SpatialTableMetadata)) {
            return createLayer((SpatialTableMetadata) layerDesc, null);
        }

        // Any type other than annotation text or topology feature, including an unrecognised one,
        // opens the geometry table dialog.
        if (type.equals(SpatialTableMetadata.ANNOTATION_TYPE)) { 
            return createAnnotationTextTable();               
        } else if (type.equals(SpatialTableMetadata.TOPOFEATURE_TYPE)) {
            return createTopologyFeatureTable();            
        } else {
           return createGeomTable(); 
        }
    }

    /**
     * Remove a layer defined by the pair (tablepath, type).
     * @param layerpath
     * @return always null
     */
    @Override
    public Layer removeEditorObject(TreePath layerpath) {
        return null;
    }

    @Override
    public Layer createLayer(Element xmlElement) {
        Layer layer = null;
        String className = xmlElement.getAttribute("class");
        // In DOM, getAttribute returns an empty string for an absent attribute, so the trim check
        // is what rejects a descriptor with no class.
        if (className != null && !className.trim().isEmpty()) {
            try {
                // A class that is not a Layer fails this cast with a ClassCastException, which the
                // catch below turns into a null result.
                Layer created = (Layer) Class.forName(className).newInstance();
                // custom param for mapviewer server layer class
                if (dataSource != null) {
                    String jsessionid = dataSource.getConnectionProperties().getProperty("jsessionID");
                    if (jsessionid != null && !jsessionid.trim().isEmpty()) {
                        // The session id is set before fromXMLElement runs, so it is already
                        // present on the layer while it reads its descriptor.
                        created.setProperty("oracle.lbs.mapviewer.jsessionID", jsessionid);
                    }
                }
                created.fromXMLElement(xmlElement);
                layer = created;
            } catch (Exception ex) {
                // Any failure is printed, and null is returned.
                ex.printStackTrace();
            }
        }
        return layer;
    }

    /**
     * Picks the row icon: an add icon for NEWLAYER, an error icon when the table's SRID conflicts
     * with the session, otherwise one icon per table type; an unknown type yields null and the
     * renderer keeps its default icon.
     */
    private Icon getLayerIcon(SpatialTableMetadata meta) {
        Icon icon = null;
        if (meta == NEWLAYER) {
            icon = Icons.getIcon("addtable.png");
        } else {
            // don't allow layers whose SRID doesn't match the one from the edit session
            int sessionSRID = 0;
            // A session that is not an MDSEditSession leaves sessionSRID at 0, which disables the
            // mismatch check below.
            EditSession ed = mainApp.getEditSessionPanel().getEditSession();
            if (ed instanceof MDSEditSession) {
                sessionSRID = ((MDSEditSession) ed).getSRID();
            }
            // All four tests must pass for the error icon: with a session SRID of 100, a table
            // with SRID 200 gets it, while tables with SRID 100, 0 or -1, or with 262148, do not.
            if (sessionSRID != 0
                    && sessionSRID != meta.getSRID()
                    && meta.getSRID() > 0
                    && meta.getSRID() != 262148) { // SRID 262148 is accepted whatever the session SRID
                icon = Icons.getIcon("error.png");
            } else if (meta.getType().equals(SpatialTableMetadata.GEOMETRY_TYPE)) {
                icon = Icons.getIcon("ora_geomThemeItem.png");
            } else if (meta.getType().equals(SpatialTableMetadata.ANNOTATION_TYPE)) {
                icon = Icons.getIcon("annotext.png");
            } else if (meta.getType().equals(SpatialTableMetadata.TOPOFEATURE_TYPE)) {
                icon = Icons.getIcon("ora_topoThemeItem.png");
            }
        }
        return icon;
    }

    /**
     * Returns null when meta is null, when it has no spatial column, when a topology-based table's
     * topology cannot be resolved, or when the table type is not one of the three feature types.
     */
    private Layer createLayer(SpatialTableMetadata meta, Map<Object, Object> extraProps) {
        if (meta == null) {
            return null;
        }

        String spatialColumn = meta.getSpatialColumn();
        if (spatialColumn == null) {
            return null;
        }

        String className = null;

        // Every layer setting is collected here and later serialised into the descriptor; nothing
        // is set on a layer object directly in this method.
        PropertySupportObject props = new PropertySupportObject(this);

        // This local shadows the provider's type field: it is the table's own type, which decides
        // the layer class.
        String type = meta.getType();
        // feature tables
        if (type.equals(SpatialTableMetadata.GEOMETRY_TYPE)
                || type.equals(SpatialTableMetadata.ANNOTATION_TYPE)
                || type.equals(SpatialTableMetadata.TOPOFEATURE_TYPE)) {

            String layerName = meta.getName();

            boolean isGeomFromTopoModel = false;
            if (type.equalsIgnoreCase(SpatialTableMetadata.GEOMETRY_TYPE)) {
                // check table names to see if it is a geometry based on a topology
                className = GeometrySetLayer.class.getCanonicalName();
                
                // These suffixes mark tables that may belong to a topology model; only those need
                // the topology name list.
                if (layerName.toUpperCase().endsWith("_NODE$")
                        || layerName.toUpperCase().endsWith("_EDGE$")
                        || layerName.toUpperCase().endsWith("_FACE$")) {
                    
                    fetchTopologyNames();
                    if (topologyNames == null) {
                        return null;
                    }

                    // Strips the six-character suffix to get the topology name, for example
                    // ROADS_EDGE$ (11 characters) gives ROADS; Vector.contains is case-sensitive,
                    // so the name must match the stored topology exactly.
                    isGeomFromTopoModel = topologyNames.contains(layerName.substring(0, layerName.length() - 6));
                }
            } else if (type.equalsIgnoreCase(SpatialTableMetadata.ANNOTATION_TYPE)) {
                className = AnnotationTextSetLayer.class.getCanonicalName();
            } else { // topology
                className = TopologySetLayer.class.getCanonicalName();
                // A topology feature layer needs its registered topology; the first registration
                // found is used.
                String topology = getTopologyName(layerName, spatialColumn);
                if (topology == null) {
                    // can't add a topology layer without topology info.
                    System.out.println("unable to get a topology name for [" + layerName + "," + spatialColumn + "]. Layer not added.");
                    return null;
                }
                props.setProperty("topology", topology);
            }

            // Looked up in the primary key cache first, then on the server; ROWID is the fallback
            // when neither yields a key.
            String keyColumn = fetchTablePrimaryKey(layerName);
            if (keyColumn == null) {
                keyColumn = "ROWID";
            }

            // SetLayer properties (incl. named properties)
            // keyColumn
            if (!isGeomFromTopoModel) {
                // Ordinary tables use their primary key or ROWID; tables from a topology model use
                // the id column matching their suffix instead.
                props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", keyColumn);
            } else {
                // get the needed key (node_id/edge_id/face_id), derived from the layerName suffix
                if (layerName.toUpperCase().endsWith("_NODE$")) {
                    // Only one branch can match because the suffix test earlier set
                    // isGeomFromTopoModel, and the three suffixes are mutually exclusive.
                    props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", "NODE_ID");
                } else if (layerName.toUpperCase().endsWith("_EDGE$")) {
                    props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", "EDGE_ID");
                } else if (layerName.toUpperCase().endsWith("_FACE$")) {
                    props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", "FACE_ID");
                }

                // topology
                props.setProperty("topology", layerName.substring(0, layerName.length() - 6));
            }
            // name
            props.setProperty("oracle.maps.core.Layer.name", layerName);
            // srid
            props.setProperty("oracle.maps.core.Layer.srid", meta.getSRID() + "");

            // baseTable
            props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable", layerName);
            // spatialColumn
            props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn", spatialColumn);

            // server datasource url & name
            if (dataSource != null) {
                // The connection properties of the data source are copied into every layer so it
                // can reach the same server, data source and editor.
                props.setProperty("oracle.lbs.mapviewer.serverURL", dataSource.getConnectionProperties().getProperty("serverURL"));
                props.setProperty("oracle.lbs.mapviewer.dataSource", dataSource.getConnectionProperties().getProperty("dataSource"));
                props.setProperty("oracle.lbs.mapviewer.editor", dataSource.getConnectionProperties().getProperty("editor"));
                String jsessionid = dataSource.getConnectionProperties().getProperty("jsessionID");
                if (jsessionid != null && !jsessionid.trim().isEmpty()) {
                    props.setProperty("oracle.lbs.mapviewer.jsessionID", jsessionid);
                }
            }

            // owner
            String owner = meta.getOwner();
            // The owner property is set only when the metadata carries one; otherwise it is left
            // unset.
            if (owner != null) {
                props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.owner", owner);
            }

            // The caller's extra entries (a key sequence, or a topology for new topology tables)
            // are applied after the standard keys; keys and values are converted with toString.
            if (extraProps != null) {
                for (Map.Entry entry : extraProps.entrySet()) {
                    props.setProperty(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }

        // className is null only when the table type was none of the three feature types, in which
        // case no descriptor is built.
        if (className != null) {
            // create dynamic layer XML layer descriptor
            XMLDocument doc = new XMLDocument();
            // The descriptor takes the form of a layer element with a class attribute and, when
            // there are properties, their serialised element as its child.
            doc.setXmlVersion("1.0");
            Element root = doc.createElement("layer");
            root.setAttribute("class", className);
            if (props.size() > 0) {
                try {
                    Element propsElem = props.toXMLElement();
                    if (propsElem != null) {
                        // The properties element belongs to another document, so it must be
                        // adopted before appending; DOM rejects a node from a foreign document.
                        root.appendChild(doc.adoptNode(propsElem));
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (SAXException ex) {
                    ex.printStackTrace();
                }
            }
            // Hands the descriptor to the reflective createLayer, which also applies the session
            // id.
            return createLayer(root);
        } else {
            return null;
        }
    }

    /**
     * The panel is attached to the dialog before it is shown; the cancel state and the new table's
     * metadata are read after setVisible returns.
     */
    private Layer createGeomTable() {
        if (dataSource == null) {
            return null;
        }

        // show the create geometry table dialog
        OlafDialog ctDlg = new OlafDialog(mainApp.getFrameForDialog(), MessagesBundle.getMessage("Create_geometry_table"), null);
        // Used as the default SRID when the session is not an MDSEditSession; otherwise the
        // session's SRID replaces it.
        long sessionSRID = 8307;
        EditSession session = mainApp.getEditSessionPanel().getEditSession();
        if (session instanceof MDSEditSession) {
            sessionSRID = ((MDSEditSession) session).getSRID();
        }

        CreateGeometryTablePanel cgPanel = new CreateGeometryTablePanel(dataSource, sessionSRID, ctDlg);
        ctDlg.setVisible(true);

        if (ctDlg.isCancelled()) {
            return null;
        }

        SpatialTableMetadata meta = cgPanel.getSpatialTableMetadata();
        if (meta == null) {
            return null;
        }

        // store meta for latter reuse
        cache.add(meta);

        // cache the primary key if one was created
        String keyColumn = cgPanel.getKeyColumn();
        // The key is stored under the same upper-cased data source name plus table name form that
        // fetchTablePrimaryKey looks up, for example source dev and table roads give DEV_ROADS, so
        // createLayer finds it without a server call.
        if (keyColumn != null) {
            tablePKeys.put((dataSource.getName() + "_" + meta.getName()).toUpperCase(), keyColumn.toUpperCase());
        }

        // A key sequence chosen in the dialog reaches the layer through the extra properties of
        // createLayer.
        Properties props = new Properties();
        String keySequence = cgPanel.getKeySequence();
        if (keySequence != null) {
            props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keySequence", keySequence);
        }

        return createLayer(meta, props);
    }

    /**
     * Same dialog flow as createGeomTable, except that the panel takes no session SRID.
     */
    private Layer createAnnotationTextTable() {
        if (dataSource == null) {
            return null;
        }

        // show the create annotation text table dialog
        OlafDialog ctDlg = new OlafDialog(mainApp.getFrameForDialog(), MessagesBundle.getMessage("Create_annotationtext_table"), null);

        CreateAnnotationTextTablePanel cgPanel = new CreateAnnotationTextTablePanel(dataSource, ctDlg);
        ctDlg.setVisible(true);

        if (ctDlg.isCancelled()) {
            return null;
        }

        SpatialTableMetadata meta = cgPanel.getSpatialTableMetadata();
        if (meta == null) {
            return null;
        }

        // store meta for latter reuse
        cache.add(meta);

        // cache the primary key if one was created
        String keyColumn = cgPanel.getKeyColumn();
        if (keyColumn != null) {
            tablePKeys.put((dataSource.getName() + "_" + meta.getName()).toUpperCase(), keyColumn.toUpperCase());
        }

        Properties props = new Properties();
        String keySequence = cgPanel.getKeySequence();
        if (keySequence != null) {
            props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keySequence", keySequence);
        }

        return createLayer(meta, props);
    }

    private Layer createTopologyFeatureTable() {
        if (dataSource == null) {
            return null;
        }

        // Fetched first so the dialog can offer the existing topologies; if the fetch fails the
        // panel receives null.
        fetchTopologyNames(); // if not cached

        // show the create topology table dialog
        OlafDialog ctDlg = new OlafDialog(mainApp.getFrameForDialog(), MessagesBundle.getMessage("Create_topology_table"), null);

        CreateTopologyTablePanel cgPanel = new CreateTopologyTablePanel(dataSource, topologyNames, ctDlg);
        ctDlg.setVisible(true);

        if (ctDlg.isCancelled()) {
            return null;
        }

        SpatialTableMetadata meta = cgPanel.getSpatialTableMetadata();
        if (meta == null) {
            return null;
        }

        // store meta for latter reuse
        cache.add(meta);

        // cache the primary key if one was created
        String keyColumn = cgPanel.getKeyColumn();
        if (keyColumn != null) {
            tablePKeys.put((dataSource.getName() + "_" + meta.getName()).toUpperCase(), keyColumn.toUpperCase());
        }

        Properties props = new Properties();
        String keySequence = cgPanel.getKeySequence();
        String topology = cgPanel.getTopologyName();
        if (keySequence != null) {
            props.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keySequence", keySequence);
        }
        // The topology chosen in the dialog travels as an extra property under this
        // class-qualified key.
        if (topology != null) {
            props.setProperty("oracle.spatial.edit.layer.TopologySetLayer.topology", topology);
        }

        return createLayer(meta, props);
    }

    /**
     * Fetches the table list only while the cache is empty; a failed fetch leaves the cache null
     * so the next call tries again.
     */
    private void fetchLayerMetadata() {
        if (cache == null) {

            if (dataSource == null) {
                return;
            }

            AbstractDataAccessObject dataAccess = dataSource.getDataAccessObject();
            Vector<SpatialTableMetadata> sptMeta = null;
            try {
                // The connection is opened per fetch and always closed in finally, whether the
                // query succeeds or throws.
                dataAccess.openConnection();
                sptMeta = dataAccess.getSpatialTablesMetadata();
            } catch (MDSException ex) {
                return; // nothing to report is set
            } catch (Exception ex) {
                return; // nothing to report is set
            } finally {
                if (dataAccess != null) {
                    try {
                        dataAccess.closeConnection();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (sptMeta != null) {
                // The server's result is copied into a fresh Vector, which getEditorObjects then
                // sorts and the create methods append to.
                cache = new Vector<SpatialTableMetadata>(sptMeta.size());
                for (SpatialTableMetadata meta : sptMeta) {
                    cache.add(meta);
                }
            }
        }
    }

    /**
     * Returns the cached or server-reported primary key column of a table, or null; only non-null
     * keys are cached, so a table without one is queried again on every call.
     */
    private String fetchTablePrimaryKey(String table) {
        if (table == null) {
            return null;
        }

        if (dataSource == null) {
            return null;
        }

        // The cache key joins the data source name and table name and upper-cases them, so lookups
        // ignore case.
        String tb = (dataSource.getName() + "_" + table).toUpperCase();
        String pkey = tablePKeys.get(tb);
        if (pkey == null) {
            // table not cached; get it from the server
            AbstractDataAccessObject dataAccess = dataSource.getDataAccessObject();
            Exception exception = null;
            try {
                dataAccess.openConnection();
                pkey = dataAccess.getTablePrimaryKey(table);
                if (pkey != null) {
                    tablePKeys.put(tb, pkey);
                }
            } catch (MDSException ex) {
                exception = ex;
            } catch (Exception ex) {
                exception = ex;
            } finally {
                try {
                    dataAccess.closeConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }                
            }

            // The warning is shown only after the connection is closed; the caller then falls back
            // to ROWID.
            if (exception != null) {
                ErrorDialog.showErrorDialog(exception, mainApp.getFrameForDialog(), MessagesBundle.getMessage("Unable_toget_table_primarykey"), MessagesBundle.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
            }
        }

        return pkey;
    }

    /**
     * Fills topologyNames once from the server; exceptions are swallowed and leave the field null.
     */
    private void fetchTopologyNames() {
        if (topologyNames == null) {
            if (dataSource == null) {
                return;
            }

            AbstractDataAccessObject dataAccess = dataSource.getDataAccessObject();
            String[] topoNames = null;
            try {
                dataAccess.openConnection();
                topoNames = dataAccess.getTopologyNames();
            } catch (MDSException ex) {
                return; // nothing to report is set
            } catch (Exception ex) {
                return; // nothing to report is set
            } finally {
                if (dataAccess != null) {
                    try {
                        dataAccess.closeConnection();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // A null array from the server also leaves the field null, so the fetch is repeated
            // next time.
            if (topoNames != null) {
                topologyNames = new Vector<String>(topoNames.length);
                for (String topoName : topoNames) {
                    topologyNames.add(topoName);
                }
            }
        }
    }

    /**
     * Get the name of the topology registered to the feature table
     * @param featureTable the feature table
     * @param topoColumn the topology column in the topology feature table
     * @return the name of the topology if any
     */
    private String getTopologyName(String featureTable, String topoColumn) {     
        if (featureTable == null || topoColumn == null) {
            return null;
        }
        
        String topology = null;
            
        if (dataSource == null) {
            return null;
        }

        AbstractDataAccessObject dataAccess = dataSource.getDataAccessObject();
        Exception exception = null;
        try {
            dataAccess.openConnection();
            String[] topologies = dataAccess.getFeatureTableTopologies(featureTable, topoColumn);
            
            // Only the first registered topology is used: OWNER1.CITY_TOPO becomes CITY_TOPO and
            // the loop breaks; an entry without a dot is returned as is.
            if (topologies != null && topologies.length > 0) { // one or more topologies registered
                for ( int i = 0; i < topologies.length; i++ ) {
                    // in the format TOPOLOGY_NAME or OWNER.TOPOLOGY_NAME
                    String topoUser = null;
                    String topoName = topologies[i];
                    // indexOf finds the first dot, so everything after it, including any further
                    // dots, is kept as the topology name.
                    int idx = topologies[i].indexOf(".");
                    if ( idx > -1) {
                        topoUser = topologies[i].substring(0, idx);
                        topoName = topologies[i].substring(idx+1);
                    }

                    topology = topoName;
                    break;                    
                }
            }
        } catch (MDSException ex) {
            exception = ex;
        } catch (Exception ex) {
            exception = ex;
        } finally {
            if (dataAccess != null) {
                try {
                    dataAccess.closeConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                } 
            }
        }
        // Any failure returns null, which makes createLayer refuse the topology layer.
        if (exception != null) {
            return null;
        }
     
        return topology;
    }
    
    /**
     * Get the registered topology names
     * @return the names or null if an exception was raised
     */
    private String[] getTopologyNames() {
        if (dataSource == null) {
            return null;
        }

        String[] topologyNames = null;
        AbstractDataAccessObject da = dataSource.getDataAccessObject();
        Exception exception = null;
        try {
            da.openConnection();
            topologyNames = da.getTopologyNames();
        } catch (MDSException ex) {
            // nothing to report in place
            exception = ex;
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                da.closeConnection();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        
        return topologyNames;
    }

    @Override
    public DefaultMutableTreeNode getProviderRootNode() {
        // The root's user object is the provider itself, which the renderer recognises to show the
        // provider name.
        return new EmptyNonLeaf(this);
    }

    @Override
    public TreeExpansionListener getTreeExpansionListener() {
        return null;
    }

    /**
     * Children are removed at once; a new worker starts only when none is running, and the working
     * flag is set before execute so a second expansion in between does not start another.
     */
    private void populate(final EmptyNonLeaf root, final JTree tree) {
        root.removeAllChildren();
        if (root.isWorking() == false) {
            GetLayersWorker worker = new GetLayersWorker(root, tree);
            root.setWorking(true);
            worker.execute();
        }
    }

    /**
     * Runs the metadata fetch off the event thread and then rebuilds the root's children.
     */
    private class GetLayersWorker extends SwingWorker {

        private EmptyNonLeaf root = null;
        private JTree tree = null;
        private SpatialTableMetadata[] stm = null;

        public GetLayersWorker(EmptyNonLeaf root, JTree tree) {
            this.root = root;
            this.tree = tree;
        }

        @Override
        public Object doInBackground() {
            // This runs off the event thread because getEditorObjects may open a server
            // connection. The working flag is cleared on the event thread when the tree is updated.
            stm = getEditorObjects();

            // The tree model may only be changed on the event thread, so all node updates are
            // posted there.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    root.setWorking(false);
                    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                    boolean added = false;
                    if (stm != null) {
                        // populate the tree
                        for (SpatialTableMetadata meta : stm) {
                            DefaultMutableTreeNode layerNode = new DefaultMutableTreeNode(meta);
                            // Each row is appended at the current end, keeping the order returned
                            // by getEditorObjects with NEWLAYER first.
                            model.insertNodeInto(layerNode, root, root.getChildCount());
                            added = true;
                        }
                    }

                    // Fired even when nothing was added, because populate removed the old children
                    // without notifying the model.
                    model.nodeStructureChanged(root);
                    if (added) {
                        // The flag lets the expansion below pass the will-expand listener without
                        // being vetoed or starting another fetch; finally clears it even if
                        // expandPath throws.
                        root.expanding = true;
                        try {
                            tree.expandPath(new TreePath(root.getPath()));
                        } finally {
                            root.expanding = false;
                        }
                    }
                }
            });

            return null;
        }
    }

    @Override
    public TreeWillExpandListener getTreeWillExpandListener() {
        return new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
                // The path's last node is cast to EmptyNonLeaf, so this listener must only see
                // expansions of this provider's root.
                EmptyNonLeaf node = (EmptyNonLeaf) evt.getPath().getLastPathComponent();
                if (node.expanding) {
                    return;
                }
                // Every user expansion repopulates the node, but after the first successful fetch
                // the rows come from the cache rather than the server.
                populate(node, (JTree) evt.getSource());
                // An expansion not made by the worker is vetoed. The node's children are cleared and
                // refilled by a background worker, which then expands the path itself once rows have
                // been inserted.
                throw new ExpandVetoException(evt);
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent evt) {
            }
        };
    }

    @Override
    public TreeSelectionListener getTreeSelectionListener() {
        return null;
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

    @Override
    public TreeCellRenderer getTreeCellRenderer() {
        return cellRenderer;
    }

    /**
     * Reports itself as a non-leaf while idle even with no children, so the tree shows an expand
     * handle before anything is loaded.
     */
    private class EmptyNonLeaf extends DefaultMutableTreeNode {

        private boolean working = false;

        /**
         * True only while the worker's own expandPath call runs, letting the will-expand listener
         * recognise that expansion.
         */
        private boolean expanding = false;

        public EmptyNonLeaf(Object userObject) {
            super(userObject);
        }

        @Override
        public boolean isLeaf() {
            // While the fetch runs, the node shows as a leaf, hiding the expand handle until rows
            // arrive.
            return isWorking();
        }

        // set while the children are being fetched; the node shows as a leaf meanwhile
        public void setWorking(boolean working) {
            this.working = working;
        }

        public boolean isWorking() {
            return working;
        }
    }

    private class MyTreeCellRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {

            // Every row is assumed to be a DefaultMutableTreeNode; its user object is table
            // metadata or, for the root, the provider.
            Object obj = ((DefaultMutableTreeNode) value).getUserObject();

            String txt = "";

            Icon icon = null;
            if (obj instanceof SpatialTableMetadata) {
                SpatialTableMetadata meta = (SpatialTableMetadata) obj;
                icon = getLayerIcon(meta);
                if (meta == NEWLAYER) {
                    // For a geometry provider the label reads Create new Geometry layer, using the
                    // same capitalisation as getProviderName.
                    txt = "Create new " + type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase() + " layer";
                } else {
                    // Tables show their name and SRID, for example PARCELS [1000].
                    txt = meta.getName() + " [" + meta.getSRID() + "]";
                }
            } else if (obj == MVVectorLayerProvider.this) {
                txt = getProviderName();
            }

            // The text is passed instead of the node so the label shows txt; the icon is applied
            // afterwards so it replaces the default leaf or folder icon, which stays when icon is
            // null.
            JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, txt, selected, expanded, leaf, row, hasFocus);
            // adjust label
            if (icon != null) {
                label.setIcon(icon);
            }
            return label;
        }
    }
}
