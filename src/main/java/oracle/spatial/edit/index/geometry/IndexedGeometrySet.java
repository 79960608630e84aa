/*
 * Wraps a geometry feature set with a spatial index so that editing tools can change, pick and
 * snap to feature geometries. Each geometry edit follows one path: look up the feature by key, get
 * its geometry, apply a JGeometryUtil operation, store the result through updateSpatialAttribute,
 * and drop that feature's cached segment tree. Picking goes from a feature-level index query to
 * per-feature segment R-trees, which are built lazily on first query and cached per key in
 * geomFeatureTree. Snapping uses the same trees to find the nearest vertex, edge point or
 * arc/rectangle/circle control point. Rubber points use that snap result to find the neighbouring
 * vertices that stay fixed while one vertex is dragged.
 */
package oracle.spatial.edit.index.geometry;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import oracle.maps.core.GeoObject;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mapviewer.share.Field;
import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometrySegment;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.edit.util.RubberPoint;
import oracle.spatial.edit.index.AbstractIndexedDataSet;
import oracle.spatial.edit.index.AbstractSpatialIndex;
import oracle.spatial.edit.index.RTreeIndex;
import oracle.spatial.edit.model.EditChangeEvent;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.geometry.JGeometry;

/**
 * IndexedGeometrySet is a GeometrySet enhanced by a spatial index
 *
 */


public class IndexedGeometrySet extends AbstractIndexedDataSet {

  /**
   * Cache of per-feature segment R-trees, keyed by feature key. buildSegmentTree fills an entry,
   * and clearSegmentTree empties it after an update or undo, so the next query rebuilds from the
   * current geometry.
   */
  Hashtable<String, AbstractSpatialIndex> geomFeatureTree = new Hashtable<String, AbstractSpatialIndex>();


  /**
   * Links the wrapper and the GeometrySet both ways through setIndexedSet, then installs an empty
   * RTreeIndex as the feature-level index. Later segment trees copy this index's properties.
   */
  public IndexedGeometrySet(GeometrySet gset) {
    super();
    dataSet = gset;
    dataSet.setIndexedSet(this);
    RTreeIndex rtree = new RTreeIndex();
    rtree.create(null);
    sptIndex = rtree;
  }

  public GeometrySet getGeometrySet() {
    return (GeometrySet)dataSet;
  }

  /**
   * Each edit method below has the same shape. The key must name a feature in the set. A feature
   * with no geometry, or a JGeometryUtil result of null, gives false and leaves the data
   * unchanged; otherwise the new geometry is stored.
   */
  public boolean addPoint(String featKey, JGeometry pointGeom) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.addPoint(geom, pointGeom);
    if(change == null)
      return false;
    // Storing through updateSpatialAttribute also invalidates this feature's cached segment tree,
    // so later snapping sees the edited shape.
    return updateSpatialAttribute(featKey, change);
  }

  public boolean addLine(String featKey, JGeometry lineGeom) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.addLine(geom, lineGeom);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }


  public boolean addPolygon(String featKey, JGeometry polygonGeom) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.addPolygon(geom, polygonGeom);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }

  /**
   * polyElemIndex selects which polygon element of the geometry receives the hole.
   */
  public boolean addVoidPolygon(String featKey, int polyElemIndex, JGeometry voidPolygon) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.addVoidPolygon(geom, polyElemIndex, voidPolygon);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }


  public boolean removePoint(String featKey, int pointElemIndex) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.removePoint(geom, pointElemIndex);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }

  public boolean removeLine(String featKey, int lineElemIndex) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.removeLine(geom, lineElemIndex);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }


  public boolean removePolygon(String featKey, int polyElemIndex) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.removePolygon(geom, polyElemIndex);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }

  /**
   * Both indexes are passed on unchanged: one selects the polygon element, the other the void
   * within it.
   */
  public boolean removeVoidPolygon(String featKey, int polyElemIndex, int voidElemIndex) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.removeVoidPolygon(geom,  polyElemIndex, voidElemIndex);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }

  public boolean addVertex(String featKey, JGeometrySegmentPoint newVertex) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.addVertex(geom, newVertex);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }

  public boolean removeVertex(String featKey, JGeometrySegmentPoint remVertex) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.removeVertex(geom, remVertex);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }

  /**
   * The whole vertex array goes to a single JGeometryUtil call, so all removals are stored as one
   * update.
   */
  public boolean removeVertexes(String featKey, JGeometrySegmentPoint[] remVertex) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.removeVertexes(geom, remVertex);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }


  /**
   * The segment point names the vertex to move, in the form produced by getSegmentPoint; newVertex
   * is its new position.
   */
  public boolean moveVertex(String featKey, JGeometrySegmentPoint segPoint, Point2D newVertex) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.moveVertex(geom, segPoint, newVertex);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }

  public boolean movePoint(String featKey, JGeometrySegmentPoint segPoint, Point2D newPoint) throws Exception {
    GeometryFeature gf = getFeature(featKey);
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return false;
    JGeometry change = JGeometryUtil.movePoint(geom, segPoint, newPoint);
    if(change == null)
      return false;
    return updateSpatialAttribute(featKey, change);
  }

  /**
   * The cast assumes every feature in this set is a GeometryFeature.
   */
  public GeometryFeature getFeature(String featKey) {
    return (GeometryFeature)getAbstractFeature(featKey);
  }

  /**
   * The superclass result is ignored. True is returned whenever super completes without throwing,
   * after the cached segment tree for the key has been dropped.
   */
  @Override
  public boolean updateSpatialAttribute(Object featKey, Object change) throws Exception {
    super.updateSpatialAttribute(featKey, change);
    clearSegmentTree(featKey.toString());
    return true;
  }


  /**
   * Picks one feature near the point by dimension priority: any point element within tolerance
   * wins, then any line element, then polygons that contain the point. Returns null if nothing
   * qualifies.
   */
  @Override
  public AbstractFeature identify(Point2D point, double tolerance, int granularity) {
    GeometryFeature sf = null;
    // Candidate features come from the feature-level index query around the point. An empty result
    // ends the search at once.
    List<GeoObject> feats = getFeatures(point, tolerance);
    if(feats == null || feats.size() == 0)
      return null;
// points are preferred
    double minDist = Double.MAX_VALUE;
    for(int i=0; i < feats.size(); i++) {
      GeometryFeature pf = (GeometryFeature)feats.get(i);
      if(pf == null || pf.getSpatialAttribute() == null)
        continue;
      // Features are split into single elements so that a mixed geometry can match through any of
      // its parts.
      JGeometry[] geoms = JGeometryUtil.getElements(pf.getSpatialAttribute());
      if(geoms == null)
        continue;
      for(int k=0; k < geoms.length; k++) {
        int gtype = geoms[k].getType();
        if(gtype != JGeometry.GTYPE_POINT && gtype != JGeometry.GTYPE_MULTIPOINT)
          continue;
        Point2D pt = geoms[k].getJavaPoint();
        double dx = pt.getX() - point.getX();
        double dy = pt.getY() - point.getY();
        double distance = Math.sqrt(dx * dx + dy * dy);
        // The break ends the scan of this feature's elements after its first qualifying point. A
        // later feature replaces the choice only when its point is strictly closer than minDist.
        if(distance <= tolerance && distance < minDist) {
          minDist = distance;
          sf = pf;
          break;
        }
      }
    }
    if(sf != null)
      return sf;
// next are lines
    minDist = Double.MAX_VALUE;
    for(int i=0; i < feats.size(); i++) {
      GeometryFeature pf = (GeometryFeature)feats.get(i);
      if(pf == null || pf.getSpatialAttribute() == null)
        continue;
      JGeometry[] geoms = JGeometryUtil.getElements(pf.getSpatialAttribute());
      if(geoms == null)
        continue;
      for(int k=0; k < geoms.length; k++) {
        int gtype = geoms[k].getType();
        if(gtype != JGeometry.GTYPE_CURVE && gtype != JGeometry.GTYPE_MULTICURVE)
          continue;
        // Only boundary[0] of the curve element is walked, as consecutive vertex pairs.
        Point2D[][] boundary = JGeometryUtil.getBoundaryOfElement(pf.getSpatialAttribute(), k);
        if(boundary == null)
          continue;
        Point2D[] bounds = boundary[0];
        for(int m=0; m < bounds.length - 1; m++) {
          Point2D p1 = bounds[m];
          Point2D p2 = bounds[m + 1];
          // dist[0] is the point-to-segment distance. Only that value is compared with tolerance
          // and the best distance so far.
          double[] dist = GeometryUtil.distToLine(point, p1, p2);
          if(dist[0] <= tolerance && dist[0] < minDist) {
            minDist = dist[0];
            sf = pf;
            break;
          }
        }
        // Once this feature's segment has been accepted, its remaining elements are skipped.
        if(sf == pf)
          break;
      }
    }
    if(sf != null)
      return sf;
// last are polygons
    List candidates = new ArrayList();
    for(int i=0; i < feats.size(); i++) {
      GeometryFeature pf = (GeometryFeature)feats.get(i);
      if(pf == null || pf.getSpatialAttribute() == null)
        continue;
      JGeometry[] geoms = JGeometryUtil.getElements(pf.getSpatialAttribute());
      if(geoms == null)
        continue;
      for(int k=0; k < geoms.length; k++) {
        int gtype = geoms[k].getType();
        if(gtype != JGeometry.GTYPE_POLYGON && gtype != JGeometry.GTYPE_MULTIPOLYGON)
          continue;
        Point2D[][] boundary = JGeometryUtil.getBoundaryOfElement(pf.getSpatialAttribute(), k);
        if(boundary == null)
          continue;
// first check if inside exterior of polygon
        int extbounds = 0;
        // The exterior ring is chosen by the element's first etype. If it is 2003, the last
        // boundary is treated as the exterior and all earlier ones as voids; otherwise boundary 0
        // is the exterior and the rest are voids.
        if(geoms[k].getElemInfo()[1] == 2003)
          extbounds = boundary.length - 1;
        // A point outside the exterior ring cannot hit this element, so the void checks are
        // skipped.
        if(!GeometryUtil.pointInPolygon(point, boundary[extbounds]))
          continue;
// if inside exterior, check whether inside void shapes
        if(boundary.length == 1) {
          // A polygon with one boundary has no voids, so containment in the exterior is already a
          // hit.
          sf = pf;
          candidates.add(pf);
          break;
        }
        boolean insideVoid = false;
        // The void range excludes whichever boundary was taken as the exterior. For example, with
        // 3 boundaries and first etype 2003, the voids are indexes 0 and 1; otherwise they are 1
        // and 2.
        int startVoids = 1;
        int endVoids = boundary.length - 1;
        if(geoms[k].getElemInfo()[1] == 2003) {
          startVoids = 0;
          endVoids = boundary.length - 2;
        }
        for(int l=startVoids; l <= endVoids; l++) {
          if(GeometryUtil.pointInPolygon(point, boundary[l])) {
            insideVoid = true;
            break;
          }
        }
        // Each feature is added to candidates at most once, because the element loop breaks right
        // after the add.
        if(!insideVoid) {
          sf = pf;
          candidates.add(pf);
          break;
        }
      }
    }
    // Overlapping polygons can give several candidates, and polygonHitDetection settles the
    // choice. With zero candidates it also runs, and it returns null because its loop never runs.
    if(candidates.size() == 1)
      return (GeometryFeature) candidates.get(0);
    else
      return polygonHitDetection(candidates, point);
  }

  /**
   * Chooses the candidate whose outline passes closest to the point. For example, a point 1 unit
   * from feature A's nearest edge and 3 units from feature B's gives A; on a tie the earlier
   * candidate stays, because the comparison is strict.
   */
  GeometryFeature polygonHitDetection(List candidates, Point2D point) {
    int index = -1;
    double minDist = Double.POSITIVE_INFINITY;
    double px = point.getX();
    double py = point.getY();
    for(int i = 0; i < candidates.size(); i++) {
      GeometryFeature feature = (GeometryFeature) candidates.get(i);
      if(feature == null)
        continue;
      JGeometry[] geoms = JGeometryUtil.getElements(feature.getSpatialAttribute());
      if(geoms == null)
        continue;
      // Holds the minimum over all of this feature's elements, so a multi-element feature is
      // scored by its closest part.
      double geomSegMinDist = Double.POSITIVE_INFINITY;
      for(int j = 0; j < geoms.length; j++) {
        JGeometry g = geoms[j];
        // Consecutive vertices are read straight from the ordinate array with a stride of dim,
        // using only x and y. Extra dimensions are skipped by the stride.
        double[] coords = g.getOrdinatesArray();
        int dim = g.getDimensions();
        double sx = coords[0];
        double sy = coords[1];
        double ex = 0;
        double ey = 0;
        for(int k = 1; k < coords.length / dim; k++) {
          ex = coords[k * dim];
          ey = coords[k * dim + 1];
          // Only the distance component of distToLine's result is used here.
          double dist = GeometryUtil.distToLine(px, py, sx, sy, ex, ey)[0];
          if(dist < geomSegMinDist)
            geomSegMinDist = dist;
          sx = ex;
          sy = ey;
        }
      }
      if(geomSegMinDist < minDist) {
        minDist = geomSegMinDist;
        index = i;
      }
    }
    // An index of -1 means no candidate had usable elements.
    return (index >= 0) ? (GeometryFeature) candidates.get(index) : null;
  }

  /**
   * Snaps to the nearest segment point over all features near the point. For each feature it calls
   * the per-key overload, then keeps the result whose snapped location is closest to the query
   * point.
   */
  public JGeometrySegmentPoint getSegmentPoint(Point2D point, double tolerance, boolean checkIsolatedPoints, boolean checkArcs, boolean checkCircles, boolean checkRectangles) {
    if(dataSet == null)
      return (JGeometrySegmentPoint)null;
    Point2D intersectPoint = null;
    List<GeoObject> feats = getFeatures(point, tolerance);
    if(feats == null || feats.size() == 0)
      return null;
    double minDist = Double.MAX_VALUE;
    // Feature keys are read from the GeometrySet's key column. Features without a key value are
    // skipped, because the per-key lookup and segment cache are keyed by that string.
    String keyColumn = ((GeometrySet)dataSet).getKeyColumn();
    JGeometrySegmentPoint finter = null, out = null;
    for(int i=0; i < feats.size(); i++) {
      GeometryFeature sf = (GeometryFeature)feats.get(i);
      Field key = sf.getAttribute(keyColumn);
      if(key == null || key.getValue() == null)
        continue;
      finter = getSegmentPoint(key.getValue().toString(), point, tolerance, checkIsolatedPoints, checkArcs, checkCircles, checkRectangles);
      if(finter == null)
        continue;
      Point2D inter = finter.getPoint();
      if(inter == null)
        continue;
      // Distance is measured from the query point to the snapped point, not to the feature, so an
      // exact vertex hit beats an edge projection that lies farther away.
      double dx = point.getX() - inter.getX();
      double dy = point.getY() - inter.getY();
      double dist = Math.sqrt(dx*dx + dy*dy);
      // A strict comparison keeps the earlier feature on equal distances.
      if(dist < minDist) {
        minDist = dist;
        intersectPoint = inter;
        out = finter;
      }
    }
    return out;
  }

  /**
   * Like getSegmentPoint, but returns every feature's own best snap instead of only the closest
   * one. Returns null rather than an empty array when no feature yields a snap.
   */
  public JGeometrySegmentPoint[] getSegmentPointOfFeatures(Point2D point, double tolerance, boolean checkIsolatedPoints, boolean checkArcs, boolean checkCircles, boolean checkRectangles) {
    if(dataSet == null)
      return (JGeometrySegmentPoint[])null;
    List<GeoObject> feats = getFeatures(point, tolerance);
    if(feats == null || feats.size() == 0)
      return null;
    double minDist = Double.MAX_VALUE;
    String keyColumn = ((GeometrySet)dataSet).getKeyColumn();
    JGeometrySegmentPoint finter = null, out = null;
    ArrayList<JGeometrySegmentPoint> result = new ArrayList<JGeometrySegmentPoint>();
    for(int i=0; i < feats.size(); i++) {
      GeometryFeature sf = (GeometryFeature)feats.get(i);
      Field key = sf.getAttribute(keyColumn);
      if(key == null || key.getValue() == null)
        continue;
      finter = getSegmentPoint(key.getValue().toString(), point, tolerance, checkIsolatedPoints, checkArcs, checkCircles, checkRectangles);
      if(finter != null)
        result.add(finter);
    }
    if(result.size() == 0)
      return null;
    return result.toArray(new JGeometrySegmentPoint[result.size()]);
  }


  /**
   * Finds the best snap point on one feature's geometry. The result records the point, the segment
   * it lies on, and a location code: 0 for the segment start, 1 for the end, 2 for anything else
   * (interior, arc midpoint or derived rectangle corner). Line segments are always considered; the
   * flags switch on isolated points, arcs, circles and rectangles.
   */
  public JGeometrySegmentPoint getSegmentPoint(String key, Point2D point, double tolerance, boolean checkIsolatedPoints, boolean checkArcs, boolean checkCircles, boolean checkRectangles) {
    if(key == null)
      return null;
    Point2D intersectPoint = null;
    JGeometrySegment fseg = null;
    int fsegloc = -1;
    GeometryFeature gf = (GeometryFeature)dataSet.getFeature(key);
    if(gf == null)
      return null;
    JGeometry geo = gf.getSpatialAttribute();
    if(geo == null)
      return null;
    // The segment tree is built on first use and reused until clearSegmentTree drops it.
    AbstractSpatialIndex index = geomFeatureTree.get(key);
    if(index == null) {
      index = buildSegmentTree(key);
    }
    if(index == null)
      return null;
    if(!(index instanceof RTreeIndex))
      return null;
    int dim = 2;
    double[] oords = null;
    int offset = 0;
    double distance = 0, dx = 0, dy = 0;
    Point2D pt=null;
    int[] elemInfo=null;
    int coordsStart = 0;
    try {
      boolean gotSome = false;
      // The R-tree query box is laid out per axis as [axis][min, max]: x range first, then y
      // range. Each range is widened by tolerance on both sides.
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
      // Hits are the JGeometrySegment payloads that buildSegmentTree packed into the tree, so
      // their indexes refer to the same element list produced by getElements.
      gotSome = ((RTreeIndex)index).getTree().search(searchMBR, hits);
      if(gotSome) {
        JGeometry[] geos = JGeometryUtil.getElements(geo);
        for(int i=0; i < hits.size(); i++) {
          JGeometrySegment o = (JGeometrySegment)hits.get(i);
          int  seg = o.getSegmentIndex();
          int elemindex = o.getElementIndex();
          int subelemindex = o.getSubElementIndex();
          if(o.getSegmentType() == JGeometrySegment.POINT_TYPE) {
            if(!checkIsolatedPoints)
              continue;
            // An isolated point element is scored by its straight-line distance from the query
            // point.
            pt = geos[elemindex].getJavaPoint();
            dx = pt.getX() - point.getX();
            dy = pt.getY() - point.getY();
            distance = Math.sqrt(dx*dx + dy*dy);
            if(distance <= tolerance && distance < minDist) {
              minDist = distance;
              intersectPoint = pt;
              fseg = o;
              fsegloc = 0;
            }
          }
          else if(o.getSegmentType() == JGeometrySegment.LINE_TYPE) {
            // Ordinates of the hit's element are fetched for each hit, because hits may come from
            // different elements with different dimensions.
            dim = geos[elemindex].getDimensions();
            oords = geos[elemindex].getOrdinatesArray();
            offset = 0;
            if(subelemindex > 0) {
              elemInfo = geos[elemindex].getElemInfo();
              // The element info stores a 1-based ordinate start for each sub-element; subtracting
              // 1 gives the array offset. For example, a ring starting at ordinate 11 gives offset
              // 10, so segment 0 of that ring begins at oords[10].
              offset = elemInfo[3*subelemindex] - 1;
            }
            // Segment seg runs from vertex seg to vertex seg+1 of its sub-element.
            Point2D p1 = new Point2D.Double(oords[dim*seg+offset], oords[dim*seg+1+offset]);
            Point2D p2 = new Point2D.Double(oords[dim*(seg+1)+offset], oords[dim*(seg+1)+1+offset]);
            double[] dist = GeometryUtil.distToLine(point, p1, p2);
            if(dist != null && dist[0] <= tolerance && dist[0] < minDist) {
              minDist = dist[0];
              fseg = o;
              // The truncated second value of distToLine decides the case: 0 snaps to p1, 1 snaps
              // to p2, and any other value projects onto the segment.
              fsegloc = (int)dist[1];
              if(((int)dist[1]) == 0) {
                intersectPoint = p1;
              }
              else if(((int)dist[1]) == 1) {
                intersectPoint = p2;
              }
              else {
                intersectPoint = GeometryUtil.getIntersectionPoint(point, p1, p2);
                fsegloc = 2;
                // A projection within tolerance of an endpoint is snapped to that endpoint, with
                // p1 checked first. For example, with tolerance 0.5, p1=(0,0), p2=(10,0) and a
                // projection at (0.3,0), the result becomes p1 with location 0.
                if(intersectPoint != null) {
                  dx = intersectPoint.getX() - p1.getX();
                  dy = intersectPoint.getY() - p1.getY();
                  if(Math.sqrt(dx*dx+dy*dy) <= tolerance) {
                    intersectPoint = p1;
                    fsegloc = 0;
                  }
                  else {
                    dx = intersectPoint.getX() - p2.getX();
                    dy = intersectPoint.getY() - p2.getY();
                    if(Math.sqrt(dx*dx+dy*dy) <= tolerance) {
                      intersectPoint = p2;
                      fsegloc = 1;
                    }
                  }
                }
              }
            }
          }
          else if((o.getSegmentType() == JGeometrySegment.ARC_TYPE && checkArcs) || (o.getSegmentType() == JGeometrySegment.CIRCLE_TYPE && checkCircles)) {
              elemInfo = geos[elemindex].getElemInfo();
              dim = geos[elemindex].getDimensions();
              oords = geos[elemindex].getOrdinatesArray();
              offset = 0;
              // The three-slot header of a compound arc element (etype 4), or of a compound ring
              // (etype 1005 or 2005), is skipped, so sub-element indexes count from the first real
              // sub-element.
              int etype = elemInfo[1];
              if(o.getSegmentType() == JGeometrySegment.ARC_TYPE && etype == 4)
                offset = 3;
              else if(o.getSegmentType() == JGeometrySegment.CIRCLE_TYPE && (etype == 1005 || etype == 2005))
                offset = 3;
              // Consecutive arcs share an endpoint, so arc seg starts 2*seg vertices past the
              // sub-element's start. For example, with dim 2, a 1-based start of 1 and seg 1,
              // coordsStart is 5, and the arc's three points sit at array positions 4, 6 and 8.
              coordsStart = elemInfo[3*subelemindex+offset] + seg*2*dim;
              // Only the three defining points of the arc are tested, never points along the curve
              // itself.
              for(int arcPt = 0; arcPt < 3; arcPt++) {
                int pos = coordsStart - 1 + arcPt*dim;
                pt = new Point2D.Double(oords[pos], oords[pos+1]);
                dx = pt.getX() - point.getX();
                dy = pt.getY() - point.getY();
                distance = Math.sqrt(dx*dx + dy*dy);
                if(distance <= tolerance && distance < minDist) {
                  minDist = distance;
                  intersectPoint = pt;
                  fseg = o;
                  // The first arc point maps to location 0, the middle point to 2, and the last to
                  // 1, matching the start/interior/end codes used for lines.
                  if(arcPt == 0)
                    fsegloc = 0;
                  else if(arcPt == 1)
                    fsegloc = 2;
                  else
                    fsegloc = 1;
                }
              }
          }
          else if(o.getSegmentType() == JGeometrySegment.RECTANGLE_TYPE && checkRectangles) {
            elemInfo = geos[elemindex].getElemInfo();
            dim = geos[elemindex].getDimensions();
            oords = geos[elemindex].getOrdinatesArray();
            // Rectangle corners are read from the sub-element start without a header offset. The
            // two stored corners are corners 0 and 1.
            coordsStart = elemInfo[3*subelemindex];
            double x1=0, x2=0, y1=0, y2=0;
            for(int recPt = 0; recPt < 4; recPt++) {
              if(recPt < 2) {
                int pos = coordsStart - 1 + recPt*dim;
                pt = new Point2D.Double(oords[pos], oords[pos+1]);
                if(recPt == 0) {
                  x1 = pt.getX();
                  y1 = pt.getY();
                }
                else {
                  x2 = pt.getX();
                  y2 = pt.getY();
                }
              }
              else if(recPt == 2) {
                  // The other two corners are built by swapping coordinates, giving (x1,y2) and
                  // (x2,y1). Both are reported with location 2.
                  pt = new Point2D.Double(x1, y2);
              }
              else {
                pt = new Point2D.Double(x2, y1);
              }
              dx = pt.getX() - point.getX();
              dy = pt.getY() - point.getY();
              distance = Math.sqrt(dx*dx + dy*dy);
              if(distance <= tolerance && distance < minDist) {
                minDist = distance;
                intersectPoint = pt;
                fseg = o;
                if(recPt == 0)
                  fsegloc = 0;
                else if(recPt == 1)
                  fsegloc = 1;
                else
                  fsegloc = 2;
              }
            }
          }
        }
      }
    }
    catch(Exception e) {
      // Any failure while reading ordinates discards a snap found so far, so the method returns
      // null.
      System.out.println("Exception in getIntersectionPoint: " + e.getMessage());
      intersectPoint = null;
    }
    if(intersectPoint == null)
      return null;
    else
      return new JGeometrySegmentPoint(intersectPoint, fseg, fsegloc, key);
  }

  /**
   * For every keyed feature the index returns for the box, collects the line vertices inside the
   * box into a map from key to vertex array. Returns null when the map would be empty.
   */
  public Hashtable<String, JGeometrySegmentPoint[]> getSegmentPointsOfFeaturesWithinBox(Rectangle2D box) {
    if(dataSet == null || box == null)
      return (Hashtable<String, JGeometrySegmentPoint[]>)null;
    List<GeoObject> feats = getFeatures(box);
    if(feats == null || feats.size() == 0)
      return null;
    String keyColumn = ((GeometrySet)dataSet).getKeyColumn();
    JGeometrySegmentPoint[] finter = null;
    Hashtable<String, JGeometrySegmentPoint[]> result = new Hashtable<String, JGeometrySegmentPoint[]>();
    for(int i=0; i < feats.size(); i++) {
      GeometryFeature sf = (GeometryFeature)feats.get(i);
      Field key = sf.getAttribute(keyColumn);
      if(key == null || key.getValue() == null)
        continue;
      finter = getSegmentPointsWithinBox(key.getValue().toString(), box);
      if(finter != null)
        result.put(key.getValue().toString(), finter);
    }
    if(result.size() == 0)
      return null;
    return result;
  }

  /**
   * Returns the line-segment vertices of one feature that lie inside the box, each vertex once.
   * Only LINE_TYPE segments are used, so isolated points, arcs, circles and rectangles add
   * nothing.
   */
  public JGeometrySegmentPoint[] getSegmentPointsWithinBox(String key, Rectangle2D box) {
    if(key == null || box == null)
      return null;
    GeometryFeature gf = (GeometryFeature)dataSet.getFeature(key);
    if(gf == null)
      return null;
    JGeometry geo = gf.getSpatialAttribute();
    if(geo == null)
      return null;
    AbstractSpatialIndex index = geomFeatureTree.get(key);
    if(index == null) {
      index = buildSegmentTree(key);
    }
    if(index == null)
      return null;
    if(!(index instanceof RTreeIndex))
      return null;
    int dim = 2;
    double[] oords = null;
    int offset = 0;
    int[] elemInfo=null;
    // On an exception this list is cleared, so a partial result is never returned.
    ArrayList<JGeometrySegmentPoint> featSegments = new ArrayList<JGeometrySegmentPoint>();
    try {
      boolean gotSome = false;
      double[][] searchMBR = new double[2][];
      searchMBR[0] = new double[2];
      searchMBR[1] = new double[2];
      // The search box uses the same per-axis [min, max] layout as the tolerance query.
      searchMBR[0][0] = box.getMinX();
      searchMBR[0][1] = box.getMaxX();
      searchMBR[1][0] = box.getMinY();
      searchMBR[1][1] = box.getMaxY();
      ArrayList hits = new ArrayList(500);
      hits.clear();
      gotSome = ((RTreeIndex)index).getTree().search(searchMBR, hits);
      if(gotSome) {
        JGeometry[] geos = JGeometryUtil.getElements(geo);
        Hashtable<String, String> segs = new Hashtable<String, String>();
        String search = null;
        for(int i=0; i < hits.size(); i++) {
          JGeometrySegment o = (JGeometrySegment)hits.get(i);
          int  seg = o.getSegmentIndex();
          int elemindex = o.getElementIndex();
          int subelemindex = o.getSubElementIndex();
          if(o.getSegmentType() == JGeometrySegment.LINE_TYPE) {
            dim = geos[elemindex].getDimensions();
            oords = geos[elemindex].getOrdinatesArray();
            offset = 0;
            if(subelemindex > 0) {
              elemInfo = geos[elemindex].getElemInfo();
              offset = elemInfo[3*subelemindex] - 1;
            }
            // p1 is vertex seg of the sub-element, found with the same 1-based offset rule as the
            // snap search.
            Point2D p1 = new Point2D.Double(oords[dim*seg+offset], oords[dim*seg+1+offset]);

            // Each emitted vertex is recorded as "element:segment:subelement:end". A start vertex
            // is skipped if the previous segment already emitted its end. For example, if segment
            // 2 emitted its end and recorded "0:2:0:1", then segment 3's start looks up "0:2:0:1"
            // and is not added again.
            search = "" + elemindex + ":" + (seg - 1) + ":" + subelemindex + ":" + 1;
            if(box.contains(p1) && segs.get(search) == null) {
              featSegments.add(new JGeometrySegmentPoint(p1, o, 0, key));
              // This marker lets segment seg-1 recognise the shared vertex as its own end when
              // that segment's hit comes later.
              segs.put("" + elemindex + ":" + seg + ":" + subelemindex + ":" + 0, "*");
            }
            Point2D p2 = new Point2D.Double(oords[dim*(seg+1)+offset], oords[dim*(seg+1)+1+offset]);
            // The reverse case: if segment seg+1 already emitted its start, this segment's end is
            // the same vertex and is skipped. The dedup therefore works whatever order the R-tree
            // returns hits in.
            search = "" + elemindex + ":" + (seg + 1) + ":" + subelemindex + ":" + 0;
            if(box.contains(p2) && segs.get(search) == null) {
              featSegments.add(new JGeometrySegmentPoint(p2, o, 1, key));
              segs.put(""+ elemindex + ":" + seg + ":" + subelemindex + ":" + 1, "*");
            }
          }
        }
      }
    }
    catch(Exception e) {
      // The error is printed and every collected vertex is dropped, so the method returns null.
      System.out.println("Exception in getSegmentPointsWithinBox: " + e.getMessage());
      featSegments.clear();
    }
    if(featSegments.size() == 0)
      return null;
    else
      return featSegments.toArray(new JGeometrySegmentPoint[featSegments.size()]);
  }

  /**
   * Drops the cached tree so the next snap or box query rebuilds it. A null key is ignored.
   */
  public void clearSegmentTree(String key) {
    if(key == null)
      return;
    geomFeatureTree.remove(key);
  }

  /**
   * Builds and caches a segment R-tree for one feature. Each entry pairs a bounding box with a
   * JGeometrySegment that records element index, sub-element index, segment index and segment
   * type. Returns null when the key, data set, feature, geometry or elements are missing, or when
   * the feature-level index is not an RTreeIndex.
   */
  public AbstractSpatialIndex buildSegmentTree(String key) {
// delete existing tree if available
    if(key == null || dataSet == null || sptIndex == null)
      return null;
    // The old entry is removed before any checks, so a failed rebuild leaves no stale tree behind.
    geomFeatureTree.remove(key);
    GeometryFeature gf = (GeometryFeature)dataSet.getFeature(key);
    if(gf == null)
      return null;
    JGeometry geo = gf.getSpatialAttribute();
    if(geo == null)
      return null;
    JGeometry[] geos = JGeometryUtil.getElements(geo);
    if(geos == null || geos.length == 0)
      return null;
    AbstractSpatialIndex index = null;
    if(sptIndex instanceof RTreeIndex) {
      index = new RTreeIndex();
      // The new tree copies the feature-level index's properties.
      index.create(sptIndex.getProperties());
      if(index == null)
        return null;
      Vector mbrs = new Vector();
      Vector segments = new Vector();
      for(int k=0; k < geos.length; k++) {
        double[] mbr = geos[k].getMBR();
        JGeometrySegment fseg = null;
        // Point, rectangle and circle elements each become a single entry covering the whole
        // element, with segment and sub-element index 0.
        if(geos[k].isPoint() || geos[k].isRectangle() || geos[k].isCircle()) {
          fseg = new JGeometrySegment();
          fseg.setElementIndex(k);
          fseg.setSegmentIndex(0);
          fseg.setSubElementIndex(0);
          if(geos[k].isPoint())
            fseg.setSegmentType(JGeometrySegment.POINT_TYPE);
          else if(geos[k].isRectangle())
            fseg.setSegmentType(JGeometrySegment.RECTANGLE_TYPE);
          else if(geos[k].isCircle())
            fseg.setSegmentType(JGeometrySegment.CIRCLE_TYPE);
          mbrs.add(mbr);
          segments.add(fseg);
        }
        else if(geos[k].getType() == JGeometry.GTYPE_POLYGON) {
          int[] elemInfo = geos[k].getElemInfo();
          int nelems = elemInfo.length/3;
          int dim = geos[k].getDimensions();
          double[] oords = geos[k].getOrdinatesArray();
          int offset = 0;
          // A polygon whose first etype is 1005 or 2005 carries a header triplet. It is skipped
          // through offset 3, and the sub-element count drops by one.
          int etype = elemInfo[1];
          if(etype == 1005 || etype == 2005) {
            offset = 3;
            nelems--;
          }
          for(int l=0; l < nelems; l++) {
            int coordsStart = elemInfo[3*l+offset];
            // A sub-element ends where the next one starts, and the last one ends at the array
            // length.
            int coordsEnd = -1;
            if(l < nelems - 1)
              coordsEnd = elemInfo[3*(l+1)+offset];
            else
              coordsEnd = oords.length;
            // The third element-info value of each sub-element picks the segment kind: 2 means a
            // chain of arcs, 3 a rectangle, 4 a circle, and any other value straight lines.
            if(elemInfo[3*l+2+offset] == 2) {
              int segpos = 0;
              // The step is two vertices because consecutive arcs share an endpoint. Each arc
              // reads its start, middle and end point.
              for(int i=coordsStart-1; i < coordsEnd - dim; i+=dim*2) {
                fseg = new JGeometrySegment();
                fseg.setElementIndex(k);
                fseg.setSegmentIndex(segpos++);
                fseg.setSubElementIndex(l);
                fseg.setSegmentType(JGeometrySegment.ARC_TYPE);
                mbr = GeometryUtil.getArcMBR(oords[i], oords[i+1], oords[i+dim], oords[i+dim+1], oords[i+2*dim], oords[i+2*dim+1]);
                // Arcs whose bounding box cannot be computed are left out of the tree, so they can
                // never be hit.
                if(mbr != null) {
                  mbrs.add(mbr);
                  segments.add(fseg);
                }
              }
            }
            else if(elemInfo[3*l+2+offset] == 3) {
                fseg = new JGeometrySegment();
                fseg.setElementIndex(k);
                fseg.setSegmentIndex(0);
                fseg.setSubElementIndex(l);
                fseg.setSegmentType(JGeometrySegment.RECTANGLE_TYPE);
                // The two stored corners may come in any order, so min and max normalise the box
                // to [xmin, ymin, xmax, ymax].
                double xmin = Math.min(oords[coordsStart-1], oords[coordsStart-1 + dim]);
                double xmax = Math.max(oords[coordsStart-1], oords[coordsStart-1 + dim]);
                double ymin = Math.min(oords[coordsStart], oords[coordsStart + dim]);
                double ymax = Math.max(oords[coordsStart], oords[coordsStart + dim]);
                mbr = new double[4];
                mbr[0] = xmin;
                mbr[1] = ymin;
                mbr[2] = xmax;
                mbr[3] = ymax;
                mbrs.add(mbr);
                segments.add(fseg);
            }
            else if(elemInfo[3*l+2+offset] == 4) {
              fseg = new JGeometrySegment();
              fseg.setElementIndex(k);
              fseg.setSegmentIndex(0);
              fseg.setSubElementIndex(l);
              fseg.setSegmentType(JGeometrySegment.CIRCLE_TYPE);
              // The circle's box comes from its three defining points, the same way an arc's does.
              mbr = GeometryUtil.getArcMBR(oords[coordsStart-1], oords[coordsStart], oords[coordsStart-1 + dim], oords[coordsStart + dim], oords[coordsStart-1 + 2*dim], oords[coordsStart + 2*dim]);
              if(mbr != null) {
                mbrs.add(mbr);
                segments.add(fseg);
              }
            }
            else {
              int segpos = 0;
              // One entry is made per consecutive vertex pair. For example, for a last sub-element
              // with 1-based start 1, 10 ordinates and dim 2, i takes 0, 2, 4 and 6, giving 4
              // segments over 5 vertices.
              for(int i=coordsStart-1; i < coordsEnd - dim; i+=dim) {
                mbr = new double[4];
                fseg = new JGeometrySegment();
                fseg.setElementIndex(k);
                fseg.setSegmentIndex(segpos++);
                fseg.setSubElementIndex(l);
                fseg.setSegmentType(JGeometrySegment.LINE_TYPE);
                // Each segment's own box is indexed, not the whole ring's, so a query matches only
                // the segments it touches.
                mbr[0] = Math.min(oords[i],oords[i+dim]);
                mbr[2] = Math.max(oords[i],oords[i+dim]);
                mbr[1] = Math.min(oords[i+1],oords[i+dim+1]);
                mbr[3] = Math.max(oords[i+1],oords[i+dim+1]);
                mbrs.add(mbr);
                segments.add(fseg);
              }
            }
          }
        }
        else if(geos[k].getType() == JGeometry.GTYPE_CURVE) {
          int[] elemInfo = geos[k].getElemInfo();
          int nelems = elemInfo.length/3;
          int dim = geos[k].getDimensions();
          double[] oords = geos[k].getOrdinatesArray();
          int offset = 0;
          int etype = elemInfo[1];
          // A compound curve (etype 4) has its header triplet skipped, as with compound polygon
          // rings.
          if(etype == 4) {
            offset = 3;
            nelems--;
          }
          for(int l=0; l < nelems; l++) {
            int coordsStart = elemInfo[3*l+offset];
            int coordsEnd = -1;
            if(l < nelems - 1)
              coordsEnd = elemInfo[3*(l+1)+offset];
            else
              coordsEnd = oords.length;
            if(elemInfo[3*l+2+offset] == 2) {
              int segpos = 0;
              // Arcs in a curve use the same two-vertex stride and arc bounding box as polygon
              // arcs.
              for(int i=coordsStart-1; i < coordsEnd - dim; i+=dim*2) {
                fseg = new JGeometrySegment();
                fseg.setElementIndex(k);
                fseg.setSegmentIndex(segpos++);
                fseg.setSubElementIndex(l);
                fseg.setSegmentType(JGeometrySegment.ARC_TYPE);
                mbr = GeometryUtil.getArcMBR(oords[i], oords[i+1], oords[i+dim], oords[i+dim+1], oords[i+2*dim], oords[i+2*dim+1]);
                if(mbr != null) {
                  mbrs.add(mbr);
                  segments.add(fseg);
                }
              }
            }
            else {
              int segpos = 0;
              // Straight curve pieces get one entry per vertex pair, in the same way as polygon
              // rings.
              for(int i=coordsStart-1; i < coordsEnd - dim; i+=dim) {
                mbr = new double[4];
                mbr[0] = Math.min(oords[i],oords[i+dim]);
                mbr[2] = Math.max(oords[i],oords[i+dim]);
                mbr[1] = Math.min(oords[i+1],oords[i+dim+1]);
                mbr[3] = Math.max(oords[i+1],oords[i+dim+1]);
                fseg = new JGeometrySegment();
                fseg.setElementIndex(k);
                fseg.setSegmentIndex(segpos++);
                fseg.setSubElementIndex(l);
                fseg.setSegmentType(JGeometrySegment.LINE_TYPE);
                mbrs.add(mbr);
                segments.add(fseg);
              }
            }
          }
        }
      }
      // Boxes are converted from [xmin, ymin, xmax, ymax] to the tree's [axis][min, max] form.
      // Payloads stay aligned by index with their boxes.
      double[][][] mbhs = new double[mbrs.size()][2][2];
      Object[] segmentObjects = new Object[mbrs.size()];
      for(int i=0; i < mbrs.size(); i++) {
        double[] mbr = (double[])mbrs.get(i);
        JGeometrySegment segment = (JGeometrySegment)segments.get(i);
        mbhs[i][0][0] = mbr[0];
        mbhs[i][0][1] = mbr[2];
        mbhs[i][1][0] = mbr[1];
        mbhs[i][1][1] = mbr[3];
        segmentObjects[i] = segment;
      }
      // The whole tree is bulk-loaded in one call and cached only if packing succeeds.
      try {
        ((RTreeIndex)index).getTree().packTree(mbhs, segmentObjects);
        geomFeatureTree.put(key,index);
      }
      catch(Exception e) {
        // A packing failure returns null and caches nothing, so the next query tries to build
        // again.
        index = null;
        System.out.println("Exception in buildSegmentTree: " + e.getMessage());
      }
    }
    return index;
  }


  /**
   * Finds which points stay fixed while the vertex under the point is dragged. Returns null unless
   * the snap lands on a segment endpoint or a stored rectangle corner.
   */
  public RubberPoint getRubberPoint(String key, Point2D point, double tolerance) {
    GeometryFeature gf = (GeometryFeature)dataSet.getFeature(key);
    if(gf == null)
      return null;
    JGeometry geom = gf.getSpatialAttribute();
    if(geom == null)
      return null;
    RubberPoint rbpoint = null;
    ArrayList<Point2D> rbpoints = new ArrayList<Point2D>();
    // Isolated points, arcs and circles are excluded from the snap; line segments and rectangles
    // remain.
    JGeometrySegmentPoint finter = getSegmentPoint(key, point, tolerance, false, false, false, true);
    // Location 2 means an interior edge point, an arc midpoint or a derived rectangle corner, none
    // of which is a draggable vertex.
    if(finter == null || finter.getPoint() == null || finter.getPointLocation() == 2)
      return null;
    JGeometrySegment fseg = finter.getSegment();
    if(fseg == null)
      return null;
    // A rectangle geometry is dragged by one stored corner, with the opposite stored corner fixed.
    // Derived corners never reach this point, because their location is 2.
    if(geom.isRectangle()) {
      if(fseg.getSegmentType() != JGeometrySegment.RECTANGLE_TYPE)
        return null;
      rbpoint = new RubberPoint();
      rbpoint.setId(key);
      rbpoint.setDragPoint(finter);
      double[] oords = geom.getOrdinatesArray();
      int dim = geom.getDimensions();
      Point2D pt = finter.getPoint();
      // If the drag point is exactly the first stored corner, the second one stays fixed;
      // otherwise the first one does.
      if(pt.getX() == oords[0] && pt.getY() == oords[1])
        rbpoints.add(new Point2D.Double(oords[dim], oords[dim+1]));
      else
        rbpoints.add(new Point2D.Double(oords[0], oords[1]));
      rbpoint.setFixedPoints(rbpoints.toArray(new Point2D[rbpoints.size()]));
      rbpoint.appliesToRectangle(true);
      return rbpoint;
    }
    JGeometry[] geoms = JGeometryUtil.getElements(geom);
    int elemSel = fseg.getElementIndex();
    int segSel = fseg.getSegmentIndex();
    int subelem = fseg.getSubElementIndex();
    int segPos = finter.getPointLocation();
    double[] oords = null;
    int[] elemInfo = null;
    int nelems = 0;
    int dim = 2;
    int nvertexes = 0;
    int offset = 0;
    // Vertex numbering is local to the snapped sub-element: offset is its 0-based ordinate start,
    // and nvertexes is its vertex count.
    oords = geoms[elemSel].getOrdinatesArray();
    elemInfo = geoms[elemSel].getElemInfo();
    nelems = elemInfo.length/3;
    dim = geoms[elemSel].getDimensions();
    nvertexes = oords.length/dim;
    offset = elemInfo[3*subelem] - 1;
    // With several sub-elements, the count runs to the next sub-element's 1-based start or to the
    // array end. For example, offset 10, an array length of 20 and dim 2 give (20-10)/2 = 5
    // vertices.
    if((nelems > 1)) {
      if(subelem == nelems - 1)
        nvertexes = (oords.length - offset) / dim;
      else
        nvertexes = (elemInfo[3*(subelem+1)] - offset) / dim;
    }
    // Location 0 means the dragged vertex is vertex segSel. Its neighbours are vertices segSel-1
    // and segSel+1.
    if(segPos == 0) {
      if(segSel == 0) {
        rbpoints.add(new Point2D.Double(oords[dim*(segSel+1)+offset], oords[dim*(segSel+1)+1+offset]));
        // In a polygon, the last vertex repeats the first, so the neighbour before vertex 0 is
        // vertex nvertexes-2. For a closed square with 5 vertices, dragging vertex 0 fixes
        // vertices 1 and 3.
        if(geoms[elemSel].getType() == JGeometry.GTYPE_POLYGON)
          rbpoints.add(new Point2D.Double(oords[dim*(nvertexes-2)+offset], oords[dim*(nvertexes-2)+1+offset]));
      }
      else {
        rbpoints.add(new Point2D.Double(oords[dim*(segSel+1)+offset], oords[dim*(segSel+1)+1+offset]));
        rbpoints.add(new Point2D.Double(oords[dim*(segSel-1)+offset], oords[dim*(segSel-1)+1+offset]));
      }
    }
    else {
      // Location 1 means the dragged vertex is segSel+1. When segSel is the last segment, that
      // vertex is the ring's closing vertex. For a polygon, vertex 1 is then the other neighbour,
      // because the closing vertex equals vertex 0.
      if(segSel == nvertexes - 2) {
        rbpoints.add(new Point2D.Double(oords[dim*(segSel)+offset], oords[dim*(segSel)+1+offset]));
        if(geoms[elemSel].getType() == JGeometry.GTYPE_POLYGON)
          rbpoints.add(new Point2D.Double(oords[dim+offset], oords[dim+1+offset]));
      }
      else {
        // Otherwise the neighbours of vertex segSel+1 are vertices segSel and segSel+2.
        rbpoints.add(new Point2D.Double(oords[dim*(segSel)+offset], oords[dim*(segSel)+1+offset]));
        rbpoints.add(new Point2D.Double(oords[dim*(segSel+2)+offset], oords[dim*(segSel+2)+1+offset]));
      }
    }
    if(finter != null) {
      rbpoint = new RubberPoint();
      rbpoint.setDragPoint(finter);
    }
    // Fixed points are set only when at least one neighbour was found.
    if(finter != null && rbpoints.size() > 0)
      rbpoint.setFixedPoints(rbpoints.toArray(new Point2D[rbpoints.size()]));
    rbpoint.setId(key);
    return rbpoint;
  }

  /**
   * Collects a rubber point for every keyed feature near the point. Returns null when no feature
   * gives one.
   */
  public RubberPoint[] getRubberPoints(Point2D point, double tolerance) {
    if(point == null)
      return null;
    List<GeoObject> features = getFeatures(point, tolerance);
    if(features == null || features.size() == 0)
      return null;
    Vector<RubberPoint> rbpoints = new Vector<RubberPoint>();
    for(int i=0; i < features.size(); i++) {
      String keyColumn = getGeometrySet().getKeyColumn();
      Field keyField = ((GeometryFeature)features.get(i)).getAttribute(keyColumn);
      if(keyField == null || keyField.getValue() == null)
        continue;
      String key = keyField.getValue().toString();
      // Each feature is resolved again by key inside getRubberPoint, which also builds its segment
      // tree if needed.
      RubberPoint rb = getRubberPoint(key, point, tolerance);
      if(rb != null)
        rbpoints.add(rb);
    }
    if(rbpoints.size() == 0)
      return null;
    return rbpoints.toArray(new RubberPoint[rbpoints.size()]);
  }

  /**
   * After the superclass undo, the affected feature's cached segment tree is dropped, so snapping
   * reflects the restored geometry. An event without a key leaves the cache as it is.
   */
  @Override
  public void undo(EditChangeEvent change) throws Exception {
    super.undo(change);
    String id = change.getKey();
    if(id == null)
      return;
    clearSegmentTree(id);
  }

}
