/*
 * Describes a theme drawn from a WMS map service: server URL prefix, WMS version, layers, styles,
 * SRS, image format, background colour, exception format, VSPs and optional credentials. setSrs
 * normalizes the SRS string and resolves it to the theme srid, first through the static EPSG2SDO
 * table and then through the database. setExceptions and setWmtVersion keep the exceptions value
 * spelled to match the version: short names for "1.3.0" and MIME types otherwise. The array
 * setters copy each element into a new array. The rendering, labeling, highlight, label-column and
 * distinct-attribute lookups all return null.
 */
package oracle.sdovis.theme;

import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.EPSG2SDO;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.Util;

public class WMSMapThemeDefinition extends ThemeDefinition {
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	String serverUrlPrefix;
	String wmtVersion;
	String srs;
	String format;
	String bgColor;
	String exceptions;

	boolean transparent;
	String[] layers;
	String[] styles;
	String[][] vsps;
	String capabilitiesUrlPrefix = null;
	boolean ignoreAxisOrderCheck = false;

	public void setIgnoreAxisOrderCheck(boolean ignore) {
		ignoreAxisOrderCheck = ignore;
	}
	
    String userName = null;
    String password = null;
    
    
    /**
     * Defaults: WMS 1.1.1, PNG, opaque white background, XML exceptions; the server prefix, SRS
     * and layers stay null until set.
     */
    public WMSMapThemeDefinition() {
		this.wmtVersion = "1.1.1";
		this.format = "image/png";
		this.transparent = false;
		this.bgColor = "0xffffff";
		this.exceptions = "application/vnd.ogc.se_xml";
    }
    
	public WMSMapThemeDefinition(String name, String serverUrlPrefix, String wmtVersion, String[] layers, 
								 String[] styles, String srs, String format, boolean transparent, 
								 String bgColor, String exceptions, String[][] vsps) {
		if (serverUrlPrefix.endsWith("?"))
			this.serverUrlPrefix = serverUrlPrefix.substring(0, serverUrlPrefix.length()-1);
		else
			this.serverUrlPrefix = serverUrlPrefix;

		this.setName(name);
		// The version is set before setExceptions below, because validateExceptions chooses the
		// spelling from it.
		this.wmtVersion = wmtVersion;
		this.transparent = transparent;
		// This constructor sets no dataSource, so for EPSG codes missing from EPSG2SDO the
		// database mapping step is skipped.
		this.setSrs(srs);
		this.bgColor = bgColor;
		
		// A null format becomes "image/png"; any other format is lower-cased.
		if (format == null)
			this.format = "image/png";
		else 
			this.format = format.toLowerCase();
		
		if (layers != null) {
			this.layers = new String[layers.length];
			for (int i = 0; i < layers.length; i++)
				this.layers[i] = new String(layers[i]);
		} else
			this.layers = null;

		if (styles != null) {
			this.styles = new String[styles.length];
			for (int i = 0; i < styles.length; i++)
				this.styles[i] = new String(styles[i]);
		} else
			this.styles = null;

		this.setExceptions(exceptions);
		
		// VSPs are kept only when there are exactly two rows, and unlike setVsps the array is
		// stored without copying.
		if (vsps != null && vsps.length == 2)
			this.vsps = vsps;
		else {
			this.vsps = null;
			log.finer("No VSPs");
		}
	}

    public void setAuthentication(String user, String pass) {
        userName = user;
        password = pass;
    }
    
    public boolean hasAuthentication() {
        return (userName != null && password != null);
    }
    
    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String user) {
        userName = user;
    }
        
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String pwd) {
        password = pwd;
    }

	public void setServerUrlPrefix(String serverUrlPrefix) {
		this.serverUrlPrefix = serverUrlPrefix;
	}

	public String getServerUrlPrefix() {
		return serverUrlPrefix;
	}

	public void setWmtVersion(String wmtVersion) {
		this.wmtVersion = wmtVersion;
		// Revalidates the exceptions value: switching to "1.3.0" turns
		// "application/vnd.ogc.se_inimage" into "INIMAGE".
		validateExceptions();
	}

	public String getWmtVersion() {
		return wmtVersion;
	}

	/**
	 * Same idea as the WFS SRS handling, but without URN parsing and without keeping the original
	 * string. The EPSG2SDO lookup also runs without a dataSource, and an unparsable code sets srid
	 * to 0.
	 */
	public void setSrs(String srs) {
		if (this.srs != null && srs != null) {
			if (this.srs.equalsIgnoreCase(srs))
				return;
		}
		this.srs = srs;

		if (srs != null && 
			(srs.indexOf("epsg.xml") > -1 ||
			 srs.indexOf("#")>-1)) {
            int k = srs.indexOf("#");
			if (k > -1)
				this.srs = "EPSG:" + srs.substring(k + 1, srs.length());
		}
		int i = 0;
		int srid = 0;
		String s = "";
		if (this.srs != null) {
			s = this.srs;
			i = this.srs.indexOf(":");
			if (i > -1)
				s = this.srs.substring(i + 1, this.srs.length());
		
			try {
				srid = Integer.parseInt(s);
			} catch (Exception e) {
				this.srid = 0;
				return ;
			}

			if (this.srs.toUpperCase().indexOf("EPSG:") == -1) 
				this.srid = srid;
			else {
				int oracle_srid = 0;

				String sdo_srs = EPSG2SDO.EPSGtoSDO(String.valueOf(srid));
				if(sdo_srs != null){
					oracle_srid = Integer.parseInt(sdo_srs);
				}
				else{
					
				if(this.dataSource != null) 
					oracle_srid = Util.EPSGsrid_To_Oraclesrid(this.dataSource, srid);
				}
				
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

	public String getSrs() {
		return srs;
	}

	public String getExceptions() {
		return exceptions;
	}

	public void setExceptions(String exceptions) {
		this.exceptions = exceptions;
		validateExceptions();
	}

	/**
	 * Maps the value between the two spellings for the current version. For example, "inimage"
	 * under 1.1.1 becomes "application/vnd.ogc.se_inimage", and under 1.3.0 becomes "INIMAGE".
	 * Unrecognized values become the XML form, and a null value gets the XML default for the
	 * version.
	 */
	private void validateExceptions() {
		if (this.exceptions != null) {
			if (this.wmtVersion != null && this.wmtVersion.equals("1.3.0")) {
				if (exceptions.equalsIgnoreCase("XML") ||
					exceptions.equalsIgnoreCase("INIMAGE") ||
					exceptions.equalsIgnoreCase("BLANK"))
					this.exceptions = this.exceptions.toUpperCase();
				else if (exceptions.equalsIgnoreCase("application/vnd.ogc.se_inimage"))
					this.exceptions = "INIMAGE";
				else if (exceptions.equalsIgnoreCase("application/vnd.ogc.se_blank"))
					this.exceptions = "BLANK";
				else
					this.exceptions = "XML";
			} else {
				if (exceptions.equalsIgnoreCase("application/vnd.ogc.se_xml") ||
					exceptions.equalsIgnoreCase("application/vnd.ogc.se_inimage") ||
					exceptions.equalsIgnoreCase("application/vnd.ogc.se_blank"))
					this.exceptions = this.exceptions.toLowerCase();
				else if (exceptions.equalsIgnoreCase("INIMAGE"))
					this.exceptions = "application/vnd.ogc.se_inimage";
				else if (exceptions.equalsIgnoreCase("BLANK"))
					this.exceptions = "application/vnd.ogc.se_blank";
				else
					this.exceptions = "application/vnd.ogc.se_xml";
			}
		} else
			if (this.wmtVersion != null && wmtVersion.equals("1.3.0"))
				this.exceptions = "XML";
			else
				this.exceptions = "application/vnd.ogc.se_xml";
	}

	public void setFormat(String format) {
		if (format == null)
			this.format = "image/png";
		else 
			this.format = format.toLowerCase();
	}

	public String getFormat() {
		return format;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setLayers(String[] layers) {
		if (layers != null) {
			this.layers = new String[layers.length];
			for (int i = 0; i < layers.length; i++)
				this.layers[i] = new String(layers[i]);
		} else
			this.layers = null;
	}

	public String[] getLayers() {
		return layers;
	}

	public void setStyles(String[] styles) {
		if (styles != null) {
			this.styles = new String[styles.length];
			for (int i = 0; i < styles.length; i++)
				this.styles[i] = new String(styles[i]);
		} else
			this.styles = null;

	}

	public String[] getStyles() {
		return styles;
	}

	public void setVsps(String[][] vsps) {
		if (vsps != null) {
			// Allocates two rows, each as long as the first input row, so the input must have no
			// more than two rows, none longer than the first.
			this.vsps = new String[2][vsps[0].length];
			for (int i = 0; i < vsps.length; i++)
				for (int j = 0; j < vsps[i].length; j++)
					this.vsps[i][j] = new String(vsps[i][j]);
		} else
			this.vsps = null;

	}

	public String[][] getVsps() {
		return vsps;
	}
	
	@Override
	public String getThemeType(){
		return "WMS";
	}

	@Override
	public String getXMLDefinition() {
		return "";
	}

	@Override
	public BasicThemeInfo getBasicThemeInfo() {
		BasicThemeInfo bInfo = new BasicThemeInfo();
 	    bInfo.setName(this.getName());
 	    // The server prefix stands in the base-table slot; there is no key or spatial column.
 	    bInfo.setBaseTable(this.serverUrlPrefix);
 	    bInfo.setType("WMS");
 	    bInfo.setKeyColumn(null);
 	    bInfo.setSrid(this.getSrid());
 	    bInfo.setSpatialColumn(null);
 	    return bInfo;
	}

	@Override
	public String[] getRenderingStyles() {
		return null;
	}

	@Override
	public String[] getLabelingStyles() {
		return null;
	}

	public void setCapabilitiesUrlPrefix(String capabilitiesUrlPrefix) {
		// Stored separately from serverUrlPrefix and never derived from it.
		this.capabilitiesUrlPrefix = capabilitiesUrlPrefix;
	}

	public String getCapabilitiesUrlPrefix() {
		return capabilitiesUrlPrefix;
	}
	
	/**
	 * WMS themes have no highlight styles.
	 * @return null
	 */
	@Override
	public String[] getHighlightStyles() {
		return null;
	}

	/**
	 * WMS themes have no label columns.
	 * @return null
	 */	
	@Override
	public String[] getLabelColumns() {
		return null;
	}
	
	/**
	 * WMS themes have no distinct attribute columns.
	 * @return null
	 */
	@Override
	public Field[] getDistinctAttrColumns() {
		return null;
	}
}
