/*
 * Checks that an edit session keeps a layer whose edits are unsaved, and that the preferences
 * panel sets and clears the JVM proxy properties. Dialog-driven calls go through answering, which
 * runs the action on the event thread while the test thread watches for option dialogs and answers
 * them in the given order. sessionWithUnsavedLayer builds a session whose data source cannot be
 * reached, so any save it attempts fails.
 */
package oracle.spatial.edit.session;

import static oracle.mdeditor.ui.InvalidGeometryPanelTest.find;
import static oracle.spatial.edit.ui.MergeWorkspacePanelTest.findAll;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mapviewer.share.Field;
import oracle.mdeditor.MapConstants;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.XMLDataSource;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

/** An edit session: removing a layer with unsaved edits, and the session preferences. */
class MDSEditSessionTest
{
    /**
     * Returns the first showing dialog with a JOptionPane anywhere inside it, or null; dialogs
     * without one are ignored.
     */
    static JDialog showingOptionDialog()
    {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, null) != null)
                return (JDialog) w;
        return null;
    }

    /**
     * Runs action on the event thread and answers the option dialogs it shows, in order: an Integer is the option
     * chosen, null closes the dialog with its window button (as does any dialog beyond the answers).
     */
    static <T> T answering(Callable<T> action, Integer... answers) throws Exception
    {
        // The action is queued with invokeLater, not invokeAndWait, because a modal dialog it
        // opens holds its event task until closed and the test thread must stay free to answer; a
        // thrown exception goes into the future.
        CompletableFuture<T> result = new CompletableFuture<>();
        EventQueue.invokeLater(() -> {
            try
            {
                result.complete(action.call());
            }
            catch (Throwable t)
            {
                result.completeExceptionally(t);
            }
        });
        // Counts dialogs already answered, including those beyond the supplied answers.
        int next = 0;
        // The test thread gives up watching after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!result.isDone() && System.currentTimeMillis() < end)
        {
            JDialog dialog = showingOptionDialog();
            if (dialog == null)
            {
                Thread.sleep(20);
                continue;
            }
            // Past the end of the answers the choice is null, which closes the dialog with its
            // window button.
            Integer answer = next < answers.length ? answers[next] : null;
            next++;
            EventQueue.invokeLater(() -> {
                if (answer == null)
                    dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                else
                    find(dialog, JOptionPane.class, null).setValue(answer);
            });
            // Waits for this dialog to close before looking again, so one dialog is never answered
            // twice.
            while (dialog.isShowing())
                Thread.sleep(20);
        }
        // If the action has not finished, get throws TimeoutException after one second; an
        // exception from the action comes out wrapped in ExecutionException.
        return result.get(1, TimeUnit.SECONDS);
    }

    /** A session on a map server that does not answer, holding a layer with one new, unsaved feature. */
    static MDSEditSession sessionWithUnsavedLayer() throws Exception
    {
        Properties conn = new Properties();
        conn.setProperty("serverURL", "http://localhost:18241");
        conn.setProperty("dataSource", "demo");
        XMLDataSource source = new XMLDataSource("demo");
        // The data source reads its server URL and data source name from these properties.
        source.init(conn);
        Properties props = new Properties();
        props.setProperty("oracle.mdeditor.session.EditSession.name", "WORK");
        MDSEditSession session = new MDSEditSession(source, null, props);
        GeometrySet set = new GeometrySet();
        set.setSpatialInfo("SAMPLE_PARKS", "ID", "GEOM");
        GeometrySetLayer parks = new GeometrySetLayer(new MapCanvas(), new IndexedGeometrySet(set));
        parks.setName("Parks");
        parks.setDataSource(source);
        session.getLayers().add(parks, MapConstants.POSITION_DATA_LAYERS);
        session.getLayers().tag(parks, "dataLayer");
        GeometryFeature park = new GeometryFeature();
        park.setAttribute("ID", new Field("4").setName("ID"));
        park.setSpatialAttribute(JGeometry.createLinearPolygon(new double[] {0, 0, 2, 0, 2, 2, 0, 2, 0, 0}, 2, 8307));
        // The feature is added to the set, not through the layer, yet the layer reports it as
        // modified, which makes removeLayer ask about saving.
        assertTrue(set.addFeature(park));
        assertTrue(parks.isModified());
        return session;
    }

    @Test
    void aLayerWithUnsavedEditsStaysWhenTheSaveQuestionIsClosedOrTheSaveFails() throws Exception
    {
        MDSEditSession session = sessionWithUnsavedLayer();
        GeometrySetLayer parks = (GeometrySetLayer) session.getLayers().getLayerByName("Parks");
        // remove? yes; save before? closed with the window button
        assertFalse(answering(() -> session.removeLayer(parks), JOptionPane.YES_OPTION, null));
        assertSame(parks, session.getLayers().getLayerByName("Parks"));
        // remove? yes; save before? yes; the save fails and its error is acknowledged
        assertFalse(answering(() -> session.removeLayer(parks), JOptionPane.YES_OPTION, JOptionPane.YES_OPTION,
            JOptionPane.OK_OPTION));
        assertSame(parks, session.getLayers().getLayerByName("Parks"));
        // The failed save leaves the new feature pending.
        assertTrue(parks.isModified());
    }

    @Test
    void applyingTheProxyPreferenceSetsAndClearsTheProxy() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("oracle.mdeditor.session.EditSession.name", "WORK");
        // No data source is passed; only the session name is set.
        MDSEditSession session = new MDSEditSession(null, null, props);
        try
        {
            EventQueue.invokeAndWait(() -> {
                // The first checkbox found is taken as the use-proxy switch, and Apply is found by
                // its localized label.
                JPanel prefs = session.getConfigurationPanel(null);
                JCheckBox useProxy = find(prefs, JCheckBox.class, null);
                List<JTextField> fields = findAll(prefs, JTextField.class, new ArrayList<>());
                JButton apply = find(prefs, JButton.class, MessagesBundle.getMessage("Button_apply"));
                useProxy.doClick();
                // the proxy host and port fields start with their placeholders
                fields.stream().filter(f -> f.getText().startsWith("www-proxy")).findFirst().get().setText("proxy.example.com");
                fields.stream().filter(f -> f.getText().equals("80")).findFirst().get().setText("3128");
                // Applying writes the proxyHost and proxyPort system properties, which affect the
                // whole JVM.
                apply.doClick();
                assertEquals("proxy.example.com", System.getProperty("proxyHost"));
                assertEquals("3128", System.getProperty("proxyPort"));
                // Unchecking the proxy and applying again removes both properties.
                useProxy.doClick();
                apply.doClick();
                assertNull(System.getProperty("proxyHost"));
                assertNull(System.getProperty("proxyPort"));
            });
        }
        finally
        {
            // Cleared even when an assertion fails, proxySet included, so the proxy settings
            // cannot leak into other tests in the same JVM.
            System.clearProperty("proxySet");
            System.clearProperty("proxyHost");
            System.clearProperty("proxyPort");
        }
    }
}
