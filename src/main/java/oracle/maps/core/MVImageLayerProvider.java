/*
 * Turns MapViewer metadata read from a data source into tree entries and MVImageLayer instances,
 * for one of three kinds chosen at construction: predefined themes, base maps or tile layers.
 * fetchMetadata loads the metadata for that kind once into the shared cache, and getEditorObjects
 * hands it out as an array. getEditorObject(Object) packs a descriptor's values into a property
 * set, wraps them in a "layer" XML element naming the layer class, and passes that element to
 * createLayer(Element), which builds the layer by reflection and configures it from the XML.
 * MyTreeCellRenderer labels each entry with its name and SRID and marks entries whose SRID differs
 * from the edit session's. clearEditorObjectCache drops the cache so the next getEditorObjects
 * call reads the database again.
 */
package oracle.maps.core;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import oracle.maps.layer.MVImageLayer;
import oracle.maps.util.PropertySupportObject;
import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.MVTileLayerMetadata;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.layer.LayerProvider;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * MVImageLayerProvider is a predefined-layer provider for MapViewer themes,
 * base maps and tile caches.
 * 
 */
public class MVImageLayerProvider
implements LayerProvider
{
    /**
     * The type constants decide which metadata fetchMetadata loads, which name getProviderName
     * returns and which branch of createLayer(Object) fills the layer properties.
     */
    public static final int TYPE_PREDEFINED_THEME = 0;
    public static final int TYPE_BASE_MAP = 1;
    public static final int TYPE_TILE_CACHE = 2;
    
    protected MainAppPanel mainApp = null;
    protected int type = TYPE_PREDEFINED_THEME;
    protected AbstractDataSource dataSource = null;
    /**
     * Null until fetchMetadata succeeds, or after clearEditorObjectCache; holds MVThemeMetadata,
     * MVBaseMapMetadata or MVTileLayerMetadata objects depending on type.
     */
    protected Vector<Object> cache = null;
    protected TreeCellRenderer cellRenderer = null;
    
    /**
     * The type is not checked here; with a value other than the three constants, getProviderName
     * returns null, fetchMetadata leaves the cache null and createLayer(Object) sets only the
     * server properties.
     */
    public MVImageLayerProvider( int type, MainAppPanel mainApp, AbstractDataSource dataSource) {
        cellRenderer = new MyTreeCellRenderer();
        this.type = type;
        this.mainApp = mainApp;
        this.dataSource = dataSource;
    }

    /**
     * Create a new Layer instance from the passed XML Descriptor.
     */
    @Override
    public Layer createLayer(Element xmlElement) {
        // The named class must have a public constructor taking a MapCanvas; it is called with
        // null, so the new layer starts without a canvas. A blank class name skips reflection and
        // returns null.
        Layer layer = null;
        String className = xmlElement.getAttribute("class");

        if( (className != null) && !className.trim().isEmpty() ) {
            try {
                Constructor c = Class.forName(className).getConstructor(MapCanvas.class);
                Layer created = (Layer) c.newInstance(new Object[] { null });
                // Configuration runs before the assignment, so a layer whose fromXMLElement throws
                // is not returned; the exception is printed and null comes back.
                created.fromXMLElement( xmlElement );
                layer = created;
            }
            catch (InvocationTargetException ex) {
                // The constructor's own exception is wrapped in InvocationTargetException, so
                // printing the target exception shows the real cause rather than the reflection
                // wrapper.
                ex.getTargetException().printStackTrace();
                System.err.println("on " + className);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                System.err.println("on " + className);
            }
        }
        return (layer);
    }
    
    /**
     * This is always visible at start
     */
    @Override
    public boolean isVisible() {
        return true;
    }
    
    @Override
    public String getProviderName() {
        switch (type) {
        case TYPE_PREDEFINED_THEME:
            return "Predefined Themes";
        case TYPE_BASE_MAP:
            return "Base Maps";
        case TYPE_TILE_CACHE:
            return "Tile Cache";
        default:
            return null;
        }
    }
    
    /**
     * Get the metadata objects for this provider's type
     */
    public Object[] getEditorObjects() {
        // Fetches on the first call only. Returns null when there is no data source or the fetch
        // failed, and otherwise a new array copied from the cache on each call.
        fetchMetadata();
        if( cache == null ) {
            return null;
        }
        return cache.toArray();
    }

    /**
     * This is not supported by MView themes
     */
    @Override
    public Layer getEditorObject(TreePath path) {
        return null;
    }

    /**
     * This is not supported by MView themes
     */
    @Override
    public Layer removeEditorObject(TreePath row) {
        return null;
    }
    
    /**
     * The argument is declared as Object, so this call binds to the private descriptor overload,
     * not to createLayer(Element).
     */
    public Layer getEditorObject(Object layerDesc) {
        return createLayer(layerDesc);
    }

    /**
     * Clear the cache
     */
    public void clearEditorObjectCache() {
        // After this the next getEditorObjects call opens a connection and reloads the metadata.
        cache = null;
    }
    
    @Override
    public TreeCellRenderer getTreeCellRenderer() {
        return (cellRenderer);
    }
    
    /**
     * Builds the layer from a metadata descriptor. Without a data source it returns null. The
     * server URL is the connection's serverURL property with "/omserver" appended, so a serverURL
     * of X becomes X/omserver.
     */
    private Layer createLayer(Object desc) {
        if (dataSource == null) {
            return (null);
        }
        // MVImageLayer from oracle.maps.layer
        String className = MVImageLayer.class.getCanonicalName();
        PropertySupportObject props = new PropertySupportObject(this);
        props.setProperty("oracle.lbs.mapviewer.serverURL",
                dataSource.getConnectionProperties()
                          .getProperty("serverURL")
                          + "/omserver" );
        props.setProperty("oracle.lbs.mapviewer.dataSource",
                dataSource.getConnectionProperties()
                          .getProperty("dataSource"));
        // Descriptor properties are added only when both the provider type and the descriptor
        // class match; otherwise the layer gets just the server URL and data source properties.
        // Numbers are stored as strings, for example an SRID of 100 becomes "100".
        if ((type == TYPE_PREDEFINED_THEME) && (desc instanceof MVThemeMetadata)) {
            MVThemeMetadata themeMeta = (MVThemeMetadata)desc;
            props.setProperty(Layer.PROPERTY_NAME, themeMeta.getName());
            props.setProperty("themeName", themeMeta.getName());
            props.setProperty("type", themeMeta.getType());
            props.setProperty("baseTable", themeMeta.getBaseTable());
            props.setProperty(Layer.PROPERTY_SRID, Integer.toString(themeMeta.getSRID()));
            props.setProperty("spatialColumn", themeMeta.getSpatialColumn());
            props.setProperty("xmax", Double.toString(themeMeta.getXMax()));
            props.setProperty("xmin", Double.toString(themeMeta.getXMin()));
            props.setProperty("xtol", Double.toString(themeMeta.getXTolerance()));
            props.setProperty("ymax", Double.toString(themeMeta.getYMax()));
            props.setProperty("ymin", Double.toString(themeMeta.getYMin()));
            props.setProperty("ytol", Double.toString(themeMeta.getYTolerance()));
        } else if ((type == TYPE_BASE_MAP) && (desc instanceof MVBaseMapMetadata)) {
            MVBaseMapMetadata mapMeta = (MVBaseMapMetadata)desc;
            props.setProperty(Layer.PROPERTY_NAME, mapMeta.getName());
            props.setProperty("baseMap", mapMeta.getName());
            props.setProperty(Layer.PROPERTY_SRID, Integer.toString(mapMeta.getSRID()));
        } else if ((type == TYPE_TILE_CACHE) && (desc instanceof MVTileLayerMetadata)) {
            MVTileLayerMetadata tileMeta = (MVTileLayerMetadata)desc;
            props.setProperty(Layer.PROPERTY_NAME, tileMeta.getName());
            props.setProperty("tileName", tileMeta.getName());
            props.setProperty("type", Integer.toString(tileMeta.getType()));
            props.setProperty(Layer.PROPERTY_SRID, Integer.toString(tileMeta.getSRID()));
            props.setProperty("xmax", Double.toString(tileMeta.getMaxX()));
            props.setProperty("xmin", Double.toString(tileMeta.getMinX()));
            props.setProperty("ymax", Double.toString(tileMeta.getMaxY()));
            props.setProperty("ymin", Double.toString(tileMeta.getMinY()));
            props.setProperty("zoomlevels", Integer.toString(tileMeta.getNumberOfZoomLevels()));
        }
        if (className != null) {
            XMLDocument doc = new XMLDocument();
            doc.setXmlVersion("1.0");

            Element root = doc.createElement("layer");
            root.setAttribute("class", className);

            // Properties are appended as one child element of the layer element; if converting
            // them to XML fails the error is printed and the layer is created without them.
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

            // The cast relies on the class attribute naming MVImageLayer; il is null when
            // reflective creation failed, so the null test guards the base map step.
            MVImageLayer il = (MVImageLayer)createLayer(root);
            if ((il != null) && (type == TYPE_BASE_MAP) && (desc instanceof MVBaseMapMetadata)) {
                il.setBaseMapThemes(((MVBaseMapMetadata)desc).getThemes());
            }
            return (il);
        }
        return (null);
    }

    /**
     * Runs only while the cache is null. The connection opened here is closed in the finally
     * block, which also runs after the catch blocks return; on failure the error is printed and
     * the method returns early.
     */
    private void fetchMetadata() {
        if (cache == null) {
            if (dataSource == null) {
                return;
            }
            AbstractDataAccessObject dataAccess =
                dataSource.getDataAccessObject();
            try {
                dataAccess.openConnection();
                if (type == TYPE_PREDEFINED_THEME) {
                    Vector<MVThemeMetadata> mvThemes = dataAccess.getMapViewerThemesMetadata();
                    cache = new Vector<Object>(mvThemes);
                } else if (type == TYPE_BASE_MAP) {
                    // Themes are indexed by name so each base map's theme names can be resolved;
                    // names without metadata are dropped. For example, a base map listing themes
                    // A, B and C where only A and C have metadata becomes an entry holding A and
                    // C, with its SRID taken from A.
                    Vector<MVThemeMetadata> mvThemes = dataAccess.getMapViewerThemesMetadata();
                    Hashtable<String, MVThemeMetadata> themesTable =
                        new Hashtable<String, MVThemeMetadata>(mvThemes.size());
                    for (MVThemeMetadata theme: mvThemes) {
                        themesTable.put(theme.getName(), theme);
                    }
                    Vector<String> mvBaseMaps = dataAccess.getMapViewerBaseMaps();
                    cache = new Vector<>();
                    for (String baseMap: mvBaseMaps) {
                        String[] mapThemeNames =
                            dataAccess.getMapViewerBasemapThemeNames(baseMap);
                        Vector<MVThemeMetadata> mapThemes =
                            new Vector<MVThemeMetadata>(mapThemeNames.length);
                        for (String themeName: mapThemeNames) {
                            MVThemeMetadata theme =
                                themesTable.get(themeName);
                            if (theme != null) {
                               mapThemes.add(theme);
                            }
                        }
                        MVBaseMapMetadata meta = 
                            new MVBaseMapMetadata(baseMap, mapThemes);
                        cache.add(meta);
                    }
                } else if (type == TYPE_TILE_CACHE) {
                    Vector<MVTileLayerMetadata> mvTileLayers =
                        dataAccess.getMapViewerTileLayersMetadata();
                    cache = new Vector<Object>(mvTileLayers);
                }
            } catch (MDSException ex) {
                // Errors are printed. The finally block still closes the connection.
                ex.printStackTrace();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            } finally {
                if (dataAccess != null) {
                    try {
                        dataAccess.closeConnection();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * This provider supplies no root node and no tree or mouse listeners of its own; every one of
     * these getters returns null.
     */
    @Override
    public DefaultMutableTreeNode getProviderRootNode() {
        return null;
    }

    @Override
    public TreeExpansionListener getTreeExpansionListener() {
        return null;
    }

    @Override
    public TreeWillExpandListener getTreeWillExpandListener() {
        return null;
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
    
    /**
     * Renders the provider's own node with the provider name, and every other node as "name
     * [srid]" with an icon chosen by the metadata class.
     */
    private class MyTreeCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean selected,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            Object obj = node.getUserObject();
            JLabel label = null;
            // The provider node is rendered with leaf set to false so it draws like a folder
            // whatever the tree reports.
            if (obj == MVImageLayerProvider.this) {
                label = (JLabel)super.getTreeCellRendererComponent(tree, obj,
                                                                   selected, expanded,
                                                                   false, row, hasFocus);
                label.setText(getProviderName());
            } else {
                label = (JLabel)super.getTreeCellRendererComponent(tree, obj,
                                                                   selected, expanded,
                                                                   leaf, row, hasFocus);
                // For a user object of none of the three metadata classes, name and icon stay null
                // and srid stays -1, giving the text "null [-1]".
                String icon = null;
                String name = null;
                int srid = -1;
                if (obj instanceof MVThemeMetadata) {
                    MVThemeMetadata meta = (MVThemeMetadata)obj;
                    name = meta.getName();
                    srid = meta.getSRID();
                    icon = "theme.gif";
                }
                else if (obj instanceof MVTileLayerMetadata) {
                    MVTileLayerMetadata meta = (MVTileLayerMetadata)obj;
                    name = meta.getName();
                    srid = meta.getSRID();
                    icon = "image_theme.png";
                }
                else if (obj instanceof MVBaseMapMetadata) {
                    MVBaseMapMetadata meta = (MVBaseMapMetadata)obj;
                    name = meta.getName();
                    srid = meta.getSRID();
                    icon = "basemap.png";
                }
                // The session SRID stays 0 when the edit session is not an MDSEditSession, and 0
                // turns the mismatch check below off.
                int sessionSRID = 0;
                EditSession ed = mainApp.getEditSessionPanel().getEditSession();
                if (ed instanceof MDSEditSession) {
                    sessionSRID = ((MDSEditSession)ed).getSRID();
                }
                // Mark entries whose SRID does not match the edit session
                if ((sessionSRID != 0) && (sessionSRID != srid) &&
                    (srid > 0) && (srid != 262148)) {
                    // For example, with a session SRID of 100, an entry with SRID 200 gets the
                    // error icon, while entries with SRID 0, -1, 100 or 262148 keep their normal
                    // icon.
                    icon = "error.png";
                }
                label.setIcon(Icons.getIcon(icon));
                label.setText(name + " [" + srid + "]");
            }
            return (label);
        }
    }
    
    /**
     * Pairs a base map name with the theme metadata that fetchMetadata could resolve for it; used
     * as both the cache entry and the tree node object.
     */
    private class MVBaseMapMetadata {
        private String name = null;
        private Vector<MVThemeMetadata> themes = null;
        
        public MVBaseMapMetadata(String name, Vector<MVThemeMetadata> themes) {
            this.name = name;
            this.themes = themes;
        }
        
        public String getName() {
            return (name);
        }
        
        public Vector<MVThemeMetadata> getThemes() {
            return (themes);
        }
        
        /**
         * The SRID of the first theme stands for the whole base map; with no themes it is 0, which
         * the renderer never marks as a mismatch because it requires a positive SRID.
         */
        public int getSRID() {
            if ((themes != null) && (themes.size() > 0)) {
                return (themes.get(0).getSRID());
            }
            return (0);
        }
    }
}
