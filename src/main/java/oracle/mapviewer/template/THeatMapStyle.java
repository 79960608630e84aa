/*
 * Holds the settings for one heat map style and renders them as text in two forms. getDefinition
 * builds a compact object literal with unquoted keys. getConfig builds tab-indented lines with
 * quoted keys and no outer braces, so the caller must wrap them. Opacity is kept as a whole-number
 * percentage and divided by 100.0 on output. Each colour stop is written as a quoted hex string,
 * in list order.
 */
package oracle.mapviewer.template;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.style.StyleUtils;

/*
 * The style class to store the information for HeatMap style.
 */
public class THeatMapStyle {
	
	/**
	 * Whole-number percentage with no clamping; the outputs divide by 100.0, so 100 is written as
	 * 1.0 and 75 as 0.75.
	 */
	private int opacity = 100;
	
	private double spotlightRadius = 50;
	
	private String container = "";
	
	private String lengthUnit = "pixel"; // Unit of the radius
	
	/**
	 * Stops are appended through getColorStops().add, so any list passed to setColorStops must be
	 * mutable.
	 */
	private List<HeatMapColor> colorStops = new ArrayList<HeatMapColor>();
	
	public String getDefinition() {
		String def = "{";
		def += "opacity:" + getOpacity() / 100.0 + ",";
		def += "lengthUnit:" + "\"" + getLengthUnit() + "\",";
		def += "spotlightRadius:" + getSpotlightRadius() + ",";
		def += "container:" + "\"" + getContainer() + "\"" + ",";
		def += "colorStops:[";
		for (int i = 0; i < colorStops.size(); i++) {
			// Written as #RRGGBB without alpha, so red becomes #FF0000.
			def += "\"" + StyleUtils.getHexidecimalString(colorStops.get(i).getColor()) + "\"";
			// A comma goes only between items, so an empty list gives [] and one stop gives
			// ["#RRGGBB"].
			if (i < colorStops.size() - 1) {
				def += ",";
			}
		}
		def += "]";
		def += "}";
		return def;
	}
	
	/**
	 * Starts with the "container" key rather than an opening brace and ends after closing "def",
	 * so the result is a fragment that TStyle.getConfig places inside its own braces.
	 */
	public String getConfig(){
		StringBuilder sb = new StringBuilder();
		sb.append("\t\"container\":\"" + getContainer() + "\",\n");
		sb.append("\t\"def\":{\n");
		sb.append("\t\t\"spotlightRadius\":"+getSpotlightRadius()+",\n");
		sb.append("\t\t\"opacity\":"+getOpacity()/100.0+",\n");
		sb.append("\t\t\"colorStops\":[");
		for (int i = 0; i < colorStops.size(); i++) {
			sb.append("\"" + StyleUtils.getHexidecimalString(colorStops.get(i).getColor()) + "\"");
			if (i < colorStops.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("],\n");
		sb.append("\t\t\"lengthUnit\":\"" + getLengthUnit() + "\"\n");
		sb.append("\t}\n");
		return sb.toString();
	}
 
	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getOpacity() {
		return opacity;
	}
	
	public void setSpotlightRadius(double spotlightRadius) {
		this.spotlightRadius = spotlightRadius;
	}

	public double getSpotlightRadius() {
		return spotlightRadius;
	}
	
	public void setContainer(String container) {
		this.container = container;
	}

	public String getContainer() {
		return container;
	}
	
	public void setLengthUnit(String lengthUnit) {
		this.lengthUnit = lengthUnit;
	}

	public String getLengthUnit() {
		return lengthUnit;
	}
	
	public void setColorStops(List<HeatMapColor> colorStops) {
		this.colorStops = colorStops;
	}

	public List<HeatMapColor> getColorStops() {
		return colorStops;
	}
	
	
	/**
	 * Inner class to store the color stop for Heatmap
	 */
	public class ColorStop{
		private Color color; // color stop in the color style
		
		/**
		 * With no argument the stop defaults to opaque white.
		 */
		ColorStop(){
			this.color=new Color(255,255,255);
		}
		
	    ColorStop(Color col){
	    	this.color=col;
		}
	    
		public void setColor(Color color) {
			this.color = color;
		}
		public Color getColor() {
			return color;
		}
	}
	
}
