package oracle.mapviewer.share.ext;

import java.io.Serializable;

import oracle.mapviewer.share.Field;

/**
 * One row of non-spatial data joined to a theme, reached by its key attribute.
 */
public class NSRow implements Serializable
{
    private Field keyAttribute;

    public Field getKeyAttribute() {
        return keyAttribute;
    }
}
