/*
 * Swing panel for viewing and editing the data-set settings of a WFS layer: the feature type, key,
 * geometry and label columns, the polygon outer-ring orientation, shared boundary, the
 * GetCapabilities URL and version, and optional basic-authentication credentials. The constructor
 * reads the stored credentials, and jbInit builds the single tab and fills every control from the
 * layer's string properties. Pressing Apply compares the controls with the stored properties and
 * writes the simple settings back. When the column, URL, version or credentials differ,
 * rebuildLayerProducer fetches or reuses WFS capabilities, registers credentials with a
 * WSAuthenticator and installs a new WFSThemeProducer before the layer rebuilds its data set.
 */
package oracle.spatial.edit.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import oracle.bali.ewt.border.TitledPane;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.mdeditor.wfs.layer.WFSLayer;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.WFSTheme;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.theme.WFSThemeProducer;
import oracle.sdovis.util.WSAuthenticator;
import oracle.sdovis.util.WfsCapabilities;
import oracle.sdovis.util.WfsFeatureType;
import oracle.spatial.security.ChecksumHelper;

/**
 * The edited layer in sessionLayer is the single source and target of all settings; every value is
 * read and written as a string property under a fully qualified key.
 */
public class WFSLayerPropertyPanel  extends JPanel {

  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
  /**
   * Set once by the constructor and never replaced; the Apply listener, fillUIparameters and
   * rebuildLayerProducer all read and write this same layer.
   */
  private WFSLayer sessionLayer = null;
  
  private JLabel nameLabel = new JLabel();
  private JLabel nameTxt = new JLabel();
  private JLabel basetableLabel = new JLabel();
  private JLabel basetableTxt = new JLabel();
  private JLabel keyColumnLabel = new JLabel();
  private JComboBox keyColumnComboBox = new JComboBox();
  private JLabel geomColumnLabel = new JLabel();
  private JComboBox geomColumnComboBox = new JComboBox();
  private JCheckBox labelCheckBox = new JCheckBox();
  private JComboBox labelComboBox = new JComboBox();
  private JLabel outerringLabel = new JLabel();
  private JComboBox outerringComboBox = new JComboBox();
  private JCheckBox shareBoundaryBox = new JCheckBox();
  private JLabel serverLabel = new JLabel();
  private JTextField serverField = new JTextField();
  private JLabel versionLabel = new JLabel();
  private JComboBox versionCombo = new JComboBox();
  private JCheckBox secCheckBox = new JCheckBox();
  private TitledPane secTitledPane = new TitledPane();
  private JPanel secPanel = new JPanel();
  private JTextField userTxt = new JTextField();
  private JPasswordField pwdTxt = new JPasswordField();
  private JButton applyButton = new JButton(MessagesBundle.getMessage("Button_apply"));
  private JLabel labelFiller = new JLabel();

  /**
   * Enables or disables both label controls through updateLabelFieldsStatus; it does not change
   * what is selected.
   */
  private boolean allowLabelChanges = true;
  /**
   * One-element array holding the layer's stored spatial column, so the geometry combo offers
   * exactly that one value.
   */
  private String[] spatialColumns = null;
  /**
   * Non-complex attribute names from the layer; fillUIparameters passes them to both the key and
   * the label combos.
   */
  private String[] tableAttrs = null;
  protected String seqNames[] = null;
  static ImageIcon editableIcon = Icons.getIcon("edit16.png");
  
  /**
   * Credentials as loaded at construction, used only to prefill the authentication fields; the
   * Apply listener rereads the layer instead of using these.
   */
  private String authUser = null;
  private String authPwd = null;
  
  public WFSLayerPropertyPanel(WFSLayer layer) {
    super();
    sessionLayer = layer;
    spatialColumns = new String[] {layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn")};
    tableAttrs = layer.getNonComplexAttributes();
    
    authUser = layer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationUser");
    // A stored literal "null" (any case) is treated the same as an absent property.
    if (authUser != null && authUser.equalsIgnoreCase("null"))
    	authUser = null;
        
    authPwd = layer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationPassword");
    if (authPwd != null && authPwd.equalsIgnoreCase("null"))
      authPwd = null;
    
    // Stored passwords of 32 or more characters are passed through ChecksumHelper.decAsc before
    // use; shorter values are used as stored. Apply always stores the encAsc form.
    if (authPwd != null && authPwd.length() >= 32)
    	authPwd = ChecksumHelper.decAsc(authPwd);
    
    // Any exception during UI setup is printed and swallowed, so the panel is still constructed
    // even if building or filling the controls stopped partway.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The combo boxes get their items before fillUIparameters runs at the end, because the setters
   * there can only select values that are already in the lists.
   */
  private void jbInit() {
    this.setLayout(new GridBagLayout());
    this.setSize(new Dimension(420, 400));

    nameLabel.setText(MessagesBundle.getMessage("Label_name"));
    shareBoundaryBox.setText(MessagesBundle.getMessage("Shared_boundary"));
    labelCheckBox.setText(MessagesBundle.getMessage("Label_label_column"));
    geomColumnLabel.setText(MessagesBundle.getMessage("Label_geometry_column"));
    keyColumnLabel.setText(MessagesBundle.getMessage("Label_key_column"));
    basetableLabel.setText(MessagesBundle.getMessage("Label_feature"));
    outerringLabel.setText(MessagesBundle.getMessage("Label_polygon_outer_ring_orientation"));
    // These two strings are the only values getOuterRingOrientation can return;
    // setOuterRingOrientation lowercases the stored value so that "Clockwise" still selects
    // "clockwise".
    outerringComboBox.addItem("counterclockwise");
    outerringComboBox.addItem("clockwise");
    applyButton.setMnemonic(KeyEvent.VK_A);

    // Apply flow: validate the URL and credentials, detect whether a rebuild is needed, optionally
    // save pending edits, write the simple properties, then rebuild the producer and data set only
    // when something relevant changed.
    applyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // find what properties have been changed
          String geomCol = getGeometryColumn();
          String keyCol = getKeyColumn();
          String version = getVersion();
          String serverURL = getServer(); // may or may not include '?'          
          boolean change = false;

          // A blank URL is rejected before any property is written; the value itself is later
          // stored untrimmed.
          if ((serverURL == null) || (serverURL.trim().length() == 0)) {
              JOptionPane.showMessageDialog(null, 
                                            MessagesBundle.getMessage("Invalid_capabilities_url") , 
                                            MessagesBundle.getMessage("Error"),
                                            JOptionPane.ERROR_MESSAGE);   
              return;
          }
          
          // check user/pwd
          String authUser = sessionLayer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationUser");
          if (authUser != null && authUser.equalsIgnoreCase("null"))
          	authUser = null;
              
          String authPwd = sessionLayer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationPassword");
          if (authPwd != null && authPwd.length() >= 32)
          	authPwd = ChecksumHelper.decAsc(authPwd);
          
          if (authPwd != null && authPwd.equalsIgnoreCase("null"))
            authPwd = null;
          
          // Only set inside the enabled branch, so unchecking authentication alone does not
          // trigger a rebuild; the stored credentials are still cleared further down.
          boolean authenticationChanged = false;
          String user = null;
          String pwd = null;                
          if (isAuthenticationEnabled()) {
          	user = getUser();
          	pwd = getPassword();
          	// getUser and getPassword return null for blank or whitespace-only input, so such
          	// entries fail here and nothing is written.
          	if ((user == null) || (user.length()  == 0) ||
              (pwd == null) || (pwd.length()  == 0)) {
              JOptionPane.showMessageDialog(null, 
                                            MessagesBundle.getMessage("Invalid_authentication_parameters") , 
                                            MessagesBundle.getMessage("Error"),
                                            JOptionPane.ERROR_MESSAGE);   
              return;
          	}
          
          	// A missing stored user or password, or any mismatch, counts as a change; for example,
          	// entering the same user with a new password sets the flag.
          	if ((authUser == null) || (authPwd == null) ||
              !user.equals(authUser) || !pwd.equals(authPwd))
          		authenticationChanged = true;
          }
                                    
          // A rebuild is needed when the geometry column, key column, URL or version differs from
          // its stored property, or the credentials changed. The URL comparison is exact, so
          // adding a trailing space counts as a change.
          if ((geomCol != null && !geomCol.equals(sessionLayer.getProperty(
                                                    "oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn"))) ||
              (keyCol != null && !keyCol.equals(sessionLayer.getProperty(
                                                  "oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn"))) ||
              (serverURL != null && 
               !serverURL.equals(sessionLayer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.serverURL"))) ||
               (version != null && 
                !version.equals(sessionLayer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.version"))) ||
               authenticationChanged)
              change = true;   
                  
          // A prompt only appears when a rebuild will follow and the layer has unsaved edits.
          // CANCEL, closing the dialog or a failed save aborts with nothing written. NO continues
          // without saving.
          if (change && sessionLayer.isModified()) {
            // The dialog is parented to the canvas frame; its result decides whether edits are
            // saved first.
            int saveOpt = JOptionPane.showConfirmDialog(
                          sessionLayer.getCanvas().getFrameForDialog(),
                          "Save before?", "Changes found", JOptionPane.YES_NO_CANCEL_OPTION);
            // YES saves first and aborts if the save reports failure; NO falls through and
            // continues without saving.
            if (saveOpt == JOptionPane.YES_OPTION) {
              if (!sessionLayer.save())
                return;
            }
            else if (saveOpt == JOptionPane.CANCEL_OPTION || saveOpt == JOptionPane.CLOSED_OPTION)
              return;
          }
              
          // Always applied, whether or not the layer gets rebuilt.
          sessionLayer.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.serverURL", serverURL);
          
          // The orientation and the following label, boundary and credential settings are written
          // on every Apply, before and independent of any rebuild.
          sessionLayer.setProperty("oracle.spatial.edit.layer.GeometrySetLayer.polygonOuterRingOrientation", 
                                   getOuterRingOrientation());

          // With the label box unchecked the label property is written as null; fillUIparameters
          // reads a missing value as no label.
          String labelCol = null;
          if (isLabelSelected())
            labelCol = getLabelColumn();
            
          sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn", labelCol);
          // Stored as "true" or "false", which fillUIparameters reads back case-insensitively.
          sessionLayer.setProperty("oracle.spatial.edit.layer.GeometrySetLayer.shareboundary", 
                                         Boolean.toString(isShareBoundary()));
          
          // The password is stored in encoded form, while rebuildLayerProducer receives the plain
          // getPassword value.
          if (isAuthenticationEnabled()) {
          	sessionLayer.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationUser", getUser());
          	sessionLayer.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationPassword", 
          		ChecksumHelper.encAsc(getPassword()));
          } else {
          	sessionLayer.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationUser", 
          		(String)null);
          	sessionLayer.setProperty("oracle.mdeditor.wfs.layer.WFSLayer.authenticationPassword", 
          		(String)null);
          }
          
          // The URL and other settings are already written at this point, so a failed rebuild
          // returns with the new properties stored but without replacing the layer's theme
          // producer or rebuilding its data set.
          if (change) {
            sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn", 
                                     getGeometryColumn());
            sessionLayer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn", 
                                     getKeyColumn());            
            // rebuild the producer 
            if (!rebuildLayerProducer(serverURL,
                                      getUser(), getPassword(), version)) {              
                JOptionPane.showMessageDialog(null, 
                                              MessagesBundle.getMessage("Unable to rebuild layer. Check log for details.") , 
                                              MessagesBundle.getMessage("Error"),
                                              JOptionPane.ERROR_MESSAGE);
              return;
            }
            // Runs only after rebuildLayerProducer has set the new producer on the layer.
            sessionLayer.buildDataSet();
          }                      
        }
    });

    // Replaces the label instance created at field initialization with a new one that carries the
    // localized text.
    serverLabel = new JLabel(MessagesBundle.getMessage("Label_wfs_get_capabilities_url"));
    // getServer returns this text exactly as typed, including any trailing '?'.
    serverField.setText(sessionLayer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.serverURL"));
    versionLabel.setText(MessagesBundle.getMessage("Label_version"));
    // The only item added to versionCombo, so getVersion returns "1.0.0".
    versionCombo.addItem("1.0.0");
    
    secPanel.setLayout(new GridBagLayout());
    secPanel.setSize(new Dimension(240, 100));
    secPanel.setPreferredSize(new Dimension(240, 10));
    secPanel.add(new JLabel(MessagesBundle.getMessage("Label_user")), new GridBagConstraints(0, 0, 1, 1, 0.0,
                                                                                             0.0
                                                                                             , GridBagConstraints.WEST,
                                                                                             GridBagConstraints.NONE,
                                                                                             new Insets(5, 55, 0, 0),
                                                                                             0, 0));
    secPanel.add(userTxt, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    secPanel.add(new JLabel(MessagesBundle.getMessage("Label_password")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                                                                                 , GridBagConstraints.WEST,
                                                                                                 GridBagConstraints.NONE,
                                                                                                 new Insets(5, 30, 0, 0),
                                                                                                 0, 0));
    secPanel.add(pwdTxt, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    // An empty label in row 2 with weighty 1.0 takes the spare vertical space, keeping the user
    // and password rows at the top of the pane.
    secPanel.add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    secCheckBox.setText(MessagesBundle.getMessage("Checkbox_basic_authentication"));
    // The checkbox serves as the pane's title; toggling it enables or disables the user and
    // password fields through secCheckBox_actionPerformed.
    secTitledPane.setTitle(secCheckBox);
    secTitledPane.setContent(secPanel);
    secCheckBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          secCheckBox_actionPerformed(e);
        }
    });

    // Rows 0 to 10 hold, in order: name, feature type, key column, geometry column, label,
    // orientation, shared boundary, URL, version, the authentication pane and the Apply button.
    JPanel tab1 = new JPanel();
    tab1.setLayout(new GridBagLayout());
    tab1.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                               GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
    tab1.add(nameTxt, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
    tab1.add(basetableLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(basetableTxt, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                      GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(keyColumnLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(keyColumnComboBox, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                       GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(geomColumnLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                     GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(geomColumnComboBox, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(labelCheckBox, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                     GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(labelComboBox, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                       GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(outerringLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(outerringComboBox, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                       GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(shareBoundaryBox, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                      GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    tab1.add(serverLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                      GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    tab1.add(serverField, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
    tab1.add(versionLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                      GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    tab1.add(versionCombo, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));                                                   
    // The authentication pane spans both columns and has weighty 1.0, so it absorbs the extra
    // height of the tab.
    tab1.add(secTitledPane, new GridBagConstraints(0, 9, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.BOTH, new Insets(10, 10, 10, 10),
                                                   0, 0));
    tab1.add(applyButton, new GridBagConstraints(1, 10, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                 GridBagConstraints.NONE, new Insets(15, 0, 10, 5), 0,
                                                 0));

    JTabbedPane tabPane = new JTabbedPane();
    tabPane.addTab("Data Set", tab1);

    this.add(tabPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // Values are filled first and label enablement is applied afterwards, so the constructor's
    // default allowLabelChanges of true is in effect until allowLabelChanges is called.
    fillUIparameters();
    updateLabelFieldsStatus();
  }

  /**
   * Disabling only greys out the label controls; Apply still writes whatever label state they
   * show.
   */
  public void allowLabelChanges(boolean allow) {
    allowLabelChanges = allow;
    updateLabelFieldsStatus();
  }
  
  private void updateLabelFieldsStatus() {
    labelCheckBox.setEnabled(allowLabelChanges);
    labelComboBox.setEnabled(allowLabelChanges);
  }

  /**
   * Overrides Component.setName: it sets the displayed name label and does not change the
   * component's own name; null shows an empty string.
   */
  public void setName(String name) {
    if (name == null)
      nameTxt.setText("");
    else
      nameTxt.setText(name);
  }

  /**
   * Returns null only when the combo is empty; otherwise the first added item is already selected,
   * so getSelectedItem is non-null.
   */
  public String getGeometryColumn() {
    if (geomColumnComboBox.getItemCount() < 1)
      return null;
    return geomColumnComboBox.getSelectedItem().toString();
  }

  /**
   * Same rule as getGeometryColumn: null only when the combo is empty.
   */
  public String getLabelColumn() {
    if (labelComboBox.getItemCount() < 1)
      return null;
    return labelComboBox.getSelectedItem().toString();
  }
  
  public boolean isLabelSelected() {
    return labelCheckBox.isSelected();
  }
  
  public void setLabelSelected(boolean select) {
    labelCheckBox.setSelected(select);
  }
  
  /**
   * Clears first, so each call replaces the list; null or empty input leaves the combo empty and
   * makes getGeometryColumn return null.
   */
  public void setGeometryColumns(String[] columns) {
    geomColumnComboBox.removeAllItems();

    if (columns == null || columns.length == 0)
      return;

    for (int i = 0; i < columns.length; i++) {
      geomColumnComboBox.addItem(columns[i]);
    }
  }

  /**
   * Null is ignored; on this non-editable combo, a value that is not in the list leaves the
   * current selection unchanged.
   */
  public void setGeometryColumn(String geomCol) {
    if (geomCol == null)
      return;
    geomColumnComboBox.setSelectedItem(geomCol);
  }

  /**
   * "fid" is always the first item; the other names follow in natural String order, which puts
   * uppercase before lowercase. Any case variant of fid is skipped, so {"name","FID","Area"}
   * becomes fid, Area, name.
   */
  public void setLabelColumns(String[] columns) {
    labelComboBox.removeAllItems();
    labelComboBox.addItem("fid");
    if (columns == null)
      return;

    ArrayList<String> cols = new ArrayList<String>();
    for (int i = 0; i < columns.length; i++)
      cols.add(columns[i]);
    Collections.sort(cols);
    for (int i = 0; i < cols.size(); i++) {
      String col = cols.get(i);
      //sort will return capital characters first:
      //printed column names as AA, Aa, BB, Bb
      if (col.equalsIgnoreCase("fid"))
        continue;
      labelComboBox.addItem(col);
    }
  }
  
  /**
   * Same as setGeometryColumn: null is ignored, and a value not in the list leaves the selection
   * as it was.
   */
  public void setLabelColumn(String labelCol) {
    if (labelCol == null)
      return;
    labelComboBox.setSelectedItem(labelCol);
  }
  
  /**
   * Copies every stored layer property into the controls; jbInit calls it once, after the
   * components exist.
   */
  private void fillUIparameters() {
    if (sessionLayer == null)
      return;
    setName(sessionLayer.getName());
    String typeName = sessionLayer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.featureTypeName");
    basetableTxt.setText(typeName);
    String geomColumn = sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
    // The geometry combo gets only the single stored spatial column.
    String[] geomAttrs = spatialColumns;
    setGeometryColumns(geomAttrs);
    setGeometryColumn(geomColumn);
    String[] attrs = tableAttrs;
    // setKeyColumns leaves "fid" as the only item, so any stored key other than fid leaves "fid"
    // selected.
    setKeyColumns(attrs);
    setKeyColumn(sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn"));
    setLabelColumns(attrs);
    // The box is unchecked first and checked only if the combo actually selected the stored label.
    // For example, stored "NAME" not in the list leaves "fid" selected and the box unchecked,
    // while stored "FID" also leaves "fid" selected but the case-insensitive match checks the box.
    setLabelSelected(false);
    String labelCol = sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn");
    if (labelCol == null || labelCol.equalsIgnoreCase("null"))
      setLabelSelected(false);
    else {
      setLabelColumn(labelCol);
      if (((String) labelComboBox.getSelectedItem()).equalsIgnoreCase(labelCol))
        setLabelSelected(true);
    }
    String sharedBoundary = sessionLayer.getProperty("oracle.spatial.edit.layer.GeometrySetLayer.shareboundary");
    // Only "true", in any case, enables the shared boundary; any other value or an absent one
    // disables it.
    if (sharedBoundary != null && sharedBoundary.equalsIgnoreCase("true"))
      setShareBoundary(true);
    else
      setShareBoundary(false);
    
    // fill authentication info
    if (authUser != null && authPwd != null) {
    	// Prefilled and checked only when both a user and a password were stored; otherwise the
    	// box is cleared.
    	userTxt.setText(authUser);
    	pwdTxt.setText(authPwd);
    	secCheckBox.setSelected(true);
    }
    else
    	secCheckBox.setSelected(false);
    
    String orientation = sessionLayer.getProperty("oracle.spatial.edit.layer.GeometrySetLayer.polygonOuterRingOrientation");
    // A null orientation is ignored, leaving the first item, "counterclockwise", selected.
    setOuterRingOrientation(orientation);

    // Called with a null event to sync the enabled state of the user and password fields with the
    // checkbox just set; the handler never reads the event.
    secCheckBox_actionPerformed(null); // simulate event    
  }
    
  /**
   * Always leaves exactly one item, "fid"; the column names are only tested for null and are not
   * added.
   */
  public void setKeyColumns(String[] colnames) {
    keyColumnComboBox.removeAllItems();
    keyColumnComboBox.addItem("fid");
    if (colnames == null)
      return;
  }

  public void setKeyColumn(String colname) {
    if (colname == null)
      return;
    keyColumnComboBox.setSelectedItem(colname);
  }

  /**
   * Returns null only for an empty combo, which does not happen after setKeyColumns.
   */
  public String getKeyColumn() {
 
    if (keyColumnComboBox.getItemCount() == 0)
      return null;
    return keyColumnComboBox.getSelectedItem().toString();
  }

  public boolean isShareBoundary() {
    return shareBoundaryBox.isSelected();
  }

  public void setShareBoundary(boolean share) {
    shareBoundaryBox.setSelected(share);
  }
    
	/**
	 * Returns the raw text without trimming; rebuildLayerProducer trims it itself for network use
	 * and cache keys.
	 */
	public String getServer() {
		return serverField.getText();
	}

  /**
   * Reads only the checkbox state, so it can be called with a null event.
   */
  private void secCheckBox_actionPerformed(ActionEvent e) {
    if (secCheckBox.isSelected()) {
      userTxt.setEnabled(true);
      pwdTxt.setEnabled(true);
    } else {
      userTxt.setEnabled(false);
      pwdTxt.setEnabled(false);
    }
  }

  public boolean isAuthenticationEnabled() {
    return secCheckBox.isSelected();
  }

  /**
   * Null when authentication is off or the field is blank; otherwise the trimmed text.
   */
  public String getUser() {
  	if (!isAuthenticationEnabled())
  		return null;
    if (userTxt.getText().trim().length() == 0 )
        return null;
    return userTxt.getText().trim();
  }

  /**
   * Null when authentication is off or the password is blank; leading and trailing spaces are
   * removed, so " pw " is returned as "pw".
   */
  public String getPassword() {
  	if (!isAuthenticationEnabled())
  		return null;
    String pwd = String.valueOf(pwdTxt.getPassword());
    if (pwd == null || pwd.trim().length() == 0 )
        return null;
    return pwd.trim();
  }

	/**
	 * Returns the selected version string; the combo is never empty after jbInit.
	 */
	public String getVersion() {
		return versionCombo.getSelectedItem().toString();
	}
  
  /**
   * Always one of the two items added in jbInit.
   */
  public String getOuterRingOrientation() {
    return outerringComboBox.getSelectedItem().toString();
  }

  public void setOuterRingOrientation( String orientation ) {
    if( orientation == null )
      return;

    outerringComboBox.setSelectedItem( orientation.toLowerCase() );
  }
  
	/**
	 * Returns false, leaving the layer's producer untouched, when the URL is null, the
	 * capabilities cannot be read, the feature type is unknown, its attribute types cannot be
	 * read, or the stored geometry column is not among them. Otherwise it installs a new producer
	 * and returns true.
	 */
	private boolean rebuildLayerProducer(String serverURL, String user, String pwd, 
																			 String version) {	 
	  WfsCapabilities capabilities = null;
	  if (sessionLayer == null || serverURL == null)
	    return false;
		// Capabilities are cached under the trimmed URL concatenated with the version, so URL "U"
		// and version "1.0.0" give the key "U1.0.0".
		CacheGroup cg = CacheMgr2.getGroup("WFS_URL", "WFS_CAPABILITIES");
		if (cg != null)
	    capabilities = (WfsCapabilities) cg.get(serverURL.trim() + version);
    // Credentials are registered only on a cache miss, before the GetCapabilities request, so that
    // request can authenticate; a cache hit skips registration in this call.
    if (capabilities == null) {
    	WSAuthenticator authenticator = null;
    	if (user != null && pwd != null) {
    		authenticator = WSAuthenticator.getInstance();
    		addProtectedURL(authenticator, serverURL.trim(), user, pwd);
    	}
    	
	  	capabilities = new WfsCapabilities();
	    // On a failed read the method returns before caching, so the next Apply tries the request
	    // again.
	    if (!capabilities.readUsingHttpGet(serverURL.trim(), 30000L, version)) {
	      // do not rebuild, it's not possible to get capabilities.
	      log.warning("Unable to get Capabilities from url: "+ serverURL.trim());
	      return false;
	    }
	    // Once capabilities are known, the operation URLs on the same server are registered as
	    // well, so later requests to them also carry the credentials.
	    if (authenticator != null)
	    	doCompleteAuthentication(authenticator, serverURL.trim(), user, pwd, capabilities);
			if (cg != null)
			  cg.put(serverURL.trim() + version, capabilities, 0L);	      
    }
 
    String featTypeName = sessionLayer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.featureTypeName");
    // The feature type is looked up by the stored feature type name, not by anything edited in the
    // panel.
    WfsFeatureType wfstype = capabilities.getFeatureType(featTypeName);
    if (wfstype == null) {
      log.warning("Unable to get feature type [" + featTypeName +"]");
      return false;
    }    
    // Attribute types are fetched on demand through DescribeFeatureType, preferring the GET URL
    // over POST; if neither URL exists they stay null and the next check fails.
    if (wfstype.getAttributeTypes() == null) {
      String describeUrl_get = capabilities.describeFeatureTypeGetURL();
      String describeUrl_post = capabilities.describeFeatureTypePostURL();
      if (describeUrl_get != null)
        wfstype.readAttributesWithTypesUsingHttpGet(describeUrl_get, 30000L, version);
      else if (describeUrl_post != null)
        wfstype.readAttributesWithTypesUsingHttpPost(describeUrl_post, 30000L, version);
    }    
    if (wfstype.getAttributeTypes() == null) {
      log.warning("Attribute types list for feature type [" +
            sessionLayer.getProperty("oracle.mdeditor.wfs.layer.WFSLayer.featureTypeName") + "] is null.");
      return false;
    }
    
    // Splits the attributes into the stored geometry column, matched ignoring case, and all
    // others; the others become the styling rule's attribute columns.
    boolean foundGeomColumn = false;
    String geomColumn = sessionLayer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
    ArrayList<String> nonGeomAttrs = new ArrayList<String>(wfstype.getAttributeTypes().size());
    Set<Map.Entry> entries = wfstype.getAttributeTypes().entrySet();
    for (Map.Entry e:entries){
      String attrName = e.getKey().toString();
      e.getValue().toString();
      if (geomColumn.equalsIgnoreCase(attrName))
        foundGeomColumn = true;
      else
        nonGeomAttrs.add(attrName);
    }
    if (!foundGeomColumn) {
      log.warning("Unable to find spatial attribute [" +  geomColumn +
                  "] for feature type [" + featTypeName + "].");
      return false;
    }
    
    // The theme definition combines the layer name, the untrimmed URL, the feature type, the
    // geometry column and the single styling rule built above.
    StylingRule styleRule = new StylingRule();
    styleRule.setAttributeColumns(nonGeomAttrs.toArray(new String[nonGeomAttrs.size()]));
    WFSThemeDefinition themeDef = new WFSThemeDefinition(
        sessionLayer.getName(), null, serverURL, null, featTypeName,
        geomColumn, new StylingRule[]{styleRule}, null, null);
    // The user and password are null when authentication is disabled.
    themeDef.setAuthentication(user, pwd);
   	themeDef.readCapabilities(30000L);
    
    WFSTheme theme = new WFSTheme(themeDef);
    theme.getDecorator().setRequestTimeout(30000L);
    
    // Replacing the layer's producer is the last step, reached only after every check above has
    // passed.
    WFSThemeProducer producer = new WFSThemeProducer(theme);
    sessionLayer.setThemeProducer(producer);     
    return true;
  }
		
	/**
	 * Null arguments are ignored, which lets callers pass absent operation URLs. A single trailing
	 * '?' is dropped, so a URL ending in "wfs?" registers the same entry as one ending in "wfs".
	 */
	private void addProtectedURL(WSAuthenticator authenticator, String urlString, String user, String pwd) {
		if (authenticator == null || urlString == null || user == null || pwd == null)
			return;
		
		if (urlString.endsWith("?"))
			authenticator.addProtectedURL(urlString.substring(0, urlString.length() - 1), 
				user, pwd);
		else
			authenticator.addProtectedURL(urlString, user, pwd);
		return;
	}
	
	
	/**
	 * Registers each non-null operation URL from the capabilities, but only those that
	 * isSameServer matches against the capabilities URL.
	 */
	private void doCompleteAuthentication(WSAuthenticator authenticator, String serverURL,
		String user, String pwd, WfsCapabilities capabilities) {
		if (authenticator == null || serverURL == null || user == null || pwd == null || capabilities == null)
			return;
		
		String[] operationUrls = new String[] {
			capabilities.describeFeatureTypeGetURL(),
			capabilities.describeFeatureTypePostURL(),
			capabilities.getFeatureGetURL(),
			capabilities.getFeaturePostURL(),
			capabilities.getFeatureWithLockGetURL(),
			capabilities.getFeatureWithLockPostURL(),
			capabilities.getLockFeatureGetURL(),
			capabilities.getLocFeaturePostURL(),
			capabilities.getTransactionGetURL(),
			capabilities.getTransactionPostURL()
		};
		for (String operationUrl : operationUrls) {
			if (operationUrl != null && isSameServer(serverURL, operationUrl))
				addProtectedURL(authenticator, operationUrl, user, pwd);
		}
		return;
	}
	
	/**
	 * Compares protocol and host ignoring case, plus ports after filling in defaults; paths are
	 * ignored. An http URL without a port matches one with explicit port 80, http never matches
	 * https, and a malformed URL gives false.
	 */
	private static boolean isSameServer(String serverURL, String urlString) {
		try {
			URL base = new URL(serverURL);
			URL target = new URL(urlString);
			int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
			int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
			return base.getProtocol().equalsIgnoreCase(target.getProtocol()) &&
				base.getHost().equalsIgnoreCase(target.getHost()) &&
				basePort == targetPort;
		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	/**
	 * Registers all ten operation URLs without a server check; null entries are skipped inside
	 * addProtectedURL.
	 */
	private void doCompleteAuthentication(WSAuthenticator authenticator, 
		String user, String pwd, WfsCapabilities capabilities) {		
		
		if (authenticator == null || user == null || pwd == null || capabilities == null)
			return;
		
		String describeUrl_get = capabilities.describeFeatureTypeGetURL();
		addProtectedURL(authenticator, describeUrl_get, user, pwd);
		
		String describeUrl_post = capabilities.describeFeatureTypePostURL();
		addProtectedURL(authenticator, describeUrl_post, user, pwd);
		
		String getfeatureGetUrl = capabilities.getFeatureGetURL();
		addProtectedURL(authenticator, getfeatureGetUrl, user, pwd);
		
		String getfeaturePostUrl = capabilities.getFeaturePostURL();
		addProtectedURL(authenticator, getfeaturePostUrl, user, pwd);
		
		String featurewithlockGetUrl = capabilities.getFeatureWithLockGetURL();
		addProtectedURL(authenticator, featurewithlockGetUrl, user, pwd);
		
		String featurewithlockPostUrl = capabilities.getFeatureWithLockPostURL();
		addProtectedURL(authenticator, featurewithlockPostUrl, user, pwd);
		
		String lockfeatureGetURL = capabilities.getLockFeatureGetURL();
		addProtectedURL(authenticator, lockfeatureGetURL, user, pwd);
		
		String lockfeaturePostUrl = capabilities.getLocFeaturePostURL();
		addProtectedURL(authenticator, lockfeaturePostUrl, user, pwd);
		
		String transactionGetUrl = capabilities.getTransactionGetURL();
		addProtectedURL(authenticator, transactionGetUrl, user, pwd);
		
		String transactionPostUrl = capabilities.getTransactionPostURL();
		addProtectedURL(authenticator, transactionPostUrl, user, pwd);
			
		return;
	}
	
}
