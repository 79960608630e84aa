/*
 * Callback that receives a selected rectangle and whether a double click made it.
 */
package oracle.spatial.edit.util;

import java.awt.geom.Rectangle2D;

public interface SelectionBoxListener
{
  public void processBox(Rectangle2D bounds, boolean doubleClick);
}
