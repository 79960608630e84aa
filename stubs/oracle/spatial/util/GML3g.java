// Stand-in for the outside geometry library's GML 3 reader: GML 3 geometry elements to
// JGeometry, axis order helpers (replacement, see README).
package oracle.spatial.util;

import java.sql.Connection;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Node;

public class GML3g {

    public static JGeometry fromNodeToGeometry(Node node) throws Exception {
        return GML.fromNodeToGeometry(node);
    }

    /** The geometry with x and y swapped in every point. */
    public static JGeometry switchXYOrdinates(JGeometry geom) throws DataException {
        if (geom == null) return null;
        int dim = geom.getDimensions();
        int gtype = geom.getGType();
        double[] o = geom.getOrdinatesArray();
        if (o != null) {
            if (o.length % dim != 0) throw new DataException("Ordinate count does not match the dimensions");
            o = o.clone();
            for (int i = 0; i + 1 < o.length; i += dim) {
                double t = o[i];
                o[i] = o[i + 1];
                o[i + 1] = t;
            }
        }
        int[] ei = geom.getElemInfo();
        if ((ei == null || ei.length == 0) && geom.getPoint() != null) {
            double[] p = geom.getPoint();
            return new JGeometry(gtype, geom.getSRID(), p[1], p[0], p.length > 2 ? p[2] : Double.NaN, null, null);
        }
        return new JGeometry(gtype, geom.getSRID(), ei == null ? null : ei.clone(), o);
    }

    /**
     * 1 when the coordinate system's axis order is latitude first (EPSG geographic codes
     * 4000-4999), else 0.
     */
    public static int reverseAxisOrder(int mode, int srid, Connection conn) throws Exception {
        return srid >= 4000 && srid < 5000 ? 1 : 0;
    }
}
