/*
 * Lays out two labelled text fields and a checkbox on a grid, takes all of their texts from the
 * message bundle, and reads the entries back on request. The constructor builds the layout once
 * through jbInit; an exception there is printed and leaves a partly built panel. The getters trim
 * the text fields, so input of only spaces reads as an empty string.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * Collects the name and description of a new edit session, and whether it works on versioned
 * data.
 */
public class CreateSessionPanel extends JPanel
{
    private JLabel nameLabel = new JLabel();
    private JTextField nameTxt = new JTextField();
    private JLabel descriptionLabel = new JLabel();
    private JTextField descriptionTxt = new JTextField();
    private JCheckBox versionCheckBox = new JCheckBox();

    public CreateSessionPanel()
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
        // This sets the current size, not the preferred size, so a parent's layout manager can
        // replace it.
        this.setSize(new Dimension(280, 120));
        nameLabel.setText(MessagesBundle.getMessage("Label_session_name"));
        descriptionLabel.setText(MessagesBundle.getMessage("Label_session_description"));
        versionCheckBox.setText(MessagesBundle.getMessage("Checkbox_version_enabled_session"));
        versionCheckBox.setToolTipText(MessagesBundle.getMessage("Tooltip_version_enabled_session"));

        // Column 0 holds the labels at their natural width, and column 1 holds the fields, which
        // take all extra width (weightx 1.0). The first row sits 10 pixels from the top, and each
        // later row sits 5 pixels below the one above it.
        this.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                   new Insets(10, 10, 0, 0), 0, 0));
        this.add(nameTxt, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                 new Insets(10, 10, 0, 10), 0, 0));
        this.add(descriptionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                          GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                          new Insets(5, 10, 0, 0), 0, 0));
        this.add(descriptionTxt, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                        new Insets(5, 10, 0, 10), 0, 0));
        // The checkbox spans both columns, so its text is not held to the width of the label
        // column.
        this.add(versionCheckBox, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                                                         GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                         new Insets(5, 6, 0, 0), 0, 0));
        // This empty label takes the spare height, which keeps the rows at the top.
        this.add(new JLabel(), new GridBagConstraints(0, 3, 2, 1, 0.0, 1.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                                      new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * The name as typed, trimmed; callers treat an empty name as missing.
     */
    public String getSessionName()
    {
        return nameTxt.getText().trim();
    }

    public String getDescription()
    {
        // Trimmed the same way as the name, so a blank field gives an empty string.
        return descriptionTxt.getText().trim();
    }

    public boolean isVersionEnabled()
    {
        // This is false unless the user ticks the box, because a new JCheckBox starts unselected.
        return versionCheckBox.isSelected();
    }
}
