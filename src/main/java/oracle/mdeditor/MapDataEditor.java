/*
 * Runs the editor as a Swing Application Framework single-frame application. main launches it, and
 * initialize keeps the command-line arguments. startup then sets the look and feel, builds and
 * shows MDEFrameView with those arguments, and registers an exit listener. The listener can stop
 * the exit while the current edit session has unsaved changes. configureWindow gives frames a
 * minimum size of 800 by 600.
 */
package oracle.mdeditor;

import java.awt.Dimension;
import java.awt.Window;
import java.util.EventObject;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import oracle.mdeditor.ui.LookAndFeelHelper;
import oracle.mdeditor.ui.resources.MessagesBundle;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class MapDataEditor extends SingleFrameApplication {

    private String[] args = null;
    MDEFrameView mainView = null;

    @Override
    protected void initialize(String[] args) {
        // The framework calls initialize before startup, so the arguments are set when
        // MDEFrameView is built.
        this.args = args;
    }

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        LookAndFeelHelper.setupLookAndFeel(); //Set L&F before anything is drawn
        mainView = new MDEFrameView(this, args);
        this.show(mainView);
        this.addExitListener(new ExitListener() {

            public boolean canExit(EventObject e) {
                boolean bOkToExit = true;
                // The checks run in order so that a missing panel or session skips the prompt and
                // allows the exit.
                if(mainView.getMainAppPanel() != null &&
                        mainView.getMainAppPanel().getEditSessionPanel().getEditSession() != null &&
                        mainView.getMainAppPanel().getEditSessionPanel().getEditSession().isModified()) {
                        int option = javax.swing.JOptionPane.showConfirmDialog(mainView.getMainAppPanel().getFrameForDialog(),
                            MessagesBundle.getMessage("Question_save_changes") );

                        // Returning false keeps the application open: on Cancel, or when saving
                        // fails. No, or closing the dialog (CLOSED_OPTION), matches neither branch
                        // and exits without saving.
                        if ( option == javax.swing.JOptionPane.YES_OPTION) {
                            try {
                                mainView.getMainAppPanel().getEditSessionPanel().getEditSession().saveData();
                            } catch(Exception ex) {
                                JOptionPane.showMessageDialog(mainView.getMainAppPanel().getFrameForDialog(),
                                    ex.toString(), null, JOptionPane.ERROR_MESSAGE);
                                return false;
                            }
                        } else if( option == javax.swing.JOptionPane.CANCEL_OPTION) {
                            return false;
                        } // NO_OPTION: exit without saving changes
                }
                return bOkToExit;
            }

            public void willExit(EventObject event) {
            }
           
        });
    }
    @Override
	protected void configureWindow(Window root) {
		if (root != null && root instanceof JFrame) {
                    root.setMinimumSize(new Dimension(800, 600));
                }
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of MapDataEditor
     */
    public static MapDataEditor getApplication() {
        // Returns the instance created by Application.launch.
        return Application.getInstance(MapDataEditor.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        Application.launch(MapDataEditor.class, args);
    }
}
