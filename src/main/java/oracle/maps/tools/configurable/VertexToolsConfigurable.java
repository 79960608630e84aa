/*
 * Provides a configurable map layer holding three vertex display settings as string properties: a
 * show flag, a box colour and a box size. It also supplies a Swing panel to edit them. The panel
 * reads the current values when it is built and keeps edits in its own fields as the checkbox,
 * colour button and spinner change. All three values are written back only when Apply is pressed.
 */
package oracle.maps.tools.configurable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.maps.core.MapCanvas;
import oracle.maps.layer.BasicLayer;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mdeditor.session.layer.ConfigurableLayer;
import oracle.mdeditor.ui.ColorIcon;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class VertexToolsConfigurable extends BasicLayer
  implements ConfigurableLayer {
  public static final String TAG_VERTEXTOOLS_CONFIG = "vertexToolsConfigLayer";
  
  public static final String PROPERTY_SHOW_VERTEXES = "oracle.maps.tools.configurable.VertexToolsConfigurable.showVertexes";
  public static final String PROPERTY_VERTEX_BOX_COLOR = "oracle.maps.tools.configurable.VertexToolsConfigurable.vertexBoxColor";
  public static final String PROPERTY_VERTEX_BOX_SIZE = "oracle.maps.tools.configurable.VertexToolsConfigurable.vertexBoxSize";
  
  
  public VertexToolsConfigurable(MapCanvas mapCanvas) {
    super(mapCanvas);
    properties.setDefaultProperty("oracle.maps.core.Layer.name", "Vertex Tools");
    properties.setDefaultProperty("oracle.maps.core.Layer.visible", Boolean.toString(true));
    properties.setDefaultProperty(PROPERTY_SHOW_VERTEXES, Boolean.toString(true));
    properties.setDefaultProperty(PROPERTY_VERTEX_BOX_COLOR, 
                                  StyleUtils.getHexidecimalString(Color.blue));
    properties.setDefaultProperty(PROPERTY_VERTEX_BOX_SIZE, "4");
  }
  
  public JPanel getConfigurationPanel(Component parent) {
    return new VertexToolsPreferencesPanel(parent);
  }
  
  /**
   * Integer.decode turns the stored hex string back into an int, and its low 24 bits become the
   * RGB of an opaque Color. Any failure, including a missing property, makes decode throw, and the
   * method then returns null.
   */
  private Color getColorProperty(String property) {
    try {
      Integer i = Integer.decode(getProperty(property));
      return new Color(i.intValue());
    } catch (Exception ex) {}
    return null;
  }

  private void setColorProperty(String property, Color c) {
    setProperty(property, StyleUtils.getHexidecimalString(c));
  }

  /**
   * The clicked source must be a JButton holding a ColorIcon. A cancelled chooser returns null and
   * leaves both the icon and the panel field unchanged.
   */
  private abstract class ColorIconButtonActionListener implements ActionListener {
    Component parent = null;
    
    public ColorIconButtonActionListener(Component parent) {
      this.parent = parent;
    }
    
    public void actionPerformed(ActionEvent e) {
      JButton button = (JButton)e.getSource();
      ColorIcon ci = (ColorIcon)button.getIcon();

      Color c = JColorChooser.showDialog(parent, 
                                         MessagesBundle.getMessage("Choose_color"), 
                                         ci.getColor());
      if (c != null) {
        ci.setColor(c);
        colorChanged(c);
      }
    }
    
    public abstract void colorChanged(Color c);
  }

  public boolean handleEvent(EventObject evt) {
    return true;
  }
  
  private class VertexToolsPreferencesPanel extends JPanel {
    private Component parent = null;
    /**
     * Working copies of the three settings. The initial 4 for vertexBoxSize is always replaced by
     * the stored value in the constructor.
     */
    private Boolean showVertexes = null;
    private Color vertexBoxColor = null;
    private int vertexBoxSize = 4;
    JCheckBox showVertexesCheckbox = null;

    public VertexToolsPreferencesPanel(Component parent) {
      this.parent = parent;
      // new Boolean(String) is true only for the text true in any letter case, so an absent or
      // malformed value reads as false.
      showVertexes = new Boolean(getProperty(PROPERTY_SHOW_VERTEXES));
      vertexBoxColor = getColorProperty(PROPERTY_VERTEX_BOX_COLOR);
      // Unlike the colour lookup, this parse is outside any try. A missing or non-numeric size
      // makes parseInt throw NumberFormatException out of the constructor.
      vertexBoxSize = Integer.parseInt(getProperty(PROPERTY_VERTEX_BOX_SIZE));
      try {
        jbInit();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    private void jbInit() throws Exception {
      this.setLayout(new GridBagLayout());
      this.setSize(new Dimension(305, 154));
      
      showVertexesCheckbox = 
        new JCheckBox(MessagesBundle.getMessage("Checkbox_pref_show_vertexes"));
      // Auto-unboxes the Boolean, which cannot be null here because the constructor always assigns
      // it.
      showVertexesCheckbox.setSelected(showVertexes);
      showVertexesCheckbox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          showVertexes = new Boolean(showVertexesCheckbox.isSelected());
        }}
      );
      
      JLabel vertexBoxColorLabel = 
        new JLabel(MessagesBundle.getMessage("Label_pref_vertex_box_color"));
      JButton vertexBoxColorButton = 
        new JButton(new ColorIcon(32, 16, vertexBoxColor));
      vertexBoxColorButton.addActionListener(new ColorIconButtonActionListener(parent) {
        public void colorChanged(Color c) {
          vertexBoxColor = c;
        }}
      );
      
      JLabel vertexBoxSizeLabel = 
        new JLabel(MessagesBundle.getMessage("Label_pref_vertex_box_size"));
      // The model limits the size to 1 through 40 in steps of 1. A stored value outside that range
      // makes the SpinnerNumberModel constructor throw IllegalArgumentException. The panel
      // constructor's catch prints it, leaving a panel with no components, since they are added
      // only at the end.
      JSpinner vertexBoxSizeSpinner = 
        new JSpinner(new SpinnerNumberModel(vertexBoxSize, 1, 40, 1));
      vertexBoxSizeSpinner.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          JSpinner s = (JSpinner)e.getSource();
          vertexBoxSize = ((Integer)s.getValue()).intValue();
        }}
      );      
      
      JButton applyButton = new JButton(MessagesBundle.getMessage("Button_apply"));
      applyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Concatenation yields true or false and a plain decimal size. These are the forms the
          // constructor reads back with new Boolean and Integer.parseInt, so the values
          // round-trip.
          setProperty(PROPERTY_SHOW_VERTEXES, "" + showVertexes.booleanValue());
          setColorProperty(PROPERTY_VERTEX_BOX_COLOR, vertexBoxColor);
          setProperty(PROPERTY_VERTEX_BOX_SIZE, "" + vertexBoxSize);
        } 
        }
      );        
      
      int y = 0;
      // The checkbox takes column 0 alone, right-aligned like the labels below it. Later rows pair
      // a label in column 0 with its control in column 1.
      this.add(showVertexesCheckbox, 
               new GridBagConstraints(0, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, 
                                      GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
      y++;
      this.add(vertexBoxColorLabel, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, 
                                                          GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      this.add(vertexBoxColorButton, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, 
                                                          GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      y++;
      this.add(vertexBoxSizeLabel, 
               new GridBagConstraints(0, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, 
                                      GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      this.add(vertexBoxSizeSpinner, 
               new GridBagConstraints(1, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, 
                                      GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      y++;
      this.add(applyButton, 
               new GridBagConstraints(0, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, 
                                      GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0));
    }
  }
  
}
