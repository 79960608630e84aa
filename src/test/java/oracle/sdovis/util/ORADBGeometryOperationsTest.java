package oracle.sdovis.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.jdbc.standin.StandinServers;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ORADBGeometryOperationsTest
{
    /**
     * Static so that the BeforeAll method can use it; JUnit fills it before that method runs.
     */
    @TempDir
    static Path dir;
    static int port;
    static Connection conn;

    @BeforeAll
    static void start() throws Exception
    {
        port = StandinServers.startDatabase(dir);
        conn = StandinServers.connect(port);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // conn stays null if start failed before connecting.
        if (conn != null)
            conn.close();
        StandinServers.stopDatabase(port);
    }

    /**
     * A closed, axis-aligned square with its lower-left corner at (x, y); the first point is
     * repeated to close the ring.
     */
    static JGeometry square(double x, double y, double size)
    {
        return JGeometry.createLinearPolygon(new double[] {x, y, x + size, y, x + size, y + size, x, y + size, x, y}, 2, 0);
    }

    /**
     * Fails with a message, rather than a NullPointerException, when an operation returns no
     * geometry.
     */
    static double area(JGeometry g)
    {
        assertNotNull(g, "no geometry from the database");
        return g.toJTS().getArea();
    }

    @Test
    void storedGeometriesRoundTripThroughTableOperations() throws Exception
    {
        try (Statement st = conn.createStatement())
        {
            st.execute("CREATE TABLE PARCELS (ID VARCHAR2(10) PRIMARY KEY, GEOM MDSYS.SDO_GEOMETRY)");
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO PARCELS VALUES (?, ?)"))
        {
            // The quote in the key checks that ids reach the SQL without breaking the statement.
            ps.setString(1, "a'1");
            ps.setObject(2, JGeometry.store(square(0, 0, 2), conn));
            ps.executeUpdate();
            ps.setString(1, "b");
            ps.setObject(2, JGeometry.store(square(1, 1, 2), conn));
            ps.executeUpdate();
        }
        String[] a = {"a'1"}, b = {"b"};
        // Squares 0..2 and 1..3 overlap in a 1x1 square. So the union is 4+4-1 = 7, the
        // intersection MBR is (1,1)-(2,2), and the difference is 4-1 = 3.
        assertEquals(7, area(ORADBGeometryOperations.union(conn, "PARCELS", "GEOM", "ID", a, "PARCELS", "GEOM", "ID", b, 0.005)), 1e-9);
        JGeometry inter = ORADBGeometryOperations.intersection(conn, "PARCELS", "GEOM", "ID", a, "PARCELS", "GEOM", "ID", b, 0.005);
        assertArrayEquals(new double[] {1, 1, 2, 2}, inter.getMBR(), 1e-9);
        assertEquals(3, area(ORADBGeometryOperations.difference(conn, "PARCELS", "GEOM", "ID", a, "PARCELS", "GEOM", "ID", b, 0.005)), 1e-9);
        // An empty key list, or an unknown table, gives null.
        assertNull(ORADBGeometryOperations.union(conn, "PARCELS", "GEOM", "ID", new String[0], "PARCELS", "GEOM", "ID", b, 0.005));
        assertNull(ORADBGeometryOperations.union(conn, "NO_TABLE", "GEOM", "ID", a, "PARCELS", "GEOM", "ID", b, 0.005));
    }

    @Test
    void tableOperationsUseEveryListedGeometry() throws Exception
    {
        try (Statement st = conn.createStatement())
        {
            st.execute("CREATE TABLE LOTS (ID VARCHAR2(10) PRIMARY KEY, GEOM MDSYS.SDO_GEOMETRY)");
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO LOTS VALUES (?, ?)"))
        {
            // a and b are disjoint; c overlaps each of them by 1
            JGeometry[] g = {square(0, 0, 2), square(4, 0, 2), square(1, 1, 4)};
            for (int i = 0; i < g.length; i++)
            {
                ps.setString(1, "abc".substring(i, i + 1));
                ps.setObject(2, JGeometry.store(g[i], conn));
                ps.executeUpdate();
            }
        }
        String[] ab = {"a", "b"}, c = {"c"};
        // c spans 1..5 and overlaps a at 1..2 and b at 4..5, each by 1. So the union is 4+4+16-2 =
        // 22, the intersection is the two overlaps, 2, and c minus a and b is 16-2 = 14.
        assertEquals(4 + 4 + 16 - 2, area(ORADBGeometryOperations.union(conn, "LOTS", "GEOM", "ID", ab, "LOTS", "GEOM", "ID", c, 0.005)), 1e-9);
        assertEquals(2, area(ORADBGeometryOperations.intersection(conn, "LOTS", "GEOM", "ID", ab, "LOTS", "GEOM", "ID", c, 0.005)), 1e-9);
        assertEquals(16 - 2, area(ORADBGeometryOperations.difference(conn, "LOTS", "GEOM", "ID", c, "LOTS", "GEOM", "ID", ab, 0.005)), 1e-9);
    }

    @Test
    void editorGeometryOperationsOnSeveralGeometries() throws Exception
    {
        JGeometry src = square(0, 0, 4);
        JGeometry[] others = {square(3, 3, 2), square(10, 10, 1), square(-1, -1, 2)};
        // src spans 0..4. The first other square overlaps it at 3..4 by 1, the third at 0..1 by 1,
        // and the second is disjoint. So the union is 16+4-1+1+4-1 = 23 and the difference is 16-2
        // = 14.
        assertEquals(16 + 4 - 1 + 1 + 4 - 1, area(ORADBGeometryOperations.union(conn, src, others, 0.005)), 1e-9);
        assertEquals(16 - 1 - 1, area(ORADBGeometryOperations.difference(conn, src, others, 0.005)), 1e-9);
        // the disjoint square adds nothing; the two overlaps are joined
        assertEquals(2, area(ORADBGeometryOperations.intersection(conn, src, others, 0.005)), 1e-9);
        // A lone disjoint geometry gives a null intersection. An empty array returns the source
        // object itself from union.
        assertNull(ORADBGeometryOperations.intersection(conn, src, new JGeometry[] {square(10, 10, 1)}, 0.005));
        assertSame(src, ORADBGeometryOperations.union(conn, src, new JGeometry[0], 0.005));
    }
}
