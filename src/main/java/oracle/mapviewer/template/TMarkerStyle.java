/*
 * Holds the size, offset, unit and image source of a marker, and renders them as a compact literal
 * (getDefinition) or as quoted-key lines (getConfig). Both outputs apply the same rules for
 * skipping width, height and src.
 */
package oracle.mapviewer.template;

public class TMarkerStyle {
	private double width =16;
	
	private double height =16;
	
	private double xOffset =0;
	
	private double yOffset =0;
	
	private String lengthUnit ="pixel";
	
	private String src;
	
	
	public void setWidth(double width) {
		this.width = width;
	}

	public double getWidth() {
		return width;
	}
	
	public void setHeight(double height) {
		this.height = height;
	}

	public double getHeight() {
		return height;
	}
	
	public void setXOffset(double xOffset) {
		this.xOffset = xOffset;
	}

	public double getXOffset() {
		return xOffset;
	}
	
	public void setYOffset(double yOffset) {
		this.yOffset = yOffset;
	}	

	public double getYOffset() {
		return yOffset;
	}
	
	public void setLengthUnit(String lengthUnit) {
		this.lengthUnit = lengthUnit;
	}

	public String getLengthUnit() {
		return lengthUnit;
	}
	
	public void setSrc(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}
	
	public String getDefinition(){
		TMarkerStyle markerStyle = this;
		String def = "{";
		// Width and height are written together or not at all; width 16 with height 0 writes
		// neither.
		if( markerStyle.getWidth() > 0 && markerStyle.getHeight() > 0 ) {
			def += "width:" + markerStyle.getWidth() + ",";
			def += "height:" + markerStyle.getHeight() + ",";
		}
		// A null src is left out; an empty string is still written as src:"".
		if (markerStyle.getSrc() != null) {
			def += "src:" + "\"" + markerStyle.getSrc() + "\"" + ",";
		}
		def += "xOffset:" + markerStyle.getXOffset() + ",";
		def += "yOffset:" + markerStyle.getYOffset() + ",";
		// lengthUnit comes last and carries no trailing comma, so the literal stays well formed
		// whatever was skipped above.
		def += "lengthUnit:" + "\"" + markerStyle.getLengthUnit() + "\"";
		def += "}";

		return def;
	}
	
	public String getConfig() {
		StringBuilder sb = new StringBuilder();
		
		TMarkerStyle markerStyle = this;
		// The block opens with "{\n" but closes with "\t}" and no newline; TStyle.getConfig writes
		// the "def" key before it and its own closing brace after it.
		sb.append("{\n");
		if (markerStyle.getWidth() > 0 && markerStyle.getHeight() > 0) {
			sb.append("\t\t\"width\":" + markerStyle.getWidth() + ",\n");
			sb.append("\t\t\"height\":" + markerStyle.getHeight() + ",\n");
		}
		if (markerStyle.getSrc() != null) {
			sb.append("\t\t\"src\":" + "\"" + markerStyle.getSrc() + "\"" + ",\n");
		}
		sb.append("\t\t\"xOffset\":" + markerStyle.getXOffset() + ",\n");
		sb.append("\t\t\"yOffset\":" + markerStyle.getYOffset() + ",\n");
		sb.append("\t\t\"lengthUnit\":" + "\"" + markerStyle.getLengthUnit() + "\"\n");
		sb.append("\t}");
		
		return sb.toString();
	}
}
