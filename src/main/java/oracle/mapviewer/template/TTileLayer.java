/*
 * Holds one tile layer definition: display name, vendor, universe name, optional keys and map
 * types, and whether it loads at start. loadInfo reads it from a JSON node, getConfig writes it
 * back under the same keys for the template file, and getDefinition writes an object with unquoted
 * keys. Both writers include key, secondary_key and mapTypes only when the vendor checks enable
 * them, so such a value loaded for another vendor stays in memory but is left out of the output.
 */
package oracle.mapviewer.template;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class TTileLayer {
    private String name; //display name
    private String vendor = "";
    private String key;
    private String secondaryKey;
    private String universe = "";
    private List<String> mapTypes;
    /**
     * Set by TTemplate.loadTemplate for the init section's tile layer; neither writer here outputs
     * it.
     */
    private boolean loadWhenStarts = false;
    
    public void loadInfo(JsonNode node) {
        String dn;
        String vendor;
        String uni;
        String key = null;
        String secondaryKey = null;
        List<String> mapTypes = new ArrayList<String>();
        
        // path() on a missing field yields an empty string here rather than null. key and
        // secondary_key stay null when absent, and mapTypes stays empty.
        dn = node.path("dn").asText();
        vendor = node.path("vendor").asText();
        uni = node.path("universe").asText();
        
        if (node.get("key") != null)
        {
            key = node.path("key").asText();
        }
        
        if (node.get("secondary_key") != null)
        {
            secondaryKey = node.path("secondary_key").asText();
        }
        
        if (node.get("mapTypes") != null )
        {
            // Map types are one comma-separated string in the JSON: "a,b" becomes ["a","b"], and
            // an empty string gives a single empty entry.
            String strTemp = node.path("mapTypes").asText();
            String[] strArr = strTemp.split(",");
            for (int i=0; i < strArr.length; i++)
                mapTypes.add(strArr[i]);
        }
        
        setName(dn);
        setVendor(vendor);
        setUniverse(uni);
        setKey(key);
        setSecondaryKey(secondaryKey);
        setMapTypes(mapTypes);
        
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor() {
        return vendor;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setSecondaryKey(String secondaryKey) {
        this.secondaryKey = secondaryKey;
    }

    public String getSecondaryKey() {
        return secondaryKey;
    }

    public void setMapTypes(List<String> mapTypes) {
        this.mapTypes = mapTypes;
    }

    public List<String> getMapTypes() {
        return mapTypes;
    }

    /**
     * The key is enabled only for the two vendor values tested here; secondary key and map types
     * are enabled for just one of them.
     */
    public boolean isKeyDisabled() {
        return !vendor.equals("bing") &&
               !vendor.equals("nokia");
    }

    public boolean isSecondaryKeyDisabled() {
        return !vendor.equals("nokia");
    }

    public boolean isMapTypesDisabled() {
        return !vendor.equals("nokia");
    }

    public String getDefinition() {
        String def = "{";

        if (!this.isKeyDisabled())
            def = def + "key:\"" + getKey() + "\",";

        if (!this.isSecondaryKeyDisabled())
            def =
                    def + "secondary_key:\"" + getSecondaryKey() + "\",";

        // Map types become an array of quoted strings here, whereas getConfig joins them into one
        // string.
        if (!this.isMapTypesDisabled()) {
            def = def + "mapTypes:[";
            // loadInfo leaves mapTypes empty when the JSON has none.
            for (int i = 0; i < this.getMapTypes().size(); i++) {
                if (i > 0)
                    def = def + ",";
                def = def + "\"" + this.getMapTypes().get(i) + "\"";
            }
            def = def + "],";
        }

        def = def + "name:\"" + getName() + "\",";
        def = def + "universe:\"" + getUniverse() + "\",";
        def = def + "vendor:\"" + getVendor() + "\"";
        def = def + "}";
        return def;
    }
    
    public String getConfig() {
        StringBuilder sb = new StringBuilder();
        TTileLayer tl = this;
        sb.append("{\n");
        sb.append("\t\"dn\":\"" + TVectorLayer.esc(tl.getName()) + "\",\n");
        sb.append("\t\"vendor\":\"" + TVectorLayer.esc(tl.getVendor()) + "\",\n");
        sb.append("\t\"universe\":\"" + TVectorLayer.esc(tl.getUniverse()) + "\"");

        if (!(tl.isKeyDisabled())) {
            sb.append(",\n\t\"key\":\"" + TVectorLayer.esc(tl.getKey()) + "\"");
        }
        if (!(tl.isSecondaryKeyDisabled())) {
            sb.append(",\n\t\"secondary_key\":\"" + TVectorLayer.esc(tl.getSecondaryKey()) +
                      "\"");
        }
        if (!(tl.isMapTypesDisabled())) {
            // Joins the list back into one comma-separated string so that loadInfo can split it
            // again.
            sb.append(",\n\t\"mapTypes\":\"");
            for (int j = 0; j < tl.getMapTypes().size(); j++) {
                if (j > 0)
                    sb.append(",");
                sb.append(TVectorLayer.esc(tl.getMapTypes().get(j)));
            }
            sb.append("\"");
        }
        sb.append("\n}");
        
        return sb.toString();
    }

    public void setUniverse(String universe) {
        this.universe = universe;
    }

    public String getUniverse() {
        return universe;
    }

    public void setLoadWhenStarts(boolean loadWhenStarts) {
        this.loadWhenStarts = loadWhenStarts;
    }

    public boolean isLoadWhenStarts() {
        return loadWhenStarts;
    }
}
