package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A list of values bound to one binding variable of a query, with the name of the database
 * collection type it is bound as (e.g. MV_STRINGLIST).
 */
public class ArrayParameter implements Serializable
{
    private String typeName;
    private Object[] values;

    public ArrayParameter(String typeName, Object[] values) {
        this.typeName = typeName;
        this.values = values;
    }

    public String getTypeName() {
        return typeName;
    }

    public Object getValue() {
        return values;
    }
}
