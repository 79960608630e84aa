/*
 * Wraps a non-editable text area in a scroll pane that fills the whole panel; callers replace the
 * text and switch word wrapping through the two setters.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Utility panel showing a read-only text in a scrollable area.
 */
public class TextAreaPanel extends JPanel
{
    private JTextArea textArea = new JTextArea();
    /**
     * The scroll pane is built around the text area when the field is initialized, so the area is
     * already its view.
     */
    private JScrollPane scrollPane = new JScrollPane(textArea);

    public TextAreaPanel()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        textArea.setEditable(false);
        // The preferred size goes on the scroll pane, so the panel asks for 200 by 60 whatever the
        // text length; weights of 1.0 let it grow beyond that.
        scrollPane.setPreferredSize(new Dimension(200, 60));
        this.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                    new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Replaces the text and scrolls back to its start.
     */
    public void setTextContents(String text)
    {
        textArea.setText(text);
        // Moving the caret to offset 0 makes the scroll pane show the first line of the new text.
        textArea.setCaretPosition(0);
    }

    /**
     * Wraps long lines at word boundaries when true.
     */
    public void setTextLineWrap(boolean wrap)
    {
        textArea.setLineWrap(wrap);
        // Word style only matters while wrapping is on, so both settings are switched together.
        textArea.setWrapStyleWord(wrap);
    }
}
