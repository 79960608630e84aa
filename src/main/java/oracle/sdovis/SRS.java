package oracle.sdovis;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.CoordList;
import oracle.sdovis.util.ElemList;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

public class SRS {
  public static final int UNDEFINED_CS = 0;
  public static final int GEODETIC_CS = 1;
  public static final int PROJECTED_CS = 2;
  public static final int LOCAL_CS = 3;
  private static Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private String mDataSource = null;

  private int srid = 0;
  private String unit = null;
  private double conversionFactor = 1;
  private Spheroid spheroid=null;
  private int csType = UNDEFINED_CS;

  /**
   * These values match the cases in getSRSBounds and have to be changed together with them.
   */
  public static final double srid54004_minx = -2.00375083E07;
  public static final double srid54004_maxx = 2.00375083E07;
  public static final double srid54004_miny = -7.42569498E07;
  public static final double srid54004_maxy = 7.42569498E07;
  public static final double srid3785_minx = -2.00375083E07;
  public static final double srid3785_maxx = 2.00375083E07;
  public static final double srid3785_miny = -7.42997432E07;
  public static final double srid3785_maxy = 7.42997432E07;
  public static final double srid3857_minx = -2.00375083E07;
  public static final double srid3857_maxx = 2.00375083E07;
  public static final double srid3857_miny = -7.42997432E07;
  public static final double srid3857_maxy = 7.42997432E07;

  public SRS() {

  }

  public SRS(String dataSrc) {
    mDataSource = dataSrc;
  }

  public String toJson(){
    String json = "{";
    json += "\"srid\": " + srid + ", ";
    json += "\"unit\": " + "\"" + unit + "\"" + ",";
    json += "\"conversionFactor\": " + conversionFactor + ", ";
    json += "\"spheroid\": " + (spheroid == null?"null":spheroid.toJson());
    if (csType == UNDEFINED_CS) json += ", \"csType\": \"UNDIFINED\"}";
    if (csType == GEODETIC_CS) json += ", \"csType\": \"GEODETIC\"}";
    if (csType == PROJECTED_CS) json += ", \"csType\": \"PROJECTED\"}";
    if (csType == LOCAL_CS) json += ", \"csType\": \"LOCAL\"}";
    return json;
  }
  /**
   * Set SRS parameters.
   * @param srid SRID number of the SRS.
   * @param unit a string representing the unit of the SRS.
   * @param conversionFactor conversion factor from unit to meters for distance units, and from unit to degrees for angular units.
   * @param coordSysType coordinate system type.
   * @param spheroid For geodetic coordinate system, the spheroid used for the geodetic system.
   */
  public void set(int srid, String unit, double conversionFactor, int coordSysType, Spheroid spheroid) {
    this.srid = srid;
    this.unit = unit;
    this.conversionFactor = conversionFactor;
    this.csType = coordSysType;
    this.spheroid = spheroid;
  }

  /**
   * Check whether this SRS is geodetic or not.
   * @return true if it is a geodetic srs.
   */
  public boolean isGeodetic() {
    return (csType == GEODETIC_CS);
  }

  /**
   * Get the type of the coord system. The return values are: UNDEFINED_CS = 0,
   * GEODETIC_CS = 1, PROJECTED_CS = 2, LOCAL_CS = 3
   * @return coordinate system type number.
   */
  public int getCoordSysType() {
    return csType;
  }
  /**
   * Get the SRID of the SRS.
   * @return SRID of the SRS.
   */
  public int getSRID() {
    return srid;
  }

  /**
   * Get the unit of the SRS.
   * @return the unit of SRS measurement.
   */
  public String getUnit() {
    return unit;
  }

  /**
   * Get the conversion factor of the unit to its standard units. For distance units,
   * the standard unit is meters. For angular units, the standard unit is degree.
   * @return the conversion factor of the unit to its standard units.
   */
  public double getConversionFactor() {
    return conversionFactor;
  }

  /**
   * Get optimal query window for the SRS. It may be used to optimize cases
   * such as geodetic data at high latitude locations or crossing the -180/180 meridian.
   * @param cx Center X
   * @param cy Center Y
   * @param size Size of the query window, unit is SRS measure unit.
   * @param deviceWin Device window
   * @param vc data source visualization context
   * @return the optimal query window.
   */
  public Rectangle2D getOptimalQueryWindow(double cx, double cy, double size, Rectangle2D deviceWin, VisContext vc) {
    size = Math.abs(size);
    // The general projection path also sets the chosen projection on vc, so vc must not be null
    // there.
    if (isGeodetic() && "DECIMAL DEGREE".equals(unit) && MapMaker.getUGP())
      return getQW4GP(cx, cy, size, deviceWin, vc);

    // size is the window height and the width follows the device aspect ratio. Example: a 800x400
    // device and size 10 give w 20, h 10.
    double ratio = deviceWin.getWidth() / deviceWin.getHeight();
    double h = size;
    double w = ratio * size;
    log.finest("*** isGeodetic=" + isGeodetic() + ", unit="+unit);
    Rectangle2D qw = new Rectangle2D.Double(cx - w/2, cy - h/2, w, h);
    boolean flag = false;
    if (isGeodetic() && "DECIMAL DEGREE".equals(unit)) {
      double minX = qw.getMinX();
      double minY = qw.getMinY();
      double maxX = qw.getMaxX();
      double maxY = qw.getMaxY();
      log.finest("before adjusting: minX = " + minX + ", maxX=" + maxX + " minY=" + minY + ", maxY=" + maxY + "  w=" + w + ", h=" + h);
      // A window 360 or more degrees wide snaps to a full-world x range. The range is -180..180
      // when cx is nearer 0 than ±180, otherwise 0..360. Example: cx 150 gives 0..360.
      if (w >= 360) {
        double cx_ = 0;
        if (180 - Math.abs(cx) >= Math.abs(cx)) {
          cx_ = 0;
        }
        else
          cx_ = 180;
        if (cx_ == 0)
        {
          minX = -180;
          maxX = 180;
        }
        else
        {
          minX = 0;
          maxX = 360;
        }
        flag = true;
      }

      // Latitude is clamped to [-90, 90]. The rectangle is rebuilt only if something was adjusted.
      // Narrower windows keep x values beyond ±180.
      if (minY < -90) {
        minY = -90;
        flag = true;
      }
      if (maxY > 90) {
        maxY = 90;
        flag = true;
      }
      log.finest("After adjusting: minX = " + minX + ", maxX=" + maxX + " minY=" + minY + ", maxY=" + maxY + "  w=" + w + ", h=" + h);
      if (flag) {
        log.warning("Resizing query window to be within valid bounds.");
        qw = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
      }
    }
    return qw;
  }

  /**
   * Get optimal query window for the SRS. It may be used to optimize cases
   * such as geodetic data at high latitude locations.
   * @param x1 lower left X
   * @param y1 Lower left Y
   * @param x2 upper right X
   * @param y2 upper right Y
   * @param deviceWin Device window
   * @param vc data source visualization context
   * @return the optimal query window.
   */
  public Rectangle2D getOptimalQueryWindow(double x1, double y1,
                                           double x2, double y2, Rectangle2D deviceWin, VisContext vc) {
    if (isGeodetic() && "DECIMAL DEGREE".equals(unit) && GlobalVisContext.getUgp()) {
      // Only the height of the given box and its center are passed on. The width comes from the
      // device window inside getQW4GP.
      double cx = x1 + (x2 - x1) / 2;
      double cy = y1 + (y2 - y1) / 2;
      double size = Math.abs(y2 - y1);
      return getQW4GP(cx, cy, size, deviceWin, vc);
    }
    return new Rectangle2D.Double(x1, y1, (x2-x1), (y2-y1));
  }

  /**
   * Compute optimal query window based on general projection, given a center point,
   * size and device window.
   * @param cx Center X
   * @param cy Center Y
   * @param size window height.
   * @param deviceWin Device extent
   * @param vc Visualization context
   * @return Query window in degrees
   */
  private Rectangle2D getQW4GP(double cx, double cy, double size, Rectangle2D deviceWin, VisContext vc) {
    size = Math.abs(size);
    Rectangle2D qw = null;
    // One-element array used as an out parameter for the projection picked by ProjAzEd.
    Proj pickedProj[] = new Proj[1];
    qw = ProjAzEd.getQueryWindow(cx, cy, size, deviceWin, pickedProj);
    vc.setProjection(pickedProj[0]);
    return qw;
  }

  /**
   * get Spheroid.
   * @return spheroid definition.
   */
  public Spheroid getSpheroid() {
    return spheroid;
  }

  /**
   * Compute map scale for given screen inch scale.
   * @param screeninchScale Number of map units per screen inch.
   * @param center a point in the map (needed for geodetic SRS)
   * @return The ratio scale. For example, a return value of 10000 means the scale is 1:10000.
   *  Return -1 if the ratio scale cannot be computed for this SRS.
   */
  public double getRatioScale(double screeninchScale, Point2D center) {
    // Distance units only come from distUnitList. A geodetic unit such as DECIMAL DEGREE is not
    // there, so df_ is null, but geodetic SRSs still go on using the spheroid.
    Double df_ = getDistanceConversionFactor(unit);
    boolean geodetic = isGeodetic();
    if (df_ == null) {
      if (! geodetic)
        return -1;
    }
    double df = 0;
    double inMeter = -1;
    // Measures one degree of latitude northward from the center, or from (0, 0) when center is
    // null. df is then degrees per meter. Coordinates are [lon, lat] in radians, and
    // 0.017453292519943295 is pi / 180.
    if (geodetic) {
      if (spheroid == null) return -1;
      double p1[] = new double[2], p2[] = new double[2];
      if (center == null) {
        p1[0] = 0;
        p2[0] = p1[0];
        p1[1] = 0;
        p2[1] = 0.017453292519943295;
      }
      else {
        p1[0] = center.getX() * 0.017453292519943295;
        p2[0] = p1[0];
        p1[1] = center.getY() * 0.017453292519943295;
        p2[1] = (center.getY()+1) * 0.017453292519943295;
      }
      inMeter = Util.dist(p1, p2, spheroid.getSemiMajorAxis(),
                          Math.sqrt(1.0 - spheroid.getEccentricity2()), spheroid.getFlattening());
      df = 1.0/inMeter;
    }
    else
      df = 1./df_;
    // Ratio = map units per inch * meters per unit / meters per inch. Example: unit FOOT with 1000
    // ft per inch gives 1000 * 0.3048 / 0.0254 = 12000, that is 1:12000.
    double inch_factor = 0.0254;
    // INCH is looked up in the public table, so changing that entry changes both scale methods.
    // 0.0254 is used only if the entry is absent.
    Double df_inch = getDistanceConversionFactor("INCH");
    if (df_inch != null)
      inch_factor = df_inch.doubleValue();
    return screeninchScale / (inch_factor * df);
  }

  /**
   * Compute screen scale in inch given map scale.
   * @param ratioScale Map scale in ratio
   * @param center a point in the map (needed for geodetic SRS).
   * @return screen scale.
   */
  public double getScreenInchScale(double ratioScale, Point2D center) {
    Double df_ = getDistanceConversionFactor(unit);
    boolean geodetic = isGeodetic();
    if (df_ == null) {
      if (! geodetic)
        return -1;
    }
    double df = 0;
    double inMeter = -1;
    if (geodetic) {
      if (spheroid == null) return -1;
      double p1[] = new double[2], p2[] = new double[2];
      if (center == null) {
        p1[0] = 0;
        p2[0] = p1[0];
        p1[1] = 0;
        p2[1] = 0.017453292519943295;
      }
      else {
        p1[0] = center.getX() * 0.017453292519943295;
        p2[0] = p1[0];
        p1[1] = center.getY() * 0.017453292519943295;
        p2[1] = (center.getY()+1) * 0.017453292519943295;
      }
      inMeter = Util.dist(p1, p2, spheroid.getSemiMajorAxis(),
                          Math.sqrt(1.0 - spheroid.getEccentricity2()), spheroid.getFlattening());
      df = 1.0/inMeter;
    }
    else
      df = 1./df_;
    // Inverse of getRatioScale. Example: 12000 with FOOT gives 12000 * 0.0254 / 0.3048 = 1000 ft
    // per inch. It returns -1 in the same cases.
    double inch_factor = 0.0254;
    Double df_inch = getDistanceConversionFactor("INCH");
    if (df_inch != null)
      inch_factor = df_inch.doubleValue();
    return ratioScale * inch_factor * df ;
  }

/**
 * Shift the input geometry for Geodetic SRS if it crosses the -180/180 meridian.
 * @param in Input geometry
 * @param queryWin The query window that is used to query this geometry. It must be within [(-180,-90),(180,90)]
 * window considered
 * @return Output geometry. null if all point coordinates are transformed to NaN, or in case of any error.
 */
  public JSDOGeometry shift(JSDOGeometry in, Rectangle2D queryWin){
    // Non-geodetic input, and input that is narrower than 180 degrees and already inside the
    // window, is returned as the same object. Otherwise a new geometry is built.
    if (in == null) return null;
    JSDOGeometry out = null;
    if (!isGeodetic())
      out = in;
    else {
      boolean isMBRSmall = isMBRSmall(in);
      boolean isMBRInWindow = isMBRInWindow(in, queryWin);
      if (isMBRSmall && isMBRInWindow)
        out = in;
      else {
        if (in.isPoint()) {
          if (in.isOrientedPoint())
            out = shiftOrientedPoint(in, queryWin);
          else
            out = shiftSinglePoint(in, queryWin);
        } else if (in.isMultiPoint()) {
          if (in.isOrientedMultiPoint())
            out = shiftOrientedPoint(in, queryWin);
          else
            out = shiftMultiPoint(in, queryWin);
        } else {
          out = shiftRegularGeometry(in, queryWin);
        }
      }
    }
    return out;

  }


  /**
   * Normalize a single point coordinate to its valid range according to the query window.
   * @param in input single point geometry
   * @param queryWin query window
   * @return normalized point geometry.
   */
  private JSDOGeometry shiftSinglePoint(JSDOGeometry in, Rectangle2D queryWin){
    //return copy
    double coords[] = in.getPoint();
    if (coords == null)
      return null;
    double x = shiftPoint(coords[0], queryWin.getMinX(), queryWin.getMaxX());
    JSDOGeometry rt = null;
    // Z is kept only when present and not NaN. The result carries this SRS's srid.
    if (coords.length > 2 && ! Double.isNaN(coords[2]))
      rt = new JSDOGeometry(x, coords[1], coords[2], srid);
    else
      rt = new JSDOGeometry(x, coords[1], srid);
    return rt;
  }

  /**
   * Normalize a multi-point coordinate to its valid range according to the query window.
   * @param in input multi-point geometry
   * @param queryWin query window
   * @return normalized multi-point geometry.
   */
  private JSDOGeometry shiftMultiPoint(JSDOGeometry in, Rectangle2D queryWin) {
    //return the copy
    int dim = in.getDimensions();
    double coords[] = in.getOrdinatesArray();
    if (coords == null)
      return null;
    int elems[] = in.getElemInfo();
    // A single triplet means one element whose interpretation holds the point count. Otherwise
    // there is one triplet per point. Each point uses dim ordinates, and only x is shifted.
    boolean isSimgleElementUsed = (elems.length == 3) ? true : false;
    int numPoints = 0;
    if (isSimgleElementUsed)
      numPoints = elems[2];
    else
      numPoints = elems.length / 3;
    if (numPoints < 1)
      return null;
    //expect coords.length = numPoints * dim;

    int elemsout[] = new int[elems.length];
    for (int i = 0; i < elems.length; ++ i)
      elemsout[i] = elems[i];
    double coordsout[] = new double[coords.length];
    int iStart = 0;
    double xmin = queryWin.getMinX();
    double xmax = queryWin.getMaxX();

    //shift the x coordinate of each point into the query window
    for (int i = 0; i < numPoints; ++ i) {
      iStart = i * dim;
      coordsout[iStart] = shiftPoint(coords[iStart], xmin, xmax);
      for (int j = 1; j < dim; ++ j)
        coordsout[iStart + j] = coords[iStart + j];
    }

    return copyJGeometry(in, elemsout, coordsout);
  }

  /**
   * Normalize an oriented point coordinate to its valid range according to the query window.
   * @param in input oriented point or oriented multi-point geometry
   * @param queryWin query window
   * @return normalized oriented point geometry.
   */
  private JSDOGeometry shiftOrientedPoint(JSDOGeometry in, Rectangle2D queryWin) {
    //return the copy
    int dim = in.getDimensions();
    double coords[] = in.getOrdinatesArray();
    if (coords == null)
      return null;
    int elems[] = in.getElemInfo();
    //expect elem.length = 6 * numPonits
    int numPoints = elems.length / 6;
    if (numPoints < 1)
      return null;
    //expect coords.length = numPoints * (dim+2);

    int elemsout[] = new int[elems.length];
    for (int i = 0; i < elems.length; ++ i)
      elemsout[i] = elems[i];
    double coordsout[] = new double[coords.length];
    int iStart = 0;
    double xmin = queryWin.getMinX();
    double xmax = queryWin.getMaxX();

    //shift the x coordinate of each point into the query window
    for (int i = 0; i < numPoints; ++ i) {
      iStart = i * (dim+2);
      coordsout[iStart] = shiftPoint(coords[iStart], xmin, xmax);
      for (int j = 1; j < dim + 2; ++ j)
        coordsout[iStart + j] = coords[iStart + j];
    }

    return copyJGeometry(in, elemsout, coordsout);
  }

  /**
   * Rebuilds the geometry one sub-element at a time. Each element is made continuous first, then
   * placed into the query window, possibly twice. Elements overlapping no copy of the window are
   * dropped, and null is returned if none remain.
   */
  private JSDOGeometry shiftRegularGeometry(JSDOGeometry in, Rectangle2D queryWin){
    double coords[] = in.getOrdinatesArray();
    if (coords == null)
      return null;
    boolean isMBRSmall = isMBRSmall(in);
    int dim = in.getDimensions();
    int elems[] = in.getElemInfo();
    boolean isComplex = elems.length > 3 ? true : false;
    boolean multipleElementsAdded = false;
    int iStart = 0;
    int length = 0;
    CoordList coordArray = new CoordList(coords.length);
    ElemList elemArray = new ElemList(elems.length);
    CoordList tmpCoordArray = new CoordList();
    int subElemStartIndex = 0;

    //Test whether the first subelement is a spatial hole
    //handle special case when the outer ring is spatial hole
    if (isComplex)
      if (elems[3] - elems[0] == 0) {
        elemArray.add(elems[0]);
        elemArray.add(elems[1]);
        elemArray.add(elems[2]);
        subElemStartIndex = 3;
      }

    //shift points for each sub-element if needed, and form new geometry by adding subelements
    for (int i = subElemStartIndex; i < elems.length; i += 3) {
      iStart = elems[i] - 1;
      int eType = elems[i+1];
      int itpr = elems[i+2];
      // Offsets are 1-based. Example: offsets 1 and 11 give indices 0..9, a length of 10. The last
      // element runs to the end of the ordinate array.
      if (i + 3 < elems.length)
        length = elems[i+3] - elems[i];
      else
        length = coords.length - elems[i] + 1;

      //extract sub-element and do shift if needed.
      tmpCoordArray.clear();
      // eType % 100 == 1 is a point element. Points, and geometries narrower than 180 degrees, are
      // taken without unwrapping.
      if ((eType%100 == 1) || isMBRSmall) {//POINT or small MBR
        for (int j = iStart; j < iStart + length; ++ j)
          tmpCoordArray.add(coords[j]);
      } else {//shift as needed.
        if (eType%100 == 3 && itpr == 3) { //rectangle
          prepareRectangle(tmpCoordArray, dim, coords, iStart);
        } else {
          //All other shapes, including that the first element is a spatial hole
          prepareOtherShape(tmpCoordArray, dim, coords, iStart, length);
        }
      }
      //have one vertex shifted if it is beyond.
      //next step can be optimized by avoiding second scan
      int shiftDir = computeShiftDirection(tmpCoordArray, dim, queryWin.getMinX(), queryWin.getMaxX());
      // Code 0 adds nothing, so the element is dropped from the output. Codes 4 and 5 add the
      // element twice, once in place and once shifted.
      if (shiftDir == 1 || shiftDir == 4 || shiftDir == 5)
        addElement(elemArray, coordArray, tmpCoordArray, dim, eType, itpr, 0);
      if (shiftDir == 2 || shiftDir == 4)
        addElement(elemArray, coordArray, tmpCoordArray, dim, eType, itpr, -360);
      if (shiftDir == 3 || shiftDir == 5)
        addElement(elemArray, coordArray, tmpCoordArray, dim, eType, itpr, 360);
      multipleElementsAdded = (shiftDir == 4 || shiftDir == 5) ? true : false;
    }

    if (elemArray.size() == 0)
      return null;
    coordArray.trim();
    double coordsout[] = coordArray.getCoords();
    elemArray.trim();
    int elemsout[] = elemArray.getElems();

    return copyJGeometry(in, elemsout, coordsout);
  }

  /**
   * Common code for copying in to out Geometry.
   * @param in In geometry
   * @param elems element array for out geometry
   * @param coords  coordinate array for out geometry
   * @return  out geometry.
   */
  private JSDOGeometry copyJGeometry(JSDOGeometry in, int[] elems, double coords[]){
    return new JSDOGeometry(fullGType(in), in.getSRID(), elems, coords);
  }

  private static int fullGType(JSDOGeometry in){
    // Builds the full gtype from the simple type. Example: type 3 with 2 dimensions gives 2003. An
    // LRS geometry with the measure in dimension 3 gives 3303.
    int dim = in.getDimensions();
    int gtype = in.getType();
    gtype += dim * 1000;
    if (in.isLRSGeometry())
      gtype += in.getLRMDimension()*100;
    return gtype;
  }

  /**
   * Makes a ring continuous across the -180/180 meridian. Any step of more than 180 degrees
   * between neighbouring x values counts as a crossing and toggles the vertex group. Vertices
   * outside the first vertex's group are moved by 360, in the direction set by the first crossing
   * only.
   */
  private void prepareOtherShape(CoordList tmpCoordArray, int dim, double coords[],
                                 int iStart, int length) {
    boolean split = false;
    boolean group[] = new boolean[length/dim];
    boolean shiftRight = false;
    group[0] = true;
    tmpCoordArray.clear();
    for (int k = 1, j = iStart + dim; k < group.length; ++ k, j = iStart + dim * k) {
      double dist = Math.abs(coords[j] - coords[j-dim]);
      if (dist > 180) {
        group[k] = ! group[k-1];
        if (! split) {
          // Example: x going from 170 to -170 is a jump of 340 toward smaller x, so shiftRight is
          // true and -170 becomes 190.
          if (coords[j] > coords[j-dim])
            shiftRight = false;
          else
            shiftRight = true;
        }
        split = true;
      } else
        group[k] = group[k-1];
    }

    if (! split) {
      for (int j = iStart; j < iStart + length; ++ j)
        tmpCoordArray.add(coords[j]);
    } else {
      for (int k = 0; k < group.length; ++ k) {
        double coordx = coords[iStart + k * dim];
        if (group[k] != group[0]) {
          if (shiftRight)
            tmpCoordArray.add(coordx + 360);
          else
            tmpCoordArray.add(coordx - 360);
        }
        else
          tmpCoordArray.add(coordx);
        for (int j=1; j < dim; ++ j)
          tmpCoordArray.add(coords[iStart + k * dim + j]);
      }
    }
  }

  /**
   * The MBR lists all minimum ordinates and then all maximum ordinates, so mbr[length/2] is maxX.
   * A missing MBR counts as small.
   */
  private static boolean isMBRSmall(JGeometry in) {
    double mbr[] = in.getMBR();
    if (mbr == null)
      return true;
    return (mbr[mbr.length/2] - mbr[0]) < 180;
  }

  private static boolean isMBRInWindow(JGeometry in, Rectangle2D queryWin) {
    double xmin = queryWin.getMinX(), xmax = queryWin.getMaxX();
    double ymin = queryWin.getMinY(), ymax = queryWin.getMaxY();
    // A full-extent window contains every geometry.
    if (Util.isFullExtent(xmin, xmax, ymin, ymax))
      return true;
    double mbr[] = in.getMBR();
    if (mbr == null)
      return true;

    return mbr[0] >= xmin && mbr[mbr.length/2] <= xmax;
  }

  /**
   * An optimized rectangle is stored as two corners. If the upper x is below the lower x, the box
   * spans the meridian, so 360 is added. Example: 170 .. -170 becomes 170 .. 190.
   */
  private void prepareRectangle(CoordList tmpCoordArray, int dim, double coords[], int iStart){
    double x1 = coords[iStart];
    double x2 = coords[iStart+dim];
    if (x2 < x1) x2 += 360;
    tmpCoordArray.add(x1);
    for (int i = 1;  i < dim; ++ i)
      tmpCoordArray.add(coords[iStart+i]);
    tmpCoordArray.add(x2);
    for (int i = 1;  i < dim; ++ i)
      tmpCoordArray.add(coords[iStart+dim+i]);
  }

  /**
   * The new element offset is 1-based, one past the coordinates already collected. Only the first
   * ordinate of each vertex gets the shift.
   */
  private void addElement(ElemList elemArray, CoordList coordArray,
                          CoordList tmpCoordArray, int dim, int elemType, int interpretation, double shift) {
    elemArray.add(coordArray.size()+1);
    elemArray.add(elemType);
    elemArray.add(interpretation);
    for (int j=0; j < tmpCoordArray.size(); j += dim) {
      double coordx = tmpCoordArray.get(j);
      coordArray.add(coordx + shift);
      for (int k = 1; k < dim; ++ k)
        coordArray.add(tmpCoordArray.get(j+k));
    }
  }

  /**
   * Classifies how an element's x range [xmin, xmax] overlaps the query x range as is, moved by
   * -360 or moved by +360. Codes: 0 no overlap at all, 1 keep as is, 2 move by -360, 3 move by
   * +360, 4 keep and add a -360 copy, 5 keep and add a +360 copy. An empty list gives 0.
   */
  private int computeShiftDirection(CoordList coordArray, int dim, double qmin, double qmax){
    if (coordArray.size() < 1) return 0;
    // A query range wider than 360 degrees would overlap several copies at once, so the element is
    // kept unshifted.
    if (Math.abs(qmax - qmin) > 360) {
      //in case of crossing pole, use tenative solution of no shift
      return 1;
    }
    boolean left = false, right = false, noshift = true;
    double xmin, xmax;
    xmin = xmax = coordArray.get(0);
    for (int i = dim; i < coordArray.size(); i += dim) {
      double x = coordArray.get(i);
      if (x < xmin) xmin = x;
      if (x > xmax) xmax = x;
    }

    // Each flag is an interval-overlap test. Example: element x in [170, 190] and query [-180,
    // 180] gives noshift true, left true ([-190, -170] overlaps) and right false, so the result is
    // 4.
    noshift = ! (xmin > qmax || xmax < qmin);
    left = ! (xmin - 360 > qmax || xmax - 360 < qmin);
    right = ! (xmin + 360 > qmax || xmax + 360 < qmin);

    if (noshift || left || right) {
      if (noshift && !left && !right) return 1;
      if (!noshift && left && !right)
        return 2;
      if  (!noshift && !left && right)
        return 3;
      if (noshift && left && !right)
        return 4;
      if (noshift && !left && right)
        return 5;
      // Any other combination of flags keeps the element as is.
      return 1;
    }else
      return 0;
  }

  /**
   * Shift input point coordinate to the valid range, given that the -180/180
   * meridian wraps around with a period of 360 degrees.
   * @param coord point coordinate
   * @param min minimum value
   * @param max maximum value
   * @return coordinate that is within the range (min, max), if possible. Otherwise, the original coordinate.
   */
  private static double shiftPoint(double coord, double min, double max) {
    // Moves x by whole turns of 360 into [min, max]. Example: 190 in [-180, 180] gives -170. If no
    // turn fits, as with a window narrower than the gap, the input is returned unchanged. NaN
    // passes through.
    double x = coord;
    while (x < min) x += 360;
    while (x > max) x -= 360;
    if (x>=min && x<=max)
      return x;
    else
      return coord;
  }
  /**
   * Transform a JSDOGeometry from input VisContext to output projection VisContext.
   * @param in Input JSDOGeometry
   * @param prj Projection of the output.
   * @param srid Expected SRID of the output. This input is needed because currenly there is no way to
   * get SRID from Proj.
   * @return Projected geometry.
   */
  public static final JSDOGeometry proj(JSDOGeometry in, Proj prj, int srid) {
    double coords[] = in.getOrdinatesArray();
    Proj.P2 p = new Proj.P2();
    if (coords != null) {
      double out[] = new double[coords.length];
      int dim = in.getDimensions();
      // The first two ordinates of each vertex are taken as lon/lat. The element info array is
      // reused for the output.
      for (int i = 0; i < coords.length; i += dim) {
        double lon = coords[i];
        double lat = coords[i+1];
        prj.forward(lon, lat, p);
        out[i] = p.x;
        out[i+1] = p.y;
        for (int j = 2; j < dim; ++ j)
          out[i + j] = coords[i + j];
      }
      return new JSDOGeometry(fullGType(in), srid,
                        in.getElemInfo(), out);
    }

    // Point-only geometries keep their coordinates in getPoint. A geometry with neither ordinates
    // nor a point gives null.
    coords = in.getPoint();
    if (coords == null) {
      log.severe("Invalid input geometry in proj().");
      return null;
    }
    prj.forward(coords[0], coords[1], p);
    if (coords.length > 2 && !Double.isNaN(coords[2]))
      return new JSDOGeometry(p.x, p.y, coords[2], srid);
    else
      return new JSDOGeometry(p.x, p.y, srid);
  }


  /**
   * Keys must be upper case because lookups upper-case the name. Values are meters per unit for
   * distance units and radians per unit for angular units.
   */
  public static Hashtable distUnitList = new Hashtable(79);
  public static Hashtable angularUnitList = new Hashtable(17);

  static {
    distUnitList.put("CENTIMETER", new Double(0.01));
    distUnitList.put("CHAIN", new Double(20.1168));
    distUnitList.put("CHN_BEN", new Double(20.1167825));
    distUnitList.put("CHN_SRS", new Double(20.1167651));
    distUnitList.put("CL_FT", new Double(0.304797265));
    distUnitList.put("CM", new Double(0.01));
    distUnitList.put("FATHOM", new Double(1.8288));
    distUnitList.put("FOOT", new Double(0.3048));
    distUnitList.put("U.S. FOOT", new Double(0.3048)); //variant foot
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
    distUnitList.put("METRE", new Double(1.0));
    distUnitList.put("MILE", new Double(1609.344));
    distUnitList.put("MILLIMETER", new Double(0.001));
    distUnitList.put("MM", new Double(0.001));
    distUnitList.put("MOD_USFT", new Double(0.304812253));
    distUnitList.put("NAUT_MILE", new Double(1852.0));
    distUnitList.put("ROD", new Double(5.0292));
    distUnitList.put("SRS_YARD", new Double(0.914398415));
    distUnitList.put("SURVEY_FOOT", new Double(0.3048006));
    distUnitList.put("YARD", new Double(0.9144));

    angularUnitList.put("DECIMAL DEGREE", new Double(0.017453292519943295));
    angularUnitList.put("RADIAN", new Double(1.0));
    angularUnitList.put("DECIMAL MINUTE", new Double(0.0002908882086657216));
    angularUnitList.put("DECIMAL SECOND", new Double(4.84813681109536e-06));
    angularUnitList.put("GON", new Double(0.015707963267948967));
    angularUnitList.put("GRAD", new Double(0.015707963267948967));
  }

/**
 *  Get DPI(Dots Per Inch).
 *  @return DPI(Dots Per Inch).
 */
  public static double getDPI(){
    return SRSConstants.getDPI();
  }

/**
 * Get distance conversion factor given unit short name. The name is converted to upper case.
 * @param unitStr unit name
 * @return the conversion factor. null if there is no such unit.
 */
  public static Double getDistanceConversionFactor(String unitStr) {
    // A null name gives null, the same as an unknown unit.
    if (unitStr == null) return null;
    unitStr = unitStr.toUpperCase();
    return (Double)distUnitList.get(unitStr);
  }

  public static Hashtable getDistanceUnitList(){
    return distUnitList;
  }

  public static Hashtable getAngularUnitList(){
    return angularUnitList;
  }

  /**
   * Get SRS bounds.
   * @param srid SRID of the map
   * @param bounds double[4], minx, miny, maxx, and maxy
   *
   * @return whether the SRS is support or not.
   */
  //TODO: this place may need to be replaced by meta data
  public static boolean getSRSBounds(int srid, double[] bounds) {
    boolean b = false;

    switch (srid) {
    case 3785:
      bounds[0] = srid3785_minx;
      bounds[1] = srid3785_miny;
      bounds[2] = srid3785_maxx;
      bounds[3] = srid3785_maxy;
      b = true;
      break;
    case 3857:
      bounds[0] = srid3857_minx;
      bounds[1] = srid3857_miny;
      bounds[2] = srid3857_maxx;
      bounds[3] = srid3857_maxy;
      b = true;
      break;
    case 8307:
      bounds[0] = -180.0;
      bounds[1] = -90.0;
      bounds[2] = 180.0;
      bounds[3] = 90.0;
      b = true;
      break;
    case 54004:
     bounds[0] = srid54004_minx;
     bounds[1] = srid54004_miny;
     bounds[2] = srid54004_maxx;
     bounds[3] = srid54004_maxy;
     b = true;
      break;
    default:
    }

    return b;
  }

  //TODO: this place may need to be replaced by meta data
  public static boolean isWrapAroundSupported(int srid) {
    boolean b = false;

    switch (srid) {
    case 8307:
      b = true;
      break;
    case 54004://"WGS 84 / World Mercator";
      b = true;
      break;
    case 3785: //"Web Mercator";
      b = true;
      break;
    case 3857: //"Web Mercator";
      b = true;
      break;
    default:
    }

    return b;
  }


  /**
   * Given the input query mbr, get output query mbr that conforms to
   * the SRS constraint for the wrap around support.
   * Note: "input parameters are in user's SRS."
   * @param  inmbr - double[4], the input query mbr
   * @param  inmbrValid1 - double[4], the first output
   * @param  inmbrValid2 - double[4], the second output, only filled if split.
   * @param  masterSRID - SRID of the master SRS the query window is in.
   *
   * @return boolean, if the split happens or not.
   */
  public static boolean splitQueryMBR(double [] inmbr, double[] inmbrValid1, double[] inmbrValid2, int masterSRID) {
    // query windows is in master srs
    double[] bounds = new double[4];
    double srsMinX = inmbr[0];
    double srsMaxX = inmbr[2];

    if (! isWrapAroundSupported(masterSRID)) {
      inmbrValid1[0] = inmbr[0];
      inmbrValid1[2] = inmbr[2];
      inmbrValid1[1] = inmbr[1];
      inmbrValid1[3] = inmbr[3];
      return false;
    } else {
      getSRSBounds(masterSRID, bounds);

     boolean  fullextent = MapMaker.isSpecial(inmbr[0], inmbr[1], inmbr[2], inmbr[3]);
      // A full-extent window becomes an unbounded box rather than being clipped to the SRS bounds.
      if (fullextent) {
        inmbrValid1[0] = Double.NEGATIVE_INFINITY;
        inmbrValid1[2] = Double.POSITIVE_INFINITY;
        inmbrValid1[1] = Double.NEGATIVE_INFINITY;
        inmbrValid1[3] = Double.POSITIVE_INFINITY;
        return false;
      }

      srsMinX = bounds[0];
      srsMaxX = bounds[2];

      // Example with bounds x [-180, 180]: inmbr x [-200, -100] gives valid1 [-180, -100] and
      // valid2 [160, 180]. inmbr x [100, 200] gives valid1 [100, 180] and valid2 [-180, -160].
      if ((inmbr[0] >= srsMinX) && (inmbr[2] <= srsMaxX)) {
        for (int k = 0; k < 4; k++) {
          inmbrValid1[k] = inmbr[k];
        }
        return false;
      } else if ((inmbr[0] <= srsMinX) && (inmbr[2] >= srsMaxX)) {
        inmbrValid1[0] = srsMinX;
        inmbrValid1[2] = srsMaxX;
        inmbrValid1[1] = inmbr[1];
        inmbrValid1[3] = inmbr[3];
        return false;
      } else if (inmbr[0] < srsMinX) { // need to move the portion out of the map to the other end of the map
        double width1 = inmbr[2] - srsMinX; // uncrossed part
        double extraWidth =  srsMinX - inmbr[0]; // crossed part

        // A window at least as wide as the whole SRS is clamped to the full x range instead of
        // being split.
        if (width1 + extraWidth >= (srsMaxX - srsMinX)) {
          inmbrValid1[0] = srsMinX;
          inmbrValid1[2] = srsMaxX;
          inmbrValid1[1] = inmbr[1];
          inmbrValid1[3] = inmbr[3];
          return false;
        } else { // normal case
          inmbrValid1[0] = srsMinX;
          inmbrValid1[2] = inmbr[2];
          inmbrValid1[1] = inmbr[1];
          inmbrValid1[3] = inmbr[3];

          inmbrValid2[0] = srsMaxX - extraWidth;
          inmbrValid2[2] = srsMaxX;
          inmbrValid2[1] = inmbr[1];
          inmbrValid2[3] = inmbr[3];

          return true;
        }
      } else if (inmbr[2] > srsMaxX) { // need to move the portion out of the map to the other end of the map
        double width1 = srsMaxX - inmbr[0]; // uncrossed part
        double extraWidth =  inmbr[2] - srsMaxX; // crossed part

        if (width1 + extraWidth >= (srsMaxX - srsMinX)) {
          inmbrValid1[0] = srsMinX;
          inmbrValid1[2] = srsMaxX;
          inmbrValid1[1] = inmbr[1];
          inmbrValid1[3] = inmbr[3];
          return false;
        } else { // normal case
          inmbrValid1[0] = inmbr[0];
          inmbrValid1[2] = srsMaxX;
          inmbrValid1[1] = inmbr[1];
          inmbrValid1[3] = inmbr[3];

          inmbrValid2[0] = srsMinX;
          inmbrValid2[2] = srsMinX + extraWidth;
          inmbrValid2[1] = inmbr[1];
          inmbrValid2[3] = inmbr[3];

          return true;
        }
      }
    }

    return false;
  }
}
