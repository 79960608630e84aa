// Stand-in for the outside geometry library's topology Face: id, signed boundary edge, island
// edges and nodes, and the MBR as {min, max} points (replacement, see README).
package oracle.spatial.topo;

/**
 * Keeps a face record whose island edge and node lists are plain int arrays, rebuilt on every
 * change: append copies into an array one longer, while without drops only the first match, so a
 * duplicated id needs one trim per copy; the adjust methods trim before they extend.
 */
public class Face {

    public int id;
    public int boundaryEdge;
    public int[] islandEdges = new int[0];
    public int[] islandNodes = new int[0];
    public Point2DD[] mbr;

    public Face(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public int getBoundaryEdge() {
        return boundaryEdge;
    }

    public int[] getIslandEdges() {
        return islandEdges;
    }

    public int[] getIslandNodes() {
        return islandNodes;
    }

    public Point2DD[] getMbr() {
        return mbr;
    }

    public void extendIslandEdges(int edge) {
        islandEdges = append(islandEdges, edge);
    }

    public void extendIslandNodes(int node) {
        islandNodes = append(islandNodes, node);
    }

    /** Removes the island edge (signed id); true when it was there. */
    public boolean trimIslandEdges(int edge) {
        int n = islandEdges == null ? 0 : islandEdges.length;
        islandEdges = without(islandEdges, edge);
        return islandEdges.length < n;
    }

    public boolean trimIslandNodes(int node) {
        int n = islandNodes == null ? 0 : islandNodes.length;
        islandNodes = without(islandNodes, node);
        return islandNodes.length < n;
    }

    /** Removes the island edges in removed, then adds those in added. */
    public void adjustIslandEdges(IntArrayList removed, IntArrayList added) {
        adjustIslandEdges(removed.toIntArray(), added.toIntArray());
    }

    public void adjustIslandEdges(int[] removed, int[] added) {
        for (int e : removed) trimIslandEdges(e);
        for (int e : added) extendIslandEdges(e);
    }

    public void adjustIslandNodes(IntArrayList removed, IntArrayList added) {
        adjustIslandNodes(removed.toIntArray(), added.toIntArray());
    }

    public void adjustIslandNodes(int[] removed, int[] added) {
        for (int n : removed) trimIslandNodes(n);
        for (int n : added) extendIslandNodes(n);
    }

    private static int[] append(int[] a, int v) {
        int[] r = new int[a == null ? 1 : a.length + 1];
        if (a != null) System.arraycopy(a, 0, r, 0, a.length);
        r[r.length - 1] = v;
        return r;
    }

    private static int[] without(int[] a, int v) {
        if (a == null) return new int[0];
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                int[] r = new int[a.length - 1];
                System.arraycopy(a, 0, r, 0, i);
                System.arraycopy(a, i + 1, r, i, a.length - i - 1);
                return r;
            }
        }
        return a;
    }

    public String toString() {
        return "Face " + id;
    }
}
