/*
 * Describes one feature type: namespace alias and URL, name, title, abstract, keywords, a default
 * SRS and further SRS codes, plus nested output formats, a WGS84 bounding box and a metadata URL.
 * Text fields start null and are set directly. The two string lists skip null and duplicate values
 * when adding, and their getters build a new array, or return null when the list is empty. The
 * nested objects are made once in the constructor and returned by reference, so callers fill them
 * in place.
 */
package oracle.sdovis.util.wfs110;

import java.util.ArrayList;

public class FeatureType {
    private String                        xmlnsAliasName;
    private String                        xmlnsURL;
    private String                        name;
    private String                        title;
    private String                        ftAbstract;
    private ArrayList<String>             keywords;
    private String                        defaultSRS;
    //no support for noSRS
    private ArrayList<String>             otherSRS;
    //no support for operations
    private OutputFormats                 formats;
    private WGS84BoundingBox              wgs84Box;
    private MetadataURL                   metadataURL;


    public FeatureType () {
        xmlnsAliasName = null;
        xmlnsURL  = null;
        name      = null;
        title     = null;
        ftAbstract     = null;
        keywords  = new ArrayList<String>();

        defaultSRS = null;

        otherSRS  = new ArrayList<String>();
        formats   = new OutputFormats();
        wgs84Box  = new WGS84BoundingBox();
        metadataURL = new MetadataURL();
    }


    public String getNamespaceAliasName () { return xmlnsAliasName; }
    public void setNamespaceAliasName ( String xmlns ) { xmlnsAliasName = xmlns; }

    public String getNamespaceURL () { return xmlnsURL; }
    public void setNamespaceURL ( String url ) { xmlnsURL = url; }

    public String getName () { return name; }
    public void setName ( String name ) { this.name = name; }

    public String getTitle () { return title; }
    public void setTitle ( String title ) { this.title = title; }

    public String getAbstract() { return ftAbstract; }
    public void setAbstract ( String abs ) { this.ftAbstract = abs; }

    /**
     * Returns null, not an empty array, when there are no keywords, so callers must check for null
     * before looping.
     */
    public String[] getKeywords () {
        if ( keywords.size() == 0 ) return null;
        String[] keys = new String[keywords.size()];
        keys = keywords.toArray(keys);
        return keys;
    }
    public void addKeyword ( String keyword ) {
        // Duplicates are found with equals, so adding "road" twice keeps a single entry.
        if ( keyword != null && !keywords.contains(keyword) ) keywords.add(keyword);
    }
    public void removeKeyword ( String keyword ) {
        // Since addKeyword blocks duplicates, there is at most one matching entry to remove.
        if ( keyword != null && keywords.contains(keyword) ) keywords.remove(keyword);
    }

    public String getDefaultSRS () { return defaultSRS; }
    public void setDefaultSRS ( String defaultSRS ) { this.defaultSRS = defaultSRS; }

    /**
     * Same contract as getKeywords: null when empty, otherwise a new array in insertion order.
     */
    public String[] getOtherSRS () {
        if ( otherSRS.size() == 0 ) return null;
        String[] keys = new String[otherSRS.size()];
        keys = otherSRS.toArray(keys);
        return keys;
    }
    /**
     * As with keywords, null and values already present are ignored.
     */
    public void addOtherSRS ( String keyword ) {
        if ( keyword != null && !otherSRS.contains(keyword) ) otherSRS.add(keyword);
    }
    public void removeOtherSRS ( String keyword ) {
        if ( keyword != null && otherSRS.contains(keyword) ) otherSRS.remove(keyword);
    }

    /**
     * Hands out the live object, not a copy; changes made through it show up in this feature type.
     */
    public OutputFormats  getOutputFormats () { return formats; }
    public WGS84BoundingBox getWGS84BoundingBox () { return wgs84Box; }

    public MetadataURL getMetadataURL () { return metadataURL; }
}
