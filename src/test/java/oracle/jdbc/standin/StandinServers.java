package oracle.jdbc.standin;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import oracle.sdovis.ds.DSManager;

import org.h2.server.TcpServer;

/** Test fixture: the database and map server stand-ins started in this JVM on free ports. */
public final class StandinServers
{
    private StandinServers()
    {
    }

    static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** Starts the database stand-in with its data in dir; returns its port. */
    public static int startDatabase(Path dir) throws Exception
    {
        int port = freePort();
        DatabaseServer.main(new String[] {String.valueOf(port), dir.toString()});
        return port;
    }

    public static Connection connect(int dbPort) throws Exception
    {
        return DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + dbPort + ":orcl", "MAPS", "maps");
    }

    /** DatabaseServer keeps no handle on its TCP server, so it is found in H2's own table. */
    @SuppressWarnings("unchecked")
    public static void stopDatabase(int dbPort) throws Exception
    {
        Field servers = TcpServer.class.getDeclaredField("SERVERS");
        servers.setAccessible(true);
        TcpServer server = ((Map<Integer, TcpServer>) servers.get(null)).get(dbPort);
        if (server != null)
            server.stop();
    }

    /**
     * Starts the map server stand-in (data source "demo") on the database; returns its URL. The engine's data
     * sources are kept per JVM, so the one a map server started before registered is dropped first.
     */
    public static String startMapServer(int dbPort) throws Exception
    {
        int port = freePort();
        DSManager.remove("demo");
        mapserver.standin.MapServer.main(new String[] {String.valueOf(port), "localhost:" + dbPort});
        return "http://localhost:" + port;
    }
}
