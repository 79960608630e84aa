package oracle.maps.producer;

import oracle.maps.core.GeoDataProducer;
import oracle.maps.geoobject.WorkSpace;

/**
 * SDODataProducer is a data producer that can be given the target workspace
 * used to generate the data.
 */

public interface SDODataProducer extends GeoDataProducer {
    /**
     * set the workspace used to generate the data
     * @param ws target workspace
     */
    public void setTargetWorkspace(WorkSpace ws);

    /**
     * get the workspace used to generate the data
     * @return target workspace
     */
    public WorkSpace getTargetWorkspace();
}
