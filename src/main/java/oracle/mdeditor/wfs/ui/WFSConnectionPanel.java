/*
 * Lays out a server URL field, a version choice and a titled pane whose checkbox title turns user
 * and password fields on and off, then exposes the entries through getters. The constructor stores
 * the initial URL, and jbInit copies it into the field, builds the grid and runs the checkbox
 * handler once so the credential fields start in step with the checkbox. Callers read getServer
 * and getVersion, then check isAuthenticationEnabled before asking for user and password.
 */
package oracle.mdeditor.wfs.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import oracle.bali.ewt.border.TitledPane;
import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * Collects the URL of a WFS server, the WFS version and optional credentials. Each text getter
 * returns trimmed text, or null when the field is blank.
 */
public class WFSConnectionPanel extends JPanel
{
    private JTextField serverField = new JTextField();
    /**
     * Only one version is listed, so getVersion returns "1.0.0" unless the combo's items are
     * changed.
     */
    private JComboBox versionCombo = new JComboBox(new String[] { "1.0.0" });

    private JCheckBox secCheckBox = new JCheckBox();
    private TitledPane secTitledPane = new TitledPane();
    private JPanel secPanel = new JPanel();
    private JTextField userTxt = new JTextField();
    private JPasswordField pwdTxt = new JPasswordField();

    /**
     * The URL passed to the constructor; null leaves the server field empty.
     */
    private String srvTxt = null;

    public WFSConnectionPanel(String serverURL)
    {
        srvTxt = serverURL;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            // Layout errors are printed and swallowed, leaving a partly built panel.
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        this.setSize(new Dimension(400, 180));
        // A parent layout asks for the preferred size, while setSize holds only until the next
        // layout, so both are set to 400 by 180.
        this.setPreferredSize(new Dimension(400, 180));

        if (srvTxt != null)
            serverField.setText(srvTxt);

        JLabel serverLabel = new JLabel(MessagesBundle.getMessage("Label_wfs_server"));
        JLabel versionLabel = new JLabel(MessagesBundle.getMessage("Label_wfs_version"));

        secPanel.setLayout(new GridBagLayout());
        secPanel.setPreferredSize(new Dimension(240, 10));
        secPanel.add(new JLabel(MessagesBundle.getMessage("Label_user")),
                     new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 55, 0, 0), 0, 0));
        // The user and password fields have weightx 1.0 and fill horizontally, so they take the
        // width left beside their labels.
        secPanel.add(userTxt,
                     new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(5, 5, 0, 0), 0, 0));
        secPanel.add(new JLabel(MessagesBundle.getMessage("Label_password")),
                     new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(5, 30, 0, 0), 0, 0));
        secPanel.add(pwdTxt,
                     new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(5, 5, 0, 0), 0, 0));
        // This empty label takes the spare height so the user and password rows stay at the top.
        secPanel.add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
                                                          GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                          new Insets(0, 0, 0, 0), 0, 0));

        secCheckBox.setText(MessagesBundle.getMessage("Checkbox_wfs_authentication"));
        // The checkbox is the pane's title, so it switches the credentials below it on and off.
        secTitledPane.setTitle(secCheckBox);
        secTitledPane.setContent(secPanel);
        // Each click re-syncs the two credential fields with the checkbox.
        secCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                secCheckBox_actionPerformed(e);
            }
        });

        // Column 0 holds right-aligned labels at natural width; column 1 holds the inputs, of
        // which only the server field stretches.
        add(serverLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                new Insets(10, 10, 0, 10), 0, 0));
        add(serverField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                new Insets(10, 0, 0, 10), 0, 0));
        add(versionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                 new Insets(5, 10, 0, 10), 0, 0));
        add(versionCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                 new Insets(5, 0, 0, 10), 0, 0));
        // The security pane spans both columns and has weight in both directions, so it takes all
        // spare room below the version row.
        add(secTitledPane, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                                                  GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                  new Insets(10, 10, 10, 10), 0, 0));

        // Brings the user and password fields in line with the checkbox's starting state.
        secCheckBox_actionPerformed(null);
    }

    private void secCheckBox_actionPerformed(ActionEvent e)
    {
        // Disabling the fields keeps what was typed, and getUser and getPassword still return it,
        // so callers must check isAuthenticationEnabled.
        userTxt.setEnabled(secCheckBox.isSelected());
        pwdTxt.setEnabled(secCheckBox.isSelected());
    }

    public String getServer()
    {
        // Blank or whitespace-only text gives null; otherwise surrounding spaces are removed, so "
        // abc  " becomes "abc".
        String s = serverField.getText();
        if (s == null || s.trim().length() == 0)
            return null;
        return s.trim();
    }

    public String getVersion()
    {
        // The combo is not made editable here, so the item is one of the listed strings.
        return (String)versionCombo.getSelectedItem();
    }

    public boolean isAuthenticationEnabled()
    {
        return secCheckBox.isSelected();
    }

    /**
     * Asked only while authentication is ticked; returns null when the user field is blank.
     */
    public String getUser()
    {
        if (userTxt.getText().trim().length() == 0)
            return null;
        return userTxt.getText().trim();
    }

    /**
     * Asked only while authentication is ticked; returns null when the password is blank.
     */
    public String getPassword()
    {
        // The char array from the password field is turned into a String before the blank test and
        // the trim.
        String pwd = String.valueOf(pwdTxt.getPassword());
        if (pwd.trim().length() == 0)
            return null;
        return pwd.trim();
    }
}
