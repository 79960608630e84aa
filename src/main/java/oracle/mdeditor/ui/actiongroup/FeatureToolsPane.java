/*
 * Builds a toolbar pane of seven feature buttons that act on the map canvas of the main
 * application. The constructor wires each button to a listener that looks up the canvas through
 * getMapCanvas, returns quietly when it is null, and otherwise works on layers found by the tags
 * "selectionLayer" and "targetLayer". The two toggle buttons install pick tools. The plain buttons
 * act once on the current selection: select by attribute, unselect, delete, duplicate or edit
 * attributes. updateButtonsStatus reads the edit session, the active tool and the selection counts
 * to decide which buttons to enable. Apart from one topology case, that method only enables
 * buttons.
 */
package oracle.mdeditor.ui.actiongroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.HoverableLayer;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SelectableLayer;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.tools.FeaturePickTool;
import oracle.mapviewer.share.Field;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.FeaturePickByAttributePanel;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;
import oracle.spatial.edit.layer.TopologySetLayer;
import oracle.spatial.edit.model.AbstractDataSet;

/**
 * Panel containing the commonly used layer-based feature tools like
 * select, multi-select, select by attribute, unselect, delete, copy feature, and
 * attribute edit.
 */
public class FeatureToolsPane extends BasicToolsPane
{
    /**
     * Only the two toggle buttons install a tool. They are the only buttons the constructor puts
     * into the shared button group, so pressing one releases the other.
     */
    protected JToggleButton select          = new JToggleButton(Icons.getIcon("selectobject_qualifier.png"));
    protected JToggleButton multiselect     = new JToggleButton(Icons.getIcon("multiselectobject.png"));
    /**
     * Plain buttons run their action once per click and leave the active tool unchanged.
     */
    protected JButton       selectbyattribute = new JButton(Icons.getIcon("selbyattr.png"));
    protected JButton       unselect        = new JButton(Icons.getIcon("unselectobject.png"));
    protected JButton       attribute       = new JButton(Icons.getIcon("attributeedit_ena.png"));
    protected JButton       copyfeature     = new JButton(Icons.getIcon("duplicate.png"));
    protected JButton       delete          = new JButton(Icons.getIcon("delete.png"));

    /**
     * Constructor which create the FeatureToolsPane.
     *
     * @param mainApp The main application
     */
    public FeatureToolsPane(MainAppPanel mainApp)
    {
        super(mainApp);

        // The order of this array sets the order in which the constructor loop adds the buttons to
        // the pane.
        buttons = new AbstractButton[]{select, multiselect,selectbyattribute,unselect,delete,copyfeature, attribute};
        setName(MessagesBundle.getMessage("Feature"));

        select.setToolTipText(MessagesBundle.getMessage("Tooltip_select_feature"));
        select.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                /* set as active tool */
                MapCanvas canvas = getMapCanvas();
                // With no canvas the click does nothing, though the toggle button still shows as
                // pressed.
                if( canvas != null )
                    getMainApp().setTool(new FeaturePickTool(canvas));
            }
        });

        multiselect.setToolTipText(MessagesBundle.getMessage("Tooltip_select_multiple_features"));
        multiselect.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed (java.awt.event.ActionEvent e)
            {
                /* set as active tool */
                MapCanvas canvas = getMapCanvas();
                if( canvas != null )
                {
                    FeaturePickTool tool = new FeaturePickTool(canvas);
                    // This flag is the only difference from the single-select tool.
                    // updateButtonsStatus reads it back to decide which of the two toggles to show
                    // as pressed.
                    tool.setMultiSelection(true);
                    getMainApp().setTool(tool);
                }
            }
        });

        selectbyattribute.setToolTipText(MessagesBundle.getMessage("Tooltip_select_by_attribute_value"));
        selectbyattribute.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed (java.awt.event.ActionEvent e)
            {
                /* construct the feature picker by attribute and let user to pick a value */
                MapCanvas canvas = getMapCanvas();
                if( canvas == null )
                    return;

                // The same tag filter is used in updateButtonsStatus to enable this button. Only
                // layers that are AbstractDataSetLayer instances are offered, because the search
                // below needs their indexed data set.
                LayerManager selectionLayers = canvas.getLayerManager().filterSetByTags( new String[]{"selectionLayer"});
                if( selectionLayers.size() == 0 )
                    return;
                ArrayList<AbstractDataSetLayer> selLayers = new ArrayList<AbstractDataSetLayer>();
                for(Iterator<Layer>iterator = selectionLayers.iterator();iterator.hasNext();)
                {
                    Layer selLayer = iterator.next();
                    if( selLayer instanceof AbstractDataSetLayer )
                        selLayers.add((AbstractDataSetLayer)selLayer);
                }
                if( selLayers.size() == 0 )
                    return;

                FeaturePickByAttributePanel fppanel = new FeaturePickByAttributePanel(selLayers.toArray(new AbstractDataSetLayer[selLayers.size()]));
                OlafDialog fpdlg = new OlafDialog(canvas.getFrameForDialog(), MessagesBundle.getMessage("Feature_selection_by_atribute"), fppanel,0.9f);
                fpdlg.setSize(400,230);
                fpdlg.setVisible(true);
                // The panel's choices are read only after setVisible returns, and the dialog is
                // disposed on both branches.
                if( ! fpdlg.isCancelled())
                {
                    fpdlg.dispose();
                    Field attrField = fppanel.getAttributeValue();
                    // A null value means no attribute value was chosen, so the selection is left
                    // as it was.
                    if( attrField == null )
                        return;
                    AbstractDataSetLayer absL = fppanel.getSelectedLayer();
                    List<GeoObject> toAdd = new Vector<GeoObject>();
                    // The match is limited to the data window of the current map region, so
                    // matching features outside that window are not found.
                    for(GeoObject feat:absL.getIndexedDataSet().getFeaturesByAttribute(canvas.getMapRegion().getDataWindow(), attrField))
                    {
                        // In append mode, matches that are already selected are skipped, so no
                        // duplicates are added.
                        if( ! fppanel.appendSelections() || ! absL.isSelected(feat) )
                        {
                            // Clones are selected rather than the stored features. The cast
                            // assumes that every feature returned by the data set is an
                            // AbstractFeature.
                            AbstractFeature clone = ((AbstractFeature)feat).clone();
                            toAdd.add(clone);
                        }
                    }
                    // Example: there are 3 matches and 1 of them is already selected. Append mode
                    // adds the other 2 clones to the existing selection. Replace mode makes the
                    // selection exactly the 3 clones and drops anything selected before.
                    if( fppanel.appendSelections() )
                        absL.select(toAdd);
                    else
                        absL.setSelection(toAdd);
                    if( absL instanceof HoverableLayer ) // clear hovers 
                        ((HoverableLayer)absL).clearHover();
                }
                else
                    fpdlg.dispose();
            }
        });

        unselect.setToolTipText(MessagesBundle.getMessage("Tooltip_unselect_features"));
        unselect.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed (java.awt.event.ActionEvent e)
            {
                /* clear the selection(s) of all layers */

                MapCanvas canvas = getMapCanvas();
                if( canvas == null )
                return;

                // This walks every layer in the manager, not just the tagged ones, so selections
                // and hovers are cleared everywhere.
                for(Iterator<Layer>iterator = canvas.getLayerManager().iterator();iterator.hasNext();)
                {
                    Layer l = iterator.next();
                    if( l instanceof SelectableLayer )
                        ((SelectableLayer)l).clearSelection();
                    /* clear hover(s) */
                    if( l instanceof HoverableLayer )
                        ((HoverableLayer)l).clearHover();
                }
            }
        });

        delete.setToolTipText(MessagesBundle.getMessage("Tooltip_delete_features"));
        delete.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                /* delete the selected feature(s) */

                MapCanvas canvas = getMapCanvas();
                if( canvas == null )
                    return;

                Layer targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
                if( targetLayer == null )
                    return;
                // Topology primitives are removed one at a time by a numeric id parsed from the
                // key. A key that does not parse throws NumberFormatException, which is caught and
                // reported. A primitive type other than node or edge removes nothing, but the
                // selection is still cleared.
                if( targetLayer instanceof TopologyPrimitiveLayer )
                { /* only the first selected primitive is removed */
                    TopologyPrimitiveLayer tpl = (TopologyPrimitiveLayer)targetLayer;
                    List<GeoObject> feats = tpl.getSelection();
                    if( feats == null || feats.size() == 0 )
                        return;
                    try
                    {
                        int id = Integer.parseInt(feats.get(0).getKey().toString());
                        if( tpl.getPrimitiveType() == TopologyPrimitiveLayer.NODE_TYPE )
                            tpl.removeNode(id);
                        else if( tpl.getPrimitiveType() == TopologyPrimitiveLayer.EDGE_TYPE )
                            tpl.removeEdge(id);
                    }
                    catch (Exception ex)
                    {
                        ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(),
                                   MessagesBundle.getMessage("Unable_toremove_topo_primitive")+"\n" + ex.getMessage(),
                                    MessagesBundle.getMessage("Error"),
                                   JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // The selection is cleared only on success. After an error the primitive stays
                    // selected, so the user can see what failed.
                    tpl.clearSelection();
                    return;
                }

                // Any target layer that is not a topology primitive layer is treated as an
                // AbstractDataSetLayer.
                AbstractDataSetLayer layer = (AbstractDataSetLayer)targetLayer;
                List<GeoObject> features = layer.getSelection();

                if( features == null || features.size() == 0 )
                    return;

                // Keys are collected into one array in selection order, so a single deleteObjects
                // call removes all selected features.
                String keys[] = new String[features.size()];
                for( int i = 0; i < features.size(); i++ )
                    keys[i] = features.get(i).getKey().toString();

              // A topology set layer is asked first whether the features can go. A false answer or
              // an exception shows an error and deletes nothing.
              if( layer instanceof TopologySetLayer )
              {
                  try
                  {
                    boolean canremove = ((TopologySetLayer)layer).canRemoveFeatures(keys);
                    if( ! canremove )
                    {
                        ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), MessagesBundle.getMessage("Unable_toremove_features"), MessagesBundle.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                  }
                  catch(Exception exception)
                  {
                      ErrorDialog.showErrorDialog(exception, canvas.getFrameForDialog(),
                          MessagesBundle.getMessage("Unable_toremove_features"), MessagesBundle.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
                      return;
                  }
              }
              layer.deleteObjects(keys);
              // The deleted objects no longer exist, so the selection that pointed at them is
              // cleared.
              layer.clearSelection();
            }
        });

        copyfeature.setToolTipText(MessagesBundle.getMessage("Tooltip_duplicate_features"));
        copyfeature.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                /* copy selected feature(s) to the target layer */
                MapCanvas canvas = getMapCanvas();
                if( canvas == null )
                    return;
                // Topology set layers are excluded as copy targets, as is a missing target layer.
                AbstractDataSetLayer targetLayer = (AbstractDataSetLayer)canvas.getLayerManager().getLayerByTag("targetLayer");
                if( targetLayer == null || targetLayer instanceof TopologySetLayer)
                    return;
                // getAllSelections gathers the selections of all layers, so features selected in
                // other layers can also be duplicated into the target.
                List<GeoObject> selected = canvas.getLayerManager().getAllSelections();
                ArrayList<GeoObject> sameTargetFeats = new ArrayList<GeoObject>();
                ArrayList<GeoObject> allNewFeats = new ArrayList<GeoObject>();
                Hashtable<Layer,Boolean>copiedFromLayers = new Hashtable<Layer,Boolean>();
                String changeName = MessagesBundle.getMessage("Change_duplicate_feature");
                // Every insert and transform in the loop falls inside this change block. The
                // finally clause closes the block under the same name even after an exception, so
                // the copies made so far form one undo step.
                canvas.getUndoManager().startChangeBlock(changeName);
                try
                {
                    for(int i=0;i<selected.size();i++)
                    {
                        AbstractFeature selFeat = (AbstractFeature)selected.get(i);
                        AbstractFeature newFeat = null;
                        Vector<String> nonNullAttrs = null;
                        AbstractDataSet dset = targetLayer.getDataSet();
                        String keyColumn = dset.getKeyColumn();
                        // A copy inside the same layer is a deep clone with its key cleared, so
                        // the field dialog below must supply a new key. nonNullAttrs stays null on
                        // this path.
                        if( selFeat.getLayer() == targetLayer )
                        {
                            newFeat = selFeat.deepClone();
                            newFeat.setKey(null);
                        }
                        else
                        {
                           // A cross-layer copy is only allowed between layers of exactly the same
                           // class. Other features are skipped without a message.
                           if( selFeat.getLayer().getClass() != targetLayer.getClass() )
                               continue;
                           // The new feature is created by reflection from the feature's
                           // no-argument constructor. Only the geometry is copied and the target
                           // layer attached; the attributes come from the dialog below.
                           newFeat = (AbstractFeature)selFeat.getClass().newInstance();
                           newFeat.setSpatialAttribute(selFeat.getSpatialAttributeClone());
                           newFeat.setLayer(targetLayer);
                           // find attributes that are not nullable
                           nonNullAttrs = targetLayer.getDataSet().getNonNullAttributes();
                        }
                        // Same-layer copies always have a null key here, so short-circuiting skips
                        // nonNullAttrs, which is null on that path. The dialog is skipped only
                        // when a cross-layer copy already has a key and the target has no
                        // non-nullable columns.
                        if( newFeat.getKey() != null && nonNullAttrs.size() == 0 )
                        {} // the feature has a key and the dataset has no non-nullable columns
                        else
                        {
                            Field fields[] = targetLayer.getFieldsForFeature(newFeat, false);
                            if( fields == null || fields.length == 0 )  // canceled dialog
                                continue;
                            newFeat.setAttributes(fields);
                        }
                        // The insert key is the string value of the data set's key column, taken
                        // from the attributes just set.
                        targetLayer.insertObject(newFeat.getAttribute(keyColumn).getValue().toString(),newFeat);
                        // Same-layer copies are kept apart because only they get shifted.
                        // Cross-layer copies also record their source layer so its selection can
                        // be cleared later.
                        if( selFeat.getLayer() == targetLayer )
                            sameTargetFeats.add(newFeat);
                        else
                        {
                            allNewFeats.add(newFeat);
                            copiedFromLayers.put(selFeat.getLayer(), true);
                        }
                    }

                    // Transform features that are copied in the same target layer so they are not under the old features.
                    if( sameTargetFeats.size() > 0 )
                    {
                        // The composed transform is inverse(V)·T(10,10)·V. A point is mapped to
                        // the screen, moved 10 pixels along each screen axis, then mapped back.
                        // The offset therefore looks the same at any zoom. For example, at 5 map
                        // units per pixel the copies move 50 map units per axis. A non-invertible
                        // viewport throws and is reported below.
                        AffineTransform at = new AffineTransform( canvas.getMapRegion().getViewportTransform().createInverse() );
                        at.translate( 10, 10 );
                        at.concatenate( canvas.getMapRegion().getViewportTransform() );
                        targetLayer.transformFeatures(sameTargetFeats.toArray(new AbstractFeature[sameTargetFeats.size()]), at);
                    }
                }
                catch (Exception ex)
                {
                    ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(), MessagesBundle.getMessage("Unable_tocopy_features"), MessagesBundle.getMessage("Error"), JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    canvas.getUndoManager().endChangeBlock(changeName);
                }

                // Both kinds of copy are merged so that the target layer ends up selecting every
                // new feature.
                allNewFeats.addAll(sameTargetFeats);
                if( allNewFeats.size() > 0 )
                {
                    // The Hashtable serves only as a set of source layers; its Boolean values are
                    // never read. Clearing the source selections leaves only the copies selected.
                    for( Layer layer:copiedFromLayers.keySet() )
                        ((SelectableLayer)layer).clearSelection();
                    targetLayer.setSelection(allNewFeats); // select new features in the target layer
                }
            }
        });

        attribute.setToolTipText(MessagesBundle.getMessage("Tooltip_edit_feature_attributes"));
        attribute.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                /* view/modify attribute values for selected a feature */
                MapCanvas canvas = getMapCanvas();
                if( canvas == null )
                    return;
                AbstractDataSetLayer layer = (AbstractDataSetLayer)canvas.getLayerManager().getLayerByTag("targetLayer");
                if( layer == null )
                    return;
                List<GeoObject> objs = layer.getSelection();
                if( objs == null || objs.size() == 0 )
                    return;
                // Only the first selected feature is edited. updateButtonsStatus enables this
                // button only when exactly one feature is selected.
                AbstractFeature feature = (AbstractFeature)objs.get(0);
                if( feature == null )
                    return;
                // A null result is treated as a cancel. An empty array means there is nothing to
                // update, so no update call is made.
                Field updFields[] = layer.getFieldsForFeature(feature,true);
                if( updFields == null )
                    return;
                if( updFields.length > 0 )
                {
                    try
                    {
                        layer.updateObjectAttributes(feature.getKey().toString(),updFields);
                    }
                    catch (Exception ex)
                    {
                        // Update failures are shown as a warning with fixed English text rather
                        // than bundle messages.
                        ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
                                "Could not update object attributes",
                                "Error", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        });

        // The group is looked up by name from the main app, so these toggles are also exclusive
        // with any other toggles registered under "toolsBG".
        ButtonGroup    grp = mainApp.getButtonGroup("toolsBG");
        for (AbstractButton btn : buttons)
        {
            if ( btn instanceof JToggleButton  )
                grp.add(btn);
            add(btn);
        }
        updateUIStatus();
    }

    /**
     * Update the buttons of FeatureToolsPane according to the current edit session.
     */
    public void updateButtonsStatus()
    {
        EditSession editSession = mainApp.getEditSessionPanel().getEditSession();

          // Without an edit session the method returns before any button state is touched.
          if( editSession == null )
            return;

        // The active tool is itself a Layer. Pressing the toggle that matches the tool keeps the
        // buttons in step when the tool was set elsewhere.
        Layer tool = mainApp.getTool();
        if( tool instanceof FeaturePickTool )
        {
            if( ((FeaturePickTool)tool).isMultiSelection())
                multiselect.setSelected(true);
            else
                select.setSelected(true);
        }

        MapCanvas canvas = getMapCanvas();
        if( canvas == null )
            return;

        LayerManager lm = canvas.getLayerManager();
        // A tagged layer that is not selectable is treated as absent, leaving the reference null.
        Layer sl = lm.getLayerByTag("selectionLayer");
        SelectableLayer selectionLayer = null;
        if( sl instanceof SelectableLayer )
            selectionLayer = (SelectableLayer)sl;
        Layer tl = lm.getLayerByTag("targetLayer");
        SelectableLayer targetLayer = null;
        if( tl instanceof SelectableLayer )
            targetLayer = (SelectableLayer)tl;
        // instanceof is false for null, so editable is false whenever there is no selectable
        // target layer. This lets the block below use targetLayer without a null check.
        boolean editable = targetLayer instanceof EditableLayer && ((EditableLayer)targetLayer).isEditable();

        if( selectionLayer != null )
        {
            select.setEnabled(true);
            multiselect.setEnabled(true);
            // Copy is enabled only when the selection layer has a selection and the target is an
            // editable data-set layer of the same class. This matches the class check in the copy
            // listener.
            if( selectionLayer.numSelected() > 0 )
            {
                if( editable && targetLayer instanceof AbstractDataSetLayer &&
                    selectionLayer.getClass() == targetLayer.getClass() )
                copyfeature.setEnabled(true);
            }
        }
        if( editable )
        {
            // Example: one selected feature in a data-set layer enables delete and attribute edit.
            // Two selected features in a data-set layer enable only delete. Two selected topology
            // primitives turn delete back off, because the delete action removes just one
            // primitive.
            if( targetLayer.numSelected() > 0 )
            {
                delete.setEnabled(true);
                if( targetLayer.numSelected() == 1)
                {
                    if( targetLayer instanceof AbstractDataSetLayer )
                    attribute.setEnabled(true);
                }
                else if( !(targetLayer instanceof AbstractDataSetLayer))
                    delete.setEnabled(false); // cannot delete more than one topology primitive
            }
        }
        // candidates for selection by attribute
        LayerManager selectionLayers = canvas.getLayerManager().filterSetByTags( new String[]{"selectionLayer"});
        // The same filter as the select-by-attribute listener is used, so the button is enabled
        // only when that listener would find a candidate layer.
        if( selectionLayers.size() > 0 )
        {
            for(Iterator<Layer>iterator = selectionLayers.iterator();iterator.hasNext();)
            {
                Layer selLayer = iterator.next();
                if( selLayer instanceof AbstractDataSetLayer )
                {
                    selectbyattribute.setEnabled(true);
                    break;
                }
            }
        }
        // Unselect is enabled if any selectable layer has a selection. This matches its listener,
        // which clears every layer.
        for(Iterator<Layer>iter = canvas.getLayerManager().iterator();iter.hasNext();)
        {
            Layer selLayer = iter.next();
            if( selLayer instanceof SelectableLayer && ((SelectableLayer)selLayer).numSelected() > 0 )
            {
                unselect.setEnabled(true);
                break;
            }
        }
    }
}
