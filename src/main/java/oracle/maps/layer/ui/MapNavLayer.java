/*
 * Draws and drives an on-map navigation control: a panning dial, a zoom-box button, zoom-in and
 * zoom-out buttons and, when the canvas has a tile layer configuration, a sliding zoom bar between
 * the two zoom buttons. buildGUI lays each control out in local coordinates, shifts them by the
 * shared transform, and replaces the whole button list whenever the tile configuration appears or
 * disappears. handleEvent hit-tests canvas mouse events against each control and forwards them to
 * that control's listeners, which call the map region to pan or zoom. render paints the shadowed
 * background, the controls and any zoom-box rubber band. Zoom-box drawing runs through a
 * RectangleDrawer that reports back through setShape and shapeCompleted.
 */
package oracle.maps.layer.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.core.TileLayerConfig;
import oracle.maps.layer.BasicLayer;
import oracle.maps.layer.MVImageLayer;
import oracle.maps.tools.RectangleDrawer;
import oracle.mdeditor.resources.icons.Icons;

/**
 * Listens to the canvas's layer manager for layer visibility property changes and for change
 * events, so the slider bar can be added or removed as a tile layer configuration comes or goes.
 */
public class MapNavLayer extends BasicLayer implements ShapeDrawingLayer, ChangeListener, PropertyChangeListener {

    /**
     * Alpha values for SRC_OVER compositing: 1.0 draws fully opaque, while 0.2 leaves the map
     * underneath mostly visible.
     */
    public final static float BORDER_ALPHA = 1.0f;

    public final static float BKGND_ALPHA = 0.2f;

    /**
     * The rubber-band rectangle is filled lighter than its border so the map under it stays
     * readable.
     */
    public final static float ZOOMBOX_BORDER_ALPHA = 0.4f;
    public final static float ZOOMBOX_BKGND_ALPHA = 0.25f;
    
    public final static Color ENABLED_BLUE = new Color(0x39, 0x4c, 0x6b);
    public final static Color MOUSEOVER_BLUE = new Color(0x18, 0x4d, 0xd8);

    /**
     * Pan distance for a dial click, split into x and y by the dial angle; a diagonal click pans
     * (70, -70) because the int casts truncate 70.7.
     */
    public final static int PAN_DELTA = 100;
    
    /**
     * Non-null only while a zoom box is being drawn: the zoom-box button sets it and
     * shapeCompleted clears it. While it is set, handleEvent offers every mouse event to it first.
     */
    private RectangleDrawer recDrawer  = null;
    /**
     * Current rubber-band rectangle in canvas coordinates; render paints it translucent, and
     * shapeCompleted hands it to the map region when drawing ends.
     */
    private Rectangle2D zoomBox;

    /**
     * Tracks whether the sliding bar is built. sessionChanged compares against it so the GUI is
     * rebuilt only on a change of state, and buildGUI adds the bar only when it is true.
     */
    private boolean barEnabled = false;
    /**
     * Assigned only when buildGUI builds a bar, so it still holds the last bar after a rebuild
     * without one.
     */
    private SlidingBar slider;
    /**
     * Drag state for the slider: the first drag event sets sliding and stores the tick the drag
     * started from, and the release handler zooms by the difference from prevSliderPos.
     */
    private boolean sliding = false;
    private int prevSliderPos = -1;

    /**
     * Each buildGUI call replaces this list, so hover and press flags start fresh after a rebuild;
     * list order is both hit-test order and paint order.
     */
    private ArrayList<SimpleButton> buttons;

    /**
     * Union of the rounded backgrounds of the dial and the button column, with a matching union of
     * their slightly larger shadows, all in canvas coordinates.
     */
    private Shape guiBackground;
    private Shape guiBackgroundShadow;

    /**
     * Maps local layout coordinates to canvas coordinates. Only a (7, 7) translation is applied,
     * so sizes are kept and every active area sits 7 pixels right of and below its layout
     * rectangle.
     */
    private AffineTransform at;

    public MapNavLayer(MapCanvas parent) {
        super(parent);
        properties.setDefaultProperty("oracle.maps.core.Layer.name", "Map Navigation Layer");
        at = new AffineTransform();
        at.translate(7d, 7d);
        // Starts without a slider bar, because barEnabled is false and no tile configuration is
        // passed; sessionChanged adds the bar later.
        buildGUI(null);
    }

    @Override
    public void setCanvas(MapCanvas canvas) {
        // Unregisters from the old canvas's layer manager before switching, so events from a
        // replaced canvas no longer reach this layer.
        if (this.canvas != null) {
            this.canvas.getLayerManager().removePropertyChangeListener("oracle.maps.core.Layer.visible", this);
            this.canvas.getLayerManager().removeChangeListener(this);
        }
        super.setCanvas(canvas);
        if (canvas != null) {
            // Only the visibility property is observed, plus general change events.
            canvas.getLayerManager().addPropertyChangeListener("oracle.maps.core.Layer.visible", this);
            canvas.getLayerManager().addChangeListener(this);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only when the changed layer is an image layer carrying a tile configuration;
        // other visibility changes are ignored.
        if (evt.getSource() instanceof MVImageLayer) {
            if (((MVImageLayer)evt.getSource()).getTileLayerConfig() != null) {
                sessionChanged();
            }
        }
    }

    /**
     * Any change event from the layer manager re-checks whether the canvas has a tile
     * configuration.
     */
    public void stateChanged(ChangeEvent evt) {
        sessionChanged();
    }

    /**
     * Rebuilds the GUI only on a transition: going from no config to a config adds the slider, and
     * the reverse removes it. When the state already matches, the current controls are kept
     * untouched.
     */
    private void sessionChanged() {
        TileLayerConfig tlConfig = canvas.getTileLayerConfig();
        if (tlConfig != null && !barEnabled) {
           barEnabled = true;
           buildGUI(tlConfig);
        } else if (tlConfig == null && barEnabled) {
           barEnabled = false;
           buildGUI(null);
        }
    }

    /**
     * Moves the slider to the zoom level closest to the new data window at the canvas height. It
     * does nothing while no bar is built, when there is no data window, or when no scale ID is
     * found (-1).
     */
    @Override
    public void mapRegionChanged(MapRegionEvent e) {
        TileLayerConfig tlConfig = canvas.getTileLayerConfig();
        if (tlConfig != null && barEnabled) {
            Rectangle2D dataWindow = canvas.getMapRegion().getDataWindow();
            if ( dataWindow != null) {
                int zoomId = tlConfig.getClosestScaleID(dataWindow, canvas.getHeight());
                if (zoomId != -1) {
                    slider.setDiscretePosition(zoomId);
                }
            }
        }
    }
    
    /**
     * Returns false when a control or the zoom-box drawer consumed the event, and true to let
     * other layers see it.
     */
    @Override
    public boolean handleEvent(EventObject evt) {
        boolean propagate = true;
        if (evt instanceof MouseEvent) {
            MouseEvent e = (MouseEvent) evt;
            int id = e.getID();
            
            // While a zoom box is being drawn, the drawer sees each mouse event first. When it
            // returns false, the event counts as consumed and the buttons are skipped entirely.
            if (recDrawer != null) {
                canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                if (!(recDrawer.handleEvent(evt))) {
                    return false;
                }
            }

            Iterator<SimpleButton> it = buttons.iterator();
            while (it.hasNext()) {
                SimpleButton btn = it.next();
                // Active areas are in canvas coordinates, the same as the event point, and an
                // event is forwarded to a control only while the pointer is inside it.
                if (btn.getActiveArea().contains(e.getPoint())) {
                    canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    propagate = false;
                    switch (id) {
                        case MouseEvent.MOUSE_CLICKED:
                            btn.fireMouseClicked(e);
                            break;
                        case MouseEvent.MOUSE_PRESSED:
                            btn.fireMousePressed(e);
                            break;
                        case MouseEvent.MOUSE_RELEASED:
                            btn.fireMouseReleased(e);
                            break;
                        // The first move inside a control fires an enter, which sets its hover
                        // flag; later moves fire as motion. The dial's motion listener therefore
                        // sees only the second and later moves.
                        case MouseEvent.MOUSE_MOVED:
                            if (!btn.isMouseOver()) {
                                btn.fireMouseEntered(e);
                            } else {
                                btn.fireMouseMoved(e);
                            }
                            break;
                        case MouseEvent.MOUSE_EXITED:
                            btn.fireMouseExited(e);
                            break;
                        case MouseEvent.MOUSE_DRAGGED:
                            btn.fireMouseDragged(e);
                            break;
                        // Other event types, such as enter or wheel, are not forwarded and stay
                        // visible to other layers.
                        default:
                            propagate = true;
                            break;
                    }
                } else {
                    // Any control the pointer has left receives an exit, which clears its hover
                    // state; for the dial, the exit also resets the angle.
                    if (btn.isMouseOver())
                        btn.fireMouseExited(e);
                }
            }
        }
        return propagate;
    }

    /**
     * Paints on a copy of the graphics context so the stroke, hint and composite changes do not
     * leak to the caller; returns the time taken in milliseconds.
     */
    @Override
    public long render(Graphics2D g) {
        long t1 = System.currentTimeMillis();

        int alphaType = AlphaComposite.SRC_OVER;

        g = (Graphics2D)g.create();
        g.setStroke(new BasicStroke());

        Object oldAAHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);

        Composite origComposite = g.getComposite();

        // draw gui background
        g.setColor(Color.BLACK);
        // The shadow is drawn first so the lighter background and its border land on top of it.
        g.setComposite(AlphaComposite.getInstance(alphaType,0.3f));
        g.fill(guiBackgroundShadow);

        g.setColor(Color.WHITE);
        g.setComposite(AlphaComposite.getInstance(alphaType,BKGND_ALPHA));
        g.fill(guiBackground);
        g.setComposite(AlphaComposite.getInstance(alphaType,BORDER_ALPHA));
        g.draw(guiBackground);

        // Controls paint with the caller's composite; each control's own paint may change it
        // further on this copy.
        g.setComposite(origComposite);

        Iterator<SimpleButton> it = buttons.iterator();
        while (it.hasNext()) {
            SimpleButton btn = it.next();
            btn.paint(g);
        }

        // The rubber band is drawn last so it stays above the controls.
        if (zoomBox != null) {
            g.setColor(Color.BLUE);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,ZOOMBOX_BKGND_ALPHA));
            g.fill(zoomBox);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,ZOOMBOX_BORDER_ALPHA));
            g.draw(zoomBox);
            g.setComposite(origComposite);
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,oldAAHint);
        g.dispose();
        
        long t2 = System.currentTimeMillis();
        return t2 -t1;
    }

    /**
     * Called by the rectangle drawer with the current rectangle; the shape must be a Rectangle2D,
     * or the cast throws ClassCastException.
     */
    public void setShape(Shape zoomBox) {
        this.zoomBox = (Rectangle2D)zoomBox;
    }

    /**
     * Zooms to the finished rectangle, then clears both the box and the drawer, which ends
     * zoom-box mode until the button is clicked again.
     */
    public void shapeCompleted(MouseEvent e) {
        if (zoomBox != null) {
            canvas.getMapRegion().zoomBox(zoomBox);
            zoomBox = null;
            recDrawer = null;
        }
    }

    /**
     * Points are used exactly as given, with no snapping.
     */
    public Point2D getSnapPoint(Point2D point) {
        return point;
    }

    /**
     * Changes only the flag; controls are rebuilt on the next transition seen by sessionChanged,
     * which compares against this flag.
     */
    public void setSliderEnabled(boolean enabled) {
        barEnabled = enabled;
    }

    public boolean getSliderEnabled() {
        return barEnabled;
    }

    /**
     * Requires a bar to have been built, since slider is null until then; tickSpacing is not
     * recomputed here.
     */
    public void setNumTicks(int numTicks) {
        slider.setNumTicks(numTicks);
    }

    /**
     * Builds the layer GUI elements.  Uses a set of local coordinates and
     * transforms them using the supplied AffineTransform <code>at</code>
     * variable.
     */
    private void buildGUI(TileLayerConfig tlc) {
        // These hard-coded measurements can be turned into member variables
        // or even user settable properties if needed.
        int dialX       = 3;
        // Layout in local coordinates: the 42x42 dial sits at (3, 3), then a column of 22x20
        // buttons starts 3 pixels under it at y 48, each button 1 pixel below the previous one.
        int dialY       = 3;
        int dialWidth   = 42;
        int dialHeight  = 42;

        int buttonWidth  = 22;
        int buttonHeight = 20;

        int buttonYStart = dialY+dialHeight+3;
        int buttonXStart = 3;

        int buttonYPos = buttonYStart;

        buttons = new ArrayList<SimpleButton>(5);

        // The dial is first in the list, so it is hit-tested and painted first.
        SimpleButton button = new PanningDial();
        button.setActiveArea(
            at.createTransformedShape(
                new Ellipse2D.Double(dialX,dialY,dialWidth,dialHeight)));
        button.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                PanningDial dial = (PanningDial)evt.getSource();
                Rectangle2D bounds = dial.getBounds();
                // Angle of the pointer around the dial centre in canvas coordinates, where y grows
                // downward: a click straight below the centre gives PI/2 and pans by (0, -100).
                double angle = Math.atan2(evt.getY()-bounds.getCenterY(), evt.getX()-bounds.getCenterX());
                // setAngle snaps the raw angle, and the pan uses the snapped value read back
                // through getAngle.
                dial.setAngle(angle);
                canvas.getMapRegion().pan(
                    (int)(PAN_DELTA * Math.cos(dial.getAngle())),
                    (int)(-PAN_DELTA * Math.sin(dial.getAngle())));
            }
            // Resetting to 0 returns the arrows to their rest orientation when the pointer leaves.
            public void mouseExited(MouseEvent evt) {
                PanningDial dial = (PanningDial)evt.getSource();
                dial.setAngle(0.0);
                super.mouseExited(evt);
            }
        });
        button.addMouseMotionListener(new MouseAdapter() {
            // Hovering turns the arrows toward the pointer without panning.
            public void mouseMoved(MouseEvent evt) {
                PanningDial dial = (PanningDial)evt.getSource();
                Rectangle2D bounds = dial.getBounds();
                double angle = Math.atan2(evt.getY()-bounds.getCenterY(), evt.getX()-bounds.getCenterX());
                dial.setAngle(angle);
            }
        });
        buttons.add(button);

        button = new SimpleButton();
        button.setActiveArea(
            at.createTransformedShape(
                new Rectangle2D.Double(buttonXStart,buttonYPos,buttonWidth,buttonHeight)));
        buttonYPos += buttonHeight + 1;
        button.setEnabledImage(
            Icons.getIcon("mapnav/zoombox_ena.png").getImage());
        button.setMouseOverImage(
            Icons.getIcon("mapnav/zoombox_ovr.png").getImage());
        button.setMouseDownImage(
            Icons.getIcon("mapnav/zoombox_dwn.png").getImage());
        button.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // Creating a drawer puts the layer into zoom-box mode; handleEvent feeds it events
                // until shapeCompleted clears it.
                recDrawer = new RectangleDrawer(MapNavLayer.this);
            }
        });
        buttons.add(button);

        button = new SimpleButton();
        button.setActiveArea(
            at.createTransformedShape(
                new Rectangle2D.Double(buttonXStart,buttonYPos,buttonWidth,buttonHeight)));
        buttonYPos += buttonHeight + 1;
        button.setEnabledImage(
            Icons.getIcon("mapnav/zoomin_ena.png").getImage());
        button.setMouseOverImage(
            Icons.getIcon("mapnav/zoomin_ovr.png").getImage());
        button.setMouseDownImage(
            Icons.getIcon("mapnav/zoomin_dwn.png").getImage());
        button.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                canvas.getMapRegion().zoomIn();
            }
        });
        buttons.add(button);

        int barSize = 0;
        if (barEnabled && tlc != null) {
            // Bar height for n zoom levels is n one-pixel tick rows plus n+1 five-pixel gaps. For
            // n = 4 that is 4 + 25 = 29 pixels, which makes tickSpacing in setTileConfig exactly
            // 5.
            barSize = tlc.getZoomLevelCount() + (tlc.getZoomLevelCount()+1)*5;
            button = new SlidingBar();
            button.setActiveArea(
                at.createTransformedShape(
                    new Rectangle2D.Double(buttonXStart,buttonYPos,buttonWidth,barSize)));
            buttonYPos += barSize + 1;
            button.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    SlidingBar bar = (SlidingBar)evt.getSource();
                    int pPos = bar.getDiscretePosition();
                    // Fraction of the bar height measured up from its bottom edge; a click 6
                    // pixels above the bottom of a 29-pixel bar gives 6/29.
                    double rY = ((bar.getBounds().getMaxY()-evt.getY())/bar.getBounds().getHeight());
                    bar.setPosition(rY);
                    bar.snap();
                    int nPos = bar.getDiscretePosition();
                    // Zooms by the number of levels moved, which is the new tick index minus the
                    // old one.
                    canvas.getMapRegion().zoom(null, 0, (nPos - pPos));
                }
                public void mouseReleased(MouseEvent evt) {
                    // Only ends a drag that mouseDragged started; a plain press and release
                    // without dragging is handled by mouseClicked.
                    if (sliding) {
                        sliding = false;
                        SlidingBar bar = (SlidingBar)evt.getSource();
                        bar.snap();
                        int nPos = bar.getDiscretePosition();
                        canvas.getMapRegion().zoom(null, 0, (nPos - prevSliderPos));
                    }
                }
            });
            button.addMouseMotionListener(new MouseAdapter() {
                public void mouseDragged(MouseEvent evt) {
                    SlidingBar bar = (SlidingBar)evt.getSource();
                    // The first drag event records the starting tick so the release can zoom by
                    // the net change; later drags only move the handle, without zooming.
                    if (!sliding) {
                        prevSliderPos = bar.getDiscretePosition();
                        sliding = true;
                    }
                    double rY = ((bar.getBounds().getMaxY()-evt.getY())/bar.getBounds().getHeight());
                    bar.setPosition(rY);
                }
            });
            // setTileConfig needs the active area set first, because tickSpacing is derived from
            // its height.
            slider = (SlidingBar)button;
            slider.setTileConfig(tlc);
            buttons.add(button);
        }

        button = new SimpleButton();
        button.setActiveArea(
            at.createTransformedShape(
                new Rectangle2D.Double(buttonXStart,buttonYPos,buttonWidth,buttonHeight)));
        buttonYPos += buttonHeight + 1;
        button.setEnabledImage(
            Icons.getIcon("mapnav/zoomout_ena.png").getImage());
        button.setMouseOverImage(
            Icons.getIcon("mapnav/zoomout_ovr.png").getImage());
        button.setMouseDownImage(
            Icons.getIcon("mapnav/zoomout_dwn.png").getImage());
        button.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                canvas.getMapRegion().zoomOut();
            }
        });
        buttons.add(button);

        // Each background pads its column by 3 pixels with 12-pixel rounded corners. The button
        // column's background ends 3 pixels under the last button: height 113 from y 0 when three
        // buttons end at 110.
        Shape btnBackground =
            at.createTransformedShape(
                new RoundRectangle2D.Double(
                    buttonXStart-3,dialY-3,buttonWidth+6,buttonYPos-dialY+5,12,12));
        Shape panDialBackground =
            at.createTransformedShape(
                new RoundRectangle2D.Double(dialX-3,dialY-3,dialWidth+6,dialHeight+6,12,12));
        // Shadows are 2 pixels wider and taller than the backgrounds and share their top-left
        // corner, so they show only to the right and below.
        Shape btnBckgndShdw =
            at.createTransformedShape(
                new RoundRectangle2D.Double(buttonXStart-3,dialY-3,buttonWidth+8,buttonYPos-dialY+7,12,12));
        Shape pDBckgndShdw =
            at.createTransformedShape(
                new RoundRectangle2D.Double(dialX-3,dialY-3,dialWidth+8,dialHeight+8,12,12));
        // The backgrounds are merged into one Area so fill and draw treat the dial and column
        // backgrounds as a single outline.
        guiBackground = new Area(btnBackground);
        ((Area)guiBackground).add(new Area(panDialBackground));

        guiBackgroundShadow = new Area(btnBckgndShdw);
        ((Area)guiBackgroundShadow).add(new Area(pDBckgndShdw));
    }    

    /**
     * Round control whose click pans in the direction of the pointer from its centre; while
     * hovered, its arrows turn to face the pointer.
     */
    private class PanningDial extends SimpleButton {
        private double angle = 0.0;
        private final Shape arrows;
        /**
         * The arrows fill 90 percent of the dial's bounds, leaving a 5 percent margin on each
         * side.
         */
        private final float arrowPadding = 0.9f;
        private final double snapTol = 0.2;
        /**
         * Snap angles in the range atan2 returns. PI is not listed because the range wraps there,
         * and setAngle handles both ends near PI separately.
         */
        private final double[] snapPoints = 
                      {0.0, Math.PI/4, Math.PI/2, 3*Math.PI/4, 
                      -3*Math.PI/4, -Math.PI/2, -Math.PI/4};

        public PanningDial() {
            super();
            GeneralPath arrow = new GeneralPath();

            // A small triangle with its tip at (0, 13), pointing left; its bounds run from x 0 to
            // 3 and from y 10 to 16.
            arrow.moveTo(0.0f,13.0f);
            arrow.lineTo(3.0f,10.0f);
            arrow.lineTo(3.0f,16.0f);
            arrow.lineTo(0.0f,13.0f);
            arrow.closePath();

            Area area = new Area(arrow);
            AffineTransform aat = new AffineTransform();
            // The rotation centre is (13, 13), 10 pixels right of the triangle and level with its
            // tip. Copies at 90, 180 and 270 degrees give four arrows pointing outward around that
            // centre.
            aat.setToRotation(Math.PI/2,
                              arrow.getBounds2D().getMaxX()+10,
                              arrow.getBounds2D().getMinY()+arrow.getBounds2D().getHeight()/2.0);

            area.add(new Area(aat.createTransformedShape(arrow)));

            aat.setToRotation(Math.PI,
                              arrow.getBounds2D().getMaxX()+10,
                              arrow.getBounds2D().getMinY()+arrow.getBounds2D().getHeight()/2.0);
            area.add(new Area(aat.createTransformedShape(arrow)));

            aat.setToRotation(3*Math.PI/2,
                              arrow.getBounds2D().getMaxX()+10,
                              arrow.getBounds2D().getMinY()+arrow.getBounds2D().getHeight()/2.0);
            area.add(new Area(aat.createTransformedShape(arrow)));

            arrows = area;
        }

        @Override
        public void paint(Graphics2D g) {
            g.setColor(Color.WHITE);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,BORDER_ALPHA));
            g.draw(getActiveArea());
            // Vertical gloss: white at 40 percent alpha at one seventh of the height, fading to
            // clear at the middle and cycling beyond those points.
            g.setPaint(
                new GradientPaint((float)(getBounds().getMinX()+getBounds().getWidth()/2),
                                  (float)(getBounds().getMinY()+getBounds().getHeight()*0.1428),
                                  new Color(1.0f,1.0f,1.0f,0.4f),
                                  (float)(getBounds().getMinX()+getBounds().getWidth()/2),
                                  (float)(getBounds().getMinY()+getBounds().getHeight()/2),
                                  new Color(1.0f,1.0f,1.0f,0.0f),
                                  true));
            g.fill(getActiveArea());

            // The transforms apply to the arrows from last to first: rotate about the arrows'
            // centre, then scale to 90 percent of the bounds, then move to the margin corner.
            AffineTransform at = new AffineTransform();
            at.translate(getBounds().getMinX()+getBounds().getWidth()*((1-arrowPadding)/2.0),
                         getBounds().getMinY()+getBounds().getHeight()*((1-arrowPadding)/2.0));
            at.scale((getBounds().getWidth()*arrowPadding)/arrows.getBounds2D().getWidth(),
                     (getBounds().getHeight()*arrowPadding)/arrows.getBounds2D().getHeight());
            at.rotate(angle,arrows.getBounds2D().getCenterX(),arrows.getBounds2D().getCenterY());

            if (this.isMouseOver()) {
                g.setColor(MOUSEOVER_BLUE);
            } else {
                g.setColor(ENABLED_BLUE);
            }
            g.fill(at.createTransformedShape(arrows));
        }

        /**
         * Snaps to a listed angle within 0.2 radians, or to PI near either end of the range, and
         * otherwise keeps the raw value. For example, 0.7 becomes PI/4, 3.0 becomes PI, and 0.4 is
         * kept.
         */
        public void setAngle(double angle) {
            for (int i=0; i<snapPoints.length; ++i) {
                if (angle > (snapPoints[i]-snapTol) &&
                    angle < (snapPoints[i]+snapTol)) {
                    this.angle = snapPoints[i];
                    return;
                }
            }
            if (angle > (Math.PI-snapTol) || angle < -(Math.PI-snapTol)) {
                this.angle = Math.PI;
                return;
            }

            this.angle = angle;
        }

        public double getAngle() {
            return angle;
        }
    }

    /**
     * Vertical zoom slider with one tick per zoom level; tick 0 is nearest the bottom edge.
     */
    private class SlidingBar extends SimpleButton {
        private Rectangle2D sliderBox;
        /**
         * position is the handle centre as a fraction of the bar height from the bottom;
         * discretePosition is the tick index it was last set or snapped to.
         */
        private double position = 0.5;
        private int discretePosition = 0;
        private TileLayerConfig tileConfig;
        private int numTicks = 2;
        /**
         * Gap between ticks in pixels, also used as the handle height.
         */
        private double tickSpacing = 2;

        private SlidingBar() {
            super();
        }

        @Override
        public void paint(Graphics2D g) {
            for (int i=0; i < numTicks; ++i) {
                int minX = (int)getBounds().getMinX()+3;
                int maxX = (int)getBounds().getMaxX()-3;
                // Tick i sits (i+1) gaps plus (i+1) one-pixel rows above the bottom; with gaps of
                // 5, ticks 0, 1 and 2 sit 6, 12 and 18 pixels up.
                int y = (int)(getBounds().getMaxY()-(i+1)*tickSpacing-(i+1)); // with 1pix spacers
                g.setColor(ENABLED_BLUE);
                // Each tick is a blue line with a white line just below it, inset 3 pixels from
                // each side.
                g.drawLine(minX, y, maxX, y); //with 1pix spacers
                g.setColor(Color.WHITE);
                g.drawLine(minX, y+1, maxX, y+1); //with 1pix spacers                        
            }

            // The handle is rebuilt on each paint, tickSpacing tall and centred vertically on
            // position, which puts it on a tick line after setDiscretePosition or snap.
            sliderBox = new Rectangle2D.Double(getBounds().getMinX()+1,
                                               getBounds().getMaxY()-getBounds().getHeight()*position-tickSpacing/2,
                                               getBounds().getWidth()-2, tickSpacing);

            g.setPaint(new GradientPaint((float)(sliderBox.getMinX()+sliderBox.getWidth()/2),
                                      (float)sliderBox.getMinY(),
                                      new Color(1.0f,1.0f,1.0f,1.0f),
                                      (float)(sliderBox.getMinX()+sliderBox.getWidth()/2),
                                      (float)(sliderBox.getMinY()+sliderBox.getHeight()/2),
                                      new Color(1.0f,1.0f,1.0f,0.0f),
                                      true));
            g.fill(sliderBox);
            g.setColor(Color.WHITE);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
            g.draw(sliderBox);
        }

        /**
         * Takes the tick count from the config, derives the gap from the bar height, and places
         * the handle at the level closest to the current data window. With height 29 and 4 ticks,
         * the gap is (29 - 4) / 5 = 5.
         */
        public void setTileConfig(TileLayerConfig tileConfig) {
            this.tileConfig = tileConfig;
            this.setNumTicks(tileConfig.getZoomLevelCount());

            // Calculate tick spacing based on length of slider
            tickSpacing = ((getBounds().getHeight() - numTicks)/(numTicks+1));
            
            Rectangle2D dataWindow = canvas.getMapRegion().getDataWindow();                
            // Until the map region has a data window, the coordinate system bound is used instead,
            // read as min x, min y, max x, max y.
            if (dataWindow == null) {
                double[] bounds = tileConfig.getCoordinateSystemBound();
                dataWindow = new Rectangle2D.Double(bounds[0],
                                                    bounds[1],
                                                    bounds[2]-bounds[0],
                                                    bounds[3]-bounds[1]);
            }
            int zoomId = tileConfig.getClosestScaleID(dataWindow, canvas.getHeight());
            if (zoomId != -1) {
                this.setDiscretePosition(zoomId);
            }
        }

        public TileLayerConfig getTileConfig() {
            return tileConfig;
        }

        public void setNumTicks(int numTicks) {
            this.numTicks = numTicks;
        }

        public int getNumTicks() {
            return numTicks;
        }

        public void setPosition(double position) {
            this.position = position;
        }

        public double getPosition() {
            return position;
        }

        public int getDiscretePosition() {
            return discretePosition;
        }

        public void setDiscretePosition(int discretePosition) {
            // Tick d sits at (d+1) gaps plus (d+1) pixels over the height; with a gap of 5 and a
            // height of 29, tick 2 gives 18/29.
            this.setPosition(((discretePosition+1)*tickSpacing+(discretePosition+1))/getBounds().getHeight());
            this.discretePosition = discretePosition;
        }

        /**
         * Moves the handle to the nearest tick and records its index. Starting from tick 0, it
         * walks upward while the distance keeps shrinking and stops at the first increase or an
         * exact hit. For position 0.5 on a 29-pixel bar (14.5 pixels up), tick 0 is 8.5 pixels
         * away, tick 1 is 2.5 and tick 2 is 3.5, so it settles on tick 1.
         */
        public void snap() {
            double closest= (tickSpacing + 1.0d)/getBounds().getHeight();
            double lastDiff;
            double dif;
            double tickPos;
            int num = 0;
            lastDiff = Math.abs(closest - this.getPosition());
            for (int i=1; i < numTicks && lastDiff > 0; ++i) {
                tickPos = ((i+1)*tickSpacing+(i+1))/getBounds().getHeight();
                dif = Math.abs(tickPos - this.getPosition());
                if (dif < lastDiff) {
                    closest = tickPos;
                    lastDiff = dif;
                    num = i;
                } else {
                    break;
                }
            }
            this.setPosition(closest);
            this.discretePosition = num;
        }

        /**
         * Scale of the selected zoom level, read from the tile configuration; requires
         * setTileConfig to have been called.
         */
        public double getSelectedScale() {
            return tileConfig.getScale(discretePosition);
        }
    }

    /**
     * Clickable region with optional state images and its own listener list; the fire methods set
     * the event source to the button so listeners can cast it back.
     */
    private class SimpleButton {
        private Shape activeArea;
        /**
         * Bounds are cached when the active area is set and stay null until then.
         */
        private Rectangle2D areaBounds;
        private Image enabledImage;
        private Image mouseOverImage;
        private Image mouseDownImage;
        private boolean mouseOver = false;
        private boolean mouseDown = false;

        private EventListenerList listenerList = new EventListenerList();

        public void paint(Graphics2D g) {
            paint(g,null);
        }

        /**
         * Draws a hover gloss over the bounds, then the current image scaled to fill them. A
         * supplied transform is modified in place, and nothing beyond the gloss is drawn when no
         * image is set.
         */
        public void paint(Graphics2D g, AffineTransform at) {
            if (isMouseOver()) {                
                g.setPaint(new GradientPaint((float)(getBounds().getMinX()+getBounds().getWidth()/2),
                                          (float)getBounds().getMinY(),
                                          new Color(1.0f,1.0f,1.0f,1.0f),
                                          (float)(getBounds().getMinX()+getBounds().getWidth()/2),
                                          (float)(getBounds().getMinY()+getBounds().getHeight()/2),
                                          new Color(1.0f,1.0f,1.0f,0.0f),
                                          true));
                g.fill(getBounds());
            }
            
            if (getDisplayImage() == null) {
                return;
            }

            if (at == null) {
                at = new AffineTransform();
            }
            at.translate(getBounds().getMinX(),getBounds().getMinY());
            at.scale(getBounds().getWidth()/getDisplayImage().getWidth(null),
                     getBounds().getHeight()/getDisplayImage().getHeight(null));
            g.drawImage(getDisplayImage(),at,null);
        }

        /**
         * The pressed image wins over the hover image, which wins over the enabled image; a
         * missing state image falls back to the next one down.
         */
        public Image getDisplayImage() {
            Image i = enabledImage;
            if (mouseOver && mouseOverImage != null) {
                i = mouseOverImage;
            }
            if (mouseDown && mouseDownImage != null) {
                i = mouseDownImage;
            }
            return i;
        }

        public void setActiveArea(Shape activeArea) {
            this.activeArea = activeArea;
            this.areaBounds = activeArea.getBounds2D();
        }

        public Shape getActiveArea() {
            return activeArea;
        }

        public Rectangle2D getBounds() {
            return areaBounds;
        }

        public void setEnabledImage(Image enabledImage) {
            this.enabledImage = enabledImage;
        }

        public Image getEnabledImage() {
            return enabledImage;
        }

        public void setMouseOverImage(Image mouseOverImage) {
            this.mouseOverImage = mouseOverImage;
        }

        public Image getMouseOverImage() {
            return mouseOverImage;
        }

        public void setMouseDownImage(Image mouseDownImage) {
            this.mouseDownImage = mouseDownImage;
        }

        public Image getMouseDownImage() {
            return mouseDownImage;
        }

        public void addMouseWheelListener(MouseWheelListener l) {
            listenerList.add(MouseWheelListener.class, l);
        }

        public void removeMouseWheelListener(MouseWheelListener l) {
            listenerList.remove(MouseWheelListener.class, l);
        }

        public void fireMouseWheelMoved(MouseWheelEvent e) {
            e.setSource(this);
            // Swing's listener list is a flat array of class and listener pairs; walking it from
            // the end notifies the most recently added listener first.
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==MouseWheelListener.class) {
                    ((MouseWheelListener)listeners[i+1]).mouseWheelMoved(e);
                }
            }
        }


        public void addMouseMotionListener(MouseMotionListener l) {
            listenerList.add(MouseMotionListener.class, l);
        }

        public void removeMouseMotionListener(MouseMotionListener l) {
            listenerList.remove(MouseMotionListener.class, l);
        }

        public void fireMouseMoved(MouseEvent e) {
            e.setSource(this);
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==MouseMotionListener.class) {
                    ((MouseMotionListener)listeners[i+1]).mouseMoved(e);
                }
            }
        }
        
        public void fireMouseDragged(MouseEvent e) {
            e.setSource(this);
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==MouseMotionListener.class) {
                    ((MouseMotionListener)listeners[i+1]).mouseDragged(e);
                }
            }
        }


        public void addMouseListener(MouseListener l) {
            listenerList.add(MouseListener.class, l);
        }

        public void removeMouseListener(MouseListener l) {
            listenerList.remove(MouseListener.class, l);
        }

        public void fireMouseClicked(MouseEvent e) {
            e.setSource(this);
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mouseClicked(e);
                }
            }
        }

        public void fireMouseEntered(MouseEvent e) {
            e.setSource(this);
            // The hover flag is set before listeners run, so both they and the next paint see the
            // new state.
            setMouseOver(true);
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mouseEntered(e);
                }
            }
        }

        public void fireMouseExited(MouseEvent e) {
            e.setSource(this);
            setMouseOver(false);
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mouseExited(e);
                }
            }
        }

        public void fireMousePressed(MouseEvent e) {
            e.setSource(this);
            // The pressed flag selects the pressed image until the matching release clears it.
            setMouseDown(true);
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mousePressed(e);
                }
            }
        }

        public void fireMouseReleased(MouseEvent e) {
            e.setSource(this);
            setMouseDown(false);
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==MouseListener.class) {
                    ((MouseListener)listeners[i+1]).mouseReleased(e);
                }
            }
        }

        public void setMouseOver(boolean mouseOver) {
            this.mouseOver = mouseOver;
        }

        public boolean isMouseOver() {
            return mouseOver;
        }

        public void setMouseDown(boolean mouseDown) {
            this.mouseDown = mouseDown;
        }

        public boolean isMouseDown() {
            return mouseDown;
        }
    }
}
