package oracle.mdeditor.session.layer;

import oracle.maps.core.Layer;
import oracle.mdeditor.EditorObjectProvider;

import org.w3c.dom.Element;

/**
 * Provides map layers.
 */
public interface LayerProvider extends EditorObjectProvider<Layer> {
  /**
   * Create a map layer from xml.
   * @param xml the xml
   * @return the map layer
   */
  public Layer createLayer(Element xml);
}
