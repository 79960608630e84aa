/*
 * Shows a panel for resolving merge conflicts between the edit session's workspace and LIVE, one
 * attribute at a time. Construction groups the conflict descriptors into one record per layer and
 * feature key, computes a padded map extent for spatial conflicts, and fills a wrapping list with
 * those records. Selecting a record in the list rebuilds the lower scroll pane with a
 * ConflictAttributeSelectionPanel. That panel shows one radio pair per attribute and one shared
 * mini map canvas, where hovering or picking a drawn geometry is linked to its radio button.
 * Picking a radio writes "CHILD" or "PARENT" into the descriptor; once every descriptor of a
 * record has a choice, the record is marked resolved, its list icon is redrawn and the dialog's OK
 * button is enabled.
 */
package oracle.spatial.edit.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oracle.maps.core.GeoObject;
import oracle.maps.core.HoverableLayer;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SelectionEvent;
import oracle.maps.core.SelectionListener;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.layer.ui.FeatureTipLayer;
import oracle.maps.layer.ui.MapNavLayer;
import oracle.maps.layer.ui.ScaleBarLayer;
import oracle.maps.layer.ui.SimpleBGLayer;
import oracle.maps.tools.FeaturePickTool;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mapviewer.share.Field;
import oracle.mdeditor.MapConstants;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.layer.WorkspaceLayer;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.text.AnnotationText;
import oracle.spatial.edit.index.AbstractIndexedDataSet;
import oracle.spatial.edit.index.annotationtext.IndexedAnnotationTextSet;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.AnnotationTextSetLayer;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataSet;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;
import oracle.spatial.edit.model.annotationtext.AnnotationTextSet;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.edit.producer.AbstractDataSetProducer;
import oracle.spatial.edit.producer.AnnotationTextSetProducer;
import oracle.spatial.edit.producer.GeometrySetProducer;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.spatial.geometry.JGeometry;

public class MergeWorkspacePanel extends JPanel {
  /**
   * Input conflicts per workspace layer. Choices are written straight into these descriptors, and
   * allSolved and anySolved read them back from here rather than from the records.
   */
  protected Hashtable<WorkspaceLayer, Vector<FeatureConflictDescriptor>> conflicts = null;
  
  /**
   * Records keyed by layer name, "@" and feature key, so all descriptors of one feature in one
   * layer share a record; for example layer "ROADS" with key "17" maps to "ROADS@17".
   */
  protected Hashtable<String, FeatureConflictRecord> records = null;
  
  protected MDSEditSession editSession = null;
  
  protected OlafDialog dlg = null;
  
  /**
   * Holds the records in the order in which jbInit first met them; this order is the order shown
   * in the list.
   */
  protected ConflictListModel listModel = new ConflictListModel();
  
  protected JList featureList = null;
  
  protected ConflictAttributeSelectionPanel attrSelectPane = null;
  
  protected JScrollPane attrSelectScrollPane = null;
  
  /**
   * Kept so that each replacement scroll pane is added back into the same grid cell, row 1, below
   * the feature list.
   */
  protected GridBagConstraints attrSPConstraints = null;
  
  protected ImageIcon resolvedImage = Icons.getIcon("check.png");
  
  protected ImageIcon unresolvedImage = Icons.getIcon("delete.gif");
  
  /**
   * Created lazily by the first spatial conflict and shared by every attribute panel; it stays
   * null when no conflict value is spatial, and later code tests for that.
   */
  protected MapCanvas miniCanvas = null;
  
  /**
   * One background layer per source layer name, filled in the first time a record of that layer is
   * shown; it is non-null exactly when the canvas exists.
   */
  protected Hashtable<String, Layer> backgroundLayers = null;
  
  /**
   * Per layer name, the union of the padded extents of all spatial conflicts in that layer.
   */
  protected Hashtable<String, Rectangle2D> layerMBRs = null;
  
  /**
   * Record whose active layer is currently on the canvas, used to decide whether the next panel
   * only swaps the active layer or replaces all data layers.
   */
  protected FeatureConflictRecord previousRecord = null;
  
  protected String backgroundFeaturesStyle = "color_gray_black_255";
  
  protected String activeFeaturesStyle = "color_red_black_90";
  
  protected String labelStyle = "text_Dialog_red_12_false_false";
  
  /**
   * The panel installs itself as the dialog's content pane before building its contents; any
   * exception from jbInit is only printed, which can leave the panel partly built.
   */
  public MergeWorkspacePanel(MDSEditSession editSession, Hashtable<WorkspaceLayer, Vector<FeatureConflictDescriptor>> conflicts, OlafDialog dlg) {
    this.editSession = editSession;
    this.conflicts = conflicts;
    this.dlg = dlg;
    dlg.setContentPane(this);
    try {
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
  }
  
  /**
   * Only JGeometry and AnnotationText values count as spatial; every other value is shown as a
   * plain attribute row.
   */
  private boolean isSpatialObject(Object o) { return (o instanceof JGeometry || o instanceof AnnotationText); }
  
  /**
   * Annotation text takes the SRID of its envelope geometry; any non-spatial value gives -1.
   */
  private int getSpatialObjectSRID(Object o) {
    if (o instanceof JGeometry)
      return ((JGeometry)o).getSRID(); 
    if (o instanceof AnnotationText)
      return ((AnnotationText)o).getEnvelope().getSRID(); 
    return -1;
  }
  
  /**
   * The JGeometry MBR array is read as minX, minY, maxX, maxY; for example [0, 0, 10, 4] becomes a
   * rectangle at (0, 0) that is 10 wide and 4 high. Annotation text recurses on its envelope
   * geometry, and non-spatial values give null.
   */
  private Rectangle2D getSpatialObjectMBR(Object o) {
    if (o instanceof JGeometry) {
      double[] cm = ((JGeometry)o).getMBR();
      return new Rectangle2D.Double(cm[0], cm[1], cm[2] - cm[0], cm[3] - cm[1]);
    } 
    if (o instanceof AnnotationText)
      return getSpatialObjectMBR(((AnnotationText)o).getEnvelope()); 
    return null;
  }
  
  /**
   * Builds the records first, then the list, then the initial attribute pane for the first list
   * entry; the canvas, background layer table and extent table only exist once a spatial value has
   * been seen.
   */
  private void jbInit() throws Exception {
    this.records = new Hashtable<String, FeatureConflictRecord>();
    for (WorkspaceLayer layer : this.conflicts.keySet()) {
      for (FeatureConflictDescriptor fcd : this.conflicts.get(layer)) {
        // Finds an existing record for the same layer and key so that several attributes of one
        // feature are collected together.
        FeatureConflictRecord record = this.records.get(layer.getName() + "@" + fcd.getKey());
        if (record == null) {
          record = new FeatureConflictRecord();
          record.setKey(fcd.getKey());
          record.setLayer(layer.getName());
          record.setConflicts(new Vector<FeatureConflictDescriptor>());
          // A record starts unresolved; only AttrDisplay sets it to resolved, once every
          // descriptor of the record has a choice.
          record.setResolved(Boolean.valueOf(false));
          this.listModel.addElement(record);
          this.records.put(layer.getName() + "@" + fcd.getKey(), record);
        } 
        record.getConflicts().add(fcd);
        // The canvas gets a background, a scale bar, a pick tool, navigation and feature tips
        // once; its map SRID comes from the first spatial value met, whatever its layer.
        if (isSpatialObject(fcd.getChildValue())) {
          int srid;
          if (this.miniCanvas == null) {
            this.miniCanvas = new MapCanvas();
            this.miniCanvas.setPreferredSize(new Dimension(340, 250));
            this.miniCanvas.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            LayerManager layerManager = this.miniCanvas.getLayerManager();
            SimpleBGLayer simpleBGLayer = new SimpleBGLayer(this.miniCanvas);
            layerManager.add(simpleBGLayer, MapConstants.POSITION_BACKGROUND_LAYERS);
            layerManager.tag(simpleBGLayer, new String[] { "controlLayer", "backgroundLayer" });
            ScaleBarLayer sbl = new ScaleBarLayer(this.miniCanvas);
            layerManager.add(sbl, MapConstants.POSITION_OVERDATA_LAYERS);
            layerManager.tag(sbl, new String[] { "scaleBarLayer", "controlLayer" });
            FeaturePickTool pickTool = new FeaturePickTool(this.miniCanvas);
            layerManager.add(pickTool, MapConstants.POSITION_OVERDATA_LAYERS);
            layerManager.tag(pickTool, "toolLayer");
            MapNavLayer mapNavLayer = new MapNavLayer(this.miniCanvas);
            layerManager.add(mapNavLayer, MapConstants.POSITION_OVERHEAD_LAYERS);
            layerManager.tag(mapNavLayer, new String[] { "mapNavigationLayer", "controlLayer" });
            FeatureTipLayer ftl = new FeatureTipLayer(this.miniCanvas);
            layerManager.add(ftl, MapConstants.POSITION_OVERHEAD_LAYERS);
            layerManager.tag(ftl, new String[] { "featureTipLayer", "controlLayer" });
            srid = getSpatialObjectSRID(fcd.getChildValue());
            this.miniCanvas.getMapRegion().setMapSrid(srid);
            this.miniCanvas.getMapRegion().setDataWindowSrid(srid);
            this.backgroundLayers = new Hashtable<String, Layer>();
            this.layerMBRs = new Hashtable<String, Rectangle2D>();
          } 
          // The extent covers both the child and the parent value; the parent can be null, for
          // example when the feature was deleted in LIVE, and then only the child extent is used.
          Rectangle2D combinedMBR = getSpatialObjectMBR(fcd.getChildValue());
          Rectangle2D parentMBR = getSpatialObjectMBR(fcd.getParentValue());
          if (parentMBR != null)
            combinedMBR.add(parentMBR);
          // Enlarge the combined extent by 15% around its center
          AffineTransform at = new AffineTransform();
          // The translate, scale, translate-back sequence scales around the centre: a 10 by 4
          // rectangle at (0, 0), centred at (5, 2), becomes 11.5 by 4.6 starting at (-0.75, -0.3).
          at.setToTranslation(combinedMBR.getCenterX(), combinedMBR.getCenterY());
          at.scale(1.15D, 1.15D);
          at.translate(-combinedMBR.getCenterX(), -combinedMBR.getCenterY());
          combinedMBR = at.createTransformedShape(combinedMBR).getBounds2D();
          // Set for each spatial descriptor of the record, so when a record has several spatial
          // attributes the last one processed decides the view.
          record.setConflictView(combinedMBR);
          if (this.layerMBRs != null) {
            Rectangle2D mbr = this.layerMBRs.get(layer.getName());
            if (mbr == null) {
              // A clone is stored so that later unions into the layer extent do not change the
              // record's own view rectangle.
              mbr = (Rectangle2D)combinedMBR.clone();
              this.layerMBRs.put(layer.getName(), mbr);
              continue;
            } 
            mbr.add(combinedMBR);
          } 
        } 
      } 
    } 
    this.featureList = new JList<FeatureConflictRecord>(this.listModel);
    // Index 0 is selected before the listener is attached, so the first pane is built directly
    // further down and not by the listener.
    this.featureList.setSelectedIndex(0);
    this.featureList.setCellRenderer(new ConflictListCellRenderer());
    // A visible row count of -1 lets the records wrap to fill the width.
    this.featureList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.featureList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    this.featureList.setVisibleRowCount(-1);
    // When selection settles on a record, the old scroll pane is removed and a new panel is built
    // for that record and added in the same cell. Building it adds the shared canvas to the new
    // panel, which in Swing takes it away from the old one.
    this.featureList.addListSelectionListener(new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
              int index = MergeWorkspacePanel.this.featureList.getSelectedIndex();
              if (index != -1) {
                MergeWorkspacePanel.FeatureConflictRecord record = (MergeWorkspacePanel.FeatureConflictRecord) MergeWorkspacePanel.this.listModel.get(index);
                String baseTable = "";
                if (record != null && MergeWorkspacePanel.this.editSession != null) {
                  Layer layer = MergeWorkspacePanel.this.editSession.getLayers().getLayerByName(record.getLayer());
                  if (layer != null) {
                    // The record's base table name is appended to the "Conflicts" border title in
                    // parentheses, for example " (MY_TABLE)".
                    baseTable = " (" + layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable") + ")";
                  } 
                } 
                MergeWorkspacePanel.this.remove(MergeWorkspacePanel.this.attrSelectScrollPane);
                MergeWorkspacePanel.this.attrSelectPane = new MergeWorkspacePanel.ConflictAttributeSelectionPanel(record, MergeWorkspacePanel.this.editSession.getName());
                MergeWorkspacePanel.this.attrSelectScrollPane = new JScrollPane(MergeWorkspacePanel.this.attrSelectPane);
                MergeWorkspacePanel.this.attrSelectScrollPane.setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Conflicts") + baseTable));
                MergeWorkspacePanel.this.add(MergeWorkspacePanel.this.attrSelectScrollPane, MergeWorkspacePanel.this.attrSPConstraints);
                MergeWorkspacePanel.this.revalidate();
              } 
            } 
          }
        });
    setLayout(new GridBagLayout());
    JScrollPane listScrollPane = new JScrollPane(this.featureList);
    listScrollPane.setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Features")));
    // Repeats the listener's steps for the initially selected record, because no selection event
    // fires for the index chosen above.
    FeatureConflictRecord record = (FeatureConflictRecord)this.listModel.get(this.featureList.getSelectedIndex());
    String baseTable = "";
    if (record != null && this.editSession != null) {
      Layer layer = this.editSession.getLayers().getLayerByName(record.getLayer());
      if (layer != null)
        baseTable = " (" + layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable") + ")"; 
    } 
    this.attrSelectPane = new ConflictAttributeSelectionPanel(record, this.editSession.getName());
    this.attrSelectScrollPane = new JScrollPane(this.attrSelectPane);
    this.attrSelectScrollPane.setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Conflicts") + baseTable));
    // The list row gets weight 0 vertically, so extra height goes to the attribute pane in row 1.
    add(listScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.attrSPConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
    add(this.attrSelectScrollPane, this.attrSPConstraints);
    // OK stays disabled until AttrDisplay marks at least one record fully resolved.
    this.dlg.getOkButton().setEnabled(false);
  }
  
  /**
   * True only when every descriptor of every layer has a resolve workspace; with no descriptors at
   * all it returns true.
   */
  public boolean allSolved() {
    for (WorkspaceLayer layer : this.conflicts.keySet()) {
      for (FeatureConflictDescriptor fcd : this.conflicts.get(layer)) {
        if (fcd.getResolveWorkspace() == null)
          return false; 
      } 
    } 
    return true;
  }
  
  /**
   * True as soon as any descriptor has a resolve workspace; with no descriptors it returns false.
   */
  public boolean anySolved() {
    for (WorkspaceLayer layer : this.conflicts.keySet()) {
      for (FeatureConflictDescriptor fcd : this.conflicts.get(layer)) {
        if (fcd.getResolveWorkspace() != null)
          return true; 
      } 
    } 
    return false;
  }
  
  /**
   * Fires a change event for the row holding the given record, matched by identity, so the
   * renderer redraws its icon after the record is resolved.
   */
  private class ConflictListModel extends DefaultListModel {
    public void fireContentsChanged(MergeWorkspacePanel.FeatureConflictRecord fcr) {
      for (int i = 0; i < getSize(); i++) {
        MergeWorkspacePanel.FeatureConflictRecord cr = (MergeWorkspacePanel.FeatureConflictRecord)get(i);
        if (cr == fcr)
          super.fireContentsChanged(this, i, i); 
      } 
    }
  }
  
  /**
   * Per-feature state: the layer name and key it groups by, its descriptors, the padded view used
   * for the canvas window, and the small active layer that holds its child and parent features
   * once it has been displayed.
   */
  private class FeatureConflictRecord {
    private String layer = null;
    
    private String key = null;
    
    private Boolean resolved = Boolean.valueOf(false);
    
    private Vector<FeatureConflictDescriptor> conflicts = null;
    
    private Rectangle2D conflictView = null;
    
    private AbstractDataSetLayer activeLayer = null;
    
    public void setKey(String key) { this.key = key; }
    
    public String getKey() { return this.key; }
    
    public void setResolved(Boolean resolved) { this.resolved = resolved; }
    
    public Boolean isResolved() { return this.resolved; }
    
    public void setLayer(String layer) { this.layer = layer; }
    
    public String getLayer() { return this.layer; }
    
    public void setConflicts(Vector<FeatureConflictDescriptor> conflicts) { this.conflicts = conflicts; }
    
    public Vector<FeatureConflictDescriptor> getConflicts() { return this.conflicts; }
    
    public void setConflictView(Rectangle2D conflictView) { this.conflictView = conflictView; }
    
    public Rectangle2D getConflictView() { return this.conflictView; }
    
    public void setActiveLayer(AbstractDataSetLayer activeLayer) { this.activeLayer = activeLayer; }
    
    public AbstractDataSetLayer getActiveLayer() { return this.activeLayer; }
  }
  
  private class ConflictListCellRenderer extends DefaultListCellRenderer {
    /**
     * Each row shows the record key next to a check icon when resolved and a delete icon
     * otherwise; the value must be a FeatureConflictRecord.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      MergeWorkspacePanel.FeatureConflictRecord r = (MergeWorkspacePanel.FeatureConflictRecord)value;
      if (r.isResolved()) {
        setIcon(MergeWorkspacePanel.this.resolvedImage);
      } else {
        setIcon(MergeWorkspacePanel.this.unresolvedImage);
      } 
      setText(r.getKey());
      // The key text sits to the right of the resolved or unresolved icon.
      setHorizontalTextPosition(SwingConstants.RIGHT);
      return this;
    }
  }
  
  /**
   * Lays out a three-column grid of attribute label, session value and LIVE value. Spatial rows
   * come first, under the canvas and the two "All" boxes, and the remaining rows follow sorted by
   * attribute name. It also turns canvas selections into radio choices.
   */
  private class ConflictAttributeSelectionPanel extends JPanel implements ItemListener, SelectionListener {
    JCheckBox allChild = null;
    
    JCheckBox allParent = null;
    
    ArrayList<MergeWorkspacePanel.AttrDisplay> childElems = null;
    
    ArrayList<MergeWorkspacePanel.AttrDisplay> parentElems = null;
    
    Hashtable<String, MergeWorkspacePanel.AttrDisplay> geomDisplays = null;
    
    /**
     * Builds one row per descriptor of the record, using sessionName as the key of the child
     * feature on the canvas.
     */
    public ConflictAttributeSelectionPanel(MergeWorkspacePanel.FeatureConflictRecord record, String sessionName) {
      this.allChild = new JCheckBox(MessagesBundle.getMessage("All") + " " + MergeWorkspacePanel.this.editSession.getName());
      this.allParent = new JCheckBox(MessagesBundle.getMessage("All") + " LIVE");
      Vector<FeatureConflictDescriptor> conflicts = record.getConflicts();
      // A record without descriptors leaves the panel empty, with no layout and no listeners.
      if (conflicts == null || conflicts.size() == 0)
        return; 
      setLayout(new GridBagLayout());
      this.allChild.addItemListener(this);
      this.allParent.addItemListener(this);
      JPanel allChildPanel = new JPanel();
      allChildPanel.setLayout(new GridBagLayout());
      JPanel allParentPanel = new JPanel();
      allParentPanel.setLayout(new GridBagLayout());
      allChildPanel.add(this.allChild, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      allParentPanel.add(this.allParent, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      // Running grid row; each helper call and header adds to it, so the order of the add calls
      // decides the vertical order.
      int gY = 0;
      boolean headerAdded = false;
      this.childElems = new ArrayList<MergeWorkspacePanel.AttrDisplay>(conflicts.size());
      this.parentElems = new ArrayList<MergeWorkspacePanel.AttrDisplay>(conflicts.size());
      for (FeatureConflictDescriptor fcd : conflicts) {
        if (MergeWorkspacePanel.this.isSpatialObject(fcd.getChildValue())) {
          // The header is added once: the canvas spans all three columns, and the "All" check
          // boxes go in a row below it, above the session and LIVE columns.
          if (!headerAdded) {
            MergeWorkspacePanel.this.miniCanvas.getMapRegion().setDataWindow(record.getConflictView());
            add(MergeWorkspacePanel.this.miniCanvas, new GridBagConstraints(0, gY, 3, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            gY++;
            add(allChildPanel, new GridBagConstraints(1, gY, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            add(allParentPanel, new GridBagConstraints(2, gY, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            gY++;
            headerAdded = true;
          } 
          if (this.geomDisplays == null)
            this.geomDisplays = new Hashtable<String, MergeWorkspacePanel.AttrDisplay>(); 
          Layer layer = MergeWorkspacePanel.this.editSession.getLayers().getLayerByName(record.getLayer());
          // A background layer is built once per layer name, from an empty data set named
          // "background" that reuses the source layer's data source and table, key and spatial
          // column properties, drawn in the gray style.
          if (MergeWorkspacePanel.this.backgroundLayers != null && MergeWorkspacePanel.this.backgroundLayers.get(record.getLayer()) == null) {
            AbstractDataSet ads = null;
            if (fcd.getChildValue() instanceof JGeometry) {
              ads = new GeometrySet();
            } else if (fcd.getChildValue() instanceof AnnotationText) {
              ads = new AnnotationTextSet();
            } 
            ads.setName("background");
            AbstractIndexedDataSet indexedSet = null;
            AbstractDataSetProducer idxProd = null;
            AbstractDataSetLayer idxLayer = null;
            if (fcd.getChildValue() instanceof JGeometry) {
              indexedSet = new IndexedGeometrySet((GeometrySet)ads);
              idxLayer = new GeometrySetLayer(MergeWorkspacePanel.this.miniCanvas, (IndexedGeometrySet)indexedSet);
              idxProd = new GeometrySetProducer((GeometrySetLayer)idxLayer);
            } else if (fcd.getChildValue() instanceof AnnotationText) {
              indexedSet = new IndexedAnnotationTextSet((AnnotationTextSet)ads);
              idxLayer = new AnnotationTextSetLayer(MergeWorkspacePanel.this.miniCanvas, (IndexedAnnotationTextSet)indexedSet);
              idxProd = new AnnotationTextSetProducer((AnnotationTextSetLayer)idxLayer);
            } 
            int srid = MergeWorkspacePanel.this.getSpatialObjectSRID(fcd.getChildValue());
            idxProd.setTargetSRID(srid);
            idxLayer.setName(ads.getName());
            idxLayer.setSRID(srid);
            idxLayer.setDataSource(((AbstractDataSetLayer)layer).getDataSource());
            idxLayer.setGeoDataProducer(idxProd);
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable", layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable"));
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn"));
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn", layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn"));
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle", MergeWorkspacePanel.this.backgroundFeaturesStyle);
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderOnMapviewer", Boolean.toString(false));
            MergeWorkspacePanel.this.backgroundLayers.put(record.getLayer(), idxLayer);
          } 
          // The active layer is built once per record and reused when the record is shown again.
          // It holds the child feature keyed by the session name and the parent feature keyed
          // "LIVE", which is how addConflict and the selection lookup find them.
          if (record.getActiveLayer() == null) {
            AbstractFeature childFeature = null;
            AbstractFeature parentFeature = null;
            AbstractIndexedDataSet indexedSet = null;
            AbstractDataSetLayer idxLayer = null;
            if (fcd.getChildValue() instanceof JGeometry) {
              childFeature = new GeometryFeature();
              parentFeature = new GeometryFeature();
              indexedSet = new IndexedGeometrySet(new GeometrySet());
              idxLayer = new GeometrySetLayer(MergeWorkspacePanel.this.miniCanvas, (IndexedGeometrySet)indexedSet);
            } else if (fcd.getChildValue() instanceof AnnotationText) {
              childFeature = new AnnotationTextFeature();
              parentFeature = new AnnotationTextFeature();
              ((AnnotationTextSet)((AnnotationTextSetLayer)MergeWorkspacePanel.this.backgroundLayers.get(record.getLayer())).getIndexedDataSet().getDataSet()).getMetadata();
              indexedSet = new IndexedAnnotationTextSet(new AnnotationTextSet());
              idxLayer = new AnnotationTextSetLayer(MergeWorkspacePanel.this.miniCanvas, (IndexedAnnotationTextSet)indexedSet);
            } 
            childFeature.setSpatialAttribute(fcd.getChildValue());
            childFeature.setAttribute("key", Field.createField(sessionName, "string"));
            childFeature.setLayer((Layer)idxLayer);
            parentFeature.setSpatialAttribute(fcd.getParentValue());
            parentFeature.setAttribute("key", Field.createField("LIVE", "string"));
            parentFeature.setLayer((Layer)idxLayer);
            int srid = MergeWorkspacePanel.this.getSpatialObjectSRID(fcd.getChildValue());
            idxLayer.setName("active");
            idxLayer.setSRID(srid);
            idxLayer.setDataSource(((AbstractDataSetLayer)layer).getDataSource());
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable", layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable"));
            // The key column is set to "key" because the two features carry their workspace name
            // in that attribute rather than a table key.
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", "key");
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn", layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn"));
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle", MergeWorkspacePanel.this.activeFeaturesStyle);
            idxLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderOnMapviewer", Boolean.toString(false));
            // If appending fails, an error is shown, but the record still keeps this layer as its
            // active layer. A parent side without a value (e.g. deleted in LIVE) gets no feature.
            try {
              indexedSet.appendFeature(childFeature);
              if (fcd.getParentValue() != null)
                indexedSet.appendFeature(parentFeature);
            } catch (Exception ex) {
              ErrorDialog.showErrorDialog(ex, this, "Could not append features", "Error", JOptionPane.WARNING_MESSAGE);
            } 
            record.setActiveLayer(idxLayer);
          } 
          addConflict(record, fcd, gY);
          gY++;
        } 
      } 
      // When the previous record is from the same layer name, only its active layer is removed;
      // otherwise all layers tagged "dataLayer" are removed and this layer's background is added.
      // The active layer then goes one position above the data layers.
      if (MergeWorkspacePanel.this.miniCanvas != null && record.getActiveLayer() != null) {
        LayerManager lm = MergeWorkspacePanel.this.miniCanvas.getLayerManager();
        if (MergeWorkspacePanel.this.previousRecord != null && MergeWorkspacePanel.this.previousRecord.getLayer() == record.getLayer()) {
          lm.remove(MergeWorkspacePanel.this.previousRecord.getActiveLayer());
        } else {
          lm.removeAll(lm.filterSetByTags(new String[] { "dataLayer" }));
          lm.add(MergeWorkspacePanel.this.backgroundLayers.get(record.getLayer()), MapConstants.POSITION_DATA_LAYERS);
          lm.tag(MergeWorkspacePanel.this.backgroundLayers.get(record.getLayer()), "dataLayer");
        } 
        lm.add(record.getActiveLayer(), Integer.valueOf(MapConstants.POSITION_DATA_LAYERS.intValue() + 1));
        // The "selectionLayer" tag together with the listener below makes picks on this layer
        // reach selectionChanged; listeners added by earlier panels for the same record stay
        // registered.
        lm.tag((Layer)record.getActiveLayer(), "selectionLayer");
        lm.tag((Layer)record.getActiveLayer(), "dataLayer");
        record.getActiveLayer().addSelectionListener(this);
        MergeWorkspacePanel.this.previousRecord = record;
      } 
      // Sorts the record's own descriptor vector in place, ignoring case, so the order persists in
      // the record; spatial rows were already added and keep their earlier order.
      Collections.sort(conflicts, new Comparator<FeatureConflictDescriptor>() {
            public int compare(FeatureConflictDescriptor o1, FeatureConflictDescriptor o2) { return o1.getAttribute().compareToIgnoreCase(o2.getAttribute()); }
          });
      for (FeatureConflictDescriptor fcd : conflicts) {
        if (!MergeWorkspacePanel.this.isSpatialObject(fcd.getChildValue())) {
          // With no spatial rows, the "All" boxes still form a header row, this time at the top
          // without a canvas.
          if (!headerAdded) {
            add(allChildPanel, new GridBagConstraints(1, gY, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            add(allParentPanel, new GridBagConstraints(2, gY, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            gY++;
            headerAdded = true;
          } 
          addConflict(record, fcd, gY);
          gY++;
        } 
      } 
      // Without the canvas to take up spare height, three weighted filler panels fill the last row
      // so that the rows stay at the top.
      if (MergeWorkspacePanel.this.miniCanvas == null || record.getActiveLayer() == null) {
        add(new JPanel(), new GridBagConstraints(0, gY, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(new JPanel(), new GridBagConstraints(1, gY, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(new JPanel(), new GridBagConstraints(2, gY, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      } 
    }
    
    /**
     * Adds one row for a descriptor. Deleted sides read "DELETED", spatial sides read the session
     * name or "LIVE", and other values show their String.valueOf text, so a null value reads
     * "null".
     */
    private void addConflict(MergeWorkspacePanel.FeatureConflictRecord record, FeatureConflictDescriptor fcd, int gY) {
      Object childValue = fcd.getChildValue();
      GeoObject childGeo = null;
      if (fcd.isChildRecordDeleted()) {
        childValue = "DELETED";
      } else if (MergeWorkspacePanel.this.isSpatialObject(childValue)) {
        childValue = MergeWorkspacePanel.this.editSession.getName();
        childGeo = record.getActiveLayer().getIndexedDataSet().getAbstractFeature(MergeWorkspacePanel.this.editSession.getName());
      } 
      Object parentValue = fcd.getParentValue();
      GeoObject parentGeo = null;
      if (fcd.isParentRecordDeleted()) {
        parentValue = "DELETED";
      } else if (MergeWorkspacePanel.this.isSpatialObject(parentValue)) {
        parentValue = "LIVE";
        parentGeo = record.getActiveLayer().getIndexedDataSet().getAbstractFeature("LIVE");
      } 
      boolean childSelected = false;
      boolean parentSelected = false;
      // Restores an earlier choice: "CHILD" selects the session side, and any other non-null value
      // selects the LIVE side.
      if (fcd.getResolveWorkspace() != null) {
        if (fcd.getResolveWorkspace().equals("CHILD")) {
          childSelected = true;
        } else {
          parentSelected = true;
        } 
      } 
      JPanel attrDisplay = new JPanel();
      attrDisplay.setLayout(new GridBagLayout());
      attrDisplay.add(new JLabel(fcd.getAttribute()), new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      // One button group per attribute keeps its two sides exclusive. The child side gets
      // allParent as its box to untick, and the parent side gets allChild.
      ButtonGroup bg = new ButtonGroup();
      MergeWorkspacePanel.AttrDisplay childDisplay = new MergeWorkspacePanel.AttrDisplay(String.valueOf(childValue), childSelected, bg, this.allParent, record, fcd, "CHILD");
      MergeWorkspacePanel.AttrDisplay parentDisplay = new MergeWorkspacePanel.AttrDisplay(String.valueOf(parentValue), parentSelected, bg, this.allChild, record, fcd, "PARENT");
      // Maps feature key text to its row, so that a pick on the canvas can select the matching
      // radio in selectionChanged.
      if (childGeo != null)
        this.geomDisplays.put(childGeo.getKey().toString(), childDisplay); 
      if (parentGeo != null)
        this.geomDisplays.put(parentGeo.getKey().toString(), parentDisplay); 
      // When the record has an active layer, every row, spatial or not, is linked to the child and
      // parent features for hover highlighting.
      if (record.getActiveLayer() != null) {
        GeoObject childHover = record.getActiveLayer().getIndexedDataSet().getAbstractFeature(MergeWorkspacePanel.this.editSession.getName());
        if (childHover != null) {
          childDisplay.setCanvas(MergeWorkspacePanel.this.miniCanvas);
          childDisplay.setLinkedObj(childHover);
        } 
        GeoObject parentHover = record.getActiveLayer().getIndexedDataSet().getAbstractFeature("LIVE");
        if (parentHover != null) {
          parentDisplay.setCanvas(MergeWorkspacePanel.this.miniCanvas);
          parentDisplay.setLinkedObj(parentHover);
        } 
      } 
      this.childElems.add(childDisplay);
      this.parentElems.add(parentDisplay);
      // Only when the panel uses the look-and-feel default background do odd rows take
      // "Table.alternateRowColor"; for example gY 3 is shaded and gY 4 is not.
      Color background = getBackground();
      if (background == null || background instanceof javax.swing.plaf.UIResource) {
        Color alternateColor = UIManager.getColor("Table.alternateRowColor");
        if (alternateColor != null && gY % 2 != 0)
          background = alternateColor; 
      } 
      attrDisplay.setBackground(background);
      childDisplay.setBackground(background);
      parentDisplay.setBackground(background);
      add(attrDisplay, new GridBagConstraints(0, gY, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      add(childDisplay, new GridBagConstraints(1, gY, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      add(parentDisplay, new GridBagConstraints(2, gY, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    /**
     * State change 1 is ItemEvent.SELECTED. Ticking one "All" box unticks the other and selects
     * every radio in its column, and each radio's own listener then records the choice; unticking
     * does nothing.
     */
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == 1) {
        ArrayList<MergeWorkspacePanel.AttrDisplay> toSelect = null;
        JCheckBox toDeselect = null;
        if (e.getSource() == this.allChild) {
          toSelect = this.childElems;
          toDeselect = this.allParent;
        } else if (e.getSource() == this.allParent) {
          toSelect = this.parentElems;
          toDeselect = this.allChild;
        } 
        if (toSelect != null && toDeselect != null) {
          toDeselect.setSelected(false);
          for (MergeWorkspacePanel.AttrDisplay elem : toSelect)
            elem.setSelected(true); 
        } 
      } 
    }
    
    public void selectionChanged(SelectionEvent e) {
      // Canvas listeners from earlier panels stay registered, so only the panel currently shown
      // reacts.
      if (MergeWorkspacePanel.this.attrSelectPane != this)
        return; 
      List<GeoObject> selected = MergeWorkspacePanel.this.miniCanvas.getLayerManager().getAllSelections();
      // Only a single picked object is mapped to a row; zero or several selections are ignored.
      if (selected.size() != 1)
        return; 
      MergeWorkspacePanel.AttrDisplay ad = this.geomDisplays.get(selected.get(0).getKey().toString());
      if (ad != null)
        ad.setSelected(true); 
      // The pick is cleared after it has been turned into a radio choice, so no selection stays on
      // the map.
      MergeWorkspacePanel.this.miniCanvas.getLayerManager().clearAllSelections();
    }
  }
  
  /**
   * One side of one attribute: a radio button tied to a descriptor, the workspace name it writes
   * ("CHILD" or "PARENT"), the opposite "All" box, and optionally a feature to highlight on hover.
   */
  private class AttrDisplay extends JPanel implements ItemListener, MouseListener {
    MergeWorkspacePanel.FeatureConflictRecord record = null;
    
    FeatureConflictDescriptor fcd = null;
    
    String resolveWorkspace = null;
    
    JRadioButton radio = null;
    
    JCheckBox deselect = null;
    
    MapCanvas canvas = null;
    
    GeoObject linkedObj = null;
    
    public AttrDisplay(String value, boolean selected, ButtonGroup bg, JCheckBox deselect, MergeWorkspacePanel.FeatureConflictRecord record, FeatureConflictDescriptor fcd, String resolveWorkspace) {
      this.deselect = deselect;
      this.record = record;
      this.fcd = fcd;
      this.resolveWorkspace = resolveWorkspace;
      setLayout(new GridBagLayout());
      this.radio = new JRadioButton(value, selected);
      add(this.radio, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      this.radio.addItemListener(this);
      this.radio.addMouseListener(this);
      bg.add(this.radio);
    }
    
    /**
     * Changes the radio only when its state differs from the requested state.
     */
    public void setSelected(boolean selected) {
      if (this.radio.isSelected() != selected)
        this.radio.setSelected(selected); 
    }
    
    /**
     * On selection it records this side in the descriptor. If the record is not yet resolved, it
     * stops at the first descriptor still without a choice; otherwise it marks the record
     * resolved, enables OK and redraws its list row.
     */
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == 1) {
        // Choosing any single value unticks the opposite "All" box; for example picking a LIVE
        // value unticks the session's "All" box.
        this.deselect.setSelected(false);
        this.fcd.setResolveWorkspace(this.resolveWorkspace);
        if (!this.record.isResolved()) {
          for (FeatureConflictDescriptor fcd : this.record.getConflicts()) {
            if (fcd.getResolveWorkspace() == null)
              return; 
          } 
          this.record.setResolved(Boolean.valueOf(true));
          if (MergeWorkspacePanel.this.anySolved())
            MergeWorkspacePanel.this.dlg.getOkButton().setEnabled(true); 
          MergeWorkspacePanel.this.listModel.fireContentsChanged(this.record);
        } 
      } 
    }
    
    /**
     * Clicking the radio selects it and moves keyboard focus to it.
     */
    public void mouseClicked(MouseEvent e) {
      this.radio.setSelected(true);
      this.radio.requestFocusInWindow();
    }
    
    public void mousePressed(MouseEvent e) {}
    
    public void mouseReleased(MouseEvent e) {}
    
    /**
     * Entering the radio highlights its linked feature on that feature's layer, if the layer
     * supports hovering; leaving clears the highlight.
     */
    public void mouseEntered(MouseEvent e) {
      if (this.canvas != null && this.linkedObj != null) {
        Layer l = this.linkedObj.getLayer();
        if (l instanceof HoverableLayer) {
          ArrayList<GeoObject> list = new ArrayList<GeoObject>(1);
          list.add(this.linkedObj);
          ((HoverableLayer)l).setHover(list);
        } 
      } 
    }
    
    public void mouseExited(MouseEvent e) {
      if (this.canvas != null && this.linkedObj != null) {
        Layer l = this.linkedObj.getLayer();
        if (l instanceof HoverableLayer)
          ((HoverableLayer)l).clearHover(); 
      } 
    }
    
    public void setCanvas(MapCanvas canvas) { this.canvas = canvas; }
    
    public MapCanvas getCanvas() { return this.canvas; }
    
    public void setLinkedObj(GeoObject linkedObj) { this.linkedObj = linkedObj; }
    
    public GeoObject getLinkedObj() { return this.linkedObj; }
  }
}
