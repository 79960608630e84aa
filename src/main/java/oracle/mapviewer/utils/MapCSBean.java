/*
 * Resolves a coordinate transformation between two SRID codes by reflection: getTransformMethod
 * builds a name such as from_8307_to_3857 and looks up the static method of that name that takes
 * (double, double, double, double[]). The Method is cached under that name in a map, and every
 * lookup synchronizes on the map. Each transform method writes its result into the caller's out
 * array through CSTransformUtils and ignores z. The supported methods report the pairs that have
 * such a method.
 */
package oracle.mapviewer.utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

// This class helps mapviewer to programatically knows the supported coordinate
// systems so that it can invoke the right function to show data in one of
// the supported coordinate systems
public class MapCSBean {

	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);
	
	private final String name = "MapCSBean";
	
	private static Class<MapCSBean> thisClass = MapCSBean.class;
	/**
	 * The parameter types match the signature of every from_X_to_Y method; "[D" is the JVM binary
	 * name of double[].
	 */
	private static Class<?>[] params = new Class[4];
	static {
		params[0] = Double.TYPE;
		params[1] = Double.TYPE;
		params[2] = Double.TYPE;
		try {
		    params[3] = Class.forName("[D");
		} catch (Exception e) {
		}
	}
	static HashMap<String, Method> cache = new HashMap<String, Method>();
	
	public static Method getTransformMethod (String fromSrid,
	                                                       String toSrid)
	  throws SecurityException, NoSuchMethodException {
	    String methodName = "from_"+fromSrid+"_to_"+toSrid;
	    synchronized (cache) {
	    Method m = cache.get(methodName);
	    if (m == null) {
	      // An unsupported pair makes getDeclaredMethod throw NoSuchMethodException, so nothing is
	      // cached; for example "8307" and "3857" resolve to from_8307_to_3857.
	      m = thisClass.getDeclaredMethod(methodName, params);
	      cache.put(methodName, m);
	    }
	    return m;
	    }
	}
	
	public static void from_8307_to_3857 (double x, double y, double z,
	                                      double[] out)
	{
		CSTransformUtils.toGoogleMercator(x, y, out);
	}

	public static void from_3857_to_8307 (double x, double y, double z,
	                                      double[] out)
	{
		CSTransformUtils.inverseGoogleMercator(x, y, out);
	}
	
	public static void from_8307_to_54004 (double x, double y, double z,
                                           double[] out)
	{
		CSTransformUtils.geodeticToMercator(x, y, 8307, 54004, out);
	}
	
	public static void from_54004_to_8307 (double x, double y, double z,
                                           double[] out)
	{
		CSTransformUtils.mercatorToGeodetic(x, y, 54004, 8307, out);
	}
	
	public static boolean supported(int fromSrid, int toSrid) {
	    // Only pairs with 8307 on one side are accepted, so supported(3857, 54004) is false even
	    // though both convert to and from 8307.
	    if (fromSrid == 8307)
	    	return (toSrid == 3857 || toSrid == 54004);
	    else if (toSrid == 8307)
	    	return (fromSrid == 3857 || fromSrid == 54004);
	    else
	    	return false;	
	}

	public static boolean supported(String fromSrid, String toSrid) {
	    // Non-numeric codes make Integer.parseInt throw NumberFormatException.
	    return supported (Integer.parseInt(fromSrid), Integer.parseInt(toSrid));	
	}
	
	public static void main(String[] args) {
		
	}
}
