package oracle.sdovis;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.IntHashtable;
import oracle.sdovis.util.Util;

/**
 *  The class manages spatial reference systems.
 *
 * It consults the srsList hashtable first. If the record isn't in the hashtable, it uses a SRSStore 
 * to get the SRS Row Data. 
 * 
 */
public class SRSCache {

	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	protected String mDataSource;
	/** for srid of an SRS, this hashtable indicates whether it is geodetic */
	protected IntHashtable geodeticSrids = new IntHashtable(31);
	/*
	 * It stores srids (i.e. numerical number) and corresponding SRS instances
	 * that have been used.
	 */
	protected Hashtable srsList = new Hashtable(41);
	protected SRSStore srsStore = null;

	public SRSCache(String dataSource, SRSStore srsStore) {
		this.mDataSource = dataSource;
		// add a default SRS for all SRSGeometries
		// if SRS is not defined for a SRSGeometry.
		srsList.put(new Integer(0), new SRS());
		this.srsStore = srsStore;
		if (srsStore != null) {
			srsStore.loadGeodeticSrids(geodeticSrids);
		}
	}

	public SRS get(int srid) {
		if (srid < 0)
			return null;
		SRSRowData srsRowData = null;
		SRS ret = null;
		// try the commons
		ret = SRSCommons.get(srid);
		if (ret != null) {
			return ret;
		}
		ret = (SRS) srsList.get(new Integer(srid));
		if (ret != null) {
			return ret;
		} else {
			if (srsStore == null) {
				log.warning("srsStore is null!");
				return null;
			}
			srsRowData = srsStore.getSRSRowData(srid);
			if (srsRowData == null) {
				log.warning("Cannot find SRS definition for srid " + srid
						+ ".");
				return null;
			}
			ret = register(srid, srsRowData, mDataSource);
			if (ret == null) {
				return null;
			} else {
				return ret;
			}
		}
	}

	public SRS put(int srid, SRS srs) {
		return (SRS) srsList.put(new Integer(srid), srs);
	}

	public void setSrsStore(SRSStore srsStore) {
		this.srsStore = srsStore;
	}

	public SRSStore getSrsStore() {
		return srsStore;
	}

	/*
	 * Given a SRSRowData instance and a data source name, it returns a SRS
	 * instance.
	 */
	private SRS register(int srid, SRSRowData srsRowData, String dataSource) {
		if (srid == 0)
			// it should be NULL SRS
			return null;
		Integer sridInt = new Integer(srid);
		if (srsList.get(sridInt) != null) {
			return (SRS) srsList.get(sridInt);
		}
		String wkt = srsRowData.wktext;
		parseAndAdd(srid, wkt, dataSource);
		return (SRS) srsList.get(sridInt);
	}

	private static String LSB = "[";

	private static String RSB = "]";

	/*
	 * Check whether a srs well-known text is valid by checking: 1. If LSB and
	 * RSB don't match.
	 */
	public static boolean isValidWKT(String s) {
		if (s == null)
			return true;
		// Only the bracket totals are compared, not their nesting: "A[B[]]" is valid, "A[" is not.
		// A null string counts as valid.
		int lsb = 0;
		int rsb = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '[') {
				lsb++;
			} else if (c == ']') {
				lsb--;
			}
		}
		if (lsb == 0)
			return true;
		else
			return false;
	}

	/*
	 * This method parses a srs wkt string for a given datasource. It fills an
	 * SRS instance and add it to srsList hashtable.
	 */
	private void parseAndAdd(int srid, String wkt, String dataSource) {
		if ((wkt == null) || (wkt.length() == 0)) {
			// With no WKT, only srid 999999 gets an SRS (no unit, factor 1, type 0). Any other
			// srid adds nothing, and register returns null.
			if (srid == 999999) {
				SRS testSRS = new SRS();
				testSRS.set(srid, null, 1, 0, null);
				if (srsList.get(new Integer(srid)) == null) {
					log.finer("Registering srs " + srid);
					srsList.put(new Integer(srid), testSRS);
				}
			}
		} else {
			SRS srs = new SRS(dataSource);

			// 2 = projected, 1 = geodetic, 3 = local
			int coordSys = SRS.UNDEFINED_CS;
			String wktUpperCase = wkt.toUpperCase();

			// PROJCS is tested before GEOGCS because a projected WKT embeds its base GEOGCS. For
			// the 3857 text in SRSCommons the result is 2.
			if (wktUpperCase.indexOf("PROJCS") >= 0) {
				coordSys = SRS.PROJECTED_CS;
			} else if (wktUpperCase.indexOf("GEOGCS") >= 0) {
				coordSys = SRS.GEODETIC_CS;
				// remember the srid for which the srs is geodetic
				geodeticSrids.put(srid, "");
			} else if (wktUpperCase.indexOf("LOCAL_CS") >= 0) {
				coordSys = SRS.LOCAL_CS;
			}
			// get all information in SPHEROID statement.
			Spheroid spheroid = SRSCache.extractSpheroidInfo(wktUpperCase);

			String unitName = null;
			double unitConv = 0;

			// get unit name and conversion factor from the last UNIT
			// parameter of the wkt:

			int pos = wktUpperCase.lastIndexOf("UNIT");
			// The last UNIT is used so a projected system takes its linear unit, not the angular
			// unit of its embedded GEOGCS. For 3857 this gives "METRE" and 1.0.
			int endQuotePos = 0;
			if (pos < 0) {
				log.severe("cannot find UNIT parameter in wkt.");
				return;
			}
			try {
				while (wktUpperCase.charAt(pos) != '[') {
					pos++;
				}
				// now pos points to '[', start searching from it.
				while (wktUpperCase.charAt(pos) != '"') {
					pos++;
				}
				// now pos points to the first '"', the next '"' is the one we
				// need
				endQuotePos = pos + 1;
				while (wktUpperCase.charAt(endQuotePos) != '"') {
					endQuotePos++;
				}
				unitName = wktUpperCase.substring(pos + 1, endQuotePos);
				if (unitName == null || unitName.length() == 0) {
					log.severe("no unit name.");
					return;
				}
				// check unit conversion factor:

				// move the pos to the next ','
				pos = endQuotePos;
				while (wktUpperCase.charAt(pos) != ',') {
					pos++;
				}
				endQuotePos = pos + 1;

				pos = endQuotePos;
				// The factor must be followed directly by ']'; any extra clause after it makes the
				// number parse fail and nothing is cached. A missing '[', '"', ',' or ']' throws
				// StringIndexOutOfBoundsException, which ends in the outer catch.
				while (wktUpperCase.charAt(endQuotePos) != ']') {
					endQuotePos++;
				}
				try {
					unitConv = Double.valueOf(wktUpperCase.substring(pos,
							endQuotePos)).doubleValue();
				} catch (Exception ex) {
					log.severe("cannot parse unit conversion factor.");
					return;
				}
			} catch (Exception ex) {
				log.severe("error parsing UNIT parameter in wkt.");
				return;
			}
			// register the unit conversion factor if the unit name is not
			// known yet
			if (coordSys == SRS.GEODETIC_CS) {
				// The unit tables are shared statics. The first factor seen for a name wins, and
				// later definitions do not replace it.
				Hashtable angUnitList = SRSConstants.getAngularUnitList();
				if (angUnitList.get(unitName) == null) {
					angUnitList.put(unitName, new Double(unitConv));
				}
			} else {
				Hashtable distUnitList = SRSConstants.getDistanceUnitList();
				if (distUnitList.get(unitName) == null) {
					distUnitList.put(unitName, new Double(unitConv));
				}
			}

			srs.set(srid, unitName, unitConv, coordSys, spheroid);

			if (srsList.get(new Integer(srid)) == null) {
				log.finer("Registering srs " + srid + ", isGeodetic="
						+ srs.isGeodetic() + ", unit=" + unitName);
				srsList.put(new Integer(srid), srs);
			}
		}
	}

	/**
	 * Extracts name, major axys and flattening values of a spheroid
	 * definition. If the wkt string is not a GEOGCS,it returns null.
	 */
	public static Spheroid extractSpheroidInfo(String wkt) {
		int start = wkt.indexOf("GEOGCS");
		if (start < 0)
			return null;
		start = wkt.indexOf("SPHEROID", start);
		if (start < 0)
			return null;
		try {
			start = wkt.indexOf("[", start);
			start = wkt.indexOf("\"", start);
			int end = wkt.indexOf("\"", start + 1);
			String name = wkt.substring(start + 1, end);

			start = wkt.indexOf(",", end);
			end = wkt.indexOf("]", start);
			String paras = wkt.substring(start + 1, end);
			ArrayList paraList = Util.splitBy(paras, ", ");
			double majorAxys = Double.parseDouble((String) paraList.get(0));
			double reverseFlatts = Double.parseDouble((String) paraList.get(1));
			// An inverse flattening of 0 denotes a sphere and yields flattening 0. An inverse of
			// 300 would yield about 0.00333.
			double flatts = (reverseFlatts == 0) ? 0d : (1d / reverseFlatts);
			return new Spheroid(name, majorAxys, flatts);
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
		return null;
	}

	public boolean isGeodetic(int srid) {
		return geodeticSrids.get(srid) != null;
	}
}
