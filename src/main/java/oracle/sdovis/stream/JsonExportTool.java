/*
 * Exports the features of a SpatialSource to a GeoJSON file. export() checks the configuration and
 * settles the target SRID. It may convert the bounding box between SRIDs over a database
 * connection, then runs a GeometryFeaturePump and waits for it. It can simplify the result,
 * serialises it into memory with GeoJsonUtils2, and writes the file. Progress strings go to
 * registered Observers. stopExport() sets a flag that export() checks only between stages, so a
 * stop takes effect at the next checkpoint and export() returns without error.
 */
package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Observable;
import java.util.logging.Logger;

import oracle.lbs.util.GeometrySimplifier;
import oracle.mapviewer.share.FeatureDescriptor;
import oracle.mapviewer.share.FeatureGroup;
import oracle.mapviewer.share.SimpleFeatureI;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.Util;

public class JsonExportTool extends Observable {
	private static Logger log = LogFactory
			.getLogger(LogFactory.LoggerEnum.SDOVIS);

	private SpatialSource spatialSource = null;
	private Rectangle2D mbr = null;
	private int targetSRID = 0;
	private String outputFile = null;
	private String workspace = null;
	private boolean strictFormat = false;
	private boolean simplifyShapes = false;
	/**
	 * Used only when simplifyShapes is true, masterDataSource is set and the value is above 0.
	 */
	private int simplifyPercent = 75;
	/**
	 * Number of decimals passed to GeoJsonUtils2 when writing coordinates.
	 */
	private int decimalPrecision = 5;
	private boolean includeLabelBox = true;
	/**
	 * Also used for the SRID conversion of the MBR and for the SRS lookup during simplification;
	 * without it, neither step runs.
	 */
	private String masterDataSource = null;

	/**
	 * volatile so that a stopExport() call from another thread is seen by the thread running
	 * export().
	 */
	private volatile boolean stopExport = false;

	public SpatialSource getSpatialSource() {
		return spatialSource;
	}

	public void setSpatialSource(SpatialSource spatialSource) {
		this.spatialSource = spatialSource;
	}

	public Rectangle2D getMBR() {
		return mbr;
	}

	public void setMBR(Rectangle2D mbr) {
		this.mbr = mbr;
	}

	public int getTargetSRID() {
		return targetSRID;
	}

	public void setTargetSRID(int targetSRID) {
		this.targetSRID = targetSRID;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public void setOuputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public String getWorkspace() {
		return workspace;
	}

	public void setWorkspace(String workspace) {
		this.workspace = workspace;
	}

	public boolean getStrictFormat() {
		return strictFormat;
	}

	public void setStrictFormat(boolean strictFormat) {
		this.strictFormat = strictFormat;
	}

	public boolean getSimplifyShapes() {
		return simplifyShapes;
	}

	public void setSimplifyShapes(boolean simplifyShapes) {
		this.simplifyShapes = simplifyShapes;
	}

	public int getSimplifyPercent() {
		return simplifyPercent;
	}

	public void setSimplifyPercent(int simplifyPercent) {
		this.simplifyPercent = simplifyPercent;
	}

	public int getDecimalPrecision() {
		return decimalPrecision;
	}

	public void setDecimalPrecision(int decimalPrecision) {
		this.decimalPrecision = decimalPrecision;
	}

	public boolean getIncludeLabelBox() {
		return includeLabelBox;
	}

	public void setIncludeLabelBox(boolean includeLabelBox) {
		this.includeLabelBox = includeLabelBox;
	}

	/**
	 * Optional, to allow simplification method to work properly.
	 * 
	 * @param masterDataSource
	 */
	public void setMasterDataSource(String masterDataSource) {
		this.masterDataSource = masterDataSource;
	}
	
	public String getMasterDataSource() {
		return masterDataSource;
	}

	public void export() throws Exception {
		// Cleared at the start so that a stop requested during an earlier run does not abort this
		// one.
		stopExport = false;

		if (spatialSource == null)
			throw new Exception("Spatial source is null.");

		if (outputFile == null)
			throw new Exception("Output file path is null.");

		Theme theme = spatialSource.getTheme();

		if (theme == null)
			throw new Exception("Unable to build theme for spatial source.");

		VisContext vc = new VisContext();
		vc.setMasterDataSourceName(masterDataSource);

		int sourceSRID = spatialSource.getSRID();

		if (sourceSRID <= 0)
			throw new Exception("Invalid source SRID (must be greater than 0).");

		// A target of 0 or less is replaced by the source SRID and stored in the field, so later
		// runs keep it. With source 8307 and target 0, the target becomes 8307 and no MBR
		// conversion happens because the two are equal.
		if (targetSRID <= 0) {
			log
					.warning("Invalid target SRID value. Assuming source SRID ["
							+ sourceSRID + "].");
			targetSRID = sourceSRID;
		}

		broadcastObject("Initializing export tool parameters ...");

		vc.setMasterSRID(targetSRID);

		/*
		 * Force the scale to be high enough to ignore scale-dependent themes.
		 */

		double minx = Double.NEGATIVE_INFINITY;
		// Without an MBR these infinite defaults stay in place, and the scale below is not forced.
		double miny = Double.NEGATIVE_INFINITY;
		double maxx = Double.POSITIVE_INFINITY;
		double maxy = Double.POSITIVE_INFINITY;

		if (mbr != null) {
			minx = mbr.getMinX();
			miny = mbr.getMinY();
			maxx = mbr.getMaxX();
			maxy = mbr.getMaxY();

			if (Double.isNaN(minx) || Double.isNaN(miny)
					|| Double.isNaN(maxx) || Double.isNaN(maxy))
				throw new Exception("Invalid MBR (not a number).");

			vc.setCurrentScale(10000000.0);
		}

		// The MBR is taken to be in the source SRID and is converted to the target SRID only when
		// a master data source is set and the SRIDs differ. If convertMBR returns null, the
		// unconverted bounds are kept and only a warning is logged.
		if (masterDataSource != null && sourceSRID > 0 && targetSRID > 0
				&& sourceSRID != targetSRID) {
			double[] mbr = new double[4];

			mbr[0] = minx;
			mbr[1] = miny;
			mbr[2] = maxx;
			mbr[3] = maxy;

			Connection conn = null;

			try {
				conn = DSUtil.getDBConnection(masterDataSource, null);
				double[] outmbr = Util.convertMBR(mbr, sourceSRID, targetSRID,
						conn);

				if (outmbr != null) {
					minx = outmbr[0];
					miny = outmbr[1];
					maxx = outmbr[2];
					maxy = outmbr[3];
				} else
					log.warning("Unable to convert MBR from SRID [" + sourceSRID
							+ "] to SRID [" + targetSRID + "]");
			} catch (Exception ec) {
				log.severe(ec.getMessage());
				// Rethrown after logging. The finally block still closes the connection, and
				// errors raised while closing are ignored.
				throw ec;
			} finally {
				if (conn != null) {
					try {
						DSUtil.closeDBConnection(conn, masterDataSource);
					} catch (Exception edb) {
					}
				}
			}
		}

		if (checkStopRun())
			return;

		// For example, min (10,20) and max (30,50) give width 20 and height 30.
		Rectangle2D inRect = new Rectangle2D.Double(minx, miny, maxx - minx,
				maxy - miny);
		
		vc.setQueryWindow(inRect);

		GeometryFeaturePump pump = new GeometryFeaturePump(theme, vc, inRect);

		log.info("Starting preparation of features ...");
		broadcastObject("Starting preparation of features ...");

		// The pump runs on its own thread and join() blocks until it ends. A stop request does not
		// interrupt it; the flag is checked only once join() returns.
		pump.start();

		try {
			pump.join();
		} catch (InterruptedException ex) {
			log.severe(ex.getMessage());
			throw ex;
		}

		log.info("End of features preparation.");
		broadcastObject("End of features preparation.");

		if (checkStopRun())
			return;

		// Fetched before the success check. On failure the whole export throws.
		FeatureGroup features = pump.getFeatures();
		if (pump.isSuccessful()) {
			log.info(features.getFeatures().size() + " features prepared.");

			StringBuilder sb = new StringBuilder(131072);
			// These values are read from the source's property map under fixed keys; a key the
			// source does not hold yields whatever its getProperty returns.
			features.setIdAttribute(spatialSource.getProperty("keyattr"));
			features.setBaseTable(spatialSource.getProperty("geomtable"));
			features
					.setSpatialAttribute(spatialSource.getProperty("geomcolumn"));
			features.setSpatialType("geometry");
			features.setWorkspace(spatialSource.getProperty("workspace"));

			/*
			 * Shape simplification is applied if and only if a master data
			 * source has been set.
			 */

			// checkpoint here...
			if (masterDataSource != null && simplifyShapes
					&& simplifyPercent > 0) {

				if (checkStopRun())
					return;

				log.info("Simplifying features ...");
				broadcastObject("Simplifying features ...");

				// The simplifier needs the SRS of the features' SRID from the master data source's
				// cache. An unknown SRID aborts the export. The argument 2 is passed through
				// unchanged.
				GeometrySimplifier simp = new GeometrySimplifier(features);
				SRSCache sc = DSManager.getSRSCache(masterDataSource);
				SRS srs = sc.get(features.getSrid());

				if (srs == null)
					throw new Exception("Unable to get SRS information for SRID " + features.getSrid());
				
				List<SimpleFeatureI> featureList = simp
						.applySimplification(simplifyPercent, 2, srs);
				String name = features.getName();
				FeatureDescriptor descriptor = features.getType();

				// Only the name and the feature type are carried into the rebuilt group, which is
				// then filled with the simplified features.
				features = new FeatureGroup(name);
				features.setType(descriptor);

				for (SimpleFeatureI feat : featureList)
					features.addFeature(feat);
			}

			if (checkStopRun())
				return;

			log.info("Generating JSON features ...");
			broadcastObject("Generating JSON features ...");

			// The whole document is built in a single StringBuilder (initial capacity 131072
			// characters) before any file I/O, so memory grows with the feature count.
			GeoJsonUtils2.featureGroup2GeoJson(features, sb, decimalPrecision,
					false, includeLabelBox, true, strictFormat);

			if (checkStopRun())
				return;

			log.info("Writing JSON file ...");
			broadcastObject("Writing JSON file ...");

			FileWriter fw = null;

			try {
				String str = sb.toString();
				File newTextFile = new File(outputFile);

				// FileWriter uses the platform default charset. close() runs here and again in
				// finally; closing an already closed Writer has no effect.
				fw = new FileWriter(newTextFile);
				fw.write(str);
				fw.close();
			} catch (IOException iox) {
				log.severe(iox.getMessage());
				throw iox;
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (Exception ef) {
					}
				}
			}
		} else
			throw new Exception("Unable to prepare features for JSON export.");

		log.info("Done with JSON export.");
	}

	/**
	 * Broadcast object - which can be a string - for output parsing
	 * 
	 * @param object
	 */
	private void broadcastObject(Object object) {
		// Observable.notifyObservers does nothing unless the changed flag is set. Observers run
		// synchronously on the exporting thread, so a slow observer slows the export.
		this.setChanged();
		this.notifyObservers(object);
	}

	/**
	 * Only sets the flag; it neither interrupts the pump thread nor waits for export() to return.
	 */
	public void stopExport() {
		stopExport = true;
	}

	private boolean checkStopRun() {
		if (stopExport) {
			log.info("JSON export tool got interrupted signal.");
			return true;
		}

		return false;
	}
}
