/*
 * Writes VirtualMosaicParameters as XML, parses that XML into a fresh object, and checks that the
 * resampling tolerance 0.25 comes back unchanged.
 */
package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VirtualMosaicParametersTest
{
    @Test
    void resamplingToleranceSurvivesWriteAndRead()
    {
        VirtualMosaicParameters written = new VirtualMosaicParameters();
        written.setResamplingTolerance(0.25);
        XMLDOMParser parser = new XMLDOMParser();
        assertTrue(parser.parse(written.getParametersAsXML()));
        VirtualMosaicParameters read = new VirtualMosaicParameters();
        read.parseParameters(parser);
        assertEquals(0.25, read.getResamplingTolerance());
    }
}
