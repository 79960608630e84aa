/*
 * Reads and writes spatial features and their metadata in an Oracle database over one JDBC
 * connection held in conn. openConnection builds that connection from the data source's host,
 * port, sid and user properties with auto-commit switched off, and the queries, edits and metadata
 * lookups then run on it until closeConnection commits, restores the earlier auto-commit setting
 * and closes it. Loading wraps a defining query with an optional spatial window filter and row
 * lock, runs it, and turns each row into a geometry, annotation text or topology feature carrying
 * plain attribute fields. Saving turns a data set's new, modified and removed features into
 * insert, update and batched delete statements, commits or rolls back, then locks the loaded rows
 * again. Other methods read network, annotation text and topology metadata, manage sequences,
 * switch Workspace Manager workspaces and hand geometry operations, versioning and table creation
 * to JDBC helper classes.
 */
package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import oracle.jdbc.OraclePreparedStatement;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.DimensionInfo;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.FieldArray;
import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.MVTileLayerMetadata;
import oracle.mapviewer.share.NetworkMetadata;
import oracle.mapviewer.share.Sequence;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.mapviewer.share.TopologyRelation;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;
import oracle.spatial.edit.model.annotationtext.AnnotationTextSet;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.spatial.edit.util.TableAttributesMetadata;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.type.SdoTglObject;
import oracle.spatial.type.SdoTglObjectArray;
import oracle.spatial.type.SdoTopoGeometry;
import oracle.spatial.type.SdoTopoObject;
import oracle.spatial.type.SdoTopoObjectArray;

/**
 * Implements data access methods with JDBC for data sets, sequences and metadata.
 */
public class JDBCDataAccessObject extends AbstractDataAccessObject
{
  /*
   * JDBC fetch size for data sets queries
   */
  private int         fetchSize = 100;
  /**
   * The single connection shared by every data method; null means not open, and the methods that
   * check it throw "Connection is null." in that state. openConnection sets it, while
   * closeConnection and a failed open reset it to null.
   */
  private Connection  conn = null;
  /**
   * Auto-commit setting the driver reported when openConnection ran, saved before it is forced off
   * so that closeConnection can put it back. It only has meaning while conn is open.
   */
  private boolean     autoCommit = false;
  
  /**
   * No connection is opened here: openConnection has to be called before any method that needs
   * conn.
   */
  public JDBCDataAccessObject(JDBCDataSource dsrc)
  {
    super(dsrc);
  }
  
  /**
   * Returns the datasource connection.
   * @return Connection
   */
  public Connection getConnection()
  {
    // Returns null before openConnection succeeds and after closeConnection. Whoever uses the
    // returned connection shares its transaction with this object, so a commit or rollback made
    // through it also ends pending edits and row locks taken here.
    return(conn);    
  }
  
  /**
   * Opens the connection with database.
   * @return boolean
   * @throws Exception
   */
  @Override
  public boolean openConnection() throws Exception
  {
    // A second call while the connection is open returns true without reconnecting, so repeated
    // opens keep the same session, its transaction and its row locks.
    if (conn != null) return(true);
    conn = null;
    autoCommit = false;
    
    if (dataSource == null) {
      throw new Exception("Data source is null.");
    }
    
    try {

      // Connection parameters come from the data source properties under the keys host, port, sid,
      // username and password; a missing key yields null, which Java string concatenation writes
      // into the URL as the text null.
      Properties props = dataSource.getConnectionProperties();
      
      String host = (String)props.get("host");
      String port = (String)props.get("port");
      String sid = (String)props.get("sid");
      String user = (String)props.get("username");
      String pwd = (String)props.get("password");
      // Builds the thin-driver SID form of the URL; for example host h, port p and sid s give
      // jdbc:oracle:thin:@h:p:s.
      String baseURL = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
      
      // The Oracle driver is registered here only when DriverManager reports no drivers at all;
      // otherwise the existing registrations have to resolve the URL.
      if (!DriverManager.getDrivers().hasMoreElements())
      {
        DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
      }
      // Open the connection
      conn = DriverManager.getConnection(baseURL, user, pwd);
      
      // The driver's own auto-commit state is remembered before it is switched off, so that
      // inserts, updates, deletes and row locks stay in one transaction that saveDataSet commits
      // or rolls back explicitly, and closeConnection can restore the original setting.
      autoCommit = conn.getAutoCommit();
      conn.setAutoCommit(false);
    } catch (Exception ex) {
      // Resetting conn on failure leaves the object in its closed state, so a later openConnection
      // starts again from scratch instead of returning true early.
      conn = null;
      System.out.println(ex.getMessage());
      throw ex;
    }
    return(true);
    
  }
  
  /**
   * Closes the connection with database.
   * @return boolean
   * @throws Exception
   */
  @Override
  public boolean closeConnection() throws Exception
  {
    // Closing an object that is already closed does nothing and returns true.
    if (conn == null) return(true);
    
    try {
      // Pending work is committed before closing, so uncommitted changes on conn are kept rather
      // than discarded and row locks are released. The auto-commit restore has to come before
      // close, since a closed JDBC connection rejects further calls.
      conn.commit();
      conn.setAutoCommit(autoCommit);
      conn.close();
      conn = null;
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      throw ex;
    }
    return(true);    
  }
  
  /**
   * Sets the JDBC fetch size for data set query.
   * @param size int (JDBC fetch size for data sets)
   */
  public void setFetchSize(int size)
  {
    // Zero and negative sizes are ignored, keeping the previous value, which starts at 100. The
    // size is applied only to the statements in loadData and loadFeatures.
    if (size > 0) fetchSize = size;
  }
  
  public int getFetchSize()
  {
   return(fetchSize);    
  }

  /**
   * Not supported by the JDBC data access object; always throws.
   * @throws Exception
   */
  @Override
  public int loadDataInto(Vector<AbstractFeature> features, 
                          Callable callerThread,
                          PropertyChangeSupport propSupport,
                          java.awt.geom.Rectangle2D rect, 
                          WorkSpace workspace,
                          String type, 
                          String query, 
                          String table, 
                          String gcolumn, 
                          long srid,
                          boolean isGeodeticSRID)
                  throws Exception, MDSException
  {
    throw new Exception("To be implemented.");
  }

  /**
   * Returns a vector with features (GeometryFeature or AnnotationTextFeature)
   * of the specified type, theme and geographic bounding box (optional) from 
   * a table (with or without a defining query).
   * @param rect Rectangle2D - optional (returns all features in query/table if rectangle is null)
   * @param workspace WorkSpace
   * @param type String 
   * @param query String
   * @param table String
   * @param column String 
   * @param srid long
   * @param isGeodeticSRID boolean (feature geometries SRID is geodetic)
   * @return Vector
   * @throws Exception 
   */
  @Override
  public Vector<AbstractFeature> loadData(Rectangle2D rect, 
                                          WorkSpace workspace,
                                          String type, 
                                          String query, 
                                          String table, 
                                          String column,
                                          long srid,
                                          boolean isGeodeticSRID)
                                 throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (query == null) {
      System.out.println("Data set query is null.");
      throw new Exception("Data set query is null.");
    }
    if (column == null) {
      System.out.println("Data set spatial column is null.");
      throw new Exception("Data set spatial column is null.");
    }
    
    // The workspace switch runs before the query so the rows come from that workspace; it changes
    // the session state of conn, so later calls on the same connection also see that workspace.
    if (workspace != null)
      goToWorkspace(workspace);
    
    // Loading here does not lock rows: lockData stays false, so buildFullQuery adds no for update
    // clause. Rows are locked by loadFeatures in read-write mode and by lockTableRecords.
    boolean lockData = false;
    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet rs = null;
    String fullQuery = null;

    try {
      // Example: with defining query Q, column GEOM and no rectangle the statement is just select
      // * from (Q); with a rectangle a spatial filter on GEOM is appended as a where clause.
      fullQuery = buildFullQuery(query, type, column, rect, srid, lockData, isGeodeticSRID);
      System.out.println("Query: " + fullQuery);

      stmt = conn.prepareStatement(fullQuery);
      stmt.setFetchSize(fetchSize);
      rs = stmt.executeQuery();

      // processFeatures returns null instead of an empty vector when no row produces a feature, so
      // a caller of loadData gets null for an empty area.
      return processFeatures(rs, column);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      throw e;
    } finally {
      // The result set and statement are closed in finally with their own errors swallowed, so a
      // close failure neither replaces the exception from the try block nor discards the returned
      // vector.
      if (rs != null) {
        try {rs.close();} catch (Exception ex) {}
      }
      if (stmt != null) {
        try {stmt.close();} catch (Exception ex) {}
      }      
    }
  }
  
  public Vector<AbstractFeature> loadDataFromEditSession(java.awt.geom.Rectangle2D rect,
                                                         String editSession,
                                                         String layerName)
                                 throws Exception
  {
    throw new Exception("To be implemented.");
  }
  
  
  /**
   * Returns a vector with features (GeometryFeature or AnnotationTextFeature)
   * identified by keyValue from a table.
   * @param keyValue String[]
   * @param table String
   * @param keyColumn String 
   * @param sptColumn String - geometry or annotation text column
   * @param workspace WorkSpace
   * @param mode int 
   * @return Vector
   * @throws Exception 
   */
  @Override
  public Vector<AbstractFeature> loadFeatures(String[] keyValue,
                                              String table,
                                              String keyColumn,
                                              String sptColumn,
                                              WorkSpace workspace,
                                              int mode)
                                 throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }

    if (keyValue == null) {
      System.out.println("Feature keys value is null.");
      throw new Exception("Feature keys value is null.");      
    }
    
    // An empty key array is not an error; it returns null, the same value processFeatures gives
    // when nothing matches.
    if (keyValue.length == 0) return(null);
    
    if (keyColumn == null) {
      System.out.println("Key column is null.");
      throw new Exception("Key column is null.");      
    }

    if (sptColumn == null) {
      System.out.println("Spatial column is null.");
      throw new Exception("Spatial column is null.");
    }
    
    // One placeholder is emitted per key so the values are bound, not pasted into the SQL; for
    // example three keys give select * from T where K in (?,?,?).
    String query = "select * from " + table + 
                   " where " + keyColumn + " in (";
    for (int i = 0; i < keyValue.length; i++)
    {
      if (i == 0)
      {
        query += "?";
      }
      else
      {
        query += ",?";
      }
    }
    query += ")";
    
    boolean lockData = false;
    
    // Read-write sets lock the selected rows; NOWAIT makes Oracle raise an error at once when
    // another session already holds one of them, instead of blocking the caller.
    if (mode == AbstractDataSet.READ_WRITE_SET)
      lockData = true;
    
    if (lockData)
      query += " for update NOWAIT";
    
    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet rs = null;

    // The switch happens after the SQL is built but before it runs, so the key lookup reads from
    // the given workspace.
    if (workspace != null)
      goToWorkspace(workspace);
    
    try
    {
      stmt = conn.prepareStatement(query);
      // Key values are bound as strings
      for (int i = 0; i < keyValue.length; i++)
      {
        stmt.setString(i + 1, keyValue[i]);
      }
      stmt.setFetchSize(fetchSize);
      rs = stmt.executeQuery();

      return processFeatures(rs, sptColumn);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      throw e;
    } finally {
      if (rs != null) {
        try {rs.close();} catch (Exception ex) {}
      }
      if (stmt != null) {
        try {stmt.close();} catch (Exception ex) {}
      }            
    }
    
  }
  
  /**
   * Parses the features result set and returns a vector with
   * features.
   * @param rs java.sql.ResultSet
   * @param sptColumn String (geometry or annotation text column)
   * @return Vector
   * @throws Exception
   */
  private Vector<AbstractFeature> processFeatures(java.sql.ResultSet rs,
                                                  String sptColumn)
                                            throws Exception
  {
    // Collects one feature per qualifying row in result set order; the caller still owns the
    // result set and closes it.
    Vector<AbstractFeature> features = new Vector<AbstractFeature>();

    if (rs == null) {
      throw new Exception("Features result set is null.");
    }
    
    try
    {
      // The spatial column is found by a case-insensitive name match in the result set metadata,
      // and a query without it throws before any row is read.
      ResultSetMetaData rsmeta = rs.getMetaData();
      
      int colCnt = rsmeta.getColumnCount();

      boolean sptCol = false;

      for (int i = 1; i <= colCnt; i ++)
      {
        String colname = rsmeta.getColumnName(i);
        if (colname.equalsIgnoreCase(sptColumn))
        {
          sptCol = true;
          break;
        }
      }

      if (!sptCol)
      {
        System.out.println("Spatial column [" + sptColumn + "] not found in query");
        throw new Exception("Spatial column [" + sptColumn + "] not found in query");
      }

      // Each row yields at most one feature: the SQL type name of the spatial column picks the
      // feature class, and the other columns become named Field or FieldArray attributes of it.
      while (rs.next())
      {
        // feature stays null unless the spatial column has one of the three handled type names,
        // and such rows are dropped after the column loop.
        AbstractFeature feature = null;
        java.util.ArrayList fields = new java.util.ArrayList();

        for (int i = 1; i <= colCnt; i ++)
        {
          int type = rsmeta.getColumnType(i);
          String typename = rsmeta.getColumnTypeName(i);
          String colname = rsmeta.getColumnName(i);

          if (colname.equalsIgnoreCase(sptColumn))
          {
            // For SDO_GEOMETRY a GeometryFeature is created even when the column is NULL; the
            // geometry is attached only when the STRUCT loads into a non-null JGeometry.
            // Annotation text below follows the same rule.
            if (typename.equalsIgnoreCase("MDSYS.SDO_GEOMETRY"))
            {
              feature = new oracle.maps.geoobject.GeometryFeature();
              oracle.sql.STRUCT st = (oracle.sql.STRUCT)rs.getObject(i);
              if (st != null)
              {
                oracle.spatial.geometry.JGeometry geom = 
                        oracle.spatial.geometry.JGeometry.load(st);
                if (geom != null)
                  ((GeometryFeature)feature).setSpatialAttribute(geom);
              }
            }
            else if (typename.equalsIgnoreCase("MDSYS.ST_ANNOTATION_TEXT"))
            {
              feature = new AnnotationTextFeature();
              oracle.sql.STRUCT st = (oracle.sql.STRUCT)rs.getObject(i);
              if (st != null)
              {
                AnnotationText atext = AnnotationText.load(st);
                if (atext != null)
                  ((AnnotationTextFeature)feature).setSpatialAttribute(atext);
              }                            
            }
            else if (typename.equalsIgnoreCase("MDSYS.SDO_TOPO_GEOMETRY"))
            {
              // Topology geometries are read through the ORAData factory rather than as a STRUCT.
              // The resulting TopologyGeometry keeps the topo geometry id and layer id, one
              // primitive per topo element as (topo id, topo type), and one child feature per TGL
              // object added as (tgl id, tg id).
              feature = new TopologyFeature();
              SdoTopoGeometry sdotpgeom = 
                (SdoTopoGeometry)((oracle.jdbc.OracleResultSet)rs).
                getORAData(i, SdoTopoGeometry.getORADataFactory());
              if (sdotpgeom != null)
              {
                TopologyGeometry tpGeom = new TopologyGeometry();
                feature.setSpatialAttribute(tpGeom);
                tpGeom.setId(sdotpgeom.getTgId().intValue());
                tpGeom.setLayerId(sdotpgeom.getTgLayerId().intValue());
                SdoTopoObjectArray starray = sdotpgeom.getTopoElements();
                // Either element array may be absent; a missing or null array simply adds no
                // primitives or child features.
                if (starray != null && starray.getArray() != null)
                {
                  SdoTopoObject[] objarray = starray.getArray();
                  for (int k = 0; k < objarray.length; k ++)
                  {
                    int tpid = objarray[k].getTopoId().intValue();
                    int tptype = objarray[k].getTopoType().intValue();
                    tpGeom.addTopoPrimitive(tpid, tptype);
                  }
                }
                SdoTglObjectArray tgarray = sdotpgeom.getTglObjects();
                if (tgarray != null && tgarray.getArray() != null)
                {
                  SdoTglObject[] objarray = tgarray.getArray();
                  for (int k = 0; k < objarray.length; k ++)
                  {
                    int tgid = objarray[k].getTgId().intValue();
                    int tglid = objarray[k].getTglId().intValue();
                    tpGeom.addChildFeature(tglid, tgid);
                  }
                }                                  
              }
            }
          }
          else if ((!isComplexType(type))&&(type != java.sql.Types.STRUCT))
          {
            // Columns that isComplexType calls plain become single Fields by their Java object
            // class; a STRUCT column that is not the spatial column is excluded explicitly and
            // contributes nothing.
            Field field = null;
            Object value = rs.getObject(i);
            // A SQL NULL adds no Field, so a feature's attribute array can hold fewer entries than
            // the row has columns.
            if (value != null)
            {
              // Java value classes map to Field constructors or setters: String, Integer and
              // Double directly; Float, Long and Short through setters; BigDecimal, which Oracle
              // JDBC returns for NUMBER columns, as a double; Date, Time and Timestamp as their
              // millisecond time; ROWID as its text. Any other class leaves field null and the
              // column is skipped.
              if (value instanceof String)
              {
                field = new Field((String)value);
              }
              else if (value instanceof Integer)
              {
                field = new Field(((Integer)value).intValue());
              }
              else if (value instanceof Double)
              {
                field = new Field(((Double)value).doubleValue());

              }
              else if (value instanceof Float)
              {
                field = new Field().setFloat(((Float)value));
              }
              else if (value instanceof Long)
              {
                field = new Field().setLong(((Long)value));
              }
              else if (value instanceof Short)
              {
                field = new Field().setShort(((Short)value).shortValue());
              }
              if (value instanceof BigDecimal)
              {
                field = new Field(((BigDecimal)value).
                        doubleValue());
              }
              else if (value instanceof java.sql.Date)
              {
                field = new Field().setDate(((java.sql.Date)value).
                        getTime());
              }
              else if (value instanceof java.sql.Time)
              {
                field = new Field().setDate(((java.sql.Time)value).
                        getTime());
              }
              else if (value instanceof java.sql.Timestamp)
              {
                field = new Field().setDate(((java.sql.Timestamp)value).
                        getTime());
              }
              else if (value instanceof oracle.sql.ROWID)
              {
                field = new Field(value.toString());
              }
              if (field != null)
              {
                // The result set column name is stored with the value, and prepareInsertStatement
                // later writes these names into the insert column list.
                field.setName(colname);
                fields.add(field);
              }
            }
          }
          else
          {
            // Of the complex columns only SDO_LIST_TYPE is read: its elements are fetched as ints,
            // turned into strings and wrapped in a FieldArray tagged double. A NULL or empty list
            // adds nothing, and other complex columns are ignored.
            if (typename.equalsIgnoreCase("MDSYS.SDO_LIST_TYPE"))
            {
              FieldArray fieldArray = null;
              Object value = rs.getObject(i);
              if (value != null)
              {
                oracle.sql.ARRAY array = (oracle.sql.ARRAY)value;
                if (array != null)
                {
                  int[] intArray = array.getIntArray();
                  if (intArray != null && intArray.length != 0)
                  {
                    String[] varray = new String[intArray.length];
                    for (int k = 0;k < intArray.length; k ++)
                    {
                      varray[k] = String.valueOf(intArray[k]);
                    }
                    fieldArray = new FieldArray(varray, "double");
                    if (fieldArray != null)
                    {
                      fieldArray.setName(colname);
                      fields.add(fieldArray);
                    }
                  }
                }
              }
            }
          }

        }
        // Attributes are set only when at least one Field was collected, so a feature whose other
        // columns were all NULL or unhandled keeps whatever attributes it was created with.
        if (feature != null)
        {
          if (fields.size() > 0)
          {
            feature.setAttributes(
                    (Field[])fields.toArray(new Field[fields.size()]));
          }
          features.add(feature);          
        }
        
      }

    } catch (Exception e) {
      throw e;
    }
    
    // An empty result is reported as null, not as an empty vector.
    if (features.size() == 0)
      return((Vector<AbstractFeature>)null);
    
    return(features);
    
  }
  
  /**
   * Builds the full query for fetching the features based on the
   * defining query, data set type, theme name (geometry column or
   * annotation text column), geometry SRID and bounding box.
   * @param query String
   * @param type String
   * @param themeName String
   * @param mbr Rectangle2D
   * @param srid long
   * @param lockData boolean
   * @param isGeodeticSRID boolean
   * @return String
   */
  private String buildFullQuery(String query, String type, String themeName, 
                                Rectangle2D mbr, long srid, 
                                boolean lockData, boolean isGeodeticSRID)
  {
    // A null defining query yields null; loadData rejects a null query before calling here.
    if (query == null) return(null);
    
    // The defining query is wrapped as an inline view so the window filter and lock clause act on
    // its output columns, whatever the query itself contains.
    String fullQuery = "select * from (" + query + ")";
    String params = ", 'querytype=WINDOW'";
    String tableAlias = "";
    
    String geomColumn = themeName;
    
    // Annotation text sets are filtered on the privateenvelope attribute of the annotation column,
    // reached through the inline view alias anno_set because Oracle SQL accesses an object
    // column's attributes only through a table alias. Topology sets drop the querytype=WINDOW
    // parameter from the filter call.
    if (type != null && type.equalsIgnoreCase(AbstractDataSet.ANNOTATION_TEXT_SET))
    {
      tableAlias = "anno_set";
      geomColumn = tableAlias + "." + themeName + ".privateenvelope";
    }
    else if (type != null && type.equalsIgnoreCase(AbstractDataSet.TOPOLOGY_FEATURE_SET))
    {
      params = "";
    }
    
    // Without a rectangle no where clause is added and every row of the defining query is
    // returned.
    if (mbr != null)
    {
      // Turns the rectangle into its two corners; for example x 10, y 20, width 5 and height 3
      // give the lower corner (10, 20) and the upper corner (15, 23).
      double xl = mbr.getX();
      double yl = mbr.getY();
      double xh = xl + mbr.getWidth();
      double yh = yl + mbr.getHeight();
      
      // Geodetic windows are clamped to longitudes -180 to 180 and latitudes -90 to 90; for
      // example x -200 with width 50 gives xl -180 and xh -150.
      if (isGeodeticSRID)
      {
        if (xl < -180.0)  xl = -180.0;
        if (xh >  180.0)  xh =  180.0;
        if (yl <  -90.0)  yl =  -90.0;
        if (yh >   90.0)  yh =   90.0;        
      }
      
      String filter =" MDSYS.SDO_FILTER(" + geomColumn + ",\n" +
                     "  MDSYS.SDO_GEOMETRY(2003," ;
      // An SRID of zero is treated as none, so the window geometry's SRID is written as NULL
      // rather than 0.
      if (srid == 0)
        filter += "NULL";
      else
        filter += srid + "";
      // The window geometry carries the two corners in its ordinate array. SDO_FILTER is the
      // index-based primary filter, so it can return rows whose geometry only comes near the
      // window.
      filter += ", NULL, " +
                     "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                     "MDSYS.SDO_ORDINATE_ARRAY(" +
                     xl + "," + yl + "," + xh + "," + yh + "))" + params +
                     ") = 'TRUE'";
      
      // Example for a geometry set with srid 0 and the corners above: select * from (Q)  where
      // MDSYS.SDO_FILTER(GEOM, MDSYS.SDO_GEOMETRY(2003,NULL, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,
      // 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(10.0,20.0,15.0,23.0)), 'querytype=WINDOW') = 'TRUE',
      // with line breaks inside the filter text.
      fullQuery = fullQuery + " " + tableAlias + " where " + filter;
    }
    // The lock clause comes after the filter, so only rows inside the window are locked;
    // lockTableRecords is the caller that passes true.
    if (lockData)
      fullQuery += " for update NOWAIT";
    return(fullQuery);
  }
  
  /**
   * Returns the next value of the defined sequence.
   * 
   * @param sequence String
   * @return long (-1 if no value is returned)
   * @throws Exception
   */
  @Override
  public long getSequenceNextValue(String sequence) throws Exception
  {
    if (sequence == null) {
      System.out.println("Sequence name is null.");
      throw new Exception("Sequence name is null.");
    }
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }

    // The sequence name is concatenated into the SQL because identifiers can't be bind variables;
    // each call consumes one value of the sequence.
    String sqlSeqString = "select " + sequence + ".nextval from dual";

    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet rs = null;
    
    try {

      stmt = conn.prepareStatement(sqlSeqString);
      rs = stmt.executeQuery();
            
      // -1 signals that the query returned no row; otherwise the single column is read as a long.
      if (!rs.next()) return(-1);      
      return rs.getLong(1);
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      throw ex;
    } finally {
      try {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
      } catch (Exception e) {}
    }    
    
  }
  
  @Override
  public long getSequenceCurrentValue(String sequence) throws Exception, MDSException
  {
    throw new Exception("To be implemented.");
  }
  
  /*
   * Returns false for the column types read as plain attribute values.
   */
  private boolean isComplexType(int oracleType)
  {
    // Returns false for the numeric, character, date, time, timestamp and ROWID JDBC types, which
    // processFeatures reads with getObject into single Fields; every other type, such as STRUCT,
    // ARRAY or a LOB, counts as complex.
    if (oracleType == java.sql.Types.TINYINT ||
        oracleType == java.sql.Types.BIGINT  ||
        oracleType == java.sql.Types.INTEGER ||
        oracleType == java.sql.Types.SMALLINT ||
        oracleType == java.sql.Types.DECIMAL ||
        oracleType == java.sql.Types.REAL ||
        oracleType == java.sql.Types.FLOAT ||
        oracleType == java.sql.Types.DOUBLE ||
        oracleType == java.sql.Types.NUMERIC ||
        oracleType == java.sql.Types.VARCHAR ||
        oracleType == java.sql.Types.CHAR ||
        oracleType == java.sql.Types.LONGVARCHAR ||
        oracleType == java.sql.Types.NUMERIC ||
        oracleType == oracle.jdbc.OracleTypes.FIXED_CHAR ||
        oracleType == java.sql.Types.DATE ||
        oracleType == java.sql.Types.TIME ||
        oracleType == java.sql.Types.TIMESTAMP ||
        oracleType == java.sql.Types.ROWID)
      return(false);
    
    return(true);
  }
  
  private String getJavaTypeFromOracleType(int oracleType)
  {
    if (oracleType == java.sql.Types.TINYINT ||
        oracleType == java.sql.Types.SMALLINT)
      return("Short");
    
    if (oracleType == java.sql.Types.INTEGER)
      return("Integer");

    if (oracleType == java.sql.Types.BIGINT)
      return("Long");
    
    if (oracleType == java.sql.Types.REAL ||
        oracleType == java.sql.Types.FLOAT)
      return("Float");
    
    if (oracleType == java.sql.Types.DECIMAL ||
        oracleType == java.sql.Types.DOUBLE ||
        oracleType == java.sql.Types.NUMERIC ||
        oracleType == java.sql.Types.NUMERIC)
      return("Double");

    if (oracleType == java.sql.Types.VARCHAR ||
        oracleType == java.sql.Types.CHAR ||
        oracleType == java.sql.Types.LONGVARCHAR ||
        oracleType == oracle.jdbc.OracleTypes.FIXED_CHAR)
      return("String");
    
    if (oracleType == java.sql.Types.DATE)
      return("Date");

    if (oracleType == java.sql.Types.TIME)
      return("Time");

    if (oracleType == java.sql.Types.TIMESTAMP)
      return("Timestamp");
    
    return(null);
  }
  
  /**
   * Saves the edit session changes of the argument data set into
   * database. Returns true on success and throws if the save fails.
   * @param dset AbstractDataSet
   * @return boolean 
   * @throws Exception
   */
  @Override
  public boolean saveDataSet(AbstractDataSet dset) throws Exception
  {
    // Read-only sets count as already saved, and this test precedes the null and connection
    // checks, so it succeeds even without an open connection.
    if (dset != null && dset.getMode() == AbstractDataSet.READ_ONLY_SET)
      return(true);
    
    if (dset == null)
    {
      System.out.println("Data set is null.");
      throw new Exception("Data set is null.");      
    }
    if (conn == null)
    {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    
    // The three statements are declared outside the try so that the finally block can close
    // whatever is still open when an error stops the save part-way.
    java.sql.PreparedStatement iStmt = null;
    java.sql.PreparedStatement uStmt = null;
    java.sql.PreparedStatement dStmt = null;
    
    // errorMessage names the last feature an operation was attempted on, so the failure report
    // says which insert, update or delete went wrong.
    String errorMessage = "";
    
    try
    {
      // Inserts
      String[] newFeatures = dset.getNewFeatures();
      // Inserts run first, then updates, then deletes. Each new or modified feature gets its own
      // prepared statement because column lists differ per feature; ids whose feature is not found
      // in the set, or whose statement helper returns null, are skipped.
      if (newFeatures != null && newFeatures.length > 0)
      {
        for (int i = 0; i < newFeatures.length; i ++)
        {
          AbstractFeature gf = dset.getFeature(newFeatures[i]);
          if (gf != null)
          {
            // Insert
            iStmt = prepareInsertStatement(dset, gf, 
                                           dset.getBaseTable(), 
                                           dset.getGeometryColumn(),
                                           dset.getKeyColumn());
            if (iStmt != null)
            {
              errorMessage = "Inserting feature: " + newFeatures[i];
              iStmt.executeUpdate();
              iStmt.close();
            }
          }
        }
      }
      
      // Updates
      String[] modFeatures = dset.getModifiedFeatures();
      if (modFeatures != null && modFeatures.length > 0)
      {
        for (int i = 0; i < modFeatures.length; i ++)
        {
          AbstractFeature gf = dset.getFeature(modFeatures[i]);
          if (gf != null)
          {
            // Update
            uStmt = prepareUpdateStatement(dset, gf, 
                                           dset.getBaseTable(), 
                                           dset.getGeometryColumn(),
                                           dset.getKeyColumn());
            if (uStmt != null)
            {
              errorMessage = "Updating feature: " + modFeatures[i];
              uStmt.executeUpdate();
              uStmt.close();
            }
          }
        }
      }
      
      // Deletes      
      String[] remFeatures = dset.getRemovedFeatures();
      if (remFeatures != null && remFeatures.length > 0)
      {
        System.out.println("Removing features...");
        // Delete
        String deleteSQL = "delete from " + dset.getBaseTable() + 
                            " where " + dset.getKeyColumn() + " = ?";
        System.out.println(deleteSQL);
        // Deletes share one statement and are sent as a single batch. Field.createField builds
        // each bound value from the removed key string and the lower-cased Java type name of the
        // key column, and keys for which it returns null are left out of the batch.
        dStmt = conn.prepareStatement(deleteSQL);
        
        String keyType = dset.getKeyColumnJavaType();
        for (int i = 0; i < remFeatures.length; i ++)
        {
          Field f = Field.createField(remFeatures[i], keyType.toLowerCase());
          if (f != null)
          {
            errorMessage = "Removing feature: " + remFeatures[i];
            System.out.println(errorMessage);
            setBindingVariable(dStmt, f.getValue(), 1);
            // Add to a batch
            dStmt.addBatch();
          }
        }
        if (dStmt != null)
        {
          ((OraclePreparedStatement)dStmt).executeBatch();
        }
        System.out.println("Done with removing features.");
      }
      
      // The commit happens here only for a set without a data model; a set that belongs to a data
      // model leaves its changes uncommitted on conn.
      if (dset.getDataModel() == null)
      {
        System.out.println("Commiting changes...");
        conn.commit();
        System.out.println("Commit done.");
      }
      
    } catch (Exception ex) {
      System.out.println("Exception while saving edited features.\n" +
                         errorMessage + "\n" +
                         ex.getMessage() + "\n" +
                         "Rolling back any database updates.");
      // For a set without a data model the transaction is rolled back, which also releases its row
      // locks, so the loading query is rerun with locks over the working area before the original
      // exception is rethrown. Sets inside a data model are neither rolled back nor relocked here.
      try {
        if (dset.getDataModel() == null)
        {
          conn.rollback();
          System.out.println("Locking features after rollback.");
          lockTableRecords(dset.getQueryForLoading(), dset.getWorkingArea(),
                           dset.getType(), dset.getGeometryColumn(),
                           dset.getGeometrySrid(), dset.hasGeodeticSRID());
          System.out.println("Save process ended without success.");
        }
        throw ex;
      } catch (Exception e) {
        throw e;
      }
    } finally {
      // The loops already close their statements after executing; closing a closed JDBC statement
      // has no effect, so these closes matter only when an error skipped the normal close.
      if (iStmt != null)
      {
        try {iStmt.close();} catch (Exception e) {}
      }
      if (uStmt != null)
      {
        try {uStmt.close();} catch (Exception e) {}
      }
      if (dStmt != null)
      {
        try {dStmt.close();} catch (Exception e) {}
      }
    }

    // After a successful commit the set's change lists are cleared, then the working area's rows
    // are locked again because the commit released the locks held since they were loaded.
    if (dset.getDataModel() == null)
    {
      dset.clearChanges();
      try {
        System.out.println("Locking features after commit.");
        lockTableRecords(dset.getQueryForLoading(), dset.getWorkingArea(), 
                         dset.getType(), dset.getGeometryColumn(), 
                         dset.getGeometrySrid(), dset.hasGeodeticSRID());
        System.out.println("Save process completed.");
      } catch (Exception ex) {
        System.out.println(ex.getMessage());
        throw ex;
      }
    }
    
    return(true);
  }
  
  @Override
  public boolean saveDataModel(AbstractDataModel dmodel)
                        throws Exception, MDSException
  {
    if (dmodel == null)
    {
      System.out.println("Data model is null.");
      throw new Exception("Data model is null.");
    }
    
    if (!dmodel.isModified())
      return(true);
    
    String errorMessage = "";
    
    return(false);
  }
  
  /**
   * Locks the rows of a defining query inside a window by running it with for update NOWAIT and
   * discarding the rows; the locks last until the next commit or rollback on conn, and the call
   * fails at once if another session holds one of those rows.
   */
  private boolean lockTableRecords(String query, java.awt.geom.Rectangle2D mbr,
                                   String type, String column, long srid,
                                   boolean isGeodeticSRID)
                                   throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    
    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet rs = null;
    
    try {
      String fullQuery = buildFullQuery(query, type, column, mbr, srid, true, isGeodeticSRID);
      // Executing the query is enough to take the locks, so no row is fetched.
      stmt = conn.prepareStatement(fullQuery);
      rs = stmt.executeQuery();

    } catch (Exception e) {
      System.out.println(e.getMessage());
      throw e;
    } finally {
      if (rs != null) {
        try {rs.close();} catch (Exception ex) {}
      }
      if (stmt != null) {
        try {stmt.close();} catch (Exception ex) {}
      }      
    }
    return(true);
  }
  
  /**
   * Prepares the insert statement for a new (and changed) feature.
   * @param feat AbstractFeature (new feature)
   * @return java.sql.PreparedStatement
   * @throws Exception
   */
  private java.sql.PreparedStatement prepareInsertStatement(AbstractDataSet dset,
                                                            AbstractFeature feat,
                                                            String baseTable,
                                                            String spatialColumn,
                                                            String keyColumn)
                                     throws Exception
  {
    if (conn == null)
    {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (baseTable == null)
    {
      System.out.println("Data set base table is null.");
      throw new Exception("Data set base table is null.");
    }
    if (spatialColumn == null)
    {
      System.out.println("Data set spatial column is null.");
      throw new Exception("Data set spatial column is null.");
    }
    if (keyColumn == null)
    {
      System.out.println("Data Set key column is null.");
      throw new Exception("Data Set key column is null.");
    }
    
    // sptCol and sptBinding become null when the feature has no spatial attribute, which removes
    // the spatial column and its placeholder from the statement.
    String sptCol = spatialColumn;
    String sptBinding = "?";
    String keyValue = "?";
    Object value = null;
    
    // Only geometry and annotation text sets are written; any other set type makes this return
    // null, and saveDataSet then skips the feature.
    if (dset instanceof GeometrySet)
    {
      JGeometry geom = ((GeometryFeature)feat).getSpatialAttribute();
      value = geom;
      if (geom == null)
      {
        sptCol = null;
        sptBinding = null;
      }
    }
    else if (dset instanceof AnnotationTextSet)
    {
      AnnotationText atext = ((AnnotationTextFeature)feat).getSpatialAttribute();
      value = atext;
      if (atext == null)
      {
        sptCol = null;
        sptBinding = null;
      }
    }
    else
    {
      return(null);
    }
    
    Field[] attrs = feat.getAttributes();
    // Example: spatial column GEOM and attributes ID and NAME give insert into T (GEOM,ID,NAME)
    // values (?,?,?); without a geometry it becomes (ID,NAME) values (?,?). A comma precedes the
    // first attribute only when the spatial column is present.
    String sql = "insert into " + baseTable + "\n(";
    if (sptCol != null) sql += sptCol;
    if (attrs != null && attrs.length > 0)
    {
      for (int k = 0; k < attrs.length; k ++)
      {
        if (k == 0)
        {
          if (sptCol == null)
            sql += attrs[k].getName();
          else
            sql += "," + attrs[k].getName();
        }
        else
          sql += "," + attrs[k].getName();

        // The key value is captured only for the log line; the key itself is inserted like any
        // other attribute.
        if (keyColumn.equalsIgnoreCase(attrs[k].getName()) &&
            attrs[k].getValue() != null)
          keyValue = attrs[k].getValue().toString();
      }
    }
    sql += ") \nvalues\n(";
    if (sptBinding != null) sql += sptBinding;
    if (attrs != null && attrs.length > 0)
    {
      for (int k = 0; k < attrs.length; k ++)
      {
        if (k == 0)
        {
          if (sptBinding == null)
            sql += "?";
          else
            sql += ",?";
        }
        else
          sql += ",?";
      }
    }
    sql += ")";
    System.out.println("Insert sql for feature: " + keyValue + "\n" + sql);

    java.sql.PreparedStatement stmt = null;

    try {
      stmt = conn.prepareStatement(sql);

      if (stmt == null) return(null);

      // Parameter numbers follow the column list: the spatial value, when present, binds at 1 and
      // attributes start at 2, otherwise attributes start at 1. With ID and NAME, ID binds at 2
      // and NAME at 3, or at 1 and 2 without a geometry.
      int attrStartIndex = 2;
      
      if (value != null)
        setBindingVariable(stmt, value, 1);
      else
        attrStartIndex = 1;
      
      if (attrs != null && attrs.length > 0)
      {
        for (int k = 0; k < attrs.length; k ++)
        {
          setBindingVariable(stmt, attrs[k].getValue(), k + attrStartIndex);
        }
      }
      
    } catch (Exception e) {
      // On a binding failure the statement is closed here because the caller never receives it; on
      // success the caller owns it and has to close it.
      if (stmt != null)
      {
        try {stmt.close();} catch (Exception ex) {}
      }
      throw e;
    }

    return(stmt);
    
  }
  
  /**
   * Prepares the update statement for a changed feature. If no changes,
   * then returns null.
   * @param feat AbstractFeature (changed feature)
   * @return java.sql.PreparedStatement
   * @throws Exception
   */
  private java.sql.PreparedStatement prepareUpdateStatement(AbstractDataSet dset,
                                                            AbstractFeature feat,
                                                            String baseTable,
                                                            String spatialColumn,
                                                            String keyColumn)
                                     throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (baseTable == null) {
      System.out.println("Data set base table is null.");
      throw new Exception("Data set base table is null.");
    }
    if (spatialColumn == null) {
      System.out.println("Data set spatial column is null.");
      throw new Exception("Data set spatial column is null.");
    }
    if (keyColumn == null) {
      System.out.println("Data Set key column is null.");
      throw new Exception("Data Set key column is null.");
    }
    
    String sptCol = spatialColumn;
    String keyValue = "?";
    String[] attrs = null;
    Field[] attrFields = null;
    Field keyField = null;
    Object value = null;
    
    // A feature without a key value can't be addressed in the where clause, so no statement is
    // built and null is returned.
    keyField = feat.getAttribute(keyColumn);
      
    if (keyField == null || keyField.getValue() == null)
      return(null);
    
    keyValue = keyField.getValue().toString();
    
    // Only changed columns are written: the data set reports which attribute names changed for
    // this key, and the feature supplies their current values; the binding loop below indexes
    // attrFields by the same position as attrs.
    attrs = dset.getChangedAttributesOfModifiedFeature(keyField.getValue().toString());
    if (attrs != null && attrs.length > 0)
    {
      attrFields = feat.getAttributes(attrs);
    }
      
    // The spatial column joins the SET list only when the data set marks it changed and the
    // feature now holds a non-null value; an unhandled set type with a changed spatial value
    // returns null.
    if (dset.hasSpatialAttributeChanged(keyField.getValue().toString()))
    {
      if (dset instanceof GeometrySet)
      {
        JGeometry geom = ((GeometryFeature)feat).getSpatialAttribute();
        value = geom;
        if (geom == null)
        {
          sptCol = null;
        }
      }
      else if (dset instanceof AnnotationTextSet)
      {
        AnnotationText atext = 
                ((AnnotationTextFeature)feat).getSpatialAttribute();
        value = atext;
        if (atext == null)
        {
          sptCol = null;
        }
      }
      else
      {
        return(null);
      }
    }
    else
    {
      sptCol = null;
    }
    
    // With neither a spatial value nor a changed attribute to write, null is returned and
    // saveDataSet skips the feature.
    if (sptCol == null && (attrs == null || attrs.length == 0))
      return(null);

    // Example: a changed geometry plus attributes A and B give update T set GEOM=?, A=?, B=? where
    // K = ?; with only A and B changed it is update T set A=?, B=? where K = ?.
    String sql = "update " + baseTable + " set ";
    if (sptCol != null) sql += sptCol + "=?";
    if (attrs != null && attrs.length > 0)
    {
      for (int k = 0; k < attrs.length; k ++)
      {
        if (k == 0 && sptCol == null)
          sql += attrs[k] + "=?";
        else
          sql += ", " + attrs[k] + "=?";
      }
    }
    sql += " where " + keyColumn + " = ?";

    System.out.println("Update sql for feature: " + keyValue + "\n" + sql);

    java.sql.PreparedStatement stmt = null;

    try {
      stmt = conn.prepareStatement(sql);

      if (stmt == null) return(null);

      // Bind positions mirror the SET list and the key comes last at attrStartIndex + nattrs: in
      // the first example GEOM binds at 1, A at 2, B at 3 and the key at 2 + 2 = 4; in the second
      // A binds at 1, B at 2 and the key at 1 + 2 = 3.
      int attrStartIndex = 2;
      
      if (value != null)
        setBindingVariable(stmt, value, 1);
      else
        attrStartIndex = 1;
      
      int nattrs = 0;
      if (attrs != null && attrs.length > 0)
      {
        nattrs = attrs.length;
        for (int k = 0; k < attrs.length; k ++)
        {
          setBindingVariable(stmt, attrFields[k].getValue(), k + attrStartIndex);
        }
      }
      setBindingVariable(stmt, keyField.getValue(), attrStartIndex + nattrs);
      
    } catch (Exception e) {
      if (stmt != null)
      {
        try {stmt.close();} catch (Exception ex) {}
      }
      throw e;
    }

    return(stmt);
    
  }

  /**
   * Sets the binding var values into the prepared statement.
   * @param stmt java.sql.PreparedStatement
   * @param value Object (binding value)
   * @param idx int (binding var index)
   * @throws java.sql.SQLException
   * @throws IllegalArgumentException
   */
  private void setBindingVariable(java.sql.PreparedStatement stmt,
                                  Object value, int idx)
                                  throws java.sql.SQLException, 
                                         IllegalArgumentException
  {
    // Without a connection nothing is bound and no error is raised; the geometry and annotation
    // conversions below need conn to build database objects.
    if (conn == null) return; 
    
    // A null value is bound as SQL NULL with type VARCHAR, whatever the column's actual type.
    if (value == null)
      stmt.setNull(idx, java.sql.Types.VARCHAR);
    else if (value instanceof String)
      stmt.setString(idx, (String) value);
    else if (value instanceof Integer)
    {
      stmt.setInt(idx, ((Integer) value).intValue());
    }
    else if (value instanceof Double)
    {      
      stmt.setDouble(idx, ((Double) value).doubleValue());
    }
    else if (value instanceof Float)
    {      
      stmt.setFloat(idx, ((Float) value).floatValue());
    }
    else if (value instanceof Long)
    {      
      stmt.setLong(idx, ((Long) value).longValue());
    }
    else if (value instanceof Short)
    {      
      stmt.setShort(idx, ((Short) value).shortValue());
    }
    else if (value instanceof Byte)
    {      
      stmt.setByte(idx, ((Byte) value).byteValue());
    }
    else if (value instanceof java.math.BigDecimal)
    {      
      stmt.setBigDecimal(idx, (java.math.BigDecimal) value);
    }
    else if (value instanceof byte[])
    {      
      stmt.setBytes(idx, (byte[]) value);
    }
    else if (value instanceof java.sql.Date)
    {      
      stmt.setDate(idx, (java.sql.Date) value);
    }
    else if (value instanceof java.sql.Time)
    {      
      stmt.setTime(idx, (java.sql.Time) value);
    }
    else if (value instanceof java.sql.Timestamp)
    {      
      stmt.setTimestamp(idx, (java.sql.Timestamp) value);
    }
    else if (value instanceof oracle.spatial.geometry.JGeometry)
    {
      // A JGeometry has to become a database STRUCT before binding: geometry type descriptors are
      // fetched through conn and JGeometry.store builds the object from them. Annotation text uses
      // its own descriptors the same way, while an SdoTopoGeometry is handed to setObject
      // unchanged.
      JGeometry g = (JGeometry)value;
      oracle.sql.STRUCT geom = null;
      Object[] descs = oracle.sdovis.util.Util.createDBGeomDescriptors(conn);
      geom = oracle.spatial.geometry.JGeometry.store(g, conn, descs);
      stmt.setObject(idx, geom);
    }
    else if (value instanceof AnnotationText)
    {
      AnnotationText atext = (AnnotationText)value;
      oracle.sql.STRUCT geom = null;
      Object[] descs = AnnotationText.getDBDescriptors(conn);
      geom = atext.store(conn, descs);
      stmt.setObject(idx, geom);
    }    
    else if (value instanceof SdoTopoGeometry)
    {
      stmt.setObject(idx, value);
    }    
    else
    {
      // Any other class, for example a java.util.Date or a Boolean, is rejected with
      // IllegalArgumentException, which aborts the insert, update or delete being prepared.
      throw new IllegalArgumentException("Binding data type not supported: " + 
                                         value.getClass().toString());
    }    
  }
  
  /**
   * Loads the metadata for a spatial network from USER_SDO_NETWORK_METADATA
   * (or ALL_SDO_NETWORK_METADATA for a schema qualified name).
   * @param network String
   * @return NetworkMetadata
   * @throws Exception
   */
  @Override
  public NetworkMetadata loadNetworkMetadata(String network) throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (network == null) {
      System.out.println("Network name is null.");
      throw new Exception("Network name is null.");
    }

    // A bare network name is looked up in the connection user's own metadata view. A name like
    // A.ROADS is split at its first dot into owner A and network ROADS and looked up in the all_
    // view filtered by owner; both parts are upper-cased before binding.
    String netquery = "select * from user_sdo_network_metadata where network" +
                      " = ?";

    // Get all metadata fields at once
    NetworkMetadata metadata = new NetworkMetadata();
    
    java.sql.PreparedStatement netStmt = null;
    java.sql.ResultSet rs = null;

    try {

      String connectionUser = conn.getMetaData().getUserName();
      
      String networkOwner = connectionUser;
      
      int index = network.indexOf(".");
      
      String tbSchema = null;
      String ntName = network;
      
      if (index > -1)
      {
        tbSchema = network.substring(0, index);

        ntName = network.substring(index + 1, network.length());
        
        netquery = "select * from all_sdo_network_metadata where network = ?" +
                   " and owner = ?";
      }

      netStmt = conn.prepareStatement(netquery);
      netStmt.setString(1, ntName.toUpperCase());
      if (tbSchema != null)
        netStmt.setString(2, tbSchema.toUpperCase());
      rs = netStmt.executeQuery();

      // A missing network is reported by returning null rather than by throwing.
      if (!rs.next()) {
        System.out.println("Unable to load Network " + network);
        return (null);
      }
      
      // For a qualified name the owner is read from the row; otherwise it stays the connection's
      // user name.
      if (index > -1)
      {
        networkOwner = rs.getString("owner");
      }
      
      metadata.setNetworkOwner(networkOwner);
      metadata.setNetworkName(rs.getString("network"));
      metadata.setNetworkId(rs.getInt("network_id"));
      metadata.setNetworkCategory(rs.getString("network_category"));
      metadata.setGeometryType(rs.getString("geometry_type"));
      metadata.setNetworkType(rs.getString("network_type"));
      metadata.setNumberOfHierarchyLevels(rs.getInt("no_of_hierarchy_levels"));
      metadata.setLRSTable(rs.getString("lrs_table_name"));
      metadata.setLRSGeometryColumn(rs.getString("lrs_geom_column"));      
      metadata.setNodeTable(rs.getString("node_table_name"));
      metadata.setNodeGeometryColumn(rs.getString("node_geom_column"));
      metadata.setNodeCostColumn(rs.getString("node_cost_column"));
      metadata.setLinkTable(rs.getString("link_table_name"));
      metadata.setLinkGeometryColumn(rs.getString("link_geom_column"));
      metadata.setLinkDirection(rs.getString("link_direction"));
      metadata.setLinkCostColumn(rs.getString("link_cost_column"));
      metadata.setPathTable(rs.getString("path_table_name"));
      metadata.setPathGeometryColumn(rs.getString("path_geom_column"));
      metadata.setPathLinkTable(rs.getString("path_link_table_name"));

    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception re) {}
      }
      if (netStmt != null) {
        try {
          netStmt.close();
        } catch (Exception re) {}
      }
    }
    return (metadata);
  }
  
  @Override
  public boolean goToWorkspace(WorkSpace workspace) throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (workspace == null) {
      System.out.println("Workspace is null.");
      throw new Exception("Workspace is null.");
    }
    java.sql.CallableStatement callstmt = null;
    // A workspace without a name is not switched to and false is returned; loadData and
    // loadFeatures ignore this result.
    if (workspace.getName() != null)
    {
      try {
        String callexe = "{ call dbms_wm.GotoWorkspace(?) }";
        callstmt = conn.prepareCall(callexe);
        callstmt.setString(1, workspace.getName());
        callstmt.execute();
        callstmt.close();
        
        // The session first moves into the workspace, then optionally to a savepoint, then
        // optionally to a date, each through its own dbms_wm call on the same connection; the
        // later calls act within the workspace chosen first.
        if (workspace.getSavedPoint() != null)
        {
          callexe = "{ call dbms_wm.GotoSavepoint(?) }";
          callstmt = conn.prepareCall(callexe);
          callstmt.setString(1, workspace.getSavedPoint());
          callstmt.execute();
          callstmt.close();
        }
        
        if (workspace.getDate() != null)
        {
          // The third argument is a bind variable only when globalization support is set,
          // otherwise the literal null; the fourth is the boolean from isDateTimestampWithZone
          // written into the call text. Example: with globalization support and false the call is
          // { call dbms_wm.GotoDate(?,?,?,false) }, without it { call
          // dbms_wm.GotoDate(?,?,null,false) }.
          callexe = "{ call dbms_wm.GotoDate(?,?";
          if (workspace.getDateGlobalizationSupport() != null)
          {
            callexe += ",?," + workspace.isDateTimestampWithZone() + ") }";
          }
          else
          {
            callexe += ",null," + workspace.isDateTimestampWithZone() + ") }";
          }
          callstmt = conn.prepareCall(callexe);
          callstmt.setString(1, String.valueOf(workspace.getDate()));
          callstmt.setString(2, String.valueOf(workspace.getDateFormat()));
          if (workspace.getDateGlobalizationSupport() != null)
            callstmt.setString(3, String.valueOf(workspace.getDateGlobalizationSupport()));
          callstmt.execute();
          callstmt.close();
        }
        
      } catch (Exception ex) {
        throw ex;
      } finally {
        // Each step closes its statement itself, so this close matters only when an exception
        // leaves the latest statement open.
        try {
          if (callstmt != null) {
            callstmt.close();
            callstmt = null;
          }
        } catch (Exception e) {
        }
      }
    }
    else
      return(false);
    
    return(true);
  }
  
  /**
   * Loads the metadata annotation text for a table's spatial column.
   * @param table String
   * @param column String
   * @throws Exception
   * @return AnnotationTextMetadata
   */
  @Override
  public AnnotationTextMetadata loadAnnotationTextMetadata(String table,
                                                           String column)
                                                   throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (table == null) {
      System.out.println("Table name is null.");
      throw new Exception("Table name is null.");
    }
    if (column == null) {
      System.out.println("Column name is null.");
      throw new Exception("Column name is null.");
    }

    // The owner defaults to the connection's user name and is replaced by the part before the
    // first dot of the table name, so A.ROADS gives owner A and table ROADS; table, column and
    // owner are upper-cased when bound.
    String connectionUser = conn.getMetaData().getUserName();
    
    String atName = table;
	  String atOwner = connectionUser;
    int idx = atName.indexOf(".");
    if (idx > -1)
    {
      atOwner = atName.substring(0, idx);
      atName  = atName.substring(idx + 1, atName.length());
    }

    String atquery = "select * from all_annotation_text_metadata where" +
                     " table_name = ? " +
	                   " and column_name = ? " +
                     " and owner = ?";
    
    AnnotationTextMetadata metadata = new AnnotationTextMetadata();

    java.sql.PreparedStatement atStmt = null;
    java.sql.ResultSet rs = null;

    try {
      
      atStmt = conn.prepareStatement(atquery);
      atStmt.setString(1, atName.toUpperCase());
      atStmt.setString(2, column.toUpperCase());
      atStmt.setString(3, atOwner.toUpperCase());
      rs = atStmt.executeQuery();

      // With no matching row null is returned instead of an exception.
      if (!rs.next())
      {
        System.out.println("Unable to load Annotation metadata for Table Name " + 
            atName + ", Column Name " + column +	", Annotation Owner " + atOwner);
        return (null);
      }

      // Owner, name and column are taken from the arguments rather than the row; only text
      // expression, text attributes and base scale are read from it.
      metadata.setOwner(atOwner);
      metadata.setName(atName.toUpperCase());
      metadata.setSpatialColumn(column.toUpperCase());
      metadata.setTextExpression(rs.getString("text_expression"));
      metadata.setTextAttributes(rs.getString("text_attributes"));
      // The base scale is set only when the column is not NULL, because getDouble reads SQL NULL
      // as 0.
      if (rs.getObject("map_base_scale") != null)
        metadata.setMapBaseScale(rs.getDouble("map_base_scale"));

    } catch (Exception ex) {
      System.out.println("Annotation load metadata Exception: " + ex.getMessage());
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception re) {}
      }
      if (atStmt != null) {
        try {
          atStmt.close();
        } catch (Exception re) {}
      }
    }

    return (metadata);
  }

  @Override
  public boolean createAnnotationTextMetadata(String table, 
                                              String column, 
                                              Double baseScale,
                                              String textExpression, 
                                              String textAttributes)
                                       throws Exception, MDSException
  {
    throw new Exception("To be implemented.");
  }             
  
  @Override
  public boolean updateAnnotationTextMetadata(String table, 
                                              String column, 
                                              Double baseScale,
                                              String textExpression, 
                                              String textAttributes)
                                       throws Exception, MDSException
  {
    throw new Exception("To be implemented.");
  }
  
  @Override
  public boolean createTopology(String topology, double tolerance, int srid)
                         throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }
  
  @Override
  public boolean relateFeatureTableWithTopology(String topology, 
                                                String featureTable,
                                                String featureTableTopoColumn,
                                                String topoFeatureType,
                                                int childLayerId)
                         throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }
  
  /**
   * Checks if the sequence exists on the user schema.
   * @param sequence String
   * @return boolean
   * @throws Exception
   */
  @Override
  public boolean sequenceExists(String sequence) throws Exception, MDSException
  {
    if (sequence == null) {
      System.out.println("Sequence name is null.");
      throw new Exception("Sequence name is null.");
    }
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }

    // Looks only in the connection user's own schema, matching the upper-cased name.
    String sqlSeqString = "select sequence_name from user_sequences where " +
                          " sequence_name = ?";

    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet rs = null;
    
    try {

      stmt = conn.prepareStatement(sqlSeqString);
      stmt.setString(1, sequence.toUpperCase());
      rs = stmt.executeQuery();
      
            
      if (!rs.next()) return(false);      

      return (true);
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception re) {}
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception re) {}
      }
    }    
    
  }
  
  /**
   * Creates a new sequence in user's schema
   * @param sequence String
   * @param startWith long
   * @return boolean
   * @throws Exception
   */
  @Override
  public boolean createSequence(String sequence, long startWith) throws Exception
  {
    if (sequence == null) {
      System.out.println("Sequence name is null.");
      throw new Exception("Sequence name is null.");
    }
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }

    // The name and start value are concatenated into DDL because identifiers can't be bound; for
    // example S and 100 give create sequence S start with 100. A database error, such as an
    // existing sequence of that name, is rethrown.
    String sqlSeqString = "create sequence " + sequence +
                          " start with " + startWith;

    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet rs = null;
    
    try {

      stmt = conn.prepareStatement(sqlSeqString);
      stmt.execute();
              
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception re) {}
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception re) {}
      }
    }    

    return(true);
  }

  @Override
  public java.util.Vector<Sequence> getSequences() throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }
  
  @Override
  public long getNetworkMaxId(String network, String netEntity) throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (network == null) {
      System.out.println("Table name is null.");
      throw new Exception("Table name is null.");
    }
    if (netEntity == null) {
      System.out.println("Network entity is null.");
      throw new Exception("Network entity is null.");
    }
    // Only node and link are accepted, compared without regard to case.
    if (!netEntity.equalsIgnoreCase("node") &&
        !netEntity.equalsIgnoreCase("link")) {
      System.out.println("Invalid network entity name (must be node or link).");
      throw new Exception("Invalid network entity name (must be node or link).");
    }

    String column = null;
    String table = null;
    
    // The table name is the network name plus a suffix, so network ROADS and entity link give
    // select max(link_id) from ROADS_link$. On an empty table max returns NULL, which getLong
    // reads as 0, matching the no-row result.
    if (netEntity.equalsIgnoreCase("node"))
    {
      column = "max(node_id)";
      table = network + "_node$";
    }
    else
    {
      column = "max(link_id)";
      table = network + "_link$";
    }
    String sqlString = " select " + column + " from " + table;

    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet rs = null;

    try {

      stmt = conn.prepareStatement(sqlString);
      rs = stmt.executeQuery();

      if (!rs.next()) return (0);
      
      return(rs.getLong(1));

    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception re) {}
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception re) {}
      }
    }
  }
  
  /**
   * Fetches the topology metadata (ALL_SDO_TOPO_METADATA)
   * @param topology String
   * @param featureTable String
   * @param topoColumn String
   * @return TopologyMetadata
   * @throws Exception
   */
  @Override
  public TopologyMetadata loadTopologyMetadata(String topology, 
                                               String featureTable, 
                                               String topoColumn)
                          throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (topology == null) {
      System.out.println("Feature Table name is null.");
      throw new Exception("Feature Table name is null.");
    }
    java.sql.PreparedStatement topoStmt = null;
    java.sql.ResultSet rs = null;

    String connectionUser = conn.getMetaData().getUserName();
    
    String topName = topology;
    String topOwner = connectionUser;
    
    int index = topName.indexOf(".");
    
    // A qualified topology name like A.T splits into owner A and topology T; otherwise the owner
    // is the connection user.
    if (index > -1)
    {
      topOwner = topName.substring(0, index);
      topName = topName.substring(index + 1, topName.length());
    }
    
    String tbName = null;
    String tbOwner = connectionUser;
    String topoquery = null;

    // Layer mode needs both the feature table and the topology column and binds five values; if
    // either is null the topology-only query with two values is used and the layer fields below
    // stay unset.
    if (featureTable != null && topoColumn != null) {
      tbName = featureTable;
      tbOwner = connectionUser;
      index = tbName.indexOf(".");
      if (index > -1)
      {
        tbOwner = tbName.substring(0, index);
        tbName = tbName.substring(index + 1, tbName.length());
      }
      topoquery = "select * from all_sdo_topo_metadata where topology = ? " +
                  " and table_name = ? " +
                  " and column_name = ? " +
                  " and table_owner = ? " +
                  " and owner = ?";
    }
    else
    {
      topoquery = "select * from all_sdo_topo_metadata where topology = ?  and owner = ?";
    }
    
    TopologyMetadata metadata = new TopologyMetadata();

    try {
      topoStmt = conn.prepareStatement(topoquery);
      
      if (tbName != null)
      {
        topoStmt.setString(1, topName.toUpperCase());
        topoStmt.setString(2, tbName.toUpperCase());
        topoStmt.setString(3, topoColumn.toUpperCase());
        topoStmt.setString(4, tbOwner.toUpperCase());
        topoStmt.setString(5, topOwner.toUpperCase());
      }
      else
      {
        topoStmt.setString(1, topName.toUpperCase());
        topoStmt.setString(2, topOwner.toUpperCase());
      }
      
      rs = topoStmt.executeQuery();

      // Unlike the network and annotation loaders, a missing topology is an error here rather than
      // a null result.
      if (!rs.next()) {
        System.out.println("Unable to load Topology " + topName + 
            ", Table Name " + tbName +
            ", Column Name " + topoColumn + 
            ", Table Owner " + tbOwner +
            ", Topology Owner " + topOwner);
          
        throw new Exception("Unable to load Topology " + topName +
                            ", Table Name " + featureTable +
                            ", Column Name " + topoColumn);
      }

      metadata.setTopologyOwner(rs.getString("owner"));
      metadata.setTopology(rs.getString("topology"));
      metadata.setTopologyId(rs.getInt("topology_id"));
      metadata.setTolerance(rs.getDouble("tolerance"));
      metadata.setSrid(rs.getLong("srid"));
      metadata.setNodeSequence(rs.getString("node_sequence"));
      metadata.setEdgeSequence(rs.getString("edge_sequence"));
      metadata.setFaceSequence(rs.getString("face_sequence"));
      metadata.setTopoGeometrySequence(rs.getString("tg_sequence"));
      metadata.setDigitsRightOfDecimal(rs.getInt("digits_right_of_decimal"));
      
      // The feature-layer columns are read only in layer mode; in topology-only mode the first
      // returned row supplies the topology-wide fields.
      if (tbName != null)
      {
        metadata.setFeatureTable(rs.getString("table_name"));
        metadata.setTopoColumn(rs.getString("column_name"));
        metadata.setTopoLayerId(rs.getInt("tg_layer_id"));
        metadata.setTopoLayerType(rs.getString("tg_layer_type"));
        metadata.setTopoLayerLevel(rs.getInt("tg_layer_level"));
        metadata.setChildLayerId(rs.getInt("child_layer_id"));
        metadata.setFeatureTableOwner(rs.getString("table_owner"));
      }      

    } catch (Exception ex) {
      System.out.println("Topology load metadata Exception: " + ex.getMessage());
      throw ex;
    } finally {
      if (rs != null) {
        try {rs.close();} catch (Exception re) {}
      }
      if (topoStmt != null) {
        try {topoStmt.close();} catch (Exception re) {}
      }
    }
    return (metadata);
  }

  @Override
  public TopologyMetadata[] loadTopologyLayersMetadata(String topology)
                         throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }
  
  @Override
  public TopologyPrimitives loadTopologyPrimitives(String topology,
                                                   Rectangle2D mbr,
                                                   WorkSpace workspace)
                            throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }

  @Override
  public TopologyPrimitives loadTopologyPrimitives(String topology,
                                                   int[] faceIds,
                                                   int[] edgeIds,
                                                   int[] nodeIds,
                                                   WorkSpace workspace)
                            throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }
  
  @Override
  public Vector<AbstractFeature> loadTopologyFeatures(String topology,
                                                      String featureTable,
                                                      String topoColumn,
                                                      Rectangle2D mbr,
                                                      WorkSpace workspace)
                                 throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }       
 
 @Override 
  public String[] getTopologyFeatureTables(String topology)
                  throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }
  
  @Override 
  public String[] getFeatureTableTopologies(String featureTable, 
                                            String featureTableTopoColumn)
                  throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }  

  @Override
  public TopologyRelation[] getRelationsForTopologyPrimitive(String topology,
                                                             int topo_id,
                                                             int topo_type,
                                                             WorkSpace workspace)
                            throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }

  @Override
  public TopologyRelation[] getRelationsForTopologyChildFeature(String topology,
                                                                int child_layer_id,
                                                                int feature_id, 
                                                                WorkSpace workspace)
                            throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }
  
  @Override
  public String[] getTopologyNames() throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }

  @Override
  public String[] getNetworkNames() throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }
  
  @Override
  public String[] getVersionedTables() throws Exception, MDSException
  {
    throw new Exception("To be implemented");
  }
  
  @Override
  public boolean dataTableExists(String tbName) throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (tbName == null) {
      System.out.println("Feature Table name is null.");
      throw new Exception("Feature Table name is null.");
    }

    String connectionUser = conn.getMetaData().getUserName();
    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet rs = null;
    
    String tableName = tbName;
    String tableOwner = connectionUser;

    int index = tableName.indexOf(".");

    // Splits an optional owner prefix as the other loaders do and counts matching rows in
    // all_tables, so a table the connection user can't see counts as missing.
    if (index > -1)
    {
      tableOwner = tableName.substring(0, index);
      tableName = tableName.substring(index + 1, tableName.length());
    }
    
    String query = "select count(*) from all_tables where owner = ? and table_name= ?";
    
    try
    {
      stmt = conn.prepareStatement(query);
      stmt.setString(1, tableOwner.toUpperCase());
      stmt.setString(2, tableName.toUpperCase());
      rs = stmt.executeQuery();

      if (!rs.next()) return(false);
      
      int haveR = rs.getInt(1);
      if (haveR <= 0) return(false);
      
      return(true);
    } catch (Exception ex) {
      throw ex;
    } finally {
      if (rs != null) {
        try {rs.close();} catch (Exception re) {}
      }
      if (stmt != null) {
        try {stmt.close();} catch (Exception re) {}
      }
    }    
  }
  
  @Override
  public long getRecordCount(String table, String whereClause)
              throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (table == null) {
      System.out.println("Table name is null.");
      throw new Exception("Table name is null.");
    }

    // whereClause is appended as given after where, so it has to be valid SQL for that table; null
    // counts every row.
    String query = "select count(*) from " + table;
    
    if (whereClause != null)
    {
      query += " where " + whereClause;
    }
    
    java.sql.PreparedStatement stmt = null;
    java.sql.ResultSet rs = null;

    try {

      stmt = conn.prepareStatement(query);
      rs = stmt.executeQuery();

      if (!rs.next()) return (0);
      
      return(rs.getLong(1));

    } catch (Exception ex) {
      throw ex;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception re) {}
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception re) {}
      }
    }    
  }
  
  @Override
  public boolean topoFacesHaveMismatchOfFeatures(String topoModel, long faceLeft, long faceRight)
              throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (topoModel == null) {
      System.out.println("Topology model name is null.");
      throw new Exception("Topology model name is null.");
    }
    
    java.sql.PreparedStatement stmt1 = null;
    java.sql.PreparedStatement stmt2 = null;
    java.sql.ResultSet rs1 = null;
    java.sql.ResultSet rs2 = null;
    
    // Both face ids are looked up with the same query on the model's _relation$ table, ordered by
    // tg_layer_id and tg_id so the two result sets can be compared row by row.
    String query = "select * from " + topoModel + 
                   "_relation$ where topo_type=3 and topo_id=? " +
                   "order by tg_layer_id, tg_id";
    try
    {
      stmt1 = conn.prepareStatement(query);
      stmt1.setLong(1, faceLeft);
      rs1 = stmt1.executeQuery();
      
      stmt2 = conn.prepareStatement(query);
      stmt2.setLong(1, faceRight);
      rs2 = stmt2.executeQuery();

      boolean faceMismatch = false;
      
      // Walks both result sets in step and reports a mismatch when the second runs out first or
      // the first two columns of a pair differ; afterwards a row left over in the second set is
      // also a mismatch. Example: rows (1,5),(1,7) against (1,5) give true because the second set
      // ends early, while identical lists give false.
      while (rs1.next())
      {
        if (!rs2.next())
        {
          faceMismatch = true;
          break;
        }
        
        if (rs1.getLong(1) != rs2.getLong(1) ||
            rs1.getLong(2) != rs2.getLong(2))
        {
          faceMismatch = true;
          break;
        }
      }
      
      if (!faceMismatch &&
          !rs2.next())
        return(false);

      return(true);
    } catch (Exception ex) {
      throw ex;
    } finally {
      if (rs1 != null) {
        try {rs1.close();} catch (Exception re) {}
      }
      if (stmt1 != null) {
        try {stmt1.close();} catch (Exception re) {}
      }
      if (rs2 != null) {
        try {rs2.close();} catch (Exception re) {}
      }
      if (stmt2 != null) {
        try {stmt2.close();} catch (Exception re) {}
      }
    }    
    
  }

  @Override
  public boolean topoEdgesHaveMismatchOfFeatures(String topoModel, long edge1, long edge2)
              throws Exception
  {
    if (conn == null) {
      System.out.println("Connection is null.");
      throw new Exception("Connection is null.");
    }
    if (topoModel == null) {
      System.out.println("Topology model name is null.");
      throw new Exception("Topology model name is null.");
    }
    
    java.sql.PreparedStatement stmt1 = null;
    java.sql.PreparedStatement stmt2 = null;
    java.sql.ResultSet rs1 = null;
    java.sql.ResultSet rs2 = null;
    
    String query = "select * from " + topoModel + 
                   "_relation$ where topo_type=2 and (topo_id=? or topo_id=?) " +
                   "order by tg_layer_id, tg_id";
    try
    {
      stmt1 = conn.prepareStatement(query);
      stmt1.setLong(1, edge1);
      // Each edge is matched under both signs of its id, so edge 12 picks up relation rows with
      // topo_id 12 and -12; the comparison that follows works as for faces.
      stmt1.setLong(2, -edge1);
      rs1 = stmt1.executeQuery();
      
      stmt2 = conn.prepareStatement(query);
      stmt2.setLong(1, edge2);
      stmt2.setLong(2, -edge2);
      rs2 = stmt2.executeQuery();

      boolean faceMismatch = false;
      
      while (rs1.next())
      {
        if (!rs2.next())
        {
          faceMismatch = true;
          break;
        }
        
        if (rs1.getLong(1) != rs2.getLong(1) ||
            rs1.getLong(2) != rs2.getLong(2))
        {
          faceMismatch = true;
          break;
        }
      }
      
      if (!faceMismatch &&
          !rs2.next())
        return(false);

      return(true);
    } catch (Exception ex) {
      throw ex;
    } finally {
      if (rs1 != null) {
        try {rs1.close();} catch (Exception re) {}
      }
      if (stmt1 != null) {
        try {stmt1.close();} catch (Exception re) {}
      }
      if (rs2 != null) {
        try {rs2.close();} catch (Exception re) {}
      }
      if (stmt2 != null) {
        try {stmt2.close();} catch (Exception re) {}
      }
    }    
    
  }
  
  @Override
  public boolean tableHasAttributeWithValue(String table, String attribute, String value, String workspace)
              throws Exception
  {
    // The connection moves to the named workspace only when one is given and it isn't LIVE,
    // compared without regard to case; the finally returns to LIVE even if the lookup throws, so
    // later calls run in LIVE rather than in whatever workspace was active before.
    if (workspace != null && !workspace.equalsIgnoreCase("LIVE"))
    {
      Util.gotoWorkspace(conn, workspace);
    }
    
    boolean result;
    try {
      result = JDBCUtil.tableValueExists(conn, table, attribute, value);
    } finally {
      if (workspace != null && !workspace.equalsIgnoreCase("LIVE"))
      {
        Util.gotoWorkspace(conn, "LIVE");      
      }
    }
    
    return(result);
  }
  
  @Override
  public JGeometry union(JGeometry sourceGeom, JGeometry[] geoms, 
                         double tolerance)
              throws Exception
  {
    // Checks the inputs and hands the union to ORADBGeometryOperations on conn; difference and
    // intersection below follow the same pattern.
    if (conn == null) {
      throw new Exception("Connection is null.");
    }
    
    if (sourceGeom == null) {
      throw new Exception("Source geometry is null");
    }

    if (geoms == null || geoms.length == 0) {
      throw new Exception("At least one other geometry must be defined.");
    }
    return(oracle.sdovis.util.ORADBGeometryOperations.
           union(conn, sourceGeom, geoms, tolerance));
  }
  
  @Override
  public JGeometry difference(JGeometry sourceGeom, JGeometry[] geoms, 
                              double tolerance)
              throws Exception
  {
    if (conn == null) {
      throw new Exception("Connection is null.");
    }
    
    if (sourceGeom == null) {
      throw new Exception("Source geometry is null");
    }

    if (geoms == null || geoms.length == 0) {
      throw new Exception("At least one other geometry must be defined.");
    }
    
    return(oracle.sdovis.util.ORADBGeometryOperations.
           difference(conn, sourceGeom, geoms, tolerance));
    
  }
  
  @Override
  public JGeometry intersection(JGeometry sourceGeom, JGeometry[] geoms, 
                                double tolerance)
              throws Exception
  {
    if (conn == null) {
      throw new Exception("Connection is null.");
    }
    
    if (sourceGeom == null) {
      throw new Exception("Source geometry is null");
    }

    if (geoms == null || geoms.length == 0) {
      throw new Exception("At least one other geometry must be defined.");
    }
    
    return(oracle.sdovis.util.ORADBGeometryOperations.
           intersection(conn, sourceGeom, geoms, tolerance));
    
  }
  
  @Override
  public JGeometry union(AbstractFeature sourceGeom, 
                         AbstractFeature[] geoms, double tolerance)
              throws Exception, MDSException
  {
    throw new Exception("Not implemented");
  }
  @Override
  public JGeometry difference(AbstractFeature sourceGeom, 
                              AbstractFeature[] geoms, double tolerance)
              throws Exception, MDSException
  {
    throw new Exception("Not implemented");
  }
  @Override
  public JGeometry intersection(AbstractFeature sourceGeom, 
                                AbstractFeature[] geoms, double tolerance)
              throws Exception, MDSException
  {
    throw new Exception("Not implemented");
  }
    
  @Override
  public java.util.Hashtable<String, String> validateFeatureGeometries(String keyAttr, AbstractFeature[] geoms, 
                                          double tolerance)
              throws Exception
  {
    if (conn == null) {
      throw new Exception("Connection is null.");
    }
    
    if (keyAttr == null) {
      throw new Exception("key attribute name must be defined.");
    }
    
    if (geoms == null || geoms.length == 0) {
      throw new Exception("At least one feature must be defined.");
    }
    
    // Maps each feature's key text to the validator's message, or to an empty string when
    // validateGeometry returns null; for keys 1 and 2 with only 2 invalid the result is {1="",
    // 2=message}. A feature without a key value stops the whole validation with an exception, and
    // the cast requires every feature to be a GeometryFeature.
    java.util.Hashtable<String, String> validation = 
            new java.util.Hashtable<String, String>();
    
    for (int i = 0; i < geoms.length; i ++)
    {
      Field keyField = geoms[i].getAttribute(keyAttr);
      String key = (keyField == null || keyField.getValue() == null) ?
                   null : keyField.getValue().toString();
      if (key == null)
        throw new Exception("There is a feature ith null key value.");
      
      JGeometry geom = ((GeometryFeature)geoms[i]).getSpatialAttribute();
      
      String valid = oracle.sdovis.util.ORADBGeometryOperations.validateGeometry(conn, geom, tolerance);
      if (valid == null)
        validation.put(key, "");
      else
        validation.put(key, valid);
    }
    
    return(validation);    
  }
  
  @Override
  public String getTablePrimaryKey(String table) throws Exception
  {
    throw new Exception("To be implemented");
  }
  
  @Override
  public boolean setTablePrimaryKey(String table, String attribute) throws Exception
  {
    if (conn == null) {
      throw new Exception("Connection is null.");
    }
    if (table == null) {
      throw new Exception("Table name is null.");
    }
    if (attribute == null) {
      throw new Exception("Key attribute name is null.");
    }
    // The helper reports failure by returning false, which is turned into an exception naming the
    // table; enableVersioning below does the same.
    if (!oracle.sdovis.util.ORAWorkspaceJDBCUtil.
                setTablePrimaryKey(conn, table, attribute))
    {
      throw new Exception("Unable to add primary key to table [" + table + "].");
    }
    return(true);
  }
  
  @Override
  public boolean enableVersioning(String dataName, String workspace,
                                  boolean isTopology, 
                                  String historyMode, String undoSpace)
              throws Exception
  {
    if (conn == null) {
      throw new Exception("Connection is null.");
    }
    if (dataName == null) {
      throw new Exception("Table name is null.");
    }
    if (!oracle.sdovis.util.ORAWorkspaceJDBCUtil.
                enableVersioning(conn, dataName, historyMode, isTopology, undoSpace))
    {
      throw new Exception("Unable to enable versioning for data [" + dataName + "].");
    }
    return(true);
  }

  @Override
  public boolean isTableVersioned(String tableName, String workspace)
              throws Exception
  {
    throw new Exception("To be implemented");
  }

  @Override
  public boolean disableVersioning(String tableName,
                                   boolean includeNonSpatialViews,
                                   boolean ignoreNotVersioned,
                                   boolean ignoreLastError)
              throws Exception
  {
    if (conn == null) {
      throw new Exception("Connection is null.");
    }
    if (tableName == null) {
      throw new Exception("Table name is null.");
    }

    throw new Exception("To be implemented.");
  }
  
  /**
   * Conflict detection is not supported here; always returns an empty vector.
   * @param workspace String
   * @param baseTable String
   * @param pkAttr String (primary key attribute name)
   * @return Vector<FeatureConflictDescriptor>
   * @throws Exception
   */
  @Override
  public Vector<FeatureConflictDescriptor> getTableWorkspaceConflicts(String workspace, String baseTable, String pkAttr)
              throws Exception
  {
    return(new Vector<FeatureConflictDescriptor>());
  }
  
  /**
   * Conflict resolution is not supported here; always returns 0.
   * @param workspace String
   * @param baseTable String
   * @param pkAttr String
   * @param conflicts Vector<FeatureConflictDescriptor>
   * @return int
   * @throws Exception
   */
  @Override
  public int resolveTableWorkspaceConflicts(String workspace, String baseTable, 
                                            String pkAttr, Vector<FeatureConflictDescriptor> conflicts)
              throws Exception
  {
    return(0);
  }
  
  /**
   * Workspace merging is not supported here; always returns true.
   * @param sessionName String
   * @param layerName String
   * @return boolean
   * @throws Exception
   */
  @Override
  public boolean mergeTableWorkspaces(String sessionName, String layerName)
              throws Exception
  {
    return(true);
  }
  
  @Override
  public String[] getSessionWorkspaceModifiedLayers(String sessionName)
              throws Exception, MDSException
  {
    throw new Exception("To be implemented.");
  }
  
  @Override
  public String[] getModifiedTablesForWorkspace(String workspaceName)
              throws Exception, MDSException
  {
    throw new Exception("To be implemented.");
  }
  
  @Override
  public String[] getModifiedWorkspacesForTopology(String topologyName)
              throws Exception, MDSException
  {
    throw new Exception("To be implemented.");
  }
  
  @Override
  public String[] getModifiedWorkspacesForTable(String tableName)
              throws Exception, MDSException
  {
    throw new Exception("To be implemented.");
  }
  
  @Override
  public String[] getGeometryAttributes(String tableName) throws Exception
  {
    // Both attribute lookups read column information through JDBCUtil on the shared connection.
    return(JDBCUtil.getGeometryAttributes(conn, tableName));
  }
  
  @Override
  public String[] getNonComplexAttributes(String tableName) throws Exception
  {
    return(JDBCUtil.getNonComplexAttributes(conn, tableName, false));
  }
  
  @Override
  public Vector<MVThemeMetadata> getMapViewerThemesMetadata() throws Exception
  {
    return(null);
  }
  
  @Override
  public Vector<MVTileLayerMetadata> getMapViewerTileLayersMetadata()
          throws Exception
  {
    return(null);
  }
  
  @Override
  public Vector<SpatialTableMetadata> getSpatialTablesMetadata()
           throws Exception
  {
    // Copies the helper's array into a vector presized to its length, keeping the helper's order.
    SpatialTableMetadata[] tbMetadata = JDBCUtil.getSpatialTablesMetadata(conn);
    Vector<SpatialTableMetadata> stmVec = 
           new Vector<SpatialTableMetadata>(tbMetadata.length);
    for (int i = 0; i < tbMetadata.length; i ++)
    {
      stmVec.add(tbMetadata[i]);
    }
    return(stmVec);
  }
  
  @Override
  public boolean createEditSession(String sessionName, String description,
    boolean versionEnabled) throws Exception
  {
    return(false);
  }
  @Override
  public boolean removeEditSession(String sessionName) throws Exception
  {
    return(false);
  }
  @Override
  public boolean updateEditSession(MDSEditSession session) throws Exception
  {
    return(false);
  }
  
  @Override
  public String[] getEditorSessions() throws Exception
  {
    // The editor name comes from the data source's editor connection property and selects whose
    // session names are listed.
    String editor = dataSource.getConnectionProperties().getProperty("editor");
    return JDBCUtil.getEditorSessionNames(conn, editor);
  }
  
  @Override
  public String getEditSession(String sessionName) throws Exception
  {
    return(null);
  }
  @Override
  public boolean endEditingSession(String sessionName) throws Exception
  {
    return(false);
  }
  @Override
  public boolean startEditingSession(String sessionName, JGeometry editArea)
           throws Exception
  {
    return(false);
  }
  @Override
  public boolean clearCachedSessions() throws Exception
  {
    return(false);
  }
  @Override
  public TableAttributesMetadata getTableAttributesMetadata(String table, 
                                   String spatialColumn, String spatialType)
                          throws Exception
  {
    // The SRID is fetched first because the geodetic test needs it. Non-null attribute names are
    // copied into a vector and set only when the helper returns at least one, so otherwise the
    // metadata keeps its default.
    long geomSRID = JDBCUtil.getSRID(conn, table, spatialColumn, spatialType);
    boolean isGeodeticSRID = JDBCUtil.isGeodeticSRID(conn, geomSRID);
    Hashtable<String, String> attrJavaTypes = 
        JDBCUtil.getAttributesAndJavaTypes(conn, table, spatialColumn);
    String[] nonNullAttributes = JDBCUtil.getNonNullAttributes(conn, table);
    TableAttributesMetadata metadata = new TableAttributesMetadata(table);
    metadata.setSRID(geomSRID);
    metadata.setGeodeticSRID(isGeodeticSRID);
    metadata.setAttributesJavaType(attrJavaTypes);
    if (nonNullAttributes != null && nonNullAttributes.length > 0)
    {
      Vector<String> nonnullattrs = new Vector<String>();
      for (int i = 0; i < nonNullAttributes.length; i ++)
      {
        nonnullattrs.add(nonNullAttributes[i]);
      }
      metadata.setNonNullAttributes(nonnullattrs);
    }
    return(metadata);
  }
  
  @Override
  public boolean createTable(String table, String[] attrNames, String[] attrTypes, boolean[] isNull, 
                             String pk, Vector<SpatialTableMetadata> spatialMetadata) throws Exception
  {
    boolean success = false;
    boolean tAutoCommit = false;
    try
    {
      try
      {
        // Auto-commit is saved and switched off so the table and all its geometry metadata entries
        // commit or roll back together, and the finally restores the saved setting on every exit.
        // Because this runs on the shared conn, the commit or rollback also ends any edit work
        // pending on it.
        tAutoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        success = JDBCUtil.createTable(conn, table, attrNames, attrTypes, isNull, pk);
        if (spatialMetadata != null)
        {
          for (int i = 0; i < spatialMetadata.size(); i ++)
          {
            SpatialTableMetadata stm = spatialMetadata.get(i);
            Vector<DimensionInfo> diVec = stm.getDimensionInfo();
            int dimNum = diVec.size();
            String[] dimName = new String[dimNum];
            double[] min = new double[dimNum];
            double[] max = new double[dimNum];
            double[] tol = new double[dimNum];
            // Flattens each spatial column's dimension list into parallel arrays of names, bounds
            // and tolerances indexed by dimension.
            for (int j = 0; j < dimNum; j ++)
            {
              DimensionInfo di = diVec.get(j);
              dimName[j] = di.getName();
              min[j] = di.getMin();
              max[j] = di.getMax();
              tol[j] = di.getTolerance();
            }
            // success is tested before each call, so after the first failure the remaining
            // metadata entries are not attempted; with two spatial columns where the first fails,
            // the second is skipped and everything is rolled back.
            success = success && JDBCUtil.createGeometryMetadata(conn, table, 
                  stm.getSpatialColumn(), dimName, min, max, tol, stm.getSRID());
          }
        }
        if (success)
          conn.commit();
        else
          conn.rollback();
        return(success);
      }
      catch (Exception e)
      {
        conn.rollback();
        throw e;
      }
    }
    finally
    {
      conn.setAutoCommit(tAutoCommit);
    }
  }
  @Override
  public SpatialColumnExtent getSpatialColumnExtent(String owner, String table,
    String spatialColumn, String spatialType) throws Exception
  {
    // Reads the extent through JDBCUtil on the shared connection, passing the owner separately
    // instead of splitting a dotted table name.
    return JDBCUtil.getSpatialColumnExtent(conn, owner, table, spatialColumn, spatialType);
  }
  
  @Override
  public oracle.sdovis.SRS getSRS(String srid) throws Exception
  {
    return(null);
  }
  
  @Override
	public java.util.Vector<String> getMapViewerBaseMaps() throws Exception, MDSException
	{
	  throw new Exception("To be implemented.");
	}

  @Override
	public String[] getMapViewerBasemapThemeNames(String baseMap) throws Exception, MDSException
	{
	  throw new Exception("To be implemented.");
	}

  @Override
	public boolean lockTopologyRows(String workspace, String topology,
	                                double minx, double miny, 
	                                double maxx, double maxy)
	           throws Exception, MDSException
	{
	  throw new Exception("To be implemented.");
	}
	
  @Override
	public boolean unlockTopologyRows(String workspace, String topology,
	                                  double minx, double miny,
	                                  double maxx, double maxy)
	           throws Exception, MDSException
	{
	  throw new Exception("To be implemented.");
	}
  
}
