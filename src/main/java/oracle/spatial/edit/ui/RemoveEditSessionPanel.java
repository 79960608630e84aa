/*
 * Shows one edit session with a table of its versioned layers and lets the user tick the ones that
 * should stop being versioned. Pressing Remove deletes the session on a worker thread. fillTable
 * runs during construction and lists a layer only when no other loaded, versioned session with a
 * different name uses the same base table. RemoveSessionThread reads the ticks from the table
 * model, deletes the session, then disables versioning on the ticked tables over one opened
 * connection, logging each step to the info area and the progress dialog. isRemoved afterwards
 * reports whether the deletion succeeded.
 */
package oracle.spatial.edit.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import oracle.maps.core.Layer;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.layer.WorkspaceLayer;
import oracle.mdeditor.ui.ProgressDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.mdeditor.wfs.layer.WFSLayer;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.spatial.edit.util.MVConnection;

public class RemoveEditSessionPanel extends JPanel
{

  private DisableVersioningTableModel tableModel = new DisableVersioningTableModel();
  private JTable table = new JTable(tableModel);
  private JScrollPane statusScrollPane = new JScrollPane(table);
  private JLabel edsessionLabel = new JLabel(MessagesBundle.getMessage("Label_edit_session"));
  private JTextField edsessionTxt = new JTextField();
  private JLabel layerLabel = new JLabel(MessagesBundle.getMessage("Layers_for_disable_versioning"));
  private JButton removeButton = new JButton(MessagesBundle.getMessage("Remove_session"));

  private JTextArea infoArea = new JTextArea();
  private JScrollPane scrollInfoArea = new JScrollPane(infoArea);



  /**
   * Owner frame for the progress dialog opened by the Remove button.
   */
  private Frame frame = null;

  private MDSEditSession editSession = null;
  /**
   * Set to true by the worker thread only after simpleDelete succeeds; read through isRemoved.
   */
  private boolean removed = false;
  /**
   * Sessions loaded alongside this one, which fillTable uses to find other sessions sharing a base
   * table; when null, that check is skipped.
   */
  private Collection<oracle.mdeditor.session.EditSession> loadedSessions = null;


  public RemoveEditSessionPanel(Frame frameForThread, MDSEditSession editSession, Collection<oracle.mdeditor.session.EditSession> loadedSessions) 
  {
    // A null session is rejected before any component is built, since fillTable and the remove
    // thread both dereference it.
    if (editSession == null)
    {
      throw new IllegalArgumentException("editSession is null");
    }

    this.loadedSessions = loadedSessions;

    frame = frameForThread;
    this.editSession = editSession;

    try 
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }


  private void jbInit() throws Exception 
  {
    this.setLayout(new GridBagLayout());
    this.setPreferredSize(new Dimension(360, 348));

    edsessionTxt.setEditable(false);

    removeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        removeButton_actionPerformed(e);
      }
    });

    if (editSession != null) {
      edsessionTxt.setText(editSession.getName());
    }
    add(edsessionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 0, 0));
    add(edsessionTxt, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(10, 5, 0, 10), 0, 0));

    add(layerLabel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, 
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(10, 5, 5, 0), 0, 0));

    // The table pane gets its preferred height from fillTable and no vertical weight, while the
    // info area below takes the spare space.
    add(statusScrollPane, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, 
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 10, 5, 10), 0, 0));

    add(removeButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 0), 0, 0));

    add(scrollInfoArea, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, 
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 10, 10, 10), 0, 0));

    // Runs after every component is added, because it sizes statusScrollPane from the model's
    // final row count.
    fillTable();
  }

  private void fillTable() 
  {
    Iterator<Layer> itr = editSession.getLayers().iterator();
    WorkspaceLayer layer = null;

    while (itr.hasNext())
    {
      Layer l = itr.next();
      // WFS layers are left out even when they are workspace layers.
      if (l instanceof WorkspaceLayer && (!(l instanceof WFSLayer)) ) 
      {
        layer = (WorkspaceLayer)l;
        try {


          // The base table name is the key for deciding whether another session shares this
          // layer's data.
          String baseTable = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
          boolean hasAnotherVersionedSession = false;

          // look for another versioned session using the same data set. 
          if ( baseTable != null && loadedSessions != null )
          {
            // Copied into a list so the sessions can be read by index.
            ArrayList<EditSession> sessions = new ArrayList(loadedSessions);

            if ( sessions.size() > 0 ) 
            {
              for ( int i = 0; i < sessions.size(); i++ ) 
              {
                EditSession s = sessions.get(i);

                if (s instanceof MDSEditSession && s != this) 
                {
                  MDSEditSession mdss = (MDSEditSession) s;
                  // Only versioned sessions count, and the marker returned by getNullSessionMarker
                  // is excluded.
                  if (mdss.isVersioned() && mdss != MVConnection.DataSource.getNullSessionMarker()) 
                  {
                    // A session whose name matches this one, ignoring case, is not checked.
                    if (editSession.getName().equalsIgnoreCase(s.getName()) == false) {
                      Iterator<Layer> itrs = s.getLayers().iterator();

                      while (itrs.hasNext() == true) { // loop on layers

                        Layer ls = itrs.next();

                        if (!(ls instanceof WFSLayer) && ls instanceof AbstractDataSetLayer)
                        {
                          String lsBaseTable = ((AbstractDataSetLayer)ls).getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");

                          // Base table names are compared ignoring case; one match anywhere among
                          // the other session's layers is enough.
                          if (baseTable.equalsIgnoreCase(lsBaseTable) == true) {
                            hasAnotherVersionedSession = true;
                          }
                        } 
                      } // loop on layers

                      // if another session is using this dataset then don't let user disable versioning yet.
                      if (hasAnotherVersionedSession) {
                        break;
                      }
                    }
                  }
                }
              }
            }
          }

          // A layer whose data is shared with another versioned session gets no row, so its
          // versioning cannot be disabled from here.
          if (hasAnotherVersionedSession) {
            // don't add.   
          }
          else 
          {
            // Rows start unticked, so versioning is disabled only on tables the user ticks.
            if (layer.isVersionEnabled() && layer.canDisableVersioning()) 
            {
              tableModel.addStatusRow(-1, layer.getName(), Boolean.valueOf(false));
            }
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }

    // One extra row covers the header: three layers give (3+1)*22 = 88 pixels of preferred height,
    // and width 0 leaves the width to the layout.
    int rows = tableModel.getRowCount() + 1;
    statusScrollPane.setPreferredSize(new Dimension(0, rows * 22));
  }




  /**
   * Number of layers listed for disabling versioning; 0 when none qualified.
   */
  public int getRowCount() 
  {
    return tableModel.getRowCount();
  }

  public JButton getRemoveButton()
  {
    return removeButton;
  }


  private void setWaitCursor()
  {
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
  }

  private void setDefaultCursor()
  {
    setCursor(Cursor.getDefaultCursor());
  }


  private void removeButton_actionPerformed(ActionEvent e) 
  {
    if (editSession == null)
    {
      return;
    }

    ProgressDialog dlg = new ProgressDialog(frame);
    // The worker thread never checks for cancellation, so the dialog offers no cancel.
    dlg.disableCancelButton();
    RemoveSessionThread rmthread = new RemoveSessionThread(dlg);
    // The thread starts once the dialog is shown. It hides the dialog at the end of both the
    // success and failure paths.
    dlg.showWhileRunning(rmthread);
    dlg.dispose();
 
  }

  public boolean isRemoved()
  {
    return removed;
  }
  
  /**
   * Worker that performs the removal while the progress dialog is up; it writes to the panel's
   * info area and removed flag.
   */
  private class RemoveSessionThread extends Thread
  {
    ProgressDialog pdlg = null;
    private boolean completed = false;

    public RemoveSessionThread(ProgressDialog dlg) 
    {
      pdlg = dlg;
    }

    public void run() 
    {
      int i = 0;

      pdlg.setTitle("Remove Edit Session");
      pdlg.setTaskMessage("Starting process...");
      infoArea.append("Starting process...\n");

      ArrayList<String> disableVersionTables = new ArrayList();

      // Ticks are read before the session is deleted, so the table's state when run starts decides
      // which tables are processed.
      int numTables = tableModel.getRowCount();

      for (i = 0; i < numTables; i++) {

        String name = tableModel.getValueAt(i, 0).toString();
        Boolean disable = (Boolean) tableModel.getValueAt(i, 1);

        if (disable) {
          disableVersionTables.add(name);
        }

      }

      pdlg.setTaskMessage("Removing edit session " + editSession.getName() + "...");
      infoArea.append("Removing edit session " + editSession.getName() + "...\n");

      // Versioning is disabled only after a successful delete, so a failed delete leaves every
      // table versioned.
      if (editSession.simpleDelete(false)) 
      {

        infoArea.append("Done: edit session removed.\n");
        removed = true;
        AbstractDataAccessObject dataAccess = editSession.getDataSource().getDataAccessObject();

        if (disableVersionTables.size() > 0) {
          try {

            pdlg.setTaskMessage(MessagesBundle.getMessage("Task_disabling_versioning_on_tables"));
            infoArea.append(MessagesBundle.getMessage("Task_disabling_versioning_on_tables") + "\n");
            // One connection serves all tables; if opening it throws, the outer catch logs the
            // message and no table is processed.
            dataAccess.openConnection();
            
            for (i = 0; i < disableVersionTables.size(); i++)
            {

              String name = disableVersionTables.get(i);
              pdlg.setTaskMessage(MessagesBundle.getFormattedMessage("Task_disabling_versioning", name));
              infoArea.append(MessagesBundle.getFormattedMessage("Table_name_id", name));

              final boolean disableLogging = true;
              // A failure on one table is logged, and the loop moves on to the next table.
              try {
                dataAccess.disableVersioning(name, false, true, disableLogging);                
                infoArea.append(MessagesBundle.getFormattedMessage("Task_done_disabling", name) + "\n");
              }
              catch (MDSException ex)
              {
                infoArea.append(ex.getMessage() + "\n");
                infoArea.append(MessagesBundle.getFormattedMessage("Task_unable_toprocess_table", name) + "\n");
              }
              catch (Exception ex)
              {
                infoArea.append(ex.getMessage() + "\n");
                infoArea.append(MessagesBundle.getFormattedMessage("Task_unable_toprocess_table", name) + "\n");
              }
            }

          } catch (Exception ex) {
            infoArea.append(ex.getMessage() + "\n");
          } finally {
            // The connection is closed whether or not the loop finished; an error while closing is
            // only printed.
            if (dataAccess != null) {
              try {
                dataAccess.closeConnection();                        
              } catch (Exception ep) {
                ep.printStackTrace();
              }
            }
          }
        }
        
        infoArea.append(MessagesBundle.getMessage("Task_process_completed"));
        // The button is disabled so the session that is already removed cannot be removed again.
        removeButton.setEnabled(false);
        pdlg.setVisible(false);

      } 
      else 
      {
        // On failure, removed stays false and the button stays enabled, so the user can press it
        // again.
        infoArea.append("Unable to remove edit session.\n");
        pdlg.setVisible(false);

      }
    }

    public boolean isCompleted() {
      return completed;
    }

    /**
     * Waits up to timeout milliseconds for the thread to end; an interrupt only ends the wait
     * early.
     */
    public void checkTimeout(long timeout) {
      try {
        join(timeout);
      } catch (InterruptedException ie) {
        // ignore
      }
    }
  }
}
