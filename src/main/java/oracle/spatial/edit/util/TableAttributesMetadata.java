/*
 * Holds metadata for one table: its name, spatial column, an SRID that is 0 until set, a geodetic
 * flag, a string-to-string map of attribute Java types and a list of non-null attributes. The
 * getters return the stored collections themselves and the setters replace the references, so
 * changes made through either are shared.
 */
package oracle.spatial.edit.util;

import java.util.Hashtable;
import java.util.Vector;

public class TableAttributesMetadata
{
  private String tableName = null;
  private String spatialColumn = null;
  private long spatialSRID = 0;
  private boolean isGeodeticSRID = false;
  private Hashtable<String, String> attrJavaTypes = new Hashtable<String, String> ();
  private Vector<String> nonNullAttributes = new Vector<String> ();
  
  public TableAttributesMetadata (String table)
  {
    tableName = table;
  }

  public String getSpatialColumn ()
  {
    return spatialColumn;
  }
  
  public void setSpatialColumn (String column)
  {
    spatialColumn = column;
  }
  
  public long getSRID()
  {
    return spatialSRID;
  }

  public void setSRID (long srid)
  {
    spatialSRID = srid;
  }
  
  /**
   * Returns the flag set by setGeodeticSRID; false until set.
   */
  public boolean isGeoedeticSRID ()
  {
    return isGeodeticSRID;
  }

  public void setGeodeticSRID (boolean geodetic)
  {
    isGeodeticSRID = geodetic;
  }

  public Hashtable<String, String> getAttributesJavaType ()
  {
    return attrJavaTypes;
  }

  public void setAttributesJavaType (Hashtable<String, String> attrTypes)
  {
    attrJavaTypes = attrTypes;
  }

  public Vector<String> getNonNullAttributes ()
  {
    return nonNullAttributes;
  }

  public void setNonNullAttributes (Vector<String> attrs)
  {
    nonNullAttributes = attrs;
  }
}
