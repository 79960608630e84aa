/*
 * Holds process-wide lookup tables from upper-case unit names to conversion factors, plus a lazily
 * found screen DPI. Distance factors are relative to METER, which is 1.0, and angular factors are
 * relative to RADIAN, which is 1. Both tables are public and are handed out as live objects, so
 * SRSCache and SRSCommons add units parsed from WKT straight into them.
 */
package oracle.sdovis;

import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

public class SRSConstants {
	private static final Logger log = LogFactory
			.getLogger(LogFactory.LoggerEnum.SDOVIS);

	public static Hashtable distUnitList = new Hashtable(79);

	public static Hashtable angularUnitList = new Hashtable(17);
	
	/**
	 * -1 marks the value as not yet determined; setDPI cannot restore it because it rejects values
	 * of zero or less.
	 */
	private static double dpi = -1;
	
	static {
		// add common units:

		distUnitList.put("CENTIMETER", new Double(0.01));
		distUnitList.put("CHAIN", new Double(20.1168));
		distUnitList.put("CHN_BEN", new Double(20.1167825));
		distUnitList.put("CHN_SRS", new Double(20.1167651));
		distUnitList.put("CL_FT", new Double(0.304797265));
		distUnitList.put("CM", new Double(0.01));
		distUnitList.put("FATHOM", new Double(1.8288));
		distUnitList.put("FOOT", new Double(0.3048));
		distUnitList.put("INCH", new Double(0.0254));
		distUnitList.put("IND_FT", new Double(0.304799518));
		distUnitList.put("IND_YARD", new Double(0.914398554));
		distUnitList.put("KILOMETER", new Double(1000.0));
		distUnitList.put("KM", new Double(1000.0));
		distUnitList.put("LINK", new Double(0.201166195));
		distUnitList.put("LINK_BEN", new Double(0.201167825));
		distUnitList.put("LINK_SRS", new Double(0.201167651));
		distUnitList.put("M", new Double(1.0));
		distUnitList.put("METER", new Double(1.0));
		distUnitList.put("MILE", new Double(1609.344));
		distUnitList.put("MILLIMETER", new Double(0.001));
		distUnitList.put("MM", new Double(0.001));
		distUnitList.put("MOD_USFT", new Double(0.304812253));
		distUnitList.put("NAUT_MILE", new Double(1852.0));
		distUnitList.put("ROD", new Double(5.0292));
		distUnitList.put("SRS_YARD", new Double(0.914398415));
		distUnitList.put("SURVEY_FOOT", new Double(0.3048006));
		distUnitList.put("YARD", new Double(0.9144));

		// Each angular factor is in radians per unit, e.g. GON and GRAD share one value.
		angularUnitList.put("DECIMAL DEGREE", new Double(
				0.0174532925199432958));
		angularUnitList.put("RADIAN", new Double(1));
		angularUnitList.put("DECIMAL MINUTE", new Double(
				0.0002908882086657216));
		angularUnitList.put("DECIMAL SECOND", new Double(
				0.00000484813681109536));
		angularUnitList.put("GON", new Double(0.0157079632679489665));
		angularUnitList.put("GRAD", new Double(0.0157079632679489665));
	}

	public static double getDPI() {
		// The toolkit is queried only on the first call, and a value set with setDPI earlier is
		// kept without querying it.
		if (dpi < 0) {
			try {
				dpi = Toolkit.getDefaultToolkit().getScreenResolution();
				log.info("Using system default dpi: " + dpi);
			} catch (Throwable t) {
				dpi = 96;
				log.info("Using 96.0 as default dpi.");
			}
		}
		return dpi; 
	}
	
	public static void setDPI(double dpi) {
		if (dpi <= 0)
			throw new IllegalArgumentException("Invalid dpi number.");
		SRSConstants.dpi = dpi;
	}

	public static Double getDistanceConversionFactor(String unitName) {
		if (unitName == null)
			return null;
		// Keys are stored upper-case, so "meter" finds METER and gives 1.0; an unknown name
		// returns null.
		String upperUnit = unitName.toUpperCase();
		return (Double) distUnitList.get(upperUnit);
	}

	public static Hashtable getDistanceUnitList() {
		return distUnitList;
	}

	public static Hashtable getAngularUnitList() {
		return angularUnitList;
	}

}
