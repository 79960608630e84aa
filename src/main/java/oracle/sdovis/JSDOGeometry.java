package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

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
            int n = ords.length / dim;
            double[] rev = new double[ords.length];
            for (int i = 0; i < n; i++)
                System.arraycopy(ords, (n - 1 - i) * dim, rev, i * dim, dim);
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
     * Builds the shape in double precision. Straight line strings and polygon rings are built
     * here from the ordinates; anything else (arcs, circles, rectangles, compound elements,
     * points) is left to createShape.
     */
    public Shape createDoubleShape(AffineTransform at) {
        int[] elem = getElemInfo();
        double[] ords = getOrdinatesArray();
        if (elem == null || ords == null || hasCircularArcs())
            return toDouble(createShape(at, false));
        int dim = getDimensions();
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        double[] pt = new double[2];
        for (int i = 0; i + 2 < elem.length; i += 3) {
            int etype = elem[i + 1] % 1000;
            int interp = elem[i + 2];
            if ((etype != 2 && etype != 3) || interp != 1)
                return toDouble(createShape(at, false));
            int start = elem[i] - 1;
            int end = (i + 5 < elem.length) ? elem[i + 3] - 1 : ords.length;
            for (int k = start; k + 1 < end; k += dim) {
                pt[0] = ords[k];
                pt[1] = ords[k + 1];
                if (at != null)
                    at.transform(pt, 0, pt, 0, 1);
                if (k == start)
                    path.moveTo(pt[0], pt[1]);
                else
                    path.lineTo(pt[0], pt[1]);
            }
            if (etype == 3)
                path.closePath();
        }
        return path;
    }

    private static Shape toDouble(Shape s) {
        return s == null ? null : new Path2D.Double(s);
    }
}
