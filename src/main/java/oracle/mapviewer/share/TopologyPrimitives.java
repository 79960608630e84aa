/*
 * Collects nodes, edges and faces into three separate lists that only grow. The add methods append
 * anything passed, null or duplicate included, and nothing removes. The array getters build a new
 * array sized to the list on each call, so changing that array leaves the list alone, though the
 * elements are shared. The index getters throw IndexOutOfBoundsException outside 0 to count minus
 * one.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

import java.util.ArrayList;

/**
 * The nodes, edges and faces of a topology read for one area, each kept in the order added
 * and reached by its position.
 */
public class TopologyPrimitives implements Serializable
{
    private ArrayList<TopologyNode> nodes = new ArrayList<TopologyNode>();
    private ArrayList<TopologyEdge> edges = new ArrayList<TopologyEdge>();
    private ArrayList<TopologyFace> faces = new ArrayList<TopologyFace>();

    public void addNode(TopologyNode node) {
        nodes.add(node);
    }

    public void addEdge(TopologyEdge edge) {
        edges.add(edge);
    }

    public void addFace(TopologyFace face) {
        faces.add(face);
    }

    public TopologyNode[] getNodes() {
        return nodes.toArray(new TopologyNode[nodes.size()]);
    }

    public TopologyEdge[] getEdges() {
        return edges.toArray(new TopologyEdge[edges.size()]);
    }

    public TopologyFace[] getFaces() {
        return faces.toArray(new TopologyFace[faces.size()]);
    }

    public TopologyNode getNode(int index) {
        return nodes.get(index);
    }

    public TopologyEdge getEdge(int index) {
        return edges.get(index);
    }

    public TopologyFace getFace(int index) {
        return faces.get(index);
    }

    public int getNumberOfNodes() {
        return nodes.size();
    }

    public int getNumberOfEdges() {
        return edges.size();
    }

    public int getNumberOfFaces() {
        return faces.size();
    }

    /**
     * Sum of the three list sizes; for example, 3 nodes, 2 edges and 1 face give 6.
     */
    public int getNumberOfPrimitives() {
        return nodes.size() + edges.size() + faces.size();
    }
}
