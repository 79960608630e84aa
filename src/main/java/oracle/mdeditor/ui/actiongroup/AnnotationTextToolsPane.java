/*
 * Toolbar pane of six buttons for editing annotation-text features on the map layer tagged
 * "targetLayer". The two toggle buttons install a PenTool on the main app, so later canvas input
 * adds a text element or a leader line. The four plain buttons act at once on the first selected
 * feature and its selected element, and report any failure through ErrorDialog.
 * updateButtonsStatus decides, from the edit session and the current selection, which buttons to
 * enable.
 */
package oracle.mdeditor.ui.actiongroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.tools.PenTool;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.ui.AnnotationTextElementPanel;
import oracle.mdeditor.ui.EditSessionPanel;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.text.AnnotationText;
import oracle.spatial.edit.layer.AnnotationTextSetLayer;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;
import oracle.spatial.geometry.JGeometry;

public class AnnotationTextToolsPane extends BasicToolsPane {

    public AnnotationTextToolsPane(MainAppPanel mainApp) {
        super(mainApp);
        // The button fields are declared at the bottom of the class, but their initializers run
        // before this constructor body, so the array holds real buttons. The loop at the end adds
        // them to the pane in this order.
        buttons = new AbstractButton[]{ addatextelem, removeatextelem, editatextelem, addleaderline, removeleaderline, atextelemorientation};
        setName(MessagesBundle.getMessage("Annotation_text"));

        // Only the two toggle buttons join the shared "toolsBG" group, so choosing one releases
        // any other tool in that group. The one-shot actions stay as plain buttons.
        ButtonGroup bg = mainApp.getButtonGroup("toolsBG");
        bg.add(addatextelem);
        bg.add(addleaderline);
        addatextelem.setToolTipText(MessagesBundle.getMessage("Tooltip_add_annotation_element"));
        addatextelem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapCanvas canvas = getMapCanvas();
                if (canvas != null) {
                    // A fresh pen tool is built on every click. The "penpoint" modifier makes it
                    // collect a point for the new element.
                    PenTool penTool = new PenTool(canvas);
                    penTool.setModifier("penpoint");
                    penTool.setMainApp(getMainApp());
                    getMainApp().setTool(penTool);
                }
            }
        });
        removeatextelem.setToolTipText(MessagesBundle.getMessage("Tooltip_remove_annotation_element"));
        removeatextelem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapCanvas canvas = getMapCanvas();
                // Without a canvas the click does nothing.
                if (canvas == null) return;
                try {
                    // A layer that is not an AnnotationTextSetLayer, a missing layer or an empty
                    // selection throws here. The catch below turns this into an error dialog.
                    AnnotationTextSetLayer layer = (AnnotationTextSetLayer) canvas.getLayerManager().getLayerByTag(
                            "targetLayer");
                    AnnotationTextFeature selected = (AnnotationTextFeature)layer.getSelection().get(0);
                    int elemIndex = selected.getElement();
                    // getElement returns -1 when no element of the feature is selected, and then
                    // nothing is removed.
                    if (elemIndex > -1) {
                        layer.removeTextElement(selected.getKey().toString(), elemIndex);
                        // The selection is cleared once the element is gone.
                        layer.clearSelection();
                    }
                } catch (Exception ex) {
                    ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(), "could not remove text element", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        addleaderline.setToolTipText(MessagesBundle.getMessage("Tooltip_add_leader_line"));
        addleaderline.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapCanvas canvas = getMapCanvas();
                if (canvas != null) {
                    PenTool penTool = new PenTool(canvas);
                    // Leader lines are drawn as open paths with the "penline" modifier.
                    penTool.setAsClosedPath(false);
                    penTool.setModifier("penline");
                    penTool.setMainApp(getMainApp());
                    getMainApp().setTool(penTool);
                }
            }
        });
        removeleaderline.setToolTipText(MessagesBundle.getMessage("Tooltip_remove_leader_line"));
        removeleaderline.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapCanvas canvas = getMapCanvas();
                if (canvas == null) return;
                try {
                    AnnotationTextSetLayer layer = (AnnotationTextSetLayer) canvas.getLayerManager().getLayerByTag(
                            "targetLayer");
                    AnnotationTextFeature selected = (AnnotationTextFeature)layer.getSelection().get(0);
                    int elemIndex = selected.getElement();
                    if (elemIndex > -1) {
                        // Unlike element removal, the selection is left as it is after the leader
                        // line is dropped.
                        layer.removeTextElementLeaderLine(selected.getKey().toString(), elemIndex);
                    }
                } catch (Exception ex) {
                    ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(), "could not remove leader line", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        editatextelem.setToolTipText(MessagesBundle.getMessage("Tooltip_edit_annotation_element"));
        editatextelem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapCanvas canvas = getMapCanvas();
                if (canvas == null) return;
                try {
                    AnnotationTextSetLayer layer = (AnnotationTextSetLayer) canvas.getLayerManager().getLayerByTag(
                            "targetLayer");
                    AnnotationTextFeature selected = (AnnotationTextFeature)layer.getSelection().get(0);
                    int elemIndex =  selected.getElement();
                    if (elemIndex > -1) {
                        // The element editor works directly on the layer and feature. Its undo
                        // history is reset before the dialog shows.
                        AnnotationTextElementPanel atextPanel =
                            new AnnotationTextElementPanel(layer, selected, elemIndex);
                        atextPanel.resetUndoSteps();
                        atextPanel.setDrawPanel(canvas);
                        OlafDialog txtDlg = new OlafDialog(canvas.getFrameForDialog(), "Annotation Text Element", atextPanel, 0.9f);
                        txtDlg.setAsCloseSelection(true);
                        txtDlg.setSize(340, 490);
                        txtDlg.setVisible(true);
                        // The dialog is disposed as soon as setVisible returns.
                        txtDlg.dispose();
                    }
                } catch (Exception ex) {
                    ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(), "could not edit text element", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        atextelemorientation.setToolTipText(MessagesBundle.getMessage("Tooltip_change_annotation_element_orientation"));
        atextelemorientation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapCanvas canvas = getMapCanvas();
                if (canvas == null) return;
                try {
                    AnnotationTextSetLayer layer = (AnnotationTextSetLayer) canvas.getLayerManager().getLayerByTag(
                            "targetLayer");
                    AnnotationTextFeature selected = (AnnotationTextFeature)layer.getSelection().get(0);
                    int elemIndex =  selected.getElement();
                    if (elemIndex > -1) {
                        // Only a point location can carry an orientation. Other geometry types, or
                        // a null location, end in the error at the bottom of this block.
                        JGeometry loc = selected.getSpatialAttribute().getElementLocation(elemIndex);
                        if (loc != null && loc.getType() == JGeometry.GTYPE_POINT) {
                            double x = 0.0;
                            double y = 0.0;
                            int dim = loc.getDimensions();
                            // For an oriented point, the ordinate array holds the point followed
                            // by the orientation vector, so the vector starts at index dim. In 2D,
                            // [px, py, ox, oy] gives x = oords[2] and y = oords[3]. A point
                            // without an orientation starts the dialog at 0, 0.
                            if (loc.isOrientedPoint()) {
                                double[] oords = loc.getOrdinatesArray();
                                if (oords != null) {
                                    x = oords[dim];
                                    y = oords[dim+1];
                                } else {
                                    throw new Exception("ordinates array is null.");
                                }
                            }

                            // The tooltip states the range [-1, 1], but the entered values are not
                            // checked against it here.
                            String tooltip = "Value range [-1,1]";
                            Point2D pt = EditSessionPanel.getXYOperationValues("Oriented vector values", "X axis:", tooltip,
                                                                               x, "Y axis:", tooltip, y, canvas.getFrameForDialog());
                            // A null result and NaN values are both reported as errors rather than
                            // ignored.
                            if (pt != null) {
                                double orientX = pt.getX();
                                double orientY = pt.getY();
                                if (!Double.isNaN(orientX) &&
                                    !Double.isNaN(orientY)) {
                                    // The vector has one slot per dimension, with x and y first
                                    // and the rest zero. A 3D point, for example, gets [orientX,
                                    // orientY, 0].
                                    double orientData[] = new double[dim];
                                    for (int i=0; i<dim; i++) 
                                        orientData[i] = 0d;
                                    orientData[0] = orientX;
                                    orientData[1] = orientY;
                                    JGeometry change = JGeometryUtil.changePointOrientation(loc, elemIndex, orientData);
                                    // The layer is updated only when JGeometryUtil produced a
                                    // changed geometry; a null result becomes an error.
                                    if (change != null) {
                                        layer.updateTextElementLocation(selected.getKey().toString(), elemIndex, change);
                                    } else {
                                        throw new Exception("Unable to change text element orientation.");
                                    }
                                } else {
                                    throw new Exception("Invalid oriented vector values (must be numeric).");
                                }
                            } else {
                                throw new Exception("Null values.");
                            }
                        } else {
                            throw new Exception("Annotation element location is not a point.");
                        }
                    }
                } catch (Exception ex) {
                    // Every failure in this action, including the thrown messages above, ends in
                    // one error dialog with a fixed caption.
                    ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(), "could not update point orientation", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        for (AbstractButton btn : buttons) add(btn);
    }
    
    /**
     * This method only ever enables buttons; none is disabled here. Each early return leaves every
     * button's state as it was.
     */
    @Override
    public void updateButtonsStatus() {
        EditSession editSession = mainApp.getEditSessionPanel().getEditSession();
        if (editSession == null) return;
        MapCanvas canvas = getMapCanvas();
        if (canvas == null) return;
        LayerManager lm = canvas.getLayerManager();
        Layer l = lm.getLayerByTag("targetLayer");
        if (!(l instanceof AnnotationTextSetLayer)) return;
        AnnotationTextSetLayer targetLayer = (AnnotationTextSetLayer)l;
        List<GeoObject> targetSelected = targetLayer.getSelection();
        // With more than one feature selected, not even the add-element tool is enabled.
        if (targetSelected.size() > 1) return;
        addatextelem.setEnabled(true);
        if (targetSelected.size() == 1) {
            AnnotationText geom = ((AnnotationTextFeature)targetSelected.get(0)).getSpatialAttribute();
            if (geom != null) {
                atextelemorientation.setEnabled(true);
                editatextelem.setEnabled(true);
                // Removal needs at least two elements, so a feature's last element cannot be
                // removed from here.
                if (geom.getNumberOfElements() > 1) removeatextelem.setEnabled(true);
                // When the selected component is a leader line, only its removal is offered;
                // otherwise adding one is offered.
                boolean lineSelected =
                    ((AnnotationTextFeature)targetSelected.get(0)).getComponent()==AnnotationTextFeature.COMP_LEADERLINE;
                if (!lineSelected) addleaderline.setEnabled(true);
                else removeleaderline.setEnabled(true);
            }
        }
    }

    /**
     * Adding elements and leader lines are toggle buttons because they stay active as canvas
     * tools. The other four act once per click.
     */
    private JToggleButton addatextelem = new JToggleButton(Icons.getIcon("addannotext.png"));
    private JButton removeatextelem = new JButton(Icons.getIcon("remannotext.png"));
    private JToggleButton addleaderline = new JToggleButton(Icons.getIcon("addleaderline.png"));
    private JButton removeleaderline = new JButton(Icons.getIcon("remleaderline.png"));
    private JButton editatextelem = new JButton(Icons.getIcon("editannotext.png"));
    private JButton atextelemorientation = new JButton(Icons.getIcon("rotateannotext.png"));
}
