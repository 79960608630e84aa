package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * Names one topology primitive of a feature: its id and its type (1 node, 2 edge, 3 face).
 */
public class TopoPrimitiveDescriptor implements Serializable
{
    private int topoId;
    private int topoType;

    public TopoPrimitiveDescriptor() {
    }

    public TopoPrimitiveDescriptor(int topoId, int topoType) {
        this.topoId = topoId;
        this.topoType = topoType;
    }

    public int getTopoId() {
        return topoId;
    }

    public void setTopoId(int topoId) {
        this.topoId = topoId;
    }

    public int getTopoType() {
        return topoType;
    }

    public void setTopoType(int topoType) {
        this.topoType = topoType;
    }
}
