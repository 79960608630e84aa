package oracle.sdovis;

import oracle.sdovis.theme.ImageThemeDefinition;
import oracle.sdovis.theme.ImageThemeProducer;

/**
 * A theme of images stored in a table, each with its MBR (ImageThemeProducer).
 */
public class ImageTheme extends Theme {

    protected ImageTheme() {
    }

    public ImageTheme(ImageThemeDefinition def) {
        setDefinition(def);
        setProducer(new ImageThemeProducer(this));
    }

    /**
     * The encoded images prepared for the current window.
     */
    public byte[][] getImages() {
        return ((ImageThemeProducer) producer).getImages();
    }

    /**
     * The MBRs (minX, minY, maxX, maxY) of the images, at the same index.
     */
    public double[][] getMBRs() {
        return ((ImageThemeProducer) producer).getMBRs();
    }

    public boolean isTextLabelPresent() {
        return false;
    }
}
