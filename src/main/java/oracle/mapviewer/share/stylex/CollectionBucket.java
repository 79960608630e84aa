/*
 * Matches a feature value against a list of Field values and writes that list as the text of a
 * CollectionBucket element, joined by the delimiter. isDefault lets BucketSeries.getBucketIndex
 * fall back to this bucket when no bucket contains the value. When no label is set, the label is
 * built from the values in the same joined form.
 */
package oracle.mapviewer.share.stylex;

import java.util.ArrayList;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;

/**
 * A bucket for a list of values. The value "#DEFAULT#" makes it the bucket of values no other
 * bucket takes.
 */
public class CollectionBucket extends Bucket
{
    public static final String DEFAULT_VALUE = "#DEFAULT#";

    /**
     * getBucketLabel and toXMLString cast every element to Field, so the list must hold only
     * Fields; contains simply skips anything else.
     */
    private ArrayList values;
    private String delimiter = ",";
    private String type = null;
    private boolean keepWhiteSpace = false;

    public CollectionBucket(String id, ArrayList values)
    {
        super(id);
        // A null list becomes empty, so contains is always false and the derived label is "".
        this.values = values != null ? values : new ArrayList();
    }

    public void setDelimiter(String d)
    {
        delimiter = d;
    }

    public void setType(String t)
    {
        type = t;
    }

    public void setKeepWhiteSpace(boolean b)
    {
        keepWhiteSpace = b;
    }

    public boolean isDefault()
    {
        // Compares the string form of each value, so a Field whose value prints as #DEFAULT# marks
        // the bucket as the default.
        for (Object o : values)
            if (o instanceof Field && DEFAULT_VALUE.equals(String.valueOf(((Field) o).getValue())))
                return true;
        return false;
    }

    public boolean contains(Field value)
    {
        if (value == null)
            return false;
        for (Object o : values)
        {
            if (!(o instanceof Field))
                continue;
            Field f = (Field) o;
            // When compareTo does not report a match, the check below falls back to comparing the
            // values as strings.
            if (f.compareTo(value) == 0)
                return true;
            // a text value matches a number of the same text, such as "10" and 10
            if (f.getValue() != null && value.getValue() != null &&
                String.valueOf(f.getValue()).equals(String.valueOf(value.getValue())))
                return true;
        }
        return false;
    }

    public String getBucketLabel()
    {
        if (bucketLabel != null)
            return bucketLabel;
        StringBuilder sb = new StringBuilder();
        // For values 1, 2 and 3 with delimiter ";" the label is "1;2;3"; a null value prints as
        // "null".
        for (int i = 0; i < values.size(); i++)
        {
            if (i > 0)
                sb.append(delimiter);
            sb.append(String.valueOf(((Field) values.get(i)).getValue()));
        }
        return sb.toString();
    }

    public String toXMLString()
    {
        StringBuilder sb = new StringBuilder("<CollectionBucket");
        sb.append(commonAttributes());
        if (type != null)
            sb.append(" type=\"").append(StyleModel.escape(type)).append("\"");
        // The delimiter attribute is always written, even when it is ",", because it says how to
        // split the values in the element text.
        sb.append(" delimiter=\"").append(StyleModel.escape(delimiter)).append("\"");
        if (keepWhiteSpace)
            sb.append(" keep_white_space=\"true\"");
        sb.append(">");
        for (int i = 0; i < values.size(); i++)
        {
            if (i > 0)
                sb.append(delimiter);
            // Each value is escaped, but the delimiter is placed between the values unescaped.
            sb.append(StyleModel.escape(String.valueOf(((Field) values.get(i)).getValue())));
        }
        sb.append("</CollectionBucket>\n");
        return sb.toString();
    }
}
