package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilTest
{
    @Test
    void newerDatabasesCountAsLaterReleases()
    {
        String v19 = "Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production";
        assertTrue(Util.is11gOrAfter(v19));
        assertTrue(Util.is10gOrAfter(v19));
        assertFalse(Util.is11gOrAfter("Oracle Database 10g Enterprise Edition Release 10.2.0.1.0 - 64bit Production"));
    }
}
