package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

import oracle.sdovis.edit.util.GeometryUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * The engine's geometry: a JGeometry with the shape building and loading helpers the renderers
 * and theme producers use.
 */
public class JSDOGeometry extends JGeometry {

    /**
     * True when loadAndReorient reversed the coordinates of a line.
     */
    protected boolean reoriented = false;

    public JSDOGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
        super(gtype, srid, elemInfo, ordinates);
    }

    public JSDOGeometry(int gtype, int srid, double x, double y, double z, int[] elemInfo,
                        double[] ordinates) {
        super(gtype, srid, x, y, z, elemInfo, ordinates);
    }

    public JSDOGeometry(double x, double y, int srid) {
        super(x, y, srid);
    }

    public JSDOGeometry(double x, double y, double z, int srid) {
        super(x, y, z, srid);
    }

    public JSDOGeometry(double minX, double minY, double maxX, double maxY, int srid) {
        super(minX, minY, maxX, maxY, srid);
    }

    /**
     * Returns the geometry as a JSDOGeometry holding the same type, SRID, point, element info
     * and ordinates; a JSDOGeometry is returned as is, null gives null.
     */
    public static JSDOGeometry recast(JGeometry g) {
        if (g == null || g instanceof JSDOGeometry)
            return (JSDOGeometry) g;
        int gtype = g.getType() + g.getDimensions() * 1000 + g.getLRMDimension() * 100;
        double[] pt = g.getPoint();
        if (pt != null) {
            double z = pt.length > 2 ? pt[2] : Double.NaN;
            return new JSDOGeometry(gtype, g.getSRID(), pt[0], pt[1], z, g.getElemInfo(),
                                    g.getOrdinatesArray());
        }
        return new JSDOGeometry(gtype, g.getSRID(), g.getElemInfo(), g.getOrdinatesArray());
    }

    public static JSDOGeometry createPoint(double[] coords, int dim, int srid) {
        return recast(JGeometry.createPoint(coords, dim, srid));
    }

    public static JSDOGeometry createLinearLineString(double[] coords, int dim, int srid) {
        return recast(JGeometry.createLinearLineString(coords, dim, srid));
    }

    public static JSDOGeometry createLinearPolygon(double[] coords, int dim, int srid) {
        return recast(JGeometry.createLinearPolygon(coords, dim, srid));
    }

    public static JSDOGeometry createLinearPolygon(double[][] coords, int dim, int srid) {
        return recast(JGeometry.createLinearPolygon(coords, dim, srid));
    }

    /**
     * Loads a geometry from its stored byte image.
     */
    public static JSDOGeometry loadFromDB(byte[] image) throws Exception {
        if (image == null)
            return null;
        return recast(JGeometry.load(image));
    }

    /**
     * Loads a geometry from its stored byte image; a line string whose first point lies east of
     * its last point (or south of it when both have the same x) is reversed, so that lines read
     * from west to east. LoadedAndReoriented() then tells so.
     */
    public static JSDOGeometry loadAndReorient(byte[] image) throws Exception {
        JSDOGeometry g = loadFromDB(image);
        if (g == null || g.getType() != GTYPE_CURVE || g.hasCircularArcs())
            return g;
        double[] ords = g.getOrdinatesArray();
        int dim = g.getDimensions();
        if (ords == null || ords.length < 2 * dim)
            return g;
        int last = ords.length - dim;
        if (ords[0] > ords[last] || (ords[0] == ords[last] && ords[1] > ords[last + 1])) {
            double[] rev = GeometryUtil.reverseCoordinates(ords, dim);
            int gtype = g.getType() + dim * 1000 + g.getLRMDimension() * 100;
            JSDOGeometry r = new JSDOGeometry(gtype, g.getSRID(), g.getElemInfo(), rev);
            r.reoriented = true;
            return r;
        }
        return g;
    }

    public boolean LoadedAndReoriented() {
        return reoriented;
    }

    /**
     * Builds the shape (createShape) as a double precision path.
     */
    public Shape createDoubleShape(AffineTransform at) {
        Shape s = createShape(at, false);
        return s == null ? null : new Path2D.Double(s);
    }
}
