package oracle.sdovis.georss;

import static org.junit.jupiter.api.Assertions.*;

import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.util.XMLDOMParser;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class GeoFeedParserTest
{
    static Document parse(String xml)
    {
        XMLDOMParser parser = new XMLDOMParser();
        assertTrue(parser.parse(xml));
        return parser.getDocument();
    }

    @Test
    void rssAndAtomFeedsGiveLocatedFeatures() throws Exception
    {
        Document rss = parse("<rss version=\"2.0\" xmlns:georss=\"http://www.georss.org/georss\" "
            + "xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\"><channel><title>t</title>"
            + "<item><title>Harbor</title><georss:point>37.79 -122.42</georss:point></item>"
            + "<item><title>Hill</title><geo:lat>37.75</geo:lat><geo:long>-122.45</geo:long></item>"
            + "<item><title>Nowhere</title></item></channel></rss>");
        StyledFeatureI[] items = new RssParser("ds").parse(rss);
        assertEquals(2, items.length);
        assertArrayEquals(new double[] {-122.42, 37.79, -122.42, 37.79}, items[0].getGeometry().getMBR(), 1e-9);
        assertArrayEquals(new double[] {-122.45, 37.75, -122.45, 37.75}, items[1].getGeometry().getMBR(), 1e-9);

        Document atom = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:georss=\"http://www.georss.org/georss\">"
            + "<title>t</title><entry><title>Road</title><id>r1</id>"
            + "<georss:line>37.74 -122.50 37.79 -122.42</georss:line></entry></feed>");
        StyledFeatureI[] entries = new AtomParser("ds").parse(atom);
        assertEquals(1, entries.length);
        assertArrayEquals(new double[] {-122.50, 37.74, -122.42, 37.79}, entries[0].getGeometry().getOrdinatesArray(), 1e-9);
    }
}
