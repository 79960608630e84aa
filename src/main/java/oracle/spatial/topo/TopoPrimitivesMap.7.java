package oracle.spatial.topo;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
 *<code>TopoPrimitivesMap</code> maintains the topology primitives
 *(nodes, edges and faces) in hash maps, with optional R-tree indexes
 *on edges and faces.
 *
 *@see oracle.spatial.topo.Face
 *@see oracle.spatial.topo.Edge
 *@see oracle.spatial.topo.Node
 */
public class TopoPrimitivesMap
{
   private int srid = -1;

   Int reuseInt  = new Int();
   boolean snapGrid = false;

   private HashMap nodeHashMap;
   private HashMap faceHashMap;

   private boolean areEdgesIndexed = false, areFacesIndexed = false;

   private RTree edgeRTree, faceRTree;
   
   class AlongSegmentComparator implements Comparator {
      Point2DD p;
      
      AlongSegmentComparator(Point2DD p) {
         // The point is copied, so later changes to the caller's point do not change the ordering.
         this.p = new Point2DD(p);
      }
      public int compare(Object o1, Object o2) {
         // Squared distances give the same order as distances without taking square roots.
         double distSquared1 = (((SmartPoint) o1).coord.x - this.p.x)*(((SmartPoint) o1).coord.x - this.p.x)
                      + (((SmartPoint) o1).coord.y - this.p.y)*(((SmartPoint) o1).coord.y - this.p.y);
         double distSquared2 = (((SmartPoint) o2).coord.x - this.p.x)*(((SmartPoint) o2).coord.x - this.p.x)
                      + (((SmartPoint) o2).coord.y - this.p.y)*(((SmartPoint) o2).coord.y - this.p.y);
         if (distSquared1 > distSquared2)
            return 1;
         else if (distSquared1 == distSquared2)
            return 0;
         else
            return -1;
      }
   }
   
   class AlongEdgeComparator implements Comparator {
      Edge e;

      AlongEdgeComparator(Edge e) {
         this.e = e;
      }
      public int compare(Object ob1, Object ob2) {
         EdgeSplit o1 = (EdgeSplit) ob1; EdgeSplit o2 = (EdgeSplit) ob2;
         // Splits are ordered by vertex index first. At the same vertex, a split with openSet
         // sorts after one without it. Ties are then broken by squared distance from that vertex.
         // Example: splits at vertex 2 with squared distances 1 and 4 both come before any split
         // at vertex 3.
         if (o1.vertex > o2.vertex)
            return 1;
         else if (o1.vertex < o2.vertex)
            return -1;
         else {
            if (o1.openSet && !o2.openSet)
               return 1;
            else if (o2.openSet && !o1.openSet)
               return -1;
            else {
               Point2DD p = e.coords[o1.vertex];
               double distSquared1 = (o1.coord.x - p.x)*(o1.coord.x - p.x)
                            + (o1.coord.y - p.y)*(o1.coord.y - p.y);
               double distSquared2 = (o2.coord.x - p.x)*(o2.coord.x - p.x)
                            + (o2.coord.y - p.y)*(o2.coord.y - p.y);
               if (distSquared1 > distSquared2)
                  return 1;
               else if (distSquared1 == distSquared2)
                  return 0;
               else
                  return -1;
            }
         }
      }
   }
   
   class SmartPoint {
      int index;
      Point2DD coord = new Point2DD();
      SmartPoint next = null;
      SmartPoint prev = null;
      ArrayList aL = null;
      IntArrayList nodeList = null;
      int nodeID;
      
      SmartPoint() {}
      
      /**
       * The coordinates are copied into the point's own Point2DD, so the caller's point may be
       * reused.
       */
      SmartPoint(Point2DD point) {
         coord.x = point.x;
         coord.y = point.y;
      }
      
      SmartPoint(int i, Point2DD point) {
         index = i;
         coord.x = point.x;
         coord.y = point.y;
      }

   }
   
   class EdgeSplit {
      Point2DD coord = new Point2DD();
      SmartPoint sp;
      int vertex;
      boolean openSet;
      
      EdgeSplit () {}
      
      /**
       * As with SmartPoint, the coordinates are copied rather than the point kept.
       */
      EdgeSplit(Point2DD point, SmartPoint sp, int vertex, boolean openSet) {
         coord.x = point.x;
         coord.y = point.y;
         this.sp = sp;
         this.vertex = vertex;   // index of an edge vertex
         this.openSet = openSet;
      }
   }
   
   class PointStackEntry {
      SmartPoint sp;
      boolean fromTree;
      
      PointStackEntry() {}
      PointStackEntry(SmartPoint sp, boolean fromTree) {
         this.sp = sp;
         this.fromTree = fromTree;
      }
   }
   
   /**
    *Adds a polygon or multi-polygon geometry to the topology map.
    *Each ring is added separately; inner rings are added reversed.
    *@param geom The polygon geometry to add. Must not contain
    *            arc segments and must have the SRID of the topology.
    *@return The faces of the outer rings that are not faces of inner rings.
    *
    *@exception oracle.spatial.topo.InvalidTopoOperationException Thrown if
    *the geometry is not a polygon or multi-polygon, its SRID does not match
    *the topology, it contains circular arcs, or a ring cannot be added.
    *@exception oracle.spatial.topo.TopoEntityNotFoundException
    *Thrown if some entity required by this operation cannot be found.
    *
    *@see oracle.spatial.geometry.JGeometry
    */   
   public int[] addPolygonGeometry(JGeometry geom)
   throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
      /* Validate input */
      int gtype = geom.getType();
      if ((gtype != 3) && (gtype != 7))
         throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that is not a polygon or multi-polygon");
      if (geom.getSRID() != srid)
         throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry whose SRID does not match the topology");
      int[] elemInfo = geom.getElemInfo();
      double[] ordinates = geom.getOrdinatesArray();
      int numRings = elemInfo.length/3; // total number of rings
      for (int i = 0; i < numRings; i++) { // does the geometry contain an arc?
         int elemEtype = elemInfo[3*i+1]; // type of current ring
         if ((elemEtype == 5) || (elemEtype == 1005) || (elemEtype == 2005))
            throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that contains circular arcs");
      }

      try {
         IntArrayList outerList = new IntArrayList(40);
         IntArrayList innerList = new IntArrayList(20);
         int index = numRings - 1;
         
         // go ring by ring, starting with the last one
         for (int i = index; i >= 0; i--) {
            int elemEtype = elemInfo[3*i+1];
            int oStartIndex = elemInfo[3*i] - 1;
            // The last ring ends two slots before the end of the ordinates; any other ring ends
            // three slots before the next ring's 1-based start offset. Example: if the next ring
            // starts at offset 21, this ring's last x is at 18, and with a start of 0 that gives
            // (18 - 0)/2 + 1 = 10 points.
            int oLastIndex = (i == (index))? ordinates.length - 2:elemInfo[3*(i+1)] - 3;
            int numCoords = (oLastIndex - oStartIndex)/2 + 1;

            Point2DD[] ring = new Point2DD[numCoords];
            // Inner rings are read back to front because the ring overload throws for clockwise
            // input; the reversed ring then has its hole faces on the left.
            if (elemEtype == 2003) { // inner ring
               // to call addPolygonGeometry(ring), must also reverse
               for (int j = oLastIndex, jj = 0; j >= oStartIndex; j -= 2, jj++)
                  ring[jj] = new Point2DD(ordinates[j], ordinates[j+1]);
               int[] faces = addPolygonGeometry(ring);
               for (int j = 0; j < faces.length; j++) // faces of the inner ring
                  innerList.add(faces[j]);
            } else { // outer ring
               for (int j = oStartIndex, jj = 0; j <= oLastIndex; j += 2, jj++)
                  ring[jj] = new Point2DD(ordinates[j], ordinates[j+1]);
               int[] faces = addPolygonGeometry(ring);
               for (int j = 0; j < faces.length; j++) // faces of the outer ring
                  outerList.add(faces[j]);
            }
         }
      
         // keep only outer faces (which represent the polygonal region)
         for (int i = 0; i < innerList.size(); i++) 
            outerList.remove(outerList.indexOf(innerList.get(i)));
         int[] faces = new int[outerList.size()];
         for (int i = 0; i < faces.length; i++)
             faces[i] = outerList.getInt(i);
         return faces;
      } catch (Exception ex) {
         throw ex;
      }
   }
   
   // Adds a closed counterclockwise ring and returns the faces to the left of
   // its edges, together with the faces enclosed by the ring
   public int[] addPolygonGeometry(Point2DD[] coords)
   throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
      // The ring must be closed, with the same first and last point, and counterclockwise.
      if (!coords[0].equals(coords[coords.length-1])) {
         throw new InvalidTopoOperationException("First and last vertex of polygon input do not coincide");
      }
      if (CompGeom.isClockwise(coords))
         throw new InvalidTopoOperationException("Input polygon is clockwise");
      
      try {
         int[] edges = addLinearGeometry(coords, 3);
         IntArrayList aL = new IntArrayList(20); // hold faces to the left
         IntArrayList aR = new IntArrayList(20); // hold faces to the right
         
         // populate aL and aR
         for (int i = 0; i < edges.length; i++) {
            Edge e = getEdge(edges[i]);
            // A positive edge ID means the ring runs along the edge's direction, so its left face
            // is boundedFaceL; a negative ID means it runs against it, and the sides swap.
            int face = (edges[i] > 0)? e.boundedFaceL:e.boundedFaceR;
            if (!aL.contains(face))
               aL.add(face);
            face = (edges[i] > 0)? e.boundedFaceR:e.boundedFaceL;
            if (!aR.contains(face))
               aR.add(face);
         }
         
         double[][] mbrD = new double[2][2];
         Point2DD[] mbr = { new Point2DD(), new Point2DD() };
         ArrayList faces = new ArrayList(40);
         CompGeom.computeMBR(coords, mbr);
         // mbrD holds x min and max in row 0 and y min and max in row 1, the layout the R-tree
         // search takes.
         mbrD[0][0] = mbr[0].x;
         mbrD[0][1] = mbr[1].x;
         mbrD[1][0] = mbr[0].y;
         mbrD[1][1] = mbr[1].y;
   
         /* Each face found in the MBR of the input polygon, but in neither aL
          * nor aR, is added to aL if it is enclosed by the input polygon.
          */
         Point2DD p = new Point2DD();  
         // The R-tree returns every face whose box overlaps the ring's box. A face with no edge on
         // the ring is in neither aL nor aR, so it must be tested on its own.
         faceRTree.search(mbrD, faces);
         for (int i = 0; i < faces.size(); i++) {
            Face f = (Face) faces.get(i);
            if (!(aL.contains(f.id) || aR.contains(f.id))) {
               // test the midpoint of the first segment of its boundary edge
               Edge e = getEdge(f.boundaryEdge);
               // The midpoint of the first segment is a point on the face's boundary edge but not
               // an end node, so the point-in-polygon test does not sit on a node.
               p.x = (e.coords[0].x + e.coords[1].x)/2;
               p.y = (e.coords[0].y + e.coords[1].y)/2;
               if (CompGeom.incPointInPolygon(p, coords, false))
                  aL.add(f.id);
            }
         }
         int[] returnFaces = new int[aL.size()];
         for (int i = 0; i < aL.size(); i++)
            returnFaces[i] = aL.getInt(i);
         return returnFaces;
      } catch (Exception se) {
         throw se;
      } // catch
   }

	public boolean removeObsoleteNodes() throws TopoEntityNotFoundException
	{
	   boolean gotSome = false;
	   Iterator it = getNodeIterator();
	   // The nodes are copied into an array first, so removing them does not change the collection
	   // being walked.
	   Node[] nodes = new Node[nodeHashMap.size()];
	   for (int i = 0; i < nodes.length; i++) {
	      nodes[i] = (Node) it.next();
	   }
	   
	   for (int i = 0; i < nodes.length; i++) {
	      // Only nodes with containFace 0 are tried. A node whose removal throws
	      // InvalidTopoOperationException stays, and the result is true if at least one node was
	      // removed.
	      if (nodes[i].containFace == 0) {
	         try {
	            removeNode(nodes[i].id);
	            gotSome = true;
	         } catch (InvalidTopoOperationException itoe) {}
	      }
	   }
	   return gotSome;
	}
	
   /**
    *Adds point geometry to the topology map.
    *@param geom The point geometry to add.
    *@return The ID of the node at the point, or 0 if none was found or added.
    *@exception oracle.spatial.topo.InvalidTopoOperationException Thrown if
    *the geometry is not a point, or if the point cannot be added.
    *@exception oracle.spatial.topo.TopoEntityNotFoundException
    *Thrown if some entity required by this operation cannot be found.
    */   
   public int addPointGeometry(JGeometry geom) throws
          InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
      if (geom.getType() != 1)
         throw new InvalidTopoOperationException("addPointGeometry called with a geometry that is not a point");
      Point2D coord = geom.getJavaPoint();
      return addPointGeometry(new Point2DD(((Point2D.Double) coord).x, ((Point2D.Double) coord).y));   
   }

   public int addPointGeometry(Point2DD coord) throws
          InvalidTopoOperationException, TopoEntityNotFoundException, Exception {
      // Snapping comes before any lookup, so the equality tests below compare the snapped point.
      if (snapGrid)
         snapToGrid(coord);
      try {
         Face f;
         Node n;
         Edge e;
         // A nonzero face means the point lies inside that face. Zero means it may lie on an edge
         // or a node, or match nothing.
         int face = getContainingFace(coord);
         if (face != 0) {
            // inside a face: add an isolated node there
            return addIsolatedNode(face, coord);
         } else { // the point may lie on a node, an edge or an isolated node
            if (areEdgesIndexed && areFacesIndexed) { 
               double[][] mbrD = new double[2][2];
               // A zero-size box at the point finds only edges and faces whose boxes contain it.
               mbrD[0][0] = mbrD[0][1] = coord.x;
               mbrD[1][0] = mbrD[1][1] = coord.y;
               
               ArrayList aL = new ArrayList(5);
               edgeRTree.search(mbrD, aL);
               for (int i = 0; i < aL.size(); i++) {
                  e = (Edge) aL.get(i);
                  /* Does the point coincide with an end node? */
                  n = getNode(e.originNode);
                  if (coord.equals(n.coord))
                     return e.originNode;
                  n = getNode(e.endNode);
                  if (coord.equals(n.coord))
                     return e.endNode;
                  // Does the point lie on a shape point or a segment of the edge?
                  for (int j = 0; j < e.coords.length - 1; j++) {
                     // The last shape point is not checked because it is the end node tested
                     // above. A match with vertex j passes false, and a point inside segment j to
                     // j+1 passes true.
                     if (coord.equals(e.coords[j])) // coincides with a shape point
                        return addNode(e.id, coord, j, false, false);
                     else if (CompGeom.onLine(coord, e.coords[j], e.coords[j+1]))
                        return addNode(e.id, coord, j, true, false);
                  }
               }

               /* Does the point coincide with an isolated node? */
               aL.clear();
               faceRTree.search(mbrD, aL);
               // Face -1 is looked up by key and, if present, added to the R-tree hits, so its
               // island nodes are searched too.
               reuseInt.i = -1;
               if (faceHashMap.containsKey(reuseInt))
                  aL.add(getFace(-1));
               for (int i = 0; i < aL.size(); i++) {
                  f = (Face) aL.get(i);
                  for (int j = 0; j < f.islandNodes.length; j++) {
                     try {
                        n = getNode(f.islandNodes[j]);
                     } catch (TopoEntityNotFoundException it) {
                        continue;
                     }
                     if (coord.equals(n.coord))
                        return n.id;
                  }
               }
               // Zero means the point matches no node, edge or isolated node; nothing is added.
               return 0; 
            } else
               throw new InvalidTopoOperationException("Attempted to add a point geometry without edge and face indexes");
         }
      } catch (Exception se) {
         throw se;
      }
   }

   /**
    *Changes the coordinates of an edge, allowing isolated nodes to move.
    *@param edge The ID of the edge whose coordinates are changed.
    *@param coords The new coordinates of the edge.
    *@exception oracle.spatial.topo.TopoEntityNotFoundException 
    *If the edge, or some of its constituent entities, cannot be found.
    *@exception oracle.spatial.topo.InvalidTopoOperationException
    *If the coordinates cannot be changed.
    */
   public void changeEdgeCoords(int edge, Point2DD[] coords) 
   throws InvalidTopoOperationException, TopoEntityNotFoundException {
      changeEdgeCoords(edge, coords, new ArrayList(), new ArrayList(), true);
   }
}
