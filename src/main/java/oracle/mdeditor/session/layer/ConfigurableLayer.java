package oracle.mdeditor.session.layer;

import java.awt.Component;

import javax.swing.JPanel;

import oracle.maps.core.Layer;

/**
 * A map layer that can supply its own Swing panel for editing its settings.
 */
public interface ConfigurableLayer extends Layer {
  /**
   * Returns the configuration panel of the layer.
   * @param parent the parent component
   * @return the configuration panel object
   */
  public JPanel getConfigurationPanel(Component parent);
}
