/*
 * Launches the editor application and polls on the event thread until its main frame is showing,
 * then inspects the main panel it holds. The poll waits up to 100 times 200 ms, about 20 seconds,
 * because the window may not be showing yet when launch returns.
 */
package oracle.mdeditor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JFrame;

import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.MainToolBar;
import org.jdesktop.application.Application;
import org.junit.jupiter.api.Test;

/** The editor's start: the main window with its tool bar and its session, canvas and tools frames. */
class MapDataEditorTest {

    @Test
    void startShowsMainWindow() throws Exception {
        Application.launch(MapDataEditor.class, new String[0]);
        AtomicReference<JFrame> frame = new AtomicReference<>();
        for (int i = 0; i < 100 && (frame.get() == null || !frame.get().isShowing()); i++) {
            Thread.sleep(200);
            // getMainFrame is read on the event thread, where the window is built.
            EventQueue.invokeAndWait(() -> frame.set(MapDataEditor.getApplication().getMainFrame()));
        }
        assertTrue(frame.get().isShowing());
        EventQueue.invokeAndWait(() -> {
            MainAppPanel panel = MapDataEditor.getApplication().mainView.getMainAppPanel();
            assertSame(frame.get(), panel.getFrameForDialog());
            // The component at index 1 of the main panel is expected to be the tool bar.
            assertInstanceOf(MainToolBar.class, panel.getComponent(1));
            for (String name : new String[] { "sessionFrame", "canvasFrame", "toolsFrame" })
                assertTrue(panel.getDockFrame(name).isVisible(), name);
            assertNotNull(panel.getEditSessionPanel());
            // A fresh start has no edit session loaded.
            assertNull(panel.getEditSessionPanel().getEditSession());
            // The window is disposed inside the same event task, after all checks have passed.
            frame.get().dispose();
        });
    }
}
