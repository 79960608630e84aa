package oracle.spatial.edit.index.topology;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometrySegment;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.AbstractSpatialIndex;
import oracle.spatial.edit.index.RTreeIndex;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.Face;
import oracle.spatial.topo.Node;
import oracle.spatial.topo.Point2DD;

/**
 * The IndexedTopologyModel allows identifying spatial features (such as
 * points, edges, faces) from a TopologyModel.  The class hides the overhead for
 * indexing of edge segments.
 * Per edge segment indexes are created when an edge is first queried.  Once an
 * index exists any request for identification reuses the existing index.
 */
public class IndexedTopologyModel  {

    private TopologyModel model = null;

    /**
     * This hashtable is used to hold the per edge R-Trees of all edges in the drawing.
     */
    Hashtable<String, AbstractSpatialIndex> edgeGeomTree = new Hashtable<String, AbstractSpatialIndex>();

    /**
     * model may be null; most queries then return null.
     */
    public IndexedTopologyModel(TopologyModel model) {
        this.model = model;
    }

    public TopologyModel getTopologyModel() {
        return model;
    }

    /**
     * Builds an RTree of the line segments of a JGeometry.  The segments are inserted into the
     * RTree in the order in which they appear in the geometry.  As each segment is inserted, the
     * segment index and sub element index are assigned sequentially to the segment. The element
     * index will always be 0.
     * @param edgeId Edge of which to build the segment tree.
     * @return R-Tree containing all the line segments of the edge.
     */
    public AbstractSpatialIndex buildEdgeSegmentTree(int edgeId) {

        if (model == null)
            return (null);
        Edge edge = null;
        try {
            edge = model.getEdge(edgeId);
        }
        catch (Exception e) {
            return (null);
        }
        if (edge == null)
            return (null);

        // The cached tree is dropped before rebuilding. If any step below fails, the edge has no
        // tree and the next query tries to build it again.
        this.edgeGeomTree.remove("" + edge.getId());

        // Get the structural edge's geometry and check that it is created.
        JGeometry geom = model.getEdgeGeometry(edge.getId());
        if (geom == null)
            return (null);

        AbstractSpatialIndex index = new RTreeIndex();
        index.create(null);
        if (index == null)
            return (null);

        Vector mbrs = new Vector();
        Vector segments = new Vector();

        double[] mbr = null;
        JGeometrySegment fseg = null;

        // figure out how many subelements we will need to deal with.  (We assume
        // an optimized rectangle for now).  This will require that we remove the
        // first subelement of this JGeometry.
        int[] elemInfo = geom.getElemInfo();
        // Each element is described by a triplet in elemInfo (1-based starting ordinate, element
        // type, interpretation), so the triplet count is the element count.
        int nelems = elemInfo.length / 3;
        int dim = geom.getDimensions();
        double[] ordinates = geom.getOrdinatesArray();
        int offset = 0;
        int etype = elemInfo[1];
        // A first triplet of etype 4 is a compound header covering the subelements that follow. It
        // is skipped by reading every triplet 3 entries later and counting one element fewer, so
        // elemIndex numbers only the subelements.
        if (etype == 4) {
            //Special care for compound elements with an optimized rectangle.
            offset = 3;
            nelems--;
        }

        // for each non-rectangle...
        for (int elemIndex = 0; elemIndex < nelems; elemIndex++) {
            // Starting offsets in elemInfo are 1-based, which is why the scans below begin at
            // coordsStart - 1.
            int coordsStart = elemInfo[3 * elemIndex + offset];
            int coordsEnd = -1;
            // For all but the last subelement the bound is the next subelement's 1-based start.
            // That start is one past its 0-based position, so the shared vertex becomes the last
            // end point. With dim 2, starts 1 and 5 give segments from positions 0 and 2, and the
            // second ends at position 4.
            if (elemIndex < nelems - 1) { // not last one
                coordsEnd = elemInfo[3 * (elemIndex + 1) + offset];
            } else {
                coordsEnd = ordinates.length;
            }
            // Interpretation 2 marks circular arcs. Each arc uses three vertices, and stepping two
            // vertices at a time makes consecutive arcs share an end point.
            if (elemInfo[3 * elemIndex + 2 + offset] == 2) {
                int segpos = 0;
                for (int i = coordsStart - 1; i < coordsEnd - dim; i+=dim * 2) {
                    fseg = new JGeometrySegment();
                    fseg.setElementIndex(0);  // element index is always 0
                    fseg.setSegmentIndex(segpos++);
                    fseg.setSubElementIndex(elemIndex);
                    fseg.setSegmentType(JGeometrySegment.ARC_TYPE);
                    mbr = GeometryUtil.getArcMBR(ordinates[i],
                            ordinates[i+1],
                            ordinates[i+dim],
                            ordinates[i+dim+1],
                            ordinates[i+2*dim],
                            ordinates[i+2*dim+1]);
                    // An arc with no MBR is left out of the tree, but segpos has already advanced,
                    // so later arcs keep their position within the subelement.
                    if (mbr != null) {
                        mbrs.add(mbr);
                        segments.add(fseg);
                    }
                }
            } else {
                int segpos = 0;
                for (int i = coordsStart - 1; i < coordsEnd - dim; i+=dim) {
                    // Push mbr, fseg
                    mbr = new double[4];
                    // The mbr layout is minX, minY, maxX, maxY.
                    mbr[0] = Math.min(ordinates[i], ordinates[i+dim]);
                    mbr[2] = Math.max(ordinates[i], ordinates[i+dim]);
                    mbr[1] = Math.min(ordinates[i+1], ordinates[i+dim+1]);
                    mbr[3] = Math.max(ordinates[i+1], ordinates[i+dim+1]);
                    fseg = new JGeometrySegment();
                    fseg.setElementIndex(0);  // element index is always 0
                    fseg.setSegmentIndex(segpos++);
                    fseg.setSubElementIndex(elemIndex);
                    fseg.setSegmentType(JGeometrySegment.LINE_TYPE);
                    mbrs.add(mbr);
                    segments.add(fseg);
                }
            }
        }
        // packTree expects each box as [axis][min, max], so the minX, minY, maxX, maxY layout is
        // regrouped: box 3,1,7,4 becomes {{3,7},{1,4}}. mbrs and segments are filled in step, so
        // entry i of both describes the same segment.
        double[][][] segmentBoxes = new double[mbrs.size()][2][2];
        Object[] segmentObjects = new Object[mbrs.size()];
        for (int i = 0; i < mbrs.size(); i++) {
            double[] segmbr = (double[]) mbrs.get(i);
            JGeometrySegment seg = (JGeometrySegment) segments.get(i);
            segmentBoxes[i][0][0] = segmbr[0];
            segmentBoxes[i][0][1] = segmbr[2];
            segmentBoxes[i][1][0] = segmbr[1];
            segmentBoxes[i][1][1] = segmbr[3];
            segmentObjects[i] = seg;
        }
        try {
            ((RTreeIndex) index).getTree().packTree(segmentBoxes, segmentObjects);
            // The tree is cached only after packing succeeds; on failure nothing is stored and
            // null is returned.
            edgeGeomTree.put("" + edge.getId(), index);
            return index;
        } catch (Exception e) {
            index = null;
            System.out.println("Exception in buildEdgeSegmentTree: " + e.getMessage());
            return (null);
        }
    }

    /**
     * Walks through each of the edges near the specified point and returns the
     * closest point on any edge.
     * @param point User specified location.
     * @param tolerance Acceptable tolerance.
     * @return JGeometrySegment object which has element, sub element, segment and geometry identifiers.
     */
    public  JGeometrySegmentPoint getEdgeSegmentPoint(Point2D point, double tolerance) {
        if (model == null || point == null)
            return (JGeometrySegmentPoint) null;

        Point2D intersectPoint  = null;
        JGeometrySegmentPoint nearest = null;

        // The search window is a square of side 2 * tolerance centred on the point: (10,20) with
        // tolerance 2 gives x 8..12 and y 18..22.
        Rectangle2D mbr = new Rectangle2D.Double(point.getX()-tolerance,
                point.getY()-tolerance,
                2*tolerance, 2*tolerance);

        Edge[] edges = model.searchEdges(mbr);

        if (edges == null ||edges.length == 0) {
            return (null);
        }
        double minDist = Double.MAX_VALUE;
        // Candidate edges come from an MBR search, so the per-edge lookup may still find nothing
        // within tolerance. The closest remaining point wins, and ties go to the earlier edge.
        for (int i = 0; i < edges.length; i++) {
            JGeometrySegmentPoint finter = this.getEdgeSegmentPoint(edges[i].getId(), point, tolerance);
            if (finter != null) {
                Point2D inter   = finter.getPoint();
                if (inter != null) {
                    double dx = point.getX() - inter.getX();
                    double dy = point.getY() - inter.getY();
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    if (dist < minDist) {
                        minDist = dist;
                        intersectPoint = inter;
                        nearest = finter;
                    }
                }
            }
        }
        return (nearest);
    }

    /**
     * Method to return the closest point on this edge's segments.  If specified point is not within
     * the tolerance distance, null is returned.
     * @param edgeId edge id
     * @param point specified point
     * @param tolerance acceptable distance tolerance
     * @return Returns a JGeometrySegmentPoint object which contains the segment information (geometry id
     * element id, sub element id and segment id) for the segment that contains the point nearest the
     * specified location.
     */
    public JGeometrySegmentPoint getEdgeSegmentPoint(int edgeId, Point2D point, double tolerance) {

        Point2D intersectPoint  = null;
        JGeometrySegment fseg = null;
        int fsegloc = -1;

        // Get the geometry and check that it is created.
        JGeometry geom = model.getEdgeGeometry(edgeId);
        if (geom == null)
            return (null);

        // Get the edge geometry tree and check that it is exists or is buildable
        AbstractSpatialIndex index = edgeGeomTree.get("" +edgeId);
        // A missing tree is built on demand, and buildEdgeSegmentTree caches it under the decimal
        // string of the edge id.
        if (index == null) {
            index = buildEdgeSegmentTree(edgeId);
        }
        if (index == null)
            return (null);
        if (!(index instanceof RTreeIndex))
            return (null);

        // Get all segments of a geometry which contain this point.
        int dim = 2;
        double[] ordinates = null;
        int offset = 0;
        double dx = 0, dy = 0;
        int[] elemInfo = null;
        try {
            boolean gotSome = false;
            // The query box uses the same [axis][min, max] layout as the packed boxes: x range in
            // row 0, y range in row 1.
            double[][] searchMBR = new double[2][];
            searchMBR[0] = new double[2];
            searchMBR[1] = new double[2];
            searchMBR[0][0] = point.getX() - tolerance;
            searchMBR[0][1] = point.getX() + tolerance;
            searchMBR[1][0] = point.getY() - tolerance;
            searchMBR[1][1] = point.getY() + tolerance;
            double minDist = Double.MAX_VALUE;

            ArrayList hits = new ArrayList(500);
            hits.clear();
            gotSome = ((RTreeIndex)index).getTree().search(searchMBR, hits);
            if (gotSome) {
                for (int i = 0; i < hits.size(); i++) {
                    JGeometrySegment hit = (JGeometrySegment) hits.get(i);
                    int segIndex = hit.getSegmentIndex();
                    int subElementIndex = hit.getSubElementIndex();
                    // Only straight segments are measured; arc hits from the tree are passed over,
                    // so arcs never produce a result here.
                    if (hit.getSegmentType() == JGeometrySegment.LINE_TYPE) {
                        // Make sure that the distance of the point to the segment 
                        // is < tolerance.

                        dim = geom.getDimensions();
                        ordinates = geom.getOrdinatesArray();
                        offset = 0;
                        // offset turns the subelement's 1-based start from elemInfo into a 0-based
                        // array position; subelement 0 is read from the start of the array.
                        if (subElementIndex > 0) {
                            elemInfo = geom.getElemInfo();
                            offset = elemInfo[3 * subElementIndex + ((elemInfo[1] == 4) ? 3 : 0)] - 1;
                        }

                        // The segment joins vertex segIndex and vertex segIndex + 1 of its
                        // subelement, taking the first two ordinates of each vertex as x and y.
                        Point2D p1 = new Point2D.Double(ordinates[dim * segIndex + offset], 
                                                        ordinates[dim * segIndex + 1 + offset]);
                        Point2D p2 = new Point2D.Double(ordinates[dim * (segIndex + 1) + offset], 
                                                        ordinates[dim * (segIndex + 1) + 1 + offset]);

                        double[] dist = 
                            GeometryUtil.distToLine(point, p1, p2);
                        // A hit replaces the current best only if it is within tolerance and
                        // strictly closer, so among equally distant segments the first one found
                        // is kept.
                        if ((dist != null) && (dist[0] <= tolerance) && (dist[0] < minDist)) {

                            // Get the intersection point of the point on the segment line which is
                            // normal to the segment.  If the intersection point is < tolerance away
                            // compute the distance to the closest end of the segment.  If the second
                            // distance is less than tolerance, return the closest point either the
                            // start point or the end point of the segment.
                            minDist = dist[0];
                            fseg = hit;
                            fsegloc = (int) dist[1];
                            // fsegloc records where the point lies: 0 at the start vertex, 1 at
                            // the end vertex, 2 inside the segment. A dist[1] of 0 or 1 is taken
                            // to mean that vertex is the nearest point.
                            if ((int) dist[1] == 0) {
                                intersectPoint = p1;
                            } else {
                                if ((int) dist[1] == 1) {
                                    intersectPoint = p2;
                                } else {
                                    intersectPoint = 
                                            GeometryUtil.getIntersectionPoint(point, p1, p2);
                                    fsegloc = 2;
                                    // A foot point within tolerance of an end vertex is snapped to
                                    // that vertex, with the start vertex checked first. With
                                    // tolerance 1 and a segment from (0,0) to (10,0), a foot at
                                    // (0.5,0) becomes (0,0).
                                    if (intersectPoint != null) {
                                        dx = intersectPoint.getX() - p1.getX();
                                        dy = intersectPoint.getY() - p1.getY();
                                        if (Math.sqrt(dx * dx + dy * dy) <= tolerance) {
                                            intersectPoint = p1;
                                            fsegloc = 0;
                                        } else {
                                            dx = intersectPoint.getX() - p2.getX();
                                            dy = intersectPoint.getY() - p2.getY();
                                            if (Math.sqrt(dx * dx + dy * dy) <= tolerance) {
                                                intersectPoint = p2;
                                                fsegloc = 1;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception discards the best point found so far, so the method returns null
            // rather than a partial result.
            System.out.println("Exception in getEdgeSegmentPoint: " + e.getMessage());
            intersectPoint = null;
        }
        if (intersectPoint == null)
            return (null);
        return (new JGeometrySegmentPoint(intersectPoint, fseg, fsegloc, "" + edgeId));
    }

    /**
     * Identifies and returns all nodes (Points) that intersect the query mbr.
     * @param mbr Query mbr.
     * @return Array of nodes that intersect mbr.
     */
    public Node[] getNodes(Rectangle2D mbr) {
        if (mbr == null || model ==  null)
            return (null);
        ArrayList<Node> nodes = new ArrayList<Node>();

        Edge[] edges = model.searchEdges(mbr);
        if (edges != null) {
            for (int i = 0; i < edges.length; i++) {
                // Only the origin and end nodes of edges are gathered, so a node not attached to
                // any edge found by the search is not returned.
                int nodeId = edges[i].getOriginNode();
                Node node = null;
                node = model.getNode(nodeId);
                if (node != null) {
                    Point2DD pt = node.getCoord();
                    if (mbr.contains(pt.getX(), pt.getY())) {
                        // A node may end several edges; contains, which compares with equals,
                        // keeps each node once.
                        if (!nodes.contains(node))
                            nodes.add(node);
                    }
                }
                nodeId = edges[i].getEndNode();
                node = model.getNode(nodeId);
                if (node != null) {
                    Point2DD pt = node.getCoord();
                    if (mbr.contains(pt.getX(), pt.getY())) {
                        if (!nodes.contains(node))
                            nodes.add(node);
                    }
                }
            }
        }
        // An empty result is reported as null, not as an empty array.
        if (nodes.size() == 0)
            return null;
        return nodes.toArray(new Node[nodes.size()]);
    }

   /**
    * Retrieves the Node within a tolerance distance to the location point.
    * @param point query location
    * @param tolerance distance tolerance
    * @return returns the point if one is found; otherwise, null.
    */

   public Node identifyNode(Point2D point, double tolerance) {
       // point is dereferenced without a check, so callers must pass a non-null point.
       if (model == null)
           return (null);

       Rectangle2D mbr = new Rectangle2D.Double(point.getX()-tolerance, point.getY()-tolerance,
               tolerance * 2.0, tolerance * 2.0);

       Edge[] edges = model.searchEdges(mbr);

       Node outNode = null;
       double minDist = Double.MAX_VALUE;
       if (edges != null) {
           for (int i = 0; i < edges.length; i ++) {
               int nodeId = edges[i].getOriginNode();
               Node node = null;
               node = model.getNode(nodeId);
               if (node != null) {
                   Point2DD pt = node.getCoord();
                   double dx = pt.getX()-point.getX();
                   double dy = pt.getY()-point.getY();
                   double distance = Math.sqrt(dx*dx+dy*dy);
                   if (distance <= tolerance) {
                       if (distance < minDist) {
                           minDist = distance;
                           outNode = node;
                       }
                   }
               }

               nodeId = edges[i].getEndNode();
               node = model.getNode(nodeId);
               if (node != null) {
                   Point2DD pt = node.getCoord();
                   double dx = pt.getX()-point.getX();
                   double dy = pt.getY()-point.getY();
                   double distance = Math.sqrt(dx*dx+dy*dy);
                   if (distance <= tolerance) {
                       if (distance < minDist) {
                           minDist = distance;
                           outNode = node;
                       }
                   }
               }
           }
       }
       // Nodes are tried in three tiers: edge end points, then island nodes of face -1, then
       // island nodes of faces found near the point. A later tier is searched only when the
       // earlier ones found nothing within tolerance.
       if (outNode != null)
           return outNode;  //Since this is already the closest edge node

       //Check for the unbounded face.
       Face unboundedFace = model.getFace(-1);
       if (unboundedFace != null) {
           int [] islandNodes = unboundedFace.getIslandNodes();
           if (islandNodes != null) {
               for (int j = 0; j < islandNodes.length; j++) {
                   Node node = model.getNode(islandNodes[j]);
                   if (node != null) {
                       Point2DD pt = node.getCoord();
                       double dx = pt.getX() - point.getX();
                       double dy = pt.getY() - point.getY();
                       double distance = Math.sqrt(dx * dx + dy * dy);
                       if (distance <= tolerance) {
                           if (distance < minDist) {
                               minDist = distance;
                               outNode = node;
                           }
                       }
                   }
               }
           }
       }

       if (outNode != null)
           return outNode;  //This is the closest node if any.

       Face[] faces = model.searchFaces(mbr);
       if (faces == null || faces.length == 0)
           return null;

       for (int i = 0; i < faces.length; i++) {
           int [] islandNodes = faces[i].getIslandNodes();
           if (islandNodes != null) {
               for (int j = 0; j < islandNodes.length; j++) {
                   Node node = model.getNode(islandNodes[j]);
                   if (node != null) {
                       Point2DD pt = node.getCoord();
                       double dx = pt.getX() - point.getX();
                       double dy = pt.getY() - point.getY();
                       double distance = Math.sqrt(dx * dx + dy * dy);
                       if (distance <= tolerance) {
                           if (distance < minDist) {
                               minDist = distance;
                               outNode = node;
                           }
                       }
                   }
               }
           }

       }

       return outNode;
   }

    /**
     * Retrieves a list of edges whose MBR intersects the specified input MBR.
     * @param mbr
     * @return Array of edges that intersect the input mbr.
     */
    public Edge[] getEdges(Rectangle2D mbr) {
        if (mbr == null || model ==  null)
            return (null);
        return model.searchEdges(mbr);
    }

    /**
    * Retrieves the edge within a tolerance distance to the location point.
    * @param point query location
    * @param tolerance distance tolerance
    * @return returns the edge if one is found; otherwise, null.
    */
    public Edge identifyEdge(Point2D point, double tolerance) {
        if (model == null)
            return (null);

        Rectangle2D mbr = new Rectangle2D.Double(point.getX()-tolerance,
                                                 point.getY()-tolerance,
                                                 2.0d*tolerance, 2.0d*tolerance);

        Edge[] edges = model.searchEdges(mbr);
        if (edges == null || edges.length == 0)
            return (null);

        Edge outEdge = null;
        double minDist = Double.MAX_VALUE;

        for (int i = 0; i < edges.length; i++) {
            // Get first ring of the JGeometry of the edge and test for hit
            // detection.
            JGeometry geom = model.getEdgeGeometry(edges[i].getId());
            Point2D[][] boundary = JGeometryUtil.getBoundaryOfElement(geom, 0);
            if (boundary != null) {
                Point2D[]bounds = boundary[0];
                for (int v = 0; v < bounds.length - 1; v++) {
                    Point2D p1 = bounds[v];
                    Point2D p2 = bounds[v + 1];
                    double[] dist = 
                        GeometryUtil.distToLine(point, p1, p2);
                    if (dist[0] <= tolerance) {
                        //We found our first edge
                        if (dist[0] < minDist) {
                            minDist = dist[0];
                            outEdge = edges[i];
                            // Every segment of this edge is checked, so the edge is ranked by
                            // its nearest segment within tolerance.
                        }
                    }
                }
            }
        }
        return outEdge;
    }

    /**
     * Retrieves a list of faces whose MBR intersects the specified input MBR.
     * @param mbr
     * @return Array of faces that intersect the input mbr.
     */
    public Face[] getFaces(Rectangle2D mbr) {
        if (mbr == null || model ==  null)
            return (null);
        return model.searchFaces(mbr);
    }

    /**
     * Retrieves the face whose outer ring contains the location point.  When
     * several faces contain the point, the face with the boundary closest to
     * the point is returned.
     * @param point query location
     * @param tolerance distance tolerance used for the face search window
     * @return returns the face if one is found; otherwise, null.
     */

    public Face identifyFace(Point2D point, double tolerance) {
        if (model == null)
            return (null);

        Rectangle2D mbr = new Rectangle2D.Double(point.getX()-tolerance,
                point.getY()-tolerance,
                2*tolerance, 2*tolerance);

        Face[] faces = model.searchFaces(mbr);
        if (faces == null || faces.length == 0)
            return (null);

        List candidates = new ArrayList();

        for (int i = 0; i < faces.length; i++) {
            // Get first ring of the JGeometry of the face and test for hit
            // detection.
            JGeometry geom = model.getFaceGeometry(faces[i].getID());
            if (geom != null) {
                Point2D[][] boundary = JGeometryUtil.getBoundaryOfElement(geom, 0);
                if (boundary != null) {
                    int extbounds = 0;
                    // Only ring 0 of element 0 is tested for containment. Tolerance only sizes the
                    // search window and does not widen this test.
                    if (GeometryUtil.pointInPolygon(point, boundary[extbounds])) {
                        candidates.add(faces[i]);
                    }
                }
            }
        }
        // With exactly one candidate it is returned directly. With none or several, the
        // nearest-boundary test decides, and with none the result is null.
        if (candidates.size() == 1) {
            return (Face) candidates.get(0);
        } else
            return faceHitDetection(candidates, point);
    }

    /**
     * Removes the RTree associated with the specified edge. 
     * @param edge
     */
    public void removeEdgeSegmentTree(int edge) {
        // Trees are rebuilt only when missing from the cache, so this must be called whenever an
        // edge's geometry changes. Otherwise queries keep measuring against segments of the old
        // geometry.
        edgeGeomTree.remove("" + edge);
    }


    /**
     * This is the typical point in polygon hit detection technique.  When
     * multiple polygons contain the hit point, this routine computes the
     * minimum absolute distance of the hit point to every segment of every ring
     * of each candidate polygon and then it returns the polygon with the
     * minimum distance.
     * @param candidates array list of candidate polygons
     * @param point mouse selected point
     * @return the polygon from the list of candidates which has the minimum
     *         distance to the specified hit point.
     */
      private Face faceHitDetection(List candidates, Point2D point) {

        int index = -1;
        double minDist = Double.POSITIVE_INFINITY;
        double px = point.getX();
        double py = point.getY();

        // The face whose boundary passes nearest the point wins; equal distances keep the earlier
        // candidate.
        for (int i = 0; i < candidates.size(); i++) {
            Face face = (Face) candidates.get(i);
            if (face != null) {
                JGeometry geom = model.getFaceGeometry(face.getID());
                double geomSegMinDist = Double.POSITIVE_INFINITY;
                double coords[] = geom.getOrdinatesArray();
                int dim = geom.getDimensions();

                double sx = 0, sy = 0, ex = 0, ey = 0;

                sx = coords[0];
                sy = coords[1];
                double dist;

                // All ordinates are walked as one chain of vertices, pairing each vertex with the
                // one before it, whatever ring it belongs to.
                for (int k = 1; k < coords.length / dim; k++) {
                    ex = coords[k * dim];
                    ey = coords[k * dim + 1];

                    // Check for minimum distance in one geometry segment.
                    dist = GeometryUtil.distToLine(px, py, sx, sy, ex, ey)[0];
                    if (dist < geomSegMinDist) {
                        geomSegMinDist = dist;
                    }
                    sx = ex;
                    sy = ey;
                }

                if (geomSegMinDist < minDist) {
                    minDist = geomSegMinDist;
                    index = i;
                }
            }
        }

        // index stays -1 when the list is empty or holds only null entries.
        return (index >= 0) ? (Face) candidates.get(index) : null;
    }

}
