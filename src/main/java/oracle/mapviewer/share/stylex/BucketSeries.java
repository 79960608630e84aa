package oracle.mapviewer.share.stylex;

import java.io.Serializable;
import java.util.ArrayList;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;

/**
 * The buckets of a bucket style with its default render and label styles. Buckets are either
 * listed one by one or set up as equal ranges between a low and a high value.
 */
public class BucketSeries implements Serializable, Cloneable
{
    private ArrayList buckets = new ArrayList();
    private int scheme = 0;
    private String defaultRenderStyleName = null;
    private String defaultLabelStyleName = null;
    private Object defaultRenderStyle = null;
    private Object defaultLabelStyle = null;
    /** Set while the buckets are the equal ranges made by setupEqualRangedBuckets. */
    private boolean equalRanged = false;
    private double equalLow;
    private double equalHigh;

    public BucketSeries()
    {
    }

    public void add(Bucket b)
    {
        buckets.add(b);
        equalRanged = false;
    }

    public void removeAll()
    {
        buckets.clear();
        equalRanged = false;
    }

    public int size()
    {
        return buckets.size();
    }

    public ArrayList getBuckets()
    {
        return buckets;
    }

    public Bucket getBucket(int index)
    {
        return (Bucket) buckets.get(index);
    }

    public Bucket getBucketById(String id)
    {
        for (Object o : buckets)
            if (((Bucket) o).getId().equals(id))
                return (Bucket) o;
        return null;
    }

    /**
     * Index of the first bucket taking the value, else of a default collection bucket; -1 when
     * none.
     */
    public int getBucketIndex(Field value)
    {
        int def = -1;
        for (int i = 0; i < buckets.size(); i++)
        {
            Bucket b = (Bucket) buckets.get(i);
            if (b.contains(value))
                return i;
            if (def < 0 && b instanceof CollectionBucket && ((CollectionBucket) b).isDefault())
                def = i;
        }
        return def;
    }

    public Bucket getBucket(Field value)
    {
        int i = getBucketIndex(value);
        return i < 0 ? null : (Bucket) buckets.get(i);
    }

    public void setScheme(int scheme)
    {
        this.scheme = scheme;
    }

    /**
     * Replaces the buckets with n ranges of equal width from low to high, with ids "0" to
     * "n-1"; the last range includes high.
     */
    public void setupEqualRangedBuckets(double low, double high, int n)
    {
        buckets.clear();
        double step = (high - low) / n;
        for (int i = 0; i < n; i++)
        {
            double lo = low + i * step;
            double hi = (i == n - 1) ? Math.nextUp(high) : low + (i + 1) * step;
            RangedBucket rb = new RangedBucket("" + i, new Field(lo), new Field(hi));
            rb.setBucketLabel(StyleModel.num(lo) + " - " +
                              StyleModel.num(i == n - 1 ? high : hi));
            buckets.add(rb);
        }
        equalRanged = true;
        equalLow = low;
        equalHigh = high;
    }

    public String getDefaultRenderStyleName()
    {
        return defaultRenderStyleName;
    }

    public void setDefaultRenderStyleName(String name)
    {
        defaultRenderStyleName = name;
    }

    public String getDefaultLabelStyleName()
    {
        return defaultLabelStyleName;
    }

    public void setDefaultLabelStyleName(String name)
    {
        defaultLabelStyleName = name;
    }

    public Object getDefaultRenderStyle()
    {
        return defaultRenderStyle;
    }

    public void setDefaultRenderStyle(Object style)
    {
        defaultRenderStyle = style;
    }

    public Object getDefaultLabelStyle()
    {
        return defaultLabelStyle;
    }

    public void setDefaultLabelStyle(Object style)
    {
        defaultLabelStyle = style;
    }

    /**
     * A copy with its own list of bucket copies.
     */
    public Object clone()
    {
        BucketSeries s;
        try
        {
            s = (BucketSeries) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
        s.buckets = new ArrayList(buckets.size());
        for (Object o : buckets)
            s.buckets.add(((Bucket) o).clone());
        return s;
    }

    /**
     * Names of all styles the buckets refer to.
     */
    public ArrayList getStyleNames()
    {
        ArrayList names = new ArrayList();
        if (defaultRenderStyleName != null)
            names.add(defaultRenderStyleName);
        if (defaultLabelStyleName != null)
            names.add(defaultLabelStyleName);
        for (Object o : buckets)
        {
            Bucket b = (Bucket) o;
            if (b.getRenderStyleName() != null)
                names.add(b.getRenderStyleName());
            if (b.getLabelStyleName() != null)
                names.add(b.getLabelStyleName());
        }
        return names;
    }

    /**
     * The Buckets element: equal ranges as low, high and nbuckets attributes with the style
     * names listed (when every bucket or none names one), otherwise one element per bucket.
     */
    public String toXMLString()
    {
        StringBuilder sb = new StringBuilder("<Buckets");
        if (defaultRenderStyleName != null)
            sb.append(" default_style=\"").append(StyleModel.escape(defaultRenderStyleName)).append("\"");
        if (defaultLabelStyleName != null)
            sb.append(" default_label_style=\"").append(StyleModel.escape(defaultLabelStyleName)).append("\"");
        if (equalRanged && namesComplete(true) && namesComplete(false))
        {
            sb.append(" low=\"").append(StyleModel.num(equalLow));
            sb.append("\" high=\"").append(StyleModel.num(equalHigh));
            sb.append("\" nbuckets=\"").append(buckets.size()).append("\"");
            sb.append(names(true)).append(names(false));
            sb.append("/>\n");
            return sb.toString();
        }
        sb.append(">\n");
        for (Object o : buckets)
            sb.append(((Bucket) o).toXMLString());
        sb.append("</Buckets>\n");
        return sb.toString();
    }

    /**
     * True when all buckets or none have a render (or label) style name, so that the names fit
     * in one list.
     */
    private boolean namesComplete(boolean render)
    {
        int n = 0;
        for (Object o : buckets)
        {
            Bucket b = (Bucket) o;
            if ((render ? b.getRenderStyleName() : b.getLabelStyleName()) != null)
                n++;
        }
        return n == 0 || n == buckets.size();
    }

    private String names(boolean render)
    {
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        for (int i = 0; i < buckets.size(); i++)
        {
            Bucket b = (Bucket) buckets.get(i);
            String n = render ? b.getRenderStyleName() : b.getLabelStyleName();
            if (i > 0)
                sb.append(',');
            if (n != null)
            {
                sb.append(StyleModel.escape(n));
                any = true;
            }
        }
        if (!any)
            return "";
        return (render ? " styles=\"" : " label_styles=\"") + sb + "\"";
    }
}
