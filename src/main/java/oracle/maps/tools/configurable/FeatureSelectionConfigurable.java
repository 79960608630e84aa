/*
 * Provides a configurable map layer that stores four highlight colours as hex-string properties
 * and offers a Swing panel for editing them. The constructor registers the defaults.
 * getConfigurationPanel builds a fresh panel that reads the current colours through
 * getColorProperty. Each colour button opens a chooser, and its result is kept only in the panel's
 * own fields. Nothing reaches the layer's properties until Apply is pressed, when all four fields
 * are written back through setColorProperty, so a panel closed without Apply discards its choices.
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
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oracle.maps.core.MapCanvas;
import oracle.maps.layer.BasicLayer;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mdeditor.session.layer.ConfigurableLayer;
import oracle.mdeditor.ui.ColorIcon;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class FeatureSelectionConfigurable extends BasicLayer
    implements ConfigurableLayer {
  public static final String TAG_FEATURESELECTION_CONFIG = "featureSelectionConfigLayer";
  
  /**
   * Each key is qualified with this class's name, which keeps it apart from the generic
   * oracle.maps.core.Layer keys held in the same property store.
   */
  public static final String PROPERTY_MOUSEOVER_FEATURE_COLOR = 
    "oracle.maps.tools.configurable.FeatureSelectionConfigurable.mouseoverFeatureColor";
  public static final String PROPERTY_TARGET_FEATURE_COLOR =
    "oracle.maps.tools.configurable.FeatureSelectionConfigurable.targetFeatureColor";
  public static final String PROPERTY_NONTARGET_FEATURE_COLOR =
      "oracle.maps.tools.configurable.FeatureSelectionConfigurable.nontargetFeatureColor";
  public static final String PROPERTY_FEATURE_ELEMENT_COLOR =
      "oracle.maps.tools.configurable.FeatureSelectionConfigurable.featureElementColor";

  /**
   * Registers the values through setDefaultProperty rather than setProperty. Colours are stored as
   * StyleUtils hex strings so getColorProperty can decode them back into Color objects. Mouse-over
   * and non-target both default to yellow, target to magenta and feature elements to red.
   */
  public FeatureSelectionConfigurable(MapCanvas mapCanvas) {
    super(mapCanvas);
    properties.setDefaultProperty("oracle.maps.core.Layer.name", "Feature Selection");
    properties.setDefaultProperty("oracle.maps.core.Layer.visible", Boolean.toString(true));
    properties.setDefaultProperty(PROPERTY_MOUSEOVER_FEATURE_COLOR,
                                  StyleUtils.getHexidecimalString(Color.yellow));    
    properties.setDefaultProperty(PROPERTY_TARGET_FEATURE_COLOR,
                                  StyleUtils.getHexidecimalString(Color.magenta));    
    properties.setDefaultProperty(PROPERTY_NONTARGET_FEATURE_COLOR,    
                                  StyleUtils.getHexidecimalString(Color.yellow));    
    properties.setDefaultProperty(PROPERTY_FEATURE_ELEMENT_COLOR,
                                  StyleUtils.getHexidecimalString(Color.red));    
  }
  
  /**
   * Returns a new panel on every call, so each panel starts from the property values current at
   * that moment. The parent is only handed on as the owner of the colour chooser dialogs.
   */
  public JPanel getConfigurationPanel(Component parent) {
    return new FeatureSelectionPreferencesPanel(parent);
  }
  
  /**
   * Integer.decode accepts decimal, 0x, # and leading-zero octal forms. For example, 0xFF0000
   * decodes to 16711680, and new Color(int) takes its low 24 bits as red, green and blue, giving
   * opaque red. A missing or unparseable value makes decode throw, and since every exception is
   * swallowed the method returns null.
   */
  private Color getColorProperty(String property) {
    try {
      Integer i = Integer.decode(getProperty(property));
      return new Color(i.intValue());
    } catch (Exception ex) {}
    return null;
  }

  /**
   * Inverse of getColorProperty: the colour is written back in the same hex-string form the
   * constructor uses for the defaults.
   */
  private void setColorProperty(String property, Color c) {
    setProperty(property, StyleUtils.getHexidecimalString(c));
  }


  /**
   * Shared handler for the colour buttons. The event source must be a JButton whose icon is a
   * ColorIcon, otherwise the casts throw ClassCastException. Subclasses supply colorChanged to
   * store the picked colour.
   */
  private abstract class ColorIconButtonActionListener implements ActionListener {
    Component parent = null;
    
    public ColorIconButtonActionListener(Component parent) {
      this.parent = parent;
    }
    
    public void actionPerformed(ActionEvent e) {
      JButton button = (JButton)e.getSource();
      ColorIcon ci = (ColorIcon)button.getIcon();

      // The chooser opens on the icon's current colour. showDialog returns null when the user
      // cancels, and in that case neither the icon nor the panel field changes.
      Color c = JColorChooser.showDialog(parent, 
                                         MessagesBundle.getMessage("Choose_color"), 
                                         ci.getColor());
      if (c != null) {
        // The chooser's starting colour is read from the icon, so updating the icon makes the next
        // chooser open on this choice as well.
        ci.setColor(c);
        colorChanged(c);
      }
    }
    
    public abstract void colorChanged(Color c);
  }

  public boolean handleEvent(EventObject evt) {
    return true;
  }


  private class FeatureSelectionPreferencesPanel extends JPanel {
    private Component parent = null;
    private Color mouseoverFeatureColor = null;
    private Color targetFeatureColor = null;
    private Color nontargetFeatureColor = null;
    private Color featureElementColor = null;
    
    public FeatureSelectionPreferencesPanel(Component parent) {
      this.parent = parent;
      mouseoverFeatureColor = getColorProperty(PROPERTY_MOUSEOVER_FEATURE_COLOR);
      targetFeatureColor = getColorProperty(PROPERTY_TARGET_FEATURE_COLOR);
      nontargetFeatureColor = getColorProperty(PROPERTY_NONTARGET_FEATURE_COLOR);
      featureElementColor = getColorProperty(PROPERTY_FEATURE_ELEMENT_COLOR);     
      // A failure while building the components is printed and swallowed, so the constructor still
      // returns. Because every component is added only at the end of jbInit, such a panel may be
      // empty.
      try {
        jbInit();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    private void jbInit() throws Exception {
      this.setLayout(new GridBagLayout());
      this.setSize(new Dimension(305, 154));
      
      JLabel mouseoverFeatureLabel = 
        new JLabel(MessagesBundle.getMessage("Label_pref_mouse_over_color"));
      JButton mouseoverFeatureButton = 
        new JButton(new ColorIcon(32, 16, mouseoverFeatureColor));
      mouseoverFeatureButton.addActionListener(new ColorIconButtonActionListener(parent) {
        public void colorChanged(Color c) {
          mouseoverFeatureColor = c;
        }}
      );
      
      JLabel targetFeatureLabel = 
        new JLabel(MessagesBundle.getMessage("Label_pref_target_feature_color"));
      JButton targetFeatureButton = 
        new JButton(new ColorIcon(32, 16, targetFeatureColor));
      targetFeatureButton.addActionListener(new ColorIconButtonActionListener(parent) {
        public void colorChanged(Color c) {
          targetFeatureColor = c;
        }
        }
      );
      
      JLabel nontargetFeatureLabel = 
          new JLabel(MessagesBundle.getMessage("Label_pref_nontarget_feature_color"));
      JButton nontargetFeatureButton = 
        new JButton(new ColorIcon(32, 16, nontargetFeatureColor));
      nontargetFeatureButton.addActionListener(new ColorIconButtonActionListener(parent) {
        public void colorChanged(Color c) {
          nontargetFeatureColor = c;
        }
        }
      );
      
      JLabel featureElementLabel = 
          new JLabel(MessagesBundle.getMessage("Label_pref_feature_element_color"));
      JButton featureElementButton = 
        new JButton(new ColorIcon(32, 16, featureElementColor));
      featureElementButton.addActionListener(new ColorIconButtonActionListener(parent) {
        public void colorChanged(Color c) {
          featureElementColor = c;
        }
        }
      );
      
      JButton applyButton = new JButton(MessagesBundle.getMessage("Button_apply"));
      // Writes all four colours together, so the ones the user left unchanged are stored again
      // with the values read when the panel opened.
      applyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setColorProperty(PROPERTY_MOUSEOVER_FEATURE_COLOR, mouseoverFeatureColor);
          setColorProperty(PROPERTY_TARGET_FEATURE_COLOR, targetFeatureColor);
          setColorProperty(PROPERTY_NONTARGET_FEATURE_COLOR, nontargetFeatureColor);
          setColorProperty(PROPERTY_FEATURE_ELEMENT_COLOR, featureElementColor);
        } 
        }
      );        
      
      // Two-column grid: labels sit in column 0 anchored EAST, and buttons sit in column 1
      // anchored WEST. Both columns have weightx 1.0, so spare width is split between them and
      // each pair sits at their shared boundary. y advances one row per pair; the first row gets a
      // 10-pixel top inset and the later rows 5.
      int y = 0;
      this.add(mouseoverFeatureLabel, 
               new GridBagConstraints(0, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, 
                                      GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
      this.add(mouseoverFeatureButton, 
               new GridBagConstraints(1, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, 
                                      GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
      y++;
      this.add(targetFeatureLabel, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, 
                                                          GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      this.add(targetFeatureButton, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, 
                                                          GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      y++;
      this.add(nontargetFeatureLabel, 
               new GridBagConstraints(0, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, 
                                      GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      this.add(nontargetFeatureButton, 
               new GridBagConstraints(1, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, 
                                      GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      y++;
      this.add(featureElementLabel, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, 
                                                          GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      this.add(featureElementButton, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, 
                                                          GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      y++;
      // Apply sits alone in column 0 below the last pair, right-aligned under the labels, with a
      // larger 15-pixel gap above it.
      this.add(applyButton, 
               new GridBagConstraints(0, y, 1, 1, 1.0, 0.0 ,GridBagConstraints.EAST, 
                                      GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0));
    }
  }
}
