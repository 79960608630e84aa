package oracle.sdovis;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.Util;

/** The TileLayerTable class represents a row in the USER_SDO_CACHED_MAPS table. Each row stores
  * information about a tile layer that has been defined. Each tile layer has a set
  * of tiles that are stored in a database table. 
  * <br> <br> 
  * The USER_SDO_CACHED_MAPS table can be accessed via the methods in this class, or you can
  * use insert() and delete() methods to manipulate the table directly.
  * <br> <br> 
  * The field names for this table are:<br>
  * <pre>
  *   name (string)          name of tile layer
  *   description (string)   optional description of tile layer
  *   tiles_table (string)   name of tiles table
  *   is_online (string)     "YES" if this tile layer is online; "NO" if not
  *   is_internal (string)   "YES" if this tile layer is internal; "NO" if not
  *   definition (clob)      XML description of tiles for tile layer
  *   base_map (string)      base map of the tile layer
  *   map_adapter (blob)     map adapter information (for customized tile layers) 
  * </pre>
*/
public class TileLayerTable extends DBTable implements TileLayerStore
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /** Name of tile layer. */
    private String mName = null;
    /** Description of the tile layer. */
    private String mDescription = null;
    /** The name of the table where the tiles are stored. */
    private String mTilesTable = null;
    /** YES/NO flag indicating if the tile layer is online. */
    private String mIsOnline = "YES";
    /** YES/NO flag indicating if the tile layer is internal. */
    private String mIsInternal = "YES";
    /** XML definition of the tile layer. */
    private StringBuffer mDefinition = null; 
    private String mBaseMap = null;
    /** Contains map adapter information (for customized tile layers). */
    private byte[] mMapAdapter = null;
    /**
     * This holds the LOB reference for the definition column from the last read or insert.
     * delete() clears it.
     */
    private Clob mCLOBSVG;
    /**
     * This holds the LOB reference for the map_adapter column from the last read or insert.
     * delete() clears it.
     */
    private Blob mBLOBImage;
    

    /** 
     * Create a TileLayerTable instance for a table in a database.
     * @param dataSrc 
     *      data source
     * @param tableName 
     *      source table for SDOVIS meta data
     */
    public TileLayerTable(String dataSrc, String tableName)
    {
        super(dataSrc, tableName);
    }

    /** Return the tile layer name */
    public String getName()
    {
        return mName;
    }

    /** Set the tile layer name */
    public void setName(String name)
    {
        mName = name;
    }

    /** Return the tile layer description */
    public String getDescription()
    {
        return mDescription;
    }

    /** Set the tile layer description */
    public void setDescription(String description)
    {
        mDescription = description;
    }

    /** Return the tile layer's table name */
    public String getTilesTable()
    {
        return mTilesTable;
    }

    /** Set the tile layer's table name */
    public void setTilesTable(String table)
    {
        mTilesTable = table;
    }

    /** Return the tile layer's online status (YES/NO) */
    public String isOnline()
    {
        return mIsOnline;
    }

    /** Set the tile layer's online status (YES/NO) */
    public void setIsOnline(String online)
    {
        // Values other than YES or NO in any letter case, including null, are ignored and leave
        // the current flag unchanged. Accepted values are stored in upper case.
        if (online != null &&
            (online.equalsIgnoreCase("YES") || online.equalsIgnoreCase("NO")))
        {
            mIsOnline = online.toUpperCase();
        }
    }

    /** Return the tile layer's internal status (YES/NO) */
    public String isInternal()
    {
        return mIsInternal;
    }

    /** Set the tile layer's internal status (YES/NO) */
    public void setIsInternal(String internal)
    {
        // Like setIsOnline, only YES or NO in any case is accepted and stored upper-cased.
        // Anything else keeps the current value.
        if (internal != null &&
            (internal.equalsIgnoreCase("YES") || internal.equalsIgnoreCase("NO")))
        {
            mIsInternal = internal.toUpperCase();
        }
    }

    /** Return the XML definition of the tile layer */
    public StringBuffer getDefinition()
    {
        return mDefinition;
    }

    /** Set the XML definition of the tile layer */
    public void setDefinition(StringBuffer definition)
    {
        mDefinition = definition;
    }

    /** Return the base map */
    public String getBaseMap()
    {
        return mBaseMap;
    }

    /** Set the base map */
    public void setBaseMap(String bmap)
    {
        mBaseMap = bmap;
    }

    /** Return the map adapter information (for customized tile layers) */
    public byte[] getMapAdapter()
    {
        return mMapAdapter;
    }

    /** Set the map adapter information (for customized tile layers) */
    public void setMapAdapter(byte[] adapter)
    {
        mMapAdapter = adapter;
    }

    /**
     * Updates the current tile layer's row in the table with the local data for this row
     * by deleting and re-inserting it.
     * @return number of rows affected (should be 1). 
     * @exception SQLException
     */
    public int update() throws SQLException
    {
        // insert() deletes the old row in the transaction that writes the new one, so a failed
        // insert leaves the old row in place. The fields are kept.
        return replace();
    }

    /**
     * Insert the local data for this row into the table.
     * @return number of rows affected (should be 1). 
     * @exception SQLException
     */
    public int insert() throws SQLException
    {
        mConnection = DSUtil.getDBConnection(mDataSource, null);
        // The caller's auto-commit setting is saved so the plain insert path can put it back after
        // its commit.
        boolean autoCommit = mConnection.getAutoCommit();
        mConnection.setAutoCommit(false);    

        initInsertStatement();
        // Names are always stored upper-cased, and every lookup upper-cases its argument too. This
        // makes names match regardless of case. A null name throws here.
        mInsertStatement.setString(1, mName.toUpperCase());
        mInsertStatement.setString(2, mDescription);  
        mInsertStatement.setString(3, mTilesTable);
        mInsertStatement.setString(4, mIsOnline);
        mInsertStatement.setString(5, mIsInternal);

        try
        {
            deleteReplacedRow(mName);
        }
        catch (SQLException e)
        {
            rollbackAndClose(autoCommit);
            throw e;
        }

        int res;
        if(mDBtypename==null || mDBtypename.equalsIgnoreCase("ORACLE"))
        {
            // In this insert form, parameter 6 is base_map, because definition and map_adapter are
            // filled by empty_clob() and empty_blob(). The other form binds definition at 6,
            // base_map at 7 and the adapter at 8.
            mInsertStatement.setString(6, mBaseMap);  
	
            try
            {
                res = mInsertStatement.executeUpdate();
            }
            catch (SQLException e)
            {
                rollbackAndClose(autoCommit);
                throw e;
            }
    
            // The Oracle insert only wrote empty LOB locators. The row is re-read FOR UPDATE under
            // the same name so its definition and map_adapter locators can be filled in place and
            // then committed together with the row.
            String s = "SELECT definition, map_adapter FROM " + mTableName + 
                   " WHERE name=? FOR UPDATE";
            PreparedStatement stmt = mConnection.prepareStatement(s);
            stmt.setString(1, mName.toUpperCase());
            mResultSet = stmt.executeQuery();
            // If the freshly inserted row cannot be read back, it is removed again. The count
            // returned is then the delete count, not the insert count.
            if (!mResultSet.next())
            {
                System.err.println("Query: " + s);
                System.err.println("Cannot query " + mTableName + "! " + 
                   "The inserted row is deleted.");
                stmt.close();
                close();
                res = delete();
                return res;
            }

            mCLOBSVG = mResultSet.getClob("DEFINITION");
            mBLOBImage = mResultSet.getBlob("MAP_ADAPTER");

            try
            {
                if (mDefinition != null)
                    Util.putClobContents(mCLOBSVG, mDefinition.toString());

                if (mMapAdapter != null)
                    Util.putBlobContents(mBLOBImage, mMapAdapter);

                // The LOB contents and the row are committed together only after both writes
                // succeed. An IOException is printed, rolls the row back and is rethrown as an
                // SQLException.
                mConnection.commit();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                mConnection.rollback();
                throw new SQLException(e.getMessage(), e);
            }
            catch (SQLException e)
            {
                mConnection.rollback();
                throw e;
            } finally {

                try
                {
                    if (stmt != null)
                        stmt.close();
                }
                catch (Exception e) {}

                // This runs on every exit from the Oracle path, including after an IOException, so
                // the statement and the table's resources are always released.
                close(); 
            }
        }
        else
        {
            // A null definition is stored as a SQL NULL, not as an empty document.
            if (mDefinition == null){
                mInsertStatement.setClob(6, (Clob)null);
            }
            else {
                // The definition is sent as characters, so its character count, not its byte
                // count, is passed as the stream length. For example, "é" is one character.
                mInsertStatement.setCharacterStream(6, new StringReader(mDefinition.toString()), mDefinition.length());
            }
            mInsertStatement.setString(7, mBaseMap);

            // A null adapter is stored as a SQL NULL. Otherwise the bytes are streamed using their
            // exact length.
            if (mMapAdapter == null){
                mInsertStatement.setBlob(8, (Blob)null);
            }
            else {
                ByteArrayInputStream barray = new ByteArrayInputStream(mMapAdapter);
                mInsertStatement.setBinaryStream(8, barray, mMapAdapter.length);
            }

            try
            {
                res = mInsertStatement.executeUpdate();
            }
            catch (SQLException e)
            {
                rollbackAndClose(autoCommit);
                throw e;
            }
            mConnection.commit();
            mConnection.setAutoCommit(autoCommit);
    
            close(); 
        }

        return res;
    }

    /**
     * Delete the tile layer from the table that has the same name as that
     * in the local data for this row, and reset the local data.
     * @return number of rows deleted (should be 1). 
     * @exception SQLException
     */
    public int delete() throws SQLException
    {
        mConnection = DSUtil.getDBConnection(mDataSource, null);
        boolean autoCommit = mConnection.getAutoCommit();
        mConnection.setAutoCommit(false);    

        initDeleteStatement();
        // The key is upper-cased to match how insert() stores names. mName must be set before
        // calling.
        mDeleteStatement.setString(1, mName.toUpperCase());  
        int res = mDeleteStatement.executeUpdate();
        mConnection.commit();
        mConnection.setAutoCommit(autoCommit);
        close(); 
	// After the row is deleted, the local data returns to the same defaults a new instance has,
	// with both flags set to "YES".
	mDefinition = null;
	mMapAdapter = null;
	mName = null;
	mTilesTable = null;
	mDescription = null;
	mCLOBSVG = null;
	mBLOBImage = null;
        mBaseMap = null;
        mIsOnline = "YES"; 
        mIsInternal = "YES";
	
	// The connection obtained for this delete is closed here, so each call opens its own
	// connection.
	if(mConnection != null)
	  mConnection.close();

        return res;
    }
    
    /**
     * This closes through DBTable when the object is collected. Errors are ignored because nothing
     * could handle them here.
     */
    protected void finalize()
    {
	try{
	    super.close();
	} catch (SQLException e)
	{
	}
    }    

    // Initialize the prepared DELETE statement
    protected void initDeleteStatement() throws SQLException
    {
        if (mDeleteStatement == null)
        {
            mDeleteStatement = mConnection.prepareStatement(
                "DELETE FROM " + mTableName + " WHERE name = ?");
        }
    }
    
    // Initialize the prepared INSERT statement
    protected void initInsertStatement() throws SQLException
    {
        if (mInsertStatement == null)
        {
            // The statement is built only once per instance, so the form chosen for the first
            // call's database type is reused for every later insert.
            if(mDBtypename==null||mDBtypename.equalsIgnoreCase("ORACLE"))
            	mInsertStatement = mConnection.prepareStatement(
                    "INSERT INTO user_sdo_cached_maps" + 
                    " (name,description,tiles_table,is_online,is_internal,definition,base_map,map_adapter) " + 
                    "VALUES(?, ?, ?, ?, ?, empty_clob(), ?, empty_blob())");
            else
            		mInsertStatement = mConnection.prepareStatement(
            				"INSERT INTO user_sdo_cached_maps" +
                    	    " (name,description,tiles_table,is_online,is_internal,definition,base_map,map_adapter) " +
                    	    "VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
        }
    }

    // Initialize the prepared UPDATE statement
    protected void initUpdateStatement() throws SQLException
    {
        // There's no UPDATE statement for this class
    }

    // Copy data from the current row in the result set to the local data for this row
    protected void updateLocalData() throws SQLException
    {
        updateLocalData(mResultSet);
    }

    // Copy data to the local data for this row from the specified result set
    // rs: result set containing data for 1 row
    protected void updateLocalData(ResultSet rs) throws SQLException
    {
        mName = rs.getString("NAME");
        mDescription = rs.getString("DESCRIPTION");
        mTilesTable = rs.getString("TILES_TABLE");
        mIsOnline = rs.getString("IS_ONLINE");
        mIsInternal = rs.getString("IS_INTERNAL");
        mBaseMap = rs.getString("BASE_MAP");

        mCLOBSVG = rs.getClob("DEFINITION");
        mBLOBImage = rs.getBlob("MAP_ADAPTER");

        try
        {    
            // Clob positions are 1-based, so this reads the whole definition. A read failure
            // leaves the definition null instead of throwing.
            mDefinition = mCLOBSVG == null ? null : new StringBuffer(mCLOBSVG.getSubString(1, (int)mCLOBSVG.length()));
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            mDefinition = null;
        }

        if (mBLOBImage == null)
        {
            mMapAdapter = null;
        }
        else
        {
            try
            {
                // A stored adapter shorter than 5 bytes is treated as having no adapter at all.
                if (mBLOBImage.length() < 5)
                    mMapAdapter = null;
                else
                    mMapAdapter = mBLOBImage.getBytes(1, (int)mBLOBImage.length());
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                mMapAdapter = null;
            }
        }

    }       

    public TileLayerRowData getTileLayerData(String name) throws DataException
    {
        // Returns null for a null name and for a name that has no row. Database errors are wrapped
        // in DataException.
        if (name == null)
        {
            return null;
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = DSUtil.getDBConnection(mDataSource,null);
            String sql = "select * from user_sdo_cached_maps where name=?";
            ps=conn.prepareStatement(sql);
            ps.setString(1,name.toUpperCase());
            rs = ps.executeQuery();
            if (!rs.next())
            {
               log.warning("Cannot find tile layer named "+name+" in all_sdo_styles");
                return null;
            }
            // Filling the row also overwrites this instance's own fields and LOB references with
            // the values that were found.
            updateLocalData(rs);
            TileLayerRowData row = new TileLayerRowData();
            row.name = mName;
            row.description = mDescription;
            row.tilesTable = mTilesTable;
            row.isOnline = mIsOnline;
            row.isInternal = mIsInternal;

            row.definition = mDefinition == null ? null : mDefinition.toString();
            row.baseMap = mBaseMap;
            row.mapAdapter = mMapAdapter;
            return row;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            throw new DataException(e);
        }
        finally{
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (SQLException e)
            {
            }
            try
            {
                if (ps != null)
                    ps.close();
            }
            catch (SQLException e)
            {
            }
            
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (SQLException e)
            {
            }
        }
    }


    /**
     * Returns a list of tile layer entries in the form name:srid:xmin,ymin,xmax,ymax.
     */
    public List getTileLayerNamesWithSRID()
    {
        List res = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            conn = DSUtil.getDBConnection(mDataSource, null);
            if (conn != null)
            {
                res = new ArrayList();

                String query = "SELECT name,definition from USER_SDO_CACHED_MAPS order by name";
                stmt = conn.prepareStatement(query);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    String name = rs.getString(1);
                    Clob def = rs.getClob(2);
                    String xml = null;
                    // An attribute that is missing or unparsable keeps its default: 0 for the srid
                    // and NaN for each bound. A definition with none of them gives
                    // "T1:0:NaN,NaN,NaN,NaN".
                    int srid=0;
                    double xmin=Double.NaN, ymin=Double.NaN, xmax=Double.NaN, ymax=Double.NaN;
                    try
                    {    
                        if (def != null)
                        {
                            StringBuffer defBuffer = new StringBuffer(def.getSubString(1, (int)def.length()));
                            xml = defBuffer.toString();
                        }
                    }
                    catch (SQLException e)
                    {
                        xml = null;
                    }
                    if (xml != null )
                    {
                        // Attributes are found by a case-insensitive text search for the first
                        // occurrence, not by parsing the XML. The value starts just after the
                        // 6-character prefix, such as SRID=" or MINX=".
                        int idx1 = xml.toUpperCase().indexOf("SRID=\"");
                        if (idx1 > -1)
                        {
                            int idx2 = xml.indexOf("\"", idx1 + 7);
                            // The closing quote is searched for from one character past the
                            // value's start.
                            String sridString = xml.substring(idx1 + 6, idx2);
                            try
                            {
                              srid=Integer.parseInt(sridString);
                            
                            } catch (Exception ex)
                            {
                             srid=0;
                            }
                        }
                       idx1 = xml.toUpperCase().indexOf("MINX=\"");
                        if (idx1 > -1)
                        {
                            int idx2 = xml.indexOf("\"", idx1 + 7);
                            String minx = xml.substring(idx1 + 6, idx2);
                            try
                            {
                              xmin=Double.parseDouble(minx);
                            
                            } catch (Exception ex)
                            {
                             xmin=Double.NaN;
                            }
                        }
                        
                        idx1 = xml.toUpperCase().indexOf("MINY=\"");
                        if (idx1 > -1)
                        {
                            int idx2 = xml.indexOf("\"", idx1 + 7);
                            String miny = xml.substring(idx1 + 6, idx2);
                            try
                            {
                              ymin=Double.parseDouble(miny);
                            
                            } catch (Exception ex)
                            {
                             ymin=Double.NaN;
                            }
                        }
                        idx1 = xml.toUpperCase().indexOf("MAXX=\"");
                        if (idx1 > -1)
                        {
                            int idx2 = xml.indexOf("\"", idx1 + 7);
                            String maxx = xml.substring(idx1 + 6, idx2);
                            try
                            {
                              xmax=Double.parseDouble(maxx);
                            
                            } catch (Exception ex)
                            {
                             xmax=Double.NaN;
                            }
                        }
                        idx1 = xml.toUpperCase().indexOf("MAXY=\"");
                        if (idx1 > -1)
                        {
                            int idx2 = xml.indexOf("\"", idx1 + 7);
                            String maxy = xml.substring(idx1 + 6, idx2);
                            try
                            {
                              ymax=Double.parseDouble(maxy);
                            
                            } catch (Exception ex)
                            {
                             ymax=Double.NaN;
                            }
                        }
                        
                    }
                    // Doubles are printed by Java's default conversion. srid 100 with bounds 0, 0,
                    // 10 and 20 gives "T1:100:0.0,0.0,10.0,20.0".
                    res.add(name+":"+srid+":"+xmin+","+ymin+","+xmax+","+ymax);
                }
            }
        }
        catch (Exception e)
        {
            log.severe(e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();  
            } catch (SQLException se){log.severe(se.getMessage());}
        
            try
            {
                if (stmt != null)
                    stmt.close();  
            }
            catch (SQLException se){log.severe(se.getMessage());}
                
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (SQLException se)
            {
            }
        }
    
        return res;

    }

    /**
     *  Returns the XML definition for the specified tile layer 
     */
    public String getTileLayerDefinition(String tileLayer)
    {
        // Returns null when no row matches, when the definition cannot be read, or when any error
        // occurs. tileLayer must not be null.
        String xml = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            conn = DSUtil.getDBConnection(mDataSource, null);
            if (conn != null)
            {
                String query = "SELECT definition from USER_SDO_CACHED_MAPS where name = ?";
                stmt = conn.prepareStatement(query);
                stmt.setString(1,tileLayer.toUpperCase());
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    Clob def = rs.getClob("DEFINITION");
                    try
                    {    
                        StringBuffer defBuffer = new StringBuffer(def.getSubString(1, (int)def.length()));
                        xml = defBuffer.toString();
                    }
                    catch (SQLException e)
                    {
                        xml = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.severe(e.getMessage());
            xml = null;
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();  
            } catch (SQLException se){log.severe(se.getMessage());}
        
            try
            {
                if (stmt != null)
                    stmt.close();  
            }
            catch (SQLException se){log.severe(se.getMessage());}
                
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (SQLException se)
            {
            }
        }
    
        return xml;
    }    
    

    /**
     * return a list of names of tile layer.
     */
    public List getTileLayerNames()
    {
        // Returns an empty list when the table has no rows, and null when no connection is
        // available or the query fails before the list is created.
        List res = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            conn = DSUtil.getDBConnection(mDataSource, null);
            if (conn != null)
            {
                res = new ArrayList();

                String query = "SELECT name from USER_SDO_CACHED_MAPS order by name";
                stmt = conn.prepareStatement(query);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    String name = rs.getString(1);
                    res.add(name);
                }
            }
        }
        catch (Exception e)
        {
            log.severe(e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();  
            } catch (SQLException se){log.severe(se.getMessage());}
        
            try
            {
                if (stmt != null)
                    stmt.close();  
            }
            catch (SQLException se){log.severe(se.getMessage());}
                
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (SQLException se)
            {
            }
        }
    
        return res;

    }
}
