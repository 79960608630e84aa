/*
 * Contract for loading a named basemap definition and listing basemap names.
 */
package oracle.sdovis;

import java.util.List;

public interface BasemapStore
{
  public BaseMap loadBasemapDefinition(String name);
  public List    getBasemapNames();
}
