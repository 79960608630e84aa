package oracle.mapviewer.share;

/**
 * A feature as the streaming writers read it: key, geometry and attribute values.
 */
public interface SimpleFeatureI
{
    public String getKey();

    public SimpleGeometry getGeometry();

    public Field[] getAttributes();
}
