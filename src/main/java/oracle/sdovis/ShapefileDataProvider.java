/*
 * Serves shapefile data through the SDataProvider contract. Each query first resolves the
 * "filename" property to an existing path, then reads the .dbf attributes and .shp geometries into
 * an SDataSet of SObjects. For a finite query window it gets matching record numbers from a packed
 * R-tree kept beside the shapefile with a .oix suffix, and builds that index on disk when it is
 * absent; otherwise it reads every record. Rtree handles are remembered in a table keyed by the
 * upper-cased shapefile base name, which clearCache and destroy empty. Every public method except
 * the two global-directory accessors is synchronized on the instance.
 */
package oracle.sdovis;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.shape.rtree.Rtree;
import oracle.spatial.util.DBFReaderJGeom;
import oracle.spatial.util.ShapefileFeatureJGeom;
import oracle.spatial.util.ShapefileReaderJGeom;

/**
 * A reader for ESRI shapefiles. This class relies on JGeometry specific methods
 * of Spatial Java APIs. Rtree can be created if it does not already exist.
 * 
 */
public class ShapefileDataProvider implements SDataProvider {
	private static final Logger log = LogFactory
			.getLogger(LogFactory.LoggerEnum.SDOVIS);

	/**
	 * Set by init from "datadir" (or "DATADIR"). When the given filename does not exist, this
	 * directory is tried first, then globalDataDirectory, which only setGlobalDataDirectory
	 * assigns.
	 */
	private String dataDirectory = null; // This is the local data provider
											// directory for shapefiles.
	private String globalDataDirectory = null; // This is the global data
												// provider directory for
												// shapefiles.

	private Point2D filterResolution = null;

	public ShapefileDataProvider() {
		super();
		// dataIndexes is declared further down, but it must exist before clearCache or
		// isRtreeAvailable run, so it is created here.
		dataIndexes = new Hashtable<String, Rtree>();
	}

	public synchronized boolean destroy() {
		// Only the cached index handles are dropped; dataIndexes stays non-null, so the instance
		// still works after destroy.
		clearCache();
		return true;
	}

	/**
	 * Returns <tt>null</tt>.
	 */
	public synchronized String[] getParametersToQuerySpatialMetadata() {
		return null;
	}

	public synchronized String[] getInitParameterNames() {
		// init also accepts the upper-case key "DATADIR" when this one is missing or blank.
		String[] names = { "datadir" };

		return names;
	}

	public synchronized String[] getRuntimeParameterNames() {
		// "nodecachesize" is read by buildDataSet and falls back to 300 when it is absent or
		// unparsable.
		String[] names = { "filename", "nodecachesize" };

		return names;
	}

	public synchronized String getRuntimeParameterHintValue(String runtimeParam) {
		if (runtimeParam == null) {
			return null;
		}

		if (runtimeParam.equals("filename")) {
			return "<filedirectory>" + File.separator + "<filename>.shp";
		} else {
			return null;
		}
	}

	public synchronized boolean init(Properties params) {
		// Reset on every call, so a later init without "datadir" does not keep an earlier
		// directory.
		dataDirectory = null;

		if (params == null) {
			return true;
		}

		dataDirectory = params.getProperty("datadir");

		if ((dataDirectory == null) || (dataDirectory.trim().length() == 0)) {
			dataDirectory = params.getProperty("DATADIR");

			if ((dataDirectory == null)
					|| (dataDirectory.trim().length() == 0)) {
				log
						.fine("Init properties does not define \"datadir\" parameter.");

			}
		}

		// Success is reported even when no directory was found; that case is only logged at fine
		// level.
		return true;
	}

	public synchronized boolean buildSpatialIndex(Properties mappingProperties) {
		String fileName = getFileNameToUse(mappingProperties);

		if (fileName == null) {
			return false;
		}

		String shapefileName = fileName;
		// The search for the first ".shp" ignores case: "/data/Roads.SHP" gives index 11 and base
		// name "/data/Roads", so the index file becomes "/data/Roads.oix".
		int index = fileName.toLowerCase().indexOf(".shp");
		if (index > -1)
			shapefileName = fileName.substring(0, index);

		String rtreefilename = shapefileName + ".oix";

		File fl = new File(rtreefilename);
		if (fl.exists()) {
			// The old index is removed so that a fresh packed tree is written.
			fl.delete();
		}

		log.info("Building RTree in disk...");
		// Returns null when the tree cannot be built, which is checked next.
		Rtree rtree = Rtree.createPackedShapeRtree(shapefileName, 2, 8192);
		if (rtree == null) {
			log.info("Unable to create RTree in disk.");
			return false;
		}

		log.info("RTree creation is done. Index file is: " + rtreefilename);
		// The handle is closed but the .oix file stays. It is not put into dataIndexes;
		// isRtreeAvailable finds the file on disk later.
		rtree.close();

		return true;
	}

	/**
	 * A null window, or any corner that is infinite or NaN, means "no spatial filter". For
	 * example, a min X of -Infinity returns true, and buildDataSet then reads every record without
	 * the R-tree.
	 */
	private synchronized boolean isFullExtent(Rectangle2D queryWin) {

		if (queryWin == null) {
			return true;
		}

		double xl = queryWin.getMinX();
		double yl = queryWin.getMinY();
		double xh = queryWin.getMaxX();
		double yh = queryWin.getMaxY();

		if ((Double.isInfinite(xl)) || (Double.isNaN(xl))
				|| (Double.isInfinite(yl)) || (Double.isNaN(yl))
				|| (Double.isInfinite(xh)) || (Double.isNaN(xh))
				|| (Double.isInfinite(yh)) || (Double.isNaN(yh))) {
			return true;
		}

		return false;
	}

	private synchronized boolean isRtreeAvailable(String shapefileName) {
		if (shapefileName == null) {
			return false;
		}

		// Is this RTree loaded in Memory
		if (dataIndexes.get(shapefileName.toUpperCase()) != null) {
			return true;
		}

		// See if RTree file exists
		String rtreefilename = shapefileName + ".oix";

		File fl = new File(rtreefilename);
		if (!fl.exists()) {
			log.info("Building RTree in disk...");
			Rtree rtree = Rtree.createPackedShapeRtree(shapefileName, 2, 8192);
			if (rtree == null) {
				log
						.warning("Unable to create RTree in disk. Will do a sequential search.");
				return false;
			}

			log.info("RTree creation is done.");
			rtree.close();

			// The cached object is already closed. buildDataSet never uses it and opens the index
			// again by name, so the entry only marks that a usable index exists.
			dataIndexes.put(shapefileName.toUpperCase(), rtree);
			return true;
		}

		Rtree rtree;
		try {
			// The index is opened only to prove it is readable and is closed at once. Any
			// exception makes the caller fall back to a sequential read.
			rtree = Rtree.open(shapefileName, true);
			rtree.close();

			dataIndexes.put(shapefileName.toUpperCase(), rtree);
		} catch (Exception ex) {
			log
					.warning("Unable to open RTree file. Will do a sequential search.");
			return false;
		}
		return true;
	}

	public synchronized void setFilterResolution(Point2D filter) {
		filterResolution = filter;
	}

	public synchronized Point2D getFilterResolution() {
		return filterResolution;
	}

	/**
	 * Resolves the data file in this order: the path as given; otherwise dataDirectory plus the
	 * last path segment; otherwise globalDataDirectory plus that segment. For example, a missing
	 * "/old/maps/roads.shp" with dataDirectory "/srv/data" on a "/" system becomes
	 * "/srv/data/roads.shp". If nothing exists, the result is null.
	 */
	private synchronized String getFileNameToUse(Properties params) {
		if (params == null) {
			return null;
		}

		String fileName = params.getProperty("filename");
		if ((fileName == null) || (fileName.trim().length() == 0)) {
			fileName = params.getProperty("FILENAME");
			if ((fileName == null) || (fileName.trim().length() == 0)) {
				log
						.severe("Input properties must define \"filename\" parameter.");

				return null;
			}
		}
		String fileNameOut = null;

		String directory = null;
		File fl = new File(fileName);

		if (fl.exists() == false) {
			log.warning("Can not access file from original path: " + fileName);

			// With neither directory set there is nothing else to try.
			if ((dataDirectory == null) && (globalDataDirectory == null)) {
				return null;
			}

			if (dataDirectory != null) {
				log.finest("Trying provider local directory: " + dataDirectory);
				fileNameOut = null;
				directory = dataDirectory;
				// Only File.separator is treated as a separator. A name with no separator is
				// joined whole, and a separator is added only when the directory does not already
				// end with one.
				int lastindex = fileName.lastIndexOf(File.separator);
				if (lastindex == -1) {
					if (directory.endsWith(File.separator)) {
						fileNameOut = directory + fileName;
					} else {
						fileNameOut = directory + File.separator + fileName;
					}
				} else {
					if (directory.endsWith(File.separator)) {
						fileNameOut = directory
								+ fileName.substring(lastindex + 1, fileName
										.length());
					} else {
						fileNameOut = directory
								+ File.separator
								+ fileName.substring(lastindex + 1, fileName
										.length());
					}
				}
				File flg = new File(fileNameOut);
				if (flg.exists() == false) {
					log
							.warning("File can not be accessed on provider local data directory.");
					// Cleared so the global-directory branch below runs. If the global directory
					// is null, the method ends up returning null.
					fileNameOut = null;
				}
			}

			if (fileNameOut == null && (globalDataDirectory != null)) {
				log
						.finest("Trying provider global directory: "
								+ globalDataDirectory);
				directory = globalDataDirectory;
				int lastindex = fileName.lastIndexOf(File.separator);
				if (lastindex == -1) {
					if (directory.endsWith(File.separator)) {
						fileNameOut = directory + fileName;
					} else {
						fileNameOut = directory + File.separator + fileName;
					}
				} else {
					if (directory.endsWith(File.separator)) {
						fileNameOut = directory
								+ fileName.substring(lastindex + 1, fileName
										.length());
					} else {
						fileNameOut = directory
								+ File.separator
								+ fileName.substring(lastindex + 1, fileName
										.length());
					}
				}
				File flg = new File(fileNameOut);
				if (flg.exists() == false) {
					log
							.severe("File can not be accessed on providers local or global data directory. Copy files there.");
					// The global directory is the last candidate, so its absence ends the search.
					return null;
				}
			}

			log.info("Provider data directory being used: " + directory);
			log.info("File to be processed: " + fileNameOut);
		} else {
			// An existing path is used unchanged, without consulting either directory.
			fileNameOut = fileName;
		}

		return fileNameOut;
	}

	// Container which holds the indexes for all datas
	// currently being used.
	private Hashtable<String, Rtree> dataIndexes = null;

	/**
	 * Represents a dataset retreived from a shapefile. The query window is
	 * needed to determine which records are relevant. Each record has a
	 * geometry and a list of attributes.
	 */
	public synchronized SDataSet buildDataSet(Rectangle2D queryWin,
			String[] nonSpatialColumns, String queryCondition,
			Object[] bindingParameters, Properties params) {
		// A null params yields null here, so params is known to be non-null from this point on.
		String fileName = getFileNameToUse(params);
		if (fileName == null) {
			return null;
		}

		boolean fullExtent = isFullExtent(queryWin);

		// Rtree node cache size
		String cacheSize = params.getProperty("nodecachesize");
		// An unparsable value such as "abc" leaves the default of 300.
		int nodeCacheSize = 300;
		if (cacheSize != null) {
			try {
				nodeCacheSize = Integer.parseInt(cacheSize);
			} catch (Exception ex) {
				nodeCacheSize = 300;
			}
		}

		SDataSet dataset = new SDataSet();
		SObject obj = null;

		DBFReaderJGeom dbfr = null;
		ShapefileReaderJGeom sfh = null;

		// table names in shapefiles
		String shapefileName = fileName;
		int index = fileName.toLowerCase().indexOf(".shp");
		if (index > -1)
			shapefileName = fileName.substring(0, index);

		Rtree rtree = null;

		int i;
		// Zero-based number of the record last attempted, logged if the outer block fails.
		int currentRecord = -1;

		ArrayList<Integer> entries = new ArrayList<Integer>();
		long[] objPointers = null;
		boolean hasRtree = false;

		// The R-tree is only consulted, and built if needed, for a finite window.
		if (!fullExtent) {
			hasRtree = isRtreeAvailable(shapefileName);
		}

		try {
			if (!fullExtent && hasRtree) {
				rtree = Rtree.open(shapefileName, true);
				rtree.setNodeCacheSize(nodeCacheSize);

				log.info("Rtree node cache size: "
						+ rtree.getNodeCacheSize());

				// Row 0 holds the X range and row 1 the Y range, each as min then max. A window
				// with x 10..20 and y 5..8 gives {{10,20},{5,8}}.
				double[][] box = new double[2][2];
				box[0][0] = queryWin.getMinX();
				box[0][1] = queryWin.getMaxX();
				box[1][0] = queryWin.getMinY();
				box[1][1] = queryWin.getMaxY();

				log.info("Tree search window: [X range] " + box[0][0]
						+ "," + box[0][1] + " [Y range] " + box[1][0] + ","
						+ box[1][1]);

				// Stays null when no filter resolution has been set; search receives it as is.
				double[] filter = null;
				if (filterResolution != null) {
					filter = new double[2];
					filter[0] = filterResolution.getX();
					filter[1] = filterResolution.getY();

					log.finer("Filter resolution: " + filter[0] + " , "
							+ filter[1]);
				}

				long t1 = System.currentTimeMillis();
				// search fills entries with matching record numbers. On failure this returns null,
				// and the finally block still closes the tree.
				if (!rtree.search(box, filter, -1, entries)) {
					log.warning("Unable to search shapefile indexes.");
					return null;
				}
				long t2 = System.currentTimeMillis();

				log.info("Found " + entries.size()
						+ " tree records in " + (t2 - t1) + " ms.");

				// No hits gives null, the same result as an empty dataset at the end.
				if (entries.size() == 0) {
					return null;
				}

				// Entries are treated as one-based record numbers and are shifted down by one when
				// the records are read.
				objPointers = new long[entries.size()];
				for (i = 0; i < entries.size(); i++) {
					objPointers[i] = entries.get(i).longValue();
				}
			}

			{
				dbfr = new DBFReaderJGeom(shapefileName);
			}

			{
				sfh = new ShapefileReaderJGeom(shapefileName);
			}
			new ShapefileFeatureJGeom();

			// Types 5, 15 and 25 take the polygon branch and all others the point-and-line branch.
			// Both branches build attributes and objects the same way, so a change to one must be
			// made in the other.
			int shpFileType = sfh.getShpFileType();

			Hashtable ht;

			int numNonSptCols = 0;
			if (nonSpatialColumns != null) {
				numNonSptCols = nonSpatialColumns.length;
			}

			int numFields = dbfr.numFields();
			int numRecords = dbfr.numRecords();
			int field, fieldN;

			String[] colNames = null;
			int[] fieldIndexes = null;
			byte[] fieldTypes = null;

			int colN;
			// Each requested column is matched to the first DBF field with the same name, ignoring
			// case. A column with no match keeps the array defaults: field index 0 and type 0.
			if (numNonSptCols > 0) {
				fieldTypes = new byte[numNonSptCols];
				fieldIndexes = new int[numNonSptCols];

				for (colN = 0; colN < numNonSptCols; colN++) {
					for (field = 0; field < numFields; field++) {
						fieldN = field;
						String fieldName = dbfr.getFieldName(fieldN);

						if (!fieldName
								.equalsIgnoreCase(nonSpatialColumns[colN])) {
							continue;
						}

						fieldTypes[colN] = dbfr.getFieldType(field);
						fieldIndexes[colN] = field;
						break;
					}
				}
				// These names are the keys under which fromRecordToFeature stores attribute values
				// in each feature table.
				colNames = ShapefileFeatureJGeom.getOraFieldNames(dbfr, fieldTypes,
						fieldIndexes);
			}

			int error_cnt = 0;
			// With index hits, only the hit records are read. For example, 3 hits gives 3
			// iterations whatever the file's record count.
			if (objPointers != null) {
				numRecords = objPointers.length;
			}

			log.info("Reading " + numRecords + " shape records...");

			for (i = 0; i < numRecords; i++) {
				ht = null;
				if (objPointers == null) {
					// A sequential read uses the loop counter as the zero-based record number.
					ht = ShapefileFeatureJGeom.fromRecordToFeature(dbfr, sfh,
							colNames, fieldIndexes, fieldTypes, i, 0);
					currentRecord = i;
				} else {
					// A hit of 1 reads record 0.
					ht = ShapefileFeatureJGeom.fromRecordToFeature(dbfr, sfh,
							colNames, fieldIndexes, fieldTypes,
							(int) (objPointers[i] - 1), 0);
					currentRecord = (int) (objPointers[i] - 1);
				}

				// A fresh list per record, so attributes never carry over between objects.
				ArrayList<Field> fields = new ArrayList<Field>();
				try {
					if (shpFileType == 5 || shpFileType == 15
							|| shpFileType == 25) {
						// Polygon shape types
						if (nonSpatialColumns != null) {
							for (int l = 0; l < nonSpatialColumns.length; l++) {
								String column = nonSpatialColumns[l];
								Field f = null;
								for (int j = 0; j < colNames.length; j++) {
									if (column
											.equalsIgnoreCase(colNames[j])) {
										// Only String, Integer and Double values become Fields.
										// Any other value, or a missing key, adds nothing for that
										// column. Each Field takes the caller's spelling of the
										// column name, not the DBF spelling.
										if (ht.get(colNames[j]) instanceof String) {
											f = Field.createField((String) ht
													.get(colNames[j]),
													"string");
											f.setName(column);
										} else if (ht.get(colNames[j]) instanceof Integer) {
											f = new Field(
													((Integer) ht
															.get(colNames[j]))
															.intValue());
											f.setName(column);
										} else if (ht.get(colNames[j]) instanceof Double) {
											f = new Field(
													((Double) ht
															.get(colNames[j]))
															.doubleValue());
											f.setName(column);
										}

										if (f != null) {
											fields.add(f);
										}
										break;
									}
								}
							}
						}

						// The feature table holds the shape under the key "geometry". Records
						// without one are skipped; the logged number is the loop position plus
						// one.
						JGeometry geom = (JGeometry) ht.get("geometry");
						if (geom != null) {
							Field[] attrFields = null;
							// Objects without matched attributes get a null array, not an empty
							// one.
							if (fields.size() > 0) {
								attrFields = fields.toArray(new Field[fields
										.size()]);
							}

							obj = new SObject(geom, attrFields);
							dataset.addObject(obj);
						} else {
							log.warning("Record " + (i + 1)
									+ " has null geometry. Ignored.");
						}
					} else { // Point and lines
						// Assign all the attributes per row
						if (nonSpatialColumns != null) {
							for (int l = 0; l < nonSpatialColumns.length; l++) {
								String column = nonSpatialColumns[l];
								Field f = null;
								for (int j = 0; j < colNames.length; j++) {
									if (column
											.equalsIgnoreCase(colNames[j])) {
										if (ht.get(colNames[j]) instanceof String) {
											f = Field.createField((String) ht
													.get(colNames[j]),
													"string");
											f.setName(column);
										} else if (ht.get(colNames[j]) instanceof Integer) {
											f = new Field(
													((Integer) ht
															.get(colNames[j]))
															.intValue());
											f.setName(column);
										} else if (ht.get(colNames[j]) instanceof Double) {
											f = new Field(
													((Double) ht
															.get(colNames[j]))
															.doubleValue());
											f.setName(column);
										}

										if (f != null) {
											fields.add(f);
										}
										break;
									}
								}
							}
						}

						JGeometry geom = (JGeometry) ht.get("geometry");
						if (geom != null) {
							Field[] attrFields = null;
							if (fields.size() > 0) {
								attrFields = fields.toArray(new Field[fields
										.size()]);
							}

							obj = new SObject(geom, attrFields);
							dataset.addObject(obj);
						} else {
							log.warning("Record " + (i + 1)
									+ " has null geometry. ignored.");
						}
					}
				} catch (Exception e) {
					// A failing record is logged and skipped, and the loop continues with the next
					// one.
					error_cnt++;

					log.warning(e + "\nRecord #" + (i + 1)
							+ " not retrieved.");
				}
			}
		} catch (Exception e) {
			// An outer failure stops reading, but objects already added are kept and may still be
			// returned.
			log.warning("Exception at record: " + currentRecord);
			log.log(Level.SEVERE, "Exception: ", e);
		} finally {
			// All three handles are closed whichever way the try ends. Errors while closing are
			// ignored.
			try {
				if (rtree != null) {
					rtree.close();
					rtree = null;
				}
				if (dbfr != null) {
					dbfr.closeDBF();
					dbfr = null;
				}
				if (sfh != null) {
					sfh.closeShapefile();
					sfh = null;
				}
			} catch (Exception ex) {
			}
		}

		log.info("Done.");

		// Callers get null for an unresolved file, no index hits, or no usable records alike.
		if (dataset.getSize() == 0) {
			return null;
		}

		return dataset;
	}

	/**
	 * Describes the DBF columns as Fields with a name and a type code. Only the .dbf file is
	 * opened, never the geometry.
	 */
	public synchronized Field[] getAttributeList(Properties params) {
		String fileName = getFileNameToUse(params);
		if (fileName == null) {
			return null;
		}

		DBFReaderJGeom dbfr = null;

		// table names in shapefiles
		String shapefileName = fileName;
		int index = fileName.toLowerCase().indexOf(".shp");
		if (index > -1)
			shapefileName = fileName.substring(0, index);

		Vector fields = new Vector();

		try {
			dbfr = new DBFReaderJGeom(shapefileName);
			int numFields = dbfr.numFields();
			Field f;
			for (int field = 0; field < numFields; field++) {
				f = null;
				int javaType = 0; // Field type code; 0 means unsupported
				// The cases are DBF field type codes. Codes 66, 71 and 77 (logged as B, G and M),
				// and any unknown code, leave javaType at 0 and are left out of the list.
				switch (dbfr.getFieldType(field)) {
				case 66:
					log
							.warning("Field type B not yet supported. Attribute ignored.");
					break;
				case 67:
				case 76:
					javaType = 8;
					break;
				case 68:
					javaType = 10;
					break;
				case 70:
					javaType = 5;
					break;
				case 71:
					log
							.warning("Field type G not yet supported. Attribute ignored.");
					break;
				case 73:
					javaType = 3;
					break;
				case 77:
					log.warning("Field type M not yet supported");
					break;
				case 78:
				case 79:
					javaType = 6;
					break;
				default:
					log.warning("Undefined DBF field type (1) "
							+ dbfr.getFieldType(field));
				}
				if(javaType != 0) {									
					f = new Field();
					// Names are upper-cased, whatever case the DBF stores.
					f.setName(dbfr.getFieldName(field).toUpperCase());
					f.setType(javaType);
					fields.add(f);					
				}
			}
		} catch (Exception e) {
			// Any read error gives null rather than a partial list.
			log.severe(e.getMessage());
			return null;
		} finally {
			if (dbfr != null) {
				try {
					dbfr.closeDBF();
					dbfr = null;
				} catch (Exception ex) {
				}
			}
		}

		// A file whose fields are all unsupported also gives null.
		if (fields.size() == 0) {
			return null;
		}

		return (Field[]) fields.toArray(new Field[fields.size()]);
	}

	/**
	 * The bounds come from the shapefile's min and max values, converted to origin plus size. For
	 * example, x 2..7 and y 1..4 give (2, 1, 5, 3).
	 */
	public synchronized Rectangle2D getDataExtents(Properties params) {
		String fileName = getFileNameToUse(params);
		if (fileName == null) {
			return null;
		}

		// table names in shapefiles
		String shapefileName = fileName;
		int index = fileName.toLowerCase().indexOf(".shp");
		if (index > -1)
			shapefileName = fileName.substring(0, index);

		ShapefileReaderJGeom sfh = null;
		try {
			sfh = new ShapefileReaderJGeom(shapefileName);

			double x1 = sfh.getMinX();
			double x2 = sfh.getMaxX();
			double y1 = sfh.getMinY();
			double y2 = sfh.getMaxY();

			return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
		} catch (Exception e) {
			log.severe(e.getMessage());
		} finally {
			if (sfh != null) {
				try {
					// finally runs after the rectangle is built, so the reader is closed on
					// success as well.
					sfh.closeShapefile();
				} catch (Exception ex) {
				}
			}
		}

		// Reached only after an exception has been logged.
		return null;
	}

	public synchronized void clearCache() {
		if (dataIndexes != null) {
			// Only the in-memory entries are dropped. The .oix files stay on disk, so the next
			// isRtreeAvailable reopens them.
			dataIndexes.clear();
		}
	}

	public synchronized boolean canBuildSpatialIndex() {
		// buildSpatialIndex can still return false when the file cannot be resolved or the tree
		// cannot be built.
		return true;
	}

	public synchronized String[][] getSpatialTables(Properties mappingProperties) {
		return null;
	}

	/**
	 * Not synchronized, unlike the other public methods. getFileNameToUse reads this as its second
	 * fallback.
	 */
	public String getGlobalDataDirectory() {
		return globalDataDirectory;
	}

	public void setGlobalDataDirectory(String dir) {
		this.globalDataDirectory = dir;
	}
}
