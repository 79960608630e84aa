package oracle.lbs.mapcommon;

import java.awt.Color;

/**
 * Container class to hold parameters necessary to request a map style image.
 */
public class StyleImageRequest  {
    
    /**
     * Fields carry no validation; dataSource and styleName stay null until set, and each setter
     * stores its argument as given.
     */
    private String dataSource;
    private String styleName;
    private String xmlString = null;
    /**
     * Unless the setters are called, a request asks for a "png" image of 20 by 20.
     */
    private String format = "png";
    private int w = 20;
    private int h = 20;
    private boolean transparentBg = false;
    /**
     * Null means no background color was set; only setBg changes it.
     */
    private Color bg = null;
    /**
     * Unlike the other fields this one is package-private, so classes in this package can read or
     * write it without the accessors.
     */
    boolean aa = true;

    public StyleImageRequest()
    {
        super();
    }
    
    /**
     * Data source name.
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }
    
    /**
     * Data source name.
     */
    public String getDataSource() {
        return dataSource;
    }

    /**
     * Style name.
     */
    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    /**
     * Style name.
     */
    public String getStyleName() {
        return styleName;
    }

    /**
     * Style source XML string.
     */
    public void setXMLString(String xmlString) {
        this.xmlString = xmlString;
    }

    /**
     * Style source XML string.
     */
    public String getXMLString() {
        return xmlString;
    }

    /**
     * Image format
     * @param format
     */
    public void setFormat(String format) {
		this.format = format;
	}
	
    /**
     * Image format
     * @return
     */
	public String getFormat() {
		return format;
	}
	
    /**
     * Set image width.
     * @param w
     */
    public void setW(int w) {
        // No range check: zero or negative widths are stored as given, and the same holds for
        // setH.
        this.w = w;
    }

    /** 
     * Get image width.
     * @return
     */
    public int getW() {
        return w;
    }

    /**
     * Set image height.
     * @param h
     */
    public void setH(int h) {
        this.h= h;
    }

    /** 
     * Get image height.
     * @return
     */
    public int getH() {
        return h;
    }

	/**
	 * Whether or not to use a transparent background when creating a style image.
	 * @param transparentBg
	 */
    public void setTransparentBg(boolean transparentBg) {
        this.transparentBg = transparentBg;
    }

	/**
	 * Whether or not to use a transparent background when creating a style image.
	 * @return
	 */
    public boolean isTransparentBg() {
        return transparentBg;
    }

	/**
	 * The background color to use on this image.
	 * @param bg
	 */
    public void setBg(Color bg) {
        this.bg = bg;
    }

	/**
	 * The background color to use on this image.
	 * @return
	 */
    public Color getBg() {
        return bg;
    }

	/**
	 * Whether to use anti-aliasing for this image.
	 * @param aa
	 */
    public void setAa(boolean aa) {
        this.aa = aa;
    }

	/**
	 * Whether to use anti-aliasing for this image.
	 * @return
	 */
    public boolean isAa() {
        return aa;
    }

}
