/*
 * Holds one style read from a JSON node, with a display name, a type string and seven sub-style
 * objects, each created up front. loadInfo reads "dn" and "type", and the type selects the single
 * loader that fills the matching sub-style. The others keep their defaults. getStyleDefinition and
 * getConfig dispatch on the same type strings to pick which sub-style renders. Colour values are
 * parsed as "#RRGGBB" by dropping the first character and reading the rest as hex. The bar, pie
 * and heat map loaders append to lists, so calling loadInfo twice on one instance repeats those
 * entries.
 */
package oracle.mapviewer.template;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.util.Iterator;

/*
 * This class is to store the style information loaded from JSON.
 */
public class TStyle {
	private String name = "";
	
	/*type:
	 * color: Color style
	 * marker: Marker style
	 * color_animation: Color animation style
	 * pulse_animation: Pulse animation style
	 * heat_map: HeatMap style
	 * bar_chart: Bar chart style
	 * pie_chart: Pie chart style
	 */
	private String type = ""; 
	
	/**
	 * Every sub-style is non-null from the start, so the definition helpers below return null only
	 * if a setter was given null.
	 */
	private TColorStyle colorStyle = new TColorStyle();
	
	private TMarkerStyle markerStyle = new TMarkerStyle();
	
	private TAnimationPulseStyle animationPulseStyle = new TAnimationPulseStyle();
	
	private TAnimationColorStyle animationColorStyle = new TAnimationColorStyle();
	
	private TBarChartStyle barChartStyle = new TBarChartStyle();
	
	private TPieChartStyle pieChartStyle = new TPieChartStyle();
	
	private THeatMapStyle heatMapStyle = new THeatMapStyle();
	
	
	/**
	 * Load the JSON to the style information
	 * @param node: the JSON node for the style
	 */
	public void loadInfo(JsonNode node) {
		// path().asText() yields an empty string for a missing key, so a node without "type"
		// matches no branch and loads nothing beyond the name.
		name = node.path("dn").asText();        /*dn: display name*/
		type = node.path("type").asText();      /*type: style type*/
		if (type.equals("color")) {
			loadColorInfo(node);
		} else if(type.equals("marker")) {
			loadMarkerInfo(node);
		} else if(type.equals("pulse_animation")) {
			loadPulseAnimationInfo(node);
		} else if(type.equals("color_animation")) {
			loadColorAnimationInfo(node);
		} else if(type.equals("bar_chart")) {
			loadBarChartInfo(node);
		} else if(type.equals("pie_chart")) {
			loadPieChartInfo(node);
		} else if(type.equals("heat_map")) {
			loadHeatMapInfo(node);
		}
	}
	
	// color style info
	private void loadColorInfo(JsonNode node) {
		// get() returns null for an absent key, so each setting is overwritten only when present
		// and otherwise keeps the sub-style's default.
		if (node.get("def") != null) {
			if (node.get("def").get("fill") != null) {
				// "#3366cc" becomes "3366CC" after substring(1) and upper-casing, parses to
				// 3368652 (0x3366CC) and gives an opaque Color; text that is not hex throws
				// NumberFormatException.
				colorStyle.setFillColor(new Color(Integer.parseInt(node.path("def").path("fill").asText().substring(1).toUpperCase(), 16)));
			}
			if (node.get("def").get("stroke") != null) {
				colorStyle.setStrokeColor(new Color(Integer.parseInt(node.path("def").path("stroke").asText().substring(1).toUpperCase(), 16)));
			}
			if (node.get("def").get("fillOpacity") != null) {
				// A fraction becomes a truncated percentage: 0.75 gives 75 and 0.333 gives 33.
				colorStyle.setFillOpacity((int)(node.path("def").path("fillOpacity").asDouble()*100));
			}
			if (node.get("def").get("strokeOpacity") != null) {
				colorStyle.setStrokeOpacity((int)(node.path("def").path("strokeOpacity").asDouble()*100));
			}
			if (node.get("def").get("strokeThickness") != null) {
				colorStyle.setStrokeThickness(node.path("def").path("strokeThickness").asDouble());
			}
		}
	}
	
	// marker style info
	private void loadMarkerInfo(JsonNode node) {
		if (node.get("def") != null) {
			if (node.get("def").get("width") != null) {
				markerStyle.setWidth(node.path("def").path("width").asDouble());
			}
			if (node.get("def").get("height") != null) {
				markerStyle.setHeight(node.path("def").path("height").asDouble());
			}
			if (node.get("def").get("xOffset") != null) {
				markerStyle.setXOffset(node.path("def").path("xOffset").asDouble());
			}
			if (node.get("def").get("yOffset") != null) {
				markerStyle.setYOffset(node.path("def").path("yOffset").asDouble());
			}
			if (node.get("def").get("lengthUnit") != null) {
				markerStyle.setLengthUnit(node.path("def").path("lengthUnit").asText());
			}
			if (node.get("def").get("src") != null) {
				markerStyle.setSrc(node.path("def").path("src").asText());
			}
		}
	}
	
	// color animation style info
	private void loadColorAnimationInfo(JsonNode node) {
		// Unlike the other loaders, colour animation reads its keys from the top level of the
		// node, not from "def", and keeps the colours as strings.
		if (node.get("beginColor") != null) {
			animationColorStyle.setBeginColor(node.path("beginColor").asText());
		}
		if (node.get("endColor") != null) {
			animationColorStyle.setEndColor(node.path("endColor").asText());
		}
		if (node.get("duration") != null) {
			animationColorStyle.setDuration(node.path("duration").asInt());
		}
		if (node.get("movingDashLine") != null) {
			animationColorStyle.setMovingDashLine(node.path("movingDashLine").asBoolean());
		}
	}
	
	// pulse animation style info
	private void loadPulseAnimationInfo(JsonNode node) {
		if (node.get("def") != null) {
			if (node.get("def").get("beginSize") != null) {
				animationPulseStyle.setBeginSize(node.path("def").path("beginSize").asDouble());
			}
			if (node.get("def").get("endSize") != null) {
				animationPulseStyle.setEndSize(node.path("def").path("endSize").asDouble());
			}
			if (node.get("def").get("duration") != null) {
				animationPulseStyle.setDuration(node.path("def").path("duration").asInt());
			}
			if (node.get("def").get("stroke") != null) {
				animationPulseStyle.setStrokeColor(new Color(Integer.parseInt(node.path("def").path("stroke").asText().substring(1).toUpperCase(), 16)));
			}
		}
	}
	
	// HeatMap style info
	private void loadHeatMapInfo(JsonNode node) {
		// "container" is read from the top level, and the remaining keys are read from "def".
		if (node.get("container") != null) {
			heatMapStyle.setContainer(node.path("container").asText());
		}
		if (node.get("def") != null) {
			if (node.get("def").get("opacity") != null) {
				heatMapStyle.setOpacity((int)(node.path("def").path("opacity").asDouble()*100));
			}
			if (node.get("def").get("lengthUnit") != null) {
				heatMapStyle.setLengthUnit(node.path("def").path("lengthUnit").asText());
			}
			
			// The input key is spotLightRadius with a capital L, while THeatMapStyle writes
			// spotlightRadius.
			if (node.get("def").get("spotLightRadius") != null) {
				heatMapStyle.setSpotlightRadius(node.path("def").path("spotLightRadius").asDouble());
			}
			
			if (node.get("def").get("colorStops") != null) {
				// Each array element is read as text and parsed as hex, and stops are added after
				// any already in the list.
				Iterator<JsonNode> it = node.get("def").get("colorStops").elements();
				while (it.hasNext()) {
					String col = it.next().asText();
					HeatMapColor hmc = new HeatMapColor(new Color(Integer.parseInt(col.substring(1).toUpperCase(), 16)) );
					heatMapStyle.getColorStops().add(hmc);
				}
			}
		}
	}
	
	// bar chart style info
	private void loadBarChartInfo(JsonNode node) {
		if (node.get("def") != null) {
			if (node.get("def").get("width") != null) {
				barChartStyle.setWidth(node.path("def").path("width").asDouble());
			}
			if (node.get("def").get("height") != null) {
				barChartStyle.setHeight(node.path("def").path("height").asDouble());
			}
			if (node.get("def").get("lengthUnit") != null) {
				barChartStyle.setLengthUnit(node.path("def").path("lengthUnit").asText());
			}
			
			// Within the range, min is applied before max.
			if (node.get("def").get("lengthPixelRange") != null) {
				JsonNode prNode = node.get("def").get("lengthPixelRange");
				if (prNode.get("min") != null) {
					barChartStyle.setMinPixelLength(prNode.path("min").asInt());
				}
				if (prNode.get("max") != null) {
					barChartStyle.setMaxPixelLength(prNode.path("max").asInt());
				}
			}
			
		}
		// "barArr" sits at the top level of the node; each entry supplies a name and a "#RRGGBB"
		// colour, added in array order.
		if (node.get("barArr") != null) {
			Iterator<JsonNode> it = node.get("barArr").elements();
			while (it.hasNext()) {
				JsonNode baNode = it.next();
				barChartStyle.getBarList().add(new BarSlice(
						baNode.path("name").asText(),
						new Color(Integer.parseInt(baNode.path("color").asText().substring(1).toUpperCase(),16))
						));
			}
		}
	}
	
	// pie chart style info
	private void loadPieChartInfo(JsonNode node) {
		if (node.get("def") != null) {
			if (node.get("def").get("radius") != null) {
				pieChartStyle.setRadius(node.path("def").path("radius").asDouble());
			}
			if (node.get("def").get("lengthUnit") != null) {
				pieChartStyle.setLengthUnit(node.path("def").path("lengthUnit").asText());
			}
			
			// Min is set before max, so setMaxPixelRadius clamps against the new minimum: min 20
			// with max 10 stores max 20.
			if (node.get("def").get("radiusPixelRange") != null) {
				JsonNode rprNode = node.get("def").get("radiusPixelRange");
				if (rprNode.get("min") != null) {
					pieChartStyle.setMinPixelRadius(rprNode.path("min").asInt());
				}
				if (rprNode.get("max") != null) {
					pieChartStyle.setMaxPixelRadius(rprNode.path("max").asInt());
				}
			}
		}
		
		// Slices are appended in array order, and that order fixes the header and colour order in
		// the pie chart outputs.
		if (node.get("pieArr") != null) {
			Iterator<JsonNode> it = node.get("pieArr").elements();
			while (it.hasNext()) {
				JsonNode paNode = it.next();
				pieChartStyle.getSliceList().add(new BarSlice(
						paNode.path("name").asText(), 
						new Color(Integer.parseInt(paNode.path("color").asText().substring(1).toUpperCase(),16)
						)));
			}
		}
	}
	
	/**
	 * Get the style definition
	 * @return String
	 */
	public String getStyleDefinition() {
		// An unrecognised type falls through every branch and returns the empty string.
		String def = "";
		if (getType().equals("color")) {
			def = colorStyleDefinition();
		} else if(getType().equals("marker")) {
			def = markerStyleDefinition();
		} else if(getType().equals("pulse_animation")) {
			def = pulseAnimationStyleDefinition();
		} else if(getType().equals("color_animation")) {
			def = colorAnimationStyleDefinition();
		} else if(getType().equals("bar_chart")) {
			def = barChartStyleDefinition();
		} else if(getType().equals("pie_chart")) {
			def = pieChartStyleDefinition();
		} else if(getType().equals("heat_map")) {
			def = heatMapDefinition();
		}
		return def;
	}
	
	// get color style definition
	private String colorStyleDefinition(){
		if(colorStyle != null){
			return colorStyle.getDefinition();
		}
		return null;
	}
	
	// get marker style definition
	public String markerStyleDefinition(){
		if(markerStyle != null){
			return markerStyle.getDefinition();
		}
		return null;
	}
	
	// get pulse animation style definition
	public String pulseAnimationStyleDefinition(){
		if(animationPulseStyle != null){
			return animationPulseStyle.getDefinition();
		}
		return null;
	}
	
	// get color animation style definition
	public String colorAnimationStyleDefinition(){
		if(animationColorStyle != null){
			return animationColorStyle.getDefinition();
		}
		return null;
	}
	
	// get barchart style defintion
	public String barChartStyleDefinition(){
		if(barChartStyle != null){
			// The bar and pie definitions embed the style's display name; the other types need
			// none.
			return barChartStyle.getDefinition(getName());
		}
		return null;
	}
	
	// get piechart style defintion
	public String pieChartStyleDefinition(){
		if(pieChartStyle != null){
			return pieChartStyle.getDefinition(getName());
		}
		return null;
	}
	
	// get Heatmap style definition
	public String heatMapDefinition(){
		if(heatMapStyle != null){
			return heatMapStyle.getDefinition();
		}
		return null;
	}
	
	/**
	 * Writes "dn" and "type", then one sub-style chosen by type. Heat map and colour animation
	 * append their fragments without a "def" key prefix; the other types get "\t\"def\":" before
	 * their block.
	 */
	public String getConfig() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		// The name is escaped through TVectorLayer.esc, but the type is written as is.
		sb.append("\t\"dn\":"+"\""+TVectorLayer.esc(name)+"\",\n");
		sb.append("\t\"type\":"+"\""+type+"\",\n");
		
		if(type.equals("color_animation")){
			sb.append(animationColorStyle.getConfig());
		}else if (type.equals("pulse_animation")){
			sb.append("\t\"def\":"+animationPulseStyle.getConfig());
		}else if(type.equals("color")){
			sb.append("\t\"def\":" + colorStyle.getConfig());
		}else if(type.equals("marker")){
			sb.append("\t\"def\":" + markerStyle.getConfig());
		}else if(type.equals("bar_chart")){
			sb.append("\t\"def\":" + barChartStyle.getConfig(name));
		}else if(type.equals("pie_chart")){
			sb.append("\t\"def\":" + pieChartStyle.getConfig(name));
		}else if(type.equals("heat_map")){
			sb.append(heatMapStyle.getConfig());
		}else{
			// Any other type, including an empty one, gets an empty "def" object so the output
			// still has that key.
			sb.append("\t\"def\":{}\n");
		}
		
		sb.append("}");
		return sb.toString();
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public void setType(String type) {
		this.type = type;
	}
    
	// get the style type
	public String getType() {
		return type;
	}
	
	/**
	 * Each predicate compares the exact lower-case type string, so "Color" matches none of them.
	 */
	public boolean isColor(){
		return type.equals("color");
	}
	
	public boolean isMarker(){
		return type.equals("marker");
	}
	
	public boolean isColorAnimation(){
		return type.equals("color_animation");
	}
	
	public boolean isPulseAnimation(){
		return type.equals("pulse_animation");
	}
	
	public boolean isHeatMap(){
		return type.equals("heat_map");
	}
	
	public boolean isBarChart(){
		return type.equals("bar_chart");
	}
	
	public boolean isPieChart(){
		return type.equals("pie_chart");
	}

	public void setColorStyle(TColorStyle colorStyle) {
		this.colorStyle = colorStyle;
	}

	public TColorStyle getColorStyle() {
		return colorStyle;
	}
	
	public void setMarkerStyle(TMarkerStyle markerStyle) {
		this.markerStyle = markerStyle;
	}

	public TMarkerStyle getMarkerStyle() {
		return markerStyle;
	}
	
	public void setAnimationPulseStyle(TAnimationPulseStyle animationPulseStyle) {
		this.animationPulseStyle = animationPulseStyle;
	}

	public TAnimationPulseStyle getAnimationPulseStyle() {
		return animationPulseStyle;
	}
	
	public void setAnimationColorStyle(TAnimationColorStyle animationColorStyle) {
		this.animationColorStyle = animationColorStyle;
	}

	public TAnimationColorStyle getAnimationColorStyle() {
		return animationColorStyle;
	}
	
	public void setBarChartStyle(TBarChartStyle barChartStyle) {
		this.barChartStyle = barChartStyle;
	}

	public TBarChartStyle getBarChartStyle() {
		return barChartStyle;
	}
	
	public void setPieChartStyle(TPieChartStyle pieChartStyle) {
		this.pieChartStyle = pieChartStyle;
	}

	public TPieChartStyle getPieChartStyle() {
		return pieChartStyle;
	}
	
	public void setHeatMapStyle(THeatMapStyle heatMapStyle) {
		this.heatMapStyle = heatMapStyle;
	}

	public THeatMapStyle getHeatMapStyle() {
		return heatMapStyle;
	}
	
}
