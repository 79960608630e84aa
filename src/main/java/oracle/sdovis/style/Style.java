package oracle.sdovis.style;

import java.io.Serializable;
import java.util.Hashtable;

import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;

/**
 * Implementations are serialized and cloned. StyleArea rebuilds its transient drawing objects
 * after deserialization and gives each clone its own copy of the model.
 */
public interface Style extends StyleRenderer, Serializable, Cloneable
{
  /**
   * Data Field Property Name that is mapped to the fill color of the
   * first sub-layer. Valid for layers such as Area/Marker Map Data Layers.
   */
  public static final String FILL_COLOR_PROPERTY = "FILL_COLOR";

  /**
   * get the model of this style
   */
  public StyleModel getModel();

  /**
   * This method can be used to set the model for this style.
   * If the model isn't compatible with the style type,
   * IllegalArgumentException is thrown.
   * 
   * @param model The model object.
   * @throws java.lang.IllegalArgumentException
   */
  public void setModel(StyleModel model);
  
  /**
   * Get the XML representation of this style
   */
  public String getDefinition();

  /**
   * A Style definition may contain symbolic references to style objects.
   * If so, this method must replace those symbolic names with the actual
   * style objects. These objects are either instantiated from the parsed
   * XMl definition contained in the StyleCache, or from the list returned
   * by the renderer.
   * 
   * @return true if all references have been resolved.
   */
  public boolean resolveStyles(StyleCache cache, Hashtable renderers);

  /**
   * This method switches or rewires the styles that were previously resolved 
   * to new style objects. The definition of this style is not discarded, 
   * nor is the style as a whole deleted from the StyleCache.
   */
  public boolean refreshResolvedStyles(StyleCache cache, Hashtable renderers);

  /**
   * 
   * Returns the value of a data field or property resulting 
   * from rendering this style on the last draw.
   *   
   * @param theProperty, the name of the property/Data Field to get the value for.
   * @return A <b>new copy</b> of the value for this field. If the value was NULL when the
   * verctor was rendered, then NULL is returned. null is guaranteed to be returned if the value was
   * never generated.
   */
  public Object getPropertyValue(String theProperty);

  
  /**
   * Callers must allow a null result, because StyleArea returns null.
   */
  public StyleModifiers convertToPixelSize(VisContext context);
}
