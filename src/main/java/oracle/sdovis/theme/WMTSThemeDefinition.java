/*
 * Builds a WMTS tile theme from a service's GetCapabilities document. The constructor stores the
 * request parameters and calls readCapabilities. That method takes the capabilities from a shared
 * cache, or fetches the XML and unmarshals it with JAXB, and then runs initParameters.
 * initParameters maps the tile matrix set's CRS to an SRID, chooses the GetTile URL and encoding,
 * finds the named layer, and fills parallel per-level arrays plus optional row/column limits. The
 * level-indexed getters read those arrays, so they only hold values after readCapabilities has
 * returned true.
 */
package oracle.sdovis.theme;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.lbs.wmts.v100.jaxb.Capabilities;
import oracle.lbs.wmts.v100.jaxb.ContentsType;
import oracle.lbs.wmts.v100.jaxb.DCP;
import oracle.lbs.wmts.v100.jaxb.DatasetDescriptionSummaryBaseType;
import oracle.lbs.wmts.v100.jaxb.Dimension;
import oracle.lbs.wmts.v100.jaxb.DomainType;
import oracle.lbs.wmts.v100.jaxb.HTTP;
import oracle.lbs.wmts.v100.jaxb.LayerType;
import oracle.lbs.wmts.v100.jaxb.Operation;
import oracle.lbs.wmts.v100.jaxb.RequestMethodType;
import oracle.lbs.wmts.v100.jaxb.TileMatrix;
import oracle.lbs.wmts.v100.jaxb.TileMatrixLimits;
import oracle.lbs.wmts.v100.jaxb.TileMatrixSet;
import oracle.lbs.wmts.v100.jaxb.TileMatrixSetLimits;
import oracle.lbs.wmts.v100.jaxb.TileMatrixSetLink;
import oracle.lbs.wmts.v100.jaxb.URLTemplateType;
import oracle.lbs.wmts.v100.jaxb.ValueType;
import oracle.lbs.wmts.v100.jaxb.WGS84BoundingBoxType;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.EPSG2SDO;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.util.Util;

/**
 * This is the definition for a theme based on a WMTS service.
 * It holds the parameters read from the service capabilities
 * that are required for requesting tiles.
 */
public class WMTSThemeDefinition extends ThemeDefinition {

    private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );

    private String dataSource       = null;
    private String urlGetCapabilities  = null;
    private String version          = null;
    private String format        = null;
    private String layer         = null;
    private String style         = null;
    private String tileMatrixSetID = null;
    private String srsName = null;
    private String urlGetTile  = null;
    /**
     * Filled by retrieveDimension from the layer's Dimension elements, keyed by dimension
     * identifier. A duplicate identifier keeps only its last default and value list here.
     */
    private HashMap<String, String> UIdimIDAndDefaults = null;
    private HashMap<String, List<String>> UIdimIDAndValues = null;
    /**
     * Parallel arrays in the order the layer lists its dimensions. They become dimIDs/dimVals when
     * the caller gave no dimension IDs.
     */
    private String[] UIdimIDs = null;
    private String[] UIdimDefaults = null;
    /**
     * Parallel arrays: dimVals[i] is the value sent for dimIDs[i]. The constructor rejects unequal
     * lengths, but the setters below do not check them.
     */
    private String[] dimIDs = null;
    private String[] dimVals = null;
    private Capabilities capabilities = null;
    /**
     * Milliseconds. readCapabilities waits requestTimeout times the attempt number, so the default
     * gives 30000 ms on the first wait and 60000 ms on the second.
     */
    private long requestTimeout = 30000;
    /**
     * NaN until setTopLeftCornerX/Y are called. Nothing in this class derives these from the
     * capabilities; the per-level corners are kept in topleftCorner instead.
     */
    private double topLeftX = Double.NaN;
    private double topLeftY = Double.NaN;
    private String user = null;
    private String pwd = null;
    /**
     * Extra query parameters from the capabilities URL, other than service, request and version.
     * readCapabilities re-appends them to the GetCapabilities request. The field stays null when
     * the URL carries no such parameters.
     */
    HashMap<String, String> authenKVPs = null;
       //authenentication for requesting tiles.

    long timeout = 0;   //NOT used for now.

    /**
     * These five arrays are parallel and indexed by level, in the order the TileMatrix elements
     * appear in the matching TileMatrixSet. topleftCorner[level] holds {x, y}, tileDim holds {tile
     * width, tile height} and matrixDim holds {matrix width, matrix height}.
     */
    private double[] tileDenom = null;
    private double[][] topleftCorner = null;
    private int[][] tileDim = null;
    private long[][] matrixDim = null;
    private String[] tileMatrixID = null;
    /**
     * Two-element arrays copied from the layer's WGS84 bounding boxes. Each box overwrites the
     * previous one, so the last box listed wins.
     */
    private double[] lowerCorner = null;
    private double[] upperCorner = null;
    /**
     * Maps a TileMatrix identifier to long[4] {minCol, maxCol, minRow, maxRow}. It is only
     * populated when hasLimits is true.
     */
    private Map tileMatrixLimitsMap = null;

    private boolean hasLimits = false;
    /**
     * When false, GetTile uses the RESTful encoding and tiles are addressed through
     * tileTemplateURL instead of urlGetTile.
     */
    private boolean kvpForGetTile = true;
    /**
     * readCapabilities sets this false when the capabilities URL points at a static .xml document.
     * initParameters then tries the RESTful GetTile encoding first.
     */
    private boolean kvpForGetCapbilities = true;
    String tileTemplateURL = null; //template for tile retrieval.



    public WMTSThemeDefinition() {
    	super();
    }

    /**
     * Unlike the no-argument constructor, this one fetches capabilities immediately. Through
     * readCapabilities and initParameters, that call fills the SRID, the GetTile URL, the
     * dimensions and the level arrays.
     */
    public WMTSThemeDefinition(String name_, String ds_, String urlPrefix_, String version_, String style_, String layer_,
           String format_, String tileMatrixSet_, String[] dimIDs_, String[] dimVals_){
        // Creates the cache region and group before readCapabilities looks them up. Without this,
        // the capabilities lookup finds no group and nothing is cached.
        createCacheGroup();
        setName( name_ );
        dataSource       = ds_;
        layer            = layer_;
        tileMatrixSetID  = tileMatrixSet_;
        dimIDs = dimIDs_;
        dimVals = dimVals_;
        // On a length mismatch the constructor stops here, so style, the capabilities URL, the
        // version and the format stay null and no capabilities are read.
        if (dimIDs != null && dimVals != null && dimIDs.length != dimVals.length) {
            log.severe("Dimension parameters (IDs[], Values[]) do not have the same length.");
            return;
        }
        style  = style_;
        urlGetCapabilities = urlPrefix_;

        this.version         = version_;
        // Formats are stored lowercase so they compare uniformly; null falls back to image/png.
        // initResourceURL compares this value against each ResourceURL format.
        if (format_ == null) {
            this.format = "image/png";
        } else {
            this.format = format_.toLowerCase();
        }

        // The timeout field is 0 here; the waits inside readCapabilities use requestTimeout.
        readCapabilities(timeout); //Other parameters are initialized here.
    }


    /**
     * Order matters. The SRS comes first, then the GetTile encoding, which decides whether a
     * resource template is read. After that come the layer-dependent dimensions and corners, then
     * the level arrays, and last the limits, because the limits are looked up per level
     * identifier. If the tile matrix set has no supported CRS, every later step is skipped.
     */
    private void initParameters() {
    	//after capabilities are read, then retrieve tile url as well as other capabilities
    	String strsrs = getSupportedSrs();
        if (strsrs == null) {
            log.warning("SRS is null.");
            return;
        }

        // setSRS maps the EPSG code to the theme srid. Its boolean result does not stop the steps
        // that follow.
        setSRS(strsrs);//set srs first

        //Use KVP as default for now
        if (this.kvpForGetCapbilities) {
            retrieveGetTileEncodingAndURL("KVP");
        } else {
            if(retrieveGetTileEncodingAndURL("RESTful") == false) {
                retrieveGetTileEncodingAndURL("KVP");
            }
        }

        LayerType curLayer = getCurrentLayer();
        if (curLayer == null) {
            log.severe("Failed to retrieve layer: " + layer);
            return;
        }
        // The ResourceURL template is only needed when tiles are requested RESTfully.
        if (this.kvpForGetTile == false) { //for RESTful
            initResourceURL(curLayer);
        }
        retrieveDimension(curLayer);
        retrieveLowerAndUpperCorners(curLayer);

        initTileMatrixSetElems(); //topleft corner, denominator, etc..
        initTileRowColLimits();

    }

    /**
     * Processing stops at the first null box or at a box whose declared dimension count is present
     * and not 2; a box with no dimension count is accepted. Each corner is expected to hold two
     * values, copied in listed order.
     */
    private void retrieveLowerAndUpperCorners(LayerType curLayer) {

        List<WGS84BoundingBoxType> listBox = curLayer.getWGS84BoundingBox();
        if (listBox == null) {
            log.finer("No WGS84BoundingBoxType defined");
            return;
        }

        for (WGS84BoundingBoxType bt : listBox) {
            if (bt == null) {
                log.warning("No contexts in layer bounding box.");
                return;
            }
            BigInteger bi = bt.getDimensions();
            if (bi != null && bi.intValue() != 2) {
                log.warning("The dimension does not equal 2.");
                return;
            }

            List <Double> lc = bt.getLowerCorner();
            if (lc != null) {
                int ncount = 0;
                double[] d1 = new double[2];
                for (Double d : lc) {
                    d1[ncount++] =  d.doubleValue();
                }
               lowerCorner = d1; //set low corner
            }

            List <Double> uc = bt.getUpperCorner();
            if (uc != null) {
                int ncount = 0;
                double[] d2 = new double[2];
                for (Double d : uc) {
                    d2[ncount++] =  d.doubleValue();
                }
                upperCorner = d2;
            }
        }

    }

    /**
     * With caller-supplied dimIDs, the caller's IDs and values are kept and only the UI maps and
     * arrays are rebuilt. An empty dimension list yields zero-length arrays, which become
     * dimIDs/dimVals when none were given.
     */
    private void retrieveDimension(LayerType curLayer) {
        List<Dimension> dimList = curLayer.getDimension();
        if (dimList != null) {
            UIdimIDAndDefaults = new HashMap<String, String>();
            UIdimIDAndValues = new HashMap<String, List<String>>();
            int count = 0;
            UIdimIDs = new String[dimList.size()];
            UIdimDefaults = new String[dimList.size()];
        	for (Dimension dim : dimList) {
        	    String strID = dim.getIdentifier().getValue(); //ID
                String strDefault = dim.getDefault(); //default
                List<String> tmpList = dim.getValue();
                
                UIdimIDAndDefaults.put(strID, strDefault); //default values for UI
                UIdimIDAndValues.put(strID, tmpList);
                UIdimIDs[count] = strID;
                UIdimDefaults[count] = strDefault;
                count++;
        	}

            if (this.dimIDs == null) {
                dimIDs = UIdimIDs;
                dimVals = UIdimDefaults;
            }
        } 
    }

    public void setDimIDs(String[] dimIDs_) {
        this.dimIDs = dimIDs_;
    }

    public void setDimValues(String[] dimVals_) {
        this.dimVals = dimVals_;
    }

    public String[] getDimIDs() {
        return dimIDs;
    }

    public String[] getDimValues() {
        return dimVals;
    }


    /**
     * Walks OperationsMetadata down to the GetTile operation, then each DCP's HTTP Get/Post
     * elements, their constraints named getEncoding, and those constraints' allowed values. The
     * first value equal, ignoring case, to strEncoding sets kvpForGetTile and takes urlGetTile
     * from that request element's href. For example, asking for "KVP" against allowed values
     * {RESTful, KVP} returns true with that element's href.
     */
    private boolean retrieveGetTileEncodingAndURL(String strEncoding) {

	    List<Operation> listOps = capabilities.getOperationsMetadata().getOperation();
	    for (Operation op : listOps) {
	        if (op.getName().equalsIgnoreCase("GetTile")) {
	    	    List<DCP> listDCPs = op.getDCP();
	    	    for (DCP dcp : listDCPs) {
	    		    HTTP http = dcp.getHTTP();
	    		    List<JAXBElement<RequestMethodType>> listJs = http.getGetOrPost();
	    	        for (JAXBElement<RequestMethodType> jaxreq : listJs) {
	   				    String tmpRef = jaxreq.getValue().getHref();
	                    List<DomainType> listDTs = jaxreq.getValue().getConstraint();
	                    for (DomainType dt : listDTs) {
	   				        if (dt.getName().equalsIgnoreCase("getEncoding")) {
	   					        List<Object> listVs = dt.getAllowedValues().getValueOrRange();
	                            for (Object o : listVs) {
	                                ValueType st = (ValueType)o;
	                                if (st.getValue().equalsIgnoreCase(strEncoding)) {

	                                    if (strEncoding.equalsIgnoreCase("KVP")) {
	                    			        this.kvpForGetTile = true;
	                			        } else if (strEncoding.equalsIgnoreCase("RESTful")){
	                			            this.kvpForGetTile = false;
	                			        } else {
	                			        	log.severe("error for retrieving GetTile encoding.");
	                			        }
	                			          
	                                    urlGetTile = tmpRef;
	                                    log.fine("GetTile in " + strEncoding + " encoding.");
        			                    log.fine("GetTile url:" + urlGetTile);
	                                    return true;
	                                }

	   							}
	                 }
	               }
	    		 }
	    	   }
	        }
	    }

        // On failure, urlGetTile and kvpForGetTile keep whatever values they had before.
        log.warning("Failed to locate getTile encolding.");
        return false;
    }

    /**
     * Only the first ResourceURL entry is used. A resourceType other than "tile" or a differing
     * format is logged, but the template is still kept. An empty list leaves tileTemplateURL null.
     */
    private void initResourceURL(LayerType curLayer) {

        List<URLTemplateType> tmslList = curLayer.getResourceURL();
        Iterator<URLTemplateType> tmslIt = tmslList.iterator();

        while(tmslIt.hasNext()) {
            URLTemplateType tmsl = tmslIt.next();

            //resourceType
            //format
            //template
      
            String tmsID = tmsl.getTemplate();
            this.tileTemplateURL = tmsID;
            
            if (!tmsl.getResourceType().equalsIgnoreCase("tile")) {
                log.warning("resourceType is " + tmsl.getResourceType() + ". \"tile\" is expected. ");
            }

            if (!tmsl.getFormat().equalsIgnoreCase(this.format)) {
                log.severe("format is " + tmsl.getFormat() + " in ResourceURL, but " + this.format  +"was specified.");

            }
            log.finest("template: " + this.tileTemplateURL);    
           
            return;
        }

        log.severe("ResourceURL for template was not found.");
    }

    /**
     * Matches the layer identifier ignoring case, and treats every dataset summary as a LayerType.
     * It returns null when capabilities or the layer name is missing, or when nothing matches.
     */
    private LayerType getCurrentLayer() {

        if (this.capabilities == null) {
            return null;
        }

        if (this.layer == null) {
            return null;
        }

        ContentsType ct = this.capabilities.getContents();
        List<JAXBElement<? extends DatasetDescriptionSummaryBaseType>> ddsList = ct.getDatasetDescriptionSummary();

        for (JAXBElement<? extends DatasetDescriptionSummaryBaseType> ddsNode : ddsList) {
            LayerType curlayer = (LayerType)ddsNode.getValue();
          //  <ows:Identifier>
            String curLayerName = curlayer.getIdentifier().getValue();

            if (curLayerName.equalsIgnoreCase(this.layer)){
                return curlayer;
            }
        }

        return null;
    }

    public void setGetTileUrlPrefix(String getTileURL) {
        this.urlGetTile = getTileURL;
    }

    public String getGetTileUrlPrefix() {
    	return this.urlGetTile;
    }

    public String getTileTemplateURL() {
        return this.tileTemplateURL;
    }

    public void setWmtsVersion(String version) {
        this.version = version;
    }

    public String getWmtsVersion() {
    	return this.version;
    }

    /**
     * Returns the map itself, not a copy. It is null when the capabilities URL carried no extra
     * parameters.
     */
    public HashMap<String, String> getKVPs() {
        return this.authenKVPs;
    }

    /**
     * Applies the same normalization as the constructor: null becomes image/png and other values
     * are lowercased.
     */
    public void setFormat(String format_)
    {
        if (format_ == null) {
            this.format = "image/png";
        } else {
            this.format = format_.toLowerCase();
        }
    }
    
    public String getFormat()
    {
        return format;
    }

    public void setLayer(String layer_)
    {
        // A null argument throws NullPointerException from the String copy constructor.
        layer = new String(layer_);
    }

    public String getLayer()
    {
        return layer;
    }

    public void setStyles(String theStyle)
    {
        style = new String(theStyle);
    }

    public String getStyle()
    {
    	return style;
    }


    // -----------------------------------------------------------------------
    // Methods required by ThemeDefinition
    // -----------------------------------------------------------------------

    public String getThemeType()
    {
        return "WMTS";
    }

    public String getXMLDefinition()
    {
        return "";
    }

    /**
     * The capabilities URL fills the base-table slot, and the key and spatial column names are
     * null. The SRID is whatever setSRS or setSrid last stored.
     */
    public BasicThemeInfo getBasicThemeInfo()
    {
        BasicThemeInfo ti = new BasicThemeInfo();
        ti.setName( getName() );
        ti.setBaseTable( urlGetCapabilities );
        ti.setType( "WMTS" );
        ti.setKeyColumn( null );
        ti.setSrid( getSrid() );
        ti.setSpatialColumn( null );
        return ti;
    }

    public String[] getRenderingStyles() { return null; }
    public String[] getLabelingStyles()  { return null; }

    public void setCapabilitiesUrlPrefix(String capUrlPrefix)
    {
        urlGetCapabilities = capUrlPrefix;
    }

    public String getCapabilitiesUrlPrefix()
    {
        return urlGetCapabilities;
    }

    /**
     * srid is not declared in this class, so it is the field inherited from ThemeDefinition.
     * setSRS writes it from the capabilities CRS.
     */
    public int getSrid() {
        return srid;
    }

    public void setSrid(int s) {
        srid = s;
    }

    public String[] getHighlightStyles() { return null; }
    public String[] getLabelColumns() { return null; }
    public Field[] getDistinctAttrColumns() { return null; }
    public String getDataSourceName() { return dataSource; }


   /**
    * The region and group names must match the ones readCapabilities uses with CacheMgr2.getGroup.
    */
   private void createCacheGroup()
   {
     CacheMgr2.createSubRegion( "WMTS_URL" );
     CacheMgr2.createGroup( "WMTS_URL", "WMTS_CAPABILITIES" );
   }

    /**
     * Builds the GetCapabilities request and reuses a cached Capabilities object when one exists.
     * Otherwise it fetches the XML on a worker thread, with two waits, and unmarshals it. Both
     * paths end in initParameters. The method returns false for a null URL, when no XML arrives or
     * when unmarshalling fails, and in those cases initParameters is not run.
     */
    Boolean readCapabilities(long timeout) {

        String cUrl = null;
        if (this.urlGetCapabilities == null) {
        	return false;
        }

        String req = this.urlGetCapabilities;

        // A URL ending in .xml is fetched as-is. Any other URL is treated as a KVP endpoint: its
        // query parameters are split off, and the standard ones are rebuilt below.
        if (!req.trim().toLowerCase().endsWith(".xml")) {//if KVP, user name and password
            int pos = req.indexOf('?');

            // For a URL ending "?service=WMTS&token=abc", tmpStr becomes "service=WMTS&token=abc".
            // Only token=abc lands in authenKVPs, because service, request and version are rebuilt
            // below.
            String tmpStr = (pos==-1? null : req.substring(pos+1));

            // A remainder of three characters or fewer after trimming is not parsed; for example a
            // final "a=b" is dropped.
            while (tmpStr != null && tmpStr.trim().length() >3) {
                int equalSymbolPos = tmpStr.indexOf('=');
                int ampersandSymbolPos = tmpStr.indexOf('&');

                // The last pair has no trailing '&', so it ends at the string's end.
                if (ampersandSymbolPos == -1) {
                    ampersandSymbolPos = tmpStr.length();
                }

                // A segment without an '=' before the next '&' is skipped and adds no pair.
                if (equalSymbolPos > -1 && equalSymbolPos < ampersandSymbolPos) {   //parse key-value pair
                    String tmpName = tmpStr.substring(0, equalSymbolPos);
                    String tmpValue = tmpStr.substring(equalSymbolPos+1, ampersandSymbolPos);

                    if (! (tmpName.equalsIgnoreCase("service") || tmpName.equalsIgnoreCase("request") || tmpName.equalsIgnoreCase("version"))) {
                       if (authenKVPs == null) {
                           authenKVPs = new HashMap<String, String>();
                       }
                       authenKVPs.put(tmpName,tmpValue);
                    }
                }

                if (ampersandSymbolPos >=tmpStr.length()) {
                    tmpStr = null;
                    break;
                }

                tmpStr = tmpStr.substring(ampersandSymbolPos+1, tmpStr.length());

            }

            // The request is cut back to the base URL including '?', so the loop's parameters are
            // not sent twice.
            pos = req.indexOf("?");

            if (pos > -1) {
             req = req.substring(0, pos+1);
            } else {
                req = req + "?";   //only base  URL is given, NO other params
            }

       } else {
    	   cUrl = req.trim();
    	   kvpForGetCapbilities = false;
       }

       if (kvpForGetCapbilities) {
          // With the example above, the request becomes the base URL followed by
          // "SERVICE=WMTS&VERSION=", the theme version, "&REQUEST=GetCapabilities&token=abc".
          // Extra pairs follow HashMap iteration order.
          cUrl = req +"SERVICE=WMTS&VERSION="+ this.getWmtsVersion() +"&REQUEST=GetCapabilities";
          if (authenKVPs != null && authenKVPs.size() > 0) {
             String authenParams = "";
             for (Map.Entry<String, String> kvp : authenKVPs.entrySet()) {
                 if (authenParams.length() > 0) {
                     authenParams += "&";
                 }
                 authenParams+= (kvp.getKey()+ "=" +kvp.getValue());
             }

             if (authenParams != null) {
                cUrl += ("&" + authenParams);
             }
          }
       }
      

       Capabilities cap = null;

       // The cache key is the caller's original capabilities URL plus the version, not the rebuilt
       // request URL. Two URLs that differ only in their parameters are therefore cached
       // separately.
       CacheGroup cg = CacheMgr2.getGroup( "WMTS_URL", "WMTS_CAPABILITIES" );

       if (cg != null) {
           cap = (Capabilities)cg.get( this.urlGetCapabilities+ this.getWmtsVersion());

           if (cap != null) {
               this.capabilities = cap; //TODO - synchronize this
           }
       }

       if (cap == null) {
    	   log.finest("getCapabilities req: " + cUrl);

    	   ReadXMLThread thread = new ReadXMLThread(cUrl);

    	   String xml = null;

    	   // Two attempts share one thread. The first waits requestTimeout, and the second waits
    	   // twice that on the same still-running fetch, so the total is up to three times
    	   // requestTimeout.
    	   int count = 1;

    	   do {
    	      if (count == 1) {
    	          thread.start(); //a thread can only be started once; later attempts wait longer
    	      }

    	      try
              {
                thread.join( this.requestTimeout * count );
              }
              catch( InterruptedException ex )
              {
                // Restoring the interrupt flag makes the next join throw again at once, so an
                // interrupt ends the waiting without further delay.
                Thread.currentThread().interrupt();
              }

              // After a timed-out join the worker may still be running, so null here means "not
              // finished yet" as well as "failed".
              xml = thread.getXMLData();
              if (xml == null) {
                  log.finest("Attempt [" + count + "] of retrieving capabilities failed.");
              }
              count++;
    	   } while(xml == null && count < 3);

    	   if (xml == null) {
    		   return false;
    	   }

    	   long t0 = System.currentTimeMillis();

           try{
               JAXBContext jc = JAXBContext.newInstance("oracle.lbs.wmts.v100.jaxb");
               Unmarshaller unmarsh = jc.createUnmarshaller();
               StringBuffer xmlStr = new StringBuffer(xml);
               XMLInputFactory xif = XMLInputFactory.newFactory();
               // External entity resolution is turned off, so entities declared in the document
               // are not fetched from outside resources while parsing.
               xif.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
               // The parser reads the text as characters, so no charset is involved.
               XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xmlStr.toString()));
               Object jaxbEl = unmarsh.unmarshal(xsr);
               this.capabilities = (Capabilities)jaxbEl; //TODO - synchronized in other places
           }
           catch(Exception ex) { // need to capture exception when object of wrong type returned

        	   // The log shows req, which for KVP is only the base URL up to '?'.
        	   log.warning("Failed in unmarshalling XML from getCapabilites from url: "+req);
        	   return false;
           }

           if (cg != null) {
        	   // cache this response as part of the WMTS provider
        	   cg.put( this.urlGetCapabilities +this.getWmtsVersion(), this.capabilities, 0L );
           }

           long t1 = System.currentTimeMillis();

           // Integer division reports whole seconds; 1500 ms is logged as 1 sec.
           log.finest("Time spent on processing capabilities xml document: " + (t1-t0)/1000 + " sec.");
       }

         
       // This runs for cached and freshly parsed capabilities alike, so every theme rebuilds its
       // own level arrays from the shared object.
       this.initParameters();

       return true;
    }

    public String getTileMatrixSetID() {

    	return this.tileMatrixSetID;
    }

    public void setTileMatrixSetID(String setId) {
    	this.tileMatrixSetID = setId;
    }

    /**
     * The level-indexed getters require initTileMatrixSetElems to have filled the arrays. level
     * must be below getTileDenomLength(); index 0 means x or width and index 1 means y or height.
     */
    String getTileMatrixID(int level) {
        return this.tileMatrixID[level];
    }

    long getTileMatrixDim(int level, int index){
    	return this.matrixDim[level][index];
    }

    int getTileDim(int level, int index){
    	return this.tileDim[level][index];
    }

    int getTileDenomLength() {
    	return this.tileDenom.length;
    }

    double getTileDenom(int level){
    	return this.tileDenom[level];
    }


    double getTopleftCorner(int level, int index) {
    	return this.topleftCorner[level][index];
    }

    public Capabilities getCapabilities() {
        return this.capabilities;
    }

    /**
     * "EPSG:3857" is parsed from the text after "EPSG:", and a bare "3857" is parsed directly.
     * Only the second form catches a parse failure; a non-numeric suffix after "EPSG:" throws
     * NumberFormatException. srsName is stored before any check, so it changes even when the
     * method returns false.
     */
    Boolean setSRS(String strsrs) {

        if (strsrs == null) {
            log.warning("SRS string is null.");
            return false;
        }
    	
        this.srsName  = strsrs;
        int srsid = 0; //EPSG srid
        int tmpindex = strsrs.indexOf("EPSG:");
        if (tmpindex > -1) {
        	String strTmp = strsrs.substring(tmpindex+5);
    		srsid = Integer.parseInt(strTmp);
    	} else {
    	    try{
                srsid = Integer.parseInt(strsrs);	    		
    	    } catch(Exception ex) {
    	    	log.warning("[" + strsrs + "] is snot a valid SRS ID.");
    	    	return false;
    	    }
    	}

        if (dataSource != null) {
        	int sdosrid = 0;

            // The static EPSG2SDO table is consulted first; without an entry the data source is
            // asked for the equivalent SRID.
            String sridmap = EPSG2SDO.EPSGtoSDO(String.valueOf(srsid));
            log.finest("EPSG:" + srsid + " is mapped to sdo_srid " + srsid);
            if( sridmap != null )
                sdosrid = Integer.parseInt(sridmap);
            else
                sdosrid = Util.EPSGsrid_To_Oraclesrid( dataSource, srsid );

            // A positive mapped SRID wins. Otherwise the EPSG number is used as-is if the data
            // source knows it. If neither applies, srid is reset to 0.
            if( sdosrid > 0 ) {
                srid = sdosrid;
                log.info( "Theme SRID set to " + srid );
            } else if (Util.existsOracleSRID(dataSource, srsid)) {
                srid = srsid;
                log.info( "Theme SRID is set to " + srid );
            } else {
                log.warning( "Unable to find an equivalent SDO SRID for EPSG " + srsid );
                srid = 0;
            }
        } else {
        	// Without a data source, srid keeps its previous value and the method returns false.
        	log.warning("dataSource is null.");
        	return false;
        }

        return true;
    }

    public void setAuthentication(String user, String pwd) {
    	this.user = user;
    	this.pwd = pwd;
    }
    
    /**
     * True only when both the user name and the password have been set.
     */
    public boolean hasAuthentication() {
    	if (this.user == null ||  this.pwd == null) {
    		return false;
    	}
    	return true;
    }

    public String getUserName() {
    	return this.user;
    }
    
    public String getPassword() {
    	return this.pwd;
    }

    public double getTopLeftCornerX() {
    	return this.topLeftX;
    }

    public double[] getLowerCorner() {
        return this.lowerCorner;
    }

    public double[] getUpperCorner() {
        return this.upperCorner;
    }

    public void setTopLeftCornerX(double x) {
    	this.topLeftX = x;
    }

    public double getTopLeftCornerY() {
    	return this.topLeftY;
    }

    public void setTopLeftCornerY(double y) {
    	this.topLeftY = y;
    }

    public void setRequestTimeout(long timeout) {
    	this.requestTimeout = timeout;
    }

    /**
     * Finds the TileMatrixSet whose identifier matches tileMatrixSetID, ignoring case, and
     * normalizes its CRS. Capabilities must already be loaded. With no match the result is null,
     * which makes initParameters stop.
     */
    public String getSupportedSrs() {
    	String curcrs = null;
        ContentsType ct = this.getCapabilities().getContents();
    	List<TileMatrixSet> tmslist = ct.getTileMatrixSet();
    	Iterator<TileMatrixSet> tmsitr = tmslist.iterator();
    	while (tmsitr.hasNext()){
    		TileMatrixSet tms = tmsitr.next();
    	    String curMSID = tms.getIdentifier().getValue();
    	    if (curMSID.equalsIgnoreCase(this.tileMatrixSetID)){
    	        curcrs = tms.getSupportedCRS();
    	        break;
    	    }
        } 

        if (curcrs != null) {//TODO - other super cases for CRS

            // Uppercasing only affects the comparisons. For example
            // "urn:ogc:def:crs:OGC:1.3:CRS84" becomes "EPSG:4326". "urn:ogc:def:crs:EPSG::3857"
            // becomes "EPSG:3857" from the text after its last colon. A plain "EPSG:3857" matches
            // no branch and is returned unchanged.
            String tmpstr = curcrs.toUpperCase();
            if (tmpstr.endsWith(":CRS84")) {
                curcrs = "EPSG:4326";
            } else if (tmpstr.contains(":CRS:OGC:") &&  tmpstr.endsWith(":84")) {
                curcrs = "EPSG:4326";
            } else { //URN form ending with the EPSG code
                int tmpIndex1 = tmpstr.indexOf("URN:");
                int tmpIndex2 = tmpstr.indexOf("EPSG:");
                if (tmpIndex1 >= 0 && tmpIndex2 >= 0) {
                    int lastIndex = tmpstr.lastIndexOf(":");
                    curcrs = "EPSG:" + tmpstr.substring(lastIndex+1);
                }
            }
        }
    	return curcrs ;
    }

    
    /**
     * Allocates the level arrays to the matching set's TileMatrix count and fills them in list
     * order, so level 0 is the first TileMatrix listed. With no matching set the arrays keep their
     * earlier values and count stays 0. The method returns true on every path.
     */
    private Boolean initTileMatrixSetElems() {

    	int count = 0;
    	
    	Boolean isNorthFirst = false;
    	
    	ContentsType ct = this.getCapabilities().getContents();
    	List<TileMatrixSet> tmslist = ct.getTileMatrixSet();
    	Iterator<TileMatrixSet> tmsitr = tmslist.iterator();
    	while (tmsitr.hasNext()){
    		TileMatrixSet tms = tmsitr.next();
    		String tmsDef = this.getTileMatrixSetID();
    		String tmsCur = tms.getIdentifier().getValue();
    		if (tmsCur.equalsIgnoreCase(tmsDef)){
    			List<TileMatrix> tmlist = tms.getTileMatrix();
    			int tmpSize = tmlist.size(); 
    			tileDenom = new double[tmpSize];
    		    topleftCorner = new double[tmpSize][2];
    		    tileDim = new int[tmpSize][2];
    		    matrixDim = new long[tmpSize][2];
    		    tileMatrixID = new String[tmpSize];
    		    Iterator<TileMatrix> tmitr = tmlist.iterator();
    		    while (tmitr.hasNext()) {
    		    	TileMatrix tm = tmitr.next();
    		    	tm.getMatrixHeight();
    		    	//TODO - ensure that level number order is from the top
    		    	tileDenom[count] = tm.getScaleDenominator();
    		    	tileMatrixID[count] = tm.getIdentifier().getValue();
    		    	List<Double> lt = tm.getTopLeftCorner();

    		    	// isNorthFirst is never set true in this method, so corners are stored in
    		    	// listed order: the first value as x, the second as y.
    		    	if (isNorthFirst) {
                        topleftCorner[count][1] = lt.get(0).doubleValue();
                        topleftCorner[count][0] = lt.get(1).doubleValue(); //TODO - for the case: south first
                    } else {
                        topleftCorner[count][0] = lt.get(0).doubleValue();   //x or col or easting
                        topleftCorner[count][1] = lt.get(1).doubleValue();   //y or row or northing
                    }
    		        tileDim[count][0] = tm.getTileWidth().shortValue();
    		    	tileDim[count][1] = tm.getTileHeight().shortValue();
    		    	// Matrix sizes are read as int and widened to long. They are the defaults for
    		    	// the max row and column when no limits exist.
    		    	matrixDim[count][0] = tm.getMatrixWidth().intValue();
    		    	matrixDim[count][1] = tm.getMatrixHeight().intValue();
    		    	count ++;
    		    }
    		}
    	}



        log.finer("[Version] " + getCapabilities().getVersion());
    	log.finer("[Total tile levels] " + count);

        return true;
    }

    /**
     * hasLimits is set true only when the layer has a TileMatrixSetLink for this set that carries
     * limits. If the layer itself is not found, hasLimits keeps its earlier value.
     */
    private void initTileRowColLimits(){

        //first get the layer element
        LayerType lt = this.getLayerTypeElem();

        if (lt == null) {
            log.severe("Layer '" + layer + "' cannot be found.");
            return;
        }

        TileMatrixSetLimits tmsl = getTileMatrixSetLimits(lt);   
        if (tmsl == null) {
            log.finest("No tile row/col limits exists for TileMatrixSet:"+ this.tileMatrixSetID);
            this.hasLimits = false;
            return;
        } 
    	this.hasLimits = true;    
    	this.retrieveAndSetTileRowColLimits(tmsl);
    }

    boolean hasTileLimits() {
        return hasLimits;
    }
    
    /**
     * Compares layer identifiers case-sensitively, unlike getCurrentLayer. A layer name that
     * differs only in case is found there but not here.
     */
    private LayerType getLayerTypeElem() {
        ContentsType ct = this.getCapabilities().getContents();
        List<JAXBElement<? extends DatasetDescriptionSummaryBaseType>> ddsList = ct.getDatasetDescriptionSummary();
        Iterator<JAXBElement<? extends DatasetDescriptionSummaryBaseType>> ddsListIt = ddsList.iterator();

        while(ddsListIt.hasNext()){
            JAXBElement<? extends DatasetDescriptionSummaryBaseType> ddsNode = ddsListIt.next();
            LayerType curlayer = (LayerType)ddsNode.getValue();
            String curLayerName = curlayer.getIdentifier().getValue();
            if (curLayerName.equals(this.getLayer())){     
                return curlayer;
            }
        } 
        return null;
    }
    
    //retrieve tile matrix limits for the layer
    private TileMatrixSetLimits getTileMatrixSetLimits(LayerType layertype){

        if (layertype == null) {
            return null;
        }

        List<TileMatrixSetLink> tmslList = layertype.getTileMatrixSetLink();
        Iterator<TileMatrixSetLink> tmslIt =  tmslList.iterator();

        while(tmslIt.hasNext()) {
            TileMatrixSetLink tmsl = tmslIt.next();
            String tmsID = tmsl.getTileMatrixSet();
            if (tmsID.equals(this.getTileMatrixSetID())){  
                return tmsl.getTileMatrixSetLimits();
            }
        }
        return null;
    }

    /**
     * Each entry stores {minCol, maxCol, minRow, maxRow}, the order the getters and
     * isInsideTileLimits index. A repeated TileMatrix identifier overwrites the earlier entry.
     */
    private void retrieveAndSetTileRowColLimits(TileMatrixSetLimits tmsl) {

        List<TileMatrixLimits> tmlList = tmsl.getTileMatrixLimits();
        tileMatrixLimitsMap = new HashMap(tmlList.size());
       
        Iterator<TileMatrixLimits> tmlIt = tmlList.iterator();

        int count = 0;

        while(tmlIt.hasNext()){
            
            TileMatrixLimits tml = tmlIt.next();
            String tileMatrixID = tml.getTileMatrix();
            long[] rcLimits = new long[4];
            rcLimits[0] = tml.getMinTileCol().intValue();
            rcLimits[1] = tml.getMaxTileCol().intValue();
            rcLimits[2] = tml.getMinTileRow().intValue();
            rcLimits[3] = tml.getMaxTileRow().intValue();
            tileMatrixLimitsMap.put(tileMatrixID, rcLimits);       
            log.finest("TileMatrixLimits for " + tileMatrixID + ", min col:" + rcLimits[0] + ", max col:" + rcLimits[1] + ", min row:" + rcLimits[2] + ", max row:" + rcLimits[3]);         
            count ++;
        }
        log.finer("Total TileMatrixLimits count:" + count);
    }

    /**
     * Once hasLimits is true, every level's identifier is expected to have an entry in
     * tileMatrixLimitsMap.
     */
    long getTileMatrixLimitColMin(int level) {

        if (!hasLimits) return 0;
        String tileMatrix = this.tileMatrixID[level];
        long[] limits = (long[])tileMatrixLimitsMap.get(tileMatrix);
        return limits[0];
    }

    long getTileMatrixLimitColMax(int level) {
        // Without limits the maximum is the matrix width itself; a 4-tile-wide matrix gives a
        // column range of 0 to 4.
        if (!hasLimits) return matrixDim[level][0];
        String tileMatrix = this.tileMatrixID[level];
        long[] limits = (long[])tileMatrixLimitsMap.get(tileMatrix);
        return limits[1];
    }

    long getTileMatrixLimitRowMin(int level) {
        if (!hasLimits) return 0;
        String tileMatrix = this.tileMatrixID[level];
        long[] limits = (long[])tileMatrixLimitsMap.get(tileMatrix);
        return limits[2];
    }

    long getTileMatrixLimitRowMax(int level) {
        if (!hasLimits) return matrixDim[level][1];
        String tileMatrix = this.tileMatrixID[level];
        long[] limits = (long[])tileMatrixLimitsMap.get(tileMatrix);
        return limits[3];
    }

    /**
     * Bounds are inclusive. With limits {2, 5, 0, 3}, column 5 row 3 is inside and column 6 is
     * outside. Without limits every tile is accepted.
     */
    boolean isInsideTileLimits(int level, long curCol, long curRow) {
        if (!hasLimits) return true;

        String tileMatrix = this.tileMatrixID[level];
        long[] limits = (long[])tileMatrixLimitsMap.get(tileMatrix);

        if (curCol>= limits[0] && curCol<= limits[1] && curRow >= limits[2] && curRow <= limits[3]) {
            return true;
        }

        return false;
    }

    public boolean isKVPEncoding() {
        return this.kvpForGetTile;
    }

    /**
     * Runs one HTTP GET for the capabilities request. xmlstr stays null on an IOException, and
     * readCapabilities counts that as a failed attempt.
     */
    public class ReadXMLThread extends Thread
    {
      private String reqstr = null;
      private String xmlstr = null;

      public ReadXMLThread(String reqstr_)
      {
        this.reqstr = reqstr_;
      }

      public void run()
      {
          try {
        	long t0 = System.currentTimeMillis();
            xmlstr = Util.issueHttpGetRequest( reqstr );
            long t1 = System.currentTimeMillis();
            log.finest("Time spent on getting capabilities xml document from WMTS server: " + (t1-t0)/1000 + " sec.");
          } 
          catch( IOException e )
          {
        	System.out.println(e.getMessage()); 
            e.printStackTrace();
          }
      }

      /**
       * The value can be read while the worker is still running. Only a join that returns after
       * the thread has finished guarantees its result is visible.
       */
      public String getXMLData()
      {
        return this.xmlstr;
      }
    }
}
