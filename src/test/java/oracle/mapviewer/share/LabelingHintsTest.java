/*
 * Round-trips a LabelingHints map through PropertySupportObject serialize and deserialize, then
 * checks that the value read back is the very constant object, compared by identity rather than by
 * equals.
 */
package oracle.mapviewer.share;

import static org.junit.jupiter.api.Assertions.assertSame;

import oracle.maps.util.PropertySupportObject;

import org.junit.jupiter.api.Test;

class LabelingHintsTest {

    @Test
    void deserializedHintsAreTheConstants() throws Exception {
        LabelingHints hints = new LabelingHints();
        hints.put(LabelingHints.KEY_LINE_HALIGN, LabelingHints.VALUE_LINE_HALIGN_CENTER);
        LabelingHints back = (LabelingHints) PropertySupportObject.deserialize(
                PropertySupportObject.serialize(hints));
        assertSame(LabelingHints.VALUE_LINE_HALIGN_CENTER, back.get(LabelingHints.KEY_LINE_HALIGN));
    }
}
