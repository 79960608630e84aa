package oracle.sdovis;

import java.awt.Font;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.Style;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.Util;

import org.owasp.esapi.ESAPI;

/**
 * Style store that keeps styles in the USER_SDO_STYLES table of a JavaDB
 * database.
 */
public class JavaDBStyleStore extends DBTable implements StyleStore 
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * These are the fields of the current style. They are filled by the setters or by reading a row,
   * and insert() writes them out.
   */
  String mName= null;
  int mType= 0;
  String mDescription= null;
  StringBuffer mSVGData= null;
  byte[] mImageData= null;
  byte[] mGeometry= null;
	
  /**
   * These hold the LOB handles of the last row read.
   */
  private Clob	mCLOBSVG;
  private Blob	mBLOBImage;

	
  /**
   Constructor.<br>
   The USER_SDO_STYLES table is used.
   @param	dataSrc Data source name.
   */
  public JavaDBStyleStore(String dataSrc) 
  {
    super(dataSrc,"USER_SDO_STYLES");
  }

  /**
   Get the type of the current style.
   @return	Style type code.
   */
  public int getType() {
    return mType;
  }

  /**
   Get the description of the current style;
   @return	Description of the current style.
   */
  public String getDescription() {
    return mDescription;
  }

  /**
   Get the name of the current style.
   @return	Name of the current style.
   */
  public String getName() {
    return mName;
  }

  /**
   Get the definition of the current style.
   @return SVG definition.
   */
  public StringBuffer getDefinition() {
    return mSVGData;
  }

  /**
   Get the image data of the current style.
   @return	binary image data.
   */
  public byte[] getImageData() {
    return mImageData;
  }

  /**
   Get the geometry data of the current style.
   @return	binary geometry data.
   */
  public byte[] getGeometry() {
    return mGeometry;
  }

  /**
   Update the current style in JavaDB.
   @return Inserted row count.
   (If there is only one row to be updated, the normal
   return value is 1.)
   @exception SQLException Exceptions thrown by SQL processing.
   This exception should be captured in real applications.
   */
  public int update() throws SQLException {
    //The update is done as a delete followed by an insert. insert() runs the delete in the
    //transaction that writes the new row, so a failed insert leaves the old row in place.
    return replace();
  }

  /**
   Insert a style entry into the style table.
   @return Inserted row count.
   @exception SQLException Exceptions thrown by SQL processing.
   This exception should be captured in real applications.
   */
  public int insert() throws SQLException {
    mConnection= DSUtil.getDBConnection(mDataSource, null);
    //autocommit is disabled while the clob and blob are inserted
    boolean autoCommit= mConnection.getAutoCommit();
    mConnection.setAutoCommit(false);
    try {
    initInsertStatement();
    deleteReplacedRow(mName);
    // Names are stored in upper case, and every lookup and delete uppercases its argument to
    // match.
    mInsertStatement.setString(1,mName.toUpperCase());
    // The type is stored by name and turned back into a code by updateLocalData.
    mInsertStatement.setString(2, StyleUtils.getTypeNameFromCode(mType));
    mInsertStatement.setString(3,mDescription);
    String definition= null;
    if (mSVGData != null)
      definition= mSVGData.toString();
    if (definition == null)
      mInsertStatement.setClob(4, (Clob)null);
    else {
      // The definition is sent as characters, so the length passed is the character count, not
      // the byte count. For example, "café" is 4 characters but 5 bytes in UTF-8.
      mInsertStatement.setCharacterStream(4, new StringReader(definition), definition.length());
    }
    if (mImageData == null)
      mInsertStatement.setBlob(5, (Blob)null);
    else {
      ByteArrayInputStream barray=new ByteArrayInputStream(mImageData);
      mInsertStatement.setBinaryStream(5, barray, mImageData.length);
    }
    int res = mInsertStatement.executeUpdate();
    mConnection.commit();
    return res;
    } catch (SQLException e) {
    mConnection.rollback();
    throw e;
    } finally {
    mConnection.setAutoCommit(autoCommit);
    close();
    }
  }

  /**
   Delete the current style in JavaDB.
   @return Update count.
   @exception SQLException Execeptions thrown by SQL processing.
   This exception should be captured in real applications.
   */
  public int delete() throws SQLException {
    mConnection= DSUtil.getDBConnection(mDataSource, null);
    initDeleteStatement();
    // The uppercased name matches the form written by insert().
    mDeleteStatement.setString(1, mName.toUpperCase());    
    int res = this.mDeleteStatement.executeUpdate();
    mConnection.commit();
    close();
    // The current-style fields are cleared only after the delete has been committed.
    mSVGData= null;
    mImageData= null;
    mName= null;
    mType= 0;
    mDescription= null;
    mCLOBSVG= null;
    mBLOBImage= null;
    mGeometry= null;
    if (mConnection != null)
      mConnection.close();
    return res;
  }

  /**
   * Assign a name for a new style.
   * However, to actually insert the style into table, you have to call update,
   * which will insert a new row using the right information.
   * @param name style name; 
   */
  public void setName(String name)
  {
    mName= name;
  }
  
  /**
   * Assign a type for a new style.
   * However, to actually insert the style into table, you have to call update,
   * which will insert a new row using the right information.
   * @param type style type code; 
   */
  public void setType(int type)
  {
    mType= type;
  }
  
  /**
   * Assign a type for a new style.
   * However, to actually insert the style into table, you have to call update,
   * which will insert a new row using the right information.
   * @param s style type name; 
   */
  public void setType(String s)
  {
    mType= StyleUtils.getTypeCodeFromName(s);
  }
  
  /**
   * Assign a description for a new style.
   * However, to actually insert the style into table, you have to call update,
   * which will insert a new row using the right information.
   * @param desc style description; 
   */
  public void setDescription(String desc)
  {
    mDescription= desc;
  }
  
  public void setDefinition(StringBuffer data)
  {
    mSVGData= data;
  }
  
  public void setImage(String imgFile)
  {
    // A null or one-character path is ignored and the current image is kept. A read failure clears
    // the image.
    if ((imgFile == null) || (imgFile.length() < 2))
      return;
    else
    {
      try
      {
        mImageData= Util.readFile(imgFile);
      }
      catch(IOException e)
      {
        mImageData= null;
      }
    }
  }
  
  public void setImage(byte[] data)
  {
    mImageData= data;
  }
  
  public void setGeometry(byte[] data)
  {
    mGeometry= data;
  }
  
  public Style getStyleObject(String name) throws DataException
  {
    Style style = null;
    if (name == null)
      return null;
    
    /* Style is owned by external user */
    if ((name.indexOf(':') > 0) || (name.indexOf('/') > 0))
    {
      // When both separators are present, ':' wins, so "A/B:C" gives owner "A/B" and name "C".
      int idx=name.indexOf(':');
      if (idx < 0)
      {
       idx = name.indexOf('/');
      }
      String owner =name.substring(0, idx);
      String sname = name.substring(idx+1,name.length());
      try
      {
        return this.getStyleObject(sname, owner);
      }
      catch (OMSException ex)
      {
        // If the owner lookup fails with OMSException, the error is logged and the lookup falls
        // through to the current user's table with the full name.
        log.severe(ex.getMessage());
      }
    }
    /* Style is owned by current user */
    String description;
    try 
    {
      query("select *from "+mTableName+" where name='"+name.toUpperCase().replace("'", "''")+"'");
      if (!next()) 
      {
        style= null;
      }
      else 
      {
        description= mDescription;
        try
        {
          style = StyleFactory.createStyleObject(mType, this.getDefinition().toString(), mImageData);
        } catch (OMSException ex)
        {
          Logger.getLogger(JavaDBStyleStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (style != null)
        {
           style.getModel().setDescription(description);
        }
      }
    }
    catch (SQLException e) 
    {
      e.printStackTrace();
      throw new DataException(e);
    }
    finally 
    {
      try 
      {
        closeQuery();
      } 
      catch (SQLException se) 
      {
        
      }
    }
    return style;
  }
    
  public TruetypeFont getTTFont(String name) throws DataException
  {
    if (name == null)
    {
      return null;
    }
    TruetypeFont ttfFont;
    Font font = null;
       /* Style is owned by external user */
    if (name.indexOf(':') > 0)
    {
      int idx=name.indexOf(':');
      String owner =name.substring(0, idx);
      String sname = name.substring(idx+1,name.length());
      return this.getTTFont(sname, owner);
    }    
    /* Style is owned by current user */
    try 
    {
      // Only rows of type TTF match, so a non-font style with the same name returns null.
      query("select * from "+mUser+"."+mTableName+" where name='"+name.toUpperCase().replace("'", "''")+ "' and type='TTF'");
      if (!next()) 
      {
        ttfFont= null;
      }
      else 
      {
        // Retrieve the font style
        ttfFont = new TruetypeFont();
        ttfFont.setName(mName);
        ttfFont.setDescription(mDescription);
        ttfFont.setFontData(mImageData);
        try 
        {
          ByteArrayInputStream bais = new ByteArrayInputStream(mImageData);
          font = Font.createFont(Font.TRUETYPE_FONT, bais);     
          ttfFont.setFont(font);
                  
        }
        catch (Exception ex) 
        {
           ex.printStackTrace(System.err);
           // The DataException wraps the failure itself.
           throw new DataException(ex);
        }
        
      }
    }
    catch (SQLException e) 
    {
      e.printStackTrace(System.err);
      throw new DataException(e);
    }
    finally 
    {
      try 
      {
        closeQuery();
      } 
      catch (SQLException se) 
      {
      }
    }
    return ttfFont;
  } 
  
  public Style getStyleObject(String name, String owner) throws DataException, OMSException
  {
    if (name == null)
      return null;

    String description;
    try 
    {
      // The owner goes through quoteSchema, so it is uppercased and used as a quoted identifier.
      query("select * from "+quoteSchema(owner)+"."+mTableName+" where name='"+name.toUpperCase().replace("'", "''")+"'");
      if (!next()) 
      {
        return null;
      }
      else 
      {
        description= mDescription;
        Style style = StyleFactory.createStyleObject(mType, this.getDefinition().toString(), mImageData);
        if (style != null)
        {
          style.getModel().setDescription(description);
        }
        return style;
      }
    }
    catch (SQLException e) 
    {
      e.printStackTrace();
      throw new DataException(e);
    }
    finally 
    {
      try 
      {
        closeQuery();
      } 
      catch (SQLException se) 
      {
      se.printStackTrace(System.err);
      }
    }
  }
  
    public TruetypeFont getTTFont(String name, String owner) throws DataException
  {
    if (name == null)
    {
      return null;
    }
     TruetypeFont ttfFont;
    try 
    {
      query("select * from "+quoteSchema(owner)+"."+mTableName+" where name='"+name.toUpperCase().replace("'", "''")+ "' and type='TTF'");
      if (!next()) 
      {
        ttfFont= null;
      }
      else 
      {
        // Retrieve the font style
        ttfFont = new TruetypeFont();
        ttfFont.setName(mName);
        ttfFont.setDescription(mDescription);
        ttfFont.setFontData(mImageData);
        Font font = null;
        try 
        {
          ByteArrayInputStream bais = new ByteArrayInputStream(mImageData);
          font = Font.createFont(Font.TRUETYPE_FONT, bais);     
          ttfFont.setFont(font);
                  
        }
        catch (Exception ex) 
        {
           ex.printStackTrace(System.err);
           throw new DataException(ex);
        }
      }
    }
    catch (SQLException e) 
    {
      e.printStackTrace();
      throw new DataException(e);
    }
    finally 
    {
      try 
      {
        closeQuery();
      } 
      catch (SQLException se) 
      {
      }
    }
    return ttfFont;
  }
  /**
   * Release database connection.
   */
  @Override
  protected void finalize() 
  {
    try 
    {
      // Releases the database resources held by DBTable when this object is collected.
      super.close();
    } 
    catch (SQLException ex) 
    {
    }
  }

  protected void initDeleteStatement() throws SQLException {
    if (mDeleteStatement == null) 
    {
      // The statement is prepared only once and reused by later calls.
      mDeleteStatement = mConnection.prepareStatement("DELETE FROM "+mTableName+" WHERE name = ?");
    }
  }

  protected void initInsertStatement() throws SQLException {
    if (mInsertStatement == null) 
    {
      // The parameter positions 1 to 5 follow the column list here, and insert() binds them in
      // that order.
      mInsertStatement = mConnection.prepareStatement("INSERT INTO " + mTableName + "(name,type,description,definition,image)"
              +" VALUES(?, ?, ?, ?, ?)");
    }
  }

  // Initializes the UPDATE statement.
  @Override
  protected void initUpdateStatement() throws SQLException {
  }

  @Override
  protected void updateLocalData() throws SQLException {
    String typeName= null;
    String owner= null;
    mName = mResultSet.getString("NAME");
    typeName = mResultSet.getString("TYPE");
    mType = StyleUtils.getTypeCodeFromName(typeName);
    mDescription = mResultSet.getString("DESCRIPTION");

    //Read the SVG data
    mCLOBSVG= (Clob)mResultSet.getObject("DEFINITION");
    //Read buffer binary data
    mBLOBImage= (Blob)mResultSet.getObject("IMAGE");
    //Extract the clob from the javadb/derby table
    try
    {
      // CLOB positions are 1-based, and the length is narrowed to int.
      mSVGData= (mCLOBSVG == null) ? null :
	new StringBuffer(mCLOBSVG.getSubString((long)1,(int)mCLOBSVG.length()));
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
      mSVGData= null;
    }
    if (mBLOBImage == null)
    {
      mImageData= null;
    }
    else
    {
      try
      {
	// An image shorter than 5 bytes is treated as no image.
	if (mBLOBImage.length() < 5)
	  mImageData= null;
	else
	  mImageData= mBLOBImage.getBytes(1,(int)mBLOBImage.length());
      }
      catch (SQLException ex)
      {
	ex.printStackTrace();
	mImageData= null;
      }
    }
  }

  public List getStyleNames(String type) 
  {
    List res = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = null;
    try {
      conn = DSUtil.getDBConnection(this.mDataSource, null);
      // Returns null when no connection is available. When there are no matching rows, the result
      // is an empty list.
      if (conn == null)
        return res;

      res = new ArrayList<>();
      String owner = this.mUser;
      String q1 = 
        "select name from " +owner+ ".user_sdo_styles order by name";
      String q2 = 
        "select name from " +owner+ ".user_sdo_styles where type=? order by name";
      // The type filter is optional. When it is given, it is bound as a parameter, not
      // concatenated.
      String query = (type == null ? q1 : q2);
      stmt= conn.prepareStatement(query);
      if (type != null)
      {
        stmt.setString(1, type);
      }
      rs = stmt.executeQuery();
      while(rs.next()) 
      {
        res.add(rs.getString(1));
      }
    } catch(Exception e) 
    {
      // On failure, the names collected so far are still returned.
      log.severe(e.getMessage());
    }finally {
      try {
        if (rs != null)
          rs.close();
      } catch(SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if (stmt != null)
          stmt.close();
      } catch(SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if(conn != null) {
          conn.close();
        }
      } catch(SQLException se) {
        //conn.close failed.
        //do nothing
      }
    }
    return(res);
  }
  
  public List getStyleNamesAndTypes(String[] types) 
  {
    List res = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = null;
    try {
      conn = DSUtil.getDBConnection(this.mDataSource, null);
      if (conn == null)
        return res;
      res = new ArrayList<>();
      String owner = this.mUser;
      String q1 = 
          "select name, type from " +owner+ ".user_sdo_styles";
      // One "type=?" placeholder is added per requested type, joined with "or". For example, two
      // types give " where type=? or type=? order by name".
      if (types != null && types.length > 0) {
        q1 += " where ";
        for (int i = 0; i < types.length; i++) {
          if (i == 0) {
            q1 += "type=?";
          } else {
            q1 += " or type=?";
          }
        }
      }
      q1 += " order by name";
      String query = q1;
      stmt= conn.prepareStatement(query);
      if (types != null && types.length > 0) {
        for (int i = 0; i < types.length; i++) {
          // JDBC parameters are 1-based, so types[i] goes to placeholder i+1.
          stmt.setString(1 + i, types[i]);
        }
      }
      rs = stmt.executeQuery();
      while(rs.next()) 
      {
        // Each entry has the form "NAME:TYPE".
        res.add(rs.getString(1) + ":" + rs.getString(2));
      }
    } catch(Exception e) 
    {
      log.severe(e.getMessage());
    }finally {
      try {
        if (rs != null)
          rs.close();
      } catch(SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if (stmt != null)
          stmt.close();
      } catch(SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if(conn != null) {
          conn.close();
        }
      } catch(SQLException se) {
        //conn.close failed.
        //do nothing
      }
    }
    return(res);
  }
  @Override
  public List getStyleNamesAndTypes(String[] types, 
        Integer offset, Integer limit, boolean full) 
  {
    /* TODO: implement this one */
    return null;
  }

  @Override
  public StyleRowData getStyleData(String name) throws DataException 
  {  
   if (name == null)
    return null;
    String owner= this.mUser;
    // With an owner prefix, the given owner is used as is. Without one, the connection's current
    // schema is tried first, with mUser as the fallback.
    if (name.indexOf(':') > 0)
    {
      int idx=name.indexOf(':');
      owner =name.substring(0, idx);
      name = name.substring(idx+1,name.length());
      return this.getStyleData(name, owner, false);
    }    
    return this.getStyleData(name, owner, true);
  }
  
  public StyleRowData getStyleData(String name, String owner, boolean  checkCurrentSchema) throws DataException 
  {  
    if (name == null)
      return null;
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try 
    {
      conn = DSUtil.getDBConnection(mDataSource, null);
      //check current schema
      String currentSchema = owner;
      if (checkCurrentSchema)
      {
        currentSchema = Util.getCurrentSchema(conn, null);
        if (currentSchema == null)
        {
          currentSchema = owner;
        }
      }
      // The schema is canonicalized and then quoted, while the style name is bound as a parameter.
      String sql = "select * from "+quoteSchema(ESAPI.encoder().canonicalize(currentSchema,true))+".user_sdo_styles where name=?";
      ps = conn.prepareStatement(sql);
      ps.setString(1, name.toUpperCase());
      rs = ps.executeQuery();
      if (!rs.next()) 
      {
        log.warning("Cannot find style named "+name+ " of "+currentSchema+" in user_sdo_styles");
        return null;
      }
      else 
      {
        // This overwrites the current-style fields of this object as a side effect.
        updateLocalData(rs);
        StyleRowData row = new StyleRowData();
        row.name = this.mName;
        row.description = mDescription;
        row.definition = (mSVGData == null) ? null : mSVGData.toString();
        // updateLocalData clears geometry, since this table does not store it.
        row.geometry = mGeometry;
        row.image = mImageData;
        return row;
      }
    }
    catch (SQLException e) 
    {
      e.printStackTrace();
      throw new DataException(e);
    }
    finally 
    {
      try 
      {
        if (rs != null)
          rs.close();
      } 
      catch (SQLException se) 
      {
      }
      try 
      {
        if (ps != null)
          ps.close();
      } 
      catch (SQLException se) 
      {
      }
      try 
      {
        if (conn != null)
          conn.close();
      } 
      catch (SQLException se) 
      {
      }
    }
  }
  
  private static String quoteSchema(String schema)
  {
    if (schema == null)
      return null;
    // The schema is uppercased and embedded double quotes are doubled. For example, my"s becomes
    // "MY""S".
    return "\"" + schema.toUpperCase().replace("\"", "\"\"") + "\"";
  }

  protected void updateLocalData(ResultSet rs) throws SQLException 
  {
    String typeName= null;
    mName = rs.getString("NAME");
    typeName = rs.getString("TYPE");
    mType = StyleUtils.getTypeCodeFromName(typeName);
    mDescription = rs.getString("DESCRIPTION");
    mGeometry= null;

    //Read the SVG data
    mCLOBSVG= rs.getClob("DEFINITION");
    //Read buffer binary data
    mBLOBImage= rs.getBlob("IMAGE");
    //Extract the clob from the javadb/derby table
    try
    {
      mSVGData= (mCLOBSVG == null) ? null :
	new StringBuffer(mCLOBSVG.getSubString((long)1,(int)mCLOBSVG.length()));
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
      mSVGData= null;
    }
    if (mBLOBImage == null)
    {
      mImageData= null;
    }
    else
    {
      try
      {
	if (mBLOBImage.length() < 5)
	  mImageData= null;
	else
	  mImageData= mBLOBImage.getBytes(1,(int)mBLOBImage.length());
      }
      catch (SQLException ex)
      {
	ex.printStackTrace();
	mImageData= null;
      }
    }
  }
}
