/*
 * Holds a map universe (name, srid, bounds and zoom levels) with world-extent defaults. loadInfo
 * fills it from a JSON node, and getConfig writes it back under the same keys (dn, srid, bounds,
 * numberOfZoomLevels, zoomLevels), so a config can round-trip. getDefinition gives a shorter
 * unquoted-key form that leaves out the name.
 */
package oracle.mapviewer.template;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

public class TUniverse {
    
    private String name = "default_universe";
    private int srid = 8307;
    private int numberOfZoomLevels = 5;
    private double minX = -180.0;
    private double minY = -90.0;
    private double maxX = 180.0;
    private double maxY = 90.0;
    
    /**
     * Null means no explicit zoom levels, and both writers then leave the zoomLevels key out.
     */
    private double zoomLevels[] = null;
    
    public TUniverse(){
    }
    
    /**
     * Copies each field, and puts the zoom levels into a fresh array so that element changes in
     * one object's array do not reach the other.
     */
    public TUniverse(TUniverse u){
    	name = u.getName();
    	srid = u.getSrid();
    	numberOfZoomLevels = u.numberOfZoomLevels;
    	minX = u.getMinX();
    	minY = u.getMinY();
    	maxX = u.getMaxX();
    	maxY = u.getMaxY();
    	if (u.getZoomLevels() != null){
    		zoomLevels = new double [u.getZoomLevels().length];
    		for (int i=0; i<u.getZoomLevels().length; i++){
    			zoomLevels[i] = u.getZoomLevels()[i];
    		}
    	}
    }

    
    
    public void setSrid(int srid) {
        this.srid = srid;
    }

    public int getSrid() {
        return srid;
    }
    public void setNumberOfZoomLevels(int numberOfZoomLevels) {
        this.numberOfZoomLevels = numberOfZoomLevels;
    }

    public int getNumberOfZoomLevels() {
        return numberOfZoomLevels;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public double getMinX() {
        return minX;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public double getMinY() {
        return minY;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public double getMaxX() {
        return maxX;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    public double getMaxY() {
        return maxY;
    }

    public void loadInfo(JsonNode node){
    	int k=0;
    	// Five slots because getConfig writes srid as a fifth bounds value; only the first four
    	// are read back, and a bounds array longer than five throws
    	// ArrayIndexOutOfBoundsException.
    	double[] bounds = new double[5];
    
    	String dn = node.path("dn").asText();
    	int srid = node.path("srid").asInt();
    	int numberOfZoomLevels = node.path("numberOfZoomLevels").asInt();
    	// bounds is required: get returns null when the key is absent, so calling elements then
    	// throws NullPointerException, whereas a missing dn, srid or numberOfZoomLevels reads as
    	// an empty string or 0.
    	Iterator<JsonNode> it = node.get("bounds").elements();
    	while (it.hasNext())
    		bounds[k++] = it.next().asDouble();
    	
    	if (node.get("zoomLevels") != null){
	    	// Sized by numberOfZoomLevels, so more entries than that count throw and fewer leave
	    	// trailing zeros; for example, a count of 3 with [1.0,2.0] stores [1.0,2.0,0.0].
	    	double[] zoomLevels = new double[numberOfZoomLevels];
	    	k=0;
	    	it = node.get("zoomLevels").elements();
	    	while (it.hasNext())
	    		zoomLevels[k++] = it.next().asDouble();
	    	setZoomLevels(zoomLevels);
    	}
    	
    	// The other fields change only here, after parsing has succeeded; zoomLevels is set above
    	// and keeps an earlier load's value when the key is absent.
    	setName(dn);
    	setSrid(srid);
    	setNumberOfZoomLevels(numberOfZoomLevels);
    	setMinX(bounds[0]);
    	setMinY(bounds[1]);
    	setMaxX(bounds[2]);
    	setMaxY(bounds[3]);
    }
    /**
     * Keys are unquoted, so this is a JavaScript object literal rather than strict JSON; the
     * defaults give {srid:8307,numberOfZoomLevels:5,bounds:[-180.0,-90.0,180.0,90.0,8307]}.
     */
    public String getDefinition(){
    	String def = "{";
    	def += "srid:"+getSrid()+",";
    	def += "numberOfZoomLevels:"+getNumberOfZoomLevels()+",";
    	def += "bounds:["+getMinX()+","+getMinY()+","+getMaxX()+","+getMaxY()+","+getSrid()+"]";
    	if (zoomLevels != null && zoomLevels.length > 0){
	    	def += ",zoomLevels:[";
	    	for (int i=0; i<zoomLevels.length; i++){
		    	if (i==0)
		    		def += zoomLevels[i];
		    	else
		    		def += ","+zoomLevels[i];
	    	}
	    	def += "]";
    	}
    	def += "}";
    	return def;
    }

    /**
     * The tab indents place this object one level inside an enclosing document, and the name goes
     * through TVectorLayer.esc so it is JSON-escaped between its quotes.
     */
    public String getConfig(){
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("\t\t\"dn\":\""+TVectorLayer.esc(name)+"\",\n");
        sb.append("\t\t\"srid\":"+srid+",\n");
        sb.append("\t\t\"bounds\":[");
        sb.append(minX+","+minY+","+maxX+","+maxY+","+srid);
        sb.append("],\n");
     	sb.append("\t\t\"numberOfZoomLevels\":"+numberOfZoomLevels);
       	if (this.zoomLevels != null && this.zoomLevels.length > 0){
	        sb.append(",\n");
       		sb.append("\t\t\"zoomLevels\":[\n");
       		sb.append("\t\t\t" + this.zoomLevels[0]);
       		for (int i=1; i<this.zoomLevels.length; i++){
       			sb.append(",\n");
       			sb.append("\t\t\t" + this.zoomLevels[i]);
       		}
       		sb.append("\n");
       		sb.append("\t\t]");
       	}
        sb.append("\n\t}");
        return sb.toString();    	
    }

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the caller's array itself, and getZoomLevels hands out that same array, so edits made
	 * through either one reach this object.
	 */
	public void setZoomLevels(double[] zoomLevels) {
		this.zoomLevels = zoomLevels;
	}

	public double[] getZoomLevels() {
		return zoomLevels;
	}



}
