/*
 * Converts coordinates and geometries between lon/lat SRID 8307 and SRID 3857 with closed-form
 * formulas, and hands any other SRID pair to a reflective transform method obtained from
 * MapCSBean. The two point formulas write into a caller-supplied array of at least two slots. The
 * geometry methods read a JSDOGeometry's point or ordinate array and run each vertex's x and y
 * through a point transform. They then build a new geometry carrying the target SRID. Separate
 * helpers delegate 8307/54004 conversion to CS8307_54004, and main times 100,000 point transforms.
 */
package oracle.mapviewer.utils;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.logging.Logger;

import oracle.maps.cs.CS8307_54004;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;
import oracle.spatial.geometry.JGeometry;

/**
 * 
 * CSTransformUtils is a utility class to transform various crs.
 * Currently this class only supports 8307 and 3857.
 *
 */

public class CSTransformUtils { 	

    private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.MAPVIEWER );
    static String host;
    static String port;
    static String sid;
    static String user;
    static String passwd;

    static String origTable;
    static String origColumn;
    static String destTable;

    /**
     * P1 is exactly half of P2, so in toGoogleMercator (90 + y) * P1 equals half of (90 + y) * P2.
     */
    static final double P1 = 0.0087266462599716478846184538424431;
    static final double P2 = 0.017453292519943295769236907684886;
    static final double P3 = 111319.49079333333;
    static final double P4 = Math.PI/2;

    public CSTransformUtils() {
    }

    
    /**
     * Transform from CRS 8307 (WGS84) to CRS 3857.
     * @param x
     * @param y
     * @param result
     */
    public static void toGoogleMercator(double x, double y, double[] result)
    {
	// x scales linearly by P3, so x = 1 gives result[0] = P3. For y = 0, 90 * P1 is 0.785398...,
	// whose tangent is 1 and whose log is 0, so result[1] is 0.
	result[0] = (x * P3); 
	result[1] = (Math.log(Math.tan((90 + y) * P1)) / P2 * P3);
    }
    
    /**
     * Transform from CRS 3857 to CRS 8307. 
     * @param x
     * @param y
     * @param result
     */
    public static void inverseGoogleMercator(double x, double y, double[] result)
    {
	// Dividing by 20037508.34 and multiplying by 180 is the same as dividing by about 111319.49,
	// close to P3, so x = 20037508.34 maps back to 180. For y = 0, the atan of exp(0) is a quarter
	// of PI; doubling it and subtracting PI/2 gives 0, and the scale factor leaves 0.
	result[0] = x / 20037508.34 * 180;
	result[1] = (57.29577951308232088098498160189 *
		     (2 * Math.atan(Math.exp(y / 20037508.34 * 180 * P2)) - Math.PI / 2));
	
    }

    /**
     * Transform between CRS 8307 and 3857 for a geometry.
     * @param inputGeom
     * @param isInverse
     * @return
     */
    public static JSDOGeometry doGoogleMercatorTransform(JSDOGeometry inputGeom, boolean isInverse)
    {
	// outputGeom starts as the input, so every early return hands back the same unmodified object.
	JSDOGeometry outputGeom = inputGeom;
	if (inputGeom == null) return inputGeom;
	int inSRID = inputGeom.getSRID();
	// Only SRID 8307 geometries are transformed forward and SRID 3857 geometries inverse. Any other
	// SRID, including 0, comes back unchanged.
	if (inSRID == 0 || inSRID != (isInverse ? 3857 : 8307)) return outputGeom;
	double[] result = new double[2];
	// A point's x and y come from getPoint. When the geometry also carries an ordinate array, that
	// array is copied and only its first two entries are replaced, keeping the label point and
	// element info. Otherwise a plain two-dimensional point is created with the target SRID.
	if (inputGeom.isPoint()) {
	       double[] coords = inputGeom.getPoint();
	    if (isInverse)
		inverseGoogleMercator(coords[0], coords[1], result);
	    else
		toGoogleMercator(coords[0], coords[1], result);
	    
	    double[] oraCoords = inputGeom.getOrdinatesArray();
	    if (oraCoords != null) {
		double[] oraCoordsNew = new double[oraCoords.length];
		System.arraycopy(oraCoords, 0, oraCoordsNew, 0, oraCoords.length);
		oraCoordsNew[0] = result[0];
		oraCoordsNew[1] = result[1];
				
		
		double[] labelXYZ = inputGeom.getLabelPointXYZ();
		int elemType = inputGeom.getType();
		// The type code is rebuilt as dimensions * 1000 + LRM dimension * 100 + getType(); a 2D
		// point with no LRM dimension and type 1 gives 2001.
		int gType = inputGeom.getDimensions() * 1000 +
		inputGeom.getLRMDimension() * 100 + elemType;
		
		outputGeom = new JSDOGeometry(gType, isInverse ? 8307 : 3857, labelXYZ[0], labelXYZ[1], labelXYZ[2],
		   inputGeom.getElemInfo(), oraCoordsNew);
	    } else                 
		outputGeom = JSDOGeometry.recast(JGeometry.createPoint(result, 2, isInverse ? 8307 : 3857));
	} else {
	    int gType = inputGeom.getType();

	    // The ordinates are copied first, so the input's array is left unchanged and any third or
	    // fourth ordinate of a vertex keeps its value.
	    double[] oraCoords = inputGeom.getOrdinatesArray();
	    double[] oraCoordsNew = new double[oraCoords.length];
	    System.arraycopy(oraCoords, 0, oraCoordsNew, 0, oraCoords.length);

	    int ndim = inputGeom.getDimensions();
	    int lrmDim = inputGeom.getLRMDimension();
	    int step = ndim;
	    // Vertices are read in strides of ndim, and only the first two ordinates of each are
	    // transformed; with ndim 3 and nine ordinates, count is 3 and x sits at indices 0, 3 and
	    // 6. The shared result array is overwritten for each vertex, so its values are copied out
	    // right away.
	    int count = oraCoords.length/step;
	    for (int i = 0; i < count; i++) {
		double x = oraCoords[i*step];
		double y = oraCoords[i*step+1];
		if (isInverse)
		    inverseGoogleMercator(x, y, result);
		else
		    toGoogleMercator(x, y, result);
		oraCoordsNew[i*step] = result[0];
		oraCoordsNew[i*step+1] = result[1];
	    }

	    double[] labelXYZ = inputGeom.getLabelPointXYZ();
	    int dim = ndim*1000 + lrmDim*100;
	    int elemType =  inputGeom.getType();
	    int gType1 = dim + elemType;
	    outputGeom = new JSDOGeometry(gType1, isInverse ? 8307 : 3857, labelXYZ[0], labelXYZ[1], labelXYZ[2],
					  inputGeom.getElemInfo(), oraCoordsNew);
	}
	return outputGeom;
    }

    /**
     * Transform between CRS 8307 and 3857 for a point defined as double[2].
     * @param x
     * @param y
     * @param sourceCSId
     * @param targetCSId
     * @param result
     */
    public static void doTransform(double x, double y, String sourceCSId, String targetCSId, double[] result) {
	// The 8307-to-3857 pair and its reverse use the formulas above; every other pair goes to the
	// reflective method.
	if ("8307" == sourceCSId && "3857" == targetCSId) {
	    toGoogleMercator(x, y, result);
	} else if ("3857" == sourceCSId && "8307" == targetCSId) {
	    inverseGoogleMercator(x, y, result);
	} else {
	    Method method = null;
	    String errorMsg = null;
	    Double z = new Double(0);
	    // The reflective method is invoked with a null receiver, so it must be static. It receives
	    // x, y, a z of 0 and the result array to fill. On any exception the message is logged at
	    // severe level and nothing is thrown to the caller.
	    Object args[] = {new Double(x), new Double(y), z, result};

	    try 
	    {
		method = MapCSBean.getTransformMethod(sourceCSId, targetCSId);
		method.invoke(null, args);
	    } catch (Exception e) {
		errorMsg = "Error transforming. " + e.getMessage();
		log.severe(errorMsg);
	    }	    
	} 
    }


    /**
     * Transform between 8307 and 3857 for a geometry.
     * @param in
     * @param fromCS
     * @param toCS
     * @return
     */
    public static JSDOGeometry doTransform(JSDOGeometry in, String fromCS, String toCS)
    {
	if ("8307" == fromCS && "3857" == toCS) {
	    return doGoogleMercatorTransform(in, false);
	} else if ("3857" == fromCS && "8307" == toCS) {
	    return doGoogleMercatorTransform(in, true);
	}

        // The transform method is looked up before the null and SRID checks; if the lookup fails,
        // the stack trace is printed and the input is returned as is.
        Method method = null;
	Double z = new Double(0);
	double[] transformResult = new double[2];
	
	try 
	{
	    method = MapCSBean.getTransformMethod(fromCS, toCS);
	} catch (Exception e) {
	    e.printStackTrace();
	    return in;
	}

	JSDOGeometry outputGeom = in;
	if (in == null) return outputGeom;
	int inSRID = in.getSRID();
	// Only inputs whose SRID matches fromCS are transformed. The output SRID is parsed from
	// toCS.
	if (inSRID == 0 || !String.valueOf(inSRID).equals(fromCS)) return outputGeom;

	if (in.isPoint()) {
	    double[] coords = in.getPoint();
	    // A failed invocation only prints its stack trace, and the geometry is still built from
	    // whatever transformResult holds.
	    try 
	    {
		Object args[] = {new Double(coords[0]), new Double(coords[1]), z, transformResult};
		method.invoke(null, args);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    
	    double[] oraCoords = in.getOrdinatesArray();
	    if (oraCoords != null) {
		double[] oraCoordsNew = new double[oraCoords.length];
		System.arraycopy(oraCoords, 0, oraCoordsNew, 0, oraCoords.length);
		oraCoordsNew[0] = transformResult[0];
		oraCoordsNew[1] = transformResult[1];
				
		double[] labelXYZ = in.getLabelPointXYZ();
		int elemType = in.getType();
		int gType = in.getDimensions() * 1000 +
		in.getLRMDimension() * 100 + elemType;
		
		// Integer.parseInt(toCS) sets the output SRID, so a non-numeric target code throws
		// NumberFormatException here.
		outputGeom = new JSDOGeometry(gType, Integer.parseInt(toCS), labelXYZ[0], labelXYZ[1], labelXYZ[2],
		   in.getElemInfo(), oraCoordsNew);
	    } else                 
		outputGeom = JSDOGeometry.recast(JGeometry.createPoint(transformResult, 2, Integer.parseInt(toCS)));
	} else {
	    int gType = in.getType();

	    double[] oraCoords = in.getOrdinatesArray();
	    double[] oraCoordsNew = new double[oraCoords.length];
	    System.arraycopy(oraCoords, 0, oraCoordsNew, 0, oraCoords.length);

	    int ndim = in.getDimensions();
	    int lrmDim = in.getLRMDimension();
	    int step = ndim;
	    int count = oraCoords.length/step;
	    // As in doGoogleMercatorTransform, each vertex passes through the one transformResult
	    // array, and a failed call prints its trace without stopping the loop.
	    for (int i = 0; i < count; i++) {
		double x = oraCoords[i*step];
		double y = oraCoords[i*step+1];
		try 
		{
		    Object args[] = {new Double(x), new Double(y), z, transformResult};
		    method.invoke(null, args);
		} catch (Exception e) {
		    e.printStackTrace();
		}

		oraCoordsNew[i*step] = transformResult[0];
		oraCoordsNew[i*step+1] = transformResult[1];
	    }

	    double[] labelXYZ = in.getLabelPointXYZ();
	    int dim = ndim*1000 + lrmDim*100;
	    int elemType =  in.getType();
	    int gType1 = dim + elemType;
	    outputGeom = new JSDOGeometry(gType1, Integer.parseInt(toCS), labelXYZ[0], labelXYZ[1], labelXYZ[2],
					  in.getElemInfo(), oraCoordsNew);
	}
	
	return outputGeom;
    }

    /** Transform a lon/lat (8307) point to World Mercator (54004) on the WGS84 ellipsoid. */
    public static void geodeticToMercator(double x, double y, int fromSrid, int toSrid, double[] result)
    {
	// Both helpers make the same call; the direction comes only from the order of fromSrid and
	// toSrid in the int array.
	CS8307_54004.transform(new double[] {x, y}, 2, new int[] {fromSrid, toSrid}, result);
    }

    /** Inverse of geodeticToMercator: from 54004 back to lon/lat. */
    public static void mercatorToGeodetic(double x, double y, int fromSrid, int toSrid, double[] result)
    {
	CS8307_54004.transform(new double[] {x, y}, 2, new int[] {fromSrid, toSrid}, result);
    }

    public static void main(String[] args)
    {
	JSDOGeometry inputGeom = null, outputGeom = null;
	Random rand = new Random();
	long start = System.currentTimeMillis();
	// Each iteration builds an 8307 point with lon in [-120, -100) and lat in [27.5, 47.5), since
	// nextDouble lies in [0, 1) and is scaled by 20. Only the last output is printed, along with
	// the elapsed milliseconds and its MBR.
	for (int i = 0; i < 100000; i++) {
	    double off = rand.nextDouble()*20;
	    double x = -120+off, y = off + 27.5; 
	    inputGeom = JSDOGeometry.recast(JGeometry.createPoint(new double[] {x, y}, 2, 8307));
	    outputGeom = doTransform(inputGeom, "8307", "3857");
	}
	long end = System.currentTimeMillis();
	System.out.println(outputGeom.toStringFull());
	System.out.println("Time spent on transform:"+(end - start) + "ms.");
	double[] mbr = outputGeom.getMBR();
	System.out.println("mbr:"+mbr[0]+","+mbr[1]+", "+mbr[2]+","+mbr[3]);
    }
}
