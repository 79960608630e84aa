/*
 * Stacks two titled sections, one for rendering and one for labelling, each with a checkbox as its
 * title and a style picker as its content. Callers read the checkbox states and the pickers' style
 * models through the getters and load style strings or enable picker tabs through the setters. A
 * spacer below the sections takes the leftover height.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import oracle.bali.ewt.border.TitledPane;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class RenderLabelPanel extends JPanel
{
  private TitledPane renderPanel = new TitledPane();
  private JCheckBox renderBox = new JCheckBox();
  private RenderingStylePicker renderStyle = null;
  private TitledPane labelPanel = new TitledPane();
  private JCheckBox labelBox = new JCheckBox();
  private LabelingStylePicker labelStyle = null;

  public RenderLabelPanel(MainAppPanel mainApp)
  {
    super();

    // The pickers are created before jbInit because jbInit configures them and places them into
    // the titled panes.
    this.renderStyle = new RenderingStylePicker(null);
    this.labelStyle = new LabelingStylePicker(null);
    
    try
    {
      // If setup throws, the error is printed and the panel is left only partly built.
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

    this.renderBox.setText(MessagesBundle.getMessage("Checkbox_render"));
    this.labelBox.setText(MessagesBundle.getMessage("Checkbox_label"));
    
    // The apply buttons are hidden, so picker values are read only through getRenderStyleModel and
    // getLabelStyleModel.
    this.renderStyle.setApplyButtonVisible(false);
    this.labelStyle.setApplyButtonVisible(false);
    
    this.renderPanel.setTitle(this.renderBox);
    this.renderPanel.setContent(this.renderStyle);
    this.labelPanel.setTitle(this.labelBox);
    this.labelPanel.setContent(this.labelStyle);
    
    JPanel spacer = new JPanel();
    spacer.setPreferredSize(new Dimension(0, 0));
    
    this.add(this.renderPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    this.add(this.labelPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    // The spacer is the only component with a vertical weight, so it takes all extra height and
    // keeps both sections at the top.
    this.add(spacer, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  public boolean isRenderSelected()
  {
    // Reports only the checkbox; the picker's style is read on its own through
    // getRenderStyleModel, whatever this returns.
    return this.renderBox.isSelected();
  }

  public void setRenderSelected(boolean flag)
  {
    this.renderBox.setSelected(flag);
  }

  public StyleModel getRenderStyleModel()
  {
    return this.renderStyle.getStyleModel();
  }
  
  /**
   * Sets the style string in the style picker
   * @param renderStyle
   * @see RenderingStylePicker#setStyleParameters
   */
  public void setRenderStyle(String renderStyle)
  {
    this.renderStyle.setStyleParameters(renderStyle);
  }
  
  public boolean isLabelSelected()
  {
    return this.labelBox.isSelected();
  }

  public void setLabelSelected(boolean flag)
  {
    this.labelBox.setSelected(flag);
  }

  public StyleModel getLabelStyleModel()
  {
    return this.labelStyle.getStyleModel();
  }

  /**
   * Sets the style string in the style picker
   * @param labelStyle
   * @see LabelingStylePicker#setStyleParameters
   */
  public void setLabelStyle(String labelStyle)
  {
    this.labelStyle.setStyleParameters(labelStyle);
  }
  
  /**
   * Sets the enablement of the color tab of the style picker
   * @param flag
   */
  public void setRenderColorTabEnabled(boolean flag)
  {
    this.renderStyle.setColorTabEnabled(flag);
  }
  
  /**
   * Sets the enablement of the line tab of the style picker
   * @param flag
   */
  public void setRenderLineTabEnabled(boolean flag)
  {
    this.renderStyle.setLineTabEnabled(flag);
  }
  
  /**
   * Sets the enablement of the marker tab of the style picker
   * @param flag
   */
  public void setRenderMarkerTabEnabled(boolean flag)
  {
    this.renderStyle.setMarkerTabEnabled(flag);
  }
}
