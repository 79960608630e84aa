/*
 * Shows, for each layer's base table, whether the table has a primary key and whether versioning
 * is enabled, and lets the user set a missing key and enable versioning before editing. fillUI
 * queries each layer's data source and fills two shared maps, keyColumn and isVersioned, both
 * keyed by the upper-cased table name. It also adds one table-model row per layer in layer order,
 * so a row index also indexes layers and tablesModel. Selecting a row drives
 * processTableSelection, which sets up the key combo and buttons from those maps. If any row is
 * not ready when the panel is built, the user is asked to confirm, and
 * VersioningPostProcessingThread repairs every row under a progress dialog; declining makes the
 * constructor throw.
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
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oracle.maps.core.MapCanvas;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.ProgressDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.MDSException;

/**
 * Checks the layers' primary key and version enabled attributes.
 */
public class VersioningTablePanel extends JPanel
{
    /**
     * Layers in display order; element i belongs to table-model row i because fillUI adds exactly
     * one row per layer in this order.
     */
    private ArrayList<AbstractDataSetLayer> layers = null;
    /**
     * Parallel to layers: entry i is the spatial model string for layer i, which may be null or
     * start with "topology:" followed by a topology name.
     */
    private String[] tablesModel = null;
    private VersioningTableModel tableModel = new VersioningTableModel();
    private JTable table = new JTable(tableModel);
    private JScrollPane statusScrollPane = new JScrollPane(table);
    
    private JLabel keyLabel = new JLabel(MessagesBundle.getMessage("Label_primary_key"));
    private JComboBox keyCombo = new JComboBox();
    private JButton applyKeyButton = new JButton(MessagesBundle.getMessage("Apply"));
    
    private JButton enableVersionButton = new JButton(MessagesBundle.getMessage("Enable_versioning"));
    
    /**
     * Maps an upper-cased base table name to its primary key column. Upper-casing makes every
     * lookup case-insensitive. A missing entry means no key is known, which shows the error icon
     * and blocks enabling versioning.
     */
    private Hashtable<String, String> keyColumn = new Hashtable();
    /**
     * Maps an upper-cased base table name to its version-enabled flag. A missing entry counts the
     * same as false everywhere it is read.
     */
    private Hashtable<String, Boolean> isVersioned = new Hashtable();
    
    private ImageIcon okIcon = Icons.getIcon("check.png");
    private ImageIcon errorIcon = Icons.getIcon("error.png");
    
    /**
     * Index of the selected row, and so also of the selected layer and tablesModel entry; -1 when
     * nothing is selected. The button handlers read it to find their target.
     */
    private int selectedRow = -1;
    
    /**
     * Owner for the confirmation and progress dialogs that jbInit opens.
     */
    private java.awt.Frame frame= null;

    /**
     * Builds and fills the panel right away. It throws if the tables are not ready and the user
     * declines to prepare them, so callers must be ready for construction to fail.
     */
    public VersioningTablePanel( java.awt.Frame frameForThread, ArrayList<AbstractDataSetLayer> layers,
            String[] tablesModel) throws Exception
    {
       this.layers = layers;
       this.tablesModel = tablesModel;
       this.frame = frameForThread;
       jbInit();
    }
    
    private void jbInit() throws Exception
    {  
        // The status table spans three grid columns and stretches both ways. Below it sit the key
        // label, combo and apply button, with the versioning button on a third row under the
        // combo.
        setLayout( new GridBagLayout() );
        setPreferredSize( new Dimension( 330, 150 ) );

        applyKeyButton.addActionListener( new ActionListener()
            {
               public void actionPerformed( ActionEvent e )
               {
                  applyKeyButton_actionPerformed( e );
               }
            } );
        
        enableVersionButton.addActionListener( new ActionListener()
            {
               public void actionPerformed( ActionEvent e )
               {
                  enableVersionButton_actionPerformed( e );
               }
            } );

        this.add( statusScrollPane,         new GridBagConstraints( 0, 0, 3, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 100) );
        this.add( keyLabel,                 new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0) );
        this.add( keyCombo,                 new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0) );
        this.add( applyKeyButton,           new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0 ) );
        this.add( enableVersionButton,      new GridBagConstraints( 1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 20), 0, 0 ) );
        
        // Single selection keeps selectedRow pointing at exactly one layer for the key and
        // versioning actions.
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        ListSelectionModel rowSM = table.getSelectionModel();
        rowSM.addListSelectionListener( new ListSelectionListener()
        {
            public void valueChanged ( ListSelectionEvent e )
            {
                // Ignoring adjusting events means the combo and buttons are rebuilt once per final
                // selection, not on every intermediate change while the mouse drags.
                if (e.getValueIsAdjusting()) return;
                processTableSelection();
            }
        } );
        
        // The selection listener is attached before rows exist, so selecting row 0 below fires
        // processTableSelection and sets up the combo and buttons for the first table.
        fillUI();
        
        if( tableModel.getRowCount() > 0)
        {
            table.setRowSelectionInterval( 0, 0 );
        }
        
        // The readiness check runs after fillUI, so it sees the key and versioning state read from
        // the database. With no layers it also reports not ready, because the model is empty.
        if( !isReadyForEditing())
        {
            int option = JOptionPane.showConfirmDialog( frame, 
                    MessagesBundle.getMessage("Versioning_question")); 
            
            // Anything but YES, including cancel or closing the dialog, aborts construction with
            // an exception.
            if( option != JOptionPane.YES_OPTION )
                throw new Exception( MessagesBundle.getMessage("Layer_not_prepared_for_editing"));
              
            // The thread is started once the dialog is shown. At the end of its run() it hides
            // the dialog.
            ProgressDialog dlg = new ProgressDialog( frame );
            VersioningPostProcessingThread vth = 
                new VersioningPostProcessingThread( dlg );
            dlg.showWhileRunning( vth );
        }
    }
    
    /**
     * Reads each layer's key and versioning state and adds one status row per layer. A failure on
     * one table still adds its row, showing error icons for whatever could not be read. An
     * exception outside the inner try ends the loop early.
     */
    private void fillUI()
    {
        // With no layers there are no rows, so isReadyForEditing later returns false.
        if( layers == null || layers.size() == 0)
            return;
        
        AbstractDataAccessObject da = null;
        
        try
        {
            for( AbstractDataSetLayer layer:layers )
            {
                String table = 
                    layer.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable" );

                try
                {
                    // Each layer gets its own connection; the previous one is closed first and the
                    // last one in finally below.
                    if( da != null)
                        da.closeConnection();
                    da = layer.getDataSource().getDataAccessObject();
                    da.openConnection();
                    // The versioning flag comes from the layer itself, while the key comes from
                    // the database through the data access object.
                    boolean versionEnabled = layer.isVersionEnabled();
                    isVersioned.put( table.toUpperCase(), versionEnabled);
                    // probe the layer key column
                    String pkey = null;
                    pkey = da.getTablePrimaryKey( table );
                    // A null key leaves no map entry, which shows the error icon for that row and
                    // makes the table count as not ready.
                    if( pkey != null)
                    { 
                        keyColumn.put( table.toUpperCase(), pkey );
                        //fix possible key column problem
                        String lykey = 
                            layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
                        // A layer that uses ROWID as its key column is switched to the real
                        // primary key once one is found, for example from ROWID to the key column
                        // reported for the table.
                        if( lykey != null && lykey.equalsIgnoreCase("ROWID"))
                        {
                            layer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", 
                                pkey);
                        }
                    }
                }
                catch( MDSException ex)
                {
                      // Data-access errors are shown to the user as a warning. Other exceptions
                      // are only printed, and in both cases the loop goes on to add the row.
                      ErrorDialog.showErrorDialog( ex,
                            this,
                            MessagesBundle.getFormattedMessage(
                                "Unable_toget_table_information",  table),
                            MessagesBundle.getMessage("Error"),
                            JOptionPane.WARNING_MESSAGE);
                }
                catch( Exception e )
                {
                   System.out.println( MessagesBundle.getFormattedMessage("Unable_toget_table_information",  table) );
                }

                // The icon is chosen from the map, not from a local variable, so an exception
                // thrown before the put still yields the error icon.
                ImageIcon pkey = null;
                if( keyColumn.get( table.toUpperCase()) != null)
                    pkey = okIcon;
                else
                    pkey = errorIcon;

                ImageIcon ve = null;
                Boolean b = isVersioned.get( table.toUpperCase() );
                if( b != null && b.booleanValue() == true )
                    ve = okIcon;
                else
                    ve = errorIcon;

                // Column 0 holds the table name, column 1 the key icon and column 2 the versioning
                // icon; the handlers later update columns 1 and 2 by index.
                tableModel.addStatusRow( -1, table, pkey, ve );
            }
        }
        catch( Exception ex)
        {
            // Only an exception outside the per-layer try lands here, and it stops the loop, so
            // later layers get no row.
            System.out.println( MessagesBundle.getMessage("Versioning_check_error"));  
        }
        finally
        {
            if( da != null)
            {   
                try
                {
                  da.closeConnection();
                }
                catch( Exception e )
                {
                   e.printStackTrace();
                }
                    
            }
        }
    }
    
    /**
     * Sets up the key combo and both buttons for the selected row. A table without a known key
     * offers its non-complex attributes as candidate keys. A table with a key shows that key
     * read-only.
     */
    private void processTableSelection()
    {
        selectedRow = table.getSelectedRow();
        if( selectedRow > -1)
        {
            // Works because row i was added for layers.get(i).
            AbstractDataSetLayer layer = layers.get( selectedRow );
            String table = (String)tableModel.getValueAt( selectedRow, 0);
            String key = keyColumn.get( table.toUpperCase());
            keyCombo.removeAllItems();
            if( key == null)
            {
                keyCombo.setEnabled( true );
                // Candidate key columns are taken from the layer's non-complex attributes.
                String[] attrs = layer.getNonComplexAttributes();
                if( attrs == null)
                {
                     ErrorDialog.showErrorDialog( null,
                            this,
                            MessagesBundle.getFormattedMessage(
                                "Unable_toget_table_attributes",  table),
                            MessagesBundle.getMessage("Error"),
                            JOptionPane.WARNING_MESSAGE);
                }
                else
                {
                    if(attrs.length > 0 )
                    {
                        for( int i=0; i<attrs.length; i++ )
                            keyCombo.addItem( attrs[i] );
                    }
                }
                
                // Apply is only usable when there is at least one candidate column to pick.
                if( keyCombo.getItemCount() > 0)
                    applyKeyButton.setEnabled( true );
                else
                    applyKeyButton.setEnabled( false );
            }
            else
            {
                // A known key can't be changed here; the combo shows it disabled with apply off.
                keyCombo.setEnabled( false );
                keyCombo.addItem( key );
                applyKeyButton.setEnabled( false );
            }
            Boolean ve = isVersioned.get( table.toUpperCase() );
            // Versioning is offered only when a key exists and the table is not yet versioned, so
            // a table without a key must get one through apply first.
            if( key != null && (ve == null || !ve))
            {
                enableVersionButton.setEnabled( true );
            }
            else
                enableVersionButton.setEnabled( false );
        }
        else
        {
            // With no selection the combo is emptied and versioning is disabled, since the
            // handlers return early for selectedRow below 0.
            keyCombo.removeAllItems();
            keyCombo.setEnabled( false );
            enableVersionButton.setEnabled( false );
        }
    }
    
    /**
     * Returns TRUE if ALL tables are properly setup for editing and FALSE
     * otherwise.
     */
    public boolean isReadyForEditing()
    {
        // An empty model counts as not ready, so a panel built with no layers always triggers the
        // confirmation in jbInit.
        if( tableModel.getRowCount() == 0)
            return false;
        
        // Fails on the first row that lacks a key, or whose versioning flag is missing or false.
        for( int i = 0; i<tableModel.getRowCount(); i++)
        {   
            String table = (String)tableModel.getValueAt( i, 0);
            String key = keyColumn.get( table.toUpperCase());
            if( key == null)
                return false;
            
            Boolean ve = isVersioned.get( table.toUpperCase() );
            if( ve == null || ve.booleanValue() == false)
                return false;
        }
       return true; 
    }
    
 
    /**
     * Sets the chosen column as the selected table's primary key. On success it updates the row
     * and maps, then goes straight on to enable versioning.
     */
    private void applyKeyButton_actionPerformed( ActionEvent e )
    {
        // Nothing to do without a selected row or a candidate column.
        if( selectedRow < 0 || keyCombo.getItemCount() == 0 )
        {
            return;
        }
        AbstractDataSetLayer layer = layers.get( selectedRow );
        String table = 
            layer.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable" );
        String key = keyCombo.getSelectedItem().toString();
        boolean isSet = false;
        Throwable exception = null;
        // The key is set on the event thread, so the wait cursor shows while the database call
        // blocks.
        setWaitCursor();
        try
        {
            isSet = setTablePrimaryKey( layer, key );
        }
        catch( MDSException ex )
        {
            exception = ex; 
        }
        catch (Exception ex )
        {
            exception = ex;
        }
        // The cursor is restored before the success or error handling, whichever path was taken.
        setDefaultCursor();
        // isSet stays false if an exception was caught, and the caught exception is passed to the
        // error dialog. A false return without an exception shows the dialog with a null
        // exception.
        if( isSet )
        {
            tableModel.setValueAt( okIcon, selectedRow, 1 );
            keyColumn.put( table.toUpperCase(), key );
            keyCombo.removeAllItems();
            keyCombo.addItem( key );
            keyCombo.setEnabled( false );
            applyKeyButton.setEnabled( false );
            enableVersionButton.setEnabled( true );
            // Versioning follows right after the key is set, because a key is a precondition for
            // enabling it. The ActionEvent argument is not used, so null is passed.
            enableVersionButton_actionPerformed( null );
        }
        else
        {
            // The message names both the key and the table it could not be applied to.
            ErrorDialog.showErrorDialog( exception,
                                         this,
                                         MessagesBundle.getFormattedMessage(
                                           "Unable_toset_table_primarykey", key, table),
                                         MessagesBundle.getMessage("Error"),
                                         JOptionPane.WARNING_MESSAGE);
        }
    }
    
    
    /**
     * Enables versioning for the selected table on a SwingWorker background thread. Progress is
     * reported to the layer's map canvas. For a topology, the icons of every row with the same
     * spatial model string are also updated.
     */
    private void enableVersionButton_actionPerformed(final ActionEvent e )
    {
        SwingWorker w = 
            new SwingWorker<Void, Void>()
            {
                @Override
                public Void doInBackground() throws Exception
                {
                    // selectedRow is read when the background task runs, not when the button was
                    // pressed.
                    if( selectedRow < 0 )
                    {
                        return null;
                    }  
                    AbstractDataSetLayer layer = layers.get( selectedRow );
                    String table = 
                        layer.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable" );
                    // The spatial model string for this layer; a topology model enables versioning
                    // on all of that topology's tables at once.
                    String tbModel = tablesModel[selectedRow];
                    String spatialModel = null;
                    // strip the "topology:" prefix to get the topology name
                    if( tbModel != null && tbModel.indexOf("topology:") > -1)
                    {
                       // Takes everything after the first nine characters, the length of
                       // "topology:"; for example "topology:CITY" gives the topology name "CITY".
                       spatialModel = tbModel.substring(9);
                    }
                    
                    // Topology tables need explicit confirmation because the change reaches tables
                    // beyond the selected one; any answer but YES ends the task.
                    if( spatialModel != null)
                    {
                        int confirm = JOptionPane.showConfirmDialog( 
                            ErrorDialog.getFrameForDialog(VersioningTablePanel.this), 
                            "All topology tables associated with topology "+spatialModel+
                            " will be version enabled. Continue?",
                            MessagesBundle.getMessage("Refresh_connection"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                        
                        if( confirm != JOptionPane.YES_OPTION)
                             return null;
                    }
                    
                    boolean isEnabled = false;
                    Throwable exception = null;
                    // The canvas may be null, in which case no progress is shown and the
                    // versioning still runs.
                    MapCanvas cv = layer.getCanvas();
                    if( cv != null)
                    {
                        // Switches the canvas progress to indeterminate and sets its text to the
                        // table being enabled.
                        cv.propertyChange( new PropertyChangeEvent( 
                           VersioningTablePanel.this, "progressIndeterminate", 
                           null, Boolean.valueOf(true) ) );  
                        cv.propertyChange( new PropertyChangeEvent( 
                            VersioningTablePanel.this, "progressString", 
                            null, MessagesBundle.getFormattedMessage( 
                                "Task_enabling_versioning", table )) );
                    }
                    setWaitCursor();
                    try
                    {
                      isEnabled = enableTableVersioning( layer, tbModel);
                    }
                    catch( MDSException ex )
                    {
                      exception = ex;
                    }
                    catch (Exception ex )
                    {
                      exception = ex;
                    }
                    setDefaultCursor();
                    // On both success and failure the canvas gets a DONE state event, which ends
                    // the progress shown by the events above.
                    if( isEnabled )
                    {
                        if( cv != null)
                        {
                          cv.propertyChange(new PropertyChangeEvent(
                              VersioningTablePanel.this, "state", null, 
                              SwingWorker.StateValue.DONE));
                        }  
                      // Other rows whose spatial model string equals this one, ignoring case,
                      // belong to the same topology and are marked versioned as well, both in the
                      // map and in column 2.
                      if( spatialModel != null )
                      {
                        for( int i=0; i<layers.size(); i++)
                        {
                            if( i != selectedRow)
                            {
                                String tbmd = tablesModel[i];
                                if( tbmd != null && tbmd.equalsIgnoreCase(tbModel))
                                {
                                    tableModel.setValueAt( okIcon, i, 2 );  
                                    isVersioned.put( 
                                            layers.get(i).getProperty(
                                            "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable").toUpperCase(), 
                                            true );
                                }
                            }
                        } 
                      } 
                      tableModel.setValueAt( okIcon, selectedRow, 2 );  
                      isVersioned.put( table.toUpperCase(), true );
                      enableVersionButton.setEnabled( false );
                    }
                    else
                    {
                        // On failure the maps and icons are left unchanged, so the table stays not
                        // ready.
                        if( cv != null)
                        {
                            cv.propertyChange(new PropertyChangeEvent(
                              VersioningTablePanel.this, "state", null, 
                              SwingWorker.StateValue.DONE));
                        }  
                        ErrorDialog.showErrorDialog( exception,
                             VersioningTablePanel.this,
                             MessagesBundle.getFormattedMessage(
                                  "Unable_toenable_table_versioning", table ),
                             MessagesBundle.getMessage("Error"),
                             JOptionPane.WARNING_MESSAGE);
                    }
                    return null;
                }
            };
        
        // Starts the worker and returns at once; the maps and icons change later on the worker
        // thread.
        w.execute();
    }
    
    /**
     *  Returns the key column for a given base table
     */
    public String getKeyColumn( String table )
    {
        // A null table gives null instead of failing on upper-casing; lookups ignore case because
        // the map keys are upper-cased.
        if( table == null)
            return null;
        
        return keyColumn.get( table.toUpperCase() );
    }
    
    /**
     * Used around the blocking key and versioning calls so the user sees the panel is busy.
     */
    private void setWaitCursor()
    {
        setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
    }
    
    private void setDefaultCursor()
    {
        setCursor( Cursor.getDefaultCursor() );
    }
    
    /**
     * Sets the table's primary key through its own connection, opened and closed inside this call.
     * Returns false without touching the database when the layer, key or base table is null.
     */
    private boolean setTablePrimaryKey( AbstractDataSetLayer layer,
            String key) throws Exception, MDSException
    {
        if( layer == null || key == null )
            return false;
        
        String table = 
            layer.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable" );
        if( table == null)
            return false;
         
        AbstractDataAccessObject dataAccess = null;
         
        boolean status = false;
        
        try
        {
          dataAccess = layer.getDataSource().getDataAccessObject();
          dataAccess.openConnection();
          status = dataAccess.setTablePrimaryKey( table, key );
          // On success the layer's key column property is set to the new key, so the layer uses it
          // as its key from then on.
          if( status == true )
          {
             layer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", key); 
          }
        }
        catch( MDSException ex)
        {
            // Exceptions are rethrown unchanged after the finally block closes the connection, so
            // callers see the original failure.
            throw ex;
        }
        catch( Exception ex )
        {
            throw ex;
        }
        finally
        {
            if( dataAccess != null)
            {
                try
                {
                    dataAccess.closeConnection();
                }
                catch( Exception ep)
                {
                   ep.printStackTrace();
                }
            }
        }
        return status;
    }
    
    /**
     * Returns the layer's own result for enabling versioning, false for a null layer, and lets any
     * exception from the layer reach the caller.
     */
    private boolean enableTableVersioning( AbstractDataSetLayer layer,
            String tbModel ) throws Exception, MDSException
    {
        if( layer == null )
            return false;
        
        boolean status = false;  
        
        try
        {
            status = layer.enableVersioning();
        }
        catch( Exception ex)
        {
            throw ex;
        }
        
        return status;
    }
    
    /**
     * Runs under the ProgressDialog and tries to make every row ready: it sets missing keys from
     * the layer's key column property, then enables versioning, updating the icons and maps as it
     * goes. Failures are printed and the loop moves on to the next row.
     */
    private class VersioningPostProcessingThread extends Thread
    {
        private ProgressDialog pgrdlg = null;
        public VersioningPostProcessingThread(ProgressDialog dlg ) 
        {
          pgrdlg = dlg; 
        }
        
        public void run()
        {
            pgrdlg.setTitle( MessagesBundle.getMessage("Versioning_post_processing") );
            
            // Row i matches layers.get(i) and tablesModel[i], as in the rest of the panel.
            for( int i = 0; i<tableModel.getRowCount(); i++)
            {
                String table = (String)tableModel.getValueAt( i, 0);
                String tbModel = tablesModel[i];
                String spatialModel = null;
                if( tbModel != null && tbModel.indexOf("topology:") > -1)
                {
                    // Same prefix stripping as in the versioning button handler: the text after
                    // "topology:" is the topology name.
                    spatialModel = tbModel.substring(9);
                }
                // A row with no known key gets a key first and then versioning; a row that already
                // has a key only needs versioning.
                String key = keyColumn.get( table.toUpperCase() );
                if( key == null )
                {
                    String keyCol = layers.get( i ).getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
                    // The key can only be filled in automatically when the layer names a real
                    // column. A null or ROWID key column leaves the row as it is, still not ready.
                    if( keyCol != null && !keyCol.equalsIgnoreCase("ROWID") )
                    {  
                       try
                       {
                          pgrdlg.setTaskMessage(MessagesBundle.getFormattedMessage( "Task_set_primarykey", 
                              keyCol, table));     
                          if(setTablePrimaryKey(layers.get( i), keyCol) )
                          {
                              tableModel.setValueAt( okIcon, i, 1 );
                              keyColumn.put( table.toUpperCase(), keyCol );
                             
                              pgrdlg.setTaskMessage(MessagesBundle.getFormattedMessage( 
                                  "Task_enabling_versioning", table ));
                              // Versioning is tried only after the key was set, since it needs a
                              // key.
                              if( enableTableVersioning(layers.get( i), tbModel))
                              {
                                  if( spatialModel != null )
                                  {
                                     for( int j=0; j<tableModel.getRowCount(); j++)
                                     {
                                        if( j != i)
                                        {
                                            String tbmd = tablesModel[j];
                                            if( tbmd != null && tbmd.equalsIgnoreCase(tbModel))
                                            {
                                                tableModel.setValueAt( okIcon, j, 2 );  
                                                isVersioned.put( 
                                                    layers.get(j).getProperty(
                                                    "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable").toUpperCase(), 
                                                    true );
                                            }
                                        }
                                     } 
                                   } 
                                  tableModel.setValueAt( okIcon, i, 2 );
                                  isVersioned.put( table.toUpperCase(), true );
                              }
                          } 
                       }
                       catch( MDSException ex )
                       {
                          ex.printStackTrace();
                       }
                       catch (Exception ex )
                       {
                          ex.printStackTrace();
                       }
                    }
                }
                else
                {
                    Boolean ve = isVersioned.get( table.toUpperCase() );
                    // Rows that are already versioned are skipped, so a row that was ready is left
                    // untouched.
                    if( ve == null || !ve.booleanValue())
                    {
                        try
                        {
                            pgrdlg.setTaskMessage(MessagesBundle.getFormattedMessage( 
                                  "Task_enabling_versioning", table ));
                            if( enableTableVersioning(layers.get( i), tbModel))
                            {
                               if( spatialModel != null )
                               {
                                   for( int j=0; j<tableModel.getRowCount(); j++)
                                   {
                                       if( j != i)
                                       {
                                           String tbmd = tablesModel[j];
                                           if( tbmd != null && tbmd.equalsIgnoreCase(tbModel))
                                           {
                                               tableModel.setValueAt( okIcon, j, 2 );  
                                               isVersioned.put( 
                                                       layers.get(j).getProperty(
                                                       "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable").toUpperCase(), 
                                                       true );
                                           }
                                       }
                                    } 
                                 } 
                               tableModel.setValueAt( okIcon, i, 2 );
                               isVersioned.put( table.toUpperCase(), true );
                            }
                        }
                       catch( MDSException ex )
                       {
                          ex.printStackTrace();
                       }
                       catch (Exception ex )
                       {
                          ex.printStackTrace();
                       }
                    }
                }
            }
            // Hiding the dialog ends the wait started by showWhileRunning in jbInit, even when
            // some rows failed and stay marked with error icons.
            pgrdlg.setVisible(false);
        }
       
    } 
}
