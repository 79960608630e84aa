// Stand-in for the outside geometry library's topology Node: id, location, one incident edge
// (signed: positive when the edge starts here) and the containing face of an isolated node
// (replacement, see README).
package oracle.spatial.topo;

public class Node {

    public int id;
    public Point2DD coord;
    public int startEdge;
    public int containFace;

    public Node(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Point2DD getCoord() {
        return coord;
    }

    public int getStartEdge() {
        return startEdge;
    }

    public int getContainFace() {
        return containFace;
    }

    public String toString() {
        return "Node " + id + (coord == null ? "" : " (" + coord.x + ", " + coord.y + ")");
    }
}
