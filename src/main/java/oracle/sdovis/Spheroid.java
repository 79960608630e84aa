package oracle.sdovis;

/**
 * The ellipsoid of a coordinate system: name, semi-major axis (meters) and flattening.
 */
public class Spheroid {

    protected String name;
    protected double semiMajorAxis;
    protected double flattening;

    public Spheroid(String name, double semiMajorAxis, double flattening) {
        this.name = name;
        this.semiMajorAxis = semiMajorAxis;
        this.flattening = flattening;
    }

    public double getSemiMajorAxis() {
        return semiMajorAxis;
    }

    public double getFlattening() {
        return flattening;
    }

    /**
     * The square of the eccentricity, f(2 - f).
     */
    public double getEccentricity2() {
        return flattening * (2.0 - flattening);
    }

    public String toJson() {
        return "{\"name\": \"" + (name == null ? "" : name.replace("\"", "\\\"")) + "\", "
               + "\"semiMajorAxis\": " + semiMajorAxis + ", \"flattening\": " + flattening + "}";
    }
}
