/*
 * Represents the database object MDSYS.SDO_TGL_OBJECT as two numeric attributes held in a
 * MutableStruct: TglId at position 0 and TgId at position 1. The shared factory's create wraps a
 * fetched STRUCT into a new instance. The getters and setters work on that struct, and toDatum
 * turns it back into a database value named by _SQL_NAME.
 */
package oracle.spatial.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class SdoTglObject implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.SDO_TGL_OBJECT";
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;

  protected MutableStruct _struct;

  /**
   * Type codes for the two attributes in order; the length must equal the Object array size used
   * in _init_struct.
   */
  private static int[] _sqlType =  { 2, 2 };
  private static ORADataFactory[] _factory = new ORADataFactory[2];

  /**
   * Factory singleton made once at class load; since create always builds a new object, this
   * instance's own struct is left empty.
   */
  protected static final SdoTglObject _SdoTglObjectFactory = new SdoTglObject();

  public static ORADataFactory getORADataFactory()
  { return _SdoTglObjectFactory; }
  /* constructor */
  protected void _init_struct(boolean init)
  {
    if (init) _struct = new MutableStruct(new Object[2], _sqlType, _factory);
  }
  public SdoTglObject()
  {
    this._init_struct(true);
  }
  public SdoTglObject(NUMBER tglId, NUMBER tgId) throws SQLException
  {
    // Setters write into the struct, so it is created first; the attributes are stored in argument
    // order.
    this._init_struct(true);
    setTglId(tglId);
    setTgId(tgId);
  }
  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    return _struct.toDatum(c, _SQL_NAME);
  }
  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  { return create(null, d, sqlType); }
  /**
   * When o is null a new object is made, so the factory singleton is never overwritten. A null
   * Datum returns null, and a non-STRUCT Datum fails the cast.
   */
  protected ORAData create(SdoTglObject o, Datum d, int sqlType)
    throws SQLException
  {
    if (d == null) return null;
    if (o == null) o = new SdoTglObject();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public NUMBER getTglId() throws SQLException
  {
    return (NUMBER) _struct.getOracleAttribute(0);
  }

  public void setTglId(NUMBER c) throws SQLException
  { _struct.setOracleAttribute(0, c); }

  public NUMBER getTgId() throws SQLException
  {
    return (NUMBER) _struct.getOracleAttribute(1);
  }

  public void setTgId(NUMBER c) throws SQLException
  { _struct.setOracleAttribute(1, c); }

  public String toString()
  {
    try
    {
      // A missing attribute prints as null, e.g. TglId 1 and TgId unset give
      // MDSYS.SDO_TGL_OBJECT(1,null); any exception becomes the returned string.
      return _SQL_NAME + "(" + (getTglId() == null ? "null" : getTglId().stringValue())  + "," + (getTgId() == null ? "null" : getTgId().stringValue())  + ")";
    }
    catch (Exception e) { return e.toString(); }
  }
}
