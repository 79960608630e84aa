package oracle.sdovis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.ds.JavaDBDataSource;

/**
 * Base of the classes that read and write one row at a time of a metadata table (styles,
 * themes, maps, tile layers, edit sessions). A query fills mResultSet; next() moves to the next
 * row and copies it into the subclass fields through updateLocalData(). The subclass prepares its
 * insert, delete and update statements on mConnection.
 */
public abstract class DBTable
{
    /** Name of the data source the table belongs to. */
    protected String mDataSource;
    protected String mTableName;
    /** Database user of the data source. */
    protected String mUser;
    /** "ORACLE" for an Oracle database, "JAVADB" for the embedded Java database. */
    protected String mDBtypename;

    protected Connection mConnection;
    protected ResultSet mResultSet;
    protected PreparedStatement mInsertStatement;
    protected PreparedStatement mDeleteStatement;
    protected PreparedStatement mUpdateStatement;
    /** Set while replace() runs: insert() then deletes the old row in its own transaction. */
    private boolean mReplace = false;

    public DBTable(String dataSrc, String tableName)
    {
        mDataSource = dataSrc;
        mTableName = tableName;
        DataSourceI ds = DSManager.get(dataSrc);
        if (ds instanceof AbstractDBDataSource)
            mUser = ((AbstractDBDataSource) ds).getUser();
        mDBtypename = (ds instanceof JavaDBDataSource) ? "JAVADB" : "ORACLE";
    }

    public abstract int insert() throws SQLException;

    public abstract int delete() throws SQLException;

    public abstract int update() throws SQLException;

    protected abstract void initInsertStatement() throws SQLException;

    protected abstract void initDeleteStatement() throws SQLException;

    protected abstract void initUpdateStatement() throws SQLException;

    /** Copies the current row of mResultSet into the fields. */
    protected abstract void updateLocalData() throws SQLException;

    /** Runs a query on mConnection; the rows are then read with next(). */
    public void query(PreparedStatement stmt) throws SQLException
    {
        closeResultSet();
        mResultSet = stmt.executeQuery();
    }

    /** Runs a SQL query on mConnection; the rows are then read with next(). */
    public void query(String sql) throws SQLException
    {
        closeResultSet();
        if (mConnection == null)
            mConnection = DSUtil.getDBConnection(mDataSource, null);
        Statement stmt = mConnection.createStatement();
        try
        {
            mResultSet = stmt.executeQuery(sql);
        }
        catch (SQLException e)
        {
            try
            {
                stmt.close();
            }
            catch (SQLException ignored)
            {
            }
            throw e;
        }
    }

    /** Moves to the next row and copies it into the fields; false when there is none. */
    public boolean next() throws SQLException
    {
        if (mResultSet == null || !mResultSet.next())
            return false;
        updateLocalData();
        return true;
    }

    /** Ends a query: closes its result set and gives the connection back. */
    public void closeQuery() throws SQLException
    {
        close();
    }

    /**
     * Writes the row again as a delete and an insert in one transaction: insert() deletes the old
     * row through deleteReplacedRow, so a failed insert leaves the old row in place.
     */
    protected int replace() throws SQLException
    {
        mReplace = true;
        try
        {
            return insert();
        }
        finally
        {
            mReplace = false;
        }
    }

    /** Called by insert() in its transaction: during replace(), deletes the row stored under name. */
    protected void deleteReplacedRow(String name) throws SQLException
    {
        if (mReplace)
        {
            initDeleteStatement();
            mDeleteStatement.setString(1, name.toUpperCase());
            mDeleteStatement.executeUpdate();
        }
    }

    /** Rolls back a failed write, restores the auto-commit mode and closes; errors are ignored. */
    protected void rollbackAndClose(boolean autoCommit)
    {
        try { mConnection.rollback(); } catch (SQLException e) {}
        try { mConnection.setAutoCommit(autoCommit); } catch (SQLException e) {}
        try { close(); } catch (SQLException e) {}
    }

    /** Closes the result set, the prepared statements and the connection. */
    public void close() throws SQLException
    {
        closeResultSet();
        mInsertStatement = closeStatement(mInsertStatement);
        mDeleteStatement = closeStatement(mDeleteStatement);
        mUpdateStatement = closeStatement(mUpdateStatement);
        if (mConnection != null)
        {
            Connection c = mConnection;
            mConnection = null;
            c.close();
        }
    }

    private void closeResultSet()
    {
        if (mResultSet != null)
        {
            try
            {
                Statement s = mResultSet.getStatement();
                mResultSet.close();
                // statements made by query(String) belong to this table
                if (s != null && !(s instanceof PreparedStatement))
                    s.close();
            }
            catch (SQLException e)
            {
            }
            mResultSet = null;
        }
    }

    private static PreparedStatement closeStatement(PreparedStatement s)
    {
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (SQLException e)
            {
            }
        }
        return null;
    }
}
