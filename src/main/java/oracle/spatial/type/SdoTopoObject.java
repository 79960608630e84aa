/*
 * Maps the database object MDSYS.SDO_TOPO_OBJECT to two numeric attributes held in a
 * MutableStruct: TopoId at position 0 and TopoType at position 1. New instances come either from
 * the constructors or from the shared factory's create, which wraps a fetched STRUCT. toDatum
 * turns the current struct back into a database value under _SQL_NAME.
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

public class SdoTopoObject implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.SDO_TOPO_OBJECT";
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;

  protected MutableStruct _struct;

  /**
   * Per-attribute type codes in attribute order; the count has to agree with the two-slot Object
   * array made in _init_struct.
   */
  private static int[] _sqlType =  { 2, 2 };
  private static ORADataFactory[] _factory = new ORADataFactory[2];

  /**
   * Built once when the class loads and handed out by getORADataFactory; its own struct stays
   * empty because create allocates new objects.
   */
  protected static final SdoTopoObject _SdoTopoObjectFactory = new SdoTopoObject();

  public static ORADataFactory getORADataFactory()
  { return _SdoTopoObjectFactory; }
  /* constructor */
  protected void _init_struct(boolean init)
  {
    if (init) _struct = new MutableStruct(new Object[2], _sqlType, _factory);
  }
  public SdoTopoObject()
  {
    this._init_struct(true);
  }
  public SdoTopoObject(NUMBER topoId, NUMBER topoType) throws SQLException
  {
    // The struct has to exist first, because both setters store into it by position.
    this._init_struct(true);
    setTopoId(topoId);
    setTopoType(topoType);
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
   * A null o, which is what the public create passes, produces a fresh object on each call. A null
   * Datum returns null, and d must be a STRUCT or the cast throws.
   */
  protected ORAData create(SdoTopoObject o, Datum d, int sqlType)
    throws SQLException
  {
    if (d == null) return null;
    if (o == null) o = new SdoTopoObject();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public NUMBER getTopoId() throws SQLException
  {
    return (NUMBER) _struct.getOracleAttribute(0);
  }

  public void setTopoId(NUMBER c) throws SQLException
  { _struct.setOracleAttribute(0, c); }

  public NUMBER getTopoType() throws SQLException
  {
    return (NUMBER) _struct.getOracleAttribute(1);
  }

  public void setTopoType(NUMBER c) throws SQLException
  { _struct.setOracleAttribute(1, c); }

  public String toString()
  {
    try
    {
      // Unset attributes print as null, e.g. TopoId 7 and TopoType 2 give
      // MDSYS.SDO_TOPO_OBJECT(7,2); an exception while reading is returned as its text.
      return _SQL_NAME + "(" + (getTopoId() == null ? "null" : getTopoId().stringValue())  + "," + (getTopoType() == null ? "null" : getTopoType().stringValue())  + ")";
    }
    catch (Exception e) { return e.toString(); }
  }
}
