/*
 * Fetches one map image from a WMS server for the buffer extent of a rendering pass. prepareData
 * copies that extent into the shared fields xl, yl, xh and yh. When no SRID is configured it
 * derives one from the theme's SRS, and it converts the extent into that SRID through a database
 * connection when it differs from the master SRID. It then checks the theme's scale limits, widens
 * the extent for rotation, builds the GetMap query with constructURL and runs the HTTP read on a
 * WMSurlThread bounded by the decorator's timeout. The loaded image, or a red-labelled transparent
 * placeholder, stays in wmsMap for getWMSMap, and getDataMBR reports the extent, converted back to
 * the master SRID when that conversion ran and succeeded.
 */
package oracle.sdovis.theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.instrument.PhaseEvent;
import oracle.mapviewer.share.util.EPSG2SDO;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SensorCreator;
import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.WMSMapTheme;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.ImageUtils;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;

/**
 * This is a theme producer for WMS Map themes.
 *<p>
 *
 */

public class WMSMapThemeProducer  implements ThemeDataProducer {

    private static Logger log =
		                LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);	
    //Phase event subject to context creation
    private static final PhaseEvent wmsMapSensor =
        SensorCreator.createPhaseEvent(SensorCreator.NounsEnum.THEMEPRODUCER,
                                       "WMSMap", "Producer", "Time spent preparing data");
    
    protected Theme owner;  // link to the theme
    private WMSMapThemeDefinition def;
	private Image wmsMap;
	/**
	 * Current extent as min x, min y, max x, max y. prepareData overwrites it step by step with
	 * the converted and rotated request box, constructURL writes it into BBOX, and getDataMBR
	 * returns it.
	 */
	double xl, yl, xh, yh;
	boolean flag = false;
    /**
     * Set when wmsMap holds a placeholder drawn by initMapImage instead of a server image. Each
     * prepareData call clears it first.
     */
    private boolean isErrorImage = false;
    

    public WMSMapThemeProducer(Theme owner2){
        this.owner = owner2;
        // The cast requires the owner's definition to be a WMSMapThemeDefinition, otherwise
        // construction fails with a ClassCastException.
        def = (WMSMapThemeDefinition)owner.getDefinition();

    }

    //Methods from the Data Producer Interface.
    @Override
    public Theme getTheme(){
        return owner;
    }

    @Override
    public int size(){
        // One feature while an image is held, whether real or placeholder, and zero otherwise.
        return wmsMap == null?0:1;
    }

    @Override
    public void setStyledFeatures( StyledFeatureI []psf) {}

    /**
     *
     * prepareData()
     *
     * This method calls WMS service to getMap image for the buffer extent.
	 *<p>
     */

    @Override
    public int prepareData(final Rectangle2D bufExtent,
                           final VisContext bufContext) throws DataException {
        
        double currScale;
        long start = 0;
        // Returns 1 when an image or placeholder is prepared and 0 when the theme is skipped or
        // fails. The finally block stops the phase sensor on every return path.
        try {
            //Phase sensor
            start = wmsMapSensor.start();
            isErrorImage = false;
            this.flag =     false;
            String serverUrlPrefix;
            long startTime = System.currentTimeMillis();
            
            boolean needsBackConversion = false;
            double dTemp, dTemp1, dTemp2, dTemp3;
            // Starts in the master SRID and may be replaced below by converted, rotated and
            // back-converted values.
            this.xl = bufExtent.getMinX();
            this.yl = bufExtent.getMinY();
            this.xh = bufExtent.getMaxX();
            this.yh = bufExtent.getMaxY();
			
            int width = (int)bufContext.getDeviceWindow().getWidth();
            int height = (int)bufContext.getDeviceWindow().getHeight();
            // Keep the original extent before any SRID conversion
            dTemp = this.xl;
            dTemp1 = this.xh;
            dTemp2 = this.yl;
            dTemp3 = this.yh;
            currScale = bufContext.getCurrentScale();

            // If SRID not supplied, and SRS is of EPSG format, then mapping to ORACLE SRID.
            // If SRID supplied then no need to map
            String srs = def.getSrs();
            int srid = def.getSrid();
            
            // A non-positive SRID means none is configured. A mapping is tried only with a master
            // data source and an SRS holding a colon, e.g. "EPSG:1234" gives srsnumstr "1234".
            if ( srid <= 0 )
            {	    	
				String srsnumstr = null;
	            if (bufContext.getMasterDataSourceName() != null) {
					if ( srs != null) // Check for srid/epsg code direct conversion
					{
		            	int index = srs.indexOf(":") ;
						if ( index > -1 )
				        {
						   srsnumstr = srs.substring(index+1, srs.length()); 
						}
						int srid_temp = 0;
						try
						{
			                // Without a colon srsnumstr is null, so parseInt throws, as it also
			                // does for a non-numeric suffix. The catch then sets srid to 0. A
			                // numeric code without an "EPSG:" prefix leaves srid unchanged.
			                srid_temp = Integer.parseInt(srsnumstr);
							if ( srs.toUpperCase().indexOf("EPSG:") > -1)
					        {
					        	// The static EPSG-to-SDO table is tried first. When it has no
					        	// entry, the lookup goes through the master data source.
					        	String srid_str = EPSG2SDO.EPSGtoSDO(srsnumstr);
					        	if ( srid_str != null)
					        	{
					        		srid = Integer.parseInt(srid_str);
					        		log.info("EPSG:"+srsnumstr+" is mapped to SDO:"+srid);
					        	}
								else
								{
									// use other lookup technique
									srid = Util.EPSGsrid_To_Oraclesrid(bufContext.getMasterDataSourceName(), srid_temp);
								}
					        }
						}
						catch(Exception nfe)
						{ 
							srid = 0;
						}
					}
	            }
			}
            
            SRS inputSRS  = null;
            
            // inputSRS stays null when the data source has no SRS cache or the cache has no entry
            // for srid.
            SRSCache srsCache =
		   DSManager.getSRSCache(bufContext.getMasterDataSourceName());

	        if(srsCache !=null){
	            inputSRS = srsCache.get(srid);
	        }
	
            // Conversion runs only when both SRIDs are positive, they differ, and a master data
            // source exists to supply a connection.
            if(bufContext.getMasterSRID() > 0 && srid > 0 && 
                    srid != bufContext.getMasterSRID() && bufContext.getMasterDataSourceName() !=null) {
            
                Connection connTemp;
                
                try{
                    connTemp =
		              DSUtil.getDBConnection(bufContext.getMasterDataSourceName(), bufContext);
                }
                catch(Exception e)
                {
                    log.info("Unable to get datasource connection to convert SRID");
                    // Without a connection the theme is skipped with 0 rather than requesting a
                    // box in the wrong SRID.
                    return 0;
                }
        
                // At an infinite scale the extent is not converted, so no back conversion runs
                // after the request.
                if( currScale !=java.lang.Double.POSITIVE_INFINITY && currScale !=java.lang.Double.NEGATIVE_INFINITY)
                {
                    needsBackConversion = true;
					// The master-SRID extent is converted into the theme's SRID, so the WMS
					// request uses coordinates the server understands.
					double [] mbrIn = { xl, yl, xh, yh };
                    double[] mbrTemp;
                    try {
                        mbrTemp = Util.convertMBR(mbrIn, 
                                                    bufContext.getMasterSRID(), srid, connTemp);
                    } catch (Exception e) {
                        // The connection is closed before the exception propagates, so it is not
                        // held past this method.
                        DSUtil.closeDBConnection(connTemp, bufContext.getMasterDataSourceName());
                        throw e;
                    }
					// A null conversion result reports a data error, closes the connection and
					// skips the theme.
					if (mbrTemp == null)
					{
						DSUtil.closeDBConnection(connTemp, bufContext.getMasterDataSourceName());
						bufContext.processDataError(null, log,
			            RSBundle.getMsg("MAPVIEWER-01024"));
		                return 0;
					}
					this.xl = mbrTemp[0]; this.yl = mbrTemp[1]; 
					this.xh = mbrTemp[2]; this.yh = mbrTemp[3]; 
                }
                else
                {
                    needsBackConversion = false;
                }
                
                // Reached from both scale branches, so the connection is released whether or not a
                // conversion ran.
                DSUtil.closeDBConnection(connTemp, bufContext.getMasterDataSourceName());
            }
             
			
			// Check the theme's rendering scale limits
            if( currScale !=java.lang.Double.POSITIVE_INFINITY && currScale !=java.lang.Double.NEGATIVE_INFINITY)
            {
				// Ratio between the converted and the original extent height
			    double scaleAdjust =  Math.abs( this.yh -  this.yl)/Math.abs(dTemp3-dTemp2);
                
                if (log.isLoggable(Level.FINER))
                {
			        log.finer("[Master scale] "+currScale+ " [Theme scale factor] "+scaleAdjust);
                }
			    // Example: an original extent 10 units high converted to 1000 units gives
			    // scaleAdjust 100, so a master scale of 5 is compared as 500.
			    double scaleToCompare = currScale*scaleAdjust;
			    // For RATIO themes the scale is turned into a ratio scale through the SRS,
			    // evaluated at a centre point.
			    if ( "RATIO".equals(getTheme().getScaleType())) 
				{
					double tempScale = 0; double xctr, yctr;
					// When the configured SRID differs from the master, the ratio is computed in
					// the master SRS at the centre of the unconverted extent. scaleAdjust is 1
					// there because currScale is already in master units.
					if ( bufContext.getMasterSRID() > 0 && def.getSrid() > 0 && def.getSrid()!=bufContext.getMasterSRID())
					{ 
						inputSRS = srsCache.get(bufContext.getMasterSRID());
						xctr = (dTemp+dTemp1)/2; yctr = (dTemp2+dTemp3)/2; 		
						scaleAdjust = 1;
					}
					else 
					{ 
						xctr = (this.xl+this.xh)/2; 
						yctr = (this.yl+this.yh)/2; 
					}
					// Tile requests in a geodetic SRS evaluate the ratio at the origin instead of
					// at the extent centre.
					if (bufContext.isTileRequest() && inputSRS != null && inputSRS.isGeodetic()) {
						xctr = 0;
						yctr = 0;
					}
					if (inputSRS ==null) {
						bufContext.processDataError(null, log,
						RSBundle.getMsg("MAPVIEWER-01025"));
						return 0;
					}
					tempScale = (inputSRS.getRatioScale(currScale * scaleAdjust, new Point2D.Double(xctr, yctr)));
			
					// Rounded to a whole number before the limit test.
					scaleToCompare = Math.round(tempScale);
					if (log.isLoggable(Level.FINER))
						log.finer("Ratio scale to compare: "+ scaleToCompare);
				}

                // Outside the theme's scale limits no WMS request is made.
                if (!getTheme().withinRenderScaleLimits(scaleToCompare))
                {
					log.warning("Scale definition for theme "+ 
								getTheme().getName() +" is out of range.");
                    return 0;
                }
            }

			if (MapMaker.isSpecial(this.xl, this.yl, this.xh, this.yh) && bufContext.getRotation() != 0) {
				log.warning("Rotation is currently ignored for full extent.");
			
			}
			else if (bufContext.getRotation() != 0 && !MapMaker.isSpecial(this.xl, this.yl, this.xh, this.yh))
			{
				//rotation angle is beyond valid range.
                if (bufContext.getRotation() < -360 || bufContext.getRotation() > 360) {
	                // Angles outside -360 to 360 are logged and the extent is left unrotated.
	                log.warning("Rotation value must be in between -360 to 360 degrees. Ignored");
				}
				else{
					/*If the rotation is valid*/
					//widen the mbr by rotation value.
					double [] dRet  = Util.rotateMBR(xl, yl, xh, yh, bufContext.getRotation());
					if (dRet != null)
					{
						// Taking the min and max with the current box means rotation can only
						// enlarge the request extent, never shrink it.
						this.xl = Math.min(dRet[0], this.xl);
						this.yl = Math.min(dRet[1], this.yl);
						this.xh = Math.max(dRet[2], this.xh);
						this.yh = Math.max(dRet[3], this.yh);
						
						if (log.isLoggable(Level.FINEST))
						{
							log.finest("Rotation angle: "+bufContext.getRotation ());
							log.finest("Search window for rotation: "+xl+","+yl+","+xh+","+yh);
						}
					}
					else
					{
						log.info("Rotated MBR is null. Rotation ignored.");
					}
					
				}
            }
          
			// Built only after all extent changes, because BBOX reads the current xl..yh fields.
			String url = this.constructURL(bufContext);
            
            // Prefix of the WMS server URL
            serverUrlPrefix = def.getServerUrlPrefix();
			try{
			
			  	if ( serverUrlPrefix == null) {
					bufContext.processDataError(null, log,
			                RSBundle.getMsg("MAPVIEWER-01047") + " [" +owner.getName() + "]");
					return 0 ;
				}

				String requestUrl;
				// A prefix with '?' after its first character gets '&' before the query unless it
				// already ends in '&'. Any other prefix gets '?'. For example "wms?key=x" becomes
				// "wms?key=x&VERSION=...".
				if (serverUrlPrefix.indexOf('?') > 0)
					if (!serverUrlPrefix.endsWith("&"))
					{
					 	requestUrl = serverUrlPrefix + "&" + url;
						if (log.isLoggable(Level.FINEST))
					 		log.finest("WMS map url: "+serverUrlPrefix+"&" + url);
					}
					else
					{
					 	requestUrl = serverUrlPrefix + url;
					 	if (log.isLoggable(Level.FINEST))
							log.finest("WMS map url: "+serverUrlPrefix + url);
					}
				else
				{
				 	requestUrl = serverUrlPrefix + "?" + url;
				 	if (log.isLoggable(Level.FINEST))
						log.finest("WMS map url: "+serverUrlPrefix + "?" + url);
				}
	          
				byte[] bData = null;
	            // A negative timeout is clamped to 0, and Thread.join(0) waits without a limit, so
	            // 0 means no timeout.
	            long tmOut = ((WMSMapTheme)owner).getDecorator().getRequestTimeout();
				if (tmOut < 0)
				   tmOut = 0;
				   
	            WMSurlThread wThread = new WMSurlThread(requestUrl);
	            
				wThread.start();
				// When the wait ends before the read finishes, the worker thread keeps running but
				// its result is never read.
				wThread.checkTimeout(tmOut); //allow a http request to return with the specified milli-seconds
	            if ( wThread.isCompleted() )
	            {
					// A null result from ImageUtils.blockingLoad takes the same error path as a
					// timeout.
					bData = wThread.getBinaryData ();
	                this.wmsMap = ImageUtils.blockingLoad (bData);
	            }
				else
				{
					// On timeout, or when the read threw, this message takes the place of the
					// response body, so the log below still has text.
					bData = ("Unable to get WMS response for theme timeout="+tmOut+" miliseconds.").getBytes();
					this.wmsMap = null;
				}
				
                // The placeholder is drawn and the error reported, yet prepareData still returns
                // 1, so the placeholder is what gets displayed.
                if (this.wmsMap == null)
                {
					isErrorImage = true;
					StringBuffer buffError = new StringBuffer();
					buffError.append("Failure accessing WMS theme image");
					buffError.append(":\n");
					buffError.append (new String(bData));

				  	log.severe(buffError.toString());
					initMapImage(bufContext, "Failure accessing WMS theme " +
                                                owner.getName ());
				  	bufContext.processDataError(null, log,
		                RSBundle.getMsg("MAPVIEWER-01048"));
				}
				else
				{
					// The recorded time runs from startTime, so it includes SRID lookup and
					// conversion as well as the HTTP request.
					TopThemeQueries.add(System.currentTimeMillis() -
	                                    startTime,
                                        getTheme().getName (),
                                        getTheme().getDataSourceName(),
                                        serverUrlPrefix, 
                                        "WMS request."
                                        );
                }
            } catch(Exception ee) {
		    	// Any exception while requesting or loading releases the image and skips the
		    	// theme.
		    	this.destroyImage();
				bufContext.processDataError(ee, log, "Exception loading WMS map image");	
			 	return 0;
            }
            
            //Return to original coordinates
            if( needsBackConversion)
			{
				// Converts the request box back to the master SRID so getDataMBR matches the
				// master map. A null result or an exception keeps the converted extent.
				Connection connTemp = null;
				try
				{
					connTemp = DSUtil.getDBConnection(bufContext.getMasterDataSourceName(), bufContext);
					double [] mbrIn = { xl, yl, xh, yh };
					double[] mbrTemp = Util.convertMBR(mbrIn, 
						srid, bufContext.getMasterSRID(), connTemp);
					if (mbrTemp != null)
					{
						this.xl = mbrTemp[0]; this.yl = mbrTemp[1]; 
						this.xh = mbrTemp[2]; this.yh = mbrTemp[3];
					}
					
				}
				catch(Exception e)
        		{
        			// keep the converted extent if the back conversion fails
        		}
        		finally
        		{
					// Closed only when a connection was obtained.
					if (connTemp != null)
			                DSUtil.closeDBConnection(connTemp, bufContext.getMasterDataSourceName());
        		}
        	}
        	
			return 1;
        }
		finally
		{
			// This block is executed when return occurs in the try block .
			wmsMapSensor.stop(start);
		}

    }
    
	@Override
	public void postPreparation(VisContext bufContext) {
		// Nothing
		
	}
    
    @Override
    public StyledFeatureI getStyledFeature(int i) {
        return null;
    }
    
    @Override
    public double[] getDataMBR() {
        // A new array on each call, so callers cannot change the fields through it.
        return new double[] {this.xl,this.yl,this.xh,this.yh};
    }

    @Override
    public StyledFeatureI []getStyledFeatures(){
        return null;
    }
    
    @Override
    public LocalTheme getSelectedFeaturesAsTheme(java.awt.geom.Rectangle2D mbr,
		                                               java.lang.String fileName) {
        return null;
    }
    
    @Override
    public StyledFeatureI []getSelectedFeatures(java.awt.geom.Rectangle2D mbr) {
        return null;
    }

    @Override
    public void destroy() {
	    this.destroyImage();
    }

	@Override
	public void abort() {
        
	}
    
	/**
	 * destroyImage()
	 *
	 * Releases the current map image.
	 *
	 */
	private void destroyImage() {
		// Does nothing when no image is held, so repeated calls from destroy and the error path
		// are harmless.
		if (wmsMap != null)
		{
            ImageUtils.removeImageFromTracker (wmsMap);
			wmsMap.flush();
			wmsMap = null;
		}
	}
	/**
	 * getWMSMap
	 * This method returns image object for displaing
	 */
	public Image getWMSMap(){
		return wmsMap;
	}
	
	/**
	 * initMapImage(VisContext visContext2, String label)
	 *
	 * Creates or reuses a map image of the device window size and draws the label on it.
	 *
	 */
	private void initMapImage(VisContext visContext2, String label) {
		int width = (int)visContext2.getDeviceWindow().getWidth();
		int height = (int)visContext2.getDeviceWindow().getHeight();
		try
		{
			// An existing image of the device-window size is reused. Any other image is released
			// and replaced by an ARGB buffer.
			if (this.wmsMap == null || this.wmsMap.getWidth(null) != width 
				|| this.wmsMap.getHeight(null) != height)
			{
				this.destroyImage();
				this.wmsMap = new BufferedImage(width,height, BufferedImage.TYPE_INT_ARGB);
			}
		}
		catch (java.lang.OutOfMemoryError e)
		{
			log.severe("Out of memory allocating buffer image for wms-map theme "+
                            def.getName());
			// On allocation failure wmsMap stays null, so size reports 0 and nothing is drawn.
			return;
		}
		// A fully transparent fill clears any earlier content before the label is drawn.
		Color uColor = new Color(255, 255, 255, 0);		
		Graphics2D wg = (Graphics2D)wmsMap.getGraphics();
		wg.setColor(uColor);
		wg.fillRect(0,0, wmsMap.getWidth(null), wmsMap.getHeight(null));
		// Write text.
		wg.setFont(new Font("DialogInput", Font.BOLD, 18));
		wg.setColor(Color.RED);
		// The label starts at one tenth of each dimension, e.g. (50, 30) on a 500 by 300 image.
		wg.drawString(label, wmsMap.getWidth(null)/10, wmsMap.getHeight(null)/10);
		
        wg.dispose();
        
	}

	private String constructURL(VisContext bufContext2) {
        StringBuffer returnBuffer = new StringBuffer(1024);
        String wmtVersion = def.getWmtVersion();

		// WMS THEME.
        if ("1.0.0".equalsIgnoreCase(wmtVersion))
        {
            returnBuffer.append("WMTVER="+wmtVersion); 
            returnBuffer.append("&REQUEST=Map");
        }
        else
        {
            returnBuffer.append("VERSION="+wmtVersion); 
            returnBuffer.append("&REQUEST=GetMap");
        }
		

        String srsKey="SRS"; 
        // Only version 1.3.0 names the SRS parameter CRS.
        if (wmtVersion != null && wmtVersion.equalsIgnoreCase("1.3.0"))
			srsKey = "CRS";
        returnBuffer.append("&"+srsKey+"="+def.getSrs());
        returnBuffer.append("&BBOX="+this.xl+","+this.yl+","+this.xh+","+this.yh);
        returnBuffer.append("&WIDTH="+(int)bufContext2.getDeviceWindow().getWidth());
		returnBuffer.append("&HEIGHT="+(int)bufContext2.getDeviceWindow().getHeight());
		String sFormat = def.getFormat();
		// Blanks in the format become '+'. The URL encoding step below keeps '+' as it is.
		returnBuffer.append("&FORMAT="+sFormat.replace(' ', '+'));  /* replace blanks */
		returnBuffer.append("&BGCOLOR="+def.getBgColor()); 

		String transparent = (def.isTransparent()?"TRUE":"FALSE");
		returnBuffer.append("&TRANSPARENT="+transparent);

        log.finer("Added to URL. Version = "+wmtVersion+" "+srsKey+" = "+def.getSrs()+" FORMAT = "+def.getFormat() + " BGCOLOR = "+ def.getBgColor() );
        if (def.getLayers() !=null)
        {
            String tempName;
            String tempLayers[] = def.getLayers();

            returnBuffer.append("&LAYERS=");

			// Layers are joined with commas, blanks turned into '+', e.g. {"a b", "c"} gives
			// "a+b,c".
			for (int nc = 0; nc < tempLayers.length-1; nc++)
            {
				tempName = tempLayers[nc].replace(' ', '+');  /* replace blanks */
				returnBuffer.append(tempName + ",");
            }
            returnBuffer.append( tempLayers[tempLayers.length-1].replace(' ', '+'));
        }

        //Add style parameter
        String tempStyles[] = def.getStyles();
        // STYLES is always sent, with an empty value when no styles are defined.
        returnBuffer.append("&STYLES=");
        if( tempStyles != null && tempStyles.length >0)
        {
            for (int nc = 0; nc < tempStyles.length-1; nc++)
            {
                String tempName = tempStyles[nc].replace(' ', '+');  /* replace blanks */
                returnBuffer.append(tempName + ",");
            }
            returnBuffer.append(tempStyles[ tempStyles.length-1].replace(' ', '+'));
        }

        //Exceptions parameters
        returnBuffer.append("&EXCEPTIONS="+def.getExceptions() );
       
        // Add Vendor Specific paramters if any.
        String tempVsps[][] = def.getVsps();
        if (tempVsps !=null)
        {
            log.finer("Adding VSPs to URL");
            String parName= null;
            String parVal = null;

            // Row 0 holds parameter names and row 1 the matching values by index. The count comes
            // from row 0.
            for( int v=0;v< tempVsps[0].length ; v++)
            {
                parName = tempVsps[0][v];
                parVal = tempVsps[1][v];
                returnBuffer.append("&"+parName+"="+parVal);
                log.finer("Appending &"+parName+"="+parVal);
            }
        }
        else
        {
            log.finer("No VendorSpecificParameters defined");
        }

        String tempRet = returnBuffer.toString();

        // The query string is encoded except its separators '&' and '=' and the '+' written for
        // blanks, for example ',' becomes %2C and '/' becomes %2F. If encoding fails, the
        // unencoded string is returned.
        if (((WMSMapTheme)owner).getUseURLEncoding())
        {
            try{
                return (URLEncoder.encode(tempRet, "UTF-8" ).replace("%26", "&").replace("%3D", "=").replace("%2B", "+"));
            }catch(Exception iee){
                log.severe(iee.getMessage());
                return tempRet;
            }
        }
        else
        {
            return tempRet;
        }
    }
    
    @Override
    public StyledFeatureI getNewStyledFeatureInstance()
    {
        return null;
    }
    
    // True when the map image is an error placeholder
    public boolean isErrorImage(){
       return  isErrorImage;
    }
	
	
	/**
	 * Performs one HTTP read of the request URL off the calling thread, so prepareData can stop
	 * waiting after the timeout.
	 */
	public class WMSurlThread extends Thread
	{
		private String reqstr = null;
		private byte[] data = null;
		/**
		 * Volatile, so the thread waiting in prepareData sees a value written by run. data is
		 * written before the flag becomes true, so a true flag also makes data visible.
		 */
		volatile boolean isCompleted;
	
		public WMSurlThread(String str)
		{
			reqstr = str;
		}
		
		@Override
		public void run()
		{
			// The flag becomes true only after the full response is read. An exception leaves it
			// false and data null.
			isCompleted = false;
			try
			{
	            data = Util.readBinaryFromURL(new URL(reqstr));
				isCompleted = true;
			}catch (Exception e)
			{
				log.warning("Exception in WMS getMap request: "+e.getMessage());
			}
	
		}
		
		public byte[] getBinaryData()
		{
			return data;
		}
		
		public boolean isCompleted()
		{
			return isCompleted;
		}

        public void checkTimeout(long tmOut)
        {
			log.finest("WMS theme timeout value: "+ tmOut +" miliseconds");
            try {
                // Waits at most tmOut milliseconds, and without limit for 0. An interrupt ends the
                // wait early and restores the interrupt status for the caller.
                join(tmOut);
            }catch (InterruptedException ee) { Thread.currentThread().interrupt(); }
        }
	}

    @Override
    public long getMaxFeaturesToBePrepared()
    {
	// No feature limit applies to this producer, and the setter below ignores its argument.
	return -1;
    }

    @Override
    public void setMaxFeaturesToBePrepared(long feature_num)
    {
	;
    }
}
