package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.sdovis.VisContext;

/**
 * <p>
 * This class helps you draw "marker stroked" lines, that is lines that have
 * markers associated with them (or along them).
 * </p>
 */
public class MarkerStroke
{
  /**
   * One placement computed by placeMarkers: the marker, its point, and its angle in radians
   * (segment direction from atan2, plus the shape's angle offset). placeMarkers always sets
   * drawPercentage to 100.
   */
  public static class MarkerPosition
  {
    StyleMarker marker;
    float x;
    float y;
    float angle;
    float drawPercentage;
  }

  private StyleMarker[] markers;
  private float internalGap;
  private float startingOffset;

  /**
   * Sum over all markers of width plus one betweenDistance each. Widths 6 and 0 with gap 2 give
   * 6+2+9+2 = 19, because a width of 0 counts as DEFAULT_WIDTH.
   */
  private float offset; // without starting offset or ending offset.

  /**
   * Width counted in offset for a marker whose desired width is zero or negative.
   */
  private static float DEFAULT_WIDTH = 9;

  /**
   * Simple constructor that takes a simple marker style. Used when there is
   * only 1 marker that will be drawn. No gaps are used.
   * <p>
   */
  public MarkerStroke(StyleMarker marker)
  {
    // Single marker with no gap and no leading distance.
    this(new StyleMarker[] {marker}, 0, 0);
  }

  /**
   * This is a more complicated constructor that takes an array of markers to
   * draw, and the number of pixel gaps between each marker (NOT from center to
   * center, but from the end of one to the start of the next). You also supply
   * the number of pixels to have BEFORE drawing the first marker, which gives
   * you control over the layout
   * <p>
   * The markers are placed in the order of the array, starting again with the
   * first one after the last.
   * 
   * @param markerStyles
   *          the array of markers to draw.
   * @param betweenDistance
   *          the distance between one marker and the next.
   * @param beforeDistance
   *          the distance BEFORE the first marker is placed.
   */
  public MarkerStroke(StyleMarker[] markerStyles, float betweenDistance,
    float beforeDistance)
  {
    if (markerStyles == null)
    {
      throw new IllegalArgumentException("Marker styles cannot be null.");
    }
    this.internalGap = betweenDistance;
    this.startingOffset = beforeDistance;
    // The array is copied but the marker objects are shared, so drawMarkers changes the
    // orientation of the caller's markers.
    this.markers = new StyleMarker[markerStyles.length];
    offset = 0;
    for(int i = 0;i < markerStyles.length;i++)
    {
      this.markers[i] = markerStyles[i];
      float w = markerStyles[i].getDesiredWidth();
      if(w <= 0)
      {
        w = DEFAULT_WIDTH;
      }
      offset += w;
      offset += betweenDistance;
    }
  }

  /**
   * Returns an array of <code>MarkerPositions</code> describing where to
   * place the marker styles supplied in this class. The markers are spaced
   * evenly (except the start, for <code>startingOffset</code>) along the
   * shape supplied, in the order style markers are supplied in the array with no
   * percentages calculated.
   * 
   * @param theShape
   *          the Shape to place these markers along (your line or polygon)
   * @param context
   *          the context whose device window limits the placed markers, may be null
   * @return the positions of the markers inside the device window
   */
  public MarkerStroke.MarkerPosition[] placeMarkers(Shape theShape,
    VisContext context)
  {
    List positions = new ArrayList();
    Point2D.Float thePoint = new Point2D.Float(0, 0);
    Point2D.Float first = new Point2D.Float(0, 0);
    Point2D.Float last = new Point2D.Float(0, 0);
    float segData[] = new float[6];
    int segType = 0;
    float distanceToNext = 0;
    int currentMarker = 0;
    int markerCount = markers.length;
    FlatteningPathIterator path;
    // Flatness 1 turns curves into straight segments no more than 1 unit off the curve, so only
    // MOVETO, LINETO and CLOSE reach the switch.
    path = new FlatteningPathIterator(theShape.getPathIterator((AffineTransform)null), 1);
    float angleOffset = 0;
    if (theShape instanceof Ellipse2D || theShape instanceof Rectangle2D)
      angleOffset = (float)Math.PI;
    // With no context or no device window, the bounds are infinite and every position is kept.
    Rectangle2D rect = context == null ? null : context.getDeviceWindow();
    double xMin = rect == null ? Double.NEGATIVE_INFINITY : rect.getMinX();
    double yMin = rect == null ? Double.NEGATIVE_INFINITY : rect.getMinY();
    double xMax = rect == null ? Double.POSITIVE_INFINITY : rect.getMaxX();
    double yMax = rect == null ? Double.POSITIVE_INFINITY : rect.getMaxY();
    // currentMarker is wrapped modulo markerCount, so it never reaches markerCount; markers cycle
    // until the path ends. An empty marker array skips the loop and returns an empty array.
    while(currentMarker < markerCount && !path.isDone())
    {
      segType = path.currentSegment(segData);
      switch(segType)
      {
        case PathIterator.SEG_MOVETO:
          // Set the point and set the distance to go
          thePoint.x = segData[0];
          first.x = segData[0];
          thePoint.y = segData[1];
          first.y = segData[1];
          // Every subpath restarts at startingOffset; leftover distance from the previous subpath
          // is dropped.
          distanceToNext = startingOffset;
          break;
        // Falls through to LINETO with the subpath's first point as target, so the closing edge
        // also gets markers.
        case PathIterator.SEG_CLOSE:
          // Close is just like a line
          segData[0] = first.x;
          segData[1] = first.y;
        case PathIterator.SEG_LINETO:
          // A line - which means get the line, the angle, and plot
          // points along the line in the returned array.
          float nextX = segData[0];
          float nextY = segData[1];
          float xDelta = nextX - thePoint.x;
          float yDelta = nextY - thePoint.y;
          float distance = (float)Math.sqrt(xDelta * xDelta + yDelta
            * yDelta);

            if(distance >= distanceToNext)
            {
              // if the distance we have is greater than the distance
              // we need, then there is at least 1 marker to place.
                float reciprocal = 1 / distance;
                float angle = (float)Math.atan2(yDelta, xDelta)+angleOffset;
                int cycleMarker = currentMarker;
                float cycleStart = distanceToNext;
                while(currentMarker < markerCount && distance >= distanceToNext)
                {
                  // Linear interpolation along the segment: from (0,0) to (10,0) with
                  // distanceToNext 4 gives (4,0).
                  float dx = thePoint.x + distanceToNext * xDelta * reciprocal;
                  float dy = thePoint.y + distanceToNext * yDelta * reciprocal;
                  StyleMarker current = markers[currentMarker];
                  // add a position to the array.
                  boolean isVisible=(dx <= xMax && dx >= xMin && dy <= yMax && dy >= yMin);
                  if(isVisible)
                  {
                    MarkerPosition mp = new MarkerPosition();
                    mp.marker = current;
                    mp.x = dx;
                    mp.y = dy;
                    mp.angle = angle;
                    mp.drawPercentage = 100;
                    positions.add(mp);
                  }
                  // Center-to-center step is half this width, plus the gap, plus half the next
                  // width: widths 6 and 10 with gap 2 give 3+2+5 = 10.
                  distanceToNext += (current.getDesiredWidth() / 2) + internalGap;
                  currentMarker++;
                  currentMarker = currentMarker % markerCount;
                  distanceToNext += markers[currentMarker].getDesiredWidth() / 2;
                  if(currentMarker == cycleMarker)
                  {
                    // A full pattern with no length is placed only once per subpath.
                    if(distanceToNext <= cycleStart)
                    {
                      distanceToNext = Float.POSITIVE_INFINITY;
                    }
                    cycleStart = distanceToNext;
                  }

              }

            }
            // After the inner loop distanceToNext exceeds distance, so a positive remainder
            // carries into the next segment.
            distanceToNext = distanceToNext - distance;
          thePoint.x = nextX;
          thePoint.y = nextY; // should be set no matter what.
          break;
        default:
      }
      path.next();
    }
    return (MarkerPosition[])positions.toArray(new MarkerPosition[positions.size()]);
  }

  /**
   * This method draws out the
   * <code>MarkerStroke.MarkerPosition</code> array values that are returned
   * by {@link #placeMarkers(Shape,VisContext) }. If you wish to leave some
   * markers out or move them, then modify the array first and pass the
   * modified array.
   * 
   * @param theGraphics
   *          The graphics object to draw to.
   * @param markerPositions
   *          the value returned by
   *          {@link #placeMarkers(Shape,VisContext) } is called.
   */
  public void drawMarkers(Graphics2D theGraphics,  MarkerStroke.MarkerPosition[] markerPositions)
  {
    try
    {
      for(int i = 0;i < markerPositions.length;i++)
      {

        MarkerPosition position = markerPositions[i];
        StyleMarker style = position.marker;
        // Orientation is set on the shared marker before each draw. The finally block resets every
        // marker, so later uses are not left rotated.
        style.setOrientation(position.angle);
        style.apply(null, theGraphics, position.x, position.y, null);

      }
    }
    catch(Exception e)
    {
      // itwill cleanup so don't sweat it too much.
    }finally{
      //cleanup -especially on an exception
      for(int i=0;i<markers.length;i++)
      {
        markers[i].resetOrientation();
      }
    }

  }

  /**
   * As drawMarkers, with every marker painted in the given color.
   */
  public void drawMarkersUTFGrid(Graphics2D theGraphics, MarkerStroke.MarkerPosition[] markerPositions, Color color)
  {
    try
    {
      for(int i = 0;i < markerPositions.length;i++)
      {
        MarkerPosition position = markerPositions[i];
        StyleMarker style = position.marker;
        style.setOrientation(position.angle);
        style.applyUTFGrid(null, theGraphics, position.x, position.y, null, color);
      }
    }
    catch(Exception e)
    {
    }finally{
      for(int i=0;i<markers.length;i++)
      {
        markers[i].resetOrientation();
      }
    }
  }

}
