/*
 * Carries one topology node as a serializable value: its int id, the ids of its starting edge and
 * containing face, and its point geometry. Nothing checks that those ids match any real edge or
 * face.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * A node of a topology: id, starting edge, containing face and point geometry.
 */
public class TopologyNode implements Serializable
{
    private int id;
    /**
     * Holds an id, not a reference, so reaching the edge needs a lookup elsewhere.
     */
    private int startEdge;
    private int containFace;
    private JGeometry geometry;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStartEdge() {
        return startEdge;
    }

    public void setStartEdge(int startEdge) {
        this.startEdge = startEdge;
    }

    public int getContainFace() {
        return containFace;
    }

    public void setContainFace(int containFace) {
        this.containFace = containFace;
    }

    public JGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(JGeometry geometry) {
        this.geometry = geometry;
    }
}
