package oracle.sdovis.style;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyleRowData;
import oracle.sdovis.StyleStore;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.util.Util;

/**
 * Reads styles and TrueType fonts from the ALL_SDO_STYLES view. Each lookup loads one row into
 * this instance's fields, and misses are remembered to hold off repeated queries.
 */
public class AllStyleTable extends StyleTable implements StyleStore {

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /** the owner name */
  String mOwner = null;

  /** the name */
  String mName = null;

  /** the type */
  int mType = 0;

  /** the description */
  String mDescription = null;

  /** the definition in svg format */
  StringBuffer mSVGData = null;

  /** the bitmap image data */
  byte[] mImageData = null;

  /** the jgeometry, not used in most cases */
  JSDOGeometry mGeometry = null;

  /**
   * Hashtable to keep track of styles that have not been found in all_sdo_styles table; the key of the hashtable is
   * the lower-cased "owner__name" and each entry is an AllStyleTable.MissingStyleEntry
   */
  Hashtable stylesNotFound = null;

  private Clob mCLOBSVG;

  private Blob mBLOBImage;

  // STYLE interface implemented methods
  @Override
  public int getType() {
    return mType;
  }

  @Override
  public String getDescription() {
    return mDescription;
  }

  @Override
  public String getName() {
    return mName;
  }

  public String getLogin() {
    return mUser;
  }


  @Override
  public StringBuffer getDefinition() {
    return mSVGData;
  }


  @Override
  public byte[] getImageData() {
    return mImageData;
  }

  @Override
  public JSDOGeometry getGeometry() {
    return mGeometry;
  }

  /**
   * The tableName argument is not used; this table always reads ALL_SDO_STYLES.
   */
  public AllStyleTable(String dataSrc, String tableName) throws SQLException {
    super(dataSrc, "ALL_SDO_STYLES");
  }


  /**
   * Returns a Style object corresponding to the provided name or owner:name
   * 
   * @param name the input parameter
   * @return the Style object
   * @throws DataException
   */
  // If the style is stored in a different schema (name format: schema:stylename) the
  // current schema is not checked.
  @Override
  public Style getStyleObject(String name) throws DataException {
    try {
      if (name == null)
        return null;
      String owner = mUser;
      int idx;
      // Because the test is > 0, a leading colon is not taken as an owner prefix. Only the first
      // colon splits, so "scott:a:b" gives owner "scott" and name "a:b". An explicit owner turns
      // off the current schema check.
      if (name.indexOf(':') > 0) {
        idx = name.indexOf(':');
        owner = name.substring(0, idx);
        name = name.substring(idx + 1, name.length());
        return getStyleObject(name, owner, false);
      } else {
        return getStyleObject(name, owner, true);
      }

    } catch (OMSException ex) {
      log.severe(ex.getMessage());
      return null;
    }
  }


  /**
   * Returns the first style that matches the name, if you know the data in the style table for a style and there are
   * multiple ones with the same name (in different owners) you should call this method that also provide the owner
   * name.
   * 
   * @param name name of the style which we want to query
   * @param owner owner name of the style which we want to query
   * @param checkCurrentSchema call the getCurrentSchema method to check if the current schema is different from owner
   *        (in order to get always the style of the session user)
   * @return the Style object
   * @throws DataException
   * @throws OMSException
   */
  public Style getStyleObject(String name, String owner, boolean checkCurrentSchema) throws DataException, OMSException {
    if (name == null)
      return null;

    // Returns null without touching the database while this name is inside its one-minute miss
    // window.
    if (!shouldQueryTheStyle(name, owner))
      return null;

    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      conn = DSUtil.getDBConnection(mDataSource, null);
      String sql;
      String currentSchema = owner; // in order to manage the set CURRENT_SCHEMA
      // When requested, the session's current schema replaces the owner in the query, falling back
      // to the owner when it cannot be read.
      if (checkCurrentSchema) {
        currentSchema = Util.getCurrentSchema(conn, null);
        if (currentSchema == null)
          currentSchema = owner;
      }

      sql = "select * from all_sdo_styles where name=? and owner=?";
      ps = conn.prepareStatement(sql);
      // Name and owner are upper-cased before binding, so only upper-case values in the view can
      // match.
      ps.setString(1, name.toUpperCase());
      ps.setString(2, currentSchema.toUpperCase());
      rs = ps.executeQuery();

      if (!rs.next()) {
        log.warning("Cannot find style named " + name + " of " + currentSchema + " in all_sdo_styles");
        if (stylesNotFound == null)
          stylesNotFound = new Hashtable();
        recordMissingEntry(name, currentSchema);
        return null;
      }
      removeFromStylesNotFound(name, currentSchema);
      updateLocalData(rs);
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataException(e);
    } finally {
      try {
        // Each resource is closed in its own try so that a failure closing one does not skip the
        // others.
        if (rs != null)
          rs.close();
      } catch (SQLException e) {
      }
      try {
        if (ps != null)
          ps.close();
      } catch (SQLException e) {
      }
      try {
        if (conn != null)
          conn.close();
      } catch (SQLException e) {
      }
    }
    // The style is built from the fields that updateLocalData just filled on this instance, after
    // the connection has been closed.
    String description = mDescription;
    Style style = StyleFactory.createStyleObject(mType, getDefinition().toString(), mImageData);

    if (style != null) {
      style.getModel().setDescription(description);
    }
    return style;
  }


  @Override
  public TruetypeFont getTTFont(String name) throws DataException {
    if (name == null)
      return null;
    String owner = mUser;
    Font font = null;
    int idx;
    if (name.indexOf(':') > 0) {
      idx = name.indexOf(':');
      owner = name.substring(0, idx);
      name = name.substring(idx + 1, name.length());
    }

    return getTTFont(name, owner);


  }


  /**
   * Returns the truetype font object that matches the provided name (and owner)
   * 
   * @param name the font name
   * @param owner the font owner
   * @return the truetype font object
   * @throws DataException
   */
  @Override
  public TruetypeFont getTTFont(String name, String owner) throws DataException {
    if (name == null || owner == null)
      return null;

    if (!shouldQueryTheStyle(name, owner))
      return null;

    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      String sql = "select * from all_sdo_styles where name=? and type='TTF' and owner=?";
      conn = DSUtil.getDBConnection(mDataSource, null);
      ps = conn.prepareStatement(sql);
      ps.setString(1, name.toUpperCase());
      ps.setString(2, owner.toUpperCase());
      rs = ps.executeQuery();
      if (!rs.next()) {
        log.warning("Cannot find TTF font named " + name + " of " + owner + " in " + mTableName);
        // A miss is recorded under the owner as passed, the same key the skip check uses for this
        // method.
        recordMissingEntry(name, owner);
        return null;
      }
      removeFromStylesNotFound(name, owner);
      updateLocalData(rs);
    } catch (SQLException e) {
      e.printStackTrace(System.err);
      throw new DataException(e);
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (SQLException e) {
      }
      try {
        if (ps != null)
          ps.close();
      } catch (SQLException e) {
      }
      try {
        if (conn != null)
          conn.close();
      } catch (SQLException e) {
      }
    }

    // we got the data, create the truetype font
    TruetypeFont ttf = new TruetypeFont();
    ttf.setName(mName);
    ttf.setDescription(mDescription);
    ttf.setFontData(mImageData);
    Font font = null;
    try {
      // Any failure to parse the font data ends in a DataException; write errors below are caught
      // separately.
      ByteArrayInputStream bais = new ByteArrayInputStream(mImageData);
      font = Font.createFont(Font.TRUETYPE_FONT, bais);
      ttf.setFont(font);
      // now write the font to the data source's temporary directory
      if (mDataSource != null) {
        DataSourceI dsi = DSManager.get(mDataSource);
        if (dsi != null) {
          String tempDir = dsi.getTemporaryDirectory();
          if (tempDir != null) {
            // The prefix of data source, owner and "_-_" is lower-cased, while the font name keeps
            // its case with spaces turned into "-_-". tempDir is joined without a separator, so it
            // must end with one. With data source "mvdemo", owner "SCOTT", font "Arial Bold" and
            // tempDir "/tmp/" the file is "/tmp/mvdemo_scott_-_Arial-_-Bold.ttf".
            String fname = mDataSource + "_" + owner + "_-_";
            String tfname = font.getFontName().replaceAll(" ", "-_-");
            fname = tempDir + fname.toLowerCase() + tfname + ".ttf";

            // now save to disk if not already there
            try {
              File f = new File(fname);
              // An existing file is kept as is, so a given file name is written only once per
              // temporary directory.
              if (!f.exists()) {
                FileOutputStream fout = new FileOutputStream(fname);
                fout.write(this.mImageData);
                fout.close();
                log.finest("TTF file [" + tfname + "] has been saved on temporary directory ["
                    + tempDir + "]");
              }
            } catch (Exception ex) {
              // A failed write is only logged; the font is still returned.
              log.warning("Unable to write temporary TTF file [" + fname + "]");
              log.warning(ex.getMessage());
            }
          }
        }
      }
      return ttf;
    } catch (Exception e) {
      e.printStackTrace(System.err);
      throw new DataException(e);
    }
  }

  @Override
  protected void finalize() {
    try {
      // Releases whatever the parent table holds; errors are ignored.
      super.close();
    } catch (SQLException e) {
    }
  }


  /**
   * update local data based on a resultset
   * 
   * @param rs the resultset
   * @throws SQLException
   */
  protected void updateLocalData(ResultSet rs) throws SQLException {
    mName = rs.getString("NAME");
    mOwner = rs.getString("OWNER");
    String typeName = rs.getString("TYPE");
    mType = StyleUtils.getTypeCodeFromName(typeName);
    mDescription = rs.getString("DESCRIPTION");
    mCLOBSVG = rs.getClob("DEFINITION");
    mBLOBImage = rs.getBlob("IMAGE");

    try {
      // JDBC LOB positions start at 1, and the length is cast to int so the whole definition is
      // read in one call. A read failure leaves mSVGData null.
      mSVGData = new StringBuffer(mCLOBSVG.getSubString(1, (int) mCLOBSVG.length()));
    } catch (SQLException e) { // meaning there is no svg image data
      e.printStackTrace();
      mSVGData = null;
    }

    if (mBLOBImage == null) {
      mImageData = null;
      return;
    }

    try {
      // An image shorter than 5 bytes is treated as no image.
      if (mBLOBImage.length() < 5) {
        mImageData = null;
        return;
      }

      mImageData = mBLOBImage.getBytes(1, (int) mBLOBImage.length());

    } catch (SQLException e) { // meaning there is no png image data
      e.printStackTrace();
      mImageData = null;
    }

  }

  /**
   * update local data based on the current result set of this table
   * 
   * @throws java.sql.SQLException
   */
  @Override
  protected void updateLocalData() throws SQLException {
    updateLocalData(mResultSet);
  }


  @Override
  public int update() throws SQLException {
    // Rows are only read through this class; update, insert and delete always throw.
    throw new SQLException("update not supported on ALL_SDO_STYLES");
  }


  @Override
  public int insert() throws SQLException {
    throw new SQLException("insert not supported on ALL_SDO_STYLES");
  }


  @Override
  public int delete() throws SQLException {
    throw new SQLException("delete not supported on ALL_SDO_STYLES");
  }

  // ==============================================================

  @Override
  public List getStyleNames(String type) {
    List res = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    try {
      conn = DSUtil.getDBConnection(mDataSource, null);
      // With no connection the result is null rather than an empty list. After a later exception
      // the rows read so far are returned.
      if (conn == null) {
        return null;
      } else {
        res = new ArrayList();
        String owner = mUser;
        String query, q1, q2;
        q1 = "select name from all_sdo_styles where owner=? order by name";
        q2 = "select name from all_sdo_styles where owner=? and type=? order by name";
        query = (type == null) ? q1 : q2;
        stmt = conn.prepareStatement(query);
        // Unlike the single-style lookups, the owner is bound as given, without upper-casing.
        stmt.setString(1, owner);
        if (type != null)
          stmt.setString(2, type);
        rs = stmt.executeQuery();
        while (rs.next()) {
          res.add(rs.getString(1));
        }
      }
    } catch (Exception e) {
      log.severe(e.getMessage());
      return res;
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if (stmt != null)
          stmt.close();
      } catch (SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if (conn != null)
          conn.close();
      } catch (SQLException e) {
      }
    }

    return res;
  }



  @Override
  public List getStyleNamesAndTypes(String[] types, Integer offset, Integer limit, boolean full) {
    List res = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    try {
      conn = DSUtil.getDBConnection(mDataSource, null);
      if (conn == null) {
        return null;
      } else {
        res = new ArrayList();
        String owner = mUser;
        String query, q1;
        // paged query based on rownum
        if (full)
          q1 =
              "select name, type, description, definition, image, geometry from  " + " (select sub.*, rownum r from  "
                  + "  (select * from all_sdo_styles where owner=? ";
        else
          q1 =
              "select name, type  from  " + " (select name, type, rownum r from  "
                  + "  (select name, type from all_sdo_styles where owner=? ";
        if (types != null && types.length > 0) {
          q1 += "and (";
          for (int i = 0; i < types.length; i++) {
            if (i == 0)
              q1 += "type=?";
            else
              q1 += " or type=?";

          }
          q1 += ") ";
        }
        // Rownum is assigned outside the ordered subquery, so r numbers the rows in name order and
        // paging follows that order.
        if (full)
          q1 += " order by name asc) sub " + ") where r > ?";
        else
          q1 += " order by name asc))" + " where r > ?";
          
        if (limit != null)
          q1 += " and r <= ?";
        query = q1;
        stmt = conn.prepareStatement(query);
        stmt.setString(1, owner);
        int i = 2;
        if (types != null && types.length > 0) {
          // Parameter 1 is the owner and the types fill 2 through types.length + 1; i ends one
          // past the last type, which is where the offset goes.
          for (; i - 2 < types.length; i++) {
            stmt.setString(i, types[i - 2]);
          }
        }
        if (offset == null)
          offset = 0;
        // The offset is exclusive and the upper bound is offset + limit, so offset 20 with limit
        // 10 returns rows 21 to 30. Both are bound as strings, and a null offset counts as 0.
        stmt.setString(i, offset + "");
        if (limit != null)
          stmt.setString(i + 1, (offset + limit) + "");
        rs = stmt.executeQuery();
        while (rs.next()) {
          if (full) {
            // Null columns are written as the text "null", the image bytes as Arrays.toString
            // output, and fields are joined by " :: ".
            res.add((rs.getString(1) == null ? "null" : rs.getString(1)) + " :: " + (rs.getString(2) == null ? "null" : rs.getString(2)) + " :: " + (rs.getString(3) == null ? "null" : rs.getString(3)) + " :: " + (rs.getString(4) == null ? "null" : rs.getString(4)) + " :: " + (rs.getBytes(5) == null ? "null" : Arrays.toString(rs.getBytes(5))) + " :: " + (rs.getString(6) == null ? "null" : rs.getString(6)));
          } else
            res.add(rs.getString(1) + " :: " + rs.getString(2));
        }
      }
    } catch (Exception e) {
      log.severe(e.getMessage());
      return res;
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if (stmt != null)
          stmt.close();
      } catch (SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if (conn != null)
          conn.close();
      } catch (SQLException e) {
      }
    }
    return res;
  }



  /**
   * return a list of Names and Types of styles owned by the user in the ALL_SDO_STYLES view
   * 
   * @param types the style types to include, or null for all types
   * @return a List of Strings "name:type"
   */
  @Override
  public List getStyleNamesAndTypes(String[] types) {
    List res = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    try {
      conn = DSUtil.getDBConnection(mDataSource, null);
      if (conn == null) {
        return null;
      } else {
        res = new ArrayList();
        String owner = mUser;
        String query, q1;
        q1 = "select name, type from all_sdo_styles where owner=? ";
        if (types != null && types.length > 0) {
          q1 += "and (";
          for (int i = 0; i < types.length; i++) {
            if (i == 0)
              q1 += "type=?";
            else
              q1 += " or type=?";

          }
          q1 += ") ";
        }
        q1 += " order by name";
        query = q1;
        stmt = conn.prepareStatement(query);
        stmt.setString(1, owner);
        if (types != null && types.length > 0) {
          for (int i = 0; i < types.length; i++) {
            stmt.setString(2 + i, types[i]);
          }
        }
        rs = stmt.executeQuery();
        while (rs.next()) {
          // Each entry is "name:type".
          res.add(rs.getString(1) + ":" + rs.getString(2));
        }
      }
    } catch (Exception e) {
      log.severe(e.getMessage());
      return res;
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if (stmt != null)
          stmt.close();
      } catch (SQLException se) {
        log.severe(se.getMessage());
      }
      try {
        if (conn != null)
          conn.close();
      } catch (SQLException e) {
      }
    }
    return res;
  }

  @Override
  public StyleRowData getStyleData(String name) throws DataException {
    if (name == null)
      return null;

    String owner = mUser;
    int idx;
    if (name.indexOf(':') > 0) {
      idx = name.indexOf(':');
      owner = name.substring(0, idx);
      name = name.substring(idx + 1, name.length());
      return getStyleData(name, owner, false);
    } else {
      return getStyleData(name, owner, true);
    }

  }

  /**
   * Returns the style data of the first style that matches the name, this differs from getStyleObject in two ways,
   * first this returns all the data in style table so it contains the image data but style object does not
   * since style options do not require it, second in this one you can specify the owner so that when you know there
   * are 2 styles with the same name you can get the one you want.
   * 
   * @param name style (or ttf font) name
   * @param owner owner name (who owns the style)
   * @param checkCurrentSchema call getCurrentSchema in order to get the style belonging to session user
   * @return the style data
   * @throws DataException
   */
  public StyleRowData getStyleData(String name, String owner, boolean checkCurrentSchema) throws DataException {
    if (name == null)
      return null;

    if (!shouldQueryTheStyle(name, owner))
      return null;

    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      conn = DSUtil.getDBConnection(mDataSource, null);
      String sql;
      String currentSchema = owner; // in order to manage the set CURRENT_SCHEMA

      // use the session's current schema instead of the given owner when requested
      if (checkCurrentSchema) {
        currentSchema = Util.getCurrentSchema(conn, null);
        if (currentSchema == null)
          currentSchema = owner;
      }
      sql = "select * from all_sdo_styles where name=? and owner=?";
      ps = conn.prepareStatement(sql);
      ps.setString(1, name.toUpperCase());
      ps.setString(2, currentSchema.toUpperCase());
      rs = ps.executeQuery(); // executing the query

      if (!rs.next()) {
        log.warning("Cannot find style named " + name + " of " + currentSchema + " in all_sdo_styles");
        recordMissingEntry(name, currentSchema);
        return null;
      }
      removeFromStylesNotFound(name, currentSchema);
      updateLocalData(rs); // updating local data of the class (for AllStyleTable)

      // Unlike getStyleObject, the caller gets the raw row values, including the image bytes and
      // the type name.
      StyleRowData row = new StyleRowData();
      row.name = mName;
      row.description = mDescription;
      row.definition = mSVGData.toString();
      // updateLocalData does not set mGeometry, so the row carries whatever the field already
      // holds.
      row.geometry = mGeometry;
      row.image = mImageData;
      row.type = StyleUtils.getTypeNameFromCode(mType);
      return row;
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataException(e);
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (SQLException e) {
      }
      try {
        if (ps != null)
          ps.close();
      } catch (SQLException e) {
      }
      try {
        if (conn != null)
          conn.close();
      } catch (SQLException e) {
      }
    }


  }


  // ==============================================================

  private String getKey(String styleName, String dbOwner) {
    // Keys are lower-cased so the miss table ignores case; owner "MDSYS" and name "Red" give
    // "mdsys__red", and a null owner gives just "red".
    return (dbOwner == null) ? styleName.toLowerCase() : dbOwner.toLowerCase() + "__" + styleName.toLowerCase();
  }

  // a missing style is queried again only after one minute has passed since the last attempt
  private boolean shouldQueryTheStyle(String styleName, String dbOwner) {
    if (stylesNotFound == null) {
      return true;
    }
    long t = System.currentTimeMillis();

    String key = getKey(styleName, dbOwner);
    Object o = stylesNotFound.get(key);
    if (o == null) {
      return true;
    }
    MissingStyleEntry mse = (MissingStyleEntry) o;
    long t2 = mse.lastAttempt;
    // A missing style is queried again only when more than 60000 ms have passed since the last
    // attempt. A refused check leaves lastAttempt as it is.
    if (t - t2 > (1000 * 60)) {
      return true;
    } else {
      return false;
    }
  }

  private void recordMissingEntry(String styleName, String dbOwner) {
    long t = System.currentTimeMillis();

    String key = getKey(styleName, dbOwner);
    MissingStyleEntry mse = new MissingStyleEntry(t);
    if (stylesNotFound == null) {
      stylesNotFound = new Hashtable();
    }
    stylesNotFound.put(key, mse);
  }

  private void removeFromStylesNotFound(String styleName, String dbOwner) {
    if (stylesNotFound != null) {
      String key = getKey(styleName, dbOwner);
      stylesNotFound.remove(key);
    }
  }

  /**
   * Holds only the time of the last miss for one key.
   */
  class MissingStyleEntry {
    long lastAttempt; // time in milliseconds

    public MissingStyleEntry(long time) {
      lastAttempt = time;
    }
  }


}
