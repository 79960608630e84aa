package oracle.maps.core;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * The geo-specific extension of the DataProducer interface; a data producer
 * which can return a set of GeoObject's is specializing on type GeoObject[].
 */
public interface GeoDataProducer extends DataProducer {
    /**
     * Get all data from this producer
     */
    GeoObject[] getData();

    /**
     * Clear the data
     */
    void clear();

    /**
     * Set the target SRID on this producer.
     */
    void setTargetSRID(int srid);

    /**
     * Counterpart of setTargetSRID. getDataMBR is expressed in this SRID.
     */
    int getTargetSRID();

    /**
     * Get the MBR for the overall data in this data producer, in the current
     * target SRID.
     */
    Rectangle2D getDataMBR();

    /**
     * Loads data into this producer
     */
    void loadData(Area dataArea, int pushCount);

    /**
     * Rectangle form of loadData(Area, int), with the same push count meaning.
     */
    void loadData(Rectangle2D dataArea, int pushCount);

    /**
     * Inform the producer that data loading is aborted.
     */
    void abortLoad();

}
