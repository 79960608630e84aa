/*
 * Edits and hit-tests annotation text features held in an AnnotationTextSet, keeping the set
 * paired with an R-tree spatial index. Each edit method follows one path: look up the feature by
 * key, clone its AnnotationText, change the clone, recompute the clone's envelope from the set's
 * metadata, then pass it to the inherited updateSpatialAttribute. Any null or failed step makes an
 * edit method throw an Exception whose message is "null". identify and getTextElementIndex test a
 * point against each element's location, then its leader line, then its text bounds.
 */
package oracle.spatial.edit.index.annotationtext;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.maps.core.GeoObject;
import oracle.maps.geoobject.AbstractFeature;
import oracle.sdovis.edit.util.AnnotationTextUtil;
import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.spatial.edit.index.AbstractIndexedDataSet;
import oracle.spatial.edit.index.RTreeIndex;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;
import oracle.spatial.edit.model.annotationtext.AnnotationTextSet;
import oracle.spatial.geometry.JGeometry;

public class IndexedAnnotationTextSet extends AbstractIndexedDataSet
{

  public IndexedAnnotationTextSet(AnnotationTextSet aset)
  {
    // The set is linked back to this wrapper before the index is built, so the two refer to each
    // other from construction on.
    dataSet = aset;
    dataSet.setIndexedSet(this);
    RTreeIndex rtree = new RTreeIndex();
    rtree.create(null);
    sptIndex = rtree;
  }

  public AnnotationTextSet getAnnotationTextSet()
  {
    return (AnnotationTextSet)dataSet;
  }

  /**
   * Rejects a null element up front; every other failure along the lookup and clone path also
   * throws, so a true or false result comes only from updateSpatialAttribute.
   */
  public boolean addTextElement(String featKey, AnnotationTextElement textElem)
      throws Exception
  {
    if(textElem==null)
    {
      throw new Exception("null");
    }
    AnnotationTextFeature atfeat = getFeature(featKey);
    if(atfeat==null)
    {
      throw new Exception("null");
    }
    AnnotationText atext = atfeat.getSpatialAttribute();
    if(atext==null)
    {
      throw new Exception("null");
    }
    // The element is added to a clone, not to the attribute the feature holds, and the clone only
    // replaces it through updateSpatialAttribute.
    AnnotationText change = (AnnotationText)atext.clone();
    if(change==null)
    {
      throw new Exception("null");
    }
    change.addElement(textElem);
    // The envelope is recomputed after the change so the clone's extent matches its new element
    // set before it is handed on.
    updateEnvelope(change);
    return updateSpatialAttribute(featKey, change);
  }

  /**
   * Recomputes a text's envelope from the set's text expression, map base scale and text
   * attributes plus the set's geodetic flag and SRID; a null argument is ignored without error.
   */
  public void updateEnvelope(AnnotationText change)
  {
    if(change==null)
    {
      return;
    }
    String value = ((AnnotationTextSet) dataSet).getMetadata().getTextExpression();
    double scale = ((AnnotationTextSet) dataSet).getMetadata().getMapBaseScale();
    TextAttributesType attrs = AnnotationTextUtil.getTextAttributes(((AnnotationTextSet) dataSet).getMetadata().getTextAtttributes());
    // The geometry SRID is narrowed to int by a plain cast.
    change.updateEnvelope(value, scale, attrs, dataSet.hasGeodeticSRID(), (int)dataSet.getGeometrySrid());
  }

  public boolean removeTextElement(String featKey, int elemIndex)
      throws Exception
  {
    AnnotationTextFeature atfeat = getFeature(featKey);
    if(atfeat==null)
    {
      throw new Exception("null");
    }
    AnnotationText atext = atfeat.getSpatialAttribute();
    if(atext==null)
    {
      throw new Exception("null");
    }
    AnnotationText change = (AnnotationText)atext.clone();
    if(change==null)
    {
      throw new Exception("null");
    }
    // A false result from removeElement, such as for an index the text cannot remove, is turned
    // into an exception rather than a false return.
    boolean removed = change.removeElement(elemIndex);
    if(!removed)
    {
      throw new Exception("null");
    }
    updateEnvelope(change);
    return updateSpatialAttribute(featKey, change);
  }

  public AnnotationTextFeature getFeature(String featKey)
  {
    // A null from getAbstractFeature stays null through the cast; a feature of another type would
    // fail the cast with ClassCastException.
    return (AnnotationTextFeature)getAbstractFeature(featKey);
  }

  public boolean updateTextElementLocation(String featKey, int elemIndex, JGeometry location)
      throws Exception
  {
    // Unlike the leader line in updateTextElementLeaderLine, a location must not be null.
    if(location==null)
    {
      throw new Exception("null");
    }
    AnnotationTextFeature atfeat = getFeature(featKey);
    if(atfeat==null)
    {
      throw new Exception("null");
    }
    AnnotationText atext = atfeat.getSpatialAttribute();
    if(atext==null)
    {
      throw new Exception("null");
    }
    AnnotationText change = (AnnotationText)atext.clone();
    if(change==null)
    {
      throw new Exception("null");
    }
    boolean updated = change.setElementLocation(elemIndex, location);
    if(!updated)
    {
      throw new Exception("null");
    }
    updateEnvelope(change);
    return updateSpatialAttribute(featKey, change);
  }

  public boolean updateTextElementLeaderLine(String featKey, int elemIndex, JGeometry leaderline)
      throws Exception
  {
    AnnotationTextFeature atfeat = getFeature(featKey);
    if(atfeat==null)
    {
      throw new Exception("null");
    }
    AnnotationText atext = atfeat.getSpatialAttribute();
    if(atext==null)
    {
      throw new Exception("null");
    }
    AnnotationText change = (AnnotationText)atext.clone();
    if(change==null)
    {
      throw new Exception("null");
    }
    // The leader line is passed to setElementLeaderLine without a null check; only a false result
    // is treated as failure.
    boolean updated = change.setElementLeaderLine(elemIndex, leaderline);
    if(!updated)
    {
      throw new Exception("null");
    }
    updateEnvelope(change);
    return updateSpatialAttribute(featKey, change);
  }

  public boolean updateTextElementAttributes(String featKey, int elemIndex, TextAttributesType attrs)
      throws Exception
  {
    AnnotationTextFeature atfeat = getFeature(featKey);
    if(atfeat==null)
    {
      throw new Exception("null");
    }
    AnnotationText atext = atfeat.getSpatialAttribute();
    if(atext==null)
    {
      throw new Exception("null");
    }
    AnnotationText change = (AnnotationText)atext.clone();
    if(change==null)
    {
      throw new Exception("null");
    }
    // The attributes are passed on unchecked; a false result from setElementAttributes throws.
    boolean updated = change.setElementAttributes(elemIndex, attrs);
    if(!updated)
    {
      throw new Exception("null");
    }
    updateEnvelope(change);
    return updateSpatialAttribute(featKey, change);
  }


  /**
   * Picks, among features the index returns near the point, the element part whose distance is
   * smallest and within tolerance, recording the element index and part on the chosen feature
   * through setSubElementInfo. For example, with tolerance 5, an element point 3 away and another
   * element's leader segment 2 away, the leader line wins with COMP_LEADERLINE.
   */
  @Override
  public AbstractFeature identify(Point2D point, double tolerance, int granularity)
  {
    AnnotationTextFeature atfeat = null;
    List<GeoObject> feats = getFeatures(point, tolerance);
    if((feats==null) || (feats.size()==0))
    {
      return null;
    }

    // Starting at the largest double means the first hit within tolerance is always accepted.
    double minDist = Double.MAX_VALUE;
    int index = -1;
    for(int i=0; i<feats.size(); i++)
    {
      AnnotationTextFeature pf = (AnnotationTextFeature) feats.get(i);
      if(pf==null || pf.getSpatialAttribute()==null)
      {
        continue;
      }
      AnnotationTextElement[] elems = pf.getSpatialAttribute().getElements();
      if((elems!=null) && (elems.length>0))
      {
        for(int j=0; j<elems.length; j++)
        {
          JGeometry location = elems[j].getLocation();
          if(location!=null)
          {
            if(location.getType()==JGeometry.GTYPE_POINT)
            {
              Point2D pt = location.getJavaPoint();
              double dx = pt.getX()-point.getX();
              double dy = pt.getY()-point.getY();
              // Plain Euclidean distance: dx 3 and dy 4 give 5, which still counts as a hit when
              // tolerance is 5 because the test is <=.
              double distance = Math.sqrt(dx*dx + dy*dy);
              if(distance <= tolerance)
              {
                if(distance<minDist)
                {
                  minDist = distance;
                  atfeat = pf;
                  // Each closer hit marks its feature again, so the feature returned is the one
                  // whose sub-element info was set last.
                  atfeat.setSubElementInfo(granularity, j, AnnotationTextFeature.COMP_LOCATION, -1);
                }
              }
            }
            else if(location.getType()==JGeometry.GTYPE_CURVE)
            {
              Point2D[][] boundary = JGeometryUtil.getBoundary(location);
              if( boundary != null )
              {
                // Only the first boundary array is tested; each pair of consecutive points forms
                // one segment, so a boundary with a single point yields no segments.
                Point2D[] bounds = boundary[0];
                for(int m=0; m<bounds.length-1; m++)
                {
                  Point2D p1 = bounds[m];
                  Point2D p2 = bounds[m+1];
                  double[] dist = GeometryUtil.distToLine(point, p1, p2);
                  // Only the first value returned by distToLine is used as the distance.
                  if(dist[0] <= tolerance)
                  {
                    if(dist[0]<minDist)
                    {
                      minDist = dist[0];
                      atfeat = pf;
                      atfeat.setSubElementInfo(granularity, j, AnnotationTextFeature.COMP_LOCATION, -1);
                      // The break stops scanning this curve after the first segment that improves
                      // the minimum, so later segments of the same curve are not compared.
                      break;
                    }
                  }
                }
              }
            }
          }
          JGeometry leaderline = elems[j].getLeaderLine();
          if(leaderline!=null)
          {
            // Leader lines are tested only when they are curves; other geometry types are skipped.
            if(leaderline.getType()==JGeometry.GTYPE_CURVE)
            {
              Point2D[][] boundary = JGeometryUtil.getBoundary(leaderline);
              if( boundary != null )
              {
                Point2D[] bounds = boundary[0];
                for(int m=0; m<bounds.length-1; m++)
                {
                  Point2D p1 = bounds[m];
                  Point2D p2 = bounds[m+1];
                  double[] dist = GeometryUtil.distToLine(point, p1, p2);
                  if(dist[0] <= tolerance)
                  {
                    if(dist[0]<minDist)
                    {
                      minDist = dist[0];
                      atfeat = pf;
                      atfeat.setSubElementInfo(granularity, j, AnnotationTextFeature.COMP_LEADERLINE, -1);
                      break;
                    }
                  }
                }
              }
            }
          }
          // nothing hit yet: test the point against the element's text bounds
          if(atfeat==null)
          {
            String value = getAnnotationTextSet().getMetadata().getTextExpression();
            double scale = getAnnotationTextSet().getMetadata().getMapBaseScale();
            TextAttributesType attrs = AnnotationTextUtil.getTextAttributes(getAnnotationTextSet().getMetadata().getTextAtttributes());
            Rectangle2D elemRect = pf.getSpatialAttribute().getElementMBR(j,
                value, scale, attrs, getAnnotationTextSet().hasGeodeticSRID());
            // A hit on the text rectangle returns at once with no distance comparison, and is only
            // tried while no earlier element or feature has been hit.
            if(elemRect!=null && elemRect.contains(point))
            {
              atfeat = pf;
              atfeat.setSubElementInfo(granularity, j, AnnotationTextFeature.COMP_LOCATION, -1);
              return atfeat;
            }
          }

        }
      }
    }

    return atfeat;
  }

  /**
   * Returns the index of the first element, in array order, that the point hits, not the nearest
   * one; returns -1 for a null feature or attribute, no elements, or no hit.
   */
  public int getTextElementIndex(AnnotationTextFeature atfeat, Point2D point, double tolerance)
  {
    if(atfeat==null || atfeat.getSpatialAttribute()==null)
    {
      return -1;
    }
    AnnotationTextElement[] elems = atfeat.getSpatialAttribute().getElements();
    if((elems!=null) && (elems.length>0))
    {
      for(int j=0; j<elems.length; j++)
      {
        JGeometry location = elems[j].getLocation();
        if(location!=null)
        {
          if(location.getType()==JGeometry.GTYPE_POINT)
          {
            Point2D pt = location.getJavaPoint();
            double dx = pt.getX()-point.getX();
            double dy = pt.getY()-point.getY();
            double distance = Math.sqrt(dx*dx + dy*dy);
            if(distance <= tolerance)
            {
              // A point location hits when its distance is at most the tolerance, using the same
              // measure as identify.
              return j;
            }
          }
          else if(location.getType()==JGeometry.GTYPE_CURVE)
          {
            Point2D[][] boundary = JGeometryUtil.getBoundary(location);
            if( boundary != null )
            {
              Point2D[] bounds = boundary[0];
              for(int m=0; m<bounds.length-1; m++)
              {
                Point2D p1 = bounds[m];
                Point2D p2 = bounds[m+1];
                double[] dist = GeometryUtil.distToLine(point, p1, p2);
                if(dist[0] <= tolerance)
                {
                  return j;
                }
              }
            }
          }
        }
        // The leader line is checked even when the element has no location.
        JGeometry leaderline = elems[j].getLeaderLine();
        if(leaderline!=null)
        {
          if(leaderline.getType()==JGeometry.GTYPE_CURVE)
          {
            Point2D[][] boundary = JGeometryUtil.getBoundary(leaderline);
            if( boundary != null )
            {
              Point2D[] bounds = boundary[0];
              for(int m=0; m<bounds.length-1; m++)
              {
                Point2D p1 = bounds[m];
                Point2D p2 = bounds[m+1];
                double[] dist = GeometryUtil.distToLine(point, p1, p2);
                if(dist[0] <= tolerance)
                {
                  return j;
                }
              }
            }
          }
        }
        // The text bounds test runs for every element that missed on location and leader line,
        // rebuilding the metadata values each time.
        String value = ((AnnotationTextSet)dataSet).getMetadata().getTextExpression();
        double scale = ((AnnotationTextSet)dataSet).getMetadata().getMapBaseScale();
        TextAttributesType attrs = AnnotationTextUtil.getTextAttributes(((AnnotationTextSet)dataSet).getMetadata().getTextAtttributes());
        Rectangle2D elemRect = atfeat.getSpatialAttribute().getElementMBR(j,
            value, scale, attrs, dataSet.hasGeodeticSRID());
        if(elemRect!=null && elemRect.contains(point))
        {
          return j;
        }

      }
    }
    return -1;
  }

  /**
   * Shifts every element's location and leader line by the same offsets, leaving null geometries
   * as they are, and stores the result as one update.
   */
  public boolean moveFeature(String featKey, double offsetX, double offsetY)
      throws Exception
  {
    AnnotationTextFeature atfeat = getFeature(featKey);
    if(atfeat==null)
    {
      throw new Exception("null");
    }
    AnnotationText atext = atfeat.getSpatialAttribute();
    if(atext==null)
    {
      throw new Exception("null");
    }
    AnnotationText change = (AnnotationText)atext.clone();
    if(change==null)
    {
      throw new Exception("null");
    }
    AnnotationTextElement[] elems = change.getElements();
    if((elems!=null) && (elems.length>0))
    {
      for(int j=0; j<elems.length; j++)
      {
        JGeometry location = elems[j].getLocation();
        if(location!=null)
        {
          // moveGeometry returns a geometry that is set back onto the element in the clone.
          JGeometry newLoc = JGeometryUtil.moveGeometry(location, offsetX, offsetY);
          elems[j].setLocation(newLoc);
        }
        JGeometry leaderline = elems[j].getLeaderLine();
        if(leaderline!=null)
        {
          JGeometry newLL = JGeometryUtil.moveGeometry(leaderline, offsetX, offsetY);
          elems[j].setLeaderLine(newLL);
        }
      }
      // The envelope is recomputed only when there are elements; a text with none is passed to
      // updateSpatialAttribute unchanged.
      updateEnvelope(change);
    }
    return updateSpatialAttribute(featKey, change);
  }
}
