/*
 * Shows a modal progress dialog with a message label, a progress bar that starts indeterminate and
 * a Cancel button, placed at fixed pixel positions. Clicking Cancel sets the cancelled flag and
 * hides the dialog, and closing the window also sets the flag; isCancelled reports that flag to
 * the running work. showWhileRunning ties a worker thread's start to the dialog first appearing.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import oracle.mdeditor.ui.resources.MessagesBundle;

public class ProgressDialog extends JDialog
{

  private boolean isCancelled = false;
  private JButton jButton1 = new JButton();
  private JProgressBar jProgressBar1 = new JProgressBar();
  private JLabel jLabel1 = new JLabel();

  public ProgressDialog(Frame parent)
  {
    super(parent, "", true);
    try
    {
      jbInit();
      jProgressBar1.setIndeterminate(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    // With a null layout, each component's setBounds call below sets its place and size.
    getContentPane().setLayout(null);
    this.setSize(new Dimension(389, 155));
    this.setResizable(false);
    this.setTitle(MessagesBundle.getMessage("Progress"));
    this.setModal(true);
    Frame frame = (Frame) this.getParent();
    // Centres the dialog over its parent only when that frame is showing, using the size just set:
    // a frame at (100, 50) sized 989 by 555 gives (100 + 300, 50 + 200) = (400, 250); otherwise
    // the default location stays.
    if (frame != null && frame.isShowing())
    {
      int x = (int) frame.getLocationOnScreen().getX() + ((int) frame.getSize().getWidth() - (int) this.getSize().getWidth() ) / 2;
      int y = (int) frame.getLocationOnScreen().getY() + ((int) frame.getSize().getHeight() - (int) this.getSize().getHeight() )/ 2;
      Point p = new Point(x,y);
      this.setLocation(p);
    }
    jButton1.setText(MessagesBundle.getMessage("Cancel"));
    jButton1.setBounds(new Rectangle(135, 85, 105, 25));
    jButton1.addActionListener
    (new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButton1_actionPerformed(e);
      }
    });
    jProgressBar1.setBounds(new Rectangle(60, 45, 265, 25));
    jProgressBar1.setForeground(new Color(52, 113, 211));
    jLabel1.setText(MessagesBundle.getMessage("Task_message"));
    jLabel1.setBounds(new Rectangle(60, 20, 265, 20));
    getContentPane().add(jLabel1, null);
    getContentPane().add(jProgressBar1, null);
    getContentPane().add(jButton1, null);
    this.addWindowListener
    (new WindowAdapter()
    {
      // Closing the window only sets the flag here; unlike Cancel, it does not call setVisible.
      public void windowClosing(WindowEvent e)
      {
        isCancelled = true;
      }
    });
  }

  /**
   * Setting bounds does not turn off the indeterminate mode set in the constructor; call
   * setIndeterminate(false) for values to show.
   */
  public void setMinMaxValues(int min, int max)
  {
    jProgressBar1.setMinimum(min);
    jProgressBar1.setMaximum(max);
  }

  public void setIndeterminate(boolean value)
  {
    jProgressBar1.setIndeterminate(value);
  }

  private void jButton1_actionPerformed(ActionEvent e)
  {
    Cancel();
  }

  public void setTaskMessage(String message)
  {
    jLabel1.setText(message);
  }

  public void setProgressValue(int value)
  {
    jProgressBar1.setValue(value);
  }

  public boolean isCancelled()
  {
    return isCancelled;
  }

  public void Cancel()
  {
    isCancelled = true;
    setVisible (false);
  }

  /**
   * Shows the modal dialog and starts worker once it is open, so a worker that hides the dialog
   * when it ends cannot do so before it is shown. Returns when the dialog is hidden.
   */
  public void showWhileRunning(final Thread worker)
  {
    // The dialog must not have been shown before, since AWT delivers windowOpened only on a
    // window's first showing.
    addWindowListener(new WindowAdapter()
    {
      public void windowOpened(WindowEvent e)
      {
        worker.start();
      }
    });
    setVisible(true);
  }

  public void enableCancelButton()
  {
    jButton1.setEnabled(true);
  }

  public void disableCancelButton()
  {
    jButton1.setEnabled(false);
  }
}
