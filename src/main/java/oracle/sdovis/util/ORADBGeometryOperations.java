/*
 * Runs Oracle Spatial geometry operations inside the database and turns the results into JGeometry
 * objects. There are two kinds of input. The first is rows picked from tables by key values, whose
 * geometries are merged with SDO_AGGR_UNION before the set operation. The second is in-memory
 * JGeometry objects, which are converted to STRUCT values and bound as parameters. Each method
 * builds a single query, reads only its first row, and closes its result set and statement.
 * Invalid arguments and database failures yield null rather than an exception, with failures
 * logged as warnings; the connection stays open for the caller.
 */
package oracle.sdovis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Utility for Oracle Geometry Operations
 */
public class ORADBGeometryOperations {

    /**
     * Shared logger for the warnings written when a database call fails; it is public and static,
     * so every method here and any outside code use the same instance.
     */
    public static Logger log = LogFactory.getLogger(
            LogFactory.LoggerEnum.SDOVIS);
    
    /**
     * @param conn
     * @param table1
     * @param geomColumn1
     * @param keyAttr1
     * @param keyValues1
     * @param table2
     * @param geomColumn2
     * @param keyAttr2
     * @param keyValues2
     * @param tolerance
     * @return
     */
    public static JGeometry union(Connection conn,String table1,String geomColumn1,
                                  String keyAttr1, String[] keyValues1,
                                  String table2,String geomColumn2,
                                  String keyAttr2,String[] keyValues2,
                                  double tolerance) {

         // Delegates to the table-based executeOperation; each side's listed rows are merged
         // first, then the two merged geometries are unioned.
         return executeOperation("union",conn,table1,geomColumn1, keyAttr1, keyValues1,
                                 table2,geomColumn2, keyAttr2, keyValues2, tolerance);
    }
    
    public static JGeometry difference(Connection conn,String table1,String geomColumn1,
                                       String keyAttr1, String[] keyValues1,
                                       String table2,String geomColumn2,
                                       String keyAttr2,String[] keyValues2,double tolerance) {

         // Order matters here: the merged second set of rows is subtracted from the merged first
         // set.
         return executeOperation("difference",conn,table1,geomColumn1, keyAttr1, keyValues1,
                                 table2,geomColumn2, keyAttr2, keyValues2, tolerance);
    }
    
    public static JGeometry intersection(Connection conn,String table1,String geomColumn1,
                                         String keyAttr1, String[] keyValues1,
                                         String table2,String geomColumn2,
                                         String keyAttr2,String[] keyValues2,
                                         double tolerance) {

         // Returns where the merged first set of rows overlaps the merged second set.
         return executeOperation("intersection",conn,table1,geomColumn1, keyAttr1, keyValues1,
                                 table2,geomColumn2, keyAttr2, keyValues2, tolerance);
    }

    
    /**
     * Builds one SELECT against dual in which each side's rows are merged with SDO_AGGR_UNION and
     * the two merged geometries are combined by the chosen SDO_GEOM function. Returns null when an
     * argument is missing, when either key list is empty, when the operation name is unknown, when
     * no row comes back, or when the query fails.
     */
    private static JGeometry executeOperation(String operation,Connection conn,
                                              String table1,String geomColumn1,String keyAttr1,String[] keyValues1,
                                              String table2,String geomColumn2,String keyAttr2,String[] keyValues2,
                                              double tolerance) {

        // keyAttr values are not checked here because a null key falls back to rowid below; an
        // empty key array would produce an empty IN list, so it is rejected up front.
        if(operation==null || conn==null || 
           table1==null || geomColumn1==null || keyValues1==null || keyValues1.length==0 ||
           table2==null || geomColumn2==null || keyValues2==null || keyValues2.length==0)            
            return null;

        String sdoGeomOper = null;
        // Names are matched without regard to case, so "Union" and "UNION" both select SDO_UNION;
        // this overload has no xor branch, so "xor" returns null.
        if(operation.equalsIgnoreCase("union"))
            sdoGeomOper = "SDO_GEOM.SDO_UNION";
        else if(operation.equalsIgnoreCase("difference"))
            sdoGeomOper = "SDO_GEOM.SDO_DIFFERENCE";
        else if(operation.equalsIgnoreCase("intersection"))
            sdoGeomOper = "SDO_GEOM.SDO_INTERSECTION";
        else
            return null;
        
        String key1 = keyAttr1;
        // Without a key column the values are compared against the rowid pseudo-column, so callers
        // then pass row identifiers as text.
        if(key1==null)key1="rowid";
        String key2 = keyAttr2;
        if(key2==null)key2="rowid";

        JGeometry geom = null;
        
        // key values are bound as parameters, one placeholder each
        String rowids1 = "(";
        // pos always equals i here; it only decides whether a comma goes before the next
        // placeholder. For three keys the loop yields (?,?,?).
        int pos = 0;
        for(int i=0;i<keyValues1.length;i++){
            if(pos>0)
                rowids1 += ",";
            rowids1 += "?";
            pos++;
        }
        rowids1 += ")";

        // Same construction for the second table; its placeholders come after the first table's in
        // the statement.
        String rowids2 = "(";
        pos = 0;
        for(int i=0;i<keyValues2.length;i++){
            if(pos>0)
                rowids2 += ",";
            rowids2 += "?";
            pos++;
        }
        rowids2 += ")";


        // Table names, column names and key attributes are concatenated into the text, while the
        // tolerances and key values are placeholders. The aliases c_a and c_c keep the two
        // subqueries' columns apart even when both sides name the same table.
        String query = "SELECT " + sdoGeomOper + "(" +
                       "(SELECT SDO_AGGR_UNION(SDOAGGRTYPE(c_a."+geomColumn1+", ?)) " +
                       "FROM "+table1+" c_a WHERE c_a."+key1 + " in " + rowids1+ "), " +
                       "(SELECT SDO_AGGR_UNION(SDOAGGRTYPE(c_c."+geomColumn2+", ?)) " +
                       "FROM "+table2+" c_c WHERE c_c."+key2 + " in " + rowids2+ "), " +
                       "?) FROM dual";
                       
        
        PreparedStatement st = null;
        ResultSet rs = null;
        try { 
            st = conn.prepareStatement(query);
            // Parameter indexes must follow the order of the ? marks in the query text: tolerance
            // of the first aggregate, first keys, tolerance of the second aggregate, second keys,
            // then the operation tolerance. With two keys on the first side and one on the second,
            // the indexes run 1 tolerance, 2 and 3 keys, 4 tolerance, 5 key, 6 tolerance.
            int n = 1;
            st.setDouble(n++, tolerance);
            // Keys are bound as strings; a null element becomes the text null, because
            // String.valueOf prints null for a null reference.
            for(int i=0;i<keyValues1.length;i++)
                st.setString(n++, String.valueOf(keyValues1[i]));
            st.setDouble(n++, tolerance);
            for(int i=0;i<keyValues2.length;i++)
                st.setString(n++, String.valueOf(keyValues2[i]));
            // n is not incremented after the last bind because no parameter follows it.
            st.setDouble(n, tolerance);
            rs = st.executeQuery();

            // Only the first row is read; the query selects from dual, so one row is expected.
            if (rs.next()) {
                STRUCT stc = (STRUCT)rs.getObject(1);
                geom = JGeometry.load(stc);
            }
        }catch(Exception ex) {
            // Any exception, including a ClassCastException from the STRUCT cast, is logged with
            // the SQL function name and turned into a null result.
            log.warning("Exception while executing:"+sdoGeomOper+"\n"+ex.getMessage());
            geom = null;
        }  finally{
            // The result set is closed before the statement, and close failures are ignored so
            // they cannot replace the computed geometry. The connection is left open because it
            // belongs to the caller.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }                    
        }
 
        return geom;
    }
    
    /**
     * Create buffer for a given geometry.
     * @param conn
     * @param table
     * @param geomColumn
     * @param keyAttr
     * @param keyValue
     * @param distance
     * @param tolerance
     * @return
     */
    public static JGeometry buffer(Connection conn,
                    String table, String geomColumn,
                    String keyAttr, String keyValue,
                    double distance, double tolerance) {

        // keyAttr may be null and then falls back to rowid; unlike the set operations, only a
        // single key value is accepted.
        if (conn == null ||
            table == null || geomColumn == null || keyValue == null)
            return null;

        String key = keyAttr;
        if (key == null)
            key = "rowid";


        // Unlike the set operations, buffer puts every value into the SQL text. Distance and
        // tolerance are written with Java's double formatting, so 10.5 appears as 10.5. Single
        // quotes in keyValue are doubled so the value stays inside the quoted literal: abc'd
        // becomes 'abc''d'.
        String query = "SELECT SDO_GEOM.SDO_BUFFER(" + geomColumn + ", " +
                       distance + ", " + tolerance + ") " + "FROM " + table +
                       " WHERE " + key + " = '" + keyValue.replace("'", "''") + "'";

        JGeometry geom = null;

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = conn.prepareStatement(query);
            rs = st.executeQuery();

            // If the key matches several rows, only the buffer of the first returned row is kept.
            if (rs.next()) {
                STRUCT stc = (STRUCT)rs.getObject(1);
                geom = JGeometry.load(stc);
            }
        }catch(Exception ex) {
            // A failure is logged and the method returns null, the same as when no row matches.
            log.warning("Exception while executing buffer.\n"+ex.getMessage());
            geom = null;
        }  finally{
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }                
        }
     
        return geom;
    }

    /**
     * Create union of two given geometries.
     * @param conn
     * @param geom1
     * @param geom2
     * @param tolerance
     * @return
     */
    public static JGeometry union(Connection conn,JGeometry geom1,JGeometry geom2, double tolerance) {
        
         // These wrappers differ only in the operation name passed to the JGeometry-based
         // executeOperation.
         return executeOperation("union",conn,geom1,geom2, tolerance);
    }

    /**
     * Create difference of two given geometries.
     * @param conn
     * @param geom1
     * @param geom2
     * @param tolerance
     * @return
     */
    public static JGeometry difference(Connection conn,JGeometry geom1,JGeometry geom2, double tolerance) {
        
         return executeOperation("difference",conn,geom1,geom2, tolerance);
    }

    /**
     * Create intersection of two given geometries.
     * @param conn
     * @param geom1
     * @param geom2
     * @param tolerance
     * @return
     */
    public static JGeometry intersection(Connection conn,JGeometry geom1,JGeometry geom2, double tolerance) {
        
         return executeOperation("intersection",conn,geom1,geom2, tolerance);
    }
    
    /**
     * Create xor of two given geometries.
     * @param conn
     * @param geom1
     * @param geom2
     * @param tolerance
     * @return
     */
    public static JGeometry xor(Connection conn,JGeometry geom1,JGeometry geom2, double tolerance) {
        
         return executeOperation("xor",conn,geom1,geom2, tolerance);
    }

    /**
     * Converts both JGeometry inputs to database STRUCT values and binds them, with the tolerance,
     * into one call on dual. Only this overload accepts xor; null inputs, an unknown name, no row
     * or any exception give null.
     */
    private static JGeometry executeOperation(String operation,Connection conn,
                                              JGeometry geom1,
                                              JGeometry geom2,
                                              double tolerance) {

        if(operation==null || conn==null || 
           geom1==null || geom2 == null)          
            return null;

        String sdoGeomOper = null;
        if(operation.equalsIgnoreCase("union"))
            sdoGeomOper = "SDO_GEOM.SDO_UNION";
        else if(operation.equalsIgnoreCase("difference"))
            sdoGeomOper = "SDO_GEOM.SDO_DIFFERENCE";
        else if(operation.equalsIgnoreCase("intersection"))
            sdoGeomOper = "SDO_GEOM.SDO_INTERSECTION";
        else if(operation.equalsIgnoreCase("xor"))
            sdoGeomOper = "SDO_GEOM.SDO_XOR";            
        else
            return null;

        PreparedStatement st = null;
        ResultSet rs = null;
        JGeometry geom = null;
        
        try { 
            String query = "SELECT " + sdoGeomOper + "(?,?,?) from dual";
           
            // Descriptors for the SDO_GEOMETRY type and its nested point and array types are
            // looked up from the connection on every call. They are handed to JGeometry.store so
            // it can build a STRUCT for that connection.
            StructDescriptor geomDesc =
                StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY",
                                                  conn);
            StructDescriptor pointDesc =
                StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE",
                                                  conn);
            ArrayDescriptor elemInfoDesc =
                ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY",
                                                 conn);
            ArrayDescriptor ordinatesDesc =
                ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY",
                                                 conn);
            Object[] descs = new Object[] { geomDesc, pointDesc, elemInfoDesc, ordinatesDesc };
            STRUCT sgeom1 = null;
            sgeom1 = JGeometry.store(geom1, conn, descs);
            STRUCT sgeom2 = null;
            sgeom2 = JGeometry.store(geom2, conn, descs);                
            
            // Parameters are bound in the order first geometry, second geometry, tolerance; for
            // difference this means geom2 is removed from geom1.
            st = conn.prepareStatement(query);
            st.setObject(1,sgeom1);
            st.setObject(2,sgeom2);
            st.setDouble(3,tolerance);
            rs = st.executeQuery();

            if (rs.next()) {
                STRUCT strc = (STRUCT)rs.getObject(1);
                geom = JGeometry.load(strc);
            }
        } catch(Exception ex) {
            log.warning("Exception while executing "+sdoGeomOper+".\n"+ ex.getMessage());
            geom = null;
        } finally{
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }                
        }
     
        return geom;
    }
    


    /**
     * Returns the text produced by VALIDATE_GEOMETRY_WITH_CONTEXT for the geometry. It returns
     * null when an argument is null, when no row is returned or when the call fails, so a null
     * result does not by itself say whether the geometry is valid.
     */
    public static String validateGeometry(Connection conn, JGeometry geom,
                                               double tolerance) {
        if (conn == null || geom == null)
            return null;        

        PreparedStatement st = null;
        ResultSet rs = null;
        
        try {
            String query =
                "SELECT SDO_GEOM.VALIDATE_GEOMETRY_WITH_CONTEXT(?,?) from dual";

            StructDescriptor geomDesc =
                StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY",
                                                  conn);
            StructDescriptor pointDesc =
                StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE",
                                                  conn);
            ArrayDescriptor elemInfoDesc =
                ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY",
                                                 conn);
            ArrayDescriptor ordinatesDesc =
                ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY",
                                                 conn);
            Object[] descs =
                new Object[] { geomDesc, pointDesc, elemInfoDesc, ordinatesDesc };
            STRUCT sgeom1 = null;
            sgeom1 = JGeometry.store(geom, conn, descs);


            st = conn.prepareStatement(query);
            st.setObject(1, sgeom1);
            st.setDouble(2, tolerance);
            rs = st.executeQuery();

            if (rs.next()) {
                // Returning from inside try still runs the finally block, so the result set and
                // statement are closed before the string reaches the caller.
                return rs.getString(1);
            }
        } catch (Exception ex) {
            log.warning("Exception while executing validateGeometry.\n"+ex.getMessage());
        }  finally{
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }                
        }
        return null;
    }

    /**
     * Sends the geometry to SDO_UTIL.RECTIFY_GEOMETRY with the given tolerance and loads the
     * geometry it returns; null input, no row or a database error gives null.
     */
    public static JGeometry rectifyGeometry(Connection conn, JGeometry geom,
                                            double tolerance) {
        if (conn == null || geom == null)
            return null;        

        PreparedStatement st = null;
        ResultSet rs = null;
        JGeometry outgeom = null;
        
        try {
            
            String query = "SELECT SDO_UTIL.RECTIFY_GEOMETRY(?,?) from dual";

            StructDescriptor geomDesc =
                StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY",
                                                  conn);
            StructDescriptor pointDesc =
                StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE",
                                                  conn);
            ArrayDescriptor elemInfoDesc =
                ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY",
                                                 conn);
            ArrayDescriptor ordinatesDesc =
                ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY",
                                                 conn);
            Object[] descs =
                new Object[] { geomDesc, pointDesc, elemInfoDesc, ordinatesDesc };
            STRUCT sgeom1 = null;
            sgeom1 = JGeometry.store(geom, conn, descs);


            st = conn.prepareStatement(query);
            st.setObject(1, sgeom1);
            st.setDouble(2, tolerance);
            rs = st.executeQuery();

            if (rs.next()) {
                STRUCT strc = (STRUCT)rs.getObject(1);
                outgeom = JGeometry.load(strc);
            }
            
        } catch (Exception ex) {
            log.warning("Exception while executing rectifyGeometry.\n"+ex.getMessage());
            outgeom = null;
        }  finally{
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }                
        }
        return outgeom;
    }

    /**
     * Follows the same store, bind and load sequence as rectifyGeometry, but calls
     * SDO_UTIL.REMOVE_DUPLICATE_VERTICES with the given tolerance.
     */
    public static JGeometry removeDuplicateVertices(Connection conn, JGeometry geom,
                                                    double tolerance) {
        if (conn == null || geom == null)
            return null;        

        PreparedStatement st = null;
        ResultSet rs = null;
        JGeometry outgeom = null;

        try {
            String query = "SELECT SDO_UTIL.REMOVE_DUPLICATE_VERTICES(?,?) from dual";

            StructDescriptor geomDesc =
                StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY",
                                                  conn);
            StructDescriptor pointDesc =
                StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE",
                                                  conn);
            ArrayDescriptor elemInfoDesc =
                ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY",
                                                 conn);
            ArrayDescriptor ordinatesDesc =
                ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY",
                                                 conn);
            Object[] descs =
                new Object[] { geomDesc, pointDesc, elemInfoDesc, ordinatesDesc };
            STRUCT sgeom1 = null;
            sgeom1 = JGeometry.store(geom, conn, descs);


            st = conn.prepareStatement(query);
            st.setObject(1, sgeom1);
            st.setDouble(2, tolerance);
            rs = st.executeQuery();

            if (rs.next()) {
                STRUCT strc = (STRUCT)rs.getObject(1);
                outgeom = JGeometry.load(strc);
            }
        } catch (Exception ex) {
            log.warning("Exception while executing removeDuplicateVertices.\n"+ex.getMessage());
            outgeom = null;
        } finally{
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }                
        }
        return outgeom;
    }

    /**
     * Folds the array into the source by repeated pairwise union, one database round trip per
     * element. A null or empty array returns srcGeom itself, not the copy. A null element or any
     * failed step makes the whole result null, so a partial union is never returned.
     */
    public static JGeometry union(Connection conn,JGeometry srcGeom,JGeometry[] otherGeoms, double tolerance){
        if(srcGeom==null)
            return null;
        // The clone is taken before the empty check, so the working value starts as a copy of the
        // source; each loop step replaces it with a new geometry from the database.
        JGeometry clone = (JGeometry)srcGeom.clone();
        if(otherGeoms==null || otherGeoms.length==0 )
            return srcGeom;
        for(int j=0;j<otherGeoms.length;j++){
            JGeometry geom = otherGeoms[j];
            clone = union(conn,clone,geom,tolerance);
            if(clone==null)
                return null;
        }
        return clone;
    }
    

    /**
     * Subtracts each array element from the running result in array order, so for {A, B} the
     * result is (src minus A) minus B. A null or empty array returns srcGeom unchanged; a null
     * element or any failed step returns null.
     */
    public static JGeometry difference(Connection conn,JGeometry srcGeom,JGeometry[] otherGeoms, double tolerance){
        if(srcGeom==null)
            return null;
        JGeometry clone = (JGeometry)srcGeom.clone();
        if(otherGeoms==null || otherGeoms.length==0 )
            return srcGeom;
        for(int j=0;j<otherGeoms.length;j++){
            JGeometry geom = otherGeoms[j];
            clone = difference(conn,clone,geom,tolerance);
            if(clone==null)
                return null;
        }
        return clone;
    }
    
    /**
     * Intersects the source geometry with each other geometry and returns
     * the union of the non-null intersections.
     */
    public static JGeometry intersection(Connection conn,JGeometry srcGeom,JGeometry[] otherGeoms, double tolerance){
        if(srcGeom==null)
            return null;
        // Here a null or empty array gives null rather than the source, unlike the union and
        // difference overloads.
        if(otherGeoms==null || otherGeoms.length==0 )
            return null;
        JGeometry clone = (JGeometry)srcGeom.clone();
        Vector<JGeometry> intersectGeoms = new Vector<JGeometry>();
        for(int j=0;j<otherGeoms.length;j++){
            // Each element is intersected with the same copy of the source, not with a running
            // result. Failed or null intersections are skipped instead of ending the method.
            JGeometry it = intersection(conn,clone,otherGeoms[j],tolerance);
            if(it!=null)
                intersectGeoms.add(it);
        }
        if(intersectGeoms.size()==0)
            return null;
        clone = intersectGeoms.get(0);
        // The union of the collected pieces starts from the first piece. If a union fails, clone
        // becomes null, and every later union also returns null because a null first geometry is
        // rejected, so the method returns null. With one piece the loop does not run and that
        // piece is returned.
        for(int i=1;i<intersectGeoms.size();i++) 
            clone = union(conn,clone,intersectGeoms.get(i),tolerance);

        return clone;
    }
    
    
}
