/*
 * Tests whether a field value falls between two optional Field bounds, builds a readable label for
 * that range, and writes it as a RangedBucket XML element.
 */
package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.Field;

/**
 * A bucket for values from low (inclusive) to high (exclusive); a missing bound is open.
 */
public class RangedBucket extends Bucket
{
    private Field low;
    private Field high;

    public RangedBucket(String id, Field low, Field high)
    {
        super(id);
        this.low = low;
        this.high = high;
    }

    public boolean contains(Field value)
    {
        // A null field, or a field holding no value, falls in no bucket, even one with both bounds
        // open.
        if (value == null || value.getValue() == null)
            return false;
        if (low != null && value.compareTo(low) < 0)
            return false;
        // A value equal to high fails here, so it can only belong to a bucket whose low equals it.
        if (high != null && value.compareTo(high) >= 0)
            return false;
        return true;
    }

    public String getBucketLabel()
    {
        if (bucketLabel != null)
            return bucketLabel;
        // A label set on the bucket wins; otherwise an open bound shows as empty, so low 0 with no
        // high gives "0 - ".
        return (low == null ? "" : String.valueOf(low.getValue())) + " - " +
               (high == null ? "" : String.valueOf(high.getValue()));
    }

    public String toXMLString()
    {
        StringBuilder sb = new StringBuilder("<RangedBucket");
        sb.append(commonAttributes());
        // An open bound is written by leaving its attribute out.
        if (low != null)
            sb.append(" low=\"").append(low.getValue()).append("\"");
        if (high != null)
            sb.append(" high=\"").append(high.getValue()).append("\"");
        sb.append("/>\n");
        return sb.toString();
    }
}
