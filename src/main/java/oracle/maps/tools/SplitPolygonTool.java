package oracle.maps.tools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import oracle.maps.core.GeoObject;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegion;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.layer.NewGeometryLayer;
import oracle.maps.layer.ui.ShapeDrawingLayer;
import oracle.maps.util.TransformUtils;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.NewGeomSelectPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.geometry.JGeometry;

/**
 * <p>
 * Split Polygon tool is used to split a polygon into two polygons by drawing a
 * line through it.
 * </p>
 * <p> First, the geometry to be split must be selected. A vertex or a segment of the
 * polygon exterior ring is used as a split start point, the end point can be a vertex
 * or a segment of the polygon. The two points must be on different polygon
 * segments.
 * The split line is not tested to stay inside the polygon.</p>
 *
 */
public class SplitPolygonTool extends BasicTool implements ChangeListener {
    // +----------------------------+
    // | constants and variables |
    // +----------------------------+

    private static final Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
    /** Digitizing mode constant: click adds a vertex. */
    private static int CLICKED_MODE = 0;
    /** Digitizing mode constant: press adds a vertex. */
    private static int PRESSED_MODE = 1;

    /** segment type: LinearSegment */
    private static int LINEAR_SEGMENT = 0;
    /** segment type: ArcSegment */
    private static int ARC_SEGMENT = 1;

    /** tool start coordinate */
    private int startX = -999;
    /** tool start coordinate */
    private int startY = -999;

    /** current path that is drawn by the tool (screen coords) */
    private GeneralPath currentPath = null;

    /** split paths in world coordinates */
    /** The first point in each path is a start of split line and the last one is an end of split line. */
    private Vector<Vector<Point2D>> currentPathsWC = new Vector<Vector<Point2D>>();

    /** array of intersection points; end points must be intersection points  */
    private Vector<JGeometrySegmentPoint> segSnapPoints =
        new Vector<JGeometrySegmentPoint>();

    /**digitizing mode. By default, set to CLICKED. */
    private int digitizeMode = CLICKED_MODE;
    /**segment type. By default, set to linear. */
    private int segmentType = LINEAR_SEGMENT;

    /** tool is in action state; Set to true after the first use of tool. */
    private boolean isInAction = false;
    /** true if a split line is intersecting the selected polygon in two points */
    private boolean hasSplitLines = false;

    /** the last logged point */
    private Point lastPoint = null;
    /**type of the last added segment. */
    private boolean islastActionMoveTo = false;
    /** indicator of the beginning of the new path segment */
    private boolean startNewPathSeg = true;

    /** target layer where the tool displays results */
    private NewGeometryLayer shapeTargetLayer = null;

    /** in case when tool snaps point, means the snapped point in WC */
    private Point2D snapPointWC = null;
    /** in case when tool snaps point, means the snapped point in Device Coordinates */
    private Point snapPointDC = null;

    private GeometrySetLayer targetLayer = null;
    private GeoObject activeFeature = null;
    private JGeometrySegmentPoint snapInterPoint = null;

    private SplitFirstChange firstChange = null;

    private MainAppPanel mainApp = null;

    /**
     * This marker edit is registered once, before the first point edit of a split line. Its undo
     * discards the whole line through clear(). Without a recorded point edit it refuses to undo,
     * and it can never be redone.
     */
    private class SplitFirstChange extends AbstractUndoableEdit {

        /**
         * This is the most recent point edit. clear() trims the undo history from the marker up to
         * this edit.
         */
        private UndoableEdit lastChange = null;

        public void undo() {
            super.undo();
            if (lastChange != null) {
                clear();
            } else {
                throw new CannotUndoException();
            }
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
     * This is the undo record for one clicked point. isLineTo false means the point opened a new
     * path. segPt is the snap point added with it, or null for a free vertex.
     */
    private class SplitPolygonUndoableEdit extends AbstractUndoableEdit {

        private boolean isLineTo = false;
        private Point2D point = null;
        private JGeometrySegmentPoint segPt = null;
        private boolean significant = true;

        public SplitPolygonUndoableEdit(boolean isLineTo, Point2D point,
                                        JGeometrySegmentPoint segPt) {
            this.isLineTo = isLineTo;
            // The edit stores its own copy of the point, so it does not hold the caller's object.
            this.point = new Point2D.Double(point.getX(), point.getY());
            this.segPt = segPt;
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            // 1. check if tool was used
            if (currentPath == null || currentPathsWC.size() == 0 ||
                !isInAction) {
                return;
            }
            // 2. remove last added element
            currentPathsWC.lastElement().remove(currentPathsWC.lastElement().size() -
                                                1);
            // A path only empties when its first point is removed. A point recorded with a snap
            // point takes the matching last snap point with it.
            if (currentPathsWC.lastElement().size() == 0) {
                currentPathsWC.remove(currentPathsWC.size() - 1);
            }
            if (segPt != null) {
                segSnapPoints.remove(segSnapPoints.size() - 1);
            }
            // 3. refresh tool path
            refreshPath();
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            if (currentPath == null) {
                currentPath = new GeneralPath();
            }
            // This mirrors the click handling: a point that is not a line-to starts a new path.
            // The first point of a split line is recorded this way.
            if (!this.isLineTo()) {
                Vector<Point2D> points = new Vector<Point2D>();
                currentPathsWC.add(points);
            }
            currentPathsWC.lastElement().add(point);

            if (this.segPt != null) {
                segSnapPoints.add(segPt);
            }
            refreshPath();
        }

        public boolean isLineTo() {
            return isLineTo;
        }

        public Point2D getPoint() {
            return point;
        }

        public void setSignificant(boolean significant) {
            this.significant = significant;
        }

        @Override
        public boolean isSignificant() {
            return significant;
        }
    }

    // +----------------------------+
    // | public methods |
    // +----------------------------+


    /**
     * Constructor.
     *
     * @param	canvas	The MapCanvas object associated with the tool.
     *
     */
    public SplitPolygonTool(MapCanvas canvas) {
        super(canvas);
        properties.setDefaultProperty("oracle.maps.core.Layer.name",
                                      "Split polygon");
    }

    /** clear resources and transient objects */
    public void clear() {
        // The tool's own edits are trimmed from the shared undo history, so none remain after a
        // split or reset. A null marker makes the next click start a fresh range.
        if (firstChange != null) {
            canvas.getUndoManager().trimEdits(firstChange,
                                              firstChange.getLastChange());
            firstChange = null;
        }
        currentPath = null;
        currentPathsWC.clear();
        segSnapPoints.clear();
        hasSplitLines = false;
        lastPoint = null;
        isInAction = false;
        islastActionMoveTo = false;
        snapPointDC = null;
        snapInterPoint = null;
        //refresh target layer
        if (this.shapeTargetLayer != null) {
            // currentPath is null at this point, so the drawn shape is removed.
            shapeTargetLayer.setShape(currentPath);
        }
        updateGhostSegment(null);
    }


    /**
     * Handles the mouse event.<br/>
     * If target layer is accessible, method updates current shape, snap point and
     * if necessary ghost segment.
     * @param evt event
     */
    public void handleTheEvent(EventObject evt) {
        // 0. check target layer
        if (this.shapeTargetLayer == null) {
            return;
        }
        //1. access target geom layer and check if is there a selected polygon
        targetLayer =
                (GeometrySetLayer)getCanvas().getLayerManager().getLayerByTag("targetLayer");
        if (targetLayer == null) {
            return;
        }
        List<GeoObject> objs = targetLayer.getSelection();
        activeFeature = null;
        if (objs != null && objs.size() > 0) {
            activeFeature = objs.get(0);
        }
        if (activeFeature == null) {
            return;
        }

        // 2. get mapView
        AffineTransform xfm = getCanvas().getMapRegion().getViewportTransform();
        // 3. MouseEvent
        if (evt instanceof MouseEvent) {
            MouseEvent e = (MouseEvent)evt;
            int id = e.getID();
            if (id == MouseEvent.MOUSE_CLICKED) {
                // -------------------------------
                //           MOUSE CLICKED
                // -------------------------------
                int button = e.getButton();
                if (button == MouseEvent.BUTTON3) {
                    return;
                }
                // The first point of a split line must be a snapped boundary point. Clicks
                // elsewhere are ignored until then.
                if (currentPath == null && snapInterPoint == null) {
                    return;
                }
                // These hold what goes into the undo record. tehPoint stays null when the click
                // repeated the last point.
                Point2D tehPoint = null;
                boolean tehIsLineTo = false;
                JGeometrySegmentPoint tehSegmentPoint = null;
                int pX = e.getX();
                int pY = e.getY();
                // While snapped, the click uses the snapped screen position instead of the cursor
                // position. The cast truncates it to whole pixels.
                if (snapPointDC != null) {
                    pX = (int)snapPointDC.getX();
                    pY = (int)snapPointDC.getY();
                }
                if (currentPath == null) {
                    // add the first point
                    hasSplitLines = false;
                    currentPathsWC.clear();
                    startX = pX;
                    startY = pY;
                    currentPath = new GeneralPath();
                    isInAction = true; //opened split polygon path
                    currentPath.moveTo(pX, pY);
                    islastActionMoveTo = true;
                    // add to undo
                    Point2D wcPT = null;

                    // the snap point is always given in world coordinates
                    if (snapInterPoint != null) {
                        wcPT = snapInterPoint.getPoint();
                    } else {
                        wcPT = new Point2D.Double();
                        try {
                            xfm.inverseTransform(new Point2D.Double(pX, pY),
                                                 wcPT);
                        } catch (Exception ex) {
                        }
                    }

                    Vector<Point2D> points = new Vector<Point2D>();
                    points.add(wcPT); //is added the first point and undo is possible
                    tehPoint = wcPT;
                    currentPathsWC.add(points);
                    // keep a copy of the first snapped segment point
                    JGeometrySegmentPoint segPT = new JGeometrySegmentPoint();
                    // The check above guarantees snapInterPoint is non-null here.
                    segPT.setId(snapInterPoint.getId());
                    segPT.setPoint(snapInterPoint.getPoint());
                    segPT.setPointLocation(snapInterPoint.getPointLocation());
                    segPT.setSegment(snapInterPoint.getSegment());
                    segSnapPoints.add(segPT);
                    tehSegmentPoint = segPT;

                    // -------------------------------------
                } else { // add the other points separately
                    if (pX != lastPoint.getX() || pY != lastPoint.getY()) { // skip the same point added twice
                        boolean isLineTo = true;
                        // After the line reached an inner ring (even count), a snap on that same
                        // ring starts the next drawn line as a new path. The two lines are linked
                        // later through the ring's vertices.
                        if (segSnapPoints.size() > 1 && snapInterPoint !=
                            null && segSnapPoints.size() % 2 == 0) {
                            int lastSubElement =
                                    segSnapPoints.get(segSnapPoints.size() -
                                                      1).getSegment().getSubElementIndex();
                            if (lastSubElement ==
                                snapInterPoint.getSegment().getSubElementIndex()) {
                                isLineTo = false;
                            }
                        }

                        Point2D wcPT = null;
                        // let's be safe and test for null just in case
                        if (snapInterPoint != null) {
                            wcPT = snapInterPoint.getPoint();
                        } else {
                            wcPT = new Point2D.Double();
                            try {
                                xfm.inverseTransform(new Point2D.Double(pX,
                                                                        pY),
                                                     wcPT);
                            } catch (Exception ex) {
                            }
                        }
                        tehIsLineTo = isLineTo;
                        // -------------------------------------
                        if (isLineTo) {
                            currentPath.lineTo(pX, pY);
                            islastActionMoveTo = false;
                        } else {
                            currentPath.moveTo(pX, pY);
                            islastActionMoveTo = true;
                            Vector<Point2D> points = new Vector<Point2D>();
                            currentPathsWC.add(points);
                        }
                        // Non-snapped clicks add intermediate vertices to the current path without
                        // adding a snap point.
                        currentPathsWC.lastElement().add(wcPT);
                        tehPoint = wcPT;
                        if (snapInterPoint != null) {
                            segSnapPoints.add(snapInterPoint);
                            tehSegmentPoint = snapInterPoint;
                            // the split line is complete when it reaches the ring of the first point again
                            if (segSnapPoints.size() > 1 &&
                                snapInterPoint.getSegment().getSubElementIndex() ==
                                segSnapPoints.get(0).getSegment().getSubElementIndex()) {
                                hasSplitLines = true;
                            }
                        }
                    }
                }
                //save last point
                lastPoint = new Point(pX, pY);
                // update view
                shapeTargetLayer.setShape(currentPath);

                if (tehPoint == null) {
                    // nothing was added, so there is nothing to record
                    return;
                }

                // The first point's edit is marked insignificant, and the marker edit is
                // registered just before it. The marker therefore stands for the start of the
                // split line in the undo history.
                SplitPolygonUndoableEdit edit =
                    new SplitPolygonUndoableEdit(tehIsLineTo, tehPoint,
                                                 tehSegmentPoint);
                if (firstChange == null) {
                    edit.setSignificant(false);
                    firstChange = new SplitFirstChange();
                    canvas.getUndoManager().undoableEditHappened(new UndoableEditEvent(this,
                        firstChange));
                }
                // This is updated on every point, so clear() trims the tool's whole range of
                // edits.
                firstChange.setLastChange(edit);
                canvas.getUndoManager().undoableEditHappened(new UndoableEditEvent(this,
                    edit));
                //2. finish if there are two intersection points on the same subelement (polygon ring)
                if (this.hasSplitLines()) {
                    this.finish();
                }
            } else if (id == MouseEvent.MOUSE_PRESSED) {
                // -------------------------------
                //           MOUSE PRESSED
                // -------------------------------
                if (digitizeMode != PRESSED_MODE) {
                    return;
                }

            } else if (id == MouseEvent.MOUSE_RELEASED) {
                // -------------------------------
                //           MOUSE RELEASED
                // -------------------------------
            } else if (id == MouseEvent.MOUSE_DRAGGED) {
                // -------------------------------
                //           MOUSE DRAGGED
                // -------------------------------
                if (digitizeMode != PRESSED_MODE) {
                    return;
                }
            } else if (id == MouseEvent.MOUSE_MOVED) {
                // -------------------------------
                //           MOUSE MOVED
                // -------------------------------
                //first try to snap selected polygon
                if (targetLayer == null || activeFeature == null) {
                    return;
                }
                try {
                    //initial monitored geometry
                    Point2D center = new Point2D.Double();
                    // Snapping is done in world coordinates around the cursor. The tolerance is
                    // derived from the value 3 and the current viewport transform.
                    this.canvas.getViewportTransform().inverseTransform(new Point2D.Double(e.getX(),
                                                                                           e.getY()),
                                                                        center);
                    double wcTolerance =
                        TransformUtils.getWCTolerance(center, 3,
                                                      this.canvas.getViewportTransform());
                    //fetch selected geom
                    GeometryFeature selectedFeature =
                        (GeometryFeature)activeFeature;
                    GeometrySetLayer gl = targetLayer;
                    // The selected feature is identified in the indexed data set by its key column
                    // value.
                    String keyColumn =
                        gl.getIndexedDataSet().getDataSet().getKeyColumn();
                    String key =
                        selectedFeature.getAttribute(keyColumn).getValue().toString();
                    //find segment point
                    snapInterPoint =
                            ((IndexedGeometrySet)gl.getIndexedDataSet()).getSegmentPoint(key,
                                                                                         new Point2D.Double(center.getX(),
                                                                                                            center.getY()),
                                                                                         wcTolerance,
                                                                                         false,
                                                                                         false,
                                                                                         false,
                                                                                         false);
                    //check validity of snap, exclude same segment twice
                    if (snapInterPoint != null) {
                        // These checks enforce the point pairing that splitPolygon validates
                        // later. The first point is on the exterior ring, and a line entering a
                        // ring is continued from that same ring. Only then may the next line leave
                        // it.
                        if (segSnapPoints.size() == 0) {
                            if (snapInterPoint.getSegment().getSubElementIndex() !=
                                0) {
                                // snapped point may be only on the exterior ring
                                snapInterPoint = null;
                            }
                        } else if (segSnapPoints.size() == 1 &&
                                   hasJustOnePoint() &&
                                   segSnapPoints.get(0).getSegment().getSegmentIndex() ==
                                   snapInterPoint.getSegment().getSegmentIndex()) {
                            // also snapped point may be only on a different segment
                            // exclude automatically double intersection point on the same segment
                            snapInterPoint = null;
                        } else if (segSnapPoints.size() > 1) {
                            if (segSnapPoints.size() % 2 ==
                                0) { // even count: the next point must be on the ring of the last point
                                int lastSubElement =
                                        segSnapPoints.get(segSnapPoints.size() -
                                                          1).getSegment().getSubElementIndex();

                                if (lastSubElement !=
                                    snapInterPoint.getSegment().getSubElementIndex()) {
                                    snapInterPoint = null;
                                }
                            } else {
                                // odd count: the next point must be on another ring than the last point
                                int lastSubElement =
                                        segSnapPoints.get(segSnapPoints.size() -
                                                          1).getSegment().getSubElementIndex();

                                if (lastSubElement ==
                                    snapInterPoint.getSegment().getSubElementIndex()) {
                                    snapInterPoint = null;
                                }
                            }
                        }
                    }
                    //update snap
                    if (snapInterPoint != null) {
                        // JGeometrySegmentPoint
                        Point2D interPoint = snapInterPoint.getPoint(); //in WC coordinates
                        Point2D xy = new Point2D.Double();
                        getCanvas().getViewportTransform().transform(interPoint,
                                                                     xy);
                        shapeTargetLayer.setSnapPoint(new Point((int)xy.getX(),
                                                                (int)xy.getY()));
                        snapPointDC =
                                new Point((int)xy.getX(), (int)xy.getY());
                        // The cursor marker is hidden while a snap point is shown. Without a snap
                        // it is shown only after the first point.
                        shapeTargetLayer.setCursorPoint(null);
                    } else {
                        shapeTargetLayer.setSnapPoint(null);
                        snapPointDC = null;
                        if (segSnapPoints.size() > 0) {
                            shapeTargetLayer.setCursorPoint(new Point(e.getX(),
                                                                      e.getY()));
                        } else {
                            shapeTargetLayer.setCursorPoint(null);
                        }
                    }
                    // handle the ghost segment
                    this.updateGhostSegment(new Point(e.getX(), e.getY()));
                } catch (Exception ex) {
                    snapInterPoint = null;
                    shapeTargetLayer.setSnapPoint(null);
                }
            } else if (id == MouseEvent.MOUSE_EXITED) {
                // -------------------------------
                //           MOUSE EXITED
                // -------------------------------
                this.updateGhostSegment(null);
            }
        }
    }

    /** returns true if tool is in action mode. So it is drawing something or has something drawn. */
    public boolean isInAction() {
        return isInAction;
    }

    /** get Shape drawing layer */
    public ShapeDrawingLayer getShapeDrawingLayer() {
        return shapeTargetLayer;
    }

    /** set Shape drawing layer */
    public void setShapeDrawingLayer(NewGeometryLayer layer) {
        shapeTargetLayer = layer;
    }

    public void stateChanged(ChangeEvent e) {
        Object src = e.getSource();
        // The world coordinate lists are the source of truth. After a pan or zoom only the screen
        // path is rebuilt from them.
        if (src instanceof MapRegion) {
            //rebuild screen points of current path
            refreshPath();
        }
    }

    /**
     * Returns true if the split line has reached the ring of its first point again,
     * so the polygon can be split.
     */
    public boolean hasSplitLines() {
        return hasSplitLines;
    }


    // +----------------------------+
    // | private/protected methods |
    // +----------------------------+

    /**
     * Updates the Ghost Segment
     * @param lastPT current cursor point in device coordinates, or null to hide the segment
     */
    public void updateGhostSegment(Point lastPT) {
        if (shapeTargetLayer == null ||
            !(shapeTargetLayer instanceof NewGeometryLayer)) {
            if (shapeTargetLayer != null) {
                shapeTargetLayer.setGhostSegment(null);
            }
            return;
        }
        // The ghost segment is only drawn while a split line is in progress and the cursor
        // position is known.
        if (getCanvas() == null || getCanvas().getMapRegion() == null ||
            lastPT == null || !isInAction) {
            shapeTargetLayer.setGhostSegment(null);
            return;
        }
        AffineTransform xfm =
            getCanvas().getMapRegion().getViewportTransform();
        GeneralPath ghostSegment = null;
        // update ghost segment
        if (currentPathsWC.size() > 0) { //previous
            Vector<Point2D> points = currentPathsWC.lastElement();
            // The ghost segment starts at the last stored point, transformed into screen
            // coordinates for the current view.
            Point2D wcpt = points.get(points.size() - 1); //end point
            ghostSegment = new GeneralPath();
            Point2D dcpt = new Point2D.Double();
            if (xfm != null) {
                xfm.transform(wcpt, dcpt);
            } else {
                dcpt.setLocation(wcpt.getX(), wcpt.getY());
            }
            ghostSegment.moveTo(dcpt.getX(), dcpt.getY());
            ghostSegment.lineTo(lastPT.getX(), lastPT.getY());
        }
        shapeTargetLayer.setGhostSegment(ghostSegment);
    }


    /**
     * Rebuilds the screen coordinate path. This method should be called
     * after map region was modified(pan/zoom)
     */
    private void refreshPath() {
        if (getCanvas() == null || getCanvas().getMapRegion() == null) {
            return;
        }
        AffineTransform xfm =
            getCanvas().getMapRegion().getViewportTransform();
        // lastPoint is rebuilt in screen coordinates, so the duplicate-click check keeps working
        // after a zoom.
        islastActionMoveTo = false;
        if (currentPath != null && currentPathsWC.size() > 0) {
            currentPath = new GeneralPath();
            for (int i = 0; i < currentPathsWC.size(); i++) {
                Vector<Point2D> points = currentPathsWC.get(i);
                Point2D wcpt = points.get(0);
                Point2D dcpt = new Point2D.Double();
                if (xfm != null) {
                    xfm.transform(wcpt, dcpt);
                } else {
                    dcpt.setLocation(wcpt.getX(), wcpt.getY());
                }
                startX = (int)dcpt.getX();
                startY = (int)dcpt.getY();
                currentPath.moveTo(dcpt.getX(), dcpt.getY());
                lastPoint = new Point(startX, startY);
                islastActionMoveTo = true;
                for (int j = 1; j < points.size(); j++) {
                    wcpt = points.get(j);
                    dcpt = new Point2D.Double();
                    if (xfm != null) {
                        xfm.transform(wcpt, dcpt);
                    } else {
                        dcpt.setLocation(wcpt.getX(), wcpt.getY());
                    }
                    currentPath.lineTo(dcpt.getX(), dcpt.getY());
                    islastActionMoveTo = false;
                    lastPoint = new Point((int)dcpt.getX(), (int)dcpt.getY());
                }
            }
            if (shapeTargetLayer != null) {
                shapeTargetLayer.setShape(currentPath);
                this.updateGhostSegment(lastPoint);
            }
        } else {
            // With no points left, the tool leaves the action state and the next click starts a
            // new split line.
            currentPath = null;
            this.updateGhostSegment(null);
            isInAction = false;
            currentPath = null;
            if (shapeTargetLayer != null) {
                shapeTargetLayer.setShape(null);
            }
        }
    }


    /** Returns the drawn split lines in world coordinates as line geometries. */
    public JGeometry[] getSplitLines() {
        if (currentPathsWC.size() == 0) {
            return null;
        }
        JGeometry[] output = new JGeometry[currentPathsWC.size()];
        for (int i = 0; i < currentPathsWC.size(); i++) {
            Vector<Point2D> points = currentPathsWC.get(i);
            // This element triplet is offset 1, etype 2 (line) and interpretation 1 (straight
            // segments).
            int[] einfo =
            { 1, 2, 1}; //type LINE and one element
            int dim = 2;
            // Only x and y are written, two ordinates per point. For example, 3 points give 6
            // ordinates.
            double[] oords = new double[points.size() * dim];
            for (int j = 0; j < points.size(); j++) {
                oords[j * dim] = points.get(j).getX();
                oords[j * dim + 1] = points.get(j).getY();
            }
            // 2002 is a two-dimensional line. A path with a single point yields a one-point line,
            // and splitPolygon rejects it.
            output[i] =
                    new JGeometry(2002, targetLayer.getSRID(),
                                  einfo, oords);
        }
        return output;
    }

    /**
     * Method returns true if there is only one point in the current path.
     * <true> there is only a first point of split line.
     * <false> there are more points in the split line.
     *
     * @return boolean
     */
    private boolean hasJustOnePoint() {
        // This is true only before the first line has any second point. The snap check then uses
        // it to keep the second point off the first point's segment.
        if (currentPathsWC.size() == 1) {
            Vector<Point2D> points = currentPathsWC.get(0);
            if (points != null && points.size() == 1) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }


    /** Returns the snapped intersection points, or null if there are none. */
    public JGeometrySegmentPoint[] getSplitPoints() {
        if (segSnapPoints.size() == 0) {
            return null;
        }
        // A new array is returned, but the segment point objects in it are shared with the tool.
        return segSnapPoints.toArray(new JGeometrySegmentPoint[segSnapPoints.size()]);
    }

    /** Method returns true if there are some line of split polygon tool path */
    public boolean canUndo() {
        // 1. check if tool was used
        if (currentPath == null || currentPathsWC.size() == 0 || !isInAction) {
            return false;
        }
        return true;
    }


    /**
     * Splits the selected polygon with the drawn split lines and stores the
     * resulting parts in the target layer.
     */
    private void finish() {
        // 0. check if tool was used
        if (this.hasSplitLines()) {
            //0.get target geom layer
            GeometrySetLayer gl =
                (GeometrySetLayer)this.getCanvas().getLayerManager().getLayerByTag("targetLayer");
            // 0.1 get original geometry
            List<GeoObject> selected = gl.getSelection();
            if (selected == null || selected.size() == 0) {
                return;
            }
            GeometryFeature feature = (GeometryFeature)selected.get(0);
            if (feature == null) {
                return;
            }
            JGeometry geom = feature.getSpatialAttribute();

            if (geom == null ||
                (geom.getType() != JGeometry.GTYPE_POLYGON &&
                 geom.getType() != JGeometry.GTYPE_MULTIPOLYGON &&
                 geom.getType() != JGeometry.GTYPE_COLLECTION)) {
                return;
            }
            JGeometry[] geomElems = geom.getElements();
            if (geomElems == null || geomElems.length == 0) {
                return;
            }
            //0.2 get split points
            JGeometrySegmentPoint[] splitPoints = getSplitPoints();
            if (splitPoints == null || splitPoints.length == 0) {
                return;
            }
            //0.3 get split line
            JGeometry[] splitLines = getSplitLines();
            if (splitLines == null || splitLines.length == 0) {
                return;
            }
            // 1. check which element of the geometry is modified
            JGeometry elem =
                    geomElems[splitPoints[0].getSegment().getElementIndex()];
            //get split geom - it contains the two parts
            JGeometry splitGeom =
                splitPolygon(elem, splitPoints, splitLines);
            if (splitGeom == null) {
                JOptionPane.showMessageDialog(this.canvas.getFrameForDialog(),
                                              MessagesBundle.getMessage("Unable_tosplit_polygon"),
                                              MessagesBundle.getMessage("Error"),
                                              JOptionPane.ERROR_MESSAGE);
            } else {
                //save splitGeom
                //get user input from dialog
                JGeometry[] splitParts = splitGeom.getElements();
                NewGeomSelectPanel slctPnl =
                    new NewGeomSelectPanel(splitParts[0], splitParts[1]);
                Field[] fields =
                    gl.getFieldsForFeature(null, true, slctPnl);
                // If no fields are returned, the split is abandoned and the drawn line is cleared.
                if (fields == null || fields.length == 0) {
                    this.clear();
                    return;
                }
                String keyColumn =
                    gl.getIndexedDataSet().getDataSet().getKeyColumn();
                String key =
                    feature.getAttribute(keyColumn).getValue().toString();
                try {
                    // The selection panel value decides which of the two parts is passed first to
                    // the layer's split.
                    if (slctPnl.getLastSelected() == 2) {
                        gl.splitPolygon(key, splitPoints[0].getSegment().getElementIndex(),
                                        splitParts[0], splitParts[1],
                                        fields);
                    } else  {
                        gl.splitPolygon(key, splitPoints[0].getSegment().getElementIndex(),
                                        splitParts[1], splitParts[0],
                                        fields);
                    }
                } catch (Exception ex) {
                    ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
                                                MessagesBundle.getMessage("Unable_tosplit_polygon"),
                                                MessagesBundle.getMessage("Error"),
                                                JOptionPane.ERROR_MESSAGE);
                }
            }

        }
        // This is reached after a split, a failed split or an error dialog. The early returns
        // above leave the drawn lines in place.
        clear();
    }

    /**
    * Splits a single polygon element into two polygons along the split lines.
    * <ul>
    * <li>the number of split points must be even</li>
    * <li>the first and the last split points must be on the same element and must differ</li>
    * <li>inner split point pairs must be on the same ring</li>
    * <li>each split line must have at least two points</li>
    * <li>compound polygons and optimized rectangles are not supported</li>
    * </ul>
    *
    * @param geom polygon element to split
    * @param segPoints split points snapped on the polygon boundary
    * @param splitLines drawn split lines
    * @return geometry with the two resulting polygons, or null if the polygon cannot be split
    */
    private JGeometry splitPolygon(JGeometry geom,
                                   JGeometrySegmentPoint[] segPoints,
                                   JGeometry[] splitLines) {
        if (geom == null || segPoints == null || segPoints.length == 0 ||
            splitLines == null || splitLines.length == 0) {
            return null;
        }
        int gtype = geom.getType();
        if (gtype == JGeometry.GTYPE_POINT || gtype ==
            JGeometry.GTYPE_COLLECTION ||
            gtype == JGeometry.GTYPE_CURVE || gtype ==
            JGeometry.GTYPE_MULTICURVE ||
            gtype ==
            JGeometry.GTYPE_MULTIPOINT || gtype == JGeometry.GTYPE_MULTIPOLYGON) {
            return null;
        }

        // 0. Test number of intersection points. They must be even.
        int numSegPoints = segPoints.length;
        // Every split line contributes one snap point at each end. One line gives 2 points, and a
        // line passing one hole gives 4. An odd count means the line was not completed.
        if (numSegPoints == 0 || numSegPoints % 2 != 0) {
            log.warning("# of intersection split points must be even.");
            return null;
        }

        // 0.1 The first split point element must be equal to the last split point element.
        if ((segPoints[0].getSegment().getElementIndex() !=
             segPoints[numSegPoints - 1].getSegment().getElementIndex())) {
            log.warning("First split point element is not the same as the last split point element.");
            return null;
        }

        // 0.2 Inner split point pairs must be on the same ring.
        if (segPoints.length > 2) {
            // Pairs (1,2), (3,4) and so on are where one drawn line ends on a ring and the next
            // one starts again on that same ring.
            for (int i = 1; i < numSegPoints - 1; i = i + 2) {
                if (segPoints[i].getSegment().getSubElementIndex() !=
                    segPoints[i + 1].getSegment().getSubElementIndex()) {
                    log.warning("Void element [" +
                                segPoints[i].getSegment().getSubElementIndex() +
                                "] of split point [" + i +
                                "] is not the same as void element [" +
                                segPoints[i + 1].getSegment().getSubElementIndex() +
                                "] of split point [" + (i + 1) + "].");

                    return null;
                }
            }
        }

        // 1. Test split lines - each must have at least two points

        for (int i = 0; i < splitLines.length; i++) {
            // All split lines come from getSplitLines, which writes two ordinates per point. So
            // the first line's dimension applies to all of them, and length / spdim is the point
            // count.
            int spdim = splitLines[0].getDimensions(); //reading coordinates
            double[] spoords = splitLines[i].getOrdinatesArray();
            if (spoords == null || ((spoords.length / spdim) < 2)) {
                log.warning("Split line [" + i +
                            "] has less than two points.");
                return null;
            }
        }

        int dim = geom.getDimensions();

        // There will be handled only an outer ring of polygon.
        JGeometry elem = geom;
        if (elem == null || elem.getType() != JGeometry.GTYPE_POLYGON) {
            return null;
        }
        double[] oords = elem.getOrdinatesArray();
        int[] einfo = elem.getElemInfo();
        if (einfo == null || oords == null) {
            return null;
        }

        // Compound, optimized rectangle are not supported.

        boolean compoundPolygon = false;
        // An etype of 1005 marks a compound polygon, whose ring is made of subelements. The vertex
        // walk below cannot follow it.
        if (elem.getElemInfo()[1] == 1005) {
            compoundPolygon = true;
        }
        if (compoundPolygon) {
            log.warning("Compound polygon not supported in split method.");
            return null;
        }
        // Interpretation 3 stores only two corner points of a rectangle. There are no ring
        // vertices to copy between split points.
        if (elem.getElemInfo()[2] == 3) {
            log.warning("Optimized rectangle is not supported in split method.");
            return null;
        }

        // 1. test end point location types
        int firstloc = segPoints[0].getPointLocation();
        int lastloc =
                segPoints[numSegPoints - 1].getPointLocation();

        int firstsegIndex =
                segPoints[0].getSegment().getSegmentIndex();
        int lastsegIndex =
                segPoints[numSegPoints - 1].getSegment().getSegmentIndex();

        // test segment points if they are unique.
        if ((segPoints[0].getPoint().getX() ==
             segPoints[numSegPoints - 1].getPoint().getX()) &&
            (segPoints[0].getPoint().getY() ==
             segPoints[numSegPoints - 1].getPoint().getY())) {
            log.warning("First and last split points cannot be the same.");
            return null;
        }
        if (segPoints.length > 2) { //detecting other split point pairs
            for (int i = 1; i < numSegPoints - 2; i = i + 2) {
                if ((segPoints[i].getPoint().getX() ==
                     segPoints[i + 1].getPoint().getX()) &&
                    (segPoints[i].getPoint().getY() ==
                     segPoints[i + 1].getPoint().getY())) {
                    log.warning("Split point [" + i +
                                "] cannot be the same as " +
                                "split point [" + (i + 1) +
                                "].");
                    return null;
                }
            }
        }

        // Both split end points lie on the exterior ring, because the click handler only accepts
        // ring 0 for the first point and completes on ring 0. That is why only ordinates 0 through
        // lastoordIndex are walked below.
        int npts = oords.length / dim;
        int nsegs = npts -
                1; //number of segments in all element, for mono polygon is equal to number of element ordinates -1
        int nelems = einfo.length / 3;
        // last ordinate index of the exterior ring
        int lastoordIndex = oords.length - 1;
        // In a polygon with holes, the exterior ring ends just before the second ring's 1-based
        // offset. For example, einfo[3] = 11 gives lastoordIndex 9, the y of the fifth 2-D point,
        // which is the closing vertex.
        if (nelems > 1) {
            lastoordIndex = einfo[3] - 1 - 1;
        }

        // 2. Test if start and end points are on the same segment or different segments.
        boolean sameSeg = false;
        double dist1 = Double.NaN;
        double dist2 = Double.NaN;
        // Distances are only computed when both end points share a segment. Otherwise they stay
        // NaN, and the ordering tests below never read them because sameSeg is false.
        if (firstsegIndex ==
            lastsegIndex) {
            // both points on one segment: order them by distance from the segment start
            sameSeg = true;
            Point2D pts1 = segPoints[0].getPoint(); //snap start point
            Point2D pts2 =
                    segPoints[numSegPoints - 1].getPoint(); //snap end point
            //start vertex of the segment
            double x = oords[firstsegIndex * dim];
            double y = oords[firstsegIndex * dim + 1];
            double deltax1 = pts1.getX() - x;
            double deltay1 = pts1.getY() - y;
            dist1 = Math.sqrt(deltax1 * deltax1 + deltay1 * deltay1);
            double deltax2 = pts2.getX() - x;
            double deltay2 = pts2.getY() - y;
            dist2 = Math.sqrt(deltax2 * deltax2 + deltay2 * deltay2);
        }
        // The full split lines start and end at the exterior split points.
        // Each part is built from the ring vertices between the split points
        // plus one of the full split lines.
        ArrayList<Double> firstPart = new ArrayList<Double>();
        ArrayList<Double> secondPart = new ArrayList<Double>();
        // first, build full split lines
        JGeometry[] fullSplitLines =
            buildFullSplitLines(geom, segPoints, splitLines);
        int start = -1;
        int end = -1;
        // the last split point precedes the first one along the ring
        if (firstsegIndex >= lastsegIndex &&
            (sameSeg == false || !(dist1 < dist2))) {
            // split points on one segment at the same distance cannot be ordered
            if (firstsegIndex <= lastsegIndex &&
                (sameSeg == false || !(dist1 > dist2))) {
                return null;
            }

            // a) first component of geometry
            // a.1) starting point
            if (lastloc == 0) {
                start = lastsegIndex * dim;
            } else if (lastloc == 1) {
                start = (lastsegIndex + 1) * dim;
            } else {
                start = (lastsegIndex + 1) * dim;
                // first point, if the split point is inside of segment (loc == 2). Not for 0 or 1
                firstPart.add(new Double(segPoints[numSegPoints -
                                                   1].getPoint().getX()));
                firstPart.add(new Double(segPoints[numSegPoints -
                                                   1].getPoint().getY()));
            }
            // a.2) end
            if (firstloc == 0 || firstloc == 2) {
                // The end index is exclusive. For location 0 it stops right after the segment's
                // start vertex, which is the split point itself. For location 2 it stops at the
                // same vertex, and the split point is appended below.
                end = firstsegIndex * dim + dim;
            } else if (firstloc == 1) {
                end = (firstsegIndex + 1) * dim + dim;
            }
            //a.3) add points to the firstPart
            for (int i = start; i < end; i++) {
                firstPart.add(new Double(oords[i]));
            }
            // a.4) last point, if the split point is inside of segment (loc == 2). Not for 0 or 1
            if (firstloc == 2) {
                firstPart.add(new Double(segPoints[0].getPoint().getX()));
                firstPart.add(new Double(segPoints[0].getPoint().getY()));
            }

            // Full split line 0 runs from the first split point to the last one. Its first point
            // is skipped because the first split point was just added. The part then ends on the
            // last split point, where it began, which closes the ring.
            double[] spoords = fullSplitLines[0].getOrdinatesArray();
            int spdim = fullSplitLines[0].getDimensions();

            for (int l = dim; l < spoords.length; l += spdim) { //skip the first point of the split line
                firstPart.add(new Double(spoords[l]));
                firstPart.add(new Double(spoords[l + 1]));
            }

            // b) second component of geometry
            // b.1) starting point
            if (firstloc == 0) {
                start = firstsegIndex * dim;
            } else if (firstloc == 1) {
                start = (firstsegIndex + 1) * dim;
            } else {
                start = (firstsegIndex + 1) * dim;
                // the first point, if the split point is inside of segment (loc == 2). Not for 0 or 1
                secondPart.add(new Double(segPoints[0].getPoint().getX()));
                secondPart.add(new Double(segPoints[0].getPoint().getY()));
            }
            // b.2) rest of the exterior ring
            end = lastoordIndex + 1;
            for (int i = start; i < end; i++) {
                secondPart.add(new Double(oords[i]));
            }

            //b.3) ring start up to the last split point
            start = dim; //skip the first point
            if (lastloc == 0 || lastloc == 2) {
                end = lastsegIndex * dim + dim;
            } else if (lastloc == 1) {
                end = (lastsegIndex + 1) * dim + dim;
            }
            for (int i = start; i < end; i++) {
                secondPart.add(new Double(oords[i]));
            }
            // b.4) last point, if the split point is inside of segment (loc == 2). Not for 0 or 1
            if (lastloc == 2) {
                secondPart.add(new Double(segPoints[numSegPoints -
                                                    1].getPoint().getX()));
                secondPart.add(new Double(segPoints[numSegPoints -
                                                    1].getPoint().getY()));
            }

            spoords = fullSplitLines[1].getOrdinatesArray();
            spdim = fullSplitLines[1].getDimensions();

            // The split line is walked backwards. For each l, the point starting at l - spdim is
            // added. Example: 3 points in 2-D (length 6) gives l = 4, adding point 1, then l = 2,
            // adding point 0. Point 2, the last split point, is already in the part.
            for (int l = spoords.length -
                         dim; l > 0; l -= spdim) { //walk the split line backwards, skipping its last point
                secondPart.add(new Double(spoords[l - spdim]));
                secondPart.add(new Double(spoords[l - spdim + 1]));
            }
        } else {
            // a) first component of geometry
            // a.1) starting point
            if (firstloc == 0) {
                // In this branch the first part starts at the first split point and follows the
                // ring forward to the last split point. It closes by walking split line 0 back to
                // its start.
                start = firstsegIndex * dim;
            } else if (firstloc == 1) {
                start = (firstsegIndex + 1) * dim;
            } else {
                start = (firstsegIndex + 1) * dim;
                // first point, if the split point is inside of segment (loc == 2). Not for 0 or 1
                firstPart.add(new Double(segPoints[0].getPoint().getX()));
                firstPart.add(new Double(segPoints[0].getPoint().getY()));
            }
            // a.2) end point
            if (lastloc == 0 || lastloc == 2) {
                end = lastsegIndex * dim + dim;
            } else if (lastloc == 1) {
                end = (lastsegIndex + 1) * dim + dim;
            }
            // both split points inside the same segment: no ring vertices between them
            if ((sameSeg == true) && (firstloc == 2) && (lastloc == 2)) {
                end =
                        start;
            }
            // a.3) ordinates
            for (int i = start; i < end; i++) {
                firstPart.add(new Double(oords[i]));
            }
            // a.4) last point, if the split point is inside of segment (loc == 2). Not for 0 or 1
            if (lastloc == 2) {
                firstPart.add(new Double(segPoints[numSegPoints -
                                                   1].getPoint().getX()));
                firstPart.add(new Double(segPoints[numSegPoints -
                                                   1].getPoint().getY()));
            }

            double[] spoords = fullSplitLines[0].getOrdinatesArray();
            int spdim = fullSplitLines[0].getDimensions();

            // The backwards walk ends on the split line's first point, which equals the first
            // split point that opened this part.
            for (int l = spoords.length -
                         dim; l > 0; l -= spdim) { //walk the split line backwards, skipping its last point
                firstPart.add(new Double(spoords[l - spdim]));
                firstPart.add(new Double(spoords[l - spdim + 1]));
            }

            // b) second component of geometry
            // b.1) starting point
            if (lastloc == 0) {
                start = lastsegIndex * dim;
            } else if (lastloc == 1) {
                start = (lastsegIndex + 1) * dim;
            } else {
                start = (lastsegIndex + 1) * dim;
                // the last point, if the split point is inside of segment (loc == 2). Not for 0 or 1
                secondPart.add(new Double(segPoints[numSegPoints -
                                                    1].getPoint().getX()));
                secondPart.add(new Double(segPoints[numSegPoints -
                                                    1].getPoint().getY()));
            }
            // b.2) rest of the exterior ring
            end = lastoordIndex + 1;
            for (int i = start; i < end; i++) {
                secondPart.add(new Double(oords[i]));
            }

            //b.3) ring start up to the first split point
            start = dim; //skip the first point
            if (firstloc == 0 || firstloc == 2) {
                end = firstsegIndex * dim + dim;
            } else if (firstloc == 1) {
                end = (firstsegIndex + 1) * dim + dim;
            }
            for (int i = start; i < end; i++) {
                secondPart.add(new Double(oords[i]));
            }
            // b.4) last point, if the split point is inside of segment (loc == 2). Not for 0 or 1
            if (firstloc == 2) {
                secondPart.add(new Double(segPoints[0].getPoint().getX()));
                secondPart.add(new Double(segPoints[0].getPoint().getY()));
            }

            spoords = fullSplitLines[1].getOrdinatesArray();
            spdim = fullSplitLines[1].getDimensions();

            // Starting at dim skips the split line's first point, which is the first split point
            // just added. The line's last point closes the ring.
            for (int l = dim; l < spoords.length;
                 l += spdim) { //skip the first point of the split line
                secondPart.add(new Double(spoords[l]));
                secondPart.add(new Double(spoords[l + 1]));
            }
        }

        // build one geometry holding both polygons
        int outType = JGeometry.GTYPE_MULTIPOLYGON;
        // Both rings are written as exterior rings (etype 1003, interpretation 1, straight
        // segments). The first ring starts at ordinate 1.
        int[] elemInfo =
        {
            0, 1003, 1, 0,
            1003, 1 };
        elemInfo[0] = 1;
        elemInfo[1] = 1003;
        elemInfo[2] = 1;
        // This is the 1-based offset of the second ring. For example, a first part holding 10
        // values puts the second ring at offset 11.
        elemInfo[3] = firstPart.size() + 1;
        elemInfo[4] = 1003;
        elemInfo[5] = 1;

        // The first part occupies the leading ordinates. The second part follows directly after,
        // matching the offset in elemInfo[3].
        double[] ordinates = new double[firstPart.size() + secondPart.size()];
        for (int i = 0; i < firstPart.size(); i++) {
            ordinates[i] = firstPart.get(i);
        }
        for (int i = 0; i < secondPart.size(); i++) {
            ordinates[i + firstPart.size()] = secondPart.get(i);
        }
        // The thousands digit of the geometry type carries the dimension, so a two-dimensional
        // result gets 2007.
        return new JGeometry(outType + (1000 * geom.getDimensions()),
                             geom.getSRID(), elemInfo, ordinates);
    }

    /** Builds the two full split lines running from the first to the last split point.
     * When there are more than two split points, the split lines are joined by
     * the ring vertices between the inner split point pairs.
     *
     * @param geom polygon element to split
     * @param segPoints split points, their number must be even
     * @param splitLines drawn split lines
     * @return JGeometry[] array of two full split lines, or null on invalid input
     * */
    private JGeometry[] buildFullSplitLines(JGeometry geom,
                                            JGeometrySegmentPoint[] segPoints,
                                            JGeometry[] splitLines) {
        if (geom == null || segPoints == null || splitLines == null) {
            return null;
        }
        if (segPoints.length < 2 || splitLines.length == 0) {
            return null;
        }
        JGeometry[] fullSplitLines = new JGeometry[2];
        // With a single drawn line, both parts use the same line. One part walks it forward and
        // the other backwards.
        if (segPoints.length == 2) {
            fullSplitLines[0] = splitLines[0];
            fullSplitLines[1] = splitLines[0];
        } else {


            ArrayList<Double> firstPart = new ArrayList<Double>();
            ArrayList<Double> secondPart = new ArrayList<Double>();

            int dim = geom.getDimensions();
            int[] einfo = geom.getElemInfo();
            int nelems = einfo.length / 3;
            double[] oords = geom.getOrdinatesArray();


            int geomFirstSegIndex =
                    segPoints[0].getSegment().getSegmentIndex();
            int geomLastSegIndex =
                    segPoints[segPoints.length -
                              1].getSegment().getSegmentIndex();

            boolean geomSameSeg = false;
            double geomDist1 = Double.NaN;
            double geomDist2 = Double.NaN;
            // Both exterior split points are on one segment. They are ordered by their distance
            // from that segment's start vertex.
            if (geomFirstSegIndex == geomLastSegIndex) {
                geomSameSeg = true;
                Point2D pts1 = segPoints[0].getPoint(); //snap start point
                Point2D pts2 =
                        segPoints[segPoints.length - 1].getPoint(); //snap end point
                //start vertex of the segment
                double x = oords[geomFirstSegIndex * dim];
                double y = oords[(geomLastSegIndex) * dim + 1];
                double deltax1 = pts1.getX() - x;
                double deltay1 = pts1.getY() - y;
                geomDist1 =
                        Math.sqrt(deltax1 * deltax1 + deltay1 * deltay1);
                double deltax2 = pts2.getX() - x;
                double deltay2 = pts2.getY() - y;
                geomDist2 =
                        Math.sqrt(deltax2 * deltax2 + deltay2 * deltay2);
            }

            // index of the input split line
            int currentSplitLineIndex = 0;

            //firstly add the first split line - it begins both full split lines
            double[] spoords =
                splitLines[currentSplitLineIndex].getOrdinatesArray();

            if (spoords == null || spoords.length == 0) {
                return null;
            }

            // The first drawn line runs from the exterior split point to the first inner ring, and
            // it starts both full lines.
            for (int i = 0; i < spoords.length; i++) {
                firstPart.add(new Double(spoords[i]));
                secondPart.add(new Double(spoords[i]));
            }
            // handle the inner split point pairs
            for (int i = 1; i < segPoints.length - 1;
                 i = i + 2) {
                // Pair (i, i + 1) joins drawn line (i - 1) / 2 to line (i + 1) / 2. For i = 1 that
                // joins line 0 to line 1.
                currentSplitLineIndex++;

                //test end point location types
                int firstloc = segPoints[i].getPointLocation();
                int lastloc =
                        segPoints[i + 1].getPointLocation();
                int firstsegIndex =
                        segPoints[i].getSegment().getSegmentIndex();
                int lastsegIndex =
                        segPoints[i + 1].getSegment().getSegmentIndex();

                int subelemIndex =
                        segPoints[i].getSegment().getSubElementIndex();
                // This is the 0-based index of the ring's first ordinate, taken from its 1-based
                // offset. For example, einfo[3] = 11 for subelement 1 gives 10. The segment
                // offsets k below are relative to this position.
                int startoordpos =
                        einfo[3 * (subelemIndex)] - 1; //ring's start point in the ordinates array

                int endoordpos = oords.length -
                                 1; //ring's end point in the ordinates array
                if (subelemIndex + 1 < nelems) {
                    endoordpos =
                            einfo[3 * (subelemIndex + 1)] - 1 - 1; //ring's end point in the ordinates array
                }
                int numOords = endoordpos - startoordpos + 1;

                // test if start and end points are on the same segment or different segments.
                boolean sameSeg = false;
                double dist1 = Double.NaN;
                double dist2 = Double.NaN;
                // Both inner split points are on one segment of the inner ring. They are ordered
                // by their distance from its start vertex, relative to the ring start.
                if (firstsegIndex == lastsegIndex) {
                    // both points on one segment: order them by distance from the segment start
                    sameSeg = true;
                    Point2D pts1 = segPoints[i].getPoint(); //snap start point
                    Point2D pts2 =
                            segPoints[i + 1].getPoint(); //snap end point
                    //start vertex of the segment
                    double x =
                        oords[firstsegIndex * dim + startoordpos];
                    double y =
                        oords[(firstsegIndex) * dim + 1 + startoordpos];
                    double deltax1 = pts1.getX() - x;
                    double deltay1 = pts1.getY() - y;
                    dist1 =
                            Math.sqrt(deltax1 * deltax1 + deltay1 * deltay1);
                    double deltax2 = pts2.getX() - x;
                    double deltay2 = pts2.getY() - y;
                    dist2 =
                            Math.sqrt(deltax2 * deltax2 + deltay2 * deltay2);
                }

                int start = -1;
                int end = -1;
                // the ring vertices added to each full split line depend on the order
                // of the exterior split points and of the inner split points along their rings
                if (geomFirstSegIndex >= geomLastSegIndex &&
                    (geomSameSeg == false ||
                     !(geomDist1 < geomDist2))) {
                    // This is reached when the last exterior split point precedes the first one.
                    // The inner pair's order then decides which full line takes the forward run of
                    // ring vertices.
                    if (geomFirstSegIndex > geomLastSegIndex ||
                        (geomSameSeg == true && geomDist1 > geomDist2)) {
                        if (firstsegIndex >= lastsegIndex &&
                            (sameSeg == false || !(dist1 > dist2))) {
                            if (firstsegIndex > lastsegIndex ||
                                (sameSeg == true && dist1 < dist2)) {
                                if ((firstloc == 0) || (firstloc == 2)) {
                                    start = (firstsegIndex + 1) * dim;
                                } else {
                                    start = (firstsegIndex + 2) * dim;
                                }
                                for (int k = start; k < numOords - dim - 1;
                                     k += 2) {
                                    firstPart.add(new Double(oords[startoordpos + k]));
                                    firstPart.add(new Double(oords[startoordpos + k +
                                                                   1]));
                                }
                                if ((lastloc == 1) || (lastloc == 2)) {
                                    end = (lastsegIndex + 1) * dim;
                                } else {
                                    end = lastsegIndex * dim;
                                }
                                for (int k = 0; k < end; k += 2) {
                                    firstPart.add(new Double(oords[startoordpos + k]));
                                    firstPart.add(new Double(oords[startoordpos + k +
                                                                   1]));
                                }
                                if ((firstloc == 1) || (firstloc == 2)) {
                                    start = firstsegIndex * dim;
                                } else {
                                    start = (firstsegIndex - 1) * dim;
                                }
                                if ((lastloc == 0) || (lastloc == 2)) {
                                    end = lastsegIndex * dim;
                                } else {
                                    end = (lastsegIndex + 1) * dim;
                                }
                                for (int k = start; k > end; k -= 2) {
                                    secondPart.add(new Double(oords[startoordpos + k]));
                                    secondPart.add(new Double(oords[startoordpos + k +
                                                                    1]));
                                }
                            }
                        } else {
                            if ((firstloc == 0) || (firstloc == 2)) {
                                start = (firstsegIndex + 1) * dim;
                            } else {
                                start = (firstsegIndex + 2) * dim;
                            }
                            if ((lastloc == 1) || (lastloc == 2)) {
                                end = (lastsegIndex + 1) * dim;
                            } else {
                                end = lastsegIndex * dim;
                            }
                            for (int k = start; k < end; k += 2) {
                                firstPart.add(new Double(oords[startoordpos + k]));
                                firstPart.add(new Double(oords[startoordpos + k +
                                                               1]));
                            }
                            if ((firstloc == 1) || (firstloc == 2)) {
                                start = firstsegIndex * dim;
                            } else {
                                start = (firstsegIndex - 1) * dim;
                            }
                            for (int k = start; k > 0; k -= 2) {
                                secondPart.add(new Double(oords[startoordpos + k]));
                                secondPart.add(new Double(oords[startoordpos + k +
                                                                1]));
                            }
                            if ((lastloc == 0) || (lastloc == 2)) {
                                end = lastsegIndex * dim;
                            } else {
                                end = (lastsegIndex + 1) * dim;
                            }
                            for (int k = numOords - dim; k > end; k -= 2) {
                                secondPart.add(new Double(oords[startoordpos + k]));
                                secondPart.add(new Double(oords[startoordpos + k +
                                                                1]));
                            }
                        }
                    }
                } else if (firstsegIndex >= lastsegIndex &&
                           (sameSeg == false || !(dist1 > dist2))) {
                    if (firstsegIndex > lastsegIndex ||
                        (sameSeg == true && dist1 < dist2)) {
                        if ((firstloc == 1) || (firstloc == 2)) {
                            start = firstsegIndex * dim;
                        } else {
                            start = (firstsegIndex - 1) * dim;
                        }
                        if ((lastloc == 0) || (lastloc == 2)) {
                            end = lastsegIndex * dim;
                        } else {
                            end = (lastsegIndex + 1) * dim;
                        }
                        for (int k = start; k > end; k -= dim) {
                            firstPart.add(new Double(oords[startoordpos + k]));
                            firstPart.add(new Double(oords[startoordpos + k +
                                                           1]));
                        }
                        if ((firstloc == 0) || (firstloc == 2)) {
                            start = (firstsegIndex + 1) * dim;
                        } else {
                            start = (firstsegIndex + 2) * dim;
                        }
                        for (int k = start; k < numOords - 2; k += dim) {
                            secondPart.add(new Double(oords[startoordpos + k]));
                            secondPart.add(new Double(oords[startoordpos + k +
                                                            1]));
                        }
                        if ((lastloc == 1) || (lastloc == 2)) {
                            end = (lastsegIndex + 1) * dim;
                        } else {
                            end = lastsegIndex * dim;
                        }
                        for (int k = 0; k < end; k += dim) {
                            secondPart.add(new Double(oords[startoordpos + k]));
                            secondPart.add(new Double(oords[startoordpos + k +
                                                            1]));
                        }
                    }
                } else if (sameSeg == false) {
                    // The inner pair runs forward along its ring on different segments. firstPart
                    // goes backwards around the ring start, and secondPart takes the vertices
                    // between the two points.
                    if ((firstloc == 1) || (firstloc == 2)) {
                        start = firstsegIndex * dim;
                    } else {
                        start = (firstsegIndex - 1) * dim;
                    }
                    for (int k = start; k > 0; k -= 2) {
                        firstPart.add(new Double(oords[startoordpos + k]));
                        firstPart.add(new Double(oords[startoordpos + k +
                                                       1]));
                    }
                    if ((lastloc == 0) || (lastloc == 2)) {
                        end = lastsegIndex * dim;
                    } else {
                        end = (lastsegIndex + 1) * dim;
                    }
                    for (int k = numOords - 2; k > end; k -= 2) {
                        firstPart.add(new Double(oords[startoordpos + k]));
                        firstPart.add(new Double(oords[startoordpos + k +
                                                       1]));
                    }
                    if ((firstloc == 0) || (firstloc == 2)) {
                        start = (firstsegIndex + 1) * dim;
                    } else {
                        start = (firstsegIndex + 2) * dim;
                    }
                    if ((lastloc == 1) || (lastloc == 2)) {
                        end = (lastsegIndex + 1) * dim;
                    } else {
                        end = lastsegIndex * dim;
                    }
                    for (int k = start; k < end; k += 2) {
                        secondPart.add(new Double(oords[startoordpos + k]));
                        secondPart.add(new Double(oords[startoordpos + k +
                                                        1]));
                    }
                } else {
                    // Both inner points are on one segment in increasing order. firstPart goes
                    // straight from one to the other, and only secondPart goes around the rest of
                    // the ring.
                    if (firstloc == 2) {
                        start = (firstsegIndex + 1) * dim;
                    } else {
                        start = (firstsegIndex + 2) * dim;
                    }
                    for (int k = start; k < numOords - dim; k += 2) {
                        secondPart.add(new Double(oords[startoordpos + k]));
                        secondPart.add(new Double(oords[startoordpos + k +
                                                        1]));
                    }
                    if (lastloc == 2) {
                        end = (lastsegIndex + 1) * dim;
                    } else {
                        end = lastsegIndex * dim;
                    }
                    for (int k = 0; k < end; k += 2) {
                        secondPart.add(new Double(oords[startoordpos + k]));
                        secondPart.add(new Double(oords[startoordpos + k +
                                                        1]));
                    }
                }

                // Add the next split line
                spoords = splitLines[currentSplitLineIndex].getOrdinatesArray();
                for (int k = 0; k < spoords.length; k++) {
                    firstPart.add(new Double(spoords[k]));
                    secondPart.add(new Double(spoords[k]));
                }
            }


            // now create split lines

            int outType = JGeometry.GTYPE_CURVE;
            // Each full line is a single line element: offset 1, etype 2, straight segments. The
            // geometry type gets the dimension in its thousands digit.
            int[] elemInfo =
            { 0, 2, 1 };

            elemInfo[0] = 1;
            elemInfo[1] = 2;
            elemInfo[2] = 1;
            double[] ordinates0 = new double[firstPart.size()];
            for (int i = 0; i < firstPart.size(); i++) {
                ordinates0[i] = firstPart.get(i);
            }

            fullSplitLines[0] =
                    new JGeometry(outType + (1000 * geom.getDimensions()),
                                  geom.getSRID(), elemInfo, ordinates0);


            // second full split line
            int[] elemInfo1 = new int[3];
            elemInfo1[0] = 1;
            elemInfo1[1] = 2;
            elemInfo1[2] = 1;
            double[] ordinates1 = new double[secondPart.size()];
            for (int i = 0; i < secondPart.size(); i++) {
                ordinates1[i] = secondPart.get(i);
            }

            fullSplitLines[1] =
                    new JGeometry(outType + (1000 * geom.getDimensions()),
                                  geom.getSRID(), elemInfo1, ordinates1);
        }
        return fullSplitLines;
    }

    /** set main application */
    public void setMainApp(MainAppPanel mainApp) {
        this.mainApp = mainApp;
    }

}
