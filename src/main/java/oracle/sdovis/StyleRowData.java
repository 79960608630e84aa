package oracle.sdovis;

/**
 * The stored values of one style row: name, type name, description, XML definition, image and
 * geometry (as the store holds it: raw bytes or a JSDOGeometry).
 */
public class StyleRowData {
    public String name;
    public String type;
    public String description;
    public String definition;
    public byte[] image;
    public Object geometry;
}
