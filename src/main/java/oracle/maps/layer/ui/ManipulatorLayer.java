package oracle.maps.layer.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import oracle.maps.core.Drawable;
import oracle.maps.core.EditChangeListener;
import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManagerEvent;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.core.SelectableLayer;
import oracle.maps.core.SelectionEvent;
import oracle.maps.core.SelectionListener;
import oracle.maps.core.SnappableLayer;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.graphics.AnimatedStroke;
import oracle.maps.layer.BasicLayer;
import oracle.maps.util.TransformUtils;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.layer.ConfigurableLayer;
import oracle.mdeditor.ui.ColorIcon;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.util.ShapeUtil;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.edit.layer.TopologyPrimitiveLayer;
import oracle.spatial.edit.util.JGeometrySegmentUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * ManipulatorLayer is used to provide an interactive way to move, resize or rotate the selected
 * features. Additionally the user can place anchor points and snap points with this layer.
 *
 * The Manipulator Layer supports the following properties:
 * <b>oracle.maps.layer.ui.ManipulatorLayer.translationFactor</b> The translation factor. High
 *   number speeds up the translation process through arrow keys.
 * <b>oracle.maps.layer.ui.ManipulatorLayer.scaleFactor</b> The scale factor. High number speeds up
 *   the scale process through arrow keys.
 * <b>oracle.maps.layer.ui.ManipulatorLayer.rotationFactor</b> The rotation factor. High number
 *   speeds up the rotation process through arrow keys.
 * <b>oracle.maps.layer.ui.ManipulatorLayer.color</b> The color property is used when drawing the
 *   manipulator.
 * <b>oracle.maps.layer.ui.ManipulatorLayer.snapPointColor</b> The color for the snap point
 *   highlite.
 * <b>oracle.maps.layer.ui.ManipulatorLayer.changedFeatureColor</b> The color for the changed (new)
 *   feature.
 * <p><b>oracle.maps.layer.ui.ManipulatorLayer.handleSize</b> The size of the manipulator's
 *   handles.
 * <b>oracle.maps.layer.ui.ManipulatorLayer.hideWhenObstructed</b> If set to <code>true</code> then
 *   the manipulator is turned off when it is moved outside of the map boundary or is obscured by
 *   the map window border. The default setting is <code>false</code>.
 *
 * By default, all properties have appropriate value.
 *
 */
public class ManipulatorLayer extends BasicLayer implements SelectionListener, ChangeListener,
                                                            EditChangeListener,
                                                            ConfigurableLayer {
    /** Property key for color */
    public static final String PROPERTY_COLOR =
        "oracle.maps.layer.ui.ManipulatorLayer.color";
    /** Property key for snapPointColor */
    public static final String PROPERTY_SNAP_POINT_COLOR =
        "oracle.maps.layer.ui.ManipulatorLayer.snapPointColor";
    /** Property key for changedFeatureColor */
    public static final String PROPERTY_CHANGED_FEATURE_COLOR =
        "oracle.maps.layer.ui.ManipulatorLayer.changedFeatureColor";
    /** Property key for handleSize */
    public static final String PROPERTY_HANDLE_SIZE =
        "oracle.maps.layer.ui.ManipulatorLayer.handleSize";
    /** Property key for translationFactor */
    public static final String PROPERTY_TRANSLATION_FACTOR =
        "oracle.maps.layer.ui.ManipulatorLayer.translationFactor";
    /** Property key for scaleFactor */
    public static final String PROPERTY_SCALE_FACTOR =
        "oracle.maps.layer.ui.ManipulatorLayer.scaleFactor";
    /** Property key for rotationFactor */
    public static final String PROPERTY_ROTATION_FACTOR =
        "oracle.maps.layer.ui.ManipulatorLayer.rotationFactor";
    /** Property key for hideWhenObstructed */
    public static final String PROPERTY_HIDE_WHEN_OBSTRUCTED =
        "oracle.maps.layer.ui.ManipulatorLayer.hideWhenObstructed";
    /** Property value for translateHandle */
    public static final String HANDLE_TRANSLATE = "translateHandle";
    /** Property value for rotateHandle */
    public static final String HANDLE_ROTATE = "rotateHandle";
    /** Property value for snapHandle */
    public static final String HANDLE_SNAP = "snapHandle";
    /** Property value for nwHandle */
    public static final String HANDLE_RESIZE_NW = "nwHandle";
    /** Property value for nHandle */
    public static final String HANDLE_RESIZE_N = "nHandle";
    /** Property value for neHandle */
    public static final String HANDLE_RESIZE_NE = "neHandle";
    /** Property value for eHandle */
    public static final String HANDLE_RESIZE_E = "eHandle";
    /** Property value for seHandle */
    public static final String HANDLE_RESIZE_SE = "seHandle";
    /** Property value for sHandle */
    public static final String HANDLE_RESIZE_S = "sHandle";
    /** Property value for swHandle */
    public static final String HANDLE_RESIZE_SW = "swHandle";
    /** Property value for wHandle */
    public static final String HANDLE_RESIZE_W = "wHandle";
    /**
     * Holds the ChangeListeners that fireStateChanged notifies each time applyTransitChanges runs,
     * each time the enabled flag flips, and on undo or redo of a step.
     */
    private EventListenerList listenerList = new EventListenerList();
    /** The snap tolerance */
    private int snapTolerance = 5;

    /** The gap between handles and the actual MBR. */
    private int gap = 0;
    /** The animated stroke used when drawing the changed features. **/
    private AnimatedStroke animeStroke = new AnimatedStroke();
    /** The non animated stroke used when drawing the handles */
    private Stroke stroke = new BasicStroke(1.0f);
    /** If true then we have a point we are manipulating. */
    private boolean isSinglePoint = false;
    /** Contains the orientation used when manipulating a single point. */
    private double[] orientation = null;
    /** If true, the manipulator is enabled and drawn, otherwise the manipulator is neither drawn nor
     * responsive to mouse handling. */
    private boolean enabled = false;
    /** the shape MBR that will be manipulated */
    private Rectangle2D shapeMBR;
    /** hashtable contains all the drag handles */
    private Hashtable<String,Handle> allHandles = new Hashtable<String,Handle>(11);
    /** resize drag handles */
    private Hashtable<String,Handle> resizeHandles = new Hashtable<String,Handle>(8);
    /** The move handle. */
    private Handle moveHandle;
    /** The rotate handle. */
    private Handle rotateHandle;
    /** The snap handle. */
    private Handle snapHandle;
    /** flag that says if we're snapped or not */
    private boolean snapped = false;
    /** If the anchor has moved from the default location. */
    private boolean anchorMoved = false;
    /** The target features associated with this layer. */
    private List<GeoObject> selectedFeatures = new ArrayList<GeoObject>();
    /** holds the transition transform (mouse dragging)*/
    private AffineTransform transitTransform = new AffineTransform();
    /** holds the final transform (after releasing mouse, hitting enter) */
    private AffineTransform finalTransform = new AffineTransform();
    /** the mode identifying which drag handle shall be manipulated */
    private Handle opMode = null;
    /** the handle of the transform operation that occurred last */
    private Handle lastOpMode = null;
    /** The Handle that is currently being placed. */
    private Handle placingHandle = null;
    /** If true then the shift key is pressed. */
    private boolean shiftPressed = false;
    /** suppresses selection and edit state changes */
    private boolean supressSC = false;

    /**
     * Marker edit pushed onto the canvas undo manager before the first recorded step of a
     * manipulation; clear trims everything from it up to its last recorded step and sets it back
     * to null, so the next manipulation starts a new marker.
     */
    private ManipulatorFirstChange firstEditChange = null;

    /**
     * Creates a new instance of ManipulatorLayer
     * @param canvas The canvas the layer is added.
     */
    public ManipulatorLayer(MapCanvas canvas) {
        // Registers string defaults for every property, then listens for property changes so the
        // hide flag re-evaluates visibility at once and a new handle size rebuilds the handles,
        // whose shapes are sized only when they are created.
        super(canvas);
        //Layer properties
        properties.setDefaultProperty("oracle.maps.core.Layer.name", "Manipulator Layer");
        // Colors are stored as strings from StyleUtils and parsed back with Integer.decode by
        // getColorProperty on every read.
        properties.setDefaultProperty(PROPERTY_COLOR,
                          StyleUtils.getHexidecimalString(new Color(255,0,128)));
        properties.setDefaultProperty(PROPERTY_SNAP_POINT_COLOR,
                          StyleUtils.getHexidecimalString(Color.BLUE));
        properties.setDefaultProperty(PROPERTY_CHANGED_FEATURE_COLOR,
                          StyleUtils.getHexidecimalString(Color.MAGENTA));
        // Handle size is in pixels and must parse as an int, because getHandleSize uses
        // Integer.parseInt.
        properties.setDefaultProperty(PROPERTY_HANDLE_SIZE, Integer.toString(8));
        properties.setDefaultProperty(PROPERTY_TRANSLATION_FACTOR, Double.toString(1.0));
        properties.setDefaultProperty(PROPERTY_SCALE_FACTOR, Double.toString(0.01));
        // The rotation factor is stored in radians: getRotationFactor turns 0.1 into about 5.73
        // degrees, and handleKeyEvent multiplies by PI/180 again, so one arrow press rotates 0.1
        // radian.
        properties.setDefaultProperty(PROPERTY_ROTATION_FACTOR, Double.toString(0.1));
        properties.setDefaultProperty(PROPERTY_HIDE_WHEN_OBSTRUCTED, Boolean.toString(false));
        // A handle-size change runs setupDragHandles, which also puts the anchor back at the box
        // center.
        addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        String name = evt.getPropertyName();
                        if (name.equals(PROPERTY_HIDE_WHEN_OBSTRUCTED))
                            checkBoundary();
                        else if (name.equals(PROPERTY_HANDLE_SIZE))
                            setupDragHandles();
                    }
                });
    }

    /**
     * Called automatically when the layer is added to the layer manager
     * @param src The source object.
     */
    public void added(Object src) {
        // Subscribes to selection and edit-state notifications only when added directly to a
        // MapCanvas; layer-manager change events are subscribed separately in setCanvas.
        super.added(src);
        if ((src instanceof MapCanvas)) {
            ((MapCanvas)src).getLayerManager().addSelectionListener(this);
            ((MapCanvas)src).getLayerManager().addEditChangeListener(this);
        }
    }

    /**
     * Called automatically when the layer is removed to the layer manager
     * @param src The source object.
     */
    public void removed(Object src) {
        // Drops the two subscriptions that added made.
        super.removed(src);
        if ((src instanceof MapCanvas)) {
            ((MapCanvas)src).getLayerManager().removeSelectionListener(this);
            ((MapCanvas)src).getLayerManager().removeEditChangeListener(this);
        }

    }

    /** Handles events created by the canvas.
     *  @param evt event
     */
    public boolean handleEvent(EventObject evt) {
        // A disabled or hidden manipulator returns true, the same value used below for events it
        // does not consume.
        if (!isEnabled() || !isVisible())
            return true;
        boolean propagateEvent = true;
        // Wheel events skip handle processing and leave propagateEvent true.
        if (evt instanceof MouseEvent && ! (evt instanceof MouseWheelEvent)) {
            MouseEvent e = (MouseEvent)evt;
            Handle handle = null ;
            // Hits are handles whose screen shapes contain the pointer. The first hit becomes the
            // default target, and among overlapping handles which one comes first depends on
            // Hashtable iteration order, which is unspecified.
            Object[] hits = hitTest(e.getX(),e.getY());
            if (hits.length > 0) {
                handle = (Handle)hits[0];
            }
            boolean snapClicked = false;
            boolean anchorClicked = false;
            Handle rzHandle = null;
            // Scans every hit, so a snap or anchor handle lying under another handle is still
            // noticed. It also records the first resize handle, which wins over other handles when
            // a press starts an operation.
            for (Object h : hits) {
                if (h == snapHandle)
                    snapClicked = true;
                else if (h == moveHandle)
                    anchorClicked = true;
                else if (rzHandle == null &&
                         resizeHandles.containsKey(((Handle)h).getKey().toString()))
                    rzHandle = (Handle)h;
            }
            // When the canvas supplies a popup, the manipulator appends its commands after a
            // separator if entries are already present; the commands that need no handle share one
            // listener.
            JPopupMenu popup = canvas.getPopupMenu();
            if (popup != null) {
                ActionListener al = null;
                if (popup.getComponentCount() > 0) {
                    popup.addSeparator();
                }
                al = new XYListener(e,null);
                JMenuItem mi = new JMenuItem("Place anchor point");
                // Place anchor records the snap handle when that handle was hit, and Place snap
                // point records the anchor handle when that one was hit; otherwise each records
                // the first hit.
                mi.addActionListener(new XYListener(e, snapClicked ? snapHandle : handle));
                mi.setActionCommand("placeAnchor");
                popup.add(mi);
                mi = new JMenuItem("Reset anchor point");
                mi.addActionListener(al);
                mi.setActionCommand("resetAnchor");
                // Reset is offered only after the anchor has been moved away from the box center,
                // and Remove only while a snap point exists.
                mi.setEnabled(anchorMoved);
                popup.add(mi);
                mi = new JMenuItem("Place snap point");
                mi.addActionListener(new XYListener(e, anchorClicked ? moveHandle : handle));
                mi.setActionCommand("placeSnapPoint");
                popup.add(mi);
                mi = new JMenuItem("Remove snap point");
                mi.addActionListener(al);
                mi.setActionCommand("removeSnapPoint");
                mi.setEnabled(snapHandle != null);
                popup.add(mi);
                mi = new JMenuItem("Commit changes");
                mi.addActionListener(al);
                mi.setActionCommand("commitChanges");
                mi.setIcon(Icons.getIcon("resizegraph_ena.png"));
                // Commit and Discard are enabled only while finalTransform holds a net change, as
                // decided by the exact entry comparison in isReallyIdentity.
                mi.setEnabled(!isReallyIdentity(finalTransform));
                popup.add(mi);
                mi = new JMenuItem("Discard changes");
                mi.addActionListener(al);
                mi.setActionCommand("discardChanges");
                mi.setIcon(Icons.getIcon("ora_trashempty.png"));
                mi.setEnabled(!isReallyIdentity(finalTransform));
                popup.add(mi);
            }
            // Placement mode, entered from the popup commands, makes the placing handle follow the
            // pointer and bypasses the transform handles until a left click fixes the handle's
            // position.
            if (placingHandle != null) {
                int id = e.getID();
                // The pointer and the pixel snap tolerance are mapped back through the full visual
                // transform into the features' untransformed coordinates, where the selected
                // geometries are searched. If the transform cannot be inverted, the point stays in
                // screen pixels and the tolerance stays 0.
                Point2D c = new Point2D.Double((double)e.getX(),(double)e.getY());
                double wcTolerance = 0;
                try {
                    AffineTransform inv = getVisualTransform().createInverse();
                    wcTolerance = TransformUtils.transformMagnitude(snapTolerance, inv);
                    inv.transform(c, c);
                } catch (NoninvertibleTransformException ex) {
                    ex.printStackTrace();
                }
                // The first selected feature that offers a segment point within tolerance moves c
                // onto that point and sets snapped, so render highlights the placing handle. A
                // lookup exception leaves that feature unsnapped, and the search continues.
                snapped = false;
                for (GeoObject feat : selectedFeatures) {
                    JGeometrySegmentPoint segPt = null;
                    try {
                        // Data-set layers answer through their indexed geometry set, while
                        // topology primitives are searched directly on their JGeometry.
                        if (feat.getLayer() instanceof AbstractDataSetLayer) {
                            AbstractDataSetLayer dl = (AbstractDataSetLayer)feat.getLayer();
                            segPt = ((IndexedGeometrySet)dl.getIndexedDataSet()).
                                         getSegmentPoint(feat.getKey().toString(),c, wcTolerance,
                                                         true, true, true, true);
                            }
                        else if (feat.getLayer() instanceof TopologyPrimitiveLayer) {
                            JGeometry geom = ((GeometryFeature)feat).getSpatialAttribute();
                            segPt =
                                JGeometrySegmentUtil.getSegmentPoint(geom, c, wcTolerance, true,
                                                                     true, true, true, null,
                                                                     feat.getKey().toString());
                        }
                    } catch (Exception ex) {}
                    if (segPt != null) {
                        snapped = true;
                        c.setLocation(segPt.getPoint());
                        break;
                    }
                }
                switch (id) {
                case MouseEvent.MOUSE_CLICKED:
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // c goes back to screen coordinates because placeSnapHandle and
                        // placeAnchor take screen points and invert the visual transform
                        // themselves.
                        getVisualTransform().transform(c,c);
                        if (placingHandle == snapHandle)
                            placeSnapHandle(c, null);
                        else
                            placeAnchor(c, null);
                        // One left click ends placement, clears the snap highlight and consumes
                        // the click.
                        placingHandle = null;
                        snapped = false;
                        propagateEvent = false;
                    }
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                case MouseEvent.MOUSE_MOVED:
                    // While the pointer moves, only the handle's center follows it as a preview;
                    // the anchor changes when the click places the handle.
                    if (placingHandle != null) {
                        placingHandle.setCenter(c);
                    }
                    break;
                }
            } else if (opMode != null || handle != null) {
                // Transform handling runs while a drag operation is active or the pointer is over
                // a handle.
                int id = e.getID();
                switch (id) {
                    case MouseEvent.MOUSE_PRESSED:
                            if (e.getButton() == MouseEvent.BUTTON1) {
                                // A resize handle beats any handle overlapping it. Pressing the
                                // snap handle starts no operation, and any other handle is
                                // remembered in lastOpMode for arrow keys and highlighting.
                                opMode = rzHandle != null ? rzHandle : handle;
                                if (opMode == snapHandle)
                                    opMode = null;
                                else
                                    lastOpMode = opMode;
                                propagateEvent = false;
                            }
                            break;
                    case MouseEvent.MOUSE_RELEASED:
                            if (e.getButton() == MouseEvent.BUTTON1) {
                                // Releasing the button folds the whole drag into finalTransform as
                                // one undo step and ends the operation.
                                applyTransitChanges(null, true);
                                opMode = null;
                                propagateEvent = false;
                            }
                            break;
                    case MouseEvent.MOUSE_DRAGGED:
                            // Each drag event recomputes the pending transform from the state at
                            // the press, in mouseDragged.
                            mouseDragged(e);
                            propagateEvent = false;
                            break;
                    default:
                        //do nothing
                }
                // The cursor follows the handle under the pointer and falls back to the active
                // handle, so it persists while a drag leaves the handle area.
                Handle cursorHandle = handle != null ? handle : opMode;
                if (cursorHandle != null) {
                    if (cursorHandle.getCursor() != null) {
                        canvas.setCursor( cursorHandle.getCursor());
                        propagateEvent = false;
                    } else {
                        // resize handles get a cursor rotated along the handle axis
                        ImageIcon icon = Icons.getIcon("resize_h.png");
                        // The angle runs on screen from the handle's anchor, which is the opposite
                        // handle, to its center; a handle whose center lies straight to the right
                        // of its anchor gives 0.
                        Point2D center = cursorHandle.getCenter(getVisualTransform());
                        Point2D anchor = cursorHandle.getAnchor(getVisualTransform());
                        double angle =
                            Math.atan2 (center.getY() - anchor.getY(),
                                        center.getX() - anchor.getX());
                        AffineTransform at = new AffineTransform();
                        // The icon is rotated about its own center into a transparent ARGB image,
                        // which becomes a custom cursor with hotspot (15,15).
                        at.rotate(angle, icon.getIconWidth()/2.0, icon.getIconHeight()/2.0);
                        BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                                                              BufferedImage.TYPE_INT_ARGB);
                        Graphics2D bg = bi.createGraphics();
                        bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                            RenderingHints.VALUE_ANTIALIAS_ON);
                        bg.drawImage(icon.getImage(), at, null);
                        canvas.setCursor(Toolkit.getDefaultToolkit().
                                         createCustomCursor(bi, new Point(15, 15), "Cursor"));
                        propagateEvent = false;
                    }
                }
            }
        }

        // Keys are handled only while a box is loaded, and are then consumed whichever key it is.
        if (evt instanceof KeyEvent && shapeMBR != null) {
            handleKeyEvent(evt);
            propagateEvent = false;
        }

        return propagateEvent;
    }


    /**
     * Escape discards and Enter commits. Other keys build a step for lastOpMode that stays pending
     * in transitTransform, previewed because opMode is set, until the key is released.
     */
    private void handleKeyEvent(EventObject evt) {
        KeyEvent e = (KeyEvent)evt;
        int id = e.getID();
        switch (id) {
            case KeyEvent.KEY_PRESSED:
                // Handle key pressed.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // clear also removes this manipulation's step edits from the undo history.
                    clear();
                    return;
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    commitChanges();
                    return;
                }

                // Shift key pressed in.
                if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                    // Pressing Shift folds any pending step into finalTransform once per press, so
                    // later arrow steps start from that state; shiftPressed filters out key
                    // repeat.
                    if (!shiftPressed) {
                        shiftPressed = true;
                        applyTransitChanges(null,true);
                    }
                    return;
                }
                int x = 0;
                int y = 0;

                // Up and Right give +1 on their axis, Down and Left give -1; any other key leaves
                // both at 0 and builds an identity step below.
                if (e.getKeyCode() == KeyEvent.VK_UP)
                    y = 1;
                else if (e.getKeyCode() == KeyEvent.VK_DOWN)
                    y = -1;
                else if (e.getKeyCode() == KeyEvent.VK_LEFT)
                    x = -1;
                else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                    x = 1;

                // Arrow keys default to moving when no handle has been used yet; without a move
                // handle there is nothing to act on.
                if (lastOpMode == null)
                    lastOpMode = moveHandle;
                if (lastOpMode == null)
                    return;
                snapped = false;
                opMode = lastOpMode;
                if (lastOpMode == moveHandle) {
                    // With the default factor 1.0, one press moves one unit of the features'
                    // coordinate system.
                    double tx = getTranslationFactor() *x;
                    double ty = getTranslationFactor() *y;
                    translate(tx, ty, false);
                } else if (lastOpMode == rotateHandle) {
                    // Only Left and Right rotate: with the default factor Right gives -0.1 radian
                    // and Left +0.1, while Up and Down give 0.
                    double theta = -1.0*getRotationFactor()*x*(Math.PI/180);
                    rotate(theta, false);
                } else {
                    // Scaling pivots on the user-placed anchor if there is one, otherwise on the
                    // opposite handle of the last resize handle. With the default 0.01, Right
                    // gives sx 1.01 and Left 0.99, and Up and Down change sy the same way.
                    Point2D newAnchor = anchorMoved ? moveHandle.getAnchor(finalTransform) :
                                        lastOpMode.getAnchor(finalTransform);
                    double sx = 1.0 + getScaleFactor() * x;
                    double sy = 1.0 + getScaleFactor() * y;
                    scale(sx, sy, newAnchor.getX(), newAnchor.getY(), false);
                }
                break;
            case KeyEvent.KEY_RELEASED:
                if (e.getKeyCode() == KeyEvent.VK_UP ||
                    e.getKeyCode() == KeyEvent.VK_DOWN ||
                    e.getKeyCode() == KeyEvent.VK_LEFT ||
                    e.getKeyCode() == KeyEvent.VK_RIGHT ||
                    e.getKeyCode() == KeyEvent.VK_SHIFT) {
                    // Releasing an arrow or Shift applies the held steps as one undo step. An
                    // arrow also ends the preview by clearing opMode, while Shift only resets its
                    // flag.
                    applyTransitChanges(null, true);
                    if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                        if (shiftPressed)
                            shiftPressed = false;
                    } else
                        opMode = null;
                }
                break;
        }
    }

    /**
     * Snaps the snap handle's current edited position to the first layer tagged snapLayer that
     * reports a point within the pixel tolerance, converted to world units through the inverse
     * viewport. Tagged layers must implement SnappableLayer for the cast to succeed.
     */
    private Point2D getSnapPoint() {
        if (snapHandle == null)
            return null;
        double wcTolerance = 0.0;
        try {
            wcTolerance = TransformUtils.transformMagnitude(snapTolerance,
                    canvas.getViewportTransform().createInverse());
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
        }
        Iterator<Layer> snapIterator =
            canvas.getLayerManager().filterSetByTags(new String[] {"snapLayer"}).layerIterator();
        Point2D p = null;
        while (snapIterator.hasNext()) {
            SnappableLayer snapLayer = (SnappableLayer)snapIterator.next();
            // getEditTransform includes the in-progress drag, so the test uses the position the
            // snap handle would have after this step.
            p = snapLayer.snapTo(snapHandle.getAnchor(getEditTransform()), wcTolerance, 0);
            if (p != null) {
                snapped = true;
                break;
            }
        }
        return p;
    }

    /**
     * Each call restarts transitTransform from identity and measures handle positions under
     * finalTransform, so the drag describes the total change since the press rather than the
     * change since the previous event.
     */
    private void mouseDragged(MouseEvent e) {
        if (opMode == null) return;
        transitTransform.setToIdentity();
        Point2D anchor = opMode.getAnchor(finalTransform);
        Point2D center = opMode.getCenter(finalTransform);
        Point2D mouse = new Point2D.Double ((double)e.getX(), (double)e.getY());
        try {
            // Only the viewport is inverted, which puts the mouse in the same edited coordinates
            // as the anchor and center computed above.
            canvas.getViewportTransform().inverseTransform(mouse, mouse);
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
        }
        snapped = false;
        // The move handle's anchor equals its center, so the offset brings the handle under the
        // pointer. With Shift, angles between 45 and 135 degrees in either direction lock to
        // vertical motion and all others to horizontal: (3,4) is about 53 degrees and keeps only
        // ty.
        if (opMode == moveHandle) {
            double tx = mouse.getX() - anchor.getX();
            double ty = mouse.getY() - anchor.getY();
            if (e.isShiftDown()) {
                double angle = Math.atan2 (ty,tx);
                if (Math.abs(angle) > Math.PI/4 && Math.abs(angle) < 3*Math.PI/4)
                    tx = 0.0;
                else
                    ty = 0.0;
            }
            translate(tx, ty, false);

            // If the moved snap handle now lies near a snap-layer point, a second translation
            // lands it exactly on that point; both steps stay pending in transitTransform.
            Point2D snapPoint = getSnapPoint();

            if (snapPoint != null) {
                Point2D snapAnchor = snapHandle.getAnchor(getEditTransform());
                translate(snapPoint.getX() - snapAnchor.getX(),
                          snapPoint.getY() - snapAnchor.getY(), false);
            }
        } else if (opMode == rotateHandle) {
            // The rotation is the angle between anchor-to-handle and anchor-to-mouse: a handle
            // offset of (10,0) and a mouse offset of (0,10) give PI/2.
            double ax = center.getX() - anchor.getX();
            double ay = center.getY() - anchor.getY();
            double bx = mouse.getX() - anchor.getX();
            double by = mouse.getY() - anchor.getY();
            double theta = Math.atan2(by,bx) - Math.atan2(ay,ax);
            rotate(theta, false);
            // The snap correction then turns the snap handle onto the ray from the anchor through
            // the snap point, without changing its distance from the anchor.
            Point2D snapPoint = getSnapPoint();
            if (snapPoint != null) {
                Point2D sa = snapHandle.getAnchor(getEditTransform());
                double sax = sa.getX() - anchor.getX();
                double say = sa.getY() - anchor.getY();
                double sbx = snapPoint.getX() - anchor.getX();
                double sby = snapPoint.getY() - anchor.getY();
                double stheta = Math.atan2(sby,sbx) - Math.atan2(say,sax);
                rotate(stheta, false);
            }
        } else if (opMode == snapHandle) {
            placeSnapHandle (new Point2D.Double((double)e.getX(),(double)e.getY()), null);
        } else {
            // Resizing pivots on the user-placed anchor if there is one, otherwise on the handle's
            // opposite handle.
            double sx = 1.0;
            double sy = 1.0;
            Point2D myAnchor = anchorMoved ? moveHandle.getAnchor(finalTransform) : anchor;
            Point2D newMouse = new Point2D.Double(mouse.getX(),mouse.getY());
            //side handles, or corners with shift pressed, project the mouse onto the handle axis
            if (!opMode.isCorner() || e.isShiftDown())
                ShapeUtil.projection(mouse.getX(), mouse.getY(), anchor.getX(),
                                     anchor.getY(), center.getX(), center.getY(), newMouse);
            //compensate anchor and mouse for rotation
            AffineTransform tAT = new AffineTransform();
            // Rotating back by the current edit angle around the pivot aligns the box with the
            // axes, so the ratios below measure along the box's own width and height.
            tAT.setToRotation(-getAngle(getEditTransform()), myAnchor.getX(), myAnchor.getY());
            tAT.transform(center, center);
            tAT.transform(newMouse, newMouse);
            // Scale is the ratio of the pivot-to-mouse distance to the pivot-to-handle distance.
            // With the pivot at x 0, the handle at x 10 and the mouse at x 15, sx is 1.5, and a
            // mouse beyond the pivot gives a negative factor, which mirrors.
            sx = (newMouse.getX() - myAnchor.getX()) /
                 (center.getX() - myAnchor.getX());
            sy = (newMouse.getY() - myAnchor.getY()) /
                 (center.getY() - myAnchor.getY());
            // N and S handles share the pivot's x when the anchor has not been moved, so sx
            // divides by zero; it is replaced with 1, or with sy under Shift for uniform scaling.
            // W and E handles do the same for sy.
            if (((String)opMode.getKey()).equals(HANDLE_RESIZE_N) ||
                ((String)opMode.getKey()).equals(HANDLE_RESIZE_S))
                sx = e.isShiftDown() ? sy : 1.0;
            else if (((String)opMode.getKey()).equals(HANDLE_RESIZE_W) ||
                     ((String)opMode.getKey()).equals(HANDLE_RESIZE_E))
                sy = e.isShiftDown() ? sx : 1.0;
            // scale re-applies the box rotation around the pivot, so the stretch follows the box
            // axes.
            scale(sx, sy, myAnchor.getX(), myAnchor.getY(), false);
            Point2D snapPoint = null;
            snapPoint = getSnapPoint();
            // The snap correction uses the same unrotated frame. Ratios outside (0, 2] are refused
            // and the highlight is dropped, so one correction neither mirrors the features nor
            // more than doubles them.
            if (snapPoint != null) {
                Point2D sa = snapHandle.getAnchor(getEditTransform());
                tAT.transform(snapPoint, snapPoint);
                tAT.transform(sa, sa);
                double ssx = (snapPoint.getX() - myAnchor.getX()) /
                            (sa.getX() - myAnchor.getX());
                double ssy = (snapPoint.getY() - myAnchor.getY()) /
                            (sa.getY() - myAnchor.getY());
                if (ssx > 0.0  && ssx <= 2.0 && ssy > 0.0  && ssy <= 2.0)
                    scale(ssx, ssy, myAnchor.getX(), myAnchor.getY(), false);
                else
                    snapped = false;
            }
        }
    }

    /**
     * Discards the pending changes and resets the manipulator.
     */
    public void clear () {
        // Removes this manipulation's step edits from the undo history, then resets every piece of
        // manipulation state; setEnabled(false) notifies listeners if the layer was enabled.
        if (firstEditChange != null) {
            canvas.getUndoManager().trimEdits(firstEditChange, firstEditChange.getLastChange());
            firstEditChange = null;
        }
        selectedFeatures.clear();
        isSinglePoint = false;
        orientation = null;
        shapeMBR = null;
        allHandles.clear();
        resizeHandles.clear();
        moveHandle = null;
        rotateHandle = null;
        snapHandle = null;
        snapped = false;
        anchorMoved = false;
        transitTransform.setToIdentity();
        finalTransform.setToIdentity();
        opMode = null;
        lastOpMode = null;
        setEnabled(false);
    }

    /**
     * A selection event occurred!
     * @param evt selection event
     */
    public void selectionChanged(SelectionEvent evt) {
        // While commitChanges holds supressSC, the selection clearing it triggers does not rebuild
        // the handles. The event itself is not read, so internal callers pass null.
        if (!supressSC)
            updateHandles();

    }

    /*
     * A map region changed occurred!
     * @param e map region event
     */
    public void mapRegionChanged(MapRegionEvent e) {
        // Panning or zooming can push the box past the canvas edge, so visibility is re-evaluated.
        checkBoundary();
    }

    /**
     * A change occurred in the layer manager!
     * @param e change event
     */
    public void stateChanged(ChangeEvent e) {
        e.getSource();
        // Tagging or untagging a snap layer drops the snap highlight, and removing a layer that
        // still holds selected features rebuilds the handles from the remaining selection.
        if (e instanceof LayerManagerEvent) {
            LayerManagerEvent evt = (LayerManagerEvent)e;
            if (evt.getType() == LayerManagerEvent.LAYER_UNTAGGED ||
                evt.getType() == LayerManagerEvent.LAYER_TAGGED) {
                if (evt.getTags().contains("snapLayer"))
                    snapped = false;
            } else if (evt.getType() == LayerManagerEvent.LAYER_REMOVED) {
                if (evt.getLayer() instanceof SelectableLayer &&
                    ((SelectableLayer)evt.getLayer()).numSelected() > 0) {
                    selectionChanged(null);
                }
            }
        }
    }

    /**
     * When a layer's edit state changes, pending changes are discarded rather than committed:
     * clear resets finalTransform first, so the commitChanges inside updateHandles returns at
     * once.
     */
    public void editStateChanged(ChangeEvent e) {
        if (e.getSource() instanceof EditableLayer && !supressSC) {
            clear();
            selectionChanged(null);
        }
    }

    /**
     * setToTransform ajusts this transformation so what will be applied to the shape MBR is provided
     * by scale,displacement (tx,ty) and rotation theta.
     * @param sx  Scale factor along x-axis
     * @param sy  Scale factor along y-axis
     * @param tx  Displacement along x-axis
     * @param ty  Displacement along y-axis
     * @param theta  Rotation in radians.
     **/
    public void setToTransform (double sx, double sy, double tx, double ty, double theta) {
        // Builds the absolute transform about the box center as translate(center+t), rotate,
        // scale, translate(-center), then multiplies by the inverses of the pending and final
        // transforms. applyTransitChanges composes these so that finalTransform ends up exactly
        // equal to the requested transform, recorded as one undo step. Passing (1,1,0,0,0)
        // restores the untouched geometry.
        try {
            AffineTransform at = new AffineTransform(transitTransform.createInverse());
            // Under a y-flipped viewport the angle is negated, which matches the sign flip in
            // getTranformationParameters.
            if (canvas.getViewportTransform().getScaleY() < 0 && theta != 0) theta*=-1;
            double cx = shapeMBR.getCenterX();
            double cy = shapeMBR.getCenterY();
            at.translate(tx + cx, ty + cy);
            at.rotate(theta);
            at.scale(sx,sy);
            at.translate(-cx, -cy);
            at.concatenate(finalTransform.createInverse());
            applyTransitChanges(at, true);
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rotate the manipulator around the current anchor point
     * @param angle  Rotation in radians.
     */
    public void rotate(double angle) {
         rotate(angle, true);
    }

     /**
      * Rotate the manipulator around the specified anchor point
      * @param angle  Rotation in radians.
      * @param anchorX  The x-coordinate of the new anchor point of the manipulator.
      * @param anchorY  The y-coordinate of the new anchor point of the manipulator.
      */
     public void rotate(double angle, double anchorX, double anchorY) {
         rotate(angle, anchorX, anchorY, true);
    }

    /**
     * Rotate the manipulator around the current anchor point
     * @param angle  Rotation in radians.
     * @param applyImmediately If true then the operation is performed immediately
     *                         otherwise it is kept as a pending transit change.
     */
    public void rotate(double angle, boolean applyImmediately) {
        // Before the handles exist there is no anchor, so the call does nothing. The rotate
        // handle's anchor is the current anchor point, read through the pending edit.
        if (rotateHandle == null || rotateHandle.getAnchor() == null)
            return;
        Point2D newAnchor = rotateHandle.getAnchor(getEditTransform());
        rotate(angle, newAnchor.getX(), newAnchor.getY(), applyImmediately);
    }

    /**
     * Rotate the manipulator around the specified anchor point
     * @param angle  Rotation in radians.
     * @param anchorX  The x-coordinate of the new anchor point of the manipulator.
     * @param anchorY  The y-coordinate of the new anchor point of the manipulator.
     * @param applyImmediately If true then the operation is performed immediately
     *                         otherwise it is kept as a pending transit change.
     */
    public void rotate(double angle, double anchorX, double anchorY, boolean applyImmediately) {
        AffineTransform at  = new AffineTransform();
        // The rotation is about the given point in the features' edited coordinates and is
        // composed onto transitTransform.
        at.rotate(angle, anchorX, anchorY);
        applyTransitChanges(at, applyImmediately);
    }

     /**
      * Scale the manipulator around the current anchor point
      * @param sx  Scale factor along x-axis
      * @param sy  Scale factor along y-axis
      *
      */
    public void scale (double sx, double sy) {
        scale(sx, sy, true);
    }

    /**
     * Scale the manipulator around the specified anchor point
     * @param sx  Scale factor along x-axis
     * @param sy  Scale factor along y-axis
     * @param anchorX  The x-coordinate of the new anchor point of the manipulator.
     * @param anchorY  The y-coordinate of the new anchor point of the manipulator.
      *
     */
    public void scale (double sx, double sy, double anchorX, double anchorY) {
        scale(sx, sy, anchorX, anchorY, true);
    }

    /**
     * Scale the manipulator around the current anchor point
     * @param sx  Scale factor along x-axis
     * @param sy  Scale factor along y-axis
     * @param applyImmediately If true then the operation is performed immediately
     *                         otherwise it is kept as a pending transit change.
     */
    public void scale (double sx, double sy, boolean applyImmediately) {
        // Does nothing before the handles exist. The pivot is the anchor under finalTransform and
        // ignores any pending step.
        if (moveHandle == null || moveHandle.getAnchor() == null)
            return;
        Point2D newAnchor = moveHandle.getAnchor(finalTransform);
        scale(sx, sy, newAnchor.getX(), newAnchor.getY(), applyImmediately);
    }

    /**
     * Scale the manipulator around the specified anchor point
     * @param sx Scale factor along x-axis
     * @param sy Scale factor along y-axis
     * @param anchorX  The x-coordinate of the new anchor point of the manipulator.
     * @param anchorY  The y-coordinate of the new anchor point of the manipulator.
      *   @param applyImmediately If true then the operation is performed immediately
     *                         otherwise it is kept as a pending transit change.
     */
    public void scale (double sx, double sy,double anchorX, double anchorY,
                       boolean applyImmediately) {
        AffineTransform at  = new AffineTransform();
        // Rotate, scale about the pivot, rotate back: the scaling axes follow the box's current
        // angle, so for a box turned 90 degrees, sx 2 doubles the extent along the box's own
        // width, which lies along world y.
        at.rotate(getAngle(finalTransform), anchorX, anchorY);
        at.translate(anchorX, anchorY);
        at.scale(sx, sy);
        at.translate(-anchorX, -anchorY);
        at.rotate(-getAngle(finalTransform), anchorX, anchorY);
        applyTransitChanges(at, applyImmediately);
    }

    /**
     * Translates the manipulator along x-axis and y-axis.
     *
     * @param tx  Displacement along x-axis
     * @param ty  Displacement along y-axis
     */
    public void translate (double tx, double ty) {
        translate(tx,ty,true);
    }

    /**
     * Translates the manipulator along x-axis and y-axis.
     * @param tx  Displacement along x-axis
     * @param ty  Displacement along y-axis
     * @param applyImmediately If true then the operation is performed immediately
     *                         otherwise it is kept as a pending transit change.
     */
    public void translate (double tx, double ty, boolean applyImmediately) {
        // A plain offset in the features' edited coordinates, composed onto transitTransform.
        AffineTransform at = new AffineTransform();
        at.translate(tx, ty);
        applyTransitChanges(at, applyImmediately);
    }

    /**
     * Decomposes a transform into {sX, sY, tX, tY, angle} relative to a box by mapping its
     * corners. Scale is the ratio of transformed to original edge lengths, displacement is how far
     * the center moves, and the angle is the direction from the transformed top-left corner to the
     * image of a point one unit to its right. A null argument or an identity transform yields
     * {1,1,0,0,0}.
     */
    private double[] getTransformationParameters(AffineTransform at, Rectangle2D mbr) {
        if (at == null || mbr == null || isReallyIdentity(at))
            return new double [] {1,1,0,0,0};
        Point2D ul = new Point2D.Double(mbr.getMinX(), mbr.getMinY());
        Point2D ur = new Point2D.Double(mbr.getMaxX(), mbr.getMinY());
        Point2D dl = new Point2D.Double(mbr.getMinX(), mbr.getMaxY());
        Point2D c = new Point2D.Double(mbr.getCenterX(), mbr.getCenterY());
        Point2D tul = new Point2D.Double();
        Point2D tur = new Point2D.Double();
        Point2D tdl = new Point2D.Double();
        Point2D tc = new Point2D.Double();
        at.transform(ul, tul);
        at.transform(ur, tur);
        at.transform(dl, tdl);
        at.transform(c, tc);
        //sX
        double d1x = ul.distance(ur);
        double d2x = tul.distance(tur);
        double sX = d2x / d1x;
        // A zero-width box whose width stays zero, such as a single point's, reports scale 1
        // instead of 0/0.
        if (d1x == 0 && d2x == 0) sX = 1.0;
        //sY
        double d1y = ul.distance(dl);
        double d2y = tul.distance(tdl);
        double sY = d2y / d1y;
        if (d1y == 0 && d2y == 0) sY = 1.0;
        //displacement
        double tX = tc.getX() - c.getX();
        double tY = tc.getY() - c.getY();
        //angle
        Point2D trp = new Point2D.Double();
        // The unit offset makes the angle independent of box size, so a zero-size box still yields
        // its rotation; a 90-degree rotation maps the offset onto +y and gives PI/2.
        at.transform(new Point2D.Double(mbr.getMinX()+1,mbr.getMinY()), trp);
        double angle = Math.atan2(trp.getY() - tul.getY(), trp.getX() - tul.getX());
        return new double [] {sX,sY,tX,tY,angle};
    }

    /**
     * Returns the current state of the translation, rotation, and scaling of the shape
     * used here.
     * @return The scale factors sX and sY, the displacement tX and tY in x and y direction
     *         respectively, and the rotation angle in radians.
     **/
    public double [] getTranformationParameters () {
        // Reports the current edit relative to the box; the angle is negated under a y-flipped
        // viewport so it matches what setToTransform expects.
        double [] res = getTransformationParameters(getEditTransform(),shapeMBR);
        if (canvas.getViewportTransform().getScaleY() < 0 && res[4] != 0)
            res[4]*=-1;
        return res;
    }

    /**
     * The pending transit step is included only while an operation other than the snap handle is
     * active, and it is applied after finalTransform.
     */
    private AffineTransform getEditTransform() {
        AffineTransform result = new AffineTransform(finalTransform);
        if (opMode != null && opMode != snapHandle)
            result.preConcatenate(transitTransform);
        return result;
    }

    /**
     * Maps the features' untransformed coordinates to screen pixels: the edit first, then the
     * viewport.
     */
    private AffineTransform getVisualTransform() {
        AffineTransform result = new AffineTransform(getEditTransform());
        result.preConcatenate(canvas.getViewportTransform());
        return result;
    }

    private double getAngle (AffineTransform at) {
        return getTransformationParameters(at, shapeMBR)[4];
    }

    private double getVisualAngle() {
        return getTranformationParameters()[4];
    }

    /**
     * Compares the six matrix entries exactly, so floating-point residue, for example from a
     * rotation followed by its inverse, counts as a change.
     */
    private boolean isReallyIdentity(AffineTransform at) {
        if (at.isIdentity())
            return true;
        return (at.getTranslateX() == 0.0)
               && (at.getTranslateY() == 0.0)
               && (at.getScaleX() == 1.0)
               && (at.getScaleY() == 1.0)
               && (at.getShearX() == 0.0)
               && (at.getShearY() == 0.0);
    }

    /**
     * Applies all previously peformed changes.
     */
    public void commitChanges () {
        // Commits all selected features without asking for confirmation.
        commitChanges(false, true);
    }

    /**
     * Applies all previously changes to geometry.
     * @param showConfirmation If true then a confirmation question is displayed.
     * @param commitAllSelected If true then all selected objects are transformed otherwaise only
     *                          the objects that are selected and belong to the target layer.
     */
    public void commitChanges (boolean showConfirmation, boolean commitAllSelected) {
        // Nothing happens without a net change or while disabled. A selected topology primitive
        // aborts the whole commit with a message before any layer is touched, and the pending
        // transform stays in place.
        if (isReallyIdentity(finalTransform) || !isEnabled())
            return;
        if (showConfirmation) {
            int confirmDialog = JOptionPane.showConfirmDialog(canvas.getFrameForDialog(),
                                                          "Do you want to save your changes?",
                                                          "Geometry Transformation",
                                                          JOptionPane.YES_NO_OPTION);
            if (confirmDialog != JOptionPane.YES_OPTION)
                return;
        }
        Layer targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
        HashMap<Layer, ArrayList<GeoObject>> targetFeatures =
            new HashMap<Layer, ArrayList<GeoObject>>();
        // Features are grouped by layer so each layer transforms its batch in one call; with
        // commitAllSelected false, only features of the layer tagged targetLayer are kept.
        for (GeoObject obj : selectedFeatures) {
            if (commitAllSelected || obj.getLayer().equals(targetLayer)) {
                if (obj.getLayer() instanceof TopologyPrimitiveLayer) {
                    JOptionPane.showMessageDialog(canvas.getFrameForDialog(),
                        MessagesBundle.getMessage("Transformation_not_supported_for_layer"),
                        MessagesBundle.getMessage("Warning"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                ArrayList<GeoObject> f = targetFeatures.get(obj.getLayer());
                if (f == null) {
                    f = new ArrayList<GeoObject>(1);
                    targetFeatures.put(obj.getLayer(), f);
                }
                f.add(obj);
            }
        }
        String changeName = MessagesBundle.getMessage("Change_transform_features");
        // supressSC stops the selection clearing and edit-state notifications below from
        // re-entering updateHandles or clear mid-commit. The change block groups the edits of all
        // layers under one undo name.
        supressSC = true;
        try {
            canvas.getUndoManager().startChangeBlock(changeName);
            for (Map.Entry<Layer, ArrayList<GeoObject>> e  : targetFeatures.entrySet()) {
                Layer layer = e.getKey();
                // Layers that are no longer editable are skipped; the cast below requires editable
                // layers to be AbstractDataSetLayers.
                if (!((EditableLayer)layer).isEditable())
                    continue;
                ArrayList<GeoObject> feats = e.getValue();
                GeoObject [] featsArr =
                    feats.toArray(new GeoObject[feats.size()]);
                ((AbstractDataSetLayer)layer).transformFeatures(featsArr, finalTransform);
            }
            canvas.getLayerManager().clearAllSelections();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            canvas.getUndoManager().endChangeBlock(changeName);
            supressSC = false;
            clear();
        }
    }

    /**
     * Returns a list of selected features
     **/
    public List<GeoObject> getSelectedFeatures() {
        // Returns the field itself; updateHandles replaces it with a new list on each selection
        // change, so a reference held by a caller can go stale.
        return selectedFeatures;
    }

    /**
     * Rebuilds the manipulator for the current selection: pending changes are committed first,
     * then the state is reset and the selection reloaded. Non-editable features are dropped, and
     * the box is the union of every drawable's bounds in untransformed coordinates. isSinglePoint
     * stays true only when the drawables are a single point; a second point or any shape clears
     * it.
     */
    private void updateHandles() {
        commitChanges();
        clear();
        selectedFeatures = canvas.getLayerManager().getAllSelections();
        ArrayList<GeoObject> nonEditableFeatures = new ArrayList<GeoObject>();
        if (selectedFeatures.size() > 0) {
            isSinglePoint = true;
            for (GeoObject selected : selectedFeatures) {
                 if (!(selected.getLayer() instanceof EditableLayer) ||
                     !((EditableLayer)selected.getLayer()).isEditable()) {
                     nonEditableFeatures.add(selected);
                     continue;
                }
                // An identity transform yields drawables in the features' own coordinates, the
                // space in which handle positions are kept.
                for (Drawable tDraw = selected.getDrawable(new AffineTransform());
                     tDraw != null;
                     tDraw = tDraw.getNext()) {
                    if (tDraw.isShape()) {
                        isSinglePoint = false;
                        if (shapeMBR == null)
                            shapeMBR = tDraw.getShape().getBounds2D();
                        else
                            shapeMBR.add(tDraw.getShape().getBounds2D());
                    } else if (shapeMBR == null) {
                        // The first point seeds a zero-size box, which later points or shapes
                        // widen.
                        shapeMBR =
                            new Rectangle2D.Double(tDraw.getPoint().getX(), tDraw.getPoint().getY(),
                                                   0.0, 0.0);
                        // Only oriented-point drawables supply a direction vector. It orients the
                        // rotate handle of a single point.
                        if (tDraw.getType() == Drawable.TYPE_ORIENTED_POINT)
                            orientation = new double [] {tDraw.getVectorX(), tDraw.getVectorY()};
                    } else {
                        isSinglePoint = false;
                        shapeMBR.add(tDraw.getPoint());
                    }
                }
            }
            selectedFeatures.removeAll(nonEditableFeatures);
            // Only a lone oriented point keeps its own direction; in every other case the rotate
            // handle is oriented along +x.
            if (!isSinglePoint || orientation == null)
                orientation = new double [] {1,0};
        }
        // With no editable features there is no box, and checkBoundary disables the layer.
        if (shapeMBR != null) {
            setupDragHandles();
        }
        checkBoundary();
    }

    /**
     * The layer is enabled whenever a box exists, unless the hide flag is set and the box's screen
     * bounds are not wholly inside the canvas bounds.
     */
    private void checkBoundary() {
        AffineTransform at = getVisualTransform();
        if (shapeMBR == null ||
            (isHideWhenObstructed() &&
             !contains(canvas.getBounds(), at.createTransformedShape(shapeMBR).getBounds2D()))) {
            setEnabled(false);
        } else
            setEnabled(true);
    }

    /**
     * Tests the four corners of b one by one. Unlike Rectangle2D.contains(Rectangle2D), which is
     * false for a box of zero width or height, this accepts the degenerate box of a single point.
     */
    private static boolean contains(Rectangle2D a, Rectangle2D b) {
        Point2D ul = new Point2D.Double(b.getMinX(), b.getMinY());
        Point2D ur = new Point2D.Double(b.getMaxX(), b.getMinY());
        Point2D dl = new Point2D.Double(b.getMinX(), b.getMaxY());
        Point2D dr = new Point2D.Double(b.getMaxX(), b.getMaxY());
        return a.contains(ul) && a.contains(ur) && a.contains(dl) && a.contains(dr);
    }

    /**
     * Carries the mouse event and the hit handle that opened the popup, and dispatches the menu
     * commands by their action command strings.
     */
    private class XYListener implements ActionListener {
        private MouseEvent me = null;
        private Handle handle = null;

        public XYListener(MouseEvent me, Handle handle) {
            this.me = me;
            this.handle = handle;
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("placeSnapPoint")) {
                // The snap handle is created on demand as a circle whose radius is the snap
                // tolerance in pixels, and it sits at the origin until it is placed.
                if (snapHandle == null) {
                    snapHandle = new Handle(HANDLE_SNAP, ManipulatorLayer.this);
                    snapHandle.setShape(new Ellipse2D.Double(-snapTolerance,-snapTolerance,
                                                             snapTolerance*2,snapTolerance*2));
                    snapHandle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    snapHandle.setAnchor(new Point2D.Double(0,0));
                    snapHandle.setCenter(new Point2D.Double(0,0));
                    allHandles.put((String)snapHandle.getKey(), snapHandle);
                }
                // Enters placement mode; handleEvent moves the handle with the pointer and fixes
                // it on the next left click.
                placingHandle = snapHandle;
            } else if (e.getActionCommand().equals("placeAnchor")) {
                placingHandle = moveHandle;
            } else if (e.getActionCommand().equals("removeSnapPoint")) {
                removeSnapPoint();
            } else if (e.getActionCommand().equals("resetAnchor")) {
                // A null point and a null handle put the anchor back at the box center and clear
                // anchorMoved.
                placeAnchor(null, null);
            } else if (e.getActionCommand().equals("commitChanges")) {
                commitChanges();
            } else if (e.getActionCommand().equals("discardChanges")) {
                // Discard sets finalTransform back to identity as an undoable step; the selection
                // and the handles stay.
                setToTransform(1.0, 1.0, 0.0, 0.0, 0);
            }
        }
    }

    /**
     * Creates the snap handle if it is missing, then puts its anchor and center on the given
     * handle's center or on the screen point mapped back to untransformed coordinates, so the snap
     * point moves along with later edits.
     */
    private void placeSnapHandle(Point2D point, Handle handle) {
        Point2D newPoint = null;
        if (snapHandle == null) {
            snapHandle = new Handle(HANDLE_SNAP, ManipulatorLayer.this);
            snapHandle.setShape(new Ellipse2D.Double(-snapTolerance,-snapTolerance,
                                                     snapTolerance*2,snapTolerance*2));
            snapHandle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            allHandles.put((String)snapHandle.getKey(), snapHandle);
        }
        if (handle != null) {
            //place handle on point handle
            newPoint = handle.getCenter();
        } else {
            //place handle at mouse location
            try {
                newPoint = new Point2D.Double();
                getVisualTransform().inverseTransform(point, newPoint);
            } catch (NoninvertibleTransformException ex) {
                ex.printStackTrace();
                return;
            }
        }
        snapped = false;
        snapHandle.setAnchor(newPoint);
        snapHandle.setCenter(newPoint);
    }

    private void removeSnapPoint() {
        // Requires an existing snap handle; the popup entry that calls this is disabled otherwise.
        allHandles.remove((String)snapHandle.getKey());
        snapHandle = null;
   }

    /**
     * Puts the anchor on a handle's center, at the box center when both arguments are null, or at
     * a screen point mapped back to untransformed coordinates; anchorMoved records whether it left
     * the center. The move and rotate handles are created on first use with the current handle
     * size.
     */
    private void placeAnchor(Point2D point, Handle handle) {
        Point2D newPoint = null;
        if (handle != null) {
            //place handle on point handle
            newPoint = handle.getCenter();
            anchorMoved = true;
        } else if (point == null) {
            newPoint = new Point2D.Double(shapeMBR.getCenterX(), shapeMBR.getCenterY());
            anchorMoved = false;
        } else {
            //place handle at mouse location
            try {
                newPoint = new Point2D.Double();
                getVisualTransform().inverseTransform(point, newPoint);
                anchorMoved = true;
             } catch (NoninvertibleTransformException ex) {
                ex.printStackTrace();
                return;
            }
        }
        if (moveHandle == null) {
            moveHandle = new Handle(HANDLE_TRANSLATE, ManipulatorLayer.this);
            moveHandle.setShape(new Rectangle2D.Double(-getHandleSize()/2, -getHandleSize()/2,
                                                       getHandleSize(), getHandleSize()));
            moveHandle.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            allHandles.put((String)moveHandle.getKey(), moveHandle);
        }
        moveHandle.setCenter(newPoint);
        moveHandle.setAnchor(newPoint);
        if (rotateHandle == null) {
            rotateHandle = new Handle(HANDLE_ROTATE, ManipulatorLayer.this);
            rotateHandle.setShape(new Ellipse2D.Double(-getHandleSize()/2, -getHandleSize()/2,
                                                       getHandleSize(), getHandleSize()));
            rotateHandle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            allHandles.put((String)rotateHandle.getKey(), rotateHandle);
        }
        //radius
        double pointSpan = 0.0;
        try {
            pointSpan = TransformUtils.transformMagnitude(getHandleSize() * 6,
                        canvas.getViewportTransform().createInverse());
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
        }
        // The rotate handle sits span away from the anchor along the orientation. For a single
        // point that is 6 handle sizes in pixels converted to world units, so 48 pixels at size 8.
        // Otherwise it is a quarter of the box width: 50 units for a 200-wide box, and on the
        // anchor itself for a zero-width box.
        double span = isSinglePoint ? pointSpan : shapeMBR.getWidth()/4;
        //angle
        double rot = Math.atan2(orientation[1], orientation[0]);
        //set rotation handle
        rotateHandle.setAnchor(newPoint);
        rotateHandle.setCenter(new Point2D.Double(newPoint.getX()+span*Math.cos(rot),
                                                  newPoint.getY()+span*Math.sin(rot)));
        if (resizeHandles.size() > 0) {
            //disable all handles that are ontop of the centerline
            AffineTransform vsTFM = getVisualTransform();
            vsTFM.preConcatenate(AffineTransform.getRotateInstance(-getVisualAngle()));
            Point2D vsNewPoint = new Point2D.Double();
            vsTFM.transform(newPoint, vsNewPoint);
            double tolerance = 0.56;
            for (Handle h :resizeHandles.values()) {
                Point2D vsAnchor = h.getAnchor(vsTFM);
                Point2D vsCenter = h.getCenter(vsTFM);
                if (!h.isCorner()) {
                    Point2D o = new Point2D.Double();
                    ShapeUtil.projection(vsNewPoint.getX(), vsNewPoint.getY(), vsAnchor.getX(),
                                        vsAnchor.getY(), vsCenter.getX(), vsCenter.getY(), o);
                    h.setEnabled(vsCenter.distance(o) > tolerance);
                } else {
                    double dx = Math.abs(vsCenter.getX()-vsNewPoint.getX());
                    double dy = Math.abs(vsCenter.getY()-vsNewPoint.getY());
                    h.setEnabled(dx > tolerance && dy > tolerance);
                }
            }
        }
    }

    /**
     * Composes at onto the pending step so that it acts before the steps already pending, skipping
     * identity steps; with apply false the step is only previewed. With apply true the pending
     * step is folded in after finalTransform and checked: a NaN or infinite scale entry, or one
     * above 5000 in magnitude, restores finalTransform, drops the step and returns false.
     * Otherwise a copy of the step is recorded as an undo edit, and the pending transform is
     * reset.
     */
    private boolean applyTransitChanges (AffineTransform at, boolean apply) {
        boolean res = true;
        if (at != null && !isReallyIdentity(at))
            transitTransform.concatenate(at);
        if (apply) {
            AffineTransform saveFinalTFM = new AffineTransform(finalTransform);
            finalTransform.preConcatenate(transitTransform);
            double sx = finalTransform.getScaleX();
            double sy = finalTransform.getScaleY();
            // The limit reads the raw matrix entries, so a 90-degree rotation with near-zero scale
            // entries passes, while a drag ratio that became infinite is refused.
            if (Double.isNaN(sx) || Double.isNaN(sy) || Double.isInfinite(sx) ||
                Double.isInfinite(sy) || Math.abs(sx) > 5000 || Math.abs(sy) > 5000) {
                finalTransform = saveFinalTFM;
                transitTransform.setToIdentity();
                res = false;
            } else {
                ChangeCacheEntry edit = new ChangeCacheEntry(transitTransform);
                if (firstEditChange == null) {
                    // The first step of a manipulation is marked insignificant and placed right
                    // after the marker, so an undo manager that undoes back to the nearest
                    // significant edit reverts both together.
                    edit.setSignificant(false);
                    firstEditChange = new ManipulatorFirstChange();
                    canvas.getUndoManager().
                                undoableEditHappened(new UndoableEditEvent(this, firstEditChange));
                }
                canvas.getUndoManager().undoableEditHappened(new UndoableEditEvent(this, edit));
                firstEditChange.setLastChange(edit);
                transitTransform.setToIdentity();
                checkBoundary();
            }
        }
        // Listeners hear about previews as well as applied steps.
        fireStateChanged();
        return res;
    }

    /**
     * Discards the previous handles. Unless a single point is loaded, it grows the box by gap and
     * lays out eight resize handles, and it then places the anchor at the box center.
     */
    private void setupDragHandles() {
        if (shapeMBR == null)
            return;
        moveHandle = null;
        rotateHandle = null;
        allHandles.clear();
        resizeHandles.clear();
        if (!isSinglePoint) {
            //resize handles
            double cx = shapeMBR.getCenterX();
            double cy = shapeMBR.getCenterY();
            double x = shapeMBR.getMinX() - gap;
            double y = shapeMBR.getMinY() - gap;
            double w = shapeMBR.getWidth() + gap*2;
            double h = shapeMBR.getHeight() + gap*2;
            shapeMBR = new Rectangle2D.Double(x,y,w,h);
            // Positions run around the box starting at (minX, minY), alternating corner and edge
            // middle, so even indices are corners and handle i takes handle i±4, the opposite one,
            // as its anchor; NE at index 2, for example, is anchored at SW at index 6.
            double [] xs = {x,cx,x+w,x+w,x+w,cx,x,x};
            double [] ys = {y,y,y,cy,y+h,y+h,y+h,cy};
            String [] names = {HANDLE_RESIZE_NW, HANDLE_RESIZE_N,  HANDLE_RESIZE_NE, HANDLE_RESIZE_E,
                               HANDLE_RESIZE_SE, HANDLE_RESIZE_S,  HANDLE_RESIZE_SW, HANDLE_RESIZE_W};
            for (int i = 0; i < xs.length ; i++) {
                Point2D anchor = null;
                if (i < 4)
                    anchor = new Point2D.Double(xs[i+4],ys[i+4]);
                else
                    anchor = new Point2D.Double(xs[i-4],ys[i-4]);
                Handle handle = new Handle(names[i],ManipulatorLayer.this);
                handle.setShape(new Rectangle2D.Double(-getHandleSize()/2, -getHandleSize()/2,
                                                        getHandleSize(), getHandleSize()));
                handle.setAnchor(anchor);
                handle.setCenter(new Point2D.Double(xs[i], ys[i]));
                handle.setCorner(i % 2 == 0);
                resizeHandles.put((String)handle.getKey(),handle);
                allHandles.put((String)handle.getKey(),handle);
            }
        }
        // Recreates the move and rotate handles, which were set to null above.
        placeAnchor(null, null);
    }

    /**
     * Stretches the segment p1-p2 in place so it crosses the whole rectangle: both ends are pushed
     * out by the rectangle's diagonal length, which reaches past the rectangle for a segment
     * starting inside it, and the result is then clipped to the rectangle. Coincident points, or a
     * line that misses the rectangle, return false and leave the points unchanged.
     */
    private boolean extendLineToRectangle (Point2D p1, Point2D p2, Rectangle2D rec) {
        double dist = p1.distance(p2);
        if (dist == 0)
            return false;
        double dx = (p2.getX() - p1.getX()) / dist;
        double dy = (p2.getY() - p1.getY()) / dist;
        double maxExtent = Math.sqrt(rec.getWidth()*rec.getWidth()+
                                     rec.getHeight()*rec.getHeight());
        double [] lineIn =
            new double [] {p1.getX()-dx*maxExtent,p1.getY()-dy*maxExtent,
                           p2.getX()+dx*maxExtent,p2.getY()+dy*maxExtent};
        double [] lineOut = new double [4];
        if (!ShapeUtil.clipLineSegment(lineIn, rec, lineOut))
            return false;
        p1.setLocation(lineOut[0], lineOut[1]);
        p2.setLocation(lineOut[2], lineOut[3]);
        return true;
    }

    /**
     * Render the contents of this layer.
     * @param g The Graphics2 object that the layer is rendered onto.
     * @return how long it takes, in milliseconds, to render the layer.
     */
    public long render(Graphics2D g) {
        // Draws nothing when disabled, with no box or with no features; the returned value is the
        // drawing time in milliseconds.
        if ( !isEnabled() || shapeMBR == null || selectedFeatures.size() == 0)
            return 0;
        long t0 = System.currentTimeMillis();
        AffineTransform at = getVisualTransform();
        Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        //draw changed features
        g.setColor(getColorProperty(PROPERTY_CHANGED_FEATURE_COLOR));
        g.setStroke(animeStroke.getStroke());
        // Features are previewed only when the edit differs from identity. Their drawables come
        // back already in screen space from the visual transform; shapes are outlined with the
        // animated stroke and points drawn as circles of handle size.
        if (!isReallyIdentity(getEditTransform())) {
            for (GeoObject selected : selectedFeatures) {
                for (Drawable tDraw = selected.getDrawable(at); tDraw != null;
                    tDraw = tDraw.getNext()) {
                    if (tDraw.isShape()) {
                        g.draw(tDraw.getShape());
                    } else if (tDraw.isPoint()) {
                        Point2D tp = tDraw.getPoint();
                        java.awt.geom.Ellipse2D ellipse =
                                new java.awt.geom.Ellipse2D.Double(tp.getX() - getHandleSize()/2,
                                                                   tp.getY() - getHandleSize()/2,
                                                                   getHandleSize(), getHandleSize());
                        g.draw(ellipse);
                        // An oriented point also gets a direction line of (handleSize/2)*5 pixels
                        // using integer division: 20 pixels at size 8, and still 20 at size 9.
                        if (tDraw.getType() == Drawable.TYPE_ORIENTED_POINT) {
                            double rot =
                                Math.atan2 (tDraw.getVectorY(),tDraw.getVectorX());
                            g.drawLine((int)tp.getX(),
                                       (int)tp.getY(),
                                       (int)(tp.getX() + (getHandleSize()/2)*5*Math.cos(rot)),
                                       (int)(tp.getY() + (getHandleSize()/2)*5*Math.sin(rot)));
                        }
                    } else {
                        // Only shape and point drawables are previewed; any other type stops
                        // rendering with an exception.
                        throw new UnsupportedOperationException("unsupported drawable type");
                    }
                }
            }
        }
        //draw handles
        g.setStroke(stroke);
        // Handles are turned by the box's screen angle, so they stay aligned with a rotated box
        // while keeping their pixel size.
        double editAngle = getVisualAngle();
        Point2D p1 = null, p2 = null;
        for (Handle handle:allHandles.values()) {
            if (!handle.isEnabled())
                continue;
            Shape shp = handle.getShape(at,editAngle);
            // The highlighted handle is the one being placed, or the snap handle when nothing is
            // being placed; a snapped highlight adds a 30 percent translucent fill and a
            // crosshair.
            boolean snappingHandle = handle == placingHandle ||
                                    (placingHandle == null && handle == snapHandle);
            if (snapped && snappingHandle) {
                Rectangle2D mbr = shp.getBounds2D();
                int cx = (int)mbr.getCenterX();
                int cy = (int)mbr.getCenterY();
                int minx = (int)mbr.getMinX();
                int miny = (int)mbr.getMinY();
                int maxx = (int)mbr.getMaxX();
                int maxy = (int)mbr.getMaxY();
                g.setColor(getColorProperty(PROPERTY_SNAP_POINT_COLOR));
                Composite origComposite = g.getComposite();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                          (float).3));
                g.fill(shp);
                g.setComposite(origComposite);
                g.drawLine(cx, miny, cx, maxy);
                g.drawLine(minx, cy, maxx, cy);
            }
            Color rc = getColorProperty(PROPERTY_COLOR);
            // The last used handle and a snapped handle are outlined in the snap color, all others
            // in the main color.
            if (handle == lastOpMode || (snapped && snappingHandle))
                rc = getColorProperty(PROPERTY_SNAP_POINT_COLOR);
            g.setColor(rc);
            g.draw(shp);
            if (handle == moveHandle)
                p1 = handle.getCenter(at);
            else if (handle == rotateHandle)
                p2 = handle.getCenter(at);
        }
        // A line joins the anchor and the rotate handle, drawn in the snap color while rotation
        // was the last operation.
        if (p1 != null && p2 != null) {
            Color lc = getColorProperty(PROPERTY_COLOR);
            if (rotateHandle == lastOpMode)
                lc = getColorProperty(PROPERTY_SNAP_POINT_COLOR);
            g.setColor(lc);
            g.drawLine((int)p1.getX(), (int)p1.getY(), (int)p2.getX(), (int)p2.getY());
        }
        // The box outline is drawn through the visual transform, so it shows the rotated and
        // scaled box; a single point has no outline.
        if (!isSinglePoint) {
            g.setColor(getColorProperty(PROPERTY_COLOR));
            g.draw(at.createTransformedShape(shapeMBR));
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
        return System.currentTimeMillis() - t0;
    }

    /**
     * setCanvas
     * @param canvas the canvas
     */
    public void setCanvas(MapCanvas canvas) {
        // Layer-manager change events drive stateChanged, which handles snap-layer tags and layer
        // removal.
        this.canvas = canvas;
        if (canvas != null)
            this.canvas.getLayerManager().addChangeListener(this);
    }

    /**
     * Updates any moving elements in the layer.
     * @param elapsedTime the amount time to animate, in milliseconds
     */
    public void update(long elapsedTime) {
        // Advances the animated stroke used for the feature preview.
        animeStroke.update(elapsedTime);
    }

    /**
     * hitTest(int x, int y) returns an array of GeoObjects whose Drawable element cover the
     * specified screen coordinate x and y. Array is empty if no layer objects
     * satisfy this condition.
     * @param x the x coordinate.
     * @param y the y coordinate.
     */
    public GeoObject[] hitTest(int x, int y) {
        //return handle objects whose drawable covers screen coordinate (x, y)
        ArrayList<GeoObject> hits = new ArrayList<GeoObject>();
        // Only enabled handles of an enabled layer are tested, using the same screen shapes that
        // render draws; an empty array means no handle was hit.
        if (isEnabled()) {
            AffineTransform at = getVisualTransform();
            double angle = getVisualAngle();
            for (Handle handle:allHandles.values()) {
                if (!handle.isEnabled())
                    continue;
                Shape shp = handle.getShape(at,angle);
                if (shp.contains(x, y))
                    hits.add(handle);
            }
        }
        return hits.toArray(new GeoObject[hits.size()]);
    }

    /*
     * hitTestWithBox(Rectangle2D box) is not supported.
     * @param box
     */
    public GeoObject[] hitTestWithBox(Rectangle2D box) {
        // Box hit testing is not available for handles.
        throw new UnsupportedOperationException("Not supported.");

    }

    /**
     * Adds a ChangeListener to the manipulator layer.
     * @param l The ChangeListener to add.
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    /**
     * Removes a ChangeListener from the manipulator layer.
     * @param l The ChangeListener to remove.
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * The listener array alternates class and listener entries, hence the step of 2 and the [i+1]
     * access; the event is created once, for the first matching listener.
     */
    private void fireStateChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent changeEvent = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ChangeListener.class) {
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
            }
        }
    }

    /**
     * Listeners are notified only when the flag actually changes.
     */
    private void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            fireStateChanged();
        }
    }

    /**
     * Returns true if the layer is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the translation factor.
     * @param translationDelta
     */
    public void setTranslationFactor(double translationDelta) {
        setProperty(PROPERTY_TRANSLATION_FACTOR, Double.toString(translationDelta));
    }

    /**
     * Get the current translation factor.
     * @return translation factor
     */
    public double getTranslationFactor() {
        // Parsed on every call, so a malformed property throws here.
        return Double.parseDouble(getProperty(PROPERTY_TRANSLATION_FACTOR));
    }

    /**
     * Sets the scale factor.
     * @param scaleDelta
     */
    public void setScaleFactor(double scaleDelta) {
        setProperty(PROPERTY_SCALE_FACTOR, Double.toString(scaleDelta));
    }

    /**
     * Get the current scale factor.
     * @return scale factor
     */
    public double getScaleFactor() {
        return Double.parseDouble(getProperty(PROPERTY_SCALE_FACTOR));
    }

    /**
     * Sets the rotation factor.
     * @param rotationDelta in degrees
     */
    public void setRotationFactor(double rotationDelta) {
        // Degrees come in and radians are stored: 5 degrees is stored as about 0.0873, and
        // getRotationFactor converts it back to 5.
        setProperty(PROPERTY_ROTATION_FACTOR, Double.toString(rotationDelta*(Math.PI/180)));
    }

    /**
     * Get the current rotation factor.
     * @return rotation factor in degrees
     */
    public double getRotationFactor() {
        return Double.parseDouble(getProperty(PROPERTY_ROTATION_FACTOR))/(Math.PI/180);
    }

    /**
     * Sets the size of the rectangular drag handles in pixels.
     * @param handleSize the size of the rectangular drag handles in pixels
     */
    public void setHandleSize(int handleSize) {
        // The constructor's listener rebuilds the handles when this change is reported.
        setProperty(PROPERTY_HANDLE_SIZE, Integer.toString(handleSize));
    }

    /**
     * Gets the size of the rectangular drag handles in pixels.
     * @return the size of the rectangular drag handles in pixels
     */
    public int getHandleSize() {
        return Integer.parseInt(getProperty(PROPERTY_HANDLE_SIZE));
    }

    /**
     * Sets the hide-when-obstructed flag.
     * If true, the manipulator is turned off when it is moved outside
     * of the map boundary or is obscured by the map window border.
     * @param hideWhenObstructed the hide-when-obstructed flag
     */
    public void setHideWhenObstructed(boolean hideWhenObstructed) {
        setProperty(PROPERTY_HIDE_WHEN_OBSTRUCTED, Boolean.toString(hideWhenObstructed));
    }

    /**
     * Is the hide-when-obstructed flag set.
     * If true, the manipulator is turned off when it is moved outside
     * of the map boundary or is obscured by the map window border.
     * @return true if the hide-when-obstructed flag is set
     */
    public boolean isHideWhenObstructed() {
        return Boolean.parseBoolean(getProperty(PROPERTY_HIDE_WHEN_OBSTRUCTED));
    }

    /**
     * getHandle
     * @param name the name of the drag handle
     * @return The drag handle with the corresponding name, null is no drag handle exist with that
     * name
     */
    public Handle getHandle(String name) {
        // Keys are the HANDLE_ constants; the snap handle is present only after the Place snap
        // point command has created it.
        return allHandles.get(name);
    }

    /**
     * disableAllHandles
     */
    public void disableAllHandles() {
        // hitTest and render skip disabled handles. placeAnchor re-enables resize handles as it
        // re-checks them, but the move and rotate handles stay disabled until setupDragHandles
        // creates new ones.
        Enumeration e = allHandles.elements();
        while (e.hasMoreElements()) {
            Handle hd = (Handle)e.nextElement();
            hd.setEnabled(false);
        }
    }

    private void setColorProperty(String property, Color color) {
        // Stores the color in the same string format that the defaults use.
        setProperty(property,StyleUtils.getHexidecimalString(color));
    }

    /**
     * Integer.decode reads the stored string, and Color(int) keeps only its RGB bits, so the color
     * is opaque; an unparsable value prints its stack trace and yields null.
     */
    private Color getColorProperty(String property) {
        try {
            Integer i = Integer.decode(getProperty(property));
            return new Color(i.intValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * setAnimatedStroke
     * @param animatedStroke the new animated stroke
     */
    public void setAnimatedStroke(AnimatedStroke animatedStroke) {
        this.animeStroke = animatedStroke;
    }

    /**
     * getAnimatedStroke
     * @return The animated stroke used to draw the changed features
     */
    public AnimatedStroke getAnimatedStroke() {
        return animeStroke;
    }

    /**
     * Each call builds a new panel holding copies of the current settings.
     */
    public JPanel getConfigurationPanel(Component parent) {
        return new ManipulatorPreferencesPanel(parent);
    }


    /**
     * Opens a color chooser seeded with the color of the button's ColorIcon. On confirmation it
     * recolors the icon and hands the color to colorChanged; cancelling leaves both untouched. The
     * button must carry a ColorIcon.
     */
    private abstract class ColorIconButtonActionListener implements ActionListener {
        Component parent = null;

        public ColorIconButtonActionListener(Component parent) {
            this.parent = parent;
        }


        public void actionPerformed(ActionEvent e) {
            JButton button = (JButton)e.getSource();
            ColorIcon ci = (ColorIcon)button.getIcon();
            Color c =
                JColorChooser.showDialog(parent, MessagesBundle.getMessage("Choose_color"),
                                         ci.getColor());
            if (c != null) {
                ci.setColor(c);
                colorChanged(c);
            }
        }

        public abstract void colorChanged(Color c);

    }


    /**
     * A handle is a GeoObject so that hitTest can return it. Its shape is in pixels around the
     * origin, while its anchor and center are in the features' untransformed coordinates and are
     * mapped through a transform when used. The anchor is the pivot: the opposite handle for a
     * resize handle, and the user anchor point for the move and rotate handles, which for the move
     * handle is also its center.
     */
    private class Handle implements GeoObject {
        private Layer layer = null;
        private Cursor cursor = null;
        private Shape shape;
        private Point2D anchor;
        private Point2D center;
        private boolean corner = false;
        private boolean enabled = true;
        private String key = null;

        public Handle(String key, Layer layer) {
            this.key = key;
            this.layer = layer;
        }

        /**
         * Delegates to Object.clone for a field-by-field copy; if that reports
         * CloneNotSupportedException, UnsupportedOperationException is thrown instead.
         */
        public Handle clone() {
            try {
                return (Handle)super.clone();
            } catch (CloneNotSupportedException ex) {}
            throw new UnsupportedOperationException();
        }


        public boolean isSubElementOf(GeoObject obj) {
            return  false;
        }

        public java.util.List<GeoObject> substract(java.util.List<? extends GeoObject> obj) {
        throw new UnsupportedOperationException();
        }

        public Object getKey() {
          return key;
        }

        public Object setKey(Object key) {
            Object prev = this.key;
            this.key = (String)key;
            return prev;
        }

        public Layer getLayer() {
            return layer;
        }

        public void setLayer(Layer layer) {
            this.layer = layer;
        }

        /**
         * Ignores the transform and wraps the raw pixel-space shape as an area drawable.
         */
        public Drawable getDrawable(AffineTransform transform) {
            return (new Drawable(getShape(),Drawable.TYPE_AREA));
        }

        public java.awt.geom.Rectangle2D getMBR() {
            return getShape().getBounds2D();
        }

        public void setAnchor(Point2D anchor) {
            this.anchor = anchor;
        }

        public Point2D getAnchor() {
            return anchor;
        }

        /**
         * Returns a new transformed point; the stored anchor is not changed.
         */
        public Point2D getAnchor(AffineTransform at) {
           Point2D newAnchor = new Point2D.Double();
           at.transform(getAnchor(), newAnchor);
           return newAnchor;
        }

        public void setCorner(boolean corner) {
            this.corner = corner;
        }

        public boolean isCorner() {
            return corner;
        }

        public void setShape(Shape shape) {
            this.shape = shape;
        }

        private Shape getShape() {
            return shape;
        }

        /**
         * Moves the pixel shape to the transformed center and turns it by angle there, so the
         * handle keeps its pixel size at any zoom.
         */
        public Shape getShape(AffineTransform at, double angle) {
            Point2D newCenter = new Point2D.Double();
            at.transform(getCenter(), newCenter);
            AffineTransform nat = new AffineTransform();
            nat.setToTranslation(newCenter.getX(), newCenter.getY());
            nat.rotate(angle);
            return nat.createTransformedShape(getShape());
        }

        public void setCenter(Point2D center) {
            this.center = center;
        }

        public Point2D getCenter() {
            return center;
        }

        public Point2D getCenter(AffineTransform at) {
            Point2D newCenter = new Point2D.Double();
            at.transform(getCenter(), newCenter);
            return newCenter;
        }

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        public Cursor getCursor() {
            return cursor;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

    }


    /**
     * Marker edit at the start of a manipulation. Undoing it clears the manipulator, it throws
     * CannotUndoException when no step was recorded after it, and it cannot be redone.
     */
    private class ManipulatorFirstChange extends AbstractUndoableEdit {
        private UndoableEdit lastChange = null;

        public ManipulatorFirstChange() {
        }
        public void undo() {
                super.undo();
                if (lastChange == null)
                    throw new CannotUndoException();
                clear();
        }

        public void redo() {
                throw new CannotRedoException();
        }

        public void setLastChange(UndoableEdit lastChange) {
            this.lastChange = lastChange;
        }

        public UndoableEdit getLastChange() {
            return lastChange;
        }
    }

    /**
     * Undo record of one applied step. It keeps its own copy because transitTransform is reset
     * right after recording. Undo pre-multiplies finalTransform by the inverse and redo by the
     * step itself, so steps must be undone and redone in stack order; both fail once clear has
     * removed the box.
     */
    private class ChangeCacheEntry extends AbstractUndoableEdit {
        private AffineTransform affineTransform = null;
        private boolean significant = true;

        public ChangeCacheEntry(AffineTransform affineTransform) {
            this.affineTransform = new AffineTransform(affineTransform);
        }

        public String getPresentationName() {
            return "Free transformation";
        }

        public void undo() {
            super.undo();
            if (shapeMBR == null)
                throw new CannotUndoException();
            try {
                finalTransform.preConcatenate(affineTransform.createInverse());
                checkBoundary();
                fireStateChanged();
                snapped = false;
            } catch (NoninvertibleTransformException ex) {
                ex.printStackTrace();
                throw new CannotUndoException();
            }
        }

        public void redo() {
            super.redo();

            if (shapeMBR == null)
                throw new CannotRedoException();
            finalTransform.preConcatenate(affineTransform);
            checkBoundary();
            fireStateChanged();
            snapped = false;

        }

        public void setSignificant(boolean significant) {
            this.significant = significant;
        }

        public boolean isSignificant() {
            return significant;
        }
    }

    /**
     * Simple moving average over the last length values, where the running sum drops the oldest
     * value once the window is full. With length 3, feeding 1, 2, 3, 4 leaves sum 9 and average 3.
     */
    private class SMA {
        private LinkedList values = new LinkedList();
        private int length;
        private double sum = 0.0;
        private double average = 0.0;

        public SMA (int length) {
             if (length <= 0)
                throw new IllegalArgumentException("length must be greater than zero");
            this.length = length;
        }

        public double currentAverage() {
            return average;
        }

        /**
         * Synchronized so the sum and the list change together for concurrent callers.
         */
        public synchronized double compute(double value) {
            if (values.size() == length && length > 0) {
                sum -= ((Double)values.getFirst()).doubleValue();
                values.removeFirst();
            }
            sum += value;
            values.addLast(new Double(value));
            average = sum / values.size();
            return average;
        }
    }

    /**
     * Settings editor: the constructor copies the current properties into fields, the controls
     * change only those fields, and Apply writes all five back as properties.
     */
    private class ManipulatorPreferencesPanel extends JPanel {
        private Component parent = null;
        private Color propertyColor = null;
        private Color snapHighliteColor = null;
        private Color changedFeatureColor = null;
        private int handleSize = 8;
        private boolean hideWhenObstructed = false;

        public ManipulatorPreferencesPanel(Component parent) {
            this.parent = parent;
            propertyColor = getColorProperty(PROPERTY_COLOR);
            snapHighliteColor = getColorProperty(PROPERTY_SNAP_POINT_COLOR);
            changedFeatureColor = getColorProperty(PROPERTY_CHANGED_FEATURE_COLOR);
            handleSize = getHandleSize();
            hideWhenObstructed = isHideWhenObstructed();
            try {
                jbInit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        private void jbInit() throws Exception {

            // Each row holds a right-aligned label and a left-aligned control; the checkbox spans
            // both columns, and Apply sits alone in the last row.
            this.setLayout(new GridBagLayout());
            this.setSize(new Dimension(305, 154));
            JLabel colorLabel = new JLabel(MessagesBundle.getMessage("Label_color"));
            JButton colorButton =
                new JButton(new ColorIcon(32, 16, propertyColor));
            colorButton.addActionListener(new ColorIconButtonActionListener(parent){
                            public void colorChanged(Color c) {
                                propertyColor = c;
                            }
                        });
            JLabel highLightLabel = new JLabel(MessagesBundle.getMessage("Label_snap_highlite_color"));
            JButton highLightButton =
                new JButton(new ColorIcon(32,16, snapHighliteColor));
            highLightButton.addActionListener(new ColorIconButtonActionListener(parent){
                            public void colorChanged(Color c) {
                                snapHighliteColor = c;
                            }
                        });
            JLabel featureLabel = new JLabel(MessagesBundle.getMessage("Label_changed_feature_color"));
            JButton featureButton =
                new JButton(new ColorIcon(32,16, changedFeatureColor));
            featureButton.addActionListener(new ColorIconButtonActionListener(parent){
                            public void colorChanged(Color c) {
                                changedFeatureColor = c;
                            }
                        });
            JLabel hsizeLabel = new JLabel(MessagesBundle.getMessage("Label_handle_size"));
            // Handle size is limited to 2 through 40 pixels in steps of 1.
            JSpinner hsizeSpinner =
                new JSpinner(new SpinnerNumberModel(handleSize, 2, 40, 1));
            hsizeSpinner.addChangeListener(new ChangeListener() {
                                        public void stateChanged(ChangeEvent e) {
                                            JSpinner s = (JSpinner)e.getSource();
                                            handleSize = (Integer)s.getValue();
                                        }
                                    });
            JCheckBox hideCheckBox =
                new JCheckBox(MessagesBundle.getMessage("Checkbox_hide_when_obstructed"),
                              hideWhenObstructed);
            hideCheckBox.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    JCheckBox cb = (JCheckBox)e.getSource();
                                    hideWhenObstructed = cb.isSelected();
                                }
                           });

            JButton applyButton = new JButton(MessagesBundle.getMessage("Button_apply"));
            applyButton.addActionListener(new ActionListener() {
                                      public void actionPerformed(ActionEvent e) {
                                         setColorProperty(PROPERTY_COLOR,propertyColor);
                                          setColorProperty(PROPERTY_SNAP_POINT_COLOR,
                                                           snapHighliteColor);
                                          setColorProperty(PROPERTY_CHANGED_FEATURE_COLOR,
                                                           changedFeatureColor);
                                          setHandleSize(handleSize);
                                          setHideWhenObstructed(hideWhenObstructed);
                                      }
                                  });

            int y = 0;

            add(colorLabel,
                new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                       GridBagConstraints.NONE, new Insets(10,0,0,0), 0, 0));
            add(colorButton,
                new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                       GridBagConstraints.NONE, new Insets(10,0,0,0), 0, 0));
            y++;
            add(highLightLabel,
                new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                       GridBagConstraints.NONE, new Insets(5,0,0,0), 0, 0));
            add(highLightButton,
                new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                       GridBagConstraints.NONE, new Insets(5,0,0,0), 0, 0));
            y++;
            add(featureLabel,
                new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                       GridBagConstraints.NONE, new Insets(5,0,0,0), 0, 0));
            add(featureButton,
                new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                       GridBagConstraints.NONE, new Insets(5,0,0,0), 0, 0));
            y++;
            add(hsizeLabel,
                new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                       GridBagConstraints.NONE, new Insets(5,0,0,0), 0, 0));
            add(hsizeSpinner,
                new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                       GridBagConstraints.NONE, new Insets(5,0,0,0), 0, 0));
            y++;
            add(hideCheckBox,
                new GridBagConstraints(0, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE, new Insets(5,0,0,0), 0, 0));
            y++;

            add(applyButton,
                new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                       GridBagConstraints.NONE, new Insets(15,0,0,0), 0, 0));
        }
    }

}
