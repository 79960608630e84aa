// Stand-in for the outside geometry library's TopoFaceSplitInfo: the new face and the face it was
// split from (replacement, see README).
package oracle.spatial.topo;

public class TopoFaceSplitInfo {

    private final int newFace;
    private final int splitFace;

    public TopoFaceSplitInfo(int newFace, int splitFace) {
        this.newFace = newFace;
        this.splitFace = splitFace;
    }

    public int getNewFace() {
        return newFace;
    }

    public int getSplitFace() {
        return splitFace;
    }
}
