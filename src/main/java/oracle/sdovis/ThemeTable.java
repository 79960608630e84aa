/*
 * Reads rows of a theme table (name, description, base table, geometry column and an XML
 * styling-rules CLOB), turns a row into a typed ThemeDefinition, and writes the fields back. A
 * read loads the row into the instance fields. Unless the rules name a WFS, WMS, WMTS or custom
 * type, it then looks up the SRID in spatial metadata. parseStylingRules then fills the shared
 * commonAttrs from the XML and dispatches on theme_type to one builder per type. The builders read
 * commonAttrs, mSRID and the base-table fields, so their inputs are always those of the last theme
 * loaded or parsed on this instance. insert, update and delete each run in one transaction, and
 * the list methods query names, types and base tables.
 */
package oracle.sdovis;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.GeoRasterBitmapMask;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.theme.AnnotationTextThemeDefinition;
import oracle.sdovis.theme.CommonThemeAttrs;
import oracle.sdovis.theme.CustomGeomThemeDefinition;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.theme.GeoRasterThemeDefinition;
import oracle.sdovis.theme.ImageThemeDefinition;
import oracle.sdovis.theme.LRSThemeDefinition;
import oracle.sdovis.theme.NetworkThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.theme.TopologyThemeDefinition;
import oracle.sdovis.theme.VectorThemeDefinition;
import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.theme.WMSMapThemeDefinition;
import oracle.sdovis.theme.WMTSThemeDefinition;
import oracle.sdovis.util.DBTable;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.VirtualMosaicParameters;
import oracle.sdovis.util.WSAuthenticator;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.security.ChecksumHelper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ThemeTable.java provides an interface for access to spatial themes defined in
 * a database table, as well as maintaining the theme info.
 */
public class ThemeTable extends DBTable implements ThemeStore 
{
    /**
     * One logger for all instances. The read and parse paths log failures here and return null
     * instead of throwing. insert and update roll back and rethrow their SQLException, and delete
     * lets it propagate.
     */
    private static transient Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );

    /**
     * Fields of the theme currently held by this instance. mBaseTableOwner is the upper-cased text
     * before the first dot of the base table, or null when there is no owner prefix. getSrid uses
     * it to choose between the prefix and the connection's user or schema as the metadata OWNER.
     */
    private String mName, mDescription, mBaseTable,mBaseTableOwner,mSpatialColumn;
    /**
     * Raw styling-rules XML. It is null after a failed CLOB read in updateLocalData, and
     * getThemeDefinition then returns null. delete empties this buffer in place rather than
     * replacing it, so a buffer handed in by a caller is emptied too.
     */
    private StringBuffer mStylingRulesData;
    /**
     * SRID of the geometry column. It is 0 when metadata is missing or the lookup fails, and most
     * builders pass it on unchanged.
     */
    private int mSRID;

    /**
     * Attributes common to all types, filled from the XML by parseStylingRules before any builder
     * runs. getWFSTheme also writes keyColumn here, so later readers on this instance see that
     * value until commonAttrs is filled again.
     */
    private CommonThemeAttrs commonAttrs = new CommonThemeAttrs();

    /**
     * Set by getSrid and getSridFromUser and copied to the definition as its metadata-registered
     * flag. For web-service and custom types no lookup runs, so the flag keeps whatever an earlier
     * lookup on this instance left, or false on a fresh instance.
     */
    private boolean metadataExists = false;

    /**
     * Starts with no theme loaded. The text fields are null and the SRID is 0. The styling buffer
     * is empty but not null, so getStylingRules returns "" until rules are set or read.
     */
    public ThemeTable(String dataSrc, String themeTableName)
    {
        super(dataSrc, themeTableName);
        mName = mDescription = mBaseTable = mSpatialColumn = null;
    mSRID = 0;
        mStylingRulesData = new StringBuffer(4096);
    }

    /**
     * Returns all theme names, or only those whose description contains descriptionTag, using LIKE
     * with % on both sides. For example, the tag "roads" matches the description "main roads
     * layer". Any % or _ inside the tag still acts as a LIKE wildcard. Rows with a null name are
     * dropped, and an SQLException yields null rather than an empty list.
     */
    public List getThemeNames(String descriptionTag) {
        PreparedStatement pstmt = null;
        List names=new ArrayList(32);
        try {
            // The cast assumes the source registered under this name is database-backed. The
            // connection goes into the shared mConnection field, which each call overwrites.
            AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(
                mDataSource);
            mConnection = ds.getConnection();

            // A null or empty tag means no filter, so every row's name is returned.
            if (descriptionTag != null && descriptionTag.length() != 0) {
                pstmt = mConnection.prepareStatement(
                    "select name from " + mTableName +
                    " where description like ?");
                pstmt.setString(1, "%" + descriptionTag + "%");
            }
            else
                pstmt = mConnection.prepareStatement(
                    "select name from " + mTableName);
            // query runs the statement, and the rows are then read from mResultSet.
            query(pstmt);

            while(mResultSet.next()) {
                String name = mResultSet.getString(1);
                if (name != null) {
                  names.add(name);
                }
            }
        }
        catch (SQLException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            e.printStackTrace(System.err);
            return null;
        }
        finally {
            // Runs on the null-return path too. Close errors are swallowed so they cannot replace
            // the result or the original failure.
            try {
                if (pstmt != null)
                    pstmt.close();
                closeQuery();
            }
            catch(SQLException e1) {}
        }

        return names;
    }

    /**
     * Returns "name:type" strings in name order, filtered by text matches on the styling_rules
     * column. For types {"geometry","WMS"} the query becomes "... where styling_rules not like
     * '%theme_type=%' or styling_rules like '%theme_type="geometry"%' or styling_rules like ?
     * order by name", with the single parameter %theme_type="wms"%. A null or empty array means no
     * filter. The type of each row is then read from its parsed XML, not from the filter.
     */
    public List getThemeNamesAndTypes(String[] types) {
        PreparedStatement pstmt = null;
        List results = new ArrayList(32);
        // Holds bind values only for non-geometry types. They are added in the same order as their
        // ? placeholders are appended, so index i binds placeholder i+1.
        List<String> typeParams = new ArrayList<>();
        String query = "select name,styling_rules from " + mTableName;
        if (types != null && types.length > 0) 
        {
          query+=" where ";
          for (int i=0;i<types.length;i++) 
          {
            // The OR separator goes before every term except the first.
            if (i>0) query+=" or ";
            // styling rules without a theme_type are geometry themes as well
            if (types[i].equalsIgnoreCase("geometry"))
              query+="styling_rules not like '%theme_type=%' or styling_rules like '%theme_type=\"geometry\"%'";
            else
            {
              query+="styling_rules like ?";
              // The type is lower-cased before wrapping, so "WMS" in the array searches for
              // theme_type="wms" in the stored text.
              typeParams.add("%theme_type=\""+types[i].toLowerCase()+"\"%");
            }
          }
        }
        query+=" order by name";
        log.finest("Theme type query: "+query);
        try {
          AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(mDataSource);
          mConnection = ds.getConnection();
          pstmt=mConnection.prepareStatement(query);
          // Asks the driver for 50 rows per round trip. This is only a hint and does not limit the
          // result.
          pstmt.setFetchSize(50);
          for (int i=0;i<typeParams.size();i++)
            pstmt.setString(i+1, typeParams.get(i));
          query(pstmt);
          String name,type;
          log.finest("Parsing themes type in styling rules...");
          while(mResultSet.next()) {
            name = mResultSet.getString(1);
            type = null;
            // The CLOB is read whole. A read error leaves the rules null, and the row is then
            // reported with no type.
            Clob mCLOBSVG = mResultSet.getClob(2);
            StringBuffer mSVGData = null;
            try {
              // getSubString positions start at 1, and the length is cast to int to read the
              // entire value in one call.
              mSVGData = mCLOBSVG == null ? null : new StringBuffer(mCLOBSVG.getSubString(1, (int)mCLOBSVG.length()));
            }
            catch (SQLException e) {
              mSVGData = null;
            }
            if (mSVGData != null) {
              XMLDOMParser parser = new XMLDOMParser();
              boolean flag = false;
              try {
                // Parse exceptions are swallowed. An unparsable document leaves flag false, logs a
                // warning, and keeps type null.
                flag = parser.parse(mSVGData.toString());
              }
              catch(Exception ex) {}

              if (flag) {
                // Parsable rules default to "geometry". If a styling_rules element exists,
                // whatever its theme_type attribute returns replaces that default.
                type = "geometry";
                Node root = parser.getElementNode("styling_rules");
                if (root != null) {
                  type = XMLDOMParser.getAttribute(root, "theme_type");
                }
              }
              else {
                log.warning("Unable to parse styling rules for theme: "+name);
              }
            }
            if (name!=null) 
            {
              // A null type covers missing, unreadable or untyped rules. A name that already holds
              // a colon gets ":geometry" appended and any other name is returned bare. For
              // example, "a:b" becomes "a:b:geometry" and "roads" stays "roads".
              if (type==null)
              {
                //simple geometry themes, that dont have styling rules
                if (name.indexOf(":")>-1)
                  results.add(name+":geometry");
                else
                  results.add(name);
              } 
              else 
              {
                // User-defined type strings give the bare name. A type the predefined check
                // accepts gives "name:type" with the type as stored, for example "parcels:wms" if
                // "wms" passes the check.
                if (!ThemeDefinition.isValidPredefinedThemeType(type))
                {
                  //type can be any value specified by the user (can be any string, case sensitive)
                  results.add(name);
                }
                else
                {
                  results.add(name+":"+type);
                }
              }
            }
          }
        log.finest("Returned "+results.size()+" themes.");
        }
        catch (SQLException e) {
          // An SQL failure discards any partial list and returns null.
          log.log(Level.SEVERE, e.getMessage(), e);
          e.printStackTrace(System.err);
          return null;
        }
        finally {
          try {
            if (pstmt != null)
              pstmt.close();
            closeQuery();
          }
          catch(SQLException e1) {}
        }
        return results;
    }

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description)
    { mDescription = description; }
    public String getBaseTable() { return mBaseTable; }
    public void setBaseTable(String baseTable) { mBaseTable = baseTable; }
    public String getSpatialColumn() { return mSpatialColumn; }
    public void setSpatialColumn(String spatialColumn)
    { mSpatialColumn = spatialColumn; }
    /**
     * Returns null only while the buffer is null, which happens after a failed CLOB read.
     */
    public String getStylingRules() {
        return (mStylingRulesData == null ? null : mStylingRulesData.toString());
    }
    /**
     * Needs a non-null string, because the StringBuffer constructor rejects null. The new buffer
     * replaces the old one rather than appending to it.
     */
    public void setStylingRules(String stylingRules)
    { mStylingRulesData = new StringBuffer(stylingRules); }

    /**
     * Loads the named theme and builds its definition. The match is case-insensitive through
     * upper(name), so "Roads" finds a row stored as "ROADS" or "roads". A missing row, an SQL
     * error, unreadable rules or a failed parse all give null. On success, the description, fetch
     * size and scale limits from commonAttrs are copied onto the result.
     */
    public ThemeDefinition getThemeDefinition(String name) {
        PreparedStatement pstmt = null;
        try {
            AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(
                mDataSource);
            mConnection = ds.getConnection();

            String qstr="SELECT * FROM " + mTableName + " WHERE upper(name)=?";
            pstmt = mConnection.prepareStatement(qstr);
            // Both sides are upper-cased, so the bind value must be the upper-cased name.
            pstmt.setString(1, name.toUpperCase());
            query(pstmt);
            // Everything after the try reads instance fields such as mName, mBaseTable and
            // mStylingRulesData. Those must already hold the matched row's values when next()
            // returns true, because the result set is closed in finally below.
            if (!next()) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01015")
                                               + " [" + name + "]");

                return null;
            }
        }
        catch(SQLException ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);

            return null;
        }
        finally {
            try {
                if (pstmt != null)
                    pstmt.close();
                closeQuery();
            }
            catch(SQLException e1) {}
        }

        // Null here means the CLOB read failed, and no definition can be built.
        if (mStylingRulesData == null)
            return null;
        // WFS, WMS, WMTS and custom geometry themes don't look up the SRID metadata
        String srules = mStylingRulesData.toString().toLowerCase ();
        // Short-circuit order matters. getSrid runs only when none of the four types matched, and
        // getSridFromUser runs only when getSrid returns false. getSrid returns false for a
        // non-ORACLE product or an exception, not when the row is simply missing, where it returns
        // true with SRID 0.
        if ((srules.indexOf ("theme_type=\"wfs\"") < 0)
            && (srules.indexOf ("theme_type=\"wms\"") < 0)
            && (srules.indexOf ("theme_type=\"wmts\"") < 0)
            && (srules.indexOf ("theme_type=\"geom_custom\"") < 0)
            && !getSrid (name))
            getSridFromUser (name);

        // mName is used instead of the argument, so the definition carries the stored spelling of
        // the name. The SRID lookup above must finish first, because the builders read mSRID.
        ThemeDefinition td = parseStylingRules(
            mName, mBaseTable, mSpatialColumn, mStylingRulesData);

        // These values come from commonAttrs, which parseStylingRules has just filled, so they
        // must be applied after the parse.
        if (td != null) {
            // apply common parameters to theme definition
            td.setDescription(mDescription);
            td.setFetchSize(commonAttrs.fetchSize);
            td.setScaleType(commonAttrs.scaleType);
            td.setMinRenderScale(commonAttrs.minRenderScale);
            td.setMaxRenderScale(commonAttrs.maxRenderScale);
            td.setMinLabelScale(commonAttrs.minLabelScale);
            td.setMaxLabelScale(commonAttrs.maxLabelScale);
            td.setMetadataRegistered(metadataExists);
        }
        return td;
    }

    /**
     * Only the first rule whose isCompleteSQLQuery is true is converted. The remaining rules, and
     * the cache and index setup below, are skipped for that theme. Otherwise all rules feed one
     * predefined geometry theme tied to the base table.
     */
    private ThemeDefinition getGeometryTheme(String name, XMLDOMParser parser,
                                                               Node root) {
        /*
          A styling rule with a complete SQL query yields a JDBC theme.
          Otherwise we create the predefined query geometry theme.
        */
        for (int i=0; i<commonAttrs.styleRules.length; i++) {
            if (commonAttrs.styleRules[i].isCompleteSQLQuery())
              return convertToJDBCTheme(
                    name, mSpatialColumn, mSRID, commonAttrs.styleRules[i],commonAttrs.keyColumn);
        }

        // The predefined theme takes every style rule together with the base table, geometry
        // column, key column and the SRID looked up earlier.
        PredGeomThemeDefinition pgt =
            new PredGeomThemeDefinition(name, mDataSource, mBaseTable,
                                          mSpatialColumn,commonAttrs.keyColumn,
                                          commonAttrs.styleRules, mSRID);
        pgt.setCachingMode(commonAttrs.cacheMode);
        pgt.setTableAlias(commonAttrs.table_Alias);
        // identifiableColumns and identifiableNames are parallel arrays read at the same index, so
        // the names array must be at least as long as the columns array.
        if (commonAttrs.identifiableColumns != null) {
            Field[] attrs = new Field[commonAttrs.identifiableColumns.length];
            for (int i = 0; i < attrs.length; i++) {
                // setName returns the Field, which lets the constructor call and the name
                // assignment chain in one expression.
                Field col = new Field("").setName(commonAttrs.identifiableColumns[i]);
                col.setDisplayName(commonAttrs.identifiableNames[i]);
                attrs[i] = col;
            }
            pgt.setIdentifiableColumns(attrs);
        }

        // A separate connection comes from DSUtil and is closed in finally, independent of
        // mConnection. Failures are only printed. The theme is still returned with whatever was
        // set, and subRegion may stay null for createGeomGroup.
        String subRegion = null;
        Connection conn = null;
        try {
          conn = DSUtil.getDBConnection(mDataSource,null);
          subRegion = CacheMgr2.getSubRegionName(conn);
          pgt.setCacheSubRegionName(subRegion);
          pgt.populateIndexInfo(conn);
          // The index MBR is read only when populateIndexInfo found an R-tree index name.
          if (pgt.getRtreeIndexName()!=null)
            pgt.populateIndexMBR(conn,pgt.getRtreeIndexName());
        }
        catch (Exception ex) {ex.printStackTrace();}
        finally {
          if (conn!=null)
            try {conn.close();} catch(Exception e) {}
        }
        // cache mode 2 means pinned
        boolean pinned = (commonAttrs.cacheMode==VisConstants.IN_MEMORY_CACHING ? true : false);
        try {
          // Registers a cache group named by the theme's cache group name within the sub-region. A
          // failure is logged and does not stop the theme from being returned.
          CacheMgr2.createGeomGroup(subRegion, pgt.getCacheGroupName(), 0, pinned);
        }
        catch (Exception e)
        {
          log.log(Level.SEVERE, e.getMessage(), e);
        }
        // Custom tags and the resource class are applied last, after caching is configured.
        commonAttrs.updateThemeDefinitionCustomTags(pgt);
        pgt.setResourceClassName(commonAttrs.resourceClass);
        return pgt;
    }

    /**
     * Builds a dynamic geometry theme whose query is the rule's feature condition. The
     * pass-through flag, feature style, label column, label style and rendering rules all come
     * from that single rule. Identifiable columns come from commonAttrs, and the key column is set
     * only when it is non-null.
     */
    private ThemeDefinition convertToJDBCTheme(
      String name, String spatialCol, int srid, StylingRule rule, String keyColumn) {
      String query=rule.getFeatureCond();
      boolean asis=rule.isQueryPassThrough();

      DynGeomThemeDefinition dgt =  new DynGeomThemeDefinition(name, mDataSource,
                                                               query, spatialCol, srid);
      dgt.setPassthrough(asis);
      dgt.setFeatureStyleName(rule.getFeatureStyleName());
      dgt.setLabelColumn(rule.getLabelColumn());
      dgt.setLabelStyleName(rule.getLabelStyleName());
      if (commonAttrs.identifiableColumns != null) {
          Field[] attrs = new Field[commonAttrs.identifiableColumns.length];
          for (int i = 0; i < attrs.length; i++) {
              Field col = new Field("").setName(commonAttrs.identifiableColumns[i]);
              col.setDisplayName(commonAttrs.identifiableNames[i]);
              attrs[i] = col;
          }
          dgt.setIdentifiableColumns(attrs);
      }      

      // A null key column leaves the definition's own default untouched.
      if (keyColumn!=null)      
        dgt.setKeyColumn(keyColumn);

       //multiple rendering rules for dynamic geometry
      dgt.setRenderingRules(rule.getRenderingRules());

      return dgt;
  }

    /**
     * Needs both image_column and image_format. Each missing one logs its own message, and then a
     * third message is logged before null is returned. For example, a missing format alone gives
     * two messages and null.
     */
    private ThemeDefinition getImageTheme(String name, XMLDOMParser parser,
                                                            Node root) {
        // parse image theme specific attributes
        boolean imageTheme = false;
        String  imageColumn = null;
        String  imageFormat = null;
        String  imageResUnit= null;
        String  imageRes = null;
        String ic = XMLDOMParser.getAttribute(root, "image_column");
        String mf = XMLDOMParser.getAttribute(root, "image_format");
        imageResUnit = XMLDOMParser.getAttribute(root, "image_unit");
        imageRes = XMLDOMParser.getAttribute(root, "image_resolution");

        if (ic == null || ic.length() == 0) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01017")
                                           + " [" + name + "]");
        }
        if (mf == null || mf.length() == 0) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01018")
                                           + " [" + name + "]");
        }
        if (mf != null && mf.length() > 0 && ic != null && ic.length() > 0) {
            imageTheme = true;
            imageColumn = ic;
            imageFormat = mf;
            log.finest("Loading image theme " + name + "[image_column is: "+imageColumn+"] " +
                       "[image_resolution is: "+imageRes+"].");

            ImageThemeDefinition imgTd = new ImageThemeDefinition(name, mDataSource, mBaseTable,
                                                                  mSpatialColumn, commonAttrs.keyColumn,
                                                                  imageColumn, imageFormat,
                                                                  commonAttrs.styleRules, mSRID);
            // The resolution is set only when a unit is given. A missing or non-numeric
            // image_resolution makes parseDouble throw, which is logged as a warning while the
            // theme is still returned.
            if (imageResUnit != null) {
              try {
                imgTd.setImageResolution(imageResUnit, Double.parseDouble(imageRes));
              }
              catch (Exception ex) {
                log.log(Level.WARNING, ex.getMessage(), ex);
              }
            }
            commonAttrs.updateThemeDefinitionCustomTags(imgTd);
            return imgTd;
        }

        log.severe(RSBundle.getMsg("MAPVIEWER-01019")
                                       + " [" + name + "]");
        return null;
    }

    /**
     * Builds a GeoRaster theme. Each optional attribute that is blank or whitespace becomes null,
     * and non-blank ones are trimmed, so downstream code sees either a trimmed value or null,
     * never "".
     */
    private ThemeDefinition getGeoRasterTheme(String name, XMLDOMParser parser,
                                                            Node root) {
        // parse georaster theme specific attributes
        String  rasterTable = null;
        String  rasterId = null;
        String  rasterPyramid = null;
        String  rasterBands = null;
        boolean transpnodata = false;

        String raster_Table = XMLDOMParser.getAttribute(root, "raster_table");
        if (raster_Table != null && raster_Table.trim().length()<1)
            raster_Table = null;
        String raster_Id = XMLDOMParser.getAttribute(root, "raster_id");
        if (raster_Id != null && raster_Id.trim().length()<1)
            raster_Id = null;
        String raster_Pyramid = XMLDOMParser.getAttribute(root, "raster_pyramid");
        if (raster_Pyramid != null && raster_Pyramid.trim().length()<1)
            raster_Pyramid = null;
        String raster_Bands= XMLDOMParser.getAttribute(root, "raster_bands");
        if (raster_Bands != null && raster_Bands.trim().length()<1)
            raster_Bands = null;
        String imageResUnit = XMLDOMParser.getAttribute(root, "image_unit");
        if (imageResUnit != null && imageResUnit.trim().length()<1)
            imageResUnit = null;
        String imageRes = XMLDOMParser.getAttribute(root, "image_resolution");
        if (imageRes != null && imageRes.trim().length()<1)
            imageRes = null;
        String nodata=XMLDOMParser.getAttribute(root, "transparent_nodata");
        // Only "true", ignoring case and surrounding spaces, turns NODATA transparency on.
        // Anything else leaves it off.
        if (nodata!=null && nodata.trim().length()>0)
            transpnodata=nodata.trim().equalsIgnoreCase("true");
        String alpha_Band = XMLDOMParser.getAttribute(root, "alpha_band");

        if (raster_Table != null)
            rasterTable = raster_Table.trim();
        if (raster_Id != null)
            rasterId = raster_Id.trim();
        if (raster_Pyramid != null)
            rasterPyramid = raster_Pyramid.trim();
        if (raster_Bands != null)
            rasterBands = raster_Bands.trim();

        String vm = XMLDOMParser.getAttribute(root, "virtual_mosaic");
        boolean isVirtualMosaic=false;
        // Only "true", ignoring case, selects a virtual mosaic.
        if (vm!=null&&vm.equalsIgnoreCase("true"))
          isVirtualMosaic=true;

        GeoRasterThemeDefinition grt=null;
        if (isVirtualMosaic)
        {
          // The mosaic constructor takes its parameters from the parser and gets no key column,
          // raster table, id, pyramid, style rules or SRID. Only the bands are set afterwards.
          VirtualMosaicParameters vmParams=new VirtualMosaicParameters();
          vmParams.parseParameters(parser);
          grt =
              new GeoRasterThemeDefinition(name, mDataSource, mBaseTable,
                                           mSpatialColumn, vmParams);
          grt.setBands(rasterBands);
        }
        else
        {
          grt =
              new GeoRasterThemeDefinition(name, mDataSource, mBaseTable,
                                           mSpatialColumn, commonAttrs.keyColumn,
                                          rasterTable, rasterId,
                                          rasterPyramid, rasterBands,
                                          commonAttrs.styleRules, mSRID);
        }
        //alpha band id
        if (alpha_Band != null && alpha_Band.trim().length()>0) {
          try {
            // A non-numeric alpha band is logged and ignored, leaving the definition's default.
            grt.setAlphaBand(Integer.parseInt(alpha_Band));
          }
          catch (Exception ex) {
            log.log(Level.WARNING, ex.getMessage(), ex);
          }
        }
        if (imageResUnit != null) {
          try {
            // Works as in the image theme: a unit without a parsable resolution is logged and
            // skipped.
            grt.setImageResolution(imageResUnit, Double.parseDouble(imageRes));
          }
          catch (Exception ex) {log.log(Level.WARNING, ex.getMessage(), ex);}
        }

        // The mask SRID defaults to the theme SRID. An unparsable polygon_mask_srid falls back to
        // it silently.
        int pmaskSRID=this.mSRID;
        String polyMaskSRID = XMLDOMParser.getAttribute(root, "polygon_mask_srid");
        if (polyMaskSRID!=null && polyMaskSRID.trim().length()>0)
        {
          try { pmaskSRID=Integer.parseInt(polyMaskSRID); } catch (Exception ex) {pmaskSRID=this.mSRID;}
        }

        //georaster polygon masking
        String polyMask = XMLDOMParser.getAttribute(root, "polygon_mask");
        // A mask string needs more than one non-blank character and is split on commas into
        // doubles, so "0,0,10,0,10,10" gives six numbers. One bad token drops the whole mask with
        // a warning. Without such a string, the table-based mask below is used instead.
        if (polyMask!=null && polyMask.trim().length()>1)
        {
          ArrayList pts = Util.splitBy(polyMask,",");
          double coords[] = new double[pts.size()];
          boolean validcoords=true;
          for (int k=0;k<pts.size();k++)
          {
            try {
              coords[k]=Double.parseDouble((String)pts.get(k));
              }
              catch (Exception ex)
              {
                log.warning("Invalid GeoRaster polygon mask coordinates.");
                validcoords=false;
                break;
              }
          }
          if (validcoords)
          {
            grt.setPolygonMask(coords, pmaskSRID);
          }
        }
        else
        {
          // Table, column and join attributes are nulled only when they are exactly empty, so
          // whitespace-only values pass through. The condition is nulled when its trimmed form is
          // empty. setPolygonMaskFromTable is called even when every value is null.
          String pmtable=XMLDOMParser.getAttribute(root, "polygon_mask_table");
          if (pmtable!=null && pmtable.length()<1)
            pmtable=null;
          String pmcolumn=XMLDOMParser.getAttribute(root, "polygon_mask_geomcolumn");
          if (pmcolumn!=null && pmcolumn.length()<1)
            pmcolumn=null;
          String pmcond=XMLDOMParser.getAttribute(root, "polygon_mask_condition");
          if (pmcond!=null && pmcond.trim().length()<1)
            pmcond=null;
          String pmjoingeom=XMLDOMParser.getAttribute(root, "polygon_mask_joingeomcolumn");
          if (pmjoingeom!=null && pmjoingeom.length()<1)
            pmjoingeom=null;
          String pmjoingeor=XMLDOMParser.getAttribute(root, "polygon_mask_joingeorcolumn");
          if (pmjoingeor!=null && pmjoingeor.length()<1)
            pmjoingeor=null;

          grt.setPolygonMaskFromTable(pmtable, pmcolumn, pmcond, pmjoingeom, pmjoingeor);
        }

        //handle image processing
        Node oper=parser.getElementNode("operations");
        if (oper!=null)
        {
          // The operation nodes are fetched from the parser by tag name, not as children of the
          // operations node just found.
          NodeList operations =
            parser.getElementNodes("operation");
          if (operations.getLength()>0)
          {
            Vector operNames=new Vector();
            //operation, list of parameters
            Hashtable operParameters=new Hashtable();
            // Named operations are kept in document order, and unnamed ones are logged and
            // skipped. A parameter needs non-blank name and value attributes; the name is trimmed
            // and lower-cased and the value trimmed. For example, a contrast operation with
            // parameter Gain=" 2 " gives the list {"contrast"} and the map {"contrast" → {"gain" →
            // "2"}}. A repeated name keeps the last value.
            for (int i=0; i<operations.getLength(); i++)
            {
              Node nd=operations.item(i);
              String opName=XMLDOMParser.getAttribute(nd, "name");
              if (opName==null||opName.trim().length()<1)
                log.info("Theme operation name must be defined.");
              else
              {
                log.finer("Operation name: "+opName);

                operNames.add(opName);

                NodeList childs=nd.getChildNodes();
                if (childs!=null && childs.getLength()>0)
                {
                  Hashtable parameters=new Hashtable();
                  for (int k=0; k<childs.getLength(); k++)
                  {
                    Node child=childs.item(k);
                    String parname=XMLDOMParser.getAttribute(child, "name");
                    if (parname==null || parname.trim().length()<1)
                      continue;
                    String value=XMLDOMParser.getAttribute(child, "value");
                    if (value==null || value.trim().length()<1)
                      continue;
                    log.finer("Parameter name: "+parname.trim());
                    log.finer("Parameter value: "+value.trim());
                    parameters.put(parname.trim().toLowerCase(),value.trim());
                  }
                  // An operation with no usable parameters stays in the name list but gets no map
                  // entry.
                  if (parameters.size()>0)
                    operParameters.put(opName,parameters);
                }
              }
            }//for operations

            // setImageProcess may receive null for either argument: null names when none were
            // named, and null parameters when no operation had any.
            String[] opNames=null;
            if (operNames.size()>0)
              opNames=(String[]) operNames.toArray(new String [operNames.size()]);
            if (operParameters.size()==0)
              operParameters=null;
            grt.setImageProcess(opNames, operParameters);
          }
        }//operations

        //handle image mask
        Node imgmasks=parser.getElementNode("bitmap_masks");
        if (imgmasks!=null)
        {
          // Like the operations, the mask nodes are fetched by tag name across the document.
          NodeList masks =
            parser.getElementNodes("mask");
          if (masks.getLength()>0)
          {
            Vector imasks=new Vector();
            // A mask needs a numeric raster_id, a non-blank raster_table and a list of integer
            // layers. Otherwise it is skipped with a warning, and the loop goes on to the next
            // mask.
            for (int i=0; i<masks.getLength(); i++)
            {
              Node nd=masks.item(i);
              String rid=XMLDOMParser.getAttribute(nd, "raster_id");
              if (rid==null||rid.trim().length()<1)
                log.warning("Image mask raster id must be defined. Mask "+i+" ignored.");
              else
              {
                int rasterid=-1;
                try {
                  rasterid=Integer.parseInt(rid);
                }
                catch (Exception e)
                {
                  log.warning("Image mask raster id must be numeric. Mask "+i+" ignored.");
                  continue;
                }
                String rdt=XMLDOMParser.getAttribute(nd, "raster_table");
                if (rdt==null||rdt.trim().length()<1)
                {
                  log.warning("Image mask raster data table name must be defined. Mask "+i+" ignored.");
                  continue;
                }

                GeoRasterBitmapMask geormask=new GeoRasterBitmapMask();
                geormask.setRasterId(rasterid);
                geormask.setRasterDataTableName(rdt.trim());

                int layers[]=null;
                // Mapping defaults are 0 and 255. Out-of-range or unparsable values go back to
                // these defaults, so zeromapping="300" gives 0 and onemapping="x" gives 255.
                int zeroMap=0;
                int oneMap=255;
                String imgMaskLayers = XMLDOMParser.getAttribute(nd, "layers");
                if (imgMaskLayers!=null && imgMaskLayers.trim().length()>0)
                {
                  // "1,2,3" gives layers {1,2,3}. One bad token nulls the array, and the mask is
                  // then dropped.
                  ArrayList pts = Util.splitBy(imgMaskLayers,",");
                  layers = new int[pts.size()];
                  for (int k=0;k<pts.size();k++)
                  {
                    try {
                      layers[k]=Integer.parseInt((String)pts.get(k));
                    }
                    catch (Exception ex)
                    {
                      log.warning("Invalid GeoRaster image mask layers.");
                      layers=null;
                      break;
                    }
                  }
                  if (layers!=null)
                  {
                    geormask.setLayers(layers);
                    //zero mapping & one mapping
                    String zeroMapping = XMLDOMParser.getAttribute(nd, "zeromapping");
                    if (zeroMapping!=null && zeroMapping.trim().length()>0)
                    {
                      try {
                        int zmap=Integer.parseInt(zeroMapping);
                        if (zmap<0||zmap>255)
                        {
                          log.warning("Invalid zero mapping value. Must be between 0-255. Assuming value equal 0.");
                          zmap=0;
                        }
                        zeroMap=zmap;
                      }
                      catch (Exception ex)
                      {
                        log.warning("Invalid zero mapping value. Assuming value equal 0.");
                        zeroMap=0;
                      }
                    }
                    String oneMapping = XMLDOMParser.getAttribute(nd, "onemapping");
                    if (oneMapping!=null && oneMapping.trim().length()>0)
                    {
                      try {
                        int zmap=Integer.parseInt(oneMapping);
                        if (zmap<0||zmap>255)
                        {
                          log.warning("Invalid one mapping value. Must be between 0-255. Assuming value equal 255.");
                          zmap=255;
                        }
                        oneMap=zmap;
                      }
                      catch (Exception ex)
                      {
                        log.warning("Invalid one mapping value. Assuming value equal 255.");
                        oneMap=255;
                      }
                    }
                    geormask.setZeroMapping(zeroMap);
                    geormask.setOneMapping(oneMap);

                    imasks.add(geormask);
                  }
                  else
                  {
                    log.warning("Mask layers must be defined. Mask ignored.");
                  }
                }
                else
                  log.warning("Mask layers must be defined. Mask ignored.");
              }//if
            }//for masks
            // Masks are set only when at least one passed every check, so an all-invalid list
            // leaves the definition without masks.
            if (imasks.size()>0)
              grt.setBitmapMasks((GeoRasterBitmapMask []) imasks.toArray(new GeoRasterBitmapMask [imasks.size()]));
          }
        }//bitmap masks

        // Custom tags are applied before the NODATA, reprojection and interpolation settings that
        // follow.
        commonAttrs.updateThemeDefinitionCustomTags(grt);

        grt.setNODATATransparent(transpnodata);

        // The reprojection mode is passed on as trimmed text without validation.
        String reproj=XMLDOMParser.getAttribute(root, "reproj_mode");
        if (reproj!=null && reproj.trim().length()>0)
          grt.setReprojectionMode(reproj.trim());
        
        String filter = XMLDOMParser.getAttribute(root, "filter_reproj");
        if (filter!=null && filter.trim().length()>0)
        {
          // Filtering is only ever switched on here. Values other than "true" leave the
          // definition's default.
          if (filter.trim().equalsIgnoreCase("true"))
            grt.setFilterReprojectionResult(true);
        }

        String interpHint = XMLDOMParser.getAttribute(
            root, "render_interpolation_hint");

        if (interpHint != null && interpHint.trim().length() > 0)
        {
             grt.setRenderInterpolationHint(interpHint.trim());
        }

        return grt;
    }

    /**
     * network_name is required. network_level defaults to 1, and a non-numeric value also gives 1.
     */
    private ThemeDefinition getNetworkTheme(String name, XMLDOMParser parser,
                                                              Node root) {
        int netLevel = 1;
        String networkName = null;

        networkName = XMLDOMParser.getAttribute(root, "network_name");
        String networkLevel = XMLDOMParser.getAttribute(root, "network_level");
        if (networkName == null || networkName.length() < 1) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01020")
                                           + " [" + name + "]");

            return null;
        }

        if (networkLevel != null && networkLevel.length() > 0) {
            try {
                netLevel = Integer.parseInt(networkLevel);
            }
            catch(Exception e) { netLevel = 1; }
        }

        // Unlike the table-based types, a network theme is not given the base table or geometry
        // column. It is built from the network name, level, style rules, SRID and cache mode.
        NetworkThemeDefinition ntd =
                new NetworkThemeDefinition(
                    name, mDataSource, networkName, netLevel,
                    commonAttrs.styleRules, mSRID, commonAttrs.cacheMode);

        commonAttrs.updateThemeDefinitionCustomTags(ntd);
        return ntd;
    }

    private ThemeDefinition getTopologyTheme(String name, XMLDOMParser parser,
                                                               Node root) {
        // topology_name is required. Its absence logs a message and returns null.
        String topologyName = XMLDOMParser.getAttribute(root, "topology_name");
        if (topologyName == null || topologyName.length() < 1) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01021")
                                           + " [" + name + "]");

            return null;
        }
        TopologyThemeDefinition ttd =
                new TopologyThemeDefinition(
                    name, mDataSource, topologyName, mBaseTable,
                    mSpatialColumn, commonAttrs.keyColumn, commonAttrs.styleRules, mSRID, commonAttrs.cacheMode);

        // The view settings apply only when topo_view_info exists. The name and column elements
        // are then looked up across the whole document, and each value is the node value of the
        // element's first child. Both must be non-blank, or neither is set.
        Node viewNode = parser.getElementNode("topo_view_info");
        Node nl=null;
        NodeList children;
        if (viewNode!=null)
        {
          String vname=null;
          String vcolumn=null;
          nl=parser.getElementNode("topo_view_name");
          if (nl!=null)
          {
            children = nl.getChildNodes();
            if (children!=null && children.getLength()>0)
            {
              vname=children.item(0).getNodeValue();
              if (vname!=null && vname.trim().length()<1)
                vname=null;
            }
          }
          nl=parser.getElementNode("topo_view_column_name");
          if (nl!=null)
          {
            children = nl.getChildNodes();
            if (children!=null && children.getLength()>0)
            {
              vcolumn=children.item(0).getNodeValue();
              if (vcolumn!=null && vcolumn.trim().length()<1)
                vcolumn=null;
            }
          }
          if (vname!=null && vcolumn!=null)
          {
            ttd.setTopoViewParameters(vname.trim(), vcolumn.trim());
          }
        }
        commonAttrs.updateThemeDefinitionCustomTags(ttd);
        return ttd;
    }


    /**
     * service_url is required. version defaults to "1.0.0" and format to "GML2" when missing or
     * blank, and both are trimmed.
     */
    private ThemeDefinition getWFSTheme(String name, XMLDOMParser parser, Node root) {
        //////////////////////////////////////////////////////////
        // Get WFS parameter values; the service URL is required
        //////////////////////////////////////////////////////////

        String version       = XMLDOMParser.getAttribute(root, "version");
        if (version != null && version.trim().length() != 0)
           version = version.trim ();
        else
           version = "1.0.0";
        String outputFormat  = XMLDOMParser.getAttribute(root, "format");
        if (outputFormat != null && outputFormat.trim().length() != 0)
           outputFormat = outputFormat.trim ();
        else
           outputFormat= "GML2";
        String serviceUrl    = XMLDOMParser.getAttribute(root, "service_url");
        String srs           = null;
        String featids       = null;
        String[] fids        = null;
        String wfsUser       = null;
        String wfsPwd        = null;
        boolean ignoreAxisOrderCheck = false;

        if (serviceUrl == null || serviceUrl.trim().length() == 0) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01022")
                                           + " [" + name + "]");

            return null;
        }

        serviceUrl = serviceUrl.trim();

        //////////////////////////////////////////////////////////
        // Get optional WFS parameter values
        // 1) srs
        // 2) feature_ids
        // 3) key_column
        //////////////////////////////////////////////////////////
        String key= XMLDOMParser.getAttribute(root, "key_column");
        // The key column is written into the shared commonAttrs, with "fid" when none is given.
        // The value is untrimmed, and getWFSTheme reads it from there when building the
        // definition.
        if (key != null && key.length() > 0) {
          commonAttrs.keyColumn = key;
          log.finest("WFS key_column specified by user: " + commonAttrs.keyColumn);
        } else {
          log.finest("WFS key_column using default: fid");
          commonAttrs.keyColumn = ("fid");
        }

        srs = XMLDOMParser.getAttribute(root, "srs");
        // srs is trimmed when present and may stay null.
        if (srs != null)
          srs = srs.trim();
        featids = XMLDOMParser.getAttribute(root, "feature_ids");
        // Feature ids are split on commas, so "f1,f2" gives {"f1","f2"}. A missing or blank list
        // leaves fids null.
        if (featids != null && featids.trim().length() > 0)
        {
          ArrayList al=Util.splitBy(featids.trim(),",");
          fids = (String[]) al.toArray(new String [al.size()]);
        }


        //////////////////////////////////////////////////////////
        // Get optional authentication parameter values
        //////////////////////////////////////////////////////////
        wfsUser   = XMLDOMParser.getAttribute (root, "user");
        wfsPwd    = XMLDOMParser.getAttribute (root, "password");

        // Only the length decides the handling: a password of 32 or more characters goes through
        // ChecksumHelper.decAsc, and a shorter one is used as written.
        if ((wfsPwd != null) 
            && (wfsPwd.length() >= 32))
          wfsPwd = ChecksumHelper.decAsc (wfsPwd);

        //////////////////////////////////////////////////////////
        // Check if user wants to bypass the axis order check.
        //////////////////////////////////////////////////////////
        String igAxisOrder = XMLDOMParser.getAttribute(root, "ignore_axis_order_check");
        // Only "true", trimmed and ignoring case, bypasses the axis order check.
        if (igAxisOrder != null && igAxisOrder.trim().length()>0 &&  igAxisOrder.trim().equalsIgnoreCase("true"))
        {
            ignoreAxisOrderCheck = true;
        }

        //////////////////////////////////////////////////////////
        // Create a new WFSThemeDefinition with these params
        //////////////////////////////////////////////////////////
        WFSThemeDefinition wfstd=(new WFSThemeDefinition(name, mDataSource,
                                                         serviceUrl, srs,
                                                         mBaseTable, mSpatialColumn,
                                                         commonAttrs.styleRules, fids, commonAttrs.keyColumn));
        // Credentials are passed even when both are null.
        wfstd.setAuthentication (wfsUser, wfsPwd);

        // Same parallel-array rule as the geometry theme: one Field per identifiable column, named
        // by the entry at the same index.
        if (commonAttrs.identifiableColumns != null) {
            Field[] attrs = new Field[commonAttrs.identifiableColumns.length];
            for (int i = 0; i < attrs.length; i++) {
                Field col = new Field("").setName(commonAttrs.identifiableColumns[i]);
                col.setDisplayName(commonAttrs.identifiableNames[i]);
                attrs[i] = col;
            }
            wfstd.setIdentifiableColumns(attrs);
        }
        commonAttrs.updateThemeDefinitionCustomTags(wfstd);

       //---------------------------------------------------
       // WFS version
       //---------------------------------------------------
        wfstd.setVersion (version,true);

       //---------------------------------------------------
       // WFS output format
       //---------------------------------------------------
        wfstd.setOutputFormat (outputFormat);
        
        //---------------------------------------------------
        // WFS Ignore Axis Order Check
        //---------------------------------------------------
        wfstd.setIgnoreAxisOrderCheck(ignoreAxisOrderCheck);

        return wfstd;
    }

    /**
     * The static builder has no data source, so it is attached here before the custom tags are
     * applied.
     */
    private ThemeDefinition getWMSTheme(String name, XMLDOMParser parser) {
        WMSMapThemeDefinition wmstdef = getWMSThemeDefinition(name, parser);
        if (wmstdef == null)
            return null;
        wmstdef.setDataSourceName( mDataSource );
        commonAttrs.updateThemeDefinitionCustomTags(wmstdef);

        return wmstdef;
    }


    private ThemeDefinition getWMTSTheme(String name, XMLDOMParser parser) 
    {
      // The WMTS builder already passes mDataSource to its constructor, so only the custom tags
      // are added here.
      WMTSThemeDefinition wmtstdef = getWMTSThemeDefinition(name, parser);
      if (wmtstdef == null)
          return null;
      commonAttrs.updateThemeDefinitionCustomTags(wmtstdef);

      return wmtstdef;
    }


    /**
     * Returns null when the LRS parser rejects the XML. Otherwise the identifiable columns, custom
     * tags and resource class are added just as for a geometry theme.
     */
    private ThemeDefinition getLRSTheme(String name, XMLDOMParser parser, Node root) {
        // Parse the styling rules for parameters of a LRS type theme
        LRSThemeDefinition lrsDef = getLRSThemeDefinition(name, parser, root);
        if (lrsDef == null)
            return null;
        if (commonAttrs.identifiableColumns != null) {
            Field[] attrs = new Field[commonAttrs.identifiableColumns.length];
            for (int i = 0; i < attrs.length; i++) {
                Field col = new Field("").setName(commonAttrs.identifiableColumns[i]);
                col.setDisplayName(commonAttrs.identifiableNames[i]);
                attrs[i] = col;
            }
            lrsDef.setIdentifiableColumns(attrs);
        }
        commonAttrs.updateThemeDefinitionCustomTags(lrsDef);
        lrsDef.setResourceClassName(commonAttrs.resourceClass);
        return lrsDef;
    }


/**
 * Reads element text through getElementNodeValue, not attributes, so values come trimmed and blank
 * ones count as missing. service_url and layer are required. version defaults to "1.0.0" and
 * format to "image/png".
 */
public WMTSThemeDefinition getWMTSThemeDefinition(String name, XMLDOMParser parser)
{
  String WMTS_ServiceURLPrefix = null;
  String WMTS_Version = "1.0.0";
  String WMTS_Format = "image/png";
  String WMTS_Style = null;
  String WMTS_Layer = null;
  String WMTS_tilematrixset = null;
  String WMTS_user = null;
  String WMTS_pwd = null;
  double WMTS_TopLeftCornerX = Double.NaN;
  double WMTS_TopLeftCornerY = Double.NaN;
  String[] WMTS_DimIDs = null;
  String[] WMTS_DimVals = null;

  String aParamValue = getElementNodeValue(parser, "service_url");
  if (aParamValue == null) {
      log.severe("WMTS service URL parameter must be defined");
      return null;
  } else {
      WMTS_ServiceURLPrefix = aParamValue;
  }

  aParamValue = getElementNodeValue(parser, "user");
  if (aParamValue != null) {
      WMTS_user = aParamValue;
  }

  aParamValue = getElementNodeValue(parser, "password");
  if (aParamValue != null) {
      // Uses the same 32-character rule as the WFS password.
      if (aParamValue.length() >= 32) {
          WMTS_pwd = ChecksumHelper.decAsc (aParamValue);
      } else {
          WMTS_pwd = aParamValue;
      }

  }

  aParamValue = getElementNodeValue(parser, "layer");
  if (aParamValue == null) {
      log.severe("Layer parameter must be defined");
      return null;
  } else {
      WMTS_Layer = aParamValue;
  }

  aParamValue = getElementNodeValue(parser, "version");
  if (aParamValue != null) {
      WMTS_Version = aParamValue;
  }
  
  aParamValue = getElementNodeValue(parser, "format");
  if (aParamValue != null) {
      WMTS_Format = aParamValue;
  }


  aParamValue = getElementNodeValue(parser, "matrix_set_id");

  if (aParamValue != null) {
      WMTS_tilematrixset = aParamValue;
  }

  aParamValue = getElementNodeValue(parser, "style");
  if (aParamValue != null) {
      WMTS_Style = aParamValue;
  }

  aParamValue = getElementNodeValue(parser, "dimension_ids");
    
  if (aParamValue != null)
  {
      // String.split drops trailing empty strings, and each part is trimmed, so "time, elev,"
      // gives {"time","elev"}.
      String[] parts = aParamValue.split(",");
      WMTS_DimIDs = new String[parts.length];
      for (int i = 0; i < parts.length; i++)
            WMTS_DimIDs[i] = parts[i].trim();
  }


  aParamValue = getElementNodeValue(parser, "dimension_values");

  if (aParamValue != null) 
  {
      String[] parts = aParamValue.split(",");
      WMTS_DimVals = new String[parts.length];
      for (int i = 0; i < parts.length; i++)
         WMTS_DimVals[i] = parts[i].trim();

  }

  // A count mismatch is only logged, and both arrays are still passed to the definition.
  if (WMTS_DimIDs != null && WMTS_DimVals != null && WMTS_DimIDs.length != WMTS_DimVals.length) {
      log.severe("# of entries for WMTS Dimension IDs/Values do not match.");
  }


  String topleftx = getElementNodeValue(parser, "top_left_corner_x");
  if (topleftx != null && topleftx.trim().length() > 0)
  {
      try 
      {
          WMTS_TopLeftCornerX = Double.parseDouble(topleftx.trim());
      } catch (Exception ex) 
      {
          WMTS_TopLeftCornerX = Double.NaN;
      }
  }

  String toplefty = getElementNodeValue(parser, "top_left_corner_y");
    
  if (toplefty != null && toplefty.trim().length() > 0)
  {
      try 
      {
          WMTS_TopLeftCornerY = Double.parseDouble(toplefty.trim());
      } catch (Exception ex)
      {
          WMTS_TopLeftCornerY = Double.NaN;
      }
  }


  WMTSThemeDefinition wmtstdef = new WMTSThemeDefinition(name,
                                                        mDataSource,
                                                        WMTS_ServiceURLPrefix,
                                                        WMTS_Version,
                                                        WMTS_Style,
                                                        WMTS_Layer,
                                                        WMTS_Format,
                                                        WMTS_tilematrixset,
                                                        WMTS_DimIDs,
                                                        WMTS_DimVals);

  // The capabilities URL is optional and is stored trimmed.
  aParamValue = getElementNodeValue(parser, "capabilities_url");
  if (aParamValue != null && aParamValue.trim().length() > 0) {
      if (wmtstdef != null)
      {
          wmtstdef.setCapabilitiesUrlPrefix(aParamValue.trim());
      }
  }

  wmtstdef.setAuthentication (WMTS_user, WMTS_pwd);

  // With credentials, the service URL and any capabilities URL are registered with the shared
  // authenticator. One trailing "?" is removed first, so a URL ending in "wmts?" is registered as
  // ending in "wmts".
  if (wmtstdef.hasAuthentication ())
  {
      WSAuthenticator authenticator = WSAuthenticator.getInstance ();
      if (WMTS_ServiceURLPrefix.endsWith ("?"))
          authenticator.addProtectedURL (WMTS_ServiceURLPrefix.substring (0, WMTS_ServiceURLPrefix.length ()-1), wmtstdef.getUserName (), wmtstdef.getPassword ());
      else
          authenticator.addProtectedURL (WMTS_ServiceURLPrefix, wmtstdef.getUserName (), wmtstdef.getPassword ());

      if (wmtstdef.getCapabilitiesUrlPrefix () != null)
      {
          if (wmtstdef.getCapabilitiesUrlPrefix ().endsWith ("?"))
              authenticator.addProtectedURL (wmtstdef.getCapabilitiesUrlPrefix ().substring (0, wmtstdef.getCapabilitiesUrlPrefix ().length ()-1), wmtstdef.getUserName (), wmtstdef.getPassword ());
          else
              authenticator.addProtectedURL (wmtstdef.getCapabilitiesUrlPrefix (), wmtstdef.getUserName (), wmtstdef.getPassword ());
      }
  }


  // Both corner coordinates must parse. If either stays NaN, neither is set.
  if (!(Double.isNaN(WMTS_TopLeftCornerX) || Double.isNaN(WMTS_TopLeftCornerY)))
  {
      wmtstdef.setTopLeftCornerX( WMTS_TopLeftCornerX);
      wmtstdef.setTopLeftCornerY( WMTS_TopLeftCornerY);
  }

  return wmtstdef;
}

/**
 * A static builder that uses element text. service_url and a non-empty layers list are required.
 * The defaults are version "1.1.1", transparent true, SRS "EPSG:4326", format "image/png", bgcolor
 * "0xffffff" and the given exceptions type.
 */
public static WMSMapThemeDefinition getWMSThemeDefinition(String name,
                                                                      XMLDOMParser parser) {
        String WMS_ServiceURLPrefix = null;
        String WMS_Version = "1.1.1";
        boolean WMS_Transparent = true;
        String WMS_SRS = "EPSG:4326";
        String WMS_Format = "image/png";
        String WMS_BgColor = "0xffffff";
        String WMS_Exceptions = "application/vnd.ogc.se_xml";
        String[][] WMS_VendorSpecificParameters = null;
        String[] WMS_Styles = null;
        String[] WMS_Layers = null;
        String WMS_user=null;
        String WMS_pwd=null;

        ////  Parse main theme definition parameters
        String aParamValue = getElementNodeValue(parser, "service_url");
        if (aParamValue == null) {
            log.severe("WMS service URL parameter must be defined");
            return null;
        } else {
            WMS_ServiceURLPrefix = aParamValue;
        }

        aParamValue = getElementNodeValue(parser, "user");
        if (aParamValue != null)
          WMS_user = aParamValue;

        aParamValue = getElementNodeValue(parser, "password");
        if (aParamValue != null) {
          if (aParamValue.length() >= 32)
            WMS_pwd = ChecksumHelper.decAsc (aParamValue);
          else
            WMS_pwd = aParamValue;

        }

        aParamValue = getElementNodeValue(parser, "layers");

        if (aParamValue == null) {
            log.severe("Layers parameter must be defined");
            return null;
        } else {
            // A null result from the list parser is also treated as missing layers.
            WMS_Layers = parseCommaSeparatedList(aParamValue);
            if (WMS_Layers == null) {
                log.severe("Layers parameters must be defined");

                return null;
            }
        }

        aParamValue = getElementNodeValue(parser, "version");
        if (aParamValue != null) {
            WMS_Version = aParamValue;
        }
        aParamValue = getElementNodeValue(parser, "format");
        if (aParamValue != null) {
            WMS_Format = aParamValue;
        }
        aParamValue = getElementNodeValue(parser, "srs");
        if (aParamValue != null) {
            WMS_SRS = aParamValue;
        }
        aParamValue = getElementNodeValue(parser, "transparent");
        // Only "false", trimmed and ignoring case, turns transparency off.
        if (aParamValue != null &&
            aParamValue.trim().equalsIgnoreCase("false")) {
            WMS_Transparent = false;
        }
        // Version is parsed first because the exceptions default depends on it. Version "1.3.0"
        // without an exceptions element gives "XML". Any other version keeps the initial default.
        aParamValue = getElementNodeValue(parser, "exceptions");
        if (aParamValue != null) {
            WMS_Exceptions = aParamValue;
        } else if (WMS_Version.equalsIgnoreCase("1.3.0"))
            WMS_Exceptions = "XML";
        aParamValue = getElementNodeValue(parser, "bgcolor");
        if (aParamValue != null) {
            WMS_BgColor = aParamValue;
        }
        aParamValue = getElementNodeValue(parser, "styles");
        if (aParamValue != null) {
            WMS_Styles = parseCommaSeparatedList(aParamValue);
        }

        ////  Parse vendor specific parameter definitions
        Node vspNodes = parser.getElementNode("vendor_specific_parameters");
        if (vspNodes != null) {
            ArrayList vsps=XMLDOMParser.getRealChildNodes(vspNodes);
            if (vsps != null) {
                String [][] theVendorSpecificParameters = new String[2][vsps.size()];
                for (int j=0; j<vsps.size(); j++) {
                    Node vspNode = (Node)vsps.get(j);
                    String vspName = XMLDOMParser.getElementValue(
                        XMLDOMParser.getSubElement(vspNode, "name"));
                    String vspValue = XMLDOMParser.getElementValue(
                        XMLDOMParser.getSubElement(vspNode, "value"));
                    if (vspName != null && vspName.trim().length() > 0) {
                        theVendorSpecificParameters[0][j] = vspName;
                    } else {
                        theVendorSpecificParameters[0][j] = "";
                    }
                    if (vspValue != null && vspValue.trim().length() > 0) {
                        theVendorSpecificParameters[1][j] = vspValue;
                    } else {
                        theVendorSpecificParameters[1][j] = "";
                    }
                }
                WMS_VendorSpecificParameters = theVendorSpecificParameters;
              }
            }

        //---------------------------------------------------
        // WMS Ignore Axis Order Check
        //---------------------------------------------------
        boolean ignoreAxisOrderCheck = false;
        // Read as element text, unlike the WFS attribute form, and enabled only by "true".
        String igAxisOrder = getElementNodeValue(parser, "ignore_axis_order_check");
        if (igAxisOrder != null && igAxisOrder.trim().length()>0 &&  igAxisOrder.trim().equalsIgnoreCase("true"))
        {
            ignoreAxisOrderCheck =true;
        }

        // Built without a data source name, which getWMSTheme sets afterwards.
        WMSMapThemeDefinition wmstdef =
            new WMSMapThemeDefinition(name,
                                  WMS_ServiceURLPrefix,
                                  WMS_Version,
                                  WMS_Layers,
                                  WMS_Styles,
                                  WMS_SRS,
                                  WMS_Format,
                                  WMS_Transparent,
                                  WMS_BgColor,
                                  WMS_Exceptions,
                                  WMS_VendorSpecificParameters);
             wmstdef.setIgnoreAxisOrderCheck(ignoreAxisOrderCheck);

        aParamValue = getElementNodeValue(parser, "capabilities_url");
        if (aParamValue != null && aParamValue.trim().length() > 0) {
            if (wmstdef != null)
                wmstdef.setCapabilitiesUrlPrefix(aParamValue.trim());
        }
        wmstdef.setAuthentication (WMS_user, WMS_pwd);

        // Same authenticator registration as for WMTS, with one trailing "?" stripped from each
        // URL.
        if (wmstdef.hasAuthentication ())
        {
          WSAuthenticator authenticator = WSAuthenticator.getInstance ();
          if (WMS_ServiceURLPrefix.endsWith ("?"))
            authenticator.addProtectedURL (WMS_ServiceURLPrefix.substring (0, WMS_ServiceURLPrefix.length ()-1), wmstdef.getUserName (), wmstdef.getPassword ());
          else
            authenticator.addProtectedURL (WMS_ServiceURLPrefix, wmstdef.getUserName (), wmstdef.getPassword ());
          if (wmstdef.getCapabilitiesUrlPrefix () != null)
          {
            if (wmstdef.getCapabilitiesUrlPrefix ().endsWith ("?"))
              authenticator.addProtectedURL (wmstdef.getCapabilitiesUrlPrefix ().substring (0, wmstdef.getCapabilitiesUrlPrefix ().length ()-1), wmstdef.getUserName (), wmstdef.getPassword ());
            else
              authenticator.addProtectedURL (wmstdef.getCapabilitiesUrlPrefix (), wmstdef.getUserName (), wmstdef.getPassword ());
          }
        }

        return wmstdef;
    }


    /**
     * Returns the trimmed text of the named element. It returns null when the parser or name is
     * null, the element is absent, or its text is blank.
     */
    private static String getElementNodeValue(XMLDOMParser parser, String nodeElem) {
        if (parser == null || nodeElem == null)
            return null;

        String aParamValue = null;
        Node node = null;

        node = parser.getElementNode(nodeElem);
        if (node != null) {
            aParamValue = XMLDOMParser.getElementValue(node);
            if (aParamValue != null && aParamValue.trim().length() > 0)
                return aParamValue.trim();
        }
        return null;
    }



// routine to parse a comma-separated list and return simple string array of listed items
    private static String[] parseCommaSeparatedList(String theCSList) {
        String[] theStringArray = null;
        if (theCSList != null && theCSList.length() > 0) {
            ArrayList list=Util.splitBy(theCSList.trim(), ",");
            if (list != null && list.size() > 0)
                theStringArray = (String[]) list.toArray(new String [list.size()]);
            for (int i=0; i<theStringArray.length; i++) {
                theStringArray[i] = theStringArray[i].trim();
              }
            }

        return theStringArray;
    }

    /**
     * Static because it takes commonAttrs as a parameter. parseStylingRules then attaches the data
     * source. key_column and provider_id are trimmed or null. srid defaults to 0, and negative or
     * unparsable values also give 0.
     */
    public static ThemeDefinition getCustomGeomTheme(String name, XMLDOMParser parser, Node root, CommonThemeAttrs commonAttrs)
    {
      String key = XMLDOMParser.getAttribute(root, "key_column");
      if (key != null && key.trim().length() > 0)
      {
          key = key.trim();
           log.finest("key_column specified by user: " + key +
                      " for Custom Geom theme.");
      } else
           key = null;

      String provider_id = XMLDOMParser.getAttribute(root, "provider_id");
      if (provider_id != null && provider_id.trim().length() > 0)
        provider_id = provider_id.trim();
      else
        provider_id = null;
      int srid = 0;
      String sridstr = XMLDOMParser.getAttribute(root, "srid");
      if (sridstr != null && sridstr.trim().length() > 0)
      {
        try
        {
          srid = Integer.parseInt(sridstr);
          if (srid < 0)
           srid = 0;
        }
        catch (Exception e)
        {
          srid = 0;
        }
      }

     Node n = XMLDOMParser.getSubElement(root, "parameters"); //for custom geom theme type
     // initProp is passed to the constructor empty. The parsed parameters go only into the runtime
     // properties.
     Properties initProp = new Properties();
     Properties customProp = new Properties();
     ArrayList<String> encryptedParameters = new ArrayList<>();
     if (n!=null)
     {
       ArrayList nlist = XMLDOMParser.getSubElements(n, "parameter");
       if (nlist!=null)
       {
         Node nd = null;
         for (int i=0; i<nlist.size(); i++)
         {
           nd=(Node)nlist.get(i);
           String pname=XMLDOMParser.getAttribute(nd, "name");
           String value=XMLDOMParser.getAttribute(nd, "value");
           String encrypted=XMLDOMParser.getAttribute(nd, "encrypted");
           // A parameter needs a non-blank name and value. The value is trimmed, and the property
           // key is the trimmed name.
           if (pname!=null && pname.trim().length()>0 && value!=null && value.trim().length()>0)
           {
             value=value.trim();
             // Only values marked encrypted and at least 32 characters long are passed through
             // ChecksumHelper.decAsc and listed by their untrimmed name. Shorter marked values are
             // stored as written and not listed.
             if (encrypted!=null && encrypted.equalsIgnoreCase("true"))
             {
               if (value.length()>=32)
               {
                 encryptedParameters.add(pname);
                 value=ChecksumHelper.decAsc (value);
               }
             }
             customProp.put(pname.trim(), value);
           }
         }
       }//if nlist not null
     }

     CustomGeomThemeDefinition cgtd=new CustomGeomThemeDefinition(name, provider_id, initProp, srid, commonAttrs.styleRules, key);
     cgtd.setRuntimeProperties(customProp);
     cgtd.setEncryptedParameters(encryptedParameters);
     if (commonAttrs.identifiableColumns != null) {
         Field[] attrs = new Field[commonAttrs.identifiableColumns.length];
         for (int i = 0; i < attrs.length; i++) {
             Field col = new Field("").setName(commonAttrs.identifiableColumns[i]);
             col.setDisplayName(commonAttrs.identifiableNames[i]);
             attrs[i] = col;
         }
         cgtd.setIdentifiableColumns(attrs);
     }

     commonAttrs.updateThemeDefinitionCustomTags(cgtd);
     return cgtd;
    }


    /**
     * Builds the annotation theme from the base table, geometry column, key column, style rules
     * and SRID, plus the identifiable columns and custom tags. Nothing is read from the type's own
     * XML.
     */
    private ThemeDefinition getAnnotationTheme(String name, XMLDOMParser parser, Node root) {
      AnnotationTextThemeDefinition aTd = new AnnotationTextThemeDefinition(name, mDataSource, mBaseTable,
                                                                            mSpatialColumn, commonAttrs.keyColumn,
                                                                            commonAttrs.styleRules, mSRID);

      if (commonAttrs.identifiableColumns != null) {
          Field[] attrs = new Field[commonAttrs.identifiableColumns.length];
          for (int i = 0; i < attrs.length; i++) {
              Field col = new Field("").setName(commonAttrs.identifiableColumns[i]);
              col.setDisplayName(commonAttrs.identifiableNames[i]);
              attrs[i] = col;
          }
          aTd.setIdentifiableColumns(attrs);
      }

      commonAttrs.updateThemeDefinitionCustomTags(aTd);

      return aTd;
    }

    /**
     * Both statement forms update the row matched by the upper-cased name and then re-select it
     * FOR UPDATE to write the rules into its CLOB. Returns the UPDATE's row count. A missing row
     * after the update returns that count without writing the CLOB. Any SQLException rolls back,
     * restores auto-commit and is rethrown.
     */
    public int update() throws SQLException {

        mConnection = DSUtil.getDBConnection(mDataSource,null);
        initUpdateStatement();

        // The original auto-commit mode is saved so that it can be restored on every exit, both on
        // success and through releaseAfterFailure.
        boolean autoCommit=mConnection.getAutoCommit();
        mConnection.setAutoCommit(false);
        PreparedStatement stmt = null;
        try {

        // In the Oracle form of the statement, placeholders 1 to 3 are the SET columns and 4 is
        // the name in the WHERE clause. The other form takes the styling rules at 4 and the name at 5.
        if (mDBtypename==null||mDBtypename.equalsIgnoreCase("ORACLE"))
            mUpdateStatement.setString(4, mName.toUpperCase());
        else {
            mUpdateStatement.setString(4, mStylingRulesData.toString());
            mUpdateStatement.setString(5, mName.toUpperCase());
        }
        mUpdateStatement.setString(1, mDescription);
        mUpdateStatement.setString(2, mBaseTable);
        mUpdateStatement.setString(3, mSpatialColumn);

        // This count is the method's result. It does not reflect the CLOB write that follows.
        int res = mUpdateStatement.executeUpdate();

        // lock the updated row by re-selecting it FOR UPDATE to write the styling rules
        stmt = mConnection.prepareStatement("SELECT * FROM " + mTableName +
                                            " WHERE name=?" +
                                            " FOR UPDATE");
        // Matches with plain equality on the upper-cased name. A row stored in mixed case is not
        // found, unlike the upper(name) lookup in getThemeDefinition.
        stmt.setString(1, mName.toUpperCase());
        mResultSet = stmt.executeQuery();
        if (!mResultSet.next()) {
            stmt.close();
            mConnection.setAutoCommit(autoCommit);
            close();

            return res;
        }

        Clob mStylingRulesCLOB = mResultSet.getClob("STYLING_RULES");
        try{
             Util.putClobContents(mStylingRulesCLOB, mStylingRulesData.toString());
        }catch(IOException e) {throw new SQLException(e.getMessage(), e);};
        mConnection.commit();
        mResultSet.close();
        stmt.close();
        mConnection.setAutoCommit(autoCommit);

        close();
        return res;
        }
        catch (SQLException e) {
            releaseAfterFailure(stmt, autoCommit);
            throw e;
        }
    }

    // Rolls back a failed write and releases its statement and connection.
    private void releaseAfterFailure(PreparedStatement stmt, boolean autoCommit) {
        // Errors closing the statement are ignored so the rollback still runs.
        try {
            if (stmt != null)
                stmt.close();
        }
        catch (SQLException e1) {}
        rollbackAndClose(autoCommit);
    }

    /**
     * Stores the fields as a new row with the name upper-cased, so "Roads" is stored as "ROADS".
     * The insert statement is prepared once per instance and reused, and its form depends on
     * mDBtypename. Returns the insert count. Any SQLException rolls back, restores auto-commit and
     * is rethrown.
     */
    public int insert() throws SQLException {
        mConnection = DSUtil.getDBConnection(mDataSource,null);
        boolean autoCommit=mConnection.getAutoCommit();
        initInsertStatement();
        mConnection.setAutoCommit(false);
        PreparedStatement stmt = null;
        try {
        mInsertStatement.setString(1, mName.toUpperCase());

        mInsertStatement.setString(2, mDescription);
        mInsertStatement.setString(3, mBaseTable);
        mInsertStatement.setString(4, mSpatialColumn);

        int res;

        if (mDBtypename==null||mDBtypename.equalsIgnoreCase("ORACLE")) {
          // insert with an empty CLOB, then lock the row by re-selecting it FOR UPDATE
          res = mInsertStatement.executeUpdate();
          // The Oracle insert puts an empty CLOB in the row; the row and its rules are committed
          // together once the rules are written, and a failed write rolls the row back.

          // Re-selecting the row FOR UPDATE locks it and yields the CLOB that putClobContents
          // writes into. The commit makes the row and its rules visible.
          stmt = mConnection.prepareStatement("SELECT * FROM " + mTableName +
                                              " WHERE name=?" +
                                              " FOR UPDATE");
          stmt.setString(1, mName.toUpperCase());
          mResultSet = stmt.executeQuery();
          if (!mResultSet.next()) {
              stmt.close();
              mConnection.setAutoCommit(autoCommit);
              close();

              return res;
          }

          Clob mStylingRulesCLOB = mResultSet.getClob("STYLING_RULES");

          try{
               Util.putClobContents(mStylingRulesCLOB, mStylingRulesData.toString());
          }catch(IOException e) {throw new SQLException(e.getMessage(), e);};

          mConnection.commit();
          mResultSet.close();
          stmt.close();
        } else {
          // Other databases get the rules inside the insert itself, as characters. The length
          // passed is the character count, not the byte count; for example "é" is one character.
          String stylingRules=null;
          // A null rules buffer binds SQL NULL through setClob. Otherwise the text is streamed as
          // characters.
          if (mStylingRulesData!=null)
          stylingRules=mStylingRulesData.toString();
          if (stylingRules==null) {
            mInsertStatement.setClob(5, (Clob)null);
          } else {
            mInsertStatement.setCharacterStream(5, new StringReader(stylingRules), stylingRules.length());
          }
          res = mInsertStatement.executeUpdate();
          mConnection.commit();
        }

        mConnection.setAutoCommit(autoCommit);
        close();

        return res;
        }
        catch (SQLException e) {
            releaseAfterFailure(stmt, autoCommit);
            throw e;
        }
  }
    /**
     * Deletes the row matching the upper-cased name, commits, and resets the fields to a fresh
     * instance's empty state, reusing the same buffer. Returns the deleted row count, which is 0
     * when nothing matched.
     */
    public int delete() throws SQLException
    {
        mConnection = DSUtil.getDBConnection(mDataSource,null);
        boolean autoCommit=mConnection.getAutoCommit();
        mConnection.setAutoCommit(false);
        initDeleteStatement();
        mDeleteStatement.setString(1, mName.toUpperCase());
        int res= mDeleteStatement.executeUpdate();
        mConnection.commit();
        mConnection.setAutoCommit(autoCommit);
        mName=null;
        mDescription=null;
        mBaseTable=null;
        mSpatialColumn=null;
        mSRID=0;
        mStylingRulesData.delete(0,mStylingRulesData.length());
        close();
        return res;
    }
    protected void initDeleteStatement() throws SQLException
    {
        // The statement is prepared only on first use and kept for later calls on this instance.
        if (mDeleteStatement==null) {
            mDeleteStatement = mConnection.prepareStatement("DELETE FROM " + mTableName + " WHERE name = ?");
        }
    }

    protected void initInsertStatement() throws SQLException
    {
        if (mInsertStatement==null) {
          if (mDBtypename==null||mDBtypename.equalsIgnoreCase("ORACLE")) {
            // Positional VALUES assumes the column order name, description, base table, geometry
            // column, styling rules, matching the bind order in insert.
            mInsertStatement = mConnection.prepareStatement(
                "INSERT INTO " + mTableName + " VALUES (?, ?, ?, ?,  empty_clob()) ");
          } else {
            mInsertStatement = mConnection.prepareStatement(
                "INSERT INTO " + mTableName + " VALUES (?, ?, ?, ?, ?) ");
          }
        }
    }

    protected void initUpdateStatement() throws SQLException
    {
        if (mUpdateStatement==null) {
          if (mDBtypename==null||mDBtypename.equalsIgnoreCase("ORACLE")) {
          // The first form resets the rules to an empty CLOB and keeps only four placeholders, so
          // the name binds at 4. The other form binds the rules text at 4 and the name at 5.
          mUpdateStatement =
                mConnection.prepareStatement("UPDATE " + mTableName + " set DESCRIPTION=?, BASE_TABLE =?,  GEOMETRY_COLUMN = ?, " +
                                                  " STYLING_RULES = empty_clob() WHERE name = ?");
          } else {
          mUpdateStatement =
                mConnection.prepareStatement("UPDATE " + mTableName + " set DESCRIPTION=?, BASE_TABLE =?,  GEOMETRY_COLUMN = ?, " +
                                                  " STYLING_RULES = ? WHERE name = ?");
          }
        }
    }



    /**
     * Copies the current result-set row into the fields. The owner is derived from any prefix
     * before the first dot, so "gis.roads" gives "GIS", while ".roads" has its dot at index 0 and
     * gets no owner. A failed CLOB read prints the error and leaves the rules null.
     */
    protected void updateLocalData() throws SQLException
    {
        // get current column values
        mBaseTableOwner=null;

        mName = mResultSet.getString("NAME");
        mDescription = mResultSet.getString("DESCRIPTION");
        mBaseTable = mResultSet.getString("BASE_TABLE");

        int idx=mBaseTable.indexOf('.');
        if (idx>0)
        {
          mBaseTableOwner=mBaseTable.substring(0,idx);
          if (mBaseTableOwner!=null && mBaseTableOwner.length()>0)
            mBaseTableOwner=mBaseTableOwner.toUpperCase();
          else
            mBaseTableOwner=null;
        }

        mSpatialColumn = mResultSet.getString("GEOMETRY_COLUMN");

        Clob mStylingRulesCLOB = mResultSet.getClob("STYLING_RULES");

        try{
        mStylingRulesData = new StringBuffer( mStylingRulesCLOB.getSubString(1, (int)mStylingRulesCLOB.length()) );
        }catch(SQLException e) {e.printStackTrace();mStylingRulesData = null;}
    }
    protected void finalize() {
        try {
            // Close errors during finalization are ignored.
            super.close();
        }
        catch (SQLException ex) { }
    }

    /**
     * Finds the SRID in ALL_SDO_GEOM_METADATA, checking the data source cache first. Returns true
     * when the SRID came from the cache or the query ran, whether or not a row matched. Returns
     * false for a non-ORACLE product or an exception, and the caller then tries getSridFromUser.
     */
    private boolean getSrid(String name)
    {
        String spCol=mSpatialColumn.toUpperCase();
        String user=mBaseTableOwner==null?mUser:mBaseTableOwner;
        // With an owner prefix, only the part after the first dot is used as the table name,
        // upper-cased.
        String table=mBaseTableOwner==null?mBaseTable.toUpperCase():mBaseTable.substring(mBaseTable.indexOf('.')+1).toUpperCase();
        // The column may be registered bare or with the .SPATIALEXTENT or .PRIVATEENVELOPE suffix,
        // so all three names are matched.
        String sql = "select SRID from ALL_SDO_GEOM_METADATA where TABLE_NAME=? and (COLUMN_NAME=? OR COLUMN_NAME=? or COLUMN_NAME=?) and OWNER=?";

                PreparedStatement pstmt = null;
                try {
                    AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(mDataSource);
                    // The cache key has the form OWNER_TABLE_COLUMN, for example "GIS_ROADS_GEOM".
                    // It is computed before the current-schema lookup, so without a prefix it uses
                    // mUser even when the query uses the schema.
                    String key = user.toUpperCase()+"_"+table+"_"+spCol;
                    Hashtable ht = ds.getOwnerTableSridCache();
                    if (ht!=null) {
                        Integer isrid = (Integer)ht.get(key);
                        if (isrid!=null) {
                            mSRID = isrid.intValue();
                            log.finer("Got SRID for base table "+table+" from data source cache");
                            metadataExists = true;

                            return true;
                        }
                    }
                    mConnection = ds.getConnection();

                    // non-Oracle databases have no SDO metadata
                    if( mConnection.getMetaData().getDatabaseProductName().toUpperCase().
                                                   indexOf("ORACLE") < 0 ) {
                        mSRID = 0;
                        metadataExists = true;
                        return false;
                    }
                    // Without an owner prefix, the connection's current schema replaces mUser as
                    // OWNER when it can be found.
                    if (mBaseTableOwner==null)
                    {
                      String cs=Util.getCurrentSchema(mConnection,null);
                      if (cs!=null)
                        user=cs;
                    }

                    pstmt = mConnection.prepareStatement(sql);
                    pstmt.setString(1, table);
                    pstmt.setString(2, spCol);
                    pstmt.setString(3, spCol+".SPATIALEXTENT");
                    pstmt.setString(4, spCol+".PRIVATEENVELOPE");
                    pstmt.setString(5, user);
                    query(pstmt);
                    if (mResultSet.next()) {
                        mSRID = mResultSet.getInt(1);
                        // Only found SRIDs are cached. A miss is not cached, so each later load
                        // queries again.
                        ht.put(key, new Integer(mSRID));
                        metadataExists = true;
                    } else {
                        log.warning("Metadata for user [" + user + "], table [" + table +
                                    "] and column [" + spCol + "] " +
                                    "does not exist in ALL_SDO_GEOM_METADATA.");
                        mSRID = 0;
                        metadataExists = false;
                    }

                    return true;
                }
                catch (Exception ex) {
                    log.severe(RSBundle.getMsg("MAPVIEWER-01023") + " [" + name + "]" + "\n" + sql);
                    log.log(Level.SEVERE, ex.getMessage(), ex);
                    mSRID = 0;
                    metadataExists = false;
                    return false;
                }
                finally {
                  try {
                    if (pstmt!=null)
                      pstmt.close();
                    closeQuery();
                  }
                  catch (Exception ex2) {}
                }

    }

    /**
     * Fallback lookup in USER_SDO_GEOM_METADATA with no owner condition, using the full
     * upper-cased base table name. It shares the cache with getSrid under the key
     * mUser_TABLE_COLUMN. It fills mSRID and metadataExists exactly as getSrid does.
     */
    private void getSridFromUser(String name)
    {
        log.finer("looking at USER_SDO_GEOM_METADATA for srid of theme: "+name);
        String spCol=mSpatialColumn.toUpperCase();
        PreparedStatement pstmt = null;
        try
        {
            String sql = "select SRID from USER_SDO_GEOM_METADATA where TABLE_NAME=? and (COLUMN_NAME=? OR COLUMN_NAME=? or COLUMN_NAME=?)";
            AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(mDataSource);
            String key = mUser.toUpperCase()+"_"+mBaseTable.toUpperCase()+"_"+spCol;
            Hashtable ht = ds.getOwnerTableSridCache();
            if (ht!=null)
            {
                Integer isrid = (Integer)ht.get(key);
                if (isrid!=null) {
                    mSRID = isrid.intValue();
                    log.finer("Got SRID for base table "+mBaseTable.toUpperCase()+" from data source cache");
                    metadataExists = true;

                    return;
                }
            }
            mConnection = ds.getConnection();


            pstmt = mConnection.prepareStatement(sql);
            pstmt.setString(1, mBaseTable.toUpperCase());
            pstmt.setString(2, spCol);
            pstmt.setString(3, spCol+".SPATIALEXTENT");
            pstmt.setString(4, spCol+".PRIVATEENVELOPE");
            query(pstmt);
            if (mResultSet.next())
            {
                mSRID = mResultSet.getInt(1);
                ht.put(key, new Integer(mSRID));
                metadataExists = true;
            }
            else
            {
                log.warning("Metadata for table [" + mBaseTable.toUpperCase() +
                            "] and column [" + spCol + "] " +
                            "does not exist in USER_SDO_GEOM_METADATA.");
                mSRID = 0;
                metadataExists = false;
            }
        }
        catch (Exception ex)
        {
            log.severe(RSBundle.getMsg("MAPVIEWER-01023") + " [" + name + "]");
            log.log(Level.SEVERE, ex.getMessage(), ex);
            mSRID = 0;
            metadataExists = false;
            return;
        }
        finally {
          try {
            if (pstmt!=null)
              pstmt.close();
            closeQuery();
          }
          catch (Exception ex2) {}
        }
    }

    /**
     * Builds a definition from values the caller supplies, with no table read and no SRID lookup,
     * so srid is used as given. It returns null when any of name, baseTable, spatialColumn or
     * stylingRules is null. The buffer is stored by reference, so a later delete empties the
     * caller's buffer. The metadata flag is always set true.
     */
    public ThemeDefinition getThemeDefinition(String name, String description,
                                                String baseTable, String spatialColumn,
                                                StringBuffer stylingRules,
                                                int srid) {
        if (name == null || baseTable == null || spatialColumn == null ||
            stylingRules == null)
            return null;

        mName = name;
        mDescription = description;
        mBaseTable = baseTable;
        mSpatialColumn = spatialColumn;
        mStylingRulesData = stylingRules;
        mSRID = srid;

        // The owner prefix is derived as in updateLocalData. A table without a dot leaves any
        // owner set earlier on this instance.
        int idx=mBaseTable.indexOf('.');
        if (idx>0)
        {
          mBaseTableOwner=mBaseTable.substring(0,idx);
          if (mBaseTableOwner!=null && mBaseTableOwner.length()>0)
            mBaseTableOwner=mBaseTableOwner.toUpperCase();
          else
            mBaseTableOwner=null;
        }

        ThemeDefinition td = parseStylingRules(name, baseTable,
                                                      spatialColumn,stylingRules);

        if (td != null) {
            // apply common parameters to theme definition
            td.setDescription(mDescription);
            td.setFetchSize(commonAttrs.fetchSize);
            td.setScaleType(commonAttrs.scaleType);
            td.setMinRenderScale(commonAttrs.minRenderScale);
            td.setMaxRenderScale(commonAttrs.maxRenderScale);
            td.setMinLabelScale(commonAttrs.minLabelScale);
            td.setMaxLabelScale(commonAttrs.maxLabelScale);
            td.setMetadataRegistered(true);
        }

        return td;
    }

    // This method is responsible for parsing the style rules which is a CLOB
    // stored in the database and which is referenced by the
    // globally defined base_table, geometry_column, and key_column.
    // Then, theme_type is used to determine if a more derived theme type
    // is needed.
    private ThemeDefinition parseStylingRules(String name, String baseTable,
                                                String spatialColumn, StringBuffer stylingRules) {
      // Any exception from parsing or from a builder is logged and turned into null, so callers
      // see null on every kind of failure.
      try
      {
     XMLDOMParser parser = new XMLDOMParser();
     if (!parser.parse(stylingRules.toString())) {
         log.severe(RSBundle.getMsg("MAPVIEWER-01014") + " [" + name + "]");
         return null;
     }

     Node root = parser.getElementNode("styling_rules");
     if (root == null) {
         log.severe(RSBundle.getMsg("MAPVIEWER-01016") + " [" + name + "]");
         return null;
     }

     // commonAttrs must be filled before dispatch, because every builder reads it.
     this.commonAttrs.getAttributes(name, parser, root, baseTable, spatialColumn);
     String type = XMLDOMParser.getAttribute(root, "theme_type");

     // A missing or empty type means GEOMETRY. Upper-casing lets "wms" and "WMS" reach the same
     // builder.
     if (type == null || type.length() == 0)
        type = "GEOMETRY";
     else
        type = type.toUpperCase();

     ThemeDefinition td=null;
     // call the corresponding method to create the appropriate theme
     // definition object according to the theme type
     if (type.equals("GEOMETRY")) {
                 td = getGeometryTheme(name, parser, root);
                 // The highlight style is applied only on the geometry paths.
                 if (td != null && commonAttrs.highlightStyleName != null)
                     ((VectorThemeDefinition)td).setHighlightStyleName(commonAttrs.highlightStyleName);
         }
     else if (type.equals("IMAGE"))
         td = getImageTheme(name, parser, root);

     else if (type.equals("GEORASTER"))
          td = getGeoRasterTheme(name, parser, root);
     else if (type.equals("NETWORK"))
          td = getNetworkTheme(name, parser, root);
     else if (type.equals("TOPOLOGY"))
          td = getTopologyTheme(name, parser, root);
     else if (type.equals("WFS"))
          td = getWFSTheme(name, parser, root);
     else if (type.equals("GEOM_CUSTOM"))
     {
      // The static builder gets commonAttrs passed in explicitly and receives the data source name
      // afterwards.
      td = getCustomGeomTheme(name, parser, root, commonAttrs);
      if (td!=null)
        td.setDataSourceName(this.mDataSource);
     }
     else if (type.equals("ANNOTATION"))
      td = getAnnotationTheme(name, parser, root);
     else if (type.equals("WMS"))
     td = getWMSTheme(name, parser);
     else if (type.equals("WMTS"))
     td = getWMTSTheme(name, parser);
     else if (type.equals("LRS"))
         td = getLRSTheme(name, parser, root);
     else
     {
       // An unknown type logs a warning and is built exactly like a geometry theme.
       log.warning("Invalid theme type specified: "+type+". Will treat as geometry theme.");
       td = getGeometryTheme(name, parser, root);
       if (td != null && commonAttrs.highlightStyleName != null)
           ( (VectorThemeDefinition) td).setHighlightStyleName(commonAttrs.
               highlightStyleName);
     }
     return td;
      }
      catch (Exception e)
      {
        log.log(Level.SEVERE, e.getMessage(), e);
        return null;
      }
    }


    // parsing method for LRS theme
public LRSThemeDefinition getLRSThemeDefinition(String name, XMLDOMParser parser, Node root)
{
  // Builds an LRS theme from the join_table and join_columns elements. The join_table name is
  // required. It needs either start_measure, with end_measure defaulting to it, or a single
  // measure used for both ends. lrs_table_column and join_table_column are both required. Each
  // rule element becomes a StylingRule, and rules stays null when there are none.
  String LRS_user = null;
  String LRS_pwd = null;
  String keyColumn = null;
  String joinTable = null;
  String startMeasure = null;
  String endMeasure = null;
  String measure = null;
  String lrsTableLink = null;
  String joinTableLink = null;

  // Parse the styling rules for parameters of an LRS type theme
  keyColumn = XMLDOMParser.getAttribute(root, "key_column");

  Node nl = parser.getElementNode("join_table");      // <join_table> element found
  String tmp = XMLDOMParser.getAttribute(nl,"name");
  if (tmp != null) tmp=tmp.trim();
  if (tmp == null || tmp.length()<=0) {
      log.severe("In <join_table>, name attribute not found.");
      return null;
  }
  joinTable = tmp;

  tmp = XMLDOMParser.getAttribute(nl,"start_measure");

  // For example, start_measure="m1" without end_measure gives start and end "m1" with a warning.
  // Without start_measure, measure="m" is required and later becomes both ends.
  if (tmp != null && tmp.trim().length() > 0) {
      startMeasure = tmp;
      tmp = XMLDOMParser.getAttribute(nl,"end_measure");
      if (tmp == null || tmp.trim().length() <= 0) {
          log.warning(
               "attribute end_measure is not defined in <join_table>, start_measure is assigned to it.");
          endMeasure = startMeasure;
      } else
          endMeasure = tmp;
  } else {
      tmp = XMLDOMParser.getAttribute(nl,"measure");

      if (tmp == null || tmp.trim().length() <= 0) {
          log.severe(
                      "Attribute \"measure\" not defined in the <join_table> element.");

          return null;
      }

      measure = tmp;
  }

  String aParamValue = getElementNodeValue(parser, "user");
        if (aParamValue != null)
          LRS_user = aParamValue;

        aParamValue = getElementNodeValue(parser, "password");
        if (aParamValue != null) {
          if (aParamValue.length() >= 32)
            LRS_pwd = ChecksumHelper.decAsc (aParamValue);
          else
            LRS_pwd = aParamValue;
        }

  nl=parser.getElementNode("join_columns");
  tmp=XMLDOMParser.getAttribute(nl, "lrs_table_column");
  if (tmp != null) tmp=tmp.trim();
  if (tmp == null || tmp.length()<=0) {
      log.severe("lrs_table_column attribute not found.");
      return null;
  }
  lrsTableLink = tmp;

  tmp=XMLDOMParser.getAttribute(nl, "join_table_column");
  if (tmp != null) tmp=tmp.trim();
  if (tmp == null || tmp.length()<=0) {
      log.severe("join_table_column attribute not found.");
      return null;
  }
  joinTableLink = tmp;


        /*
         * An LRS theme may have more than one <rule> section.
         */
        NodeList nodeList = parser.getElementNodes("rule");
        StylingRule rules[] = null;
        if (nodeList.getLength() > 0) {
            rules = new StylingRule[nodeList.getLength()];
              for (int ii = 0; ii < nodeList.getLength(); ii++) {
                  rules[ii] = new StylingRule(mBaseTable, mSpatialColumn, parser,
                                              nodeList.item(ii));
              }
        }

  /*
   * Check if the measure parameters are defined.
   */
  if (startMeasure == null) {
      if (measure == null) {
          log.warning(
                     "Attributes pair \"start_measure\" and \"end_measure\" or single attribute \"measure\" was not found in join_table element.");

          return null;
      } else
          startMeasure = measure;
      endMeasure = measure;
  }

  // Finished. Pass parameters to constructor.
  return new LRSThemeDefinition(name, mDataSource, mBaseTable,
                             mSpatialColumn, keyColumn,
                             joinTable, startMeasure,
                             endMeasure, lrsTableLink,
                             joinTableLink, mSRID, rules);
}

    /**
     * This method collects different themes base tables and returns them in a list
     * @param descriptionTag optional text the theme description must contain
     * @param themes the theme names
     * @return  A list of base tables for the different themes.
     */
    public List getThemeBaseTables(String descriptionTag,String themes[])
    {
      // Runs one query per theme name with exact, case-sensitive name equality and the optional
      // description filter. It returns distinct base tables in first-seen order. For example,
      // themes {A,B,C} with base tables T1, T1, T2 give [T1, T2]. Unmatched names are skipped, and
      // an SQLException gives null.
      PreparedStatement pstmt = null;
      List baseTables=new ArrayList(32);
      HashSet<String> lookup=new HashSet<>();
      try
      {
        AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(mDataSource);
        mConnection = ds.getConnection();

        for (int x=0;x<themes.length;x++)
        {
          // The previous iteration's statement is closed before the next is prepared. Only the
          // last one is left for the finally block.
          if (pstmt != null)
              pstmt.close();
          //the query below provides the base table for each of the themes in themes[x]
          if (descriptionTag != null && descriptionTag.length() != 0) {
              pstmt = mConnection.prepareStatement(
                  "select base_table from " + mTableName +
                  " where description like ?"+" and name=?");
              pstmt.setString(1, "%" + descriptionTag + "%");
              pstmt.setString(2, themes[x]);
          }
          else {
              pstmt = mConnection.prepareStatement(
                  "select base_table from " + mTableName+" where name=?");
              pstmt.setString(1, themes[x]);
          }
          query(pstmt);

          //there should be one result only, since theme names are unique
          if(mResultSet.next())
          {
              String name = mResultSet.getString(1);
              if (name!=null)
                if (!lookup.contains(name))
                {
                  lookup.add(name);
                  baseTables.add(name);
                }
          }
        }
      }
      catch (SQLException e) {
          log.log(Level.SEVERE, e.getMessage(), e);
          e.printStackTrace(System.err);
          return null;
      }
      finally {
          try {
              if (pstmt != null)
                  pstmt.close();
              closeQuery();
          }
          catch(SQLException e1) {}
      }

      return baseTables;
  }

}
