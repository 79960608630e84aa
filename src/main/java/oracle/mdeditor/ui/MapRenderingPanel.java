/*
 * Stacks a map action toolbar, a map canvas and a status bar in one column, and keeps them bound
 * to the canvas of the current edit session. The panel registers itself on the main application's
 * edit session panel. On each session change it removes the toolbar and status bar listeners from
 * the old canvas. It then takes the new session's canvas, or a fresh one, at the old size, and
 * re-adds the same listeners and components.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.maps.core.MapCanvas;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class MapRenderingPanel extends JPanel implements SDEUIComponent, ChangeListener
{
  
  private MainAppPanel       mainApp   = null;
  private MapActionsToolBar  toolPane  = null;
    private MapCanvas          canvas    = null;
    private StatusBarPanel  statusBar = null;
    
    /**
     * The canvas is created first because both the toolbar and the status bar take it, or its
     * progress bar, when they are constructed.
     */
    public MapRenderingPanel(MainAppPanel mainApp)
    {
        if (mainApp==null)
            throw new IllegalArgumentException("null parameter");
        this.mainApp=mainApp;  
        this.mainApp.getEditSessionPanel().addChangeListener(this); 
        canvas=new MapCanvas();
        toolPane=new MapActionsToolBar(canvas,mainApp);
        statusBar=new StatusBarPanel(canvas.getProgressBar());
        
        try 
        {
            // Layout failures are printed and swallowed, so construction always completes.
            jbInit();
        } 
        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }

    private void jbInit()
    {
        setName(MessagesBundle.getMessage("Map_canvas"));
        setInheritsPopupMenu(true);
        setLayout(new GridBagLayout());
        add(toolPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
               ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The canvas row is the only one with weighty 1.0, so it takes all extra height while the
        // toolbar and status bar keep their preferred height.
        add(canvas, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
               ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        add(statusBar, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
               ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 0), 0, 0));
        setVisible(true);
    }   

    public void stateChanged(ChangeEvent evt)
    {
        Object src=evt.getSource();
     // must be for EditSessionPanel
        if (src instanceof EditSessionPanel)
        {
            // Each removal here mirrors an add further down; skipping one would leave the old
            // canvas still notifying the toolbar or the status bar.
            toolPane.setCanvas(null);
            statusBar.setProgressBar(null);
            statusBar.setLayerManager(null);
            canvas.getUndoManager().removeChangeListener(toolPane);
           canvas.getLayerManager().removeEditChangeListener(toolPane);
           canvas.getLayerManager().removeChangeListener(toolPane);
           canvas.getMapRegion().removeChangeListener(toolPane.getCoveragePane());
           canvas.getLayerManager().removeChangeListener(statusBar);
           canvas.getLayerManager().removeSelectionListener(statusBar);
               
           // The size is read before removal so the new canvas starts with the old dimensions.
           int cvWidth=canvas.getWidth();
           int cvHeight=canvas.getHeight();
           this.remove(canvas);
           this.remove(statusBar);
     
           // Assumes every change event from an EditSessionPanel is a SessionChangeEvent; any
           // other type would throw ClassCastException here.
           EditSessionPanel.SessionChangeEvent e=
                 (EditSessionPanel.SessionChangeEvent )evt; 

         // A null session, or a session without a canvas, gets a new empty MapCanvas.
         if( e.getNewSession()!=null &&
                 e.getNewSession().getMapCanvas()!=null)
               canvas=e.getNewSession().getMapCanvas();
         else
               canvas=new MapCanvas();
         
           canvas.setSize(cvWidth,cvHeight);
     
            toolPane.setCanvas(canvas);
            statusBar.setProgressBar(canvas.getProgressBar());
            statusBar.setLayerManager(canvas.getLayerManager());
          canvas.getUndoManager().addChangeListener(toolPane);
         canvas.getLayerManager().addEditChangeListener(toolPane);
         canvas.getLayerManager().addChangeListener(toolPane);
         canvas.getMapRegion().addChangeListener(toolPane.getCoveragePane());
         canvas.getLayerManager().addChangeListener(statusBar);            
         canvas.getLayerManager().addSelectionListener(statusBar);
        
         this.add(canvas, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
               ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

         // Canvas and status bar are re-added with the same constraints that jbInit used, so rows
         // 1 and 2 are rebuilt as before.
         this.add(statusBar, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
               ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 0), 0, 0));
        }
    }
    
    public MapActionsToolBar getToolPanel()
    {
        return toolPane;
    }
    
    public MapCoveragePanel getMapCoveragePanel()
    {
        return toolPane.getCoveragePane();
    }
    
    public StatusBarPanel getStatusBarPanel()
    {
        return statusBar;
    }

    @Override
    public Component getComponent()
    {
      return this;
    }

    @Override
    public void updateUIStatus()
    {
      // Button enablement is delegated wholly to the toolbar.
      toolPane.updateButtonStatus();
    }

}
