package oracle.maps.core;

/**
 * AttributeDataProducer is a "marker" interface to facilitate the identification of such data
 * producers.
 */
public interface AttributeDataProducer extends DataProducer
{
}
