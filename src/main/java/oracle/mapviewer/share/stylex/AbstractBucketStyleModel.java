package oracle.mapviewer.share.stylex;

import java.util.ArrayList;

import oracle.mapviewer.share.style.StyleModel;

/**
 * Base of the ADVANCED style models made of buckets. The definition is an AdvancedStyle
 * element holding one element named by the kind of style, which holds the Buckets element.
 */
public abstract class AbstractBucketStyleModel extends StyleModel
{
    protected BucketSeries bucketSeries;

    protected AbstractBucketStyleModel()
    {
        bucketSeries = new BucketSeries();
    }

    protected AbstractBucketStyleModel(BucketSeries buckets)
    {
        bucketSeries = buckets != null ? buckets : new BucketSeries();
    }

    public int getType()
    {
        return 9;
    }

    public BucketSeries getBucketSeries()
    {
        return bucketSeries;
    }

    public String[] getStyleDependency()
    {
        ArrayList names = bucketSeries.getStyleNames();
        return names.isEmpty() ? null : (String[]) names.toArray(new String[names.size()]);
    }

    public Object clone()
    {
        AbstractBucketStyleModel m = (AbstractBucketStyleModel) super.clone();
        m.bucketSeries = (BucketSeries) bucketSeries.clone();
        return m;
    }

    /**
     * The AdvancedStyle document with the element of the given name, its attributes (each
     * starting with a space), any elements before the buckets, and the buckets.
     */
    protected String toXMLString(String element, String attributes, String content)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" ?>\n<AdvancedStyle>\n<").append(element);
        sb.append(attributes == null ? "" : attributes).append(">\n");
        if (content != null)
            sb.append(content);
        sb.append(bucketSeries.toXMLString());
        sb.append("</").append(element).append(">\n</AdvancedStyle>");
        return sb.toString();
    }
}
