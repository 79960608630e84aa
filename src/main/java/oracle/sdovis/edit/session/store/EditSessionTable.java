/*
 * Reads and writes edit-session rows in a database table, holding the current row's columns in
 * member fields that the setters fill before a write and updateLocalData fills after a read.
 * getEditSession looks up a session by name and editor in USER_SDO_EDIT_SESSIONS and copies those
 * fields into an EditSessionDescriptor. insert, update and delete each get a connection from the
 * data source named by mDataSource, use statements that are prepared lazily, commit, and then
 * close. Name and editor are upper-cased on every lookup and write, so mixed-case input matches
 * the stored row. The definition text lives in a CLOB, which insert fills in a second step and
 * update rewrites in place.
 */
package oracle.sdovis.edit.session.store;

import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.edit.session.EditSessionDescriptor;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

import org.owasp.esapi.ESAPI;

public class EditSessionTable extends DBTable implements EditSessionStore
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);  
    
    /**
     * These fields mirror the columns of one session row; mEditArea holds the session's area
     * geometry, and mDefinition holds the CLOB text.
     */
    private String mName = null;
    private String mDescription = null;
    private String mEditUser = null;
    private JGeometry mEditArea  = null;
    private String mWorkspace = null;
    private String mStatus = null;
    private String mDefinition = null;        
    
    // constructor
    public EditSessionTable(String dataSrc, String editTableName)
    {
        super(dataSrc, editTableName);
    }
    
    public void setName(String name)
    {
        this.mName = name;
    }
    
    public void setEditUser(String user)
    {
        this.mEditUser = user;
    }
    
    public void setDescription(String desc)
    {
        this.mDescription = desc;
    }
    
    public void setDefinition(String def)
    {
        this.mDefinition = def;
    }
    
    public void setEditArea(JGeometry geom)
    {
        this.mEditArea = geom;
    }
    
    public void setWorkspace(String workspace)
    {
        this.mWorkspace = workspace;
    }
    
    public void setStatus(String status)
    {
        this.mStatus = status;
    }
    
    @Override
    public EditSessionDescriptor getEditSession(String name, String user)
    {
        EditSessionDescriptor session = null;
        // Null is returned when no data source is set, when name or user is missing, when no row
        // matches, or when the query fails.
        if ((mDataSource == null) || (name == null) || (user == null))
        {
            return null;
        }
         
        try
        {
            // single quotes are doubled so the values stay inside the SQL literals
            String querystr = "select * from user_sdo_edit_sessions where name = '" + 
                name.toUpperCase().replace("'", "''") + "' and editor = '" + user.toUpperCase().replace("'", "''") + "'";
            query(querystr);
            if (next())
            {
                // The descriptor is built from the member fields that updateLocalData sets from
                // the current result row, not from the arguments.
                session = new EditSessionDescriptor(mName);
                session.setDescription(mDescription);
                session.setEditor(mEditUser);
                session.setArea(mEditArea);
                session.setWorkspace(mWorkspace);
                session.setStatus(mStatus);                
                session.setDefinition(mDefinition);
            }
        }
        catch (Exception ex)
        {
            log.severe(ex.getMessage());
            session = null;
        }        
        finally
        {
            try
            {
                // Runs in finally so the cursor is released on success, on no match and on failure
                // alike; errors while closing are ignored.
                closeQuery();
            }
            catch (Exception ex)
            {
            }
        }
        return session;
    }
    
    @Override
    protected void finalize()
    {
        try
        {
            // Releases the table's resources through DBTable when the object is collected; a
            // SQLException here is ignored.
            super.close();    
        }
        catch (SQLException se)
        {
        }        
    }
    
    @Override
    protected void initDeleteStatement() throws SQLException
    {
        if (mDeleteStatement == null)
        {
            // Prepared once and then reused; a row is identified by name and editor together.
            mDeleteStatement = mConnection.prepareStatement("DELETE FROM " + mTableName + 
                " WHERE name = ? and editor = ?");
        }
    }
    
    @Override
    protected void initInsertStatement() throws SQLException
    {
        if (mInsertStatement == null)
        {
            // The definition starts as empty_clob() because a LOB locator must exist in the row
            // before insert can select it and write the text into it.
            mInsertStatement = mConnection.prepareStatement("INSERT INTO " + mTableName +
                "(name,description,editor," +
                "area,workspace,status,definition)" + 
                " VALUES(?, ?, ?, ?, ?, ?, empty_clob())");
        }
    }
    
    @Override
    protected void initUpdateStatement() throws SQLException
    {
        if (mUpdateStatement == null)
        {
            // The select-list order fixes the positions used in update: 1 description, 2 area, 3
            // status, 4 definition; the updatable, locking cursor lets update change the row in
            // place.
            mUpdateStatement = mConnection.prepareStatement(
                "select description, area, status, definition from USER_SDO_EDIT_SESSIONS where name = ? and editor = ? for update", 
                ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
        }
    }    
    
    @Override
    protected void updateLocalData() throws SQLException
    {
        mName = mResultSet.getString("NAME");
        mDescription = mResultSet.getString("DESCRIPTION");
        mEditUser = mResultSet.getString("EDITOR");
        try
        {
            // The geometry is read from column position 4 rather than by name; if it cannot be
            // loaded, the area becomes null and the rest of the row still loads.
            mEditArea = JDBCUtil.loadGeometry(mResultSet, 4, false);
        }
        catch (Exception ex)
        {
            mEditArea = null;
        }
        mWorkspace = mResultSet.getString("WORKSPACE");
        mStatus = mResultSet.getString("STATUS");

        try
        {
            CLOB mCLOBSVG = JDBCUtil.safeCastCLOB(mResultSet.getClob("DEFINITION"));
            // LOB positions start at 1, so this reads the whole text; the length is cast to int.
            // Any failure leaves mDefinition null.
            StringBuffer buffer = new StringBuffer(mCLOBSVG.getSubString(1L, 
                (int)mCLOBSVG.length()));
            mDefinition = buffer.toString();
        }
        catch (SQLException se)
        {
            se.printStackTrace();
            mDefinition = null;
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
            mDefinition = null;
        }
    }
    
    @Override
    public int delete() throws SQLException
    {
        int res = 0;
        DBDataSource ds = ((DBDataSource)DSManager.get(mDataSource));
        mConnection = ds.getConnection();
        initDeleteStatement();
        // mName and mEditUser must be non-null here, or the upper-casing throws before anything is
        // deleted.
        mDeleteStatement.setString(1, mName.toUpperCase());
        mDeleteStatement.setString(2, mEditUser.toUpperCase());
        try
        {
            res = mDeleteStatement.executeUpdate();
            mConnection.commit();
        }
        finally
        {
            // The fields below are cleared only after the delete succeeds; an exception skips them
            // and leaves the row data in place.
            close();
        }
        mName = null;
        mDefinition = null;
        mEditUser = null;
        mEditArea = null;
        mWorkspace = null;
        mStatus = null;
        mDescription = null;
        return res;
    }
    
    @Override
    public int insert() throws SQLException
    {
        int res = 0;
        STRUCT struct = null;
        PreparedStatement stmt = null;        
        // The caller's auto-commit mode is saved here and restored in finally and on each failure
        // path.
        boolean autoCommit = false;
        
        DBDataSource ds = ((DBDataSource)DSManager.get(mDataSource));
        try
        {
            mConnection = ds.getConnection();
            autoCommit = mConnection.getAutoCommit();
            mConnection.setAutoCommit(false);
            initInsertStatement();
            mInsertStatement.setString(1, mName.toUpperCase());
            mInsertStatement.setString(2, mDescription);
            mInsertStatement.setString(3, mEditUser.toUpperCase());
            try
            {
                if (mEditArea != null)
                {
                    struct = JGeometry.store(mEditArea, mConnection);
                }
            }
            catch (Exception ex)
            {
                struct = null;
            }
            if (struct != null)
            {
                mInsertStatement.setObject(4, struct);
            }
            else
            {
                // A missing area, or one that could not be converted, is stored as a typed SQL
                // NULL; the type name is needed for an object-type column such as
                // MDSYS.SDO_GEOMETRY.
                mInsertStatement.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            }
            mInsertStatement.setString(5, mWorkspace);
            mInsertStatement.setString(6, mStatus);
            res = mInsertStatement.executeUpdate();
            // This first commit makes the new row, with its empty CLOB, visible to the locking
            // select below.
            mConnection.commit();
            mConnection.setAutoCommit(false);
            
            // The second phase locks the new row with FOR UPDATE and fetches its CLOB locator so
            // the definition text can be written into it.
            String sql = "SELECT definition FROM " + mTableName + 
                " WHERE name=? and editor=? FOR UPDATE";
            log.finest("Query: " + sql);                
            
            sql = ESAPI.encoder().canonicalize(sql, true);

            stmt = ((OracleConnection)mConnection).prepareStatement(sql);
            stmt.setString(1, mName.toUpperCase());
            stmt.setString(2, mEditUser.toUpperCase());

            try
            {
                mResultSet = stmt.executeQuery();
            }
            catch (SQLException se)
            {
                // If the locking query fails, the new row is removed; delete gets its own
                // connection and clears all fields.
                log.severe(se.getMessage());
                mConnection.setAutoCommit(autoCommit);
                close();
                delete();
                throw se;
            }
            // If the new row cannot be found, it is deleted and insert returns the count from that
            // delete.
            if(!mResultSet.next())
            {
                log.severe("Cannot query " + mTableName +"! The inserted row is deleted.");
                mConnection.setAutoCommit(autoCommit);
                close();
                res = delete();
                return res;
            }
            CLOB mCLOBSVG = JDBCUtil.safeCastCLOB(mResultSet.getClob("DEFINITION"));
            try
            {
                // The definition is written and committed; on failure the write is rolled back,
                // the row is deleted and insert returns 0.
                Util.putClobContents(mCLOBSVG, mDefinition);
                mConnection.commit();
            }
            catch (Exception ex)
            {
                log.severe(ex.getMessage());
                res = 0;
                mConnection.rollback();
                mConnection.setAutoCommit(autoCommit);
                close();
                delete();
            }
        }
        catch (Exception se)
        {
            // Exceptions reaching this point are printed and not rethrown, so insert returns res
            // as it stands.
            se.printStackTrace();
        }
        finally
        {
            try
            {
                if (stmt != null)
                    stmt.close();
            }
            catch (Exception ex)
            {
            }
            if (mConnection != null)
            {
                mConnection.setAutoCommit(autoCommit);
            }
            close();
        }
        return res;
    }
    
    @Override
    public int update() throws SQLException
    {
        STRUCT struct = null;
        int res = 0;
        boolean autoCommit = false;
        ResultSet rs = null;
        DBDataSource ds = ((DBDataSource)DSManager.get(mDataSource));
        try
        {
            mConnection = ds.getConnection();
            autoCommit = mConnection.getAutoCommit();
            mConnection.setAutoCommit(false);
            // The select locks the matching row so the column updates and the CLOB rewrite below
            // happen under one lock until the commit.
            initUpdateStatement();
            mUpdateStatement.setString(1, mName.toUpperCase());            
            mUpdateStatement.setString(2, mEditUser.toUpperCase());            
            rs = mUpdateStatement.executeQuery();
            rs.next();
            // Column indexes follow the select list of the update statement: 1 description, 2
            // area, 3 status.
            rs.updateString(1, mDescription);
            try
            {
                if (mEditArea != null)
                {
                    struct = JGeometry.store(mEditArea, mConnection);
                }
            }
            catch (Exception ex)
            {
                struct = null;
            }
            // A null struct, for a missing area or a failed conversion, sets the area column to
            // null.
            rs.updateObject(2, struct);
            rs.updateString(3, mStatus);
            Clob clob = JDBCUtil.safeCastCLOB(rs.getClob("definition"));
            ((CLOB)clob).trim(0L);
            Util.putClobContents(clob, mDefinition);            
            // updateRow writes description, area and status; the commit then releases the row
            // lock.
            rs.updateRow();
            mConnection.commit();
            res = 1;
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }       
        catch (Exception se)
        {
            se.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception ex)
            {
                
            }
            if (mConnection != null)
            {
                // Restores the caller's auto-commit mode before the connection is closed.
                mConnection.setAutoCommit(autoCommit);
            }
            close();
        }
        // This returns 1 only when the row was updated. Exceptions inside the try are only printed.
        return res;
    }    
}
