/*
 * Lets a UI part refresh its own status and hand back the AWT component that shows it.
 */
package oracle.mdeditor.ui;

import java.awt.Component;

public interface SDEUIComponent
{
  public void updateUIStatus();
  public Component getComponent();
}
