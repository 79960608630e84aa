/*
 * Panel of five drawing toggle buttons for point, line, polygon, rectangle and circle. Each button
 * builds a fresh drawing tool bound to the current map canvas and installs it through the main
 * application. The buttons share the application's "toolsBG" button group, so selecting one
 * deselects the others in that group. Which buttons are enabled depends on the layer tagged
 * "targetLayer": geometry-set layers allow every shape, while topology layers allow only the
 * shapes that match their primitive type.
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
import oracle.maps.tools.FeatureRectangleTool;
import oracle.maps.tools.PenTool;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;

public class DrawingToolsPane extends BasicToolsPane {
  private JToggleButton point = new JToggleButton(Icons.getIcon("createpoint_dwn.png"));
  private JToggleButton penline = new JToggleButton(Icons.getIcon("pencreateline.png"));
  private JToggleButton penpolygon = new JToggleButton(Icons.getIcon("pencreatepolygon_dwn.png"));
  private JToggleButton rectangle = new JToggleButton(Icons.getIcon("createsquarerectangle_dwn.png"));
  private JToggleButton circle = new JToggleButton(Icons.getIcon("createellipse_dwn.png"));

  public DrawingToolsPane(MainAppPanel mainApp) {
    super(mainApp);

    // Must be assigned before updateUIStatus is called at the end of this constructor, since the
    // base class iterates over this array.
    buttons = new AbstractButton[] {point, penline, penpolygon, rectangle, circle};

    this.setName(MessagesBundle.getMessage("Drawing_tools"));

    point.setToolTipText(MessagesBundle.getMessage("Tooltip_draw_point"));
    point.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        MapCanvas canvas = getMapCanvas();
        if (canvas != null) {
          // Point drawing reuses the pen tool and is set apart only by the "penpoint" modifier; a
          // new tool instance is created on each click.
          PenTool penTool = new PenTool(canvas);
          penTool.setModifier("penpoint");
          penTool.setMainApp(getMainApp());
          getMainApp().setTool(penTool);
        }
      }
    });

    rectangle.setToolTipText(MessagesBundle.getMessage("Tooltip_draw_rectangle"));
    rectangle.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        MapCanvas canvas = getMapCanvas();
        if (canvas != null) {
          FeatureRectangleTool rectTool = new FeatureRectangleTool(canvas);
          // Rectangle and circle both use FeatureRectangleTool and differ only in the geometry
          // constant passed here.
          rectTool.setNewGeom(FeatureRectangleTool.Rectangle);
          rectTool.setMainApp(getMainApp());
          getMainApp().setTool(rectTool);
        }
      }
    });

    circle.setToolTipText(MessagesBundle.getMessage("Tooltip_draw_circle"));
    circle.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        MapCanvas canvas = getMapCanvas();
        if (canvas != null) {
          FeatureRectangleTool rectTool = new FeatureRectangleTool(canvas);
          rectTool.setNewGeom(FeatureRectangleTool.Circle);
          rectTool.setMainApp(getMainApp());
          getMainApp().setTool(rectTool);
        }
      }
    });

    penline.setToolTipText(MessagesBundle.getMessage("Tooltip_draw_line"));
    penline.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        MapCanvas canvas = getMapCanvas();
        if (canvas != null) {
          PenTool penTool = new PenTool(canvas);
          // An open path yields a line; the polygon button below sets the same tool to a closed
          // path.
          penTool.setAsClosedPath(false);
          penTool.setModifier("penline");
          penTool.setMainApp(getMainApp());
          getMainApp().setTool(penTool);
        }
      }
    });

    penpolygon.setToolTipText(MessagesBundle.getMessage("Tooltip_draw_polygon"));
    penpolygon.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        MapCanvas canvas = getMapCanvas();
        if (canvas != null) {
          PenTool penTool = new PenTool(canvas);
          penTool.setAsClosedPath(true);
          penTool.setModifier("penpolygon");
          penTool.setMainApp(getMainApp());
          getMainApp().setTool(penTool);
        }
      }
    });

    ButtonGroup grp = mainApp.getButtonGroup("toolsBG");
    for(AbstractButton btn:buttons) {
      // Only toggle buttons join the shared group, but every button is still added to this panel.
      if (btn instanceof JToggleButton) grp.add(btn);
      this.add(btn);
    }

    // Sets the initial state; with no edit session yet, every button stays disabled.
    updateUIStatus();
  }

  @Override
  public void updateButtonsStatus() {
    EditSession editSession = mainApp.getEditSessionPanel().getEditSession();
    // Each early return leaves every button disabled, because updateUIStatus cleared them all
    // before calling this method.
    if (editSession == null) return;
    MapCanvas canvas = getMapCanvas();
    if (canvas != null) {
      if (canvas.getMapRegion() == null || canvas.getMapRegion().getDataWindow() == null) return;
      LayerManager lm = canvas.getLayerManager();
      Layer targetLayer = lm.getLayerByTag("targetLayer");
      // A target that is not an editable layer, or is one currently switched to non-editable,
      // enables nothing.
      if (!(targetLayer instanceof EditableLayer) || !((EditableLayer)targetLayer).isEditable()) return;
      if (targetLayer instanceof GeometrySetLayer) {
        List<GeoObject> targetSelected = ((GeometrySetLayer)targetLayer).getSelection();
        // Drawing is allowed with no selection or a single selected object. With two selected
        // objects, all five buttons stay off and the collapsible parent stays collapsed.
        if (targetSelected.size() <= 1) {
          point.setEnabled(true);
          rectangle.setEnabled(true);
          circle.setEnabled(true);
          penline.setEnabled(true);
          penpolygon.setEnabled(true);
        }
      } else if (targetLayer instanceof TopologyPrimitiveLayer) {
        List<GeoObject> targetSelected = ((TopologyPrimitiveLayer)targetLayer).getSelection();
        // Topology layers allow drawing only when their selection is empty.
        if (targetSelected.size() == 0) {
          int type = ((TopologyPrimitiveLayer) targetLayer).getPrimitiveType();
          // Node layers enable only point, and edge layers enable line and polygon. Rectangle and
          // circle are never enabled for topology layers, and any other primitive type enables
          // nothing.
          if (type == TopologyPrimitiveLayer.NODE_TYPE) point.setEnabled(true);
          else if (type == TopologyPrimitiveLayer.EDGE_TYPE) {
            penline.setEnabled(true);
            penpolygon.setEnabled(true);
          }
        }
      }
    }
  }
}
