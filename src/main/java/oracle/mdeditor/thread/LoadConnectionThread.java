/*
 * Fetches editor session names, spatial tables, predefined themes, base maps, tile layers,
 * topology names and sequences through the data source's access object on a background thread, and
 * stores them in a DataSourceMetadata. Each fetch first updates the task message on the progress
 * dialog. The caller builds the thread with the source, the metadata target and the dialog, starts
 * it, and once run has returned reads success() to learn whether the metadata was replaced. The
 * stored metadata is cleared only after every fetch has returned, and the connection is closed in
 * a finally block.
 */
package oracle.mdeditor.thread;

import java.util.Vector;

import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.MVTileLayerMetadata;
import oracle.mapviewer.share.Sequence;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mdeditor.ui.ProgressDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.util.DataSourceMetadata;

/**
 * Thread to fetch database metadata from the datasource using the data
 * source connection. While in progress a progress dialog is shown displaying the
 * progress.
 */
public class LoadConnectionThread extends Thread {
  /**
   * Holds a reference to the data source.
   */
  private AbstractDataSource dataSourceConn = null;
  /**
   * Holds a reference to the datasource metadata to load.
   */
  private DataSourceMetadata dataSourceMeta = null;
  /**
   * Holds a reference to the progress dialog.
   */
  private ProgressDialog pgrdlg = null;
  /**
   * If the metadata was loaded.
   */
  private boolean success = false;

  /**
   * Creates a LoadConnectionThread.
   * @param datasourceConnection Data source
   * @param dsrcMetadata the data source metadata
   * @param dlg the progress dialog
   */
  public LoadConnectionThread(AbstractDataSource datasourceConnection, DataSourceMetadata dsrcMetadata,
      ProgressDialog dlg) {
    this.dataSourceConn = datasourceConnection;
    this.dataSourceMeta = dsrcMetadata;
    this.pgrdlg = dlg;
  }

  /**
   * Runs the thread.
   */
  public void run() {
    // Reset first, so a rerun reports failure unless it reaches the end of the try block again.
    success = false;
    // With no source or no target, run returns here: nothing is fetched, success stays false and
    // the dialog is not hidden by this method.
    if (dataSourceConn == null)
      return;
    if (dataSourceMeta == null)
      return;

    AbstractDataAccessObject dataAccess = null;
    String[] sessionNames = null;
    Vector<SpatialTableMetadata> sptMeta = null;
    Vector<MVThemeMetadata> mvPredThemes = null;
    Vector<MVTileLayerMetadata> mvTileLayers = null;
    Vector<String> mvBaseMaps = null;
    Vector<Sequence> dbSequences = null;
    Vector<String> topologyNames = null;

    try {

      pgrdlg.setTitle(MessagesBundle.getMessage("Loading_mapviewer_data"));
      pgrdlg.setTaskMessage(MessagesBundle.getMessage("Task_opening_connection"));
      dataAccess = dataSourceConn.getDataAccessObject();
      // The connection must be open before any of the query calls below; the finally block closes
      // it whatever happens.
      dataAccess.openConnection();
      sessionNames = dataAccess.getEditorSessions();

      pgrdlg.setTaskMessage(MessagesBundle.getMessage("Task_get_spatial_tables"));
      sptMeta = dataAccess.getSpatialTablesMetadata();

      pgrdlg.setTaskMessage(MessagesBundle.getMessage("Task_get_predefined_themes"));
      mvPredThemes = dataAccess.getMapViewerThemesMetadata();

      pgrdlg.setTaskMessage(MessagesBundle.getMessage("Task_get_base_maps"));
      mvBaseMaps = dataAccess.getMapViewerBaseMaps();

      pgrdlg.setTaskMessage(MessagesBundle.getMessage("Task_get_tile_layers"));
      mvTileLayers = dataAccess.getMapViewerTileLayersMetadata();

      pgrdlg.setTaskMessage(MessagesBundle.getMessage("Task_get_topo_models"));
      String[] topologies = dataAccess.getTopologyNames();
      // A null or empty array leaves topologyNames null.
      if ((topologies != null) && (topologies.length > 0)) {
        topologyNames = new Vector<String>();
        for (int i = 0; i < topologies.length; i++) {
          topologyNames.add(topologies[i]);
        }
      }

      pgrdlg.setTaskMessage(MessagesBundle.getMessage("Task_get_sequences"));
      dbSequences = dataAccess.getSequences();

      // Clearing comes after all fetches, so an exception in any fetch leaves the previous
      // metadata contents as they were.
      dataSourceMeta.clear();
      // Each name is trimmed before storing, so " s1 " becomes "s1"; when there are no names, the
      // cleared metadata gets no session list.
      if ((sessionNames != null) && (sessionNames.length > 0)) {
        Vector<String> sns = new Vector<String>();
        for (int i = 0; i < sessionNames.length; i++) {
          sns.add(sessionNames[i].trim());
        }
        dataSourceMeta.setEditSessionNames(sns);
      }
      dataSourceMeta.setSpatialTableMetadata(sptMeta);
      dataSourceMeta.setMVPredefinedThemeMetadata(mvPredThemes);
      dataSourceMeta.setMVBaseMaps(mvBaseMaps);
      dataSourceMeta.setMVTileLayerMetadata(mvTileLayers);
      dataSourceMeta.setSequences(dbSequences);

      // Reached only when every fetch and setter above returned without throwing.
      success = true;
    } catch (MDSException ex) {
      System.out.println("Exception: " + ex.getMessage());
      ex.printStackTrace();
    } catch (Exception ex) {
      System.out.println("Exception: " + ex.getMessage());
      ex.printStackTrace();
    } finally {
      // dataAccess stays null if getDataAccessObject threw; a failure while closing is printed and
      // does not change success.
      if (dataAccess != null) {
        try {
          dataAccess.closeConnection();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // Runs after both success and a caught failure, so the dialog is hidden once the fetch attempt
    // ends.
    pgrdlg.setVisible(false);
  }

  /**
   * If the method succeeded.
   * @return success
   */
  public boolean success() {
    // Meaningful only after run has finished; read before that, it may still be false.
    return success;
  }

}
