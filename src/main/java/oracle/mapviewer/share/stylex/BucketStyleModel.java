package oracle.mapviewer.share.stylex;

/**
 * Model of a bucket style: a style (and label style) per bucket of attribute values.
 */
public class BucketStyleModel extends AbstractBucketStyleModel
{
    public BucketStyleModel()
    {
        super();
    }

    public BucketStyleModel(BucketSeries buckets)
    {
        super(buckets);
    }

    public String toXMLString()
    {
        return toXMLString("BucketStyle", null, null);
    }
}
