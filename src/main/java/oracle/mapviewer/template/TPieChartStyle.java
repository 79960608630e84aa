/*
 * Holds the settings for one pie chart style and its ordered list of slices, and renders them as a
 * compact definition literal or as a config fragment. The maximum pixel radius is kept no smaller
 * than the minimum by both its setter and its getter. Slice order in the list fixes the order of
 * headers and colours in both outputs.
 */
package oracle.mapviewer.template;

import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.style.StyleUtils;

/*
 * The style class to store the information for PieChart style.
 */
public class TPieChartStyle {
	
	private double radius = 50;
	
	private String lengthUnit = "pixel"; // Unit of the radius
	
	/**
	 * These two bounds form the pixel range for the radius; max is clamped up to min whenever it
	 * is set or read.
	 */
	private int minPixelRadius = 0;
	
	private int maxPixelRadius = 5000;
		
	private List<BarSlice> sliceList = new ArrayList<BarSlice>(); 
	
	
	/**
	 * check whether the bar/pie slice is contained in the bar/pie chart
	 */
	public boolean isSliceInChart(String header){
		for(int i=0; i<sliceList.size(); i++)
		{
			if(sliceList.get(i).getHeader().equals(header))
				return true;
		}
		return false;
	}
	
	
	public void setRadius(double radius) {
		this.radius = radius;
	}

	public double getRadius() {
		return radius;
	}
	
	public void setLengthUnit(String lengthUnit) {
		this.lengthUnit = lengthUnit;
	}

	public String getLengthUnit() {
		return lengthUnit;
	}
	
	public void setMinPixelRadius(int minPixelRadius) {
		this.minPixelRadius = minPixelRadius;
	}

	public int getMinPixelRadius() {
		return minPixelRadius;
	}
	
	public void setMaxPixelRadius(int maxPixelRadius) {
		// Clamps against the current minimum, so the order of calls matters: with min 10, a call
		// of setMaxPixelRadius(5) stores 10.
		this.maxPixelRadius = Math.max(maxPixelRadius, minPixelRadius);
	}

	public int getMaxPixelRadius() {
		// Clamps again because the minimum may have risen after max was set: with the default max
		// 5000, raising min to 6000 makes this return 6000 and store it.
		this.maxPixelRadius = Math.max(this.maxPixelRadius, minPixelRadius);
		return maxPixelRadius;
	}
	
	public void setSliceList(List<BarSlice> sliceList) {
		this.sliceList = sliceList;
	}

	public List<BarSlice> getSliceList() {
		return sliceList;
	}
	
	/**
	 * The name is inserted without escaping.
	 */
	public String getDefinition(String name){
		TPieChartStyle pieChartStyle = this;
		List<BarSlice> sliceList = pieChartStyle.getSliceList();
		
		String def = "{";
		def += "info:{";
		def += "styleName:" + "\"" + name + "\",";
		def += "radius:" + pieChartStyle.getRadius() + ",";
		def += "lengthUnit:" + "\"" + pieChartStyle.getLengthUnit() + "\",";
		
		def += "radiusPixelRange:{";
		def += "min:" + pieChartStyle.getMinPixelRadius() + ",";
		def += "max:" + pieChartStyle.getMaxPixelRadius();
		def += "}";
		
		def += "},";
		
		def += "slices:{";
		def += "sliceHeaders:[";
		// The header and colour loops walk the same list, so sliceHeaders[i] and sliceColors[i]
		// describe the same slice.
		for (int i = 0; i < sliceList.size(); i++) {
			if (i == 0) {
				def += "\"" + sliceList.get(i).getHeader() + "\"";
			} else {
				def += ",\"" + sliceList.get(i).getHeader() + "\"";
			}
		}	
		def += "],";

		def += "sliceColors:[";
		for (int i = 0; i < sliceList.size(); i++) {
			String hex = StyleUtils.getHexidecimalString(sliceList.get(i).getColor());
			if (i == 0) {
				def += "\"" + hex + "\"";
			} else {
				def += ",\"" + hex + "\"";
			}
		}	
		def += "]";
		
		def += "}";
		def += "}";
		return def;
	}
	
	/**
	 * The first brace opened here is closed by "\t},\n", then "pieArr" follows at the caller's
	 * level, so in TStyle output the slices sit beside "def" rather than inside it.
	 */
	public String getConfig(String name){
		TPieChartStyle pieChartStyle = this;
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("{\n");
		sb.append("\t\t\"styleName\":"+"\"" + TVectorLayer.esc(name) + "\",\n");
		sb.append("\t\t\"radius\":" + pieChartStyle.getRadius() + ",\n");
		sb.append("\t\t\"lengthUnit\":" + "\"" + pieChartStyle.getLengthUnit() + "\",\n");
		
		sb.append("\t\t\"radiusPixelRange\":{\n");
		sb.append("\t\t\t\"min\":" + pieChartStyle.getMinPixelRadius() + ",\n");
		// No comma or newline follows max; the next append supplies the closing brace of
		// radiusPixelRange.
		sb.append("\t\t\t\"max\":" + pieChartStyle.getMaxPixelRadius());
		sb.append("\t\t}\n");
		
		sb.append("\t},\n");
		
		sb.append("\t\"pieArr\":[");
		// Each slice formats its own entry, and a comma-newline goes only between entries.
		for (int i = 0; i < sliceList.size(); i++) {
			if(i > 0) sb.append(",\n");
			sb.append("\t\t" + sliceList.get(i).getConfig());
		}
		sb.append("\n\t]");
		return sb.toString();
	}
}
