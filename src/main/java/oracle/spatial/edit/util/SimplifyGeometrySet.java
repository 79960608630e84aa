/*
 * Turns polygon geometries into a shared planar topology and exposes its edges as line strings. It
 * then rebuilds each polygon from its faces using a vector of replacement edges that the caller
 * supplies, where a null entry keeps the original edge. buildTopology must run first: it resets
 * all state, adds each polygon to TopoPrimitives, records which faces and face splits belong to
 * which input index, and numbers the edges in iterator order. getTopologyEdgeGeometries returns
 * edges in that same order, and rebuildSimplifiedGeometries expects its vector indexed the same
 * way. Points, lines and other types pass through unchanged.
 */
package oracle.spatial.edit.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.Face;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoFaceSplitInfo;
import oracle.spatial.topo.TopoPrimitives;

public class SimplifyGeometrySet
{
  /**
   * Null when the TopoPrimitives constructor failed; getTopologyEdgeGeometries,
   * getTopologyEdgeGeometry and dumpFaceGeometries then return null or do nothing.
   */
  private TopoPrimitives topology = null;
  /**
   * Input geometries in input order; a position here is the geometry index used as key by the maps
   * below and kept as the position in the output of rebuildSimplifiedGeometries.
   */
  private Vector<JGeometry> origGeometries = new Vector<JGeometry> ();
  /**
   * Geometry index to whether rebuildSimplifiedGeometries rebuilds it from faces; only polygons
   * added to the topology without an exception get true.
   */
  private Hashtable<Integer, Boolean> geomToBeSimplified = 
    new Hashtable<Integer, Boolean> ();
  private Hashtable<Integer, int[]> lineGeomMap = new Hashtable<Integer, int[]> ();
  /**
   * Geometry index to the face ids that addPolygonGeometry returned for that polygon.
   */
  private Hashtable<Integer, int[]> polyGeomMap = new Hashtable<Integer, int[]> ();
  /**
   * Edge id to its zero-based position in topology.getEdgeIterator order, filled at the end of
   * buildTopology; that position indexes the edge vectors returned by getTopologyEdgeGeometries
   * and passed to rebuildSimplifiedGeometries.
   */
  private Hashtable<Integer, Integer> edgeIndexMap = new Hashtable<Integer, Integer> ();
  /**
   * Cache for getTopologyEdgeGeometries, cleared by reset; stays null while the topology has no
   * edges.
   */
  private Vector<JGeometry> topoEdgeGeoms = null;

  /**
   * Face id to the index of the input geometry whose addPolygonGeometry call returned it; a later
   * geometry returning the same face id overwrites the entry, and the map is used to find the
   * owner of a face a split came from.
   */
  private Hashtable<Integer, Integer> faceGeomIndexMap = 
    new Hashtable<Integer, Integer> ();


  /**
   * One face produced by a split: the new face id, the face it is attributed to (the direct split
   * source or the root of a chain within one insertion) and the input index whose insertion caused
   * it; -1 means unset.
   */
  private class FaceSplitInfo
  {
    private int newFace = -1;
    private int splitFace = -1;
    private int geomIndex = -1;

    public FaceSplitInfo(int newId, int splitId,
                         int index)
    {
      newFace = newId;
      splitFace = splitId;
      geomIndex = index;
    }

    public int getNewFace()
    {
      return newFace;
    }

    public int getSplitFace()
    {
      return splitFace;
    }

    public int getGeomIndex()
    {
      return geomIndex;
    }
  }


  /**
   * New face id to its FaceSplitInfo, filled by buildTopology and read when
   * rebuildSimplifiedGeometries places faces no geometry claimed.
   */
  private Hashtable<Integer, FaceSplitInfo> faceSplits =
    new Hashtable<Integer, FaceSplitInfo> ();
  /**
   * Face ids claimed in the first pass of rebuildSimplifiedGeometries; cleared at the start of
   * each call.
   */
  private Hashtable<Integer, Boolean> usedFaces =
    new Hashtable<Integer, Boolean> ();

  /**
   * Creates the topology with fixed construction arguments; on failure prints a message and leaves
   * topology null instead of throwing.
   */
  public SimplifyGeometrySet()
  {
    try
    {
      topology =
          new TopoPrimitives(10, 10, 10, 10, null);
    }
    catch (Exception ex)
    {
      System.out.println ("Unable to start topology class.");
      topology = null;
    }
  }


  public TopoPrimitives getTopology()
  {
    return topology;
  }

  /**
   * Empties the topology and every map, including the cached edge geometries, so a new
   * buildTopology starts from nothing.
   */
  public void reset() throws Exception
  {
    if (topology != null)
    {
      topology.reset();
    }
    lineGeomMap.clear();
    polyGeomMap.clear();
    edgeIndexMap.clear();
    topoEdgeGeoms = null;
    geomToBeSimplified.clear();
    origGeometries.clear();

    faceSplits.clear();
    usedFaces.clear();
    faceGeomIndexMap.clear();
  }

  /**
   * Adds every polygon to the topology in input order before numbering edges, so edges created by
   * any polygon receive an index; other types are only stored and flagged to pass through, and
   * null or empty input leaves everything reset.
   */
  public void buildTopology (Vector<JGeometry> geometries) throws Exception
  {
    reset();
    if (geometries == null || geometries.size() == 0)
      return;

    // Face ids, as strings, already returned for earlier geometries of this call; decides whether
    // a split is attributed directly or by following the chain.
    ArrayList<String> faceList = new ArrayList<String> ();
    System.out.println("Building topology for [" +
                       geometries.size() + "] geometries...");

    for (int i = 0; i< geometries.size (); i++)
    {
      JGeometry geom = geometries.get (i);
      origGeometries.add (geom);

      int gtype = geom.getType ();
      if (gtype == JGeometry.GTYPE_POINT ||
          gtype == JGeometry.GTYPE_MULTIPOINT)
      {
        //points stay as they are
        geomToBeSimplified.put (new Integer(i), new Boolean(false));
      }
      else if (gtype == JGeometry.GTYPE_CURVE ||
               gtype == JGeometry.GTYPE_MULTICURVE)
      {
        //lines stay as they are
        geomToBeSimplified.put (new Integer(i), new Boolean(false));
      }
      else if (gtype == JGeometry.GTYPE_POLYGON ||
               gtype == JGeometry.GTYPE_MULTIPOLYGON)
      {
        // The first polygon seen while the topology srid is still -1 sets the srid later used for
        // every edge and rebuilt polygon.
        if (topology.getSrid () == -1)
          topology.setSrid(geom.getSRID ());

        try
        {
          // The split list only grows, so the records created by this one geometry are those from
          // splits up to updatedSplits.
          int splits = topology.getFaceSplitInfo ().size ();
          
          int[] ids = topology.addPolygonGeometry (geom);

          int updatedSplits = topology.getFaceSplitInfo ().size ();
          
          //build a hashtable with the face-split info
          Hashtable<Integer, Integer> splitMap = new Hashtable<Integer, Integer> ();
          // Maps new face to split face for this geometry's records only, so chains of splits
          // caused by one insertion can be followed.
          for (int s = splits; s < updatedSplits; s++)
          {
            TopoFaceSplitInfo splitInfo = 
              topology.getFaceSplitInfo ().get (s);
            splitMap.put(new Integer(splitInfo.getNewFace ()),
                         new Integer(splitInfo.getSplitFace ()));
          }                     

          //store the face split info for this geometry
          for (int s = splits; s < updatedSplits; s++)
          {
            TopoFaceSplitInfo splitInfo = 
              topology.getFaceSplitInfo ().get (s);
            // The split face came from an earlier geometry, so it is recorded as the direct
            // source.
            if (faceList.contains ("" + splitInfo.getSplitFace ()))
            {
              FaceSplitInfo fsi = 
                new FaceSplitInfo(splitInfo.getNewFace (), 
                                  splitInfo.getSplitFace (), i);
              faceSplits.put (new Integer(splitInfo.getNewFace ()), fsi);
            }
            else
            {
              // Otherwise follow new face to split face through splitMap until a face has no
              // record of its own; that last face is the root. E.g. a record (7,3) with 3 not a
              // key gives root 3 and stores FaceSplitInfo(7,3,i), while records (5,-1) and (7,5)
              // lead from 7 to 5 to -1, so neither is stored.
              Integer chosenFace = null;
              Integer splitFace =
                splitMap.get(new Integer(splitInfo.getNewFace ()));
              while (splitFace != null)
              {
                chosenFace = splitFace;
                splitFace = 
                  splitMap.get(splitFace);
              }
              if (chosenFace != null && chosenFace.intValue () != -1)
              {
                FaceSplitInfo fsi = 
                  new FaceSplitInfo(splitInfo.getNewFace (), 
                                    chosenFace.intValue (), i);
                faceSplits.put (new Integer(splitInfo.getNewFace ()), fsi);
              }
            }
          }

          // Face ids are recorded only after the split loop, so a geometry's own faces are not in
          // faceList while its own splits are classified.
          if (ids != null)
          {
            polyGeomMap.put (new Integer(i), ids);
            for (int j = 0; j< ids.length; j++)
            {
              if (!faceList.contains (""+ids[j]))
                faceList.add (""+ids[j]);
              //set the original geometry index instead of simplified geom index
              faceGeomIndexMap.put (new Integer(ids[j]), 
                                    new Integer(i));
            }
          }
          //polygons will be rebuilt from the simplified edges
          geomToBeSimplified.put (new Integer(i), new Boolean(true));
        }
        catch (Exception ex)
        {
          System.err.println("Exception for geometry index [" + i + "]: " + ex.getMessage());
          // A polygon the topology rejected keeps its original geometry in the output.
          geomToBeSimplified.put (new Integer(i), new Boolean(false));
        }
      }
      else
      {
        //all other geometry types
        geomToBeSimplified.put (new Integer(i), new Boolean(false));
      }

      if (((i+1)%300) == 0)
        System.out.println("Geometry [" + (i+1) + "] processed.");
    }
    // map edge id to its index in the vector of simplified edges
    Iterator it = topology.getEdgeIterator ();
    // Positions follow getEdgeIterator order; getTopologyEdgeGeometries walks the same iterator,
    // so both agree while the topology is unchanged.
    int index= 0;
    while (it.hasNext ())
    {
      Edge e = (Edge)it.next ();
      edgeIndexMap.put (new Integer(e.getId()), new Integer(index));
      index++;
    }
  }

  /**
   * Returns the position of an edge id in the edge vectors, or -1 for an id the last buildTopology
   * did not number.
   */
  public int getEdgeIndex (int edge)
  {
    Integer eIndex = edgeIndexMap.get (edge);
    if (eIndex == null)
      return -1;
    else
      return eIndex.intValue ();
  }

  /**
   * Prints a type label, the geometry index and the ids joined by commas, e.g. {4, 9} gives
   * "###topo elements: 4, 9"; nothing is printed for the ids when elems is null.
   */
  private void printTopoElements (String geomType, int geomIndex,
                                  int[] elems)
  {
    System.out.println ("###geom type: " + geomType);
    System.out.println ("###geom index: " + geomIndex);
    if (elems != null)
    {
      String elements = "###topo elements: ";
      for (int i = 0; i< elems.length; i++)
      {
        if (i == 0)
          elements = elements + elems[i];
        else
          elements = elements + ", " + elems[i];
      }
      System.out.println (elements);
    }
  }

  /**
   * Returns the stored face ids for a polygon, the lineGeomMap entry for a line, and null for
   * points, other types or polygons without ids; the index must lie inside origGeometries or
   * Vector.get throws.
   */
  public int[] getGeometryTopoElements (int geomIndex)
  {
    if (origGeometries == null)
      return (int[])null;

    JGeometry geom = origGeometries.get(geomIndex);
    if (geom == null)
      return (int[])null;

    int gtype  = geom.getType ();
    if (gtype == JGeometry.GTYPE_POINT ||
        gtype == JGeometry.GTYPE_MULTIPOINT)
    {
      return (int[])null;
    }
    else if (gtype == JGeometry.GTYPE_CURVE ||
             gtype == JGeometry.GTYPE_MULTICURVE)
    {
      return lineGeomMap.get(new Integer(geomIndex));
    }
    else if (gtype == JGeometry.GTYPE_POLYGON  ||
             gtype == JGeometry.GTYPE_MULTIPOLYGON)
    {
      return polyGeomMap.get(new Integer(geomIndex));
    }
    else
      return (int[])null;
  }

  /**
   * Converts each topology edge to a 2D line string with the topology srid, in iterator order, and
   * caches the vector until reset; with no edges it returns null and caches nothing, so the next
   * call walks again.
   */
  public Vector<JGeometry> getTopologyEdgeGeometries ()
  {
    if (topoEdgeGeoms != null)
      return topoEdgeGeoms;

    if (topology == null)
      return (Vector<JGeometry>)null;
    
    Iterator it = topology.getEdgeIterator ();
    Vector<JGeometry> edges = new Vector<JGeometry> ();
 
    while (it.hasNext ())
    {
      Edge e = (Edge)it.next ();
      Point2DD[] coords = e.getCoords ();
      // Two ordinates per point, x then y.
      double[] oords = new double[coords.length * 2];
      for (int i = 0; i < coords.length; i++)
      {
        oords[2*i] = coords[i].getX ();
        oords[2*i + 1] = coords[i].getY ();
      }
      JGeometry ed =
        JGeometry.createLinearLineString (oords, 2, topology.getSrid ());

      edges.add (ed);
    }

    if (edges.size () == 0)
      return (Vector<JGeometry>)null;

    topoEdgeGeoms = edges;
    return edges;
  }

  /**
   * Builds one edge's line string by id from its unsimplified coordinates; null when the topology
   * is missing, the edge is unknown or the lookup throws.
   */
  public JGeometry getTopologyEdgeGeometry (int edge)
  {
    if (topology == null)
      return (JGeometry)null;

    try
    {
      Edge e = topology.getEdge (edge);
      if (e == null)
        return (JGeometry)null;

      Point2DD[] coords = e.getCoords ();
      double[] oords = new double[coords.length * 2];
      for (int i = 0; i < coords.length; i++)
      {
        oords[2*i] = coords[i].getX ();
        oords[2*i + 1] = coords[i].getY ();
      }
      return JGeometry.createLinearLineString (oords, 2, topology.getSrid ());
    }
    catch (Exception ex)
    {
      return (JGeometry)null;
    }
  }

  /**
   * Prints the polygon of each added face built from the given edges, skipping -1 entries; a face
   * that throws is reported and the rest still print.
   */
  public void dumpFaceGeometries (Vector<JGeometry> simplifiedTopoEdges)
  {
    if (topology == null)
      return;
    ArrayList faces = topology.getFaceAdditions ();
    if (faces != null)
    {
      for (int i = 0; i< faces.size (); i++)
      {
        Integer id = (Integer)faces.get(i);
        if (id.intValue () != -1)
        {
          try
          {
            Face f = topology.getFace (id);
            JGeometry g = getFaceGeometry (f.getID(), simplifiedTopoEdges);
            if (g != null)
              System.out.println ("Face #: " + f.getID() + "\n" + g.toStringFull ());
          }
          catch (Exception ex)
          {
            System.out.println ("Unable to dump face [" + id + "]. " + ex.getMessage());

          }
        }
      }
    }
  }

  /**
   * Returns one geometry per input index in input order. Pass one rebuilds each flagged polygon as
   * the union of its faces, pass two appends unclaimed faces to an owner found through the split
   * records, and pass three drops tiny polygon pieces from multi-polygons and collections. A case
   * that yields nothing keeps the original geometry.
   */
  public Vector<JGeometry> rebuildSimplifiedGeometries
    (Vector<JGeometry> simplifiedTopoEdges)
  {
    // Cleared so faces claimed by an earlier call do not hide leftovers now.
    usedFaces.clear ();
    Vector<JGeometry> outGeoms = new Vector<JGeometry> ();
    if (origGeometries == null)
      return (Vector<JGeometry>)null;
    System.out.println ("Rebuilding geometries...");
    for (int i = 0; i< origGeometries.size (); i++)
    {
      if (((i+1)%500) == 0)
        System.out.println ("Geometry [" + (i+1) + "] ...");

      // A geometry with no flag is treated like one flagged false.
      Boolean b = geomToBeSimplified.get(new Integer(i));
      // if the entry for this geometry was not found, add the geometry
      // as it is
      if (b == null || b.booleanValue () == false)
        outGeoms.add (origGeometries.get(i));
      else                      // rebuild the simplified geom
      {
        JGeometry geom = origGeometries.get(i);
        int gtype = geom.getType ();
        
        if (gtype == JGeometry.GTYPE_POINT ||
            gtype == JGeometry.GTYPE_MULTIPOINT)
        {
          //should not reach here: points are ignored above
          outGeoms.add (origGeometries.get(i));
        }
        else if ((gtype == JGeometry.GTYPE_CURVE ||
                  gtype == JGeometry.GTYPE_MULTICURVE))
        {
          //should not reach here: lines are ignored above
          outGeoms.add (origGeometries.get(i));
        }
        else if (gtype == JGeometry.GTYPE_POLYGON ||
                 gtype == JGeometry.GTYPE_MULTIPOLYGON)
        {
          int[] elems = getGeometryTopoElements (i);
          if (elems == null || elems.length <= 0)
            outGeoms.add (origGeometries.get(i));
          else
          {
            JGeometry outg = null;
            for (int j = 0; j< elems.length; j++)
            {
              // The face counts as claimed even if its polygon cannot be built, so pass two never
              // reassigns it.
              usedFaces.put (new Integer(elems[j]), new Boolean(true));
              // Face polygons are merged one by one with addPolygon; faces yielding null are left
              // out, and if all do the original geometry is kept.
              JGeometry g = getFaceGeometry (elems[j], 
                                             simplifiedTopoEdges);
              if (g != null)
              {
                if (outg == null)
                  outg = g;
                else
                  outg = JGeometryUtil.addPolygon (outg, g);
              }
            }
            if (outg == null)
              outGeoms.add (origGeometries.get(i));
            else
            {
              outGeoms.add (outg);
            }
          }
        }
        else
          outGeoms.add (origGeometries.get(i));
      }
    }
    /// handle the missing polygon faces that were not used yet
    System.out.println ("Processing missing faces ...");
    // Faces placed by this pass; consulted when a face's parent was itself placed here, so the
    // owner is looked up one level higher.
    ArrayList<String> missingFaces = new ArrayList<String> ();
    ArrayList topoFaces = topology.getFaceAdditions ();
    for (int i = 0; i< topoFaces.size (); i++)
    {
      Integer f = (Integer)topoFaces.get(i);
      // Only faces unclaimed in pass one that also have a split record are placed; any other face
      // stays out of the output.
      if (usedFaces.get(new Integer(f.intValue ())) == null)
      {
        FaceSplitInfo fsi = 
          faceSplits.get(new Integer(f.intValue ())); 
        if (fsi != null)
        {
          int geomIndex = -1;
          // Such a face goes to the geometry stored in its own record.
          if (fsi.getSplitFace () == -1)
          {
            //this is an original face, not a split
            geomIndex = fsi.getGeomIndex ();
          }
          else
          {
            FaceSplitInfo fsiSplit = 
              faceSplits.get(new Integer(fsi.getSplitFace ()));
            // The source face has no split record, so its owner comes from faceGeomIndexMap; if it
            // has none the face is skipped.
            if (fsiSplit == null)
            {
              // this is probably a face from already simplified geometry
              // search in the polygon map
              Integer index = faceGeomIndexMap.get(new Integer(fsi.getSplitFace ()));
              if (index == null)
                continue;
              geomIndex = index.intValue ();
            }
            else
            {
              // The parent was placed in this pass, so look at the face the parent came from: if
              // that face has no record or an original one, the owner comes from faceGeomIndexMap
              // (skipped if absent), otherwise from its record; a parent with no source keeps its
              // own index.
              if (missingFaces.contains (""+fsi.getSplitFace ()))
              {
                if (fsiSplit.getSplitFace () != -1)
                {
                  FaceSplitInfo parentSplit = 
                    faceSplits.get(new Integer(fsiSplit.getSplitFace ())); 
                  if (parentSplit == null || parentSplit.getSplitFace () == -1)
                  {
                    // this is probably a face from already simplified geometry
                    // search in the polygon map
                    Integer index = faceGeomIndexMap.get(new Integer(fsiSplit.getSplitFace ()));
                    if (index == null)
                      continue;
                    geomIndex = index.intValue ();
                  }
                  else
                    geomIndex = parentSplit.getGeomIndex ();
                }
                else
                  geomIndex = fsiSplit.getGeomIndex ();
              }
              else
                geomIndex = fsiSplit.getGeomIndex ();
            }
          }
 
          // The face is appended to the chosen output geometry and marked placed only when
          // addPolygon returns a result; otherwise that entry stays as it was.
          JGeometry g = getFaceGeometry (f, 
                                         simplifiedTopoEdges);
          if (g != null)
          {
            JGeometry geom = outGeoms.get(geomIndex);
            if (geom != null) //should not be null
            {
              geom = JGeometryUtil.addPolygon (geom, g);
              if (geom != null)
              {
                outGeoms.set(geomIndex, geom);
                missingFaces.add (""+f.intValue ());
              }
            }
          }
        }
      }
    }
    System.out.println ("Cleaning very small areas for multi-polygons or collection with polygons ...");

    //clean polygons of pieces with very small areas
    //( 2% of the largest polygon in the geometry)
    for (int i = 0; i< outGeoms.size (); i++)
    {
      JGeometry geom = outGeoms.get(i);
      if (geom.getType () == JGeometry.GTYPE_MULTIPOLYGON ||
          geom.getType () == JGeometry.GTYPE_COLLECTION)
      {
        // The first polygon element sets the maximum and only a strictly larger area replaces it,
        // so ties keep the earlier element.
        double maxArea = Double.NEGATIVE_INFINITY;
        int maxAreaElem = -1;
        int numPolys = 0;
        JGeometry[] elems = geom.getElements ();
        if (elems != null && elems.length > 0)
        {
          double[] elemsArea = new double[elems.length];
          for (int j = 0; j< elems.length; j++)
          {
            JGeometry elem = elems[j];
            if (elem.getType () == JGeometry.GTYPE_POLYGON)
            {
              // Area of the element's ordinates as an absolute value; non-polygon elements keep
              // area 0 and never become the largest.
              double area = Math.abs(GeometryUtil.getPolygonArea (elems[j].getOrdinatesArray ()));
              elemsArea[j] = area;
              if (numPolys == 0 || area > maxArea)
              {
                maxArea = area;
                maxAreaElem = j;
              }
              numPolys++;
            }
          }
          // Trimming only happens with at least two polygon elements.
          if (maxAreaElem > -1 && numPolys > 1)
          {
            Hashtable<String, String> elemsToRemove = new Hashtable<String, String> ();;
            for (int j = 0; j< elems.length; j++)
            {
              if (maxAreaElem == j)
                continue;

              JGeometry elem = elems[j];
              // Counts every stored vertex of the element across all its rings.
              int numPoints = elem.getOrdinatesArray().length/elem.getDimensions ();
              // A polygon is dropped only with fewer than 11 points and under 2% of the largest
              // area; e.g. largest 1000, a 5-point piece of area 15 (1.5%) is removed, while one
              // of area 25 (2.5%) or with 12 points stays.
              if (elem.getType () == JGeometry.GTYPE_POLYGON
                  && numPoints < 11)
              {
                double areaPercent = (elemsArea[j]/maxArea) * 100;
                if (areaPercent < 2)
                {
                  elemsToRemove.put (""+j, 
                                     ""+j);
                }
              }
            }
            if (elemsToRemove.size () > 0)
            {
              //geometry is a multi-polygon or a collection with polygons: 
              //remove the very small polygons
              JGeometry g = new JGeometry(elems[maxAreaElem].getType (),
                                          elems[maxAreaElem].getSRID (),
                                          elems[maxAreaElem].getElemInfo (),
                                          elems[maxAreaElem].getOrdinatesArray ());
              for (int j = 0; j< elems.length; j++)
              {
                if (maxAreaElem == j || 
                    elemsToRemove.get (""+j) != null)
                  continue;
                JGeometry elem = elems[j];
                if (elem.getType () == JGeometry.GTYPE_POINT)
                  g = JGeometryUtil.addPoint (g, elem);
                else if (elem.getType () == JGeometry.GTYPE_CURVE)
                  g = JGeometryUtil.addLine (g, elem);
                else if (elem.getType () == JGeometry.GTYPE_POLYGON)
                  g = JGeometryUtil.addPolygon (g, elem);
              }
              outGeoms.set(i, g);
            }
          }
        }
      }
    }
    System.out.println ("Done with rebuilding geometries.");
    return outGeoms;
  }

  /**
   * Builds a face's polygon: the outer ring from its boundary edge plus one void per island edge,
   * using simplified edges where available. It returns null if the outer ring has fewer than 8
   * ordinates (four 2D points, the least for a closed ring) or anything throws; islands under 8
   * ordinates or that fail are skipped.
   */
  private JGeometry getFaceGeometry (int face, 
                                     Vector<JGeometry> simplifiedTopoEdges)
  {
    JGeometry outgeom = null;
    try
    {
      // The face is looked up by absolute id.
      Face f = topology.getFace (Math.abs(face));
      int bdedge = f.getBoundaryEdge ();

      outgeom = getPolygonFromBoundaryEdge (f.getID (), 
                                            bdedge,
                                            simplifiedTopoEdges);
      if (outgeom == null)
      {
        System.out.println ("Unable to build face polygon from edge: " + bdedge);
        return (JGeometry)null;
      }

      double[] oords = outgeom.getOrdinatesArray ();
      if (oords == null || oords.length < 8)
        return (JGeometry)null;

      // add the islands
      int[] isledges = f.getIslandEdges ();
      if (isledges != null && isledges.length > 0)
      {
        for (int i = 0; i< isledges.length; i++)
        {
          JGeometry hole = 
            getPolygonFromBoundaryEdge(f.getID (), isledges[i],
                                       simplifiedTopoEdges);
          if (hole != null)
          {
            oords = hole.getOrdinatesArray ();
            if (oords != null && oords.length >= 8)
              outgeom =
                JGeometryUtil.addVoidPolygon (outgeom, 0, hole);
          }
        }
      }
    }
    catch (Exception ex)
    {
      System.out.println ("Unable to build polygon geometry for face: " + face);
      outgeom = null;
    }

    return outgeom;
  }

  // build polygon JGeometry for the given polygon face using its
  // boundary edge
  private JGeometry getPolygonFromBoundaryEdge (int faceId, int bdedge,
                                                Vector<JGeometry> simplifiedTopoEdges)

  {
    // A negative bdedge means the edge is used against its stored direction, so its coordinates
    // are reversed; any exception yields null.
    JGeometry outgeom = null;
    try
    {
      double[] oords = null;
      Edge e = topology.getEdge (Math.abs(bdedge));
      int startEdge = e.getId ();
      int nextEdge = -1;
      // The side of the edge that bounds this face picks which next-edge pointer continues around
      // it.
      if (e.getBoundedFaceL () == faceId)
        nextEdge = e.getNextEdgeL ();
      else
        nextEdge = e.getNextEdgeR ();

      oords = getEdgeOords (e, simplifiedTopoEdges);
      if (bdedge < 0)
        oords = GeometryUtil.reverseCoordinates (oords, 2);
                
      // An edge whose origin and end node coincide forms the whole ring, and it is reversed if it
      // comes out clockwise.
      if (e.getOriginNode () == e.getEndNode ())
      {
        // in case of coincident nodes at begin and end edge, we are
        // not able to move around the face border - both edge-right
        // and edge-left are the same important to keep the polygon
        // orientation match the boundary edge
        if (GeometryUtil.isClockwise (oords))
          oords = GeometryUtil.reverseCoordinates (oords, 2);
      }
      else
      {
        //move on the polygon border and collect all coordinates
        Vector<Point2DD> points = new Vector<Point2DD> (); 
        //add first edge
        for (int i = 0; i < oords.length/2; i++)
          points.add (new Point2DD (oords[2*i], oords[2*i+1]));

        // Walks next-edge pointers until it is back at the start edge in either direction; a
        // positive id appends the edge's points after its first, a negative id appends them
        // reversed without its last. E.g. for edge points A,B,C, +id adds B,C and -id adds B,A,
        // because the shared node is already the ring's last point.
        while (Math.abs(nextEdge) != Math.abs(startEdge))
        {
          Edge ne = topology.getEdge (Math.abs(nextEdge));
          double[] neoords =
            getEdgeOords (ne, simplifiedTopoEdges);
          
          if (nextEdge > 0)
          {
            // add the coords of the next edge, ignore first coord
            // as it is the same as the last coord of previous edge
            for (int j = 1; j < neoords.length/2; j++)
              points.add (new Point2DD (neoords[2*j],
                                        neoords[2*j+1]));
          }
          else
          {
            // add the coords of the next edge in reverse order, ignore first coord
            // as it is the same as the last coord of previous edge
            for (int j = (neoords.length/2 - 2) ; j >= 0; j--)
              points.add (new Point2DD (neoords[2*j],
                                        neoords[2*j + 1]));
          }
          
          // As for the first edge, the side of ne bounding the face selects the next pointer.
          if (ne.getBoundedFaceL () == faceId)
              
          nextEdge= ne.getNextEdgeL ();
          else
            nextEdge = ne.getNextEdgeR ();
        }
        //create oords of the complete border of the ploygon
        Point2DD[] p2ds =
          points.toArray (new Point2DD[points.size ()]);
        
        oords = new double[p2ds.length*2];
        for (int i = 0; i < p2ds.length; i++)
        {
          oords[i*2] = p2ds[i].getX ();
          oords[i*2+1] = p2ds[i].getY ();
        }
      }
      // Oracle SDO element info for a single exterior ring of straight segments starting at
      // ordinate 1, in a 2D polygon of gtype 2003.
      int[] elemInfo = { 1, 1003, 1 };
      outgeom = new JGeometry (2003,
                               topology.getSrid (), elemInfo,
                               oords);

    }
    catch (Exception ex)
    {
      System.out.println ("Exception: " + ex.getMessage ());
      outgeom = null;
    }
    return outgeom;
  }     

  /**
   * Returns the ordinates of the replacement geometry at this edge's edgeIndexMap position, or the
   * edge's own coordinates as x,y pairs when that entry is null; the vector must be indexed like
   * getTopologyEdgeGeometries.
   */
  private double[] getEdgeOords (Edge e, Vector<JGeometry> simplifiedTopoEdges)
  {
    Integer simpliIndex = edgeIndexMap.get (e.getId());
    JGeometry simplEdgeGeom =
      simplifiedTopoEdges.get(simpliIndex.intValue ());
    double[] oords = null;
    if (simplEdgeGeom == null)
    {
      //use non simplified edge geometry
      Point2DD[] pts = e.getCoords ();
      oords = new double[pts.length*2];
      for (int i = 0; i < pts.length; i++)
      {
        oords[i*2] = pts[i].getX ();
        oords[i*2+1] = pts[i].getY ();
      }
    }
    else
    {
      oords = simplEdgeGeom.getOrdinatesArray ();
    }
    return oords;
  }
}
