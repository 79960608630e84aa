/*
 * Lets the user pick a child topology feature under the mouse and attach it to, or detach it from,
 * the one selected feature of the layer tagged "targetLayer". Each mouse event resolves the target
 * layer and then the layer whose metadata matches the target's topology name and child layer id.
 * Mouse moves record the first hit there in topoElem, and a click turns that record into an assign
 * or remove call chosen by the modifier. setEditMode with 1 or 2 must come first, and the modifier
 * and main panel must be set before a click acts.
 */
package oracle.maps.tools;

import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SelectableLayer;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.TopologySetLayer;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.edit.model.topology.TopologySet;

public class TopoChildFeaturePickTool extends BasicTool {
  /**
   * The two modifier values processMouseClicked compares against; with any other modifier a click
   * only clears the tool's state.
   */
  public static final String ASSIGNCHILDFEATURE    = "assignchildfeature";
  public static final String UNASSIGNCHIDLFEATURE  = "removechildfeature";
  
  /**
   * Chooses assign or remove on click; it must be non-null by the time a click finds a hovered
   * child and a single selected feature, since equals is called on it.
   */
  private String modifier = null;
  /**
   * Both modes only enable event handling; which action runs is decided by the modifier, not by
   * the mode.
   */
  public static int ADD_EDIT_MODE = 1;
  public static int REMOVE_EDIT_MODE = 2;
  
  private boolean hoverAlwaysOn = true; 
  private Layer targetLayer = null;
  private SelectableLayer selectionLayer = null;
  /**
   * Starts at 0, so handleEvent ignores every event until setEditMode is given ADD_EDIT_MODE or
   * REMOVE_EDIT_MODE.
   */
  private int editMode = 0;
  /**
   * Layer id and feature id of the child last under the cursor; reset on each mouse move, so it is
   * null once the cursor leaves all child features.
   */
  private TopoChildFeatureDescriptor topoElem = null;
  /**
   * Supplies the parent frame for warning dialogs shown on click.
   */
  private MainAppPanel mainApp = null;
  
  public TopoChildFeaturePickTool(MapCanvas mc) {
    super(mc);
    properties.setDefaultProperty("oracle.maps.core.Layer.name", "topochildfeature-pick");
  }
  
  public void setMainApp( MainAppPanel map ) {
    this.mainApp = map;
  }
  
  /**
   * Returns true so other handlers still see the event, and false only after a click has been
   * processed here.
   */
  public boolean handleEvent(EventObject evt) {
    boolean propagate = true;

    if( canvas == null || !(editMode == ADD_EDIT_MODE || editMode == REMOVE_EDIT_MODE) ) 
      return propagate;
    
		if (evt instanceof MouseEvent) {            
      // Looked up again on every event, so retagging a different layer takes effect without
      // resetting the tool.
      targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
      if( targetLayer != null ) {
        if( !targetLayer.isVisible() )
          return propagate;
        
        if( targetLayer instanceof TopologySetLayer ) {
          TopologySetLayer tplayer = (TopologySetLayer)targetLayer;
          TopologySet set = (TopologySet)tplayer.getIndexedDataSet().getDataSet();
          TopologyMetadata metadata = set.getMetadata();
          
          if( metadata == null )
            return propagate;
          
          String topology = metadata.getTopology();
          int layerLevel = metadata.getTopoLayerLevel();
          // Only a nonzero layer level goes on to look for a child layer.
          if( layerLevel == 0 )
            return propagate;
          
          int childLayerId = metadata.getChildLayerId();
          selectionLayer = null;
          
          // find the layer holding the child features of the target topology layer
          Iterator<Layer> iter = canvas.getLayerManager().iterator();
          // The first layer whose topology name matches case-insensitively (for example "ROADS"
          // and "roads") and whose layer id equals childLayerId becomes the selection layer.
          while( iter.hasNext() ) {
            Layer layer = iter.next();
            try {
              if( layer instanceof TopologySetLayer ) {
                TopologySetLayer tpl = (TopologySetLayer)layer;
                TopologySet tpset = (TopologySet)tpl.getIndexedDataSet().getDataSet();
                TopologyMetadata meta = tpset.getMetadata();
                if( meta == null )
                  continue;

                if( !meta.getTopology().equalsIgnoreCase(topology) ) {
                  continue;
                }
                
                if( meta.getTopoLayerId() != childLayerId ) {
                  continue;
                }

                selectionLayer = (SelectableLayer)layer;
                break;
              }              
            } catch( Throwable ex ) {
              return propagate;
            }
          }
       
          if( selectionLayer == null )
            return propagate;
          
          MouseEvent e = (MouseEvent) evt;
          int granularity = 0;

          int id = e.getID();
          if (id == MouseEvent.MOUSE_MOVED) {
            // Cleared before the hit test so a move over empty space leaves no stale pick.
            topoElem = null;
            List<GeoObject> hits = selectionLayer.hitTest(e.getX(), e.getY(), granularity);
            // Only the first hit is used when features overlap.
            GeoObject hoverShape = hits.isEmpty() ? null : hits.get(0);
            if( hoverShape != null ) {
              TopologyGeometry tpgeom = ((TopologyFeature)hoverShape).getSpatialAttribute();
              // A hit without a topology geometry leaves topoElem null, so a later click does
              // nothing.
              if( tpgeom == null )
                return propagate;
              topoElem = new TopoChildFeatureDescriptor();
              topoElem.setLayerId(tpgeom.getLayerId());
              topoElem.setFeatureId(tpgeom.getId());
            }
          } else if (id == MouseEvent.MOUSE_CLICKED) {
            // Hover highlighting is removed before the click is acted on.
            if( selectionLayer != null && selectionLayer instanceof TopologySetLayer )
              ((TopologySetLayer)selectionLayer).clearHover();
            processMouseClicked();
            propagate = false;
            finish();
          }
        }
      }
    }
    
    return propagate;
  }
  
  public void setEditMode( int mode ) {
    this.editMode = mode;
  }
  
  public TopoChildFeatureDescriptor getTopoChildFeature() {
    return topoElem;
  }
  
  /**
   * Both fields are rebuilt by the next mouse event, so clearing loses nothing but the current
   * pick.
   */
  public void clear() {
    topoElem = null;
    selectionLayer = null;
  }
  
  public void setModifier(String modifier) {
    this.modifier = modifier;
  }

  public String getModifier() {
    return modifier;
  }
  
  /**
   * Copies the hovered descriptor before clear() erases it, then acts on the target layer's
   * selection.
   */
  private void processMouseClicked() {
    TopoChildFeatureDescriptor tpdesc =  getTopoChildFeature();

    if( tpdesc == null ) {
      return;
    }
    
    TopoChildFeatureDescriptor tpd = new TopoChildFeatureDescriptor();
    tpd.setLayerId(tpdesc.getLayerId());
    tpd.setFeatureId(tpdesc.getFeatureId());
    
    clear();
    
    Layer targetLayer = getCanvas().getLayerManager().getLayerByTag("targetLayer");
    if( targetLayer == null ) {
      clear();
      return;
    }
    
    TopologySetLayer tl = (TopologySetLayer)targetLayer;
    List<GeoObject> selected = tl.getSelection();
    // More than one selected feature aborts; an empty list passes this check but fails the size ==
    // 1 test in both branches below, so nothing happens.
    if( selected == null || selected.size() > 1) {
      clear();
      return;
    }

    // The parent feature is identified by its value in the data set's key column, passed on as a
    // string.
    String keyColumn = tl.getIndexedDataSet().getDataSet().getKeyColumn();
    
    if( getModifier().equals(ASSIGNCHILDFEATURE) && selected.size() == 1 ) {
      TopologyFeature tfeat = (TopologyFeature)selected.get(0);
      String fkey = tfeat.getAttribute(keyColumn).getValue().toString();
      try {
        tl.assignChildFeatureToFeature(fkey, tpd.getLayerId(), tpd.getFeatureId());
      } catch(Exception ex) {
        JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), ex.getMessage(), MessagesBundle.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
      }        
    } else if( getModifier().equals(UNASSIGNCHIDLFEATURE) && selected.size() == 1) {
      TopologyFeature tfeat = (TopologyFeature)selected.get(0);
      if( tfeat != null ) {
        // Removal is refused when the feature has exactly one child, so a feature is never left
        // with none through this tool.
        if( tfeat.getNumberOfChildFeatures() == 1 ) {
          JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), "Cannot remove topo child feature from a feature with just one child element.", MessagesBundle.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
        } else {
          String fkey = tfeat.getAttribute(keyColumn).getValue().toString();
          try {
            tl.removeChildFeatureFromFeature(fkey, tpd.getLayerId(), tpd.getFeatureId());
          } catch(Exception ex) {
            JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), ex.getMessage(), MessagesBundle.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
          }        
        }
      }
    }
  }
  
  /**
   * Repeats the click steps using topoElem, with a plain "Warning" title instead of the resource
   * bundle text.
   */
  private void finish() {
    TopoChildFeatureDescriptor tpdesc =  getTopoChildFeature();

    if( tpdesc == null ) {
      return;
    }
    
    TopoChildFeatureDescriptor tpd = new TopoChildFeatureDescriptor();
    tpd.setLayerId(tpdesc.getLayerId());
    tpd.setFeatureId(tpdesc.getFeatureId());
    
    clear();
    
    Layer targetLayer = getCanvas().getLayerManager().getLayerByTag("targetLayer");
    if( targetLayer == null ) {
      clear();
      return;
    }
    
    TopologySetLayer tl = (TopologySetLayer)targetLayer;
    List<GeoObject> selected = tl.getSelection();
    if( selected == null || selected.size() > 1) {
      clear();
      return;
    }

    String keyColumn = tl.getIndexedDataSet().getDataSet().getKeyColumn();
    
    if( getModifier().equals(ASSIGNCHILDFEATURE) && selected.size() == 1 ) {
      TopologyFeature tfeat = (TopologyFeature)selected.get(0);
      String fkey = tfeat.getAttribute(keyColumn).getValue().toString();
      try {
        tl.assignChildFeatureToFeature(fkey, tpd.getLayerId(), tpd.getFeatureId());
      } catch(Exception ex) {
        JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
      }        
    } else if( getModifier().equals(UNASSIGNCHIDLFEATURE) && selected.size() == 1) {
      TopologyFeature tfeat = (TopologyFeature)selected.get(0);
      if( tfeat != null ) {
        if( tfeat.getNumberOfChildFeatures() == 1 ) {
          JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), "Cannot remove topo child feature from a feature with just one child element.", "Warning", JOptionPane.WARNING_MESSAGE);
        } else {
          String fkey = tfeat.getAttribute(keyColumn).getValue().toString();
          try {
            tl.removeChildFeatureFromFeature(fkey, tpd.getLayerId(), tpd.getFeatureId());
          } catch(Exception ex) {
            JOptionPane.showMessageDialog(mainApp.getFrameForDialog(), ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
          }        
        }
      }
    }
  }
}
