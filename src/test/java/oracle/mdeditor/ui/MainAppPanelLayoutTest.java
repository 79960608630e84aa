/*
 * Shows a main panel in a 1000 by 700 frame and resizes the tools frame through the desktop
 * manager, then checks that the core frames are tiled again. Next it drags a tool pane out into a
 * frame of its own and brings it back with the first item of the desktop's popup menu. All
 * inspection runs on the event thread.
 */
package oracle.mdeditor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Core frames are tiled again after one is resized; "Reset window positions" brings moved panels home. */
class MainAppPanelLayoutTest
{
    @Test
    void resizedFrameIsRetiledAndResetRestoresMovedPanel() throws Exception
    {
        JFrame window = new JFrame();
        MainAppPanel[] panel = new MainAppPanel[1];
        EventQueue.invokeAndWait(() -> {
            panel[0] = new MainAppPanel();
            window.getContentPane().add(panel[0]);
            window.setSize(1000, 700);
            window.setVisible(true);
        });
        // An empty task waits for the events queued while the window was shown, so that layout has
        // finished before the desktop size is read.
        EventQueue.invokeAndWait(() -> { });
        try
        {
            EventQueue.invokeAndWait(() -> {
                JDesktopPane desktop = panel[0].getContentPanel();
                CollapsibleDockFrame tools = panel[0].getDockFrame("toolsFrame");
                CollapsibleDockFrame canvas = panel[0].getDockFrame("canvasFrame");
                int w = desktop.getWidth(), h = desktop.getHeight();
                // The requested bounds (300, 40, 180, 200) are not kept as asked. Only the width
                // of 180 stays, and the frame is put back at the right edge at full height, at x =
                // w - 180.
                desktop.getDesktopManager().resizeFrame(tools, 300, 40, 180, 200);
                assertEquals(new Rectangle(w - 180, 0, 180, h), tools.getBounds());
                // The canvas fills the space from x 225 up to the tools frame, so its width is w -
                // 180 - 225.
                assertEquals(new Rectangle(225, 0, w - 180 - 225, h), canvas.getBounds());

                // drag a tool pane out over the canvas: it lands in a new frame of its own
                CollapsiblePanel pane = (CollapsiblePanel) tools.getContentPane().getComponent(0);
                Point onCanvas = new Point(300, 300);
                // moveComponent is given screen coordinates, so the desktop point is converted
                // first.
                SwingUtilities.convertPointToScreen(onCanvas, desktop);
                tools.moveComponent(pane, onCanvas);
                assertNotSame(tools, pane.getDockFrame());

                // The final true marks the press as a popup trigger, which opens the desktop's
                // context menu at (10, 10).
                desktop.dispatchEvent(new MouseEvent(desktop, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, true));
                // The open popup is taken from the first element of the menu selection path.
                JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
                JMenuItem reset = (JMenuItem) menu.getComponent(0);
                assertEquals("Reset window positions", reset.getText());
                reset.doClick();
                // After the reset, the pane belongs to the tools frame again.
                assertSame(tools, pane.getDockFrame());
            });
        }
        finally
        {
            EventQueue.invokeAndWait(() -> {
                // Clearing the selection path closes the popup before the window is disposed.
                MenuSelectionManager.defaultManager().clearSelectedPath();
                window.dispose();
            });
        }
    }
}
