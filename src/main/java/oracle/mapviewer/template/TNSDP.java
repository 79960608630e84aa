/*
 * Plain holder for an XML string, a key column name and a full-display flag (false by default),
 * with no logic beyond its getters and setters.
 */
package oracle.mapviewer.template;

public class TNSDP {
	
	private String xml;
	
	private String keyColumn;
	
	private boolean fullDisplay=false;

	
	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getXml() {
		return xml;
	}
	
	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}

	public String getKeyColumn() {
		return keyColumn;
	}
	
	public void setFullDisplay(boolean fullDisplay) {
		this.fullDisplay = fullDisplay;
	}

	public boolean isFullDisplay() {
		return fullDisplay;
	}
	
	

}
