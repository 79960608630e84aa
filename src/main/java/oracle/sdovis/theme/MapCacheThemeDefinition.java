/*
 * Describes a map cache theme by its name, map source name and MapViewer URL, and turns the last
 * two into a single XML element. The style, column and basic theme info accessors all return null.
 */
package oracle.sdovis.theme;

import oracle.mapviewer.share.Field;

/**
 * Adds functionality to ThemeDefinition to support Map Cache Theme.
 */
public class MapCacheThemeDefinition extends ThemeDefinition {
    
    String mapSourceName = null;
    String mapViewerURL = null;
    
    public MapCacheThemeDefinition(String themeName, String mapSourceName, String mapViewerURL)
    {
        super();
        
        this.setName( themeName);
        this.mapSourceName = mapSourceName;
        
        this.mapViewerURL = mapViewerURL;
    }
    
    @Override
    public String getXMLDefinition() {
        // String concatenation writes a null map source or URL as the literal text null, for
        // example map_source="null".
        return "<map_cache_theme map_source=\"" + mapSourceName + "\" mapviewer_url=\"" + mapViewerURL + "\"/>";
    }
    
    @Override
    public BasicThemeInfo getBasicThemeInfo() {
        return null;
    }
    
    @Override
    public String[] getRenderingStyles() {
        return null;
    }
    
    @Override
    public String[] getLabelingStyles() {
        return null;
    }
    
    @Override
    public String[] getHighlightStyles() {
        return null;
    }

    @Override
    public String[] getLabelColumns() {
        return null;
    }

    @Override
    public Field[] getDistinctAttrColumns() {
        return null;
    }

    /**
     * Each setter changes what the next call to getXMLDefinition produces; the theme name is set
     * only by the constructor.
     */
    public void setMapSourceName(String mapSourceName) {
        this.mapSourceName = mapSourceName;
    }

    public void setMapViewerURL(String mapViewerURL) {
        this.mapViewerURL = mapViewerURL;
    }
    
}
