/*
 * Holds a topology face: its id, one boundary edge id, arrays of island edge and island node ids,
 * and the face's minimum bounding rectangle as a JGeometry. getMBR turns that geometry's bounds
 * into a Rectangle2D.
 */
package oracle.mapviewer.share;

import java.awt.geom.Rectangle2D;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * A face of a topology: id, boundary edge, island edges and nodes, and the geometry of its
 * minimum bounding rectangle.
 */
public class TopologyFace implements Serializable
{
    private int id;
    private int boundaryEdge;
    /**
     * Both island arrays are stored and returned as given, and they may be null.
     */
    private int[] islandEdges;
    private int[] islandNodes;
    private JGeometry mbrGeometry;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBoundaryEdge() {
        return boundaryEdge;
    }

    public void setBoundaryEdge(int boundaryEdge) {
        this.boundaryEdge = boundaryEdge;
    }

    public int[] getIslandEdges() {
        return islandEdges;
    }

    public void setIslandEdges(int[] islandEdges) {
        this.islandEdges = islandEdges;
    }

    public int[] getIslandNodes() {
        return islandNodes;
    }

    public void setIslandNodes(int[] islandNodes) {
        this.islandNodes = islandNodes;
    }

    public JGeometry getMBRgeometry() {
        return mbrGeometry;
    }

    public void setMBRGeometry(JGeometry mbrGeometry) {
        this.mbrGeometry = mbrGeometry;
    }

    /**
     * The rectangle of the MBR geometry, null without one.
     */
    public Rectangle2D getMBR() {
        // Without an MBR geometry there is no rectangle, so null is returned.
        if (mbrGeometry == null) {
            return null;
        }
        // The array holds all minimum ordinates followed by all maximum ordinates, so its length
        // is twice the dimension.
        double[] mbr = mbrGeometry.getMBR();
        if (mbr == null) {
            return null;
        }
        // For a 2D [0, 0, 10, 5], dim is 2, giving x 0, y 0, width 10 and height 5. For a 3D
        // array, dim is 3, so mbr[3] and mbr[4] are the maximum x and y, and z is dropped.
        int dim = mbr.length / 2;
        return new Rectangle2D.Double(mbr[0], mbr[1], mbr[dim] - mbr[0], mbr[dim + 1] - mbr[1]);
    }
}
