/*
 * Checks which image format a tile layer reports after being parsed from its XML element: PNG when
 * the element has no format attribute, otherwise the given value.
 */
package oracle.maps.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TileLayerConfigTest
{
    @Test
    void layerWithoutFormatKeepsPng() throws Exception
    {
        assertEquals("PNG", new TileLayerConfig("<map_tile_layer name=\"TL\" data_source=\"demo\"/>").getImageFormat());
        assertEquals("JPEG", new TileLayerConfig("<map_tile_layer name=\"TL\" format=\"JPEG\"/>").getImageFormat());
    }
}
