package oracle.spatial.edit.util;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometrySegment;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.RTreeIndex;
import oracle.spatial.geometry.JGeometry;

/**
 * Class JGeometrySegmentUtil With static methods for working with segments of
 * a geometry: - build segment tree - get segment point
 */

public class JGeometrySegmentUtil {

    /**
     * Build segment tree for searching segment points. JGeometrySegment 
     * objects are embedded in the rTree to indicate which segment type
     * intersects a search MBR.
     *
     * @param geom - JGeometry to build segment tree from
     *
     **/
    public static RTreeIndex buildSegmentTree(JGeometry geom) {

        // Null input, or a geometry with no elements, yields null. Otherwise the tree holds one
        // entry per line segment, arc, circle, rectangle or point found.
        if (geom == null) return null;

        JGeometry[] geos = JGeometryUtil.getElements(geom);
        if (geos == null || geos.length == 0) {
            // not a valid geometry
            return null;
        }

        RTreeIndex index = new RTreeIndex();
        index.create(null);

        // mbrs and segments are parallel lists. Entry i of each describes the same segment.
        Vector mbrs = new Vector();
        Vector segments = new Vector();

        for (int k = 0; k < geos.length; k ++) {
            int segpos;
            double[] MBR;
            double[] oords;
            JGeometrySegment fseg = null;

            MBR = geos[k].getMBR();

            if (( ! geos[k].isPoint() ) &&
                ( ! geos[k].isRectangle() ) &&
                ( ! geos[k].isCircle() )) {



            // Only polygon (3) and line (2) elements are split into segments. Any other type
            // reaching this branch adds no entries.
            if (geos[k].getType() == JGeometry.GTYPE_POLYGON) {
                int eStart = 0;
                int eEnd = -1;

                int[] elemInfo = geos[k].getElemInfo();
                int nelems = elemInfo.length / 3;
                int dim = geos[k].getDimensions();
                oords = geos[k].getOrdinatesArray();

                int offset = 0;
                int etype = elemInfo[1];
                // The first triplet of a compound ring only heads the subelements that follow. It
                // is skipped, so l counts from the triplet after it.
                if (etype == 1005 ||
                    etype == 2005) {
                    // If compound polygon ring then start with
                    // first element after the compound element
                    offset = 3;
                    nelems = nelems - 1;
                }
                for (int l = 0; l < nelems; l++) {
                    eStart = elemInfo[3*l + offset];
                    // eStart and eEnd are 1-based elemInfo offsets, except that the last element
                    // uses oords.length and an element followed by another ring stops one before
                    // that ring's offset. An earlier compound subelement therefore runs one vertex
                    // further, and its last segment ends at the next subelement's first vertex.
                    // Example: with dim 2 and a next subelement offset of 11, i stops at 8 and
                    // pairs ordinates 8 and 10.
                    if (l < (nelems - 1)) {
                        // not last element
                        eEnd = elemInfo[3*(l+1) + offset];
                        if (elemInfo[3*(l+1) + 1 + offset] != 2) {
                            // next element is a separate ring
                            eEnd = eEnd - 1;
                        }
                    } else {
                        eEnd = oords.length;
                    }
                    // Get BBOX of next element(s)
                    if (elemInfo[3*l + 2 + offset] == 4) {
                        //Circle
                        fseg = new JGeometrySegment();
                        fseg.setElementIndex(k);
                        fseg.setSegmentIndex(0);
                        fseg.setSubElementIndex(l);
                        fseg.setSegmentType(JGeometrySegment.CIRCLE_TYPE);
                        MBR = GeometryUtil.getArcMBR(
                                  oords[eStart-1], oords[eStart],
                                  oords[eStart-1+dim], oords[eStart+dim],
                                  oords[eStart-1+(2*dim)],
                                  oords[eStart+(2*dim)]);
                        // When getArcMBR returns null, no entry is recorded, so that circle or arc
                        // can never be found by a search.
                        if (MBR != null) {
                            mbrs.add(MBR);
                            segments.add(fseg);
                        }
                    } else if (elemInfo[3*l + 2 + offset] == 3) {
                        //Rectangle
                        double x1, x2, y1, y2;

                        fseg = new JGeometrySegment();
                        fseg.setElementIndex(k);
                        fseg.setSegmentIndex(0);
                        fseg.setSubElementIndex(l);
                        fseg.setSegmentType(JGeometrySegment.RECTANGLE_TYPE);
                        // The two stored corners may come in either order; min and max turn them
                        // into a proper box.
                        x1 = Math.min(oords[eStart-1], oords[eStart-1+dim]);
                        x2 = Math.max(oords[eStart-1], oords[eStart-1+dim]);
                        y1 = Math.min(oords[eStart], oords[eStart+dim]);
                        y2 = Math.max(oords[eStart], oords[eStart+dim]);
                        MBR = new double[4];
                        MBR[0] = x1;
                        MBR[1] = y1;
                        MBR[2] = x2;
                        MBR[3] = y2;
                        mbrs.add(MBR);
                        segments.add(fseg);
                    } else if (elemInfo[3*l + 2 + offset] == 2) {
                        //Arc
                        // Process 3 points for one MBR (coords are
                        // start, mid and end point)
                        segpos = 0;
                        // Arcs advance by two vertices because each arc's end point is the next
                        // arc's start point, so an arc string holds 2n+1 points. With 2D ordinates
                        // 0..9 (five points), i takes 0 and 4, giving two arcs. An even point
                        // count makes the last arc read past the array, and that exception is not
                        // caught here.
                        for (int i=eStart-1; i < (eEnd-dim); i+=(2*dim)) {
                            fseg = new JGeometrySegment();
                            fseg.setElementIndex(k);
                            fseg.setSegmentIndex(segpos++);
                            fseg.setSubElementIndex(l);
                            fseg.setSegmentType(JGeometrySegment.ARC_TYPE);
                            MBR = GeometryUtil.getArcMBR(
                                      oords[i], oords[i+1], 
                                      oords[i+dim],
                                      oords[i+1+dim], 
                                      oords[i+(2*dim)],
                                      oords[i+1+(2*dim)]);
                            if (MBR != null) {
                                mbrs.add(MBR);
                                segments.add(fseg);
                            }
                        }
                    
                    } else {
                        //Line
                        // If Oracle line then all points are vertices
                        // and segments are line segments.
                        segpos = 0;
                        // Each segment is boxed from two consecutive vertices using x and y only.
                        // Any further ordinates are passed over by stepping dim.
                        for (int i=eStart-1; i < (eEnd-dim); i+=dim) {
                            MBR = new double[4];
                            fseg = new JGeometrySegment();
                            fseg.setElementIndex(k);
                            fseg.setSegmentIndex(segpos++);
                            fseg.setSubElementIndex(l);
                            fseg.setSegmentType(JGeometrySegment.LINE_TYPE);
                            MBR[0] = Math.min(oords[i], oords[i+dim]);
                            MBR[2] = Math.max(oords[i], oords[i+dim]);
                            MBR[1] = Math.min(oords[i+1], oords[i+dim+1]);
                            MBR[3] = Math.max(oords[i+1], oords[i+dim+1]);
                            mbrs.add(MBR);
                            segments.add(fseg);
                        }
                    }
                } // end for
            } else if (geos[k].getType() == JGeometry.GTYPE_CURVE) {
                int eStart = 0;
                int eEnd = -1;

                int[] elemInfo = geos[k].getElemInfo();
                int nelems1= elemInfo.length / 3;
                int dim = geos[k].getDimensions();
                oords = geos[k].getOrdinatesArray();

                int offset = 0;
                // Line
                int etype = elemInfo[1];
                // The compound line header triplet is skipped in the same way, so l counts from
                // the first real subelement.
                if (etype == 4) {
                    // If compound line then skip 
                    // first compound element.
                    offset = 3;
                    nelems1 = nelems1 - 1;
                }
                for (int l = 0; l < nelems1; l++) {
                    eStart = elemInfo[3*l + offset];
                    if (l < (nelems1 - 1)) {
                        // not last element
                        eEnd = elemInfo[3*(l+1) + offset];
                    } else {
                        eEnd = oords.length;
                    }

                    if (elemInfo[3*l + 2 + offset] == 2) {
                        //Arc
                        // Process 3 points for one MBR (coords are
                        // start, mid and end point)
                        segpos = 0;
                        for (int i=eStart-1; i < (eEnd-dim); i+=(2*dim)) {
                            fseg = new JGeometrySegment();
                            fseg.setElementIndex(k);
                            fseg.setSegmentIndex(segpos++);
                            fseg.setSubElementIndex(l);
                            fseg.setSegmentType(JGeometrySegment.ARC_TYPE);
                            MBR = GeometryUtil.getArcMBR(
                                      oords[i], oords[i+1], 
                                      oords[i+dim],
                                      oords[i+1+dim], 
                                      oords[i+2*dim], 
                                      oords[i+1+2*dim]);
                            if (MBR != null) {
                                mbrs.add(MBR);
                                segments.add(fseg);
                            }
                        }
                    } else {
                        //Line
                        // If Oracle line then all points are vertices
                        // and segments are line segments.
                        segpos = 0;
                        for (int i=eStart-1; i < (eEnd-dim); i+=dim) {
                            MBR = new double[4];
                            MBR[0] = Math.min(oords[i], oords[i+dim]);
                            MBR[2] = Math.max(oords[i], oords[i+dim]);
                            MBR[1] = Math.min(oords[i+1], oords[i+dim+1]);
                            MBR[3] = Math.max(oords[i+1], oords[i+dim+1]);                            
                            fseg = new JGeometrySegment();
                            fseg.setElementIndex(k);
                            fseg.setSegmentIndex(segpos++);
                            fseg.setSubElementIndex(l);
                            fseg.setSegmentType(JGeometrySegment.LINE_TYPE);
                            mbrs.add(MBR);
                            segments.add(fseg);
                        }
                    }
                } // end for
            } // if line
            } else {
                // Points, whole rectangles and whole circles get one entry covering the element's
                // own MBR, with segment and subelement index 0.
                fseg = new JGeometrySegment();
                fseg.setElementIndex(k);
                fseg.setSegmentIndex(0);
                fseg.setSubElementIndex(0);
                if (geos[k].isPoint()) {
                    fseg.setSegmentType(JGeometrySegment.POINT_TYPE);
                } else if (geos[k].isRectangle()) {
                    fseg.setSegmentType(JGeometrySegment.RECTANGLE_TYPE);
                } else if (geos[k].isCircle()) {
                    fseg.setSegmentType(JGeometrySegment.CIRCLE_TYPE);
                }
                mbrs.add(MBR);
                segments.add(fseg);
            }
        } // for k = 0; k < geos.length

        // The tree takes each box as per-axis pairs, {{minX, maxX}, {minY, maxY}}, but the
        // collected MBRs are {minX, minY, maxX, maxY}, so this loop reorders them. Box i and
        // object i must describe the same segment. That holds only because mbrs and segments are
        // always added to together.
        double mbhs[][][] = new double[mbrs.size()][2][2];
        Object[] objects = new Object[mbrs.size()];
        double[] mbr;
        JGeometrySegment fseg;

        for (int i = 0; i < mbrs.size(); i++) {
            mbr = (double[])mbrs.get(i);
            fseg = (JGeometrySegment)segments.get(i);
            mbhs[i][0][0] = mbr[0];
            mbhs[i][0][1] = mbr[2];
            mbhs[i][1][0] = mbr[1];
            mbhs[i][1][1] = mbr[3];
            objects[i] = fseg;
        }

        // A failure to pack the tree is printed and yields null, the same result as an empty
        // geometry.
        try {
            index.getTree().packTree(mbhs, objects);
            return index;
        } catch (Exception e) {
            index = null;
            System.out.println("Exception in buildSegmentTree: " + 
                               e.getMessage());
        }

        return null;

    } // end buildSegmentTree


    /**
     * Get the nearest point within distance of the intersection of the cursor 
     * point and a an edge or isolated point of any geometry intersected by 
     * the search mbr. Return it as a point, segment index, segment type 
     * (line, arc, circle, rectangle), element index and sub element index.
     * @param geom                JGeometry to search
     * @param cursorPt            Point at cursor A
     * @param distance            Distance from cursor (box size)
     * @param allowPointSnap      Allow point snap
     * @param allowArcSnap        Allow arc snap
     * @param allowCircleSnap     Allow circle (unrotated ellipse) snap
     * @param allowRectangleSnap  Allow rectangle corner snap 
     * @param segmentTree         Segment tree (or null to build)
     * @param featureId           Feature ID to return with result (optional)
     *
     * @return         JGeometrySegmentPoint (intersection point and other 
     *                     information) or null if none in range.
     */
    public static JGeometrySegmentPoint getSegmentPoint(JGeometry geom, 
                                                        Point2D cursorPt,
                                                        double distance, 
                                                        boolean allowPointSnap,
                                                        boolean allowArcSnap,
                                                        boolean allowCircleSnap,
                                                        boolean allowRectangleSnap,
                                                        RTreeIndex segmentTree,
                                                        String featureId) { 

        if (geom == null) return null;

        Point2D intersectPoint = null;
        JGeometrySegment fseg = null;
        int fsegloc = -1;

        RTreeIndex index = segmentTree;
        // A tree passed in must have been built from this same geom. The element, subelement and
        // segment indexes it stores are read against geom's elements.
        if (index == null) {
            index = buildSegmentTree(geom);
        }
        if (index == null) return null;

        // Save some JGeometry elements for later
        int dim = 2;
        double[] oords = null;
        int offset = 0;
        // Candidate point being checked
        Point2D pt = null;

        try {
            boolean gotSome = false;

            // Create a box search around the cursor location the given
            // distance again to define the maximum distance that the
            // selected line point is from the cursor point.
            double[][] searchMBR = new double[2][];
            searchMBR[0] = new double[2];
            searchMBR[1] = new double[2];

            // distance is both the half-width of the square searched in the tree and the radius
            // each candidate must pass. Hits in the square's corners beyond that radius are
            // dropped. Example: distance 5 at (100,100) searches 95..105 on each axis.
            searchMBR[0][0] = cursorPt.getX() - distance;
            searchMBR[0][1] = cursorPt.getX() + distance;
            searchMBR[1][0] = cursorPt.getY() - distance;
            searchMBR[1][1] = cursorPt.getY() + distance;

            // Keep track of the segment with the smallest distance from
            // the line
            double minDist = Double.MAX_VALUE;

            // Do the search to get a set of possible line points that 
            // are within search box bounds
            ArrayList candidates = new ArrayList(500);
            candidates.clear();
            gotSome = index.getTree().search(searchMBR, candidates);

            if (gotSome) {
                JGeometry[] geos = JGeometryUtil.getElements(geom);

                for (int i = 0; i < candidates.size(); i++) {
                    JGeometrySegment o = (JGeometrySegment)candidates.get(i);
                    int seg = o.getSegmentIndex();
                    int elemindex = o.getElementIndex();
                    int subelemindex = o.getSubElementIndex();

                    if (o.getSegmentType() == JGeometrySegment.POINT_TYPE) {
                        if (allowPointSnap) {
                            double dx, dy;

                            // For isolated points just need to check distance
                            pt = geos[elemindex].getJavaPoint();
                            dx = pt.getX() - cursorPt.getX();
                            dy = pt.getY() - cursorPt.getY();
                            double distance1 = Math.sqrt(dx*dx + dy*dy);
                            // minDist carries across all candidates, so the nearest hit wins
                            // whatever order the tree returns. On a tie, the earlier candidate is
                            // kept.
                            if (distance1 <= distance && distance1 < minDist) {
                                minDist = distance1;
                                intersectPoint = pt;
                                fseg = o;
                                fsegloc = 0;
                            }
                        }
                    } else if (o.getSegmentType() == JGeometrySegment.LINE_TYPE) {

                        dim = geos[elemindex].getDimensions();
                        oords = geos[elemindex].getOrdinatesArray();
                        offset = 0;
                        if (subelemindex > 0) {
                            int[] elemInfo = geos[elemindex].getElemInfo();
                            // elemInfo offsets are 1-based, hence the -1. Subelement 0 is taken to
                            // start at ordinate 0.
                            offset = elemInfo[3*subelemindex + 
                                              compoundHeaderOffset(elemInfo)] - 1;
                        }

                        // Get the two points that make up this line segment
                        Point2D p1 = 
                            new Point2D.Double(oords[dim*seg+offset], 
                                               oords[dim*seg+1+offset]);
                        Point2D p2 = 
                            new Point2D.Double(oords[dim*(seg+1)+offset], 
                                               oords[dim*(seg+1)+1+offset]);

                        // Check for intersections with this line segment.
                        double dist[] = 
                            GeometryUtil.distToLine(cursorPt, p1, p2);

                        // If an intersection point was found compute and 
                        // record the distance from A
                        if (dist != null && dist[0] <= distance &&
                            dist[0] < minDist) {
                            // If a point was computed then save this distance
                            minDist = dist[0];
                            fseg = o;
                            fsegloc = (int)dist[1];
                            // The truncated second value from distToLine picks the result: 0 takes
                            // p1, 1 takes p2, and anything else takes the projected point inside
                            // the segment. fsegloc uses the same codes: 0 for segment start, 1 for
                            // segment end, 2 for interior.
                            if ((int)dist[1] == 0) {
                                intersectPoint = p1;
                            } else if ((int)dist[1] == 1) {
                                intersectPoint = p2;
                            } else {
                                intersectPoint = 
                                    GeometryUtil.getIntersectionPoint( 
                                                     cursorPt, p1, p2);
                                // Refine as approximations can sometimes
                                // put point in adjacent line segment
                                fsegloc = 2;
                                // An interior point within distance of an end is replaced by that
                                // end. p1 is tested first, so when both ends qualify the result is
                                // p1.
                                if (intersectPoint != null) {
                                    double dx, dy;
                                    dx = intersectPoint.getX() - p1.getX();
                                    dy = intersectPoint.getY() - p1.getY();
                                    double distance1 = Math.sqrt(dx*dx + dy*dy);
                                    if (distance1 <= distance) {
                                        intersectPoint = p1;
                                        fsegloc = 0;
                                    } else {
                                        dx = intersectPoint.getX() - p2.getX();
                                        dy = intersectPoint.getY() - p2.getY();
                                        distance1 = Math.sqrt(dx*dx + dy*dy);    
                                        if (distance1 <= distance) {
                                            intersectPoint = p2;
                                            fsegloc = 1;
                                        }
                                    }
                                }
                            }                                
                        }
                    } else if ( ((o.getSegmentType() == 
                                      JGeometrySegment.ARC_TYPE) && 
                                 allowArcSnap) ||
                                ((o.getSegmentType() == 
                                      JGeometrySegment.CIRCLE_TYPE) && 
                                 allowCircleSnap) ) {
                        int[] elemInfo;
                        int coordStart;
                        double dx, dy;

                        elemInfo = geos[elemindex].getElemInfo();

                        // Save some JGeometry elements for later
                        dim = geos[elemindex].getDimensions();
                        oords = geos[elemindex].getOrdinatesArray();
                        offset = 0;
                        int etype1 = elemInfo[1];
                        // The compound header triplet is skipped for arcs in a compound line or
                        // compound polygon and circles in a compound polygon, so subelemindex
                        // counts from the triplet after it.
                        if (((o.getSegmentType() == 
                                 JGeometrySegment.ARC_TYPE) && 
                             (etype1 == 4 || etype1 == 1005 ||
                              etype1 == 2005)) ||
                            ((o.getSegmentType() == 
                                 JGeometrySegment.CIRCLE_TYPE) && 
                             (etype1 == 1005 ||
                              etype1 == 2005)) ) {
                            // Either compound line or a compound polygon
                            // Move past first compound element
                            offset = 3;
                        }
                        // Arc segments are two vertices apart, so segment seg starts 2*dim*seg
                        // ordinates after the subelement start. Example: dim 2, start offset 1 and
                        // seg 2 give coordStart 9, so the arc start is at index 8, the middle
                        // point at 10 and the end at 12.
                        coordStart = 
                            elemInfo[3*subelemindex+offset] + (seg * 2*dim);

                        // Arc
                        for (int arcPt = 0; arcPt < 3; arcPt++) {
                            // Get the x, y of this point of interest
                            int pos = coordStart -1 + (arcPt * dim);
                            pt = new Point2D.Double(oords[pos], oords[pos+1]);

                            // Compute distance from point of interest to 
                            // cursor location A.
                            dx = pt.getX() - cursorPt.getX();
                            dy = pt.getY() - cursorPt.getY();
                            double distance1 = Math.sqrt(dx*dx + dy*dy);
                            if (distance1 <= distance && distance1 < minDist) {
                                minDist = distance1;
                                intersectPoint = pt;
                                fseg = o;
                                // Only the three defining points of an arc or circle are
                                // candidates, never points along the curve. Start maps to 0, end
                                // to 1 and the middle point to 2.
                                if (arcPt == 0) {
                                    fsegloc = 0;
                                } else if (arcPt == 1) {
                                    fsegloc = 2;
                                } else {
                                    fsegloc = 1;
                                }
                            }
                        }
                    } else if (o.getSegmentType() == 
                               JGeometrySegment.RECTANGLE_TYPE &&
                               allowRectangleSnap) {
                        int[] elemInfo;
                        int coordStart;
                        double x1, y1, x2, y2, dx, dy;

                        elemInfo = geos[elemindex].getElemInfo();
                        // Save some JGeometry elements for later
                        dim = geos[elemindex].getDimensions();
                        oords = geos[elemindex].getOrdinatesArray();
                        // The rectangle's two stored corners are read from the start of its
                        // subelement, with no compound header offset.
                        coordStart = elemInfo[3*subelemindex];

                        x1 = 0;
                        x2 = 0;
                        y1 = 0;
                        y2 = 0;

                        // Rectangle
                        for (int recPt = 0; recPt < 4; recPt++) {
                            // Get the x, y of this corner of interest
                            if (recPt < 2) {
                                int pos = coordStart -1 + (recPt * dim);
                                pt = new Point2D.Double(oords[pos], oords[pos+1]);
                                if (recPt == 0) {
                                    x1 = pt.getX();
                                    y1 = pt.getY();
                                } else {
                                    x2 = pt.getX();
                                    y2 = pt.getY();
                                }
                            } else if (recPt == 2) {
                                // The remaining two corners are built from the stored pair. Both
                                // report fsegloc 2, so the location code cannot tell which of them
                                // was hit.
                                pt = new Point2D.Double(x1, y2);
                            } else {
                                pt = new Point2D.Double(x2, y1);
                            }

                            // Compute distance from corner of interest to 
                            // cursor location A.
                            dx = pt.getX() - cursorPt.getX();
                            dy = pt.getY() - cursorPt.getY();
                            double distance1 = Math.sqrt(dx*dx + dy*dy);
                            if (distance1 <= distance && distance1 < minDist) {
                                minDist = distance1;
                                intersectPoint = pt;
                                fseg = o;
                                if (recPt == 0) {
                                    fsegloc = 0;
                                } else if (recPt == 1) {
                                    fsegloc = 1;
                                } else {
                                    fsegloc = 2;
                                }
                            }
                        }
                    } // if arc
                }
            } // if gotSome

        } catch (Exception e) {
            // Any exception, such as an index out of range, is printed and turns the result into
            // null instead of propagating.
            System.out.println("Exception in getIntersectionPoint: " + 
                               e.getMessage());
            intersectPoint = null;
        }

        // Null means nothing was found within distance. fseg and fsegloc are returned only
        // together with a point.
        if (intersectPoint == null) return null;

        return new JGeometrySegmentPoint(intersectPoint, fseg, fsegloc, 
                                         featureId);

    } // getSegmentPoint

    /**
     * Get all points plus segment index where an edge or isolated point 
     * of a geometry intersects with box.  Return an array of
     * JGeometrySegmentPoint points plus segment index and
     * sub-element index and segment end indicator.
     *
     * @param geom    JGeometry to process
     * @param box     Rectangle
     * @param segmentTree  Segment tree (or null)
     * @param featureId    Feature id to go with result
     *
     * @return        Array of JGeometrySegmentPoint points
     */
    public static JGeometrySegmentPoint[] getSegmentPointsWithinBox(
                                                        JGeometry geom, 
                                                        Rectangle2D box, 
                                                        RTreeIndex segmentTree,
                                                        String featureId) {
        // A null geometry or null box gives null.
        if (geom == null || box == null) return null;

        JGeometrySegmentPoint segPoints[] = null;

        JGeometry geo = geom;
        RTreeIndex index = segmentTree;
        // Reusing a tree from buildSegmentTree on the same geom avoids rebuilding it on each call.
        // The stored indexes are read against geom's elements.
        if (index == null) {
            index = buildSegmentTree(geom);
        }
        if (index == null) return null;

        int dim = 2;
        double[] oords = null;
        int offset = 0;
        int[] elemInfo = null;

        ArrayList featSegments = new ArrayList();

        try {
            boolean gotSome = false;

            double[][] searchMBR = new double[2][];
            searchMBR[0] = new double[2];
            searchMBR[1] = new double[2];

            searchMBR[0][0] = box.getMinX();
            searchMBR[0][1] = box.getMaxX();
            searchMBR[1][0] = box.getMinY();
            searchMBR[1][1] = box.getMaxY();

            ArrayList candidates = new ArrayList(500);
            candidates.clear();
            gotSome = index.getTree().search(searchMBR, candidates);

            if (gotSome) {
                JGeometrySegmentPoint segPt = null;
                JGeometry[] geos = JGeometryUtil.getElements(geo);

                // For keeping track of segments so that we don't get 
                // duplicates.
                Hashtable segs = new Hashtable();
                String search = null;

                for (int i = 0; i < candidates.size(); i++) {
                    JGeometrySegment o = (JGeometrySegment)candidates.get(i);
                    int seg = o.getSegmentIndex();
                    int elemindex = o.getElementIndex();
                    int subelemindex = o.getSubElementIndex();

                    // Only line segments are examined. Points, arcs, circles and rectangles inside
                    // the box are never returned.
                    if (o.getSegmentType() == JGeometrySegment.LINE_TYPE) {

                        dim = geos[elemindex].getDimensions();
                        oords = geos[elemindex].getOrdinatesArray();
                        offset = 0;
                        if (subelemindex > 0) {
                            elemInfo = geos[elemindex].getElemInfo();
                            offset = elemInfo[3*subelemindex + 
                                              compoundHeaderOffset(elemInfo)] - 1;
                        }

                        // Get the two points that make up this line segment
                        Point2D p1 = 
                            new Point2D.Double(oords[dim*seg+offset],
                                               oords[dim*seg+1+offset]);

                        // A vertex shared by segments s and s+1 is end 1 of s and end 0 of s+1.
                        // Before p1 is added, the key of the previous segment's end is checked.
                        // After it is added, the key the neighbour will look up is stored.
                        // Example: segments 3 and 4 share a vertex. Whichever is handled first
                        // stores "e:3:sub:1" or "e:4:sub:0", and the other finds that key and
                        // skips the vertex.
                        search = "" + elemindex + ":" + (seg-1) + ":" +
                                 subelemindex + ":1";
                        // Rectangle2D.contains treats points on the maximum x and y edges as
                        // outside, although the tree search includes them.
                        if (box.contains(p1)) {
                            if (segs.get(search) == null) {
                                segPt = new JGeometrySegmentPoint(p1, o, 0, 
                                                                  featureId);
                                featSegments.add(segPt);
                                search = "" + elemindex + ":" + 
                                         seg + ":" + 
                                         subelemindex + ":0";
                                segs.put(search, "*");
                            }                          
                        }

                        Point2D p2 = 
                            new Point2D.Double(oords[dim*(seg+1)+offset],
                                               oords[dim*(seg+1)+1+offset]);

                        search = "" + elemindex + ":" + (seg+1) + ":" +
                                 subelemindex + ":0";
                        if (box.contains(p2)) {
                            if (segs.get(search) == null) {
                                segPt = new JGeometrySegmentPoint(p2, o, 1,
                                                                  featureId);
                                featSegments.add(segPt);
                                search = "" + elemindex + ":" + 
                                         seg + ":" + 
                                         subelemindex + ":1";
                                segs.put(search, "*");
                            }
                        }
                    }

                }
            } // if gotSome

        } catch (Exception e) {
            System.out.println("Exception in getSegmentPointsWithinBox: " + 
                               e.getMessage());
            featSegments.clear();
        }

        segPoints = null;
        // An empty result, including one cleared after an exception, comes back as null rather
        // than an empty array.
        if (featSegments.size() != 0) {
            segPoints = 
                (JGeometrySegmentPoint[])featSegments.toArray(
                                         new JGeometrySegmentPoint[
                                                 featSegments.size()]);
        }

        return segPoints;

    } // getSegmentPointsWithinBox

    /**
     * Number of elemInfo entries taken by a leading compound header triplet.
     */
    private static int compoundHeaderOffset(int[] elemInfo) {
        int etype = elemInfo[1];
        if (etype == 4 || etype == 1005 || etype == 2005) {
            return 3;
        }
        return 0;
    }

} // end JGeometrySegmentUtil
