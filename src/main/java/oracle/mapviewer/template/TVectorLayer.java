/*
 * Models one vector layer of a map template. loadInfo fills the fields from a JSON node and then
 * has the inner ThemeInfo read the layer's data file, located from url, to gather attribute names,
 * up to ten sample rows and line statistics. getConfig writes part of the layer back as JSON under
 * the keys loadInfo reads, getDefinition gives a short unquoted-key form, and getThemeInfoXML
 * builds a theme_info XML fragment from the column and style fields. DataSourceInfo holds data
 * source settings with their defaults.
 */
package oracle.mapviewer.template;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.lbs.util.ServerInitListener;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.stream.JsonUtils;

public class TVectorLayer {

    private boolean visible;
    private String name;
    private String url;

    private String renderStyle;
    private String selectStyle;
    private String hoverStyle;

    /**
     * Holds the cn entries joined with semicolons, or null when the node has no cn key.
     */
    private String akaNames;
 
    private String thumbnailURI = "";

    /**
     * Null when the cl or pl key is absent and empty when the key holds an empty array; getConfig
     * treats both cases as no list.
     */
    private List<String> childLayers;
    private List<String> parentLayers;
    private TNSDP nsdp = new TNSDP();
    /**
     * getThemeInfoXML reads the first entry, so this list needs at least one element by then;
     * loadInfo adds "_ID" only when keyColumns is absent, not when it is an empty array.
     */
    private List<String> keyColumns = new ArrayList<String>();
    private List<String> infoColumns = new ArrayList<String>();
    private String labelColumn;
    
    /**
     * Created along with the layer; loadThemeInfo appends to its lists and never clears them, so
     * loading the same layer twice adds the names and sample rows again.
     */
    private ThemeInfo themeInfo = new ThemeInfo();
    private DataSourceInfo dsInfo = new DataSourceInfo();
    
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);
    private static String bundle = "oracle.mapviewer.templatebuilder.bundle.tempbundle";
    
    /**
     * Everything is parsed into locals and assigned at the end, so each load replaces all loaded
     * fields; styles, cl, pl and cn go back to null when their keys are missing, instead of
     * keeping earlier values.
     */
    public void loadInfo(JsonNode node){
    	String dn = node.path("dn").asText();
    	String uri = node.path("uri").asText();
        
    	String renderStyle = null;
        String hoverStyle = null;
        String selectStyle = null;
        String cn = null;
        ArrayList<String> cl = null;
        ArrayList<String> pl = null;
        TNSDP nsdp = new TNSDP();
        ArrayList<String> keyColumns = new ArrayList<String>();
        ArrayList<String> infoColumns = new ArrayList<String>();
        String labelColumn = null;
        
    	String thumbnail = node.path("thumbnail").asText();
        
    	// Puts ";" between entries, so ["A","B"] gives "A;B" and an empty array gives an empty
    	// string.
    	if (node.get("cn") != null){
	    	cn = "";
	    	Iterator<JsonNode> it = node.get("cn").elements();
	       	while (it.hasNext()){
	       		cn += it.next().asText();
	       		if (it.hasNext())
	       			cn+= ";";
	       	}
    	}
    	
    	if (node.get("cl") != null){
	    	cl = new ArrayList<String>();
	    	Iterator<JsonNode> it = node.get("cl").elements();
	       	while (it.hasNext())
	       		cl.add(it.next().asText());
    	}
    	
    	if (node.get("pl") != null){
	    	pl = new ArrayList<String>();
	    	Iterator<JsonNode> it = node.get("pl").elements();
	    	while (it.hasNext())
	       		pl.add(it.next().asText());
    	}
    	
    	// Each style is taken only when its key exists and stays null otherwise; getDefinition and
    	// getThemeInfoXML test for null to skip that style.
    	if (node.get("styles") != null){
			if (node.get("styles").get("normal") != null)
				renderStyle = node.path("styles").path("normal").asText();
			if (node.get("styles").get("mouseOver") != null)
				hoverStyle = node.path("styles").path("mouseOver").asText();
			if (node.get("styles").get("selected") != null)
				selectStyle = node.path("styles").path("selected").asText();    	
    	}
    	if (node.get("nsdp") != null){
    		if (node.get("nsdp").get("fullDisplay") != null)
    			nsdp.setFullDisplay(node.path("nsdp").path("fullDisplay").asBoolean());
    		if (node.get("nsdp").get("keyColumn") != null)
    			nsdp.setKeyColumn(node.path("nsdp").path("keyColumn").asText());
    		if (node.get("nsdp").get("xml") != null)
    			nsdp.setXml(node.path("nsdp").path("xml").asText());
    	}
       	if (node.get("keyColumns") != null){
       		Iterator<JsonNode> it = node.get("keyColumns").elements();
       		while (it.hasNext())
       			keyColumns.add(it.next().asText());
       	}
       	else
       		keyColumns.add("_ID");
    	if (node.get("infoColumns") != null){
    		Iterator<JsonNode> it = node.get("infoColumns").elements();
    		while (it.hasNext())
    			infoColumns.add(it.next().asText());
    	}
    	// path never returns null, so this always runs; when labelColumn is absent, the missing
    	// node's text is an empty string rather than null.
    	if (node.path("labelColumn") != null)
    		labelColumn = node.path("labelColumn").asText();
    	
        setName(dn);
        setThumbnailURI(thumbnail);
        setUrl(uri);
        setRenderStyle(renderStyle);
        setHoverStyle(hoverStyle);
        setSelectStyle(selectStyle);
        setAkaNames(cn);
        setChildLayers(cl);
        setParentLayers(pl);
        // Loading always hides the layer, because visibility is never read from the node.
        setVisible(false);
        setNsdp(nsdp);
        setKeyColumns(keyColumns);
        setInfoColumns(infoColumns);
        setLabelColumn(labelColumn);
        // Must come after setUrl, since loadThemeInfo locates its file from the url field of this
        // layer.
        themeInfo.loadThemeInfo();
    }
    
    /**
     * Null styles are skipped and visible closes the object without a trailing comma; for example,
     * name roads, url /u and only renderStyle s1 give
     * {name:"roads",url:"/u",renderStyle:"s1",visible:false}.
     */
    public String getDefinition(){
    	String def = "{";
    	def += "name:\"" + name + "\",";
    	def += "url:\"" + url + "\",";
    	if (renderStyle != null)
    		def += "renderStyle:\"" + renderStyle + "\",";
    	if (hoverStyle != null)
    		def += "hoverStyle:\"" + hoverStyle + "\",";
    	if (selectStyle != null)
    		def += "selectStyle:\"" + selectStyle + "\",";
    	
    	def += "visible:" + visible;
    	def += "}";
    	return def;
    }
    
    public String getConfig(){
        StringBuilder sb = new StringBuilder();
    	TVectorLayer vl = this;
    	
        sb.append("{\n");
        sb.append("\t\"dn\":\""+esc(vl.getName())+"\",\n");
        sb.append("\t\"thumbnail\":\""+esc(vl.getThumbnailURI())+"\",\n");
        sb.append("\t\"uri\":\""+esc(vl.getUrl())+"\"");
        if (vl.getParentLayers() != null && !vl.getParentLayers().isEmpty()){
        	sb.append(",\n\t\"pl\":[");
        	for (int j=0;j<vl.getParentLayers().size();j++){
        		if (j>0)
        			sb.append(",");
        		sb.append("\""+esc(vl.getParentLayers().get(j))+"\"");
        	}
        	sb.append("]");
        }
       	if (vl.getChildLayers() != null && !vl.getChildLayers().isEmpty()){
       		sb.append(",\n\t\"cl\":[");
        	for (int j=0;j<vl.getChildLayers().size();j++){
        		if (j>0)
        			sb.append(",");
        		sb.append("\""+esc(vl.getChildLayers().get(j))+"\"");
        	}
        	sb.append("]");
        }
       	
       	// The flags record whether a style has already been written, so a comma comes before each
       	// later one, in the order normal, selected, mouseOver. The styles object is written even
       	// when all three styles are empty, as an empty object holding a blank line.
       	boolean isRender = false;
       	boolean isSelect = false;
       	sb.append(",\n\t\"styles\":{\n");
       	if ((vl.getRenderStyle() != null) && (vl.getRenderStyle().length() > 0)){
       		sb.append("\t\t\"normal\":\""+esc(vl.getRenderStyle())+"\"");
       		isRender = true;
       	}
       	if ((vl.getSelectStyle() != null) && vl.getSelectStyle().length() > 0){
       		if (isRender)
       			sb.append(",\n");
       		sb.append("\t\t\"selected\":\""+esc(vl.getSelectStyle())+"\"");
       		isSelect = true;
       	}
       	if ((vl.getHoverStyle() != null) && vl.getHoverStyle().length() > 0){
       		if (isRender || isSelect)
       			sb.append(",\n");
       		sb.append("\t\t\"mouseOver\":\""+esc(vl.getHoverStyle())+"\"");
       	}
        sb.append("\n");
     	sb.append("\t}\n");
       	sb.append("}");
       	return sb.toString();
    }
    
    
    /** The text of a JSON string literal, without its quotes; null stays null. */
    static String esc(String s){
        String quoted = JsonUtils.encode(s);
        return s == null ? null : quoted.substring(1, quoted.length() - 1);
    }

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public void setRenderStyle(String renderStyle) {
		this.renderStyle = renderStyle;
	}
	public String getRenderStyle() {
		return renderStyle;
	}
	public void setSelectStyle(String selectStyle) {
		this.selectStyle = selectStyle;
	}
	public String getSelectStyle() {
		return selectStyle;
	}
	public void setHoverStyle(String hoverStyle) {
		this.hoverStyle = hoverStyle;
	}
	public String getHoverStyle() {
		return hoverStyle;
	}
	public void setAkaNames(String akaNames) {
		this.akaNames = akaNames;
	}
	public String getAkaNames() {
		return akaNames;
	}
	public void setChildLayers(List<String> childLayers) {
		this.childLayers = childLayers;
	}
	public List<String> getChildLayers() {
		return childLayers;
	}
	public void setParentLayers(List<String> parentLayers) {
		this.parentLayers = parentLayers;
	}
	public List<String> getParentLayers() {
		return parentLayers;
	}

	public void setNsdp(TNSDP nsdp) {
		this.nsdp = nsdp;
	}

	public TNSDP getNsdp() {
		return nsdp;
	}

	public List<String> getKeyColumns() {
		return keyColumns;
	}

	public void setKeyColumns(List<String> keyColumns) {
		this.keyColumns = keyColumns;
	}

	public List<String> getInfoColumns() {
		return infoColumns;
	}

	public void setInfoColumns(List<String> infoColumns) {
		this.infoColumns = infoColumns;
	}

	public String getLabelColumn() {
		return labelColumn;
	}

	public void setLabelColumn(String labelColumn) {
		this.labelColumn = labelColumn;
	}

    /**
     * Needs a non-null name and at least one key column, since it upper-cases the name and reads
     * keyColumns.get(0); the type, geometry column and srid are fixed text rather than values from
     * the layer.
     */
    public String getThemeInfoXML(){
        StringBuilder sb = new StringBuilder(512);

        sb.append("<theme_info>\n");
        sb.append("<name>"+this.getName().toUpperCase()+"</name>\n");
        sb.append("<type>GEOMETRY</type>\n");
        sb.append("<key_column>"+keyColumns.get(0)+"</key_column>\n");
        sb.append("<base_table/>\n");
        sb.append("<geom_column>GEOMETRY</geom_column>\n");
        sb.append("<srid>8307</srid>\n");
        sb.append("<label_column>"+(labelColumn==null?"":labelColumn)+"</label_column>\n");
        if (infoColumns.size() > 0){
	        for (int i=0; i<infoColumns.size(); i++){
	        	String ic = infoColumns.get(i);
	        	sb.append("<attribute column_name=\""+ic+"\" />\n");
	        }
        }
        // The render style becomes a style with render="true" and the hover style one with
        // highlight="true"; selectStyle gets no element here.
        if (renderStyle != null)
        	sb.append("<theme_style name=\""
                    	+ renderStyle
                    	+ "\" type=\"COLOR\" render=\"true\" label=\"false\" highlight=\"false\" />\n");
        if (hoverStyle != null)
        	sb.append("<theme_style name=\""
                    	+ hoverStyle
                    	+ "\" type=\"COLOR\" render=\"false\" label=\"false\" highlight=\"true\" />\n");
        sb.append("</theme_info>\n");

        return sb.toString();
    }

    public void setThemeInfo(ThemeInfo themeInfo) {
        this.themeInfo = themeInfo;
    }

    public ThemeInfo getThemeInfo() {
        return themeInfo;
    }

	public void setDsInfo(DataSourceInfo dsInfo) {
		this.dsInfo = dsInfo;
	}

	public DataSourceInfo getDsInfo() {
		return dsInfo;
	}



    /**
     * An inner class, so loadThemeInfo can read the enclosing layer's url; its fields describe the
     * data file that url points to.
     */
    public class ThemeInfo {
        private String infoType;
        private String infoSRID;
        private List<String> infoKeyColumns = new ArrayList<String>();
        private List<String> infoPropertyNames = new ArrayList<String>();
        private List<Map<String,String>> infoRowSampleMap = new ArrayList<Map<String,String>>();
        private long infoNumberOfRows;
        private double infoAverageRowSize;
        
        public ThemeInfo(){
        }

        /**
         * Reads only urls under /mapviewer/templates/; the rest of the url is appended to the
         * templates folder without adding a separator. For example,
         * /mapviewer/templates/data/roads.json with folder /srv/tpl/ gives
         * /srv/tpl/data/roads.json, and the result must resolve inside that folder.
         */
        public void loadThemeInfo(){
			if (url == null)
				return;
			if (!url.startsWith("/mapviewer/templates/"))
				return;
			String jsonDir = ServerInitListener.getTemplatesFolder() + url.substring("/mapviewer/templates/".length(),url.length());
			if (!isInTemplatesFolder(jsonDir))
				return;
			
			// Parsing failures are printed and swallowed, and the line count below opens its own
			// reader, so a file that is not valid JSON still gets row statistics.
			try (InputStream is = new FileInputStream(jsonDir)) {
				ObjectMapper mapper = new ObjectMapper();
				JsonFactory factory= new JsonFactory();
				JsonParser jp = factory.createJsonParser(is);
				JsonNode rootNode = mapper.readTree(jp);
				is.close();
				
				if (rootNode.get("type") != null)
					infoType = rootNode.path("type").asText();
				if (rootNode.get("srs") != null)
					infoSRID = rootNode.path("srs").asText();
				if (rootNode.get("attr_names") != null){
					Iterator<JsonNode> it = rootNode.get("attr_names").elements();
					while (it.hasNext())
						infoPropertyNames.add(it.next().asText());
				}
				// Takes at most the first ten features, and a feature without properties still
				// uses up one of the ten. Field names and values are walked in step, so each row
				// maps a property name to its value as text.
				if (rootNode.get("features") != null){
					Iterator<JsonNode> it = rootNode.get("features").elements();
			    	int n = 0;
			    	while (n < 10 && it.hasNext()){
			    		JsonNode node = it.next();
			    		if (node.get("properties") != null){
							Iterator<JsonNode> pr = node.get("properties").elements();
							Iterator<String> fn = node.get("properties").fieldNames();
							String strA, strB;
							Map<String,String> newRow = new HashMap<String,String>();
				    		while (fn.hasNext() && pr.hasNext()){
				    			strA = fn.next();
				    			strB = pr.next().asText();
				    			newRow.put(strA,strB);
				    		}
				    		infoRowSampleMap.add(newRow);			    			
			    		}
			    		n++;
			    	}
				}
			} catch(Exception e){
				e.printStackTrace();
			};
			
			// Counts lines and their average byte length in the platform default charset; for
			// example, lines ab and abcd give 2 rows averaging 3.0. An empty file gives 0 rows and
			// 0.0, since the division is skipped, and rows here are text lines, not features.
			try (LineNumberReader lnr = new LineNumberReader(new FileReader(new File(jsonDir)))) {
			    long nLines = 0; 
			    double avg = 0; 
			    String line; 
			     
			    while ((line = lnr.readLine()) != null)
			    {
			    		avg += line.getBytes().length;
			    		nLines++; 
			    }
			 
			    if (nLines > 0){
			    	avg /= nLines;
		    	}
			    
			    infoNumberOfRows = nLines;
			    infoAverageRowSize = avg;
			} catch(Exception e){
				e.printStackTrace();
			};			

        }

        /**
         * Compares canonical paths, which resolve ".." segments and links, so a url that climbs
         * out of the folder is rejected; the added separator keeps /srv/tpl2 from matching
         * /srv/tpl. A null folder resolves to the current directory, and any IOException counts as
         * outside.
         */
        private boolean isInTemplatesFolder(String path){
			try {
				String folder = ServerInitListener.getTemplatesFolder();
				String base = new File(folder == null ? "" : folder).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return target.startsWith(prefix);
			} catch (IOException e){
				return false;
			}
        }

		public void setInfoType(String infoType) {
			this.infoType = infoType;
		}

		public String getInfoType() {
			return infoType;
		}

		public void setInfoSRID(String infoSRID) {
			this.infoSRID = infoSRID;
		}

		public String getInfoSRID() {
			return infoSRID;
		}

		public void setInfoKeyColumns(List<String> infoKeyColumns) {
			this.infoKeyColumns = infoKeyColumns;
		}

		public List<String> getInfoKeyColumns() {
			return infoKeyColumns;
		}

		public void setInfoPropertyNames(List<String> infoPropertyNames) {
			this.infoPropertyNames = infoPropertyNames;
		}

		public List<String> getInfoPropertyNames() {
			return infoPropertyNames;
		}

		public void setInfoRowSampleMap(List<Map<String, String>> infoRowSampleMap) {
			this.infoRowSampleMap = infoRowSampleMap;
		}

		public List<Map<String, String>> getInfoRowSampleMap() {
			return infoRowSampleMap;
		}

		public void setInfoNumberOfRows(long infoNumberOfRows) {
			this.infoNumberOfRows = infoNumberOfRows;
		}

		public long getInfoNumberOfRows() {
			return infoNumberOfRows;
		}

		public void setInfoAverageRowSize(double infoAverageRowSize) {
			this.infoAverageRowSize = infoAverageRowSize;
		}

		public double getInfoAverageRowSize() {
			return infoAverageRowSize;
		}

    }

    
    /**
     * Holds data source settings; location takes the templates folder at the moment the enclosing
     * layer is constructed, because this object is created by that layer's field initializer.
     */
    public class DataSourceInfo {
        private String dataSource;
        private String theme;
        private String sqlQuery;
        private String dsName;
        private String keyColumn = "_id";
        private String location = ServerInitListener.getTemplatesFolder();
        private boolean labelBox = false;
        private boolean dynamic = false;
        private boolean correct = true;
        private boolean simplified = false;
        private int dadp = 5;
        private double threshold = 1.0;
        
		public DataSourceInfo(){
        	
        }
		public void setDataSource(String dataSource) {
			this.dataSource = dataSource;
		}
		public String getDataSource() {
			return dataSource;
		}
		public void setTheme(String theme) {
			this.theme = theme;
		}
		public String getTheme() {
			return theme;
		}
		public void setSqlQuery(String sqlQuery) {
			this.sqlQuery = sqlQuery;
		}
		public String getSqlQuery() {
			return sqlQuery;
		}
		public void setLocation(String location) {
			this.location = location;
		}
		public String getLocation() {
			return location;
		}
		public void setLabelBox(boolean labelBox) {
			this.labelBox = labelBox;
		}
		public boolean isLabelBox() {
			return labelBox;
		}
		public void setDadp(int dadp) {
			this.dadp = dadp;
		}
		public int getDadp() {
			return dadp;
		}
		public void setDynamic(boolean dynamic) {
			this.dynamic = dynamic;
		}
		public boolean isDynamic() {
			return dynamic;
		}
		public void setDsName(String dsName) {
			this.dsName = dsName;
		}
		public String getDsName() {
			return dsName;
		}
		public void setCorrect(boolean correct) {
			this.correct = correct;
		}
		public boolean isCorrect() {
			return correct;
		}
		public void setKeyColumn(String keyColumn) {
			this.keyColumn = keyColumn;
		}
		public String getKeyColumn() {
			return keyColumn;
		}
		public void setSimplified(boolean simplified) {
			this.simplified = simplified;
		}
		public boolean isSimplified() {
			return simplified;
		}
		public void setThreshold(double threshold) {
			this.threshold = threshold;
		}
		public double getThreshold() {
			return threshold;
		}
     	
     }

	/**
	 * loadInfo sets this to an empty string when the node has no thumbnail, which matches the
	 * field's default.
	 */
	public void setThumbnailURI(String thumbnailURI) {
		this.thumbnailURI = thumbnailURI;
	}

	public String getThumbnailURI() {
		return thumbnailURI;
	}
    
   
}
