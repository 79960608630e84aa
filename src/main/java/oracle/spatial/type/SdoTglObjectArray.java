/*
 * Wraps the database collection MDSYS.SDO_TGL_OBJECT_ARRAY as an array of SdoTglObject kept in a
 * MutableArray, which converts each element through SdoTglObject's factory. The driver obtains
 * instances through create, which wraps a fetched ARRAY, and toDatum sends the contents back under
 * the collection's SQL name. The whole-array, slice and single-element accessors all read or write
 * that same MutableArray.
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

public class SdoTglObjectArray implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.SDO_TGL_OBJECT_ARRAY";
  public static final int _SQL_TYPECODE = OracleTypes.ARRAY;
  /**
   * Package-private holder of the elements; create replaces it right after the no-arg constructor
   * has built an empty one.
   */
  MutableArray _array;

  /**
   * Shared instance returned by getORADataFactory; create never modifies it, only allocates new
   * wrappers.
   */
  private static final SdoTglObjectArray _SdoTglObjectArrayFactory = new SdoTglObjectArray();

  public static ORADataFactory getORADataFactory()
  { return _SdoTglObjectArrayFactory; }
  /* constructors */
  public SdoTglObjectArray()
  {
    this((SdoTglObject[])null);
  }
  public SdoTglObjectArray(SdoTglObject[] a)
  {
    // The element factory lets MutableArray turn each stored element into an SdoTglObject when
    // read.
    _array = new MutableArray(2002, a, SdoTglObject.getORADataFactory());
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
    // A new wrapper on each call keeps the shared factory unchanged; d must be an ARRAY for the
    // cast to succeed.
    SdoTglObjectArray a = new SdoTglObjectArray();
    a._array = new MutableArray(2002, (ARRAY) d, SdoTglObject.getORADataFactory());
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
  public SdoTglObject[] getArray() throws SQLException
  {
    // The destination is sized from the current length so the filled result can be cast to the
    // typed array.
    return (SdoTglObject[]) _array.getObjectArray(
      new SdoTglObject[_array.length()]);
  }
  public SdoTglObject[] getArray(long index, int count) throws SQLException
  {
    // sliceLength(index, count) sizes the destination for the requested slice before the elements
    // starting at index are copied into it.
    return (SdoTglObject[]) _array.getObjectArray(index,
      new SdoTglObject[_array.sliceLength(index, count)]);
  }
  public void setArray(SdoTglObject[] a) throws SQLException
  {
    _array.setObjectArray(a);
  }
  public void setArray(SdoTglObject[] a, long index) throws SQLException
  {
    _array.setObjectArray(a, index);
  }
  public SdoTglObject getElement(long index) throws SQLException
  {
   return (SdoTglObject) _array.getObjectElement(index);
  }
  public void setElement(SdoTglObject a, long index) throws SQLException
  {
    _array.setObjectElement(a, index);
  }
  /* string convertor methods */
  public String toString()
  {
    try
    {
      // Elements are joined by commas with none after the last and printed through SdoTglObject's
      // toString, so two elements give
      // MDSYS.SDO_TGL_OBJECT_ARRAY(MDSYS.SDO_TGL_OBJECT(1,5),MDSYS.SDO_TGL_OBJECT(2,5)) and an
      // empty array gives MDSYS.SDO_TGL_OBJECT_ARRAY(). Only SQLException is turned into the
      // returned text.
      String s = _SQL_NAME + "(";
      SdoTglObject[] a = getArray();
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
