package oracle.spatial.topo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import oracle.spatial.util.RTree;

/**
 * Class which contains the methods for performing basic operations on
 * topology primitives
 */

public class TopoPrimitives 
{
  /**
   * Reused as a map key to avoid allocating one per lookup.
   */
  Int reuseInt = new Int();
  double pGrid;
  boolean snapGrid = false;

  private HashMap edgeHashMap;
  private HashMap faceHashMap;
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;
  private RTree edgeRTree;
  private RTree faceRTree;

  /**
   * Orders points by squared distance from p, which keeps the order of true distance without
   * taking square roots. Equal distances compare as 0, and the stable object sort keeps their
   * insertion order.
   */
  class AlongSegmentComparator implements Comparator
  {
    Point2DD p;

    AlongSegmentComparator(Point2DD p)
    {
      // Keeps its own copy so the reference point does not follow later changes to the argument.
      this.p = new Point2DD(p);
    }

    public int compare(Object o1, Object o2)
    {
      double distSquared1 = (((SmartPoint)o1).coord.x - p.x) * 
                            (((SmartPoint)o1).coord.x - p.x) + 
                            (((SmartPoint)o1).coord.y - p.y) * 
                            (((SmartPoint)o1).coord.y - p.y);
      double distSquared2 = (((SmartPoint)o2).coord.x - p.x) * 
                            (((SmartPoint)o2).coord.x - p.x) + 
                            (((SmartPoint)o2).coord.y - p.y) * 
                            (((SmartPoint)o2).coord.y - p.y);

      if (distSquared1 > distSquared2) 
        return 1;
      else
      if(distSquared1 == distSquared2) 
        return 0;
      else 
        return -1;
    }
  }

  /**
   * A vertex of the new line that also stands for the segment to its next vertex. aL collects
   * points still to be spliced into that segment. Inserted points keep index 0.
   */
  class SmartPoint
  {
    int index;
    Point2DD coord = new Point2DD();
    SmartPoint next = null;
    SmartPoint prev = null;
    ArrayList aL = null;
    IntArrayList nodeList = null;
    int nodeID;

    SmartPoint() {}
    SmartPoint(Point2DD p)
    {
      // Only next, prev and nodeID need to be updated
      coord.x = p.x;
      coord.y = p.y;
    }

    SmartPoint(int i, Point2DD p)
    {
      index = i;
      coord.x = p.x;
      coord.y = p.y;
    }
  }

  /**
   * A point where an existing edge is to be split. vertex is the edge vertex or segment index, and
   * sp receives the new node id.
   */
  class EdgeSplit
  {
    Point2DD coord = new Point2DD();
    SmartPoint sp;
    int vertex;
    boolean openSet;
    
    EdgeSplit() {}
    EdgeSplit(Point2DD p, SmartPoint sp, int vertex, boolean openSet)
    {
      coord.x = p.x;
      coord.y = p.y;
      this.sp = sp;
      this.vertex = vertex;
      this.openSet = openSet;
    }
  }

  /**
   * Adds a line (type 2) or closed ring (type 3). The input is snapped, split at
   * self-intersections and at existing nodes and edges, and existing edges are reused where they
   * coincide. Returns signed edge ids in order along the line.
   */
  private int[] addLinearGeometry(Point2DD[] coords, int type) 
  throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception
  {
    if (snapGrid)
      snapToGrid(coords);

    if(type == 2 && coords.length < 2)
      throw new InvalidTopoOperationException("Line geometry passed to " +
                                              "addLinearGeometry must have " + 
                                              "at least 2 vertices");

    if(type == 3 && coords.length < 4)
      throw new InvalidTopoOperationException("Polygon geometry passed to " +
                                              "addLinearGeometry must have " + 
                                              "at least 4 vertices");

    // Both indexes are searched below, so neither may be missing.
    if(!(areEdgesIndexed && areFacesIndexed))
      throw new InvalidTopoOperationException("addLinearGeometry cannot be " +
                                              "processed without both edge " +
                                              "and face indexes");

    Face f = null;
    Edge e = null;
    Node n = null;
    int nodeCount = 0;
    Point2DD p = new Point2DD();

    boolean rollback = true;

    try
    {
      boolean anyInsertions = false;
      // Connect to existing edges first
      double[][] mbrD = new double[2][2];
      
      ArrayList edgeL = new ArrayList();
      double snapTol;
      // With grid snapping, the tolerance is one grid cell; for example, pGrid 1000 gives 0.001.
      snapTol = snapGrid ? 1 / pGrid : 1e-09;

      for(int i = 0; i < coords.length; i++)
      {
        edgeL.clear();
        mbrD[0][0] = coords[i].x - snapTol;
        mbrD[0][1] = coords[i].x + snapTol;
        mbrD[1][0] = coords[i].y - snapTol;
        mbrD[1][1] = coords[i].y + snapTol;
        if(edgeRTree.search(mbrD, edgeL))
          // Found possible matching edges
          l1:
          for(int j = 0; j < edgeL.size(); j++)
          {
            e = (Edge)edgeL.get(j);
            for(int k = 0; k < e.coords.length; k++)
              if (Math.abs(coords[i].x - e.coords[k].x) < snapTol && 
                  Math.abs(coords[i].y - e.coords[k].y) < snapTol)
              {
                // The caller's points are moved onto the first existing edge vertex closer than
                // snapTol on both axes. Later matches use exact equality against these snapped
                // values.
                coords[i].x = e.coords[k].x;
                coords[i].y = e.coords[k].y;
                break l1;
              }
          }
      }

      SmartPoint firstPoint = null;
      SmartPoint currPoint = null;
      SmartPoint prevPoint = null;
      // Holds one entry per segment of the new line, keyed by the SmartPoint at the segment's
      // start.
      RTree rtS = new RTree(2, 5, 1);
      double[][][] mbhs = new double[coords.length][2][2];
      Object[] o = new Object[coords.length];

      for(int i = 0; i < coords.length; i++)
      {
        currPoint = new SmartPoint(i, coords[i]);
        if(i == 0)
        {
          firstPoint = currPoint;
          currPoint.prev = null;
        }
        else
        {
          currPoint.prev = prevPoint;
          prevPoint.next = currPoint;
        }
        // The last point has no outgoing segment. It gets a box of its own coordinate only, so
        // point searches can still find it, and later code guards currPoint.next with currPoint !=
        // lastPoint.
        mbhs[i][0][0] = (i == coords.length - 1) ? coords[i].x : 
                         Math.min(coords[i].x, coords[i + 1].x);
        mbhs[i][0][1] = (i == coords.length - 1) ? coords[i].x : 
                         Math.max(coords[i].x, coords[i + 1].x);
        mbhs[i][1][0] = (i == coords.length - 1) ? coords[i].y :
                         Math.min(coords[i].y, coords[i + 1].y);
        mbhs[i][1][1] = (i == coords.length - 1) ? coords[i].y : 
                         Math.max(coords[i].y, coords[i + 1].y);
        o[i] = currPoint;
        prevPoint = currPoint;
      }
      currPoint.next = null;
      SmartPoint lastPoint = currPoint;

      rtS.packTree(mbhs, o);
      
      currPoint = firstPoint;
      
      ArrayList aL = new ArrayList(6);
      ArrayList segList = new ArrayList(10);
      // Check for self-intersections
      for(currPoint = firstPoint; currPoint.next.next != null; 
          currPoint = currPoint.next)
      {
        mbrD[0][0] = Math.min(currPoint.coord.x, currPoint.next.coord.x);
        mbrD[0][1] = Math.max(currPoint.coord.x, currPoint.next.coord.x);
        mbrD[1][0] = Math.min(currPoint.coord.y, currPoint.next.coord.y);
        mbrD[1][1] = Math.max(currPoint.coord.y, currPoint.next.coord.y);
        segList.clear();
        rtS.search(mbrD, segList);
        for(int ii = 0; ii < segList.size(); ii++ )
        {
          SmartPoint compPoint = (SmartPoint)segList.get(ii);
          boolean foundIntersection = false;
          // Only scan ahead
          if(compPoint != currPoint.next && compPoint != currPoint.prev 
             && currPoint.index < compPoint.index)
          {
            if(currPoint.coord.equals(compPoint.coord))
            {
              foundIntersection = true;
              p.x = currPoint.coord.x;
              p.y = currPoint.coord.y;
            }
            else
            if(CompGeom.onLine(compPoint.coord, currPoint.coord, 
                               currPoint.next.coord))
            {
              foundIntersection = true;
              p.x = compPoint.coord.x;
              p.y = compPoint.coord.y;
              SmartPoint sp = new SmartPoint(p);
              if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
              currPoint.aL.add(sp);
              anyInsertions = true;
            }
            else
            {
              if(compPoint.next != null)
              {
                if(CompGeom.onLine(currPoint.coord, compPoint.coord, 
                                   compPoint.next.coord))
                {
                  foundIntersection = true;
                  p.x = currPoint.coord.x;
                  p.y = currPoint.coord.y;
                  SmartPoint sp = new SmartPoint(p);
                  if(compPoint.aL == null) compPoint.aL = new ArrayList(3);
                  compPoint.aL.add(sp);
                  anyInsertions = true;
                }
                else
                if(CompGeom.lineLineIntersect(currPoint.coord, 
                                              currPoint.next.coord,
                                              compPoint.coord, 
                                              compPoint.next.coord, p))
                {
                  foundIntersection = true;
                  SmartPoint sp = new SmartPoint(p);
                  if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
                  currPoint.aL.add(sp);
                  sp = new SmartPoint(p);
                  if(compPoint.aL == null) compPoint.aL = new ArrayList(3);
                  compPoint.aL.add(sp);
                  anyInsertions = true;
                }
              }
            }
            if(foundIntersection)
            {
              // A polygon may touch itself only where its first segment meets the closing last
              // point, which is found through that point's single-point box. Any other contact is
              // an error.
              if(type == 3 &&
                 (currPoint != firstPoint || compPoint != lastPoint))
              {
                rollback = false;
                throw new InvalidTopoOperationException("Polygon geometry " +
                                                        "self-intersects");
              }
              // Identify containing faces from this point onwards
              int face = getContainingFace(p);
              // When no containing face is reported, p must already be an island node or lie on an
              // existing edge. Otherwise the insert fails.
              if(face == 0) 
              {
                // Check if it's a valid node from either faces or edges
                boolean gotIt = false;
                aL.clear();
                mbrD[0][0] = mbrD[0][1] = p.x;
                mbrD[1][0] = mbrD[1][1] = p.y;
                faceRTree.search(mbrD, aL);
                // Face -1 is always checked here, whereas later it is checked only if it is
                // present in faceHashMap.
                aL.add(getFace(-1));
                l3:
                  for (int i = 0; i < aL.size(); i++)
                  {
                    f = (Face)aL.get(i);
                    for (int j = 0; j < f.islandNodes.length; j++)
                    {
                      Node nn;
                      try
                      {
                        nn = getNode(f.islandNodes[j]);
                      }
                      catch(TopoEntityNotFoundException it) { continue; }
                      if (p.equals(nn.coord))
                      { gotIt = true;  break l3; }
                    }
                  }
                if (!gotIt)
                {
                  aL.clear();
                  if(edgeRTree.search(mbrD, aL))
                  {
                    l5:
                    for (int i = 0; i < aL.size(); i++)
                    {
                      e = (Edge)aL.get(i);
                      // Unlike the island-node loops, a missing end node is not skipped here; the
                      // exception propagates.
                      if (p.equals(getNode(e.originNode).coord) ||
                          p.equals(getNode(e.endNode).coord))
                      { gotIt = true;  break; }
                      for (int j = 0; j < e.coords.length - 1; j++)
                      {
                        // The flag is false when p coincides with vertex j and true when p lies
                        // inside segment j. EdgeSplit.openSet follows the same convention.
                        if (p.equals(e.coords[j]))
                        { gotIt = true; addNode(e.id, p, j, false, false);  
                          break l5; }
                        if (CompGeom.onLine(p, e.coords[j], e.coords[j+1]))
                        { gotIt = true; addNode(e.id, p, j, true, false);  
                          break l5; }
                      }
                    }
                  }
                }
                if (!gotIt)
                  throw new Exception("Cannot locate a point in the topology context");
              }
              else
                addIsolatedNode(face, p);
            }
          }
        }
      }

      if(anyInsertions)
        // Since processing to this point was successful, update R-Tree and list
        for(currPoint = firstPoint; currPoint != lastPoint; 
            currPoint = currPoint.next)
          if(currPoint.aL != null)
          {
            if(currPoint.coord.x < currPoint.next.coord.x)
            {
              mbrD[0][0] = currPoint.coord.x;
              mbrD[0][1] = currPoint.next.coord.x;
            }
            else
            {
              mbrD[0][1] = currPoint.coord.x;
              mbrD[0][0] = currPoint.next.coord.x;
            }           
            if(currPoint.coord.y < currPoint.next.coord.y)
            {
              mbrD[1][0] = currPoint.coord.y;
              mbrD[1][1] = currPoint.next.coord.y;
            }
            else
            {
              mbrD[1][1] = currPoint.coord.y;
              mbrD[1][0] = currPoint.next.coord.y;
            }
            // The stored box is recomputed from the segment's unchanged endpoints so removeEntry
            // matches the entry built by packTree.
            rtS.removeEntry(mbrD, currPoint);

            Object[] sortArray = currPoint.aL.toArray();
            Comparator comp = new AlongSegmentComparator(currPoint.coord);
            Arrays.sort(sortArray, 0, sortArray.length, comp);
            SmartPoint spE = currPoint.next;
            SmartPoint sp = currPoint;
            for(int i = 0; i < sortArray.length; i++)
            {
              sp.next = (SmartPoint)sortArray[i];
              mbrD[0][0] = sp.coord.x < sp.next.coord.x ? sp.coord.x : 
                                                          sp.next.coord.x;
              mbrD[0][1] = sp.coord.x > sp.next.coord.x ? sp.coord.x : 
                                                          sp.next.coord.x;
              mbrD[1][0] = sp.coord.y < sp.next.coord.y ? sp.coord.y : 
                                                          sp.next.coord.y;
              mbrD[1][1] = sp.coord.y > sp.next.coord.y ? sp.coord.y : 
                                                          sp.next.coord.y;
              rtS.addEntry(mbrD, sp);
              sp.next.prev = sp;
              sp = sp.next;
            }
            sp.next = spE;
            mbrD[0][0] = sp.coord.x < sp.next.coord.x ? sp.coord.x : 
                                                        sp.next.coord.x;
            mbrD[0][1] = sp.coord.x > sp.next.coord.x ? sp.coord.x : 
                                                        sp.next.coord.x;
            mbrD[1][0] = sp.coord.y < sp.next.coord.y ? sp.coord.y : 
                                                        sp.next.coord.y;
            mbrD[1][1] = sp.coord.y > sp.next.coord.y ? sp.coord.y : 
                                                        sp.next.coord.y;
            rtS.addEntry(mbrD, sp);
            spE.prev = sp;
            currPoint.aL = null;
            // Resume from the last inserted point. Its next is the old successor, so the new
            // points are not revisited.
            currPoint = sp;
          }
      anyInsertions = false;
      // Check for matching nodes in existing edges
      aL.clear();
      ArrayList aLE = new ArrayList(10);
      EdgeSplit es = null;
      // The extent of the whole new line limits which edges and faces are examined.
      double[][] mbrG = rtS.getMBH();
      edgeRTree.search(mbrG, aL);
      // Search for matching nodes in the r tree
      for(int i = 0; i < aL.size(); i++)
      {
        e = (Edge)aL.get(i);
        for(int j = 0; j < 2; j++)
        {
          // Identify matching nodes
          int node = j == 0 ? e.originNode : e.endNode;
          n = getNode(node);
          mbrD[0][0] = mbrD[0][1] = n.coord.x;
          mbrD[1][0] = mbrD[1][1] = n.coord.y;
          segList.clear();
          rtS.search(mbrD, segList);
          for(int k = 0; k < segList.size(); k++)
          {
            currPoint = (SmartPoint)segList.get(k);
            if(currPoint.nodeList == null) currPoint.nodeList = new IntArrayList(3);
            // nodeList keeps a node that is shared by several candidate edges from being counted
            // or inserted twice for the same segment. nodeCount must match the real number of node
            // points.
            if(!currPoint.nodeList.contains(node))
            {
              currPoint.nodeList.add(node);
              if(currPoint.coord.equals(n.coord))
              {
                nodeCount++;
                currPoint.nodeID = n.id;
              }
              else
              if(currPoint != lastPoint && CompGeom.onLine(n.coord, 
                                                           currPoint.coord, 
                                                           currPoint.next.coord))
              {
                SmartPoint sp = new SmartPoint(n.coord);
                nodeCount++;
                sp.nodeID = n.id;
                if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
                currPoint.aL.add(sp);
                anyInsertions = true;
              }
            }
          }
        }
        // Get all edge-split node intersections
        aLE.clear();
        for(int j = 0; j < e.coords.length - 1; j++)
        {
          if(e.coords[j].x < e.coords[j + 1].x)
          {
            mbrD[0][0] = e.coords[j].x;
            mbrD[0][1] = e.coords[j + 1].x;
          }
          else
          {
            mbrD[0][1] = e.coords[j].x;
            mbrD[0][0] = e.coords[j + 1].x;
          }          
          if(e.coords[j].y < e.coords[j + 1].y)
          {
            mbrD[1][0] = e.coords[j].y;
            mbrD[1][1] = e.coords[j + 1].y;
          }
          else
          {
            mbrD[1][1] = e.coords[j].y;
            mbrD[1][0] = e.coords[j + 1].y;
          }
          segList.clear();
          // Search for the segment in the r tree
          rtS.search(mbrD, segList);
          for(int k = 0; k < segList.size(); k++)
          {
            currPoint = (SmartPoint)segList.get(k);
            // Process start-node only if it's not the first segment
            if(j > 0)
            {
              if(e.coords[j].equals(currPoint.coord))
              {
                // Is this point coming from an overlapping segment ?      
                if(  !(currPoint == firstPoint || currPoint == lastPoint) &&
                     ((
                     CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.next.coord,
                                                  e.coords[j], e.coords[j + 1], 
                                                  true) && 
                     CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.prev.coord,
                                                  e.coords[j], e.coords[j - 1], 
                                                  true)
                     ) ||
                     (
                     CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.next.coord,
                                                  e.coords[j], e.coords[j - 1], 
                                                  true) && 
                     CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.prev.coord,
                                                  e.coords[j], e.coords[j + 1], 
                                                  true)
                      ))
                   ) 
                  continue ;
                nodeCount++;
                es = new EdgeSplit(currPoint.coord, currPoint, j, false);
                aLE.add(es);
                continue;
              }
              else
              if (currPoint != lastPoint && 
                  CompGeom.onLine(e.coords[j], currPoint.coord, 
                                  currPoint.next.coord))
              {
                SmartPoint sp = new SmartPoint(e.coords[j]);
                if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
                currPoint.aL.add(sp);
                anyInsertions = true;
                // Is this point coming from an overlapping segment ?
                if(!(CompGeom.areSegmentsParallel(currPoint.coord, 
                                                  currPoint.next.coord,
                                                  e.coords[j - 1], e.coords[j + 1], false) && 
                    CompGeom.areSegmentsParallel(e.coords[j], 
                                                  e.coords[j - 1],
                                                  e.coords[j], e.coords[j + 1], false)))
                {
                  nodeCount++;
                  es = new EdgeSplit(e.coords[j], sp, j, false);
                  aLE.add(es);
                }
                continue;
              }
            }
            // Here the line's point lies on edge segment j itself, so openSet is true.
            if(CompGeom.onLine(currPoint.coord, e.coords[j], e.coords[j + 1]))
            {
              // Is this point coming from an overlapping segment ?
              if(currPoint == firstPoint || currPoint == lastPoint ||
                 !(CompGeom.areSegmentsParallel(currPoint.prev.coord, 
                                                currPoint.next.coord,
                                                e.coords[j],
                                                e.coords[j + 1], 
                                                false) &&
                  CompGeom.areSegmentsParallel(currPoint.prev.coord, 
                                               currPoint.coord,
                                               currPoint.next.coord, 
                                               currPoint.coord, false)))
              {
                nodeCount++;
                es = new EdgeSplit(currPoint.coord, currPoint, j, true);
                aLE.add(es);
              }
            }
            else 
            {            
              // This is a proper crossing. The same point becomes a line vertex and an edge split.
              if(currPoint != lastPoint && 
                 CompGeom.lineLineIntersect(currPoint.coord, 
                                            currPoint.next.coord, 
                                            e.coords[j], e.coords[j + 1], 
                                            p))
              {
                SmartPoint sp = new SmartPoint(p);
                nodeCount++;
                if(currPoint.aL == null) currPoint.aL = new ArrayList(3);
                currPoint.aL.add(sp);
                anyInsertions = true;
                es = new EdgeSplit(p, sp, j, true);
                aLE.add(es);
              }
            }
          }
        } 
        // Split the edge
        if (aLE.size() > 0)
        {
          Object[] sortArray = aLE.toArray();
          Comparator comp = new AlongEdgeComparator(e);
          Arrays.sort(sortArray, 0, sortArray.length, comp);
          int vertexLast = 0;
          for(int m = 0; m < sortArray.length; m++)
          {
            es = (EdgeSplit)sortArray[m];
            // Each split leaves the rest of the edge in e.nextEdgeL with its vertices renumbered
            // from the split, so the vertex is given relative to the previous split. For example,
            // splits at vertices 2 and 5 pass 2 and then 3.
            es.sp.nodeID = addNode(e.id, es.coord, es.vertex - vertexLast, 
                                   es.openSet, false);
            e = getEdge(e.nextEdgeL);
            vertexLast = es.vertex;
          }
        }
      }
      aL.clear();
      faceRTree.search(mbrG, aL);
      // Also check face -1 if it exists
      reuseInt.i = -1;
      // reuseInt serves as the lookup key, so no new key object is made for each lookup.
      if(faceHashMap.containsKey(reuseInt))
        aL.add(getFace(-1));
      for(int i = 0; i < aL.size(); i++)
      {
        f = (Face)aL.get(i);
        for(int j = 0; j < f.islandNodes.length; j++)
        {
          // Identify matching nodes
          try
          {
            n = getNode(f.islandNodes[j]);
          }
          catch(TopoEntityNotFoundException it) { continue; }
          mbrD[0][0] = mbrD[0][1] = n.coord.x;
          mbrD[1][0] = mbrD[1][1] = n.coord.y;
          segList.clear();
          rtS.search(mbrD, segList);
          for(int k = 0; k < segList.size(); k++)
          {
            currPoint = (SmartPoint)segList.get(k);
            if(n.coord.equals(currPoint.coord))
            {
              nodeCount++;
              currPoint.nodeID = n.id;
            }
            else
            if(currPoint != lastPoint && 
               CompGeom.onLine(n.coord, currPoint.coord, currPoint.next.coord))
            {
              SmartPoint sp = new SmartPoint(n.coord);
              nodeCount++;
              sp.nodeID = n.id;
              if(currPoint.aL == null) currPoint.aL= new ArrayList(3);
              currPoint.aL.add(sp);   
              anyInsertions = true;                 
            }
          }
        } 
      }
      // rtS is not searched after this point, so only the list is spliced and the R-tree is left
      // as it is.
      if(anyInsertions)
        for(currPoint = firstPoint; currPoint != lastPoint; 
            currPoint = currPoint.next)
          if(currPoint.aL != null)
          {
            Object[] sortArray = currPoint.aL.toArray();
            Comparator comp = new AlongSegmentComparator(currPoint.coord);
            Arrays.sort(sortArray, 0, sortArray.length, comp);
            SmartPoint spE = currPoint.next;
            SmartPoint sp = currPoint;
            for(int i = 0; i < sortArray.length; i++)
            {
              sp.next = (SmartPoint)sortArray[i];
              sp.next.prev = sp;
              sp = sp.next;
            }
            sp.next = spE;
            spE.prev = sp;
            currPoint = sp;
            currPoint.aL = null;
          }

      // End points that are not nodes yet become isolated nodes
      if(firstPoint.nodeID == 0) { 
        // A node id of 0 means the point is not yet a node. Unmatched end points get their own
        // isolated nodes so every chain starts and ends at a node.
        firstPoint.nodeID = addIsolatedNode(firstPoint.coord); nodeCount++;}
      if(lastPoint.nodeID == 0) { 
        lastPoint.nodeID = addIsolatedNode(lastPoint.coord); nodeCount++;}
      // Connect all nodes together if there are any
      int[] edges = new int[nodeCount - 1];
      int edgeIndex = -1;
      SmartPoint sp = firstPoint;
      int node2 = firstPoint.nodeID;
      l8:
        while(sp.next != null)
        {
          aL.clear();
          edgeIndex++;
          SmartPoint spE = sp;
          int node1 = node2;
          // The do-while always takes at least one step, so every piece has at least two
          // coordinates. It stops at the next point that has a node id.
          do { aL.add(spE.coord); spE = spE.next; } while (spE.nodeID == 0);
          sp = spE;
          aL.add(spE.coord);
          node2 = spE.nodeID;
          
          // See if we can avoid creating a new edge
          int[] star1 = getNodeStar(node1);
          int[] star2 = getNodeStar(node2);
          Point2DD[] insertCoords = new Point2DD[aL.size()];
          for(int i = 0; i < insertCoords.length; i++)
            insertCoords[i] = new Point2DD((Point2DD)aL.get(i));
          for(int i = 0; i < star1.length; i++)
            for(int j = 0; j < star2.length; j++)
              if(star2[j] == -star1[i])
              {
                e = getEdge(star1[i]);
                if(star1[i] > 0 && CompGeom.areSegmentsParallel(e.coords[0], 
                                                           e.coords[1], 
                                                           insertCoords[0],
                                                           insertCoords[1], true) ||
                  star1[i] < 0 && CompGeom.areSegmentsParallel(e.coords[e.coords.length - 1],
                                                             e.coords[e.coords.length - 2],
                                                             insertCoords[0],
                                                             insertCoords[1], true))
                {
                  edges[edgeIndex] = star1[i];
                  continue l8;
                }
              }
          edges[edgeIndex] = addEdge(node1, node2, insertCoords, false);
        } 
      // If shell polygon, get rid of connector edge start node and edge
      if(type == 3)
        try{
          e = getEdge(edges[0]);
          // For a polygon, the node at the start of the first edge is removed. If the last edge id
          // is gone from edgeHashMap after the removal, the last entry is dropped; otherwise the
          // first one is.
          removeNode(edges[0] > 0 ? e.originNode : e.endNode);
          int[] edgesP = new int[edges.length - 1];
          reuseInt.i = Math.abs(edges[edges.length - 1]);
          if(!edgeHashMap.containsKey(reuseInt))
            for(int i = 0; i < edges.length - 1; i++) edgesP[i] = edges[i];
          else
            for(int i = 1; i < edges.length; i++) edgesP[i - 1] = edges[i];
          edges = edgesP;
        }
        catch(InvalidTopoOperationException itoe) {}
      return edges;
    }
    catch(Exception se)
    { throw se; }    
  }

}
