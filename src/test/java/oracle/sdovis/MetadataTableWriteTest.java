package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import oracle.jdbc.standin.StandinServers;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StyleTable;
import oracle.sql.CLOB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writes of the metadata tables that fail part way, against the database stand-in. */
class MetadataTableWriteTest
{
    static final String DS = "MTWTEST";
    /**
     * A map definition naming one theme; it must still be stored after the failed update below.
     */
    static final String MAP = "<?xml version=\"1.0\" standalone=\"yes\"?><map_definition><theme name=\"PARKS\"/></map_definition>";
    /**
     * A color style as SVG, used for the style rows.
     */
    static final String STYLE = "<?xml version=\"1.0\" standalone=\"yes\"?><svg width=\"1in\" height=\"1in\"><desc></desc>"
        + "<g class=\"color\" style=\"stroke:#206020;fill:#80c080\"><rect width=\"50\" height=\"50\"/></g></svg>";

    /** While set, the CLOB of a row selected FOR UPDATE fails to write, as on a full disk. */
    static boolean failClobWrites;

    /**
     * Passes calls to target (as the driver's own interfaces), handing out statements and result sets
     * wrapped the same way, and CLOBs that fail to write while failClobWrites is set.
     */
    static Object wrap(Class<?> type, Object target)
    {
        // A proxy target is wrapped under every interface it implements, so casts to its other
        // interfaces still work; any other target is seen only as type.
        Class<?>[] types = Proxy.isProxyClass(target.getClass()) ? target.getClass().getInterfaces() : new Class<?>[] {type};
        return Proxy.newProxyInstance(MetadataTableWriteTest.class.getClassLoader(), types, (p, m, a) -> {
            Object r;
            try
            {
                r = m.invoke(target, a);
            }
            catch (InvocationTargetException e)
            {
                // Rethrowing the cause hands the caller the driver's own exception; an
                // InvocationTargetException thrown from the handler would reach it wrapped in an
                // UndeclaredThrowableException.
                throw e.getCause();
            }
            // A null result is passed on unchanged, since wrap needs a target object.
            if (r == null)
                return null;
            // Only prepared statements and the result sets of their queries are wrapped.
            // createStatement falls through to the default, so statements from it and their
            // results pass through untouched.
            switch (m.getName())
            {
                case "prepareStatement":
                    return wrap(PreparedStatement.class, r);
                case "executeQuery":
                    return wrap(ResultSet.class, r);
                case "getClob":
                case "getCLOB":
                    // While the flag is set, a substitute CLOB is handed out whose writer throws
                    // on every write. Its flush and close do nothing, so closing the writer after
                    // the failure raises nothing further.
                    return !failClobWrites ? r : new CLOB("", null)
                    {
                        public Writer setCharacterStream(long pos)
                        {
                            return new Writer()
                            {
                                public void write(char[] c, int off, int len) throws IOException
                                {
                                    throw new IOException("No space left on device");
                                }

                                public void flush()
                                {
                                }

                                public void close()
                                {
                                }
                            };
                        }
                    };
                default:
                    return r;
            }
        });
    }

    /**
     * Returns the first column of the first row, or null when the query finds no row; the
     * statement and result set are closed either way.
     */
    static String row(Connection c, String sql) throws Exception
    {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void failedWritesKeepTheStoredRows(@TempDir Path dir) throws Exception
    {
        int port = StandinServers.startDatabase(dir.resolve("db"));
        // The proxy data source answers getName with DS and each getConnection with a new wrapped
        // connection; other boolean calls give false and the rest null.
        DSManager.enlist((DBDataSource) Proxy.newProxyInstance(DBDataSource.class.getClassLoader(),
            new Class<?>[] {DBDataSource.class},
            (p, m, a) -> m.getName().equals("getName") ? DS
                : m.getName().equals("getConnection") ? wrap(Connection.class, StandinServers.connect(port))
                : m.getReturnType() == boolean.class ? (Object) false : null));
        // This connection is not wrapped, so reads through it are never affected by the flag.
        try (Connection c = StandinServers.connect(port))
        {
            MapTable mt = new MapTable(DS, "USER_SDO_MAPS");
            mt.setName("BASE");
            mt.setMapDefinition(MAP);
            // BASE is stored before failures are switched on, so there is a row to protect.
            mt.insert();
            failClobWrites = true;
            // a new map whose definition cannot be written is not stored with an empty one
            mt.setName("OTHER");
            // The failed CLOB write must surface from insert as an SQLException.
            assertThrows(SQLException.class, mt::insert);
            assertNull(row(c, "SELECT NAME FROM USER_SDO_MAPS WHERE NAME = 'OTHER'"));
            // nor does a failed update lose the stored definition
            mt.setName("BASE");
            mt.setMapDefinition("<map_definition/>");
            // Updating BASE with a new definition fails the same way, and the row must still hold
            // MAP afterwards.
            assertThrows(SQLException.class, mt::update);
            assertEquals(MAP, row(c, "SELECT DEFINITION FROM USER_SDO_MAPS WHERE NAME = 'BASE'"));
            // Cleared so that the theme and tile layer below can be stored normally first.
            failClobWrites = false;

            // the same for a new theme, tile layer or style
            ThemeTable tt = new ThemeTable(DS, "USER_SDO_THEMES");
            tt.setName("PARKS");
            tt.setDescription("Parks");
            tt.setBaseTable("PARKS");
            tt.setSpatialColumn("GEOM");
            tt.setStylingRules("<styling_rules/>");
            tt.insert();
            TileLayerTable tl = new TileLayerTable(DS, "USER_SDO_CACHED_MAPS");
            tl.setName("TL");
            tl.setDescription("Tiles");
            tl.setDefinition(new StringBuffer("<map_tile_layer/>"));
            tl.insert();
            // The style is only prepared here; its first insert happens with failures switched on.
            StyleTable sty = new StyleTable(DS, "USER_SDO_STYLES");
            sty.setName("OTHER");
            sty.setType("COLOR");
            sty.setDefinition(new StringBuffer(STYLE));
            failClobWrites = true;
            // Renaming makes the next inserts new rows instead of writes to PARKS and TL.
            tt.setName("OTHER");
            tl.setName("OTHER");
            assertThrows(SQLException.class, tt::insert);
            assertThrows(SQLException.class, tl::insert);
            assertThrows(SQLException.class, sty::insert);
            // UNION ALL over the three tables returns a row if any of them holds OTHER, so null
            // means none does.
            assertNull(row(c, "SELECT NAME FROM USER_SDO_THEMES WHERE NAME = 'OTHER' UNION ALL SELECT NAME FROM "
                + "USER_SDO_CACHED_MAPS WHERE NAME = 'OTHER' UNION ALL SELECT NAME FROM USER_SDO_STYLES WHERE NAME = 'OTHER'"));
            failClobWrites = false;

            JavaDBStyleStore st = new JavaDBStyleStore(DS);
            st.setName("C.PARK");
            st.setType("COLOR");
            st.setDescription("Park, green");
            st.setDefinition(new StringBuffer(STYLE));
            // Stored with failClobWrites cleared, so the update below can fail only because of its
            // description.
            st.insert();
            // a description longer than the column holds fails the insert of the update
            char[] longText = new char[4001];
            // 4001 characters, a description longer than the column holds.
            Arrays.fill(longText, 'x');
            st.setDescription(new String(longText));
            assertThrows(SQLException.class, st::update);
            // The stored description is unchanged, so the failed update wrote no part of the row.
            assertEquals("Park, green", row(c, "SELECT DESCRIPTION FROM USER_SDO_STYLES WHERE NAME = 'C.PARK'"));
        }
        finally
        {
            // The flag is static, so it is cleared even when an assertion fails, before the data
            // source is removed and the database stopped.
            failClobWrites = false;
            DSManager.delist(DS);
            StandinServers.stopDatabase(port);
        }
    }
}
