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

/**
 * Java form of the SQL topology geometry type: the feature's id and topology layer id, the
 * topology primitives it is made of and, for a hierarchical layer, its child features.
 */
public class SdoTopoGeometry implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.SDO_TOPO_GEOMETRY";
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;

  protected MutableStruct _struct;

  /**
   * java.sql.Types.NUMERIC for TgId and TgLayerId, java.sql.Types.ARRAY for TopoElements and
   * TglObjects; order and length must match the SQL attributes.
   */
  private static int[] _sqlType =  { 2, 2, 2003, 2003 };
  private static ORADataFactory[] _factory = new ORADataFactory[4];
  static
  {
    _factory[2] = SdoTopoObjectArray.getORADataFactory();
    _factory[3] = SdoTglObjectArray.getORADataFactory();
  }

  protected static final SdoTopoGeometry _SdoTopoGeometryFactory = new SdoTopoGeometry();

  public static ORADataFactory getORADataFactory()
  { return _SdoTopoGeometryFactory; }
  /* constructor */
  protected void _init_struct(boolean init)
  {
    if (init) _struct = new MutableStruct(new Object[4], _sqlType, _factory);
  }
  public SdoTopoGeometry()
  {
    this._init_struct(true);
  }
  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    return _struct.toDatum(c, _SQL_NAME);
  }
  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // SQL NULL maps to null rather than an object with null fields.
    if (d == null) return null;
    SdoTopoGeometry o = new SdoTopoGeometry();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  public NUMBER getTgId() throws SQLException
  {
    return (NUMBER) _struct.getOracleAttribute(0);
  }

  public NUMBER getTgLayerId() throws SQLException
  {
    return (NUMBER) _struct.getOracleAttribute(1);
  }

  public SdoTopoObjectArray getTopoElements() throws SQLException
  {
    return (SdoTopoObjectArray) _factory[2].create(_struct.getOracleAttribute(2), _sqlType[2]);
  }

  public SdoTglObjectArray getTglObjects() throws SQLException
  {
    return (SdoTglObjectArray) _factory[3].create(_struct.getOracleAttribute(3), _sqlType[3]);
  }
}
