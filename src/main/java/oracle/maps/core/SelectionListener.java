package oracle.maps.core;

import java.util.EventListener;

/**
 * Notifies interested objects that the selection has changed
 * on a <Code>SelectableLayer</Code>.
 */
public interface SelectionListener extends EventListener
{
  /**
   * Handles the event notifying interested objects that the selection has
   * changed on a <Code>SelectableLayer</Code>.
   *
   * @param e a <Code>SelectionEvent</Code>
   */
  public void selectionChanged(SelectionEvent e);

}
