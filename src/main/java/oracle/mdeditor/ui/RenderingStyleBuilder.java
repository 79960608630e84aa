/*
 * Sets up an empty panel with an etched border and a grid-bag layout, and adds no child
 * components.
 */
package oracle.mdeditor.ui;

import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class RenderingStyleBuilder extends JPanel
{
  public RenderingStyleBuilder()
  {
    initComponents();
  }

  private void initComponents()
  {
    this.setBorder(BorderFactory.createEtchedBorder());
    this.setName("Form");
    this.setLayout(new GridBagLayout());

  }
}
