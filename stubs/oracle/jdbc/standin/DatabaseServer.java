// Stand-in for the outside database server (replacement, see README): an H2 TCP server on localhost whose
// database <sid> in <baseDir> gets the spatial schema of schema.sql. The driver stand-in (OracleDriver)
// reaches it as jdbc:oracle:thin:@localhost:<port>:<sid>.
//
// Usage: DatabaseServer <port> [<baseDir> [<sid> [<user> <password>]]]
//        defaults: baseDir ./standin-db, sid orcl, user MAPS, password maps
package oracle.jdbc.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.tools.Server;

public final class DatabaseServer
{
    private DatabaseServer()
    {
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("Usage: DatabaseServer <port> [<baseDir> [<sid> [<user> <password>]]]");
            System.exit(2);
        }
        String port = args[0];
        File baseDir = new File(args.length > 1 ? args[1] : "standin-db").getAbsoluteFile();
        String sid = args.length > 2 ? args[2] : "orcl";
        String user = args.length > 4 ? args[3] : "MAPS";
        String password = args.length > 4 ? args[4] : "maps";
        baseDir.mkdirs();

        Properties info = new Properties();
        info.setProperty("user", user);
        info.setProperty("password", password);
        // This connection stays open for the server's lifetime and keeps the database open.
        Connection conn = new org.h2.Driver().connect(
            "jdbc:h2:" + new File(baseDir, sid).getPath() + ";MODE=Oracle", info);
        runSchema(conn, user.toUpperCase());

        final Server server = Server.createTcpServer("-tcpPort", port, "-baseDir", baseDir.getPath(), "-ifExists");
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Database stand-in listening on port " + server.getPort() + ": jdbc:oracle:thin:@localhost:"
            + server.getPort() + ":" + sid + " (user " + user + ", data in " + baseDir + ")");
    }

    private static void runSchema(Connection conn, String user) throws IOException, SQLException
    {
        InputStream in = DatabaseServer.class.getResourceAsStream("schema.sql");
        if (in == null)
            throw new IOException("schema.sql not found beside " + DatabaseServer.class.getName());
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Statement st = conn.createStatement())
        {
            for (String line = r.readLine(); line != null; line = r.readLine())
            {
                if (line.trim().startsWith("--"))
                    continue;
                sb.append(line).append('\n');
                if (line.trim().endsWith(";"))
                {
                    st.execute(sb.toString().trim().replaceAll(";$", "").replace("${USER}", user));
                    sb.setLength(0);
                }
            }
        }
    }
}
