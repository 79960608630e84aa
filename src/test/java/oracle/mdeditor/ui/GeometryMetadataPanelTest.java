package oracle.mdeditor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import javax.swing.JButton;
import javax.swing.JTable;

import oracle.mdeditor.ui.resources.MessagesBundle;
import org.junit.jupiter.api.Test;

/** The dimension array of a new geometry table: rows are added, edited and removed. */
class GeometryMetadataPanelTest
{
    @Test
    void removingTheRowBeingEditedKeepsTheOtherRows() throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            GeometryMetadataPanel panel = new GeometryMetadataPanel();
            panel.addDimension("X", -180, 180, 0.05);
            panel.addDimension("Y", -90, 90, 0.05);
            JTable table = InvalidGeometryPanelTest.find(panel, JTable.class, null);
            JButton remove = InvalidGeometryPanelTest.find(panel, JButton.class, MessagesBundle.getMessage("Remove"));
            // the name of the selected last row is being edited when Remove is pressed
            assertTrue(table.editCellAt(1, 0));
            remove.doClick();
            if (table.isEditing())
                table.getCellEditor().stopCellEditing();
            assertArrayEquals(new String[] {"X"}, panel.getDimNameValues());
        });
    }
}
