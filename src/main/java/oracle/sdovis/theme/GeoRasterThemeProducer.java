/*
 * Loads GeoRaster images for one map theme and keeps them, with their placement data, until the
 * next preparation. prepareData opens a connection from the theme's data source and enters the
 * theme's workspace if one is set. It then splits the request window, converts it to the raster
 * SRID, and calls doPrepareData once per box. doPrepareData either builds one image from a virtual
 * mosaic or runs a spatially filtered query, turning each returned GeoRaster into a cropped,
 * possibly reprojected and post-processed RenderedImage. Each kept image adds a master-SRID MBR to
 * mbrs and stores its image, rotation, flip flag, transform code and masks in tables keyed by row
 * index, which the index getters read back. destroy empties this state at the start of each
 * prepareData, and the Overwrite methods swap in image operations or bitmap masks before
 * preparing.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.GeoRasterBitmapMask;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.sdovis.DataException;
import oracle.sdovis.GeoRasterCacheMgr;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.VirtualMosaicParameters;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.JGeoRasterVM;
import oracle.spatial.georaster.LayerInfo;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.spatial.georaster.image.GeoRasterImageProcessUtil;
import oracle.spatial.georaster.util.MosaicParameters;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

import org.owasp.esapi.ESAPI;

/**
 * GeoRaster theme producer class.
 * 
 * May be used in the MapViewer to allow support for GeoRaster data.
 * 
 */
public class GeoRasterThemeProducer implements ThemeDataProducer {

	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	protected Theme owner;
	protected GeoRasterThemeDefinition def;
	/**
	 * One box {xmin, ymin, xmax, ymax} per kept image, in the master SRID. Position i matches the
	 * key String.valueOf(i) used by renderImages and the per-image tables; size() and getDataMBR
	 * read this array.
	 */
	double[][] mbrs = null;
	/**
	 * Model coordinate location of each kept image, appended in the same order as mbrs.
	 * getImageModelLocation falls back to "CENTER" for an index outside the list.
	 */
	Vector<String> imgModelLocations = new Vector<String>();
	/**
	 * Maps the row index string to the RenderedImage prepared for that row. destroy flushes
	 * BufferedImage values before dropping them.
	 */
	HashMap renderImages = new HashMap();
	/**
	 * Rotation angle in degrees per row key, stored only for rows whose computed rotation is
	 * non-zero; getImageRotation reads a missing key as 0.
	 */
	private Hashtable<String, Double> imgRotations = new Hashtable<String, Double>();
	/**
	 * Rotation reference point in (column, row) cell units, stored only for rows with transform
	 * code 1.
	 */
	private Hashtable<String, Point2D> imgRotRefPoint = new Hashtable<String, Point2D>();
	/**
	 * Holds an entry only for rows whose corner cells were found not to run clockwise; a missing
	 * key reads as not flipped.
	 */
	private Hashtable<String, Boolean> imgRotFlip = new Hashtable<String, Boolean>();
	/**
	 * Raster extent converted to the master SRID, kept as a crop mask for rotated rows.
	 */
	private Hashtable<String, JSDOGeometry> imgRotMask = new Hashtable<String, JSDOGeometry>();
	/**
	 * Transform code per rotated row: 1 for a plain rotation, 3 when the left edge is not at right
	 * angles to the top edge.
	 */
	private Hashtable<String, Integer> imgTransf = new Hashtable<String, Integer>();
	/**
	 * Raster extent in the master SRID for reprojected rows that are not rotated.
	 */
	private Hashtable<String, JSDOGeometry> imgReprojMask = new Hashtable<String, JSDOGeometry>();
	/**
	 * Mask from the theme definition. It is replaced by its master-SRID version when a transform
	 * succeeds, and set to null when the transform throws.
	 */
	private JSDOGeometry themePolyMask = null;
	/**
	 * Masks read from the mask table, grouped by join column value as a string, or all under the
	 * key "1" when no join column is configured.
	 */
	private Hashtable<String, Vector<JSDOGeometry>> themePolygonMasks = new Hashtable<String, Vector<JSDOGeometry>>();
	/**
	 * Join values of the loaded rasters in load order. It is filled only while table masks are
	 * present and a GeoRaster join column is defined.
	 */
	private Vector<String> georasterIds = new Vector<String>();
	/**
	 * Values for the user placeholders of the image query, bound in array order by
	 * setBindingVariable.
	 */
	private Object[] bindingParameters = null;
	/**
	 * When non-null, these names and the parameters below replace the definition's image
	 * operations in performImageProcessing.
	 */
	private String[] overoperationNames = null;
	private Hashtable overoperationParameters = null;
	/**
	 * When non-null, replaces the definition's bitmap masks. Keys have the form "rasterId:TABLE",
	 * built by OverwriteBitmapMasks.
	 */
	private Hashtable overbitmapMasks = null;
  /**
   * Model units per device pixel in the vertical direction. It is written by isDataWithinScale or,
   * at full extent, from the raster size, and read by computePyramidLevel, which falls back to the
   * defined level when this is zero or less.
   */
  private double screenResolution = 0.0; //computed screen resolution
  /**
   * Set when any image of the last preparation came from a reprojection call; cleared at the start
   * of prepareData.
   */
  private boolean preparedWithReprojection = false;
	// Request query windows in master SRID:
	// - the adjusted query box of the GR theme query
	// - the second box, used when the query box was split
  private double[] queryMBR = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
  private double[] queryMBR2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
  /**
   * True when SRS.splitQueryMBR split the last request window into two boxes; tells prepareData to
   * run doPrepareData a second time.
   */
  private boolean hasQueryWin2 = false;

	/**
	 * Leaves owner and def null. prepareData and most getters dereference def, so they need an
	 * instance built with a theme.
	 */
	public GeoRasterThemeProducer() {
		super();
	}

	/**
	 * The owner's definition must be a GeoRasterThemeDefinition; any other type makes the cast
	 * throw ClassCastException.
	 */
	public GeoRasterThemeProducer(Theme _owner) {
		super();
		owner = _owner;
		def = (GeoRasterThemeDefinition)owner.getDefinition();
	}

	/**
	 * Like the one-argument constructor, and also keeps the values for the query's user
	 * placeholders.
	 */
	public GeoRasterThemeProducer(Theme _owner, Object[] bindingVars) {
		super();
		owner = _owner;
		def = (GeoRasterThemeDefinition)owner.getDefinition();
		this.bindingParameters = bindingVars;
	}


  public boolean hasQueryWindow2() {
    return hasQueryWin2;
  }

	/**
	 * {@inheritDoc}
	 */
	public Theme getTheme() {
		return owner;
	}
	
	/**
	 * Takes effect on the next prepareData. The reference is stored as given, so later changes to
	 * the array show up in the binding.
	 */
	public void setBindingParameters(Object[] params) {
		this.bindingParameters = params;
	}
	
	public Object[] getBindingParameters() {
		return this.bindingParameters;
	}

	/**
	 * {@inheritDoc}
	 */
	public int size() {
		// Number of kept images; 0 before the first prepareData and after destroy.
		return (mbrs == null) ? 0 : mbrs.length;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setStyledFeatures(StyledFeatureI[] overrideFeatures) {

	}

	/**
	 * Utility method called by the Mapviewer engine to prepare the theme data.
	 */
	public int prepareData(Rectangle2D queryWin, VisContext vc) throws DataException {

    // Cleared before any early return, so a failed preparation does not report the previous run's
    // reprojection.
    preparedWithReprojection = false;

		// Drops images, masks and per-row tables from the previous run so row keys start again at
		// 0.
		destroy();

    // A definition needs a virtual mosaic, an image query or a raster id; without one the method
    // warns and returns 0 instead of throwing.
    if ( ! def.isVirtualMosaicTheme() && def.getImageQuery() == null && def.getRasterId() == null)
    {
      log.warning("Unable to prepare data. GeoRaster query or raster id must be defined.");
      return 0;
    }

    // SRID 0 is rejected here because the scale check and the SRS lookups below depend on a real
    // SRID.
    if ( def.getSrid() == 0 )
    {
      log.warning("GeoRaster SRID can not be 0.");
      return 0;
    }
    
		// A window with any infinite bound marks a full-extent request. For example, a minX of
		// negative infinity turns off cell cropping and computes resolution from the raster size.
		double xl = queryWin.getMinX(), yl = queryWin.getMinY(), xh = queryWin.getMaxX(), yh = queryWin.getMaxY();
    boolean fullExtent = false;
		if ( xl == Double.NEGATIVE_INFINITY || yl == Double.NEGATIVE_INFINITY || 
          xh == Double.POSITIVE_INFINITY || yh == Double.POSITIVE_INFINITY )
      fullExtent = true;

		Connection conn = null;
		try {
			// The underlying exception message is only logged; callers see a generic
			// DataException.
			conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
		} catch (Exception e) {
			log.warning(e.getMessage());
			throw new DataException("cannot obtain a connection to database.");
		}

		// Get into the given workspace if a workspace is defined for this theme.
		if( getTheme().getDecorator().getWorkspaceName() != null)
		{
			try 
			{
				if( getTheme().getDecorator().getWorkspaceName() != null)
				{
					//Is it workspace date?
					if (getTheme().getDecorator().getWorkspaceDate() != null)
					{
						Util.gotoWorkspaceDate(conn, getTheme().getDecorator().getWorkspaceName(), 
							getTheme().getDecorator().getWorkspaceDate(), 
							getTheme().getDecorator().getWorkspaceDateFormat(), 
							getTheme().getDecorator().getWorkspaceDateNlsParam(), 
							getTheme().getDecorator().isWorkspaceDateTsWtz());
					}
					//Is it workspace savepoint?
					else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
					{
						Util.gotoWorkspaceSavedPoint(conn, getTheme().getDecorator().getWorkspaceName(), getTheme().getDecorator().getWorkspaceSavedPoint());
					}
					//Just go to workspace without date or savepoint defined.
					else 
					{
						Util.gotoWorkspace(conn, getTheme().getDecorator().getWorkspaceName());
					}
				}
			} 
			catch (Exception e)
			{
        // On failure the connection is first returned to LIVE and closed, then the error is thrown
        // with the workspace and date or savepoint in its text.
        String err = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();
				if (getTheme().getDecorator().getWorkspaceDate() != null)
					err = err + ", Date " + getTheme().getDecorator().getWorkspaceDate();
				else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
					err = err + ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();
        log.log(Level.SEVERE, err, e);
        try {
          Util.gotoWorkspace(conn, "LIVE");
        }
        catch (Exception ex) {
          log.warning(ex.getMessage());
        }
        try {if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());} catch (Exception ex) {log.warning(ex.getMessage());}
        throw new DataException(err);
			}
		}

    // An SRID missing from the cache leaves the theme treated as non-geodetic with a null unit. A
    // warning is logged only for positive SRIDs.
    SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
    SRS srs = sc.get(def.getSrid());
    boolean isGeodetic = false;
    String unit = null;
    if ( srs != null) {
      isGeodetic = srs.isGeodetic();
      unit = srs.getUnit();
    } else {
      if (def.getSrid() > 0)
        log.warning("cannot locate an SRS object for srid: " + def.getSrid());
    }

    double xi = xl, xf = xh, yi = yl, yf = yh;
    boolean csTransform = false;
    // An infinite scale means full extent; the conversions below are skipped in that case.
    double masterScale = vc.getCurrentScale();
    double[] qmbr = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    double[] qmbr2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    double[] inmbr = {xl, yl, xh, yh};
    double[] inmbrValid = {Double.NaN, Double.NaN, Double.NaN, Double.NaN}; 
    double[] inmbrValid2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN}; 
    // splitQueryMBR writes the usable first box into inmbrValid and, when it returns true, a
    // second box into inmbrValid2. Both boxes are in the master SRID.
    this.hasQueryWin2 = SRS.splitQueryMBR(inmbr, inmbrValid, inmbrValid2, vc.getMasterSRID());
    log.finest("Original query window is adjusted to: (" + inmbrValid[0] + "," + inmbrValid[1] + " " + inmbrValid[2] + "," + inmbrValid[3] + ")");
    setRequestMBR(inmbrValid);
    if (this.hasQueryWin2) {
      setRequestMBR2(inmbrValid2);
      log.finest("Query box2 is st to: (" + inmbrValid2[0] + "," + inmbrValid2[1] + " " + inmbrValid2[2] + "," + inmbrValid2[3] + ")");
    }

    // The window is converted only when neither the mosaic branch nor an excluded SRID applies,
    // both SRIDs are positive and they differ. The two literal SRID values are excluded from
    // transformation throughout this class.
    if (! def.isVirtualMosaicTheme() && vc.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid() != vc.getMasterSRID() && def.getSrid() != 999999 && def.getSrid() != 262148) {
      // At infinite scale qmbr keeps its NaN entries; isFullExtent treats NaN as full extent, so
      // no window is bound to the query.
      if (masterScale == Double.POSITIVE_INFINITY || masterScale == Double.NEGATIVE_INFINITY) {
        //full extent
      }
      else {
        // Convert query box from master SRID to GeoRaster SRID,
        if (transformQueryMBRFromMasterToNative(inmbrValid, inmbrValid2, qmbr, qmbr2, conn, vc, hasQueryWin2))
          csTransform = true;
        else {
          // go back to the LIVE workspace and release the connection
					if (getTheme().getDecorator().getWorkspaceName() != null) {
						try {
							Util.gotoWorkspace(conn, "LIVE");
						}
						catch (Exception ex) {
							log.warning(ex.getMessage());
						}
					}
          try {if (conn != null) DSUtil.closeDBConnection(conn, def.getDataSourceName());} catch (Exception e) {log.warning(e.getMessage());}
          vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));
          return 0;
        }
      }
    }
    else {
      //MBR already in GeoRaster theme SRID
      for (int k=0; k<4; k++) {
        qmbr[k] = inmbrValid[k];
        qmbr2[k] = inmbrValid2[k];
      }
    }

		// Collects the MBR rows of both boxes; its final order defines the row indexes used by the
		// getters.
		Vector mbrs_ = new Vector(3);
    int startRows = 0;
    int endRows = 0;
    try {
      // endRows is the next free row index after the first box and becomes the start row of the
      // second call.
      endRows = doPrepareData(qmbr, inmbrValid, vc, masterScale, fullExtent, isGeodetic, mbrs_, conn, startRows);
      if (this.hasQueryWin2)
        endRows = doPrepareData(qmbr2, inmbrValid2, vc, masterScale, fullExtent, isGeodetic, mbrs_, conn, endRows);
    } finally {
      if (getTheme().getDecorator().getWorkspaceName() != null)
      {
        try {
          Util.gotoWorkspace(conn, "LIVE");
        }
        catch (Exception ex) {
          log.warning(ex.getMessage());
        }
      }
      if (conn != null) {
        try{DSUtil.closeDBConnection(conn, def.getDataSourceName());} catch (Exception ex) {log.warning(ex.getMessage());}
      }
    }
		// The vector is copied into the array that size(), getMBRs and getDataMBR expose.
		mbrs = new double[mbrs_.size()][];
		for (int i=0;i<mbrs.length;i++) {
			mbrs[i] = (double[]) mbrs_.get(i);
		}

		mbrs_.clear();
		mbrs_ = null;

		return mbrs.length;
	}
  
  /*
   * Prepare data for one query window (queryWin or queryWin2).
   * Call it multiple times when needed.
   * Returns the next row index reached.
   */
  private int doPrepareData(double[] queryWin, double[] inmbrValid, VisContext vc, double masterScale, boolean fullExtent, boolean isGeodetic, 
    Vector mbrs_, Connection conn, int startRow) throws DataException {

		// queryWin is in the theme's GeoRaster SRID and inmbrValid is the same box in the master
		// SRID. Rows are keyed from startRow upward, and the return value is the next free row
		// index, or 0 when the box is abandoned.
		double xl = queryWin[0];
		double yl = queryWin[1];
		double xh = queryWin[2];
    double yh = queryWin[3];

    double xi = inmbrValid[0], yi = inmbrValid[1], xf = inmbrValid[2], yf = inmbrValid[3];

    // Get polygon mask
    themePolyMask = def.getPolygonMask();

		// A mask from the definition takes precedence; the mask table is read only when the
		// definition has none.
		JSDOGeometry pmask = def.getPolygonMask(); 
    int pmaskSRID = 0;
		if (pmask != null) {
      pmaskSRID = pmask.getSRID();
			// The mask is converted only when both SRIDs are positive, differ, and the mask SRID
			// is not one of the excluded values.
			if (pmask != null && vc.getMasterSRID() > 0 && pmaskSRID > 0 && pmaskSRID != vc.getMasterSRID() && pmaskSRID != 999999 && pmaskSRID != 262148) {
        // transform mask to master SRID
        String srid = "NULL";
        if (pmaskSRID != 0) {
					srid = String.valueOf(pmaskSRID);
        }
        // Builds a literal SDO_GEOMETRY polygon whose element info (1, 1003, 1) is one exterior
        // ring of straight segments, then appends the mask's ordinates comma-separated.
        String geomstr = "MDSYS.SDO_GEOMETRY(2003, " + srid + ", NULL, " + 
                                    "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 1), " +
                                    "MDSYS.SDO_ORDINATE_ARRAY(";
        double[] ordinates = (def.getPolygonMask()).getOrdinatesArray();
        for ( int k=0; k<ordinates.length; k++) {
          if (k > 0)
            geomstr += "," + ordinates[k];
          else
            geomstr += ordinates[k];
        }
        geomstr += "))";
        String transfSRid = "select sdo_cs.transform(" + geomstr + "," + vc.getMasterSRID() + ") from dual"; 
        // The statement text is passed through ESAPI canonicalization before it is prepared.
        transfSRid = ESAPI.encoder().canonicalize(transfSRid, true);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
          stmt = conn.prepareStatement(transfSRid);
          rs = stmt.executeQuery();
          // The transform yields one row; an empty result keeps the untransformed mask, while an
          // exception clears it.
          if (rs.next())
          {
            JSDOGeometry geom = JDBCUtil.loadGeometry(rs, 1, false);
            themePolyMask = geom;
          }
          else
            log.warning("No conversion record returned. Mask will be ignored.");
        } catch (Exception e) {
          log.warning(e.getMessage());
          log.warning("Conversion of polygon mask was not successfull. Mask will be ignored.");
          themePolyMask = null;
        } finally {
          try{if (rs != null) rs.close();}catch (Exception ex) {log.warning(ex.getMessage());} 
          try{if (stmt != null) stmt.close();}catch (Exception ex){log.warning(ex.getMessage());} 
        }
      }
    } else if (def.getPolygonMaskTable() != null && def.getPolygonMaskGeometryColumn() != null) {
      // Fills themePolygonMasks with mask table rows matching the window. doPrepareData later uses
      // their presence to decide whether to collect raster join ids.
      processPolygonMasks(conn, xl, yl, xh, yh, vc.getMasterSRID());
    }
						
		// mBands is a comma list of zero-based band numbers. "3" selects band 3 for red, green and
		// blue (grayscale), and "4,2,1" gives red 4, green 2, blue 1. Entries past the third are
		// ignored. With two entries only red and green change, and blue is not set on the image
		// later.
		String[] bands = null;
    int totbands = 0, defaultRed = 0, defaultGreen = 1, defaultBlue = 2;
		if (def.mBands != null) {
			ArrayList al = Util.splitBy(def.mBands, ",");
			bands = (String[])al.toArray(new String[al.size()]);

			try 
			{
        // Any non-integer entry ends preparation of this box with 0 instead of guessing a band.
        totbands = bands.length;
        if (bands.length == 1) {
          // grayscale raster
          defaultRed = Integer.parseInt(bands[0]);
          defaultGreen = defaultRed;
          defaultBlue = defaultRed;
        }
        else {
          for(int j = 0; j < bands.length; j++)
          {
              switch(j)
              {
                case 0: defaultRed = Integer.parseInt(bands[j]); break;
                case 1: defaultGreen = Integer.parseInt(bands[j]); break;
                case 2: defaultBlue = Integer.parseInt(bands[j]); break;
                default: break;
              }
          }
        }
    	}
			catch (Exception ex)
			{
				log.warning(ex.getMessage());
				log.warning("Invalid band number. " + ex.getMessage());
        return 0;
			}
			log.finest("Bands: Red - " + defaultRed + " Green - " + defaultGreen + " Blue - " + defaultBlue);
		}

    log.finer("Original query window: " + xl + "," + yl + "," + xh + "," + yh);
		//
		// Apply rotation angle.
		//
		boolean applyRotation = false;
		// Rotation is skipped for pass-through themes and for full-extent windows; only angles
		// from -360 to 360 are applied.
		if (! def.passThrough) {
			if (MapMaker.isSpecial(xl, yl, xh, yh) == true && vc.getRotation() != 0.0)
				log.warning("Rotation is currently ignored for full extent.");
			else if (vc.getRotation() != 0.0 && MapMaker.isSpecial(xl, yl, xh, yh) == false) {

				if (vc.getRotation() < -360 || vc.getRotation() > 360) {
					// Wrong rotation value - ignore rotation.
					log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
				}
				else {
					// Compute the rotated MBR and the search query box.
					double[] rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
					if (rmbr != null) {
						xl = Math.min(rmbr[0], xl);
						yl = Math.min(rmbr[1], yl);
						xh = Math.max(rmbr[2], xh);
						yh = Math.max(rmbr[3], yh);
            log.finest("Rotation angle: " + vc.getRotation());
						log.finest("Search window for rotation: " + xl + "," + yl + "," + xh + "," + yh);

						// Records that rotation is needed; the enlargement is redone below after
						// the window is moved into the data SRID.
						applyRotation = true;
					}
					else 
						log.info("Rotated MBR is null. Rotation ignored.");
				}
			}
		}

		//
		// GeoRaster Virtual Mosaic theme.
		// 
		if (def.isVirtualMosaicTheme())
		{
      // Scale limits are checked in the mosaic's SRID; outside the limits nothing is loaded. The
      // check also sets screenResolution as a side effect.
      if ( ! isDataWithinScale(conn, vc, masterScale, fullExtent, def.getVirtualMosaicParams().getSrid(), xi, yi, xf, yf)) {
        return 0;
      }

      // Reprojection is used when the mosaic SRID is positive, differs from the master SRID, and
      // is not an excluded value.
      boolean useReprojection = false;
      int thSrid = def.getVirtualMosaicParams().getSrid();
      if (vc.getMasterSRID() > 0 && thSrid > 0 && 
        thSrid != vc.getMasterSRID() && thSrid != 262148 && thSrid != 999999 && 
          thSrid != 262148) {
        useReprojection = true;
        log.info("GeoRaster virutal mosaic data will be reprojected");

        if (masterScale == Double.POSITIVE_INFINITY || masterScale == Double.NEGATIVE_INFINITY) {
          //full extent
        }
        else {
          double[] inmbr = new double[4];
          inmbr[0] = xi; inmbr[1] = yi; inmbr[2] = xf; inmbr[3] = yf;
          // The master-SRID box is converted to the mosaic SRID. If that fails, the master box is
          // used as is rather than abandoning the request.
          double[] outmbr = Util.convertMBR(inmbr, vc.getMasterSRID(), thSrid, conn);
          if (outmbr != null) {
            xl = outmbr[0]; yl = outmbr[1]; xh = outmbr[2]; yh = outmbr[3];
          }
          else {
            log.finest("Unable to convert query window to virtual mosaic SRID " + thSrid + ". Conversion ignored");
            xl = xi; yl = yi; xh = xf; yh = yf;
          }
        }
      }
      else {
        //virutal mosaic already in master SRID
        xl = xi; yl = yi; xh = xf; yh = yf;
      }
      
      // The earlier rotation enlargement was in the master SRID, so it is recomputed on the
      // converted window.
      if (applyRotation) {
        // Re-compute the rotation
        double[] rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
        if (rmbr != null) {
          xl = Math.min(rmbr[0], xl);
          yl = Math.min(rmbr[1], yl);
          xh = Math.max(rmbr[2], xh);
          yh = Math.max(rmbr[3], yh);
        }
      }
			long t1v = System.currentTimeMillis();
			try
			{
				JGeoRasterVM geoRaster = null;

				VirtualMosaicParameters vmParams = def.getVirtualMosaicParams();
				// A setting is copied only when it differs from the value the code compares it
				// with: no color balance, start rule, gaps filled, NODATA excluded, resolution
				// filter on, bilinear resampling, tolerance 0.5. Otherwise the MosaicParameters
				// value stays untouched.
				MosaicParameters mosaicParams = new MosaicParameters();
				
				if (vmParams.getColorBalance() != null &&
					! vmParams.getColorBalance().equals(VirtualMosaicParameters.COLORBALANCE_NONE))
				{
					mosaicParams.setColorBalance(vmParams.getColorBalance());
					// Linear stretching uses the min and max stretch values; normalization uses
					// the mean and standard deviation.
					if (vmParams.getColorBalance().equals(VirtualMosaicParameters.COLORBALANCE_LINEARSTRETCHING))
					{
						mosaicParams.setMinStretchValue(vmParams.getMinStretchValue());
						mosaicParams.setMaxStretchValue(vmParams.getMaxStretchValue());
					}
					else if (vmParams.getColorBalance().equals(VirtualMosaicParameters.COLORBALANCE_NORMALIZATION))
					{
						mosaicParams.setMean(vmParams.getMean());
						mosaicParams.setStandardDeviation(vmParams.getStandardDeviation());
					}
				}
				if (vmParams.getCommonPointRule() != null &&
					! vmParams.getCommonPointRule().equals(VirtualMosaicParameters.COMMONPOINTRULE_START))
				{
					mosaicParams.setCommonPointRule(vmParams.getCommonPointRule());
				}
				if (vmParams.getFillGap() == false)
				{
					mosaicParams.setFillGap(false);
				}
				if (vmParams.getIncludeNODATA() == true)
				{
					mosaicParams.setIncludeNODATA(true);
				}
				if (vmParams.getApplyResolutionFilter() == false)
				{
					mosaicParams.setResFilter(false);
				}
				if (! vmParams.getResamplingMode().equalsIgnoreCase(VirtualMosaicParameters.RESAMPLING_BILINEAR))
				{
					mosaicParams.setResamplingMode(vmParams.getResamplingMode());
				}
				if (vmParams.getResamplingTolerance() != 0.5)
				{
					mosaicParams.setResamplingTolerance(vmParams.getResamplingTolerance());
				}
				
				log.finest("Initializing GeoRaster VM object ...");
				// Mosaic objects are cached per data source under a key built from the SQL or
				// table list. A cached object is given the current connection before use.
				if (vmParams.getSQL() != null)
				{
					String key = GeoRasterCacheMgr.buildVMKeyFromSQL(vmParams);
					geoRaster = GeoRasterCacheMgr.getVMObject(def.getDataSourceName(), key);
					if (geoRaster == null)
					{
						geoRaster = new oracle.spatial.georaster.JGeoRasterVM(conn, vmParams.getSQL(), ""+vmParams.getSrid(), mosaicParams);
						if (geoRaster != null)
							GeoRasterCacheMgr.addVMObject(def.getDataSourceName(), key, geoRaster);
					}
					else
						geoRaster.setConnection(conn);
				} 
				else
				{
					// Table form: one table, column and optional condition per entry. With no
					// tables the box yields nothing.
					int numtbs = vmParams.getNumberOfTables();
					if (numtbs == 0)
					{
						log.warning("No tables defined for virtual mosaic.");
						return 0;
					}
					String[] tables = new String[numtbs];
					String[] tableColumns = new String[numtbs];
					String[] tableConditions = new String[numtbs];
					boolean hasTbCondition = false;
					for (int i=0; i<numtbs; i++)
					{
						tables[i] = vmParams.getTable(i);
						tableColumns[i] = vmParams.getTableColumn(i);
						tableConditions[i] = vmParams.getTableCondition(i);
						if (tableConditions[i] != null && tableConditions[i].trim().length() > 0)
							hasTbCondition = true;
					}
					// When every condition is blank, null is passed instead of an array of empty
					// strings.
					if (hasTbCondition == false)
						tableConditions = null;
					String key = GeoRasterCacheMgr.buildVMKeyFromTables(vmParams);
					geoRaster = GeoRasterCacheMgr.getVMObject(def.getDataSourceName(), key);
					if (geoRaster == null)
					{
						geoRaster = new oracle.spatial.georaster.JGeoRasterVM(conn, tables, tableColumns, tableConditions, ""+vmParams.getSrid(), mosaicParams);
						if (geoRaster != null)
							GeoRasterCacheMgr.addVMObject(def.getDataSourceName(), key, geoRaster);
					}
					else
						geoRaster.setConnection(conn);
				}
				log.finest("Done with GeoRaster VM object initialization.");

  	    // Index 0 is the x (column) resolution and 1 the y (row) resolution, both at level 0.
  	    double[] spatialResolution = new double[2];
  	    spatialResolution[0] = geoRaster.getResolutions(0);
  	    spatialResolution[1] = geoRaster.getResolutions(1);

				// At full extent the resolution is the raster height over the device height. For
				// example, 10000 rows at 0.5 units over 500 pixels gives 10 units per pixel.
				if (fullExtent) {
          long nrows = geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
					screenResolution = (nrows*spatialResolution[1])/vc.getDeviceWindow().getHeight();
        }

  	    // The product is the window's size in model units; if it is no larger than one cell,
  	    // nothing is drawn. For example, 0.001 units per pixel over 400 pixels is 0.4, below a 0.5
  	    // cell.
  	    if (screenResolution > 0 && (screenResolution*vc.getDeviceWindow().getHeight() <= spatialResolution[1] || screenResolution*vc.getDeviceWindow().getWidth() <= spatialResolution[0]))
  	    {
  					log.warning("Map scale is too detailed for virtual mosaic spatial resolution. Rendered is discarded.");
  					return 0;
  	    }
  	    String modelLocation = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinateLocation();
        long pyramidLevel = 0;
        // -1 means no level could be chosen, which the code reports as an error for this box.
        pyramidLevel = computePyramidLevel(geoRaster.getMetadataObject(), spatialResolution);
        if (pyramidLevel == -1) {
          vc.processDataError(null, log, "Unable to compute the best pyramid level.");
          return 0;
        }

  	    log.finest("Pyramid level to use for virtual mosaic: " + pyramidLevel + " , screen resolution: " + screenResolution);
  	    // Each pyramid level halves the dimensions. For example, 10000 columns at level 2 give
  	    // 2500 cells, so the last column index dimX is 2499.
  	    long div = (long)Math.pow(2, pyramidLevel);

  	    log.finer("Virtual Mosaic Dimension: width= "+ geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(1) + " height= "+ geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(0));

  	    long dimX = geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(1)/div - 1;
  	    long dimY = geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(0)/div - 1;
  	    log.finer("[DimX] " + dimX + "[DimY] " + dimY);

  	    long xini = 0;
  	    long yini = 0;
  	    long xend = dimX;
  	    long yend = dimY;

  	    double[] offcell = new double[2];
  	    offcell[0] = 0; // mandatory for virtual mosaic
  	    offcell[1] = 0; // mandatory for virtual mosaic

  	    if (! fullExtent)
  	    {
  	      // Cell window as {row min, column min, row max, column max}; each edge is clamped to 0
  	      // or to the last row or column.
  	      long[] cell = computeCellCoordinate(geoRaster.getMetadataObject(), pyramidLevel, xl, yl, xh, yh, offcell);

  	      if(cell[0] < 0)
  	        yini = 0;
  	      else
  	        yini = cell[0];

  	      if(cell[1] < 0)
  	        xini = 0;
  	      else
  	        xini = cell[1];

  	      if(cell[2] > dimY)
  	        yend = dimY;
  	      else
  	        yend = cell[2];

  	      if(cell[3] > dimX)
  	        xend = dimX;
  	      else
  	        xend = cell[3];
  	    }

  	    // A window starting past the last cell or ending before cell 0 lies outside the mosaic, so
  	    // nothing is loaded.
  	    if(xini > dimX || yini > dimY)
  	    {
  	        log.warning("Query window  is out of virtual mosaic GeoRaster area.");
  	        return 0;
  	    }
  	    if (xend < 0 || yend < 0)
  	    {
  	        log.warning("Query window  is out of virtual mosaic GeoRaster area.");
  	        return 0;
  	    }
    	
  	    RenderedImage ri = null;
  			double[] mbr_row = new double[4];
      	double[] bgvalues = null;
      	long[] outWindow = new long[4];
        JGeometry outArea = null;
        // Direct path: read the clamped cell window and derive its box from the mosaic extent and
        // the level resolution.
        if ( ! useReprojection) {
          log.finer("Calling getRasterImage - " + "area: " + xini + " , " + yini + " , " + " , " + xend + " , " + yend);
          GeoRasterImage gri = new GeoRasterImage(geoRaster, mosaicParams);
          if (def.mBands != null) {
            // Band numbers are stored zero-based, but the image object takes one-based numbers,
            // hence the +1.
            gri.setRed(defaultRed+1);
            gri.setGreen(defaultGreen+1);
            if (totbands != 2)
              gri.setBlue(defaultBlue+1);
          }
          // Arguments are in row-then-column order: level, start row, start column, end row, end
          // column.
          ri = gri.getRasterImage((int)pyramidLevel, yini, xini, yend, xend, null);
          if (ri == null) {
            log.warning("geoRaster.getGeoRasterImageObject().getRasterImage returned null image.");
            return 0;
          }
          log.finer("End of geoRaster.getGeoRasterImageObject().getRasterImage call.");

          double[] georExtent = new double[4];
          georExtent[0] = geoRaster.getExtent(0);
          georExtent[1] = geoRaster.getExtent(1);
          georExtent[2] = geoRaster.getExtent(2);
          georExtent[3] = geoRaster.getExtent(3);

          // Resolution at the chosen level is the base resolution times 2^level.
          spatialResolution[0] *= Math.pow(2,pyramidLevel);
          spatialResolution[1] *= Math.pow(2,pyramidLevel);

          // Extent 0 is taken as left x and extent 3 as top y. With left 1000, top 5000,
          // resolution 2, columns 10..19 and rows 0..9, the box is (1020, 4980, 1040, 5000); the
          // +1 reaches the far edge of the last cell.
          mbr_row[0] = georExtent[0] + xini*spatialResolution[0];
          mbr_row[1] = georExtent[3] - (yend+1)*spatialResolution[1];
          mbr_row[2] = georExtent[0] + (xend+1)*spatialResolution[0];
          mbr_row[3] = georExtent[3] - yini*spatialResolution[1];
        }
        else {  
          log.info("Reprojection mode: " + def.getReprojectionMode());
          log.finer("Calling JGeoRaster.getRasterImage.getReprojectedRasterImage - " + "area: " + xini + " , " + yini + " , " + " , " + xend + " , " + yend);
          GeoRasterImage gri = new GeoRasterImage(geoRaster, mosaicParams);
          if (def.mBands != null) {
            gri.setRed(defaultRed+1);
            gri.setGreen(defaultGreen+1);
            if (totbands != 2)
              gri.setBlue(defaultBlue+1);
          }
          // Reprojection returns an image already in the master SRID; its box is taken from the
          // output area instead of being computed.
          ri = gri.getReprojectedRasterImage((int)pyramidLevel, yini, xini, yend, xend, def.getReprojectionMode(), vc.getMasterSRID(), outWindow, bgvalues);
          log.finer("End of JGeoRaster.getRasterImage.getReprojectedRasterImage call.");
          if (ri == null) {
            //reprojection failed
            log.warning("JGeoRaster.getRasterImage.getReprojectedRasterImage returned null image. ");
            return 0;
          }
          outArea = geoRaster.getOutArea();
          mbr_row = outArea.getMBR();
          preparedWithReprojection = true;
        }
        // Processing runs when either the definition or an override names operations.
        String[] opNames = def.getImageProcessNames();
        if (opNames != null || this.overoperationNames != null) {
          ri = performImageProcessing(ri);
        }
        if (ri != null) {
          mbrs_.add(mbr_row);
          imgModelLocations.add(modelLocation);
          // The mosaic yields a single image, stored under key startRow.
          this.renderImages.put(String.valueOf(startRow), ri);
        }
      } catch (Exception ex) {
        // Any failure in the mosaic path is reported to the context and the box yields 0.
        log.finest(ex.getMessage());
        vc.processDataError(null, log, "PrepareData - Unable to process virtual mosaic.");
        return 0;
      }
  		
      long t2v = System.currentTimeMillis();
      log.info("[ " + def.name + " ] " + "ms, loading time for "+mbrs_.size()+" Virtual mosaic GeoRaster objects: " + (t2v-t1v) + "ms.");

      // For a mosaic the next free row index equals the collected row count.
      return (mbrs_.size());
		}

		////////////////////////////////////////////////////////////////////
		// Get GeoRaster objects using SQL theme definition.
		////////////////////////////////////////////////////////////////////

		String geoquery = def.getImageQuery();
		// With a raster id the image query runs as written. Otherwise a predefined theme builds
		// its own query, and other themes wrap the image query with a window filter.
		if (def.getRasterId() == null) {
			if (def.predefined)
				geoquery = getPredefinedQuery(xl, yl, xh, yh, isGeodetic);
			else
				geoquery = rewriteQuery(xl, yl, xh, yh, isGeodetic);
		}
		
    // A null query is reported through the context rather than thrown.
    if (geoquery == null) {
      vc.processDataError(null, log, "PrepareData - Invalid query: null.");
      return 0;
    }
		log.finer("[Query] " + geoquery);
			
		PreparedStatement getGeor = null;
		ResultSet rset = null;
		
		// mbrs_ row index
		int row = startRow;
		
		long t0 = 0;
		long t1 = 0;
		
		try
		{
            String dbVersion = Util.getDBVersion(conn);

	    		// The placeholder layout of geoquery must match the bindings below: four window
	    		// values, the raster id and table, and the user values.
	    		getGeor = conn.prepareStatement(geoquery);
	    		
				// offset is the number of placeholders before the user values; it is 4 only for a
				// predefined query with a window.
				int offset = 0;
        if (def.getRasterId() == null)
        { 
          if ( ! isFullExtent(def.passThrough, xl, yl, xh, yh))
          {
            if (def.predefined)
            {
               offset = 4;
               getGeor.setDouble(1, xl);
               getGeor.setDouble(2, yl);
               getGeor.setDouble(3, xh);
               getGeor.setDouble(4, yh);
            }
            else
            {
              // In a rewritten query the window placeholders come last, after the user ones. With
              // 2 user placeholders, the count is 6, bpSize 2, and the window is bound to 3..6.
              int bpSize = 0;
              if ((this.bindingParameters != null) && (this.bindingParameters.length > 0)) 
              {
                bpSize = SharedUtils.countBindingVariables(geoquery) - 4;
              }
           
              getGeor.setDouble(bpSize+1, xl);
              getGeor.setDouble(bpSize+2, yl);
              getGeor.setDouble(bpSize+3, xh);
              getGeor.setDouble(bpSize+4, yh);
            }
          }
        }
        else
        {
          // query by raster id and raster data table
          String rid = def.getRasterId();
          // Raster id queries expect the id as parameter 1 and, when a table is defined, its
          // upper-case name as parameter 2.
          String rdtable = def.getRasterTable();
          getGeor.setDouble(1, Double.parseDouble(rid));
          if (rdtable != null)
            getGeor.setString(2, rdtable.toUpperCase());
        }
		    		
        // The four window placeholders are not user values, so they are subtracted. Fewer user
        // values than placeholders is an error; extra values are ignored.
        if (bindingParameters != null) {
          int countBP = SharedUtils.countBindingVariables(geoquery);
          if (def.getRasterId() == null && ! isFullExtent(def.passThrough, xl, yl, xh, yh))
            countBP -= 4;
          if (countBP > 0  && bindingParameters.length < countBP) {
            vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01031"));
            return 0;
          }
          
          if (countBP > 0) {
            for (int i = 0; i < countBP; ++i) { 
              setBindingVariable(conn, getGeor, bindingParameters[i], offset+i+1);
            }
          }
        }

				// Fetch size comes from the owning theme.
				getGeor.setFetchSize( owner.getFetchSize());
				log.finer("Fetch size: " + getGeor.getFetchSize());
			  
    	
				t0 = System.currentTimeMillis();
    	
				// t0 to t1 is the query time; t1 to t2 is the load time logged at the end.
				rset = getGeor.executeQuery();
    	
				t1 = System.currentTimeMillis();
    	
				log.finer("Query executed");

        int lastDataSRID = 0;
        // The window is reset to the master-SRID box before the loop; each row then converts it to
        // its own data SRID.
        xl = xi; yl = yi; xh = xf; yh = yf;
        boolean firstRecord = true;
        // A limit of zero or less means no limit on kept images.
        long maxFeaturesToBePrepared = getTheme().getDecorator().getMaxFeaturesToBePrepared();
        log.finest("Max features to be prepared: " + maxFeaturesToBePrepared);
        while (rset.next() && (maxFeaturesToBePrepared <= 0 || mbrs_.size() < maxFeaturesToBePrepared))
        {
          String georasterId = null;
    	    	
          // Column 1 of the result must hold the GeoRaster object.
          STRUCT geor = JDBCUtil.getOracleSTRUCT(rset, 1);
          JGeoRaster geoRaster = null;
          try {
            // A row that cannot be turned into a JGeoRaster stops the whole box with 0 rather than
            // being skipped.
            geoRaster = new JGeoRaster(geor);
          } catch (Exception ex) {
            vc.processDataError(null, log, ex.getMessage());
            return 0;
          }
          if (geoRaster == null)
            continue;
    	    	
          //collect join ids for use with polygon masks
          if (themePolygonMasks.size() > 0 && def.getPolygonMaskGeoRasterJoinColumn() != null) {
            // The join value is read by column name, so the query must select that column.
            georasterId = rset.getString(def.getPolygonMaskGeoRasterJoinColumn());
            georasterIds.add(georasterId);
          }

          long numBands = 1;
          if (geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(2) != null) {
            numBands = geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(2);
          }
    	    	
          NUMBER ridN = geoRaster.getRasterID();
          double rasterId = ridN.doubleValue();
          String rasterTable = geoRaster.getRasterDataTable();
          int dataSRID = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelSRID();
          log.finest("Data SRID: " + dataSRID);

          // The scale check runs with the first row's SRID; if the data is out of scale, no row is
          // loaded.
          if (firstRecord && ! isDataWithinScale(conn, vc, masterScale, fullExtent, dataSRID, xi, yi, xf, yf))
            return 0;

          // ULT coordinates give the row and column offset of the stored cells; a missing value
          // counts as 0.
          long offx = 0;
          if (geoRaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
            offx = geoRaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);

          long offy = 0;
          if (geoRaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
            offy = geoRaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);

          log.finer("ULT offset: [row] " + offy + ", [column] " + offx);
    	    	
          String modelLocation = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinateLocation();
          log.finest("Model Location: " + modelLocation);
    	    	
          // A raster with no spatial extent stops the box, since its box cannot be placed.
          if ( geoRaster.getSpatialExtent() == null)
          {
    				vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01032") + " [id=" + rasterId + "]");
    				return 0;
          }
          double[] spatialExtent = geoRaster.getSpatialExtent().getMBR();
          if (spatialExtent == null)
          {
    				vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01032") + " [id=" + rasterId + "]");
    				return 0;
    	    	}
          // Model coordinate of cell (row 0, column 0) at level 0, before the ULT offset is
          // applied.
          double[] ulModel = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinate(0, 0, 0);
          if (ulModel == null)
          {
    				vc.processDataError(null, log, "GeoRaster data extent for raster Id " + rasterId + " is null.");
    				return 0;
          }
          log.finest("Upper Left Model Coordinate (without ULT offset): " + ulModel[0] + " , " + ulModel[1]);

          double d1 = 0;
          double d2 = 0;
          // The resolution is the model distance to the next column (x) and next row (y). For
          // example, (0,0) at (1000,5000) and (0,1) at (1001.6,5001.2) give sqrt(2.56+1.44) = 2,
          // which also holds for rotated rasters.
          double[] ulModel01 = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinate(0, 1, 0);
          double[] ulModel10 = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinate(1, 0, 0);

    	    double[] spatialResolution = new double[2];
    	    d1 = ulModel01[0] - ulModel[0];
    	    d2 = ulModel01[1] - ulModel[1];
    	    spatialResolution[0] = Math.sqrt(d1*d1+d2*d2);
    	    d1 = ulModel10[0] - ulModel[0];
    	    d2 = ulModel10[1] - ulModel[1];
    	    spatialResolution[1] = Math.sqrt(d1*d1+d2*d2);
    	    if (spatialResolution == null)
    	    {
    				vc.processDataError(null, log, "GeoRaster spatial resolution for raster Id " + rasterId + " is null.");
    				return 0;
    	    }
    	    log.finer("Original spatial resolution: " + spatialResolution[0] + "," + spatialResolution[1]);

    	    // The ULT offset moves the corner right and down. For example, 100 columns at
    	    // resolution 2 add 200 to x.
    	    ulModel[0] += offx*spatialResolution[0];
    	    ulModel[1] -= offy*spatialResolution[1];
    	    log.finest("Upper Left Model Coordinate: " + ulModel[0] + " , " + ulModel[1]);

    	    long ncols = geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
    	    long nrows = geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(0);

          // Reprojection applies when the data SRID differs from the master SRID and neither the
          // data nor the theme SRID is an excluded value.
          boolean useReprojection = false;
          if (vc.getMasterSRID() > 0 && dataSRID > 0 && 
            dataSRID != vc.getMasterSRID() && dataSRID != 999999 && dataSRID != 262148 && 
              def.getSrid() != 999999 && def.getSrid() != 262148) {
            log.finest("DB version: " + dbVersion);
            useReprojection = true;
            log.info("Raster data will be reprojected");
            if (masterScale == Double.POSITIVE_INFINITY || masterScale == Double.NEGATIVE_INFINITY) {
              //full extent
            }
            else if (lastDataSRID != dataSRID) {
              // The conversion runs only when the SRID changes from the previous converted row,
              // and lastDataSRID remembers it.
              double[] inmbr = new double[4];
              inmbr[0] = xi; inmbr[1] = yi; inmbr[2] = xf; inmbr[3] = yf;
              double[] outmbr = Util.convertMBR(inmbr, vc.getMasterSRID(), dataSRID, conn);
              lastDataSRID = dataSRID;
              if (outmbr != null) {
                xl = outmbr[0]; yl = outmbr[1]; xh = outmbr[2]; yh = outmbr[3];
              }
              else {
                log.finest("Unable to convert query window to data SRID " + dataSRID + ". Conversion ignored");
                xl = xi; yl = yi; xh = xf; yh = yf;
              }
            }
          }
          else {
            //data already in master SRID
            xl = xi; yl = yi; xh = xf; yh = yf;
          }
          // The rotation enlargement is redone in the data SRID, as in the mosaic branch.
          if (applyRotation) {
            // Re-compute the rotation
            double[] rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
            if (rmbr != null) {
              xl = Math.min(rmbr[0], xl);
              yl = Math.min(rmbr[1], yl);
              xh = Math.max(rmbr[2], xh);
              yh = Math.max(rmbr[3], yh);
            }
          }

          // With a defined original pyramid level the resolution is left alone, so
          // computePyramidLevel returns that level.
          if (fullExtent && def.getOriginalPyramidLevel() == null)
            screenResolution = (nrows*spatialResolution[1])/vc.getDeviceWindow().getHeight();
    	    // Unlike the mosaic, a too-detailed raster only skips this row and moves on to the
    	    // next.
    	    if (screenResolution > 0 && (screenResolution*vc.getDeviceWindow().getHeight() <= spatialResolution[1] || screenResolution*vc.getDeviceWindow().getWidth() <= spatialResolution[0]))
    	    {
          log.warning("Map scale is too detailed for GeoRaster ["+ rasterId +"] spatial resolution. Rendered is discarded.");
    	  			continue;
    	    }
        // The level is based on the row resolution and the screen resolution.
        long pyramidLevel = computePyramidLevel(geoRaster.getMetadataObject(), spatialResolution);
        if (pyramidLevel == -1) {
          vc.processDataError(null, log, "Unable to compute the best pyramid level.");
          return 0;
        }
        log.finest("Pyramid level to use: " + pyramidLevel + " , GeoRaster: " + rasterId + " , screen resolution: " + screenResolution);

        // From here spatialResolution is the cell size at the chosen level, and the corner and box
        // math below relies on that.
        spatialResolution[0] *= Math.pow(2,pyramidLevel);
        spatialResolution[1] *= Math.pow(2,pyramidLevel);
        if (spatialResolution == null)
        {
          vc.processDataError(null, log, "GeoRaster spatial resolution for raster Id " + rasterId + " is null.");
          return 0;
        }
	      log.finer("Spatial resolution to use: " + spatialResolution[0] + "," + spatialResolution[1]);

	      long div = (long)Math.pow(2, pyramidLevel);

	      log.finer("GeoRaster Dimension: width= "+ geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(1) + " height= "+ geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(0));

	      // Highest row and column index at this level, for example 4096/4 - 1 = 1023 at level 2.
	      long dimX = geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(1)/div - 1;
	      long dimY = geoRaster.getMetadataObject().getRasterInfo().getDimensionSize(0)/div - 1;
	      log.finer("[DimX] " + dimX + "[DimY] " + dimY);

	      long xini = 0;
	      long yini = 0;
	      long xend = dimX;
	      long yend = dimY;

	      double[] offcell = new double[2];
	      offcell[0] = 0;
	      offcell[1] = 0;
          //Cell position of the ULT offset
          if (offx != 0 || offy != 0)
          {
            // With a ULT offset, the offset corner's cell position is subtracted in
            // computeCellCoordinate, so cell windows count from the first stored cell.
            offcell = geoRaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(ulModel[0], ulModel[1], pyramidLevel);
            log.finer("[Pyramid level] " + pyramidLevel + " [Offset (row,column)] " + (long)offcell[0] + "," + (long)offcell[1]);
          }
	                
	      if (! fullExtent)
	      {
	        // As in the mosaic branch, the window is clamped to the raster's cell range.
	        long[] cell = computeCellCoordinate(geoRaster.getMetadataObject(), pyramidLevel, xl, yl, xh, yh, offcell);

		        if(cell[0] < 0)
		          yini = 0;
		        else
		          yini = cell[0];
		          
		        if(cell[1] < 0)
		          xini = 0; 
		        else
		          xini = cell[1];
		          
		        if(cell[2] > dimY)
		          yend = dimY;
		        else
		          yend = cell[2];
		          
		        if(cell[3] > dimX)
		          xend = dimX;
		        else
		          xend = cell[3];
	      }

	      // Out-of-range rasters are skipped rather than ending the load.
	      if(xini > dimX || yini > dimY)
	      {
	          log.warning("Query window  is out of GeoRaster area, for raster Id " + rasterId);
	          geoRaster = null;
	          continue;
	      }
	      if (xend < 0 || yend < 0)
	      {
	          log.warning("Query window  is out of GeoRaster area, for raster Id " + rasterId);
	          geoRaster = null;
	          continue;
	      }
    	    	
        // Bands and the alpha band are set on this raster's own image object, one-based.
        if (def.mBands != null) {
          geoRaster.getGeoRasterImageObject().setRed(defaultRed+1);
          geoRaster.getGeoRasterImageObject().setGreen(defaultGreen+1);
          if (totbands != 2)
            geoRaster.getGeoRasterImageObject().setBlue(defaultBlue+1);
        }

        if (def.getAlphaBand() >= 0)
          geoRaster.getGeoRasterImageObject().setAlpha(def.getAlphaBand()+1);

        // NODATA values become transparent for the object layer and for each band layer in use.
        // The red band layer is checked always, green for two or three bands, and blue only for
        // three.
        if (def.isNODATATransparent()) {
  	    	  LayerInfo linfo = geoRaster.getMetadataObject().getLayerInfo();
  	    	  if (linfo != null) {
  	  	    	SubLayerInfo objLayer = linfo.getObjectLayer();
  	  	    	
  	  	    	//Check for any NODATA defined at object layer 
  	  	    	if (objLayer != null) {
  	  	    		processNodata(geoRaster, objLayer); 
  	  	    	}
  	    	  
  	    	  SubLayerInfo slayer = linfo.getSubLayer(defaultRed+1);
  	    	  
  	    	  //Check for any NODATA defined at sub layer#1
  	    	  if (slayer != null) {
  	    		  processNodata(geoRaster, slayer);
  	    	  }

  	    	  //Check for any NODATA defined at sub layer#2
  	  	      if (totbands == 2) {
  	            // Layer numbers are one-based, matching the band numbers plus one.
  	            slayer = linfo.getSubLayer(defaultGreen+1);
  	    	    if (slayer != null) {
  	    		    processNodata(geoRaster, slayer);
  	    		  }
  	  	      }
  	  	      else if (totbands == 3) {
  	        	  slayer = linfo.getSubLayer(defaultGreen+1);
  	        	  if (slayer != null) {
  	        		  processNodata(geoRaster, slayer);
  	        	  }
  	        	  
  	        	  //Check for any NODATA defined at sub layer#3
  	    	      slayer = linfo.getSubLayer(defaultBlue+1);
	        	  if (slayer != null) {
	        		  processNodata(geoRaster, slayer);
	        	  }
  	          }
		    }	  
	    }

        double[] bgvalues = null;
        RenderedImage ri = null;
      	long[] outWindow = new long[4];
        JGeometry outArea = null;
        try {
          if (useReprojection) {  
            log.info("Reprojection mode: " + def.getReprojectionMode());
            log.finer("Calling JGeoRaster.getRasterImage.getReprojectedRasterImage - " + "area: " + xini + " , " + yini + " , " + " , " + xend + " , " + yend);
            // A null result from reprojection is only logged here; the row is skipped below.
            ri = geoRaster.getGeoRasterImageObject().getReprojectedRasterImage((int)pyramidLevel, yini, xini, yend, xend, def.getReprojectionMode(), vc.getMasterSRID(), outWindow, bgvalues);
            log.finer("End of JGeoRaster.getRasterImage.getReprojectedRasterImage call.");
            if (ri == null) {
              //reprojection failed
              log.warning("JGeoRaster.getRasterImage.getReprojectedRasterImage returned null image. ");
            }
            else {
              outArea = geoRaster.getGeoRasterImageObject().getOutArea();
            }
          }
          else {
            // Bitmap mask key has the form "rasterId:table", for example "42:RDT_1". Override
            // masks replace the definition's masks as a whole, not one by one.
            GeoRasterBitmapMask geormask = null;
            if (overbitmapMasks == null)
              geormask = def.getBitmapMask(""+(long)rasterId + ":" + rasterTable);
            else
              geormask = (GeoRasterBitmapMask)overbitmapMasks.get(""+(long)rasterId + ":" + rasterTable);
            if (geormask == null) {
              log.finer("Calling JGeoRaster.getRasterImage" + " - " + "area: " + xini + " , " + yini + " , " + " , " + xend + " , " + yend);
              ri = geoRaster.getGeoRasterImageObject().getRasterImage((int)pyramidLevel, yini, xini, yend, xend, outWindow);
              if (ri == null)
                log.warning("JGeoRaster.getRasterImage returned null image.");
              log.finer("End of JGeoRaster.getRasterImage call.");
            }
            else {
              // The mask's layer numbers are passed as a Vector of Integer.
              Vector layerNo = new Vector();
              int[] imglys = geormask.getLayers();
              for (int l=0; l<imglys.length; l++)
                layerNo.add(new Integer(imglys[l]));
              log.finer("Calling JGeoRaster.getRasterImageWithMask" + " - " + "area: " + xini + " , " + yini + " , " + " , " + xend + " , " + yend);
              ri = geoRaster.getGeoRasterImageObject().getRasterImageWithMask((int)pyramidLevel, yini, xini, yend, xend, layerNo, geormask.getZeroMapping(), geormask.getOneMapping(), outWindow);
              if (ri == null)
      	        log.warning("JGeoRaster.getRasterImageWithMask returned null image." );
              log.finer("End of JGeoRaster.getRasterImageWithMask call.");
            }
          }
        } catch (Exception ex) {
          // Any exception while reading the image ends the box with 0.
          vc.processDataError(ex, log, "Exception while getting raster image: ");
          return 0;
        }

        // A null image skips the row without using a row index, so keys stay contiguous.
        if (ri == null) {
          log.info("Null rendered image for GeoRaster [" + rasterId + "," + rasterTable + "]. Ignored.");
    	  			geoRaster = null;
    	  			continue;      	
        } 

        double imgRotation = 0;
        Point2D imgrotref = null;
        boolean imgFlipped = false;
        int imgTransform = 0;
        JSDOGeometry imgMask = null, reprojMask = null;
    	  		
        //Obtain upper-left and bottom-right coordinate from model coordinates
        double[] mbr_row = new double[4];
        // For rasters with a usable SRID, the box comes from the model coordinates of the four
        // corner cells. Taking min and max over all four keeps it correct for rotated or skewed
        // rasters.
        if (dataSRID != 999999 && dataSRID != 0 && def.getSrid() != 262148) {
		  Vector vrow = geoRaster.getMetadataObject().getSpatialReferenceInfo().getFunctionalFittingModel().getRowNumerator();
		  Vector vcol = geoRaster.getMetadataObject().getSpatialReferenceInfo().getFunctionalFittingModel().getColNumerator();
      	double[] ul = new double[2];

      	//[ul]
      	ul = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinate(yini, xini, pyramidLevel);

      	// Cell coordinates give cell centers when the location is CENTER or unset, so half a cell
      	// is taken off x and added to y to reach the corner.
      	if (modelLocation == null || modelLocation.equalsIgnoreCase("CENTER"))
      	{
      		ul[0] -= (spatialResolution[0]/2);
      		ul[1] += (spatialResolution[1]/2);
      	}
      	
      	//[lr]
      	double[] lr = new double[2]; 
      	// yend+1 and xend+1 address the far edges of the last row and column.
      	lr = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinate(yend+1, xend+1, pyramidLevel);
      	
      	if (modelLocation == null || modelLocation.equalsIgnoreCase("CENTER"))
      	{
      		lr[0] -= (spatialResolution[0]/2);
      		lr[1] += (spatialResolution[1]/2);
      	}
      	
      	double Xmin = Math.min(ul[0], lr[0]);
      	double Xmax = Math.max(ul[0], lr[0]);
      	double Ymin = Math.min(ul[1], lr[1]);
      	double Ymax = Math.max(ul[1], lr[1]);

      	//[ll]
      	double[] ll = new double[2]; 
      	ll = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinate(yend+1, xini, pyramidLevel);
      	
      	if (modelLocation == null || modelLocation.equalsIgnoreCase("CENTER"))
      	{
      		ll[0] -= (spatialResolution[0]/2);
      		ll[1] += (spatialResolution[1]/2);
      	}
      	
      	Xmin = Math.min(Xmin, ll[0]);

      	Xmax = Math.max(Xmax, ll[0]);
      	Ymin = Math.min(Ymin, ll[1]);
      	Ymax = Math.max(Ymax, ll[1]);
      	
      	//[ur]
      	double[] ur = new double[2]; 
      	ur = geoRaster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinate(yini, xend+1, pyramidLevel);
      	
      	if (modelLocation == null || modelLocation.equalsIgnoreCase("CENTER"))
      	{
      		ur[0] -= (spatialResolution[0]/2);
      		ur[1] += (spatialResolution[1]/2);
      	}
      	
      	Xmin = Math.min(Xmin, ur[0]);
      	Xmax = Math.max(Xmax, ur[0]);
      	Ymin = Math.min(Ymin, ur[1]);
      	Ymax = Math.max(Ymax, ur[1]);

      	
      	//Add the ULT offset to the MBR if defined - this is to adjust the MBR because the raster data has already been adjusted and cropped
      	mbr_row[0] = Xmin + offx*spatialResolution[0];
      	// With offset 10 columns at resolution 2, xmin and xmax move by +20; rows move y down.
      	mbr_row[1] = Ymin - offy*spatialResolution[1];
      	mbr_row[2] = Xmax + offx*spatialResolution[0];
      	mbr_row[3] = Ymax - offy*spatialResolution[1];

      	//Cell coordinates of the MBR corners
      	double[] ulcell = geoRaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(mbr_row[0], mbr_row[3], pyramidLevel);
      	// The four box corners in cell space are used for the flip test and the rotation angle.
      	double[] urcell = geoRaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(mbr_row[2], mbr_row[3], pyramidLevel);
      	double[] lrcell = geoRaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(mbr_row[2], mbr_row[1], pyramidLevel);
      	double[] llcell = geoRaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(mbr_row[0], mbr_row[1], pyramidLevel);
	        
	        //Defines the list of coordinates in the image coordinate system.
      	//Flip the image if the order of the coordinates cannot be arranged in a clockwise way.
      	double flipCoords[] = new double[10];
      	// Columns are x and negated rows are y, so the ring has the same orientation as model
      	// space.
      	flipCoords[0] = ulcell[1];
      	flipCoords[1] = -1 * ulcell[0];
      	flipCoords[2] = urcell[1];
      	flipCoords[3] = -1 * urcell[0];
      	flipCoords[4] = lrcell[1];
      	flipCoords[5] = -1 * lrcell[0];
      	flipCoords[6] = llcell[1];
      	flipCoords[7] = -1 * llcell[0];
      	flipCoords[8] = ulcell[1];
      	flipCoords[9] = -1 * ulcell[0]; //close the loop
 	        
	      	// A counter-clockwise ring in this space means the raster is mirrored.
	      	if (! isClockwise(flipCoords))
	      	{
	      		imgFlipped = true;
	      	}
      	
      	// When both fitting-model coefficients read here are zero, the raster is treated as axis
      	// aligned and needs only a reprojection mask.
      	if (Double.valueOf(vrow.get(5).toString()).doubleValue() == 0 && Double.valueOf(vcol.get(6).toString()).doubleValue() == 0)
        {
          // All good; simple rectangular image
          if ( useReprojection) {
            reprojMask = changeMaskSRID(conn, JSDOGeometry.recast(geoRaster.getSpatialExtent()), vc.getMasterSRID());
          }
        }
        else
        {
	          //The image is skewed (rotated). Compute the rotation angle and a geometry mask to crop it.
          
	          //Compute the angle
	          double xoff = ulcell[1];
	          // The angle of the top edge, from the upper-left to the upper-right corner cell.
	          double yoff = ulcell[0];
	          double x1 = urcell[1];
	          double y1 = urcell[0];
	          
            // For example, a top edge running from cell (0,0) to column 10, row 10 gives 45
            // degrees.
            imgRotation = computeRotation(xoff, yoff, x1, y1);

            if (imgRotation != 0.0)
	          {
              // Code 1 is a plain rotation, and 3 is used when the corner angles are not 90
              // degrees apart after rounding. For example, edges at 30 and -60 degrees are 90
              // apart and give 1, while 30 and -50 are 80 apart and give 3.
              imgTransform = 1;
              // Not a plain rotation when the left edge is not at 90 degrees to the top edge
              double rotv = computeRotation(xoff, yoff, llcell[1], llcell[0]);
              if ((int)(Math.abs(rotv - imgRotation)+0.5) != 90)
                imgTransform = 3;
                
              if (imgTransform == 1)
              {
                //Center point of the MBR, used as the rotation reference point
                double[] dcell = geoRaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(mbr_row[0] + (mbr_row[2]-mbr_row[0])/2, mbr_row[1] + (mbr_row[3]-mbr_row[1])/2, pyramidLevel);
                // The reference point is the box center in cell units, stored as (column, row).
                imgrotref = new Point2D.Double(dcell[1], dcell[0]);
              }
                
              // A flipped image is rotated the other way
              if ( imgFlipped )
                imgRotation = -1 * imgRotation;
	
		          //Create a polygon mask
              imgMask = changeMaskSRID(conn, JSDOGeometry.recast(geoRaster.getSpatialExtent()), vc.getMasterSRID());
		        }
            else if ( useReprojection )
              reprojMask = changeMaskSRID(conn, JSDOGeometry.recast(geoRaster.getSpatialExtent()), vc.getMasterSRID());
	      }
        }
        else
        {
          // Excluded-SRID rasters get their box straight from the shifted corner and the cell
          // window, with no model lookups.
          mbr_row[0] = ulModel[0] + xini*spatialResolution[0];
          mbr_row[1] = ulModel[1] - (yend+1)*spatialResolution[1];
          mbr_row[2] = ulModel[0] + (xend+1)*spatialResolution[0];
          mbr_row[3] = ulModel[1] - yini*spatialResolution[1];
        }
        
        // A reprojected image uses the output area's box as is. Otherwise the box is converted to
        // the master SRID, and a failed conversion ends the box with 0.
        if (outArea != null && useReprojection) {
          mbr_row = outArea.getMBR();
          preparedWithReprojection = true;
        }
        else {
          if (vc.getMasterSRID() > 0 && dataSRID > 0 && dataSRID != vc.getMasterSRID() && dataSRID != 999999 && dataSRID != 262148) {
            double[] outmbr = Util.convertMBR(mbr_row, dataSRID, vc.getMasterSRID(), conn);
            if (outmbr == null) {
              //must convert back to master SRID
              vc.processDataError(null, log, "Unable to convert MBR SRID from " + dataSRID + " to " + vc.getMasterSRID());
              return 0;
            }
            mbr_row = outmbr;
          }
        }
        
        // Operations apply after placement, so they do not change the stored box.
        String[] opNames = def.getImageProcessNames();
        if (opNames != null || this.overoperationNames != null) {
          ri = performImageProcessing(ri);
        }

        // The row index advances only when an image is kept, so mbrs, renderImages and the per-row
        // tables share keys 0..n-1.
        if (ri != null) {
          mbrs_.add(mbr_row);
          imgModelLocations.add(modelLocation);
          this.renderImages.put(String.valueOf(row), ri);
          if (imgFlipped)
          	this.imgRotFlip.put(String.valueOf(row), new Boolean(imgFlipped));
          if (imgRotation != 0.0) {
          	this.imgRotations.put(String.valueOf(row), new Double(imgRotation));
          	this.imgTransf.put(String.valueOf(row), new Integer(imgTransform));
          	//Store the rotation reference point
          	if (imgrotref != null)
              this.imgRotRefPoint.put(String.valueOf(row), imgrotref);
            //Store the mask of the rotated image
          	if (imgMask != null)
              this.imgRotMask.put(String.valueOf(row), imgMask);
          }
          if (reprojMask != null)
            this.imgReprojMask.put(String.valueOf(row), reprojMask);
          row++;
        }

        geoRaster = null;
        // Set only at the end of the body, so rows skipped with continue leave the scale check
        // active for the next row.
        firstRecord = false;
      }
		}
		catch (Exception ex)
		{
			// Any other failure in the query path is wrapped in a DataException; the finally block
			// still closes the result set and statement.
			log.log(Level.SEVERE, "GeoRaster load Exception: ", ex);
			throw new DataException("GeoRaster load Exception: " + ex.getMessage());
		}
        finally
        {
            if (rset != null)
                try {rset.close();} catch (Exception re){log.warning(re.getMessage());}
            
            if (getGeor != null)
                try {getGeor.close();} catch (Exception re) {log.warning(re.getMessage());}
        }

		long t2 = System.currentTimeMillis();
    	  
		log.info("[ " + def.name + " ] " + "sql exec time: " + (t1-t0) + "ms, loading time for "+mbrs_.size()+ " GeoRaster objects: " + (t2-t1) + "ms.");
		// Total time is recorded with the query text and the number of loaded objects.
		TopThemeQueries.add((t2 - t0), getTheme().getName(), getTheme().getDataSourceName(), geoquery, "GeoRaster objects loaded = " + mbrs_.size());

		// Next free row index, which prepareData passes as the start of the second box.
		return row;
	}

/**
 * Returns the angle in degrees of the vector from (xoff, yoff) to (x, y). Both parts are first
 * divided by the larger magnitude, which does not change the atan2 angle. For example, (0,0) to
 * (10,10) gives 1,1 and then 45 degrees.
 */
private double computeRotation(double xoff, double yoff, double x, double y) {
  double ox = x - xoff;
  double oy = y - yoff;

  if (Math.abs(ox) > Math.abs(oy)) {
    oy = oy / Math.abs(ox);
    ox = ox / Math.abs(ox);
  }
  else {
    ox = ox / Math.abs(oy);
    oy = oy / Math.abs(oy);
  }
  
  double radians = Math.atan2(oy, ox);
  return (180 * radians) / Math.PI;
}

public JSDOGeometry getPolygonMask() {
  return themePolyMask;
}

public Hashtable<String, Vector<JSDOGeometry>> getPolygonMasks() {
  return themePolygonMasks;
}

/**
 * Returns the mask converted to toSRID, or the mask as given when no conversion applies. Returns
 * null when the input is null, the query returns nothing, or the query fails.
 */
private JSDOGeometry changeMaskSRID(Connection conn, JSDOGeometry polyMask, int toSRID) {
  if (polyMask == null)
    return null;

  int pmkSRID = polyMask.getSRID();
  boolean isRect = polyMask.isRectangle();
  if (toSRID > 0 && pmkSRID > 0 && pmkSRID != toSRID && pmkSRID != 999999 && pmkSRID != 262148) {
    // transform mask to master SRID
    String srid = "NULL";
    if (pmkSRID != 0) {
      srid = String.valueOf(pmkSRID);
    }
    String geomstr = "MDSYS.SDO_GEOMETRY(2003, " + srid + ", NULL, " + 
                                "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 1), " +
                                "MDSYS.SDO_ORDINATE_ARRAY(";
    // Rectangles are written with element info (1, 1003, 3), where the ordinates are just the
    // lower-left and upper-right corners.
    if (isRect) {
      geomstr = "MDSYS.SDO_GEOMETRY(2003, " + srid + ", NULL, " + 
                                "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                                "MDSYS.SDO_ORDINATE_ARRAY(";
    }
    
    double[] ordinates = polyMask.getOrdinatesArray();
    for ( int k=0; k<ordinates.length; k++) {
      if (k > 0)
        geomstr += "," + ordinates[k];
      else
        geomstr += ordinates[k];
    }
    geomstr += "))";
    String transfSRid = "select sdo_cs.transform(" + geomstr + "," + toSRID + ") from dual"; 
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareStatement(transfSRid);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        return JDBCUtil.loadGeometry(rs, 1, false);
      }
      else { 
        log.finest("Polygon mask SRID convertion (" + pmkSRID + " to " + toSRID +" returned null value.");
      }
    } catch (Exception e) {
      log.warning(e.getMessage());
    } finally {
      try{if (rs != null) rs.close();}catch (Exception ex) {} 
      try{if (stmt != null) stmt.close();}catch (Exception ex){} 
    }
    return null;
  }
  return polyMask;
}

/**
 * Does nothing; all work is done in prepareData.
 */
public void postPreparation(VisContext vc) {

}

/**
 * {@inheritDoc}
 */
public StyledFeatureI getStyledFeature(int idx) {
  return null;
}

/**
 * {@inheritDoc}
 */
public double[] getDataMBR() {
	// Union of all image boxes. For example, [0,0,10,10] and [5,-2,20,8] give [0,-2,20,10]; with
	// no images the result is null.
	if (mbrs == null || mbrs.length == 0)
		return null;

	Rectangle2D r2d = null;
	for(int i=0;i<mbrs.length;i++) {
		double[] mbr = mbrs[i];
		// The first box starts a zero-size rectangle at its lower corner, which the next add calls
		// then grow.
		if (r2d == null)
			r2d = new Rectangle2D.Double(mbr[0], mbr[1], 0, 0);
		else
			r2d.add(mbr[0], mbr[1]);
		r2d.add(mbr[2], mbr[3]);
	}

	double[] res = new double[4];
	res[0] = r2d.getMinX();
	res[1] = r2d.getMinY();
	res[2] = r2d.getMaxX();
	res[3] = r2d.getMaxY();

	return res;
}

/**
 * {@inheritDoc}
 */
public StyledFeatureI[] getStyledFeatures() {
	// Styled features and selections do not apply to raster images, so these return null.
	return null;
}

/**
 * {@inheritDoc}
 */
public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name) {
	return null;
}

/**
 * {@inheritDoc}
 */
public StyledFeatureI[] getSelectedFeatures(Rectangle2D window) {
	return null;
}

public double[][] getMBRs()
{
	return mbrs;
}

/**
 * Replaces the image boxes without touching renderImages or the per-row tables, so a caller must
 * keep indexes aligned.
 */
public void setImageMBRs(double[][] mbrs)
{
	this.mbrs = mbrs;
}

/**
 * Converts the first box from the master SRID into qmbr and the second into qmbr2 when split.
 * Returns false after reporting an error only when the first box fails; a failed second box leaves
 * qmbr2 at NaN with a warning.
 */
private boolean transformQueryMBRFromMasterToNative(double[] inmbrValid, double[] inmbrValid2, double[] qmbr, double[] qmbr2,
    Connection conn, VisContext vc, boolean hasQueryWin2) throws DataException {
  double masterScale = vc.getCurrentScale();
  boolean isFullExt = (masterScale == Double.POSITIVE_INFINITY || masterScale == Double.NEGATIVE_INFINITY) &&
      (inmbrValid[0] == Double.NaN || inmbrValid[0] == Double.NEGATIVE_INFINITY || inmbrValid[0] == Double.POSITIVE_INFINITY);
  if (isFullExt)
    return true;

  double[] outmbr = Util.convertMBR(inmbrValid, vc.getMasterSRID(), def.getSrid(), conn);
  if (outmbr == null) {
    vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));
    return false;
  }
  for (int k=0; k<4; k++)
    qmbr[k] = outmbr[k];
  log.finest("Transformed query box:[" + qmbr[0] + "," + qmbr[1] + " " + qmbr[2] + "," + qmbr[3] + "]");

  double[] outmbr2 = null;
  if (hasQueryWin2) {
    outmbr2 = Util.convertMBR(inmbrValid2, vc.getMasterSRID(), def.getSrid(), conn);
    if (outmbr2 != null) {
      for (int k=0; k<4; k++)
        qmbr2[k] = outmbr2[k];
      log.finest("Transformed query box2:[" + qmbr2[0] + "," + qmbr2[1] + " " + qmbr2[2] + "," + qmbr2[3] + "]");
    }
    else
      log.warning("Error in converting query MBR2");
  }
  return true;
}

public Vector<String> getGeoRasterIds() {
  return georasterIds;
}

/**
 * Computes the cell window (row min, column min, row max, column max) covering the given model window.
 */
private long[] computeCellCoordinate(JGeoRasterMeta meta, long pyramidLevel, double xl, double yl, double xh, double yh, double[] offcell)
{
  // Each window corner is converted to a (row, column) cell, rounded by adding 0.5 and truncating,
  // then shifted by offcell. Min and max are taken over all four corners because a rotated raster
  // can put any corner at an extreme. For example, column 12.6 becomes 13 and 12.4 becomes 12, and
  // -0.7 becomes 0 because truncation goes toward zero.
  log.finer("Converting to cell coordinate: [pyramidLevel] " + pyramidLevel + " [Xl] " + xl + " [Yl] " + yl);
  double[] dcell = meta.getSpatialReferenceInfo().getCellCoordinate(xl, yl, pyramidLevel);
  log.finer("Cell coordinates: Row=" + dcell[0] + ", Column=" + dcell[1]);
  double off = 0.5;
  long xmin = (long)(dcell[1] + off) - (long)offcell[1];
  long ymax = (long)(dcell[0] + off) - (long)offcell[0];
  long xmax = xmin;
  long ymin = ymax;

  log.finer("Converting to cell coordinate: [pyramidLevel] " + pyramidLevel + " [Xl] " + xl + " [Yh] " + yh);
  dcell = meta.getSpatialReferenceInfo().getCellCoordinate(xl, yh, pyramidLevel);
  log.finer("Cell coordinates: Row=" + dcell[0] + ", Column=" + dcell[1]);
  xmin = Math.min(xmin, (long)(dcell[1] + off) - (long)offcell[1]);
  ymin = Math.min(ymin, (long)(dcell[0] + off) - (long)offcell[0]);
  xmax = Math.max(xmax, (long)(dcell[1] + off) - (long)offcell[1]);
  ymax = Math.max(ymax, (long)(dcell[0] + off) - (long)offcell[0]);

  log.finer("Converting to cell coordinate: [pyramidLevel] " + pyramidLevel + " [Xh] " + xh + " [Yh] " + yh);
  dcell = meta.getSpatialReferenceInfo().getCellCoordinate(xh, yh, pyramidLevel);
  log.finer("Cell coordinates: Row=" + dcell[0] + ", Column=" + dcell[1]);
  xmin = Math.min(xmin, (long)(dcell[1] + off) - (long)offcell[1]);
  ymin = Math.min(ymin, (long)(dcell[0] + off) - (long)offcell[0]);
  xmax = Math.max(xmax, (long)(dcell[1] + off) - (long)offcell[1]);
  ymax = Math.max(ymax, (long)(dcell[0] + off) - (long)offcell[0]);

  log.finer("Converting to cell coordinate: [pyramidLevel] " + pyramidLevel + " [Xh] " + xh + " [Yl] " + yl);
  dcell = meta.getSpatialReferenceInfo().getCellCoordinate(xh, yl, pyramidLevel);
  log.finer("Cell coordinates: Row=" + dcell[0] + ", Column=" + dcell[1]);
  xmin = Math.min(xmin, (long)(dcell[1] + off) - (long)offcell[1]);
  ymin = Math.min(ymin, (long)(dcell[0] + off) - (long)offcell[0]);
  xmax = Math.max(xmax, (long)(dcell[1] + off) - (long)offcell[1]);
  ymax = Math.max(ymax, (long)(dcell[0] + off) - (long)offcell[0]);

  long[] cell = new long[4];
  cell[0] = ymin;
  cell[1] = xmin;
  cell[2] = ymax;
  cell[3] = xmax;
  return cell;
}

public void destroy()
{
	// Clears the per-row results and the mask state. Binding parameters and overrides are kept.
	if (mbrs != null)
	{
		for(int i=0; i<mbrs.length ; i++)
		{
			mbrs[i] = null;
		}
	}
	mbrs = null;
	if (renderImages.size() > 0)
	{
		// Values are copied before the map is cleared, so BufferedImage values can still be
		// flushed to release their pixel data.
		Object[] obj = this.renderImages.values().toArray();
		this.renderImages.clear();
		for(int i=0; i<obj.length ; i++)
		{
			if (obj[i] instanceof BufferedImage)
			{
				BufferedImage bi = (BufferedImage)obj[i];
				bi.flush();
			}
			obj[i] = null;
		}
		obj = null;
	}
	if (this.imgRotations.size() > 0)
		this.imgRotations.clear();
	if (this.imgRotRefPoint.size() > 0)
		this.imgRotRefPoint.clear();
  if (this.imgRotFlip.size() > 0)
  	this.imgRotFlip.clear();
	if (this.imgRotMask.size() > 0)
		this.imgRotMask.clear();
	if (this.imgTransf.size() > 0)
		this.imgTransf.clear();
	if (this.imgReprojMask.size() > 0)
		this.imgReprojMask.clear();

  this.themePolyMask = null;
  this.themePolygonMasks.clear();
  this.georasterIds.clear();
  this.imgModelLocations.clear();
}

/**
 * {@inheritDoc}
 */
public void abort()
{
	
}

/**
 * Rewrites the sql query to add a filter that will filter only raster objects that have a spatial extent
 * that intersects the given query box.
 * @return the rewritten query, or null if no image query is defined
 */
protected String rewriteQuery(double xl, double yl, double xh, double yh, boolean isGeodetic) {

	// The query is wrapped as a subquery aliased grt so the filter can refer to
	// grt.column.spatialextent. Its four placeholders come after any in the original query, which
	// the binding offsets expect.
	String querystr = def.getImageQuery();

	if (querystr == null)
		return null;

	if (def.passThrough || xl == Double.NEGATIVE_INFINITY || yl == Double.NEGATIVE_INFINITY ||
      xh == Double.POSITIVE_INFINITY || yh == Double.POSITIVE_INFINITY) {
		return querystr;
  }

	String filter = getFilter(def.getGeoRasterColumn(), def.getSrid(), xl, yl, xh, yh, def.is9i(), isGeodetic);

	return "SELECT * FROM ( "+querystr+" ) grt WHERE " + filter;
}

/**
 * Non-geodetic data uses SDO_FILTER with querytype=WINDOW, and geodetic data uses SDO_ANYINTERACT.
 * Both test the raster's spatialextent against a rectangle made of four placeholders, with NULL
 * used for SRID 0.
 */
final String getFilter(String spatialColumn, int srid, double xl, double yl, double xh, double yh, boolean is9i, boolean geodetic) {
  StringBuffer sb = new StringBuffer(256);
  
  if (! geodetic) {
    sb.append ("MDSYS.SDO_FILTER(grt.").append(spatialColumn).append(".spatialextent, ").
       append("MDSYS.SDO_GEOMETRY(2003, ");

    if ( srid == 0)
      sb.append("NULL");
    else
      sb.append(srid);
    sb.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(?,?,?,?)), 'querytype=WINDOW') = 'TRUE'");
 }
 else {
    sb.append ("MDSYS.SDO_ANYINTERACT(grt.").append(spatialColumn).append(".spatialextent, ").
       append("MDSYS.SDO_GEOMETRY(2003, ");

    if ( srid == 0)
      sb.append("NULL");
    else
      sb.append(srid);
    sb.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(?,?,?,?))) = 'TRUE'");
  }

  return sb.toString();
}

/**
 * Unlike getFilter, the window ordinates are written into the SQL text rather than bound.
 */
final String getPolygonMaskFilter(String spatialColumn, int srid, double xl, double yl, double xh, double yh) {
  StringBuffer sb = new StringBuffer(256);
  
  sb.append ("MDSYS.SDO_FILTER(pmasktb.").append(spatialColumn).append(", ").
     append("MDSYS.SDO_GEOMETRY(2003, ");

  if ( srid == 0)
    sb.append("NULL");
  else
    sb.append(srid);
  
  sb.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(" +
            xl + "," + yl + "," + xh + "," + yh + ")), " +
            "'querytype=WINDOW') = 'TRUE'");

  return sb.toString();
}

/**
 * Reads mask geometries that match the window into themePolygonMasks, transforming them in SQL to
 * vcSrid when their SRID differs. Any failure clears the collected masks and leaves the theme
 * unmasked.
 */
private void processPolygonMasks(Connection conn, double xl, double yl, double xh, double yh, int vcSrid) {
  themePolygonMasks.clear();

	if (conn == null || def.getPolygonMaskTable() == null || def.getPolygonMaskGeometryColumn() == null) {
    return;
  }
  
  String filter = null;
	if (! def.passThrough && xl != Double.NEGATIVE_INFINITY && yl != Double.NEGATIVE_INFINITY &&
      xh != Double.POSITIVE_INFINITY && yh != Double.POSITIVE_INFINITY) {
    filter = getPolygonMaskFilter(def.getPolygonMaskGeometryColumn(), vcSrid, xl, yl, xh, yh);
	}

  PreparedStatement stmt = null;
  ResultSet rs = null;

  try {
    // Get SRID
    int srid = 0;
    // The table's SRID comes from the metadata view; a missing or null row leaves it 0, which
    // turns the transform off.
    String tbsrid = "select srid from user_sdo_geom_metadata where table_name = ? and column_name = ?";
    stmt = conn.prepareStatement(tbsrid);
    stmt.setString(1, def.getPolygonMaskTable().toUpperCase());
    stmt.setString(2, def.getPolygonMaskGeometryColumn().toUpperCase());
    rs = stmt.executeQuery();
    if (rs.next() && rs.getObject(1) != null)
      srid = rs.getInt(1);
    
    log.info("Polygon mask table [" + def.getPolygonMaskTable().toUpperCase() + "] geometry column [" +
      def.getPolygonMaskGeometryColumn().toUpperCase() + "] SRID=" + srid);

    rs.close();
    stmt.close();

    String pmaskQuery = "select ";
    if (vcSrid > 0 && srid > 0 && srid != vcSrid && srid != 999999 && srid != 262148) {
      // Transform polygon mask to master SRID
      pmaskQuery += "sdo_cs.transform(pmasktb." + def.getPolygonMaskGeometryColumn() + "," + vcSrid + ") ";
    } 
    else {
      pmaskQuery += "pmasktb." + def.getPolygonMaskGeometryColumn();
    }
    if (def.getPolygonMaskGeometryJoinColumn() != null)
      pmaskQuery += ", pmasktb." + def.getPolygonMaskGeometryJoinColumn();

    pmaskQuery += " from " + def.getPolygonMaskTable() + " pmasktb";

    // The window filter and the configured condition are joined with AND; either can appear alone.
    if (filter != null) {
      pmaskQuery += " where " + filter;
      if (def.getPolygonMaskQueryCondition() != null)
        pmaskQuery += " and " + def.getPolygonMaskQueryCondition();
    }
    else if (def.getPolygonMaskQueryCondition() != null) {
      pmaskQuery += " where " + def.getPolygonMaskQueryCondition();
    }

    log.info("Polygon mask query:\n" + pmaskQuery);

    stmt = conn.prepareStatement(pmaskQuery);
    rs = stmt.executeQuery();
    while (rs.next())
    {
      // Column 1 is the geometry and column 2 is the join value when a join column is configured.
      JSDOGeometry geom = JDBCUtil.loadGeometry(rs, 1, false);
      if (geom == null) //skip NULL mask
        continue;

      if ( def.getPolygonMaskGeometryJoinColumn() != null) {
        //a join column was specified
        Object joinId = rs.getObject(2);
        // Rows with a null join value are dropped, as are null geometries.
        if (joinId != null)
        {
          Vector<JSDOGeometry> polys = null;
          polys = themePolygonMasks.get(joinId.toString());
          if (polys == null) {
            polys = new Vector<JSDOGeometry>();
            themePolygonMasks.put(joinId.toString(), polys);
          }
          polys.add(geom);
        }
      }
      else {
        // No polygon ID column was specified in the theme, 
        // storing polygon masks in a collection (only 1 element)
        Vector<JSDOGeometry> polys = null;
        // Without a join column every mask shares the key "1".
        if (themePolygonMasks.size() == 0) {
          polys = new Vector<JSDOGeometry>();
          themePolygonMasks.put("1", polys);
        }
        else
          polys = themePolygonMasks.get("1");
        polys.add(geom);
      }
    }
  } catch (Exception e) {
		log.warning(e.getMessage());
    log.warning("Polygon masks from table will be ignored.");
    themePolygonMasks.clear();
  } finally {
		try{if (rs != null) rs.close();}catch (Exception ex) {log.warning(ex.getMessage());} 
	  try{if (stmt != null) stmt.close();}catch (Exception ex){log.warning(ex.getMessage());} 
  }
}

private String getPredefinedQuery(double xl, double yl, double xh, double yh, boolean isGeodetic) {

  // Selects the GeoRaster column and its metadata as a CLOB, plus the join column when table masks
  // are loaded. The GeoRaster must come first because doPrepareData reads column 1.
  String subQuery = "select grt."+def.getGeoRasterColumn()+", grt." + def.getGeoRasterColumn()+".metadata.getClobVal()";
  if (themePolygonMasks.size() > 0 && def.hasPolygonMaskJoinColumns()) {
    subQuery += ", grt." + def.getPolygonMaskGeoRasterJoinColumn();
  }
  subQuery += " from " + def.mBaseTable + " grt";
  String filter = null;
  // The window filter is left out for pass-through themes and infinite windows, which matches the
  // full-extent test that skips binding it.
  if (! def.passThrough && xl != Double.NEGATIVE_INFINITY && yl != Double.NEGATIVE_INFINITY &&
      xh != Double.POSITIVE_INFINITY && yh != Double.POSITIVE_INFINITY) {
    filter = getFilter(def.getGeoRasterColumn(), def.getSrid(), xl, yl, xh, yh, def.is9i(), isGeodetic);
  }

  String cond = def.mSRule != null ? def.mSRule.getFeatureCond() : null;
  if (filter != null) {
    subQuery += " WHERE " + filter;
    if (cond != null)
      subQuery += " AND " + cond;
  }
  else {
    if (cond != null)
      subQuery += " WHERE " + cond;
  }

  return subQuery;
}

public HashMap getRenderedImages() {
  return this.renderImages;
}

public Hashtable getImagesRotation() {
	return this.imgRotations;
}

/**
 * Keys are row index strings, so the bounds check by map size relies on keys being contiguous from
 * 0.
 */
public RenderedImage getRenderedImage(int index) {
  if (renderImages == null)
  	return null;
  else if (index < 0 || index > renderImages.size()-1)
  	return null;
  else
    return (RenderedImage)renderImages.get(String.valueOf(index));
}

public double getImageRotation(int index) {
	if (this.imgRotations == null)
		return 0;
	else {
  	Double rot = this.imgRotations.get(String.valueOf(index));
  	if (rot == null)
  	  return 0;
  	else
      return rot.doubleValue();
	}
}

public int getImageTransformation(int index) {
	if (this.imgTransf == null)
		return 0;
	else {
		Integer trf = this.imgTransf.get(String.valueOf(index));
  	if (trf == null)
  	  return 0;
  	else
      return trf.intValue();
	}
}

public Point2D getImageRotationRefPoint(int index) {
	if (this.imgRotRefPoint == null)
		return null;
	else {
		return this.imgRotRefPoint.get(String.valueOf(index));
	}
}

public JSDOGeometry getImageRotationMask(int index) {
	if (this.imgRotMask == null)
		return null;
	else {
  	return this.imgRotMask.get(String.valueOf(index));
	}
}

public JSDOGeometry getImageReprojectionMask(int index) {
	if (this.imgReprojMask == null)
		return null;
	else {
  	return this.imgReprojMask.get(String.valueOf(index));
	}
}

/**
 * Indexes follow the order images were kept, the same order as mbrs.
 */
public String getImageModelLocation(int index)
{
	if (imgModelLocations == null)
  	return "CENTER";
	else if (index < 0 || index > imgModelLocations.size()-1)
  	return "CENTER";
  else
    return imgModelLocations.get(index);
}

public boolean isImageFlipped(int index) {
	if (this.imgRotFlip == null)
		return false;
	else {
	  Boolean flip = this.imgRotFlip.get(String.valueOf(index));
	  if (flip == null)
	  	return false;
	  else
	    return flip;
	}
}


/**
 * Applies the operations in order to image, each working on the previous result. An override
 * replaces both names and parameters. Unknown names are ignored, and a step that returns null or
 * has bad parameters keeps the previous image.
 */
public RenderedImage performImageProcessing(RenderedImage image)
{
	RenderedImage im = image;
	String[] opNames = def.getImageProcessNames();
	Hashtable imageProcess = def.getImageProcessParameters();
	
  if (overoperationNames != null)
  {
    opNames = overoperationNames;
    imageProcess = this.overoperationParameters;
  }
  
	if (opNames != null)
	{
		for (int op = 0; op < opNames.length; op++)
		{
			log.finer("Operation name: " + opNames[op]);
			Hashtable params = null;
			if(imageProcess != null)
				params = (Hashtable)imageProcess.get(opNames[op]);
			if (opNames[op].equalsIgnoreCase("NORMALIZE")) 
			{
				log.finer("Normalize operation.");
				// Normalize, equalize and piecewise stretch first rescale the amplitude, then
				// apply their step to the rescaled image.
				GeoRasterImageProcessUtil normalizeOp = new GeoRasterImageProcessUtil(im);
				RenderedImage res = normalizeOp.amplitudeRescaling();
				normalizeOp.setImage(res);
				res = normalizeOp.normalize();
				if (res == null)
				{
					log.info("Unable to normalize image.");
				}
				else
					im = res;
				normalizeOp = null;
			}
			else if (opNames[op].equalsIgnoreCase("EQUALIZE")) 
			{
				log.finer("Equalize operation");
				GeoRasterImageProcessUtil equalizeOp = new GeoRasterImageProcessUtil(im);
				RenderedImage res = equalizeOp.amplitudeRescaling();
				equalizeOp.setImage(res);
				res = equalizeOp.equalize();
				if (res == null)
				{
					log.info("Unable to equalize image.");
				}
				else
					im = res;
				equalizeOp = null;
			}	
			else if (opNames[op].equalsIgnoreCase("PIECEWISELINEARSTRETCH")) 
			{
				log.finer("Piecewise operation");
				GeoRasterImageProcessUtil piecewiseOp = new GeoRasterImageProcessUtil(im);
				RenderedImage res = piecewiseOp.amplitudeRescaling();
				piecewiseOp.setImage(res);
				res = piecewiseOp.piecewiseLinearStretch();
				if (res == null)
				{
					log.info("Unable to perform piecewise operation on image.");
				}
				else
					im = res;
				piecewiseOp = null;
			}	
			else if (opNames[op].equalsIgnoreCase("LINEARSTRETCH")) 
			{
				log.finer("Linear stretch operation");
				String autoMode = null;
				if(params != null)
					autoMode = (String)params.get("autostretch");
				// Manual stretching runs only when autostretch is exactly "false"; any other value
				// or no parameters gives the automatic stretch.
				if (autoMode != null && autoMode.trim().length() >= 1 && autoMode.trim().equals("false"))
				{
					log.finer("Performing manual linear stretch.");
					GeoRasterImageProcessUtil linearstretchOp = new GeoRasterImageProcessUtil(im);
					
					String lowstretch = (String)params.get("lowstretch");
					int stretchLowValue = 0;
					// Defaults are 0 low and 256 high; an unparsable value skips this operation
					// and leaves the image unchanged.
					if (lowstretch != null)
					{
						try
						{
							int value = Integer.parseInt(lowstretch);
							stretchLowValue = value;
							log.info("Manual low stretch value: " + stretchLowValue);
						}
						catch (Exception e)
						{
							log.severe(RSBundle.getMsg("MAPVIEWER-01033"));
							continue;
						}
					}
					else
					{
						log.info("Manual low stretch value not defined: 0 is assumed.");
					}

					String highstretch = (String)params.get("highstretch");
					int stretchHighValue = 256;
					if (highstretch != null)
					{
						try
						{
							int value = Integer.parseInt(highstretch);
							stretchHighValue = value;
							log.info("Manual high stretch value: " + stretchHighValue);
						}
						catch (Exception e)
						{
							log.severe(RSBundle.getMsg("MAPVIEWER-01034"));
							continue;
						}
					}
					else
					{
						log.info("Manual high stretch value not defined: 256 is assumed.");
					}
					
					RenderedImage res = linearstretchOp.amplitudeRescaling(stretchLowValue, stretchHighValue);
					if (res == null)
					{
						log.info("Unable to perform manual linear stretch on image.");
					}
					else
						im = res;
					linearstretchOp = null;
				}
				else
				{
					log.finer("Performing automatic linear stretch.");
					GeoRasterImageProcessUtil linearstretchOp = new GeoRasterImageProcessUtil(im);
					RenderedImage res = linearstretchOp.amplitudeRescaling();
					if (res == null)
					{
						log.info("Unable to perform automatic linear stretch on image.");
					}
					else
						im = res;
					linearstretchOp = null;
				}
			}
			else if (opNames[op].equalsIgnoreCase("BRIGHTNESS")) 
			{
				if (params == null)
					log.info("Parameter element for brightness must be defined.");
				else
				{
				  String bright = (String)params.get("value");
				  int brightness = 0;
				  if (bright != null && bright.trim().length() > 0)
				  {
					  try
					  {
						  int value = Integer.parseInt(bright);
						  log.info("Brightness value: " + value);
				
						  // Values outside 0..256 fall back to 0; for example, 300 becomes 0.
						  if (value >= 0 && value <= 256)
							  brightness = value;
						  log.finer("Changing brightness.");
						  GeoRasterImageProcessUtil brightnessOp = new GeoRasterImageProcessUtil(im);
						  RenderedImage res = brightnessOp.changeBrightness(brightness);
						  if (res == null)
						  {
							  log.info("Unable to change image brightness.");
						  }
						  else
							  im = res;
						  brightnessOp = null;
					  }
					  catch (Exception e)
					  {
						  log.severe(RSBundle.getMsg("MAPVIEWER-01035"));
					  }
				  }
				  else
				  {
					  log.severe(RSBundle.getMsg("MAPVIEWER-01036"));
				  }
				}
			}
			else if (opNames[op].equalsIgnoreCase("CONTRAST")) 
			{
				if (params == null)
					log.info("Parameter element for contrast must be defined.");
				else
				{
				  String contr = (String)params.get("value");
				  // The contrast change runs only for a parsable value; otherwise an error is
				  // logged and the image is unchanged.
				  int contrast = 256;
				  if (contr != null && contr.trim().length() > 0)
				  {
					  try
					  {
						  int value = Integer.parseInt(contr);
						  contrast = value;
	
						  log.finer("Changing contrast.");
						  GeoRasterImageProcessUtil contrastOp = new GeoRasterImageProcessUtil(im);
						  RenderedImage res = contrastOp.changeContrast(contrast);
						  if (res == null)
						  {
							  log.info("Unable to change image contrast.");
						  }
						  else
							  im = res;
						  contrastOp = null;
					  }
					  catch (Exception e)
					  {
						  log.severe(RSBundle.getMsg("MAPVIEWER-01037"));
					  }
				  }
				  else
				  {
					  log.severe(RSBundle.getMsg("MAPVIEWER-01038"));
				  }
				}
			}
			else if (opNames[op].equalsIgnoreCase("CHANGETHRESHOLD")) 
			{
				if (params == null)
					log.info("Parameter elements for threshold must be defined.");
				else
				{
					String thresh = (String)params.get("threshold");
					// Missing thresholds default to 0; an unparsable one skips the operation.
					double threshold = 0;
					if (thresh != null)
					{
						try
						{
							double value = Double.parseDouble(thresh);
							threshold = value;
						}
						catch (Exception e)
						{
							log.severe(RSBundle.getMsg("MAPVIEWER-01039"));
							continue;
						}
					}
					String lowthresh = (String)params.get("lowthreshold");
					double thresholdLowValue = 0;
					if (lowthresh != null)
					{
						try
						{
							double value = Double.parseDouble(lowthresh);
							thresholdLowValue = value;
						}
						catch (Exception e)
						{
							log.severe(RSBundle.getMsg("MAPVIEWER-01040"));
							continue;
						}
					}
					String highthresh = (String)params.get("highthreshold");
					double thresholdHighValue = 0;
					if (highthresh != null)
					{
						try
						{
							double value = Double.parseDouble(highthresh);
							thresholdHighValue = value;
						}
						catch (Exception e)
						{
							log.severe(RSBundle.getMsg("MAPVIEWER-01041"));
							continue;
						}
					}
	
					log.finer("Changing threshold");
					GeoRasterImageProcessUtil thresholdOp = new GeoRasterImageProcessUtil(im);
					RenderedImage res = thresholdOp.changeThreshold(thresholdLowValue, thresholdHighValue, threshold);
					if (res == null)
					{
						log.info("Unable to change image threshold.");
					}
					else
						im = res;
					thresholdOp = null;
				}
			}
		}
	}
	return im;
}

/**
 * Set a binding variable on a given prepared statement.
 * @param conn      The database connection
 * @param stmt      The prepared statement
 * @param var       The binding variable to set
 * @param idx       The index of the bind variable in the query
 * @throws SQLException
 * @throws IllegalArgumentException if the bind variable is of unsupported type.
 */
private void setBindingVariable(Connection conn, PreparedStatement stmt, Object var, int idx) throws SQLException, IllegalArgumentException
{
  // The PreparedStatement setter is chosen by the value's runtime type. JGeometry values are
  // stored as STRUCTs with descriptors from this connection, and any other type throws
  // IllegalArgumentException.
  if (var instanceof java.lang.String)
    stmt.setString(idx, (String)var);
  else if (var instanceof java.lang.Integer)
    stmt.setInt(idx, ((Integer)var).intValue());
  else if (var instanceof java.lang.Double)
    stmt.setDouble(idx, ((Double)var).doubleValue());
  else if (var instanceof java.lang.Float)
    stmt.setFloat(idx, ((Float)var).floatValue());
  else if (var instanceof java.lang.Long)
    stmt.setLong(idx, ((Long)var).longValue());
  else if (var instanceof java.lang.Short)
    stmt.setShort(idx, ((Short)var).shortValue());
  else if (var instanceof java.lang.Byte)
    stmt.setByte(idx, (Byte)var);
  else if (var instanceof BigDecimal)
    stmt.setBigDecimal(idx, (BigDecimal)var);
  else if (var instanceof byte[])
    stmt.setBytes(idx, (byte[])var);
  else if (var instanceof Date)
    stmt.setDate(idx, (Date)var);
  else if (var instanceof Time)
    stmt.setTime(idx, (Time)var);
  else if (var instanceof Timestamp)
    stmt.setTimestamp(idx, (Timestamp)var);
  else if (var instanceof JGeometry)
  {
    JGeometry g = (JGeometry)var;
    STRUCT geom = null;
    Object[] descs = Util.createDBGeomDescriptors(conn);  
    geom = JGeometry.store(g, conn, descs);
    stmt.setObject(idx, geom);
  } 
    else throw new IllegalArgumentException("Binding data type not supported:" + var.getClass().toString());
}

private boolean isFullExtent(boolean passThrough, double xl, double yl, double xh, double yh) {
  // NaN counts as full extent along with infinities, so NaN windows left by a skipped conversion
  // bind no window.
  return (passThrough || 
      Double.isInfinite(xl) || Double.isNaN(xl)||
      Double.isInfinite(yl) || Double.isNaN(yl)||
      Double.isInfinite(xh) || Double.isNaN(xh)||
      Double.isInfinite(yh) || Double.isNaN(yh));
 }


/**
 * Returns true when the theme may draw at this scale, and false when the data SRID is 0, a
 * conversion fails, no SRS is found for ratio scales, or the scale is out of limits. When not at
 * full extent it also sets screenResolution from the converted window height.
 */
private boolean isDataWithinScale(Connection conn, VisContext vc, double masterScale, boolean fullExtent, int datasrid, double qwx1, double qwy1, double qwx2, double qwy2) {
  if (datasrid == 0) {
    log.warning("Data SRID is equal 0. Can not verify if theme is within scale limits.");
    return false;
  }

  double xl = qwx1, yl = qwy1, xh = qwx2, yh = qwy2;
  if (masterScale != Double.POSITIVE_INFINITY && masterScale != Double.NEGATIVE_INFINITY) {
    //not full extent
    if (vc.getMasterSRID() > 0 && datasrid > 0 && datasrid != vc.getMasterSRID() && 
              datasrid != 999999 && datasrid != 262148 &&
              masterScale != Double.POSITIVE_INFINITY && masterScale != Double.NEGATIVE_INFINITY) {
      double[] inmbr = new double[4];
      inmbr[0] = qwx1; inmbr[1] = qwy1; inmbr[2] = qwx2; inmbr[3] = qwy2;
      double[] outmbr = Util.convertMBR(inmbr, vc.getMasterSRID(), datasrid, conn);
      if (outmbr != null) {
        xl = outmbr[0]; yl = outmbr[1]; xh = outmbr[2]; yh = outmbr[3];
      }
      else {
        log.finest("Unable to convert query window to data SRID " + datasrid + ".");
        return false;
      }
    }

    // The scale is adjusted by the ratio of converted to master window height. For example, 1000 m
    // shown as 0.009 degrees gives factor 0.000009.
    double factor = Math.abs(yh - yl)/Math.abs(qwy2 - qwy1);
    log.finer("[Master scale] " + masterScale + " [Scale factor for theme " + getTheme().getName() + "] " +  factor);
  
    double scale = masterScale * factor;

    if ("RATIO".equals(getTheme().getScaleType())) {
      SRSCache sc = DSManager.getSRSCache(this.def.getDataSourceName());
      SRS srs = sc.get(datasrid);

      double centerx, centery;
    
      // For reprojected data the master SRS and master-window center are used with factor 1, since
      // the scale is already in master units.
      if (vc.getMasterSRID() > 0 && datasrid > 0 && datasrid != vc.getMasterSRID() && datasrid != 999999 && datasrid != 262148) {
        srs = sc.get(vc.getMasterSRID());
        centerx = (qwx1+qwx2)/2;
        centery = (qwy1+qwy2)/2;
        factor = 1;
      }
      else {
        centerx = (xl+xh)/2;
        centery = (yl+yh)/2;
      }

      // We don't want to go out of range.
      if (vc.isTileRequest() && srs != null && srs.isGeodetic()) {
        centerx = 0.0;
        centery = 0.0;
      }

      if (srs == null) {
        log.severe(RSBundle.getMsg("MAPVIEWER-01025"));
        return false;
      }
      
      scale = Math.round(srs.getRatioScale(masterScale*factor,
                                 new Point2D.Double(centerx, centery)));

      log.finer("Ratio scale to compare: " + scale);

    } 
    if (! getTheme().withinRenderScaleLimits(scale)) {
      log.warning("Scale definition for theme " + getTheme().getName() + " is out of range.");
      return false;
    }
  }

  if (! fullExtent) {
    // Converted window height over device height. For example, 0.009 over 450 pixels gives 0.00002
    // units per pixel.
    screenResolution = Math.abs(yh-yl)/vc.getDeviceWindow().getHeight();
    log.info("Screen resolution: " + screenResolution);
  }
  return true;
}

/**
 * Computes the pyramid level need to display the data.
 * @param geoRasterMeta
 * @param res
 * @return pyrLevel;
 */
public long computePyramidLevel(JGeoRasterMeta geoRasterMeta, double[] res)
{
  // Returns -1 for missing input, the defined level when there is no screen resolution or an
  // original level is fixed, and otherwise the level whose row resolution res[1]*2^i is nearest
  // the screen resolution, limited to 0..max. For example, with res 1 and max 4, a screen
  // resolution of 2.9 sits between 2 and 4 and gives level 1, while 3.0 ties and gives 2.
  long pyrLevel = -1;
  
  if (geoRasterMeta != null && res != null)
  {
    pyrLevel = def.getPyramidLevel();
    
    if (screenResolution <= 0 || def.getOriginalPyramidLevel() != null)
      return pyrLevel;
    
    long maxlevel = 0;
    Long pyrl = geoRasterMeta.getRasterInfo().getPyramidMaxLevel();
    if (pyrl != null)
            maxlevel = pyrl.longValue();

    //Algorithm to find the best pyramid level
    if (screenResolution <= res[1])
      pyrLevel = 0;
    else if (screenResolution >= res[1]*Math.pow(2,maxlevel))
      pyrLevel = maxlevel;
    else
    {
      double lastres = res[1];
      for (int i = 1; i <= maxlevel; i++)
      {
        double nextres = res[1]*Math.pow(2,i);
        if (screenResolution <= nextres)
        {
          double delta1 = screenResolution - lastres;
          double delta2 = nextres - screenResolution;
          
          if (delta1 < delta2)
            pyrLevel = i-1;
          else
            pyrLevel = i;
          return pyrLevel;
        }
        lastres = nextres;
      }
    }
  }

  return pyrLevel;
}

/**
 * Shoelace test over a closed ring of x,y pairs: a negative area means counter-clockwise. For
 * example, (0,0),(10,0),(10,-10),(0,-10),(0,0) gives r1 -200, r2 0 and area 100, so it is
 * clockwise. A null array counts as clockwise.
 */
private boolean isClockwise(double[] coords)
{
	if (coords == null)
		return true;
	
	//Follows algorithm to determine if the image coordinates order is clockwise
	double r1 = 0, r2 = 0;
	double area = 0;
	
	double prev_x = coords[0];
	double prev_y = coords[1];
	
	for (int k = 2; k < coords.length-1; k+=2)
	{
		double next_x = coords[k];
		double next_y = coords[k+1];
		r1 += prev_x * next_y;
		r2 += prev_y * next_x;
		prev_x = next_x;
		prev_y = next_y;
	}
	
	area = (r2-r1)/2;
	
	if (area < 0)
		return false;
	else
		return true;
}

/**
 * Required by the ThemeDataProducer interface - not used when loading GeoRaster objects.
 */
public StyledFeatureI getNewStyledFeatureInstance() {
	return null;
}

/**
 * Replaces the definition's operations for later preparations until ClearOverwriteImageProcess.
 * Non-null names also make processing run.
 */
public void OverwriteImageProcess(String[] opNames, Hashtable opParameters)
{
  overoperationNames = opNames;
  overoperationParameters = opParameters;
}

public void ClearOverwriteImageProcess()
{
  overoperationNames = null;
  overoperationParameters = null;
}

/**
 * Stores masks under "rasterId:TABLE" with the table name upper-cased. A null or empty array turns
 * the override off, so the definition's masks apply again.
 */
public void OverwriteBitmapMasks(GeoRasterBitmapMask[] masks)
{
  if (masks == null || masks.length == 0)
  {
    overbitmapMasks = null;
    return;
  }
  overbitmapMasks = new Hashtable();
  for(int i=0; i<masks.length; i++)
  {
    int rid = masks[i].getRasterId();
    String rdtname = masks[i].getRasterDataTableName();
    overbitmapMasks.put("" + rid + ":" + rdtname.toUpperCase(), masks[i]);
  }
}

public void ClearOverwriteBitmapMasks()
{
  overbitmapMasks = null;
}

private void processNodata(JGeoRaster geor, SubLayerInfo layer){
	if ((geor == null) || (layer == null))
		return;
  
  // Single NODATA values are mapped first, then ranges read as (min, max) pairs. For example,
  // [0,10,250,255] gives two ranges, and an odd trailing value is ignored.
  Vector ndv = layer.getNODATAValue();
	
	if (ndv != null && ndv.size() > 0) {
		for(int n = 0; n < ndv.size(); n++) {
			Double dnd = (Double)ndv.get(n);
			geor.getGeoRasterImageObject().addNodataMapping(dnd.doubleValue(), null, true);
		}
	}
	
	Vector ndr = layer.getNODATARange();
	
	if (ndr != null && ndr.size() > 0) {
		for(int n = 0; n < ndr.size()/2; n++) {
			Double mind = (Double)ndr.get(2*n);
		  Double maxd = (Double)ndr.get(2*n + 1);
		  geor.getGeoRasterImageObject().addNodataMapping(mind.doubleValue(), maxd.doubleValue(), null, true);
		}
	}
	
}

public boolean isPreparedWithReprojection() {
  return this.preparedWithReprojection;
}

/**
 * Copies the four values, so later changes to the caller's array do not affect the stored window.
 */
public void setRequestMBR(double[] mbr) {
	for(int k = 0; k < 4; k++)
	{
  	this.queryMBR[k] = mbr[k];
	}
}

public void setRequestMBR2(double[] mbr2) {
	for(int k = 0; k < 4; k++)
	{
  	this.queryMBR2[k] = mbr2[k];
	}
}

}
