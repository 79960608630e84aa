/*
 * Builds a small panel with a label above a single-line text field. The constructor sets the label
 * text and lays out the rows, after which callers read and write the field and its tooltip through
 * the three accessors.
 */
package oracle.mdeditor.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Utility panel to obtain one text value under a label.
 */
public class TextFieldPanel extends JPanel
{
    private JLabel label = new JLabel();
    private JTextField textField = new JTextField();

    public TextFieldPanel(String labelText)
    {
        label.setText(labelText);
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            // Layout failures are printed and swallowed, so the panel is still returned, possibly
            // without its components.
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        // Row 0 holds the label at its natural size; the field in row 1 has weightx 1.0 and
        // horizontal fill, so it widens with the panel.
        this.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST, GridBagConstraints.NONE,
                                               new Insets(10, 10, 0, 10), 0, 0));
        this.add(textField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                   new Insets(5, 10, 0, 10), 0, 0));
        // This empty label takes the spare height, which keeps the field at the top.
        this.add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                                      new Insets(0, 0, 0, 0), 0, 0));
    }

    public String getTextFieldValue()
    {
        // Returns the text as typed, untrimmed.
        return textField.getText();
    }

    public void setTextFieldValue(String value)
    {
        textField.setText(value);
    }

    public void setTextFieldTooltip(String tooltip)
    {
        textField.setToolTipText(tooltip);
    }
}
