package oracle.maps.core;

/** A data producer renders the display data for a layer. */
public interface DataProducer
{
    /**
     * Set the layer that this data producer will produce drawables to draw.
     * @param layer Layer to produce data for.
     */
    void setLayer(Layer layer);

    /**
     * Get the current layer that this data producer is producing data for.
     * @return Current layer.
     */
    Layer getLayer();
}
