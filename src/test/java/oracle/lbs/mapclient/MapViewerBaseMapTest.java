package oracle.lbs.mapclient;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import oracle.jdbc.standin.StandinServers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Map images of the map server (stand-in on the database stand-in), drawn by the engine it hosts. */
class MapViewerBaseMapTest
{
    @TempDir
    static Path dir;
    static int dbPort;
    static String serverURL;

    @BeforeAll
    static void start() throws Exception
    {
        dbPort = StandinServers.startDatabase(dir);
        serverURL = StandinServers.startMapServer(dbPort);
    }

    @AfterAll
    static void stop() throws Exception
    {
        StandinServers.stopDatabase(dbPort);
    }

    /**
     * A 740x440 view of the sample area, 0.0005 degrees a pixel: pixel (165, 196) lies in Hill Park, clear of its
     * edges and label; pixel (290, 320) on Valley Street; pixel (560, 100) on Eastbridge.
     */
    static MapViewer sampleView(String baseMap)
    {
        MapViewer mv = new MapViewer(serverURL + "/omserver");
        mv.setDataSourceName("demo");
        mv.setBaseMapName(baseMap);
        mv.setDeviceSize(new Dimension(740, 440));
        mv.setBox(-122.55, 37.63, -122.18, 37.85, 0, false);
        return mv;
    }

    @Test
    void sampleBaseMapTwice() throws Exception
    {
        MapViewer mv = sampleView("SAMPLE_MAP");
        for (int i = 0; i < 2; i++)
        {
            mv.run();
            BufferedImage img = (BufferedImage) mv.getGeneratedMapImage();
            assertEquals(0xff80c080, img.getRGB(165, 196), "request " + (i + 1));
            assertEquals(0xffb06000, img.getRGB(290, 320), "road, request " + (i + 1));
        }
    }

    /** A JDBC theme whose query selects no geometry column is left out; the rest of the map is drawn. */
    @Test
    void jdbcThemeWithoutGeometryColumn() throws Exception
    {
        MapViewer mv = sampleView("SAMPLE_MAP");
        mv.addJDBCTheme("demo", "PARK_NAMES", "select id, name from sample_parks", "GEOM", "8307", null, null, null, false);
        mv.run();
        assertEquals(0xff80c080, ((BufferedImage) mv.getGeneratedMapImage()).getRGB(165, 196));
    }

    /** A JDBC theme query whose LIKE pattern reads like an escape ('%EA%') runs as written and finds Eastbridge. */
    @Test
    void jdbcThemeWithLikePattern() throws Exception
    {
        MapViewer mv = sampleView(null);
        mv.addJDBCTheme("demo", "EA_CITIES", "select id, geom from sample_cities where upper(name) like '%EA%'", "GEOM", "8307",
            "M.SAMPLE_CITY", null, null, false);
        mv.run();
        assertEquals(0xffe04040, ((BufferedImage) mv.getGeneratedMapImage()).getRGB(560, 100));
    }

    /** A marker pattern whose marker has no size and no gap places one marker instead of looping forever. */
    @Test
    void markerPatternWithoutSizeEnds() throws Exception
    {
        oracle.sdovis.VisContext vc = new oracle.sdovis.VisContext();
        vc.setDeviceWindow(new java.awt.geom.Rectangle2D.Double(0, 0, 10, 10));
        oracle.sdovis.style.MarkerStroke stroke =
            new oracle.sdovis.style.MarkerStroke(new oracle.sdovis.style.StyleMarker());
        Thread t = new Thread(() -> stroke.placeMarkers(new java.awt.geom.Line2D.Double(20, 20, 120, 20), vc));
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse(t.isAlive(), "placing markers along a line never ends");
    }
}
