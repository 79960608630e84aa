/*
 * Exposes the database collection MDSYS.SDO_TOPO_OBJECT_ARRAY as SdoTopoObject elements stored in
 * a MutableArray, which uses SdoTopoObject's factory to convert each element. create wraps an
 * ARRAY fetched by the driver in a new instance, and toDatum writes the current elements back
 * under the collection's SQL name. Reads and writes of the whole array, a slice or a single
 * element all go through the same MutableArray.
 */
package oracle.spatial.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public class SdoTopoObjectArray implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.SDO_TOPO_OBJECT_ARRAY";
  public static final int _SQL_TYPECODE = OracleTypes.ARRAY;
  /**
   * Package-private element store; create swaps in a new one wrapping the fetched ARRAY right
   * after construction.
   */
  MutableArray _array;

  /**
   * Shared factory instance; create never mutates it, since each call builds its own wrapper.
   */
  private static final SdoTopoObjectArray _SdoTopoObjectArrayFactory = new SdoTopoObjectArray();

  public static ORADataFactory getORADataFactory()
  { return _SdoTopoObjectArrayFactory; }
  /* constructors */
  public SdoTopoObjectArray()
  {
    this((SdoTopoObject[])null);
  }
  public SdoTopoObjectArray(SdoTopoObject[] a)
  {
    // SdoTopoObject's factory is what MutableArray uses to turn each stored element into an
    // SdoTopoObject.
    _array = new MutableArray(2002, a, SdoTopoObject.getORADataFactory());
  }
  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    return _array.toDatum(c, _SQL_NAME);
  }
  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null) return null;
    // Creating a new wrapper per call leaves the singleton untouched; a non-ARRAY Datum fails the
    // cast.
    SdoTopoObjectArray a = new SdoTopoObjectArray();
    a._array = new MutableArray(2002, (ARRAY) d, SdoTopoObject.getORADataFactory());
    return a;
  }
  public int length() throws SQLException
  { return _array.length(); }
  public int getBaseType() throws SQLException
  { return _array.getBaseType(); }
  public String getBaseTypeName() throws SQLException
  { return _array.getBaseTypeName(); }
  public ArrayDescriptor getDescriptor() throws SQLException
  { return _array.getDescriptor(); }
  /* array accessor methods */
  public SdoTopoObject[] getArray() throws SQLException
  {
    // The destination is allocated at the current length so getObjectArray fills a correctly typed
    // array that the cast accepts.
    return (SdoTopoObject[]) _array.getObjectArray(
      new SdoTopoObject[_array.length()]);
  }
  public SdoTopoObject[] getArray(long index, int count) throws SQLException
  {
    // The destination size comes from sliceLength(index, count), so the slice is copied into an
    // array of exactly that size.
    return (SdoTopoObject[]) _array.getObjectArray(index,
      new SdoTopoObject[_array.sliceLength(index, count)]);
  }
  public void setArray(SdoTopoObject[] a) throws SQLException
  {
    _array.setObjectArray(a);
  }
  public void setArray(SdoTopoObject[] a, long index) throws SQLException
  {
    _array.setObjectArray(a, index);
  }
  public SdoTopoObject getElement(long index) throws SQLException
  {
   return (SdoTopoObject) _array.getObjectElement(index);
  }
  public void setElement(SdoTopoObject a, long index) throws SQLException
  {
    _array.setObjectElement(a, index);
  }
  /* string convertor methods */
  public String toString()
  {
    try
    {
      // Builds the text by appending each element's toString with a comma between neighbours, so
      // one element with TopoId 7 and TopoType 2 gives
      // MDSYS.SDO_TOPO_OBJECT_ARRAY(MDSYS.SDO_TOPO_OBJECT(7,2)) and no elements give
      // MDSYS.SDO_TOPO_OBJECT_ARRAY(). A SQLException is returned as text, while other exceptions
      // propagate.
      String s = _SQL_NAME + "(";
      SdoTopoObject[] a = getArray();
      for(int i = 0; i < a.length; i++)
      {
        s += a[i];
        if (i < a.length - 1) s += ",";
      }
      return s + ")";
    }
    catch (SQLException e) { return e.toString(); }
  }
}
