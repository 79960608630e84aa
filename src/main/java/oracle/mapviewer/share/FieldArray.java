package oracle.mapviewer.share;

/**
 * A field holding an array of values (for example an SDO_LIST_TYPE column), kept as their
 * texts together with the element type name ("double" or "string").
 */
public class FieldArray extends Field
{
    private String elementType;

    public FieldArray(String[] values, String elementType) {
        this.value = values;
        this.elementType = elementType;
    }

    public String[] toStringArray() {
        return (String[])value;
    }

    public boolean isArray() {
        return true;
    }

    public String getShortJavaTypeName() {
        return (elementType == null) ? "string" : elementType.toLowerCase();
    }

    public String toString() {
        return (value == null) ? "" : String.join(",", (String[])value);
    }
}
