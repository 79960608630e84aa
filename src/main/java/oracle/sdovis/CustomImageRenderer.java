package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Renders images of a supported format onto a map graphics context.
 */

public interface CustomImageRenderer
{
  /**
   * Names the one image format this renderer handles.
   */
  String getSupportedFormat();
  
  /**
   * Draws the given image byte arrays into g using the supplied transform and rectangles.
   */
  void renderImages(Graphics2D g,
                  byte[][] imageBytes,
                  double[][] BBox,
                  Rectangle2D mapRect,
                  Rectangle2D gRect,
                  AffineTransform at,
                  boolean isKMZ);
}
