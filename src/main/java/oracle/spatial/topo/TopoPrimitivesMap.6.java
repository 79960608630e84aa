package oracle.spatial.topo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import oracle.spatial.util.RTree;

public class TopoPrimitivesMap
{

  Int reuseInt = new Int();
  double pGrid;       // precision grid factor; 1/pGrid is the snapping tolerance
  boolean snapGrid = false;  // apply snaptogrid precision model to input coords
  private HashMap edgeHashMap;
  private HashMap faceHashMap;

  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;
  private RTree edgeRTree;
  private RTree faceRTree;

  /**
   * Orders SmartPoints by squared distance from p. p is copied, so later changes to the caller's
   * point do not affect the order.
   */
  class AlongSegmentComparator implements Comparator
  {
    Point2DD p;
    AlongSegmentComparator( Point2DD p )
    {
      this.p = new Point2DD( p );
    }
    public int compare( Object o1, Object o2 )
    {
      double distSquared1 =
          (((SmartPoint)o1).coord.x - p.x) * (((SmartPoint)o1).coord.x - p.x) +
          (((SmartPoint)o1).coord.y - p.y) * (((SmartPoint)o1).coord.y - p.y);
      double distSquared2 =
          (((SmartPoint)o2).coord.x - p.x) * (((SmartPoint)o2).coord.x - p.x) +
          (((SmartPoint)o2).coord.y - p.y) * (((SmartPoint)o2).coord.y - p.y);
      if ( distSquared1 > distSquared2 )
        return 1;
      else if ( distSquared1 == distSquared2 )
        return 0;
      else
        return -1;
    }
  }

  /**
   * A vertex of the input line in a doubly linked list. The segment from it to next is the entry
   * stored in rtS. aL queues points to splice into that segment, and nodeList lists node ids
   * already tested against it. nodeID 0 means no node.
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
    SmartPoint()
    {
    }
    SmartPoint( Point2DD point )
    {
      coord.x = point.x;
      coord.y = point.y;
    }
    SmartPoint( int i, Point2DD point )
    {
      index = i;
      coord.x = point.x;
      coord.y = point.y;
    }
  }

  /**
   * A pending cut of an existing edge. vertex is the edge vertex or segment index, and openSet is
   * true when the cut lies inside segment vertex rather than on the vertex. sp is the geometry
   * point that receives the new node id.
   */
  class EdgeSplit
  {
    Point2DD coord = new Point2DD();
    SmartPoint sp;
    int vertex;
    boolean openSet;
    EdgeSplit()
    {
    }
    EdgeSplit( Point2DD point, SmartPoint sp, int vertex, boolean openSet )
    {
      coord.x = point.x;
      coord.y = point.y;
      this.sp = sp;
      this.vertex = vertex;
      this.openSet = openSet;
    }
  }


  // the coords array IS MODIFIED BY THIS ROUTINE!!

   private int[] addLinearGeometry( Point2DD[] coords, int type )
       throws InvalidTopoOperationException,
       TopoEntityNotFoundException,
       Exception
   {
     // Works on the caller's array in place. Vertices are first snapped to the grid, then to
     // existing edge vertices, so the caller sees the adjusted coordinates.
     if ( snapGrid )
     {
       snapToGrid( coords );
     }
     if (( type == 2 )  &&  ( coords.length < 2 ))
     {
       throw new InvalidTopoOperationException("Line geometry passed to addLinearGeometry must have " +
         "at least 2 vertices");
     }
     if (( type == 3 )  &&  ( coords.length < 4 ))
     {
       throw new InvalidTopoOperationException("Polygon geometry passed to addLinearGeometry must have " +
         "at least 4 vertices");
     }
     if ( ! ( areEdgesIndexed  &&  areFacesIndexed ) )
     {
       throw new InvalidTopoOperationException("addLinearGeometry cannot be processed " +
         "without both edge and face indexes");
     }

     Face f = null;
     Edge e = null;
     Node n = null;
     int nodeCount = 0;
     // Holds the current intersection point and receives the lineLineIntersect result. SmartPoint
     // copies the values, so p can be overwritten.
     Point2DD p = new Point2DD();
     boolean rollback = true;
     boolean anyInsertions = false;
     double[][] mbrD = new double[2][2];
     ArrayList edgeL = new ArrayList();
     double snapTol;
     // With a grid, the snap distance is one grid cell: pGrid 1000 gives 0.001.
     if ( snapGrid )
       snapTol = 1D/pGrid;
     else
       snapTol = 1e-09;
     // snap each input vertex to a nearby vertex of an existing edge
     for ( int i=0; i<coords.length; i++ )
     {
       edgeL.clear();
       mbrD[0][0] = coords[i].x - snapTol;
       mbrD[0][1] = coords[i].x + snapTol;
       mbrD[1][0] = coords[i].y - snapTol;
       mbrD[1][1] = coords[i].y + snapTol;
       if ( edgeRTree.search( mbrD, edgeL ) )
       {
         l1:                  
         for ( int j=0; j<edgeL.size(); j++ )
         {
           e = (Edge)edgeL.get(j);
           for ( int k=0; k<e.coords.length; k++ )
           {
             if ( ( Math.abs( coords[i].x - e.coords[k].x ) < snapTol )  &&
                 ( Math.abs( coords[i].y - e.coords[k].y ) < snapTol ) )
             {
               coords[i].x = e.coords[k].x;
               coords[i].y = e.coords[k].y;
               // The first existing vertex within tolerance wins, and later edges are not looked
               // at.
               break l1;
             }
           }
         }
       }
     }

     SmartPoint firstPoint = null;
     SmartPoint currPoint = null;
     SmartPoint prevPoint = null;

     RTree rtS = new RTree(2, 5, 1);
     double[][][] mbhs = new double[coords.length][2][2];
     Object[] o = new Object[coords.length];
     for ( int i=0; i<coords.length; i++ )
     {
       currPoint = new SmartPoint( i, coords[i] );
       if ( i==0 )
       {
         firstPoint = currPoint;
         currPoint.prev = null;
       }
       else
       {
         currPoint.prev = prevPoint;
         prevPoint.next = currPoint;
       }
       // Each entry boxes the segment from point i to point i+1. The last point has no following
       // segment and gets a box of its own coordinate only.
       mbhs[i][0][0] = ( i == coords.length - 1 ? coords[i].x : Math.min( coords[i].x, coords[i+1].x ) );
       mbhs[i][0][1] = ( i == coords.length - 1 ? coords[i].x : Math.max( coords[i].x, coords[i+1].x ) );
       mbhs[i][1][0] = ( i == coords.length - 1 ? coords[i].y : Math.min( coords[i].y, coords[i+1].y ) );
       mbhs[i][1][1] = ( i == coords.length - 1 ? coords[i].y : Math.max( coords[i].y, coords[i+1].y ) );
       o[i] = currPoint;
       prevPoint = currPoint;
     }
     currPoint.next = null;
     SmartPoint lastPoint = currPoint;

     rtS.packTree( mbhs, o );

     currPoint = firstPoint;
     // First pass: find where the input geometry touches or crosses itself
     // and make sure each such point is a node of the topology.
     ArrayList aL = new ArrayList( 6 );
     ArrayList segList = new ArrayList( 10 );
     try
     {
       // Stops once currPoint.next is lastPoint. The final segment is still tested, but only as
       // compPoint, because as currPoint its only later segment start would be its own adjacent
       // lastPoint. At least two points are required here.
       while ( currPoint.next.next != null )
       {
         mbrD[0][0] = Math.min( currPoint.coord.x, currPoint.next.coord.x );
         mbrD[0][1] = Math.max( currPoint.coord.x, currPoint.next.coord.x );
         mbrD[1][0] = Math.min( currPoint.coord.y, currPoint.next.coord.y );
         mbrD[1][1] = Math.max( currPoint.coord.y, currPoint.next.coord.y );
         segList.clear();
         rtS.search( mbrD, segList );
         for ( int ii=0; ii<segList.size(); ii++ )
         {
           SmartPoint compPoint = (SmartPoint)segList.get(ii);
           boolean foundIntersection = false;
           // skip adjacent segments and pairs already compared
           if ( (compPoint != currPoint.next)  &&
               (compPoint != currPoint.prev)  &&
               (currPoint.index < compPoint.index) )
           {
             // CHECK FOR VERTEX-VERTEX
             if ( currPoint.coord.equals( compPoint.coord ) )
             {
               foundIntersection = true;
               p.x = currPoint.coord.x;
               p.y = currPoint.coord.y;
             }
             // CHECK FOR VERTEX-EDGE
             else if ( CompGeom.onLine(compPoint.coord, currPoint.coord, currPoint.next.coord ) )
             {
               foundIntersection = true;
               p.x = compPoint.coord.x;
               p.y = compPoint.coord.y;
               SmartPoint sp = new SmartPoint( p );
               if ( currPoint.aL == null )
                 currPoint.aL = new ArrayList( 3 );
               currPoint.aL.add( sp );
               anyInsertions = true;
             }
             else if ( compPoint.next != null )  // the last point has no following segment
             {
               if ( CompGeom.onLine(currPoint.coord, compPoint.coord, compPoint.next.coord ) )
               {
                 foundIntersection = true;
                 p.x = currPoint.coord.x;
                 p.y = currPoint.coord.y;
                 SmartPoint sp = new SmartPoint( p );
                 if ( compPoint.aL == null )
                   compPoint.aL = new ArrayList( 3 );
                 compPoint.aL.add( sp );
                 anyInsertions = true;
               }
               else if ( CompGeom.lineLineIntersect(currPoint.coord, currPoint.next.coord,
                   compPoint.coord, compPoint.next.coord, p ) )
               {
                 foundIntersection = true;
                 SmartPoint sp = new SmartPoint( p );
                 if ( currPoint.aL == null )
                   currPoint.aL = new ArrayList( 3 );
                 currPoint.aL.add( sp );
                 sp = new SmartPoint( p );
                 if ( compPoint.aL == null )
                   compPoint.aL = new ArrayList( 3 );
                 compPoint.aL.add( sp );
                 anyInsertions = true;
               }
             }
             if ( foundIntersection )
             {
               // polygons can connect ends and not touch anywhere
               // else
               if ( type == 3 )
               {
                 // A closed ring starts and ends on the same coordinate, so first segment against
                 // last point is the one contact allowed.
                 if ( (currPoint == firstPoint)  &&  (compPoint == lastPoint) )
                   ;  // o.k., do nothing
                 else
                 {
                   rollback = false;
                   throw new InvalidTopoOperationException(
                     "Polygon geometry self-intersects");
                 }
               }

              // WE CALL THIS BEFORE ANY SPLIT HAPPENS, SO THE CONTAINING
              // FACE CANNOT BE AFFECTED BY PARTS OF THE GEOMETRY WE HAVE JUST PROCESSED.
              int face = getContainingFace( p );
              // Face 0 means the point is not inside a face. It must then match an island node, an
              // edge end node, or lie on an edge.
              if ( face == 0 )
              {
                // NOT INSIDE A FACE: LOOK FOR AN ISLAND NODE AT THE POINT, OR AN
                // EXISTING EDGE TO PUT THE NODE ON
                boolean gotIt = false;
                aL.clear();
                mbrD[0][0] = mbrD[0][1] = p.x;
                mbrD[1][0] = mbrD[1][1] = p.y;
                faceRTree.search( mbrD, aL );
                // WE AUGMENT THE REGULAR FACES WITH THE UNIVERSE FACE
                // WHICH MAY CONTAIN ISLAND NODES
                aL.add( getFace( -1 ) );
                l3:
                for ( int i=0; i<aL.size(); i++ )
                {
                  f = (Face)aL.get(i);
                  for ( int j=0; j<f.islandNodes.length; j++ )
                  {
                    Node nn;
                    // Island node ids that cannot be resolved are skipped.
                    try
                    {
                      nn = getNode( f.islandNodes[j] );
                    }
                    catch( TopoEntityNotFoundException it )
                    {
                      continue;
                    }
                    if ( p.equals( nn.coord ) )
                    {
                      gotIt = true;
                      break l3;
                    }
                  }
                }
                if ( ! gotIt )
                {
                  // must be on an edge or on a node we haven't processed yet
                  aL.clear();
                  if ( edgeRTree.search( mbrD, aL ) )
                  {
                    l5:                  
                    for ( int i=0; i<aL.size(); i++ )
                    {
                      e = (Edge)aL.get(i);
                      // CHECK EACH NODE
                      if ( ( p.equals( getNode( e.originNode ).coord ) )  ||
                           ( p.equals( getNode( e.endNode ).coord ) ) )
                      {
                        gotIt = true;
                        break;
                      }
                      // touch at existing vertex but not an endpoint
                      for ( int j=0; j<e.coords.length - 1; j++ )
                      {
                        if ( p.equals( e.coords[j] ) )
                        {
                          gotIt = true;
                          // Vertex j of the edge is used as the node position. true below means
                          // the node falls inside segment j.
                          addNode( e.id, p, j, false, false);
                          break l5;
                        }
                        // touch somewhere along a segment
                        else if( CompGeom.onLine( p, e.coords[j], e.coords[j+1] ) )
                        {
                          gotIt = true;
                          addNode( e.id, p, j, true, false);
                          break l5;
                        }
                      }
                    }
                  }
                }
                if ( ! gotIt )
                {
                  String errMsg = "Cannot locate a point in the topology context";
                  throw new Exception( errMsg );
                }
              }
              else
              {
                // add the new point as an "island" point. Do this now before
                // any splits occur
                addIsolatedNode( face, p );
              }
            }  // if we found an intersection
          } // if the segments are to be compared
        } // each check segment
        currPoint = currPoint.next;
      }  // walk along linear geometry
      // splice the points inserted during this pass into the geometry
      // and update the segment RTree
      if ( anyInsertions )
      {
        for ( currPoint = firstPoint; currPoint != lastPoint; currPoint = currPoint.next )
        {
          if ( currPoint.aL != null )
          {
            if ( currPoint.coord.x < currPoint.next.coord.x )
            {
              mbrD[0][0] = currPoint.coord.x;
              mbrD[0][1] = currPoint.next.coord.x;
            }
            else
            {
              mbrD[0][1] = currPoint.coord.x;
              mbrD[0][0] = currPoint.next.coord.x;
            }
            if ( currPoint.coord.y < currPoint.next.coord.y )
            {
              mbrD[1][0] = currPoint.coord.y;
              mbrD[1][1] = currPoint.next.coord.y;
            }
            else
            {
              mbrD[1][1] = currPoint.coord.y;
              mbrD[1][0] = currPoint.next.coord.y;
            }
            // The old segment box must leave rtS before the sub-segments are added. The edge
            // checks below search rtS and would otherwise also hit the unsplit segment.
            rtS.removeEntry( mbrD, currPoint );
            Object[] sortArray = currPoint.aL.toArray();
            // Sorting by distance from the segment start lays inserted points out in order along
            // the segment.
            Comparator comp = new AlongSegmentComparator( currPoint.coord );
            Arrays.sort( sortArray, 0, sortArray.length, comp );
            // store next smart point
            SmartPoint spE = currPoint.next;
            SmartPoint sp = currPoint;
            for ( int i=0; i<sortArray.length; i++ )
            {
              sp.next = (SmartPoint)sortArray[i];
              mbrD[0][0] = sp.coord.x < sp.next.coord.x ? sp.coord.x : sp.next.coord.x;
              mbrD[0][1] = sp.coord.x > sp.next.coord.x ? sp.coord.x : sp.next.coord.x;
              mbrD[1][0] = sp.coord.y < sp.next.coord.y ? sp.coord.y : sp.next.coord.y;
              mbrD[1][1] = sp.coord.y > sp.next.coord.y ? sp.coord.y : sp.next.coord.y;
              rtS.addEntry( mbrD, sp );
              sp.next.prev = sp;
              sp = sp.next;
            }
            sp.next = spE;
            mbrD[0][0] = sp.coord.x < sp.next.coord.x ? sp.coord.x : sp.next.coord.x;
            mbrD[0][1] = sp.coord.x > sp.next.coord.x ? sp.coord.x : sp.next.coord.x;
            mbrD[1][0] = sp.coord.y < sp.next.coord.y ? sp.coord.y : sp.next.coord.y;
            mbrD[1][1] = sp.coord.y > sp.next.coord.y ? sp.coord.y : sp.next.coord.y;
            rtS.addEntry( mbrD, sp );
            spE.prev = sp;
            // get rid of ArrayList
            currPoint.aL = null;
            // walk to the last one we added
            currPoint = sp;
          }
        }
      }
      anyInsertions = false;
      aL.clear();
      ArrayList aLE = new ArrayList( 10 );
      EdgeSplit es = null;
      // The bounds of the whole geometry limit which edges and faces are checked against it.
      double[][] mbrG = rtS.getMBH();
      edgeRTree.search( mbrG, aL );
      for ( int i=0; i<aL.size(); i++ )
      {
        e = (Edge)aL.get(i);
        // CHECK EACH NODE
        for ( int j=0; j<2; j++ )
        {
          int node = (j == 0) ? e.originNode : e.endNode;
          n = getNode( node );
          mbrD[0][0] = mbrD[0][1] = n.coord.x;
          mbrD[1][0] = mbrD[1][1] = n.coord.y;
          // retrieve all segments that would reference this MBR
          segList.clear();
          rtS.search( mbrD, segList );
          for ( int k=0; k<segList.size(); k++ )
          {
            currPoint = (SmartPoint)segList.get(k);
            // Nodes are shared by several edges, so the same node can be reached many times.
            // nodeList makes each node count once per segment.
            if ( currPoint.nodeList == null )
            {
              currPoint.nodeList = new IntArrayList( 3 );
            }
            // each node is checked only once per segment
            if ( ! currPoint.nodeList.contains( node ) )
            {
              currPoint.nodeList.add( node );
              if ( currPoint.coord.equals( n.coord ) )
              {
                nodeCount++;
                currPoint.nodeID = n.id;
              }
              // CHECK FOR VERTEX-EDGE PLACING NODES BETWEEN
              else if ( (currPoint != lastPoint)  && 
                CompGeom.onLine(n.coord, currPoint.coord, currPoint.next.coord ) )
              {
                SmartPoint sp = new SmartPoint( n.coord );
                nodeCount++;
                sp.nodeID = n.id;
                if ( currPoint.aL == null )
                  currPoint.aL = new ArrayList( 3 );
                currPoint.aL.add( sp );
                anyInsertions = true;
              }
            }
          }
        }
        // check the geometry against each segment of this edge. Where the geometry
        // runs along the edge (parallel segments on both sides of a point), the
        // edge is not split at that point.
        aLE.clear();
        for ( int j=0; j<e.coords.length - 1; j++ )
        {
          if ( e.coords[j].x < e.coords[j+1].x )
          {
            mbrD[0][0] = e.coords[j].x;
            mbrD[0][1] = e.coords[j+1].x;
          }
          else
          {
            mbrD[0][1] = e.coords[j].x;
            mbrD[0][0] = e.coords[j+1].x;
          }
          if ( e.coords[j].y < e.coords[j+1].y )
          {
            mbrD[1][0] = e.coords[j].y;
            mbrD[1][1] = e.coords[j+1].y;
          }
          else
          {
            mbrD[1][1] = e.coords[j].y;
            mbrD[1][0] = e.coords[j+1].y;
          }
          segList.clear();
          rtS.search( mbrD, segList );
          for ( int k=0; k<segList.size(); k++ )
          {
            currPoint = (SmartPoint)segList.get(k);
            // interior vertices of the edge
            if ( j > 0 )
            {
              // CHECK FOR VERTEX-VERTEX
              if ( e.coords[j].equals( currPoint.coord ) )
              {
                // no split where the geometry runs along the edge on both sides
                if ( ( currPoint != firstPoint )  &&  ( currPoint != lastPoint )  &&
                    ( ( CompGeom.areSegmentsParallel(currPoint.coord, currPoint.next.coord,
                      e.coords[j], e.coords[j+1], true)  &&
                      CompGeom.areSegmentsParallel(currPoint.coord, currPoint.prev.coord,
                      e.coords[j], e.coords[j - 1], true) )  ||
                      ( CompGeom.areSegmentsParallel(currPoint.coord, currPoint.next.coord,
                      e.coords[j], e.coords[j - 1], true)  &&
                      CompGeom.areSegmentsParallel(currPoint.coord, currPoint.prev.coord,
                      e.coords[j], e.coords[j+1], true) )  ) )
                {
                  // do nothing
                }
                else
                {
                  nodeCount++;
                  es = new EdgeSplit( currPoint.coord,
                    currPoint, j, false );
                  aLE.add( es );
                }
                continue;
              }
              // CHECK FOR VERTEX-EDGE
              else if ( (currPoint != lastPoint)  && 
                CompGeom.onLine(e.coords[j], currPoint.coord, currPoint.next.coord ) )
              {
                SmartPoint sp = new SmartPoint( e.coords[j] );
                if ( currPoint.aL == null )
                  currPoint.aL = new ArrayList( 3 );
                currPoint.aL.add( sp );
                anyInsertions = true;
                // The geometry passes straight through a straight edge vertex, so only a geometry
                // point is inserted and the edge is not cut.
                if ( CompGeom.areSegmentsParallel(currPoint.coord, currPoint.next.coord,
                  e.coords[j - 1], e.coords[j + 1], false)  &&
                  CompGeom.areSegmentsParallel(e.coords[j], e.coords[j - 1],
                  e.coords[j], e.coords[j + 1], false) )
                {
                  // do nothing
                }
                else
                {
                  nodeCount++;
                  es = new EdgeSplit( e.coords[j], sp, j, false );
                  aLE.add( es );
                }
                continue;
              }
            }
            // CHECK FOR EDGE-VERTEX
            if ( CompGeom.onLine( currPoint.coord, e.coords[j], e.coords[j+1] ) )
            {
              // The first and last points always become nodes. An interior point splits the edge
              // unless the geometry continues straight along the edge.
              if ( ( currPoint == firstPoint )  ||  ( currPoint == lastPoint )  ||
                  ( ! (CompGeom.areSegmentsParallel(currPoint.prev.coord, currPoint.next.coord,
                  e.coords[j], e.coords[j+1], false) &&
                  CompGeom.areSegmentsParallel(currPoint.prev.coord, currPoint.coord,
                  currPoint.next.coord, currPoint.coord, false) ) ) )
              {
                nodeCount++;
                es = new EdgeSplit( currPoint.coord, currPoint,
                  j, true );
                aLE.add( es );
              }
            }
            // SEGMENT-SEGMENT INTERSECTION
            else if ( (currPoint != lastPoint)  && CompGeom.lineLineIntersect(
                currPoint.coord, currPoint.next.coord,
                e.coords[j], e.coords[j+1], p ) )
            {
              SmartPoint sp = new SmartPoint( p );
              nodeCount++;
              if ( currPoint.aL == null )
                currPoint.aL = new ArrayList( 3 );
              currPoint.aL.add( sp );
              anyInsertions = true;
              // A crossing adds the same position to both the geometry (sp) and the edge split. sp
              // receives the node id through es.sp once addNode runs.
              es = new EdgeSplit( p, sp, j, true );
              aLE.add( es );
            }
          } // for each segment returned
        } // for each original vertex of existing edge
        // NOW IF WE'RE DONE WITH THIS EDGE, SPLIT IT INTO STUBS
        // SORT ON THE INSERTION POINTS ALONG THE EDGE
        if ( aLE.size() > 0 )
        {
          Object[] sortArray = aLE.toArray();
          Comparator comp = new AlongEdgeComparator( e );
          Arrays.sort( sortArray, 0, sortArray.length, comp );
          int vertexLast = 0;
          for ( int m = 0; m<sortArray.length; m++ )
          {
            es = (EdgeSplit)sortArray[m];
            // Split positions are rebased as the edge is cut. e moves on to nextEdgeL, so each
            // offset counts from the previous split. Splits at vertices 2 and 5 pass 2, then 3.
            es.sp.nodeID = addNode( e.id, es.coord, (es.vertex - vertexLast),
                es.openSet, false );
            // get the next edge
            e = getEdge( e.nextEdgeL );
            // Ascending order from the sort keeps es.vertex - vertexLast non-negative.
            vertexLast = es.vertex;
          }
        }
      } // for each existing line
      // check the island nodes of the faces overlapping the geometry,
      // including the universe face
      aL.clear();
      faceRTree.search( mbrG, aL );
      // complete w/ universe face
      reuseInt.i = -1;
      // reuseInt is the lookup key. The universe face is added only when it exists.
      if ( faceHashMap.containsKey( reuseInt ) )
        aL.add( getFace( -1 ) );
      for ( int i=0; i<aL.size(); i++ )
      {
        f = (Face)aL.get(i);
        for ( int j=0; j<f.islandNodes.length; j++ )
        {
          try
          {
            n = getNode( f.islandNodes[j] );
          }
          catch( TopoEntityNotFoundException it )
          {
            continue;
          }
          mbrD[0][0] = mbrD[0][1] = n.coord.x;
          mbrD[1][0] = mbrD[1][1] = n.coord.y;
          segList.clear();
          rtS.search( mbrD, segList );
          for ( int k=0; k<segList.size(); k++ )
          {
            currPoint = (SmartPoint)segList.get(k);
            // CHECK FOR VERTEX-VERTEX
            if ( n.coord.equals( currPoint.coord ) )
            {
              nodeCount++;
              currPoint.nodeID = n.id;
            }
            // CHECK FOR VERTEX-EDGE
            else if ( (currPoint != lastPoint)  && 
              CompGeom.onLine(n.coord, currPoint.coord, currPoint.next.coord ) )
            {
              SmartPoint sp = new SmartPoint( n.coord );
              nodeCount++;
              sp.nodeID = n.id;
              if ( currPoint.aL == null )
                currPoint.aL = new ArrayList( 3 );
              currPoint.aL.add( sp );
              anyInsertions = true;
            }
          }
        }
      }
      // splice the points collected in each point's ArrayList into the geometry
      if ( anyInsertions )
      {
        // rtS is not searched after this point, so segment boxes are not refreshed during this
        // splice.
        for ( currPoint = firstPoint; currPoint != lastPoint; currPoint = currPoint.next )
        {
          if ( currPoint.aL != null )
          {
            Object[] sortArray = currPoint.aL.toArray();
            Comparator comp = new AlongSegmentComparator( currPoint.coord );
            Arrays.sort( sortArray, 0, sortArray.length, comp );
            // store next smart point
            SmartPoint spE = currPoint.next;
            SmartPoint sp = currPoint;
            for ( int i=0; i<sortArray.length; i++ )
            {
              sp.next = (SmartPoint)sortArray[i];
              sp.next.prev = sp;
              sp = sp.next;
            }
            sp.next = spE;
            spE.prev = sp;
            // walk to the last one we added
            currPoint = sp;
            // get rid of ArrayList
            currPoint.aL = null;
          }
        }
      }
      // nodeID 0 means the point is not a node yet. Both ends must be nodes so the edge walk below
      // starts and stops on nodes.
      if ( firstPoint.nodeID == 0 )
      {
        // Add an isolated node at the start point
        firstPoint.nodeID = addIsolatedNode( firstPoint.coord );
        nodeCount++;
      }
      if ( lastPoint.nodeID == 0 )
      {
        // Add an isolated node at the end point
        lastPoint.nodeID = addIsolatedNode( lastPoint.coord );
        nodeCount++;
      }
      // Sized from the noded points counted above. Entries past the final edgeIndex stay 0.
      int[] edges = new int[nodeCount - 1];  // maximum size
      int edgeIndex = -1;
      SmartPoint sp = firstPoint;
      int node2 = firstPoint.nodeID;
      // The do-while moves at least one point and stops at the next noded point. The walk ends
      // because lastPoint always has a node id.
      l8:                  
      while ( sp.next != null )
      {
        // collect the coordinates up to the next node
        aL.clear();
        edgeIndex++;
        SmartPoint spE = sp;
        int node1 = node2;
        do
        {
          aL.add( spE.coord );
          spE = spE.next;
        } while ( spE.nodeID == 0 );
        sp = spE;
        aL.add( spE.coord );
        node2 = spE.nodeID;
        int[] star1 = getNodeStar( node1 );
        int[] star2 = getNodeStar( node2 );
        Point2DD[] insertCoords = new Point2DD[aL.size()];
        for ( int i=0; i<insertCoords.length; i++ )
          insertCoords[i] = new Point2DD( (Point2DD)aL.get(i) );
        // reuse an existing edge between the two nodes or add a new one
        for ( int i=0; i<star1.length; i++ )
        {
          for ( int j=0; j<star2.length; j++ )
          {
            // An edge links node1 and node2 when it appears in the two stars with opposite signs.
            // It is reused only if it runs the same way as the new piece. A positive entry is
            // compared on its first segment, a negative one on its last segment walked backwards.
            if ( star2[j] == -star1[i] )
            {
              // match direction of incoming geometry against
              // direction of existing edge
              e = getEdge( star1[i] );
              if ( (star1[i] > 0)  &&
                  CompGeom.areSegmentsParallel( e.coords[0], e.coords[1], 
                  insertCoords[0], insertCoords[1], true ) )
              {
                edges[edgeIndex] = star1[i];
                continue l8;
              }
              else if (  (star1[i] < 0)  &&
                  CompGeom.areSegmentsParallel( e.coords[e.coords.length - 1], 
                  e.coords[e.coords.length - 2], insertCoords[0], 
                  insertCoords[1], true ) )
              {
                edges[edgeIndex] = star1[i];
                continue l8;
              }
            }
          } // for each ending star
        } // for each starting star
        edges[edgeIndex] = addEdge( node1, node2, insertCoords, false );
      } // for each orig coordinate
      if ( type == 3 )
      {
        // remove the closing node of the ring and drop the edge that
        // no longer exists from the result
        try
        {
          e = getEdge(  edges[0] );
          removeNode( (edges[0] > 0 ? e.originNode : e.endNode) );
          int[] edgesP = new int[edges.length - 1];
          // Removing the closing node leaves one edge of the ring absorbed into its neighbour. If
          // the last edge's id is gone from edgeHashMap it is dropped from the result, otherwise
          // the first entry is dropped.
          reuseInt.i = Math.abs( edges[edges.length - 1] );
          if ( ! edgeHashMap.containsKey( reuseInt ) )
          {
            for ( int i=0; i<edges.length - 1; i++ )
              edgesP[i] = edges[i];
          }
          else
          {
            for ( int i=1; i<edges.length; i++ )
              edgesP[i - 1] = edges[i];
          }
          edges = edgesP; 
        }
        catch ( InvalidTopoOperationException itoe )
        {
          // do nothing, we leave it the way it is
        }
      }
      return edges;
    } // try
    catch ( Exception se )
    {
      throw se;
    }
  }

} // end TopoPrimitivesMap Class
