package oracle.sdovis.ds;

import java.util.HashMap;

import oracle.sdovis.BasemapCache;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.edit.session.EditSessionCache;

/**
 * Common contract for a named data source that holds metadata definitions and hands out the caches
 * built on them. Callers must allow for null from the cache getters, the temporary directory and
 * the metadata methods, because implementations in this package return null wherever a feature has
 * no storage behind it.
 */
public interface DataSourceI 
{
  /**
   * Metadata type codes passed as the type argument of getMetaDataDefinition,
   * storeMetaDataDefinition and deleteMetaData. Each kind has its own value from 1 to 6, and the
   * type argument alone tells an implementation which kind of metadata to read, store or delete.
   */
  public static final int MDT_STYLE = 1;
  public static final int MDT_THEME = 2;
  public static final int MDT_BASEMAP = 3;
  public static final int MDT_TILELAYER = 4;
  public static final int MDT_TILETASK = 5;
  public static final int MDT_EDITSESSION = 6;
  
  /** 
   * Gets the name of the data source.
   * @return The name of the data source.
   */  
  public String getName ();

  /**
   * Closes and releases the underlying resources.
   */
  public void close ();
  
  /** 
   * Returns the boolean value indicates whether this data source has been closed.
   * @return true if closed; otherwise false.
   */  
  public boolean isClosed ();

  /**
   * Gets the metadata definition stored in the database.
   * @param mdName metadata name. Can be null. If null, all the metadata of the specified type
   *               stored in the database will be returned.
   * @param type metadata type. see MDT_XXXX
   * @return a hash map in which the key is the metadata name and the value is the string 
   * definition of the metadata. null in case no metadata with the specified type can be found.
   */
  public HashMap getMetaDataDefinition (String mdName, int type);

  /**
   * Stores style metadata definitions into the database. This method will try to insert the 
   * specified metadata into the database and return the name of the metadatas that are actually
   * successfully stored.
   * @param mdName metadata name.
   * @param type metadata type. see MDT_XXXX
   * @param mdsDef a hash map in which the key is the metadata name and the value is the string 
   * definition of the metadata
   * @return a hash map in which the metadata with the name that is already in the database or has
   * syntax errors will be removed.
   */
  public HashMap storeMetaDataDefinition (String mdName, int type, HashMap mdsDef);

  /**
   * Deletes metadata definitions.
   * @param mdName metadata name.
   * @param type metadata type. see MDT_XXXX
   * @return a hash map in which a metadata that is deleted successfully will be removed. In other 
   * words, a metadata name will still be in in the hash map after this method returns if its 
   * deletion fails.
   */
  public HashMap deleteMetaData (String mdName, int type);

  /**
   * Gets the style cache that is used by this data source.
   */
  public StyleCache getStyleCache ();

  /**
   * Gets the theme cache that is used by this data source.
   */
  public ThemeCache getThemeCache ();

  /**
   * Gets the basemap cache that is used by this data source.
   */
  public BasemapCache getBasemapCache ();

  /**
   * Gets the tile layer cache that is used by this data source.
   */
  public TileLayerCache getTileLayerCache ();
  
  /**
   * Gets the EditSession cache that is used by this data source.
   */
  public EditSessionCache getEditSessionCache ();
  
  /**
   * Gets the SRS cache that is used by this data source.
   */
  public SRSCache getSRSCache ();
  
  /**
   * Gets the temporary directory for this data source.
   * @return the temporary directory path in which temporary files of the associated web map
   * can be written to.
   */
  public String getTemporaryDirectory();
  
  /**
   * Sets the temporary directory of this data source.
   * @param temporaryDirectory the temporary directory that can be used by the associated
   * web map to store temporary files.
   */
  public void setTemporaryDirectory(String temporaryDirectory);
  
  /**
   * @return owner of the data source
   */
  public String getOwner();
  

  /**
   * @return true if the data source is editable; otherwise, false.
   */
  public boolean isEditable();
  
  /**
   * Sets the is editable flag of the data source.
   * @param b true to set it editable; otherwise, false.
   */
  public void setIsEditable(boolean b);
  
  /**
   * @return true if the data source allows loading JDBC themes in the session; otherwise, false.
   */
  public boolean isJDBCThemeAllowed();
  
  /**
   * Sets the flag indicating whether the data source allows loading JDBC themes in session.
   * @param b true to allow JDBC themes; otherwise, false.
   */
  public void setJDBCThemeAllowed(boolean b);
}
