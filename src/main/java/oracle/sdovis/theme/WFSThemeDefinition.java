/*
 * Describes a vector theme whose features come from a WFS service: the service URL, protocol
 * version, feature name, column and style names, and optional credentials. setSRS rewrites the SRS
 * string to an "EPSG:code" form and resolves it into the theme srid, first through the static
 * EPSG2SDO table and then through database lookups on dataSource. readCapabilities fetches the
 * capabilities document, caching it under url+version in the WFS_URL/WFS_CAPABILITIES cache group.
 * It then registers credentials, picks the configured feature type, re-runs setSRS with that
 * type's SRS, and matches the configured column names to the feature's attribute names ignoring
 * case. updateAxisOrder reads version, epsgCode and srid, so it has to run after those are set.
 */
package oracle.sdovis.theme;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.EPSG2SDO;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.WSAuthenticator;
import oracle.sdovis.util.WfsCapabilities;
import oracle.sdovis.util.WfsFeatureType;

public class WFSThemeDefinition extends VectorThemeDefinition {
	//Defs
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	//Fields
	private String url = null;
	/**
	 * Defaults to "1.0.0"; it is part of the capabilities cache key and is sent with every
	 * capabilities and describe request, and only "1.1.0" makes updateAxisOrder consult the
	 * database.
	 */
	private String version = "1.0.0";
	/**
	 * Holds the normalized form produced by setSRS (for example "EPSG:4326"), while
	 * originalSrsName keeps the raw string the caller passed.
	 */
	private String srsName = null;
	private String originalSrsName = null;
	private boolean ignoreAxisOrderCheck = false;
	private String featureName = null;
	private String spatialColumn = null;
	private String renderStyle = null;
	private String labelColumn = null;
	private String labelStyle = null;
	private String[] attributeList = null;
	private String[] renderStyleAttributes = null;
	private String queryCondition = null;
	private String[] featureIds = null;
	/**
	 * Set to true only by the StylingRule constructor.
	 */
	private boolean isPredefined = false;
	private String outputFormat = "GML2";
	/**
	 * Defaults to "fid"; adjustAttributeNames falls back to it when a configured key column is not
	 * among the feature's attributes.
	 */
	private String keyColumn = "fid";

	/**
	 * Starts as an empty object so getCapabilities is non-null before readCapabilities runs;
	 * readCapabilities replaces it with the cached or freshly read instance.
	 */
	private WfsCapabilities capabilities = new WfsCapabilities();
	private WfsFeatureType featureType = null;

	String userName = null;
	String password = null;
	
	private boolean reverseAxisOrder = false;
	/**
	 * Set by setSRS only when an EPSG-form code is parsed while dataSource is set, and cleared to
	 * 0 when the code cannot be parsed; updateAxisOrder prefers it over srid.
	 */
	private int epsgCode = 0;


	//Constructor

	public WFSThemeDefinition(String name) {
		this.setName(name);
	}

	public WFSThemeDefinition(String name, String connStr,String url, String srsName, String featureName, String spatialColumn, String renderStyle, String labelColumn, String labelStyle, String[] attributeList, String[] renderStyleAttributes, String queryCondition) {
		// The cache group must exist before readCapabilities looks it up; the name-only
		// constructor skips this step, and the cache methods then simply bypass the cache.
		this.createCacheGroup();

		this.setName(name);
		// dataSource is assigned before setSRS, because setSRS leaves EPSG codes unresolved when
		// dataSource is null and uses it for the database lookups.
		this.dataSource = connStr;
		this.url = url;
		this.setSRS(srsName);

		this.featureName = featureName;
		this.spatialColumn = spatialColumn;
		this.renderStyle = renderStyle;
		this.labelColumn = labelColumn;
		this.labelStyle = labelStyle;
		this.attributeList = attributeList;
		this.renderStyleAttributes = renderStyleAttributes;
		this.queryCondition = queryCondition;
	}
	
	public WFSThemeDefinition(String name, String connStr,String url, String srsName, String featureName, String spatialColumn, String renderStyle, String labelColumn, String labelStyle, String[] attributeList, String[] renderStyleAttributes, String[] featureIds) {
		this.createCacheGroup();

		this.setName(name);
		this.dataSource = connStr;
		this.url = url;
		this.setSRS(srsName);

		this.featureName = featureName;
		this.spatialColumn = spatialColumn;
		this.renderStyle = renderStyle;
		this.labelColumn = labelColumn;
		this.labelStyle = labelStyle;
		this.attributeList = attributeList;
		this.renderStyleAttributes = renderStyleAttributes;
		this.featureIds = featureIds;
		
	}
	
	//hand made thematic styling definition; only the first rule is used
	
	public WFSThemeDefinition(String name, String connStr,String url, String srsName, String featureName, String spatialColumn, StylingRule[] thematicRules, String[] featureIds, String key_column) {
		this.createCacheGroup();
		isPredefined = true;
		this.setName(name);
		this.dataSource = connStr;
		this.url = url;
		this.setSRS(srsName);

		this.featureName = featureName;
		this.spatialColumn = spatialColumn;
		this.featureIds = featureIds;
		
		// A null key_column keeps the "fid" default.
		if(key_column != null)
			keyColumn = key_column;
		
		// Without rules, only the feature, spatial column and ids are set, and the style and label
		// fields stay null.
		if(thematicRules == null)
		return;

		StylingRule rule = thematicRules[0];
		this.renderStyle = rule.getFeatureStyleName();
		this.labelColumn = rule.getLabelColumn();
		this.labelStyle = rule.getLabelStyleName();
		this.queryCondition = rule.getFeatureCond();
		// renderStyleAttributes is never set by this constructor, so getRenderStyleAttributes
		// returns null for predefined themes.
		this.attributeList = rule.getAttributeColumnsAsArray();
		
	}
	
	//Public getters and setters
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	
	@Override
	public String getKeyColumn() {
        return keyColumn;
    }

	public void setKeyColumn(String keyColumn) {
		// A null argument restores the "fid" default rather than storing null, so
		// adjustAttributeNames can always call equalsIgnoreCase on the field.
		if(keyColumn == null)
			this.keyColumn = "fid";
		else
			this.keyColumn = keyColumn;
	}

	public String getURL() {
		return url;
	}

	public String getFeatureName() {
		return featureName;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public String getSpatialColumn() {
		return spatialColumn;
	}

	public void setSpatialColumn(String spatialColumn) {
		this.spatialColumn = spatialColumn;
	}

	public String getLabelColumn() {
		return labelColumn;
	}

	public void setLabelColumn(String labelColumn) {
		this.labelColumn = labelColumn;
	}

	public String[] getFeatureAttributes() {
		return attributeList;
	}

	public void setFeatureAttributes(String[] attributes) {
		this.attributeList = attributes;
	}

	/**
	 * Splits the text on commas with Util.splitBy and stores each piece's toString; a null
	 * argument, or a split that yields nothing, leaves the list null rather than an empty array.
	 */
	public void setFeatureAttributesAsString(String attributes) {
		if (attributes == null) {
			attributeList = null;
		} else {
			ArrayList l = Util.splitBy(attributes, ",");
			if (l == null || l.size() == 0)
				attributeList = null;
			else {
				attributeList = new String[l.size()];
				for (int i = 0; i < l.size(); i++)
					attributeList[i] = l.get(i).toString();
			}

		}
	}

	public String getRenderStyle() {
		return renderStyle;
	}

	public void setRenderStyle(String renderStyle) {
		this.renderStyle = renderStyle;
	}

	public String getLabelStyle() {
		return labelStyle;
	}

	public void setLabelStyle(String labelStyle) {
		this.labelStyle = labelStyle;
	}

	public String[] getFeatureIds() {
		return featureIds;
	}

	public void setFeatureIds(String[] featureIds) {
		this.featureIds = featureIds;
	}

	@Override
	public String getXMLDefinition() {
		// WFS themes have no XML form here, so an empty string is returned.
		return "";
	}
	
	@Override
	public String getThemeType() {
		return "WFS";
	}

	
	public String getSRS() {
		return srsName;
	}
	
	public void setSRS(String srsName) {
		// The same SRS given again, ignoring case, returns at once and does not recompute srid or
		// epsgCode.
		if (this.srsName != null && srsName != null) {
			if (this.srsName.equalsIgnoreCase(srsName))
				return;
		}
		this.srsName = srsName;
		this.originalSrsName = srsName;


		if (srsName != null && 
			(srsName.indexOf("epsg.xml") > -1 ||
			 srsName.indexOf("#")>-1)) {
            int k = srsName.indexOf("#");
			if (k > -1)
				this.srsName = "EPSG:" + srsName.substring(k + 1, srsName.length());
		} else
			if (srsName != null && srsName.indexOf("urn:")>-1) {
				int k = srsName.indexOf("EPSG");
				if (k > -1) {
					int i = srsName.lastIndexOf(":");
					if (i > -1)
						this.srsName = "EPSG:" + srsName.substring(i + 1, srsName.length());
					else
						this.srsName = srsName.substring(k, srsName.length());
				}
			}

		// The code is the text after the first colon, or the whole name if it has none:
		// "EPSG:4326" gives 4326 and "8307" gives 8307.
		int i = 0;
		int srid = 0;
		String s = "";
		if (this.srsName != null) {
			s = this.srsName;
			i = this.srsName.indexOf(":");
			if (i > -1)
				s = this.srsName.substring(i + 1, this.srsName.length());


			try {
				srid = Integer.parseInt(s);
			} catch (Exception e) {
				// A non-numeric code has no known srid, so srid and epsgCode are cleared.
				log.warning("Unable to parse SRID from SRS " + this.srsName);
				this.epsgCode = 0;
				this.srid = 0;
				return ;
			}
			
			// Without an "EPSG:" prefix, the parsed number is used directly as the srid, and
			// epsgCode keeps its earlier value.
			if (this.srsName.toUpperCase().indexOf("EPSG:") == -1)
				this.srid = srid;
			else {
				// Without a data source, an EPSG code leaves srid and epsgCode unchanged.
				if (this.dataSource == null)
					return;

				this.epsgCode = srid;
				
				int oracle_srid = 0;

				// Resolution order: the static EPSG2SDO mapping, then the database mapping, then
				// whether the EPSG number itself exists as an SDO srid, and otherwise srid 0.
				String sdo_srs = EPSG2SDO.EPSGtoSDO(String.valueOf(srid));
				if(sdo_srs != null){
					oracle_srid = Integer.parseInt(sdo_srs);
				}else
					oracle_srid = Util.EPSGsrid_To_Oraclesrid(this.dataSource, srid);

				if (oracle_srid > 0) {
					this.srid = oracle_srid;
					log.info("Theme SRID set to " + this.srid + " for EPSG " + srid);
				} else
					if (Util.existsOracleSRID(this.dataSource, srid)) {
						this.srid = srid;
						log.info("Theme SRID set to " + this.srid);
					} else {
						log.warning("Unable to find an equivalent SDO SRID for EPSG " + srid);
						this.srid = 0;
					}
			}
		}
	}

	public String getQueryCondition() {
		return queryCondition;
	}

	public void setQueryCondition(String queryCondition) {
		this.queryCondition = queryCondition;
	}

	public String[] getRenderStyleAttributes() {
		return this.renderStyleAttributes;
	}

	public boolean isPredefined() {
		return isPredefined;
	}

    public String getOutputFormat() {
        return outputFormat;
    }

	public void setOutputFormat(String offering) {
		outputFormat = offering;
	}
	
	public boolean readCapabilities (long timeout) {

		// A theme without a URL reads nothing and reports failure, leaving the capabilities and
		// feature type unchanged.
		if (url == null)
			return false;

		WfsCapabilities capabilities = null;
		// The cache key is url+version, so the same service read with two versions is cached
		// twice; the group is null when createCacheGroup was never called.
		CacheGroup cacheGroup = CacheMgr2.getGroup("WFS_URL", "WFS_CAPABILITIES");
		
		//try cache first
		if (cacheGroup != null) 
            capabilities = (WfsCapabilities) cacheGroup.get(url+version);

		if(capabilities != null)
			this.capabilities = capabilities;
		else{ 
			//need to authenticate for wfs capabilities request?
            if (this.hasAuthentication() && this.url != null) {
                WSAuthenticator wsAuth = WSAuthenticator.getInstance();
                this.addProtectedURL(wsAuth, url);
             }
            
			//read capabilities xml from target url
			this.capabilities = new WfsCapabilities();
			if (!this.capabilities.readUsingHttpGet(url, timeout, version)) {
				log.warning("Unable to get Capabilities for url: " + url);
				return false;
			}
			//put new capabilities into cache.
			if (cacheGroup != null)
				cacheGroup.put(url+version, this.capabilities, 0L);
		}
			
		//authentication
		doCompleteAuthentication();

		//extract feature type 
		this.featureType = this.capabilities.getFeatureType(this.featureName);
		if (this.featureType != null) {
			// The feature type's SRS replaces the one given at construction, unless the two are
			// equal ignoring case.
			this.setSRS(this.featureType.getSRS());

			//read attribute types
			if (this.featureType.getAttributeTypes() == null) {
				String gmlUrl = this.capabilities.describeFeatureTypeGetURL();
				String xmlUrl = this.capabilities.describeFeatureTypePostURL();
				if (gmlUrl != null)
					this.featureType.readAttributesWithTypesUsingHttpGet(gmlUrl, timeout, version);
				else
					if (xmlUrl != null)
						this.featureType.readAttributesWithTypesUsingHttpPost(xmlUrl, timeout, version);
					else
						log.warning("Null describeFeatureType URLs.");

				if (this.featureType.getAttributeTypes() == null)
					log.warning("Feature attribute types are null.");
			}
			// Also runs when attribute types are still null; in that case no names change, except
			// that a non-"fid" key column is reset to "fid".
			adjustAttributeNames();
		} else 
		{
			// A missing feature type is only logged, and the method still returns true.
			log.warning("Unable to get information for feature: " + featureName);
		}
		return true;
	}
    
	public WfsCapabilities getCapabilities() {
		return capabilities;
	}

	public WfsFeatureType getFeatureType() {
		return featureType;
	}

	/**
	 * Rewrites the spatial, label, attribute and key column names to the exact spelling used by
	 * the feature type. Names with no match are kept as given, except the key column, which falls
	 * back to "fid".
	 */
	private void adjustAttributeNames() {

  		Object [] attrArray = null;
		String name = this.getRealAttributeName(this.spatialColumn);
		if (name != null)
			this.spatialColumn = name;
		name = this.getRealAttributeName(this.labelColumn);
		if (name != null)
			this.labelColumn = name;
		if (this.attributeList != null)
			for (int i = 0; i < this.attributeList.length; i++) {
				name = this.getRealAttributeName(this.attributeList[i]);
				if (name != null)
					this.attributeList[i] = name;
			}
		
		// Validate key column being used
		if(!this.keyColumn.equalsIgnoreCase("fid")){
			String key = this.getRealAttributeName(this.keyColumn);
		    if(key != null) 
		    	this.keyColumn = key;
		    else{
		    	log.warning("Specified key column " +this.keyColumn +" is not a feature attribute. Using default \"fid\".");
		    	this.keyColumn = "fid";
		    }
		}
		
	}

	/**
	 * Linear, case-insensitive scan of the attribute-type keys that returns the key's own
	 * spelling: "name" against a key "NAME" returns "NAME". It returns null for a null name, no
	 * feature type, no attributes or no match; if two keys differ only by case, the enumeration
	 * order decides which is returned.
	 */
	public String getRealAttributeName(String attName) {
		if (attName == null)
			return null;

		if(this.featureType == null)
			return null;
		
		Hashtable atts= this.featureType.getAttributeTypes();
		if (atts == null || atts.size() == 0)
			return null;

		Enumeration keys = atts.keys();
		while (keys.hasMoreElements()) {
			String s = (String)keys.nextElement();
			if (s.equalsIgnoreCase(attName))
				return s;
		}
		
		return null;
	}
    
    private void createCacheGroup() {
        CacheMgr2.createSubRegion("WFS_URL");
        CacheMgr2.createGroup("WFS_URL", "WFS_CAPABILITIES");
    }

    /**
     * Removes only the entry for the current url+version, so it has to be called before url or
     * version is changed if the old entry is to go.
     */
    public void clearCapabilitiesFromCache(){
    	if (url == null)
    		return;
    	
    	 CacheGroup cacheGroup = CacheMgr2.getGroup("WFS_URL", "WFS_CAPABILITIES");
    	 if(cacheGroup == null)
    		 return;
    	 
    	 cacheGroup.remove(url+version);
    }
    
    //Cache Sub region name - used in WFS capabilities cache.
    public String getCacheSubRegion(){
    	return "WFS_URL";
    }
    
    // Cache Group - used in WFS capabilities cache.
    public String getCacheGroup(){
    	return "WFS_CAPABILITIES";
    }
    
    @Override
    public BasicThemeInfo getBasicThemeInfo(){
    	   BasicThemeInfo bInfo = new BasicThemeInfo();
    	   bInfo.setName(this.getName());
    	   bInfo.setBaseTable(this.url);
    	   bInfo.setType("WFS");
    	   bInfo.setKeyColumn(this.getKeyColumn());
    	   bInfo.setSrid(this.getSrid());
    	   bInfo.setSpatialColumn(this.spatialColumn);
    	     	   
    	   return bInfo;
    }
   
    /* (non-Javadoc)
     * @see oracle.sdovis.theme.VectorThemeDefinition#getRenderingStyles()
     */
    @Override
    public String[] getRenderingStyles() {
    	// At most one style is returned, upper-cased, for example "c.red" becomes "C.RED".
    	if(this.renderStyle == null)
    		return null;
    	String[] styles = new String[1];
    	styles[0] = this.renderStyle.toUpperCase();
    	return styles;
    }
    
    /* (non-Javadoc)
     * @see oracle.sdovis.theme.VectorThemeDefinition#getLabelingStyles()
     */
    @Override
    public String[] getLabelingStyles() {
    	if(this.labelStyle == null)
    		return null;
    	String[] styles = new String[1];
    	styles[0] = this.labelStyle.toUpperCase();
    	return styles;
    }
    
    /* (non-Javadoc)
     * @see oracle.sdovis.theme.VectorThemeDefinition#getLabelColumns()
     */
    @Override
    public String[] getLabelColumns() {
    	String[] colArr = null;
    	if(this.labelColumn != null){
    		colArr = new String[1];
    		colArr[0] = this.labelColumn;
    	}
    	return colArr;
    }
    
    public void setAuthentication(String user, String pass) {
        userName = user;
        password = pass;
    }
    
    /**
     * Both user and password must be set; a user alone does not enable authentication.
     */
    public boolean hasAuthentication() {
        return (userName != null && password != null);
    }
    
    public String getAuthenticationUser() {
        return userName;
    }
    
    public void setAuthenticationUser(String user) {
        userName = user;
    }
        
    public String getAuthenticationPwd() {
        return password;
    }
    
    public void setAuthenticationPwd(String pwd) {
        password = pwd;
    }

	/*
	 * Adds the ws url to the protected url list of the authenticator, 
	 * together with ws authentication information
	 */
	private void doCompleteAuthentication() {
        if (this.hasAuthentication() && this.url != null) {
            WSAuthenticator wsAuth = WSAuthenticator.getInstance();
            this.addProtectedURL(wsAuth, url);
            if (capabilities != null) {
                this.addProtectedURL(wsAuth, capabilities.describeFeatureTypeGetURL());
                this.addProtectedURL(wsAuth, capabilities.describeFeatureTypePostURL());
                this.addProtectedURL(wsAuth, capabilities.getFeatureGetURL());
                this.addProtectedURL(wsAuth, capabilities.getFeaturePostURL());
            }
        }
	}
    
    private void addProtectedURL(WSAuthenticator wsAuth, String addurl ) {
        if (wsAuth != null && addurl != null) {
            if (addurl.endsWith("?")) 
                wsAuth.addProtectedURL(addurl.substring(0, addurl.length()-1), userName, password);
            else 
                wsAuth.addProtectedURL(addurl, userName, password);
        }
    }
   
    /*
     * updateAxisOrder (or setVersion with updating set) computes the axis order
     */
    public boolean getReverseAxisOrder() {
        // Holds whatever updateAxisOrder last computed or setReverserAxisOrder last stored; it is
        // not recomputed on read.
        return reverseAxisOrder;
    }
    
    /**
     * The SRS name as given to setSRS, before it is rewritten to the EPSG:code form.
     */
    public String getOriginalSrsName() {
        return originalSrsName;
    }

    public boolean getIgnoreAxisOrderCheck() {
        return ignoreAxisOrderCheck;
    }

    public void setIgnoreAxisOrderCheck(boolean ignore) {
        this.ignoreAxisOrderCheck = ignore;
    }

    public void setReverserAxisOrder (boolean reverse) {
        this.reverseAxisOrder = reverse;
    }
    
    /**
     * Only version "1.1.0" can reverse the axes, and the EPSG code takes precedence over srid. For
     * example, version "1.1.0" with epsgCode 4326 asks Util.reverseAxisOrder about 4326, while any
     * other version gives false.
     */
    public void updateAxisOrder() {
        reverseAxisOrder = false;
        if ("1.1.0".equals(version) && epsgCode > 0) 
            reverseAxisOrder = Util.reverseAxisOrder(dataSource, epsgCode);
        else if ("1.1.0".equals(version) && srid > 0) 
            reverseAxisOrder = Util.reverseAxisOrder(dataSource, srid);
    }
    
    //a convenience routine to make version changes easier
    public void setVersion(String ver, boolean updating) {
        // A null version keeps the current one; updating=true then recomputes the axis order with
        // the resulting version.
        if (ver != null)
            this.version = ver;
        if (updating) 
            updateAxisOrder();
    }
    
    
    //Convenience method for Java Bean
    public String getServiceURL(){
    	return url;
    }
    
    public void setServiceURL(String value){
    	// Changing the URL neither clears the capabilities cached under the old URL nor rereads
    	// them.
    	url = value;
    }
}
