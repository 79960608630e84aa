package oracle.sdovis.style;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.Util;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/** Storing the information of a row in the <SDO_STYLES> or <ALL_SDO_STYLES>
   * table.  There is only one row is <SDO_STYLES> for each 
   * style.  Multiple rows can be 
 * in <ALL_SDO_STYLES> for the same style but each row corresponds to a different
 * owner.<br>
 */

public class StyleTable extends DBTable
{
	// Property starts
	String mName = null;
	int mType = 0;
	String mDescription = null;
	StringBuffer mSVGData = null;
	byte[] mImageData = null;
	JSDOGeometry mGeometry = null;		// Not in metadata.
	
	/**
	 * LOB handles of the current row; insert writes the definition and image through them.
	 */
	private CLOB mCLOBSVG;
	private BLOB mBLOBImage;
	// Property ends

	public int getType()
	{
		return mType;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
	public String getName()
	{
		return mName;
	}

	public StringBuffer getDefinition()
	{
		return mSVGData;
	}
	
	public byte[] getImageData()
	{
		return mImageData;
	}
	
	public JSDOGeometry getGeometry()
	{
		return mGeometry;
	}
	
	/** Constructor
	 * @param dataSrc
	 * @param tableName
	 */	
	public StyleTable(String dataSrc, String tableName)
	{
		super(dataSrc, tableName);
	}
	
	
	/** Update the style row in the table with current properties of this instance
	 * by deleting the row and inserting it again.
	 * @return Number of rows inserted.
	*/
	public int update()
	throws java.sql.SQLException
	{
		// insert deletes the old row in the transaction that writes the new one, so a failed
		// insert leaves the old row in place. The fields are kept.
		return replace();
	}
	
	
	/** Insert the style definded in the in-memory object into the
	* <SDO_STYLES> table.
	* @return Number of rows inserted.
	*/
	public int insert()
	throws java.sql.SQLException
	{
		// mName and mSVGData must be set before calling, since both are dereferenced below.
		int res;
		STRUCT struct = null;
		mConnection = DSUtil.getDBConnection(mDataSource, null);
		boolean autoCommit = mConnection.getAutoCommit();
		mConnection.setAutoCommit(false);

		initInsertStatement();
		// Names are stored upper-case; all lookups upper-case the name the same way.
		mInsertStatement.setString(1, mName.toUpperCase());
		mInsertStatement.setString(2, StyleUtils.getTypeNameFromCode(mType));
		mInsertStatement.setString(3, mDescription);
		try
		{
			deleteReplacedRow(mName);
			res = mInsertStatement.executeUpdate();
		}
		catch (SQLException e)
		{
			rollbackAndClose(autoCommit);
			throw e;
		}
		// The row is inserted with empty LOBs, then selected FOR UPDATE to obtain writable LOB
		// handles; the row and its LOB contents are committed together.
		
		// Now write the CLOB/BLOB content
		mConnection.setAutoCommit(false);
		String s = "SELECT definition, image FROM " + mTableName + " WHERE name=? FOR UPDATE";
		PreparedStatement stmt = ((OracleConnection) mConnection).prepareStatement(s);
		stmt.setString(1, mName.toUpperCase());
		mResultSet = stmt.executeQuery();
		// If the new row cannot be read back it is deleted again, which clears all fields, and the
		// delete count is returned.
		if (!mResultSet.next())
		{
			System.err.println("Query: " + s);
			System.err.println("Cannot query " + mTableName + "! The inserted row is deleted.");
			stmt.close();
			mConnection.setAutoCommit(autoCommit);
			close();
			res = delete();
			return res;
		}
		mCLOBSVG = ((OracleResultSet)mResultSet).getCLOB("DEFINITION");
		mBLOBImage = ((OracleResultSet)mResultSet).getBLOB("IMAGE");
		
		try
		{
			Util.putClobContents(mCLOBSVG, mSVGData.toString());
			// With no image the column keeps the empty BLOB, which updateLocalData later reads
			// back as no image.
			if (mImageData != null)
				Util.putBlobContents(mBLOBImage, mImageData);			// Do this only when it's not null.
			mConnection.commit();
		}
		catch (IOException e)
		{
			// On a write error the row and its LOB writes are rolled back and the error is passed
			// to the caller.
			e.printStackTrace();
			mConnection.rollback();
			throw new SQLException(e);
		}
		catch (SQLException e)
		{
			mConnection.rollback();
			throw e;
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
			}
			if (mConnection != null)
				mConnection.setAutoCommit(autoCommit);
			
			close();
		}
		
		return res;
	}
	
	
	/** Delete the row containing this style from the <SDO_STYLES> table.
	* @return Number of rows deleted.
	*/
	public int delete()
	throws java.sql.SQLException
	{
		int res;

		mConnection = DSUtil.getDBConnection(mDataSource, null);
		boolean autoCommit = mConnection.getAutoCommit();
		mConnection.setAutoCommit(false);

		try
		{
			initDeleteStatement();
			// The name is matched upper-case, as insert stores it.
			mDeleteStatement.setString(1, mName.toUpperCase());
				
			res = mDeleteStatement.executeUpdate(); // res is the number of row deleted, which should be 1
		
			mConnection.commit();
		}
		finally
		{
			mConnection.setAutoCommit(autoCommit);
		
			close();
		}
		
		// Nullify all the old data
		mSVGData = null;
		mImageData = null;
		mName = null;
		mType = 0;
		mDescription = null;
		mCLOBSVG = null;
		mBLOBImage = null;
		mGeometry = null;
		return res;
	}
	
	
	// *****************************************************
	// Basic set methods. They only setup values in local memory. 
	// They do not change the database until insert or update is called.
	// *****************************************************

	public void setName(String name)
	{
		mName = name;
	}


	public void setType(int type)
	{
		mType = type;
	}


	public void setType(String type)
	{
		mType = StyleUtils.getTypeCodeFromName(type);
	}
	
	
	public void setDescription(String description)
	{
		mDescription = description;
	}
	
	
	public void setDefinition(StringBuffer definition)
	{
		mSVGData = definition;
	}
	
	
	public void setImage(String fileName)
	{
		// Paths shorter than 2 characters are ignored; an unreadable file clears the image.
		if (fileName == null || fileName.length() < 2)
			return;
		try
		{
			mImageData = Util.readFile(fileName);
		}
		catch (IOException e)
		{
			mImageData = null;
		}
	}
	
	
	public void setImage(byte[] image)
	{
		mImageData = image;
	}
	
	
	public void setGeometry(JSDOGeometry geom)
	{
		mGeometry = geom;
	}
	
	// *****************************************************
	/** Get a style by name. Generate and return
	 * a style object based on the style type.
	 * @param name
	 * @return A style object
	 * @throws DataException if any underlying SQLException occurs
	 */
	
	public Style getStyleObject(String name) throws DataException, OMSException {
		if (name == null) {
			return null;
		}
		// A separator at index 0 does not count; "OWNER1:C.RED" is looked up as owner "OWNER1",
		// name "C.RED", and ':' takes precedence over '/'.
		if (name.indexOf(':') > 0 || name.indexOf('/') > 0) {
			int idx = name.indexOf(':');
			if (idx < 0) {
				idx = name.indexOf('/');
			}
			String owner = name.substring(0, idx);
			String sname = name.substring(idx + 1, name.length());
			return getStyleObject(sname, owner);
		}
		String description;
		try {
			// Single quotes are doubled so the name cannot end the SQL literal.
			query("select *from " + this.mTableName + " where name='" + name.toUpperCase().replace("'", "''") + "'");
			if (next() == false)
				return null;
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			throw new DataException(e);
		} finally {
			try {
				closeQuery();
			} catch (java.sql.SQLException ingored) {
			}
		}
		// The description is copied onto the model because the style object is built from the
		// definition and image only.
		description = mDescription;
		Style result = StyleFactory.createStyleObject(mType, this.getDefinition().toString(), mImageData);
		if (result != null)
			result.getModel().setDescription(description);
		return result;
	}
	
	public TruetypeFont getTTFont(String name) throws DataException {
		if (name == null)
			return null;

		Font font = null;
		// Only ':' separates an owner here, and without one the search is limited to the current
		// user's fonts.
		if (name.indexOf(':') > 0) {
			int idx = name.indexOf(':');
			String owner = name.substring(0, idx);
			String sname = name.substring(idx + 1, name.length());
			return getTTFont(sname, owner);
		}

		try {
			query("select * from " + this.mTableName + " where name='" + name.toUpperCase().replace("'", "''") + "' and type='TTF'"
					+ " and owner='" + this.mUser + "'");
			if (next() == false) {
				return null;
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace(System.err);
			throw new DataException(e);
		} finally {
			try {
				closeQuery();
			} catch (java.sql.SQLException ex) {
			}
		}
		TruetypeFont ttf = new TruetypeFont();
		ttf.setName(mName);
		ttf.setDescription(mDescription);
		ttf.setFontData(mImageData);
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(mImageData);
			// Font files are kept in the image column of a TTF row.
			font = Font.createFont(Font.TRUETYPE_FONT, bais);
			ttf.setFont(font);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new DataException(e);
		}
		return ttf;
	}

	/**
	 * Get a style of given name and owner.
	 * 
	 * @param name
	 * @param owner
	 * @return A style object, or null if no such style exists
	 * @throws DataException
	 */
	public Style getStyleObject(String name, String owner) throws DataException, OMSException {
		// owner must not be null; it is upper-cased and quoted like the name.
		if (name == null)
			return null;
		String description;
		String usern = owner;
		try {
			query("select * from " + this.mTableName + " where name='" + name.toUpperCase().replace("'", "''") + "' and owner='"
					+ usern.toUpperCase().replace("'", "''") + "'");
			if (next() == false)
				return null;
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			throw new DataException(e);
		} finally {
			try {
				closeQuery();
			} catch (java.sql.SQLException ex) {
				ex.printStackTrace(System.err);
			}
		}
		description = mDescription;
		Style result = StyleFactory.createStyleObject(mType, this.getDefinition().toString(), mImageData);
		if (result != null)
			result.getModel().setDescription(description);
		return result;
	}

	public TruetypeFont getTTFont(String name, String owner) throws DataException {
		if (name == null)
			return null;
		String usern = owner;

		try {
			query("select * from " + this.mTableName + " where name='" + name.toUpperCase().replace("'", "''") + "' and owner='"
					+ usern.toUpperCase().replace("'", "''") + "'" + " and type='TTF'");
			if (next() == false) {
				return null;
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			throw new DataException(e);
		} finally {
			try {
				closeQuery();
			} catch (java.sql.SQLException ex) {
			}
		}
		TruetypeFont ttf = new TruetypeFont();
		ttf.setName(this.mName);
		ttf.setDescription(this.mDescription);
		ttf.setFontData(this.mImageData);
		Font font = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(this.mImageData);
			font = Font.createFont(Font.TRUETYPE_FONT, bais);
			ttf.setFont(font);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new DataException(e);
		}
		return ttf;
	}

	/**
	 * Releases the table's resources when the object is collected; close errors are ignored.
	 */
	protected void finalize() {
		try {
			super.close();
		} catch (SQLException e) {
		}
	}

	protected void initDeleteStatement()
	throws java.sql.SQLException
	{
		// Prepared once per instance and reused by later calls.
		if (mDeleteStatement == null)
			mDeleteStatement = mConnection.prepareStatement("DELETE FROM " + mTableName + " WHERE name = ?");
	}

	protected void initInsertStatement()
	throws java.sql.SQLException
	{
		if (mInsertStatement == null)
	    mInsertStatement = mConnection.prepareStatement("INSERT INTO " + mTableName + "(name,type,description,definition,image)" + " VALUES(?, ?, ?, empty_clob(), empty_blob())");
	}

	protected void initUpdateStatement()
	throws java.sql.SQLException					// Don't need this.
	{
	}
	
	protected void updateLocalData() throws java.sql.SQLException
	{
		String typeName = null;
		STRUCT struct = null;
		String owner = null;
		mName = mResultSet.getString("NAME");
		// Rows of ALL_SDO_STYLES get the name "OWNER:NAME", the form getStyleObject splits; the
		// table name must match exactly.
		if (mTableName.equals("ALL_SDO_STYLES"))
		{
			owner = mResultSet.getString("OWNER");
			mName = new String(owner + ":" + mName);
		}
		
		typeName = mResultSet.getString("TYPE");
		mType = StyleUtils.getTypeCodeFromName(typeName);
		mDescription = mResultSet.getString("DESCRIPTION");
		mCLOBSVG = (CLOB) mResultSet.getObject("DEFINITION");
		mBLOBImage = (BLOB) mResultSet.getObject("IMAGE");
		
		try
		{
			// LOB positions start at 1; a read failure leaves the definition null.
			mSVGData = new StringBuffer(mCLOBSVG.getSubString(1, (int) mCLOBSVG.length()));
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			mSVGData = null;
		}
		
		if (mBLOBImage == null)
		{
			mImageData = null;
			return;
		}
		
		try
		{
			// This also covers the empty BLOB insert leaves when no image was given.
			if (mBLOBImage.length() < 5)			// Image data shorter than 5 bytes is treated as absent.
			{
				mImageData = null;
				return;
			}
			mImageData = mBLOBImage.getBytes(1, (int) mBLOBImage.length());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			mImageData = null;
		}
	}
}
