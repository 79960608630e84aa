/*
 * Keeps one process-wide map from srid to SRS, guarded by the class lock, which SRSCache.get
 * consults before its own table. The first get on an empty map seeds it through addCommons, whose
 * single WKT entry is parsed by put(int, String). That parse sorts the coordinate system by
 * keyword and takes the spheroid from SRSCache.extractSpheroidInfo. It then reads the unit name
 * and factor from the last UNIT clause and adds unit names it has not seen to the shared tables in
 * SRSConstants. put(int, SRS) stores an instance directly and replaces any existing entry.
 */
package oracle.sdovis;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * 
 * <p>This class maintains a static instance of cache.</p>
 * <p>This is to be used for commonly used SRSGeometries.</p>
 * 
 *
 */

public class SRSCommons 
{
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	static HashMap<Integer, SRS> cache = new HashMap();

	public static synchronized void addCommons()
	{
		// The string contains PROJCS, so it becomes a projected SRS; its last UNIT clause is
		// UNIT["metre",1.0], giving unit METRE with factor 1.0, which is added to the distance
		// table because only METER is listed there.
		put(3857, "PROJCS[\"WGS 84 / Pseudo-Mercator\",GEOGCS[\"Popular Visualisation CRS\",DATUM[\"Popular_Visualisation_Datum\",SPHEROID[\"Popular Visualisation Sphere\",6378137,0,AUTHORITY[\"EPSG\",\"7059\"]],TOWGS84[0,0,0,0,0,0,0],AUTHORITY[\"EPSG\",\"6055\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.01745329251994328,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4055\"]],UNIT[\"metre\",1.0],PROJECTION[\"Mercator_1SP\"],PARAMETER[\"central_meridian\",0],PARAMETER[\"scale_factor\",1],PARAMETER[\"false_easting\",0],PARAMETER[\"false_northing\",0],AUTHORITY[\"EPSG\",\"3785\"],AXIS[\"X\",EAST],AXIS[\"Y\",NORTH]]");
	}

	public static synchronized void put(int pSrid, String wkt) 
	{
		
		// The first entry for an srid wins; a later WKT for the same srid is ignored.
		if (cache.get(new Integer(pSrid)) != null) 
		{
			return;
		}
		
		if ((wkt == null) || (wkt.length() == 0)) 
		{
			// With empty WKT only srid 999999 is registered, with a null unit and factor 1; any
			// other srid is dropped without a log message.
			if (pSrid == 999999) {
				SRS testSRS = new SRS();
				testSRS.set(pSrid, null, 1, 0, null);
				if (cache.get(new Integer(pSrid)) == null) {
					log.finer("Registering srs " + pSrid + " to SRSCommons.");
					cache.put(new Integer(pSrid), testSRS);
				}
			}
		} else 
		{
			SRS srs = new SRS(null);
			// 2 = projected, 1 = geodetic, 3 = local
			int coordSys = SRS.UNDEFINED_CS;
			String wktUpperCase = wkt.toUpperCase();

			if (wktUpperCase.indexOf("PROJCS") >= 0) {
				coordSys = SRS.PROJECTED_CS;
			} else if (wktUpperCase.indexOf("GEOGCS") >= 0) {
				coordSys = SRS.GEODETIC_CS;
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
			int endQuotePos = 0;
			if (pos < 0) {
				log.severe("cannot find UNIT parameter in wkt.");
				return;
			}
			// Each scan runs until the wanted character appears; if it never does, charAt throws,
			// the outer catch logs, and nothing is cached.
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
				// The name comes from the upper-cased text, so the unit is stored as, e.g., METRE
				// rather than metre.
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
				// The factor is the text after the comma up to the next ']', e.g. "1.0" in
				// UNIT["METRE",1.0].
				endQuotePos = pos + 1;

				pos = endQuotePos;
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

			srs.set(pSrid, unitName, unitConv, coordSys, spheroid);

			cache.put(new Integer(pSrid), srs);
		}

	}

	public static synchronized void put(int pSrid, SRS pSRS) {
		cache.put(new Integer(pSrid), pSRS);
	}
	
	/**
	 * Holding the class lock across the empty check and addCommons means concurrent first callers
	 * seed the map only once.
	 */
	public static synchronized SRS get(int pSrid) 
	{
		if (cache.size() == 0) 
		{
			addCommons();
		}			
		Integer sridInt = new Integer(pSrid);
		return cache.get(sridInt);
	}

	public static synchronized int size() {
		return cache.size();
	}
	
	public static void main(String[] args) 
	{
		SRS test3857 = SRSCommons.get(3857);
		System.out.println("srs 3857:" + test3857);
		System.out.println("SRS.isGeod:" + test3857.isGeodetic());
		System.out.println("SRS.unit: " + test3857.getUnit());
	}
}
