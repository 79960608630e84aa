package oracle.mapviewer.share.ext;

import java.io.Serializable;

import oracle.mapviewer.share.Field;

/**
 * One feature from a spatial data provider: its geometry and its attributes.
 */
public class SObject implements Serializable
{
    private Object object;
    private Field[] attributes;

    public SObject(Object object, Field[] attributes) {
        this.object = object;
        this.attributes = attributes;
    }

    public Object getObject() {
        return object;
    }

    public Field[] getAtttributes() {
        return attributes;
    }
}
