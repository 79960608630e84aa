/*
 * Puts a row of buttons on the toolbar that merge, split and combine geometries of features
 * selected on the map, working against the layer tagged "targetLayer" and layers tagged
 * "selectionLayer". Group, union, intersection and difference gather the selected features, pass a
 * source feature and the others to the target layer's data access object, and write the returned
 * geometry back as an updated, inserted or replacing feature. Union-to-target-layer groups
 * selected selection-layer features by a chosen attribute value and overwrites the matching target
 * geometries on a worker thread while a progress dialog is shown, dropping holes too small to see
 * at the current zoom. Each database step opens the data access object's connection and closes it
 * in a finally block. updateButtonsStatus reads the current selections and only ever turns buttons
 * on.
 */
package oracle.mdeditor.ui.actiongroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;

import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.layer.ActiveFeaturesLayer;
import oracle.maps.tools.FeatureElementRemoveTool;
import oracle.maps.util.TransformUtils;
import oracle.mapviewer.share.Field;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.GeometryUnionPanel;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.ProgressDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.geometry.JGeometry;

public class GroupingToolsPane extends BasicToolsPane {

  /* Buttons */
  private JButton group = new JButton(Icons.getIcon("group_dwn.png"));
  private JButton ungroup = new JButton(Icons.getIcon("ungroup_dwn.png"));
  /**
   * The only toggle button here; the loop at the end of the constructor adds it to the shared
   * "toolsBG" group, so choosing it deselects other tool toggles in that group.
   */
  private JToggleButton removefromgroup =
    new JToggleButton(Icons.getIcon("removefromgroup_dwn.png"));
  private JButton union = new JButton(Icons.getIcon("union.png"));
  private JButton intersect = new JButton(Icons.getIcon("intersect_dwn.png"));
  private JButton difference = new JButton(Icons.getIcon("difference_dwn.png"));
  private JButton uniontotargetlayer =
        new JButton(Icons.getIcon("newhierarchymembergroup_ena.png"));

  public GroupingToolsPane(MainAppPanel mainApp) {
    super(mainApp);
    // The array order is also the order in which the loop below adds the buttons to the pane.
    buttons =
        new AbstractButton[] { group, ungroup, removefromgroup,
                               union, intersect, difference, uniontotargetlayer };

    setName(MessagesBundle.getMessage("Grouping_tools"));

    group.setToolTipText(MessagesBundle.getMessage("Tooltip_group_features"));
    group.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          MapCanvas canvas = getMapCanvas();

          if (canvas == null)
            return;

          // Get the active target layer and selected features
          GeometrySetLayer layer =
            (GeometrySetLayer)canvas.getLayerManager().getLayerByTag("targetLayer");
          if (layer == null)
            return;

          List<GeoObject> layerObjects = layer.getSelection();
          // Fewer than two selected target features leaves nothing to merge, so the press is
          // ignored.
          if (layerObjects == null || layerObjects.size() < 2)
            return;

          groupFeatures(layer, layerObjects);
        }
      });
    ungroup.setToolTipText(MessagesBundle.getMessage("Tooltip_ungroup_feature_elements"));
    ungroup.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        }
      });
    removefromgroup.setToolTipText(MessagesBundle.getMessage("Tooltip_remove_feature_element"));
    removefromgroup.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          MapCanvas canvas = getMapCanvas();

          if (canvas != null) {
            // Each press builds a new overlay layer and removal tool, links them both ways and
            // makes the layer the main app's current tool; FULL_ELEMENT removes whole elements
            // rather than parts of them.
            ActiveFeaturesLayer featureLayer = new ActiveFeaturesLayer(canvas);
            FeatureElementRemoveTool tool = new FeatureElementRemoveTool(canvas);

            tool.setElementType(FeatureElementRemoveTool.FULL_ELEMENT);

            tool.setFeatureLayer(featureLayer);
            featureLayer.setTool(tool);
            getMainApp().setTool(featureLayer);
          }
        }
      });
    union.setToolTipText(MessagesBundle.getMessage("Tooltip_union"));
    union.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The operation name is matched case-insensitively in performGeometryOperation, which
          // picks the data access call and the error message from it.
          performGeometryOperation("union");
        }
      });
    intersect.setToolTipText(MessagesBundle.getMessage("Tooltip_intersection"));
    intersect.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          performGeometryOperation("intersection");
        }
      });
    difference.setToolTipText(MessagesBundle.getMessage("Tooltip_difference"));
    difference.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          performGeometryOperation("difference");
        }
      });
    uniontotargetlayer.setToolTipText(MessagesBundle.getMessage("Tooltip_union_by_attribute"));
    uniontotargetlayer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        MapCanvas canvas = getMapCanvas();

        if (canvas == null)
          return;

        LayerManager lm = canvas.getLayerManager();
        Layer targetLayer =lm.getLayerByTag("targetLayer");
        Layer selectionLayer = lm.getLayerByTag("selectionLayer");

        List<GeoObject> selectionSelected =
          ((GeometrySetLayer)selectionLayer).getSelection();
        // Nothing selected in the selection layer means there is nothing to union, so no dialog is
        // opened.
        if (selectionSelected.size() == 0)
          return;

        GeometryUnionPanel gupanel =
          new GeometryUnionPanel((GeometrySetLayer)targetLayer, (GeometrySetLayer)selectionLayer);
        OlafDialog gudlg =
          new OlafDialog(canvas.getFrameForDialog(), "Update Target Geometries with Union", gupanel, 0.9f);
        // isCancelled is read right after setVisible returns, so the choice of key and join
        // columns is final once the dialog closes.
        gudlg.setSize(400, 240);
        gudlg.setVisible(true);
        if(!gudlg.isCancelled())
        {
          gudlg.dispose();

          ProgressDialog pgd = new ProgressDialog(canvas.getFrameForDialog());
          // The worker is started once the dialog is shown, because the worker hides the dialog
          // when it ends. A cancel, read once setVisible returns, only sets the stop flag.
          updateTargetLayerWithUnionThread unionThread =
            new updateTargetLayerWithUnionThread(gupanel.getTargetKeyColumn(), gupanel.getSelectionJoinColumn(), pgd);
          pgd.showWhileRunning(unionThread);
          // endThread only sets the stop flag; the worker checks it before each key, so the key
          // being processed still finishes and the undo block and connection are still closed in
          // its finally block.
          if (pgd.isCancelled()) {
            unionThread.endThread();
          }

          pgd.dispose();
       } else
          gudlg.dispose();
      }
    });

    // add buttons to the toolbar
    ButtonGroup grp = mainApp.getButtonGroup("toolsBG");
    // Only toggle buttons join the button group, since plain buttons fire once and keep no pressed
    // state; every button is added to the pane.
    for (AbstractButton btn : buttons) {
      if (btn instanceof JToggleButton)
        grp.add(btn);
      add(btn);
    }

    updateUIStatus();
  }


  /* Turn on and off buttons depending on the current selection in the map. */
  public void updateButtonsStatus() {
    MapCanvas canvas = getMapCanvas();
    if (canvas == null)
      return;

    LayerManager lm = canvas.getLayerManager();
    // Get the active target layer and selection
    Layer targetLayer = lm.getLayerByTag("targetLayer");
    // A missing or read-only target layer returns before any button is touched, so their states
    // stay as they were.
    if (!(targetLayer instanceof EditableLayer) || !((EditableLayer)targetLayer).isEditable())
      return;

    if (!(targetLayer instanceof GeometrySetLayer))
      return;

    List<GeoObject> targetSelected =
      ((GeometrySetLayer)targetLayer).getSelection();
    // The selections from all layers, less those in the target layer, are what the geometry
    // operations treat as the other operands.
    List<GeoObject> nonTargetSelected =
      lm.getAllSelections();
    nonTargetSelected.removeAll(targetSelected);


    // enable remove from group button for complex geometries
    if (targetSelected.size() == 1 &&
        ((GeometryFeature)targetSelected.get(0)).getSpatialAttribute() != null) {
      GeometryFeature gf = (GeometryFeature)targetSelected.get(0);
      JGeometry geom = gf.getSpatialAttribute();
      int gtype = geom.getType();

      // Multi-part and collection geometries have elements that can be removed one by one; a
      // single point, line or polygon does not.
      boolean isComplex = gtype == JGeometry.GTYPE_COLLECTION ||
                          gtype == JGeometry.GTYPE_MULTICURVE ||
                          gtype == JGeometry.GTYPE_MULTIPOLYGON ||
                          gtype == JGeometry.GTYPE_MULTIPOINT;

      if (isComplex) {
        removefromgroup.setEnabled(true);
      }
    }

    // enable group button
    if (targetSelected.size() > 1) {
      group.setEnabled(true);
    }

    // enable union, intersection, and difference buttons
    if (targetSelected.size() + nonTargetSelected.size() > 1) {

      int geoms = 0;
      for (GeoObject go :nonTargetSelected) {
        if (go instanceof GeometryFeature) {
          geoms++;
        }
      }

      if (geoms >= 1 && targetSelected.size() <= 1) {
        union.setEnabled(true);

        if (targetSelected.size() == 1) {
          difference.setEnabled(true);
          intersect.setEnabled(true);
        }
      }
    }

    // enable union with target layer button if exactly one selection layer other than the target has selected features
    LayerManager selectionLayers  = canvas.getLayerManager().filterSetByTags(new String[] { "selectionLayer" });
    // Counts selection-tagged layers, other than the target, that have any selected feature; with
    // two such layers the count is 2 and the button is not enabled.
    int layerCount = 0;
    if (selectionLayers.size() > 0)
    {
      for (Iterator i = selectionLayers.iterator(); i.hasNext(); ) {
        Layer selectionLayer = (Layer)i.next();
        if (selectionLayer instanceof GeometrySetLayer && selectionLayer != targetLayer)
        {
          List selectionSelected =
            ((GeometrySetLayer)selectionLayer).getSelection();
          if(selectionSelected.size() > 0)
            layerCount ++;
        }
      }
    }
    if ( layerCount == 1)
    {
      uniontotargetlayer.setEnabled(true);
    }
  }

  /**
   * Returns true only when the result geometry was stored in the target layer; every failure path
   * shows a dialog or returns false silently when the canvas, layer or data access object is
   * missing.
   */
  private boolean performGeometryOperation(String type) {
    MapCanvas canvas = getMapCanvas();

    if (canvas == null)
      return false;

    // get the active layer (target layer) and its data access object
    AbstractDataSetLayer targetLayer =
      (AbstractDataSetLayer)canvas.getLayerManager().getLayerByTag("targetLayer");

    if (targetLayer == null)
      return false;

    AbstractDataAccessObject da =
      targetLayer.getDataSource().getDataAccessObject();
    if (da == null)
      return false;


    // get the selected objects
    List<GeoObject> targetObjects =
      targetLayer.getSelection();
    List<GeoObject> nonTargetObjects =
      canvas.getLayerManager().getAllSelections();
    nonTargetObjects.removeAll(targetObjects);

    AbstractFeature srcFeat = null;
    AbstractFeature dstFeat = null;
    ArrayList<AbstractFeature> otherFeats = new ArrayList<AbstractFeature>();

    // The first target feature with a geometry becomes both the source and the feature to update;
    // later target features become extra operands.
    for (GeoObject feat : targetObjects) {
      AbstractFeature absFeat = (AbstractFeature)feat;
      if (absFeat.getSpatialAttribute() == null)
        continue;

      if (dstFeat == null)
        dstFeat = absFeat;

      if (srcFeat == null)
        srcFeat = absFeat;
      else
        otherFeats.add(absFeat);
    }

    // If a target feature was found, every non-target feature lands in otherFeats. Example: target
    // {A}, others {B, C} gives src A, dst A, others [B, C]; with no target feature, others {B, C}
    // gives src B, dst null, others [C], and the result is inserted as a new feature.
    for (GeoObject feat : nonTargetObjects) {
      AbstractFeature absFeat = (AbstractFeature)feat;
      if (absFeat.getSpatialAttribute() == null)
        continue;

      if (srcFeat == null)
        srcFeat = absFeat;
      else
        otherFeats.add(absFeat);
    }

    // Every operation needs a source and at least one other geometry; features without geometry
    // were skipped above and do not count.
    if (srcFeat == null || otherFeats.size() < 1)
      return false;

    // the source and optional target features have been identified, so perform the operation
    JGeometry result = null;
    double tolerance = 5.0e-7;
    String errorKey = null;
    Throwable exception = null;
    try {
      da.openConnection();

      // errorKey is set just before each call so a failure message names the operation that was
      // running.
      if (type.equalsIgnoreCase("union")) {
        errorKey = "Unable_togroup_features";
        result = da.union(srcFeat,
                          otherFeats.toArray(new AbstractFeature[otherFeats.size()]),
                          tolerance);
      } else if (type.equalsIgnoreCase("intersection")) {
        errorKey = "Unable_tocompute_intersection";
        result = da.intersection(srcFeat,
                                 otherFeats.toArray(new AbstractFeature[otherFeats.size()]),
                                 tolerance);
      } else if (type.equalsIgnoreCase("difference")) {
        errorKey = "Unable_tocompute_difference";
        result = da.difference(srcFeat,
                               otherFeats.toArray(new AbstractFeature[otherFeats.size()]),
                               tolerance);
      }
    } catch (MDSException ex){
       exception = ex;
    } catch (Exception ex){
      exception = ex;
    } finally {
      try {
        da.closeConnection();
      } catch (Exception re) {
        re.printStackTrace();
      }
    }

    // A null result is reported like an exception, with the null-geometry message appended to the
    // operation's message.
    if (exception != null || result == null) {
      ErrorDialog.showErrorDialog(exception, canvas.getFrameForDialog(),
                                  MessagesBundle.getMessage(errorKey) +
                                  (result == null ? " " + MessagesBundle.getMessage("Null_geometry_returned") : ""),
                                  MessagesBundle.getMessage("Warning"), 2);
      return false;
    }

    // the operation was successful, so store the output geometry in the target layer
    IndexedGeometrySet dset = (IndexedGeometrySet)targetLayer.getIndexedDataSet();
    String keyColumn = dset.getDataSet().getKeyColumn();

    if (dstFeat != null) {
      // update the existing feature with a new geometry
      String key = dstFeat.getAttribute(keyColumn).getValue().toString();
      targetLayer.updateObjectSpatialAttribute(key, result);
    }
    else {
      // insert a new feature with the output geometry
      GeometryFeature gfeat = new GeometryFeature();
      gfeat.setSpatialAttribute(result);

      // Attribute values for the new feature come from the layer; with none returned the feature
      // cannot be given a key, so the insert is dropped with a warning.
      Field[] fields = targetLayer.getFieldsForFeature(gfeat, false);
      if (fields == null || fields.length == 0) {
        ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(),
                                    MessagesBundle.getMessage("Undefined_feature_nonnull_attributes"),
                                    MessagesBundle.getMessage("Warning"), 2);
        return false;
      }

      gfeat.setAttributes(fields);
      // The key is read from the generated fields, so it is only known after setAttributes.
      String fkey = gfeat.getAttribute(keyColumn).getValue().toString();
      gfeat.setKey(fkey);
      gfeat.setLayer(targetLayer);
      try {
        targetLayer.insertObject(fkey, gfeat);
      } catch (Exception ex) {
        ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
                                    MessagesBundle.getMessage("Unable_toinsert_object"),
                                    MessagesBundle.getMessage("Error"), 2);
        return false;
      }
    }

    // Selections are cleared in every layer only after a successful store, so failed attempts keep
    // them for another try.
    canvas.getLayerManager().clearAllSelections();
    return true;
  }


  private void groupFeatures(GeometrySetLayer layer, List<GeoObject> features){
    if (layer == null || features == null || features.size() < 2)
      return;

    AbstractDataAccessObject da = layer.getDataSource().getDataAccessObject();
    if (da == null) {
      return;
    } else {
      JGeometry union = null;
      IndexedGeometrySet dset = (IndexedGeometrySet)layer.getIndexedDataSet();
      String keyColumn = dset.getDataSet().getKeyColumn();

      Throwable exception = null;
      try {
        da.openConnection();

        // take first feature, put the rest in the list and grouping them
        AbstractFeature srcFeat = null;
        ArrayList<AbstractFeature> extgeoms = new ArrayList<AbstractFeature>();

        Iterator<GeoObject> itr = features.iterator();
        while(itr.hasNext()){
          // Every feature is cast to GeometryFeature here, and those without a geometry are
          // skipped, so they take no part in the union.
          GeometryFeature feat = (GeometryFeature)itr.next();
          JGeometry geom = feat.getSpatialAttribute();

          if(geom==null)
            continue;

          if(srcFeat==null)
            srcFeat = feat;
          else
            extgeoms.add(feat);
        }

        double tolerance = 5.0e-7;
        // With only one feature holding a geometry there is no union call, union stays null and
        // the error dialog below reports a null geometry.
        if(extgeoms.size()>0){
          union = da.union(srcFeat,
                           extgeoms.toArray(new AbstractFeature[extgeoms.size()]),
                           tolerance);
        }
      } catch (MDSException ex){
        exception = ex;
      } catch (Exception ex){
        exception = ex;
      } finally {
        try {
          da.closeConnection();
        } catch (Exception re) {
          re.printStackTrace();
        }
      }

      if (exception != null || union == null) {
        ErrorDialog.showErrorDialog(exception, getMainApp().getFrameForDialog(),
                                    MessagesBundle.getMessage("Unable_togroup_features") +
                                    (union == null ? " " + MessagesBundle.getMessage("Null_geometry_returned") : ""),
                                    MessagesBundle.getMessage("Warning"), 2);
        return;
      }

      // the operation was successful, so replace the grouped features with a new feature holding the union geometry
      GeometryFeature gfeat = new GeometryFeature();
      gfeat.setSpatialAttribute(union);

      Field[] fields = layer.getFieldsForFeature(gfeat, false);
      if (fields == null || fields.length == 0) {
        ErrorDialog.showErrorDialog(null, getMainApp().getFrameForDialog(),
                                    MessagesBundle.getMessage("Undefined_feature_nonnull_attributes"),
                                    MessagesBundle.getMessage("Warning"), 2);
        return;
      }

      gfeat.setAttributes(fields);
      String fkey = gfeat.getAttribute(keyColumn).getValue().toString();
      gfeat.setKey(fkey);
      gfeat.setLayer(layer);

      // Keys are read from every passed feature, including ones skipped above for lacking a
      // geometry, so all of them go to replaceFeatureGroup.
      String[] keys = new String[features.size()];
      for(int k=0;k<features.size();k++){
        keys[k] = ((GeometryFeature)features.get(k)).getAttribute(keyColumn).getValue().toString();
      }

      try {
        // The features named by keys are replaced by gfeat in one call; a failure is shown as an
        // error and the code goes on to clear the selection.
        layer.replaceFeatureGroup(keys, gfeat);
      } catch (Exception ex) {
        ErrorDialog.showErrorDialog(ex, getMainApp().getFrameForDialog(),
                                    MessagesBundle.getMessage("Unable_toreplace_feature_group"),
                                    MessagesBundle.getMessage("Error"), 0);
      }

      // The selection is cleared after a replace whether it succeeded or failed.
      layer.clearSelection();
    }
   }


  /**
   * Runs the union-to-target update off the event thread; the fields carry the dialog choices and
   * the progress dialog into run.
   */
  private class updateTargetLayerWithUnionThread extends Thread{
    private String targetKeyAttribute = null;
    private String selectionJoinAttribute = null;
    private ProgressDialog pgrdlg = null;
    /**
     * volatile so a stop set by endThread on the event thread is seen by the loop on this thread.
     */
    private volatile boolean stop = false;

    public updateTargetLayerWithUnionThread(String targetKeyAttribute,
                                            String selectionJoinAttribute,
                                            ProgressDialog dlg)
    {
      this.targetKeyAttribute = targetKeyAttribute;
      this.selectionJoinAttribute = selectionJoinAttribute;
      pgrdlg = dlg;
    }

    public void run() {
      updateTargetLayerWithUnion(targetKeyAttribute, selectionJoinAttribute);
    }

    private boolean updateTargetLayerWithUnion(String targetKeyAttribute, String selectionJoinAttribute) {
      MapCanvas canvas = getMapCanvas();

      if (canvas == null)
        return false;

      // Without both column choices there is nothing to match, so the progress dialog is hidden
      // and the run ends.
      if (targetKeyAttribute == null || selectionJoinAttribute == null)
      {
        pgrdlg.setVisible(false);
        return false;
      }

      // get the active layer (target layer) and its data access object
      AbstractDataSetLayer targetLayer =
        (AbstractDataSetLayer)canvas.getLayerManager().getLayerByTag("targetLayer");
      if (targetLayer == null)
      {
        pgrdlg.setVisible(false);
        return false;
      }

      // get the selection layer
      AbstractDataSetLayer selectionLayer =
        (AbstractDataSetLayer)canvas.getLayerManager().getLayerByTag("selectionLayer");
      if (selectionLayer == null)
      {
        pgrdlg.setVisible(false);
        return false;
      }

      AbstractDataAccessObject da =
        targetLayer.getDataSource().getDataAccessObject();
      if (da == null)
      {
        pgrdlg.setVisible(false);
        return false;
      }

      // build a list of keys to process
      pgrdlg.setTitle("Union Operations");
      pgrdlg.setTaskMessage("Building feature list...");

      List<GeoObject> nonTargetObjects =
         ((GeometrySetLayer)selectionLayer).getSelection();

      ArrayList<String> keys = new ArrayList<String>();
      Hashtable<String, ArrayList<AbstractFeature>> featsToProcess = new Hashtable<String, ArrayList<AbstractFeature>>();
      // Groups the selected features by the string value of the join attribute; keys keeps the
      // order in which values first appear. Example: values "A", "B", "A" give keys [A, B], A
      // mapped to the first and third feature, B to the second. Features with no geometry or no
      // join value are skipped.
      for (GeoObject feat : nonTargetObjects)
      {
        AbstractFeature absFeat = (AbstractFeature)feat;
        JGeometry geom = (JGeometry)absFeat.getSpatialAttribute();
        if (geom == null)
          continue;

        Field f = absFeat.getAttribute(selectionJoinAttribute);
        String value = null;
        if (f != null && f.getValue() != null)
        {
          value = f.getValue().toString();

          if (value != null)
          {
            ArrayList<AbstractFeature> features = featsToProcess.get(value);
            if (features == null)
            {
              features = new ArrayList<AbstractFeature>();
              featsToProcess.put(value, features);
              keys.add(value);
            }

            features.add(absFeat);
          }
        }
      }

      GeometrySetLayer gsetl = (GeometrySetLayer) targetLayer;
      // NaN stands for no known threshold, in which case holes are left as they are.
      double areaThreshold = Double.NaN;
      // determine area threshold based on current viewport
      AffineTransform at = canvas.getViewportTransform();
      if (at != null) {
        Point2D pt = new Point2D.Double(canvas.getMapRegion().getDataWindow().getCenterX(),
                                        canvas.getMapRegion().getDataWindow().getCenterY());
        // Converts 4 pixels at the window centre into world units; the threshold is its square.
        // Example: 4 pixels equal to 0.5 units gives an area of 0.25, so smaller holes are
        // dropped.
        double wcTolerance = TransformUtils.getWCTolerance(pt, 4, at); // get 4x4 pixels
        areaThreshold = wcTolerance * wcTolerance;
        System.out.println("4x4 pixels=" + wcTolerance + " Area: " + areaThreshold);
      }

      Throwable failure = null;
      // All updates of the run go into one undo block, closed in the finally block so a failure or
      // stop still ends it.
      targetLayer.getCanvas().getUndoManager().startChangeBlock("union of features");
      try {
        da.openConnection();
        for (int i = 0; i < keys.size() && !stop; i++)
        {
          String key = keys.get(i);

          pgrdlg.setTaskMessage("Processing target feature [" + key + "] ...");
          // The join value is used directly as the key into the target data set; values with no
          // such target feature are skipped.
          AbstractFeature tgf = gsetl.getDataSet().getFeature(key);

          // skip keys without a matching feature in the target layer
          if (tgf != null)
          {
            // Now generate the union with the similar features in the selected layer
            ArrayList<AbstractFeature> features = featsToProcess.get(key);
            // if there is only 1 feature then replace the target geometry with a copy of its geometry
            if (features.size() == 1) {
              GeometryFeature feat = (GeometryFeature)features.get(0);
              // The geometry is cloned before it is stored in the target layer.
              JGeometry change = (JGeometry)feat.getSpatialAttribute().clone();

              if (change != null) {
                targetLayer.updateObjectSpatialAttribute(key, change);
              }
            }
            else
            {
              JGeometry result = null;
              double tolerance = 5.0e-7;
              // generate union
              AbstractFeature sourceFeat = features.remove(0);
              Throwable exception = null;
              try
              {
                result = da.union(sourceFeat,
                                  features.toArray(new AbstractFeature[features.size()]),
                                  tolerance);
                if (result != null && !Double.isNaN(areaThreshold))
                {
                  JGeometry output = null;
                  // The result is split into elements, small holes are removed from each, and
                  // points, lines and polygons are added back into one geometry, starting from the
                  // first element left.
                  JGeometry[] resElems = JGeometryUtil.getElements(result);
                  if (resElems != null && resElems.length > 0)
                  {
                    for (int k = 0; k < resElems.length; k++)
                    {
                      JGeometry elem = removeSmallVoidElements(resElems[k], areaThreshold);
                      if (elem != null)
                      {
                        if (output == null)
                          output = elem;
                        else
                        {
                          if (elem.getType() == JGeometry.GTYPE_POINT)
                            output = JGeometryUtil.addPoint(output, elem);
                          else if (elem.getType() == JGeometry.GTYPE_CURVE)
                            output = JGeometryUtil.addLine(output, elem);
                          else if (elem.getType() == JGeometry.GTYPE_POLYGON)
                            output = JGeometryUtil.addPolygon(output, elem);
                        }
                      }
                    }
                    // Only when the result had elements is it replaced by the rebuilt geometry; an
                    // empty element array keeps the union as returned.
                    result = output;
                  }
                }
              }
              catch (MDSException ex)
              {
                  exception = ex;
              }
              catch (Exception ex)
              {
                exception = ex;
              }

              // A failed union is printed and only that key is skipped; the loop goes on with the
              // next key.
              if (exception != null)
              {
                System.out.println("Unable to generate union for feature key: " + key +
                                   " Exception: " + exception.getMessage());
                exception.printStackTrace();
                result = null;
              }

              if (result != null)
              {
                targetLayer.updateObjectSpatialAttribute(key, result);
              }
            }
          }
        }
      } catch (Exception ex) {
        // Errors outside a single key's union, such as opening the connection or a target lookup,
        // end the whole loop.
        failure = ex;
      } finally {
        targetLayer.getCanvas().getUndoManager().endChangeBlock("union of features");
        try {
          da.closeConnection();
        } catch (Exception re) {
          re.printStackTrace();
        }
        pgrdlg.setVisible(false);
      }

      // A run ended by an error is reported, and the selection is kept for another try.
      if (failure != null) {
        ErrorDialog.showErrorDialog(failure, canvas.getFrameForDialog(),
                                    MessagesBundle.getMessage("Unable_togroup_features"),
                                    MessagesBundle.getMessage("Warning"), 2);
        return false;
      }

      // Clearing the selection and marking the target for update happen after the loop, whether it
      // finished or was stopped. They run on the event thread: the selection listeners enable
      // Swing buttons while holding the layer manager, which the canvas paint also locks.
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          selectionLayer.setSelection(new Vector<GeoObject>());
          targetLayer.setToUpdate();
        }
      });
      return true;
    }

    public void endThread() {
      // Only sets the flag; the run stops before the next key, not in the middle of one.
      this.stop = true;
    }
  }

  /**
   * Returns a polygon holding the first ring and only those later rings whose area is above the
   * threshold; anything other than a polygon with two or more rings, or a NaN threshold, comes
   * back unchanged.
   */
  private JGeometry removeSmallVoidElements(JGeometry geom, double areaThreshold) {
    if (geom == null || Double.isNaN(areaThreshold))
      return geom;

    int gtype = geom.getType();
    if (gtype != JGeometry.GTYPE_POLYGON)
      return geom;

    int eInfo [] = geom.getElemInfo();
    double oords [] = geom.getOrdinatesArray();
    if (eInfo == null || oords == null)
      return geom;

    int dim = geom.getDimensions();
    // Each elemInfo triplet is counted as one ring.
    int numRings = eInfo.length / 3;
    if (numRings < 2)
      return geom;

    // elemInfo offsets are 1-based, so the first ring's ordinates run up to the start offset of
    // the second triplet. Example: a 2D first ring of 5 points has offsets 1 and 11, giving size
    // 10 and copying oords[0..9].
    int startoords = eInfo[0];
    int endoords = eInfo[3];
    int size = endoords - startoords;

    int newEinfo [] = new int[3];
    newEinfo[0] = 1;
    // 1003 marks an exterior polygon ring in the elemInfo encoding; the interpretation is kept
    // from the first ring.
    newEinfo[1] = 1003;
    newEinfo[2] = eInfo[2];

    double newOords [] = new double[size];
    for (int i = 0; i < size; i++)
      newOords[i] = oords[i + startoords - 1];

    // The gtype packs the dimension in the thousands digit, so 2D gives 2003.
    JGeometry outGeom = new JGeometry(dim * 1000 + JGeometry.GTYPE_POLYGON, geom.getSRID(), newEinfo, newOords);

    for (int i = 1; i < numRings; i++) {
      JGeometry voidElem = JGeometryUtil.getVoidBoundaryAsGeometry(geom, i);
      if (voidElem != null && voidElem.getType() == JGeometry.GTYPE_POLYGON) {
        double [] voords = voidElem.getOrdinatesArray();
        if (voords != null) {
          // The absolute value is used because the area's sign follows the ring's orientation;
          // with threshold 0.25 a hole of 0.1 is dropped and one of 0.3 is kept, while the first
          // ring is always kept whatever its size.
          double varea = Math.abs(GeometryUtil.getPolygonArea(voords));
          if (varea > areaThreshold)
            outGeom = JGeometryUtil.addVoidPolygon(outGeom, 0, voidElem);
        }
      }
    }

    return outGeom;
  }
}
