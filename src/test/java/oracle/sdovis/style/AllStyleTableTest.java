/*
 * Checks that a lookup on a style already cached as missing, made with the last flag false,
 * returns null from both getStyleObject and getStyleData. It also checks that the lookup leaves
 * the entry's recorded miss time as it was.
 */
package oracle.sdovis.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class AllStyleTableTest {

    @Test
    void refusedLookupOfMissingStyleKeepsTheMissTime() throws Exception {
        AllStyleTable table = new AllStyleTable("no_such_source", null);
        // Thirty seconds in the past, so a reset to the current time would differ from it.
        long missed = System.currentTimeMillis() - 30000;
        AllStyleTable.MissingStyleEntry entry = table.new MissingStyleEntry(missed);
        table.stylesNotFound = new Hashtable();
        table.stylesNotFound.put("scott__red", entry);

        assertNull(table.getStyleObject("red", "scott", false));
        assertNull(table.getStyleData("red", "scott", false));
        assertEquals(missed, entry.lastAttempt);
    }
}
