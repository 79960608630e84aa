/*
 * Drives the layer tree's connect action end to end against an in-process HTTP server and checks
 * the login request it sends. The test thread builds the tree on the event thread and waits for
 * the modal connection dialog to appear. It then fills the dialog's private fields through
 * reflection and presses OK, and reads the request that the server's handler thread put in a
 * queue. The finally block disposes every window and stops the server, so nothing outlives the
 * test.
 */
package oracle.spatial.edit.layer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.sun.net.httpserver.HttpServer;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.spatial.edit.ui.MVServerConnectionPanel;
import org.junit.jupiter.api.Test;

/** The layer tree's map server part: connecting with a user and password. */
class MVLayerProviderTest
{
    /**
     * Reads a field declared on the object's own runtime class, private or not; getDeclaredField
     * does not search superclasses, so a field declared only in a parent class would throw
     * NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Depth-first search that returns the first component of the type, testing each child before
     * its descendants and never looking inside a match; null when the tree holds none.
     */
    static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    void loginPostsTheCredentialsInTheBody() throws Exception
    {
        // Carries each login from the server's handler thread to the test thread; add throws
        // IllegalStateException once four logins are waiting.
        BlockingQueue<String> logins = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the server URL typed into the dialog.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("j_security_check"))
            {
                logins.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Only the login path answers 200 and sets a session cookie; any other path gets
                // 404, and the length -1 sends no body.
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc; Path=/");
            }
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("j_security_check") ? 200 : 404, -1);
            ex.close();
        });
        server.start();
        try
        {
            // invokeAndWait returns before the dialog opens because the selection that opens it is
            // queued as a separate, later event task.
            EventQueue.invokeAndWait(() -> {
                MVLayerProvider provider = new MVLayerProvider(new MainAppPanel());
                DefaultMutableTreeNode root = provider.getProviderRootNode();
                DefaultMutableTreeNode add = new DefaultMutableTreeNode(MVLayerProvider.ADDCONNECTION);
                root.add(add);
                JTree tree = new JTree(new DefaultTreeModel(root));
                tree.addTreeSelectionListener(provider.getTreeSelectionListener());
                // the connection dialog is modal: the selection is made once this task has ended
                EventQueue.invokeLater(() -> tree.setSelectionPath(new TreePath(add.getPath())));
            });
            OlafDialog dialog = null;
            // Polls about every 50 ms for up to 200 rounds, roughly ten seconds, until a showing
            // connection dialog is found.
            for (int i = 0; i < 200 && dialog == null; i++, Thread.sleep(50))
                for (Window w : Window.getWindows())
                    if (w instanceof OlafDialog && w.isShowing())
                        dialog = (OlafDialog) w;
            assertNotNull(dialog);
            OlafDialog dlg = dialog;
            EventQueue.invokeAndWait(() -> {
                try
                {
                    // The password holds an ampersand so the recorded body shows whether form
                    // values are encoded.
                    MVServerConnectionPanel panel = find(dlg.getContentPane(), MVServerConnectionPanel.class);
                    ((JTextComponent) field(panel, "serverField")).setText("http://localhost:" + server.getAddress().getPort() + "/mapviewer");
                    ((AbstractButton) field(panel, "secCheckBox")).doClick();
                    ((JTextComponent) field(panel, "userTxt")).setText("scott");
                    ((JTextComponent) field(panel, "pwdTxt")).setText("ti&ger");
                    dlg.getOkButton().doClick();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            });
            // The ampersand must arrive as %26 or it would split the password into a second form
            // field; poll waits up to ten seconds and returns null if no login came.
            assertEquals("POST /mapviewer/dataserver/j_security_check j_username=scott&j_password=ti%26ger", logins.poll(10, TimeUnit.SECONDS));
        }
        finally
        {
            // Disposes every window, the connection dialog included if it is still open.
            EventQueue.invokeLater(() -> {
                for (Window w : Window.getWindows())
                    w.dispose();
            });
            // Stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
