// Stand-in for the outside imaging library's PlanarImage: the result of an operation, held as a
// Java2D BufferedImage (replacement, see README).
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

public class PlanarImage implements RenderedImage {
    private final BufferedImage image;

    PlanarImage(BufferedImage image) {
        this.image = image;
    }

    /**
     * Returns the held image itself, whereas the JAI class returns a copy, so changes to the
     * result show in this image.
     */
    public BufferedImage getAsBufferedImage() {
        return image;
    }

    public Vector<RenderedImage> getSources() { return null; }
    public Object getProperty(String name) { return image.getProperty(name); }
    public String[] getPropertyNames() { return image.getPropertyNames(); }
    public ColorModel getColorModel() { return image.getColorModel(); }
    public SampleModel getSampleModel() { return image.getSampleModel(); }
    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }
    public int getMinX() { return image.getMinX(); }
    public int getMinY() { return image.getMinY(); }
    public int getNumXTiles() { return image.getNumXTiles(); }
    public int getNumYTiles() { return image.getNumYTiles(); }
    public int getMinTileX() { return image.getMinTileX(); }
    public int getMinTileY() { return image.getMinTileY(); }
    public int getTileWidth() { return image.getTileWidth(); }
    public int getTileHeight() { return image.getTileHeight(); }
    public int getTileGridXOffset() { return image.getTileGridXOffset(); }
    public int getTileGridYOffset() { return image.getTileGridYOffset(); }
    public Raster getTile(int x, int y) { return image.getTile(x, y); }
    public Raster getData() { return image.getData(); }
    public Raster getData(Rectangle rect) { return image.getData(rect); }
    public WritableRaster copyData(WritableRaster raster) { return image.copyData(raster); }
}
