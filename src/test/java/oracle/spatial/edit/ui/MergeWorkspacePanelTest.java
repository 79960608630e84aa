/*
 * Checks that the merge conflict panel lists conflicts in which the parent side holds no value.
 * The test builds a session named WORK with a parks layer, keys its two conflict descriptors by
 * that layer and builds the panel inside a dialog on the event thread. It then reads the radio
 * button labels offered for each selected feature; findAll and radios collect those labels and are
 * reused by other tests.
 */
package oracle.spatial.edit.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JList;
import javax.swing.JRadioButton;

import oracle.maps.core.MapCanvas;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mdeditor.MapConstants;
import oracle.mdeditor.session.layer.WorkspaceLayer;
import oracle.mdeditor.ui.InvalidGeometryPanelTest;
import oracle.mdeditor.ui.OlafDialog;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

/** The conflict dialog of a versioned session's merge. */
public class MergeWorkspacePanelTest
{
    /**
     * Collects every component of the type depth-first into found and returns that same list;
     * unlike a first-match search it also looks inside a match.
     */
    public static <T extends Component> List<T> findAll(Container c, Class<T> type, List<T> found)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                findAll((Container) child, type, found);
        }
        return found;
    }

    /**
     * Labels of all radio buttons, in the order findAll meets them.
     */
    static List<String> radios(Container c)
    {
        return findAll(c, JRadioButton.class, new ArrayList<>()).stream().map(JRadioButton::getText).toList();
    }

    @Test
    void conflictsWithAnEmptyParentSideAreShown() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("oracle.mdeditor.session.EditSession.name", "WORK");
        MDSEditSession session = new MDSEditSession(null, null, props);
        GeometrySet set = new GeometrySet();
        set.setSpatialInfo("SAMPLE_PARKS", "ID", "GEOM");
        GeometrySetLayer parks = new GeometrySetLayer(new MapCanvas(), new IndexedGeometrySet(set));
        parks.setName("Parks");
        session.getLayers().add(parks, MapConstants.POSITION_DATA_LAYERS);
        Vector<FeatureConflictDescriptor> parkConflicts = new Vector<>();
        // park 1 was moved in the session and deleted in LIVE, so LIVE has no geometry for it
        JGeometry moved = JGeometry.createLinearPolygon(new double[] {0, 0, 2, 0, 2, 2, 0, 2, 0, 0}, 2, 8307);
        // The parent-side geometry is null, which the panel has to show without failing.
        parkConflicts.add(new FeatureConflictDescriptor("1", "GEOM", null, moved, "YES", "NO", null));
        // park 2 was renamed in the session while LIVE cleared its name
        parkConflicts.add(new FeatureConflictDescriptor("2", "NAME", null, "Marsh Park", "NO", "NO", null));
        // Conflicts are keyed by layer, so the panel finds the parks layer's two descriptors
        // through it.
        Hashtable<WorkspaceLayer, Vector<FeatureConflictDescriptor>> conflicts = new Hashtable<>();
        conflicts.put(parks, parkConflicts);
        EventQueue.invokeAndWait(() -> {
            // The panel is built with the dialog as its owner; the dialog is disposed at the end
            // of the task.
            OlafDialog dlg = new OlafDialog(null, "Resolve conflicts", null);
            MergeWorkspacePanel panel = new MergeWorkspacePanel(session, conflicts, dlg);
            JList<?> features = InvalidGeometryPanelTest.find(panel, JList.class, null);
            // One list entry per conflicting feature.
            assertEquals(2, features.getModel().getSize());
            // Before any selection the choices are those of park 1: the session name WORK, and
            // DELETED for the missing parent geometry.
            assertEquals(List.of("WORK", "DELETED"), radios(panel.attrSelectPane));
            features.setSelectedIndex(1);
            // Park 2 offers the session value and the parent's null, whose label is the text null.
            assertEquals(List.of("Marsh Park", "null"), radios(panel.attrSelectPane));
            dlg.dispose();
        });
    }
}
