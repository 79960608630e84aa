// Stand-in for the outside geometry library's topology Edge: id, start and end nodes, signed
// next/previous edges on the left and right faces, the faces on each side and the coordinates
// (replacement, see README).
package oracle.spatial.topo;

import oracle.spatial.util.RTree;

public class Edge {

    public int id;
    public int originNode;
    public int endNode;
    public int nextEdgeL;
    public int nextEdgeR;
    public int prevEdgeL;
    public int prevEdgeR;
    public int boundedFaceL;
    public int boundedFaceR;
    public Point2DD[] coords;
    public int traceCount;

    public Edge(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Point2DD[] getCoords() {
        return coords;
    }

    public int getOriginNode() {
        return originNode;
    }

    public int getEndNode() {
        return endNode;
    }

    public int getNextEdgeL() {
        return nextEdgeL;
    }

    public int getNextEdgeR() {
        return nextEdgeR;
    }

    public int getPrevEdgeL() {
        return prevEdgeL;
    }

    public int getPrevEdgeR() {
        return prevEdgeR;
    }

    public int getBoundedFaceL() {
        return boundedFaceL;
    }

    public int getBoundedFaceR() {
        return boundedFaceR;
    }

    /** Copies the given coordinates into this edge. */
    public void fillCoords(Point2DD[] src) {
        coords = new Point2DD[src.length];
        for (int i = 0; i < src.length; i++) coords[i] = new Point2DD(src[i]);
    }

    /** Sets mbr[0] to the lower left and mbr[1] to the upper right corner. */
    public void computeMBR(Point2DD[] mbr) {
        CompGeom.computeMBR(coords, mbr);
    }

    /** Signed area swept from the origin (shoelace sum; positive counterclockwise). */
    public double subtendedArea() {
        return subtendedArea(new Point2DD(0, 0));
    }

    /** Signed area swept from the given point. */
    public double subtendedArea(Point2DD offset) {
        double a = 0;
        for (int i = 0; i + 1 < coords.length; i++) {
            a += (coords[i].x - offset.x) * (coords[i + 1].y - offset.y)
                - (coords[i + 1].x - offset.x) * (coords[i].y - offset.y);
        }
        return a / 2;
    }

    /** True when the coordinate strings cross; with endsMayTouch, meeting at shared ends is allowed. */
    public boolean intersects(Edge other, boolean endsMayTouch) {
        return CompGeom.lineStringsIntersect(coords, other.coords, endsMayTouch);
    }

    /** As above; the segment tree of this edge narrows the segments tested. */
    public boolean intersects(Edge other, boolean endsMayTouch, RTree segTree) {
        return CompGeom.lineStringsIntersect(coords, other.coords, endsMayTouch, segTree);
    }

    public boolean intersects(Point2DD[] otherCoords, boolean endsMayTouch) {
        return CompGeom.lineStringsIntersect(coords, otherCoords, endsMayTouch);
    }

    /**
     * Null when the end points of both edges agree with their node ids (same location means same
     * node and the other way round), else the id of the conflicting node of the other edge.
     */
    public String checkNodes(Edge other) {
        int[] myNodes = {originNode, endNode};
        Point2DD[] myPts = {coords[0], coords[coords.length - 1]};
        int[] oNodes = {other.originNode, other.endNode};
        Point2DD[] oPts = {other.coords[0], other.coords[other.coords.length - 1]};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                boolean samePt = myPts[i].x == oPts[j].x && myPts[i].y == oPts[j].y;
                if (samePt != (myNodes[i] == oNodes[j])) return String.valueOf(oNodes[j]);
            }
        }
        return null;
    }

    public String toString() {
        return "Edge " + id + " (" + originNode + " -> " + endNode + ")";
    }
}
