/*
 * Opens the editor's help for one topic on the event thread and finds the help window among all
 * frames by its title. It then checks that the editor pane inside that window shows the topic's
 * HTML page.
 */
package oracle.mdeditor.help;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import javax.swing.JEditorPane;

import org.junit.jupiter.api.Test;

/** The editor's help opens a window on the page of the asked topic. */
class MapEditorHelpTest
{
    /**
     * Searches nested containers depth first and returns the first JEditorPane found, or null when
     * there is none.
     */
    static JEditorPane findPage(Container c)
    {
        for (Component child : c.getComponents())
        {
            JEditorPane found = child instanceof JEditorPane ? (JEditorPane) child
                : child instanceof Container ? findPage((Container) child) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    void showTopicOpensTheIntroductionPage() throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            new MapEditorHelp().showTopic("introduction");
            Frame window = null;
            // If several showing frames carry this title, the last one in the list is taken.
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && "Map Data Editor Help".equals(f.getTitle()))
                    window = f;
            assertNotNull(window, "help window");
            try
            {
                JEditorPane page = findPage(window);
                // Only the end of the page URL is compared, so the check does not depend on where
                // helpfiles is loaded from.
                assertTrue(page.getPage().toString().endsWith("/helpfiles/introduction.html"), String.valueOf(page.getPage()));
            }
            finally
            {
                // Disposing in finally closes the help window even when the page check fails.
                window.dispose();
            }
        });
    }
}
