/*
 * Turns a JSON response into an array of GeoObjects by streaming through its top-level object with
 * a Jackson parser. Field names are matched without regard to case. 'srs' gives the SRID.
 * 'attr_names' and 'attr_types' are paired into a name-to-type table. Each item of 'features' is
 * handed to GeoJsonParser with that SRID and table, and any other field is skipped whole. These
 * fields must come in that order, or an exception is thrown.
 */
package oracle.maps.util;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class MDSClientUtils {

    /**
     * Parse response from MDS. Returns a list of parsed GeoObjects.
     */
    public static GeoObject[] parseMDSResponse(String data, Layer layer, Rectangle2D bbox) throws Exception {
        JsonParser jp = null;
        JsonFactory f = new JsonFactory();
        jp = f.createJsonParser(data);

        // parse START_OBJECT
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            throw new Exception("Malformed JSON: Invalid start of data");
        }

        // parse attributes
        int srid = -1;
        // Kept apart from srid so that 'features' can check that 'srs' came first, whatever value
        // it held.
        boolean sridRead = false;
        Hashtable<String,String> attrtypes = null;
        ArrayList<String> attrs = null;
        ArrayList<GeoObject> objs = null;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if ("srs".equalsIgnoreCase(fieldName)) {
                // parse layer srid
                srid = jp.getIntValue();
                sridRead = true;
            } else if ("attr_names".equalsIgnoreCase(fieldName)) {
                // parse list of attribute names
                attrs = new ArrayList<>();

                // Each token up to the array end is taken as one name. A null or empty text fails,
                // and the error gives its 1-based position.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    String attrName = jp.getText();
                    if (attrName == null || attrName.isEmpty())
                        throw new Exception("Invalid 'attr_names' item in position " + (attrs.size() + 1));
                    attrs.add(attrName);
                }
            } else if ("attr_types".equalsIgnoreCase(fieldName)) {
                // parse list of attribute types
                if (attrs == null) throw new Exception("Wrong order: Define 'attr_names' before 'attr_types'");
                attrtypes = new Hashtable<>();

                int i = 0;
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    String attrType = jp.getText();
                    if (attrType == null || attrType.isEmpty()) throw new Exception("Invalid 'attr_types' item in position " + (i + 1));

                    String attrName = null;
                    try {
                        // Pairs the i-th type with the i-th name. Running past the end of the
                        // names list becomes a size-mismatch error.
                        attrName = attrs.get(i);
                    } catch (IndexOutOfBoundsException ex) {
                        throw new Exception("Size mismatch: 'attr_types' has more elements than 'attr_names'");
                    }

                    attrtypes.put(attrName, attrType);
                    i++;
                }
                // Catches the opposite mismatch, fewer types than names. Duplicate names also end
                // up here, because the Hashtable then holds fewer entries than the names list.
                if (attrtypes.size() != attrs.size()) throw new Exception("Size mismatch: 'attr_names' has more elements than 'attr_types'");
            } else if ("features".equalsIgnoreCase(fieldName)) {
                // parse the GeoObject array.
                if (!sridRead) throw new Exception("Wrong order: Define 'srs' before 'features'");
                if (attrtypes == null) throw new Exception("Wrong order: Define 'attr_names' and 'attr_types' before 'features'");
                objs = new ArrayList<>();

                int i = 0;
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    AbstractFeature feature = GeoJsonParser.GeoJson2Feature(jp, srid, attrtypes);
                    // Only geometry features get a key: their 0-based position in the array, as a
                    // string. For example, the third feature gets "2".
                    if (feature instanceof GeometryFeature) feature.setKey("" + i);
                    feature.setLayer(layer);
                    objs.add(feature);

                    i++;
                }
            } else jp.skipChildren();
        }

        GeoObject[] ret = null;
        // ret stays null when no 'features' field appeared, so callers get null rather than an
        // empty array.
        if (objs != null) ret = objs.toArray(new GeoObject[objs.size()]);
        return ret;
    }
}
