package oracle.mapviewer.share.stylex;

import java.io.Serializable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;

/**
 * One bucket of a bucket style: an id, a label, and the styles (by name and, once resolved, as
 * objects of the renderer) used for features whose value falls into it.
 */
public abstract class Bucket implements Serializable, Cloneable
{
    protected String id;
    protected String bucketLabel = null;
    protected String renderStyleName = null;
    protected String labelStyleName = null;
    protected Object renderStyle = null;
    protected Object labelStyle = null;

    protected Bucket(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    /**
     * True when the value falls into this bucket.
     */
    public abstract boolean contains(Field value);

    /**
     * The XML element of this bucket inside a Buckets element.
     */
    public abstract String toXMLString();

    public String getBucketLabel()
    {
        return bucketLabel;
    }

    public void setBucketLabel(String label)
    {
        bucketLabel = label;
    }

    public String getRenderStyleName()
    {
        return renderStyleName;
    }

    public void setRenderStyleName(String name)
    {
        renderStyleName = name;
    }

    public String getLabelStyleName()
    {
        return labelStyleName;
    }

    public void setLabelStyleName(String name)
    {
        labelStyleName = name;
    }

    public Object getRenderStyle()
    {
        return renderStyle;
    }

    public void setRenderStyle(Object style)
    {
        renderStyle = style;
    }

    public Object getLabelStyle()
    {
        return labelStyle;
    }

    public void setLabelStyle(Object style)
    {
        labelStyle = style;
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    /**
     * The label, style and label style attributes common to both kinds of bucket.
     */
    protected String commonAttributes()
    {
        StringBuilder sb = new StringBuilder();
        if (bucketLabel != null)
            sb.append(" label=\"").append(StyleModel.escape(bucketLabel)).append("\"");
        if (renderStyleName != null)
            sb.append(" style=\"").append(StyleModel.escape(renderStyleName)).append("\"");
        if (labelStyleName != null)
            sb.append(" label_style=\"").append(StyleModel.escape(labelStyleName)).append("\"");
        return sb.toString();
    }
}
