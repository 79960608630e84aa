/*
 * Builds a toolbar pane of toggle buttons for editing vertices and polygons in the map editor.
 * When a map canvas exists, each button's listener creates a new tool, usually linked to a new
 * active-features layer, and installs it through the main app, so every click starts a fresh tool.
 * All buttons join the main app's "toolsBG" group. updateButtonsStatus turns buttons on according
 * to the editable target layer and its single selected object, and nothing in it turns a button
 * off.
 */
package oracle.mdeditor.ui.actiongroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.layer.ActiveFeaturesLayer;
import oracle.maps.layer.NewGeometryLayer;
import oracle.maps.tools.BreakLineTool;
import oracle.maps.tools.FeatureElementRemoveTool;
import oracle.maps.tools.PenTool;
import oracle.maps.tools.SplitPolygonTool;
import oracle.maps.tools.VertexAddTool;
import oracle.maps.tools.VertexMoveTool;
import oracle.maps.tools.VertexRemoveTool;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;
import oracle.spatial.geometry.JGeometry;

public class VertexToolsPane extends BasicToolsPane 
{
  private JToggleButton addvertex=new JToggleButton(Icons.getIcon("addpoint_dwn.png")); 	
  private JToggleButton removevertex=new JToggleButton(Icons.getIcon("removepoint_dwn.png"));
  private JToggleButton selectvertex=new JToggleButton(Icons.getIcon("selectpoint_dwn.png"));
  private JToggleButton knife=new JToggleButton(Icons.getIcon("knife_dwn.png"));
  private JToggleButton removevoid=new JToggleButton(Icons.getIcon("removevoid_dwn.png"));
  private JToggleButton breakline=new JToggleButton(Icons.getIcon("cut_dwn.png"));  
  private JToggleButton splitpolygon=new JToggleButton(Icons.getIcon("splitpolygon.png"));   
  
  public VertexToolsPane(MainAppPanel mainApp)
  {
    super(mainApp);
    // The order of this array is the order in which the loop at the end of the constructor adds
    // the buttons to the pane.
    buttons=new AbstractButton[]{addvertex, removevertex, selectvertex, knife, removevoid, breakline,
        splitpolygon};
    setName(MessagesBundle.getMessage("Vertex_tools"));
    addvertex.setToolTipText(MessagesBundle.getMessage("Tooltip_add_vertex"));
    addvertex.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        MapCanvas canvas =getMapCanvas();
        // With no canvas, the click still toggles the button but installs no tool; every listener
        // has this same guard.
        if(canvas!=null)
        {
        	ActiveFeaturesLayer featureLayer=new ActiveFeaturesLayer(canvas);              
          VertexAddTool tool=new VertexAddTool(canvas);
        	// Tool and layer point to each other, and the main app receives the layer, not the
        	// tool; the remove and move listeners follow the same pattern.
        	tool.setFeatureLayer(featureLayer);
        	featureLayer.setTool(tool);
        	getMainApp().setTool(featureLayer);
        }
      }
    });

    removevertex.setToolTipText(MessagesBundle.getMessage("Tooltip_remove_vertex"));
    removevertex.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        MapCanvas canvas =getMapCanvas();
        if(canvas!=null)
        {
        	ActiveFeaturesLayer featureLayer=new ActiveFeaturesLayer(canvas);               
          VertexRemoveTool tool=new VertexRemoveTool(canvas);
        	tool.setFeatureLayer(featureLayer);
        	featureLayer.setTool(tool);
        	getMainApp().setTool(featureLayer);
        }
      }
    });

    selectvertex.setToolTipText(MessagesBundle.getMessage("Tooltip_move_vertex"));
    selectvertex.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        MapCanvas canvas =getMapCanvas();
        if(canvas!=null)
        {
        	ActiveFeaturesLayer featureLayer=new ActiveFeaturesLayer(canvas);               
          VertexMoveTool tool=new VertexMoveTool(canvas);
        	tool.setFeatureLayer(featureLayer);
        	featureLayer.setTool(tool);
        	getMainApp().setTool(featureLayer);
        }
      }
    });
    
    breakline.setToolTipText(MessagesBundle.getMessage("Tooltip_break_line"));
    breakline.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        MapCanvas canvas =getMapCanvas();
        if(canvas!=null)
        {
          ActiveFeaturesLayer featureLayer=new ActiveFeaturesLayer(canvas);               
          BreakLineTool tool=new BreakLineTool(canvas);
          tool.setFeatureLayer(featureLayer);
          // Unlike the plain vertex tools, the break-line tool is also given the main app.
          tool.setMainApp(getMainApp());
          featureLayer.setTool(tool);
          getMainApp().setTool(featureLayer);
        }
      }
    });
    
    splitpolygon.setToolTipText(MessagesBundle.getMessage("Tooltip_split_polygon"));
    splitpolygon.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        MapCanvas canvas =getMapCanvas();
        if(canvas!=null)
        {
          // Split polygon draws into a NewGeometryLayer rather than an active-features layer, and
          // that layer is what gets installed.
          NewGeometryLayer newGeomLayer=new NewGeometryLayer(canvas);          	
          SplitPolygonTool tool=new SplitPolygonTool(canvas);
          tool.setMainApp(getMainApp());
          tool.setShapeDrawingLayer(newGeomLayer);
          newGeomLayer.setTool(tool);
          getMainApp().setTool(newGeomLayer);
        }
      }
    });
    
    knife.setToolTipText(MessagesBundle.getMessage("Tooltip_add_void_polygon"));
    knife.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        MapCanvas canvas =getMapCanvas();
        if(canvas!=null)
        { 
          // The knife installs the pen tool itself with no wrapping layer, set up for a closed
          // path marked as a void and tagged with the "knife" modifier.
          PenTool penTool=new PenTool(canvas);
          penTool.setAsClosedPathAndIsVoid();
          penTool.setModifier("knife");
          penTool.setMainApp(getMainApp());
          getMainApp().setTool(penTool);
        }
      }
    });
    
    removevoid.setToolTipText(MessagesBundle.getMessage("Tooltip_remove_void_polygon"));
    removevoid.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        MapCanvas canvas =getMapCanvas();
        if(canvas!=null)
        {
          ActiveFeaturesLayer featureLayer=new ActiveFeaturesLayer(canvas);               
          FeatureElementRemoveTool tool=new FeatureElementRemoveTool(canvas);
          // Limits removal to void elements, in line with this button's void-removal tooltip key.
          tool.setElementType(FeatureElementRemoveTool.VOID_ELEMENT);
          tool.setFeatureLayer(featureLayer);
          featureLayer.setTool(tool);
          getMainApp().setTool(featureLayer);
        }
      }
    });

    // The group is fetched from the main app by name, so selecting a button here deselects any
    // other button in that group, including buttons added elsewhere under the same name.
    ButtonGroup grp=mainApp.getButtonGroup("toolsBG");
    for (AbstractButton toolbarComp : buttons) 
    {
    	// Every entry here is a toggle button; an entry of another kind would still be added to
    	// the pane but left out of the group.
    	if(toolbarComp instanceof JToggleButton)
    	{
    	  grp.add(toolbarComp);
    	}
    	add(toolbarComp);
    }
    
    updateUIStatus();
  }
  
  @Override
  public void updateButtonsStatus()
  {
  	MapCanvas canvas =getMapCanvas();
    if(canvas==null) return;	
    LayerManager lm = canvas.getLayerManager();
    // A missing layer, a layer that is not editable, or a null from the lookup makes the check
    // below fail, so no button is enabled.
    Layer targetLayer=lm.getLayerByTag("targetLayer");
    if(targetLayer instanceof EditableLayer&&((EditableLayer)targetLayer).isEditable())
    {
      if((targetLayer instanceof GeometrySetLayer)||(targetLayer instanceof TopologyPrimitiveLayer))
      {
      	if(targetLayer instanceof GeometrySetLayer)
      	{
          List<GeoObject> targetSelected=((GeometrySetLayer)targetLayer).getSelection();
          // Exactly one selected object is needed; with none or several, nothing is enabled.
          if(targetSelected.size()==1)
          {
      	    // A selected object that is not a GeometryFeature would throw ClassCastException here.
      	    GeometryFeature gf=(GeometryFeature)targetSelected.get(0);
      	    JGeometry geom=gf.getSpatialAttribute();
      	    boolean hasLine=JGeometryUtil.hasLine(geom);
      	    boolean hasPolygon=JGeometryUtil.hasPolygon(geom);
      	    // Voids are only checked for when the geometry has a polygon. For example, if hasLine
      	    // is false and hasPolygon and hasVoidPolygon are true, the three vertex buttons,
      	    // knife, split polygon and remove void are enabled, and break line is not.
      	    boolean hasVoid=hasPolygon?JGeometryUtil.hasVoidPolygon(geom):false;
          	if(hasLine||hasPolygon)
          	{
          		addvertex.setEnabled(true);
          		removevertex.setEnabled(true);
          		selectvertex.setEnabled(true);
      	      if(hasLine&&geom.getType()!=JGeometry.GTYPE_MULTICURVE)// geometry type 6 (multi-line) cannot be broken
      	      {
                breakline.setEnabled(true); 
      	      }
      	      if(hasPolygon)
      	      {
                knife.setEnabled(true); 
                splitpolygon.setEnabled(true);
                if(hasVoid)// void polygon
                { 
                  removevoid.setEnabled(true);
                }
              }
          	}
          }
      	}
      	else
      	{
      	  List<GeoObject> targetSelected=((TopologyPrimitiveLayer)targetLayer).getSelection();
      	  // On a topology layer, only a single selected edge qualifies, and only the three vertex
      	  // buttons are enabled.
      	  if(targetSelected.size()==1&&((TopologyPrimitiveLayer)targetLayer).getPrimitiveType()==TopologyPrimitiveLayer.EDGE_TYPE)
          {
        		addvertex.setEnabled(true);
        		removevertex.setEnabled(true);
        		selectvertex.setEnabled(true);
        	}
      	}
      }
    }
  }
}
