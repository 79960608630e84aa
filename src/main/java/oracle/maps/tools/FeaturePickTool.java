/*
 * Turns mouse events on a map canvas into hover and selection changes on the layers tagged
 * "selectionLayer". handleEvent looks those layers up on every event, sends pointer moves to a
 * hover hit test and left clicks to a point hit test. When multi-selection is on, a
 * RectangleDrawer turns a left press, drag and release into a rubber-band box that comes back
 * through setShape and shapeCompleted. The box lives in selectBox, which render paints
 * translucently and which is used as the hit region when the drag ends. Adding the tool to a
 * canvas shows the layer tagged "manipulatorLayer", and removing it hides that layer.
 */
package oracle.maps.tools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.List;

import oracle.maps.core.GeoObject;
import oracle.maps.core.HoverableLayer;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SelectableLayer;
import oracle.maps.layer.ui.ManipulatorLayer;
import oracle.maps.layer.ui.ShapeDrawingLayer;
import oracle.spatial.edit.layer.AnnotationTextSetLayer;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;

 /**
 * A tool that handles MouseEvents to select objects from one or more SelectableLayers.
 */
public class FeaturePickTool extends BasicTool implements ShapeDrawingLayer
{    
    /**
     * When true, hover hit testing runs on a layer even while it holds a selection; when false, a
     * layer with a non-empty selection gets no hover updates. The constructor sets it to true.
     */
    private boolean hoverAlwaysOn;
    /**
     * Non-null exactly while multi-selection is on; isMultiSelection reads this field instead of
     * keeping a separate flag.
     */
    private RectangleDrawer rectDrawer;
    /**
     * Rubber-band box in mouse-event coordinates, set through setShape and reset to null once
     * shapeCompleted has applied it; render and the MOUSE_RELEASED check both depend on it.
     */
    private Rectangle2D selectBox;

	/**
	 * Constructor for FeaturePickTool.
	 *
	 * @param canvas map canvas
	 */
    public FeaturePickTool(MapCanvas canvas)
    {
        super(canvas);
        this.hoverAlwaysOn = true;
        this.rectDrawer = null;
        this.selectBox = null;
        properties.setDefaultProperty("oracle.maps.core.Layer.name", "Feature selection");
    }

    @Override
    public long render(Graphics2D g)
    {
        long t1 = System.currentTimeMillis();

        if (selectBox != null)
        {
            g.setColor(Color.BLUE);
            // The box is filled at 25% opacity and then outlined at 40%, so the map beneath it
            // stays visible.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
            g.fill(selectBox);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g.draw(selectBox);
        }

        return System.currentTimeMillis() - t1;
    }

    /**
	 * Sets multiple selection flag.
	 *
	 * @param multiSelection true if multiple objects should be selected, false otherwise
	 */
    public void setMultiSelection(boolean multiSelection)
    {
        // Each enable builds a fresh drawer, so no start point from an earlier drag carries over.
        if (multiSelection)
        {
            this.rectDrawer = new RectangleDrawer(this);
        }
        else
        {
            this.rectDrawer = null;
        }
    }

	/**
	 * Returns multiple selection flag.
	 *
	 * @return multiple selection flag
	 */
    public boolean isMultiSelection()
    {
        return (rectDrawer != null );
    }

    private void mouseMoved( MouseEvent e, LayerManager selectionLayers )
    {
        GeoObject hoverShape = null;
        for (Layer l : selectionLayers)
        {
            if (l instanceof SelectableLayer && l instanceof HoverableLayer)
            {
                SelectableLayer selectionLayer = (SelectableLayer)l;
                List<GeoObject> selected = selectionLayer.getSelection();

                // Hover is skipped on layers that already have a selection unless hoverAlwaysOn is
                // set.
                if (selected.size() > 0 && !hoverAlwaysOn)
                {
                    continue;
                }

                // Granularity 0 is the level passed for ordinary layers; annotation text layers
                // are hit-tested at the component level instead.
                int granularity = 0;
                if (selectionLayer instanceof AnnotationTextSetLayer)
                {
                    granularity = AnnotationTextFeature.LVL_COMPONENT;
                }

                List<GeoObject> hits = selectionLayer.hitTest( e.getX(), e.getY(), granularity );

                ((HoverableLayer)l).setHover(hits);
            }
        }
    }

    private void mouseClicked( MouseEvent e, Rectangle2D rect, LayerManager selectionLayers )
    {
        for (Layer l : selectionLayers)
        {
            if (!(l instanceof SelectableLayer))
            {
                continue;
            }

            SelectableLayer selectionLayer = (SelectableLayer)l;

            int granularity = 0;
            if (selectionLayer instanceof AnnotationTextSetLayer)
            {
                granularity = AnnotationTextFeature.LVL_COMPONENT;
            }

            List<GeoObject> hits = null;
            // A null rect means a single click tested at the event position; otherwise the box
            // passed by shapeCompleted is tested.
            if (rect == null)
            {
                hits = selectionLayer.hitTest( e.getX(), e.getY(), granularity );
            }
            else
            {
                hits = selectionLayer.hitTest( rect, granularity );
            }

            // With Shift held, the hits are added to the layer's selection; otherwise setSelection
            // replaces it with the hits.
            if (e.isShiftDown())
            {
                //Add to existing selection
                selectionLayer.select(hits);
            }
            else
            {
                selectionLayer.setSelection(hits);
            }

            // Hover is cleared once the selection has been changed.
            if (l instanceof HoverableLayer)
            {
                ((HoverableLayer)l).clearHover();
            }
        }
    }

    @Override
	/**
	 * Handles an event.
	 *
	 * @param evt the event
	 * 
	 * @return true if, when the event returns, it should be handled by objects
	 * that support layers. Return false if you handle 
	 * this event, and don't want it to also be handled by the next layer below 
	 * in the indirection stack. 
	 */
    public boolean handleEvent(EventObject evt)
    {
        boolean propagate = true;

        // Without a canvas there are no layers to look up, so the event passes through.
        if (canvas == null)
        {
            return propagate;
        }

        // The layer set is filtered again on every event, so layers tagged later are picked up;
        // when none are tagged the event is not consumed.
        LayerManager selectionLayers = canvas.getLayerManager().filterSetByTags(new String[]{"selectionLayer"});
        if (selectionLayers.isEmpty())
        {
            return propagate;
        }

        if (canvas != null && evt instanceof MouseEvent)
        {
            MouseEvent e = (MouseEvent)evt;
            int id = e.getID();

            switch (id)
            {
            case MouseEvent.MOUSE_MOVED:
                mouseMoved(e, selectionLayers);
                break;

            // Only a left click selects and consumes the event; clicks with other buttons
            // propagate.
            case MouseEvent.MOUSE_CLICKED:
                if ( e.getButton() == MouseEvent.BUTTON1 )
                {
                    mouseClicked(e, null, selectionLayers);
                    propagate = false;
                }
                break;

                // Rectangle handling
            case MouseEvent.MOUSE_PRESSED:
            case MouseEvent.MOUSE_DRAGGED:
                // Press and drag reach the drawer only while multi-selection is on and the left
                // button is held; the drawer's press handling creates the box through setShape.
                if (rectDrawer != null &&
                    (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK)== MouseEvent.BUTTON1_DOWN_MASK )
                {
                    rectDrawer.handleEvent(e);
                    propagate = false;
                }
                break;

            case MouseEvent.MOUSE_RELEASED:
                // Release is forwarded only while a box exists, and the drawer then calls
                // shapeCompleted. With multi-selection on, a plain click has already created a
                // zero-size box on press, so the release runs a box hit test first, and the
                // MOUSE_CLICKED that follows sets the selection again from the point.
                if (rectDrawer != null && selectBox != null && e.getButton() == MouseEvent.BUTTON1)
                {
                    rectDrawer.handleEvent(e);
                    propagate =  false;
                }
                
                break;
            }
        }
        return propagate;
    }

    public boolean isHoverAlwaysOn() {
        return hoverAlwaysOn;
    }

    public void setHoverAlwaysOn(boolean hoverAlwaysOn) {
        this.hoverAlwaysOn = hoverAlwaysOn;
    }

    public void setShape(Shape shape)
    {
        // The drawer passes the same Rectangle2D it later resizes during the drag, so selectBox
        // follows the drag without any further setShape calls.
        this.selectBox = (Rectangle2D)shape;
    }

    public void shapeCompleted(MouseEvent e)
    {
        if (this.selectBox == null)
        {
            return;
        }
        
        // The release event is passed on, so the Shift state at release decides whether the box
        // adds to the selection or replaces it.
        LayerManager selectionLayers = canvas.getLayerManager().filterSetByTags(new String[]{"selectionLayer"});

        mouseClicked(e, selectBox, selectionLayers);

        // Clearing the box stops render from drawing it and stops later releases from being
        // forwarded.
        this.selectBox = null;
    }

    public Point2D getSnapPoint(Point2D point)
    {
        // Selection does not snap, so the drawer works with the raw pointer position.
        return point;
    }
    /**
	 * Called when layer is added.
	 * @param source source object
	 */
    @Override
    public void added(Object source)
    {
        super.added(source);
       
        // Only attachment to a canvas makes the manipulator layer visible; removed reverses this.
        if (source instanceof MapCanvas)
        {
            Layer manipulator = canvas.getLayerManager().getLayerByTag("manipulatorLayer");
            if (manipulator instanceof ManipulatorLayer)
            {
                manipulator.setVisible(true);
            }
        }
    }
    /**
	 * Called when layer is removed.
	 * @param source source object
	 */
    @Override
    public void removed(Object source)
    {
       if (source instanceof MapCanvas)
        {
            Layer manipulator = canvas.getLayerManager().getLayerByTag("manipulatorLayer");
            if (manipulator instanceof ManipulatorLayer)
            {
                manipulator.setVisible(false);
            }
        }
    }
}
