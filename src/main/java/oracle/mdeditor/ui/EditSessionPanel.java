/*
 * Hosts a toolbar and a layer table for one current edit session, and routes each toolbar button
 * to an action on that session: open one chosen from a provider tree, add layers from layer
 * providers, remove or reorder the selected layer, edit properties, merge, save the definition in
 * the background, or delete the session. setEditSession is the central switch. It asks whether to
 * save a modified old session, saves the old definition, notifies registered ChangeListeners with
 * a SessionChangeEvent, then opens a follow-up dialog, adjusts logging and asks the main
 * application to refresh. updateUIStatus recomputes which buttons are enabled from the session and
 * the table selection, and valueChanged calls it once a selection change settles. The open and
 * delete handlers share the editSession, editSessionPath and editSessionProvider fields.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import oracle.maps.core.Layer;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.EditSessionProvider;
import oracle.mdeditor.session.layer.LayerProvider;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.session.MDSEditSession;

public class EditSessionPanel
    extends JPanel
    implements SDEUIComponent, ChangeListener, ListSelectionListener
{

    /**
     * Logger whose level setEditSession raises or lowers from a session property.
     */
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
    
    /**
     * Owner of the provider maps, the loaded-session map and the dialog frame. updateUIStatus
     * dereferences it during construction and most methods use it without a null check, so the
     * panel needs a non-null main app.
     */
    protected MainAppPanel mainApp = null;

    // Edit session handling
    protected EditSession editSession = null;
    /**
     * Tree path of the session node picked in the open dialog. It is set only after a successful
     * open, and the delete handler uses it to drop the node from the session tree and from the
     * provider.
     */
    protected TreePath editSessionPath = null;
    /**
     * Provider that loaded the current session; it is handed to merge and told to forget a deleted
     * session.
     */
    protected EditSessionProvider editSessionProvider = null;

    protected JToolBar toolbar = new JToolBar();
    
    protected JButton openSessionButton = new JButton(Icons.getIcon("open.png"));
    protected JButton addLayerButton = new JButton();
    protected JButton deleteDataButton = new JButton();
    protected JButton moveUpButton = new JButton();
    protected JButton moveDownButton = new JButton();

    protected JButton propertiesButton = new JButton(Icons.getIcon("pageproperties_ena.png"));
    protected JButton mergeSessionButton = new JButton(Icons.getIcon("commit_ena.png"));
    protected JButton saveSessionDefButton = new JButton(Icons.getIcon("filesave.png"));
    protected JButton deleteSessionButton = new JButton(Icons.getIcon("deletecontext.png"));

    /**
     * Every toolbar button. setButtonsEnabled loops over this array, so a new button must be
     * listed here for updateUIStatus to reset it.
     */
    protected AbstractButton[] myButtons =
    {
        openSessionButton,
        addLayerButton,
        deleteDataButton,
        moveUpButton,
        moveDownButton,
        propertiesButton,
        mergeSessionButton,
        saveSessionDefButton,
        deleteSessionButton
    };

    /**
     * Table of the current session's layers; its selected row drives removal, moving and the
     * enabled state of the layer buttons.
     */
    protected EditSessionTablePanel tablePanel = null;

    /**
     * Selection trees reused for every open; setProviders refreshes their content before each
     * dialog is shown.
     */
    protected ProviderTreePanel sessionSelectPanel = null;
    protected ProviderTreePanel layerSelectPanel = null;

    /**
     * Holds the ChangeListeners that fireStateChanged notifies of session switches.
     */
    protected EventListenerList listenerList = new EventListenerList();
    
    private static final String NEWLAYERMARKER = "New layer";


    /**
     * Builds the table and both selection trees before jbInit, because jbInit lays out the table.
     * Any exception from jbInit is printed and swallowed, which can leave a partly built panel.
     */
    public EditSessionPanel(MainAppPanel mainApp)
    {
        super();
        this.mainApp = mainApp;
        this.tablePanel = new EditSessionTablePanel(this);
        this.sessionSelectPanel = new ProviderTreePanel(1);
        this.layerSelectPanel = new ProviderTreePanel(4);

        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        // Generic title for the panel; updateUIStatus replaces it with the session name once a
        // session is set.
        setName(MessagesBundle.getMessage("Edit_session"));
        
        toolbar.setLayout(new MultiRowFlowLayout());
        
        toolbar.setRollover(true);

        // Open session
        openSessionButton.setToolTipText(MessagesBundle.getMessage("Tooltip_open_session"));
        openSessionButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                openSession();
            }
        });
        toolbar.add(openSessionButton);

        // Add layer
        addLayerButton.setToolTipText(MessagesBundle.getMessage("Tooltip_add_spatial_data"));
        addLayerButton.setIcon(Icons.getIcon("add_sm_ena.png"));
        addLayerButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                addLayer();
            }
        });
        toolbar.add(addLayerButton);

        // Delete layer
        deleteDataButton.setToolTipText(MessagesBundle.getMessage("Tooltip_remove_data_layer"));
        deleteDataButton.setIcon(Icons.getIcon("delete.png"));
        deleteDataButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                removeLayer();
            }
        });
        // The layer buttons start disabled; updateUIStatus enables them only when a table row is
        // selected.
        deleteDataButton.setEnabled(false);
        toolbar.add(deleteDataButton);

        // Move up
        moveUpButton.setToolTipText(MessagesBundle.getMessage("Tooltip_move_data_layer_up"));
        moveUpButton.setIcon(Icons.getIcon("up16.png"));
        moveUpButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                moveLayerUp();
            }
        });
        moveUpButton.setEnabled(false);
        toolbar.add(moveUpButton);

        // Move down
        moveDownButton.setToolTipText(MessagesBundle.getMessage("Tooltip_move_data_layer_down"));
        moveDownButton.setIcon(Icons.getIcon("down16.png"));
        moveDownButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                moveLayerDown();
            }
        });
        moveDownButton.setEnabled(false);
        toolbar.add(moveDownButton);

        // Open properties dialog
        propertiesButton.setToolTipText(MessagesBundle.getMessage("Tooltip_edit_session_properties"));
        propertiesButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The dialog receives the current session and the selected layer, which is null
                // with no session or no selection. Both style pickers are refreshed after
                // setVisible returns, so they reflect the edited properties.
                final EditSessionPreferencesPanel prefPanel =
                    new EditSessionPreferencesPanel(mainApp, editSession, getSelectedLayer());
                final OlafDialog prefDialog =
                    new OlafDialog(getFrameForDialog(), MessagesBundle.getMessage("Edit_preferences"), prefPanel, 1.0f);
                prefDialog.setAsCloseSelection(true);
                prefDialog.setVisible(true);
                if (mainApp != null)
                {
                    mainApp.getRenderStylePicker().updateUIStatus();
                    mainApp.getLabelStylePicker().updateUIStatus();
                }
            }
        });
        toolbar.add(propertiesButton);
        
        // Merge session
        mergeSessionButton.setToolTipText(MessagesBundle.getMessage("Tooltip_merge_session"));
        mergeSessionButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Merging applies only to MDSEditSession instances, and updateUIStatus hides the
                // button for other types. Every loaded session and the session's provider are
                // passed along.
                if (editSession instanceof MDSEditSession)
                {
                    ((MDSEditSession) editSession).merge(
                        mainApp.getLoadedEditSessions().values(),
                        editSessionProvider);
                }
            }
        });
        toolbar.add(mergeSessionButton);

        // Save session definition
        saveSessionDefButton.setToolTipText(MessagesBundle.getMessage("Tooltip_save_session"));
        saveSessionDefButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The save runs in doInBackground, off the event thread. The progress properties
                // it fires go to the map canvas, which is registered as the worker's listener
                // below. The confirmation is posted back with invokeLater because Swing dialogs
                // must run on the event thread. Its getName() resolves to this panel's name, which
                // updateUIStatus sets to the session name.
                SwingWorker<Void, Void> w = new SwingWorker<Void, Void>() {

                    @Override
                    public Void doInBackground() throws Exception
                    {
                        if (editSession != null)
                        {
                            getPropertyChangeSupport().firePropertyChange(
                                "progressString",
                                null,
                                MessagesBundle.getMessage("Progressbar_savingeditsession"));
                            getPropertyChangeSupport().firePropertyChange(
                                "progressIndeterminate",
                                null,
                                Boolean.valueOf(true));
                            
                            if (editSession.saveDefinition())
                            {
                                SwingUtilities.invokeLater(new Runnable() {
    
                                    public void run()
                                    {
                                        JOptionPane.showMessageDialog(
                                            mainApp.getFrameForDialog(),
                                            MessagesBundle.getFormattedMessage("Edit_session_saved", getName()),
                                            MessagesBundle.getMessage("Information"),
                                            JOptionPane.INFORMATION_MESSAGE);
                                    }
                                });
                            }
                        }
                        return null;
                    }
                };
                // The canvas listener is attached before execute so that the first progress events
                // reach it.
                if (editSession != null)
                {
                    w.addPropertyChangeListener(editSession.getMapCanvas());
                    w.execute();
                }
            }
        });
        toolbar.add(saveSessionDefButton);

        // Delete session
        deleteSessionButton.setToolTipText(MessagesBundle.getMessage("Tooltip_delete_session"));
        deleteSessionButton.addActionListener(new ActionListener() {
    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The name is captured before editSession is cleared so the loaded-session map
                // entry can still be removed by key. Setting the field to null first makes
                // setEditSession(null) see no old session, so it skips the save prompt and the
                // definition save and goes straight to the open dialog.
                String sessionName = null;
                if (editSession != null)
                {
                    sessionName = editSession.getName();
                    if (editSession.delete(mainApp.getLoadedEditSessions().values()))
                    {
                        mainApp.getLoadedEditSessions().remove(sessionName);
                        editSession = null;
                        if (editSessionPath != null)
                        {
                            if (sessionSelectPanel != null)
                            {
                                sessionSelectPanel.getTreeModel().removeNodeFromParent(
                                    (MutableTreeNode) editSessionPath.getLastPathComponent());
                            }
                            if (editSessionProvider != null)
                            {
                                editSessionProvider.removeEditorObject(editSessionPath);
                            }
                        }
                        setEditSession(null);
                    }
                }
            }
        });
        toolbar.add(deleteSessionButton);

        // Finish layout
        setLayout(new GridBagLayout());
        // The toolbar takes row 0 with horizontal fill and no vertical weight; the table takes row
        // 1 and all remaining space.
        add(
            toolbar,
            new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        add(
            tablePanel,
            new GridBagConstraints(0, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // Sets the initial button states. With no session, only the open button can end up
        // enabled.
        updateUIStatus();
    }

    public EditSession getEditSession()
    {
        return this.editSession;
    }

    /**
     * Switches the current session. If the old session is modified, YES saves its data and
     * continues, CANCEL returns at once and leaves the old session and the listeners untouched,
     * and any other answer (NO or a closed dialog) continues and discards the changes.
     */
    public void setEditSession(EditSession editSession)
    {
        EditSession oldSession = this.editSession;
        if( oldSession != null && oldSession.isModified())
        {
            int option = 
                JOptionPane.showConfirmDialog(
                    this.mainApp.getFrameForDialog(), 
                    MessagesBundle.getMessage("Question_save_changes") );
            if( option == JOptionPane.YES_OPTION)
            {
                oldSession.saveData();
            }
            else if( option == JOptionPane.CANCEL_OPTION)
            {
                return;
            }
            
        }
        // The old definition is saved only when moving between two distinct non-null sessions;
        // switching to null, as after a delete, skips it.
        this.editSession = editSession;
        if (editSession != null && 
            oldSession != editSession && 
            oldSession != null )
        {
            oldSession.saveDefinition();
        }
        
        // Listeners hear of the switch before any follow-up dialog opens.
        fireStateChanged(new SessionChangeEvent(this, oldSession, editSession));
        // With no session the open dialog appears straight away. A session whose layers have no
        // entry tagged "dataLayer" gets the add-layer dialog instead.
        if (editSession == null)
        {
            openSession();
        }
        else
        {
            if (editSession.getLayers() != null)
            {
                final Layer dl = editSession.getLayers().getLayerByTag("dataLayer");
                if (dl == null)
                {
                    addLayer();
                }

            }
        }
        if (editSession != null)
        {
            // Each switch resets logging: the property value "finest", in any case, gives FINEST,
            // and any other value or no value gives INFO. The level goes to every console handler
            // on the root logger and to this class's logger.
            Level level = Level.INFO;
            String loglevel = editSession.getProperty("oracle.spatial.edit.session.MDSEditSession.loglevel");
            if (loglevel != null && loglevel.equalsIgnoreCase("finest"))
            {
                level = Level.FINEST;
            }
            for( Handler h : Logger.getLogger("").getHandlers() )
            {
                if( h instanceof ConsoleHandler )
                {
                    h.setLevel(level);
                }
            }
            log.setLevel(level);
        }
        // The main application refresh runs last, after the session and logging state are final.
        mainApp.updateGUIStatus();
    }

    public JToolBar getToolbar()
    {
        return toolbar;
    }

    /**
     * Change event that carries both sessions of a switch; either one may be null, for example the
     * new one after a delete.
     */
    public class SessionChangeEvent
        extends ChangeEvent
    {
        protected EditSession oldSession = null;
        protected EditSession newSession = null;

        public SessionChangeEvent(Object source, EditSession oldSession, EditSession newSession)
        {
            super(source);
            this.oldSession = oldSession;
            this.newSession = newSession;
        }

        public EditSession getOldSession()
        {
            return oldSession;
        }

        public EditSession getNewSession()
        {
            return newSession;
        }

    }

    /**
     * Walks up the parent chain to the first Frame and returns null when the panel is not inside
     * one.
     */
    public Frame getFrameForDialog()
    {
        Container c = this;
        while (c != null)
        {
            if (c instanceof Frame)
            {
                return (Frame) c;
            }
            c = c.getParent();
        }
        return null;
    }

    public ListSelectionModel getSelectionModel()
    {
        return tablePanel.getSelectionModel();
    }

    /**
     * Returns null whenever no session is set, even if the table still has a row selected.
     */
    public Layer getSelectedLayer()
    {
        Layer selLayer = null;
        if (editSession != null)
        {
            selLayer = tablePanel.getSelectedLayer();
        }
        return selLayer;
    }

    /**
     * Refreshes the session trees from the main app's providers and shows the chooser. The OK
     * listener shows a wait cursor on the button's parent while loading.
     */
    private void openSession()
    {
        sessionSelectPanel.setProviders(mainApp.getEditSessionProviders().values());

        OlafDialog dlg =
            new OlafDialog(
                mainApp.getFrameForDialog(),
                MessagesBundle.getMessage("Tooltip_open_session"),
                sessionSelectPanel);
        dlg.getOkButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt)
            {
                ((JButton) evt.getSource()).getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                TreePath[] selections = sessionSelectPanel.getSelections();
                // Only a single selection is loaded. Path component 1, the node just below the
                // tree root, must carry the EditSessionProvider as its user object.
                if (selections != null && selections.length == 1 && selections[0] != null)
                {
                    DefaultMutableTreeNode root =
                        (DefaultMutableTreeNode) selections[0].getPathComponent(1);
                    EditSessionProvider prov =
                        (EditSessionProvider) root.getUserObject();

                    EditSession session = null;

                    Exception exception = null;

                    try
                    {
                        session = prov.getEditorObject(selections[0]);
                    }
                    catch (Exception ex)
                    {
                        exception = ex;
                    }

                    // A null result without an exception also reaches the error dialog, which then
                    // gets a null exception. The path and provider are recorded only after
                    // setEditSession returns, and that call may already have shown the add-layer
                    // dialog.
                    if (session != null && exception == null)
                    {
                        setEditSession(session);
                        editSessionPath = selections[0];
                        editSessionProvider = prov;
                        // Loaded sessions are keyed by name, so opening a session whose name is
                        // already present replaces the earlier entry.
                        mainApp.getLoadedEditSessions().put(session.getName(), session);
                    }
                    else
                    {
                        ErrorDialog.showErrorDialog(
                            exception,
                            mainApp.getFrameForDialog(),
                            MessagesBundle.getMessage("Unable_toload_edit_session"),
                            MessagesBundle.getMessage("Error"),
                            0);
                    }
                }
                ((JButton) evt.getSource()).getParent().setCursor(Cursor.getDefaultCursor());
            }
        });
        dlg.setVisible(true);
    }

    /**
     * Does nothing without a session. Otherwise it refreshes the layer trees and shows the
     * chooser, whose OK listener may add several layers at once.
     */
    private void addLayer()
    {
        if (editSession == null)
        {
            return;
        }
        layerSelectPanel.setProviders(mainApp.getLayerProviders().values());

        OlafDialog dlg =
            new OlafDialog(
                mainApp.getFrameForDialog(),
                MessagesBundle.getMessage("Tooltip_add_spatial_data"),
                layerSelectPanel);
        dlg.getOkButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt)
            {
                ((JButton) evt.getSource()).getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                TreePath[] selections = layerSelectPanel.getSelections();
                // A null selection restores the cursor before the early return; otherwise the wait
                // cursor would stay on.
                if (selections == null)
                {
                    ((JButton) evt.getSource()).getParent().setCursor(Cursor.getDefaultCursor());
                    return;
                }

                for (TreePath path : selections)
                {
                    DefaultMutableTreeNode root =
                        (DefaultMutableTreeNode) path.getPathComponent(1);
                    LayerProvider prov =
                        (LayerProvider) root.getUserObject();
                    if (prov != null)
                    {
                        Layer layer = prov.getEditorObject(path);
                        if (layer != null)
                        {
                            // The provider's map key becomes the layer's provider ID. The first
                            // entry that equals the provider wins, and if none matches the ID is
                            // left unset.
                            for (Map.Entry<String, LayerProvider> e : mainApp.getLayerProviders().entrySet())
                            {
                                if (e.getValue().equals(prov))
                                {
                                    layer.setProviderID(e.getKey());
                                    break;
                                }
                            }
                            editSession.addLayer(layer);
                        }
                    }
                }
                ((JButton) evt.getSource()).getParent().setCursor(Cursor.getDefaultCursor());
            }
        });
        dlg.setVisible(true);
        // The GUI refresh happens after setVisible returns.
        mainApp.updateGUIStatus();
    }

    /**
     * Picks the row to reselect after removal: the same index, or the one above when the last row
     * is removed. For example, with 3 rows and row 2 selected, row 1 is reselected. The selection
     * changes only if the session reports that the removal succeeded.
     */
    private void removeLayer()
    {
        final Layer layer = getSelectedLayer();
        if (layer != null)
        {
            int newRow = tablePanel.getSelectedRow();
            if (newRow == tablePanel.getRowCount() - 1)
            {
                newRow--;
            }
            if (editSession.removeLayer(layer))
            {
                tablePanel.getSelectionModel().setSelectionInterval(newRow, newRow);
                mainApp.updateGUIStatus();
            }
        }
    }

    /**
     * The target row is computed before the move so the selection follows the layer: a layer at
     * row 2 moves to row 1, and row 1 is then selected. updateUIStatus keeps this button disabled
     * at row 0.
     */
    private void moveLayerUp()
    {
        final Layer layer = getSelectedLayer();
        if (layer != null)
        {
            int newRow = tablePanel.getSelectedRow() - 1;
            editSession.getLayers().moveUp(layer, false);
            tablePanel.getSelectionModel().setSelectionInterval(newRow, newRow);
            mainApp.updateGUIStatus();
        }
    }

    /**
     * Mirror of moveLayerUp: a layer at row 1 moves to row 2 and row 2 is selected. The button is
     * disabled on the last row.
     */
    private void moveLayerDown()
    {
        final Layer layer = getSelectedLayer();
        if (layer != null)
        {
            int newRow = tablePanel.getSelectedRow() + 1;
            editSession.getLayers().moveDown(layer, false);
            tablePanel.getSelectionModel().setSelectionInterval(newRow, newRow);
            mainApp.updateGUIStatus();
        }
    }

    @Override
    public Component getComponent()
    {
        return this;
    }

    /**
     * Applies one enabled flag to every button in myButtons; updateUIStatus uses it to reset all
     * of them before re-enabling some.
     */
    public void setButtonsEnabled(boolean flag)
    {
        for (AbstractButton btn : myButtons)
        {
            btn.setEnabled(flag);
        }
    }

    /**
     * Refreshes the panel name, disables all buttons, and then enables them by state. Open needs
     * at least one session provider. Properties, add, save and delete need a session. The layer
     * buttons need a selected row: with 4 rows, row 0 enables delete and down, and row 3 enables
     * delete and up.
     */
    public void updateUIStatus()
    {
        String newName = MessagesBundle.getMessage("Edit_session");
        if (editSession != null)
        {
            newName = editSession.getName();
        }
        this.setName(newName);

        setButtonsEnabled(false);

        if (mainApp.getEditSessionProviders().size() > 0)
        {
            openSessionButton.setEnabled(true);
        }

        if (editSession == null)
        {
            // With no session the table is still told its data changed, so it drops the previous
            // session's rows.
            tablePanel.tableDataChanged();
            return;
        }
        propertiesButton.setEnabled(true);
        addLayerButton.setEnabled(true);
        saveSessionDefButton.setEnabled(true);
        deleteSessionButton.setEnabled(true);
        mergeSessionButton.setEnabled(false);
        
        // The merge button is shown only for MDSEditSession instances and enabled only when that
        // session is versioned; for other types it is hidden.
        if( editSession instanceof MDSEditSession )
        {
            MDSEditSession mdse = (MDSEditSession)editSession;
            mergeSessionButton.setVisible(true);
            if( mdse.isVersioned())
            {
                this.mergeSessionButton.setEnabled(true);
            }
            else
            {
                this.mergeSessionButton.setEnabled(false);
            }
            if( !mdse.isLocked())
            {
            }
        }
        else
        {
            mergeSessionButton.setVisible(false);
        }

        int selectedRow = tablePanel.getSelectedRow();
        if (selectedRow > -1)
        {
            deleteDataButton.setEnabled(true);
            if (selectedRow > 0)
            {
                moveUpButton.setEnabled(true);
            }
            if (selectedRow < tablePanel.getRowCount() - 1)
            {
                moveDownButton.setEnabled(true);
            }
        }
    }


    @Override
    public void stateChanged(ChangeEvent e)
    {
        Object source = e.getSource();
    }

    /**
     * Intermediate events are skipped while a selection is still being adjusted, so button states
     * are recomputed once per settled change; a null event also triggers a refresh.
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        if (e != null)
        {
            if (e.getValueIsAdjusting())
            {
                return;
            }
        }
        updateUIStatus();
    }

    /**
     * Shows a modal-style X/Y entry dialog seeded with the defaults. It returns null when
     * cancelled, a point of NaN coordinates when confirmed with either field invalid, and
     * otherwise the entered values. The dialog is disposed before returning in every case.
     */
    public static Point2D getXYOperationValues(
        String dlgTitle, 
        String xFieldName, 
        String xFieldTooltip, 
        double xDefaultValue,
        String yFieldName, 
        String yFieldTooltip, 
        double yDefaultValue,
        Frame parent )
    {
        Point2D value = new Point2D.Double( Double.NaN, Double.NaN );
        XYPanel sizePanel = new XYPanel();
        sizePanel.setLabels( xFieldName, yFieldName );
        sizePanel.setXFieldTooltip( xFieldTooltip );
        sizePanel.setXValue( xDefaultValue );
        sizePanel.setYFieldTooltip( yFieldTooltip );
        sizePanel.setYValue( yDefaultValue );
        
        OlafDialog txtDlg = new OlafDialog(parent, 
                                           dlgTitle, 
                                           sizePanel);
        // TODO: do not hardcode size!
        txtDlg.setSize(300, 180);
        txtDlg.setVisible(true);
        if( !txtDlg.isCancelled())
        {
            if( sizePanel.isXNumberValid() && sizePanel.isYNumberValid() )
            {
                value.setLocation(sizePanel.getXValue(), sizePanel.getYValue());
            }
        }
        else
        {
            value = null;
        }
        txtDlg.dispose();
        return value;
    }

    private void setWaitCursor()
    {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }
    
    private void setDefaultCursor()
    {
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Registers a listener for SessionChangeEvents fired by setEditSession.
     */
    public void addChangeListener(ChangeListener l)
    {
        listenerList.add(ChangeListener.class, l);
    }

    /**
     * Removes a <code>ChangeListener</code> from this panel.
     * @param l the ChangeListener to remove
     */
    public void removeChangeListener(ChangeListener l)
    {
        listenerList.remove(ChangeListener.class, l);
    }
    
    /**
     * The listener list stores alternating class and listener entries, hence the step of 2 from
     * the last pair, so the most recently added listener is notified first. A null event is
     * replaced by a plain ChangeEvent whose source is this panel.
     */
    protected void fireStateChanged(ChangeEvent event)
    {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ChangeListener.class) {
                // Lazily create the event:
                if (event == null)
                    event = new ChangeEvent(this);
                ((ChangeListener)listeners[i+1]).stateChanged(event);
            }
            
        }
    }

}
