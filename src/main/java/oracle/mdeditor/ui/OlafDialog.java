/*
 * Wraps a caller's panel in a dialog with Help, OK and Cancel buttons below it. isCancelled tells
 * whether OK was used. Showing the dialog packs it unless an explicit size was set, then centres
 * it on a showing parent frame, clamped to non-negative screen coordinates. cancelled starts true
 * and only the OK button clears it. A closed window or a reused dialog keeps the last value unless
 * the caller calls setCancelled.
 */
package oracle.mdeditor.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import oracle.mdeditor.ui.resources.MessagesBundle;

public class OlafDialog extends JDialog
{
    /**
     * Set by either setSize overload so that setVisible keeps that size instead of packing.
     */
    private boolean   sizeSet        = false;
    private boolean   cancelled      = true;
    private JPanel    contentPane    = null;
    private JButton   helpButton     = new JButton();
    private JButton   okButton       = new JButton();
    private JButton   cancelButton   = new JButton();
    private String    helpTopic      = null;
    
    /**
     * Shared by jbInit and setContentPane. The content spans all three button columns, grows in
     * both directions and has a 4-pixel margin on three sides.
     */
    private final GridBagConstraints contentConstraints=
        new GridBagConstraints(0,0,3,1,1.0,1.0,GridBagConstraints.NORTH,
            GridBagConstraints.BOTH,new Insets(4,4,0,4),0,0);

    public OlafDialog(Frame parent, String title, boolean modal,JPanel contentPane,float opacity)
    {
        super(parent,title,modal);
        this.contentPane=contentPane;
        // An opacity of exactly 1.0 skips the call entirely.
        if (opacity!=1.0f)
        {
            try
            {
                setOpacity(opacity);
            }
            catch(Exception ex)
            {
                // translucency not supported; the dialog stays opaque
            }
        }
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public OlafDialog(Frame parent, String title, JPanel contentPane)
    {
        this(parent, title, true,contentPane,1.0f);
    }

    public OlafDialog(Frame parent, String title, JPanel contentPane,float opacity)
    {
        this(parent, title, true,contentPane,opacity);
    }

    public void setSize(Dimension d)
    {
        sizeSet=true;
        super.setSize(d);
    }

    public void setSize(int width,int height)
    {
        sizeSet=true;
        super.setSize(width,height);
    }

    public void setVisible(boolean visible)
    {
        if (visible)
        {
            if (!sizeSet)
                this.pack();

            // Every constructor passes a Frame, so the parent is a Frame; a null owner gets
            // Swing's hidden shared frame, which is not showing, so centring is skipped.
            Frame   frame   = (Frame)this.getParent();

            if (frame != null && frame.isShowing())
            {
                // Example: a frame at (100, 50) sized 800x600 has centre (500, 350); a 300x200
                // dialog is then placed at (350, 250). Negative results are raised to 0.
                int     frameCX = (int)(frame.getLocationOnScreen().getX() + (frame.getWidth() / 2.0));
                int     frameCY = (int)(frame.getLocationOnScreen().getY() + (frame.getHeight() / 2.0));

                int     x       = (int)(frameCX - (this.getWidth() / 2.0));
                int     y       = (int)(frameCY - (this.getHeight() / 2.0));

                Point   p       =
                     new Point(Math.max(x,0),Math.max(y,0));

                this.setLocation(p);
            }
        }
        super.setVisible(visible);
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled=cancelled;
    }

    private void jbInit() throws Exception
    {
        this.setResizable(true);
        this.setLayout(new GridBagLayout());

        this.helpButton.setMnemonic(KeyEvent.VK_H);
        this.helpButton.setText(MessagesBundle.getMessage("Help"));
        this.helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JButtonHelp_actionPerformed(e);
            }
        });
        // Help starts disabled; only a caller holding getHelpButton can enable it.
        this.helpButton.setEnabled(false);

        this.okButton.setMnemonic(KeyEvent.VK_O);
        this.okButton.setText(MessagesBundle.getMessage("Ok"));
        this.okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jButtonOk_actionPerformed(e);
            }
        });

        this.cancelButton.setMnemonic(KeyEvent.VK_C);
        this.cancelButton.setText(MessagesBundle.getMessage("Cancel"));
        this.cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jButtonCancel_actionPerformed(e);
            }
        });

        if (contentPane!=null)
            this.add(contentPane,contentConstraints);

        this.add(helpButton,new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,
                          GridBagConstraints.NONE,new Insets(4,4,4,0),0,0));

        // OK's column is the only one with horizontal weight, so it absorbs extra width, which
        // keeps Help at the left and OK and Cancel at the right.
        this.add(okButton,new GridBagConstraints(1,1,1,1,1.0,0.0,GridBagConstraints.NORTHEAST,
                          GridBagConstraints.NONE,new Insets(4,0,4,0),0,0));

        this.add(cancelButton,new GridBagConstraints(2,1,1,1,0.0,0.0,GridBagConstraints.NORTHEAST,
                          GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));

        this.pack();
    }

    /**
     * The flag is set before hiding so a caller blocked on a modal setVisible(true) reads the
     * final value once it returns.
     */
    private void jButtonOk_actionPerformed(ActionEvent e)
    {
        this.cancelled=false;
        this.setVisible(false);
    }

    private void jButtonCancel_actionPerformed(ActionEvent e)
    {
        this.cancelled=true;
        this.setVisible(false);
    }

    private void JButtonHelp_actionPerformed(ActionEvent e)
    {
        if (helpTopic==null)
            return;
    }

    public void setHelpTopic(String topic)
    {
        helpTopic=topic;
    }

    /**
     * Close mode hides OK and relabels Cancel, so the only exit leaves cancelled true.
     */
    public void setAsCloseSelection(boolean option)
    {
        if (option)
        {
            this.cancelButton.setText(MessagesBundle.getMessage("Close"));
            this.okButton.setVisible(false);
        }
        else
        {
            this.cancelButton.setText(MessagesBundle.getMessage("Cancel"));
            this.okButton.setVisible(true);
        }
    }

    public JButton getHelpButton()
    {
        return this.helpButton;
    }

    public JButton getOkButton()
    {
        return this.okButton;
    }

    public JButton getCancelButton()
    {
        return this.cancelButton;
    }

    /**
     * Replaces the dialog's panel in the same grid cell; null just removes the current one.
     * Nothing here repacks or revalidates.
     */
    public void setContentPane(JPanel contentPane)
    {
        if (this.contentPane != null)
            this.remove(this.contentPane);

        this.contentPane = contentPane;

        if (this.contentPane != null)
            this.add(this.contentPane, contentConstraints);
    }

    /**
     * Walks up the container chain and returns the nearest enclosing OlafDialog, the container
     * itself included, or null.
     */
    public static OlafDialog getOlafDialogParent(Container c)
    {
        while (c != null)
        {
            if (c instanceof OlafDialog)
                return (OlafDialog)c;

            c = c.getParent();
        }

        return null;
    }

    /**
     * Null or blank text leaves the button unchanged, mnemonic included; otherwise the text is
     * stored trimmed.
     */
    public void setOKbuttonInfo(String text,int mnemonicKey)
    {
        if (text==null||text.trim().length()==0)
            return;
            
        okButton.setMnemonic(mnemonicKey);
        okButton.setText(text.trim());
    }
}
