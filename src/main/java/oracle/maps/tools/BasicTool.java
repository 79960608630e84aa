/*
 * A map layer used as a tool that claims every event it is offered and never reports being in
 * action. The editing tools in this package extend it.
 */
package oracle.maps.tools;

import java.util.EventObject;

import oracle.maps.core.MapCanvas;
import oracle.maps.layer.BasicLayer;

public class BasicTool extends BasicLayer implements Tool
{
  public BasicTool(MapCanvas mapCanvas)
  {
      super(mapCanvas);
  }

  @Override
  public boolean isMyEvent(EventObject eventObject)
  {
    return true;
  }

  @Override
  public boolean isInAction()
  {
    return false;
  }
}
