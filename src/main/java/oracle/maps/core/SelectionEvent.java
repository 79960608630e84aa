package oracle.maps.core;

import javax.swing.event.ChangeEvent;

/**
 * An SelectionEvent notifies interested parties of changes to a drawable
 * layer. For example, this event is fired when a geo object is selected or
 * removed from selection.
 */
public class SelectionEvent extends ChangeEvent
{
  public static final int TYPE_SELECTION_ADDED = 0;
  public static final int TYPE_SELECTION_REMOVED = 1;
  public static final int TYPE_SELECTION_CLEARED = 2;

  /**
   * -1 is only the initial value; the constructor always sets the given type.
   */
  private int type = -1;
  Object param = null;

  public SelectionEvent(Layer src, int type)
  {
    super(src);
    this.type = type;
  }

  public Layer getSource()
  {
    // The cast holds because the constructor accepts only a Layer as source.
    return (Layer)source;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }
}
