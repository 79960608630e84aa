/*
 * A toolbar of topology editing buttons that work on the map layer tagged "targetLayer". Most
 * buttons build a fresh PenTool, TopoPrimitivePickTool or TopoChildFeaturePickTool, give it a
 * modifier string and the main app, and install it through the main app's setTool. Two plain
 * buttons act at once instead: one builds or extends a higher-level feature from the child layer's
 * selection, and one opens a dialog listing a feature's primitives. The constructor fills the
 * inherited buttons array, wires the listeners, adds the buttons to the pane and then calls
 * updateUIStatus. updateButtonsStatus enables buttons from the target layer's topology level and
 * the selection counts in that layer and its child layer.
 */
package oracle.mdeditor.ui.actiongroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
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
import oracle.maps.tools.TopoChildFeaturePickTool;
import oracle.maps.tools.TopoPrimitivePickTool;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.TopoFeaturePrimitivesPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.index.topology.IndexedTopologySet;
import oracle.spatial.edit.layer.TopologySetLayer;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.edit.model.topology.TopologySet;

/**
 * Each handler reaches the canvas and main app through the inherited getMapCanvas and getMainApp,
 * and does nothing when getMapCanvas returns null.
 */
public class TopologyToolsPane extends BasicToolsPane {

	private JToggleButton addnode = new JToggleButton(
			Icons.getIcon("addtoponode.png"));
	private JToggleButton addedge = new JToggleButton(
			Icons.getIcon("addtopoline.png"));
	private JToggleButton addface = new JToggleButton(
			Icons.getIcon("addtopoface.png"));
	private JToggleButton remnode = new JToggleButton(
			Icons.getIcon("remtoponode.png"));
	private JToggleButton remedge = new JToggleButton(
			Icons.getIcon("remtopoline.png"));
	private JToggleButton addprimitofeat = new JToggleButton(
			Icons.getIcon("connect_ena.png"));
	private JToggleButton remprimifromfeat = new JToggleButton(
			Icons.getIcon("disconnect_ena.png"));
	/**
	 * A JButton rather than a toggle, so the constructor's final loop keeps it out of the shared
	 * tools button group; the same holds for viewfeatprimi.
	 */
	private JButton createfromlowlevfeat = new JButton(
			Icons.getIcon("addtopofeathier.png"));
	private JToggleButton addchildfeattohighfeat = new JToggleButton(
			Icons.getIcon("addtopochild.png"));
	private JToggleButton remchildfeatfromhighfeat = new JToggleButton(
			Icons.getIcon("remtopochild.png"));
	private JButton viewfeatprimi = new JButton(
			Icons.getIcon("viewtopoprim.png"));

	public TopologyToolsPane( MainAppPanel mainApp )
	{
		super( mainApp);
		// The order of this array is the order in which the final loop adds the buttons to the
		// pane.
		buttons = new AbstractButton[] { addnode, addedge,
				addface, remnode, remedge,
				addprimitofeat, remprimifromfeat, 
				createfromlowlevfeat,
				addchildfeattohighfeat, remchildfeatfromhighfeat,
				viewfeatprimi };

		setName(MessagesBundle.getMessage("Topology_tools"));

		addnode.setToolTipText(MessagesBundle
				.getMessage("Tooltip_topo_add_node_primitive"));
		// Every click builds a new tool. The modifier and main app are set before setTool, so the
		// tool is fully configured when it becomes active.
		addnode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if (canvas != null) {
					PenTool penTool = new PenTool(canvas);
					penTool.setModifier("penpoint");
					penTool.setMainApp( getMainApp() );
					getMainApp().setTool(penTool);
				}
			}

		});

		addedge.setToolTipText(MessagesBundle
				.getMessage("Tooltip_topo_add_edge_primitive"));
		addedge.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if (canvas != null) {
					PenTool penTool = new PenTool(canvas);
					// An open path, so the pen draws a polyline for an edge; the face handler
					// below sets a closed path instead.
					penTool.setAsClosedPath(false);
					penTool.setModifier("addlinkoredge");
					penTool.setMainApp( getMainApp() );
					getMainApp().setTool(penTool);
				}
			}

		});

		addface.setToolTipText(MessagesBundle
				.getMessage("Tooltip_topo_add_face_primitive"));
		addface.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if (canvas != null) {
					PenTool penTool = new PenTool(canvas);
					penTool.setAsClosedPath(true);
					penTool.setModifier("addface");
					penTool.setMainApp( getMainApp() );
					getMainApp().setTool(penTool);
				}
			}

		});
		remnode.setToolTipText(MessagesBundle
				.getMessage("Tooltip_topo_remove_node_primitive"));
		remnode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if (canvas != null) {
					// The four primitive pick buttons share TopoPrimitivePickTool and differ only
					// in the modifier string handed to it.
					TopoPrimitivePickTool topoTool = new TopoPrimitivePickTool(
							canvas);
					topoTool.setModifier("removenode");
					topoTool.setMainApp(getMainApp());
					getMainApp().setTool(topoTool);
				}

			}

		});

		remedge.setToolTipText(MessagesBundle
				.getMessage("Tooltip_topo_remove_edge_primitive"));
		remedge.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if (canvas != null) {
					TopoPrimitivePickTool topoTool = new TopoPrimitivePickTool(
							canvas);
					topoTool.setModifier("removelinkoredge");
					topoTool.setMainApp(getMainApp());
					getMainApp().setTool(topoTool);
				}

			}

		});

		addprimitofeat.setToolTipText(MessagesBundle
				.getMessage("Tooltip_topo_add_primitive"));
		addprimitofeat.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if (canvas != null) {
					TopoPrimitivePickTool topoTool = new TopoPrimitivePickTool(
							canvas);
					topoTool.setModifier("assignprimitive");
					topoTool.setMainApp(getMainApp());
					getMainApp().setTool(topoTool);
				}

			}

		});

		remprimifromfeat.setToolTipText(MessagesBundle
				.getMessage("Tooltip_topo_remove_primitive"));
		remprimifromfeat.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if (canvas != null) {
					TopoPrimitivePickTool topoTool = new TopoPrimitivePickTool(
							canvas);
					topoTool.setModifier("removeprimitive");
					topoTool.setMainApp(getMainApp());
					getMainApp().setTool(topoTool);
				}

			}

		});
		
		createfromlowlevfeat.setToolTipText(MessagesBundle
				.getMessage("Tooltip_create_from_low_level_features"));
		createfromlowlevfeat.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// If exactly one target feature is selected, the child-layer selection is assigned
				// to it; if none or several are selected, a new feature is built from the child
				// selection. Missing canvas, child layer or child selection ends the handler with
				// no change.
				MapCanvas canvas = getMapCanvas();
				if( canvas == null )
					return;
				Layer targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
				TopologySetLayer tl = (TopologySetLayer)targetLayer;
				TopologySetLayer childLayer = tl.getChildLayer();
				if( childLayer == null )
					return;
				List<GeoObject> childSelected = childLayer.getSelection();
				if (childSelected == null || childSelected.size() < 1)
					return;
				// The topology layer id and type from this metadata are copied onto the new
				// feature's geometry.
				TopologyMetadata topoMeta = ((TopologySet)tl.getIndexedDataSet().getDataSet()).getMetadata();

				List<GeoObject> selected = tl.getSelection();
				boolean newFeature = true;
				// For example, a target selection of size 1 gives newFeature false, while sizes 0
				// or 2 both give true and create a new feature.
				if ( selected != null && selected.size() == 1 )
					newFeature = false;

				Field[] fields = null;
				if (newFeature) {
					// Attribute fields are fetched only for a new feature; a null or empty result
					// returns before anything is built or inserted.
					fields = tl.getFieldsForFeature(null, false);
					if (fields == null || fields.length == 0)
						return;
				}
				String keyColumn = tl.getIndexedDataSet().getDataSet().getKeyColumn();
				if (newFeature) {
					TopologyFeature tfeat = new TopologyFeature();
					TopologyGeometry tpgeom = new TopologyGeometry();
					tpgeom.setLayerId(topoMeta.getTopoLayerId());
					tpgeom.setTopoType(topoMeta.getTopoLayerType());
					// The geometry gets a temporary id from the static counter on
					// TopologySetLayer.
					tpgeom.setId(TopologySetLayer.getNextTemporaryTopoGeometryId());
					for (int i = 0; i < childSelected.size(); i++) {
						TopologyFeature feat = (TopologyFeature)childSelected.get(i);
						TopologyGeometry featgeom = feat.getSpatialAttribute();
						// Child features with no spatial attribute are skipped, so only children
						// with a layer id and id are referenced.
						if (featgeom != null)
							tpgeom.addChildFeature(featgeom.getLayerId(),
									featgeom.getId());
					}
					tfeat.setTopologyModel( tl.getIndexedTopologyModel().getTopologyModel() );
					tfeat.setSpatialAttribute(tpgeom);
					tfeat.setAttributes(fields);
					// The key comes from the key-column attribute of the fields just set, and the
					// same string is used as the feature's key and as the insert key.
					String fkey = tfeat.getAttribute(keyColumn).getValue().toString();
					tfeat.setKey(fkey);
					tfeat.setLayer(tl);

					// An insert failure is shown to the user as a warning dialog with the
					// exception's message rather than being rethrown.
					try {
						tl.insertObject(fkey, tfeat);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(canvas.getFrameForDialog(),
								ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
					}
				} else {
					// The one selected target feature receives the children; its key is read from
					// the key column the same way as for a new feature.
					TopologyFeature tfeat = (TopologyFeature) selected.get(0);
					String fkey = tfeat.getAttribute(keyColumn).getValue().toString();

					try {
						// Each child with a spatial attribute becomes a descriptor of its layer id
						// and id; children without one are skipped.
						ArrayList<TopoChildFeatureDescriptor> childs = new ArrayList<TopoChildFeatureDescriptor>();
						for (int i = 0; i < childSelected.size(); i++) {
							TopologyFeature feat = (TopologyFeature) childSelected
									.get(i);
							TopologyGeometry featgeom = feat.getSpatialAttribute();
							if (featgeom != null) {
								TopoChildFeatureDescriptor tcfd = new TopoChildFeatureDescriptor(
										featgeom.getLayerId(), featgeom.getId());
								childs.add(tcfd);
							}
						}
						tl.assignChildFeaturesToFeature(
								fkey,
								childs.toArray(new TopoChildFeatureDescriptor[childs
										.size()]));
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(canvas.getFrameForDialog(),
								ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
					}

				}
			}

		});

		addchildfeattohighfeat.setToolTipText(MessagesBundle
				.getMessage("Tooltip_topo_add_child_feature"));
		addchildfeattohighfeat.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if (canvas != null) {
					TopoChildFeaturePickTool topoTool = new TopoChildFeaturePickTool(
							canvas);
					// ADD_EDIT_MODE pairs with the "assignchildfeature" modifier; the removal
					// button below uses REMOVE_EDIT_MODE with "removechildfeature".
					topoTool.setEditMode(TopoChildFeaturePickTool.ADD_EDIT_MODE );
					topoTool.setModifier("assignchildfeature");
					topoTool.setMainApp(getMainApp());
					getMainApp().setTool(topoTool);
				}

			}

		});
		
		remchildfeatfromhighfeat.setToolTipText(MessagesBundle
				.getMessage("Tooltip_topo_remove_child_feature"));
		remchildfeatfromhighfeat.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if (canvas != null) {
					TopoChildFeaturePickTool topoTool = new TopoChildFeaturePickTool(
							canvas);
					topoTool.setEditMode(TopoChildFeaturePickTool.REMOVE_EDIT_MODE );
					topoTool.setModifier("removechildfeature");
					topoTool.setMainApp(getMainApp());
					getMainApp().setTool(topoTool);
				}

			}

		});

		viewfeatprimi.setToolTipText(MessagesBundle
				.getMessage("Tooltip_view_feature_primitives"));		
		viewfeatprimi.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MapCanvas canvas = getMapCanvas();
				if( canvas == null )
					return;
				// A null target layer or an empty selection ends the handler; when several
				// features are selected, only the first is shown.
				TopologySetLayer layer = (TopologySetLayer)canvas.getLayerManager().getLayerByTag("targetLayer");
				if( layer == null )
					return;
				List<GeoObject> objects = layer.getSelection();
				if( objects == null || objects.size() == 0 )
					return;
				TopologyFeature feat = (TopologyFeature)objects.get(0);
				// The panel gets the layer's indexed data set as an IndexedTopologySet together
				// with the feature and the canvas.
				TopoFeaturePrimitivesPanel ivp = new TopoFeaturePrimitivesPanel((IndexedTopologySet)layer.getIndexedDataSet(), 
						feat, canvas);
				OlafDialog ivpDlg = new OlafDialog(canvas.getFrameForDialog(),
						MessagesBundle.getMessage("Topology_primitives"), ivp, 0.9f);
				ivpDlg.setSize(360, 340);
				ivpDlg.setAsCloseSelection(true);
				ivpDlg.setVisible( true );
				ivpDlg.dispose();
			}

		});

		
		// Only toggle buttons join the main app's shared "toolsBG" group, which lets at most one
		// of them be selected at a time; every button is still added to the pane.
		ButtonGroup grp = mainApp.getButtonGroup("toolsBG");
		for (AbstractButton btn : this.buttons) {
				if( btn instanceof JToggleButton )
					grp.add(btn);
		    add(btn);
		}
		// Called last, so every button is already in the array and on the pane before the status
		// is set.
		updateUIStatus();		
	}
	
	/**
	 * Enables buttons from the target layer's level and selection. With no canvas, or a target
	 * that is not a TopologySetLayer, it returns early and every button keeps its current state.
	 */
	@Override
	public void updateButtonsStatus()
	{
		MapCanvas canvas = getMapCanvas();
		if( canvas == null )
			return;
		LayerManager lm = canvas.getLayerManager();
		Layer targetLayer = lm.getLayerByTag("targetLayer");
		if( !(targetLayer instanceof TopologySetLayer) )
			return;
		List<GeoObject> targetSelected = null;
		List<GeoObject> nonTargetSelected = null;
		TopologySetLayer tplayer = (TopologySetLayer)targetLayer;
		TopologySet set = (TopologySet)tplayer.getIndexedDataSet().getDataSet();
		// Both values stay 0 when the metadata is null, so such a layer is handled like a level-0
		// layer.
		int layerLevel = 0;
		int childLayerId = 0;		
		TopologyMetadata metadata = set.getMetadata();
        if( metadata != null )
        {
        	layerLevel = metadata.getTopoLayerLevel();
        	childLayerId = metadata.getChildLayerId();            
        }
        TopologySetLayer childLayer = tplayer.getChildLayer();
        // nonTargetSelected stays null when the target has no child layer, which later disables
        // feature creation.
        if( childLayer != null )
			nonTargetSelected = childLayer.getSelection();
		targetSelected = ((TopologySetLayer)targetLayer).getSelection();
		// At level 0, the primitive tools are used and all three hierarchy buttons are disabled.
		// With 0 features selected, node, edge and face add and remove tools plus addprimitofeat
		// are on. With exactly 1, only addprimitofeat, remprimifromfeat and viewfeatprimi are on.
		// With 2 or more, all primitive tools are off.
		if( layerLevel == 0)
		{
			addprimitofeat.setEnabled(true);
			remprimifromfeat.setEnabled(true);
			if (targetSelected.size() < 1) {
				addnode.setEnabled(true);
				addedge.setEnabled(true);
				addface.setEnabled(true);
				remnode.setEnabled(true);
				remedge.setEnabled(true);
				remprimifromfeat.setEnabled(false);
                viewfeatprimi.setEnabled(false);
			} else {
				addnode.setEnabled(false);
				addedge.setEnabled(false);
				addface.setEnabled(false);
				remnode.setEnabled(false);
				remedge.setEnabled(false);
				if (targetSelected.size() > 1) {
					addprimitofeat.setEnabled(false);
					remprimifromfeat.setEnabled(false);
                    viewfeatprimi.setEnabled(false);
				}
				else
				    viewfeatprimi.setEnabled(true);
			}
			createfromlowlevfeat.setEnabled(false);
			addchildfeattohighfeat.setEnabled(false);
			remchildfeatfromhighfeat.setEnabled(false);
		} else if (targetSelected.size() <= 1) {
			addprimitofeat.setEnabled(false);
			remprimifromfeat.setEnabled(false);
			addnode.setEnabled(false);
			addedge.setEnabled(false);
			addface.setEnabled(false);
			remnode.setEnabled(false);
			remedge.setEnabled(false);
			viewfeatprimi.setEnabled(false);
			// Creating a feature needs at least one selected child feature, whether or not a
			// target feature is selected.
			if( nonTargetSelected != null && nonTargetSelected.size() > 0 )
				createfromlowlevfeat.setEnabled(true);
			else
				createfromlowlevfeat.setEnabled(false);
			// Adding or removing child features needs exactly one target feature, because the pick
			// tools edit a single parent.
			if( targetSelected.size() == 1 )
			{
				addchildfeattohighfeat.setEnabled(true);
				remchildfeatfromhighfeat.setEnabled(true);				
			}
			else
			{
				addchildfeattohighfeat.setEnabled(false);
				remchildfeatfromhighfeat.setEnabled(false);
			}
		}
		
	}	

}
