package oracle.sdovis.edit.session.layer;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A layer of an edit session: the table and column it edits, its key, the scale from which its
 * features are loaded, named parameters (keySequence, labelColumn, queryCondition...) and how
 * its spatial values are read from and written to the session's XML.
 */
public abstract class EditSessionLayer {

    public static final String GEOMETRY_TYPE = "geometry";
    public static final String ANNOTATION_TYPE = "annotation";
    public static final String TOPOFEATURE_TYPE = "topofeature";

    protected String name;
    protected String baseTable;
    protected String spatialColumn;
    protected String keyColumn;
    protected double liveScale = 0;
    protected Map<String, String> parameters = new HashMap<String, String>();

    /**
     * One of GEOMETRY_TYPE, ANNOTATION_TYPE, TOPOFEATURE_TYPE.
     */
    public abstract String getSpatialType();

    public abstract boolean allowDataLoad();

    public abstract boolean allowGetConflicts();

    /**
     * Reads a spatial value from the element holding it.
     */
    public abstract Object parseElement(Node parentNode) throws Exception;

    public abstract boolean isMyObjectType(Object obj);

    public abstract String object2String(Object obj);

    public abstract Object loadFromDB(Object obj);

    public String getName() {
        return name;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public String getSpatialColumn() {
        return spatialColumn;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public double getLiveScale() {
        return liveScale;
    }

    public String getParameterValue(String name) {
        return parameters.get(name);
    }
}
