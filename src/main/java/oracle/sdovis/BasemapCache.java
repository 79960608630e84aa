package oracle.sdovis;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Caches basemap definitions for one data source. Ids are upper-cased on every access. Entries in
 * the edited list take priority over both cached and stored definitions.
 */
public class BasemapCache
{

  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  protected BasemapStore   basemapStore;
  protected String         dsName;
  protected Hashtable      basemaps;

  protected int            maxSize = 9999;

  // contains basemaps that have been edited or modified;
  // data are stored in memory and are masked over the persisted one.
  private Hashtable        editedBasemaps = null;

public BasemapCache(String dsName, BasemapStore basemapStore)
{
  this.dsName = dsName;
  basemaps = new Hashtable(17);
  this.basemapStore = basemapStore;
}

public String getDataSourceName()
{
  return dsName;
}

public void setBasemapStore(BasemapStore basemapStore)
{
  this.basemapStore = basemapStore;
}

public BasemapStore getBasemapStore()
{
  return basemapStore;
}

/**
 * A load failure is logged and returns null. A null result is not cached, so the next call tries
 * the store again. A null id throws.
 */
public synchronized BaseMap getOrLoadBasemap(String basemapId)
{
  basemapId = basemapId.toUpperCase();

  CacheEntry entry = null;
  BaseMap ret = null;

  // first check if the basemap is in the
  // 'edited' list
  if (editedBasemaps != null)
  {
    if ((ret = (BaseMap)editedBasemaps.get(basemapId)) != null)
      return ret;
  }

  entry = (CacheEntry)basemaps.get(basemapId);
  if (entry != null)
  {
    entry.mark();
    return entry.basemap;
  }

  BaseMap basemap = null;

  try
  {
    basemap = basemapStore.loadBasemapDefinition(basemapId);
    if (basemap != null)
    {
      putBasemapDefinition(basemapId, basemap);
    }
    return basemap;
  }
  catch (Exception e)
  {
    log.log(Level.SEVERE, "[datasource:"+dsName+"] cannot load basemap "+basemapId, e);
  }
  return null;
}

/**
 * Looks only in the edited list and the cache; it never loads from the store.
 */
public BaseMap getBasemap(String basemapId)
{
  basemapId = basemapId.toUpperCase();

  CacheEntry entry = null;
  BaseMap ret = null;

  // first check if the basemap is in the
  // 'edited' list
  if (editedBasemaps != null)
  {
    if ((ret = (BaseMap)editedBasemaps.get(basemapId)) != null)
      return ret;
  }

  entry = (CacheEntry)basemaps.get(basemapId);
  if (entry != null)
  {
    entry.mark();
    return entry.basemap;
  }
  return null;
}

public void putBasemapDefinition(String basemapId, BaseMap b)
{
  basemapId = basemapId.toUpperCase();
  if (basemaps.size() > maxSize)
    purge();

  CacheEntry entry = new CacheEntry(b); 
  basemaps.put(basemapId, entry);
}

public void remove(String basemapId)
{
  basemapId = basemapId.toUpperCase();
  basemaps.remove(basemapId);
}

public void removeAll()
{
  basemaps.clear();
}

private void purge()
{

}

/**
 * Adds a specified basemap to the 'effectively edited' map list.
 * That is: a basemap that has been modified and should be used
 * in place of the persisted one, but is not actually persisted.
 * @param basemapName
 * @param basemap
 * @return true if basemap has been added, false if a null param
 * has been passed.
 */
public synchronized boolean addBasemapToEditedList(String basemapName, BaseMap basemap)
{
  if (basemapName == null || basemap == null)
    return false;
  if (editedBasemaps == null)
    editedBasemaps = new Hashtable();
  // The key is upper-cased to match the upper-cased lookups.
  editedBasemaps.put(basemapName.toUpperCase(), basemap);
  return true;
}

/**
 * Removes a specified basemap name from the 'effectively
 * edited' basemap list.
 * @param basemapName
 * @return false if param is null or the edited list does not
 * exist yet, true otherwise.
 */
public boolean removeBasemapFromEditedList(String basemapName)
{
  // Returns true even when the name was not in the list.
  if (basemapName == null || editedBasemaps == null)
    return false;
  editedBasemaps.remove(basemapName.toUpperCase());
  return true;
}

/**
 * Clears the 'effectively edited' basemap list.
 */
public void clearBasemapEditedList()
{
  if (editedBasemaps != null)
    editedBasemaps.clear();
}

/**
 * Lists only the cached ids, not the names in the edited list.
 */
public String [] getCachedBasemapNames()
{
  if (basemaps == null)
    return new String [0];

  String [] ret = new String [basemaps.size()];

  int idx = 0;
  for (Enumeration en = basemaps.keys(); en.hasMoreElements();)
  {
    String basemapName = (String)en.nextElement();
    ret[idx++] = basemapName;
  }
  return ret;
}

static class CacheEntry
{
  BaseMap basemap;
  long   lastUsed;

  public CacheEntry(BaseMap basemap) 
  {
    this.basemap = basemap;
    this.lastUsed = System.currentTimeMillis();
  }

  public void mark()
  {
    // Refreshed on every cache hit.
    lastUsed = System.currentTimeMillis();
  }
}

}
