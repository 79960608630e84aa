/*
 * Binds a WMTS theme definition to a WMTS producer. It exposes the producer's fetched tile images
 * and their bounding rectangles, plus tiling options held by the inherited decorator.
 */
package oracle.sdovis;

import oracle.sdovis.theme.WMTSThemeDefinition;
import oracle.sdovis.theme.WMTSThemeProducer;

/**
 * An image theme made of the tiles of a WMTS layer.
 */
public class WMTSTheme extends ImageTheme {

    /**
     * Whether the tile request string is URL encoded.
     */
    protected boolean useURLEncoding = false;

    public WMTSTheme(WMTSThemeDefinition def) {
        setDefinition(def);
        setProducer(new WMTSThemeProducer(this));
    }

    /**
     * The cast assumes the producer set in the constructor is still the WMTS producer; any other
     * producer would throw ClassCastException.
     */
    public byte[][] getImages() {
        return ((WMTSThemeProducer) producer).getImages();
    }

    public double[][] getMBRs() {
        return ((WMTSThemeProducer) producer).getMBRs();
    }

    public boolean getUseURLEncoding() {
        return useURLEncoding;
    }

    /**
     * These accessors read and write the inherited decorator, so they need it to be set.
     */
    public long getRequestTimeout() {
        return decorator.getRequestTimeout();
    }

    public boolean getSnapToTileScale() {
        return decorator.getSnapToTileScale();
    }

    public void setSnapToTileScale(boolean snap) {
        decorator.setSnapToTileScale(snap);
    }

    public String getTileResizingOption() {
        return decorator.getTileResizingOption();
    }

    public void setTileResizingOption(String option) {
        decorator.setTileResizingOption(option);
    }

    public int getCurrentThreads() {
        return decorator.getCurrentThreads();
    }
}
