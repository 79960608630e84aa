package oracle.sdovis.text;

import oracle.mapviewer.share.Field;

/**
 * An annotation text read from a theme's table together with the row's attribute values.
 */
public class AnnotationTextFeature
{
    private AnnotationText annotationText;
    private Field[] attributes;

    public AnnotationTextFeature(AnnotationText annotationText, Field[] attributes)
    {
        this.annotationText = annotationText;
        this.attributes = attributes;
    }

    public AnnotationText getAnnotationTextObject()
    {
        return annotationText;
    }

    public Field[] getAttributes()
    {
        return attributes;
    }
}
