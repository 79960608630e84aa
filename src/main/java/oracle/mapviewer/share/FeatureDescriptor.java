package oracle.mapviewer.share;

/**
 * Describes the attributes the features of a group have: a field per attribute giving its
 * name, display name and type, and the names of the attributes that may not be null.
 */
public interface FeatureDescriptor
{
    public Field[] getAttributeTypes();

    public void setAttributeTypes(Field[] attributeTypes);

    public String[] getNotNullAttributes();

    public void setNotNullAttributes(String[] notNullAttributes);
}
