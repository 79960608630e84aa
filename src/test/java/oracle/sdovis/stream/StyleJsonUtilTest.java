/*
 * Builds the JSON descriptor of the built-in point cluster style, reads it back, and checks its
 * buckets and the marker style listed with it.
 */
package oracle.sdovis.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;

import oracle.sdovis.BuiltinStyles;
import oracle.sdovis.StyleCache;

import org.junit.jupiter.api.Test;

class StyleJsonUtilTest {

    @Test
    void variableMarkerDescriptorListsItsBuckets() throws Exception {
        StyleCache cache = new StyleCache("test", 10);
        // Puts the built-in circle marker style into the cache that is handed to the conversion.
        cache.put(BuiltinStyles.circleMarkerStyleName, BuiltinStyles.circleMarkerStyle);
        String json = StyleJsonUtil.varirableMarkerStyleToJSON(BuiltinStyles.getPointClusterStyle(), "CLUSTER", cache);

        // Allows unquoted field names, which strict JSON forbids.
        JsonMapper mapper = JsonMapper.builder().enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES).build();
        // The output is wrapped in brackets and read as an array, whose element 0 is the variable
        // marker and element 1 a marker style.
        JsonNode styles = mapper.readTree("[" + json + "]");
        JsonNode buckets = styles.get(0).get("buckets");
        assertEquals(6, buckets.size());
        // Bucket 1, the second, is labelled 10-50.
        assertEquals("10-50", buckets.get(1).get("label").asText());
        assertEquals("marker", styles.get(1).get("type").asText());
    }
}
