/*
 * Sends GeoRSS documents through the RSS and Atom parsers and through the loader that fetches a
 * feed over HTTP. It checks that items become features with their geometry in longitude, latitude
 * order and that items without a location are left out. It also checks that a feed's declared
 * encoding decides how it is decoded, and that a group element without a name does not stop
 * parsing.
 */
package oracle.sdovis.georss;

import static org.junit.jupiter.api.Assertions.*;

import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.util.XMLDOMParser;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class GeoFeedParserTest
{
    /**
     * Fails the test if the project's DOM parser cannot parse xml.
     */
    static Document parse(String xml)
    {
        XMLDOMParser parser = new XMLDOMParser();
        assertTrue(parser.parse(xml));
        return parser.getDocument();
    }

    @Test
    void rssAndAtomFeedsGiveLocatedFeatures() throws Exception
    {
        // One item uses georss:point, one uses geo:lat and geo:long, and one has no location.
        Document rss = parse("<rss version=\"2.0\" xmlns:georss=\"http://www.georss.org/georss\" "
            + "xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\"><channel><title>t</title>"
            + "<item><title>Harbor</title><georss:point>37.79 -122.42</georss:point></item>"
            + "<item><title>Hill</title><geo:lat>37.75</geo:lat><geo:long>-122.45</geo:long></item>"
            + "<item><title>Nowhere</title></item></channel></rss>");
        StyledFeatureI[] items = new RssParser("ds").parse(rss);
        // The item without a location gives no feature.
        assertEquals(2, items.length);
        // GeoRSS gives latitude first, while the geometry holds longitude first; a point's MBR has
        // equal minimum and maximum.
        assertArrayEquals(new double[] {-122.42, 37.79, -122.42, 37.79}, items[0].getGeometry().getMBR(), 1e-9);
        assertArrayEquals(new double[] {-122.45, 37.75, -122.45, 37.75}, items[1].getGeometry().getMBR(), 1e-9);

        Document atom = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:georss=\"http://www.georss.org/georss\">"
            + "<title>t</title><entry><title>Road</title><id>r1</id>"
            + "<georss:line>37.74 -122.50 37.79 -122.42</georss:line></entry></feed>");
        StyledFeatureI[] entries = new AtomParser("ds").parse(atom);
        assertEquals(1, entries.length);
        // The line's two latitude, longitude pairs come out as longitude, latitude ordinates.
        assertArrayEquals(new double[] {-122.50, 37.74, -122.42, 37.79}, entries[0].getGeometry().getOrdinatesArray(), 1e-9);
    }

    @Test
    void feedIsDecodedByItsDeclaredEncoding() throws Exception
    {
        // The bytes are ISO-8859-1, so é is a single byte that UTF-8 decoding would not read as é;
        // only the XML declaration names the encoding.
        byte[] feed = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss version=\"2.0\" "
            + "xmlns:georss=\"http://www.georss.org/georss\"><channel><title>t</title>"
            + "<item><title>Caf\u00e9</title><georss:point>37.79 -122.42</georss:point></item></channel></rss>")
            .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        com.sun.net.httpserver.HttpServer server =
            com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed", x -> {
            // No Content-Type header is sent, so the loader gets no charset from HTTP.
            x.sendResponseHeaders(200, feed.length);
            x.getResponseBody().write(feed);
            x.close();
        });
        server.start();
        try
        {
            StyledFeatureI[] items = GeoFeedParser.loadFeatures(
                "http://localhost:" + server.getAddress().getPort() + "/feed", "ds", 0);
            assertEquals(1, items.length);
            // The label keeps é intact, which only decoding by the declared encoding gives.
            assertEquals("Caf\u00e9", items[0].getLabel());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void groupWithoutNameDoesNotStopTheFeed() throws Exception
    {
        // The group element has a title but no name attribute, and it comes before the located
        // item.
        Document rss = parse("<rss version=\"2.0\" xmlns:georss=\"http://www.georss.org/georss\"><channel>"
            + "<group title=\"unnamed\"/><item><title>Harbor</title><georss:point>37.79 -122.42</georss:point></item>"
            + "</channel></rss>");
        // The item after the group is still parsed.
        assertEquals(1, new RssParser("ds").parse(rss).length);
    }
}
