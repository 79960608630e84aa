package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oracle.maps.core.Layer;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mdeditor.ui.resources.MessagesBundle;

/** 
 * A panel for specifying the render and label styles of the
 * topology primitives (nodes, edges and faces) of the selected layer.<br>
 * Node, edge and face style panels are shown as separate tabs and the
 * chosen styles are stored as properties of the selected layer.
 */
public class TopoPrimitivesRenderLabelPanel extends JPanel implements SDEUIComponent, ListSelectionListener {
    
    /*---------------------------------------------------------------
     | instance fields
     *---------------------------------------------------------------*/

    // reference to main GUI object
    private MainAppPanel mainApp               = null;
    
    // components on the panel
    private JTabbedPane tabPane             = new JTabbedPane();
    private RenderLabelPanel         nodeStylePanel     = null;
    private RenderLabelPanel         edgeStylePanel     = null;
    private RenderLabelPanel         faceStylePanel     = null;
    
    private JButton                  applyButton   = new JButton(MessagesBundle.getMessage("Apply"));
    
    public TopoPrimitivesRenderLabelPanel(MainAppPanel mainApp) {
        
        // save reference to main GUI
        this.mainApp = mainApp;
        // Three separate panels so that nodes, edges and faces each keep their own render and
        // label choices.
        nodeStylePanel = new RenderLabelPanel(mainApp);
        edgeStylePanel = new RenderLabelPanel(mainApp);
        faceStylePanel = new RenderLabelPanel(mainApp);

        // listen for selection changes on edit session layers list
        this.mainApp.getEditSessionPanel().getSelectionModel().addListSelectionListener(this);
        
        // Build errors are only printed, so construction always completes, even with a partly
        // built layout.
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    
    }
    
    /*---------------------------------------------------------------
     | Private methods
     *---------------------------------------------------------------*/
    private void jbInit() throws Exception {
    
        this.setName(MessagesBundle.getMessage("Topology_primitives_properties"));
        this.setLayout(new GridBagLayout());
        
        // set default style
        nodeStylePanel.setRenderStyle(oracle.maps.util.StyleModelUtils.defaultMarkerName);
        nodeStylePanel.setLabelStyle(oracle.maps.util.StyleModelUtils.defaultTextName);
        edgeStylePanel.setRenderStyle(oracle.maps.util.StyleModelUtils.defaultLineName);
        edgeStylePanel.setLabelStyle(oracle.maps.util.StyleModelUtils.defaultTextName);
        faceStylePanel.setRenderStyle(oracle.maps.util.StyleModelUtils.defaultColorName);
        faceStylePanel.setLabelStyle(oracle.maps.util.StyleModelUtils.defaultTextName);
        // Each primitive keeps only the render style kinds that fit it: nodes keep markers, edges
        // keep lines, and faces keep neither lines nor markers. The defaults set above stay until
        // valueChanged loads a layer with non-null styles.
        nodeStylePanel.setRenderLineTabEnabled(false);
        edgeStylePanel.setRenderMarkerTabEnabled(false);
        faceStylePanel.setRenderLineTabEnabled(false);
        faceStylePanel.setRenderMarkerTabEnabled(false);

        tabPane.addTab(MessagesBundle.getMessage("Node"), nodeStylePanel);
        tabPane.addTab(MessagesBundle.getMessage("Edge"), edgeStylePanel);
        tabPane.addTab(MessagesBundle.getMessage("Face"), faceStylePanel);
        // Index 1 opens the panel on the Edge tab.
        tabPane.setSelectedIndex(1);
        
        applyButton.setEnabled(false);
        applyButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The selection is read again at click time, and the click does nothing if no
                    // layer is selected by then.
                    Layer layer = mainApp.getEditSessionPanel().getSelectedLayer();
                    if (layer == null) {
                        return;
                    }
                              
                    // apply node styles.
                    String nodeRenderStyle = getNodeRenderStyle();
                    String nodeLabelStyle = getNodeLabelStyle();
                    // All six properties are written on every apply, including unchanged ones.
                    // Each getter yields null when its check-box is off or no style model is
                    // chosen. The setters read a null back as unticked, so a stored null
                    // round-trips to an unticked box.
                    layer.setProperty("nodeRenderStyle", nodeRenderStyle);
                    layer.setProperty("nodeLabelStyle", nodeLabelStyle);
                                        
                    // apply edge styles.
                    String edgeRenderStyle = getEdgeRenderStyle();
                    String edgeLabelStyle = getEdgeLabelStyle();
                    layer.setProperty("edgeRenderStyle", edgeRenderStyle);
                    layer.setProperty("edgeLabelStyle", edgeLabelStyle);
                                        
                    // apply face styles.
                    String faceRenderStyle = getFaceRenderStyle();
                    String faceLabelStyle = getFaceLabelStyle();
                    layer.setProperty("faceRenderStyle", faceRenderStyle);
                    layer.setProperty("faceLabelStyle", faceLabelStyle);
                                
                }
            }
        );
        
        // add all sub-panels
        this.add(tabPane,
                 new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH, 
                                        new Insets(0, 0, 0, 0), 0, 0));
                
                                                                                                       
        // Row 1 is left empty. Only the tab pane has weight, so it takes all extra space while the
        // button keeps its preferred size above a 10-pixel bottom inset.
        this.add(applyButton, 
                 new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE, 
                                        new Insets(0, 0, 10, 0), 0, 0));        
        
    }
    
    /* ---------------------------------------------------------------------- 
     | SDEUIComponent methods    
     * ----------------------------------------------------------------------*/  

    /**
     * Get the main panel, which is this panel.
     * 
     * @return {@link Component}
     */
    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * Called to update UI status, fill the values and 
     * enable or disable components as required depending on the 
     * state of the application or the selected object
     */
    @Override
    public void updateUIStatus() {
        // Reuses the selection handler with a null event so the panel reloads from the current
        // selection whatever the list's adjusting state.
        valueChanged(null);
    }

    /*---------------------------------------------------------------
     | ListSelectionListener methods    
     *---------------------------------------------------------------*/     
    
    /**
     * Called when selection in associated main panel list of layers 
     * changes.<br>
     * Update depends on selected layer:<br>
     * <ul>
     * <li>no layer selected, only disable the apply button.</li>
     * <li>layer selected; update displayed parameters to match 
     * selected layer.</li>
     * </ul>
     * 
     * @param e {@link ListSelectionEvent}
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {

        // A null event marks a refresh from updateUIStatus and skips this check. Events fired
        // while the selection is still being dragged are ignored, so the six properties are read
        // only once the selection settles.
        if (e != null && e.getValueIsAdjusting())
            return;
        
        // by default, disable apply button
        applyButton.setEnabled(false);
        
        // The apply button is enabled only when a layer is selected, so apply never runs without a
        // target layer. A null property unticks the matching check-box but leaves the style last
        // shown in that panel, which may be the previous layer's.
        Layer layer = mainApp.getEditSessionPanel().getSelectedLayer();
        if (layer != null) {
            // update UI properties
            setNodeRenderStyle(layer.getProperty("nodeRenderStyle"));
            setNodeLabelStyle(layer.getProperty("nodeLabelStyle"));
            setEdgeRenderStyle(layer.getProperty("edgeRenderStyle"));
            setEdgeLabelStyle(layer.getProperty("edgeLabelStyle"));
            setFaceRenderStyle(layer.getProperty("faceRenderStyle"));
            setFaceLabelStyle(layer.getProperty("faceLabelStyle"));
            applyButton.setEnabled(true);
        }
        
    }
    
    /**
     * Gets the node renderer style. 
     * 
     * @return renderer style description string
     */
    public String getNodeRenderStyle() {
        // Returns null both when rendering is unticked and when no render style model is chosen,
        // so a caller cannot tell the two cases apart.
        if (nodeStylePanel.isRenderSelected()) {
            StyleModel model = nodeStylePanel.getRenderStyleModel();
            if (model == null) {
                return null;
            }
            return model.getName();
        } else {
            return null;
        }
    }
    
    /**
     * Sets the node render style string.
     * @param style render style description string
     */
    public void setNodeRenderStyle(String style) {
        // A null style unticks rendering but keeps the panel's current style, so ticking it again
        // restores the style shown before.
        if (style == null) {
            nodeStylePanel.setRenderSelected(false);
        } else {
            nodeStylePanel.setRenderSelected(true);
            nodeStylePanel.setRenderStyle(style);
        }
    }
    
    /**
     * Gets the edge renderer style. 
     * 
     * @return renderer style description string
     */
    public String getEdgeRenderStyle() {
        if (edgeStylePanel.isRenderSelected()) {
            StyleModel model = edgeStylePanel.getRenderStyleModel();
            if (model == null) {
                return null;
            }
            return model.getName();
        } else {
            return null;
        }
    }
    
    /**
     * Sets the edge render style string.
     * @param style render style description string
     */
    public void setEdgeRenderStyle(String style) {
        if (style == null) {
            edgeStylePanel.setRenderSelected(false);
        } else {
            edgeStylePanel.setRenderSelected(true);
            edgeStylePanel.setRenderStyle(style);
        }
    }
    
    /**
     * Gets the face renderer style. 
     * 
     * @return renderer style description string
     */
    public String getFaceRenderStyle() {
        if (faceStylePanel.isRenderSelected()) {
            StyleModel model = faceStylePanel.getRenderStyleModel();
            if (model == null) {
                return null;
            }
            return model.getName();
        } else {
            return null;
        }
    }
    
    /**
     * Sets the face render style string.
     * @param style render style description string
     */
    public void setFaceRenderStyle(String style) {
        if (style == null) {
            faceStylePanel.setRenderSelected(false);
        } else {
            faceStylePanel.setRenderSelected(true);
            faceStylePanel.setRenderStyle(style);
        }
    }
    
    /**
     * Gets the node label style. 
     * 
     * @return label style description string
     */
    public String getNodeLabelStyle() {
        if (nodeStylePanel.isLabelSelected()) {
            StyleModel model = nodeStylePanel.getLabelStyleModel();
            if (model == null) {
                return null;
            }
            return model.getName();
        } else {
            return null;
        }
    }
    
    /**
     * Sets the node label style.
     * @param style label style description string
     */
    public void setNodeLabelStyle(String style) {
        if (style == null) {
            nodeStylePanel.setLabelSelected(false);
        } else {
            nodeStylePanel.setLabelSelected(true);
            nodeStylePanel.setLabelStyle(style);
        }
    }
    
    /**
     * Gets the edge LABEL style. 
     * 
     * @return LABEL style description string
     */
    public String getEdgeLabelStyle() {
        if (edgeStylePanel.isLabelSelected()) {
            StyleModel model = edgeStylePanel.getLabelStyleModel();
            if (model == null) {
                return null;
            }
            return model.getName();
        }
        else {
            return null;
        }
    }
    
    /**
     * Sets the edge LABEL style, if style is null, disable 
     * current label style.
     * 
     * @param style LABEL style description string
     */
    public void setEdgeLabelStyle(String style) {
        if (style == null){
            edgeStylePanel.setLabelSelected(false);
        }
        else {
            edgeStylePanel.setLabelSelected(true);
            edgeStylePanel.setLabelStyle(style);
        }
    }

    /**
     * Gets the face LABEL style. 
     * 
     * @return LABEL style description string
     */
    public String getFaceLabelStyle() {
        if (faceStylePanel.isLabelSelected()) {
            StyleModel model = faceStylePanel.getLabelStyleModel();
            if (model == null) {
                return null;
            }
            return model.getName();
        }
        else {
            return null;
        }
    }
    
    /**
     * Sets the face LABEL style, if style is null, disable 
     * current label style.
     * 
     * @param style LABEL style description string
     */
    public void setFaceLabelStyle(String style) {
        if (style == null){
            faceStylePanel.setLabelSelected(false);
        }
        else {
            faceStylePanel.setLabelSelected(true);
            faceStylePanel.setLabelStyle(style);
        }
    }

}
