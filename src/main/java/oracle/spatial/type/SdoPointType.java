/*
 * Maps the database object MDSYS.SDO_POINT_TYPE to a Java object whose three numeric attributes
 * live in a MutableStruct, addressed by position: 0 for X, 1 for Y and 2 for Z. The driver builds
 * instances through the shared factory's create, which wraps a fetched STRUCT. toDatum turns the
 * current attribute values back into a database value under the SQL type name.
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

public class SdoPointType implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.SDO_POINT_TYPE";
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;

  protected MutableStruct _struct;

  /**
   * One type code per attribute, in attribute order; its length must match the three-slot Object
   * array built in _init_struct.
   */
  private static int[] _sqlType =  { 2, 2, 2 };
  private static ORADataFactory[] _factory = new ORADataFactory[3];

  /**
   * Singleton returned by getORADataFactory; it is built with the no-arg constructor, so it holds
   * its own empty struct, which create never replaces.
   */
  protected static final SdoPointType _SdoPointTypeFactory = new SdoPointType();

  public static ORADataFactory getORADataFactory()
  { return _SdoPointTypeFactory; }
  /* constructor */
  protected void _init_struct(boolean init)
  {
    // With init false nothing is allocated and _struct stays as it was, so any accessor call would
    // then depend on _struct having been set elsewhere.
    if (init) _struct = new MutableStruct(new Object[3], _sqlType, _factory);
  }
  public SdoPointType()
  {
    this._init_struct(true);
  }
  public SdoPointType(NUMBER x, NUMBER y, NUMBER z) throws SQLException
  {
    // The struct must exist before the setters run, because each setter writes into it by
    // position.
    this._init_struct(true);
    setX(x);
    setY(y);
    setZ(z);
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
   * The public create passes null for o, so every call returns a fresh object and the shared
   * factory stays unchanged. A null Datum yields null rather than an empty point, and d must be a
   * STRUCT for the cast to succeed.
   */
  protected ORAData create(SdoPointType o, Datum d, int sqlType)
    throws SQLException
  {
    if (d == null) return null;
    if (o == null) o = new SdoPointType();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public NUMBER getX() throws SQLException
  {
    return (NUMBER) _struct.getOracleAttribute(0);
  }

  public void setX(NUMBER c) throws SQLException
  { _struct.setOracleAttribute(0, c); }

  public NUMBER getY() throws SQLException
  {
    return (NUMBER) _struct.getOracleAttribute(1);
  }

  public void setY(NUMBER c) throws SQLException
  { _struct.setOracleAttribute(1, c); }

  public NUMBER getZ() throws SQLException
  {
    return (NUMBER) _struct.getOracleAttribute(2);
  }

  public void setZ(NUMBER c) throws SQLException
  { _struct.setOracleAttribute(2, c); }

  public String toString()
  {
    try
    {
      // Each coordinate prints through stringValue or as null, so X=1, Y=2 and Z unset give
      // MDSYS.SDO_POINT_TYPE(1,2,null); an exception while reading is returned as text instead of
      // thrown.
      return _SQL_NAME + "(" + (getX() == null ? "null" : getX().stringValue())  + "," + (getY() == null ? "null" : getY().stringValue())  + "," + (getZ() == null ? "null" : getZ().stringValue()) + ")";
    }
    catch (Exception e) { return e.toString(); }
  }
}
