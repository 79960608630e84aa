/*
 * Lets the user drag a box on the map and adds a copy of a template geometry, scaled to fill that
 * box, to the layer tagged "targetLayer". Left-button press, drag and release go to a
 * RectangleDrawer, which snaps points through getSnapPoint and hands over the growing box through
 * setShape. While the box has a size, render draws the scaled template in screen space as a dashed
 * animated outline with markers at its line vertices; otherwise it draws a marker at the cursor.
 * On release, shapeCompleted converts the box to map coordinates. finish then either creates a new
 * feature or, after a yes/no prompt when the target layer has a selection, appends to the first
 * selected object, and clear resets the drawer. Colors are read as numeric string properties, from
 * the layer tagged "drawingToolsConfigLayer" when it supplies them.
 */
package oracle.maps.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.List;

import javax.swing.JOptionPane;

import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SelectableLayer;
import oracle.maps.graphics.AnimatedStroke;
import oracle.maps.layer.ui.ShapeDrawingLayer;
import oracle.maps.util.PropertySupportObject;
import oracle.maps.util.TransformUtils;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.geometry.JGeometry;

 /**
 * A tool to create a new shape by drawing a rectangle inside the
 * target EditableLayer.
 */
public class FeatureRectangleTool extends BasicTool implements ShapeDrawingLayer {
     /** Rectangle geometry. */
    public static JGeometry Rectangle =
        new JGeometry(0.0d, 0.0d, 10.0d, 10.0d, 0);
    /** Circle geometry. */
    public static  JGeometry Circle = JGeometry.createCircle(5, 5, 5, 0);
    /**
     * Template whose MBR is mapped onto the drawn box; setNewGeom can replace it, for example with
     * Circle, and the static Rectangle is the default.
     */
    private JGeometry newGeom = Rectangle;
    private RectangleDrawer rectDrawer;
    /**
     * Screen-pixel box while dragging; shapeCompleted replaces it with map coordinates just before
     * finish runs.
     */
    private Rectangle2D box;
    /**
     * Last pointer position in map coordinates; null after the pointer leaves the canvas or when
     * the viewport transform cannot be inverted.
     */
    private Point2D cursorPoint;
    
    private Stroke lineBorderStroke;
    private Stroke vertexBorderStroke;
    /**
     * Dashed 4 on, 4 off and 3 pixels wide, advanced in time by update.
     */
    private AnimatedStroke ghostAnimatedStroke;
    /**
     * Dialog owner for the append prompt; finish uses it only when the target layer has a
     * selection, so setMainApp has to be called before that case can occur.
     */
    private MainAppPanel mainApp = null;

	/**
	 * Class constructor for FeatureRectangleTool.
	 * 
	 * @param canvas map canvas
	 */
    public FeatureRectangleTool(MapCanvas canvas)
    {
        super(canvas);
        this.rectDrawer = new RectangleDrawer(this);
        this.box = null;
        this.cursorPoint = null;

        this.lineBorderStroke = new BasicStroke(2f);
        this.vertexBorderStroke = new BasicStroke(2f);
        this.ghostAnimatedStroke = new AnimatedStroke();

        if ( canvas != null )
        {
            // When the config layer's properties are a PropertySupportObject, they replace this
            // tool's own, so color lookups read that layer's settings.
            Layer l = canvas.getLayerManager().getLayerByTag("drawingToolsConfigLayer");
            if ( l != null && ((l.getProperties()) instanceof PropertySupportObject))
            {
                this.properties = (PropertySupportObject)l.getProperties();
            }
        }

        ghostAnimatedStroke.setDash(new float[]
            { 4, 4 });
        ghostAnimatedStroke.setWidth(3f);
    }

     public long render(Graphics2D g)
    {
        long t1 = System.currentTimeMillis();

        final AffineTransform at = canvas.getMapRegion().getViewportTransform();

        // A zero-size box, as left by a bare press, is not drawn; the cursor marker is shown
        // instead.
        if (box != null && box.getWidth() > 0.0 && box.getHeight() > 0.0)
        {
            JGeometry geom = null;
            try {
                // The box is still in screen pixels here, so the scaled geometry's shape is drawn
                // directly, without the viewport transform; any exception leaves geom null and
                // nothing is drawn.
                geom = getResizedGeometry();
            } catch (Exception ex) {
            }
            if(geom != null) {
                Shape shp = geom.createShape();
                g.setColor(getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.rubberbandSegmentColor"));
                g.setStroke(ghostAnimatedStroke.getStroke());
                g.draw(shp);
                // Provide visual clues where the corners are
                if ( !newGeom.isCircle() )
                {
                    PathIterator pi = shp.getPathIterator(null);
                    double[] coords = new double[6];
                    while (!pi.isDone())
                    {
                        int type = pi.currentSegment(coords);
                        switch (type)
                        {
                        case PathIterator.SEG_LINETO:
                            drawPoint(g, new Point2D.Double(coords[0], coords[1]), false);
                            break;
                        }
                        pi.next();
                    }
                }
            }
        }
        else if (cursorPoint != null)
        {
            Point2D p = new Point2D.Double();
            // cursorPoint is kept in map coordinates and is mapped back to screen pixels for
            // drawing.
            at.transform(cursorPoint, p);
            drawPoint(g, p, false);
        }

        return System.currentTimeMillis() - t1;
    }

    private void drawPoint(Graphics2D g, Point2D point, boolean isSnapPoint)
    {
        if (point == null)
        {
            return;
        }

        // The caller's antialiasing hint is saved here and restored at the end.
        Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color borderColor = isSnapPoint ?
            getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.snapBorderColor") :
            getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.cursorPointBorderColor");
        g.setColor(borderColor);

        g.setStroke(vertexBorderStroke);

        double cx = point.getX(), cy = point.getY();
        final double w = 8, h = 8;

        // The ring is a 12 by 12 box centred on the point: for cx = 100 it starts at 100 - 4 - 2 =
        // 94 and spans to 106.
        g.drawOval((int)(cx - w * 0.5 - 2), (int)(cy - h * 0.5 - 2), (int)(w + 4), (int)(h + 4));

        // draw a little crosshair at the location of the click point of the pointer
        Color centerColor = isSnapPoint ?
            getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.snapCenterColor") :
            getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.cursorPointCenterColor");
        g.setColor(centerColor);

        g.setStroke(lineBorderStroke);
        // The crosshair arms are about 5 pixels long; for cx = 100 the int casts give 97 to 102.
        g.drawLine((int)(cx - 2.5), (int)cy, (int)(cx + 2.5), (int)cy);
        g.drawLine((int)cx, (int)(cy - 2.5), (int)cx, (int)(cy + 2.5));

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
    }

    private Color getColorProperty(String property)
    {
        try
        {
            // Integer.decode accepts decimal, 0x and # forms; the Color(int) constructor makes an
            // opaque RGB color. A missing or malformed property makes this method return null.
            Integer i = Integer.decode(getProperty(property));
            return new Color(i);
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    public void update(long elapsedTime)
    {
        // Advances the dash pattern so the ghost outline appears to move.
        this.ghostAnimatedStroke.update(elapsedTime);
    }

    public void setShape(Shape shape)
    {
        // This is the same rectangle object the drawer keeps resizing during the drag.
        this.box = (Rectangle2D)shape;
    }

    public void shapeCompleted(MouseEvent e)
    {
        try
        {
            // The inverse viewport transform takes the pixel box into map coordinates; getBounds2D
            // keeps the result an axis-aligned rectangle.
            final AffineTransform invAT = canvas.getViewportTransform().createInverse();
            box = invAT.createTransformedShape(box).getBounds2D();

            finish();
            this.box = null;
        }
        catch (NoninvertibleTransformException ex)
        {
            ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(), MessagesBundle.getMessage("Unable_toadd_rectangle"), 
                    MessagesBundle.getMessage("Warning"), 2);
        }
    }

    public Point2D getSnapPoint(Point2D point)
    {
        try
        {
            // Snaps to a nearby point on the layer tagged "snapLayer". Any exception, for instance
            // from a missing snap layer or a missing segment point, returns the raw point.
            GeometrySetLayer gl =
                (GeometrySetLayer)canvas.getLayerManager().getLayerByTag("snapLayer");
            AffineTransform at = canvas.getViewportTransform();
            Point2D pt = new Point2D.Double();
            at.inverseTransform(point, pt);
            // The tolerance in world coordinates is derived from pt, the value 3 and the viewport
            // transform.
            double wcTolerance = TransformUtils.getWCTolerance(pt, 3, at);
            JGeometrySegmentPoint segPt =
                ((IndexedGeometrySet)gl.getIndexedDataSet()).getSegmentPoint(pt,
                                                                             wcTolerance,
                                                                             true,
                                                                             true,
                                                                             true,
                                                                             true);

            // The snapped point is mapped back to screen pixels because the drawer works in event
            // coordinates.
            at.transform(segPt.getPoint(), pt);

            return pt;
        }
        catch (Exception ex)
        {
            return point;
        }
    }
     /**
	 * Clears internal state.
	 */
    public void clear()
    {
        // A new drawer drops the start point of any previous drag.
        this.rectDrawer = new RectangleDrawer(this);
        this.box = null;
        this.cursorPoint = null;
    }
 @Override
     public boolean handleEvent(EventObject evt)
    {
        boolean propagate = true;

        if (evt instanceof MouseEvent)
        {
            MouseEvent e = (MouseEvent)evt;
            int id = e.getID();

            switch (id)
            {
            case MouseEvent.MOUSE_PRESSED:
            case MouseEvent.MOUSE_DRAGGED:
                // Only a left-button press or drag is drawn, and it consumes the event.
                if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) ==
                    MouseEvent.BUTTON1_DOWN_MASK)
                {
                    rectDrawer.handleEvent(e);
                    propagate = false;
                }
                break;

            case MouseEvent.MOUSE_RELEASED:
                // A left-button release finishes the box: the drawer calls shapeCompleted, which
                // leads to finish.
                if (e.getButton() == MouseEvent.BUTTON1)
                {
                    rectDrawer.handleEvent(e);
                    propagate = false;
                }
                break;

            case MouseEvent.MOUSE_MOVED:
                try
                {
                    cursorPoint = new Point2D.Double();
                    // Stored in map coordinates so that render can place the cursor marker after
                    // the view changes.
                    canvas.getViewportTransform().inverseTransform(e.getPoint(), cursorPoint);
                }
                catch (NoninvertibleTransformException ex)
                {
                    cursorPoint = null;
                }
                break;

            case MouseEvent.MOUSE_EXITED:
                cursorPoint = null;
                break;
            }
        }

        return propagate;
    }

     private void finish()
    {
        // The drawer always produces a non-negative width and height, so a click without a drag
        // adds nothing; clear still runs.
        if ( box != null && box.getWidth() != 0.0 && box.getHeight() != 0.0 )
        {
            try
            {
                // Any failure here, including a missing target layer or a failed cast, is caught
                // and shown as the warning dialog.
                EditableLayer gl =
                    (EditableLayer)canvas.getLayerManager().getLayerByTag("targetLayer");
                boolean newFeature = true;
                List<GeoObject> selected = null;
                if (gl instanceof SelectableLayer)
                {
                    selected = ((SelectableLayer)gl).getSelection();
                }
                if (selected != null && selected.size() > 0)
                {
                    int sel =
                        JOptionPane.showConfirmDialog(mainApp.getFrameForDialog(),
                                                      MessagesBundle.getMessage("Question_append_spatial_element"),
                                                      MessagesBundle.getMessage("Append_spatial_element"),
                                                      JOptionPane.YES_NO_OPTION);

                    // JOptionPane.YES_OPTION and OK_OPTION share the value 0, so answering Yes
                    // appends to the selected object.
                    if (sel == JOptionPane.OK_OPTION)
                    {
                        newFeature = false;
                    }
                }

                JGeometry geom = getResizedGeometry();
                // The new geometry takes the target layer's SRID so that it matches the layer's
                // data.
                geom.setSRID(gl.getSRID());

                if (newFeature)
                {

                    gl.newObject(geom, null);

                }
                else
                {

                    // Only the first selected object, looked up by its key, receives the new
                    // element.
                    gl.appendToObject(selected.get(0).getKey().toString(), geom);

                }
            }
            catch (Exception ex)
            {
                ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(), MessagesBundle.getMessage("Unable_toadd_rectangle"),
                        MessagesBundle.getMessage("Warning"), 2);
            }
        }


        // The reset runs whether or not a geometry was added.
        clear();

    }

    public void setNewGeom(JGeometry newGeom) {
        this.newGeom = newGeom;
    }

    public JGeometry getNewGeom() {
        return newGeom;
    }

    public void setMainApp(MainAppPanel mainApp) {
        this.mainApp = mainApp;
    }

    private JGeometry getResizedGeometry() throws Exception {
        JGeometry jc = getNewGeom();
        double[] d = jc.getMBR();
        // getMBR gives minX, minY, maxX, maxY, which are turned here into the template's bounding
        // rectangle.
        Rectangle2D sh = new Rectangle2D.Double(d[0], d[1], d[2] - d[0], d[3] - d[1]);
        AffineTransform at = new AffineTransform();
        at.setToTranslation(box.getCenterX(), box.getCenterY());
        // The transforms apply in reverse order: the template's centre moves to the origin, the
        // shape is scaled to the box size, and it is then moved to the box centre. With the
        // default 0..10 template and a box from (30,20) to (70,40), the corner (0,0) becomes
        // (-5,-5), then (-20,-10), then (30,20).
        at.scale(box.getWidth() / sh.getBounds2D().getWidth(), box.getHeight() / sh.getBounds2D().getHeight());
        at.translate(-sh.getBounds2D().getCenterX(), -sh.getBounds2D().getCenterY());
        return JGeometryUtil.transformGeometry(jc, at);

    }
}
