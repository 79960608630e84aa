package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * Base of the metadata of the spatial data models (networks and topologies).
 */
public class SpatialModelMetadata implements Serializable
{
    public static final String NETWORK_TYPE  = "network";
    public static final String TOPOLOGY_TYPE = "topology";
}
