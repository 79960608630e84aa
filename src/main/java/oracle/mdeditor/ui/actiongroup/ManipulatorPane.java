/*
 * A Swing panel that lets the user type a rotation, X/Y scale and X/Y translation for the map's
 * manipulator layer, and mirrors the manipulator's current transform back into those fields. When
 * a field's committed value changes, propertyChange converts degrees to radians and the
 * translation from user to map coordinates, then pushes the values to the manipulator. When the
 * manipulator changes, stateChanged converts its parameters back and writes them into the fields.
 * The supressPC flag breaks this loop: programmatic field writes set it first and clear it
 * afterwards. The pane also listens for edit session switches and moves its listener from the old
 * session's manipulator layer to the new one.
 */
package oracle.mdeditor.ui.actiongroup;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.cs.CSTransformer;
import oracle.maps.layer.ui.ManipulatorLayer;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.ui.CollapsiblePanel;
import oracle.mdeditor.ui.EditSessionPanel;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.SDEUIComponent;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;
import oracle.spatial.edit.layer.TopologySetLayer;

public class ManipulatorPane extends JPanel implements SDEUIComponent, ChangeListener, PropertyChangeListener {
    
    private MainAppPanel mainApp = null;
    /**
     * While true, propertyChange ignores field value events, so the pane's own setValue and
     * commitEdit calls do not push values back to the manipulator.
     */
    private boolean supressPC = false;
    
    /**
     * Shared by all five fields, so shown values round to three decimals (12.34567 shows as
     * 12.346). Parsing "2" yields a Long rather than a Double, which is why propertyChange reads
     * each value through Number.
     */
    private Format format = new DecimalFormat("0.000");

    private JLabel  angleLabel = new JLabel(Icons.getIcon("rotatedocument90left_ena.png"));
    private JFormattedTextField angleField = new JFormattedTextField(format);

    private JLabel  scaleXLabel = new JLabel(Icons.getIcon("scale_x.png"));
    private JFormattedTextField scaleXField = new JFormattedTextField(format);

    private JLabel  scaleYLabel = new JLabel(Icons.getIcon("scale_y.png"));
    private JFormattedTextField scaleYField = new JFormattedTextField(format);

    private JLabel  translateXLabel = new JLabel(Icons.getIcon("move_x.png"));
    private JFormattedTextField translateXField = new JFormattedTextField(format);

    private JLabel  translateYLabel = new JLabel(Icons.getIcon("move_y.png"));
    private JFormattedTextField translateYField = new JFormattedTextField(format);

    private JPanel  buttonPanel = new JPanel();
    private JButton applyTargetButton = new JButton(Icons.getIcon("target.png"));
    private JButton applyAllButton = new JButton(Icons.getIcon("resizegraph_ena.png"));
    private JButton discardButton = new JButton(Icons.getIcon("ora_trashempty.png"));

    /**
     * The loops for alignment, listener registration, committing and enabling all walk this array,
     * so a new field must be added here to get that handling.
     */
    private JFormattedTextField[] fields = {angleField, scaleXField, scaleYField, translateXField, translateYField};
    /**
     * setEnabled and hasEnabledButtons walk this array, and so does the loop that fills the button
     * row.
     */
    private JButton[] buttons = {applyTargetButton, applyAllButton, discardButton};


    public ManipulatorPane(MainAppPanel mainApp){
        this.mainApp = mainApp;
        this.mainApp.getEditSessionPanel().addChangeListener(this);        
        this.setName(MessagesBundle.getMessage("Transformation"));

        // Fills the fields with identity values and disables the buttons before any property
        // listener is attached.
        reset();
        angleField.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_rotate"));
        angleLabel.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_rotate"));
        scaleXField.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_scale_x"));
        scaleXLabel.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_scale_x"));
        scaleYField.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_scale_y"));
        scaleYLabel.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_scale_y"));
        translateXField.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_translate_x"));
        translateXLabel.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_translate_x"));
        translateYField.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_translate_y"));
        translateYLabel.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_translate_y"));

        for (JTextField field:fields){
            field.setHorizontalAlignment(JTextField.RIGHT);
            field.setColumns(6);
            // Listening only to "value" means the manipulator updates when an edit is committed
            // (Enter or focus loss), not on each keystroke.
            field.addPropertyChangeListener("value", this);
        }

        applyTargetButton.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_save_target"));
        applyTargetButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                if (getManipulator() == null) return;
                // Commits any pending text in every field while suppressed, so five commits do not
                // push five separate transforms. A field whose text fails to parse keeps its
                // previous value and only logs the exception.
                supressPC = true;
                for (JFormattedTextField field:fields){
                    try{
                        field.commitEdit();
                    }catch(ParseException ex){
                        ex.printStackTrace();
                    }
                }
                supressPC = false;
                // Differs from the apply-all handler only in the arguments passed to
                // commitChanges.
                getManipulator().commitChanges(false, false);
            }
        });

        applyAllButton.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_save_all"));
        applyAllButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                if (getManipulator() == null) return;
                supressPC = true;
                for (JFormattedTextField field:fields){
                    try{
                        field.commitEdit();
                    }catch(ParseException ex){
                        ex.printStackTrace();
                    }
                }
                supressPC = false;
                getManipulator().commitChanges();
            }
        });

        discardButton.setToolTipText(MessagesBundle.getMessage("Tooltip_manipulator_discard"));
        discardButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                if (getManipulator() == null) return;
                // Sets the manipulator to the identity transform (scale 1, 1, translation 0, 0,
                // rotation 0). stateChanged treats that exact tuple as "no transform" and calls
                // reset.
                getManipulator().setToTransform(1.0, 1.0, 0.0, 0.0, 0.0);
            }
        });
        
        buttonPanel.setLayout(new FlowLayout());
        for (JButton btn:buttons){
            buttonPanel.add(btn);
        }

        this.setLayout(new GridBagLayout());

        // Labels sit in column 0 and fields in column 1. Only the fields take extra width (weightx
        // 1), and the button row on grid row 5 spans both columns.
        this.add(angleLabel, new GridBagConstraints(0,0,1,1,0,1, GridBagConstraints.EAST,
				    GridBagConstraints.NONE, new Insets(0,10,0,0),0,0));
        this.add(angleField, new GridBagConstraints(1,0,1,1,1,1, GridBagConstraints.WEST,
				    GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        this.add(scaleXLabel, new GridBagConstraints(0,1,1,1,0,1, GridBagConstraints.EAST,
				    GridBagConstraints.NONE,new Insets(0,10,0,0),0,0));
        this.add(scaleXField, new GridBagConstraints(1,1,1,1,1,1, GridBagConstraints.WEST,
				    GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        this.add(scaleYLabel, new GridBagConstraints(0,2,1,1,0,1, GridBagConstraints.EAST,
				    GridBagConstraints.NONE,new Insets(0,10,0,0),0,0));
        this.add(scaleYField, new GridBagConstraints(1,2,1,1,1,1, GridBagConstraints.WEST,
				    GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        this.add(translateXLabel, new GridBagConstraints(0,3,1,1,0,1, GridBagConstraints.EAST,
				    GridBagConstraints.NONE,new Insets(0,10,0,0),0,0));
        this.add(translateXField, new GridBagConstraints(1,3,1,1,1,1, GridBagConstraints.WEST,
				    GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
        this.add(translateYLabel, new GridBagConstraints(0,4,1,1,0,1, GridBagConstraints.EAST,
				    GridBagConstraints.NONE,new Insets(0,10,0,0),0,0));
        this.add(translateYField, new GridBagConstraints(1,4,1,1,1,1, GridBagConstraints.WEST,
				    GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        this.add(buttonPanel, new GridBagConstraints(0,5,2,1,1,1, GridBagConstraints.CENTER,
				    GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        // Starts disabled until a manipulator layer reports an enabled state with a usable
        // selection.
        this.setEnabled(false);
    }

    public void reset(){
        supressPC = true;
        angleField.setValue(new Double(0));
        scaleXField.setValue(new Double(1));
        scaleYField.setValue(new Double(1));
        translateXField.setValue(new Double(0));
        translateYField.setValue(new Double(0));
        supressPC = false;
        applyTargetButton.setEnabled(false);
        applyAllButton.setEnabled(false);
        discardButton.setEnabled(false);
    }
    
    /**
     * Disabling also disables the buttons, but enabling leaves them as they are, because
     * stateChanged turns them on only for a non-identity transform. Any enclosing CollapsiblePanel
     * is expanded or collapsed to match.
     */
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        if (!enabled){
            for (JButton btn:buttons ){
                btn.setEnabled(enabled);
            }
        }
        for (JFormattedTextField fld:fields ){
            fld.setEnabled(enabled);
        }
        CollapsiblePanel cp = CollapsiblePanel.getCollapsiblePanelParent(this);
        if (cp != null){
            cp.setExpanded(enabled);
        }
    }

    /**
     * True when any button is enabled, which stateChanged allows only while the manipulator holds
     * a non-identity transform.
     */
    public boolean hasEnabledButtons(){
        for (JButton btn:buttons ){
            if (btn.isEnabled()) return true;
        }
        return false;
    }


    public void propertyChange(PropertyChangeEvent evt){
        if (supressPC){
            return;
        }
        // Does nothing when no manipulator layer exists or it is hidden.
        if (getManipulator() != null && getManipulator().isVisible()){
            double angle = ((Number)angleField.getValue()).doubleValue();
            double scaleX = ((Number)scaleXField.getValue()).doubleValue();
            double scaleY = ((Number)scaleYField.getValue()).doubleValue();
            double transX = ((Number)translateXField.getValue()).doubleValue();
            double transY = ((Number)translateYField.getValue()).doubleValue();
            // Field degrees map to negated radians below 180 and to 360 minus the angle from 180
            // up. For example, 90 becomes -90, i.e. -π/2; 270 becomes 90, i.e. π/2; and 180
            // becomes π.
            double rads = angle;
            if (rads < 180){
                rads = rads * -1;
            }else{
                rads = 360 - rads;
            }    
            rads = rads*Math.PI/180;
            double[] pt = {transX, transY};
            int mapSrid = getMapCanvas().getMapRegion().getMapSrid();
            int userSrid = getMapCanvas().getMapRegion().getUserSrid();
            // Converts the translation in place from the user SRID to the map SRID, so pt is both
            // the input and the output.
            CSTransformer.transform(pt, 2, new int[] {userSrid, mapSrid}, pt);
            getManipulator().setToTransform(scaleX, scaleY, pt[0], pt[1], rads);
        }
    }

    
    /**
     * Handles two sources: session switches from the EditSessionPanel, and transform or selection
     * changes from the manipulator layer.
     */
    public void stateChanged(ChangeEvent e){
        Object src = e.getSource();
        if (src instanceof EditSessionPanel){
            EditSessionPanel panel = (EditSessionPanel)src;
            // Assumes every ChangeEvent from an EditSessionPanel is a SessionChangeEvent.
            EditSessionPanel.SessionChangeEvent evt = (EditSessionPanel.SessionChangeEvent)e;
            EditSession oldSession = evt.getOldSession();
            // Detaches from the old session's manipulator before attaching to the new one, so only
            // the current session's layer drives this pane.
            if ((oldSession != null) && (oldSession.getLayers() != null)){
                ManipulatorLayer oldManip = (ManipulatorLayer)oldSession.getLayers().getLayerByTag("manipulatorLayer");
                if (oldManip != null){
                    oldManip.removeChangeListener(this);
                }
            }
            EditSession newSession = evt.getNewSession();
            if ((newSession != null) && (newSession.getLayers() != null)){
                ManipulatorLayer newManip = (ManipulatorLayer)newSession.getLayers().getLayerByTag("manipulatorLayer");
                if (newManip != null){
                    newManip.addChangeListener(this);
                }
            }
        }else if (src instanceof ManipulatorLayer){
            boolean enabled = getManipulator().isEnabled();
            if (enabled){
                List<GeoObject> feats = getManipulator().getSelectedFeatures();
                // With nothing selected there is nothing to transform, so the pane disables and
                // collapses.
                if (feats.size() == 0){
                    setEnabled(false);
                    return;
                }
                Layer manipLayer = feats.get(0).getLayer();
                // if the selected feature has no layer or belongs to a topology layer, disable it all
                if (manipLayer == null || manipLayer instanceof TopologySetLayer || manipLayer instanceof TopologyPrimitiveLayer){
                    setEnabled(false);
                    getManipulator().disableAllHandles();
                    return;		    
                }           
            }
            setEnabled(enabled);
            if (!enabled){
                return;
            }
            // Parameters come in map units and radians, and are read in the order scaleX, scaleY,
            // translateX, translateY, rotation.
            double[] params = getManipulator().getTranformationParameters();
            //scale(x,y,translateX, translateY, rotation)
            if ( (params[0] == 1) &&
                 (params[1] == 1) &&
                 (params[2] == 0) &&
                 (params[3] == 0) &&
                 (params[4] == 0) ){
                // An identity transform clears the fields and disables the buttons instead of
                // showing values.
                reset();
                return;
            }
            applyTargetButton.setEnabled(true);
            applyAllButton.setEnabled(true);
            discardButton.setEnabled(true);
            // Inverts the mapping in propertyChange. For example, -π/2 gives -90 and then 90, π/2
            // gives 90 and then 270, and 0 stays 0.
            double angle = params[4]*180/Math.PI;
            if (angle < 0){
                angle = angle * -1;
            }else if(angle > 0){
                angle = 360 - angle;
            }
            double[] pt = {params[2], params[3]};
            int mapSrid = getMapCanvas().getMapRegion().getMapSrid();
            int userSrid = getMapCanvas().getMapRegion().getUserSrid();
            // Same conversion as in propertyChange with the SRID order reversed, map to user, so
            // the fields show user coordinates.
            CSTransformer.transform(pt, 2, new int[] {mapSrid, userSrid}, pt);
            // Writing the fields would otherwise fire propertyChange and push the same transform
            // straight back to the manipulator.
            supressPC = true;
            angleField.setValue(angle);
            scaleXField.setValue(params[0]);
            scaleYField.setValue(params[1]);
            translateXField.setValue(pt[0]);
            translateYField.setValue(pt[1]);
            supressPC = false;
        }
    }   
    
    /**
     * Returns the pane itself as its own component.
     */
    public Component getComponent()
    {
        return this;
    }

    /**
     * Does nothing; the pane updates only from change and property events.
     */
    public void updateUIStatus(){
    }

    /**
     * Looks the layer up by tag on every call rather than caching it, so it follows whichever
     * canvas layer carries the tag. It returns null when none does, which the button handlers and
     * propertyChange check for.
     */
    private ManipulatorLayer getManipulator(){
	return (ManipulatorLayer)mainApp.getMapCanvas().getLayerManager().getLayerByTag("manipulatorLayer");
    }    
    
    private MapCanvas getMapCanvas(){
        return mainApp.getMapCanvas();
    }
    
}
