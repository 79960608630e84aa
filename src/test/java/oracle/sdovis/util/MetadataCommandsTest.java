package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.standin.StandinServers;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.metastore.util.StyleExporter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MMExport, MMImport and StyleExporter against the database stand-in. */
class MetadataCommandsTest
{
    /**
     * A small SVG color style definition, compared character for character after the round trip.
     */
    static final String STYLE = "<?xml version=\"1.0\" standalone=\"yes\"?><svg width=\"1in\" height=\"1in\"><desc></desc>"
        + "<g class=\"color\" style=\"stroke:#206020;fill:#80c080\"><rect width=\"50\" height=\"50\"/></g></svg>";
    static final String THEME = "<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules><rule>"
        + "<features style=\"C.PARK\"> </features></rule></styling_rules>";

    /**
     * Returns the first two columns of the first row, joined by "|", or null when the query
     * returns no rows.
     */
    static String row(Connection c, String sql) throws Exception
    {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
        }
    }

    @Test
    void exportDeleteAndImportMetadata(@TempDir Path dir) throws Exception
    {
        int port = StandinServers.startDatabase(dir.resolve("db"));
        try (Connection c = StandinServers.connect(port))
        {
            try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION, IMAGE) VALUES ('C.PARK', 'COLOR', 'Park, green', ?, ?)"))
            {
                ps.setString(1, STYLE);
                // The cast 200 is a byte above 127, so the check covers image bytes past the
                // signed range.
                ps.setBytes(2, new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 200});
                ps.executeUpdate();
            }
            try (Statement st = c.createStatement())
            {
                st.execute("INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) "
                    + "VALUES ('PARKS', 'Parks', 'PARKS', 'GEOM', '" + THEME + "')");
                st.execute("INSERT INTO USER_SDO_MAPS (NAME, DESCRIPTION, DEFINITION) VALUES ('BASE', 'Base map', "
                    + "'<?xml version=\"1.0\" standalone=\"yes\"?><map_definition><theme name=\"PARKS\"/></map_definition>')");
            }

            // The last argument is the pool size. MMExport finds the data source by the name
            // "mmtest".
            DSManager.registerOracleJdbcDS("mmtest", "localhost", String.valueOf(port), "orcl", "MAPS", "maps", "thin", 2);
            String file = dir.resolve("meta.dat").toString();
            assertTrue(MMExport.exportMetadata("mmtest", file, true, true, true, true));
            // An unknown data source name must make the export report false.
            assertFalse(MMExport.exportMetadata("no such source", file, true, true, true, true));
            // MMImport below is given the connection details as arguments, so the registered
            // source is no longer needed.
            DSManager.remove("mmtest");

            try (Statement st = c.createStatement())
            {
                st.execute("DELETE FROM USER_SDO_STYLES");
                st.execute("DELETE FROM USER_SDO_THEMES");
                st.execute("DELETE FROM USER_SDO_MAPS");
            }
            MMImport.main(new String[] {file, "localhost", "orcl", String.valueOf(port), "MAPS", "maps", "true"});
            assertEquals("COLOR|Park, green", row(c, "SELECT TYPE, DESCRIPTION FROM USER_SDO_STYLES WHERE NAME = 'C.PARK'"));
            // Each table has one row here, so the cross join pairs the style definition with the
            // theme's base table.
            assertEquals(STYLE + "|PARKS", row(c, "SELECT DEFINITION, BASE_TABLE FROM USER_SDO_STYLES, USER_SDO_THEMES"));
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT IMAGE FROM USER_SDO_STYLES"))
            {
                assertTrue(rs.next());
                // The binary image must come back byte for byte.
                assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 200}, rs.getBytes(1));
            }
            assertEquals(THEME + "|Base map", row(c, "SELECT STYLING_RULES, M.DESCRIPTION FROM USER_SDO_THEMES, USER_SDO_MAPS M"));

            String xml = dir.resolve("styles.xml").toString();
            // Exports the styles to an XML file. The check looks for the style name and for a
            // fixed encoded string.
            StyleExporter.main(new String[] {"localhost", "orcl", String.valueOf(port), "MAPS", "maps", xml});
            String exported = Files.readString(Path.of(xml));
            assertTrue(exported.contains("C.PARK") && exported.contains("AQIDBAUGB8g="), exported);
        }
        finally
        {
            StandinServers.stopDatabase(port);
        }
    }

    @Test
    void themeExportCarriesEverySubstyleAndKeepsXmlWellFormed(@TempDir Path dir) throws Exception
    {
        int port = StandinServers.startDatabase(dir.resolve("db"));
        try (Connection c = StandinServers.connect(port); Statement st = c.createStatement())
        {
            // The rules name V.PARK for features and, under rendering, two styles whose sub styles
            // are C.SUB1 and C.SUB2. Only those two sub styles are inserted as style rows.
            st.execute("INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) "
                + "VALUES ('PARKS', 'Parks', 'PARKS', 'GEOM', '<?xml version=\"1.0\" standalone=\"yes\"?><styling_rules>"
                + "<rule><features style=\"V.PARK\"> </features></rule><rendering><style name=\"V.A\"><substyle name=\"C.SUB1\"/>"
                + "</style><style name=\"V.B\"><substyle name=\"C.SUB2\"/></style></rendering></styling_rules>')");
            try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES (?, 'COLOR', ?, ?)"))
            {
                for (String name : new String[] {"C.SUB1", "C.SUB2"})
                {
                    ps.setString(1, name);
                    // The description holds ]]>, which ends a CDATA section if it is written into
                    // one unchanged.
                    ps.setString(2, "ends ]]> here");
                    ps.setString(3, STYLE);
                    ps.executeUpdate();
                }
            }
            DSManager.registerOracleJdbcDS("mmsub", "localhost", String.valueOf(port), "orcl", "MAPS", "maps", "thin", 2);
            Path file = dir.resolve("meta.dat");
            // Only the theme PARKS is exported. Both sub styles must still appear in the output,
            // each name followed by "|".
            assertTrue(MMExport.exportMetadata("mmsub", file.toString(), null, null, new String[] {"PARKS"}, null, true));
            String exported = Files.readString(file);
            assertTrue(exported.contains("C.SUB1|") && exported.contains("C.SUB2|"), exported);

            String prefix = dir.resolve("x").toString();
            // The output files are named from the prefix. STYLES.xml must parse and give back the
            // description unchanged.
            assertTrue(MMExport.exportMetadataToXML("mmsub", prefix, null, null, new String[] {"C.SUB1"}));
            org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.File(prefix + "STYLES.xml"));
            assertEquals("ends ]]> here", doc.getElementsByTagName("description").item(0).getTextContent());
        }
        finally
        {
            DSManager.remove("mmsub");
            StandinServers.stopDatabase(port);
        }
    }

    @Test
    void failedThemeWriteGivesItsConnectionBack(@TempDir Path dir) throws Exception
    {
        int port = StandinServers.startDatabase(dir.resolve("db"));
        int wait = DSManager.getConnectionWaitTimeout();
        // A short wait makes a connection that is never given back show up as a quick failure. The
        // finally block restores the old value.
        DSManager.setConnectionWaitTimeout(1);
        try (Connection c = StandinServers.connect(port); Statement st = c.createStatement())
        {
            st.execute("INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) "
                + "VALUES ('PARKS', 'Parks', 'PARKS', 'GEOM', '" + THEME + "')");
            // A pool of one connection, so a failed write that kept its connection would leave
            // getThemeNames without one.
            DSManager.registerOracleJdbcDS("onepool", "localhost", String.valueOf(port), "orcl", "MAPS", "maps", "thin", 1);
            oracle.sdovis.ThemeTable tt = new oracle.sdovis.ThemeTable("onepool", "USER_SDO_THEMES");
            tt.setName("PARKS");
            tt.setBaseTable("T".repeat(100)); // longer than the BASE_TABLE column
            tt.setSpatialColumn("GEOM");
            tt.setStylingRules(THEME);
            // update must fail on the base table that is too long. The getThemeNames call that
            // follows shows the connection is free again.
            assertThrows(java.sql.SQLException.class, tt::update);
            assertNotNull(tt.getThemeNames(null));
            // A new name sends the same failure through insert.
            tt.setName("PARKS2");
            assertThrows(java.sql.SQLException.class, tt::insert);
            assertNotNull(tt.getThemeNames(null));
        }
        finally
        {
            DSManager.remove("onepool");
            DSManager.setConnectionWaitTimeout(wait);
            StandinServers.stopDatabase(port);
        }
    }
}
