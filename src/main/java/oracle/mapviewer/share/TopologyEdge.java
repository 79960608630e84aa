/*
 * Holds one topology edge as separate int ids and a line geometry. The ids are its origin and end
 * nodes, the next and previous edges on its left side and on its right side, and the faces on its
 * left and right. Each value is set on its own, and nothing checks that the ids refer to existing
 * nodes, edges or faces or agree with the geometry. Callers link edges, nodes and faces through
 * these ids.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * An edge of a topology: id, start and end nodes, next and previous edges and faces on
 * each side, and line geometry.
 */
public class TopologyEdge implements Serializable
{
    private int id;
    private int originNode;
    private int endNode;
    /**
     * The L and R suffixes name the side of the edge, and each side has its own next and previous
     * edge.
     */
    private int nextEdgeL;
    private int prevEdgeL;
    private int nextEdgeR;
    private int prevEdgeR;
    /**
     * The face ids on the two sides of the edge.
     */
    private int boundedFaceL;
    private int boundedFaceR;
    /**
     * Held by reference: getGeometry returns the same JGeometry object that setGeometry stored.
     */
    private JGeometry geometry;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOriginNode() {
        return originNode;
    }

    public void setOriginNode(int originNode) {
        this.originNode = originNode;
    }

    public int getEndNode() {
        return endNode;
    }

    public void setEndNode(int endNode) {
        this.endNode = endNode;
    }

    public int getNextEdgeL() {
        return nextEdgeL;
    }

    public void setNextEdgeL(int nextEdgeL) {
        this.nextEdgeL = nextEdgeL;
    }

    public int getPrevEdgeL() {
        return prevEdgeL;
    }

    public void setPrevEdgeL(int prevEdgeL) {
        this.prevEdgeL = prevEdgeL;
    }

    public int getNextEdgeR() {
        return nextEdgeR;
    }

    public void setNextEdgeR(int nextEdgeR) {
        this.nextEdgeR = nextEdgeR;
    }

    public int getPrevEdgeR() {
        return prevEdgeR;
    }

    public void setPrevEdgeR(int prevEdgeR) {
        this.prevEdgeR = prevEdgeR;
    }

    public int getBoundedFaceL() {
        return boundedFaceL;
    }

    public void setBoundedFaceL(int boundedFaceL) {
        this.boundedFaceL = boundedFaceL;
    }

    public int getBoundedFaceR() {
        return boundedFaceR;
    }

    public void setBoundedFaceR(int boundedFaceR) {
        this.boundedFaceR = boundedFaceR;
    }

    public JGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(JGeometry geometry) {
        this.geometry = geometry;
    }
}
