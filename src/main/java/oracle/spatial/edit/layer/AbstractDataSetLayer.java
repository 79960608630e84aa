/*
 * Shows the features of one spatial table on a map canvas, lets the user edit and version them,
 * and draws them in one of two ways. Setting the server, data source and editor properties builds
 * an XML data source and a server image producer (mvProducer). The table, key, column, condition
 * and sequence properties are copied into the data set held by the indexed data set. On each map
 * region change, mapRegionChanged either asks mvProducer for a server image, or shifts the
 * previous liveImg by the change in viewport transform, starts a RenderThread to redraw the
 * exposed area, and lets liveProducer load features that onDataReady appends to the index and
 * paints. render then lays the cached images under the hover, selection, highlight and loading
 * overlays. Edits go through the indexed data set, are tracked in myNewObjects and
 * myDeleteObjects, and are grouped into undo blocks by startChangeBlock and endChangeBlock.
 */
package oracle.spatial.edit.layer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import oracle.maps.core.DataProducer;
import oracle.maps.core.DefaultSelectionManager;
import oracle.maps.core.Drawable;
import oracle.maps.core.EditChangeListener;
import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoDataProducer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.HoverableLayer;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManagerEvent;
import oracle.maps.core.MVThemeLayer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.core.SelectableLayer;
import oracle.maps.core.SelectionEvent;
import oracle.maps.core.SelectionListener;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.ImageObject;
import oracle.maps.geoobject.WorkSpace;
import oracle.maps.graphics.AnimatedStroke;
import oracle.maps.layer.BasicLayer;
import oracle.maps.producer.MVImageProducer;
import oracle.maps.producer.SDODataProducer;
import oracle.maps.util.PropertySupportObject;
import oracle.maps.util.StyleModelUtils;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.session.layer.WorkspaceLayer;
import oracle.mdeditor.ui.AttributeValueTablePanel;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.XFViewPort;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleText;
import oracle.spatial.edit.index.AbstractIndexedDataSet;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSet;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.EditChangeEvent;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.XMLDataSource;
import oracle.spatial.edit.producer.AbstractDataSetProducer;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.spatial.edit.ui.VersioningTablePanel;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Element;

/**
 * Subclasses supply the per-feature drawing (renderFeature, renderHoverShape), doRealRendering and
 * transformFeatures. The layer also listens to its canvas's layer manager and to undo managers
 * through stateChanged, so tag changes and undo steps trigger a redraw.
 */
public abstract class AbstractDataSetLayer extends BasicLayer implements EditableLayer,SelectableLayer,HoverableLayer,WorkspaceLayer,MVThemeLayer,ChangeListener
{
    private static final Logger log=LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
    /**
     * Connection settings. Once the server URL, data source and editor are all set, a change to
     * any of them rebuilds dataSource and mvProducer through updateDataSource; the session id is
     * optional.
     */
    public static final String PROPERTY_SERVERURL="oracle.lbs.mapviewer.serverURL";
    public static final String PROPERTY_DATASOURCE="oracle.lbs.mapviewer.dataSource";
    public static final String PROPERTY_EDITOR="oracle.lbs.mapviewer.editor";
    public static final String PROPERTY_JSESSIONID="oracle.lbs.mapviewer.jsessionID";
    /**
     * These keys describe the table behind the layer. A change to any of them except owner is
     * pushed into the data set by updateDataSetSpatialInfo; owner is read only by getFullExtent.
     */
    public static final String PROPERTY_OWNER="oracle.spatial.edit.layer.AbstractDataSetLayer.owner";
    public static final String PROPERTY_BASETABLE="oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable";
    public static final String PROPERTY_KEYCOLUMN="oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn";
    public static final String PROPERTY_SPATIALCOLUMN=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn";
    public static final String PROPERTY_QUERYCONDITION=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition";
    public static final String PROPERTY_KEYSEQUENCE=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.keySequence";
    /**
     * Names of style models resolved through StyleModelUtils. Changing the render style, label
     * column or label style redraws the layer.
     */
    public static final String PROPERTY_RENDERSTYLE=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle";
    public static final String PROPERTY_RENDERSTYLE_NONLIVE=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyleNonLive";
    public static final String PROPERTY_LABELCOLUMN=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn";
    public static final String PROPERTY_LABELSTYLE=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.labelStyle";
    /**
     * Together with PROPERTY_LIVESCALE, this decides in useMVRendering whether the server image
     * replaces local rendering.
     */
    public static final String PROPERTY_RENDER_MVNOTEDITING=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.renderOnMapviewer";
    public static final String PROPERTY_LIVESCALE=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.liveScale";
    /**
     * Read by mapRegionChanged: when true, a zoom out or zoom in redraws the whole window instead
     * of rescaling the previous image.
     */
    public static final String PROPERTY_RENDER_ONZOOMOUT=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.reRenderOnZoomOut";
    public static final String PROPERTY_RENDER_ONZOOMIN=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.reRenderOnZoomIn";
    public static final String PROPERTY_OPTIMIZE_GEOMOP=
        "oracle.spatial.edit.layer.AbstractDataSetLayer.optimizeGeometryOperation";
    /**
     * Hover fill colour. render replaces it with the configured mouse-over colour whenever a
     * feature is hovered and the feature selection configuration layer supplies one.
     */
    protected Color hoverColor=new Color(255,255,0,200);
    protected Color hoverBorderColor=Color.darkGray;
    protected Stroke simpleStroke=new BasicStroke(1F);
    protected Stroke hoverStroke=new BasicStroke(2F);
    protected Color boundaryColor=Color.magenta;
    /**
     * Dashed stroke for selected features when this layer carries the targetLayer tag;
     * nontargetAnimatedStroke is used otherwise. Both get their dash and width in the constructor,
     * and update() advances their phase on every animation tick.
     */
    protected AnimatedStroke animatedStroke=null;
    protected AnimatedStroke nontargetAnimatedStroke=null;
    /**
     * Stroke for the geometries passed to setHighliteGeometries. It has no phase updates in
     * update(), and its colour can be replaced from the configuration layer in render.
     */
    protected AnimatedStroke highliteAnimatedStroke=new AnimatedStroke(Color.red);
    private JGeometry[] highliteGeoms=null;
    protected AbstractDataSource dataSource=null;
    protected String[] nonComplexAttrs=null;
    /**
     * Cached answer of isVersionEnabled. Null means not yet asked, so the database is queried
     * again on the next call; enableVersioning overwrites it.
     */
    protected Boolean versionEnabled=null;
    /**
     * Off-screen ARGB image the size of the canvas, holding the locally rendered features.
     * RenderThread and onDataReady draw into it, and render copies it onto the canvas, shifted by
     * the change in viewport transform since lastViewXFM.
     */
    protected BufferedImage liveImg=null;
    protected AbstractDataSetProducer liveProducer=null;
    /**
     * Copy of the last image delivered by mvProducer; mvLastViewXFM is the viewport transform that
     * was current when it arrived.
     */
    protected BufferedImage mvImg=null;
    protected MVImageProducer mvProducer=null;
    protected AffineTransform mvLastViewXFM=null;
    /**
     * Viewport transform that liveImg was drawn for. Any transform that differs from it makes
     * render and mapRegionChanged map old pixels to their new positions.
     */
    protected AffineTransform lastViewXFM=null;
    /**
     * Data window of the previous mapRegionChanged. The difference between the new window and this
     * one is the area that has to be redrawn.
     */
    protected Rectangle2D lastDataWindow=null;
    /**
     * Selected features. Every selection change triggers a redraw through the listener added in
     * the constructor.
     */
    protected DefaultSelectionManager selectionManager=
        new DefaultSelectionManager<AbstractFeature>(this);
    /**
     * Same manager type as the selection, but it holds the hovered features; render draws only the
     * first one.
     */
    protected DefaultSelectionManager hoverManager=
        new DefaultSelectionManager<AbstractFeature>(this);
    /**
     * Spatial index over the data set. insertObject, undo, redo, hitTest and getFieldsForFeature
     * dereference it without a null check, so it has to be set with setIndexedDataSet before they
     * are called.
     */
    protected AbstractIndexedDataSet indexedSet=null;
    /**
     * Features added in this session, keyed by their key string. onDataReady clears it after each
     * live load.
     */
    protected Hashtable<String,AbstractFeature> myNewObjects=new Hashtable<String,AbstractFeature>();
    /**
     * Features deleted in this session, keyed by their key string. It is filled by deleteObjects
     * and replaceFeatureGroup, kept in step by undo and redo, and returned by
     * getCurrentDeletedFeatures.
     */
    protected Hashtable<String,AbstractFeature> myDeleteObjects=
        new Hashtable<String,AbstractFeature>();
    protected EventListenerList listenerList=new EventListenerList();
    /**
     * True while fromXMLElement loads saved properties, so that the property listener ignores
     * every change made during the load.
     */
    private boolean loadingProps=false;
    /**
     * The most recently started render pass. mapRegionChanged interrupts it if it is still running
     * before starting the next one.
     */
    private RenderThread renderThread=null;
    protected AbstractDataSetLayer(MapCanvas canvas)
    {
        super(canvas);
        // The highlight stroke is dashed 4 on, 4 off, and is 3 pixels wide, one pixel wider than
        // the selection strokes set up at the end of the constructor.
        highliteAnimatedStroke.setDash(new float[] { 4,4 });
        highliteAnimatedStroke.setWidth(3);
        // Defaults apply only to keys that have not been set, so a new layer starts read-only and
        // re-renders on zoom in and zoom out.
        properties.setDefaultProperty("oracle.maps.core.EditableLayer.editable",Boolean.toString(false));
        properties.setDefaultProperty(PROPERTY_LABELSTYLE,"text_Dialog_black_12_false_false");
        // NaN as live scale means no window height reaches it, because a comparison with NaN is
        // false. The server image is then used only when the layer is not editable and rendering
        // on the server is enabled.
        properties.setDefaultProperty(PROPERTY_LIVESCALE,Double.toString(Double.NaN));
        properties.setDefaultProperty(PROPERTY_RENDER_MVNOTEDITING,Boolean.toString(true));
        properties.setDefaultProperty(PROPERTY_RENDERSTYLE_NONLIVE,"color_gray_black_155");
        properties.setDefaultProperty(PROPERTY_RENDER_ONZOOMOUT,Boolean.toString(true));
        properties.setDefaultProperty(PROPERTY_RENDER_ONZOOMIN,Boolean.toString(true));
        properties.setDefaultProperty(PROPERTY_OPTIMIZE_GEOMOP,Boolean.toString(true));
        StyleModel stymodel=StyleModelUtils.getDefaultRenderStyle();
        properties.setDefaultProperty(PROPERTY_RENDERSTYLE,stymodel.getName());
        // Any edit state change, such as an undo, redo or fireStateChanged call, redraws the whole
        // layer.
        addEditChangeListener(new EditChangeListener()
            {
                @Override
                public void editStateChanged(ChangeEvent evt)
                {
                    mapRegionChanged(null);
                }
            });
        addSelectionListener(new SelectionListener()
            {
                @Override
                public void selectionChanged(SelectionEvent evt)
                {
                    mapRegionChanged(null);
                }
            });
        // Central reaction to property changes. Each branch below checks the property name
        // independently, so one event can trigger a redraw, a data source rebuild and a data set
        // update together.
        addPropertyChangeListener(new PropertyChangeListener()
            {
                // Set while checkEditReady runs or setEditable(false) reverts a failed switch, so
                // that the editable-change event fired by that revert does not start the check
                // again.
                private boolean supressEvent=false;
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if(loadingProps)
                    {
                        return;
                    }
                    String propName=evt.getPropertyName();
                    if(propName.equals(PROPERTY_RENDERSTYLE)||
                       propName.equals(PROPERTY_LABELCOLUMN)||
                       propName.equals(PROPERTY_LABELSTYLE))
                    {
                        mapRegionChanged(null);
                    }
                    String newValue=null;
                    if(evt.getNewValue()!=null)
                    {
                        newValue=evt.getNewValue().toString();
                    }
                    if(!supressEvent&&
                       (propName.equals("oracle.maps.core.EditableLayer.editable")||
                        propName.equals(PROPERTY_KEYCOLUMN)))
                    {
                        // Only a switch to editable is checked. If the layer is not ready for
                        // editing, the flag is reset to false and the reason is shown to the user
                        // as an information message.
                        if(isEditable())
                        {
                            supressEvent=true;
                            try
                            {
                                checkEditReady();
                            }catch(Exception ex)
                            {
                                setEditable(false);
                                JOptionPane.showMessageDialog(getCanvas().getFrameForDialog(),
                                                              ex.getMessage(),
                                                              MessagesBundle.getMessage("Warning"),
                                                              JOptionPane.INFORMATION_MESSAGE);
                            }
                            supressEvent=false;
                        }
                        mapRegionChanged(null);
                    }
                    // A layer that becomes visible has to render, because mapRegionChanged skips
                    // hidden layers.
                    if(propName.equals("oracle.maps.core.Layer.visible")&&Boolean.parseBoolean(newValue))
                    {
                        mapRegionChanged(null);
                    }
                    // Once the server, data source and editor are all set, any change to them
                    // rebuilds the data source and the server image producer.
                    if((propName.equals(PROPERTY_DATASOURCE)||propName.equals(PROPERTY_EDITOR)||
                       propName.equals(PROPERTY_SERVERURL))&&getProperty(PROPERTY_SERVERURL)!=null&&
                       getProperty(PROPERTY_DATASOURCE)!=null&&getProperty(PROPERTY_EDITOR)!=null)
                    {
                        updateDataSource();
                    }
                    // The data set must know the table, key, geometry column, filter and key
                    // sequence before it can load or save features.
                    if(propName.equals(PROPERTY_BASETABLE)||propName.equals(PROPERTY_KEYCOLUMN)||
                       propName.equals(PROPERTY_SPATIALCOLUMN)||
                       propName.equals(PROPERTY_QUERYCONDITION)||propName.equals(PROPERTY_KEYSEQUENCE))
                    {
                        updateDataSetSpatialInfo();
                    }
                }
            });
        // The strokes are created after the listeners are registered, but before any event can
        // reach render.
        animatedStroke=new AnimatedStroke(Color.magenta);
        animatedStroke.setDash(new float[] { 4,4 });
        animatedStroke.setWidth(2);
        nontargetAnimatedStroke=new AnimatedStroke(Color.yellow);
        nontargetAnimatedStroke.setDash(new float[] { 4,4 });
        nontargetAnimatedStroke.setWidth(2);
    }
    /**
     * Copies the table properties and the current workspace name into the data set. It returns
     * false only when the workspace name cannot be read; in that case the data set still gets the
     * other settings, with workspace LIVE.
     */
    protected boolean updateDataSetSpatialInfo()
    {
        boolean status=true;
        String baseTable=getProperty(PROPERTY_BASETABLE);
        String keyColumn=getProperty(PROPERTY_KEYCOLUMN);
        String spatialColumn=getProperty(PROPERTY_SPATIALCOLUMN);
        String queryCondition=getProperty(PROPERTY_QUERYCONDITION);
        String keySequence=getProperty(PROPERTY_KEYSEQUENCE);
        String workspace="LIVE";
        try
        {
            workspace=getWorkspace().getName();
        }catch(Exception ex)
        {
            log.warning("Unable to get workspace name for layer [" + getName() + "].");
            status=false;
        }
        AbstractDataSet dataSet=getDataSet();
        if(dataSet!=null)
        {
            dataSet.setSpatialInfo(baseTable,keyColumn,spatialColumn);
            // Makes the key column a required attribute, so getFieldsForFeature lists it in the
            // table the user must fill in.
            dataSet.addToNonNullAttributes(keyColumn);
            dataSet.setQueryCondition(queryCondition);
            dataSet.setSequenceName(keySequence);
            dataSet.setWorkspace(workspace);
        }
        return status;
    }
    /**
     * Rebuilds the data source and the server image producer from the connection properties,
     * replacing the previous ones. serverURL, dataSource and editor must be non-null, because
     * Properties.setProperty rejects null values.
     */
    protected void updateDataSource()
    {
        String serverURL=getProperty(PROPERTY_SERVERURL);
        String dataSourceName=getProperty(PROPERTY_DATASOURCE);
        String editor=getProperty(PROPERTY_EDITOR);
        String jsessionID=getProperty(PROPERTY_JSESSIONID);
        Properties props=new Properties();
        props.setProperty("serverURL",serverURL);
        props.setProperty("dataSource",dataSourceName);
        props.setProperty("editor",editor);
        // The session id is forwarded only when it has non-blank text.
        if(jsessionID!=null&&!jsessionID.trim().isEmpty())
        {
            props.setProperty("jsessionID",jsessionID);
        }
        dataSource=new XMLDataSource(dataSourceName);
        dataSource.init(props);
        // The server endpoint is the base URL with /omserver appended, so a base URL X becomes
        // X/omserver. The new producer registers this layer as one of its themes.
        mvProducer=new MVImageProducer(this,serverURL + "/omserver",dataSourceName);
        mvProducer.addMVThemeLayer(this);
    }
    /**
     * Table model name passed to the versioning panel in checkEditReady.
     */
    protected String getModelString()
    {
        return "geometry";
    }
    /**
     * Throws with a user-facing message if the layer cannot be edited. In a versioned session it
     * first shows the versioning panel when the table is not prepared, and fails if the user
     * cancels or the table is still not ready. It then rejects a missing key column, or ROWID as
     * the key, unless the layer works in a workspace other than LIVE.
     */
    protected void checkEditReady() throws Exception
    {
        if(editSession instanceof MDSEditSession)
        {
            MDSEditSession ed=(MDSEditSession)editSession;
            if(ed.isVersioned())
            {
                ArrayList<AbstractDataSetLayer> layers=new ArrayList<AbstractDataSetLayer>();
                layers.add(this);
                String[] tableModel={ getModelString() };
                VersioningTablePanel vpanel=
                    new VersioningTablePanel(canvas.getFrameForDialog(),layers,tableModel);
                if(!vpanel.isReadyForEditing())
                {
                    OlafDialog vpDlg=
                        new OlafDialog(canvas.getFrameForDialog(),
                                       MessagesBundle.getMessage("Check_parameters_for_versioning"),
                                       vpanel);
                    vpDlg.setVisible(true);
                    vpDlg.dispose();
                    if(vpDlg.isCancelled())
                    {
                        throw new Exception(MessagesBundle.getMessage("Layer_not_prepared_for_editing"));
                    }
                    if(!vpanel.isReadyForEditing())
                    {
                        throw new Exception(MessagesBundle.getMessage("Layer_not_prepared_for_editing"));
                    }
                }
            }
        }
        // Example: key column ROWID with workspace LIVE throws; the same key in workspace ED_S1_DS
        // passes. getWorkspace can throw, and that exception also leaves the method.
        if((getProperty(PROPERTY_KEYCOLUMN)==null||
            getProperty(PROPERTY_KEYCOLUMN).equalsIgnoreCase("ROWID"))&&(getWorkspace()==null||
                                                                         getWorkspace().getName().equalsIgnoreCase("LIVE")))
        {
            throw new Exception(MessagesBundle.getFormattedMessage("Invalid_key_column",getName()));
        }
    }
    /**
     * Loads the saved properties with the property listener muted, keeps the current session id
     * instead of the saved one, and always comes back as not editable. Because the listener was
     * muted, the data source is rebuilt explicitly afterwards.
     */
    @Override
    public void fromXMLElement(Element element)
    {
        String backupJSessionID=getProperty(AbstractDataSetLayer.PROPERTY_JSESSIONID);
        loadingProps=true;
        super.fromXMLElement(element);
        if(backupJSessionID!=null&&!backupJSessionID.trim().isEmpty())
        {
            setProperty(AbstractDataSetLayer.PROPERTY_JSESSIONID,backupJSessionID);
        }else
        {
            setProperty(AbstractDataSetLayer.PROPERTY_JSESSIONID,null);
        }
        setProperty("oracle.maps.core.EditableLayer.editable",Boolean.toString(false));
        loadingProps=false;
        updateDataSource();
        // A layer saved without a key column asks the database for the primary key. That
        // setProperty runs with the listener active, so the data set is updated too.
        String propKeyCol=getProperty(AbstractDataSetLayer.PROPERTY_KEYCOLUMN);
        if(propKeyCol==null)
        {
            getTableKeyColumn();
        }
    }
    /**
     * Subscribes to the new canvas's layer manager, so selectionLayer tag changes reach
     * stateChanged. It renders at once if the layer is visible and the map already has a data
     * window.
     */
    @Override
    public void setCanvas(MapCanvas canvas)
    {
        super.setCanvas(canvas);
        if(canvas!=null)
        {
            canvas.getLayerManager().addChangeListener(this);
            if(isVisible()&&canvas.getMapRegion().getDataWindow()!=null)
            {
                mapRegionChanged(null);
            }
        }
    }
    /**
     * Sets the key column property to the base table's primary key, or to ROWID when the table has
     * none. On a database error the property is left unchanged and the error is only printed; the
     * connection is closed in every case.
     */
    public void getTableKeyColumn()
    {
        String column=null;
        AbstractDataAccessObject dataAccess=null;
        try
        {
            dataAccess=dataSource.getDataAccessObject();
            dataAccess.openConnection();
            column=dataAccess.getTablePrimaryKey(getProperty(PROPERTY_BASETABLE));
            if(column==null)
            {
                column="ROWID";
            }
            setProperty(PROPERTY_KEYCOLUMN,column);
        }catch(MDSException ex)
        {
            ex.printStackTrace();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }finally
        {
            if(dataAccess!=null)
            {
                try
                {
                    dataAccess.closeConnection();
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * Advances the dash phase of the two selection strokes, which makes their outlines appear to
     * move between frames.
     */
    @Override
    public void update(long elapsedTime)
    {
        animatedStroke.update(elapsedTime);
        nontargetAnimatedStroke.update(elapsedTime);
    }
    /**
     * The workspace is the per-editor versioned one only when the table is version-enabled and the
     * session is a versioned MDSEditSession; in every other case it is LIVE. Errors from
     * isVersionEnabled pass through.
     */
    @Override
    public WorkSpace getWorkspace() throws Exception
    {
        String workspace="LIVE";
        if(isVersionEnabled()&&editSession instanceof MDSEditSession&&
           ((MDSEditSession)editSession).isVersioned())
        {
            workspace=getVersionedWorkspace();
        }
        return new WorkSpace(workspace);
    }
    /**
     * Versioning may be disabled only if no workspace other than LIVE and this layer's own
     * workspace holds changes to the base table. Example: modified workspaces LIVE and ED_S1_DS,
     * with own workspace ED_S1_DS, gives true; adding OTHER gives false. Any error gives false.
     */
    @Override
    public boolean canDisableVersioning()
    {
        AbstractDataAccessObject dataAccess=dataSource.getDataAccessObject();
        Throwable exception=null;
        try
        {
            dataAccess.openConnection();
            String[] modifiedWorkspaces=
                dataAccess.getModifiedWorkspacesForTable(getProperty(PROPERTY_BASETABLE));
            if(modifiedWorkspaces!=null&&modifiedWorkspaces.length>0)
            {
                for(String workspace: modifiedWorkspaces)
                {
                    if(!workspace.equalsIgnoreCase("LIVE")&&
                       !workspace.equalsIgnoreCase(getWorkspace().getName()))
                    {
                        return false;
                    }
                }
            }
            return true;
        }catch(MDSException ex)
        {
            ex.printStackTrace();
            return false;
        }catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }finally
        {
            if(dataAccess!=null)
            {
                try
                {
                    dataAccess.closeConnection();
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * Queries the database once and caches the answer. Without a data source it returns false and
     * caches nothing. On an error the exception is rethrown with the cache still null, so the next
     * call asks again.
     */
    @Override
    public boolean isVersionEnabled() throws Exception
    {
        if(versionEnabled==null&&dataSource!=null)
        {
            AbstractDataAccessObject dataAccess=null;
            try
            {
                String workspace=getVersionedWorkspace();
                dataAccess=dataSource.getDataAccessObject();
                dataAccess.openConnection();
                versionEnabled=
                        dataAccess.isTableVersioned(getProperty(PROPERTY_BASETABLE),workspace);
            }catch(MDSException ex)
            {
                ex.printStackTrace();
                throw new Exception(ex.getMessage());
            }catch(Exception ex)
            {
                ex.printStackTrace();
                throw ex;
            }finally
            {
                if(dataAccess!=null)
                {
                    try
                    {
                        dataAccess.closeConnection();
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if(versionEnabled==null)
        {
            return false;
        }
        return versionEnabled;
    }
    /**
     * The name is editor, session name and data source joined by underscores and upper-cased, so
     * editor ed, session s1 and data source ds give ED_S1_DS. It is null when there is no edit
     * session.
     */
    private String getVersionedWorkspace()
    {
        String workspace=null;
        if(editSession!=null)
        {
            workspace=(getProperty(PROPERTY_EDITOR) + "_" + editSession.getName() + "_" +
                       getProperty(PROPERTY_DATASOURCE)).toUpperCase();
        }
        return workspace;
    }
    /**
     * Version-enables the base table under this layer's workspace and caches the result. If
     * versioning is on, the data set and an SDODataProducer are switched to the versioned
     * workspace. An MDSException is wrapped, and an error while closing the connection propagates.
     */
    @Override
    public boolean enableVersioning() throws Exception
    {
        AbstractDataAccessObject dataAccess=null;
        try
        {
            dataAccess=dataSource.getDataAccessObject();
            dataAccess.openConnection();
            String workspace=getVersionedWorkspace();
            versionEnabled=
                    dataAccess.enableVersioning(getProperty(PROPERTY_BASETABLE),workspace,false,
                                                null,null);
        }catch(MDSException ex)
        {
            throw new Exception(ex);
        }finally
        {
            if(dataAccess!=null)
            {
                dataAccess.closeConnection();
            }
        }
        if(isVersionEnabled())
        {
            updateDataSetSpatialInfo();
            if(liveProducer instanceof SDODataProducer)
            {
                ((SDODataProducer)liveProducer).setTargetWorkspace(getWorkspace());
            }
        }
        return isVersionEnabled();
    }
    @Override
    public boolean disableVersioning() throws Exception
    {
        throw new Exception();
    }
    /**
     * Lists the conflicts between this layer's workspace and its parent for the base table,
     * matched by the key column. Any failure is held until the connection is closed and then
     * rethrown, with MDSException wrapped in a plain Exception.
     */
    @Override
    public Vector<FeatureConflictDescriptor> getConflicts() throws Exception
    {
        Vector<FeatureConflictDescriptor> conflicts=null;
        Exception exception=null;
        AbstractDataAccessObject dataAccess=dataSource.getDataAccessObject();
        try
        {
            dataAccess.openConnection();
            conflicts=
                    dataAccess.getTableWorkspaceConflicts(getWorkspace().getName(),getProperty(PROPERTY_BASETABLE),
                                                          getProperty(PROPERTY_KEYCOLUMN));
        }catch(MDSException ex)
        {
            exception=new Exception(ex);
        }catch(Exception ex)
        {
            exception=ex;
        }finally
        {
            if(dataAccess!=null)
            {
                try
                {
                    dataAccess.closeConnection();
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            if(exception!=null)
            {
                throw exception;
            }
        }
        return conflicts;
    }
    /**
     * Returns true when the data access object reports at least one resolved conflict; zero
     * resolved gives false. Errors are handled as in getConflicts.
     */
    @Override
    public boolean resolveConflicts(Vector<FeatureConflictDescriptor> conflicts) throws Exception
    {
        int solved=0;
        Exception exception=null;
        AbstractDataAccessObject dataAccess=dataSource.getDataAccessObject();
        try
        {
            dataAccess.openConnection();
            solved=
                    dataAccess.resolveTableWorkspaceConflicts(getWorkspace().getName(),getProperty(PROPERTY_BASETABLE),
                                                             getProperty(PROPERTY_KEYCOLUMN),conflicts);
        }catch(MDSException ex)
        {
            exception=new Exception(ex);
        }catch(Exception ex)
        {
            exception=ex;
        }finally
        {
            if(dataAccess!=null)
            {
                try
                {
                    dataAccess.closeConnection();
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            if(exception!=null)
            {
                throw exception;
            }
        }
        return solved>0;
    }
    /**
     * Merges this layer's workspace for the base table and returns the data access object's
     * success flag. Errors are rethrown after the connection is closed.
     */
    @Override
    public boolean mergeWorkspace() throws Exception
    {
        boolean success=false;
        Exception exception=null;
        AbstractDataAccessObject dataAccess=dataSource.getDataAccessObject();
        try
        {
            dataAccess.openConnection();
            success=
                    dataAccess.mergeTableWorkspaces(getWorkspace().getName(),getProperty(PROPERTY_BASETABLE));
        }catch(MDSException ex)
        {
            exception=new Exception(ex);
        }catch(Exception ex)
        {
            exception=ex;
        }finally
        {
            if(dataAccess!=null)
            {
                try
                {
                    dataAccess.closeConnection();
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            if(exception!=null)
            {
                throw exception;
            }
        }
        return success;
    }
    /**
     * A missing property parses as false, but the constructor default is true.
     */
    public boolean getRenderOnZoomOut()
    {
        return Boolean.parseBoolean(getProperty(PROPERTY_RENDER_ONZOOMOUT));
    }
    public void setRenderOnZoomOut(boolean render)
    {
        setProperty(PROPERTY_RENDER_ONZOOMOUT,Boolean.toString(render));
    }
    public boolean getRenderOnZoomIn()
    {
        return Boolean.parseBoolean(getProperty(PROPERTY_RENDER_ONZOOMIN));
    }
    public void setRenderOnZoomIn(boolean render)
    {
        setProperty(PROPERTY_RENDER_ONZOOMIN,Boolean.toString(render));
    }
    public AbstractIndexedDataSet getIndexedDataSet()
    {
        return indexedSet;
    }
    /**
     * Links the index back to this layer, so index updates can reach it.
     */
    public void setIndexedDataSet(AbstractIndexedDataSet indexedSet)
    {
        this.indexedSet=indexedSet;
        if(indexedSet!=null)
        {
            indexedSet.setDataSetLayer(this);
        }
    }
    /**
     * Fetched once and cached. After a failure the field stays null, so the next call queries
     * again; until a fetch succeeds, callers get null.
     */
    public String[] getNonComplexAttributes()
    {
        if(nonComplexAttrs==null)
        {
            AbstractDataAccessObject dataAccess=dataSource.getDataAccessObject();
            try
            {
                dataAccess.openConnection();
                nonComplexAttrs=
                        dataAccess.getNonComplexAttributes(getProperty(PROPERTY_BASETABLE));
            }catch(MDSException ex)
            {
                System.out.println(MessagesBundle.getMessage("Exception") + ": " +
                                   ex.getMessage());
                ex.printStackTrace();
            }catch(Exception ex)
            {
                System.out.println(MessagesBundle.getMessage("Exception") + ": " +
                                   ex.getMessage());
                ex.printStackTrace();
            }finally
            {
                if(dataAccess!=null)
                {
                    try
                    {
                        dataAccess.closeConnection();
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return nonComplexAttrs;
    }
    /**
     * Leaving the canvas clears the hover highlight. Returns true for every event.
     */
    @Override
    public boolean handleEvent(EventObject evt)
    {
        if(evt instanceof MouseEvent&&((MouseEvent)evt).getID()==MouseEvent.MOUSE_EXITED)
        {
            clearHover();
        }
        return true;
    }
    /**
     * Null until an indexed data set is attached.
     */
    public AbstractDataSet getDataSet()
    {
        AbstractIndexedDataSet is=getIndexedDataSet();
        if(is!=null)
        {
            return is.getDataSet();
        }
        return null;
    }
    /**
     * Returns the stored extent of the spatial column. The array is read as xmin, ymin, xmax,
     * ymax, so [0,10,100,60] becomes a rectangle at (0,10) that is 100 wide and 50 high. It
     * returns null when the table or column is not set, or on any error; a database error is also
     * shown to the user.
     */
    @Override
    public Rectangle2D getFullExtent()
    {
        String owner=getProperty(PROPERTY_OWNER);
        String baseTable=getProperty(PROPERTY_BASETABLE);
        String spatialColumn=getProperty(PROPERTY_SPATIALCOLUMN);
        if(baseTable==null||spatialColumn==null)
        {
            return null;
        }
        AbstractDataAccessObject dao=null;
        try
        {
            dao=dataSource.getDataAccessObject();
            dao.openConnection();
            SpatialColumnExtent sce=
                dao.getSpatialColumnExtent(owner,baseTable,spatialColumn,"geometry");
            double xmin=sce.getExtent()[0];
            double ymin=sce.getExtent()[1];
            double xmax=sce.getExtent()[2];
            double ymax=sce.getExtent()[3];
            return new Rectangle2D.Double(xmin,ymin,xmax - xmin,ymax - ymin);
        }catch(MDSException ex)
        {
            ErrorDialog.showErrorDialog(ex,canvas.getFrameForDialog(),
                                        MessagesBundle.getFormattedMessage("Unable_toget_spatial_extent",spatialColumn,
                                                                           baseTable),
                                        MessagesBundle.getMessage("Error"),JOptionPane.WARNING_MESSAGE);
            return null;
        }catch(Exception ex)
        {
            return null;
        }finally
        {
            try
            {
                dao.closeConnection();
            }catch(Exception ex1)
            {
                ex1.printStackTrace();
            }
        }
    }
    /**
     * Goes through the property so the listener runs checkEditReady and can refuse the change.
     */
    @Override
    public void setEditable(boolean editable)
    {
        setProperty("oracle.maps.core.EditableLayer.editable",Boolean.toString(editable));
    }
    @Override
    public boolean isEditable()
    {
        return Boolean.parseBoolean(getProperty("oracle.maps.core.EditableLayer.editable"));
    }
    @Override
    public boolean isModified()
    {
        AbstractDataSet set=getDataSet();
        if(set==null)
        {
            return false;
        }
        return set.isModified();
    }
    /**
     * Saves the data set through a fresh data access object. A false result or any exception shows
     * an error dialog and returns false; if save returned false without throwing, the dialog gets
     * a null exception.
     */
    @Override
    public boolean save()
    {
        boolean success=false;
        Throwable exception=null;
        try
        {
            success=getDataSet().save(dataSource.getDataAccessObject());
        }catch(MDSException ex)
        {
            exception=ex;
        }catch(Exception ex)
        {
            exception=ex;
        }
        if(!success||exception!=null)
        {
            ErrorDialog.showErrorDialog(exception,canvas.getFrameForDialog(),
                                        MessagesBundle.getFormattedMessage("Unable_tosave_data_set",getName()),
                                        MessagesBundle.getMessage("Error"),JOptionPane.WARNING_MESSAGE);
        }
        return success;
    }
    @Override
    public void clearChanges()
    {
        getDataSet().clearChanges();
    }
    /**
     * Holds layer updates in the data set, so a batch of edits does not redraw for each item, and
     * opens one undo block on the canvas's undo manager. It must be paired with endChangeBlock,
     * which releases the hold, redraws once and closes the block.
     */
    protected UndoableEdit startChangeBlock(String changeName,Icon changeIcon)
    {
        getDataSet().setHoldLayerUpdate(true);
        return canvas.getUndoManager().startChangeBlock(changeName);
    }
    protected UndoableEdit endChangeBlock(String changeName,Icon changeIcon)
    {
        getDataSet().setHoldLayerUpdate(false);
        setToUpdate();
        return canvas.getUndoManager().endChangeBlock(changeName);
    }
    @Override
    public GeoObject[] getObjects()
    {
        // Snapshot of the features held by the data set. It fails if no data set is attached.
        return getDataSet().getFeatures().toArray(new GeoObject[getDataSet().getFeatures().size()]);
    }
    @Override
    public GeoObject getObject(Object key)
    {
        // Keys are looked up by their string form, so the Integer 7 and the String "7" find the
        // same feature.
        return getDataSet().getFeature(key.toString());
    }
    @Override
    public GeoObject newObject(Object spatialObject,Object[] params) throws Exception
    {
        // Features are created through insertObject with a ready AbstractFeature, not built from a
        // spatial object here.
        throw new UnsupportedOperationException("Not supported");
    }
    @Override
    public boolean appendToObject(Object key,Object spatialObject) throws Exception
    {
        throw new UnsupportedOperationException("Not supported");
    }
    private int size()
    {
        int s=0;
        if(getDataSet()!=null)
        {
            s=getDataSet().size();
        }
        return s;
    }
    /**
     * Finds at most one feature under a pixel. The pixel and the pixel 3 up and 3 left of it are
     * mapped back to map units, and the larger of the x and y gaps becomes the search tolerance.
     * At 2 map units per pixel with y pointing up on the map, both gaps are 6, so the tolerance is
     * 6. The list holds the indexed feature object itself.
     */
    @Override
    public List<GeoObject> hitTest(int x,int y,int granularity)
    {
        List<GeoObject> result=new Vector<GeoObject>();
        // With no loaded features and no new ones there is nothing to hit, and this avoids
        // inverting the transform.
        if(size()==0&&
           myNewObjects.size()==0)
        {
            return result;
        }
        AffineTransform xfm=canvas.getMapRegion().getViewportTransform();
        try
        {
            xfm=xfm.createInverse();
        }catch(Exception ex)
        {
            ex.printStackTrace();
            return result;
        }
        double searchTolerance=3.0;
        Point2D ptC=new Point2D.Double(0,0);
        xfm.transform(new Point2D.Double(x,y),ptC);
        Point2D ptUL=new Point2D.Double(0,0);
        xfm.transform(new Point2D.Double(x - searchTolerance,y - searchTolerance),ptUL);
        double tolerance=Math.max(ptC.getX() - ptUL.getX(),ptUL.getY() - ptC.getY());
        AbstractFeature afeat=
            indexedSet.identify(ptC,tolerance,granularity);
        if(afeat!=null)
        {
            AbstractFeature clone=afeat;
            result.add(clone);
        }
        return result;
    }
    /**
     * The pixel box is mapped to a map-unit bounding box through the inverse viewport transform,
     * and every feature the index finds in it is returned. If the transform cannot be inverted,
     * the list is empty.
     */
    @Override
    public List<GeoObject> hitTest(Rectangle2D box,int granularity)
    {
        List<GeoObject> result=new Vector<GeoObject>();
        if(myNewObjects.size()==0&&size()==0)
        {
            return result;
        }
        try
        {
            AffineTransform xfm=canvas.getMapRegion().getViewportTransform().createInverse();
            Rectangle2D searchMBR=xfm.createTransformedShape(box).getBounds2D();
            List<GeoObject> feats=indexedSet.getFeatures(searchMBR);
            for(GeoObject feat: feats)
            {
                AbstractFeature clone=(AbstractFeature)feat;
                result.add(clone);
            }
        }catch(NoninvertibleTransformException ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Binds the producer to this layer, so its loads reach onDataReady and onDataException.
     */
    public void setGeoDataProducer(AbstractDataSetProducer geoProducer)
    {
        liveProducer=geoProducer;
        if(geoProducer!=null)
        {
            geoProducer.setLayer(this);
        }
    }
    public GeoDataProducer getGeoDataProducer()
    {
        return liveProducer;
    }
    /**
     * Load failures are only logged and printed; nothing is drawn for the failed load.
     */
    public void onDataException(DataProducer producer,Throwable exception)
    {
        if(exception==null)
        {
            return;
        }
        log.severe(exception.getMessage());
        exception.printStackTrace();
    }
    @Override
    public GeoObject updateObject(Object key,GeoObject changedObject)
    {
        return null;
    }
    /**
     * Returns false when there is no data set. Otherwise it returns the data set's own result.
     */
    public boolean updateObjectAttributes(String key,Field[] updAttrs) throws Exception
    {
        if(indexedSet!=null&&indexedSet.getDataSet()!=null)
        {
            return indexedSet.getDataSet().updateFeatureAttributes(key,updAttrs);
        }
        return false;
    }
    public int updateObjectSpatialAttribute(String key,Object spatialChange)
    {
        return updateObjectsSpatialAttribute(new String[] { key },new Object[] { spatialChange });
    }
    /**
     * The arrays are parallel: keys[i] gets spatialChanges[i]. Null arrays or arrays of different
     * lengths change nothing and return 0. Only batches of more than one key form an undo block. A
     * failing item is printed and skipped, so 3 keys with one failure return 2.
     */
    public int updateObjectsSpatialAttribute(String[] keys,Object[] spatialChanges)
    {
        if(indexedSet!=null&&indexedSet.getDataSet()!=null)
        {
            if(keys!=null&&
               spatialChanges!=null&&keys.length == spatialChanges.length)
            {
                int updated=0;
                String changeName=MessagesBundle.getMessage("Change_update_spatial_several");
                Icon changeIcon=null;
                if(keys.length>1)
                {
                    startChangeBlock(changeName,changeIcon);
                }
                for(int i=0;i<keys.length;i++)
                {
                    AbstractFeature feat=indexedSet.getDataSet().getFeature(keys[i]);
                    try
                    {
                        indexedSet.updateSpatialAttribute(keys[i],spatialChanges[i]);
                        updated++;
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                if(keys.length>1)
                {
                    endChangeBlock(changeName,changeIcon);
                }
                return updated;
            }
            return 0;
        }
        return 0;
    }
    @Override
    public GeoObject deleteObject(Object key)
    {
        return null;
    }
    /**
     * Deletes features by key and returns how many were removed. Each feature is recorded in
     * myDeleteObjects before removal, and the record is dropped again if removeFeature returns
     * false or throws. Only batches of more than one key form a single undo block.
     */
    public int deleteObjects(String[] keys)
    {
        if(indexedSet==null||indexedSet.getDataSet()==null||keys==null||
           keys.length == 0)
        {
            return 0;
        }
        int deleted=0;
        String changeName=MessagesBundle.getMessage("Change_delete_features");
        Icon changeIcon=null;
        if(keys.length>1)
        {
            startChangeBlock(changeName,changeIcon);
        }
        for(int i=0;i<keys.length;i++)
        {
            AbstractFeature feat=indexedSet.getDataSet().getFeature(keys[i]);
            try
            {
                myDeleteObjects.put(keys[i],feat);
                if(indexedSet.removeFeature(feat))
                {
                    deleted++;
                }else
                {
                    myDeleteObjects.remove(keys[i]);
                }
            }catch(Exception ex)
            {
                myDeleteObjects.remove(keys[i]);
                ex.printStackTrace();
            }
        }
        if(keys.length>1)
        {
            endChangeBlock(changeName,changeIcon);
        }
        return deleted;
    }
    /**
     * The key must not be null and the object must be an AbstractFeature. It is recorded as new
     * before indexing, and unrecorded if indexing throws. Held under the layer's lock, so the render
     * thread that adding the feature starts reads the index only once the feature is in it.
     */
    @Override
    public synchronized boolean insertObject(Object key,GeoObject obj) throws Exception
    {
        if(key==null)
        {
            throw new Exception("key is null");
        }
        if(!(obj instanceof AbstractFeature))
        {
            throw new Exception("AbstractFeature type expected");
        }
        try
        {
            myNewObjects.put(key.toString(),(AbstractFeature)obj);
            indexedSet.addFeature((AbstractFeature)obj);
            return true;
        }catch(Exception ex)
        {
            myNewObjects.remove(key.toString());
            throw ex;
        }
    }
    /**
     * Undoes the change in the index, then reverses the bookkeeping. Undoing an insertion drops
     * the feature from myNewObjects and from the selection; undoing a deletion drops it from
     * myDeleteObjects. The key is the value of the key column attribute. fireStateChanged then
     * triggers a redraw.
     */
    public void undo(EditChangeEvent change) throws Exception
    {
        indexedSet.undo(change);
        String keyColumn=indexedSet.getDataSet().getKeyColumn();
        if(change.getEventType()==EditChangeEvent.NEW_EVENT)
        {
            AbstractFeature feat=(AbstractFeature)change.getCurrentObject();
            String key=feat.getAttribute(keyColumn).getValue().toString();
            myNewObjects.remove(key);
            List<GeoObject> v=new Vector<GeoObject>(1);
            v.add(feat);
            unselect(v);
        }else if(change.getEventType()==EditChangeEvent.REMOVE_EVENT)
        {
            AbstractFeature feat=(AbstractFeature)change.getOldObject();
            String key=feat.getAttribute(keyColumn).getValue().toString();
            myDeleteObjects.remove(key);
        }
        fireStateChanged();
    }
    /**
     * Reapplies the change and restores the matching myNewObjects or myDeleteObjects entry. Unlike
     * undo, it does not change the selection.
     */
    public void redo(EditChangeEvent change) throws Exception
    {
        indexedSet.redo(change);
        String keyColumn=indexedSet.getDataSet().getKeyColumn();
        if(change.getEventType()==EditChangeEvent.NEW_EVENT)
        {
            AbstractFeature feat=(AbstractFeature)change.getCurrentObject();
            String key=feat.getAttribute(keyColumn).getValue().toString();
            myNewObjects.put(key,feat);
        }else if(change.getEventType()==EditChangeEvent.REMOVE_EVENT)
        {
            AbstractFeature feat=(AbstractFeature)change.getOldObject();
            String key=feat.getAttribute(keyColumn).getValue().toString();
            myDeleteObjects.put(key,feat);
        }
        fireStateChanged();
    }
    /**
     * The server image is used when the layer is not tagged selectionLayer and either the data
     * window height reaches the live scale, or the layer is not editable and server rendering is
     * enabled. With a live scale of 5000, a window 8000 high uses the server even while editing,
     * and a window 2000 high uses local rendering. Any exception, such as a non-numeric scale,
     * gives local rendering.
     */
    private boolean useMVRendering()
    {
        boolean useMV=false;
        try
        {
            String ls=getProperty(PROPERTY_LIVESCALE);
            String rmv=getProperty(PROPERTY_RENDER_MVNOTEDITING);
            if(ls!=null&&rmv!=null)
            {
                useMV=!canvas.getLayerManager().getTags(this).
                    contains("selectionLayer")&&(canvas.getMapRegion().getDataWindow().getHeight()>=
                                                 Double.parseDouble(ls)||!isEditable()&&Boolean.parseBoolean(rmv));
            }
        }catch(Exception ex)
        {
        }
        return useMV;
    }
    /**
     * Reacts to a change of view by refreshing either the server image or the local image, and
     * ends by starting a RenderThread for the area that changed.
     */
    @Override
    public void mapRegionChanged(MapRegionEvent e)
    {
        if(!isVisible()) // no rendering required
        {
            return;
        }
        if(canvas==null||!canvas.isVisible()||canvas.getWidth()==0||
           canvas.getHeight()==0) // map cavas not ready for render
        {
            return;
        }
        final Rectangle2D dataWindow=canvas.getMapRegion().getDataWindow();
        if(dataWindow==null||dataWindow.isEmpty())
        {
            return;
        }
        boolean useMV=useMVRendering();
        // A new request supersedes the one in flight, so only the image for the current window
        // arrives.
        if(useMV)
        {
            if(mvProducer!=null)
            {
                mvProducer.abortLoad();
                mvProducer.loadData(dataWindow,getSRID());
            }
        }
        // The area to redraw is the part of the new window not covered by the old one. A pan to
        // the right by a tenth of the width leaves a strip a tenth wide, and the rest is copied
        // from the old image.
        Area affectedArea=new Area(dataWindow);
        boolean reuseImg=true;
        if(lastDataWindow!=null)
        {
            affectedArea.subtract(new Area(lastDataWindow));
            // A zoom in leaves the difference empty, and a zoom out makes the new window contain
            // the old one. In either case, if re-rendering on that zoom is enabled, the whole
            // window is redrawn and the old image is not reused.
            if(affectedArea.isEmpty()&&getRenderOnZoomIn()||
               (dataWindow.contains(lastDataWindow)&&getRenderOnZoomOut()))
            {
                affectedArea=new Area(dataWindow);
                reuseImg=false;
            }
        }
        lastDataWindow=dataWindow;
        Raster oldImgRaster=null;
        // The pixels are copied before liveImg can be replaced or cleared below.
        if(reuseImg&&liveImg!=null)
        {
            oldImgRaster=liveImg.getData();
        }
        // A new image is allocated only when the canvas size changed.
        if(liveImg==null||canvas.getWidth()!=liveImg.getWidth()||
           canvas.getHeight()!=liveImg.getHeight())
        {
            liveImg=
                new BufferedImage(canvas.getWidth(),canvas.getHeight(),
                                  BufferedImage.TYPE_INT_ARGB);
        }
        // In local mode, features for the new window are also loaded from the producer; they are
        // painted by onDataReady as they arrive.
        if(!useMV)
        {
            if(liveProducer!=null)
            {
                liveProducer.loadData(dataWindow,getSRID());
            }
        }
        if(renderThread!=null&&renderThread.isAlive())
        {
            // Its area may be left half drawn, so the whole window is drawn again.
            renderThread.interrupt();
            affectedArea=new Area(dataWindow);
            oldImgRaster=null;
        }
        // The image is cleared to fully transparent, so that areas not redrawn yet show the layers
        // underneath.
        Graphics2D g=liveImg.createGraphics();
        g.setBackground(new Color(0,0,0,0));
        g.clearRect(0,0,liveImg.getWidth(),liveImg.getHeight());
        AffineTransform vpTFM=canvas.getViewportTransform();
        if(reuseImg&&oldImgRaster!=null)
        {
            AffineTransform diff=null;
            // The transform inverse(old) followed by current maps an old pixel to map coordinates
            // and then to its new pixel. A pan of 20 pixels gives a translation of 20.
            if(lastViewXFM!=null&&!vpTFM.equals(lastViewXFM))
            {
                try
                {
                    diff=new AffineTransform(lastViewXFM.createInverse());
                    diff.preConcatenate(vpTFM);
                }catch(NoninvertibleTransformException ex)
                {
                }
            }
            if(diff==null)
            {
                // Without a usable transform, the old image is centred. A canvas grown from 800 to
                // 1000 pixels wide places it 100 pixels in.
                int x=(canvas.getWidth() - oldImgRaster.getWidth()) / 2;
                int y=(canvas.getHeight() - oldImgRaster.getHeight()) / 2;
                diff=AffineTransform.getTranslateInstance(x,y);
            }
            AffineTransformOp atop=new AffineTransformOp(diff,AffineTransformOp.TYPE_BILINEAR);
            atop.filter(oldImgRaster,liveImg.getRaster());
        }
        // A copy is kept, so later changes to the canvas transform object cannot alter the
        // reference.
        lastViewXFM=new AffineTransform(vpTFM);
        // The graphics object draws into liveImg. The thread only fills the affected area, and
        // render picks up the result on later repaints.
        renderThread=new RenderThread(g,vpTFM,affectedArea);
        renderThread.start();
    }
    /**
     * Draws into liveImg every feature the index finds in one map-unit area, reporting progress to
     * the canvas as property changes on the Swing event thread.
     */
    private class RenderThread extends Thread
    {
        private Graphics2D g=null;
        private AffineTransform tfm=null;
        private Area area=null;
        private int progress=0;
        private int lastReportedProgress=-1;
        public RenderThread(Graphics2D g,AffineTransform tfm,Area area)
        {
            this.g=g;
            this.tfm=tfm;
            this.area=area;
        }
        @Override
        public void run()
        {
            Set<GeoObject> features=null;
            // The index is read under the layer's lock, the same lock insertObject holds while
            // adding, so the thread never sees a feature half indexed.
            synchronized(AbstractDataSetLayer.this)
            {
                AbstractIndexedDataSet ids=getIndexedDataSet();
                if(ids!=null)
                {
                    features=ids.getFeatures(area);
                }
            }
            // With no features in the area, the thread ends before it posts any progress or the
            // DONE state.
            if(features==null||features.size()<=0)
            {
                return;
            }
            Shape tfmdAA=tfm.createTransformedShape(area);
            g.setColor(new Color(0,0,0,0));
            g.fill(tfmdAA);
            Shape oldClip=g.getClip();
            // The clip keeps drawing inside the affected area, so the pixels copied from the
            // previous image are not overdrawn.
            g.setClip(tfmdAA);
            SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        canvas.propertyChange(new PropertyChangeEvent(RenderThread.this,
                                                                      "progressString",
                                                                      null,
                                                                      MessagesBundle.getMessage("Progressbar_renderfeatures")));
                    }
                });
            StyleModel styModel=
                StyleModelUtils.getStyleModel(getProperty(PROPERTY_RENDERSTYLE));
            // The style is parsed once per pass and shared by all features.
            final Style style=StyleFactory.createStyleFromXML(styModel.toXMLString());
            int count=0;
            for(GeoObject feat: features)
            {
                // Thread.interrupted also clears the flag. A pass superseded by a newer
                // mapRegionChanged stops at the next feature, and the newer pass redraws the whole
                // window.
                if(Thread.interrupted())
                {
                    break;
                }
                renderFeature(g,(AbstractFeature)feat,tfm,style);
                count++;
                // Percentage of features done: 3 of 8 gives 37 after integer truncation.
                progress=(int)(100.0 * count / features.size());
                SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The queued tasks read the shared field when they run, not when
                            // queued, so several tasks may see the same value; only increases are
                            // sent to the canvas.
                            if(progress>lastReportedProgress)
                            {
                                canvas.propertyChange(new PropertyChangeEvent(RenderThread.this,
                                                                              "progress",
                                                                              0,
                                                                              progress));
                                lastReportedProgress=progress;
                            }
                        }
                    });
            }
            g.setClip(oldClip);
            SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        canvas.propertyChange(new PropertyChangeEvent(RenderThread.this,
                                                                      "state",
                                                                      null,
                                                                      SwingWorker.StateValue.DONE));
                    }
                });
        }
    }
    /**
     * Receives the results of both producers. For mvProducer, the first returned object's image is
     * copied into an ARGB buffer, together with the viewport transform it belongs to; failures
     * there are ignored. For liveProducer, the loaded features are indexed and painted.
     */
    public void onDataReady(DataProducer producer,List<AbstractFeature> data)
    {
        if(producer==mvProducer)
        {
            try
            {
                Image mvi=((ImageObject)mvProducer.getData()[0]).getImage();
                mvImg=
                        new BufferedImage(mvi.getWidth(null),mvi.getHeight(null),BufferedImage.TYPE_INT_ARGB);
                mvImg.createGraphics().drawImage(mvi,0,0,null);
                mvLastViewXFM=new AffineTransform(canvas.getViewportTransform());
            }catch(Exception ex)
            {
            }
        }else if(producer==liveProducer)
        {
            Graphics2D g=liveImg.createGraphics();
            StyleModel styModel=
                StyleModelUtils.getStyleModel(getProperty(PROPERTY_RENDERSTYLE));
            final Style style=StyleFactory.createStyleFromXML(styModel.toXMLString());
            for(AbstractFeature feat: data)
            {
                feat.setLayer(this);
                String key=feat.getKey().toString();
                // A feature is indexed and drawn only if its key was not deleted and is not
                // already held, so local edits take precedence over freshly loaded rows.
                if(!getDataSet().isRemovedFeature(key)&&
                   getDataSet().getFeature(key)==null)
                {
                    try
                    {
                        getIndexedDataSet().appendFeature(feat);
                        renderFeature(g,feat,canvas.getViewportTransform(),style);
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            // The new-feature record is emptied after each live load.
            myNewObjects.clear();
        }
    }
    protected abstract void renderFeature(Graphics2D g,AbstractFeature feat,
                                          AffineTransform tfm,Style style);
    /**
     * Paints the cached image for the current mode, then the hover highlight, the selection
     * outlines, the highlight geometries and, while loading, moving stripes. Returns the time
     * taken in milliseconds.
     */
    @Override
    public long render(Graphics2D g)
    {
        if(canvas==null) // no valid canvas; return immediately
        {
            return 0L;
        }
        long t1=System.currentTimeMillis();
        AffineTransform xfm=canvas.getViewportTransform();
        boolean useMV=useMVRendering();
        // The server image and the local image are exclusive in one call, because both tests
        // depend on the same useMV value. Each is shifted by the transform change since it was
        // captured, as in mapRegionChanged.
        if(mvImg!=null&&useMV)
        {
            AffineTransform diff=null;
            if(mvLastViewXFM!=null&&!xfm.equals(mvLastViewXFM))
            {
                try
                {
                    diff=new AffineTransform(mvLastViewXFM.createInverse());
                    diff.preConcatenate(xfm);
                }catch(NoninvertibleTransformException ex)
                {
                }
            }
            if(diff==null)
            {
                int x=(canvas.getWidth() - mvImg.getWidth()) / 2;
                int y=(canvas.getHeight() - mvImg.getHeight()) / 2;
                diff=AffineTransform.getTranslateInstance(x,y);
            }
            g.drawImage(mvImg,diff,null);
        }
        if(liveImg!=null&&!useMV)
        {
            AffineTransform diff=null;
            if(lastViewXFM!=null&&!xfm.equals(lastViewXFM))
            {
                try
                {
                    diff=new AffineTransform(lastViewXFM.createInverse());
                    diff.preConcatenate(xfm);
                }catch(NoninvertibleTransformException ex)
                {
                }
            }
            if(diff==null)
            {
                int x=(canvas.getWidth() - liveImg.getWidth()) / 2;
                int y=(canvas.getHeight() - liveImg.getHeight()) / 2;
                diff=AffineTransform.getTranslateInstance(x,y);
            }
            g.drawImage(liveImg,diff,null);
        }
        // The mouse-over colour is read from the configuration layer with Integer.decode, which
        // accepts forms such as 0xFF0000, #FF0000 or decimal. new Color(int) ignores any alpha
        // bits, so "0xFF0000" gives opaque red. A bad value leaves the previous colour.
        if(numHovered()>0)
        {
            Layer l=
                canvas.getLayerManager().getLayerByTag("featureSelectionConfigLayer");
            if(l!=null&&l.getProperties() instanceof PropertySupportObject)
            {
                try
                {
                    Integer i=
                        Integer.decode(l.getProperties().getProperty("oracle.maps.tools.configurable.FeatureSelectionConfigurable.mouseoverFeatureColor"));
                    hoverColor=new Color(i.intValue());
                }catch(Exception ex)
                {
                }
            }
            // Only the first hovered object is drawn, and only if it belongs to this layer and is
            // not selected; a selected object keeps its selection outline instead.
            GeoObject hoverShape=getHover().get(0);
            if(hoverShape.getLayer()==this&&!isSelected(hoverShape))
            {
                // A drawable is a chain of parts. Each part is drawn as a shape or, for points, as
                // a disc, and the label is drawn once per part.
                for(Drawable drawable=hoverShape.getDrawable(xfm);
                    drawable!=null;
                    drawable=drawable.getNext())
                {
                    Shape shp=drawable.getShape();
                    Point2D shppt=drawable.getPoint();
                    if(shp!=null)
                    {
                        renderHoverShape(hoverShape,shp,g,xfm);
                    }else
                    if(shppt!=null)
                    {
                        renderHoverPoint(shppt,g);
                    }
                    labelFeature(g,xfm,(AbstractFeature)hoverShape);
                }
            }
        }
        // Each of the three stroke colours is read separately, so one missing or bad value leaves
        // only that stroke unchanged.
        Layer l=canvas.getLayerManager().
            getLayerByTag("featureSelectionConfigLayer");
        if(l!=null&&l.getProperties() instanceof PropertySupportObject)
        {
            try
            {
                Integer i=
                    Integer.decode(l.getProperties().getProperty("oracle.maps.tools.configurable.FeatureSelectionConfigurable.targetFeatureColor"));
                animatedStroke.setColor(new Color(i.intValue()));
            }catch(Exception ex)
            {
            }
            try
            {
                Integer i=
                    Integer.decode(l.getProperties().getProperty("oracle.maps.tools.configurable.FeatureSelectionConfigurable.nontargetFeatureColor"));
                nontargetAnimatedStroke.setColor(new Color(i.intValue()));
            }catch(Exception ex)
            {
            }
            try
            {
                Integer i=
                    Integer.decode(l.getProperties().getProperty("oracle.maps.tools.configurable.FeatureSelectionConfigurable.featureElementColor"));
                highliteAnimatedStroke.setColor(new Color(i.intValue()));
            }catch(Exception ex)
            {
            }
        }
        // Selections on the layer tagged targetLayer are drawn in the target colour; selections on
        // other layers use the non-target colour.
        boolean imTarget=canvas.getLayerManager().
            getTags(this).contains("targetLayer");
        List<GeoObject> selected=getSelection();
        for(GeoObject selectedObj: selected)
        {
            if(imTarget)
            {
                g.setColor(animatedStroke.getColor());
                g.setStroke(animatedStroke.getStroke());
            }else
            {
                g.setColor(nontargetAnimatedStroke.getColor());
                g.setStroke(nontargetAnimatedStroke.getStroke());
            }
            Drawable drawable=selectedObj.getDrawable(xfm);
            if(drawable!=null)
            {
                drawable.draw(g);
            }
        }
        // The geometries are turned into drawables in screen space on every paint, so they follow
        // the map as it moves.
        if(highliteGeoms!=null&&highliteGeoms.length > 0)
        {
            g.setColor(highliteAnimatedStroke.getColor());
            g.setStroke(highliteAnimatedStroke.getStroke());
            for(int hg=0;hg<highliteGeoms.length;hg++)
            {
                Drawable ghdraw=Drawable.createDrawable(highliteGeoms[hg],xfm);
                if(ghdraw!=null)
                {
                    ghdraw.draw(g);
                }
            }
        }
        Shape loadingArea=null;
        // In local mode, the area still loading is outlined and covered with translucent grey
        // stripes.
        if(!useMV&&liveProducer!=null&&
           !liveProducer.getLoadingArea().isEmpty())
        {
            loadingArea=xfm.createTransformedShape(liveProducer.getLoadingArea());
        }
        if(loadingArea!=null)
        {
            Shape oldClip=g.getClip();
            Composite oldComp=g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,0.35F));
            g.setColor(new Color(115,115,115));
            g.draw(loadingArea);
            g.setClip(loadingArea);
            // Stripes 3 pixels wide every 6 pixels, offset by the animated stroke's phase, so they
            // appear to move while data is loading.
            for(int i=0;i<canvas.getWidth();i+=6)
            {
                int x=(int)(i + animatedStroke.getPhase());
                g.fillRect(x,0,3,canvas.getHeight());
            }
            g.setClip(oldClip);
            g.setComposite(oldComp);
        }
        long t2=System.currentTimeMillis();
        return t2 - t1;
    }
    protected abstract void doRealRendering();
    /**
     * Draws the label column's value at the centre of the feature's screen bounds. Nothing is
     * drawn when the label column or style is not set, or when the feature lacks the attribute.
     */
    protected void labelFeature(Graphics2D g,AffineTransform xfm,AbstractFeature feat)
    {
        String labelAttribute=getProperty(PROPERTY_LABELCOLUMN);
        String labelStyle=getProperty(PROPERTY_LABELSTYLE);
        if(labelAttribute==null||labelStyle==null)
        {
            return;
        }
        Field label=feat.getAttribute(labelAttribute);
        if(label==null)
        {
            return;
        }
        StyleModel txtmodel=StyleModelUtils.getStyleModel(labelStyle);
        StyleText style=(StyleText)StyleFactory.createStyleFromXML(txtmodel.toXMLString());
        Rectangle2D bnds=feat.getDrawable(xfm).getBounds2D();
        Point2D location=new Point2D.Double(bnds.getCenterX(),bnds.getCenterY());
        // A point has zero-size bounds, so its label is moved 5 right and 12 down to keep the
        // point visible. A point at (100,50) is labelled at (105,62).
        if(bnds.getWidth()==0&&bnds.getHeight()==0)
        {
            location.setLocation(location.getX() + 5,location.getY() + 12);
        }
        try
        {
            if(location!=null)
            {
                style.apply(g,(float)location.getX(),(float)location.getY(),
                            label.getValue().toString(),null);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    protected abstract void renderHoverShape(GeoObject feat,Shape shp,Graphics2D g,AffineTransform xfm);
    /**
     * Fills a 13-pixel disc centred on the point, then restores the previous colour.
     */
    protected void renderHoverPoint(Point2D pt,Graphics2D g)
    {
        Color oc=g.getColor();
        g.setColor(hoverColor);
        g.fillOval((int)(pt.getX() - 6.5),(int)(pt.getY() - 6.5),13,13);
        g.setColor(oc);
    }
    @Override
    public void addEditChangeListener(EditChangeListener l)
    {
        listenerList.add(EditChangeListener.class,l);
    }
    @Override
    public void removeEditChangeListener(EditChangeListener l)
    {
        listenerList.remove(EditChangeListener.class,l);
    }
    /**
     * EventListenerList stores class and listener in pairs, so the loop steps by 2 from the end
     * and notifies the most recently added listener first. One event is created on demand and
     * shared by all listeners.
     */
    protected void fireStateChanged()
    {
        Object[] listeners=listenerList.getListenerList();
        ChangeEvent changeEvent=null;
        for(int i=listeners.length - 2;i>=0;i-=2)
        {
            if(listeners[i]==EditChangeListener.class)
            {
                if(changeEvent==null)
                {
                    changeEvent=new ChangeEvent(this);
                }
                ((EditChangeListener)listeners[i + 1]).editStateChanged(changeEvent);
            }
        }
    }
    /**
     * Returns null, not an empty array, when nothing has been deleted.
     */
    public AbstractFeature[] getCurrentDeletedFeatures()
    {
        if(myDeleteObjects.size()==0)
        {
            return null;
        }
        ArrayList<AbstractFeature> feats=new ArrayList<AbstractFeature>();
        Enumeration enumer=myDeleteObjects.elements();
        while(enumer.hasMoreElements())
        {
            AbstractFeature o=(AbstractFeature)enumer.nextElement();
            feats.add(o);
        }
        return feats.toArray(new AbstractFeature[feats.size()]);
    }
    /**
     * Replaces the features with the given keys by one new feature, inside a single undo block
     * even for one key. The block is closed in finally, so it is closed even when an exception
     * propagates. Missing keys are skipped, and a deletion is recorded only after removeFeature
     * succeeded.
     */
    public void replaceFeatureGroup(String[] keys,AbstractFeature newFeature) throws Exception
    {
        if(indexedSet==null||indexedSet.getDataSet()==null||keys==null||
           keys.length == 0||newFeature==null)
        {
            return;
        }
        int deleted=0;
        int inserted=0;
        String changeName=MessagesBundle.getMessage("Change_replace_features");
        Icon changeIcon=null;
        startChangeBlock(changeName,changeIcon);
        try
        {
            for(int i=0;i<keys.length;i++)
            {
                AbstractFeature feat=indexedSet.getDataSet().getFeature(keys[i]);
                if(feat!=null&&indexedSet.removeFeature(feat))
                {
                    myDeleteObjects.put(keys[i],feat);
                    deleted++;
                }
            }
            if(indexedSet.addFeature(newFeature))
            {
                myNewObjects.put(newFeature.getKey().toString(),newFeature);
                inserted++;
            }
        }catch(Exception ex)
        {
            throw ex;
        }finally
        {
            endChangeBlock(changeName,changeIcon);
        }
    }
    /**
     * Returns normally only if no row of the table in the workspace has the value in the
     * attribute. An existing value, or a failed check, throws an exception whose message can be
     * shown to the user.
     */
    protected void checkTableKeyExists(String table,String attr,String value,String workspace) throws Exception
    {
        AbstractDataAccessObject da=dataSource.getDataAccessObject();
        try
        {
            da.openConnection();
            if(da.tableHasAttributeWithValue(table,attr,value,workspace))
            {
                throw new Exception(MessagesBundle.getFormattedMessage("Key_value_already_exists",
                                                                       value,attr));
            }
        }catch(MDSException ex)
        {
            throw new Exception(MessagesBundle.getFormattedMessage("Unable_toverify_attribute_value",
                                                                   attr,value));
        }finally
        {
            try
            {
                da.closeConnection();
            }catch(Exception re)
            {
                re.printStackTrace();
            }
        }
    }
    public Field[] getFieldsForFeature(AbstractFeature feat,boolean forceShowPanel)
    {
        return getFieldsForFeature(feat,forceShowPanel,null);
    }
    /**
     * Collects attribute values for a new or existing feature. A dialog is shown when forced or
     * when some required attribute has no value yet, and the values entered there are validated
     * and converted. Without a dialog, the non-empty prefilled values are returned. It returns
     * null without a data set or when the user cancels.
     */
    public Field[] getFieldsForFeature(AbstractFeature feat,boolean forceShowPanel,
                                       JPanel customPanel)
    {
        AbstractDataSet dset=indexedSet.getDataSet();
        if(dset==null)
        {
            return null;
        }
        // A feature counts as new when it has no key or its key is not in the data set; only then
        // may the key column be edited.
        boolean isNewFeature=
                feat==null||feat.getKey()==null||dset.getFeature(feat.getKey().toString())==null;
        // The required attributes are the data set's non-null attributes, which include the key
        // column. ROWID is taken out because it is never shown for editing.
        Vector<String> requiredAttrNames=dset.getNonNullAttributes();
        int rowidIndex=-1;
        if(requiredAttrNames!=null)
        {
            for(int i=0;i<requiredAttrNames.size();i++)
            {
                if(requiredAttrNames.get(i).equalsIgnoreCase("ROWID"))
                {
                    rowidIndex=i;
                    break;
                }
            }
        }
        if(rowidIndex!=-1)
        {
            requiredAttrNames.remove(rowidIndex);
        }
        int requiredAttrsGot=0;
        String[] attrNames=dset.getAttributeNames();
        // Sorting gives both tables a stable alphabetical row order.
        Arrays.sort(attrNames);
        String keyCol=dset.getKeyColumn();
        AttributeValueTablePanel attrPanel=new AttributeValueTablePanel();
        AttributeValueTablePanel otherattrPanel=new AttributeValueTablePanel();
        Vector<Field> attrFields=new Vector<Field>();
        boolean showOtherTable=false;
        for(int i=0;i<attrNames.length;i++)
        {
            String attrName=attrNames[i];
            String attrVal="";
            String javaType=dset.getAttributeJavaType(attrName);
            // Geometry, ROWID and annotation columns cannot be typed in, so they get no rows.
            if(attrName.equalsIgnoreCase(dset.getGeometryColumn())||
               attrName.equalsIgnoreCase("ROWID")||
               javaType.equals("JGeometry")||javaType.equals("AnnotationText"))
            {
                continue;
            }
            if(feat!=null)
            {
                Field fo=feat.getAttribute(attrName);
                if(fo!=null)
                {
                    attrVal=fo.getValue().toString();
                }
            }
            boolean editAttr=true; // attributes are by default editable
            // The key column is read-only for existing features. If it has no value, the next
            // value of the key sequence is used, when the sequence yields one that is still free.
            if(attrName.equalsIgnoreCase(keyCol))
            {
                if(!isNewFeature) // dont allow keyColumn update for an existing feature
                {
                    editAttr=false;
                }
                if(attrVal==null||attrVal.isEmpty()) // feature not modified attr is null --> if this is keyColumns try to use the associate sequence value
                {
                    String keySequence=dset.getSequenceName();
                    String keySeqValue=null;
                    if(keySequence!=null) // try to get a value from the associated sequence
                    {
                        keySeqValue=getNextKeyValueForDataset(keySequence);
                    }
                    if(keySeqValue!=null)
                    {
                        attrVal=keySeqValue;
                    }
                }
            }
            // Example: required ID and NAME, with ID taken from the sequence and NAME empty,
            // counts 1 of 2, so the dialog is needed.
            if(!attrVal.isEmpty())
            {
                Field nf=Field.createField(attrVal,javaType);
                nf.setName(attrName);
                attrFields.add(nf);
                if(requiredAttrNames.contains(attrName))
                {
                    requiredAttrsGot++;
                }
            }
            if(requiredAttrNames.contains(attrName))
            {
                attrPanel.addRow(attrName,attrVal,editAttr);
            }else
            {
                otherattrPanel.addRow(attrName,attrVal,true);
                showOtherTable=true;
            }
        }
        // The dialog is skipped only when every required attribute already has a value and showing
        // was not forced, or when the data set has no attributes.
        if(attrNames.length!=0&&(forceShowPanel||requiredAttrsGot!=requiredAttrNames.size()))
        {
            // Selecting the value cell of the first row lets the user start typing there at once.
            attrPanel.getTable().changeSelection(0,1,false,false);
            if(showOtherTable)
            {
                otherattrPanel.getTable().changeSelection(0,1,false,false);
            }
            JPanel nonNullAttrsPnl=new JPanel();
            nonNullAttrsPnl.setLayout(new GridBagLayout());
            JLabel msgLabel=new JLabel();
            msgLabel.setForeground(Color.red);
            JLabel nonnullattrLabel=
                new JLabel(MessagesBundle.getMessage("Non_null_attributes"));
            JLabel nullattrlabel=new JLabel(MessagesBundle.getMessage("Other_attributes"));
            int gridY=0;
            Image icon=null;
            Object spatialAttr=null;
            // Non-point geometries get a small preview image at the top of the dialog.
            if(feat!=null)
            {
                spatialAttr=feat.getSpatialAttribute();
                if(spatialAttr instanceof JGeometry&&!((JGeometry)spatialAttr).isPoint())
                {
                    icon=
                            generateGeometryIcon(new StyleColor(Color.RED,Color.RED),(JGeometry)spatialAttr);
                }
            }
            if(icon!=null)
            {
                JLabel iconLabel=new JLabel(new ImageIcon(icon));
                JLabel sptrepLabel=
                    new JLabel(MessagesBundle.getMessage("Spatial_representation"));
                nonNullAttrsPnl.
                        add(sptrepLabel,
                            new GridBagConstraints(0,gridY++,1,1,0.,0.,GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,new Insets(0,0,5,0),0,0));
                nonNullAttrsPnl.
                        add(iconLabel,
                            new GridBagConstraints(0,gridY++,1,1,0.,0.,GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,new Insets(0,0,10,0),0,0));
            }
            if(customPanel!=null)
            {
                nonNullAttrsPnl.
                        add(customPanel,
                            new GridBagConstraints(0,gridY++,1,1,1.,0.,GridBagConstraints.NORTH,
                                                   GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
            }
            nonNullAttrsPnl.
                    add(nonnullattrLabel,
                        new GridBagConstraints(0,gridY++,1,1,1.,0.,GridBagConstraints.NORTH,
                                               GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
            nonNullAttrsPnl.
                    add(attrPanel,
                        new GridBagConstraints(0,gridY++,1,1,1.,1.,GridBagConstraints.NORTH,
                                               GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
            nonNullAttrsPnl.
                    add(nullattrlabel,
                        new GridBagConstraints(0,gridY++,1,1,1.,0.,GridBagConstraints.NORTH,
                                               GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
            nonNullAttrsPnl.
                    add(otherattrPanel,
                        new GridBagConstraints(0,gridY++,1,1,1.,1.,GridBagConstraints.NORTH,
                                               GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
            nonNullAttrsPnl.
                    add(msgLabel,
                        new GridBagConstraints(0,gridY++,1,1,1.,0.,GridBagConstraints.NORTH,
                                               GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
            nonNullAttrsPnl.setPreferredSize(new Dimension(300,440));
            OlafDialog nnDlg=
                new OlafDialog(canvas.getFrameForDialog(),
                               MessagesBundle.getMessage("Feature_attributes"),nonNullAttrsPnl,
                               0.9F);
            nnDlg.setVisible(true); // wait for the user to fill in the required feature attributes
            if(nnDlg.isCancelled())
            {
                nnDlg.dispose();
                return null;
            }
            Field[] fields=null;
            Vector<Field> otherFields=new Vector<Field>();
            boolean success=false;
            boolean first=true;
            loop: // attr panel might not be valid and dialog ok'ed
            while(!success)
            {
                // After an invalid entry, the same dialog is shown again with the message set,
                // keeping what the user typed.
                if(!first)
                {
                    nnDlg.validate();
                    nnDlg.setVisible(true);
                    if(nnDlg.isCancelled())
                    {
                        nnDlg.dispose();
                        return null;
                    }
                }else
                {
                    first=false;
                }
                // Commits any cell still being edited, so the last typed value is read.
                attrPanel.forceTableEndEditing();
                otherattrPanel.forceTableEndEditing();
                success=false;
                fields=new Field[attrPanel.getTableModel().getRowCount()];
                otherFields.clear();
                int validFields=0;
                for(int i=0;i<attrPanel.getTableModel().getRowCount();i++)
                {
                    String attr=attrPanel.getAttributeName(i);
                    String value=attrPanel.getAttributeValue(i);
                    // A blank or unconvertible required value, or a key already in use, sets the
                    // message and restarts the loop, so the dialog appears again.
                    if(value==null||value.trim().length()==0)
                    {
                        msgLabel.
                                setText(MessagesBundle.getFormattedMessage("Undefined_feature_attribute",
                                                                           attr));
                        continue loop;
                    }
                    String javaType=dset.getAttributeJavaType(attr);
                    if(javaType==null)
                    {
                        msgLabel.
                                setText(MessagesBundle.getFormattedMessage("Unable_toget_java_type",
                                                                           attr));
                        continue loop;
                    }
                    Field fo=null;
                    try
                    {
                        fo=getFieldObject(javaType,value);
                        if(fo==null)
                        {
                            msgLabel.
                                    setText(MessagesBundle.getFormattedMessage("Unsupported_attribute_java_type",
                                                                               javaType,
                                                                               attr));
                            continue loop;
                        }
                        fo.setName(attr);
                    }catch(Exception ex)
                    {
                        msgLabel.
                                setText(MessagesBundle.getFormattedMessage("Invalid_attribute_value",
                                                                           attr,
                                                                           javaType));
                        continue loop;
                    }
                    // For a new feature, the key is checked against the loaded features and then
                    // against the table in the current workspace.
                    if(isNewFeature&&keyCol!=null&&keyCol.equalsIgnoreCase(attr))
                    {
                        AbstractFeature afeat=dset.getFeature(value);
                        if(afeat!=null&&
                           afeat!=feat) // check that the keyColumn value is not already used
                        {
                            msgLabel.
                                    setText(MessagesBundle.getFormattedMessage("Key_value_already_exists",
                                                                               value,attr));
                            continue loop;
                        }
                        try
                        {
                            checkTableKeyExists(dset.getBaseTable(),attr,value,
                                                getWorkspace().getName());
                        }catch(Exception ex)
                        {
                            msgLabel.setText(ex.getMessage());
                            continue loop;
                        }
                    }
                    fields[i]=fo;
                    validFields++;
                }
                if(validFields==attrPanel.getTableModel().getRowCount())
                {
                    success=true;
                }
                // Optional attributes are left out when blank or invalid; invalid ones are only
                // reported on the console, and the dialog is not shown again for them.
                if(otherattrPanel.getTableModel().getRowCount()>0)
                {
                    for(int i=0;i<otherattrPanel.getTableModel().getRowCount();i++)
                    {
                        String attr=otherattrPanel.getAttributeName(i);
                        String value=otherattrPanel.getAttributeValue(i);
                        if(value==null||value.trim().length()==0)
                        {
                            continue;
                        }
                        String javaType=dset.getAttributeJavaType(attr);
                        if(javaType==null)
                        {
                            System.out.println(MessagesBundle.getFormattedMessage("Unable_toget_java_type",
                                                                                  attr));
                            continue;
                        }
                        try
                        {
                            Field f=getFieldObject(javaType,value);
                            if(f==null)
                            {
                                System.out.println(MessagesBundle.getFormattedMessage("Unsupported_attribute_java_type",
                                                                                      javaType,
                                                                                      attr));
                                continue;
                            }
                            f.setName(attr);
                            otherFields.add(f);
                        }catch(Exception ex)
                        {
                            System.out.println(MessagesBundle.getFormattedMessage("Invalid_attribute_value",
                                                                                  attr,
                                                                                  javaType));
                        }
                    }
                }
            }
            nnDlg.dispose();
            // Required fields come first in the result, followed by the optional ones that were
            // filled in.
            if(otherFields.size()>0)
            {
                if(fields==null)
                {
                    return null;
                }
                Field[] outFields=new Field[fields.length + otherFields.size()];
                int count=0;
                for(int i=0;i<fields.length;i++)
                {
                    outFields[count++]=fields[i];
                }
                for(int i=0;i<otherFields.size();i++)
                {
                    outFields[count++]=otherFields.get(i);
                }
                return outFields;
            }else
            {
                return fields;
            }
        }
        // No dialog was needed; the prefilled values are returned as they are.
        return attrFields.toArray(new Field[attrFields.size()]);
    }
    /**
     * Converts text to a Field by type name, ignoring case. BigDecimal is stored as a double, and
     * Date, Time and Timestamp use the JDBC formats yyyy-mm-dd, hh:mm:ss and yyyy-mm-dd
     * hh:mm:ss[.f]. An unknown type gives null; text that does not parse throws.
     */
    private static Field getFieldObject(String javaType,String value)
    {
        Field f=null;
        if(javaType==null||value==null)
        {
            return null;
        }
        if(javaType.equalsIgnoreCase("String"))
        {
            f=new Field(value);
        }else if(javaType.equalsIgnoreCase("Integer"))
        {
            f=new Field(Integer.parseInt(value));
        }else if(javaType.equalsIgnoreCase("Double"))
        {
            f=new Field(Double.parseDouble(value));
        }else if(javaType.equalsIgnoreCase("Float"))
        {
            f=new Field().setFloat(Float.parseFloat(value));
        }else if(javaType.equalsIgnoreCase("Long"))
        {
            f=new Field().setLong(Long.parseLong(value));
        }else if(javaType.equalsIgnoreCase("Short"))
        {
            f=new Field().setShort(Short.parseShort(value));
        }else if(javaType.equalsIgnoreCase("BigDecimal"))
        {
            f=new Field(Double.parseDouble(value));
        }else if(javaType.equalsIgnoreCase("Date"))
        {
            f=new Field().setDate(Date.valueOf(value).getTime());
        }else if(javaType.equalsIgnoreCase("Time"))
        {
            f=new Field().setDate(Time.valueOf(value).getTime());
        }else if(javaType.equalsIgnoreCase("Timestamp"))
        {
            f=new Field().setDate(Timestamp.valueOf(value).getTime());
        }
        return f;
    }
    /**
     * Draws the geometry with the given style into a 64 by 64 white image, mapping its bounding
     * box to the area inside a 2-pixel margin. It returns null if the style cannot be applied.
     */
    private static Image generateGeometryIcon(StyleColor sty,JGeometry geom)
    {
        if(sty==null||geom==null)
        {
            return null;
        }
        int width=64;
        int height=64;
        Image img=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        Graphics2D g2=(Graphics2D)img.getGraphics();
        g2.setColor(Color.white);
        g2.fillRect(0,0,width,height);
        XFViewPort mXFViewPort=new XFViewPort();
        mXFViewPort.setDeviceView(new Rectangle2D.Double(2,2,width - 4,height - 4));
        double[] mbr=geom.getMBR();
        double dx=mbr[2] - mbr[0];
        double dy=mbr[3] - mbr[1];
        mXFViewPort.setStrict(true);
        mXFViewPort.setDataView(new Rectangle2D.Double(mbr[0],mbr[1],dx,dy));
        AffineTransform mAT=mXFViewPort.getAffineTransform();
        Shape shp=geom.createShape(mAT,true);
        try
        {
            sty.apply(null,g2,shp,geom.getType(),null);
        }catch(Exception ex)
        {
            img.flush();
            img=null;
        }finally
        {
            g2.dispose();
        }
        return img;
    }
    /**
     * Draws the next value of the sequence and returns it only if no loaded, deleted or stored row
     * in the current workspace already uses it as key; otherwise, or on error, it returns null.
     * The sequence advances in either case, so a taken value 42 gives null and the next call tries
     * the following value.
     */
    protected String getNextKeyValueForDataset(String sequence)
    {
        AbstractDataSet set=indexedSet.getDataSet();
        if(set==null||sequence==null)
        {
            return null;
        }
        String keySeqValue=null;
        AbstractDataAccessObject dataAccess=dataSource.getDataAccessObject();
        try
        {
            dataAccess.openConnection();
            String value=dataAccess.getSequenceNextValue(sequence)+"";
            if(set.getFeature(value)==null&&
               !set.isRemovedFeature(value)&&
               !dataAccess.tableHasAttributeWithValue(set.getBaseTable(),set.getKeyColumn(),value,
                                                      getWorkspace().getName()))
            {
                keySeqValue=value;
            }else
            {
                keySeqValue=null;
            }
        }catch(MDSException ex)
        {
            ex.printStackTrace();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }finally
        {
            try
            {
                dataAccess.closeConnection();
            }catch(Exception re)
            {
                re.printStackTrace();
            }
        }
        return keySeqValue;
    }
    /**
     * Full redraw for the current window; the same path as a map region change.
     */
    public void setToUpdate()
    {
        mapRegionChanged(null);
    }
    public abstract int transformFeatures(GeoObject[] objs,AffineTransform tfm) throws Exception;
    @Override
    public boolean isSelected(GeoObject obj)
    {
        return selectionManager.isSelected(obj);
    }
    @Override
    public boolean clearSelection()
    {
        return selectionManager.clear();
    }
    @Override
    public int numSelected()
    {
        return selectionManager.size();
    }
    @Override
    public List<GeoObject> getSelection()
    {
        return selectionManager.getSelection();
    }
    @Override
    public List<GeoObject> getSelection(GeoObject obj)
    {
        return selectionManager.getSelection(obj);
    }
    @Override
    public boolean setSelection(List<GeoObject> objs)
    {
        return selectionManager.setSelection(objs);
    }
    @Override
    public boolean select(List<GeoObject> objs)
    {
        return selectionManager.select(objs);
    }
    @Override
    public boolean unselect(List<GeoObject> objs)
    {
        return selectionManager.unselect(objs);
    }
    @Override
    public void addSelectionListener(SelectionListener l)
    {
        selectionManager.addSelectionListener(l);
    }
    @Override
    public void removeSelectionListener(SelectionListener l)
    {
        selectionManager.removeSelectionListener(l);
    }
    /**
     * The hover set is replaced, not added to, so each call defines the complete hover list.
     */
    @Override
    public boolean setHover(List<GeoObject> objs)
    {
        return hoverManager.setSelection(objs);
    }
    @Override
    public boolean clearHover()
    {
        return hoverManager.clear();
    }
    @Override
    public List<GeoObject> getHover()
    {
        return hoverManager.getSelection();
    }
    @Override
    public boolean isHover(GeoObject obj)
    {
        return hoverManager.isSelected(obj);
    }
    @Override
    public int numHovered()
    {
        return hoverManager.size();
    }
    /**
     * An undo manager change redraws the layer. A selectionLayer tag being added or removed also
     * redraws, because useMVRendering depends on that tag.
     */
    @Override
    public void stateChanged(ChangeEvent e)
    {
        Object src=e.getSource();
        if(src instanceof UndoManager)
        {
            setToUpdate();
        }else if(e instanceof LayerManagerEvent)
        {
            LayerManagerEvent evt=(LayerManagerEvent)e;
            if((evt.getType()==LayerManagerEvent.LAYER_UNTAGGED||
                evt.getType()==LayerManagerEvent.LAYER_TAGGED)&&
               evt.getTags().contains("selectionLayer"))
            {
                mapRegionChanged(null);
            }
        }
    }
    public AbstractDataSource getDataSource()
    {
        return dataSource;
    }
    public void setDataSource(AbstractDataSource dataSource)
    {
        this.dataSource=dataSource;
    }
    /**
     * Loads the table metadata into the data set; errors are only printed.
     */
    protected void loadMetadata()
    {
        try
        {
            getDataSet().loadMetaData(dataSource.getDataAccessObject());
        }catch(MDSException ex)
        {
            ex.printStackTrace();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Drawn on the next paint with the highlight stroke; null or an empty array turns highlighting
     * off.
     */
    public void setHighliteGeometries(JGeometry[] geoms)
    {
        highliteGeoms=geoms;
    }
}
