package oracle.mdeditor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.model.MDSException;

/**
 * Shows an error or warning message. When an exception is given, its message (and for an
 * MDSException the server's code and details) is added, and its stack trace can be unfolded
 * below the message.
 */
public class ErrorDialog
{
    /**
     * @param ex the cause, may be null
     * @param parent the component the dialog belongs to, may be null
     * @param message the text shown first
     * @param title the dialog title
     * @param messageType a JOptionPane message type (ERROR_MESSAGE, WARNING_MESSAGE, ...)
     */
    public static void showErrorDialog(Throwable ex, Component parent, String message,
                                       String title, int messageType)
    {
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        StringBuilder text = new StringBuilder("<html>");
        text.append(escape(message));
        if (ex != null)
        {
            if (ex.getMessage() != null)
                text.append("<br>").append(escape(ex.getMessage()));
            if (ex instanceof MDSException)
            {
                MDSException mex = (MDSException)ex;
                if (mex.getCode() != null)
                    text.append("<br>").append(escape(MessagesBundle.getMessage("Label_error_code")))
                        .append(" ").append(escape(mex.getCode()));
                if (mex.getDetails() != null)
                    text.append("<br>").append(escape(mex.getDetails()));
            }
        }
        text.append("</html>");
        panel.add(new JLabel(text.toString()), BorderLayout.NORTH);

        if (ex != null)
        {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            JTextArea traceArea = new JTextArea(trace.toString());
            traceArea.setEditable(false);
            traceArea.setCaretPosition(0);
            final JScrollPane traceScroll = new JScrollPane(traceArea);
            traceScroll.setPreferredSize(new Dimension(500, 200));
            traceScroll.setVisible(false);
            final JToggleButton detailsButton = new JToggleButton(MessagesBundle.getMessage("Details"));
            detailsButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    traceScroll.setVisible(detailsButton.isSelected());
                    // The option pane's window is resized to show or hide the trace.
                    Window w = (Window)javax.swing.SwingUtilities.getAncestorOfClass(Window.class, detailsButton);
                    if (w != null)
                        w.pack();
                }
            });
            JPanel detailsPanel = new JPanel(new BorderLayout());
            detailsPanel.add(detailsButton, BorderLayout.WEST);
            panel.add(detailsPanel, BorderLayout.CENTER);
            panel.add(traceScroll, BorderLayout.SOUTH);
        }
        JOptionPane.showMessageDialog(parent, panel, title, messageType);
    }

    /**
     * Walks up the parents to the nearest Frame; null when the component is not inside one.
     */
    public static Frame getFrameForDialog(Component c)
    {
        for (Component p = c; p != null; p = p.getParent())
        {
            if (p instanceof Frame)
                return (Frame)p;
        }
        return null;
    }

    private static String escape(String s)
    {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
}
