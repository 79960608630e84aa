/*
 * Holds one map template in memory and moves it between a JSON file and the builder. loadTemplate
 * parses a JSON stream with Jackson, filling the vector layer, style, tile layer and universe
 * lists through the add methods before it reads the init section, which looks entries up by name
 * in those lists. template2string writes the same sections back as JSON text, save writes that
 * text to a file whose path is first checked by isInFolder, and getTemplateText turns it into
 * HTML. The lookup, membership and in-use methods scan the lists one entry at a time, comparing
 * names, vendors or style references, and the index-based remove methods ignore out-of-range
 * positions.
 */
package oracle.mapviewer.template;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import oracle.lbs.util.ServerInitListener;
import oracle.mapviewer.share.util.LogFactory;

/**
 * This class defines a Template, which consists in a set of vector layers,
 * styles, tile layers, universes and an initial environment definition. The
 * initial environment definition contains: Initial tile layer or custom
 * universe, initial vector layers list, center and zoom level.
 */
public class TTemplate {
    private String name;
    private String description;
    /**
     * Web path of the templates folder, set to a fixed value; location below is the server
     * file-system folder taken from ServerInitListener.
     */
    private String shortLocation;
    private String location;

    private double centerX;
    private double centerY;
    private double zoomLevel;
    /**
     * Holds the vendor of the initial tile layer, not its name: loadTemplate stores getVendor()
     * here and template2string maps it back to a name with getTileLayerByVendor.
     */
    private String initialTileLayer;
    /**
     * Universe for the init section: in tile-layer mode loadTemplate replaces it with the universe
     * object found in universeList, otherwise it carries the custom srid, zoom level count and
     * bounds.
     */
    private TUniverse customUniverse;
    /**
     * Chooses which init form template2string writes: true writes a tileLayer entry, false a
     * customUniverse object.
     */
    private boolean tileLayerEnabled;
    /**
     * Set true by loadTemplate only when the JSON has an init section and parsing reaches the end
     * of it.
     */
    private boolean loaded;

    private List<TVectorLayer> vectorLayerList;
    private List<TTileLayer> tileLayerList;
    private List<TStyle> styleList;
    private List<TUniverse> universeList;
    /**
     * HTML form of the JSON; getTemplateText overwrites it on every call, so a value given to
     * setTemplateText lasts only until the next get.
     */
    private String templateText = "";
    private Color bgColor = new Color(255, 255, 255);

    private static Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);
    private static String bundle =
        "oracle.mapviewer.templatebuilder.bundle.tempbundle";

    /**
     * Starts an empty template in the server templates folder, creating that folder and any
     * missing parents when it is not already a directory; lists start empty and tile-layer mode is
     * off.
     */
    public TTemplate(String templateName) {
        name = templateName;
        location = ServerInitListener.getTemplatesFolder();
        shortLocation = "/mapviewer/templates/";
        File folder = new File(location);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        description = "";
        initialTileLayer = "";
        customUniverse = new TUniverse();
        tileLayerEnabled = false;
        loaded = false;

        vectorLayerList = new ArrayList<TVectorLayer>();
        tileLayerList = new ArrayList<TTileLayer>();
        styleList = new ArrayList<TStyle>();
        universeList = new ArrayList<TUniverse>();
        templateText = "";
    }

    /**
     * The four lists are new ArrayLists holding the same element objects, so editing a layer shows
     * in both templates while adding or removing does not. Reading other's template text
     * regenerates it from other's current contents.
     */
    public TTemplate(TTemplate other) {
        this.name = other.getName();
        this.location = other.getLocation();
        this.shortLocation = other.getShortLocation();
        this.description = other.getDescription();
        this.initialTileLayer = other.getInitialTileLayer();
        this.customUniverse = new TUniverse(other.getCustomUniverse());
        this.tileLayerEnabled = other.isTileLayerEnabled();
        this.loaded = other.isLoaded();

        this.vectorLayerList = new ArrayList<TVectorLayer>(other.getVectorLayerList());
        this.tileLayerList = new ArrayList<TTileLayer>(other.getTileLayerList());
        this.styleList = new ArrayList<TStyle>(other.getStyleList());
        this.universeList = new ArrayList<TUniverse>(other.getUniverseList());
        this.templateText = other.getTemplateText();
    }

    public TTemplate() {
        this("default_name");
    }

    /*
     * Loads the template contents (vector layers, styles, tile layers,
     * universes and the init section) from a JSON stream.
     */
    public void loadTemplate(InputStream is) {

        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = new JsonFactory();

        // The stream is closed when loading ends, whether it succeeds or fails.
        try (is) {
            JsonParser jp = factory.createJsonParser(is);
            // readTree builds the whole document as a tree. Each top-level array below is
            // optional: a missing key skips its section, and entries are appended, so loading into
            // a template that already has entries keeps them.
            JsonNode rootNode = mapper.readTree(jp);
            JsonNode node;
            Iterator<JsonNode> it;

            //populate vectorLayerList
            if (rootNode.get("vectorLayers") != null) {
                for (JsonNode node2 : rootNode.get("vectorLayers")) {
                    TVectorLayer vl = new TVectorLayer();
                    vl.loadInfo(node2);
                    addVectorLayer(vl);             
                }
            }
            
            //populate styleList
            if (rootNode.get("styles") != null) {
                for (JsonNode node2 : rootNode.get("styles")) {
                    TStyle style = new TStyle();
                    style.loadInfo(node2);
                    addStyle(style);
                }
            }
            
            //populate tileLayerList
            if (rootNode.get("tileLayers") != null) {
                for (JsonNode node2 : rootNode.get("tileLayers")) {
                    TTileLayer tl = new TTileLayer();
                    tl.loadInfo(node2);
                    addTileLayer(tl);
                }
            }
            
            //populate universeList
            if ( rootNode.get("universes") != null) {
                for (JsonNode node2 : rootNode.get("universes")) {
                    TUniverse uni = new TUniverse();
                    uni.loadInfo(node2);
                    addUniverse(uni);
                }
            }
            
            //populate other attributes
            if ( rootNode.get("init") != null) {
                // Runs last because its tileLayer and layers entries are resolved by name against
                // the lists filled above.
                node = rootNode.get("init");
                // A tileLayer entry takes precedence over customUniverse, so with both present the
                // custom universe is not read. Example: init {"tileLayer":"base"} finds the tile
                // layer named base, marks it to load at start, stores its vendor in
                // initialTileLayer and makes its named universe the custom universe.
                if (node.get("tileLayer") != null ) {
                    tileLayerEnabled = true;
                    TTileLayer tl = getTileLayerByName(node.path("tileLayer").asText());
                    TUniverse u = getUniverseByName(tl.getUniverse());
                    tl.setLoadWhenStarts(true);
                    setInitialTileLayer(tl.getVendor());
                    setCustomUniverse(u);
                }
                else if (node.get("customUniverse") != null) {
                    // Bounds are read in the order minX, minY, maxX, maxY, with k counting the
                    // values consumed, and only the first four are applied. Srid and zoom level
                    // count are set on the existing customUniverse object rather than on a new
                    // one.
                    int k = 0;
                    double[] bounds = new double[5];
                    tileLayerEnabled = false;                
                    
                    customUniverse.setSrid(node.path("customUniverse").path("srid").asInt());
                    customUniverse.setNumberOfZoomLevels(node.path("customUniverse")
                            .path("numberOfZoomLevels").asInt());
                    it = node.get("customUniverse").get("bounds").elements();
                    while (it.hasNext()) {
                        bounds[k++] = it.next().asDouble();
                    }
                    
                    customUniverse.setMinX(bounds[0]);
                    customUniverse.setMinY(bounds[1]);
                    customUniverse.setMaxX(bounds[2]);
                    customUniverse.setMaxY(bounds[3]);      
                }
                
                // Each name listed under layers marks the matching vector layer visible; layers
                // not listed keep their current visibility flag.
                if (node.get("layers") != null) {
                    it = node.get("layers").elements();
                    while (it.hasNext()) {
                        TVectorLayer vl = getVectorLayerByName(it.next().asText());
                        vl.setVisible(true);
                    }
                }
                
                // Only the first two elements of center are read, as x then y.
                if (node.get("center") != null) {
                    it = node.get("center").elements();
                    setCenterX(it.next().asDouble());
                    setCenterY(it.next().asDouble());
                }
                
                if (node.get("zoomLevel") != null ) {
                    setZoomLevel(node.path("zoomLevel").asDouble());
                }
                
                loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Serializes the template as tab- and newline-indented JSON: init first, then the
     * vectorLayers, tileLayers, styles and universes arrays, each element produced by its own
     * getConfig. It uses the keys loadTemplate reads, plus an srid entry in init that loadTemplate
     * does not read.
     */
    public String template2string() {

        StringBuilder sb = new StringBuilder("{\n");

        /* init template node */
        sb.append("\t\"init\":{\n");
        sb.append("\t\"center\":[" + centerX + "," + centerY + "],\n");
        sb.append("\t\"zoomLevel\":" + zoomLevel + ",\n");
        sb.append("\t\"srid\":"+customUniverse.getSrid()+",\n");
        sb.append("\t\"layers\":[");
        // j counts the visible layers written so far, so commas go only between names; with A
        // hidden and B and C visible the result is ["B","C"].
        int j = 0;
        for (int i = 0; i < vectorLayerList.size(); i++) {
            if (vectorLayerList.get(i).isVisible()) {
                if (j++ > 0)
                    sb.append(",");
                sb.append("\"" + TVectorLayer.esc(vectorLayerList.get(i).getName()) + "\"");
            }
        }
        sb.append("],\n");

        // initialTileLayer holds a vendor, so the layer is found by vendor and its display name is
        // written, which loadTemplate later looks up by name.
        if (isTileLayerEnabled()) {
            sb.append("\t\"tileLayer\":\""
                          + TVectorLayer.esc(getTileLayerByVendor(initialTileLayer).getName()) +
                          "\"");
        } else {

            sb.append("\t\"customUniverse\":");            
            sb.append(customUniverse.getConfig());
            
        }
        sb.append("\n},\n");

        /* vector layers node */
        sb.append("\"vectorLayers\":[");
        for (int i = 0; i < vectorLayerList.size(); i++) {
            TVectorLayer vl = vectorLayerList.get(i);
            // A comma and newline precede every element but the first; an empty list yields "["
            // followed by a newline and "]".
            if (i > 0)
                sb.append(",\n");
            sb.append(vl.getConfig());
        }
        sb.append("\n],\n");

        /* tile layers node */
        sb.append("\"tileLayers\":[");
        for (int i = 0; i < tileLayerList.size(); i++) {
            TTileLayer tl = tileLayerList.get(i);
            if (i > 0)
                sb.append(",\n");
            sb.append(tl.getConfig());
        }
        sb.append("\n],\n");

        /* styles node */
        sb.append("\"styles\":[");
        for (int i = 0; i < styleList.size(); i++) {
            TStyle style = styleList.get(i);
            if (i > 0)
                sb.append(",\n");
            sb.append(style.getConfig());
        }
        sb.append("\n],\n");

        /* universes node */
        sb.append("\"universes\":[");
        for (int i = 0; i < universeList.size(); i++) {
            TUniverse uni = universeList.get(i);
            if (i > 0)
                sb.append(",\n");
            sb.append(uni.getConfig());
        }
        sb.append("\n]\n");
        sb.append("}");
        return sb.toString();
    }

    /* Getter and setters */

    public TTileLayer getTileLayerByVendor(String vendorName) {
        // Returns the first tile layer whose vendor equals vendorName exactly, or null when none
        // matches; the other lookups below follow the same pattern on names.
        for (int i = 0; i < tileLayerList.size(); i++) {
            if (tileLayerList.get(i).getVendor().equals(vendorName))
                return tileLayerList.get(i);
        }
        return null;
    }
    
    public TTileLayer getTileLayerByName(String tlName) {
        for (int i = 0; i < tileLayerList.size(); i++) {
            if (tileLayerList.get(i).getName().equals(tlName))
                return tileLayerList.get(i);
        }
        return null;
    }
    
    
    public TVectorLayer getVectorLayerByName(String vlName) {
        for (int i = 0; i < vectorLayerList.size(); i++) {
            if (vectorLayerList.get(i).getName().equals(vlName))
                return vectorLayerList.get(i);
        }
        return null;
    }

    /**
     * Unlike the other lookups and unlike isStyleInTemplate, this match ignores case, so "Red"
     * finds a style named "red".
     */
    public TStyle getStyleByName(String styleName) {
        for (int i = 0; i < styleList.size(); i++) {
            if (styleList.get(i).getName().equalsIgnoreCase(styleName))
                return styleList.get(i);
        }
        return null;
    }

    public TUniverse getUniverseByName(String uniName) {
        for (int i = 0; i < universeList.size(); i++) {
            if (universeList.get(i).getName().equals(uniName))
                return universeList.get(i);
        }
        return null;
    }

    public void addVectorLayer(TVectorLayer vl) {
        vectorLayerList.add(vl);
    }

    public void removeVectorLayer(TVectorLayer vl) {
        vectorLayerList.remove(vl);
    }
    

    /**
     * Removes by position; an empty list or a position outside 0..size-1 is ignored instead of
     * throwing.
     */
    public void removeVectorLayer(int idVL) {
        if (vectorLayerList.isEmpty() || idVL < 0 || idVL >= vectorLayerList.size())
            return;
        vectorLayerList.remove(idVL);
    }

    /**
     * The style is located with equals; one not in the list gives pos -1 and nothing is removed.
     */
    public void removeStyle(TStyle style) {
        int pos = styleList.indexOf(style);
        if (styleList.isEmpty() || pos < 0 || pos >= styleList.size())
            return;
        styleList.remove(pos);
    }

    public void removeStyle(int pos) {
        if (styleList.isEmpty() || pos < 0 || pos >= styleList.size())
            return;
        styleList.remove(pos);
    }

    public void addTileLayer(TTileLayer tl) {
        tileLayerList.add(tl);
    }

    public void removeTileLayer(int idTL) {
        if (tileLayerList.isEmpty() || idTL < 0 || idTL >= tileLayerList.size())
            return;
        tileLayerList.remove(idTL);
    }

    public void addUniverse(TUniverse uni) {
        universeList.add(uni);
    }

    public void removeUniverse(TUniverse uni) {
        universeList.remove(uni);
    }

    public void removeUniverse(int idUni) {
        if (universeList.isEmpty() || idUni < 0 || idUni >= universeList.size())
            return;
        universeList.remove(idUni);
    }

    public void addStyle(TStyle s) {
        styleList.add(s);
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show in the template;
     * the getters likewise return the live lists.
     */
    public void setVectorLayerList(ArrayList<TVectorLayer> vectorLayerList) {
        this.vectorLayerList = vectorLayerList;
    }

    public List<TVectorLayer> getVectorLayerList() {
        return vectorLayerList;
    }

    public void setTileLayerList(List<TTileLayer> tileLayerList) {
        this.tileLayerList = tileLayerList;
    }

    public List<TTileLayer> getTileLayerList() {
        return tileLayerList;
    }

    public void setStyleList(List<TStyle> styleList) {
        this.styleList = styleList;
    }

    public List<TStyle> getStyleList() {
        return styleList;
    }

    public void setInitialTileLayer(String initialTileLayer) {
        this.initialTileLayer = initialTileLayer;
    }

    public String getInitialTileLayer() {
        return initialTileLayer;
    }

    /**
     * Exact-case name match, unlike getStyleByName.
     */
    public boolean isStyleInTemplate(String styleName) {
        for (int i = 0; i < styleList.size(); i++) {
            if (styleList.get(i).getName().equals(styleName))
                return true;
        }
        return false;
    }

    public boolean isVectorLayerInTemplate(String vectorLayerName) {
        for (int i = 0; i < vectorLayerList.size(); i++) {
            if (vectorLayerList.get(i).getName().equals(vectorLayerName))
                return true;
        }

        return false;
    }

    /**
     * Matches by vendor, whereas isTileLayerNameTaken matches the display name.
     */
    public boolean isTileLayerInTemplate(String vendorName) {
        for (int i = 0; i < tileLayerList.size(); i++) {
            if (tileLayerList.get(i).getVendor().equals(vendorName))
                return true;
        }

        return false;
    }

    public boolean isTileLayerNameTaken(String tileLayerName) {
        for (int i = 0; i < tileLayerList.size(); i++) {
            if (tileLayerList.get(i).getName().equals(tileLayerName))
                return true;
        }

        return false;
    }

    public boolean isUniverseInTemplate(String universeName) {
        for (int i = 0; i < universeList.size(); i++) {
            if (universeList.get(i).getName().equals(universeName))
                return true;
        }

        return false;
    }


    /**
     * A style counts as used when a vector layer names it as its render, hover or select style, or
     * when a color_animation style names it as its begin or end color.
     */
    public boolean isStyleBeingUsed(String styleName) {

        for (int i = 0; i < vectorLayerList.size(); i++) {
            TVectorLayer vl = vectorLayerList.get(i);
            if ((vl.getRenderStyle() != null &&
                 vl.getRenderStyle().equals(styleName)) ||
                (vl.getHoverStyle() != null &&
                 vl.getHoverStyle().equals(styleName)) ||
                (vl.getSelectStyle() != null &&
                 vl.getSelectStyle().equals(styleName))) {
                return true;
            }
        }

        for (int i = 0; i < styleList.size(); i++) {
            TStyle s = styleList.get(i);
            if (s.getType().equals("color_animation") &&
                ((s.getAnimationColorStyle().getBeginColor() != null &&
                  s.getAnimationColorStyle().getBeginColor().equals(styleName)) ||
                 (s.getAnimationColorStyle().getEndColor() != null &&
                  s.getAnimationColorStyle().getEndColor().equals(styleName)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * A universe counts as used when a tile layer names it; the custom universe is not consulted.
     */
    public boolean isUniverseBeingUsed(String uniName) {
        for (int i = 0; i < tileLayerList.size(); i++) {
            TTileLayer tl = tileLayerList.get(i);
            if (tl.getUniverse().equals(uniName))
                return true;
        }
        return false;
    }


    /**
     * Swaps the layer at pos with the one before it; pos 0 or below does nothing, since the first
     * layer has nowhere to move.
     */
    public void moveVectorLayerUp(int pos) {
        if (pos <= 0)
            return;
        Collections.swap(vectorLayerList, pos, pos - 1);
    }

    /**
     * Swaps with the next layer; with 3 layers only positions 0 and 1 move, and position 2, the
     * last, is ignored.
     */
    public void moveVectorLayerDown(int pos) {
        if (pos < 0 || pos >= (vectorLayerList.size() - 1))
            return;

        Collections.swap(vectorLayerList, pos, pos + 1);

    }

    public void setCustomUniverse(TUniverse customUniverse) {
        this.customUniverse = customUniverse;
    }

    public TUniverse getCustomUniverse() {
        return customUniverse;
    }

    public void setTileLayerEnabled(boolean tileLayerEnabled) {
        this.tileLayerEnabled = tileLayerEnabled;
    }

    public boolean isTileLayerEnabled() {
        return tileLayerEnabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setCenterX(double centerX) {
        this.centerX = centerX;
    }

    public double getCenterX() {
        return centerX;
    }

    public void setCenterY(double centerY) {
        this.centerY = centerY;
    }

    public double getCenterY() {
        return centerY;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
    }

    /**
     * Regenerates the JSON on each call and turns it into HTML: every newline becomes <br> and
     * every tab three &nbsp; entities.
     */
    public String getTemplateText() {
        templateText = template2string();
        
        templateText = templateText.replaceAll("\n", "<br>");
        templateText = templateText.replaceAll("\t", "&nbsp;&nbsp;&nbsp;");
        
        return templateText;
    }

    public void setUniverseList(List<TUniverse> universeList) {
        this.universeList = universeList;
    }

    public List<TUniverse> getUniverseList() {
        return universeList;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
    
    
    /**
     * Saves the current template as JSON into a file in the given directory.
     * The template name gets a "_config.json" suffix unless it already ends
     * with "config.json".
     * 
     * @param dir target directory, created if missing
     * @return if file is succesfully saved 1, 0 otherwise.
     */
    public int save(String dir) {
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        
        // Changes the name field itself, so later saves and templateFileExists use the suffixed
        // name; "roads" becomes "roads_config.json" while "roads.json" becomes
        // "roads.json_config.json", the case validateName handles differently.
        if (!name.endsWith("config.json"))
            name = name + "_config.json";
        
        File file = new File(folder, name);
        try {
            // Nothing is written when the resolved file lies outside dir, as with a name like
            // "../x_config.json"; the method then returns 0.
            if (!isInFolder(folder, file))
                return 0;
            // PrintWriter creates the file or truncates an existing one, and println ends the
            // content with a line separator.
            PrintWriter pw = new PrintWriter(file);
            pw.println(template2string());
            pw.flush();
            pw.close();
            return 1;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return 0;
        }
    }
    
    
    /**
     * Normalizes the name to end in config.json: "roads" becomes "roads_config.json", "roads.json"
     * drops its 5-character .json before the suffix to give "roads_config.json", and a name
     * already ending in config.json is kept.
     */
    public void validateName() {
        String title = getName();
        
        if (!title.endsWith("config.json"))
            if (!title.endsWith(".json"))
                setName( title + "_config.json");
            else {
                    String newName = title.substring(0, title.length()-5) + "_config.json";
                    setName(newName);
            }
                
    }
    
    /**
     * Saves into the folder set at construction or by setLocation.
     */
    public int save() {
        return  save(location);
    }
    
    /**
     * Checks for the file under the current name without adding any suffix, so a name still
     * lacking it is looked up as is; a name resolving outside location counts as missing.
     */
    public boolean templateFileExists() {
        File folder = new File(location);
        File file = new File(folder, name);
        
        try {
            if (!isInFolder(folder, file))
                return false;
        } catch (IOException ioe) {
            return false;
        }
        
        if (file.exists())
            return true;
        else
            return false;
        
    }

    /**
     * Compares canonical paths, which resolve "." and "..", then requires the file path to start
     * with the folder path plus a separator. Example: folder /t and name "../a" resolve to /a,
     * which does not start with "/t/", so false; the added separator keeps /tmp2/x from matching
     * folder /tmp.
     */
    private static boolean isInFolder(File folder, File file) throws IOException {
        String base = new File(folder, ".").getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return path.startsWith(base);
    }

    public void setBgColor(Color bgColor) {
        this.bgColor = bgColor;
    }

    public Color getBgColor() {
        return bgColor;
    }

    public void setShortLocation(String shortLocation) {
        this.shortLocation = shortLocation;
    }

    public String getShortLocation() {
        return shortLocation;
    }
}
