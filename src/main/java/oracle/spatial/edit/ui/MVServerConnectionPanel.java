/*
 * Builds a form for a MapViewer server URL, an editor name and optional form-authentication
 * credentials. Its getters hand back the trimmed entries and return null for blank input. The
 * constructor stores the given values, and jbInit fills in defaults, lays out the fields, and
 * wires the checkbox in the titled pane's header to enable or disable the user and password
 * fields. fillDataSources posts an XML request to the server's omserver path and scans the reply
 * for data source names, showing a wait cursor while the request runs.
 */
package oracle.spatial.edit.ui;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import oracle.bali.ewt.border.TitledPane;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.util.HttpConnection;

public class MVServerConnectionPanel extends JPanel 
{
  private JTextField serverField = new JTextField();
  private JTextField editorField = new JTextField();

  private JCheckBox secCheckBox = new JCheckBox();
  private TitledPane secTitledPane = new TitledPane();
  private JPanel secPanel = new JPanel();
  private JTextField userTxt = new JTextField();
  private JPasswordField pwdTxt = new JPasswordField();
  
  /**
   * Constructor arguments, kept until jbInit copies them, or their defaults, into the text fields.
   */
  private String srvTxt = null;
  private String edtrTxt = null; 
  
  public MVServerConnectionPanel(String serverURL, String editor)
  {
    srvTxt = serverURL;    
    edtrTxt = editor;
    // Layout errors are printed and swallowed, so the panel may be left partly built rather than
    // the constructor failing.
    try {
       jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private void jbInit()
    throws Exception
  {
    this.setLayout(new GridBagLayout());
    this.setSize(new Dimension(400, 180));
    this.setPreferredSize(new Dimension(400, 180));
    
    // A null server URL falls back to a default address on the local host.
    if (srvTxt == null)
      srvTxt = "http://localhost:7001/mapviewer";
    
    // The literal text "null", in any letter case, is treated like a missing editor name and
    // replaced with "admin".
    if (edtrTxt == null || edtrTxt.equalsIgnoreCase("null"))
      edtrTxt = "admin";
    
    editorField.setText(edtrTxt);
    serverField.setText(srvTxt);
    
    JLabel serverLabel = new JLabel(MessagesBundle.getMessage("Label_mapviewer_server"));
    JLabel editorName = new JLabel(MessagesBundle.getMessage("Label_editor_name"));
      
    
    // The credential fields sit in their own grid, with labels in column 0 and stretching text
    // fields in column 1. An empty label in row 2 takes all the vertical weight and pushes the two
    // rows to the top.
    secPanel.setLayout(new GridBagLayout());
    secPanel.setSize(new Dimension(240, 100));
    secPanel.setPreferredSize(new Dimension(240, 10));
    secPanel.add(new JLabel(MessagesBundle.getMessage("Label_user")),
                  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(5, 55, 0, 0), 0, 0));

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
   
    secPanel.add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.NONE,
                                                      new Insets(0, 0, 0, 0),
                                                      0, 0));
    
    // The checkbox becomes the titled pane's header, so it sits directly above the credentials it
    // controls.
    secCheckBox.setText(MessagesBundle.getMessage("Checkbox_dataserver_form_authentication"));
    secTitledPane.setTitle(secCheckBox);
    secTitledPane.setContent(secPanel);
    
    secCheckBox.addActionListener(new ActionListener()
                                  {
                                    public void actionPerformed(ActionEvent e)
                                    {
                                      secCheckBox_actionPerformed(e);
                                    }
                                  });
    
    // Main grid: the server and editor rows on top, then the titled pane spanning both columns and
    // taking all spare space.
    add(serverLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.EAST, GridBagConstraints.NONE,
                                          new Insets(10, 10, 0, 10), 0, 0));

    add(serverField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 
                                          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                          new Insets(10, 0, 0, 10), 0, 0));
    
    add(editorName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.EAST, GridBagConstraints.NONE,
                                           new Insets(5, 10, 0, 10), 0, 0));

    add(editorField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 
                                           GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                           new Insets(5, 0, 0, 10), 0, 0));

    
    this.add(secTitledPane, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, 
                                              GridBagConstraints.WEST, GridBagConstraints.BOTH, 
                                              new Insets(10, 10, 10, 10), 0, 0));

    // Applies the checkbox's initial unticked state, so the credential fields start disabled; the
    // handler ignores its event, so null is accepted.
    secCheckBox_actionPerformed(null);

      }
  
  /**
   * Returns the trimmed text, or null when the field is empty or holds only spaces.
   */
  public String getMapViewerServer()
  {
    String mv = serverField.getText();
    
    if (mv == null || mv.trim().length() == 0) {
      return null;
    }
                  
    return mv.trim();
  }
  
  public String getEditorName()
  {
    String editor = editorField.getText();
    
    if (editor == null || editor.trim().length() == 0) {
      return null;
    }
                  
    return editor.trim();
  }
  
  private void fillDataSources()
  {
     // Request body asking the server to list its editable data sources; it is sent as the
     // xml_request form parameter.
     String dsrcReq =  "<?xml version=\"1.0\" standalone=\"yes\"?>\n" + 
                       " <non_map_request>\n" +
                       "   <list_editable_data_sources />\n" + 
                       " </non_map_request> ";

    
     String mvURL = getMapViewerServer();
      
     // Nothing is sent without a server URL; /omserver is appended to whatever base URL was
     // entered.
     if (mvURL == null)
       return;
     
     mvURL += "/omserver";
     
     HttpConnection httpConn = new HttpConnection();
    
     // A failed connect is only reported on standard output; no dialog is shown.
     if (!httpConn.connect(mvURL))
     {
       System.out.println(MessagesBundle.getFormattedMessage("Unable_toconnect_with_server", mvURL));
       return;
     }
     
     String datasources = null;
     
     // The finally block restores the cursor and disconnects on both the success and the exception
     // path; an exception returns before any parsing.
     try {
       setWaitCursor();
       httpConn.setContentTypeProperty("application/x-www-form-urlencoded");
       httpConn.sendXMLRequest("xml_request", dsrcReq);
       datasources = httpConn.getXMLResponse();
     }
     catch (Exception ex)
     {
       System.out.println(ex.getMessage());
       return;
     }
     finally {
       setDefaultCursor();
       if (httpConn != null)
         httpConn.disConnect();
     }

     // A null response leaves nothing to parse, so the user gets a warning dialog instead.
     if (datasources == null)
     {
       JOptionPane.showMessageDialog(this, 
                                     MessagesBundle.getMessage("Unable_toget_mapviewer_info"), 
                                     MessagesBundle.getMessage("Warning"), 
                                     JOptionPane.WARNING_MESSAGE);
       return;
     }
   
     // The opening text searched for is 23 characters long, so each name runs from idx+23 up to
     // the next quote. The text after that quote becomes the new search text, and the loop
     // continues while the next match lies past position 0.
     int idx = datasources.indexOf("<map_data_source name=\"");
     while (idx > 0)
     {
       int idx2 = datasources.indexOf("\"", idx+24);
       String dsn = datasources.substring(idx+23, idx2);
                     
       datasources = datasources.substring(idx2+1);
       idx = datasources.indexOf("<map_data_source name=\"");
     }

  }

  /**
   * Walks up the parent chain and returns the first enclosing OlafDialog, or null if the panel is
   * not inside one.
   */
  private OlafDialog getOlafDialog()
  {
    Container c = this;
    while (c != null)
    {
       if (c instanceof OlafDialog)
         return (OlafDialog)c;
       c = c.getParent();
    }
    return null;
  }
  
  private void setWaitCursor()
  {
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
  }
  
  private void setDefaultCursor()
  {
    setCursor(Cursor.getDefaultCursor());
  }
  
  /**
   * Keeps the user and password fields enabled only while authentication is ticked.
   */
  private void secCheckBox_actionPerformed(ActionEvent e)
  {
   if (secCheckBox.isSelected())
   {
     userTxt.setEnabled(true);
     pwdTxt.setEnabled(true);
   }
   else
   {
     userTxt.setEnabled(false);
     pwdTxt.setEnabled(false);
   }
  }
  
  public boolean isAuthenticationEnabled() 
  {
    return secCheckBox.isSelected();
  }

  /**
   * Returns null when authentication is off or the field is blank; otherwise returns the trimmed
   * user name.
   */
  public String getUser() 
  {
    if (!isAuthenticationEnabled())
      return null;
    
    if (userTxt.getText().trim().length() == 0)
      return null;
    
    return userTxt.getText().trim();

  }

  /**
   * Follows the same rules as getUser: the password is built from the field's characters, trimmed,
   * and null when authentication is off or the result is blank.
   */
  public String getPassword() 
  {
    if (!isAuthenticationEnabled())
      return null;

    String pwd = String.valueOf(pwdTxt.getPassword());
    if (pwd == null || pwd.trim().length() == 0)
      return null;

    return pwd.trim();
  }
  

  
}
