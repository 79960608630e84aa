package oracle.sdovis.util.wfs110;

/**
 * The metadata link of a feature type. Created with each feature type; the capabilities reader
 * does not fill it yet.
 */
public class MetadataURL
{
    public MetadataURL()
    {
    }
}
