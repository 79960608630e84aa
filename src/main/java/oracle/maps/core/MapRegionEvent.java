package oracle.maps.core;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;

/**
 * An <CODE>MapRegionEvent</CODE> notifies interested parties of changes to
 * a map region. For example, this event is fired when the user zooms in or
 * out.
 * <P>
 * The user is guaranteed to receive this event whenever the data window or
 * view transform are changed via the <CODE>MapRegion</CODE> object. If the view
 * or transform is changed directly via the <CODE>XFViewPort</CODE> object,
 * this event will <EM>not</EM> be received.
 */
public class MapRegionEvent extends ChangeEvent
{
  public static int TYPE_ZOOMIN = 0;
  public static int TYPE_ZOOMOUT = 1;
  public static int TYPE_PAN = 2;


  private AffineTransform oldXFM = null;
  private AffineTransform newXFM = null;

  private Rectangle2D oldDataWindow = null;
  private Rectangle2D newDataWindow = null;


  /**
   * Without old state, getTransformDifference always returns null.
   */
  public MapRegionEvent(Object src, AffineTransform newXFM, Rectangle2D newDataWindow)
  {
    this(src, null, newXFM, null, newDataWindow);
  }

  public MapRegionEvent(Object src,
                        AffineTransform oldXFM, AffineTransform newXFM,
                        Rectangle2D oldDataWindow, Rectangle2D newDataWindow)
  {
    super(src);

    // Copies are stored so later changes to the region's transform or window do not alter this
    // event; null arguments stay null.
    if (oldXFM != null)
      this.oldXFM = new AffineTransform(oldXFM);
    if (newXFM != null)
      this.newXFM = new AffineTransform(newXFM);

    if (oldDataWindow != null) {
        // The copy is always a Rectangle2D.Double, whatever subclass was passed.
        this.oldDataWindow = new Rectangle2D.Double();
        this.oldDataWindow.setRect(oldDataWindow);
    }
    if (newDataWindow != null) {
        this.newDataWindow = new Rectangle2D.Double();
        this.newDataWindow.setRect(newDataWindow);
    }
  }

  /**
   * Gets the old viewport transform.
   */
  public AffineTransform getOldViewportTransform()
  {
    // Returns the stored copy itself, so a listener that modifies it affects listeners notified
    // after it.
    return oldXFM;
  }

  /**
   * Gets the new viewport transform.
   */
  public AffineTransform getNewViewportTransform()
  {
    return newXFM;
  }

  /**
   * Gets the difference between the old and new viewport transforms.
   */
  public AffineTransform getTransformDifference()
  {
    AffineTransform diff = null;
    if (oldXFM != null && newXFM != null) {
      try {
        // Maps old device coordinates to new ones. Null if either transform is missing or the old
        // one cannot be inverted.
        diff = new AffineTransform(oldXFM.createInverse());
        diff.preConcatenate(newXFM);
      } catch (NoninvertibleTransformException ex) {
        ex.printStackTrace();
      }
    }

    return diff;
  }

  /**
   * Gets the affected area(s) of this event.
   */
  public Rectangle2D[] getAffectedAreas()
  {
      throw new IllegalArgumentException("not implemented");
  }

  /**
   * Gets the map event type.
   */
  public int getType()
  {
      throw new IllegalArgumentException("not implemented");
  }

  /**
   * Retrieves the old data window. Returns null if there was no old data window 
   * (it was just set for the first time). If it returns not null, the returned 
   * value is a copy of the old data window and may be further manipualted by 
   * the caller.
   */
  public Rectangle2D getOldDataWindow() {
      return oldDataWindow;
  }

  /**
   * Retrieves the new data window. Returns null if the data window is set to 
   * null,  In this case a change listener that consumes the event should
   * detach itself from listening. The rationale is that a change listener 
   * listening on the map region is likely to show specific data on the map, 
   * with no data window, the map will show nothing. Returned data window 
   * does not keep the reference of the actuall data window that will change 
   * as additional user actions take place. 
   */
  public Rectangle2D getNewDataWindow() {
      return newDataWindow;
  }

}
