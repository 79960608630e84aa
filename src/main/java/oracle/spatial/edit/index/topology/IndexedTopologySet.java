/*
 * Picks the topology feature that a point hits, using an R-tree spatial index kept beside a
 * topology set. identify takes the features near the point and runs three passes in a fixed order:
 * point geometries within tolerance, then curve segments within tolerance, then faces that contain
 * the point without lying in one of their voids. The first pass that finds anything decides the
 * result. When the face pass yields no candidate or several, faceHitDetection picks the face whose
 * boundary lies nearest the point. startsRing keeps that search from measuring segments that would
 * join two separate rings.
 */
package oracle.spatial.edit.index.topology;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import oracle.maps.core.GeoObject;
import oracle.maps.geoobject.AbstractFeature;
import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.AbstractIndexedDataSet;
import oracle.spatial.edit.index.RTreeIndex;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.edit.model.topology.TopologySet;
import oracle.spatial.geometry.JGeometry;

public class IndexedTopologySet extends AbstractIndexedDataSet
{
   public IndexedTopologySet(TopologySet tset)
     { 
       dataSet = tset;
       // Registers this wrapper back on the set, so the set and its index refer to each other.
       dataSet.setIndexedSet(this);
       RTreeIndex rtree = new RTreeIndex();
       rtree.create(null);
       this.sptIndex = rtree;
     }

  @Override
  public AbstractFeature identify(Point2D point, double tolerance, int granularity) 
   {
     TopologyFeature tf = null;

     if (dataSet == null)
       return null;

     TopologyModel tModel = ((TopologySet)dataSet).getTopologyModel();

     if (tModel == null) 
     {
       return null;
     }

     // Candidates come from the inherited getFeatures; a null or empty list means nothing was hit.
     List<GeoObject> feats = getFeatures(point, tolerance);

     if (feats == null || feats.size() == 0)
       return null;
 
     double minDist = Double.MAX_VALUE;
     // first try looking for point
     for (int i = 0; i < feats.size(); i++)
     {
       TopologyFeature pf = (TopologyFeature) feats.get(i);

       if (pf == null || pf.getSpatialAttribute() == null)
         continue;

       TopologyGeometry tpgeom = pf.getSpatialAttribute();
       JGeometry[] geoms = tpgeom.getGeometries(tModel);

       if(geoms == null || geoms.length == 0)
         continue;
      
       for (int k = 0; k < geoms.length; k++)
       {
         int gtype = geoms[k].getType();

         if (gtype == oracle.spatial.geometry.JGeometry.GTYPE_POINT)
         {
           // do a point distance
           Point2D pt = geoms[k].getJavaPoint();
           double dx = pt.getX() - point.getX();
           double dy = pt.getY() - point.getY();
           double distance = Math.sqrt((dx * dx) + (dy * dy));
           if (distance <= tolerance && distance < minDist)
           {
             minDist = distance;
             tf = pf;
             // This break leaves only the geometry loop, so later features are still checked and
             // replace tf only when strictly closer: with tolerance 0.5, hits at 0.3 and then 0.1
             // end with the second feature.
             break;
           }
         }
       }
     }

     // A point hit outranks any line or face hit.
     if (tf != null)
       return tf;


     // now, do a linear scan for a line
     minDist = Double.MAX_VALUE;
     for (int i = 0; i < feats.size(); i++)
     {
       TopologyFeature pf = (TopologyFeature) feats.get(i);
  
       if (pf == null || pf.getSpatialAttribute() == null)
         continue;

       TopologyGeometry tpgeom = pf.getSpatialAttribute();
       JGeometry[] geoms = tpgeom.getGeometries(tModel);

       if(geoms == null || geoms.length == 0)
         continue; 

       for (int k = 0; k < geoms.length; k++)
       {
         int gtype = geoms[k].getType();

         if (gtype == oracle.spatial.geometry.JGeometry.GTYPE_CURVE)
         {
           // Only the boundary of element 0 is used, and consecutive vertices form the segments,
           // so a curve with fewer than two vertices adds no segment.
           Point2D[][] boundary = JGeometryUtil.getBoundaryOfElement(geoms[k], 0);
           if (boundary != null) 
           {
             Point2D[] bounds = boundary[0];

             for (int m = 0; m < bounds.length - 1; m++)
             {
               Point2D p1 = bounds[m];
               Point2D p2 = bounds[m + 1];

               double[] dist = GeometryUtil.distToLine(point, p1, p2);

               if (dist[0] <= tolerance && dist[0] < minDist)
               {
                 minDist = dist[0];
                 tf = pf;
                 // The first qualifying segment ends the scan of this curve, and the check below
                 // also skips this feature's remaining geometries, so a closer segment later in
                 // the same feature is not looked for.
                 break;
               }
             }

             if (tf == pf)
             break;  
            }
          }
        }
     }

     if (tf != null)
       return tf;

     // Every face that contains the point is collected; after this loop only the list decides the
     // result.
     List candidates = new ArrayList();
     for (int i = 0; i < feats.size(); i++)
     {
       TopologyFeature pf = (TopologyFeature) feats.get(i);

       if (pf == null || pf.getSpatialAttribute() == null)
         continue;

       TopologyGeometry tpgeom = pf.getSpatialAttribute();
       JGeometry[] geoms = tpgeom.getGeometries(tModel);

       if (geoms == null || geoms.length == 0)
         continue;

       for (int k = 0; k < geoms.length; k++)
       {
         int gtype = geoms[k].getType();

         if (gtype == oracle.spatial.geometry.JGeometry.GTYPE_POLYGON)
         {
           Point2D[][] boundary = JGeometryUtil.getBoundaryOfElement(geoms[k], 0);

           if (boundary != null) 
           {
             int extbounds = 0;
             // An etype of 2003 in the first SDO element triplet marks an interior ring, so the
             // outer ring is then taken to be the last boundary ring. Otherwise boundary[0] is the
             // outer ring.
             if (geoms[k].getElemInfo()[1] == 2003)
               extbounds = boundary.length - 1;

             if (GeometryUtil.pointInPolygon(point, boundary[extbounds]))
             {
               // A lone ring has no voids, so containment in it is enough.
               if (boundary.length == 1)
               {
                 tf = pf;
                 candidates.add(pf);
                 break;
               }
               else
               {
                 boolean insideVoid = false;
                 int startVoids = 1;
                 int endVoids = boundary.length - 1;

                 // Voids are rings 1 to length-1 normally, or 0 to length-2 when the outer ring is
                 // last.
                 if (geoms[k].getElemInfo()[1] == 2003)
                 {
                   startVoids = 0;
                   endVoids = boundary.length - 2;
                 }

                 // first, make sure we are not in any of the void boundaries
                 for (int l = startVoids; l <= endVoids; l++)
                 {
                   if (GeometryUtil.pointInPolygon(point, boundary[l]))
                   {
                     // this is contained in this detected void, so we have not
                     // really contained this polygon
                     insideVoid = true;
                     break;
                   }
                 }

                 if (!insideVoid)
                 {
                   tf = pf;
                   candidates.add(pf);
                   break;
                 }
               }
             }
           }
         }
       }
     }

     // Exactly one face wins outright; zero or several go to faceHitDetection, which returns null
     // for an empty list.
     if (candidates.size() == 1)
     {
       return (TopologyFeature) candidates.get(0);
     }
     else
     {
       return faceHitDetection(candidates, point);
     }
   }

   /**
    * Scores each candidate by the smallest distance from the point to any edge of its polygon
    * geometries and returns the lowest score. The strict comparison keeps the earlier candidate on
    * a tie, and null comes back when no candidate has a finite score.
    */
   private TopologyFeature faceHitDetection(List candidates, Point2D point)
   {
     int index = -1;
     double minDist = Double.POSITIVE_INFINITY;
     double px = point.getX();
     double py = point.getY();

     for (int i = 0; i < candidates.size(); i++)
     {
       TopologyFeature feature = (TopologyFeature) candidates.get(i);
       if (feature == null)
         continue;

       TopologyGeometry tg = feature.getSpatialAttribute();
       if (tg == null)
         continue;

       JGeometry[] geoms = tg.getGeometries(((TopologySet)dataSet).getTopologyModel());

       if (geoms == null)
         continue;

       double geomSegMinDist = Double.POSITIVE_INFINITY;
       for (int j = 0; j < geoms.length; j++)
       {
         int gtype = geoms[j].getType();
         
         if (gtype == oracle.spatial.geometry.JGeometry.GTYPE_POLYGON)
         {
           JGeometry g = geoms[j];

           double[] coords = g.getOrdinatesArray();
           // Ordinates are stored dim per vertex, and the first two of each vertex are x and y.
           int dim = g.getDimensions();
           int[] elemInfo = g.getElemInfo();

           // treat the polygon as a bunch of line segments
           double sx = coords[0];
           double sy = coords[1];
           double ex = 0.0;
           double ey = 0.0;

           // k*dim is the zero-based ordinate offset of vertex k. With dim 2 and a second ring at
           // SDO offset 11, vertex 5 sits at offset 10, so the segment from vertex 4 to vertex 5
           // is skipped.
           for (int k = 1; k < coords.length / dim; k++)
           {
             ex = coords[(k * dim)];
             ey = coords[(k * dim) + 1];

             // a new ring starts here, so no segment joins it to the previous ring
             if (startsRing(elemInfo, k * dim))
             {
               sx = ex;
               sy = ey;
               continue;
             }

             double dist = GeometryUtil.distToLine(px, py, sx, sy, ex, ey)[0];

             if (dist < geomSegMinDist)
               geomSegMinDist = dist;

             sx = ex;
             sy = ey;
           }
         }
       }

       if (geomSegMinDist < minDist)
       {
         minDist = geomSegMinDist;
         index = i;
       }
     }

     return index >= 0 ? (TopologyFeature) candidates.get(index) : null;
   }

   /**
    * Tells whether a ring element starts at a zero-based ordinate offset. It reads the SDO element
    * info as triplets of one-based offset, etype and interpretation.
    */
   private static boolean startsRing(int[] elemInfo, int ordIndex)
   {
     if (elemInfo == null)
       return false;
     // The bound stops before an incomplete trailing triplet.
     for (int e = 0; e + 2 < elemInfo.length; e += 3)
     {
       // Taking etype modulo 1000 gives 3 for polygon rings such as 1003 and 2003, and 5 for
       // compound rings such as 1005 and 2005.
       int etype = elemInfo[e + 1] % 1000;
       if (elemInfo[e] - 1 == ordIndex && (etype == 3 || etype == 5))
         return true;
     }
     return false;
   }
}
