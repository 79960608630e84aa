/*
 * Static helpers drive Oracle Workspace Manager over a JDBC connection that the caller supplies.
 * Some methods read the Workspace Manager catalog views and return lists of names; others run
 * DBMS_WM procedures inside small anonymous PL/SQL blocks, with the names passed as bind
 * variables. The query and DBMS_WM methods check their required arguments first and close the
 * statements and result sets they open in a finally block. None of them closes the connection, and
 * on failure most log the statement text and rethrow the original exception. Methods that call
 * Util.gotoWorkspace call it again with "LIVE" in their finally block, unless the workspace they
 * entered was already LIVE. Conflict handling has two steps: getFeatureConflicts compares parent
 * and child rows in a table's _conf view and returns descriptors, and resolveConflicts takes that
 * list back and applies the chosen values.
 */
package oracle.sdovis.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.text.AnnotationText;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.owasp.esapi.ESAPI;

/**
 * Helper methods for Oracle Workspace Manager (DBMS_WM) operations over JDBC.
 */
public class ORAWorkspaceJDBCUtil {

    /**
     * Shared logger: flushError and the direct log.severe calls write failures here, and the
     * DBMS_WM wrappers log their completion at FINEST.
     */
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Every member is static, so an instance carries no state and the constructor has nothing to
     * set up.
     */
    public ORAWorkspaceJDBCUtil() {
    }

    //based on meta view: all_workspaces
    public static String[] getWorkspaces(Connection conn, String owner)
            throws Exception {
        // Reads the owner's workspaces from all_workspaces. A null owner falls back to the user
        // name from the connection's JDBC metadata. That name is uppercased before binding, so
        // "scott" and "SCOTT" select the same rows.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> wspNames = new ArrayList<String>();
        String querystr = null;
        String user = owner;
        try {
            if (user == null) {
                user = conn.getMetaData().getUserName();
            }
            querystr =
                "select workspace from all_workspaces where owner = ?";
            st = conn.prepareStatement(querystr);
            st.setString(1, user.toUpperCase());
            rs = st.executeQuery();
            while (rs.next()) {
                wspNames.add(rs.getString(1));
            }
        } catch (Exception ex) {
            // flushError logs the query text and message, then the same exception goes back to the
            // caller.
            flushError(querystr, ex);
            wspNames = null;
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
        }
        if (wspNames == null) {
            return null;
        }
        // Collections.sort uses String natural order, which is case-sensitive, so ["b", "A", "B"]
        // becomes ["A", "B", "b"]. When there are no rows the caller gets an empty array, not
        // null.
        if (wspNames.size() > 0) {
            Collections.sort(wspNames);
        }
        return wspNames.toArray(new String[wspNames.size()]);
    }

    //based on meta view: all_workspaces
    public static String[] getChildWorkspaces(Connection conn, String owner, String parentWorkspace)
            throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> wspNames = new ArrayList<String>();
        String querystr = null;
        String user = owner;
        // A null parent means the root workspace LIVE. Unlike the owner, the parent name is bound
        // without uppercasing, so it has to match the stored spelling exactly.
        String wksp = "LIVE";
        if(parentWorkspace != null) {
            wksp = parentWorkspace;
        }
        try {
            if (user == null) {
                user = conn.getMetaData().getUserName();
            }
            querystr =
                "select workspace from all_workspaces where owner = ? and parent_workspace = ?";
            st = conn.prepareStatement(querystr);
            st.setString(1, user.toUpperCase());
            st.setString(2, wksp);
            rs = st.executeQuery();
            while (rs.next()) {
                wspNames.add(rs.getString(1));
            }
        } catch (Exception ex) {
            flushError(querystr, ex);
            wspNames = null;
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
        }
        if (wspNames == null) {
            return null;
        }
        if (wspNames.size() > 0) {
            Collections.sort(wspNames);
        }
        return wspNames.toArray(new String[wspNames.size()]);
    }

    //based on meta view: all_wm_modified_tables
    public static String[] getTableChildWorkspaces(Connection conn, String owner, String table, String
                                                  parentWorkspace)
            throws Exception {
        // Lists the children of parentWorkspace in which the given table has changes. It joins the
        // owner's children from all_workspaces with the distinct workspaces that
        // all_wm_modified_tables records for the table.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (table == null) {
            throw new Exception("Table name name is null.");
        }
        if (parentWorkspace == null) {
            throw new Exception("Parent workspace name is null.");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> wspNames = new ArrayList<String>();
        String querystr = null;
        String user = owner;
        try {
            if (user == null) {
                user = conn.getMetaData().getUserName();
            }
            // The table is looked up by an owner-qualified name. Owner scott, table roads and
            // parent LIVE bind "SCOTT", "LIVE", "LIVE" and "SCOTT.ROADS". The workspace != filter
            // drops any row recorded for the parent itself.
            querystr =
                "select a.workspace from (select workspace from all_workspaces where owner = ? and parent_workspace = ? ) a, " +
                "(select distinct(workspace), table_name from all_wm_modified_tables where " +
                "workspace != ? and table_name = ? ) b where " +
                "a.workspace = b.workspace";
            st = conn.prepareStatement(querystr);
            st.setString(1, user.toUpperCase());
            st.setString(2, parentWorkspace);
            st.setString(3, parentWorkspace);
            st.setString(4, user.toUpperCase() + "." + table.toUpperCase());
            rs = st.executeQuery();
            while (rs.next()) {
                wspNames.add(rs.getString(1));
            }
        } catch (Exception ex) {
            log.severe(querystr + "\n" + ex.getMessage());
            wspNames = null;
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
        }
        if (wspNames == null) {
            return null;
        }
        if (wspNames.size() > 0) {
            Collections.sort(wspNames);
        }
        return wspNames.toArray(new String[wspNames.size()]);
    }

    //based on meta view: all_workspaces
    public static String getParentWorkspace(Connection conn, String owner, String childWorkspace) throws Exception {
        // Returns the parent_workspace of one workspace. Only the first row is read, and null
        // comes back when the owner has no workspace of that name. The child name is bound as
        // given, while the owner is uppercased. removeWorkspace relies on this lookup, passing a
        // null owner.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (childWorkspace == null) {
            throw new Exception("Child workspace name is null.");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        String querystr = null;
        String user = owner;
        try {
            if (user == null) {
                user = conn.getMetaData().getUserName();
            }
            querystr =
                "select parent_workspace from all_workspaces where owner = ? and workspace = ?";
            st = conn.prepareStatement(querystr);
            st.setString(1, user.toUpperCase());
            st.setString(2, childWorkspace);
            rs = st.executeQuery();
            // Returning from inside try still runs the finally block, so the result set and
            // statement are closed before the value reaches the caller.
            if (!rs.next()) {
                return null;
            } else {
                return rs.getString(1);
            }
        } catch (Exception ex) {
            flushError(querystr, ex);
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
        }
    }

    //based on meta view: all_workspace_savepoints
    public static String[] getWorkspaceSavepoints(Connection conn, String owner,
                                                  String workspace) throws Exception {
        // Lists the savepoint names of one workspace from all_workspace_savepoints. They are
        // sorted in the same case-sensitive way as getWorkspaces, and a workspace without
        // savepoints gives an empty array.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (workspace == null) {
            throw new Exception("Workspace name is null");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> wspspNames = new ArrayList<String>();
        String querystr = null;
        String user = owner;
        try {
            if (user == null) {
                user = conn.getMetaData().getUserName();
            }
            querystr =
                "select savepoint from all_workspace_savepoints where owner = ? and workspace = ?";
            st = conn.prepareStatement(querystr);
            st.setString(1, user.toUpperCase());
            st.setString(2, workspace);
            rs = st.executeQuery();
            while (rs.next()) {
                wspspNames.add(rs.getString(1));
            }
        } catch (Exception ex) {
            flushError(querystr, ex);
            wspspNames = null;
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
        }
        if (wspspNames == null) {
            return null;
        }
        if (wspspNames.size() > 0) {
            Collections.sort(wspspNames);
        }
        return wspspNames.toArray(new String[wspspNames.size()]);
    }

    //based on meta-view: all_wm_ind_columns
    public static String getVersionedTablePrimaryKey(Connection conn, String owner,
                                                       String table) throws Exception {
        // Returns one column_name from all_wm_ind_columns for the owner's table, or null when
        // there is none. Only the first row is read and the query has no ORDER BY, so for an index
        // over several columns the database decides which column comes back.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (table == null) {
            throw new Exception("table name is null");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> wspspNames = new ArrayList<String>();
        String querystr = null;
        String user = owner;
        try {
            if (user == null) {
                user = conn.getMetaData().getUserName();
            }
            querystr =
                "select column_name from all_wm_ind_columns where owner = ? and table_name = ?";
            st = conn.prepareStatement(querystr);
            st.setString(1, user.toUpperCase());
            st.setString(2, table.toUpperCase());
            rs = st.executeQuery();
            if (!rs.next()) {
                return null;
            } else {
                return rs.getString(1);
            }
        } catch (Exception ex) {
            flushError(querystr, ex);
            wspspNames = null;
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
        }
    }

    /**
     * Creates a primary key (id) for given table.
    */
    public static boolean setTablePrimaryKey(Connection conn,
                                              String table,
                                              String keyColumn) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (table == null) {
            throw new Exception("Table name name is null.");
        }
        if (keyColumn == null) {
            throw new Exception("Key column name is null.");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        String alterTable = null;
        try {
            // JDBC bind markers cannot stand for identifiers, so the DDL is built as text and run
            // through a PreparedStatement with no parameters. For example, table ROADS and column
            // ID give "alter table ROADS add primary key (ID)". The method returns true whenever
            // execute does not throw.
            alterTable =
                    "alter table " + table + " add primary key (" + keyColumn + ")";
            st = conn.prepareStatement(alterTable);
            st.execute();
        } catch (Exception ex) {
            log.severe(alterTable + "\n" + ex.getMessage());
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
        }
        return true;
    }    //based on meta-view: all_wm_versioned_tables
    /**
     * Returns true exactly when all_wm_versioned_tables has a row for the uppercased owner and
     * table; a null owner means the connection user. The early return of false inside try still
     * closes both resources in finally.
     */
    public static boolean isVersionedTable(Connection conn, String owner,
                                           String table) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (table == null) {
            throw new Exception("Table name name is null.");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        String querystr = null;
        String user = owner;
        try {
            if (user == null) {
                user = conn.getMetaData().getUserName();
            }
            querystr =
                "select table_name " +
                "from all_wm_versioned_tables " +
                "where  owner = ? and table_name = ?";
            st = conn.prepareStatement(querystr);
            st.setString(1, user.toUpperCase());
            st.setString(2, table.toUpperCase());
            rs = st.executeQuery();
            if (!rs.next()) {
                return false;
            }
        } catch (Exception ex) {
            log.severe(querystr + "\n" + ex.getMessage());
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
        }
        return true;
    }


    /**
     * Calls DBMS_WM.EnableVersioning in an anonymous block, and a null history mode becomes
     * "NONE". Standard JDBC setters cannot bind a PL/SQL BOOLEAN, so the topology flag is written
     * into the call text as TRUE or FALSE. With isTopology true and no undo space, the block calls
     * dbms_wm.EnableVersioning(?,?,TRUE) with dataName and the history mode bound.
     */
    public static boolean enableVersioning(Connection conn, String dataName,
                                           String historyMode, boolean isTopology,
                                           String undoSpace) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (dataName == null) {
            throw new Exception("Data name is null");
        }
        String history = "NONE";
        if (historyMode != null) {
            history = historyMode;
        }
        String topol = "FALSE";
        if (isTopology) {
            topol = "TRUE";
        }
        String undoSp = null;
        if (undoSpace != null) {
            undoSp = undoSpace;
        }
        CallableStatement callstmt = null;
        String callStr = null;
        // The call text and the bindings must stay in step. The three-marker form is built only
        // when undoSp is set, and index 3 is bound only in that case; binding a third value
        // against the two-marker form would fail.
        if (undoSp == null) {
            callStr =
                    "declare\nbegin\ndbms_wm.EnableVersioning(?,?," + topol + ");\n" +
                    "end;\n";
        } else {
            callStr =
                    "declare\nbegin\ndbms_wm.EnableVersioning(?,?," + topol + ",?);\n" +
                    "end;\n";
        }
        try {
            callstmt = conn.prepareCall(callStr);
            callstmt.setString(1, dataName);
            callstmt.setString(2, history);
            if (undoSp != null) {
                callstmt.setString(3, undoSp);
            }
            callstmt.execute();
        } catch (Exception ex) {
            flushError(callStr, ex);
            throw ex;
        } finally {
            if (callstmt != null) {
                try {
                    callstmt.close();
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }


    /**
     * Calls DBMS_WM.DisableVersioning with the table name bound and the three flags written in as
     * TRUE or FALSE literals, for the same BOOLEAN reason as enableVersioning. For example, force
     * true with the other two false yields dbms_wm.DisableVersioning(?,TRUE,FALSE,FALSE).
     */
    public static boolean disableVersioning(Connection conn,
                                            String table, //name of the version-enabled table
                                            boolean force, //true if the effects of workspace consolidation should be ignored and versioning for the specified table should be disabled right away.
        //false if the versioning of table should be disabled only if there is no workspace locking on the versioned table.
                                            boolean ignoreLastError, //true if Oracle Workspace Manager should ignore any error that is encountered when removing a specific table from the system. This is done to ensure that all database objects related to version-enabled table are removed, and also to ensure that all related metadata entries are removed.
        //false indicates that Oracle Workspace Manager should raise an exception on first error it encounters. This is to ensure that table is removed.
                                            boolean isTopology) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (table == null) {
            throw new Exception("Table name is null");
        }
        String forceStr = "FALSE";
        if (force) {
            forceStr = "TRUE";
        }
        String ignoreLError = "FALSE";
        if (ignoreLastError) {
            ignoreLError = "TRUE";
        }
        String topol = "FALSE";
        if (isTopology) {
            topol = "TRUE";
        }
        CallableStatement callstmt = null;
        String callStr =
            "declare\nbegin\ndbms_wm.DisableVersioning(?," +
            forceStr + "," + ignoreLError + "," + topol + ");\n" + "end;\n";
        try {
            callstmt = conn.prepareCall(callStr);
            callstmt.setString(1, table);
            callstmt.execute();
        } catch (Exception ex) {
            flushError(callStr, ex);
            throw ex;
        } finally {
            if (callstmt != null) {
                try {
                    callstmt.close();
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }

    //based on meta view: all_workspaces
    public static boolean createWorkspace(Connection conn,
                                          String parentWorkspace,
                                          String childWorkspace) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (parentWorkspace == null) {
            throw new Exception("Parent workspace name is null");
        }
        if (childWorkspace == null) {
            throw new Exception("Child workspace name is null");
        }
        CallableStatement callstmt = null;
        String callStr =
            "declare\nbegin\ndbms_wm.CreateWorkspace(?," +
            "'VIEW_WO_OVERWRITE');\n" + "end;\n";
        String parWksp = "LIVE";
        if(parentWorkspace != null) {
            parWksp = parentWorkspace;
        }
        try {
            // Util.gotoWorkspace is called with the parent before CreateWorkspace runs.
            // DBMS_WM.CreateWorkspace makes the new workspace a child of the session's current
            // workspace, so this order decides the parent. The second argument is passed as the
            // literal 'VIEW_WO_OVERWRITE'.
            Util.gotoWorkspace(conn, parWksp);
            callstmt = conn.prepareCall(callStr);
            callstmt.setString(1, childWorkspace);
            callstmt.execute();
        } catch (Exception ex) {
            flushError(callStr, ex);
            throw ex;
        } finally {
            if (callstmt != null) {
                try {
                    callstmt.close();
                } catch (Exception ex) {
                }
            }
            // The session is sent back to LIVE only when the parent was something else. Any error
            // there is swallowed, because an exception thrown from finally would replace the
            // result or the exception already on its way out.
            if (conn != null) {
               if (!parWksp.equals("LIVE")) {
                    try {
                        Util.gotoWorkspace(conn, "LIVE");
                    } catch (Exception re){
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks up the parent among the connection user's workspaces and throws when none is found.
     * That covers both an unknown name and a workspace whose parent_workspace is null.
     * Util.gotoWorkspace is called with that parent before DBMS_WM.RemoveWorkspace runs, and with
     * LIVE afterwards unless the parent was LIVE.
     */
    public static boolean removeWorkspace(Connection conn,
                                          String workspace) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (workspace == null) {
            throw new Exception("Workspace name is null");
        }
        String parWksp = getParentWorkspace(conn, null, workspace);
        // This check also protects the finally block below, which calls parWksp.equals and so
        // needs a non-null parent.
        if (parWksp == null) {
            throw new Exception("Parent workspace of [" + workspace + "] is null.");
        }
        CallableStatement callstmt = null;
        //workspace name is passed as a bind variable
        String callStr =
            "declare\nbegin\ndbms_wm.RemoveWorkspace(?);\n" +
            "end;\n";
        try {
            Util.gotoWorkspace(conn, parWksp);
            callStr = ESAPI.encoder().canonicalize(callStr, true);
            
            callstmt = conn.prepareCall(callStr);
            callstmt.setString(1, workspace);
            callstmt.execute();
        } catch (Exception ex) {
            flushError(callStr, ex);
            throw ex;
        } finally {
            if (callstmt != null) {
                try {
                    callstmt.close();
                } catch (Exception ex) {
                }
            }
            if (conn != null){
              if (!parWksp.equals("LIVE")) {
                    try {
                        Util.gotoWorkspace(conn, "LIVE");
                    } catch (Exception re){
                    }
                }
            }
        }
        return true;
    }

    /**
     * Merges the given table from the child workspace into its parent
     * by calling DBMS_WM.MergeTable.
     */
    public static boolean mergeTable(Connection conn, String table,
                                     String childWksp) throws Exception {
        // Calls DBMS_WM.MergeTable with the child workspace and table bound. The rest of the call
        // is literal text: an empty where clause and three BOOLEAN flags, which cannot be bound.
        // Unlike createWorkspace, no workspace switch happens first, and completion is logged at
        // FINEST.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (table == null) {
            throw new Exception("Table name is null");
        }
        if (childWksp == null) {
            throw new Exception("Child workspace name is null");
        }
        CallableStatement callstmt = null;
        String callStr = null;
        try {
            callStr =
                    "declare\nbegin\ndbms_wm.MergeTable(?,?," +
                    "'',FALSE,FALSE,TRUE);\n" + "end;\n";
            callstmt = conn.prepareCall(callStr);
            callstmt.setString(1, childWksp);
            callstmt.setString(2, table);
            callstmt.execute();
            log.finest("Merge table operation is completed.");
        } catch (Exception ex) {
            flushError(callStr, ex);
            throw ex;
        } finally {
            if (callstmt != null) {
                try {
                    callstmt.close();
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }


    public static boolean mergeWorkspace(Connection conn,
                                         String childWksp) throws Exception {
        // Runs DBMS_WM.MergeWorkspace with only the child name bound. There is no workspace
        // switch, and the method returns true whenever the call does not throw.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (childWksp == null) {
            throw new Exception("Child workspace name is null");
        }
        CallableStatement callstmt = null;
        String callStr = null;
        try {
            callStr =
                    "declare\nbegin\ndbms_wm.MergeWorkspace(?);\n" +
                    "end;\n";
            callstmt = conn.prepareCall(callStr);
            callstmt.setString(1, childWksp);
            callstmt.execute();
            log.finest("Merge workspace operation is completed.");
        } catch (Exception ex) {
            flushError(callStr, ex);
            throw ex;
        } finally {
            if (callstmt != null) {
                try {
                    callstmt.close();
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }

    /**
     * Calls the eight-argument DBMS_WM.LockRows. It binds, in this order, the workspace, the
     * topology, the where clause string, the lock mode and the four rectangle bounds. A null
     * lockMode means "E".
     */
    public static boolean lockTopologyRows(Connection conn,
                                           String workspace,
                                           String topology,
                                           String lockMode,
                                           double xmin,
                                           double ymin,
                                           double xmax,
                                           double ymax) throws Exception {
        String modeLock = "E"; //lock mode of either "S" or "E"
        String whereClause = ""; //no row filter
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (workspace == null) {
            throw new Exception("Workspace name is null.");
        }
        if (topology == null) {
            throw new Exception("Topology name is null.");
        }
        // Double.isNaN rejects only NaN. Infinite bounds pass these checks and reach DBMS_WM
        // unchanged, and the order of min and max is not checked here.
        if (Double.isNaN(xmin)) {
            throw new Exception("Invalid X minimum value.");
        }
        if (Double.isNaN(ymin)) {
            throw new Exception("Invalid Y minimum value.");
        }
        if (Double.isNaN(xmax)) {
            throw new Exception("Invalid X maximum value.");
        }
        if (Double.isNaN(ymax)) {
            throw new Exception("Invalid Y maximum value.");
        }
        if (lockMode != null) {
            modeLock = lockMode;
        }
        CallableStatement callstmt = null;
        String callStr = null;
        try {
            callStr =
                    "declare\nbegin\ndbms_wm.LockRows(?,?,?,?,?,?,?,?);\n" +
                    "end;\n";
            callstmt = conn.prepareCall(callStr);
            callstmt.setString(1, workspace);
            callstmt.setString(2, topology);
            callstmt.setString(3, whereClause);
            callstmt.setString(4, modeLock);
            callstmt.setDouble(5, xmin);
            callstmt.setDouble(6, ymin);
            callstmt.setDouble(7, xmax);
            callstmt.setDouble(8, ymax);
            callstmt.execute();
            log.finest("Lock topology workspace rows operation is completed.");
        } catch (Exception ex) {
            flushError(callStr, ex);
            throw ex;
        } finally {
            if (callstmt != null) {
                try {
                    callstmt.close();
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }

    /**
     * Mirrors lockTopologyRows using the nine-argument DBMS_WM.UnlockRows. It binds one extra
     * value between the where clause and the lock mode: the user scope, "USER" unless userORall is
     * given. Here the lock mode defaults to "ES" instead of "E".
     */
    public static boolean unlockTopologyRows(Connection conn,
                                             String workspace,
                                             String topology,
                                             String lockMode,
                                             String userORall,
                                             double xmin,
                                             double ymin,
                                             double xmax,
                                             double ymax) throws Exception {
        String modeLock = "ES"; //lock mode: "S", "E" or "ES"
        String whereClause = ""; //no row filter
        String user = "USER"; //or ALL
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (workspace == null) {
            throw new Exception("Workspace name is null.");
        }
        if (topology == null) {
            throw new Exception("Topology name is null.");
        }
        if (Double.isNaN(xmin)) {
            throw new Exception("Invalid X minimum value.");
        }
        if (Double.isNaN(ymin)) {
            throw new Exception("Invalid Y minimum value.");
        }
        if (Double.isNaN(xmax)) {
            throw new Exception("Invalid X maximum value.");
        }
        if (Double.isNaN(ymax)) {
            throw new Exception("Invalid Y maximum value.");
        }
        if (lockMode != null) {
            modeLock = lockMode;
        }
        if (userORall != null) {
            user = userORall;
        }
        CallableStatement callstmt = null;
        String callStr = null;
        try {
            callStr =
                    "declare\nbegin\ndbms_wm.UnlockRows(?,?,?,?,?,?,?,?,?);\n" +
                    "end;\n";
            callstmt = conn.prepareCall(callStr);
            callstmt.setString(1, workspace);
            callstmt.setString(2, topology);
            callstmt.setString(3, whereClause);
            callstmt.setString(4, user);
            callstmt.setString(5, modeLock);
            callstmt.setDouble(6, xmin);
            callstmt.setDouble(7, ymin);
            callstmt.setDouble(8, xmax);
            callstmt.setDouble(9, ymax);
            callstmt.execute();
            log.finest("Unlock topology workspace rows operation is completed.");
        } catch (Exception ex) {
            flushError(callStr, ex);
            throw ex;
        } finally {
            if (callstmt != null) {
                try {
                    callstmt.close();
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }

    // returns vector of FeatureConflictDescriptor
    public static Vector<FeatureConflictDescriptor> getFeatureConflicts(Connection conn,
                                                                         String table,
                                                                         String keyColumn,
                                                                         String parentWorkspace,
                                                                         String childWorkspace) throws
            Exception {
        // Compares the child and parent versions of each row in the table's _conf view and returns
        // one descriptor for each column that differs. Rows are split into two key-to-row maps by
        // their WM_WORKSPACE value. Each key present in both maps is then compared column by
        // column, skipping the key, WM_WORKSPACE and WM_DELETED columns.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (table == null) {
            throw new Exception("Table name is null");
        }
        if (keyColumn == null) {
            throw new Exception("Key attribute name is null.");
        }
        if (parentWorkspace == null) {
            throw new Exception("Parent workspace name is null");
        }
        if (childWorkspace == null) {
            throw new Exception("Child workspace name is null");
        }
        Vector<FeatureConflictDescriptor> conflicts =
            new Vector<FeatureConflictDescriptor>();
        //poly - table name, poly_conf - conflicting table
        String query = "select * from " + table + "_conf where " +
            "wm_workspace = ? or wm_workspace = ? " +           
            "order by " +
            keyColumn;
        PreparedStatement st = null;
        ResultSet rs = null;
        Hashtable<String, Object[]> childValues = new Hashtable<String, Object[]>();
        Hashtable<String, Object[]> parentValues = new Hashtable<String, Object[]>();
        try {
            // Util.gotoWorkspace is called with the child workspace before the query runs. The
            // finally block calls it with LIVE on every path, success or failure.
            Util.gotoWorkspace(conn, childWorkspace);
            st = conn.prepareStatement(query);
            st.setString(1, childWorkspace);
            st.setString(2, parentWorkspace);
            rs = st.executeQuery();
            ResultSetMetaData rsmeta = rs.getMetaData();
            int colCnt = rsmeta.getColumnCount();
            int keyIndex = -1;
            int wmwkspIndex = -1;
            int wmdelIndex = -1;
            // Positions are stored 0-based to index the row arrays, while ResultSetMetaData is
            // 1-based, which is why the later calls use i+1. For columns ID, NAME, WM_WORKSPACE
            // and WM_DELETED with key ID, this gives keyIndex 0, wmwkspIndex 2 and wmdelIndex 3,
            // leaving only index 1 to compare.
            for (int i = 1; i <= colCnt; i++) {
                String colname = rsmeta.getColumnName(i);
                if (colname.equalsIgnoreCase(keyColumn)) {
                    keyIndex =i - 1;
                } else {
                    if (colname.equalsIgnoreCase("WM_WORKSPACE")) {
                        wmwkspIndex =i - 1;
                    } else if (colname.equalsIgnoreCase("WM_DELETED")) {
                        wmdelIndex =i - 1;
                    }
                }
            }
            // Each row is copied into a fresh Object array, and a row whose key or workspace gave
            // no value is not stored. If the view returns two rows with the same key for one
            // workspace, the later row replaces the earlier one in the map.
            while (rs.next()) {
                Object[] objs = new Object[colCnt];
                String wksp = null;
                String key = null;
                for (int i = 1; i <= colCnt; i++) {
                    String colname = rsmeta.getColumnName(i);
                    objs[i - 1] = rs.getObject(i);                    
                    if (colname.equalsIgnoreCase(keyColumn)) {
                        key = objs[i - 1].toString();
                    } else {
                        if (colname.equalsIgnoreCase("WM_WORKSPACE")) {
                            wksp = objs[i - 1].toString();
                        }
                    }
                }
                if (wksp != null && key != null) {
                    // Any workspace other than childWorkspace (compared ignoring case) is filed as
                    // the parent row. The query admits only the two bound workspace names.
                    if (wksp.equalsIgnoreCase(childWorkspace)) {
                        childValues.put(key, objs);
                    } else {
                        //parent workspace
                        parentValues.put(key, objs);
                    }
                }
            }
            //for each child workspace column value id to column value
            if (childValues.size() > 0) {
                // Only keys found in both maps can conflict; a key present in one workspace alone
                // yields no descriptor. All descriptors for one key are added one after another,
                // and resolveConflicts relies on that when it calls ResolveConflicts once per run
                // of equal keys.
                for (Enumeration e = childValues.keys(); e.hasMoreElements(); ) {
                    String key = (String)e.nextElement();
                    Object[] childObjs = childValues.get(key);
                    if (childObjs == null) {
                        continue;
                    }
                    Object[] parentObjs = parentValues.get(key);
                    if (parentObjs == null) {
                        continue;
                    }
                    for (int i = 0; i < colCnt; i++) {
                        // A difference is reported when exactly one side is null, or when both are
                        // non-null and not equal; two nulls count as equal. The null alternatives
                        // are tested first, so equals is only reached with a non-null child value.
                        // For example, child "Main St" against parent null is a conflict, while
                        // null against null is not.
                        if (i != keyIndex && i != wmwkspIndex && i != wmdelIndex) {
                            // compare objects value
                            if ((childObjs[i] != null || parentObjs[i] != null) &&
                                ((childObjs[i] != null && parentObjs[i] == null) ||
                                 (childObjs[i] == null && parentObjs[i] != null) ||
                                 (!childObjs[i].equals(parentObjs[i])))) {
                                  // convert to JGeometry or / AnnoatattionText if it is 
                                  // Spatial type. Do it for parent and child new values.
                                  // A conflict exists.
                                  Object childObj;
                                  Object parentObj;
                                  // Spatial columns arrive as STRUCT and are turned into JGeometry
                                  // or AnnotationText according to the column type name; every
                                  // other column keeps the raw JDBC object. The WM_DELETED values
                                  // of both rows are passed as strings, and "child" is always
                                  // passed as the last argument.
                                  if (rsmeta.getColumnTypeName (i+1).equalsIgnoreCase ("MDSYS.SDO_GEOMETRY")) {
                                    childObj = JGeometry.load ((STRUCT)childObjs[i]);
                                    parentObj =  JGeometry.load ((STRUCT)parentObjs[i]);
                                  } else if (rsmeta.getColumnTypeName (i+1).equalsIgnoreCase ("MDSYS.ST_ANNOTATION_TEXT")) {
                                    childObj = AnnotationText.load ((STRUCT) childObjs[i]);
                                    parentObj = AnnotationText.load ((STRUCT) parentObjs[i]);
                                  } else {
                                    childObj = childObjs[i];
                                    parentObj = parentObjs[i];
                                  }
                                  FeatureConflictDescriptor fc =
                                        new FeatureConflictDescriptor(key,
                                                                      rsmeta.getColumnName(i+1),
                                                                      parentObj,
                                                                      childObj,
                                                                      parentObjs[wmdelIndex].toString(),
                                                                      childObjs[wmdelIndex].toString(),
                                                                      "child");
                                    conflicts.add(fc);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // On failure the partly built list is emptied before the exception is rethrown.
            flushError(query, ex);
            conflicts.clear();
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
            if (conn != null) {
                try {
                    Util.gotoWorkspace(conn, "LIVE");
                } catch (Exception re){
                }
            }
        }
        // When nothing differs, or no key appears in both workspaces, the caller gets an empty
        // vector rather than null.
        return conflicts;
    }

    /**
     * Gets array of strings which are workspace names in which given parameter
     * table was modified.
     */
    public static String[] getTableWorkspaces(Connection conn, String table) throws Exception {
        // Lists the workspaces in which the connection user's table appears in
        // all_wm_modified_tables, bound as USER.TABLE in upper case. Only the first column is
        // read. Because table_name is fixed by the filter, DISTINCT over both columns leaves one
        // row per workspace. Unlike the neighbouring methods, failures here are rethrown without
        // being logged.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (table == null) {
            throw new Exception("Table name is null");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> wspNames = new ArrayList<String>();
        String querystr = null;
        String user = null;
        try {
            user = conn.getMetaData().getUserName();
            querystr =
                "select distinct(workspace), table_name from all_wm_modified_tables where table_name = ?";
            st = conn.prepareStatement(querystr);
            st.setString(1, user.toUpperCase() + "." + table.toUpperCase());
            rs = st.executeQuery();
            while (rs.next()) {
                wspNames.add(rs.getString(1));
            }
        } catch (Exception ex) {
            wspNames = null;
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
        }
        if (wspNames == null) {
            return null;
        }
        if (wspNames.size() > 0) {
            Collections.sort(wspNames);
        }
        return wspNames.toArray(new String[wspNames.size()]);
    }

    /**
     * Resolves conflict list for the given workspace.
     */
    public static boolean resolveConflicts(Connection conn,
                                           String table,
                                           String keyColumn,
                                           String childWorkspace,
                                           Vector<FeatureConflictDescriptor> conflicts) throws
            Exception {
        // Applies the per-column choices in a list from getFeatureConflicts, in two phases. First,
        // when any descriptor names "parent", the chosen parent values are written into the child
        // table and rows whose parent version was deleted are removed; this is committed. Then a
        // DBMS_WM resolve session keeps the child version of every listed key, which by now
        // carries the chosen parent values. An empty list returns true before the connection or
        // names are checked.
        if (conflicts == null) {
            throw new Exception("Conflict list is null.");
        }
        if (conflicts.size() == 0) {
            log.warning("There are no conflicts to be resolved. Conflict list is empty.");
            return true;
        }
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (table == null) {
            throw new Exception("Table name is null");
        }
        if (keyColumn == null) {
            throw new Exception("Key attribute name is null.");
        }
        if (childWorkspace == null) {
            throw new Exception("Child workspace name is null.");
        }
        // The scan stops at the first "parent" choice. If there is none, the edit phase is skipped
        // and every conflict simply keeps the child version.
        boolean hasParentSelection = false; //true if there is selection for parent workspace
        FeatureConflictDescriptor fc;
        for (int i = 0; i < conflicts.size(); i++) {
            fc = conflicts.get(i);
            String resolve = fc.getResolveWorkspace();
            if (resolve.equalsIgnoreCase("parent")) {
                hasParentSelection = true;
                break; //we have found at least one selection (one record) for parent workspace
            }
        }
        PreparedStatement st = null;
        PreparedStatement dStmt = null;
        PreparedStatement uStmt = null;
        CallableStatement callStmt = null;
        ResultSet rs = null;
        // The current auto-commit setting is saved so the finally block can restore it. It is
        // switched off so the updates and deletes are committed together.
        boolean autoCommit = false;
        String childWKSP = childWorkspace;
        boolean isUpdateChild = true;
        boolean isResolve = false;
        String lastCall = null; //just for report
        try {
            autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            Util.gotoWorkspace(conn, childWKSP);
            if (hasParentSelection) {
                String key;
                String column;
                Object value;
                boolean isdel;
                //first find list of records (keys) which has affected by deleting of records
                ArrayList<String> delRecords = new ArrayList<String>();
                //loop throgh conclict list
                for (int i = 0; i < conflicts.size(); i++) {
                    // A key whose parent row was deleted goes into delRecords, and its column
                    // updates are skipped in favour of deleting the row. A key with several
                    // parent-chosen conflicts is added once per conflict, so its delete runs more
                    // than once and the later runs match no rows.
                    fc = conflicts.get(i);
                    String resolve = fc.getResolveWorkspace();
                    if (resolve.equalsIgnoreCase("parent")) {
                        //does father record deleted?
                        isdel = fc.isParentRecordDeleted();
                        if (isdel) {
                            delRecords.add(fc.getKey());
                        }
                    }
                }
                // we have found all possible record keys which should be deleted from child table
                //update value in child table for selected conflict clolumn by parent value transaction
                for (int i = 0; i < conflicts.size(); i++) {
                    fc = conflicts.get(i);
                    String resolve = fc.getResolveWorkspace();
                    if (resolve.equalsIgnoreCase("parent")) {
                        key = fc.getKey();
                        column = fc.getAttribute();
                        value = fc.getParentValue();
                        if (!delRecords.contains(key)) {
                            // The column name comes from the descriptor and is written into the
                            // text, while the value and key are bound through setBindingVariable,
                            // which turns JGeometry and AnnotationText back into STRUCTs. For
                            // example, key "42", column NAME and parent value "Oak Rd" run an
                            // update of NAME to "Oak Rd" where the key column is "42".
                            String query =
                                "update " + table + " set " + column + " = ? " +
                                " where " + keyColumn + " = ?";
                            lastCall = query;
                            uStmt = conn.prepareStatement(query);
                            setBindingVariable(conn, uStmt, value, 1);
                            setBindingVariable(conn, uStmt, key, 2);
                            uStmt.executeUpdate();                            
                            // A new statement is prepared for each conflict, so each one is closed
                            // right after it runs. The close in finally only catches a statement
                            // left open by an exception.
                            uStmt.close();
                        }
                    }
                }
                //delete any record from the child table 
                if (delRecords.size() > 0) {
                    for (int i = 0; i < delRecords.size(); i++) {
                        String query = "delete from " + table + " where " +
                            keyColumn + " = ?";
                        dStmt = conn.prepareStatement(query);
                        dStmt.setString(1, delRecords.get(i).toString());
                        dStmt.execute();                        
                        dStmt.close();
                    }
                }
                // Only after this commit does isUpdateChild turn false, so a failure from here on
                // no longer rolls back the child edits.
                conn.commit();
            }
           isUpdateChild = false;
            String lastKey = null;
            // isResolve is set only after BeginResolve succeeds, so RollbackResolve is attempted
            // only for a resolve session that was actually opened.
            String callBR =
                    "declare\nbegin\ndbms_wm.BeginResolve(?);\n" +
                    "end;\n";
            lastCall = callBR;
            callStmt = conn.prepareCall(callBR);
            callStmt.setString(1, childWKSP);
            callStmt.execute();            
            callStmt.close();
            isResolve = true;
            for (int i = 0; i < conflicts.size(); i++) {
                fc = conflicts.get(i);
                String key = fc.getKey();
                // ResolveConflicts runs once per run of equal keys. lastKey starts as null, and
                // equalsIgnoreCase(null) returns false, so the first key always runs. Keys 7, 7, 9
                // give two calls: one for 7 and one for 9.
                if (!key.equalsIgnoreCase(lastKey)) {                    
                    lastKey = key;
                    String callResolve =
                            "declare\nbegin\ndbms_wm.ResolveConflicts(?,?,?,"
                            + "'child');\n" + "end;\n";
                    lastCall = callResolve;
                    callStmt = conn.prepareCall(callResolve);
                    callStmt.setString(1, childWKSP);
                    callStmt.setString(2, table);
                    // The row filter is bound as one string, so the key is wrapped in quotes with
                    // each single quote doubled: key ab'c becomes ID = 'ab''c'. The keep value
                    // 'child' is a literal in the call text.
                    callStmt.setString(3, keyColumn + " = '" + key.replace("'", "''") + "'");
                    callStmt.execute();                    
                    callStmt.close();
                }
            }
            // The transaction is committed before CommitResolve closes the resolve session for the
            // child workspace.
            conn.commit();
            String callComRes =
                    "declare\nbegin\ndbms_wm.CommitResolve(?);\n" +
                    "end;\n";
            lastCall = callComRes;
            callStmt = conn.prepareCall(callComRes);
            callStmt.setString(1, childWKSP);
            callStmt.execute();            
            callStmt.close();
        } catch (Exception ex) {
            flushError(lastCall, ex);
            // On failure the two flags pick the undo steps. Uncommitted child edits are rolled
            // back, and an open resolve session gets RollbackResolve. Errors from either step are
            // swallowed, so the exception rethrown is the original one.
            if (conn != null && isUpdateChild) {
                try {
                    conn.rollback();
                } catch (Exception esp) {
                }
            }
            if (conn != null && isResolve) {
                try {
                    String callRBRes =
                            "declare\nbegin\ndbms_wm.RollbackResolve(?);\n" +
                            "end;\n";
                    callStmt = conn.prepareCall(callRBRes);
                    callStmt.setString(1, childWKSP);
                    callStmt.execute();                    
                    callStmt.close();
                } catch (Exception esp) {
                }
            }
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
            if (dStmt != null) {
                try {
                    dStmt.close();
                } catch (Exception re){
                }
            }
            if (uStmt != null) {
                try {
                    uStmt.close();
                } catch (Exception re){
                }
            }
            if (callStmt != null) {
                try {
                    callStmt.close();
                } catch (Exception re){
                }
            }
            // Util.gotoWorkspace with LIVE runs on every path, and then the caller's auto-commit
            // setting is restored.
            if (conn != null) {
                try {
                    Util.gotoWorkspace(conn, "LIVE");
                } catch (Exception re){
                }
                conn.setAutoCommit(autoCommit);
            }
        }
        return true;
    }

    //check if map layer is modified in workspace    
    public static boolean isWorkspaceTableModified (Connection conn, String table, 
                                                String parentWorkspace, String childWorkspace) throws Exception {
        // Calls DBMS_WM.SetDiffVersions for parentWorkspace and childWorkspace, then counts rows
        // in the table's _diff view whose WM_DIFFVER is "<child>, LATEST" and whose WM_CODE is U,
        // D or I. Any such row means the table changed in the child. For example, child W1 binds
        // "W1, LATEST", and a count of 3 returns true.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }       
        if (table == null) {
            throw new Exception("Table name is null");
        }
        if (parentWorkspace == null) {
            throw new Exception("Parent workspace name is null");
        }
        if (childWorkspace == null) {
            throw new Exception("Child workspace name is null");
        } 
        PreparedStatement st = null;
        ResultSet rs = null;
        CallableStatement callStmt = null;  

        String query = null;
        try {
            query = "declare\nbegin\n" + 
                    "DBMS_WM.SetDiffVersions(?,?);\n" + "end;\n";            
            callStmt = conn.prepareCall(query);
            callStmt.setString(1, parentWorkspace);
            callStmt.setString(2, childWorkspace);
            callStmt.execute();
            
           // The view name is lowercased. Unquoted Oracle identifiers ignore case, so ROADS_diff
           // and roads_diff name the same view.
           String tbname = table + "_diff";
            query = "select count(*) from "  + tbname.toLowerCase() + 
              " where " + "WM_DIFFVER=? and WM_CODE in (?,?,?)";
            
            st = conn.prepareStatement(query);
            st.setString (1, childWorkspace + ", LATEST");
            st.setString(2, "U");
            st.setString(3, "D");
            st.setString(4, "I");
            rs = st.executeQuery();
            if (!rs.next()) {
                return false;
            }
            // count(*) with no GROUP BY returns exactly one row, so the count alone decides the
            // answer, and zero changed rows returns false.
            int count = rs.getInt (1);
            if (count > 0) {
                return true;
            } else {
                return false;
            }            
        } catch (Exception ex) {
            flushError(query, ex);
            throw ex;
        } finally {
            try {                
                if (callStmt != null) {
                    callStmt.close();
                }                
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (Exception e){
            }
        }
    } 
    
    //based on meta view: all_wm_modified_tables
    // get string array of names of workpsaces in which tableName 
    // has been modified relative to parent workspace
    public static String[] getModifiedWorkspacesForTable (Connection conn,                                             
                                             String tableName) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }                   
        if (tableName == null) {
            throw new Exception("Table name is null");
        }        
        PreparedStatement st = null;
        ResultSet rs = null;
        String query = null;
        String user = conn.getMetaData().getUserName();
        ArrayList <String> names = new ArrayList<String>();
        try {
            query = "select workspace from all_wm_modified_tables where table_name = ?";            
            st = conn.prepareStatement(query);
            String name = tableName;
            // A name without a dot gets the connection user as prefix, and then the whole string
            // is uppercased. So roads with user scott becomes SCOTT.ROADS, while hr.emp is used as
            // HR.EMP.
            if (name.indexOf(".") < 0) {
                name = user + "." + tableName;
            }
            st.setString(1, name.toUpperCase());            
            rs = st.executeQuery();
            while (rs.next()) {
                String wksp = rs.getString(1);                
                // Duplicates are dropped while first-seen order is kept. A table with no matches
                // returns null rather than an empty array.
                if (wksp != null && !names.contains(wksp)) {
                    names.add(wksp);
                }
            }
        } catch (Exception ex) {
            flushError(query, ex);
            throw ex;
        } finally {
            try {    
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (Exception e){
            }
        }
        if (names.size() == 0) {
            return null;
        }
        return names.toArray (new String[names.size()]);
    }  
    
    /**
     * Lists the tables modified in one workspace, limited to the connection user's own tables. A
     * qualified name whose owner equals the user (ignoring case) loses its prefix, so SCOTT.ROADS
     * becomes ROADS. Names of other owners, such as HR.EMP, are dropped, and a name without a dot
     * is kept as is. Duplicates are skipped, and an empty result gives null.
     */
    public static String[] getModifiedTablesForWorkspace (Connection conn,                                             
                                             String workspace) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }                   
        if (workspace == null) {
            throw new Exception("Workspace name is null");
        }        
        PreparedStatement st = null;
        ResultSet rs = null;
        String query = null;
        String user = conn.getMetaData().getUserName();
        ArrayList <String> names = new ArrayList<String>();
        try {            
            query = "select table_name from all_wm_modified_tables where workspace = ?";            
            st = conn.prepareStatement(query);            
            st.setString(1, workspace);            
            rs = st.executeQuery();
            while (rs.next()) {
                String name = rs.getString (1);
                String owner = user;
                int index = name.indexOf(".");
                if (index > -1) {
                    owner = name.substring(0, index);
                    if (owner.equalsIgnoreCase (user)) {
                        name = name.substring(index+1, name.length());
                    } else {
                        name = null;
                    }
                }
                if (name != null && !names.contains(name)) {
                    names.add(name);
                }
            }
        } catch (Exception ex) {
            flushError(query, ex);
            throw ex;
        } finally {
            try {    
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (Exception e){
            }
        }
        if (names.size() == 0) {
            return null;
        }
        return names.toArray (new String[names.size()]);
    }
    
    //based on meta view: all_wm_modified_tables    
    public static String[] getModifiedWorkspacesForTopology (Connection conn,                                             
                                             String topology) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }                   
        if (topology == null) {
            throw new Exception("Data name (table or topology) is null");
        }        
        PreparedStatement st = null;
        ResultSet rs = null;
        String query = null;
        String user = conn.getMetaData().getUserName();
        ArrayList <String> names = new ArrayList<String>();
        // Matches the four standard topology tables built from user and topology name, plus the
        // tables all_sdo_topo_metadata lists for that owner and topology. User SCOTT and topology
        // city bind SCOTT.CITY_NODE$, SCOTT.CITY_EDGE$, SCOTT.CITY_FACE$ and SCOTT.CITY_RELATION$,
        // then SCOTT and CITY. The result has no duplicates and is null when empty.
        String topoPrefix = user + "." + topology;
        try {
            query =
                "select distinct workspace from all_wm_modified_tables where " +
                "table_name in (?,?,?,?) or " + 
                "table_name in (select distinct table_name from all_sdo_topo_metadata where owner = ? and topology = ?)";
            st = conn.prepareStatement(query);      
            st.setString(1, (topoPrefix + "_NODE$").toUpperCase());
            st.setString(2, (topoPrefix + "_EDGE$").toUpperCase());
            st.setString(3, (topoPrefix + "_FACE$").toUpperCase());
            st.setString(4, (topoPrefix + "_RELATION$").toUpperCase());
            st.setString(5, user.toUpperCase());
            st.setString(6, topology.toUpperCase());
            rs = st.executeQuery();
            while (rs.next()) {
                String wksp = rs.getString(1);                
                if (wksp != null && !names.contains(wksp)) {
                    names.add(wksp);
                }
            }
        } catch (Exception ex) {
            flushError(query, ex);
            throw ex;
        } finally {
            try {    
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (Exception e){
            }
        }
        if (names.size() == 0) {
            return null;
        }
        return names.toArray (new String[names.size()]);
    }
    
    //based on meta-view: all_wm_versioned_tables       
    public static String[] getVersionedTables (Connection conn) throws Exception {
        // Returns the names of the connection user's version-enabled tables from
        // all_wm_versioned_tables, in the order the database returns them. When there are none it
        // returns null.
        if (conn == null) {
            throw new Exception("Connection is null.");
        }                           
        PreparedStatement st = null;
        ResultSet rs = null;
        String query = null;
        String user = conn.getMetaData().getUserName();
        ArrayList <String> names = new ArrayList<String>();
        try {
            query =
                "select table_name " +
                "from all_wm_versioned_tables " +
                "where owner = ?";
            st = conn.prepareStatement(query);      
            st.setString(1, user.toUpperCase());
            rs = st.executeQuery();
            while (rs.next()) {
                String name = rs.getString(1);                 
                if (name != null) {
                    //no check for duplicates
                    names.add(name);
                }
            }
        } catch (Exception ex) {
            flushError(query, ex);
            throw ex;
        } finally {
            try {    
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (Exception e){
            }
        }
        if (names.size() == 0) {
            return null;
        }
        return names.toArray (new String[names.size()]);
    }
    
        
    /**
     * Logs the statement that failed at INFO, when one is known, and the exception message at
     * SEVERE. A null exception logs nothing, and callers pass the SQL or PL/SQL text they were
     * running.
     */
    private static void flushError (String query, Exception ex) {
        if (ex == null) {
            return;
        }
        if (query != null) {
            log.info("Action:\n" + query);               
        }            
        log.severe("Exception: " + ex.getMessage());
    }
    
    /**
     * Reads one column of one row as seen in a given workspace. Util.gotoWorkspace is called with
     * that workspace, attribute and table are written into the select, and keyValue is bound. The
     * first row's value is returned, or null when no row matches.
     */
    public static Object getTableAttributeAsObject(Connection conn,
                                                   String workspace,
                                                   String table, 
                                                   String keyAttribute,
                                                   String keyValue,
                                                   String attribute) throws Exception {
        if (conn == null) {
            throw new Exception("Connection is null.");
        }
        if (workspace == null) {
            throw new Exception("Workspace name is null");
        }
        if (table == null) {
            throw new Exception("Table name is null");
        }
        if (keyAttribute == null) {
           throw new Exception("Key attribute name is null");
        }
        if (keyValue == null) {
           throw new Exception("Key value is null");
        }
        if (attribute == null) {
           throw new Exception("Attribute name is null");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        String user = null;
        String query = null;
        // wksp records whether the target was LIVE, ignoring case. So "live" skips the call back
        // to LIVE in finally, and any other name triggers it.
        String wksp = "LIVE";
        if(!workspace.equalsIgnoreCase(wksp)) {
            wksp = workspace;
        }
        try {
            user = conn.getMetaData().getUserName();
            Util.gotoWorkspace(conn, workspace);
            query = "select " + attribute + " from " + table +
                    " where " + keyAttribute + " = ?";
            st = conn.prepareStatement(query);
            st.setString(1, keyValue);
            rs = st.executeQuery();
            if (rs.next()) {
                return rs.getObject(1);
            } else {
                return null;
            }
        } catch (Exception ex) {
            flushError(query, ex);
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception re){   
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception re){
                }
            }
            if (conn != null){
              if (!wksp.equals("LIVE")) {
                    try {
                        Util.gotoWorkspace(conn, "LIVE");
                    } catch (Exception re){
                    }
                }
            }
        }
        
    }
    
    /**
     * Binds a Java value to a parameter using the setter that matches its runtime type. JGeometry
     * and AnnotationText are first stored into STRUCTs with descriptors for this connection, which
     * is why the connection is needed. With a null connection, nothing is bound.
     */
    private static void setBindingVariable(Connection conn,
                                           PreparedStatement stmt, Object
                                           value, int idx) throws
        SQLException, IllegalArgumentException {
        if (conn == null) {
          return;
        }
        // null and String both go through setString, so a null value binds SQL NULL. Testing null
        // first also means the getClass call in the final branch never meets a null.
        if (value == null || value instanceof String) {
          stmt.setString(idx,  (String) value);
        } else if (value instanceof Integer) {         
          stmt.setInt(idx, ((Integer) value).intValue());
        } else if (value instanceof Double) {
          stmt.setDouble(idx, ((Double) value).doubleValue());
        } else if (value instanceof Float) {            
          stmt.setFloat(idx, ((Float) value).floatValue());
        } else if (value instanceof Long) {            
          stmt.setLong(idx, ((Long) value).longValue());
        } else if (value instanceof Short) {
          stmt.setShort (idx, ((Short)value).shortValue());
        } else if (value instanceof Byte) {
          stmt.setByte (idx, ((Byte) value).byteValue());
        } else if (value instanceof BigDecimal) {
          stmt.setBigDecimal (idx, (BigDecimal) value);
        } else if (value instanceof byte[]) {
            stmt.setBytes (idx, (byte[]) value);
        } else if (value instanceof Date) {
          stmt.setDate (idx, (Date) value);
        } else if (value instanceof Time) {
          stmt.setTime (idx, (Time) value);
        } else if (value instanceof Timestamp) {            
          stmt.setTimestamp (idx, (Timestamp) value);
        } else if (value instanceof JGeometry) {
          JGeometry g = (JGeometry) value;          
          STRUCT geom = null;
          // Util.createDBGeomDescriptors supplies the descriptors that JGeometry.store uses to
          // build the geometry STRUCT on this connection.
          Object[] descs = Util.createDBGeomDescriptors(conn);
          geom = JGeometry.store(g, conn, descs);
          stmt.setObject (idx, geom);
        } else if (value instanceof AnnotationText) {
          AnnotationText atext = (AnnotationText) value;
          STRUCT geom = null;
          Object[] descs = AnnotationText.getDBDescriptors(conn);
          geom = atext.store(conn, descs);
          stmt.setObject (idx, geom);
        }
        else {
          // Any type not listed above, such as Boolean or Character, ends here with the class
          // named in the message.
          throw new IllegalArgumentException(
            "Binding data type not supported: " +
            value.getClass().toString());
        }
    }
    
}
