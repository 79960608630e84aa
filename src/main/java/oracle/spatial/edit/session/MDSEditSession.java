/*
 * Manages one map-editing session. Its properties (name, status, versioned flag, saved map area,
 * log level, proxy, timeout) live in a property-support object, and its layers live in the layer
 * manager of a MapCanvas it owns. Each call that persists or deletes the session opens and closes
 * its own connection on the data source's data access object. start and end flip the status and
 * then call saveDefinition, and adding or removing a layer also ends in saveDefinition. merge runs
 * in three stages: a GetConflictsThread fills a shared conflict table under a progress dialog, a
 * MergeWorkspacePanel is shown when conflicts exist, and a ResolveConflictsAndMergeThread resolves
 * and merges each layer, recording a status per layer for the final report. The inner preferences
 * panel edits the log level, timeout and proxy properties and pushes them into JVM logging and
 * system properties.
 */
package oracle.spatial.edit.session;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import oracle.bali.ewt.border.TitledPane;
import oracle.maps.core.EditableLayer;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegion;
import oracle.maps.core.SelectableLayer;
import oracle.maps.util.PropertySupportObject;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mapviewer.share.Sequence;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.MapConstants;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.EditSessionProvider;
import oracle.mdeditor.session.layer.WorkspaceLayer;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.ProgressDialog;
import oracle.mdeditor.ui.TextFieldPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.mdeditor.wfs.layer.WFSLayer;
import oracle.sdovis.SRS;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;
import oracle.spatial.edit.layer.TopologySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.ui.MergeWorkspacePanel;
import oracle.spatial.edit.ui.RemoveEditSessionPanel;
import oracle.spatial.edit.util.MVConnection;

/* ============================================================================ 
 Class MDSEditSession. Implements EditSession methods to work with 
 versioning enabled data and non-versioning data

 ============================================================================ */

public class MDSEditSession implements EditSession {
  /**
   * Shared by the session and its inner threads. The preferences panel's Apply button changes this
   * logger's level.
   */
  private static final Logger log = 
    LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
  //Session properties
  public static final String  PROPERTY_AREA         = 
    "oracle.spatial.edit.session.MDSEditSession.area";
  /**
   * Holds the text "true" or "false". isVersioned reads it with Boolean.parseBoolean, so any other
   * text, or no value, counts as unversioned.
   */
  public static final String  PROPERTY_VERSIONED    = 
    "oracle.spatial.edit.session.MDSEditSession.versioned";
  /**
   * Holds STATUS_LOCKED or STATUS_UNLOCKED. The constructor registers unlocked as the default, and
   * start and end switch it.
   */
  public static final String PROPERTY_STATUS = 
    "oracle.spatial.edit.session.MDSEditSession.status";
  /**
   * Written by the preferences panel as "info" or "finest". On reload, a missing value or the
   * literal text "null" is ignored.
   */
  public static final String PROPERTY_LOG_LEVEL = 
    "oracle.spatial.edit.session.MDSEditSession.loglevel";
  /**
   * Host and port are stored only while the panel's proxy box is checked. Applying with the box
   * cleared sets both to null.
   */
  public static final String PROPERTY_PROXY_HOST = 
    "oracle.spatial.edit.session.MDSEditSession.proxyhost";
  public static final String PROPERTY_PROXY_PORT = 
    "oracle.spatial.edit.session.MDSEditSession.proxyport";
  /**
   * Stored as integer text by the preferences panel. A value that fails Integer.parseInt on reload
   * leaves the panel showing 30.
   */
  public static final String PROPERTY_HTTP_TIMEOUT = 
    "oracle.spatial.edit.session.MDSEditSession.httptimeout";

  /**
   * start() writes this value. isLocked compares it ignoring case, so "active" also counts as
   * locked.
   */
  public static final String STATUS_LOCKED = "ACTIVE";
  public static final String STATUS_UNLOCKED = "INACTIVE";

  /**
   * Supplies a fresh data access object for each persistence call. saveDefinition, simpleDelete,
   * createSequence and getSRS each open and close their own connection on it.
   */
  protected AbstractDataSource dataSource = null;
  /**
   * Parent for every dialog the session shows. simpleDelete checks it for null before changing the
   * cursor.
   */
  protected Frame              frame      = null;
  /**
   * Created empty in the constructor. Its layer manager is the session's layer list, and its map
   * region's data window is what saveDefinition stores as the area.
   */
  protected MapCanvas          canvas     = null;
  /**
   * Backing store for every session property and property-change listener. All getters, setters
   * and listener methods here delegate to it.
   */
  protected PropertySupportObject properties = new PropertySupportObject(this);
  
  protected JButton mergeButton  =  new   JButton(Icons.getIcon("commit_ena.png"));
  protected JButton createTableButton =  new JButton(Icons.getIcon("addtable.png"));
  protected JButton createSequenceButton =  new JButton(Icons.getIcon("addsequence.png"));
  
  /* --------------------------------------------------------------------------
      Method MDSEditSession(). Constructor.
     -------------------------------------------------------------------------- */

    public MDSEditSession(AbstractDataSource dataSource, Frame frame, Properties props) {
        super();
        this.dataSource = dataSource;
        this.frame      = frame;
        
        // The defaults are registered before the caller's props are copied in, so a status or
        // versioned entry in props is set on top of them.
        properties.setDefaultProperty(PROPERTY_STATUS, STATUS_UNLOCKED);
        properties.setDefaultProperty(PROPERTY_VERSIONED, Boolean.toString(false));
        if(props != null ) {
          // Each key and value is turned into a string with toString and stored through
          // setProperty. A null props leaves only the two defaults.
          for (Map.Entry e : props.entrySet()) {
        setProperty(e.getKey().toString(), e.getValue().toString());
          }
        }
        // The canvas starts without layers or a data window. The first layer added through
        // addLayer sets the initial window and SRID.
        canvas = new MapCanvas();
    }

    /* --------------------------------------------------------------------------
        Method getName(). This method is defined in interface 
        oracle.mdeditor.session.EditSession. Returns the name of the current 
        session.
       -------------------------------------------------------------------------- */

    public String getName() {
        // The name is kept as an ordinary property under the interface's key, so it is included in
        // getProperties and in whatever saveDefinition sends.
        return getProperty("oracle.mdeditor.session.EditSession.name");
    }

    /* --------------------------------------------------------------------------
        Method setName(). This method is defined in interface 
        oracle.mdeditor.session.EditSession. Sets the name of the current session.
       -------------------------------------------------------------------------- */

    public void setName(String name) {
        setProperty("oracle.mdeditor.session.EditSession.name", name);
    }

    /* --------------------------------------------------------------------------
        Method getProperties(). This method is defined in interface 
        oracle.mdeditor.session.EditSession. Returns a java.util.Properties object 
        associate to the session.
       -------------------------------------------------------------------------- */

    public Properties getProperties() {
      return properties.getProperties();
    }

    /* --------------------------------------------------------------------------
        Method getProperty(). This method is defined in interface 
        oracle.mdeditor.session.EditSession. Returns the property value
        associated to a given property name.
       -------------------------------------------------------------------------- */

    public String getProperty(String propertyName) {
      return properties.getProperty(propertyName);
    }

  @Override
  public String getProperty(String propertyName, String defaultValue) {
      return properties.getProperty(propertyName, defaultValue);
  }

  /* --------------------------------------------------------------------------
        Method setProperty(). This method is defined in interface 
        oracle.mdeditor.session.EditSession. Sets the property for the session; 
        associate a given value to a given property name.
       -------------------------------------------------------------------------- */

    public String setProperty(String propertyName, String value) {
      return properties.setProperty(propertyName, value);
    }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    properties.addPropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    properties.addPropertyChangeListener(propertyName, listener);
    
  }

  @Override
  public PropertyChangeListener[] getPropertyChangeListeners() {
    return properties.getPropertyChangeListeners();
  }

  public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
    return properties.getPropertyChangeListeners(propertyName);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    properties.removePropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    properties.removePropertyChangeListener(propertyName, listener);
  }
    
    /* --------------------------------------------------------------------------
        Method start(). Starts the session (sets its status to locked) and
        saves the session definition.
        Returns true if the session is successfully started.
       -------------------------------------------------------------------------- */

    public boolean start() {
          // The status is set before saving so that the stored definition already records the
          // session as locked. If the save fails, the local status stays locked and false is
          // returned.
          setStatus(STATUS_LOCKED);

          return (saveDefinition());

    }

    /**
     * Mirror of start: switches the status to unlocked first and then returns saveDefinition's
     * result.
     */
    public boolean end() {
          setStatus(STATUS_UNLOCKED);

          return (saveDefinition());

    }

    /**
     * Returns true at the first EditableLayer that reports changes and ignores all other layer
     * types. A canvas with no editable layers gives false.
     */
    public boolean isModified() {
        Iterator<Layer> itr = canvas.getLayerManager().iterator();
        while (itr.hasNext()) {
            Layer l = itr.next();
            if (l instanceof EditableLayer) {
                if (((EditableLayer)l).isModified())
                  return true;
            }
        }
        return false;
    }

    /**
     * A versioned session whose panel lists rows lets the user pick in a dialog, and the result is
     * the panel's removal flag. A versioned session with no rows, and any unversioned session,
     * falls back to simpleDelete with a confirmation prompt.
     */
    public boolean delete(Collection<EditSession> loadedSessions) {
      boolean deleted = false;
      if (isVersioned()) {
        RemoveEditSessionPanel rmPanel = 
          new RemoveEditSessionPanel(frame, this, loadedSessions);
        if (rmPanel.getRowCount() > 0) {
          OlafDialog rmDlg = 
            new OlafDialog(frame,  
                           MessagesBundle.getMessage("Remove_session"), 
                           rmPanel);
          rmDlg.setSize(360, 500);
          rmDlg.setAsCloseSelection(true);
          rmDlg.setVisible(true);
          // The panel object outlives the dialog, so its isRemoved flag can still be read after
          // dispose.
          rmDlg.dispose();
          deleted = rmPanel.isRemoved();
        }
        else {
          deleted = simpleDelete(true);
        }
      }
      else {
        deleted = simpleDelete(true);
      }
      return deleted;
    }

    /**
     * Asks each EditableLayer on the canvas to clear its changes. Other layer types are left
     * alone.
     */
    public void clearChanges() {
        Iterator<Layer> itr = canvas.getLayerManager().iterator();
        while (itr.hasNext()) {
            Layer l = itr.next();
            if (l instanceof EditableLayer) {
              ((EditableLayer)l).clearChanges();
            }
        }
    }

    /**
     * Records the current data window as the area before sending the whole session to
     * updateEditSession. Any exception from opening or updating is held, the connection is closed
     * in finally either way, and one warning dialog then reports the failure and makes the method
     * return false.
     */
    public boolean saveDefinition() {
        // When the map region has no data window yet, setArea stores a null area.
        setArea(canvas.getMapRegion().getDataWindow());
        AbstractDataAccessObject dataAccess = dataSource.getDataAccessObject();
        Throwable exception = null;
        try {
            dataAccess.openConnection();   
            dataAccess.updateEditSession(this);
        } catch (MDSException ex) {
            exception = ex;
        } catch (Exception ex ) { 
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

        // A failure while closing is only printed. It neither shows the dialog nor changes the
        // return value.
        if (exception != null) {
            ErrorDialog.showErrorDialog(exception, frame, 
                                        MessagesBundle.getMessage("Unable_toupdate_session_onserver"), 
                                        MessagesBundle.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Every editable layer's save is attempted even after an earlier one fails, so one bad layer
     * does not block the others. The result is true only when no save returned false, which
     * includes a canvas with no editable layers.
     */
    public boolean saveData() {
        boolean success = true;
        Iterator<Layer> itr = canvas.getLayerManager().iterator();
        while (itr.hasNext()) {
            Layer l = itr.next();
            if (l instanceof EditableLayer) {
                if (!((EditableLayer)l).save()) {
                    success = false;
                }
            }
        }
        return success;
    }

    public boolean isVersioned() {
        return Boolean.parseBoolean(getProperty(PROPERTY_VERSIONED));
    }

    public void setVersioned(boolean versioned) {
      setProperty(PROPERTY_VERSIONED, Boolean.toString(versioned));
    }

    public String getEditor() {
        // Read from the data source's connection properties, not from the session's own
        // properties.
        return dataSource.getConnectionProperties().getProperty("editor");
    }

    public String getDescription() {
        return getProperty("oracle.mdeditor.session.EditSession.description");
    }

    public void setDescription(String description) {
        setProperty("oracle.mdeditor.session.EditSession.description", description);
    }

    public String getStatus() {
        return getProperty(PROPERTY_STATUS);
    }

    private void setStatus(String status) {
        setProperty(PROPERTY_STATUS, status);
    }

    public boolean isLocked() {
        // Case-insensitive match against STATUS_LOCKED. The status has an unlocked default from
        // the constructor.
        return getStatus().equalsIgnoreCase(STATUS_LOCKED);
    }

    /**
     * With askToConfirm, any answer but Yes, including closing the prompt, returns false before
     * the server is contacted. Otherwise a wait cursor is shown while removeEditSession runs by
     * session name, and the cursor is restored in finally, so it resets even when the call throws.
     */
    public boolean simpleDelete(boolean askToConfirm) {
        String sessionName = getName();
        if (askToConfirm) {
            int confirm =
                JOptionPane.showConfirmDialog(frame, 
                                              MessagesBundle.getFormattedMessage("Question_delete_session", sessionName), 
                                              MessagesBundle.getMessage("Delete"), 
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION)
              return false;
        }

        // frame may be null here, for example when the session was built without a parent window,
        // so the cursor is changed only when it exists.
        if (frame != null) {
          frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        }
        AbstractDataAccessObject dataAccess = dataSource.getDataAccessObject();
        boolean success = false;
        Throwable exception = null;
        try {
            dataAccess.openConnection();
            success = dataAccess.removeEditSession(sessionName);
        } catch (MDSException ex) {
            exception = ex;
        } catch (Exception ex ) { 
            exception = ex;
        } finally {
            if (dataAccess != null) {
                try {
                    dataAccess.closeConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (frame != null) {
              frame.setCursor(Cursor.getDefaultCursor());
            }
        }

        // Both failure kinds share one dialog. When the server returned false without throwing,
        // the dialog receives a null exception.
        if ((!success) || (exception != null)) {
            ErrorDialog.showErrorDialog(exception, frame, 
                                        MessagesBundle.getFormattedMessage("Unable_toremove_session", sessionName), 
                                        MessagesBundle.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

  /**
   * Scans for at least one visible, version-enabled workspace layer before asking anything, so an
   * empty or unversioned session gets a single warning and returns.
   */
  public void merge(Collection<EditSession> loadedSessions, EditSessionProvider sessionProvider) {
    Iterator<Layer> itrl = getLayers().iterator();
    boolean hasLayers = false;
    while (itrl.hasNext()) {
      Layer l = itrl.next();
      // The same filter (a visible WorkspaceLayer that is not a WFSLayer) is repeated in both
      // worker threads, so all three stages look at the same layers.
      if ((l instanceof WorkspaceLayer) && (!(l instanceof WFSLayer)) && l.isVisible()) {
        WorkspaceLayer layer = (WorkspaceLayer)l;
        // isVersionEnabled may throw. That layer is logged and skipped, and the scan moves on to
        // the next one.
        try {
          if (layer.isVersionEnabled()) {
            hasLayers = true;
            break;
          }
        } catch (Exception ex) {
          log.warning("Layer [" + layer.getName() + "] " + ex.getMessage());
        }
      }
    }
    if (!hasLayers) {
      JOptionPane.showMessageDialog(canvas.getFrameForDialog(), 
                                    MessagesBundle.getMessage("No_visible_versioned_layers"), 
                                    MessagesBundle.getMessage("Warning"), 
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }
    
    int confirm =
      JOptionPane.showConfirmDialog(frame, 
                                    MessagesBundle.getMessage("Question_merge_layers"), 
                                    MessagesBundle.getMessage("Merge_tool"), 
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE);
    if (confirm != JOptionPane.YES_OPTION)
      return;
    
    // Shared with the conflict thread, which fills it, with the resolution panel, and with the
    // resolve thread, which reads it. Only layers with at least one conflict get an entry.
    Hashtable<WorkspaceLayer, Vector<FeatureConflictDescriptor>> conflicts = new Hashtable<WorkspaceLayer, Vector<FeatureConflictDescriptor>>();
    int totalConflicts = 0;
    // Each stage gets a fresh iterator, because the thread it is handed consumes it.
    Iterator<Layer> itr = getLayers().iterator();
    // Get the conflicts in every layer (if any) via background thread
    ProgressDialog gcPgd = new ProgressDialog(canvas.getFrameForDialog());
    GetConflictsThread gcThread = new GetConflictsThread(itr, conflicts, gcPgd);
    // Runs the conflict scan while the progress dialog is up. The thread hides the dialog itself
    // when its loop ends.
    gcPgd.showWhileRunning(gcThread);
    // Cancelling only sets the thread's stop flag. The thread finishes its current layer, and
    // merge returns without resolving or merging anything.
    if (gcPgd.isCancelled()) {
      gcThread.endThread();
      gcPgd.dispose();
      return;
    }
    // Read after the dialog returns. It is the sum of conflicts over all layers scanned.
    totalConflicts = gcThread.getNumberOfConflicts();
    gcPgd.dispose();
    if (totalConflicts > 0) {
      //Show conflict resolution GUI
      OlafDialog ctDlg =
        new OlafDialog(frame, 
                       MessagesBundle.getMessage("Resolve_conflicts"), 
                       null);
      // The panel is handed this session, the shared conflict table and the dialog. The resolve
      // thread later reads each descriptor's getResolveWorkspace from that same table.
      new MergeWorkspacePanel(this, conflicts, ctDlg);
      ctDlg.setAsCloseSelection(false);
      ctDlg.setVisible(true);
      // Cancelling the resolution dialog abandons the whole merge before any layer is touched.
      if (ctDlg.isCancelled()) {
        ctDlg.dispose();
        return;
      }
      ctDlg.dispose();
    }

    // The merge thread writes one outcome per processed layer into this table, and the report
    // below reads it.
    Hashtable<WorkspaceLayer, String> layerStatus = new Hashtable<WorkspaceLayer, String>();
    // Resolve conflicts and merge if no conflicts using background thread
    itr = getLayers().iterator();
    ProgressDialog rcmPgd = new ProgressDialog(canvas.getFrameForDialog());
    ResolveConflictsAndMergeThread rcmThread = 
      new ResolveConflictsAndMergeThread(itr, conflicts, loadedSessions, sessionProvider, layerStatus, rcmPgd);
    rcmPgd.showWhileRunning(rcmThread);
    // On cancel the thread is only flagged to stop after its current layer. The report still shows
    // whatever statuses were recorded by then.
    if (rcmPgd.isCancelled()) {
      rcmThread.endThread();
      rcmPgd.dispose();
    }
    else {
      rcmPgd.dispose();
    }

    //Shows merge status report
    StringBuilder sb = new StringBuilder();
    // Hashtable methods lock on the table itself, so holding that lock keeps the iteration
    // consistent in case the thread is still adding entries.
    synchronized (layerStatus) {
      for (Map.Entry<WorkspaceLayer, String> e : layerStatus.entrySet()) {
        WorkspaceLayer layer = e.getKey();
        String status = e.getValue();
        sb.append(layer.getName() + ": ");
        sb.append(status + "\n\n");
      }
    }

    // Lists each processed layer as "name: status". Layers skipped because they are not
    // version-enabled have no entry, and the order is the Hashtable's, not the layer order.
    JTextArea result = new JTextArea(sb.toString());
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(new JScrollPane(result), 
              new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, 
                                     GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    OlafDialog dialog = 
      new OlafDialog(frame, MessagesBundle.getMessage("Merge_report"), 
                     panel);
    dialog.setAsCloseSelection(true);
    dialog.setVisible(true);
    dialog.dispose();
  }

  /**
   * Walks the provider tree two levels deep: MVConnection nodes under the root, then their
   * DataSource children. Returns the first data source whose getEditSession finds this session's
   * name, or null when an argument or the root is missing or nothing matches.
   */
  private MVConnection.DataSource getMVConnectionDataSource(MDSEditSessionProvider sessionProvider, EditSession session) {
    if ((sessionProvider == null) || (session == null))
      return null;

    DefaultMutableTreeNode rootNode = sessionProvider.getProviderRootNode();
    if (rootNode == null)
      return null;

    DefaultMutableTreeNode parentNode = rootNode;
    for (int i = 0; i < parentNode.getChildCount(); i++) {
      TreeNode node = rootNode.getChildAt(i);
      Object child = ((DefaultMutableTreeNode)node).getUserObject();
      if (child instanceof MVConnection) {
        for (int j = 0; j < node.getChildCount(); j++) {
          TreeNode mvcdsNode = node.getChildAt(j);
          Object mvcdschild = ((DefaultMutableTreeNode)mvcdsNode).getUserObject();
          if ((mvcdschild instanceof MVConnection.DataSource) && 
              (((MVConnection.DataSource)mvcdschild).getEditSession(session.getName()) != null))
              return (MVConnection.DataSource)mvcdschild;
        }
      }
    }
    return null;
    
  }
    
    public void setDataSource(AbstractDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public AbstractDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Stored as "minX,minY,width,height". For example, a rectangle at (10,20) of size 5 by 8
     * becomes "10.0,20.0,5.0,8.0". A null area stores a null value.
     */
    private void setArea(Rectangle2D area) {
        String areaStr = null;
        if (area != null) {
            areaStr =
                    area.getMinX() + "," + area.getMinY() + "," + area.getWidth() +
                    "," + area.getHeight();
        }
        setProperty(PROPERTY_AREA, areaStr);
    }

    /**
     * Reverses setArea. Exactly four comma-separated parts are required, so "10.0,20.0,5.0,8.0"
     * gives Rectangle2D.Double(10,20,5,8). A missing value, a wrong part count or a number that
     * fails to parse returns null, and a parse failure is also printed.
     */
    public Rectangle2D getArea() {
        Rectangle2D area = null;
        String areaStr = getProperty(PROPERTY_AREA);
        if (areaStr != null) {
            String[] s = areaStr.split(",");
            if (s != null && s.length == 4) {
                try {
                    double x = Double.parseDouble(s[0]);
                    double y = Double.parseDouble(s[1]);
                    double w = Double.parseDouble(s[2]);
                    double h = Double.parseDouble(s[3]);
                    area = new Rectangle2D.Double(x, y, w, h);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return area;
    }

    public MapCanvas getMapCanvas() {
        return canvas;
    }

    /**
     * This is the canvas's own manager, not a copy, so adding or removing through it changes the
     * session's layers directly.
     */
    public LayerManager getLayers() {
        return canvas.getLayerManager();
    }

    private void setWaitCursor() {
       frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    private void setDefaultCursor() {
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }


    /**
     * Prompts for a name. After Cancel nothing happens. A blank or whitespace-only name shows a
     * warning. Otherwise the sequence is created over a fresh connection, and success or the error
     * message is reported in a dialog. The prompt is disposed on every path.
     */
    public void createSequence() {
        TextFieldPanel  txtPanel = new TextFieldPanel(MessagesBundle.getMessage("Label_sequence"));
        txtPanel.setTextFieldTooltip(MessagesBundle.getMessage("Tooltip_sequence_name"));
        txtPanel.setTextFieldValue("");
        OlafDialog txtDlg = 
            new OlafDialog(frame, MessagesBundle.getMessage("Create_sequence"), 
                           txtPanel);
        txtDlg.setSize(300, 140);
        txtDlg.setVisible(true);
        AbstractDataAccessObject da  = null;
        if (!txtDlg.isCancelled()) {
            String name = txtPanel.getTextFieldValue();
            if (name != null && name.trim().length() > 0) {
                try {
                    da = dataSource.getDataAccessObject();
                    da.openConnection();
                    // The name is trimmed and uppercased before use, so " my_seq " becomes
                    // "MY_SEQ", both on the server and in the confirmation text.
                    da.createSequence(name.trim().toUpperCase(), 1L);
                    Sequence seq = new Sequence();
                    seq.setName(name.trim().toUpperCase());
                    JOptionPane.showMessageDialog(frame, 
                            MessagesBundle.getFormattedMessage("Create_sequence_info", name.trim().toUpperCase()), 
                                MessagesBundle.getMessage("Information"), JOptionPane.INFORMATION_MESSAGE);
                } catch (MDSException ex) {
                    JOptionPane.showMessageDialog(frame, 
                                MessagesBundle.getMessage("Unable_tocreate_sequence") +  ex.getMessage(), 
                                    MessagesBundle.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(frame, 
                                MessagesBundle.getMessage("Unable_tocreate_sequence") +  ex.getMessage(), 
            MessagesBundle.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
                } finally {
                    // da stays null if getDataAccessObject threw, so the close is skipped in that
                    // case.
                    if (da != null) {
                        try {
                            da.closeConnection();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                JOptionPane.showMessageDialog(frame, 
                            MessagesBundle.getMessage("Undefined_sequence_name"), 
                                MessagesBundle.getMessage("Warning"), 
                                JOptionPane.WARNING_MESSAGE);
            }
        }
        txtDlg.dispose();
    }

    /**
     * Asks for confirmation first. For a modified editable layer, Yes saves before removing, No
     * removes without saving, and Cancel, closing the prompt or a failed save keeps the layer.
     */
    public boolean removeLayer(Layer layer) {
        if (layer == null) {
            return false;
        }
        String message = 
          MessagesBundle.getFormattedMessage("Question_remove_layer", layer.getName());
        int sel =
            JOptionPane.showConfirmDialog(frame, message, 
                                          MessagesBundle.getMessage("Remove_layer"), JOptionPane.YES_NO_OPTION);
        if (sel != JOptionPane.YES_OPTION) {
            return false;
        }
        // Layers that are not editable, or have no changes, skip the save prompt and are removed
        // straight away.
        if (layer instanceof EditableLayer && ((EditableLayer)layer).isModified()) {
            int saveOpt = 
                JOptionPane.showConfirmDialog(frame, "Save before?", "Changes found", 
                                              JOptionPane.YES_NO_CANCEL_OPTION);
            if (saveOpt == JOptionPane.YES_OPTION) {
                if (!((EditableLayer)layer).save()) {
                    return false;
                }
            } else if (saveOpt == JOptionPane.CANCEL_OPTION || saveOpt == JOptionPane.CLOSED_OPTION) {
                return false;
            }
        }
        // The layer leaves the manager before it is told through removed(this), and the definition
        // is saved afterwards. saveDefinition's result is ignored, so true is returned even when
        // the server update fails.
        canvas.getLayerManager().remove(layer);
        layer.removed(this);
        saveDefinition();
        return true;
    }

    /**
     * Returns the SRID of the first layer, in manager order, that has a positive SRID. It returns
     * 0 when there is none, which addLayer takes to mean the session has no SRID yet.
     */
    public int getSRID() {
        Iterator<Layer> itr = getLayers().iterator();
        while (itr.hasNext()) {
            Layer layer = itr.next();
            int layerSRID = layer.getSRID();

            if (layerSRID > 0) {
                return layerSRID;
            }
        }    
        return 0;
    }

    /**
     * Every layer is tagged "dataLayer". An editable EditableLayer also gets "targetLayer" when no
     * layer carries that tag yet, so the first such layer becomes the target. The definition is
     * saved only when the add succeeded.
     */
    public boolean addLayer(Layer layer) {
        ArrayList<String> tags = new ArrayList<String>(3);
        tags.add("dataLayer");
        LayerManager layers = getLayers();
        if (layer instanceof EditableLayer && 
            ((EditableLayer)layer).isEditable() && 
            layers.getLayerByTag("targetLayer") == null) {
            tags.add("targetLayer");
        }
        if (layer instanceof SelectableLayer && 
            layers.getLayerByTag("selectionLayer") == null) {
        }
        
        // Placed in the data-layer position with the collected tags, going through the full checks
        // of the three-argument form.
        boolean added = 
            addLayer(layer, MapConstants.POSITION_DATA_LAYERS, 
                     tags.toArray(new String[tags.size()]));
        if (added) {
            saveDefinition();
        }
        return added;
    }

    /**
     * In order, the method runs the SRID and topology checks, makes the name unique, adds and tags
     * the layer, sets an initial data window if there is none, and adopts the layer's SRID when
     * the session had none. A failed check shows a dialog and returns false before the canvas
     * changes.
     */
    public boolean addLayer(Layer layer, Integer position, String[] tags) {
      // WFS layers are given this session's data source before anything else, including the SRID
      // read just below.
      if (layer instanceof WFSLayer) {
        ((WFSLayer) layer).setDataSource(dataSource);
      }
      
      int layerSRID = layer.getSRID();
      int sessionSRID = getSRID();
      // Rejected only when all of these hold: the session already has an SRID, the layer has a
      // different positive one, that value is not 262148, and the layer is an EditableLayer. For
      // example, session SRID 100 with an editable layer of SRID 200 is refused, while a layer
      // with SRID 0 or a non-editable layer is accepted.
      if ((sessionSRID != 0) && 
          (sessionSRID != layerSRID) && (layerSRID > 0) && 
          (layerSRID != 262148) && (layer instanceof EditableLayer)) {
        ErrorDialog.showErrorDialog(null, frame, MessagesBundle.getFormattedMessage("Unable_toadd_layer_into_session", 
                                                                                    "" + layerSRID, 
                                                                                    "" + sessionSRID), 
                                    MessagesBundle.getMessage("Warning"),  JOptionPane.WARNING_MESSAGE);
        return false;
      }
      // Topology layers are refused in versioned sessions, whatever their SRID.
      if (isVersioned() && (layer instanceof TopologySetLayer || layer instanceof TopologyPrimitiveLayer)) {
        JOptionPane.showMessageDialog(frame, 
                                      MessagesBundle.getMessage("Versioned_topology_editing_not_support_yet"), 
                                      MessagesBundle.getMessage("Warning"), 
                                      JOptionPane.WARNING_MESSAGE);
        return false;
      }
      // The name is made unique against the layers already present, before the layer is told it
      // was added and placed in the manager.
      layer.setName(getLayerNameAvailabilityFor(layer.getName()));
      layer.added(this);
      canvas.getLayerManager().add(layer, position);
      if (tags != null) {
        canvas.getLayerManager().tag(layer, tags);
      }
      
      MapRegion region = canvas.getMapRegion();
      // Runs only while the canvas has no data window, which is normally the first layer with an
      // extent. The window is 30% of the extent's width and height, centred at 25% across and 40%
      // up. For example, extent (0,0,100,100) gives centre (25,40), size 30 by 30, and window
      // (10,25,30,30).
      if (region.getDataWindow() == null) {
        Rectangle2D layerExtent = layer.getFullExtent();
        if (layerExtent != null) {
          double cx = layerExtent.getMinX() + 0.25 * layerExtent.getWidth();
          double cy = layerExtent.getMinY() + 0.40 * layerExtent.getHeight();
          double width = 0.30 * layerExtent.getWidth();
          double height = 0.30 * layerExtent.getHeight();
          Rectangle2D area = 
            new Rectangle2D.Double(cx - width / 2, cy - height / 2, 
                                   width, height);
          region.setDataWindow(area);
        }
      }
      // The first layer with a positive SRID in a session without one sets the map, data-window
      // and user SRIDs. The SRS is fetched from the server only when the region has none yet.
      if ((layerSRID > 0) && 
          (sessionSRID == 0)) {
        if ((canvas != null) && (canvas.getMapRegion() != null)) {
          region.setMapSrid(layerSRID);
          region.setDataWindowSrid(layerSRID);
          region.setUserSrid(layerSRID);
          if (region.getSRS() == null)
            region.setSRS(getSRS(layerSRID));
        }
      }
      return true;
    }

    /**
     * Keeps the name if it is free. Otherwise it appends "_" and a random number from 0 to 999,
     * retrying until no layer has that name, so "roads" may become "roads_417". A null name is
     * passed through unchanged.
     */
    private String getLayerNameAvailabilityFor(String name) {
        if (name == null)
            return null;
        if (canvas.getLayerManager().getLayerByName(name) == null)
            return name;
        int value = (int)(Math.random() * 1000);
        while (canvas.getLayerManager().getLayerByName(name + "_" + value) != 
               null)
            value = (int)(Math.random() * 1000);
        return name + "_" + value;
    }

    /**
     * A new panel is built on every call, so it always starts from the session's current
     * properties.
     */
    public JPanel getConfigurationPanel(Component parent) {
      return (new EditSessionPreferencesPanel(this));
    }

    /**
     * Looks the SRID up through a fresh connection, passing it as a string. Failures are logged as
     * warnings and give null, and a session without a data source also gives null.
     */
    private SRS getSRS(int srid) {
        if (dataSource == null)
            return null;
        SRS srs = null;
        
        AbstractDataAccessObject dao = null;
        try {
            dao = dataSource.getDataAccessObject();
            dao.openConnection();
            srs = dao.getSRS(srid + "");
        } catch (MDSException ex) {
            log.warning(MessagesBundle.getFormattedMessage("Unable_toget_srs", srid + "") + ": " + ex.getMessage());
        } catch (Exception ex) {
            log.warning(MessagesBundle.getFormattedMessage("Unable_toget_srs", srid + "") + ": " + ex.getMessage());
        } finally {
            try {
                dao.closeConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return srs;
    }

  /**
   * Preferences form bound to one session. It loads its fields from the session's properties when
   * built and writes them back only when Apply is pressed.
   */
  private class EditSessionPreferencesPanel extends JPanel {
  
    private JLabel versionedLabel = new JLabel();
    private JLabel versionedValueLabel = new JLabel();
    private JLabel timeoutLabel = new JLabel();
    private JTextField timeoutTxt = new JTextField();
    private JLabel loggingLabel = new JLabel();
    private JComboBox loggingCombo = new JComboBox();
    
    private TitledPane proxyTitledPane = new TitledPane();
    private JPanel proxyPanel = new JPanel();
    private JCheckBox proxyBox = new JCheckBox();
    private JLabel proxyHostL = new JLabel();
    private JLabel proxyPortL = new JLabel();
    private JTextField proxyHostTF = new JTextField();
    private JTextField proxyPortTF = new JTextField();

    private JButton applyButton = new JButton();

    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private MDSEditSession editSession = null;

    /**
     * Any failure while building the form is printed and not rethrown, so the panel may be only
     * partly laid out.
     */
    public EditSessionPreferencesPanel(MDSEditSession edsession) {
      editSession = edsession;
      try {
        jbInit();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    private void jbInit() throws Exception {
      this.setLayout(gridBagLayout1);
      this.setSize(new Dimension(305, 154));
      versionedLabel.setText(MessagesBundle.getMessage("Label_versioned_session") );
      timeoutLabel.setText(MessagesBundle.getMessage("Label_http_timeout") );
      // Placeholder timeout shown until updateFields replaces it with a stored value.
      timeoutTxt.setText("30");
      timeoutTxt.setToolTipText(MessagesBundle.getMessage("Tooltip_http_timeout") );
      loggingLabel.setText(MessagesBundle.getMessage("Label_logging_level") );
      // Only these two levels exist. JComboBox.setSelectedItem on a non-editable combo ignores
      // items that are not in the list, so any other stored level leaves "info" selected.
      loggingCombo.addItem("info");
      loggingCombo.addItem("finest");
      proxyBox.setText(MessagesBundle.getMessage("Checkbox_use_httpproxy") );
      proxyBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            proxyBox_actionPerformed(e);
          }
        });
      proxyHostL.setText(MessagesBundle.getMessage("Label_host") );
      proxyPortL.setText(MessagesBundle.getMessage("Label_port") );
      proxyHostTF.setText("www-proxy.yourhost.com");
      proxyPortTF.setText("80");
      proxyPanel.setLayout(new GridBagLayout());
      proxyPanel.setSize(new Dimension(240, 100));
      proxyPanel.setPreferredSize(new Dimension(240, 10));
      // The checkbox serves as the pane's title, and its action listener enables or disables the
      // host and port fields.
      proxyTitledPane.setTitle(proxyBox);
      proxyTitledPane.setContent(proxyPanel);
      // The label and field of each row share grid cell 0. The field spans two columns with a
      // 70-pixel left inset, so it sits to the right of its label.
      proxyPanel.add(proxyHostL, 
                     new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                                            GridBagConstraints.WEST, 
                                            GridBagConstraints.NONE, 
                                            new Insets(5, 25, 0, 0), 0, 0));
      proxyPanel.add(proxyHostTF, 
                     new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, 
                                            GridBagConstraints.WEST, 
                                            GridBagConstraints.HORIZONTAL, 
                                            new Insets(5, 70, 0, 10), 0, 0));
      proxyPanel.add(proxyPortL, 
                     new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
                                            GridBagConstraints.WEST, 
                                            GridBagConstraints.NONE,  
                                            new Insets(5, 25, 10, 0), 0, 0));
      proxyPanel.add(proxyPortTF, 
                     new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, 
                                            GridBagConstraints.WEST, 
                                            GridBagConstraints.HORIZONTAL, 
                                            new Insets(5, 70, 10, 10), 0, 0));
      applyButton.setText(MessagesBundle.getMessage("Button_apply") );
      applyButton.addActionListener(new ActionListener() {
          public void
          actionPerformed(ActionEvent e) {
            applyButton_actionPerformed(e);
          }
        });
      this.add(versionedLabel, 
               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                                      GridBagConstraints.EAST, 
                                      GridBagConstraints.NONE, 
                                      new Insets(10, 10, 0, 0), 0, 0));
      this.add(versionedValueLabel, 
               new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 
                                      GridBagConstraints.WEST, 
                                      GridBagConstraints.HORIZONTAL, 
                                      new Insets(10, 10, 0, 10), 0, 0));
      this.add(loggingLabel, 
               new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
                                      GridBagConstraints.EAST, 
                                      GridBagConstraints.NONE, 
                                      new Insets(10, 10, 0, 0), 0, 0));
      this.add(loggingCombo, 
               new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 
                                      GridBagConstraints.WEST, 
                                      GridBagConstraints.HORIZONTAL, 
                                      new Insets(10, 10, 0, 10), 0, 0));
      this.add(timeoutLabel, 
               new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
                                      GridBagConstraints.EAST, 
                                      GridBagConstraints.NONE, 
                                      new Insets(5, 10, 0, 0), 0, 0));
      this.add(timeoutTxt, 
               new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, 
                                      GridBagConstraints.WEST, 
                                      GridBagConstraints.HORIZONTAL, 
                                      new Insets(5, 10, 0, 10), 0, 0));
      this.add(proxyTitledPane, 
               new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, 
                                      GridBagConstraints.WEST, 
                                      GridBagConstraints.BOTH, 
                                      new Insets(15, 10, 0, 10), 0, 0));
      this.add(applyButton, 
               new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, 
                                      GridBagConstraints.CENTER, 
                                      GridBagConstraints.NONE, 
                                      new Insets(10, 10, 0, 0), 0, 0));
      // Stored values are loaded first, so the enabled state of the proxy fields follows the
      // checkbox as set by updateFields.
      updateFields();
      updateFieldsStatus();
    }

    public boolean useProxyServer() {
      return proxyBox.isSelected();
    }

    public void setProxyServerUse(boolean use) {
      proxyBox.setSelected(use);
    }

    public String getProxyHost() {
      return proxyHostTF.getText();
    }

    /**
     * A null host puts the default placeholder back. Otherwise the host is trimmed before display.
     */
    public void setProxyHost(String host) {
      if (host == null)
        proxyHostTF.setText("www-proxy.foo.com");
      else
        proxyHostTF.setText(host.trim());
    }

    public String getProxyPort() {
      return proxyPortTF.getText();
    }

    public void setProxyPort(String port) {
      if (port == null)
        proxyPortTF.setText("80");
      else
        proxyPortTF.setText(port.trim());
    }

    private void proxyBox_actionPerformed(ActionEvent e) {
      updateFieldsStatus();
    }

    /**
     * Host and port fields are editable only while the proxy box is checked.
     */
    public void updateFieldsStatus() {
      if (proxyBox.isSelected()) {
        proxyHostTF.setEnabled(true);
        proxyPortTF.setEnabled(true);
      } else {
        proxyHostTF.setEnabled(false);
        proxyPortTF.setEnabled(false);
      }
    }

    /**
     * Uses the default locale's NumberFormat, so 30000 may be shown with grouping such as
     * "30,000". getConnectionTimeout parses with the same kind of format, so the value
     * round-trips.
     */
    public void setConnectionTimeout(int timeout) {
      NumberFormat nf = NumberFormat.getInstance();
      timeoutTxt.setText(nf.format(timeout));
    }

    /**
     * Empty or unparseable text gives 30. NumberFormat.parse reads only a leading number and
     * intValue truncates, so "45s" gives 45 and "12.7" gives 12.
     */
    public int getConnectionTimeout() {
      String text = timeoutTxt.getText();
      if ((text == null) || (text.length() == 0))
        return 30;
      NumberFormat nf = NumberFormat.getInstance();
      try {
        return nf.parse(text).intValue();
      } catch (Exception e) {
        return 30;
      }
    }

    /**
     * The level is lowercased so that a stored "FINEST" matches the "finest" item. Null is
     * ignored.
     */
    public void setLoggingLevel(String level) {
      if (level == null)
        return;
      loggingCombo.setSelectedItem(level.toLowerCase());
    }

    public String getLoggingLevel() {
      return loggingCombo.getSelectedItem().toString();
    }

    /**
     * Stores the chosen level and maps "finest" to FINEST and anything else to INFO. That level is
     * applied to every console handler on the root logger and to this class's logger, so it
     * affects console logging for the whole JVM, not only this session. The timeout and proxy
     * settings are then stored.
     */
    private void applyButton_actionPerformed(ActionEvent e) {
      if (editSession == null)
        return;
      editSession.setProperty(PROPERTY_LOG_LEVEL, getLoggingLevel());
      Level level = Level.INFO;
      if (getLoggingLevel().equalsIgnoreCase("finest"))
        level = Level.FINEST;
      Handler[] handler = Logger.getLogger("").getHandlers();
      for (Handler h : handler ) {
        if (h instanceof ConsoleHandler) {
          h.setLevel(level);
        }
      }
      log.setLevel(level);
      editSession.setProperty(PROPERTY_HTTP_TIMEOUT, "" + getConnectionTimeout());
      if (useProxyServer()) {
        editSession.setProperty(PROPERTY_PROXY_HOST, getProxyHost());
        editSession.setProperty(PROPERTY_PROXY_PORT, getProxyPort());
        // These are JVM-wide system properties, so setting or clearing them here affects other
        // code in the process that reads them, not only this session.
        Properties p = System.getProperties();
        p.put("proxySet", "true");
        p.put("proxyHost", getProxyHost());
        p.put("proxyPort", getProxyPort());
      } else {
        // The String cast selects the setProperty(String, String) overload when passing null.
        editSession.setProperty(PROPERTY_PROXY_HOST, (String)null);
        editSession.setProperty(PROPERTY_PROXY_PORT, (String)null);
        Properties p = System.getProperties();
        p.remove("proxySet");
        p.remove("proxyHost");
        p.remove("proxyPort");
      }
    }

    /**
     * A stored literal "null" is treated like a missing value for the log level, the timeout and
     * the proxy settings. The proxy is switched on only when both host and port are present.
     */
    private void updateFields() {
      if (editSession == null)
        return;
      String versioned = 
        editSession.getProperty(MDSEditSession.PROPERTY_VERSIONED);
      versionedValueLabel.setText(versioned);
      String logLevel = 
        editSession.getProperty(MDSEditSession.PROPERTY_LOG_LEVEL);
      if ((logLevel != null) && (!logLevel.equalsIgnoreCase("null")))
        setLoggingLevel(logLevel.toLowerCase());
      String httpTimeout = 
        editSession.getProperty(MDSEditSession.PROPERTY_HTTP_TIMEOUT);
      if ((httpTimeout != null) && (!httpTimeout.equalsIgnoreCase("null"))) { 
        try {
          // A timeout that fails Integer.parseInt is silently skipped, leaving the default 30 in
          // the field.
          int value = Integer.parseInt(httpTimeout);
          setConnectionTimeout(value);
        } catch (Exception ex) {
        }
      }
      String proxyHost = 
        editSession.getProperty(MDSEditSession.PROPERTY_PROXY_HOST);
      String proxyPort = 
        editSession.getProperty(MDSEditSession.PROPERTY_PROXY_PORT);
      if ((proxyHost != null) && (!proxyHost.equalsIgnoreCase("null")) &&
          (proxyPort != null) && (!proxyPort.equalsIgnoreCase("null"))) {
        setProxyHost(proxyHost);
        setProxyPort(proxyPort);
        setProxyServerUse(true);
      }
      else {
        setProxyServerUse(false);
      }
    }
  }

  /**
   * Background scan that fills the shared conflict table with one entry per visible,
   * version-enabled workspace layer that has conflicts, and totals them for merge.
   */
  private class GetConflictsThread extends Thread {
    private int totalConflicts = 0;
    private Iterator<Layer> itr = null;
    private Hashtable<WorkspaceLayer, Vector<FeatureConflictDescriptor>> conflicts = null;
    private ProgressDialog dlg = null;
    /**
     * Volatile so that a stop request set from the dialog's thread is seen by the loop below.
     */
    private volatile boolean endThread = false;
    
    public GetConflictsThread(Iterator<Layer> itr, 
                              Hashtable<WorkspaceLayer, Vector<FeatureConflictDescriptor>> conflicts, 
                              ProgressDialog dlg) {
      this.itr = itr;
      this.conflicts = conflicts;
      this.dlg = dlg;
    }

    public void run() {
      endThread = false;
      // Reset at the start of each run, so the count reflects only this scan.
      totalConflicts = 0;
      if ((itr == null) || (conflicts == null)) {
        log.warning("Unable to process conflicts thread.");
        return;
      }
      if (dlg != null) {
        dlg.setTitle(MessagesBundle.getMessage("Building_conflict_list"));
      }
      // The stop flag is checked between layers, so a cancel takes effect after the current layer
      // finishes.
      while (itr.hasNext() && (!endThread)) {
        Layer l = itr.next();
        if ((l instanceof WorkspaceLayer) && 
            (!(l instanceof WFSLayer)) && 
            l.isVisible()) {
          WorkspaceLayer layer = (WorkspaceLayer)l;
          Vector<FeatureConflictDescriptor> c = null;
          if (dlg != null) {
            dlg.setTaskMessage(MessagesBundle.getFormattedMessage("Processing_layer", layer.getName()));
          }
          try {
            // Layers that are not version-enabled leave c null and get no entry. An exception from
            // either call is logged, and the scan continues.
            if (layer.isVersionEnabled()) {
              c = layer.getConflicts();
            } 
            if (c != null && c.size() > 0) {
              conflicts.put(layer, c);
              // The count accumulates across layers. For example, layers with 2 and 3 conflicts
              // give a total of 5.
              totalConflicts += c.size();  
            }
          } catch (Exception ex) {
            log.warning("Exception while getting conflicts for layer [" + layer.getName() + "]: " + ex.getMessage());
          }
        }
      }
      if (dlg != null) {
        // The progress dialog is hidden whether the loop ran to the end or was stopped.
        dlg.setVisible(false);
      }
    }
    
    public int getNumberOfConflicts() {
      return totalConflicts;
    }
    
    public void endThread() {
      endThread = true;
    }
  }// GetConflictsThread

  /**
   * Background worker that, for each visible workspace layer, resolves its recorded conflicts,
   * merges its workspace and records an outcome in layerStatus. After a successful merge it marks
   * matching unversioned sessions for refresh.
   */
  private class ResolveConflictsAndMergeThread extends Thread {
    private Iterator<Layer> itr = null;
    private Hashtable<WorkspaceLayer, Vector<FeatureConflictDescriptor>> conflicts = null;
    private ProgressDialog dlg = null;
    private Collection<EditSession> loadedSessions = null;
    private EditSessionProvider sessionProvider = null;
    private Hashtable<WorkspaceLayer, String> layerStatus = null;
    private volatile boolean endThread = false;
    
    public ResolveConflictsAndMergeThread(Iterator<Layer> itr, 
                                          Hashtable<WorkspaceLayer, Vector<FeatureConflictDescriptor>> conflicts, 
                                          Collection<EditSession> loadedSessions, 
                                          EditSessionProvider sessionProvider, 
                                          Hashtable<WorkspaceLayer, String> layerStatus, 
                                          ProgressDialog dlg) {   
      this.itr = itr;
      this.conflicts = conflicts;
      this.loadedSessions = loadedSessions;
      this.sessionProvider = sessionProvider;
      this.layerStatus = layerStatus;
      this.dlg = dlg;
    }
    
    public void run() {
      endThread = false;
      if ((itr == null) || (conflicts == null)) {
        log.warning("Unable to process resolve conflicts and merge thread.");
        return;
      }
      if (dlg != null) {
        dlg.setTitle("Resolve Conflicts and Merge");
      }
      while (itr.hasNext() && (!endThread)) {
        Layer l = itr.next();
        if ((l instanceof WorkspaceLayer) && 
            (!(l instanceof WFSLayer)) && 
            l.isVisible()) {
          WorkspaceLayer layer = (WorkspaceLayer)l;
          // resolve conflicts on each individual layer first
          if (dlg != null) {
            dlg.setTaskMessage(MessagesBundle.getFormattedMessage("Resolving_layer_conflicts", l.getName()));
          }
          // Layers with no entry in the table skip resolution and go straight to the merge step.
          Vector<FeatureConflictDescriptor> layerConflicts = conflicts.get(layer);
          boolean hasChangefromParent = false;
          if (layerConflicts != null && layerConflicts.size() > 0) {
            log.info("Resolving conflicts for layer [" + l.getName() + "] ...");
            Exception ex = null;
            boolean success = false;
            try {
              success = layer.resolveConflicts(layerConflicts);
            } catch (Exception exx) {
              log.severe("Exception: " + exx.getMessage());
              ex = exx;
            }
            // When resolution fails or throws, the layer gets a failure status and is not merged.
            if ((ex != null) || (!success)) {
              layerStatus.put(layer, MessagesBundle.getMessage("Unable_toresolve_conflicts"));
              continue;
            }
            
            // Determine whether we changed something from parent, so we
            // will need to rebuild geometry dataset
            for (FeatureConflictDescriptor conflict : layerConflicts) {
              if (conflict.getResolveWorkspace() != null && 
                  conflict.getResolveWorkspace().equalsIgnoreCase("PARENT")) {
                hasChangefromParent = true;
                break;
              }
            }
            
            boolean conflictSolved = true;
            // Any descriptor still without a resolve workspace leaves the layer partly resolved.
            // It gets that status, its data set is rebuilt if needed, and it is not merged.
            for (FeatureConflictDescriptor conflict : layerConflicts) {
              if (conflict.getResolveWorkspace() == null) {
                layerStatus.put(layer, MessagesBundle.getMessage("Partial_resolve"));
                if (hasChangefromParent && layer instanceof GeometrySetLayer) {
                  ((GeometrySetLayer)layer).buildDataSet();
                }
                conflictSolved = false;
                break;
              }
            }
            if (!conflictSolved)
              continue;
            log.info("Done resolving conflicts for layer [" + l.getName() + "].");
          }
          // Reached once every conflict has a resolve workspace. The rebuild happens here only
          // when at least one conflict was taken from the parent.
          if (hasChangefromParent && layer instanceof GeometrySetLayer) {
            ((GeometrySetLayer)layer).buildDataSet();
          }
          
          // We know the layer can now be merged without conflicts, lets merge
          // workspace
          Exception ex = null;
          boolean success = true;
          try {
            // A layer that is not version-enabled is skipped with no status entry. The continue
            // inside try moves straight to the next layer.
            if (!layer.isVersionEnabled())
              continue;
            if (dlg != null) {
              dlg.setTaskMessage(MessagesBundle.getFormattedMessage("Merging_layer", l.getName()));
            }
            log.info("Merging layer [" + l.getName() + "] ...");
            success = layer.mergeWorkspace();
            log.info("Done merging layer [" + l.getName() + "].");
          } catch (Exception eex) {
            log.severe("Exception: " + eex.getMessage());
            ex = eex;
          }
          if ((ex != null) || (!success)) {
            layerStatus.put(layer, MessagesBundle.getMessage("Unable_tomerge_conflicts"));
            continue;
          }
          
          // Only layers that merged without an exception and with a true result get the success
          // status.
          layerStatus.put(layer, MessagesBundle.getMessage("Layer_merge_success"));

          String baseTable = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
          String spatialColumn = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
          // Needs both the base table and the spatial column, and an MDS provider to look up data
          // sources. Otherwise no other session is touched.
          if ((baseTable != null) && (spatialColumn != null) &&
              (sessionProvider instanceof MDSEditSessionProvider)) { 
            //Check if we need to refresh any of the sessions that are not
            //versioning anymore by marking them up as null sessions
            ArrayList<EditSession> sessions = new ArrayList<EditSession>(loadedSessions);
            if (sessions.size() > 0) {
              for (int i = 0; i < sessions.size(); i++) {
                EditSession s = sessions.get(i);
                if (s instanceof MDSEditSession) {
                  // Skips this session, every versioned session and the null-session marker
                  // itself. Only other unversioned sessions are checked.
                  if ((s == MDSEditSession.this) || ((MDSEditSession)s).isVersioned() || 
                      ((MDSEditSession)s) == MVConnection.DataSource.getNullSessionMarker())
                    continue;
                  Iterator<Layer> itrs = s.getLayers().iterator();
                  while (itrs.hasNext()) {
                    Layer ls = itrs.next();
                    if ((ls instanceof WFSLayer) || (!(ls instanceof AbstractDataSetLayer)))
                      continue;
                    String lsBaseTable = ((AbstractDataSetLayer)ls).getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
                    String lsSpatialColumn = ((AbstractDataSetLayer)ls).getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
                    // equalsIgnoreCase returns false for a null argument, so layers lacking either
                    // property never match. A session with several matching layers is marked once
                    // per match.
                    if (baseTable.equalsIgnoreCase(lsBaseTable)) {
                      if (spatialColumn.equalsIgnoreCase(lsSpatialColumn)) {
                        MVConnection.DataSource ds = getMVConnectionDataSource((MDSEditSessionProvider)sessionProvider, s);
                        if (ds != null) {
                          ds.setAsNullSession(s.getName());
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      if (dlg != null) {
        // The progress dialog is hidden whether the loop completed or was stopped early.
        dlg.setVisible(false);
      }
    }
    
    public void endThread() {
      endThread = true;
    }
  }// ResolveConflictsAndMergeThread
}
