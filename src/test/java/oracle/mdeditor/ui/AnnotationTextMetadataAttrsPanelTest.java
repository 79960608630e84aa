/*
 * Builds annotation text attribute XML with a chosen fontWeight and checks how the attributes
 * panel reports numeric weights. It then clicks Update on a metadata panel that has no data source
 * and catches the warning dialog this raises. find from InvalidGeometryPanelTest locates the
 * button and the option pane.
 */
package oracle.mdeditor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import oracle.mdeditor.ui.resources.MessagesBundle;
import org.junit.jupiter.api.Test;

/**
 * Annotation text attributes shown in the metadata panel are written back with the same weight,
 * and the panel's Update button warns when there is nothing to write to.
 */
class AnnotationTextMetadataAttrsPanelTest
{
    /**
     * Only the font weight varies; family, size and fill are fixed.
     */
    static String xml(String weight)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<textAttributes>\n"
            + "  <textStyle fontFamily=\"Serif\" fontSize=\"14\" fill=\"#ff0000\" fontWeight=\"" + weight + "\"/>\n"
            + "  <textlayout/>\n</textAttributes>";
    }

    @Test
    void numericFontWeightsKeepTheirWeight() throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            // The numeric weight 400 is read back as normal, and 700 as bold.
            assertEquals("normal", new AnnotationTextMetadataAttrsPanel(xml("400")).getCurrentAttributes().getTextStyle().getFontWeight());
            assertEquals("bold", new AnnotationTextMetadataAttrsPanel(xml("700")).getCurrentAttributes().getTextStyle().getFontWeight());
        });
    }

    @Test
    void updateWithoutADataSourceWarnsTheUser() throws Exception
    {
        CompletableFuture<Void> click = new CompletableFuture<>();
        // invokeLater is used because the warning is modal and doClick does not return until it
        // closes. The test thread therefore has to stay free to find and close the dialog.
        EventQueue.invokeLater(() -> {
            try
            {
                AnnotationTextMetadataPanel panel = new AnnotationTextMetadataPanel(null, "ROADS", "LABEL", null, null, null);
                InvalidGeometryPanelTest.find(panel, JButton.class, MessagesBundle.getMessage("Update_metadata")).doClick();
                click.complete(null);
            }
            catch (Throwable t)
            {
                click.completeExceptionally(t);
            }
        });
        JOptionPane warning = null;
        // Polls every 20 ms until the click has returned or a showing dialog has been found.
        while (!click.isDone() && warning == null)
        {
            Thread.sleep(20);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                {
                    // The option pane is read before its dialog is closed, so its message can
                    // still be checked afterwards.
                    warning = InvalidGeometryPanelTest.find((JDialog) w, JOptionPane.class, null);
                    // The close request is posted to the event thread. That thread keeps handling
                    // events while the modal dialog runs its own loop, so the request is processed
                    // and doClick can return.
                    EventQueue.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
                }
        }
        // Waits up to 10 seconds for the click to finish, and rethrows any exception raised on the
        // event thread.
        click.get(10, TimeUnit.SECONDS);
        assertNotNull(warning);
        assertEquals(MessagesBundle.getMessage("Undefined_data_source"), warning.getMessage());
    }
}
