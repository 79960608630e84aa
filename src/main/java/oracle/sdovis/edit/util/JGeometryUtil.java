/*
 * Reads and edits JGeometry values through their element-info triplets (1-based ordinate offset,
 * etype, interpretation) and flat ordinate arrays, mostly returning newly built geometries and
 * null when an edit does not apply. getElements and getElementsInfo walk the triplets to cut a
 * geometry into atomic elements and to find each element's triplet and ordinate ranges, and most
 * editors depend on them. Vertex editors resolve a JGeometrySegmentPoint to those ranges, splice
 * the ordinates and shift every later triplet offset. getBoundary linearizes elements into Point2D
 * rings for the identify methods, and append re-merges elements, which transformGeometry relies
 * on.
 */
package oracle.sdovis.edit.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;

/**
 * All members are static. Callers pass element indexes 0-based, while getElementsInfo and
 * JGeometry.getElementAt are called here with that index plus one. Every rebuilt gtype is the bare
 * type plus 1000 times the dimension, so a 2D multi-line gets 2006.
 */
public class JGeometryUtil
{
  /**
   * Coarse shape classes used only by append. An element whose class differs from the first
   * element's forces a collection result; otherwise the shared class picks the multi gtype.
   */
  private static final int STYPE_POINT          = 0; //simple point
  private static final int STYPE_ORIENTED_POINT = 1; //oriented point
  private static final int STYPE_CURVE          = 2; //line or arc segment(s)
  private static final int STYPE_POLYGON        = 3; //polygon

  /**
   * Maps single and multi gtypes onto the coarse classes above; collections and any other type
   * give -1, which append treats as a class of its own. Oriented and plain points land in
   * different classes, so appending a plain point to an oriented one yields a collection, even
   * though each class alone would map to a multipoint.
   */
  private static int getGeomSimpleType(JGeometry geom)
  {
    int gt = geom.getType();
    switch (gt)
    {
      case JGeometry.GTYPE_POINT:
      case JGeometry.GTYPE_MULTIPOINT:
        return ((geom.isOrientedPoint() || geom.isOrientedMultiPoint()) ? STYPE_ORIENTED_POINT : STYPE_POINT);

      case JGeometry.GTYPE_CURVE:
      case JGeometry.GTYPE_MULTICURVE:
        return STYPE_CURVE;

      case JGeometry.GTYPE_POLYGON:
      case JGeometry.GTYPE_MULTIPOLYGON:
        return STYPE_POLYGON;

      default:
    }
    return -1;
  }

  //joins geometriesArray into a single geometry
 //whether the geoms array contains points and lines and/or polygons, the output geometry is of collection type
  public static JGeometry append(JGeometry[] geoms) throws Exception
  {
    // Delegates with forceCollection off, so the output is a collection only when the inputs mix
    // shape classes or one of them is already a collection.
    return append(geoms, false); 
  }

  /**
   * Works in two passes. The first checks that all inputs share dimension and SRID and sizes the
   * output triplet and ordinate arrays. The second copies every atomic element while rebasing its
   * triplet offsets onto the running ordinate count. forceCollection makes the result a collection
   * whatever the element kinds are.
   */
  public static JGeometry append(JGeometry[] geoms, boolean forceCollection) throws Exception
  {
    // No inputs give null; a single input is returned unchanged, without rebuilding it or forcing
    // a collection.
    if (geoms == null || geoms.length == 0) return null;
    if (geoms.length == 1) return geoms[0];

    boolean makeCollection = forceCollection;
    int dim = -1, srid = -1, numElemInfo = 0, numOrds = 0;
    for (JGeometry geom : geoms)
    {
      // The first geometry sets the dimension, and any later mismatch aborts with an exception
      // because one ordinate stride must serve the merged array.
      if (dim == -1) dim = geom.getDimensions();
      else if (geom.getDimensions() != dim) throw new Exception("Geometries have different dimensions");

      // The SRID is captured while no ordinates have been counted yet, that is from the first
      // geometry, and every later geometry must match it.
      if (numOrds == 0) srid = geom.getSRID(); //srid determined by the 1st element
      else if (geom.getSRID() != srid) throw new Exception("Geometries have different SRIDs");

      int[] elemEInfo = geom.getElemInfo();
      // A geometry without triplets is a point held in the point field: it will need one
      // (offset,1,1) triplet and dim ordinates.
      if (elemEInfo == null)
      {
        numElemInfo += 3;
        numOrds += geom.getDimensions();
      }
      else
      {
        // Triplets are counted per atomic element, because the second pass writes them per
        // element; an element without its own triplets still reserves three slots.
        for (JGeometry elem : getElements(geom))
          numElemInfo += (elem.getElemInfo() == null) ? 3 : elem.getElemInfo().length;
        numOrds += geom.getOrdinatesArray().length;

        // A collection input forces a collection output, because its members may mix kinds that no
        // single multi gtype can describe.
        if (!makeCollection && geom.getType() == JGeometry.GTYPE_COLLECTION) makeCollection = true;
      }
    }

    int[] elemInfo = new int[numElemInfo];
    double[] ords = new double[numOrds];

    // lastSType remembers the class of the first element seen. lastOrd is the number of ordinates
    // already written, the base added to every copied offset. lastElemInfo is the next free
    // triplet slot.
    int lastSType = -1, lastOrd = 0, lastElemInfo = 0;
    for (JGeometry geom : geoms)
    {
      //split to atomic elements
      for (JGeometry elem : getElements(geom))
      {
        // Once a class mismatch is found, the check is skipped for the remaining elements, since
        // the result is already a collection.
        if (!makeCollection)
        {
          if (lastSType == -1) lastSType = getGeomSimpleType(elem);
          else if (getGeomSimpleType(elem) != lastSType) makeCollection = true;
        }

        int[] elemEInfo = elem.getElemInfo();
        double[] elemOrds = null;
        if (elemEInfo == null)
        {
          // Offsets are 1-based, so a point appended after a 2D line of 4 vertices (8 ordinates)
          // gets the triplet (9,1,1).
          elemInfo[lastElemInfo++] = 1 + lastOrd;
          elemInfo[lastElemInfo++] = 1;
          elemInfo[lastElemInfo++] = 1;

          elemOrds = elem.getPoint();
        }
        else
        {
          // Each triplet keeps its etype and interpretation and only the offset moves. Example: a
          // polygon element with triplets (1,1003,1),(11,2003,1) appended after 6 ordinates
          // becomes (7,1003,1),(17,2003,1).
          for (int i = 0; i < elemEInfo.length / 3; i++)
          {
            elemInfo[lastElemInfo++] = elemEInfo[i*3 + 0] + lastOrd;
            elemInfo[lastElemInfo++] = elemEInfo[i*3 + 1];
            elemInfo[lastElemInfo++] = elemEInfo[i*3 + 2];
          }

          elemOrds = elem.getOrdinatesArray();
        }

        // Ordinates are copied verbatim in element order, matching the rebased offsets written
        // above.
        System.arraycopy(elemOrds, 0, ords, lastOrd, elemOrds.length);

        lastOrd += elemOrds.length;
      }
    }

    // Outside the collection case the class picks the multi gtype. Both point classes map to a
    // multipoint, and the -1 class leaves outType at -1.
    int outType = -1;
    if (makeCollection) outType = JGeometry.GTYPE_COLLECTION;
    else
    {
      switch (lastSType)
      {
        case STYPE_POINT        : outType = JGeometry.GTYPE_MULTIPOINT;  break;
        case STYPE_ORIENTED_POINT: outType = JGeometry.GTYPE_MULTIPOINT;  break;
        case STYPE_CURVE        : outType = JGeometry.GTYPE_MULTICURVE;  break;
        case STYPE_POLYGON      : outType = JGeometry.GTYPE_MULTIPOLYGON;break;
        default:                                                         break;
      }
    }

    // The final gtype adds 1000 per dimension, so two merged 2D polygons come out as 2007.
    return new JGeometry(outType + (dim*1000), srid, elemInfo, ords);
  }


  /**
   * Collects every vertex of every atomic element as a 2D point, dropping any third ordinate. Arcs
   * are not densified: their stored midpoints appear as ordinary vertices. Points go through
   * getJavaPoint, so points kept in the point field are included too. An input with no vertices
   * gives null.
   */
  public static Point2D[] getJavaPoints(JGeometry geom)
  {
    if (geom == null) return null;

    JGeometry[] geoelem  = getElements(geom);
    if (geoelem == null || geoelem.length == 0) return null;

    ArrayList<Point2D> points = new ArrayList<Point2D>();
    for (int k = 0; k < geoelem.length; k++)
    {
      int dim = geoelem[k].getDimensions();
      double[] oords = geoelem[k].getOrdinatesArray();
      if (geoelem[k].isPoint())
      {
        Point2D pt = geoelem[k].getJavaPoint();
        if (pt != null) points.add(pt);
      }
      else if (oords != null)
        for (int l = 0; l < oords.length / dim; l++)
          points.add(new Point2D.Double(oords[dim*l],oords[dim*l+1]));
    }

    if (points.size() == 0) return null;

    return points.toArray(new Point2D[points.size()]);

 }


  /**
   * Picks one atomic element by its 0-based position in getElements and returns its boundary
   * rings. A null geometry, no elements, or an index outside 0..count-1 gives null.
   */
  public static Point2D[][] getBoundaryOfElement(JGeometry geom, int element)
  {
    Point2D[][] boundary = null;

    if (geom == null) return null;
    
    JGeometry[] elems = getElements(geom);
    if (elems == null || elems.length == 0) return null;
    
    if (element < 0 || element >= elems.length) return null;

    JGeometry geoelem = elems[element];

    boundary = getBoundary(geoelem);

    return boundary;
  }


  /**
   * Linearizes a single point, line or polygon into Point2D arrays: one array per ring for
   * straight-edged polygons, a single array in every other case, and one lone point for points.
   * Multi and collection gtypes give null, so callers split with getElements first. The order of
   * tests matters: isRectangle and isCircle come before the etype dispatch because those shapes
   * store only two or three defining points, which must be expanded.
   */
  public static Point2D[][] getBoundary(JGeometry geoelem)
  {
    Point2D[][] boundary = null;

    if (geoelem == null) return null;

    int gtype = geoelem.getType();
    if (gtype != JGeometry.GTYPE_POINT && gtype != JGeometry.GTYPE_CURVE &&
        gtype != JGeometry.GTYPE_POLYGON) return null;

    int dim = geoelem.getDimensions();
    int[] elemInfo = geoelem.getElemInfo();
    double[] oords = geoelem.getOrdinatesArray();

    if (geoelem.isPoint())
    {
      boundary = new Point2D[1][];
      boundary[0] = new Point2D[1];
      boundary[0][0] = geoelem.getJavaPoint();
    }
    else if (geoelem.isRectangle()) //optimized rectangle: expand the two corners
    {
      // The two stored corners are expanded into a closed five-vertex ring; corners (0,0) and
      // (4,3) give (0,0),(0,3),(4,3),(4,0),(0,0).
      boundary = new Point2D[1][];
      boundary[0] = new Point2D[5];
      boundary[0][0] = new Point2D.Double(oords[0], oords[1]);
      boundary[0][1] = new Point2D.Double(oords[0], oords[dim+1]);
      boundary[0][2] = new Point2D.Double(oords[dim], oords[dim+1]);
      boundary[0][3] = new Point2D.Double(oords[dim], oords[1]);
      boundary[0][4] = new Point2D.Double(oords[0], oords[1]);
    }
    else if (geoelem.isCircle()) //circle defined by three points
    {
      boundary = new Point2D[1][];
      // 200 is the point count handed to linearizeArc for the three stored points of the circle.
      boundary[0] = getBoundaryFromCircleOordinates(oords, dim, 200);
    }
    else if (geoelem.getType() == JGeometry.GTYPE_POLYGON)
    {
      // Only the first triplet decides. A compound ring etype sends the whole ordinate array to
      // the compound linearizer; otherwise the first triplet's interpretation chooses between arc
      // and straight handling.
      int etype = elemInfo[1];
      if (etype != 1005 && etype != 2005)
      {
        int einterp = elemInfo[2];

        if (einterp == 2) //circular
        {
          // With arc interpretation the whole ordinate array is linearized as one ring, so only
          // one boundary array is produced even if more triplets follow.
          boundary = new Point2D[1][];
          boundary[0] = getBoundaryFromArcOordinates(oords, dim, 100);
        }
        else //straight line(s)
        {
          // One boundary array per triplet, each triplet being one ring of the polygon.
          int nelems = elemInfo.length / 3;

          boundary = new Point2D[nelems][];
          for (int i=0; i < nelems; i++)
          {
            int interp       = elemInfo[3*i + 2];
            // startIndex is the ring's first 0-based ordinate. endIndex is the last ordinate
            // before the next ring, that is the next 1-based offset minus 2. Example in 2D with
            // rings at offsets 1 and 11: ring one covers indexes 0 to 9, five vertices. The last
            // ring runs to the end of the array.
            int startIndex = elemInfo[3*i + 0]-1;
            int endIndex       = oords.length-1;
            if (i < nelems - 1) endIndex = elemInfo[3 * (i+1) + 0] - 2;

            // Rings with interpretation 3 store two corners and are expanded to a closed
            // five-vertex ring starting at the ring's first ordinate.
            if (interp == 3) //rectangle case
              boundary[i] = getBoundaryFromRectangleOordinates(oords, dim,startIndex);
            else
              boundary[i] = getBoundaryFromOordinatesRange(oords, dim, startIndex, endIndex);
          }
        }
      }
      else //compound polygon
      {
        boundary = new Point2D[1][];
        boundary[0] = getBoundaryFromCompoundOordinates(oords, elemInfo, dim, 100);
      }
    }
    else if (geoelem.getType() == JGeometry.GTYPE_CURVE)
    {
      int etype = elemInfo[1];
      // A compound line is linearized piece by piece into a single array, joining pieces at their
      // shared vertices.
      if (etype == 4) //compound line
      {
        boundary = new Point2D[1][];
        boundary[0] = getBoundaryFromCompoundOordinates(oords, elemInfo, dim, 100);
      }
      else
      {
        // For a plain line the first triplet's interpretation decides: 2 densifies consecutive
        // three-point arcs, and anything else returns the stored vertices.
        int type = elemInfo[2];
        if (type == 2) //circular
        {
          boundary = new Point2D[1][];
          boundary[0] = getBoundaryFromArcOordinates(oords, dim, 100);
        }
        else
        {
          boundary = new Point2D[1][];
          boundary[0] = getBoundaryFromOordinates(oords, dim);
        }
      }
    }
    else return null;

    return boundary;
  }

  /**
   * Turns an ordinate array into one Point2D per vertex, reading x and y at a stride of dim and
   * ignoring any further ordinates. Integer division drops a trailing partial vertex, and fewer
   * than dim ordinates give null.
   */
  public static Point2D[] getBoundaryFromOordinates(double[] oords, int dim)
  {
    if (oords == null) return null;

    ArrayList<Point2D> linepoints = new ArrayList<Point2D>();
    
    int npts = oords.length / dim;

    for (int i = 0; i < npts; i++)
      linepoints.add(new Point2D.Double(oords[dim*i],oords[dim*i+1]));
    
    if (linepoints.size() == 0) return null;

    return linepoints.toArray(new Point2D[linepoints.size()]);
  }

  /**
   * Densifies a chain of circular arcs. Each arc spans three vertices and consecutive arcs share
   * an end vertex, so the loop advances two vertices at a time. Example in 2D with 5 vertices (10
   * ordinates): l=0 uses vertices 0,1,2, l=4 uses 2,3,4, and l=8 stops the loop. If linearizeArc
   * yields null for any arc, the whole result is null.
   */
  public static Point2D[] getBoundaryFromArcOordinates(double[] oords, int dim, int arcPoints)
  {
    if (oords == null) return null;

    ArrayList<Point2D> linepoints = new ArrayList<Point2D>();
    
    for (int l = 0; l < oords.length - dim; l += dim*2)
    {
      Point2D pt1 = new Point2D.Double(oords[l],oords[l+1]);
      Point2D pt2 = new Point2D.Double(oords[l+dim],oords[l+dim+1]);
      Point2D pt3 = new Point2D.Double(oords[l+2*dim],oords[l+2*dim+1]);

      // linearizeArc returns interleaved x,y pairs; arcPoints is passed through as its point-count
      // argument.
      double[] arcpts = JGeometry.linearizeArc(pt1.getX(),pt1.getY(),
                                                   pt2.getX(),pt2.getY(),
                                                   pt3.getX(),pt3.getY(),arcPoints);
      if (arcpts == null) return null;

      int nvertexes = arcpts.length / 2;
      int start = 0;
      // Skipping vertex 0 of every arc after the first avoids repeating the end vertex shared with
      // the previous arc.
      if (l > 0) start = 1; //first point already added by previous arc

      for (int m = start; m < nvertexes; m++) //add the arc vertexes
        linepoints.add(new Point2D.Double(arcpts[2*m],arcpts[2*m+1]));
    }

    if (linepoints.size() == 0) return null;

    return linepoints.toArray(new Point2D[linepoints.size()]);
  }

  /**
   * Uses only the first three stored vertices, the points that define the circle, and returns
   * whatever linearizeArc produces for them with numPoints. A null input or a null linearization
   * gives null.
   */
  public static Point2D[] getBoundaryFromCircleOordinates(double[] oords, int dim, int numPoints)
  {
    if (oords == null) return null;

    ArrayList<Point2D> linepoints = new ArrayList<Point2D>();

    Point2D pt1 = new Point2D.Double(oords[0],oords[1]);
    Point2D pt2 = new Point2D.Double(oords[dim],oords[dim+1]);
    Point2D pt3 = new Point2D.Double(oords[2*dim],oords[2*dim+1]);

    double[] res = JGeometry.linearizeArc(pt1.getX(),pt1.getY(),
                                          pt2.getX(),pt2.getY(),
                                          pt3.getX(),pt3.getY(),numPoints);
    if (res == null) return null;

    int nvertexes = res.length / 2;
    for (int m = 0; m < nvertexes; m++) //add the arc vertexes
      linepoints.add(new Point2D.Double(res[2*m],res[2*m+1]));

    if (linepoints.size() == 0) return null;

    return linepoints.toArray(new Point2D[linepoints.size()]);
  }

  /**
   * Reads vertices from startIndex to endIndex inclusive at a stride of dim; both bounds are
   * 0-based ordinate indexes. Out-of-range bounds, or an endIndex not greater than startIndex,
   * give null. The loop only needs endIndex to reach the last vertex's x, so an end pointing at
   * its y or z works the same.
   */
  public static Point2D[] getBoundaryFromOordinatesRange(double[] oords, int dim, int startIndex, int endIndex)
  {
    if (oords == null) return null;

    if (startIndex < 0 || endIndex < 0 ||
        startIndex >= oords.length || endIndex >= oords.length ||
        endIndex <= startIndex) return null; //error
    
    ArrayList<Point2D> linepoints = new ArrayList<Point2D>();

    for (int i = startIndex; i <= endIndex; i += dim)
      linepoints.add(new Point2D.Double(oords[i],oords[i+1]));
    
    if (linepoints.size() == 0) return null;

    return linepoints.toArray(new Point2D[linepoints.size()]);
  }

  /**
   * Expands the two corners stored at startIndex into a closed ring in the same corner order as
   * getBoundary: (x1,y1),(x1,y2),(x2,y2),(x2,y1),(x1,y1). The second corner starts dim ordinates
   * after the first.
   */
  public static Point2D[] getBoundaryFromRectangleOordinates(double[] oords, int dim, int startIndex)
  {
    if (oords == null) return null;
    
    if (startIndex < 0 || startIndex >= oords.length) return null; //error
    
    ArrayList<Point2D> linepoints = new ArrayList<Point2D>();

    linepoints.add(new Point2D.Double(oords[startIndex],oords[startIndex+1]));
    linepoints.add(new Point2D.Double(oords[startIndex],oords[startIndex+dim+1]));
    linepoints.add(new Point2D.Double(oords[startIndex+dim],oords[startIndex+dim+1]));
    linepoints.add(new Point2D.Double(oords[startIndex+dim],oords[startIndex+1]));
    linepoints.add(new Point2D.Double(oords[startIndex],oords[startIndex+1]));
    
    if (linepoints.size() == 0) return null;

    return linepoints.toArray(new Point2D[linepoints.size()]);
  }

  /**
   * Copies ordinates startIndex to endIndex inclusive into a new array. Equal bounds give a single
   * value; reversed or out-of-range bounds give null.
   */
  public static double[] getOordinatesSubset(double[] oords, int startIndex, int endIndex)
  {
    if (oords == null) return null;

    if (startIndex < 0 || endIndex < 0 ||
        startIndex >= oords.length || endIndex >= oords.length ||
        endIndex < startIndex) return null;

    int pos = 0;
    double[] subset = new double[endIndex-startIndex+1];
    
    for (int i = startIndex; i <= endIndex; i++) subset[pos++] = oords[i];

    return subset;
  }

  /**
   * Linearizes a compound line or ring whose header triplet sits at elemInfo[0..2], with its
   * sub-element triplets after it. Straight pieces contribute their vertices, arc pieces are
   * densified three vertices at a time, and the vertex shared by consecutive pieces is added only
   * once.
   */
  public static Point2D[] getBoundaryFromCompoundOordinates(double[] oords, int[] elemInfo,
                                                            int dim, int arcPoints)
  {
    if (oords == null || elemInfo == null) return null;

    // The header triplet's interpretation is the number of sub-elements that follow it.
    int nelems = elemInfo[2];

    ArrayList<Point2D> linepoints = new ArrayList<Point2D>();

    for (int i=0; i < nelems; i++)
    {
      // The triplet of sub-element i sits right after the header, at position 3*(i+1).
      int interp = elemInfo[3*(i+1) + 2];

      if (interp == 1) //line string
      {
        int startIndex = elemInfo[3*(i+1) + 0]-1;
        int endIndex       = oords.length-1;
        // For a straight piece the end is the next piece's 1-based offset minus one, which is the
        // 0-based index of the shared junction vertex, so the loop includes that vertex. The last
        // piece runs to the end of the array.
        if (i < nelems - 1) endIndex = elemInfo[3 * (i+2) + 0] - 1;
 
        // A piece's first vertex is skipped whenever something was already added, because it
        // repeats the previous piece's last vertex.
        for (int k = startIndex; k <= endIndex; k += dim)
          if (!(k == startIndex && linepoints.size() > 0)) //first point already added by previous arc
            linepoints.add(new Point2D.Double(oords[k],oords[k+1]));
      }
      else
      {
        int startIndex = elemInfo[3*(i+1) + 0]-1;
        int endIndex       = oords.length;
        // For an arc piece the end is kept one past the junction's 0-based index, so the loop
        // bound endIndex - dim lets the last arc finish exactly at the junction. Example in 2D: a
        // piece starting at index 4 with the next offset 9 gives endIndex 9, one arc over the
        // vertices at 4, 6 and 8, and no second iteration.
        if (i < nelems - 1) endIndex = elemInfo[3 * (i+2) + 0];

        for (int k = startIndex; k < endIndex - dim; k += dim*2)
        {
          Point2D pt1 = new Point2D.Double(oords[k],oords[k+1]);
          Point2D pt2 = new Point2D.Double(oords[k+dim],oords[k+dim+1]);
          Point2D pt3 = new Point2D.Double(oords[k+2*dim],oords[k+2*dim+1]);

          double[] arcpts = JGeometry.linearizeArc(pt1.getX(),pt1.getY(),
                                                       pt2.getX(),pt2.getY(),
                                                       pt3.getX(),pt3.getY(),arcPoints);
          // An arc that cannot be linearized makes the whole boundary null.
          if (arcpts == null) return null;

          int nvertexes = arcpts.length / 2;

          for (int m = 0; m < nvertexes; m++) //add the arc vertexes
            if (!(m == 0 && linepoints.size() > 0)) //first point already added by previous arc
              linepoints.add(new Point2D.Double(arcpts[2*m],arcpts[2*m+1]));
        }
      }
    }

    if (linepoints.size() == 0) return null;

    return linepoints.toArray(new Point2D[linepoints.size()]);
  }


  /**
   * Inserts the picked point as a new vertex directly after the first vertex of the picked
   * straight segment; all other vertices keep their order. The segment point must describe an
   * intermediate position (location 2) on a line segment. Points, multipoints, missing arrays and
   * other locations give null.
   */
  public static JGeometry addVertex(JGeometry geom, JGeometrySegmentPoint interPT)
  {
    if (geom == null || interPT == null) return null;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_MULTIPOINT)
      return null;

    double[] oords = geom.getOrdinatesArray();
    if (oords == null) return null;

    int[] eInfo = geom.getElemInfo();
    if (eInfo == null) return null;

    JGeometrySegment segment = interPT.getSegment();
    Point2D point = interPT.getPoint();
    int ptLoc = interPT.getPointLocation();
    if (segment == null || point == null) return null;

    //only an intermediate point of a line segment can be added
    if (segment.getSegmentType() != JGeometrySegment.LINE_TYPE || ptLoc != 2)
      return null;

    int elemIndex = segment.getElementIndex();
    int segIndex = segment.getSegmentIndex();
    int subelemIndex = segment.getSubElementIndex();
    int dim = geom.getDimensions();

    // getElementsInfo takes a 1-based position, hence the +1; it reports where the element's
    // triplets and ordinates begin.
    JGeometryElementInfo[] elemsInfo = JGeometryUtil.getElementsInfo(geom, elemIndex + 1);
    if (elemsInfo == null || elemsInfo.length == 0) return null;

    int eiStart = elemsInfo[0].getElementInfoStart();
    int oordStart = elemsInfo[0].getElementOordStart();

    if (subelemIndex > 0) //segment of a compound element component
    {
      // For a piece of a compound element, the ordinate start comes from that piece's own triplet
      // and the triplet start moves to it. Segment indexes then count from the piece's first
      // vertex, and only the triplets after the piece get shifted.
      oordStart = eInfo[eiStart + 3*subelemIndex]-1;
      eiStart += (3*subelemIndex);
    }

    // offset is the segment's first vertex relative to the element or piece start; segment 2 in 2D
    // gives offset 4.
    int offset = segIndex*dim;

    int[] elemInfo = new int[eInfo.length];
    System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);

    // The new array is one vertex longer. Example in 2D: line (0,0),(10,0),(10,10), segment 0,
    // point (5,0). Indexes 0-1 are copied, (5,0) goes to 2-3 and the rest shifts by two, giving
    // (0,0),(5,0),(10,0),(10,10).
    double[] ordinates = new double[oords.length+dim];
    for (int i=0; i < oordStart + offset + dim; i++) ordinates[i] = oords[i];
    ordinates[oordStart + offset + dim] = point.getX();
    // Only x and y of the new vertex are written; for dim above 2 the other ordinates of that
    // vertex keep the array's default of 0.
    ordinates[oordStart + offset + dim + 1] = point.getY();
    for (int i=oordStart + offset + 2*dim; i < ordinates.length; i++)
        ordinates[i] = oords[i-dim];

    // Every triplet after the one at eiStart now starts dim ordinates later, including later rings
    // of the same polygon and all following elements.
    for (int i=eiStart + 3; i< elemInfo.length; i += 3) elemInfo[i] += dim;

    return new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                         elemInfo, ordinates);
  }


  /**
   * Moves one end vertex of a picked line or rectangle segment to newPT and returns the rebuilt
   * geometry. Location 0 means the segment's first vertex and 1 its last; intermediate or negative
   * locations give null. Extra steps keep rectangles normalized and polygon rings closed.
   */
  public static JGeometry moveVertex(JGeometry geom, JGeometrySegmentPoint interPT,
                                     Point2D newPT)
  {
    if (geom == null || interPT == null || newPT == null) return null;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_MULTIPOINT)
      return null;

    double[] oords = geom.getOrdinatesArray();
    if (oords == null) return null;
    int[] eInfo = geom.getElemInfo();
    if (eInfo == null) return null;

    JGeometrySegment segment = interPT.getSegment();
    Point2D point = interPT.getPoint();
    int ptLoc = interPT.getPointLocation();
    if (segment == null || point == null) return null;

    //only a first or last vertex of a line or rectangle segment can be moved
    if ((segment.getSegmentType() != JGeometrySegment.LINE_TYPE && segment.getSegmentType() != JGeometrySegment.RECTANGLE_TYPE)
        || ptLoc == 2 || ptLoc < 0) return null;

    int elemIndex = segment.getElementIndex();
    int segIndex = segment.getSegmentIndex();
    int subelemIndex = segment.getSubElementIndex();
    int dim = geom.getDimensions();

    // The element itself is needed to tell rectangles and polygons apart; getElementAt is also
    // given a 1-based position.
    JGeometry gelem = geom.getElementAt(elemIndex + 1);
    if (gelem == null) return null;
    JGeometryElementInfo[] elemsInfo = JGeometryUtil.getElementsInfo(geom, elemIndex + 1);
    if (elemsInfo == null || elemsInfo.length == 0) return null;

    int eiStart = elemsInfo[0].getElementInfoStart();
    int eiEnd = elemsInfo[0].getElementInfoEnd();
    int oordStart = elemsInfo[0].getElementOordStart();
    int oordEnd = elemsInfo[0].getElementOordEnd();

    if (subelemIndex > 0) //segment of a compound element component
      oordStart = eInfo[eiStart + 3*subelemIndex]-1;

    // The moved vertex lies segIndex plus ptLoc vertices from the start; in 2D, segment 2 with
    // location 1 gives offset 6, the fourth vertex.
    int offset = segIndex*dim+ptLoc*dim;

    int[] elemInfo = new int[eInfo.length];
    System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);
    double[] ordinates = new double[oords.length];
    // The writes below go to these copies, so the input geometry's arrays are left as they were.
    System.arraycopy(oords, 0, ordinates, 0, oords.length);

    ordinates[oordStart + offset] = newPT.getX();
    ordinates[oordStart + offset + 1] = newPT.getY();

    //update the segment when a coordinate of one of the rectangle corners is moved
    if (gelem.isRectangle())
    {
      // A rectangle stores only two corners, so after one moves they are re-sorted into min and
      // max. Corners (0,0),(4,3) with the second moved to (-2,5) become (-2,0),(0,5).
      double x1 = ordinates[oordStart + segIndex*dim];
      double y1 = ordinates[oordStart + segIndex*dim+1];
      double x2 = ordinates[oordStart + segIndex*dim+dim];
      double y2 = ordinates[oordStart + segIndex*dim+dim+1];
      ordinates[oordStart + segIndex*dim] = Math.min(x1,x2);
      ordinates[oordStart + segIndex*dim+1] = Math.min(y1,y2);
      ordinates[oordStart + segIndex*dim+dim] = Math.max(x1,x2);
      ordinates[oordStart + segIndex*dim+dim+1] = Math.max(y1,y2);
    }
    else if (gelem.getType() == JGeometry.GTYPE_POLYGON)
    {
      //closed ring: moving the first vertex also moves the last one and vice versa
      int nelems = (eiEnd-eiStart+1)/3;
      // nelems counts the element's triplets, one per ring. Unless the picked ring is the last,
      // its end is cut at the next ring's offset minus 2, its last 0-based ordinate.
      if (nelems > 1 && subelemIndex < nelems-1)
        oordEnd = eInfo[eiStart + 3*(subelemIndex+1)]-2;

      int gdim = gelem.getDimensions();
      // nvertexes includes the closing vertex, so the ring's final segment has index nvertexes-2.
      int nvertexes =  (oordEnd-oordStart+1)/gdim;

      if (segIndex == 0 && ptLoc == 0)
      {
        // Moving the first vertex also rewrites the ring's last two ordinates, its closing copy.
        ordinates[oordEnd-1] = newPT.getX();
        ordinates[oordEnd] = newPT.getY();
      }
      else if (segIndex == nvertexes - 2 && ptLoc == 1)
      {
        // Moving the end of the final segment, which is the closing vertex, also moves the ring's
        // first vertex.
        ordinates[oordStart] = newPT.getX();
        ordinates[oordStart+1] = newPT.getY();
      }
    }

    return new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                         elemInfo, ordinates);
  }

  /**
   * Translates a geometry by (offsetX, offsetY), changing only x and y of each vertex. For
   * oriented points the ordinates alternate between point and orientation vector, so only every
   * second dim-tuple is shifted and the vectors stay as they were; oriented point [3,4,1,0] moved
   * by (1,1) becomes [4,5,1,0]. A null geometry, or one with neither ordinates nor a point, gives
   * null.
   */
  public static JGeometry moveGeometry(JGeometry geom, double offsetX, double offsetY)
  {
    if (geom == null) return null;

    int dim = geom.getDimensions();

    JGeometry move = null;
    int[] eInfo = geom.getElemInfo();
    double[] oords = geom.getOrdinatesArray();
    if (oords != null)
    {
      int[] elemInfo = new int[eInfo.length];
      System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);
      double[] ordinates = new double[oords.length];
      System.arraycopy(oords, 0, ordinates, 0, oords.length);

      if (!geom.isOrientedPoint() && !geom.isOrientedMultiPoint())
      {
        for (int i=0; i < ordinates.length/dim; i++)
          { ordinates[i*dim] += offsetX; ordinates[i*dim+1] += offsetY; }
      }
      else
      {
        for (int i=0; i < ordinates.length/(2*dim); i++)
        { ordinates[i*2*dim] += offsetX; ordinates[i*2*dim+1] += offsetY; }
      }

      move = new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                           elemInfo, ordinates);
    }
    else
    {
      // Geometries without an ordinate array are points kept in the point field. They are shifted
      // and rebuilt with the 2D or 3D point constructor, which keeps z when dim is above 2.
      double[] points = geom.getPoint();
      if (points != null)
      {
        points[0] += offsetX;
        points[1] += offsetY;
        if (dim > 2)
          move = new JGeometry(points[0], points[1], points[2], geom.getSRID());
        else
          move = new JGeometry(points[0], points[1], geom.getSRID());
      }
    }

    return move;
  }

  /**
   * Appends pnts vertices, starting at srcOffset, to dst: x and y go through the affine transform
   * and any further ordinates are copied unchanged. Callers compute new 1-based ring offsets from
   * dst.size(), so they depend on this append order.
   */
  private static void transformOrdinates(double[] src, int srcOffset, ArrayList<Double> dst, int pnts, int dim, AffineTransform at)
  {
    for (int i=0; i<pnts; i++)
    {
      double[] tp = new double[2];
      at.transform(src, srcOffset+i*dim, tp, 0, 1);
      dst.add(tp[0]); dst.add(tp[1]);
      for (int j=2; j<dim; j++) dst.add(src[srcOffset+i*dim+j]);
    }
  }

  /**
   * Default behaviour: the vectors of oriented points are rotated along with the transform, and
   * plain points stay plain.
   */
  public static JGeometry transformGeometry(JGeometry geom, AffineTransform at) throws Exception
  {
    return transformGeometry(geom, at, true, false);
  }

  /**
   * Applies an affine transform element by element and re-merges the results with append, keeping
   * collections as collections. Only 2D geometries are handled; others give null. Rectangles are
   * expanded to rings when the transform rotates, circle rings are densified, and the vectors of
   * oriented points are re-derived from the transformed geometry when asked.
   */
  public static JGeometry transformGeometry(JGeometry geom, AffineTransform at, boolean rotateOrientedPoints, boolean makePointsOriented) throws Exception
  {
    if (geom == null) return null;
    if (geom.getDimensions() != 2) return null;

    //quadrant rotation, general rotation or general transform
    boolean performsRotation = false;
    if ((at.getType() & 0x38) > 0)
      performsRotation = true;

    boolean uniformScale = false;
    if ((at.getType() & AffineTransform.TYPE_UNIFORM_SCALE) > 0)
      uniformScale = true;

    int dim = geom.getDimensions();

    // Each atomic element is replaced in this array by its transformed version before the final
    // append.
    JGeometry[] elements = getElements(geom);
    for (int i=0; i<elements.length; i ++) //for each of the atomic elements
    {
      JGeometry element = elements[i];
      int [] origElemInfo = element.getElemInfo();
      double[] origOrdinates = element.getOrdinatesArray();
      double[] newOrdinates = null;
      int [] newElemInfo = null;

      if (element.getType() == JGeometry.GTYPE_POINT)
      {
        if (element.isOrientedPoint())
        {
          // The orientation vector is copied here and the base point is transformed below; the
          // vector is rotated later only if requested.
          newOrdinates = new double[origOrdinates.length];
          newOrdinates[dim] = origOrdinates[dim];
          newOrdinates[dim + 1] = origOrdinates[dim+1];
          // Two triplets: the point at offset 1 and its vector at offset 3, which holds because
          // dim is 2 here.
          newElemInfo = new int[]{1,1,1,3,1,0}; //create oriented point
        }
        else
        {
          // For a plain point getPoint is used, because the ordinate array may be absent when the
          // point lives in the point field.
          origOrdinates = element.getPoint();

          if (makePointsOriented && performsRotation) //create oriented point
          {
            newOrdinates = new double[dim+2];
            // A new oriented point starts with the unit vector (1,0), which gives the rotation
            // below a direction to turn.
            newOrdinates[dim] = 1; newOrdinates[dim+1] = 0;
            newElemInfo = new int[]{1,1,1,3,1,0}; //create oriented point
          }
          else
          {
            newOrdinates = new double[dim];
            newElemInfo = new int[]{1,1,1}; //create simple point
          }
        }

        //transform the basic vertex
        at.transform(origOrdinates, 0, newOrdinates, 0, 1);

        // The vector is rotated by transforming its tip (base plus vector) and taking the angle
        // from the transformed base. Example for a 90 degree rotation about the origin: base (2,0)
        // with vector (1,0) has tip (3,0), which maps to (0,3) while the base maps to (0,2). atan2
        // then gives pi/2 and the vector becomes about (0,1). Scaling is dropped: the result is
        // always unit length.
        if (rotateOrientedPoints && performsRotation && (makePointsOriented || element.isOrientedPoint()))
        {
          //rotate the orientation vector
          double[] to = new double[] {origOrdinates[0]+newOrdinates[dim], origOrdinates[1]+newOrdinates[dim+1]};
          at.transform(to, 0, to, 0, 1);
          double rot = Math.atan2(to[1]-newOrdinates[1], to[0]-newOrdinates[0]);
          newOrdinates[dim] = Math.cos(rot);
          newOrdinates[dim+1] = Math.sin(rot);
        }
      }
      else if (element.getType() == JGeometry.GTYPE_POLYGON) //polygons
      {
        // Polygon rings may change length when rectangles and circles expand, so ordinates are
        // rebuilt into a list and every ring's offset is recomputed from the list size rather than
        // copied.
        newElemInfo = new int[origElemInfo.length];
        System.arraycopy(origElemInfo, 0, newElemInfo, 0, origElemInfo.length); //new etypes are same as original

        ArrayList<Double> newOrdinatesList = new ArrayList<Double>(origOrdinates.length);

        for (int j=0; j < newElemInfo.length / 3; j++) //for each sub-element of element j
        {
          int start = newElemInfo[j*3 + 0];
          int eType = newElemInfo[j*3 + 1];
          int inter = newElemInfo[j*3 + 2];

          // An etype ending in 5 (1005 or 2005) is a compound ring, whose interpretation is its
          // number of sub-element triplets.
          boolean isCompound = (eType % 10) == 5;
          if (isCompound) //compound polygon ring
          {
            int numComponents = inter;

            int end;
            // end is the 1-based offset of the triplet after the compound ring and its
            // sub-elements, or length+1 at the end, so end-start is the ring's ordinate count.
            if ( (j+numComponents+1)*3+0 < origElemInfo.length) end = origElemInfo[(j+numComponents + 1)*3 + 0]; //next element's start
            else end = origOrdinates.length + 1;

            // indexDif is how far the ring moved in the new ordinate list. Example: if an earlier
            // rectangle grew from 4 to 10 ordinates, a ring that was at offset 5 now starts at 11,
            // and the header and each sub-element offset get +6.
            int indexDif = newOrdinatesList.size()+1-newElemInfo[j*3 + 0];
            newElemInfo[j*3 + 0] += indexDif;

            for (int k = 1; k <= numComponents; k++) //update the sub-element indexes with the difference
              newElemInfo[(j+k)*3 + 0] += indexDif;

            // Compound ring vertices, arc midpoints included, are transformed one by one and keep
            // their interpretations.
            transformOrdinates(origOrdinates, start-1, newOrdinatesList, (end-start)/dim, dim, at);

            j += numComponents; //skip the sub-elements
          }
          else
          {
            // Etype 1003 gives 1 here. The exterior ring and the hole rings are written in
            // opposite vertex order below.
            boolean outerPoly = (eType / 1000) == 1; //exterior ring: keep its orientation
            boolean isRectangle = inter == 3;
            boolean isCircle = inter == 4;

            int end;

            if ( (j+1)*3+0 < origElemInfo.length) end = origElemInfo[(j+1)*3 + 0]; //next element's start
            else end = origOrdinates.length + 1;

            // A two-corner rectangle cannot describe a rotated box, so under rotation it becomes a
            // closed five-vertex straight ring. Without rotation it falls through to the plain
            // branch and stays two corners.
            if (isRectangle && performsRotation) //need to transform rectangle to polygon if rotation is applied
            {
              newElemInfo[j*3 + 0] = newOrdinatesList.size()+1;
              newElemInfo[j*3 + 2] = 1;
              newOrdinatesList.ensureCapacity(newOrdinatesList.size()+5*dim);

              double minx = origOrdinates[start-1 + (dim*0+0)];
              double miny = origOrdinates[start-1 + (dim*0+1)];
              double maxx = origOrdinates[start-1 + (dim*1+0)];
              double maxy = origOrdinates[start-1 + (dim*1+1)];

              // Exterior rings go min-min, max-min, max-max, min-max and interior rings go the
              // opposite way; both end on the start corner.
              if (outerPoly) newOrdinates = new double[]
              {
                minx, miny,
                maxx, miny,
                maxx, maxy,
                minx, maxy,
                minx, miny
              };
              else newOrdinates = new double[]
              {
                minx, miny,
                minx, maxy,
                maxx, maxy,
                maxx, miny,
                minx, miny
              };

              // All five vertices are transformed in place in one call.
              at.transform(newOrdinates, 0, newOrdinates, 0, 5);

              for (int k=0; k<5; k++)
              {
                newOrdinatesList.add(newOrdinates[k*2+0]); newOrdinatesList.add(newOrdinates[k*2+1]);
                for (int l=2; l<dim; l++) newOrdinatesList.add(Double.NaN); //non-2D
              }
            }
            else if (isCircle) //circle is linearized into a polygon
            {
              newElemInfo[j*3 + 0] = newOrdinatesList.size()+1;
              newElemInfo[j*3 + 2] = 1;

              // sf is the number of angular steps. The ring gets sf+1 vertices, the first one
              // repeated at the end to close it, 129 in all.
              int sf = 128;
              newOrdinatesList.ensureCapacity(newOrdinatesList.size()+(sf+1)*dim);

              double x1 = origOrdinates[start-1 + (dim*0+0)];
              double y1 = origOrdinates[start-1 + (dim*0+1)];
              double x2 = origOrdinates[start-1 + (dim*1+0)];
              double y2 = origOrdinates[start-1 + (dim*1+1)];
              double x3 = origOrdinates[start-1 + (dim*2+0)];
              double y3 = origOrdinates[start-1 + (dim*2+1)];

              // computeArc's first three results are used as centre x, centre y and radius of the
              // circle through the three stored points; null means the points do not define one.
              double[] res = JGeometry.computeArc(x1, y1, x2, y2, x3, y3);
              if (res == null)
                throw new Exception("Overlapping or co-linear points for arc");

              // direction picks the winding. For exterior rings the angle kf equals pi*k/64 and
              // grows; for holes it equals pi*(128-k)/64 and shrinks. Example k=32: the exterior
              // vertex is at angle pi/2, i.e. (cx, cy+r), and the hole vertex at 3pi/2, i.e. (cx,
              // cy-r).
              double direction = (outerPoly ? -1:1);
              double centerx = res[0], centery = res[1], r = res[2];
              // The ring starts and ends at angle 0, the point (cx+r, cy), transformed like every
              // other vertex.
              double[] tp = new double[] {centerx+r, centery};
              at.transform(tp, 0, tp, 0, 1);
              newOrdinatesList.add(tp[0]); newOrdinatesList.add(tp[1]);
              for (int l=2; l<dim; l++) newOrdinatesList.add(Double.NaN);

              for (int k=1; k < sf; k ++)
              {
                double kf = Math.PI*((sf-(direction > 0 ? k:sf-k))/(sf/2.0));
                tp = new double[] {centerx + r*Math.cos(kf), centery + r*Math.sin(kf)};
                at.transform(tp, 0, tp, 0, 1);
                newOrdinatesList.add(tp[0]); newOrdinatesList.add(tp[1]);
                for (int l=2; l<dim; l++) newOrdinatesList.add(Double.NaN);
              }

              tp = new double[] {centerx+r, centery};
              at.transform(tp, 0, tp, 0, 1);
              newOrdinatesList.add(tp[0]); newOrdinatesList.add(tp[1]);
              for (int l=2; l<dim; l++) newOrdinatesList.add(Double.NaN);
            }
            else //simple transform
            {
              // Plain rings, unrotated rectangles included, keep their triplet but get a new
              // offset pointing to where they now start in the list.
              newElemInfo[j*3 + 0] = newOrdinatesList.size()+1;
              transformOrdinates(origOrdinates, start-1, newOrdinatesList, (end-start)/dim, dim, at);
            }
          }
        }

        newOrdinates = new double[newOrdinatesList.size()];
        for (int j=0; j<newOrdinatesList.size(); j++) newOrdinates[j] = newOrdinatesList.get(j);
        
      }
      else
      {
        // Lines and any other non-point, non-polygon elements keep their triplets unchanged. All
        // ordinates are transformed as x,y pairs, which works because the geometry is 2D.
        newElemInfo = new int[origElemInfo.length];
        System.arraycopy(origElemInfo, 0, newElemInfo, 0, origElemInfo.length); //new etypes are same as original

        newOrdinates = new double[origOrdinates.length];
        at.transform(origOrdinates, 0, newOrdinates, 0, origOrdinates.length/2);
      }

      // The element's gtype is rebuilt from its type plus 1000 per dimension before merging.
      elements[i] = new JGeometry(1000*dim+element.getType(), element.getSRID(), newElemInfo, newOrdinates);
    }

    // forceCollection keeps a collection input a collection even when all its transformed elements
    // share one kind.
    return JGeometryUtil.append(elements, geom.getType() == JGeometry.GTYPE_COLLECTION);
  }

  /**
   * Deletes one vertex, the start (location 0) or end (location 1) of a picked line segment, and
   * returns a geometry with dim fewer ordinates. When the first or closing vertex of a polygon
   * ring is deleted, the ring is also re-closed onto the former second vertex; any other vertex is
   * simply cut out.
   */
  public static JGeometry removeVertex(JGeometry geom, JGeometrySegmentPoint interPT)
  {
    if (geom == null || interPT == null) return null;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_MULTIPOINT)
      return null;

    double[] oords = geom.getOrdinatesArray();
    if (oords == null) return null;
    int[] eInfo = geom.getElemInfo();
    if (eInfo == null) return null;

    JGeometrySegment segment = interPT.getSegment();
    Point2D point = interPT.getPoint();
    int ptLoc = interPT.getPointLocation();
    if (segment == null || point == null) return null;

    //only a first or last vertex of a line segment can be removed
    if (segment.getSegmentType() != JGeometrySegment.LINE_TYPE || ptLoc == 2)
      return null;

    int elemIndex = segment.getElementIndex();
    int segIndex = segment.getSegmentIndex();
    int subelemIndex = segment.getSubElementIndex();
    int dim = geom.getDimensions();

    JGeometry gelem = geom.getElementAt(elemIndex + 1);
    if (gelem == null) return null;
    JGeometryElementInfo[] elemsInfo = JGeometryUtil.getElementsInfo(geom, elemIndex + 1);
    if (elemsInfo == null || elemsInfo.length == 0) return null;

    int eiStart = elemsInfo[0].getElementInfoStart();
    int eiEnd = elemsInfo[0].getElementInfoEnd();
    int oordStart = elemsInfo[0].getElementOordStart();
    int oordEnd = elemsInfo[0].getElementOordEnd();

    if (subelemIndex > 0) //segment of a compound element component
    {
      oordStart = eInfo[eiStart + 3*subelemIndex]-1;
      eiStart += (3*subelemIndex);
    }

    // Same addressing as moveVertex: in 2D, segment 1 with location 1 gives offset 4, the third
    // vertex of the element or piece.
    int offset = segIndex*dim+ptLoc*dim;

    int[] elemInfo = new int[eInfo.length];
    System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);
    double[] ordinates = new double[oords.length-dim];

    if (gelem.getType() == JGeometry.GTYPE_POLYGON)
    {
      //closed ring: removing the first or last vertex keeps the ring closed
      int nelems = (eiEnd-elemsInfo[0].getElementInfoStart()+1)/3;
      // The element's own first-triplet index is used here because eiStart may already point at a
      // piece. Unless the picked ring is the last, its end is cut at the next ring's offset minus
      // 2.
      if (nelems > 1 && subelemIndex < nelems-1)
        oordEnd = eInfo[elemsInfo[0].getElementInfoStart() + 3*(subelemIndex+1)]-2;

      int gdim = gelem.getDimensions();

      int nvertexes =  (oordEnd-oordStart+1)/gdim;

      if ((segIndex == 0 && ptLoc == 0) ||
          (segIndex == nvertexes - 2 && ptLoc == 1))
      {
        // Closing-vertex case: everything after the ring start shifts left by one vertex, dropping
        // the first vertex, and then the new last vertex is overwritten with the former second
        // vertex. Example in 2D: ring A,B,C,D,A at indexes 0 to 9 becomes B,C,D,A and then
        // B,C,D,B.
        for (int i=0; i < oordStart; i++)
          ordinates[i] = oords[i];
        for (int i=oordStart; i < ordinates.length; i++)
          ordinates[i] = oords[i+gdim];

        ordinates[oordEnd-1-gdim] = oords[oordStart+gdim];
        ordinates[oordEnd-gdim] = oords[oordStart+gdim+1];
      }
      else
      {
        // Any other vertex is cut out by copying everything before it and shifting the rest down
        // by dim.
        for (int i=0; i < oordStart+offset; i++)
          ordinates[i] = oords[i];
        for (int i=oordStart+offset; i < ordinates.length; i++)
          ordinates[i] = oords[i+dim];
      }
    }
    else
    {
      for (int i=0; i < oordStart+offset; i++)
        ordinates[i] = oords[i];
      for (int i=oordStart+offset; i < ordinates.length; i++)
        ordinates[i] = oords[i+dim];
    }

    // Every triplet after the picked one starts dim ordinates earlier.
    for (int i=eiStart + 3; i< elemInfo.length; i += 3) elemInfo[i] -= dim;

    return new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                         elemInfo, ordinates);
  }

  /**
   * Deletes several picked vertices at once. Each picked vertex is first overwritten with NaN in a
   * copy of its element. Then every non-point element is rebuilt from the values that are not NaN,
   * and finally the kept elements are merged under fresh triplets. Rebuilt lines lose any arc
   * interpretation and become (1,2,1); rebuilt polygons get straight 1003 and 2003 rings only.
   * Point elements pass through unchanged.
   */
  public static JGeometry removeVertexes(JGeometry geom, JGeometrySegmentPoint[] interPTs)
  {
    if (geom == null || interPTs == null || interPTs.length == 0) return null;

    int dim = geom.getDimensions();

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_MULTIPOINT)
      return null;

    double[] oords = geom.getOrdinatesArray();
    if (oords == null) return null;
    int[] eInfo = geom.getElemInfo();
    if (eInfo == null) return null;

    // geom.getElements is JGeometry's own splitter, and the loop index over its 0-based order is
    // what the picked element indexes are compared with.
    JGeometry[] elems = geom.getElements();
    if (elems == null || elems.length == 0) return null;

    ArrayList<JGeometry> outelems = new ArrayList<JGeometry>();

    boolean hasPoint = false, hasLine = false, hasPolygon = false;
    for (int i=0; i < elems.length; i++)
    {
      JGeometry elem = elems[i];

      if (elem.getType() != JGeometry.GTYPE_POINT)
      {
        // Copies are edited, so marking vertices never writes into the element's own arrays.
        double[] eloords = new double[elem.getOrdinatesArray().length];
        System.arraycopy(elem.getOrdinatesArray(), 0, eloords, 0, eloords.length);

        int[] elinfo = new int[elem.getElemInfo().length];
        System.arraycopy(elem.getElemInfo(), 0, elinfo, 0, elinfo.length);

        int nelems = elinfo.length/3;

        //check for each input segmentPoint if it belong to this element
        for (int k=0; k < interPTs.length; k++)
        {
          int elemIndex = interPTs[k].getSegment().getElementIndex();
          if (elemIndex == i) //the segmentPoint belong to the element to process
          {
            int segIndex = interPTs[k].getSegment().getSegmentIndex();
            int subelemIndex = interPTs[k].getSegment().getSubElementIndex();

            int offset = 0;
            // For a picked piece, the vertex position is measured from that piece's 0-based start,
            // read from the element's own triplets.
            if (subelemIndex > 0) offset = elinfo[3*subelemIndex]-1;

            //the removed segmentPoint is set to NaN
            if (interPTs[k].getPointLocation() == 0)
            {
              eloords[dim*segIndex + offset] = Double.NaN;
              eloords[dim*segIndex + 1 + offset] = Double.NaN;
            }
            else
            {
              // Any location other than 0, location 2 included, marks the segment's end vertex,
              // one vertex after its start.
              eloords[dim*segIndex + offset + dim] = Double.NaN;
              eloords[dim*segIndex + 1 + offset + dim] = Double.NaN;
            }
          }
        }

        //decide whether the element should be removed
        boolean discard = true;

        // extRingEnd is the exclusive 0-based end of the exterior ring: the second triplet's
        // 1-based offset minus one, or the array length for a single ring. The element is
        // discarded only when every exterior-ring ordinate is NaN.
        int extRingEnd = eloords.length;
        if (nelems > 1) extRingEnd = elinfo[3] - 1;

        for (int j=0; j < eloords.length; j++)
          if (j == extRingEnd) break; //ignore the internal rings
          else if (!Double.isNaN(eloords[j])) {discard = false; break;}
        if (discard) continue;

        //at least one vertex is not NaN => rebuild the element

        ArrayList<Double> coords = new ArrayList<Double>();
        ArrayList<Integer> info = new ArrayList<Integer>();

        if (elem.getType() == JGeometry.GTYPE_CURVE)
        {
          // A rebuilt line keeps each vertex whose x is not NaN, with all its ordinates. With
          // fewer than two surviving vertices the line is dropped.
          for (int j=0; j < eloords.length/dim; j++)
            if (!Double.isNaN(eloords[j*dim]))
              for (int k = 0; k < dim; k++)
                coords.add(new Double(eloords[j*dim+k]));
          if (coords.size() == 0 || coords.size()/dim < 2) continue;

          double[] loords = new double[coords.size()];
          for (int j=0; j < coords.size(); j++) loords[j] = coords.get(j).doubleValue();
          outelems.add(new JGeometry(JGeometry.GTYPE_CURVE+geom.getDimensions()*1000, geom.getSRID(),
                                     new int[]{1,2,1}, loords));
          hasLine = true;
        }
        else //polygon
        {
          // A ring needs four vertices, counting the closing one. With fewer left, the exterior
          // ring and so the whole polygon element is dropped.
          int extPts = 0;
           for (int j = 0; j < extRingEnd; j+=dim)
            if (!Double.isNaN(eloords[j])) extPts++;
          if (extPts < 4) continue;

          info.add(new Integer(1)); info.add(new Integer(1003)); info.add(new Integer(1));
          // Surviving exterior ordinates are kept in their order.
          for (int j=0; j < extRingEnd; j++)
            if (!Double.isNaN(eloords[j])) coords.add(new Double(eloords[j]));

          //check last point and first point, add first point if needed
          double xi = coords.get(0).doubleValue();
          double yi = coords.get(1).doubleValue();
          double xf = coords.get(coords.size()-dim).doubleValue();
          double yf = coords.get(coords.size()-dim+1).doubleValue();
          if (xi != xf || yi != yf)
          {
            coords.add(new Double(xi));
            coords.add(new Double(yi));
            // Extra ordinates of the appended closing vertex are filled with 0.
            for (int k=2; k < dim; k++) coords.add(new Double(0));
          }

          // nextOordStart is the 1-based offset the next kept ring will get.
          int nextOordStart = coords.size()+1;

          int pvringEnd = extRingEnd;
          for (int k=1; k < nelems; k++) //for each internal ring
          {
            int intPts = 0;

            int intRingEnd = eloords.length;
            // Each hole runs from the previous ring's end to the next triplet's offset minus one,
            // or to the array end for the last ring.
            if (k < nelems - 1) intRingEnd = elinfo[3*(k+1)] - 1;
            for (int j=pvringEnd; j < intRingEnd; j+=dim)
              if (!Double.isNaN(eloords[j])) intPts++;

            // A hole with fewer than four vertices left is dropped without a triplet, and the scan
            // moves on to the next ring.
            if (intPts < 4) {pvringEnd = intRingEnd; continue;}

            info.add(new Integer(nextOordStart)); info.add(new Integer(2003)); info.add(new Integer(1));

            // xi and yi collect the ring's first two surviving values, taken as its first vertex's
            // x and y for the closure check.
            xi = Double.NaN; yi = Double.NaN;
            for (int j=pvringEnd; j < intRingEnd; j++)
              if (!Double.isNaN(eloords[j]))
              {
                coords.add(new Double(eloords[j]));
                if (Double.isNaN(xi)) xi = eloords[j];
                else if (Double.isNaN(yi)) yi = eloords[j];
              }

            //check last point and first point, add first point if needed
            xf = coords.get(coords.size()-dim).doubleValue();
            yf = coords.get(coords.size()-dim+1).doubleValue();
            if (xi != xf || yi != yf)
            {
              coords.add(new Double(xi));
              coords.add(new Double(yi));
              for (int m=2; m < dim; m++) coords.add(new Double(0));
            }
            nextOordStart = coords.size()+1;

            pvringEnd = intRingEnd;
          }

          double[] loords = new double[coords.size()];
          for (int j=0; j < coords.size(); j++) loords[j] = coords.get(j).doubleValue();
          int[] linfos = new int[info.size()];
          for (int j=0; j < info.size(); j++) linfos[j] = info.get(j).intValue();
          outelems.add(new JGeometry(JGeometry.GTYPE_POLYGON+geom.getDimensions()*1000, geom.getSRID(),
                                     linfos, loords));

          hasPolygon = true;
        }
      }
      else
      {
        outelems.add(elems[i]); //keep the point element as is
        hasPoint = true;
      }
    }

    //determine output geom type
    if (outelems.size() == 0) return null;
    // The merged gtype follows getGeometryType: one kind gives a single or multi type by count,
    // and mixed kinds give a collection.
    int outputType = getGeometryType(outelems);

    //merge elements into one geometry
    int numOords = 0;
    // Sizes the merged ordinate array; kept points without an ordinate array count dim ordinates
    // from their point field.
    for (int i = 0; i < outelems.size(); i++)
    {
      JGeometry g = outelems.get(i);
      double[] goords = g.getOrdinatesArray();
      if (g.getType() == JGeometry.GTYPE_POINT)
      {
        if (goords == null) numOords += dim;
        else numOords += goords.length;
      }
      else numOords += goords.length;
    }
    double[] outOords = new double[numOords];
    int count = 0;
    for (int i = 0; i < outelems.size(); i++)
    {
      JGeometry g = outelems.get(i);
      double[] goords = g.getOrdinatesArray();
      if (g.getType() == JGeometry.GTYPE_POINT)
      {
        if (goords == null)
        {
          // Points kept from geom.getElements may hold their coordinates only in the point field,
          // which getPoint reads.
          double[] pts = g.getPoint();
          for (int k=0; k < pts.length; k++) outOords[count++] = pts[k];
        }
        else
          for (int k =0; k < goords.length; k++)
            outOords[count++] = goords[k];
      }
      else
        for (int k =0; k < goords.length; k++)
          outOords[count++] = goords[k];
    }

    int numEinfo = 0;
    for (int i = 0; i < outelems.size(); i++)
    {
      JGeometry g = outelems.get(i);
      int[] ginfo = g.getElemInfo();
      if (g.getType() == JGeometry.GTYPE_POINT)
      {
        if (ginfo == null) numEinfo += 3;
        else numEinfo += ginfo.length;
      }
      else numEinfo += ginfo.length;
    }
    int[] outEinfo = new int[numEinfo];
    // offsetOord is the running 1-based offset of the next element in the merged ordinates.
    int offsetOord = 1, offsetEinfo = 0;
    for (int i = 0; i < outelems.size(); i++)
    {
      JGeometry g = outelems.get(i);
      int[] ginfo = g.getElemInfo();
      double[] goords = g.getOrdinatesArray();

      // Every kept element gets fresh triplets instead of its own: points (offset,1,1), lines
      // (offset,2,1), and polygon rings with 1003 for the first ring and 2003 after it, all with
      // interpretation 1.
      outEinfo[offsetEinfo] = offsetOord;

      if (g.getType() == JGeometry.GTYPE_POINT)
      {
        outEinfo[offsetEinfo+1] = 1;
        outEinfo[offsetEinfo+2] = 1;
        offsetOord += dim;
        offsetEinfo += 3;
      }
      else if (g.getType() == JGeometry.GTYPE_CURVE)
      {
        outEinfo[offsetEinfo+1] = 2;
        outEinfo[offsetEinfo+2] = 1;
        offsetOord += goords.length;
        offsetEinfo += 3;
      }
      else //polygon
      {
        int nelems = ginfo.length / 3;
        for (int k=0; k < nelems; k++)
        {
          outEinfo[offsetEinfo] = offsetOord;
          outEinfo[offsetEinfo+2] = 1;
          if (k==0) outEinfo[offsetEinfo+1] = 1003;
          else outEinfo[offsetEinfo+1] = 2003;

          // Ring lengths come from the rebuilt polygon's own offsets. Example: a point followed by
          // a 2D polygon with two 10-ordinate rings gets (1,1,1),(3,1003,1),(13,2003,1).
          if (k == nelems-1)
            offsetOord += (goords.length - ginfo[3*k]+1);
          else
            offsetOord += (ginfo[3*(k+1)] - ginfo[3*k]);

          offsetEinfo += 3;
        }
      }
    }

    return new JGeometry(outputType+geom.getDimensions()*1000, geom.getSRID(),
                         outEinfo, outOords);
  }


  /**
   * Moves a point element to newPT. This works only for point, multipoint and collection
   * geometries and only when the picked segment is of point type. The coordinate layout decides
   * where x and y are written; for a single oriented point only its base, ordinates 0 and 1, is
   * rewritten.
   */
  public static JGeometry movePoint(JGeometry geom, JGeometrySegmentPoint interPT,
                                     Point2D newPT)
  {
    if (geom == null || interPT == null || newPT == null) return null;

    int gtype = geom.getType();
    if (gtype != JGeometry.GTYPE_POINT && gtype != JGeometry.GTYPE_MULTIPOINT &&
        gtype != JGeometry.GTYPE_COLLECTION)
      return null;

    JGeometrySegment segment = interPT.getSegment();
    Point2D point = interPT.getPoint();
    if (segment == null || point == null) return null;

    if (segment.getSegmentType() != JGeometrySegment.POINT_TYPE)
      return null;

    int dim = geom.getDimensions();

    double[] oords = geom.getOrdinatesArray();
    int[] eInfo = geom.getElemInfo();
    int[] elemInfo = null;
    double[] ordinates = null;
    // Copies are made only when both arrays exist; points kept in the point field have neither.
    if (eInfo != null && oords != null)
    {
      elemInfo = new int[eInfo.length];
      System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);
      ordinates = new double[oords.length];
      System.arraycopy(oords, 0, ordinates, 0, oords.length);
    }

    if (gtype == JGeometry.GTYPE_POINT)
    {
      if (!geom.isOrientedPoint()) //simple and multi points
      {
        if (oords == null) //point originally created with setX-setY methods
        {
          // For a point in the point field, getFirstPoint gives its 2 or 3 coordinates, and the
          // array length picks the matching constructor, which keeps z.
          double[] ptoords = geom.getFirstPoint();
          ptoords[0] = newPT.getX();
          ptoords[1] = newPT.getY();
          if (ptoords.length == 2)
            return new JGeometry(ptoords[0],ptoords[1], geom.getSRID());
          else
            return new JGeometry(ptoords[0],ptoords[1],ptoords[2], geom.getSRID());
        }
        else //point originally created using arrays
        {
          if (eInfo == null) return null;
          ordinates[0] = newPT.getX();
          ordinates[1] = newPT.getY();
          return new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                               elemInfo, ordinates);
        }
      }
      else //oriented point case, use arrays to build the new point
      {
        if (oords == null || eInfo == null) return null;
        ordinates[0] = newPT.getX();
        ordinates[1] = newPT.getY();
        return new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                             elemInfo, ordinates);
      }
    }
    else if (gtype == JGeometry.GTYPE_MULTIPOINT) //multi point
    {
      if (eInfo == null || oords == null) return null;
      int elemIndex = segment.getElementIndex();
      // In a multipoint the picked element index counts points, so its x sits at elemIndex*dim;
      // the second point of a 2D multipoint is at index 2.
      ordinates[elemIndex*dim] = newPT.getX();
      ordinates[elemIndex*dim + 1] = newPT.getY();
      return new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                           elemInfo, ordinates);
    }
    else if (gtype == JGeometry.GTYPE_COLLECTION) //mixed geometries in collection
    {
      if (eInfo == null || oords == null) return null;
      int elemIndex = segment.getElementIndex();
      // In a collection the point's ordinate start is looked up through getElementsInfo with the
      // 1-based position.
      JGeometryElementInfo[] elemsInfo = getElementsInfo(geom, elemIndex + 1);
      if (elemsInfo == null || elemsInfo.length == 0) return null;
      int oordStart = elemsInfo[0].getElementOordStart();
      ordinates[oordStart] = newPT.getX();
      ordinates[oordStart+1] = newPT.getY();
      return new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                           elemInfo, ordinates);
    }

    return null;
  }


  //If "position" argument equals -1, all elements of the geometry are returned
  //in a JGeometryElementInfo array.
  public static JGeometryElementInfo[] getElementsInfo(JGeometry geometry, int position)
  {
    // Walks the triplets exactly like getElements, but instead of building geometries it records,
    // for each atomic element, its gtype, list position, first and last triplet index, and first
    // and last ordinate index. All ends are inclusive (next offset minus 2). position is 1-based,
    // with -1 for all. A single point, line or polygon yields its one entry, covering the whole
    // geometry, for any position up to 1.
    if (geometry == null) return null;
    int[] elemInfo = geometry.getElemInfo();
    double[] ordinates = geometry.getOrdinatesArray();
    int dim = geometry.getDimensions();

    ArrayList al = new ArrayList();
    JGeometryElementInfo elinfo = null;
    int ecount = 0;
    int gtype = geometry.getType();
    if ((gtype == JGeometry.GTYPE_CURVE) || (gtype == JGeometry.GTYPE_POLYGON) ||
        (gtype == JGeometry.GTYPE_POINT))
    {
      if (gtype == JGeometry.GTYPE_POINT)
      {
        elinfo = new JGeometryElementInfo();
        // A point with both arrays spans them fully; a point kept in the point field gets -1 for
        // all ranges.
        if (elemInfo != null && ordinates != null)
          elinfo.setInfo(gtype, al.size(), 0, elemInfo.length-1, 0, ordinates.length-1);
        else
          elinfo.setInfo(gtype, al.size(), -1, -1, -1, -1); //point created using setX-setY methods

      }
      else
      {
        if (elemInfo == null || ordinates == null) return null;
        elinfo = new JGeometryElementInfo();
        elinfo.setInfo(gtype, al.size(), 0, elemInfo.length-1, 0, ordinates.length-1);
      }

      al.add(elinfo);
      ecount++;
    }
    else if ((gtype == JGeometry.GTYPE_MULTIPOLYGON) ||
            (gtype == JGeometry.GTYPE_MULTICURVE) ||
            (gtype == JGeometry.GTYPE_COLLECTION) ||
            (gtype == JGeometry.GTYPE_MULTIPOINT))
    {
      // Multi and collection types need both arrays. The loop classifies each triplet by etype,
      // and i is advanced by hand past sub-element triplets and interior rings, so each iteration
      // starts at a new atomic element.
      if (elemInfo == null || ordinates == null) return null;

      int egtype     = 0;
      int eistart = 0;
      int start = 0;
      int eiend = 0;
      int end = 0;
      for (int i=0; i < elemInfo.length; i+=3)
      {
        if ((elemInfo[i+1] == 2) ) // line string element
        {
          // ecount counts the atomic elements seen so far. An entry is recorded when ecount equals
          // the wanted position or when all are wanted, and reaching the position ends the loop by
          // pushing i past the array.
          if (++ecount == position || position == -1)
          {
            egtype = JGeometry.GTYPE_CURVE; // line string

            start  = elemInfo[i]-1; //index of first  ordinate
            // The last ordinate is the next triplet's 1-based offset minus 2; the final element
            // runs to the array end.
            if (i+3 < elemInfo.length) {end = elemInfo[i+3] - 2;} //index of last ordinate
            else {end = ordinates.length-1;}

            elinfo = new JGeometryElementInfo();
            elinfo.setInfo(egtype, al.size(), i, i+2, start, end);
            al.add(elinfo);
          }
          if (ecount == position) i = elemInfo.length; //break if desired position is reached
        }
        else if ((elemInfo[i+1] == 4) ) // compound line string
        {
          ++ecount; //do not band the internal elements of a line compound
          // A compound line counts as one element; its header's interpretation is the number of
          // piece triplets that follow, and those are skipped.
          int subElems = elemInfo[i+2];
          if (ecount == position || position == -1)
          {
            egtype = JGeometry.GTYPE_CURVE; // line string
            eistart = i;
            start  = elemInfo[i]-1; //index of first  ordinate

            // The triplet range ends just before the next element's triplet, and the ordinate
            // range ends one ordinate before that element's offset.
            if (i+3+3*subElems < elemInfo.length) //another element exists in elem info
            {
              end = elemInfo[i+3+3*subElems] - 2; //index of last ordinate
              eiend = i+3+3*subElems-1;
            }
            else //this is the last element of the geometry
            {
              end = ordinates.length-1;
              eiend = elemInfo.length-1;
            }

            elinfo = new JGeometryElementInfo();
            elinfo.setInfo(egtype, al.size(), eistart, eiend, start, end);
            al.add(elinfo);
          }
          if (ecount == position) i = elemInfo.length; //break if desired position is reached
          else i += (3*subElems); //skip sub-elements
        }
        else if ((elemInfo[i+1] == 1003) ||
                (elemInfo[i+1] == 1005) ||
                (elemInfo[i+1] == 3) || //compatibility etypes
                (elemInfo[i+1] == 5)) //compatibility etypes
        {
          // A polygon element starts with an exterior ring (1003 or 1005, or the compatibility
          // etypes 3 or 5) and absorbs the interior rings that follow it.
          ++ecount;
          egtype = JGeometry.GTYPE_POLYGON;
          int top_e = elemInfo[i+1];
          eistart = i;
          start  = elemInfo[i]-1; //index of first  ordinate

          boolean hasMore = false;

          // For a straight exterior ring with more triplets after it, the element provisionally
          // ends before the next triplet; the loop below extends it across any interior rings.
          if ((top_e == 3 ||
               top_e == 1003) &&
               i+3 < elemInfo.length) //another element exists in elem info
          {
            end = elemInfo[i+3] - 2; //index of last ordinate
            eiend = i+3-1;
            hasMore = true;
          }
          else if ((top_e == 5 ||
                   top_e == 1005) &&
                    i+3+3*elemInfo[i+2] < elemInfo.length) //another element exists in elem info
          {
            // A compound exterior ring first skips its piece triplets, so i points at its last
            // piece.
            int subElems = elemInfo[i+2];
            end = elemInfo[i+3+3*subElems] - 2;
            eiend = i+3+3*subElems-1;
            hasMore = true;
            i += (3*subElems); //skip sub-elements
          }
          else //this is the unique polygon in the geometry or at the end of the geometry
          {
            end = ordinates.length-1;
            eiend = elemInfo.length-1;
          }

          boolean inner = true;
          // Interior rings (2003, or compound 2005 with their pieces) are absorbed one at a time,
          // each moving the element's ends forward; the first triplet of another etype stops the
          // scan. Example: triplets (1,1003,1),(11,2003,1),(21,1003,1) in 2D give a first element
          // spanning triplet indexes 0 to 5 and ordinates 0 to 19.
          while (hasMore && inner) //interior rings
          {
            if (i+3+1 < elemInfo.length) //another element exists in elem info
            {
              int nexte = elemInfo[i+3+1];
              if (nexte == 2003) //interior ring
              {
                i += 3;
                if (i+3 < elemInfo.length) //another element exists in elem info
                {
                  end = elemInfo[i+3] - 2; //index of last ordinate
                  eiend = i+3-1;
                  inner = true;
                }
                else //this is the unique polygon in the geometry or at the end of the geometry
                {
                  end = ordinates.length-1;
                  eiend = elemInfo.length-1;
                  inner = true;
                }
              }
              else if (nexte == 2005) //compound interior ring
              {
                i += 3;
                int isubElems = elemInfo[i+2];
                if (i+3+3*isubElems < elemInfo.length) //another element exists in elem info
                {
                  end = elemInfo[i+3+3*isubElems] - 2; //index of last ordinate
                  eiend = i+3+3*isubElems-1;
                  inner = true;
                }
                else //this is the unique polygon in the geometry or at the end of the geometry
                {
                  end = ordinates.length-1;
                  eiend = elemInfo.length-1;
                  inner = false;
                }
                i += (3*isubElems); //skip sub-elements
              }
              else inner = false; //not an interior ring; break
            }
            else hasMore = false; //no more element exists in elem info; break
          }

          if (ecount == position || position == -1)
          {
            elinfo = new JGeometryElementInfo();
            elinfo.setInfo(egtype, al.size(), eistart, eiend, start, end);
            al.add(elinfo);
          }
          if (ecount == position) {  i = elemInfo.length; }//break if desired position is reached
        }
        else if ((elemInfo[i+1] == 1)) //point element
        {
          // For a point triplet the interpretation is how many points it holds, a multipoint
          // cluster; values below 1 abort with null.
          int eitpr = elemInfo[i+2];
          egtype = JGeometry.GTYPE_POINT;

          start  = elemInfo[i]-1; //index of first  ordinate
          boolean isOriPoint = false;

          if (eitpr < 1) return null; //unexpected value

          if (i+3 < elemInfo.length) //there are more ETypes
          {
            // A single point followed by a triplet with etype 1 and interpretation 0 is treated as
            // an oriented point, the second triplet holding its vector.
            if (eitpr == 1 && elemInfo[i+4] == 1 && elemInfo[i+5] == 0)
              //point is potentially an oriented point
              isOriPoint = true;

            if (isOriPoint && i+6 < elemInfo.length) //there are more ETypes
            {
              // An oriented point ends just before the next triplet's offset, or at the array end.
              end = elemInfo[i+6]-2; //index of last ordinate
            }
            else if (isOriPoint) //last ETypes could represent an oriented point
            {
              end = ordinates.length-1;
            }
          }

          for (int j = 0; j < eitpr; j++)
          {
            ecount++;
            // Plain 2D and 3D points get one entry each over their dim ordinates, with start
            // advancing by dim per point. Oriented points skip these branches whatever the
            // dimension and land in the last branch.
            if (dim == 2 && !isOriPoint) //2D
            {
              if (ecount == position || position == -1)
              {
                elinfo = new JGeometryElementInfo();
                elinfo.setInfo(egtype, al.size(), i, i+2, start, start+1);
                al.add(elinfo);
              }
              if (ecount == position) { j = eitpr; i=elemInfo.length; } //end of loop if desired position is reached
              else {start += 2;}
            }
            else if (dim == 3 && !isOriPoint) //3D
            {
              if (ecount == position || position == -1)
              {
                elinfo = new JGeometryElementInfo();
                elinfo.setInfo(egtype, al.size(), i, i+2, start, start+2);
                al.add(elinfo);
              }
              if (ecount == position) { j = eitpr; i=elemInfo.length; }//end of loop if desired position is reached
              else {start += 3;}
            }
            else //other dimension
            {
              if (!isOriPoint) //simple point
              {
                if (ecount == position || position == -1)
                {
                  int[] eia = new int[3];
                  eia[0] = 1;
                  eia[1] = 1;
                  eia[2] = 1;
                  elinfo = new JGeometryElementInfo();
                  elinfo.setInfo(egtype, al.size(), i, i+2, start, start+dim-1);
                  al.add(elinfo);
                }
                if (ecount == position) { j = eitpr; i=elemInfo.length; }//end of loop if desired position is reached
                else {start += dim;}
              }
              else if (isOriPoint) //oriented point (compound point)
              {
                if (ecount == position || position == -1)
                {
                  elinfo = new JGeometryElementInfo();
                  // An oriented point's entry spans both of its triplets and runs to end. Stepping
                  // i by 3 here, plus the loop's own step, moves past the vector triplet.
                  elinfo.setInfo(egtype, al.size(), i, i+5, start, end);
                  al.add(elinfo);
                }
                if (ecount == position) { j = eitpr; i=elemInfo.length; }//end of loop if desired position is reached
                else {i += 3;}
              }
            }
          }
        }
        else
        {
          i +=3; //skip unsupported etypes
        }
      }
    }
    else
    {
      return null; //unexpected case
    }

    // Position -1 returns every entry; a position above the element count, or a geometry with no
    // elements counted, gives null. In the multi branch a position of 0 matches nothing and gives
    // an empty array.
    if ((position <= ecount) && (ecount != 0))//returns the element at the specified position
    {
      JGeometryElementInfo[] jga = new JGeometryElementInfo[al.size()];
      return (JGeometryElementInfo[]) al.toArray(jga);
    }
    else return null;
  }


  // Returns all elements of the geometry as a JGeometry array.
  public static JGeometry[] getElements(JGeometry geometry)
  {
    // A null geometry gives null; otherwise every atomic element is returned.
    if (geometry == null) return null;
    return getElements(geometry, -1);
  }


  // Returns the element of the geometry at the specified position as JGeometry
  // If position = -1, all elements are returned in a JGeometry array.
  public static JGeometry[] getElements(JGeometry geometry, int position)
  {
    // Same triplet walk as getElementsInfo, but here ordinate ends are exclusive (next offset
    // minus 1) and triplet ends point one past the element, because makeElementGeometry copies
    // half-open ranges. A single point, line or polygon geometry is returned itself, not copied.
    if (geometry == null) return null;

    ArrayList al = new ArrayList();
    JGeometry geom = null;
    int ecount = 0;

    int gtype = geometry.getType();
    int[] elemInfo = geometry.getElemInfo();
    double[] ordinates = geometry.getOrdinatesArray();
    int dim = geometry.getDimensions();
    int typeOffset =1000*dim;
    int srid = geometry.getSRID();

    if ((gtype == JGeometry.GTYPE_CURVE) || (gtype == JGeometry.GTYPE_POLYGON) ||
        (gtype == JGeometry.GTYPE_POINT))
    {
      al.add(geometry);
      ecount++;
    }
    else if ((gtype == JGeometry.GTYPE_MULTIPOLYGON) ||
            (gtype == JGeometry.GTYPE_MULTICURVE) ||
            (gtype == JGeometry.GTYPE_COLLECTION) ||
            (gtype == JGeometry.GTYPE_MULTIPOINT))
    {
      if (elemInfo == null || ordinates == null) return null;

      int egtype     = 0;
      int eistart = 0;
      int start = 0;
      int eiend = 0;
      int end = 0;
      for (int i=0; i < elemInfo.length; i+=3)
      {
        if ((elemInfo[i+1] == 2) ) // line string element
        {
          if (++ecount == position || position == -1)
          {
            egtype = JGeometry.GTYPE_CURVE; // line string
            start  = elemInfo[i]-1; //index of first  ordinate
            if (i+3 < elemInfo.length) {end = elemInfo[i+3] - 1;} //index after the last ordinate
            else {end = ordinates.length;}
            // Line elements also carry over the source's LRM dimension; the polygon and point
            // elements built here do not set it.
            geom = makeElementGeometry(geometry, egtype+typeOffset, i, i+3, start, end);
            geom.setLRMDimension(geometry.getLRMDimension());
            al.add(geom);
          }
          if (ecount == position) i = elemInfo.length; //break if desired position is reached
        }
        else if ((elemInfo[i+1] == 4) ) // compound line string
        {
          ++ecount; //do not band the internal elements of a line compound
          int subElems = elemInfo[i+2];
          if (ecount == position || position == -1)
          {
            egtype = JGeometry.GTYPE_CURVE; // line string
            eistart = i;
            start  = elemInfo[i]-1; //index of first  ordinate

            if (i+3+3*subElems < elemInfo.length) //another element exists in elem info
            {
              end = elemInfo[i+3+3*subElems] - 1; //index after the last ordinate
              eiend = i+3+3*subElems;
            }
            else //this is the last element of the geometry
            {
              end = ordinates.length;
              eiend = elemInfo.length;
            }

            geom = makeElementGeometry(geometry, egtype+typeOffset, eistart, eiend, start, end);
            geom.setLRMDimension(geometry.getLRMDimension());
            al.add(geom);
          }
          if (ecount == position) i = elemInfo.length; //break if desired position is reached
          else i += (3*subElems); //skip sub-elements
        }
        else if ((elemInfo[i+1] == 1003) ||
                (elemInfo[i+1] == 1005) ||
                (elemInfo[i+1] == 3) ||  //compatibility etypes
                (elemInfo[i+1] == 5)) //compatibility etypes
        {
          // Polygon elements gather the exterior ring and the following interior rings exactly as
          // in getElementsInfo; the copied triplets are rebased to start at offset 1.
          ++ecount;
          egtype = JGeometry.GTYPE_POLYGON; // polygon
          int top_e = elemInfo[i+1];
          eistart = i;
          start  = elemInfo[i]-1; //index of first  ordinate

          boolean hasMore = false;

          if ((top_e == 3 ||
               top_e == 1003) &&
               i+3 < elemInfo.length) //another element exists in elem info
          {
            end = elemInfo[i+3] - 1; //index after the last ordinate
            eiend = i+3;
            hasMore = true;
          }
          else if ((top_e == 5 ||
                   top_e == 1005) &&
                   i+3+3*elemInfo[i+2] < elemInfo.length) //another element exists in elem info
          {
            int subElems = elemInfo[i+2];
            end = elemInfo[i+3+3*subElems] - 1;
            eiend = i+3+3*subElems;
            hasMore = true;
            i += (3*subElems); //skip sub-elements
          }
          else //this is the unique polygon in the geometry or at the end of the geometry
          {
            end = ordinates.length;
            eiend = elemInfo.length;
          }

          boolean inner = true;
          while (hasMore && inner) //interior rings
          {
            if (i+3+1 < elemInfo.length) //another element exists in elem info
            {
              int nexte = elemInfo[i+3+1];
              if (nexte == 2003) //interior ring
              {
                i += 3;
                if (i+3 < elemInfo.length) //another element exists in elem info
                {
                  end = elemInfo[i+3] - 1; //index after the last ordinate
                  eiend = i+3;
                  inner = true;
                }
                else //this is the unique polygon in the geometry or at the end of the geometry
                {
                  end = ordinates.length;
                  eiend = elemInfo.length;
                  inner = true;
                }
              }
              else if (nexte == 2005) //compound interior ring
              {
                i += 3;
                int isubElems = elemInfo[i+2];
                if (i+3+3*isubElems < elemInfo.length) //another element exists in elem info
                {
                  end = elemInfo[i+3+3*isubElems] - 1; //index after the last ordinate
                  eiend = i+3+3*isubElems;
                  inner = true;
                }
                else //this is the unique polygon in the geometry or at the end of the geometry
                {
                  end = ordinates.length;
                  eiend = elemInfo.length;
                  inner = false;
                }
                i += (3*isubElems); //skip sub-elements
              }
              else inner = false; //not an interior ring; break
            }
            else {hasMore = false; } //no more element exists in elem info; break
          }

          if (ecount == position || position == -1)
          {
            geom =  makeElementGeometry(geometry, egtype+typeOffset, eistart, eiend, start, end);
            al.add(geom);
          }
          if (ecount == position) {  i = elemInfo.length; }//break if desired position is reached
        }
        else if ((elemInfo[i+1] == 1)) //point element
        {
          int eitpr = elemInfo[i+2];
          egtype = JGeometry.GTYPE_POINT; // point

          start  = elemInfo[i]-1; //index of first  ordinate
          boolean isOriPoint = false;

          if (eitpr < 1) return null; //unexpected value

          if (i+3 < elemInfo.length) //there are more ETypes
          {
            if (eitpr == 1 && elemInfo[i+4] == 1 && elemInfo[i+5] == 0)
            {
              //point is potentially an oriented point
              isOriPoint = true;
            }

            if (isOriPoint && i+6 < elemInfo.length) //there are more ETypes
            {
              end = elemInfo[i+6]-1; //index after the last ordinate
            }
            else if (isOriPoint) //last ETypes could represent an oriented point
            {
              end = ordinates.length;
            }
          }

          for (int j = 0; j < eitpr; j++)
          {
            ecount++;
            if (dim == 2 && !isOriPoint) //2D
            {
              if (ecount == position || position == -1)
              {
                // Plain 2D and 3D points are built with the point constructor; append and
                // removeVertexes read such points through getPoint when they have no ordinate
                // array.
                geom =  new JGeometry(ordinates[start], ordinates[start+1], srid);
                al.add(geom);
              }
              if (ecount == position) { j = eitpr; i=elemInfo.length; } //end of loop if desired position is reached
              else {start += 2;}
            }
            else if (dim == 3 && !isOriPoint) //3D
            {
              if (ecount == position || position == -1)
              {
                geom =  new JGeometry(ordinates[start], ordinates[start+1],
                ordinates[start+2], srid);
                al.add(geom);
              }
              if (ecount == position) { j = eitpr; i=elemInfo.length; }//end of loop if desired position is reached
              else {start += 3;}
            }
            else //other dimension
            {
              if (!isOriPoint) //simple point
              {
                if (ecount == position || position == -1)
                {
                  int[] eia = new int[3];
                  eia[0] = 1; // starting offset
                  eia[1] = 1; // etype
                  eia[2] = 1; // interpretation
                  double[] eoa = new double[dim];
                  // Points of other dimensions get an explicit (1,1,1) triplet and their dim
                  // ordinates.
                  eoa = getOrdinatesOfElement(geometry, start, start+dim);
                  geom = new JGeometry(egtype+typeOffset, srid, eia, eoa);
                  al.add(geom);
                }
                if (ecount == position) { j = eitpr; i=elemInfo.length; }//end of loop if desired position is reached
                else {start += dim;}
              }
              else if (isOriPoint) //oriented point (compound point)
              {
                if (ecount == position || position == -1)
                {
                  // An oriented point is cut out together with both of its triplets (i to i+6,
                  // exclusive), so the vector stays attached.
                  geom = makeElementGeometry(geometry, egtype+typeOffset, i, i+6, start, end);
                  al.add(geom);
                }
                if (ecount == position) { j = eitpr; i=elemInfo.length; }//end of loop if desired position is reached
                else {i += 3;}
              }
            }
          }
        }
        else
        {
          i +=3; //skip unsupported etypes
        }
      }
    }
    else
    {
      return null; //unexpected case
    }

    if ((position <= ecount) && (ecount != 0))//returns the element at the specified position
    {
      JGeometry[] jga = new JGeometry[al.size()];
      return (JGeometry[]) al.toArray(jga);
    }
    else return null;
  }


  /**
   * Copies ordinates start to end-1 from the geometry's ordinate array.
   */
  private static double[] getOrdinatesOfElement(JGeometry geom, int start, int end)
  {
    if (geom == null) return null;
    double[] ordinates = geom.getOrdinatesArray();
    if (ordinates == null) return null;
    double[] elemOrdArray = new double[end-start];
    int n = 0;
    for (int i=start; i < end; i++)
    {
      elemOrdArray[n] = ordinates[i];
      n = n + 1;
    }
    return elemOrdArray;
  }

  /**
   * Copies the triplets from start up to end (exclusive) and rebases their offsets so that the
   * first becomes 1. Example: (11,1003,1),(21,2003,1) become (1,1003,1),(11,2003,1).
   */
  private static int[] getElemInfoOfElement(JGeometry geom, int start, int end)
  {
    if (geom == null) return null;
    int[] elemInfo = geom.getElemInfo();
    if (elemInfo == null) return null;
    int[] elemInfoArray = new int[end-start];
    int n = 0;
    int offset = elemInfo[start]-1;
    for (int i=start; i < end;i+=3)
    {
      elemInfoArray[n] = elemInfo[i] - offset;
      elemInfoArray[n+1] = elemInfo[i+1];
      elemInfoArray[n+2] = elemInfo[i+2];
      n = n + 3;
    }
    return elemInfoArray;
  }

  /**
   * Builds a standalone element from a half-open triplet range and a half-open ordinate range of
   * geom, with the given full gtype and geom's SRID.
   */
  private static JGeometry makeElementGeometry(JGeometry geom, int egtype, int eistart, int eiend, int start, int end)
  {
    if (geom == null) return null;
    int[] eia = new int[eiend-eistart];
    eia = getElemInfoOfElement(geom, eistart, eiend);
    double[] eoa = new double[end-start];
    eoa = getOrdinatesOfElement(geom, start, end);
    return new JGeometry(egtype, geom.getSRID(), eia, eoa);
  }

  /**
   * Adds a point to a geometry with the same SRID and dimension. A plain point becomes a two-point
   * multipoint, and a plain multipoint grows. An oriented point or multipoint grows by an oriented
   * point. Any other geometry becomes a collection, with the point appended under its own
   * (offset,1,1) triplet.
   */
  public static JGeometry addPoint(JGeometry geom, JGeometry point)
  {
    if (geom == null || point == null) return null;
    if (point.getType() != JGeometry.GTYPE_POINT) return null;
    if (geom.getSRID() != point.getSRID()) return null; //should be the same SRID

    int geomdim = geom.getDimensions();
    if (point.getDimensions() != geomdim) return null; //should be the same dimension

    int ptdim = point.getDimensions();
    // The point's coordinates come from getPoint, which must not be null.
    double[] pts = point.getPoint();
    if (pts == null) return null;

    JGeometry out = null;
    int[] elemInfo = null;
    double[] ordinates = null;

    int type = geom.getType();
    if (type == JGeometry.GTYPE_POINT || type == JGeometry.GTYPE_MULTIPOINT)
    {
      if (!geom.isOrientedPoint() && !geom.isOrientedMultiPoint())
      {
        //simple or multi point
        if (type == JGeometry.GTYPE_POINT)
        {
          elemInfo = new int[3];
          // One triplet with interpretation 2 holds both points, the existing point first.
          elemInfo[0] = 1; elemInfo[1] = 1; elemInfo[2] = 2; //multi point

          ordinates = new double[2 * geomdim];
          double[] geompts = geom.getPoint();
          for (int i = 0; i < geomdim; i++) ordinates[i] = geompts[i];
          for (int i = 0; i < ptdim ; i++) {if (geomdim + i != ordinates.length) ordinates[geomdim + i] = pts[i];}

          int outtype = JGeometry.GTYPE_MULTIPOINT+(geom.getDimensions()*1000);
          out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
        }
        else
        {
          //add the point to the multi point
          int[] eInfo = geom.getElemInfo();
          double[] oords = geom.getOrdinatesArray();
          if (eInfo == null || oords == null) return null;

          elemInfo = null;
          ordinates = new double[oords.length + geomdim];
          System.arraycopy(oords, 0, ordinates, 0, oords.length);
          // A multipoint written as one triplet has its point count raised, e.g. (1,1,3) becomes
          // (1,1,4). A multipoint written as several triplets gets an extra single-point triplet
          // at the former ordinate length plus one.
          if (eInfo.length == 3) //multipoint has 1 etype triplet; increase its point count
          {
            elemInfo = new int[3];
            System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);
            elemInfo[2] += 1;
          }
          else //multipoint has more than 1 etype triplet; add another etype triplet
          {
            elemInfo = new int[eInfo.length+3];
            System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);
            elemInfo[eInfo.length] = oords.length+1;
            elemInfo[eInfo.length+1] = 1; elemInfo[eInfo.length+2] = 1;
          }

          for (int i = 0; i < ptdim; i++) {if (oords.length + i != ordinates.length) ordinates[oords.length + i] = pts[i];}

          int outtype = JGeometry.GTYPE_MULTIPOINT+(geom.getDimensions()*1000);
          out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
        }
      }
      else
      {
        //add the point to the multi point if the points are oriented

        int[] eInfo = geom.getElemInfo();
        double[] oords = geom.getOrdinatesArray();
        if (eInfo == null || oords == null) return null;

        // The new oriented point needs two triplets: the point at the former length plus one, and
        // its vector dim ordinates later. Example in 2D with 4 existing ordinates:
        // (5,1,1),(7,1,0).
        elemInfo = new int[eInfo.length+6];
        System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);
        elemInfo[eInfo.length] = oords.length + 1;
        elemInfo[eInfo.length+1] = 1; elemInfo[eInfo.length+2] = 1;
        elemInfo[eInfo.length+3] = oords.length + 1 + geomdim;
        elemInfo[eInfo.length+4] = 1; elemInfo[eInfo.length+5] = 0;

        double[] orientVector = new double[geomdim];
        orientVector[0] = 1; //default orientation vector
        for (int i = 1; i < geomdim; i++) orientVector[i] = 0;

        JGeometry[] elements = getElements(geom);
        if (elements != null)
        {
          //if the other points in the multi point have a different orientation vector, the default one will be used
          for (int i = 0; i < geomdim; i++) orientVector[i] = oords[geomdim + i];
          if (elements.length > 1)
          {
            boolean useDefaultVector = false;
            boolean stop = false;
            for (int i=1; i<elements.length; i++) //for each sub-points
            {
              for (int j=0; j<geomdim; j++)
              {
                if (orientVector[j] != oords[i*2*geomdim+geomdim+j])
                { useDefaultVector = true; stop = true; break;}
              }

              if (stop) break;
            }

            if (useDefaultVector)
            {
              orientVector[0] = 1; //default orientation vector
              for (int i = 1; i < geomdim; i++) orientVector[i] = 0;
            }
          }
        }

        // Ordinates grow by the point plus its vector.
        ordinates = new double[oords.length + 2*geomdim];
        System.arraycopy(oords, 0, ordinates, 0, oords.length);

        for (int i = 0; i < geomdim; i++)
        {
          ordinates[oords.length + i] = pts[i];
          ordinates[oords.length + i + geomdim] = orientVector[i];
        }

        int outtype = JGeometry.GTYPE_MULTIPOINT+(geom.getDimensions()*1000);
        out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
      }
    }
    else
    {
      int[] eInfo = geom.getElemInfo();
      double[] oords = geom.getOrdinatesArray();
      if (eInfo == null || oords == null) return null;

      // For other geometries the point is appended as a separate element, so a line plus a point
      // becomes a collection even when it started as a single line.
      elemInfo = new int[eInfo.length+3];
      ordinates = new double[oords.length+geomdim];
      System.arraycopy(oords, 0, ordinates, 0, oords.length);
      System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);
      elemInfo[eInfo.length] = oords.length+1;
      elemInfo[eInfo.length+1] = 1; elemInfo[eInfo.length+2] = 1;
      for (int i = 0; i < ptdim; i++) {if (oords.length + i != ordinates.length) ordinates[oords.length + i] = pts[i];}

      int outtype = JGeometry.GTYPE_COLLECTION+(geom.getDimensions()*1000);
      out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
    }

    return out;
  }

  //Converts a point to an oriented point
  //The oriented point vector should have the same dimension as the geometry
  public static JGeometry pointToOrientedPoint(JGeometry geom, double[] orientData)
  {
    // Converts a plain point or multipoint into its oriented form; inputs that are already
    // oriented give null. For a single point, orientData holds one vector of dim values.
    if (geom == null || orientData == null) return null;
    if (geom.getType() != JGeometry.GTYPE_POINT && geom.getType() != JGeometry.GTYPE_MULTIPOINT) return null;
    if (geom.isOrientedPoint() || geom.isOrientedMultiPoint()) return null;

    JGeometry out = null;

    int geomdim = geom.getDimensions();

    int type = geom.getType();
    if (type == JGeometry.GTYPE_POINT)
    {
      //point origin
      double[] geompts = geom.getPoint();
      if (geompts == null) return null;

      //vector should have the same dimension as the point
      if (orientData.length != geomdim)
      {
        System.out.println("Orientation vector size ["+orientData.length+"]"+
              " is not equal to geometry dimension ["+geomdim+"]");
        return null;
      }

      // The oriented layout puts the point at offset 1 and its vector at offset dim+1; in 2D that
      // is (1,1,1),(3,1,0) over [x,y,vx,vy].
      int[] elemInfo = new int[6];
      elemInfo[0] = 1; elemInfo[1] = 1; elemInfo[2] = 1; //point
      elemInfo[3] = geomdim+1; elemInfo[4] = 1; elemInfo[5] = 0; //orientation vector (oriented point)

      double[] ordinates = new double[2 * geomdim];
      for (int i = 0; i < geomdim; i++)
      {
        ordinates[i] = geompts[i];
        ordinates[geomdim + i] = orientData[i];
      }

      int outtype = JGeometry.GTYPE_POINT+(geom.getDimensions()*1000);
      out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
    }
    else
    {
      //multi point origin
      int numPoints = geom.getNumPoints();

      //vector size should be equal to numPoints * geom.getDimensions()
      if (orientData.length != geomdim*numPoints) return null;

      // For a multipoint, orientData holds one vector per point, back to back, and must hold dim
      // values per point.
      int[] eInfo = geom.getElemInfo();
      double[] oords = geom.getOrdinatesArray();
      if (eInfo == null || oords == null) return null;
      int[] elemInfo = new int[6*numPoints];
      // Each point gets its own pair of triplets over an interleaved point, vector layout; two 2D
      // points give (1,1,1),(3,1,0),(5,1,1),(7,1,0).
      for (int i = 0; i < numPoints; i++)
      {
        //create etype and orient vector for each point
        elemInfo[6*i] = 2*geomdim*i+1; elemInfo[6*i+1] = 1; elemInfo[6*i+2] = 1; //oriented points in the multi point
        elemInfo[6*i+3] = 2*geomdim*i+1+geomdim; elemInfo[6*i+4] = 1; elemInfo[6*i+5] = 0; //orientation vector
      }

      double[] ordinates = new double[2*oords.length];

      for (int i=0; i < numPoints; i++)
        for (int j=0; j < geomdim; j++)
        {
          ordinates[2*geomdim*i+j] = oords[geomdim*i+j];
          ordinates[2*geomdim*i+j+geomdim] = orientData[geomdim*i+j];
        }
      int outtype = JGeometry.GTYPE_MULTIPOINT+(geom.getDimensions()*1000);
      out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
    }

    return out;
  }


  //Changes the orientation of an oriented point
  //The oriented point vector should have the same dimension as the geometry
  public static JGeometry changePointOrientation(JGeometry geom, int element, double[] orientData)
  {
    // Replaces the orientation vector of a point, or of one point in an oriented multipoint.
    // element is the 0-based point index and is ignored for single points.
    if (geom == null || orientData == null || element < 0) return null;

    JGeometry out = null;

    int geomdim = geom.getDimensions();

    int type = geom.getType();
    // A single point, oriented or not, is rebuilt in the oriented layout from getPoint and the new
    // vector.
    if (type == JGeometry.GTYPE_POINT)
    {
      //point origin
      double[] geompts = geom.getPoint();

      //vector should have the same dimension as the point
      if (orientData.length != geomdim)
      {
        System.out.println("Orientation vector size ["+orientData.length+"]"+
              " is not equal to geometry dimension ["+geomdim+"]");
        return null;
      }

      int[] elemInfo = new int[6];
      elemInfo[0] = 1; elemInfo[1] = 1; elemInfo[2] = 1; //point
      elemInfo[3] = geomdim+1; elemInfo[4] = 1; elemInfo[5] = 0; //orientation vector (oriented point)

      double[] ordinates = new double[2 * geomdim];
      for (int i = 0; i < geomdim; i++)
      {
        ordinates[i] = geompts[i];
        ordinates[geomdim + i] = orientData[i];
      }

      int outtype = JGeometry.GTYPE_POINT+(geom.getDimensions()*1000);
      out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
    }
    else if (type == JGeometry.GTYPE_MULTIPOINT && geom.isOrientedMultiPoint())
    {
      //multi point origin
      int[] eInfo = geom.getElemInfo();
      double[] oords = geom.getOrdinatesArray();
      if (eInfo == null || oords == null) return null;
      int numPoints = geom.getNumPoints();

      if (element >= numPoints)
      {
        System.out.println("Element index ["+element+"]"+
              " out of geometry elements range.");
        return null;
      }

      //vector should have the same dimension as the point
      if (orientData.length != geomdim)
      {
        System.out.println("Orientation vector size ["+orientData.length+"]"+
              " is not equal to geometry dimension ["+geomdim+"]");
        return null;
      }

      int[] elemInfo = new int[eInfo.length];
      double[] ordinates = new double[oords.length];

      System.arraycopy(oords, 0, ordinates, 0, oords.length);
      System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);

      // Each point's vector follows its base in the interleaved layout; in 2D the vector of point
      // 1 is at ordinates 6 and 7.
      for (int j = 0; j < geomdim; j++)
          ordinates[2*geomdim*element+j+geomdim] = orientData[j];

      int outtype = JGeometry.GTYPE_MULTIPOINT+(geom.getDimensions()*1000);
      out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
    }
    else return null;

    return out;
  }




  /**
   * Appends a line as a new element; addLineOrPolygon decides the resulting gtype.
   */
  public static JGeometry addLine(JGeometry geom, JGeometry line)
  {
    if (geom == null || line == null) return null;
    if (line.getType() != JGeometry.GTYPE_CURVE) return null;
    return addLineOrPolygon(geom, line);
  }

  /**
   * Appends a polygon as a new element; addLineOrPolygon decides the resulting gtype.
   */
  public static JGeometry addPolygon(JGeometry geom, JGeometry polygon)
  {
    if (geom == null || polygon == null) return null;
    if (polygon.getType() != JGeometry.GTYPE_POLYGON) return null;
    return addLineOrPolygon(geom, polygon);
  }

  /**
   * Appends a line's or polygon's triplets and ordinates after the existing ones. The result is a
   * multi-line or multipolygon when the target already holds only that kind, and a collection
   * otherwise; a polygon added to a line gives a collection. Input ordinates are copied vertex by
   * vertex at the target's dimension: extra ordinates are dropped and missing ones stay 0.
   */
  private static JGeometry addLineOrPolygon(JGeometry geom, JGeometry input)
  {
    if (geom == null || input == null) return null;
    if (input.getType() != JGeometry.GTYPE_CURVE && input.getType() != JGeometry.GTYPE_POLYGON) return null;
    if (geom.getSRID() != input.getSRID()) return null; //should be the same SRID

    int[] leinfo = input.getElemInfo(); //input line info
    double[] loords = input.getOrdinatesArray(); //input line ordinates

    if (leinfo == null || loords == null) return null;

    int geomdim = geom.getDimensions();
    int inputdim = input.getDimensions();
    JGeometry out = null;

    int type = geom.getType();
    int outtype = -1;
    if (input.getType() == JGeometry.GTYPE_CURVE)
    {
      outtype = JGeometry.GTYPE_MULTICURVE;
      if (type != JGeometry.GTYPE_CURVE && type != JGeometry.GTYPE_MULTICURVE)
        outtype = JGeometry.GTYPE_COLLECTION;
    }
    else
    {
      outtype = JGeometry.GTYPE_MULTIPOLYGON;
      if (type != JGeometry.GTYPE_POLYGON && type != JGeometry.GTYPE_MULTIPOLYGON)
        outtype = JGeometry.GTYPE_COLLECTION;
    }
    outtype += (geom.getDimensions()*1000);

    //modify the etype table
    if (type == JGeometry.GTYPE_POINT)
    {
      // A point target has no triplets of its own here, so it gets (1,1,1) first and every input
      // offset moves by the point's dim; a 2D point plus a line (1,2,1) gives (1,1,1),(3,2,1).
      int[] elemInfo = new int[3+leinfo.length];
      elemInfo[0] = 1; elemInfo[1] = 1; elemInfo[2] = 1; //initialize the etype table with the point
      //fill the etype table with the line data
      for (int i = 3; i < elemInfo.length; i += 3)
      {
        elemInfo[i] = leinfo[i-3]+geomdim;
        elemInfo[i+1] = leinfo[i-2]; elemInfo[i+2] = leinfo[i-1];
      }

      int lnumpts = loords.length/inputdim;
      double[] ordinates = new double[geomdim+lnumpts*geomdim];
      double[] geompts = geom.getPoint(); //point
      for (int i = 0; i < geomdim; i++) ordinates[i] = geompts[i];
      for (int i = 0; i < lnumpts; i++)
      {
        for (int j = 0; j < inputdim; j++) if (j == geomdim) break;
            else ordinates[geomdim+geomdim*i+j] = loords[inputdim*i+j];
      }

      out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
    }
    else
    {
      int[] eInfo = geom.getElemInfo();
      double[] oords = geom.getOrdinatesArray();
      if (eInfo == null || oords == null) return null;

      int[] elemInfo = new int[eInfo.length+leinfo.length];
      System.arraycopy(eInfo, 0, elemInfo, 0, eInfo.length);
      //add line etype table to the existing one
      for (int i = eInfo.length; i < elemInfo.length; i += 3)
      {
        // Input offsets are shifted by the existing ordinate count, which places the new element
        // right after the old ordinates.
        elemInfo[i] = leinfo[i-eInfo.length]+oords.length;
        elemInfo[i+1] = leinfo[i-eInfo.length+1]; elemInfo[i+2] = leinfo[i-eInfo.length+2];
      }

      int lnumpts = loords.length/inputdim;
      double[] ordinates = new double[oords.length+lnumpts*geomdim];
      System.arraycopy(oords, 0, ordinates, 0, oords.length);
      for (int i = 0; i < lnumpts; i++)
      {
        for (int j = 0; j < inputdim; j++) if (j == geomdim) break;
            else ordinates[oords.length+geomdim*i+j] = loords[inputdim*i+j];
      }

      out = new JGeometry(outtype, geom.getSRID(), elemInfo, ordinates);
    }

    return out;
  }

  /**
   * Removes the element at a 0-based index from a multi or collection geometry when its atomic
   * type equals elemType, and returns a geometry typed after what remains. A point inside a
   * multi-point triplet is removed by lowering that triplet's count; any other element loses its
   * own triplets. Single gtypes, a wrong type or an out-of-range index give null.
   */
  private static JGeometry removeElement(JGeometry geom, int elemIndex, int elemType)
  {
    if (geom == null || elemIndex == -1) return null;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_CURVE  || gtype == JGeometry.GTYPE_POLYGON)
      return null;

    int[] eInfo = geom.getElemInfo();
    double[] oords = geom.getOrdinatesArray();
    if (eInfo == null || oords == null) return null;

    JGeometry[] elems = JGeometryUtil.getElements(geom);
    if (elems == null) return null;

    if (elemIndex >= elems.length) return null;

    JGeometry elem = elems[elemIndex];
    if (elem != null && elem.getType() == elemType)
    {
      JGeometryElementInfo[] elemsInfo = JGeometryUtil.getElementsInfo(geom, elemIndex + 1);
      if (elemsInfo == null || elemsInfo.length == 0) return null;

      int eiStart = elemsInfo[0].getElementInfoStart();
      int eiEnd = elemsInfo[0].getElementInfoEnd();
      int oordStart = elemsInfo[0].getElementOordStart();
      int oordEnd = elemsInfo[0].getElementOordEnd();

      int numpts = 0, numlines = 0, numpols = 0;
      int outputType = -1;
      // The output type is chosen from the remaining elements by the same rules as
      // getGeometryType; removing the only element leaves -1 and gives null.
      for (int i=0; i < elems.length; i++)
      {
        if (i != elemIndex)
        {
          if (elems[i].getType() == JGeometry.GTYPE_POINT) numpts++;
          else if (elems[i].getType() == JGeometry.GTYPE_CURVE) numlines++;
          else if (elems[i].getType() == JGeometry.GTYPE_POLYGON) numpols++;
        }
      }

      if (numpts > 0) //There are points
      {
        if (numlines > 0 || numpols > 0) //There are also lines or polygons: COLLECTION
          outputType = JGeometry.GTYPE_COLLECTION;
        else //There are only points: single point or multipoint
        {
          if (numpts == 1) outputType = JGeometry.GTYPE_POINT;
          else outputType = JGeometry.GTYPE_MULTIPOINT;
        }
      }
      else
      {
        if (numlines > 0) //There are lines or lines + polygons: multi line string or COLLECTION
        {
          if (numpols > 0) //There are also polygons: COLLECTION
            outputType = JGeometry.GTYPE_COLLECTION;
          else //There are only lines: single line string or multi line string
          {
            if (numlines == 1) outputType = JGeometry.GTYPE_CURVE;
            else outputType = JGeometry.GTYPE_MULTICURVE;
          }
        }
        else if (numpols > 0) //There are only polygons: single polygon or multi polygon
        {
          if (numpols == 1) outputType = JGeometry.GTYPE_POLYGON;
          else outputType = JGeometry.GTYPE_MULTIPOLYGON;
        }
      }

      if (outputType == -1)
      {
        System.out.println("Unable to define output geometry type.");
        return null;
      }

      outputType += (geom.getDimensions()*1000);

      // eiextent and ordextent are the number of triplet entries and ordinates the element
      // occupies; offsets of later triplets drop by ordextent.
      int eiextent = eiEnd-eiStart+1;
      int ordextent = oordEnd-oordStart+1;

      int[] elemInfo = null;
      double[] ordinates = null;

      //remove etype table of the element
      if (elemType == JGeometry.GTYPE_POINT && eInfo[eiStart + 2] > 1) //point inside a multi point etype triplet
      {
        // Example: a multipoint (1,1,3) with 6 ordinates losing its middle point keeps (1,1,2) and
        // loses 2 ordinates at index 2. Every later triplet moves down by the removed ordinates.
        elemInfo = new int[eInfo.length];
        for (int i=0; i < eiStart+3; i++) elemInfo[i] = eInfo[i];
        elemInfo[eiStart + 2] -= 1;
        for (int i = eiStart + 3; i < elemInfo.length ; i += 3)
        {
          elemInfo[i] = eInfo[i]-ordextent;
          elemInfo[i + 1] = eInfo[i + 1];
          elemInfo[i + 2] = eInfo[i + 2];
        }
      }
      else //element with its own etype triplet(s)
      {
        // The element's triplets are dropped, and the following ones move up by eiextent with
        // their offsets reduced by ordextent.
        elemInfo = new int[eInfo.length - eiextent];
        for (int i=0; i < eiStart; i++)
          elemInfo[i] = eInfo[i];

        for (int i = eiStart; i < elemInfo.length; i += 3)
        {
          elemInfo[i] = eInfo[i + eiextent]-ordextent;
          elemInfo[i + 1] = eInfo[i + 1 + eiextent];
          elemInfo[i + 2] = eInfo[i + 2 + eiextent];
        }
      }

      // The element's ordinates are cut out and the rest shift down.
      ordinates = new double[oords.length-ordextent];
      for (int i=0; i < oordStart; i++)
          ordinates[i] = oords[i];

      for (int i=oordStart; i < ordinates.length; i++)
          ordinates[i] = oords[i+ordextent];

      return new JGeometry(outputType, geom.getSRID(), elemInfo, ordinates);
    }

    return null;
  }

  /**
   * Rebuilds the geometry from the elements whose 0-based index is not listed. The first kept
   * element is cloned and the rest are added in order with addPoint, addLine or addPolygon, so the
   * result's gtype follows those methods. Nothing kept gives null; if the clone throws, the next
   * kept element becomes the start instead.
   */
  public static JGeometry removeElements(JGeometry geom, int[] elemIndexes)
  {
    if (geom == null || elemIndexes == null || elemIndexes.length == 0) return null;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_CURVE  || gtype == JGeometry.GTYPE_POLYGON)
      return null;

    int[] eInfo = geom.getElemInfo();
    double[] oords = geom.getOrdinatesArray();
    if (eInfo == null || oords == null) return null;

    JGeometry[] elems = JGeometryUtil.getElements(geom);
    if (elems == null) return null;

    JGeometry outGeom = null; //output geometry

    for (int i=0; i < elems.length; i++) //for each element
    {
      boolean toAdd = true;
      for (int j=0; j < elemIndexes.length; j++) //for each index to remove from the result geometry
        if (elemIndexes[j] == i) {toAdd = false; break;}

      if (toAdd)
        if (outGeom == null)
          try {outGeom = (JGeometry)elems[i].clone();} catch(Exception ex) {/*nothing to do*/}
        else
          if (elems[i].getType() == JGeometry.GTYPE_POINT)
            outGeom = JGeometryUtil.addPoint(outGeom, elems[i]);
          else if (elems[i].getType() == JGeometry.GTYPE_CURVE)
            outGeom = JGeometryUtil.addLine(outGeom, elems[i]);
          else if (elems[i].getType() == JGeometry.GTYPE_POLYGON)
            outGeom = JGeometryUtil.addPolygon(outGeom, elems[i]);
    }

    return outGeom;
  }

  /**
   * Removes the point element at a 0-based index; null if that element is not a point.
   */
  public static JGeometry removePoint(JGeometry geom, int elemIndex)
  {
    return removeElement(geom, elemIndex, JGeometry.GTYPE_POINT); //single or multipoint
  }

  /**
   * Removes the line element at a 0-based index; null if that element is not a line.
   */
  public static JGeometry removeLine(JGeometry geom, int elemIndex)
  {
    return removeElement(geom, elemIndex, JGeometry.GTYPE_CURVE); //single or multilines
  }

  /**
   * Removes the polygon element at a 0-based index; null if that element is not a polygon.
   */
  public static JGeometry removePolygon(JGeometry geom, int elemIndex)
  {
    return removeElement(geom, elemIndex, JGeometry.GTYPE_POLYGON); //single or multipolygon
  }

  /**
   * Adds voidPolygon as a new interior ring of the polygon element at a 0-based index. The ring is
   * inserted right after the element's existing rings, with its vertices reversed when needed so
   * that it winds opposite to the exterior ring. The hole must be a single-ring polygon with the
   * same SRID and dimension.
   */
  public static JGeometry addVoidPolygon(JGeometry geom, int elemIndex, JGeometry voidPolygon)
  {
    if (geom == null || elemIndex < 0 || voidPolygon == null) return null;

    if (voidPolygon.getType() != JGeometry.GTYPE_POLYGON) return null; //should be a polygon
    if (geom.getDimensions() != voidPolygon.getDimensions()) return null; //should be the same dimension
    if (geom.getSRID() != voidPolygon.getSRID()) return null; //should be the same SRID

    int[] eInfo = geom.getElemInfo();
    double[] oords = geom.getOrdinatesArray();
    if (eInfo == null || oords == null) return null;

    int[] voidInfo = voidPolygon.getElemInfo();
    if (voidInfo == null || voidPolygon.getOrdinatesArray() == null) return null;
    if (voidInfo.length > 3) return null; //the void polygon must have a single ring

    JGeometry[] elems = JGeometryUtil.getElements(geom);
    if (elems == null) return null;

    if (elemIndex >= elems.length) return null;

    JGeometry elem = elems[elemIndex];
    if (elem != null && elem.getType() == JGeometry.GTYPE_POLYGON)
    {
      JGeometryElementInfo[] elemsInfo = JGeometryUtil.getElementsInfo(geom, elemIndex + 1);
      if (elemsInfo == null || elemsInfo.length == 0) return null;

      int eiEnd = elemsInfo[0].getElementInfoEnd();
      int oordStart = elemsInfo[0].getElementOordStart();
      int oordEnd = elemsInfo[0].getElementOordEnd();

      //determine orientation of exterior ring
      boolean ccwExtRingOrientation = true;
      // The exterior ring's orientation is judged with GeometryUtil.isClockwise over the element's
      // whole ordinate range, oordStart to oordEnd.
      double[] extRingOords = new double[oordEnd-oordStart+1];
      for (int k=oordStart, count = 0; k <= oordEnd; k++) extRingOords[count++] = oords[k];
      if (GeometryUtil.isClockwise(extRingOords)) ccwExtRingOrientation = false;

      int[] elemInfo = null;
      double[] ordinates = null;

      //reverse coordinates of void polygons to match exterior ring orientation
      double[] voidOords = new double[voidPolygon.getOrdinatesArray().length];
      //void polygon has same orientation as exterior ring: reverse void polygon
      if ((!GeometryUtil.isClockwise(voidPolygon.getOrdinatesArray()) && ccwExtRingOrientation) ||
          (GeometryUtil.isClockwise(voidPolygon.getOrdinatesArray()) && !ccwExtRingOrientation))
        voidOords = GeometryUtil.reverseCoordinates(voidPolygon.getOrdinatesArray(), voidPolygon.getDimensions());
      else //no reverse necessary
        System.arraycopy(voidPolygon.getOrdinatesArray(), 0, voidOords, 0, voidPolygon.getOrdinatesArray().length);

      //add etype table of the void polygon to the existing one
      elemInfo = new int[eInfo.length+3];
      ordinates = new double[oords.length+voidOords.length];

      for (int i=0; i <= eiEnd; i++) elemInfo[i] = eInfo[i];
      // The new triplet starts right after the element's last ordinate: an element ending at index
      // 9 gives offset 11 (1-based).
      elemInfo[eiEnd+1] = oordEnd+2; elemInfo[eiEnd+2] = 2003; elemInfo[eiEnd+3] = 1;

      // Triplets after the inserted one are copied from one slot earlier, and their offsets grow
      // by the hole's ordinate count.
      for (int i = eiEnd + 4; i < elemInfo.length ; i += 3)
      {
        elemInfo[i] = eInfo[i - 3]+voidOords.length;
        elemInfo[i + 1] = eInfo[i - 2]; elemInfo[i + 2] = eInfo[i - 1];
      }

      // Ordinates are laid out as the element, then the hole, then everything that followed the
      // element.
      for (int i=0; i <= oordEnd; i++) ordinates[i] = oords[i];
      for (int i=0; i < voidOords.length; i++) ordinates[oordEnd + i + 1] = voidOords[i];
      for (int i=oordEnd+1; i < oords.length; i++) ordinates[i+voidOords.length] = oords[i];

      return new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                           elemInfo, ordinates);
    }

    return null;
  }


  /**
   * Removes one interior ring of a polygon element. elemIndex is the 0-based element and voidIndex
   * the 0-based order among its 2003 triplets. The ring's triplet and ordinates are removed and
   * later offsets are reduced.
   */
  public static JGeometry removeVoidPolygon(JGeometry geom, int elemIndex, int voidIndex)
  {
    if (geom == null || elemIndex < 0 || voidIndex < 0) return null;

    int[] eInfo = geom.getElemInfo();
    double[] oords = geom.getOrdinatesArray();
    if (eInfo == null || oords == null) return null;

    JGeometry[] elems = JGeometryUtil.getElements(geom);
    if (elems == null) return null;

    if (elemIndex >= elems.length) return null;

    JGeometry elem = elems[elemIndex];
    if (elem != null && elem.getType() == JGeometry.GTYPE_POLYGON)
    {
      JGeometryElementInfo[] elemsInfo = JGeometryUtil.getElementsInfo(geom, elemIndex + 1);
      if (elemsInfo == null || elemsInfo.length == 0) return null;

      int eiStart = elemsInfo[0].getElementInfoStart();
      int eiEnd = elemsInfo[0].getElementInfoEnd();

      // An element with a single triplet has no ring to remove.
      if (eiEnd-eiStart+1 < 4) return null; //no void polygon to remove

      int voidEIstart = -1, voidOOstart = -1, voidOOend = -1;
      boolean voidFound = false;

      // voidIdx counts 2003 triplets starting from -1, so the first hole reaches index 0.
      for (int i=eiStart, voidIdx = -1; i < eiEnd; i += 3)
      {
        if (eInfo[i+1] == 2003) voidIdx++;
        if (voidIdx == voidIndex)
        {
          voidFound = true;
          voidEIstart = i;
          voidOOstart = eInfo[i]-1;
          break;
        }
      }

      if (!voidFound)
      {
        System.out.println("Void polygon (index="+voidIndex+" not found");
        return null;
      }

      //Get the void end ordinate index
      if (voidEIstart+3 < eInfo.length) voidOOend = eInfo[voidEIstart+3]-2; //there is another element
      else voidOOend = oords.length-1; //void polygon is the last polygon

      // The ring ends before the next triplet's offset, whichever element that triplet belongs to.
      // Example: a hole at offset 11 followed by a triplet at 21 has 10 ordinates.
      int voidOOlength = voidOOend-voidOOstart+1;

      //build the void-less geometry
      int[] elemInfo = new int[eInfo.length-3];
      double[] ordinates = new double[oords.length-voidOOlength];

      for (int i=0; i < voidEIstart; i++) elemInfo[i] = eInfo[i];

      // Later triplets move up one slot, with offsets reduced by the hole's length.
      for (int i=voidEIstart; i < elemInfo.length; i += 3)
      {
        elemInfo[i] = eInfo[i+3]-voidOOlength;
        elemInfo[i + 1] = eInfo[i + 4];
        elemInfo[i + 2] = eInfo[i + 5];
      }

      for (int i=0; i < voidOOstart; i++) ordinates[i] = oords[i];
      for (int i=voidOOstart; i < ordinates.length; i++) ordinates[i] = oords[i+voidOOlength];

      return new JGeometry(geom.getType()+geom.getDimensions()*1000, geom.getSRID(),
                           elemInfo, ordinates);
    }

    return null;
  }

  /**
   * Splits a single line into a two-part multi-line at a picked vertex or intermediate point. The
   * break vertex is duplicated so each part has it, and a new (offset,2,1) triplet starts the
   * second part. Any gtype other than a single line, circular lines, compound lines and the line's
   * own end vertices give null.
   */
  public static JGeometry breakLine(JGeometry geom, JGeometrySegmentPoint interPT)
  {
    if (geom == null || interPT == null) return null;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_MULTIPOINT ||
        gtype == JGeometry.GTYPE_POLYGON || gtype == JGeometry.GTYPE_MULTIPOLYGON ||
        gtype == JGeometry.GTYPE_MULTICURVE || gtype == JGeometry.GTYPE_COLLECTION)
      return null;

    double[] oords = geom.getOrdinatesArray();
    if (oords == null) return null;

    int[] eInfo = geom.getElemInfo();
    if (eInfo == null) return null;

    JGeometrySegment segment = interPT.getSegment();
    Point2D point = interPT.getPoint();
    int ptLoc = interPT.getPointLocation();
    if (segment == null || point == null) return null;

    int elemIndex = segment.getElementIndex();
    int segIndex = segment.getSegmentIndex();
    int dim = geom.getDimensions();

    JGeometry elem = geom.getElementAt(elemIndex + 1);
    if (elem != null && elem.getType() == JGeometry.GTYPE_CURVE)
    {
      if (elem.getElemInfo() == null) return null;
      boolean compoundLine = false;
      if (elem.getElemInfo()[1] == 4)
        compoundLine = true;
      else if (elem.getElemInfo()[2] == 2) //circular
      {
        System.out.println("Cannot break a line made with circular arcs.");
        return null;
      }

      JGeometryElementInfo[] elemsInfo = JGeometryUtil.getElementsInfo(geom, elemIndex + 1);
      if (elemsInfo == null || elemsInfo.length == 0) return null;

      int eiEnd = elemsInfo[0].getElementInfoEnd();
      int oordStart = elemsInfo[0].getElementOordStart();
      int oordEnd = elemsInfo[0].getElementOordEnd();

      int nvertexes =  (oordEnd-oordStart+1)/dim;

      //a line cannot be broken at its end points
      if ((segIndex == 0 && ptLoc == 0) ||
          (segIndex == nvertexes - 2 && ptLoc == 1))
        return null;
      else
      {
        // offset points at the break vertex for location 0 or 1, or at the start of the segment
        // holding an intermediate point.
        int offset = 0;
        if (ptLoc == 1)
            offset = segIndex*dim+ptLoc*dim;
        else
            offset = segIndex*dim;

        int[] elemInfo = null;
        double[] ordinates = null;

        int dimSize = dim;
        // An intermediate point is inserted twice, once to end the first part and once to start
        // the second; a vertex break adds one copy.
        if (ptLoc == 2) dimSize = 2*dim;

        if (!compoundLine)
        {
          elemInfo = new int[eInfo.length+3];
          ordinates = new double[oords.length+dimSize]; //one or two vertexes added

          for (int i=0; i <= eiEnd; i++) elemInfo[i] = eInfo[i];
          // Worked example in 2D for line A,B,C,D. Breaking at B (segment 0, location 1) gives
          // A,B,B',C,D with new triplet offset 5, so the parts are A,B and B',C,D. A point P
          // inside segment 1 gives A,B,P,P,C,D with offset 7, so the parts are A,B,P and P,C,D.
          elemInfo[eiEnd+1] = oordStart + offset + dimSize+1; elemInfo[eiEnd+2] = 2; elemInfo[eiEnd+3] = 1;

          for (int i = eiEnd + 4; i < elemInfo.length; i += 3)
          {
            elemInfo[i] = eInfo[i - 3]+dimSize;
            elemInfo[i + 1] = eInfo[i - 2]; elemInfo[i + 2] = eInfo[i - 1];
          }

          for (int i=0; i < oordStart + offset + dim; i++) ordinates[i] = oords[i];
          for (int i=0; i<dimSize; i+=dim)
          { ordinates[oordStart + offset + dim+i] = point.getX(); ordinates[oordStart + offset + dim + i + 1] = point.getY(); }
          for (int i=oordStart + offset + dim; i < oords.length; i++) ordinates[i+dimSize] = oords[i];

          int outType = geom.getType();
          if (outType == JGeometry.GTYPE_CURVE) outType = JGeometry.GTYPE_MULTICURVE;

          return new JGeometry(outType+geom.getDimensions()*1000, geom.getSRID(),
                               elemInfo, ordinates);
        }
        else
        {
          System.out.println("Break of compound line is not supported yet.");
          return null;
        }
      }

    }

    return null;
  }


  //splits a simple polygon into two polygons along a split line joining two segment points
  public static JGeometry splitPolygon(JGeometry geom, JGeometrySegmentPoint[] segPoints, JGeometry[] splitLines)
  {
    if (geom == null || segPoints == null || segPoints.length == 0 || splitLines == null || splitLines.length == 0) return null;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_MULTIPOINT ||
        gtype == JGeometry.GTYPE_CURVE || gtype == JGeometry.GTYPE_COLLECTION ||
        gtype == JGeometry.GTYPE_MULTICURVE || gtype == JGeometry.GTYPE_MULTIPOLYGON)
      return null;

    int numSegPoints = segPoints.length;

    //first and last segment points should belong to the same element
    if (segPoints[0].getSegment().getElementIndex() != segPoints[numSegPoints-1].getSegment().getElementIndex())
      return null;

    // Further segment points are read in pairs from index 2, and each pair must lie on the same
    // sub-element.
    if (numSegPoints > 2)
    {
      for (int i=2; i < numSegPoints; i+=2)
        if (segPoints[i].getSegment().getSubElementIndex() != segPoints[i+1].getSegment().getSubElementIndex())
          return null;
    }

    //each split line needs at least two points
    for (int i=0; i<splitLines.length; i++)
    {
      int spdim = splitLines[0].getDimensions(); //dim of split geom
      double[] spoords = splitLines[i].getOrdinatesArray();
      if (spoords == null || spoords.length / spdim < 2) return null; //at least two points
    }

    int dim = geom.getDimensions();

    JGeometry elem = geom;

    if (elem != null && elem.getType() == JGeometry.GTYPE_POLYGON)
    {
      double[] oords = elem.getOrdinatesArray();
      int[] einfo = elem.getElemInfo();
      if (einfo == null || oords == null) return null;

      boolean compoundPolygon = false;
      if (elem.getElemInfo()[1] == 1005)
        compoundPolygon = true;

      if (!compoundPolygon)
      {
        //get segment points locations: intermediate, first or last and segment indexes
        int firstloc = segPoints[0].getPointLocation();
        int lastloc = segPoints[numSegPoints-1].getPointLocation();
        int firstsegIndex = segPoints[0].getSegment().getSegmentIndex();
        int lastsegIndex = segPoints[numSegPoints-1].getSegment().getSegmentIndex();

        //Check for split at one segment point
        if (numSegPoints == 2 &&
            segPoints[0].getPoint().getX() == segPoints[numSegPoints-1].getPoint().getX() &&
            segPoints[0].getPoint().getY() == segPoints[numSegPoints-1].getPoint().getY())
        {
          System.out.println("Split at same segment point is not supported.");
          return null;
        }

        int npts = oords.length/dim;
        int nsegs = npts-1; //number of segments the element
        int nelems = einfo.length/3; //number of sub-elements

        int lastoordIndex = oords.length-1; //last index of split geometries end part
        // Part two's wrap-around copy ends at this bound; the output has only two exterior-ring
        // triplets, so interior rings get no triplet.
        if (nelems > 1) lastoordIndex = einfo[3]-1; //close to the first element


        boolean sameSeg = false; //for special case when two splits points are on same segment

        double dist1 = Double.NaN, dist2 = Double.NaN;
        // With two points on the same segment, their distances from the segment's first vertex
        // decide which comes first along the ring.
        if (segPoints.length == 2 && firstsegIndex == lastsegIndex)
        {
          sameSeg = true;
          Point2D pts1 = segPoints[0].getPoint();
          Point2D pts2 = segPoints[1].getPoint();
          double x = oords[firstsegIndex*dim]; double y = oords[firstsegIndex*dim+1];
          double deltax1 = pts1.getX() - x; double deltay1 = pts1.getY() - y;
          dist1 = Math.sqrt(deltax1*deltax1+deltay1*deltay1);
          double deltax2 = pts2.getX() - x; double deltay2 = pts2.getY() - y;
          dist2 = Math.sqrt(deltax2*deltax2+deltay2*deltay2);
        }

        ArrayList<Double> firstPart = new ArrayList();
        ArrayList<Double> secondPart = new ArrayList();

        int start = -1, end = -1;

        // Location 0 means the segment's first vertex, 1 its last, and 2 a point inside it, which
        // is added explicitly. Example for square A,B,C,D,A with P inside segment 0 and Q inside
        // segment 2: part one is P,B,C,Q, then the split line back to P; part two is Q,D,A, then P
        // and the split line forward to Q.
        if ((firstsegIndex < lastsegIndex) || (sameSeg && dist1 < dist2))
        {
          //Part 1 : first segmentPoint until last segmentPoint
          if (firstloc == 0) start = firstsegIndex*dim;
          else if (firstloc == 1) start = (firstsegIndex+1)*dim;
          else { start = (firstsegIndex+1)*dim; firstPart.add(new Double(segPoints[0].getPoint().getX()));  firstPart.add(new Double(segPoints[0].getPoint().getY())); } //intermediate point added

          if (lastloc == 0 || lastloc == 2) end = lastsegIndex*dim+dim; //up to the segment start vertex
          else if (lastloc == 1) end = (lastsegIndex+1)*dim + dim; //up to the segment end vertex
          for (int i=start; i<end; i++) { firstPart.add(new Double(oords[i])); }
          if (lastloc == 2) { firstPart.add(new Double(segPoints[1].getPoint().getX()));  firstPart.add(new Double(segPoints[1].getPoint().getY())); } //intermediate point added

          double[] spoords = splitLines[0].getOrdinatesArray();
          int spdim = splitLines[0].getDimensions(); //dim of split geometries for part 1
          // The reversed split line starts at its second-to-last vertex and ends with its first,
          // which closes part one on the first picked point.
          for (int l = spoords.length - dim; l > 0; l-=spdim) //add the split geometry in reverse order
          {
            firstPart.add(new Double(spoords[l-spdim]));
            firstPart.add(new Double(spoords[l-spdim+1]));
          }

          //Part 2 : last segmentPoint - last ordinate - first segmentPoint
          if (lastloc == 0) start = lastsegIndex*dim;
          else if (lastloc == 1) start = (lastsegIndex+1)*dim;
          else { start = (lastsegIndex+1)*dim; secondPart.add(new Double(segPoints[1].getPoint().getX()));  secondPart.add(new Double(segPoints[1].getPoint().getY())); } //intermediate point added

          end = lastoordIndex+1; //last ordinate included
          for (int i=start; i<end; i++) { secondPart.add(new Double(oords[i])); }

          // Restarting at the second vertex skips the ring's first vertex, already copied as the
          // closing vertex.
          start = dim; //second ordinate of the element
          if (firstloc == 0 || firstloc == 2) end = firstsegIndex*dim+dim; //up to the segment start vertex
          else if (firstloc == 1) end = (firstsegIndex+1)*dim + dim; //up to the segment end vertex
          for (int i=start; i<end; i++) { secondPart.add(new Double(oords[i])); }
          if (firstloc == 2) { secondPart.add(new Double(segPoints[0].getPoint().getX()));  secondPart.add(new Double(segPoints[0].getPoint().getY())); } //intermediate point added

          // The split line is added forward from its second vertex; its last vertex closes part
          // two on the last picked point.
          for (int l = dim; l < spoords.length; l+=spdim) //add the split geometry in original order
          {
            secondPart.add(new Double(spoords[l]));
            secondPart.add(new Double(spoords[l+1]));
          }
        }
        else
        {
          // Here the last picked point comes first along the ring and the roles swap. Two points
          // on one segment at equal distance cannot be ordered and give null.
          if (firstsegIndex == lastsegIndex && !(sameSeg && dist1 > dist2)) return null; //split points cannot be ordered

          //Part 1 : last segmentPoint until first segmentPoint
          if (lastloc == 0) start = lastsegIndex*dim;
          else if (lastloc == 1) start = (lastsegIndex+1)*dim;
          else { start = (lastsegIndex+1)*dim; firstPart.add(new Double(segPoints[1].getPoint().getX()));  firstPart.add(new Double(segPoints[1].getPoint().getY()));} //intermediate point added

          if (firstloc == 0 || firstloc == 2) end = firstsegIndex*dim+dim; //up to the segment start vertex
          else if (firstloc == 1) end = (firstsegIndex+1)*dim + dim; //up to the segment end vertex
          for (int i=start; i<end; i++) { firstPart.add(new Double(oords[i])); }
          if (firstloc == 2) { firstPart.add(new Double(segPoints[0].getPoint().getX()));  firstPart.add(new Double(segPoints[0].getPoint().getY()));} //intermediate point added

          double[] spoords = splitLines[0].getOrdinatesArray();
          int spdim = splitLines[0].getDimensions(); //dim of split geometries for part 1
          for (int l = dim; l < spoords.length; l+=spdim) //add the split geometry in original order
          {
            firstPart.add(new Double(spoords[l]));
            firstPart.add(new Double(spoords[l+1]));
          }

          //Part 2 : first segmentPoint - last ordinate - last segmentPoint
          if (firstloc == 0) start = firstsegIndex*dim;
          else if (firstloc == 1) start = (firstsegIndex+1)*dim;
          else { start = (firstsegIndex+1)*dim; secondPart.add(new Double(segPoints[0].getPoint().getX()));  secondPart.add(new Double(segPoints[0].getPoint().getY())); } //intermediate point added

          end = lastoordIndex+1; //last ordinate included
          for (int i=start; i<end; i++) { secondPart.add(new Double(oords[i])); }

          start = dim; //second ordinate of the element
          if (lastloc == 0 || lastloc == 2) end = lastsegIndex*dim+dim; //up to the segment start vertex
          else if (lastloc == 1) end = (lastsegIndex+1)*dim + dim; //up to the segment end vertex
          for (int i=start; i<end; i++) { secondPart.add(new Double(oords[i])); }
          if (lastloc == 2) { secondPart.add(new Double(segPoints[1].getPoint().getX()));  secondPart.add(new Double(segPoints[1].getPoint().getY())); } //intermediate point added

          for (int l = spoords.length - dim; l > 0; l-=spdim) //add the split geometry in reverse order
          {
            secondPart.add(new Double(spoords[l-spdim]));
            secondPart.add(new Double(spoords[l-spdim+1]));
          }
        }

        int outType = JGeometry.GTYPE_MULTIPOLYGON;

        // Part two's ring starts right after part one's ordinates, at 1-based offset
        // firstPart.size()+1.
        int[] elemInfo = new int[6];
        elemInfo[0] = 1; elemInfo[1] = 1003; elemInfo[2] = 1;
        elemInfo[3] = firstPart.size()+1; elemInfo[4] = 1003; elemInfo[5] = 1;

        double[] ordinates = new double[firstPart.size()+secondPart.size()];
        for (int i=0; i<firstPart.size(); i++) ordinates[i] = firstPart.get(i).doubleValue();
        for (int i=0; i<secondPart.size(); i++) ordinates[i+firstPart.size()] = secondPart.get(i).doubleValue();

        return new JGeometry(outType+(geom.getDimensions()*1000), geom.getSRID(), elemInfo, ordinates);
      }
      else
      {
        System.out.println("Compound polygon not supported yet in split method.");
        return null;
      }
    }

    return null;
  }

  /**
   * True for point and multipoint gtypes, and for a collection holding any triplet with etype 1.
   */
  public static boolean hasPoint(JGeometry geom)
  {
    if (geom == null) return false;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POINT || gtype == JGeometry.GTYPE_MULTIPOINT) return true;
    else
    if (gtype == JGeometry.GTYPE_COLLECTION)
    {
      int[] eInfo = geom.getElemInfo();
      if (eInfo == null || eInfo.length < 3) return false;
      for (int i=0; i < eInfo.length; i+= 3)
        if (eInfo[i+1] == 1) return true;
      return false;
    }
    else return false;
  }

  /**
   * True for single and multi lines, and for a collection with any etype 2 or compound 4 triplet.
   */
  public static boolean hasLine(JGeometry geom)
  {
    if (geom == null) return false;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_CURVE || gtype == JGeometry.GTYPE_MULTICURVE) return true;
    else
    if (gtype == JGeometry.GTYPE_COLLECTION)
    {
      int[] eInfo = geom.getElemInfo();
      if (eInfo == null || eInfo.length < 3) return false;
      for (int i=0; i < eInfo.length; i+= 3)
        if (eInfo[i+1] == 2 ||
            eInfo[i+1] == 4) return true;
      return false;
    }
    else return false;
  }

  /**
   * True for single and multi polygons, and for a collection with an etype 1003 or compound 1005
   * triplet; the compatibility etypes 3 and 5 are not checked.
   */
  public static boolean hasPolygon(JGeometry geom)
  {
    if (geom == null) return false;

    int gtype = geom.getType();
    if (gtype == JGeometry.GTYPE_POLYGON || gtype == JGeometry.GTYPE_MULTIPOLYGON) return true;

    else if (gtype == JGeometry.GTYPE_COLLECTION)
    {
      int[] eInfo = geom.getElemInfo();
      if (eInfo == null || eInfo.length < 3) return false;
      for (int i=0; i < eInfo.length; i+= 3)
        if (eInfo[i+1] == 1003 ||
            eInfo[i+1] == 1005) return true;
      return false;
    }
    else return false;
  }

  /**
   * Scans the triplets of polygons, multipolygons and collections for an interior ring, plain 2003
   * or compound 2005; other gtypes give false.
   */
  public static boolean hasVoidPolygon(JGeometry geom)
  {
    if (geom == null) return false;

    int gtype = geom.getType();

    if (gtype == JGeometry.GTYPE_POLYGON || gtype == JGeometry.GTYPE_MULTIPOLYGON ||
        gtype == JGeometry.GTYPE_COLLECTION)
    {
      int[] eInfo = geom.getElemInfo();
      if (eInfo == null || eInfo.length < 3) return false;
      for (int i=0; i < eInfo.length; i+= 3)
        if (eInfo[i+1] == 2003 ||
            eInfo[i+1] == 2005) return true;
      return false;
    }
    else return false;
  }

  /**
   * Returns the 0-based index of the first point element, in element order, within tolerance of
   * point. The scan stops at that first hit, so the result is not necessarily the nearest point.
   * -1 when none qualifies.
   */
  public static int identifyPointElement(JGeometry geom, Point2D point, double tolerance)
  {
    int elemIndex = -1;

    if (geom == null || point == null) return -1;
    JGeometry[] geoms = getElements(geom);
    if (geoms == null) return -1;
    double minDist = Double.MAX_VALUE;

    OUTERLOOP:
    for (int k = 0; k < geoms.length; k++)
    {
      int gtype = geoms[k].getType();
      if (gtype == JGeometry.GTYPE_POINT)
      {
        Point2D pt = geoms[k].getJavaPoint();
        double dx = pt.getX() - point.getX();
        double dy = pt.getY() - point.getY();
        double distance = Math.sqrt(dx*dx+dy*dy);
        if (distance <= tolerance && distance < minDist) { minDist = distance; elemIndex = k; break OUTERLOOP; }
      }
    }

    return elemIndex;
  }

  /**
   * Returns the 0-based index of the first line element with a segment within tolerance of point.
   * Segments come from getBoundary, so arcs are tested along their densified shape. dist[0] from
   * GeometryUtil.distToLine is taken as the distance; -1 when none qualifies.
   */
  public static int identifyLineElement(JGeometry geom, Point2D point, double tolerance)
  {
    int elemIndex = -1;

    if (geom == null || point == null) return -1;
    JGeometry[] geoms = getElements(geom);

    if (geoms == null) return -1;

    double minDist = Double.MAX_VALUE;

    Point2D[][] boundary;
    OUTERLOOP:
    for (int k = 0; k < geoms.length; k++)
    {
      int gtype = geoms[k].getType();
      if (gtype == JGeometry.GTYPE_CURVE)
      {
        boundary = getBoundary(geoms[k]);
        if (boundary != null)
        {
          Point2D[] bounds = boundary[0];
          Point2D p1, p2;

          INNERLOOP:
          for (int m = 0; m < bounds.length - 1; m++)
          {
            p1 = bounds[m];
            p2 = bounds[m + 1];
            double[] dist = GeometryUtil.distToLine(point, p1, p2);
            if (dist[0] <= tolerance && dist[0] < minDist) { minDist = dist[0];  elemIndex = k; break INNERLOOP; }
          }
          if (elemIndex > -1) break OUTERLOOP;
        }
      }
    }

    return elemIndex;
  }

  /**
   * Returns the 0-based index of the first polygon element whose exterior ring contains point
   * while none of its interior rings does, and -1 otherwise. Rings come from getBoundary, so the
   * tests run on densified shapes.
   */
  public static int identifyPolygonElement(JGeometry geom, Point2D point)
  {
    int elemIndex = -1;

    if (geom == null || point == null) return -1;
    JGeometry[] geoms = getElements(geom);
    if (geoms == null) return -1;
    Point2D[][] boundary;

    OUTERLOOP:
    for (int k = 0; k < geoms.length; k++)
    {
      int gtype = geoms[k].getType();
      if (gtype == JGeometry.GTYPE_POLYGON)
      {
        boundary = getBoundary(geoms[k]);
        if (boundary != null)
        {
          int extbounds = 0;
          // If the element's first triplet is an interior ring, the exterior ring is taken to be
          // the last boundary array and the holes are the ones before it; otherwise boundary 0 is
          // the exterior and the rest are holes.
          if (geoms[k].getElemInfo()[1] == 2003)
            extbounds = boundary.length-1;

          if (GeometryUtil.pointInPolygon(point, boundary[extbounds]))
          {
            if (boundary.length == 1) { elemIndex = k; break OUTERLOOP; } //polygon without interior ring

            boolean insideVoid = false;
            int startVoids = 1, endVoids = boundary.length-1;
            if (geoms[k].getElemInfo()[1] == 2003)
            { startVoids = 0; endVoids = boundary.length-2; }

            for (int l = startVoids; l <= endVoids; l++)
              if (GeometryUtil.pointInPolygon(point, boundary[l])) { insideVoid = true; break; }
            if (!insideVoid) { elemIndex = k; break OUTERLOOP; }
          }
        }
      }
    }

    return elemIndex;
  }

  /**
   * Returns the 0-based hole index, counted over the boundary arrays that are holes, of the first
   * interior ring of element polyElement that contains point. A miss, a non-polygon element or one
   * without holes gives -1. The exterior ring is not tested here.
   */
  public static int identifyVoidPolygonIndex(JGeometry geom, int polyElement, Point2D point)
  {
    int elemIndex = -1;

    if (geom == null || point == null || polyElement < 0) return -1;
    JGeometry[] geoms = getElements(geom);
    if (geoms == null) return -1;

    if (polyElement >= geoms.length) return -1;

    int gtype = geoms[polyElement].getType();
    if (gtype != JGeometry.GTYPE_POLYGON) return -1;

    Point2D[][] boundary;

    boundary = getBoundary(geoms[polyElement]);
    if (boundary == null) return -1;

    if (boundary.length == 1) return -1; //polygon without interior ring

    int extbounds = 0;
    if (geoms[polyElement].getElemInfo()[1] == 2003)
       extbounds = boundary.length-1;

    int startVoids = 1, endVoids = boundary.length-1;
    if (geoms[polyElement].getElemInfo()[1] == 2003)
    { startVoids = 0; endVoids = boundary.length-2; }
    int voidindex = 0;
    for (int l = startVoids; l <= endVoids; l++)
    {
      if (GeometryUtil.pointInPolygon(point, boundary[l]))
      {
          elemIndex = voidindex;
          break;
      }
    voidindex++;
    }
    return elemIndex;
  }

  /**
   * Returns {element, hole} for the first polygon element whose exterior ring holds point and one
   * of whose holes also holds it. The scan ends with null as soon as it reaches a polygon element
   * without interior rings, whether or not a later element would match.
   */
  public static int[] identifyPolygonElementAndVoidIndex(JGeometry geom, Point2D point)
  {
    if (geom == null || point == null) return null;
    JGeometry[] geoms = getElements(geom);
    if (geoms == null) return null;

    Point2D[][] boundary;
    for (int k = 0; k < geoms.length; k++)
    {
      int gtype = geoms[k].getType();
      if (gtype == JGeometry.GTYPE_POLYGON)
      {
        boundary = getBoundary(geoms[k]);
        if (boundary != null)
        {
          if (boundary.length == 1) return null; // polygon without interior ring
          int extbounds = 0;
          if (geoms[k].getElemInfo()[1] == 2003)
             extbounds = boundary.length - 1;
          if (GeometryUtil.pointInPolygon(point, boundary[extbounds]))
          {
            boolean insideVoid = false;
            int startVoids = 1, endVoids = boundary.length - 1;
            if (geoms[k].getElemInfo()[1] == 2003)
            {
              startVoids = 0;
              endVoids = boundary.length - 2;
            }
            int voidindex = 0;
           for (int l = startVoids; l <= endVoids; l++)
            {
              if (GeometryUtil.pointInPolygon(point, boundary[l]))
              {
                int [] res = new int[2];
                res[0] = k;
                res[1] = voidindex;
                return res;
              }
              voidindex++;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Chooses the gtype for a list of atomic elements. One kind gives its single type for one
   * element and its multi type for more; mixed kinds give a collection; an empty or null list
   * gives -1. Example: two lines give a multi-line, while a line and a point give a collection.
   */
  private static int getGeometryType(ArrayList<JGeometry> elems)
  {
    int numpts = 0, numlines = 0, numpols = 0;
    int outputType = -1;

    if (elems == null) return -1;

    for (int i=0; i < elems.size(); i++)
    {
      JGeometry elem = elems.get(i);
      if (elem.getType() == JGeometry.GTYPE_POINT) numpts++;
      else if (elem.getType() == JGeometry.GTYPE_CURVE) numlines++;
      else if (elem.getType() == JGeometry.GTYPE_POLYGON) numpols++;
    }

    if (numpts > 0) //There are points
    {
      if (numlines > 0 || numpols > 0) //There are also lines or polygons: COLLECTION
        outputType = JGeometry.GTYPE_COLLECTION;
      else //There are only points: single point or multipoint
      {
        if (numpts == 1) outputType = JGeometry.GTYPE_POINT;
        else outputType = JGeometry.GTYPE_MULTIPOINT;
      }
    }
    else
    {
      if (numlines > 0) //There are lines or lines + polygons: multi line string or COLLECTION
      {
        if (numpols > 0) //There are also polygons: COLLECTION
          outputType = JGeometry.GTYPE_COLLECTION;
        else //There are only lines: single line string or multi line string
        {
          if (numlines == 1) outputType = JGeometry.GTYPE_CURVE;
          else outputType = JGeometry.GTYPE_MULTICURVE;
        }
      }
      else if (numpols > 0) //There are only polygons: single polygon or multi polygon
      {
        if (numpols == 1) outputType = JGeometry.GTYPE_POLYGON;
        else outputType = JGeometry.GTYPE_MULTIPOLYGON;
      }
    }

    return outputType;
  }


  /**
   * Returns interior ring voidElement of a single polygon as a standalone polygon with a 1003 ring
   * and its vertices reversed. voidElement counts rings with 0 as the exterior, so it must be at
   * least 1 and below the ring count.
   */
  public static JGeometry getVoidBoundaryAsGeometry(JGeometry geom, int voidElement)
  {
    if (geom == null || geom.getType() != JGeometry.GTYPE_POLYGON) return null;

    if (voidElement < 1) return null;

    double[] oords = geom.getOrdinatesArray();
    int[] eInfo = geom.getElemInfo();
    if (oords == null || eInfo == null) return null;

    int nrings = eInfo.length/3;
    if (voidElement >= nrings) return null;

    int oordStart = eInfo[3*voidElement];
    // oordStart and oordEnd are 1-based, and oordEnd is one past the ring's last ordinate.
    // Example: rings at offsets 1 and 11 in a 20-ordinate array with voidElement 1 give oordStart
    // 11 and oordEnd 21, copying indexes 10 to 19.
    int oordEnd = oords.length+1;
    if (voidElement < nrings-1) oordEnd = eInfo[3*(voidElement+1)];

    double[] voidOords = new double[oordEnd-oordStart];

    int count = 0;
    for (int i=oordStart-1; i < oordEnd-1; i++)
      voidOords[count++] = oords[i];

    JGeometry voidGeom = null;
    voidGeom = new JGeometry(JGeometry.GTYPE_POLYGON+geom.getDimensions()*1000, geom.getSRID(), new int[] {1,1003,1},
                             GeometryUtil.reverseCoordinates(voidOords, geom.getDimensions()));

    return voidGeom;
  }

  //Get an indexes array of elements inside a geometry
  //Only the elements whose MBR is totally inside the reference MBR are added
  public static int[] getGeometryElementsWithinBox(JGeometry geom, Rectangle2D mbr)
  {
    // Returns the 0-based indexes of the elements lying inside mbr, or null when there are none.
    // Points are tested by their x,y and other elements by their own bounding rectangle. getMBR's
    // result is read as minimum x and y at 0 and 1 and maxima at dim and dim+1, so a 3D box has
    // its max x at index 3.
    if (geom == null || mbr == null) return null;

    ArrayList<Integer> indexes = new ArrayList<Integer>();

    JGeometry[] elems = getElements(geom);
    if (elems == null || elems.length == 0) return null;

    for (int i=0; i < elems.length; i++)
    {
      int dim = elems[i].getDimensions();
      double[] box = elems[i].getMBR();

      // Elements without a box are skipped.
      if (box == null)
      {
        continue;
      }

      if (elems[i].getType() == JGeometry.GTYPE_POINT)
      {
        if (mbr.contains(box[0], box[1])) indexes.add(new Integer(i));
      }
      else
      {
        Rectangle2D embr = new Rectangle2D.Double(box[0],box[1],box[dim]-box[0],box[dim+1]-box[1]);

        if (mbr.contains(embr)) indexes.add(new Integer(i));
      }
    }


    if (indexes.size() == 0) return null;

    int[] output = new int[indexes.size()];
    for (int i=0; i < indexes.size(); i++)
      output[i] = indexes.get(i).intValue();

    return output;
  }

}
