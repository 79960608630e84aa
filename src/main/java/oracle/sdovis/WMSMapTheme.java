package oracle.sdovis;

import oracle.sdovis.theme.WMSMapThemeDefinition;
import oracle.sdovis.theme.WMSMapThemeProducer;

/**
 * A theme showing the map image of a WMS server.
 */
public class WMSMapTheme extends Theme {

    /**
     * Whether the whole request query string is URL encoded.
     */
    protected boolean useURLEncoding = false;
    /**
     * Whether the image is drawn as the map background, before the other themes.
     */
    protected boolean isBackgroundImage = false;

    public WMSMapTheme(WMSMapThemeDefinition def) {
        setDefinition(def);
        setProducer(new WMSMapThemeProducer(this));
    }

    public boolean getUseURLEncoding() {
        return useURLEncoding;
    }

    public boolean getIsBackgroundImage() {
        return isBackgroundImage;
    }

    public boolean isTextLabelPresent() {
        return false;
    }
}
