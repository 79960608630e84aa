// Stand-in for the outside geometry library's topology Point2DD: a double precision 2D point with
// public x, y (replacement, see README).
package oracle.spatial.topo;

import java.awt.geom.Point2D;

public class Point2DD extends Point2D.Double {

    public Point2DD() {
        super();
    }

    public Point2DD(double x, double y) {
        super(x, y);
    }

    public Point2DD(Point2D p) {
        super(p.getX(), p.getY());
    }
}
