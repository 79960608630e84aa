/*
 * Holds well-known-text definitions for three projected coordinate systems as static strings, with
 * the srid in each field name. Each string gives a geographic base, spheroid, prime meridian,
 * angular unit, projection, parameters and a linear unit in metres. The angular unit
 * 0.0174532925199433 is π/180 radians per degree.
 */
package oracle.maps.cs;

/**
 * WKT.java
 * This class is a wrapper to store WKT strings consistently for 
 * different coordinate systems.
 */
public class WKT {
  /**
   * World Mercator on the WGS 84 ellipsoid: semi-major axis 6378137.0, inverse flattening
   * 298.257223563, zero central meridian, scale factor 1 and zero false origin. These are the same
   * values CS8307_54004 uses for its conversions.
   */
  protected static String wkt54004 = 
                            "PROJCS[\"World Mercator\", " +
                            "GEOGCS [ \"WGS 84\", " +
                            "DATUM [\"World Geodetic System 1984 (EPSG ID 6326)\", " +
                            "SPHEROID [\"WGS 84 (EPSG ID 7030)\", 6378137.0, 298.257223563]], " + 
                            "PRIMEM [ \"Greenwich\", 0.000000 ], " +
                            "UNIT [\"Decimal Degree\",0.0174532925199433]" +
                            "], " +
                            "PROJECTION [\"World Mercator\"], " +
                            "PARAMETER [\"Standard_Parallel_1\", 0.0], " +
                            "PARAMETER[\"Central_Meridian\", 0.0], " +
                            "PARAMETER [\"Scale_Factor\", 1.0], " +
                            "PARAMETER [\"False_Easting\", 0.0], " +
                            "PARAMETER [\"False_Northing\", 0.0], " + 
                            "UNIT [\"Meter\", 1.0]" + 
                            "]";
                            
  /**
   * Same WGS 84 spheroid and zero origin, but the Pseudo-Mercator projection takes a latitude of
   * origin instead of a standard parallel and lists no scale factor.
   */
  protected static String wkt3857 = 
                            "PROJCS[\"WGS 84 / Pseudo-Mercator\", " + 
                            "GEOGCS [ \"WGS 84\", " +
                            "DATUM [\"World Geodetic System 1984 (EPSG ID 6326)\", " +
                            "SPHEROID [\"WGS 84 (EPSG ID 7030)\", 6378137.0, 298.257223563]], " + 
                            "PRIMEM [ \"Greenwich\", 0.000000 ], " +
                            "UNIT [\"Decimal Degree\", 0.0174532925199433]" +
                            "], " +
                            "PROJECTION [\"Popular Visualisation Pseudo-Mercator\"], " +
                            "PARAMETER [\"Latitude_of_origin\", 0.0], " +
                            "PARAMETER [\"Central_Meridian\", 0.0], " +
                            "PARAMETER [\"False_Easting\", 0.0], " +
                            "PARAMETER [\"False_Northing\", 0.0], " + 
                            "UNIT [\"Meter\", 1.0]" +
                            "]";
            
  /**
   * Uses its own datum and sphere instead of WGS 84. The inverse flattening of 1000000000000.0
   * makes the flattening about 1e-12, so the spheroid is in effect a sphere of radius 6378137.0
   * metres.
   */
  protected static String wkt3785 =
                          "PROJCS[\"Popular Visualisation CRS / Mercator\", " +
                              "GEOGCS [ \"Popular Visualisation CRS\", " + 
                               "DATUM [\"Popular Visualisation Datum (EPSG ID 6055)\", " +
                                "SPHEROID [\"Popular Visualisation Sphere (EPSG ID 7059)\", 6378137.0, 1000000000000.0]], " +
                               "PRIMEM [ \"Greenwich\", 0.000000 ], " +
                               "UNIT [\"Decimal Degree\", 0.0174532925199433]" +
                               "], " +
                           "PROJECTION [\"Popular Visualisation Mercator\"], " +
                           "PARAMETER [\"Standard_Parallel_1\", 0.0], " + 
                           "PARAMETER [\"Central_Meridian\", 0.0], " + 
                           "PARAMETER [\"Scale_Factor\", 1.0], " + 
                           "PARAMETER [\"False_Easting\", 0.0], " + 
                           "PARAMETER [\"False_Northing\", 0.0], " +
                           "UNIT [\"Meter\", 1.0]" +
                           "]";
           
            
}
