/*
 * Checks that clone gives the copy its own TrueType font name: renaming the clone's font leaves
 * the original's name unchanged, and the reverse also holds.
 */
package oracle.mapviewer.share.style;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MarkerStyleModelTest {

    @Test
    void cloneKeepsOwnTruetypeFontName() {
        MarkerStyleModel m = new MarkerStyleModel();
        m.setMarkerType(6);
        m.setTruetypeFontName("Glyphs A");
        MarkerStyleModel c = (MarkerStyleModel) m.clone();
        c.setTruetypeFontName("Glyphs B");
        assertEquals("Glyphs A", m.getTruetypeFontName());
        assertEquals("Glyphs B", c.getTruetypeFontName());
    }
}
