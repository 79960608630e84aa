/*
 * Builds a one-row map tool bar with save, save-all, undo, redo, help and refresh buttons and a
 * MapCoveragePanel, and runs these actions against one MapCanvas that setCanvas can replace or
 * clear. Refresh reads the center and size typed into the coverage panel and sets the canvas map
 * region's data window from them. Save and save-all run in SwingWorker background threads, report
 * progress to the canvas as property changes, and push every button change back onto the event
 * thread through SwingUtilities.invokeLater. updateButtonStatus works out every enabled state
 * again from the canvas undo manager and the modified state of its editable layers, and both
 * listener callbacks call it.
 */
package oracle.mdeditor.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import oracle.bali.ewt.help.HelpUtils;
import oracle.maps.core.EditChangeListener;
import oracle.maps.core.EditableLayer;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.tools.Tool;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.help.MapEditorHelp;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * A Toolbar defining map display utilites Plus editing options as well
 */

public class MapActionsToolBar extends JToolBar 
                               implements ChangeListener, EditChangeListener {
    /**
     * Shared logger; the save handlers write one line to it for each layer they save or fail to
     * save.
     */
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);

    protected MainAppPanel mainApp = null;

    /**
     * Canvas that every action works on; it can be null, and each handler checks for that and then
     * does nothing.
     */
    protected MapCanvas canvas = null;

    /**
     * Its help provider becomes the default in the constructor, and the help button opens its
     * contents.
     */
    protected MapEditorHelp help = new MapEditorHelp();

    // Default map button ...

    public JButton refresh = new JButton(Icons.getIcon("refresh.png"));
    public JButton stop = new JButton(Icons.getIcon("stop.png"));
    /**
     * Left enabled only while the target-tagged layer is an EditableLayer that reports itself
     * modified.
     */
    public JButton save = new JButton(Icons.getIcon("filesave.png"));
    /**
     * Left enabled while any editable layer in the canvas layer manager reports itself modified.
     */
    public JButton saveall = new JButton(Icons.getIcon("saveall.png"));
    public JButton undo = new JButton(Icons.getIcon("undo.png"));
    public JButton redo = new JButton(Icons.getIcon("redo_ena.png"));
    public JButton helpButton = new JButton(Icons.getIcon("help_17.png"));

    // Map button sensitive to a map
    
    public JToggleButton identify = new JToggleButton(Icons.getIcon("identify.gif"));
    /**
     * Switched on and off together with identify by setMapButtonsEnabled.
     */
    public JButton clearcachedgeom = new JButton(Icons.getIcon("clear.png"));

    public JButton preferences = new JButton(Icons.getIcon("view.png"));


    /**
     * Supplies the center and size that refresh applies, and takes the spare width of the tool
     * bar.
     */
    protected MapCoveragePanel coverPane = null;


    // Buttons enabled or disabled together by setButtonsEnabled
    protected AbstractButton[] buttons = { refresh, stop, save, saveall, undo, redo,
                                           helpButton, identify, clearcachedgeom, preferences };

    protected ButtonGroup buttonGroup = new ButtonGroup();


    
    /**
     * The help provider is registered before jbInit builds the buttons; an exception from jbInit
     * is only printed, so the tool bar can be left partly built.
     */
    public MapActionsToolBar(MapCanvas canvas, MainAppPanel mainApp) {
        this.canvas = canvas ;
        this.mainApp = mainApp;
        coverPane = new MapCoveragePanel();
        HelpUtils.setDefaultHelpProvider(this.help.getHelpProvider());
        try {
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets tooltips and listeners on each button, then lays the controls out in one GridBagLayout
     * row.
     */
    protected void jbInit() throws Exception {

        this.setLayout(new GridBagLayout());
        this.setRollover(true);
        
        refresh.setToolTipText(MessagesBundle.getMessage("Tooltip_refresh_map"));
        // Applies the coverage panel's values to the map region; it does nothing when there is no
        // canvas or when any of the three fields is empty or cannot be parsed.
        refresh.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                if (canvas == null) return;
                double[] xys = coverPane.getCenterSize();
                if (xys == null) return;
                // Index 0 of the size combo is data height, so with fields 100, 200 and 50 this
                // calls setDataWindowByHeight(100, 200, 50); any other index treats the third
                // value as a scale.
                if (coverPane.getSizeMode() == 0) {
                    canvas.getMapRegion().setDataWindowByHeight(xys[0],xys[1],xys[2]);
                }
                else {
                    // Only the scale path is guarded, and its exception message is shown in an
                    // error dialog.
                    try {
                        canvas.getMapRegion().setDataWindowByScale(xys[0],xys[1],xys[2]);
                    }
                    catch (Exception ex){
                        JOptionPane.showMessageDialog(null,
                                                      ex.getMessage(),
                                                      "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                        return ;
                    }
                }

            }
        });
        
        stop.setToolTipText(MessagesBundle.getMessage("Tooltip_stop_map_action"));
        
        save.setToolTipText(MessagesBundle.getMessage("Tooltip_save_edited_data"));
        // Saves only the layer tagged targetLayer, then decides from the remaining layers whether
        // save-all should stay enabled.
        save.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    // Runs the save off the event thread so the interface stays responsive; every
                    // Swing call inside is therefore wrapped in invokeLater.
                    SwingWorker worker = new SwingWorker<Void,Void>(){
                            @Override
                            public Void doInBackground() throws Exception {
                                if (canvas == null) return null;
                                // Saving is refused while the tool layer reports an action in
                                // progress; the warning is shown on the event thread and nothing
                                // is saved.
                                Layer tool = canvas.getLayerManager().getLayerByTag("toolLayer");
                                if (tool instanceof Tool) {
                                    if (((Tool)tool).isInAction()) {
                                        SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    JOptionPane.showMessageDialog(canvas.getFrameForDialog(),
                                                                                  "Cannot save while digitizing lines or polygons. End digitizing first.",
                                                                                  "Warning",JOptionPane.WARNING_MESSAGE);
                                                }
                                            });
                                        return null;
                                    }
                                }
                                Layer targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
                                // When the target is not editable, the worker ends before any
                                // progress property is fired.
                                if (!(targetLayer instanceof EditableLayer)) return null;
                                
                                // The canvas, added below as a property change listener, receives
                                // these progress values; SwingWorker delivers them on the event
                                // thread.
                                firePropertyChange("progressIndeterminate", null, true);
                                firePropertyChange("progressString", null, MessagesBundle.getMessage("Progressbar_savingdata"));

                                EditableLayer layer = (EditableLayer)targetLayer;
                                // save() is called only on a modified layer; if the layer is
                                // unmodified or the save fails, the worker returns and leaves both
                                // buttons as they are.
                                if (layer.isModified() && layer.save()) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                save.setEnabled(false);
                                            }
                                        });
                                    log.info("Layer ["+layer.getName()+"] saved.");
                                } else {
                                    return null;
                                }
                                // The just-saved target also counts here if it still reports
                                // itself modified.
                                Iterator<Layer> iterator = canvas.getLayerManager().iterator();
                                // Check the rest of the layer list for any other modified layers 
                                boolean allSaved = true;
                                Layer lr;
                                while (iterator.hasNext()) {
                                    lr = iterator.next();
                                    if (lr instanceof EditableLayer) {
                                        if (((EditableLayer)lr).isModified()) {
                                            allSaved = false;
                                            break;
                                        }
                                    }
                                }
                                if (allSaved) {
                                    SwingUtilities.invokeLater(new Runnable(){
                                            public void run(){
                                                saveall.setEnabled(false);
                                            }
                                        });
                                } else {
                                    SwingUtilities.invokeLater(new Runnable(){
                                            public void run(){
                                                saveall.setEnabled(true);
                                            }
                                        });
                                }
                                return null;
                            } // end doInBackground method
                        };
                    // The listener is added before execute so the canvas sees the first progress
                    // event; without a canvas no worker is started.
                    if (canvas!=null) {
                         worker.addPropertyChangeListener(canvas);
                         worker.execute();
                    }
                }
            });
        
        saveall.setToolTipText(MessagesBundle.getMessage("Tooltip_saveall_edited_data"));
        // Saves every modified editable layer in layer-manager order and keeps going after a
        // failure, logging each outcome.
        saveall.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    SwingWorker worker = new SwingWorker<Void,Void>(){
                            @Override
                            public Void doInBackground() throws Exception {
                                if (canvas == null) return null;

                                Layer tool = canvas.getLayerManager().getLayerByTag("toolLayer");
                                if (tool instanceof Tool) {
                                    if (((Tool)tool).isInAction()) {
                                        SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    JOptionPane.showMessageDialog(canvas.getFrameForDialog(),
                                                                                  "Cannot save while digitizing lines or polygons. End digitizing first.",
                                                                                  "Warning",JOptionPane.WARNING_MESSAGE);
                                                }
                                            });
                                        return null;
                                    }
                                }
                                firePropertyChange("progressIndeterminate", null, true);
                                firePropertyChange("progressString", null, MessagesBundle.getMessage("Progressbar_savingdata"));

                                Iterator<Layer> iterator = canvas.getLayerManager().iterator();
                                // Stays true when no save fails, which includes the case where no
                                // layer was modified.
                                boolean savedAll = true;
                                Layer lr;
                                while (iterator.hasNext()) {
                                    lr = iterator.next();
                                    if (lr instanceof EditableLayer) {
                                        if (((EditableLayer)lr).isModified()) {
                                            if (((EditableLayer)lr).save()) {
                                                log.info("Layer ["+lr.getName()+"] saved.");
                                            } else {
                                                savedAll = false;
                                                log.info("Unable to save Layer ["+lr.getName()+"].");
                                            }
                                        }
                                    }
                                }
                                // When every save succeeded, both save buttons are turned off.
                                if (savedAll) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                saveall.setEnabled(false);
                                                save.setEnabled(false);
                                            }
                                        });
                                } else {
                                    // After a failure, save-all stays on, and save is switched on
                                    // again only if the target layer is still modified; that
                                    // lookup runs on the event thread.
                                    SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                saveall.setEnabled(true);
                                                Layer targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
                                                if (!(targetLayer instanceof EditableLayer)) return;
                                                EditableLayer layer = (EditableLayer)targetLayer;
                                                if (layer.isModified()) {
                                                    save.setEnabled(true);
                                                }
                                            }
                                        });
                                }
                                return null;
                            } // end doInBackground method
                        };
                    if (canvas!=null) {
                         worker.addPropertyChangeListener(canvas);
                         worker.execute();
                    }
                }
            });
        undo.setToolTipText(MessagesBundle.getMessage("Tooltip_undo_last_action"));
        // UndoManager throws CannotUndoException when there is nothing to undo; it is shown as a
        // warning instead of being passed on.
        undo.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    if (canvas == null) return;
                    try {
                        canvas.getUndoManager().undo();
                    }
                    catch (CannotUndoException ex){
                        ErrorDialog.showErrorDialog(ex,
                                                    MapActionsToolBar.this,"Couldn't perform undo",
                                                    "Error",JOptionPane.WARNING_MESSAGE);
                    }
                }
            });
        redo.setToolTipText(MessagesBundle.getMessage("Tooltip_redo_last_action"));
        // Same handling as undo, for CannotRedoException.
        redo.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    if (canvas == null) return;
                    try {
                        canvas.getUndoManager().redo();
                    }
                    catch (CannotRedoException ex){
                        ErrorDialog.showErrorDialog(ex,
                                                    MapActionsToolBar.this,"Couldn't perform redo",
                                                    "Error",JOptionPane.WARNING_MESSAGE);
                    }
                    
                }
            });
        helpButton.setToolTipText(MessagesBundle.getMessage("Tooltip_help"));
        // Opens the help contents, then moves to the introduction topic.
        helpButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    help.showContent();
                    help.showTopic("introduction");
                }
            });
        
        identify.setToolTipText(MessagesBundle.getMessage("Tooltip_identify_data_features"));
        
        clearcachedgeom.setToolTipText(MessagesBundle.getMessage("Tooltip_clear_cached_geometries"));
        
        
        preferences.setToolTipText(MessagesBundle.getMessage("Tooltip_display_preferences"));
        
        preferences.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                }
            });
        

        /******************** ToolBar attaching
         * The order is important
         */
        
        int gridX = 0;

        // Left to right, in columns 0 to 6: save, save-all, undo, redo, help, coverage panel,
        // refresh.
        this.add(save, new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, 
                                              GridBagConstraints.CENTER, 
                                              GridBagConstraints.VERTICAL, 
                                              new Insets(0, 0, 0, 0), 0, 0));
        this.add(saveall, new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, 
                                                 GridBagConstraints.CENTER, 
                                                 GridBagConstraints.VERTICAL, 
                                                 new Insets(0, 0, 0, 0), 0, 0));
        this.add(undo, new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, 
                                              GridBagConstraints.CENTER, 
                                              GridBagConstraints.VERTICAL, 
                                              new Insets(0, 0, 0, 0), 0, 0));
        this.add(redo, new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, 
                                              GridBagConstraints.CENTER, 
                                              GridBagConstraints.VERTICAL, 
                                              new Insets(0, 0, 0, 0), 0, 0));
        this.add(helpButton, new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, 
                                                    GridBagConstraints.CENTER, 
                                                    GridBagConstraints.VERTICAL, 
                                                    new Insets(0, 0, 0, 0), 0, 0));
        // The only control with a horizontal weight (1), so the coverage panel takes all extra
        // width and pushes refresh to the right edge.
        this.add(coverPane, new GridBagConstraints(gridX++, 0, 1, 1, 1, 0, 
                                                   GridBagConstraints.EAST, 
                                                   GridBagConstraints.VERTICAL, 
                                                   new Insets(0, 0, 0, 0), 0, 0));

        this.add(refresh, new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0, 
                                                 GridBagConstraints.CENTER, 
                                                 GridBagConstraints.VERTICAL, 
                                                 new Insets(0, 0, 0, 0), 0, 0));
        
    }

    /**
     * Switches identify and clearcachedgeom together.
     */
    public void setMapButtonsEnabled(boolean v){
        this.identify.setEnabled(v);
        this.clearcachedgeom.setEnabled(v);
    }

    /**
     * Only identify is a map toggle button here, so only it is unselected.
     */
    public void clearMapToggleButtons() {
        // Disable all selected map toggle buttons ..
        this.identify.setSelected(false);
    }

    public MapCoveragePanel getCoveragePane(){
        return this.coverPane;
    }

    // Check all status of toolbar buttons

    public void setButtonsEnabled(boolean flag) {
        // Applies the flag to every button in the buttons array, whether or not it was added to
        // the tool bar.
        for (AbstractButton btn:this.buttons) {
            btn.setEnabled(flag);
        }
    }
    
    /**
     * Everything is disabled first, so a button that none of the checks below switches on stays
     * off; for example, save-all stays disabled unless a modified editable layer is found. Only
     * help, preferences, refresh, undo, redo, save and save-all can be switched on again here.
     */
    public void updateButtonStatus() {

        // set global initial state ..

        this.getCoveragePane().updateUIStatus();

        // Set all buttons to disabled, to secure default disabled

        this.setButtonsEnabled(false);

        // Help is always available

        this.helpButton.setEnabled(true);

        // Without a canvas, help is the only button left enabled.
        if (this.canvas==null) return;

        this.preferences.setEnabled(true);
        this.refresh.setEnabled(true);


        // Check undo 

        UndoManager undoManager = this.canvas.getUndoManager();

        // The tooltips show the presentation names the undo manager gives for the next undo and
        // redo.
        this.undo.setToolTipText(undoManager.getUndoPresentationName()) ;
        this.undo.setEnabled(undoManager.canUndo());

        this.redo.setToolTipText(undoManager.getRedoPresentationName()) ;
        this.redo.setEnabled(undoManager.canRedo());

        // Check targetlayer for saving

        Layer targetLayer= this.canvas.getLayerManager().getLayerByTag("targetLayer");
        // A target layer that is missing or not editable leaves save disabled.
        if (targetLayer instanceof EditableLayer) {
            this.save.setEnabled(((EditableLayer)targetLayer).isModified());
        }

        // Check the rest of the layer list for any other modified layers 

        Iterator<Layer> iterator = this.canvas.getLayerManager().iterator();
        Layer lr;
        // The first modified editable layer enables save-all, and the scan stops there.
        while (iterator.hasNext()) {
            lr = iterator.next();
            if (lr instanceof EditableLayer) {
                if (((EditableLayer)lr).isModified()) {
                    this.saveall.setEnabled(true);
                    break;
                }
            }
        }

    }

    /**
     * A change event from any source causes a full recomputation of the button states.
     */
    public void stateChanged(ChangeEvent e) {
        this.updateButtonStatus();
    }

    /**
     * Edits to layer data lead to the same full recomputation as other change events.
     */
    public void editStateChanged(ChangeEvent e){
        this.updateButtonStatus();
    }

    // Set model (on change, if any ...)
    
    public void setCanvas(MapCanvas canvas) {
        // The coverage panel gets an event whose source is the new canvas's map region, so it
        // reads that region's data window; with a null canvas the source is this tool bar, so the
        // panel clears its fields. Button states are not updated here.
        this.canvas = canvas;
        Object object = this;
        if (canvas!=null) object = canvas.getMapRegion();
        this.coverPane.stateChanged(new ChangeEvent(object));
    }
}
