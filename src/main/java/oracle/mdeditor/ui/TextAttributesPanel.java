/*
 * Stacks four titled groups of text-style controls (font, fill color, stroke and other attributes)
 * in one column and hands each group to callers through a getter. The three groups defined here
 * keep their values only in their Swing controls: callers push values in through the setters and
 * read them back through the getters. allowChanges enables or disables every control in all four
 * groups at once. Spinner values live in SpinnerNumberModel instances holding Double and are
 * exposed as float through floatValue.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * Style tab of the annotation text attributes: font, fill color, stroke (outline) and the other
 * text attributes (decoration, letter and word spacing).
 */
public class TextAttributesPanel extends JPanel
{
    /**
     * Created once when the field is initialized and returned by the getters, so callers work on
     * the same instances that are shown.
     */
    private FontPanel fontPanel = new FontPanel();
    private ColorPanel colorPanel = new ColorPanel();
    private StrokePanel strokePanel = new StrokePanel();
    private OtherAttrPanel otherAttrPanel = new OtherAttrPanel();

    public TextAttributesPanel()
    {
        try
        {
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
        // Only the fill color gets its title here; the stroke group's own ColorPanel is embedded
        // without one.
        colorPanel.setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Fill")));
        int gridY = 0;
        // Each group stretches to the full width but keeps its preferred height.
        for (JPanel p : new JPanel[] { fontPanel, colorPanel, strokePanel, otherAttrPanel })
        {
            // The post-increment puts the four groups in rows 0 to 3 in this order and leaves
            // gridY at 4 for the filler.
            this.add(p, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                               new Insets(2, 2, 0, 2), 0, 0));
        }
        // Weighty 1.0 on this empty label absorbs extra height so the groups stay packed at the
        // top.
        this.add(new JLabel(), new GridBagConstraints(0, gridY, 1, 1, 0.0, 1.0,
                                                      GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                                      new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * There are no matching setters, so the four groups stay the same for the panel's lifetime.
     */
    public FontPanel getFontPanel()
    {
        return fontPanel;
    }

    public ColorPanel getColorPanel()
    {
        return colorPanel;
    }

    public StrokePanel getStrokePanel()
    {
        return strokePanel;
    }

    public OtherAttrPanel getOtherAttrPanel()
    {
        return otherAttrPanel;
    }

    /**
     * Forwards to each group in turn; the stroke group passes the call on to its nested color
     * panel.
     */
    public void allowChanges(boolean enable)
    {
        fontPanel.allowChanges(enable);
        colorPanel.allowChanges(enable);
        strokePanel.allowChanges(enable);
        otherAttrPanel.allowChanges(enable);
    }

    /** Adds a label and its control as one row of a two-column grid. */
    private static void addRow(JPanel p, int row, String label, Component c)
    {
        p.add(new JLabel(label),
              new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                                     new Insets(2, 5, 2, 5), 0, 0));
        // Only the control column has weightx 1.0, so controls widen with the panel while labels
        // keep their size.
        p.add(c, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                        new Insets(2, 0, 2, 5), 0, 0));
    }

    private static float floatValue(JSpinner s)
    {
        // Works for any Number the spinner holds; the models here hold Double, so for example 12.0
        // becomes 12.0f.
        return ((Number)s.getValue()).floatValue();
    }

    /**
     * Font family, size, bold and italic.
     */
    public static class FontPanel extends JPanel
    {
        /**
         * Family names come from the local graphics environment when the panel is created, so the
         * list depends on the machine.
         */
        private JComboBox fontCombo = new JComboBox(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        /**
         * Default 12, bounds 1 to 500, step 1; the double initial value makes the model hold
         * Double values.
         */
        private JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(12.0, 1.0, 500.0, 1.0));
        private JCheckBox boldCheckBox = new JCheckBox(MessagesBundle.getMessage("Bold"));
        private JCheckBox italicCheckBox = new JCheckBox(MessagesBundle.getMessage("Italic"));

        public FontPanel()
        {
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Font")));
            // A family not installed here can still be typed in or set from the attributes.
            fontCombo.setEditable(true);
            addRow(this, 0, MessagesBundle.getMessage("Label_font_name"), fontCombo);
            addRow(this, 1, MessagesBundle.getMessage("Label_font_size"), sizeSpinner);
            // Bold and italic share one row that spans both grid columns, inside a panel with its
            // default layout.
            JPanel styles = new JPanel();
            styles.add(boldCheckBox);
            styles.add(italicCheckBox);
            add(styles, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST, GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
        }

        public String getStyleFontName()
        {
            // Because the combo is editable, this is whatever text was typed or set, not only an
            // installed family; the result is null when nothing is selected.
            Object font = fontCombo.getSelectedItem();
            return font == null ? null : font.toString();
        }

        public void setStyleFontName(String name)
        {
            // An editable combo accepts a name that is not in its list, so unknown families are
            // kept instead of dropped.
            fontCombo.setSelectedItem(name);
        }

        public float getStyleFontSize()
        {
            return floatValue(sizeSpinner);
        }

        public void setStyleFontSize(float size)
        {
            // The float is boxed as Double to match the Double values the model was built with.
            sizeSpinner.setValue(Double.valueOf(size));
        }

        public boolean isBoldSelected()
        {
            return boldCheckBox.isSelected();
        }

        public void setBoldSelected(boolean bold)
        {
            boldCheckBox.setSelected(bold);
        }

        public boolean isItalicSelected()
        {
            return italicCheckBox.isSelected();
        }

        public void setItalicSelected(boolean italic)
        {
            italicCheckBox.setSelected(italic);
        }

        public void allowChanges(boolean enable)
        {
            fontCombo.setEnabled(enable);
            sizeSpinner.setEnabled(enable);
            boldCheckBox.setEnabled(enable);
            italicCheckBox.setEnabled(enable);
        }
    }

    /**
     * Outline of the text: color with opacity and width.
     */
    public static class StrokePanel extends JPanel
    {
        /**
         * A separate ColorPanel instance from the fill one, so the stroke color is set and read
         * independently through getColorPanel.
         */
        private ColorPanel colorPanel = new ColorPanel();
        /**
         * Default width 1, bounds 0 to 100, step 0.5, so half-step widths such as 1.5 can be
         * entered.
         */
        private JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 100.0, 0.5));

        public StrokePanel()
        {
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Stroke")));
            // The color panel spans both grid columns of row 0, above the width row that addRow
            // places in row 1.
            add(colorPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                                                   GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
            addRow(this, 1, MessagesBundle.getMessage("Label_stroke_width"), widthSpinner);
        }

        public ColorPanel getColorPanel()
        {
            return colorPanel;
        }

        public float getStrokeWidth()
        {
            return floatValue(widthSpinner);
        }

        public void setStrokeWidth(float width)
        {
            widthSpinner.setValue(Double.valueOf(width));
        }

        public void allowChanges(boolean enable)
        {
            colorPanel.allowChanges(enable);
            widthSpinner.setEnabled(enable);
        }
    }

    /**
     * Text decoration and letter and word spacing.
     */
    public static class OtherAttrPanel extends JPanel
    {
        /**
         * Non-editable, so the decoration is always one of these four strings; setTextDecoration
         * with any other string leaves the current choice unchanged.
         */
        private JComboBox decorationCombo =
            new JComboBox(new String[] { "NONE", "UNDERLINE", "LINETHROUGH", "OVERLINE" });
        /**
         * Letter and word spacing both default to 0 and range from -100 to 100 in steps of 1.
         */
        private JSpinner letterSpinner = new JSpinner(new SpinnerNumberModel(0.0, -100.0, 100.0, 1.0));
        private JSpinner wordSpinner = new JSpinner(new SpinnerNumberModel(0.0, -100.0, 100.0, 1.0));

        public OtherAttrPanel()
        {
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createTitledBorder(MessagesBundle.getMessage("Other_attributes")));
            addRow(this, 0, MessagesBundle.getMessage("Label_text_decoration"), decorationCombo);
            addRow(this, 1, MessagesBundle.getMessage("Label_letter_spacing"), letterSpinner);
            addRow(this, 2, MessagesBundle.getMessage("Label_word_spacing"), wordSpinner);
        }

        /**
         * One of NONE, UNDERLINE, LINETHROUGH, OVERLINE.
         */
        public String getTextDecoration()
        {
            return (String)decorationCombo.getSelectedItem();
        }

        public void setTextDecoration(String decoration)
        {
            decorationCombo.setSelectedItem(decoration);
        }

        public float getLetterSpacing()
        {
            return floatValue(letterSpinner);
        }

        public void setLetterSpacing(float spacing)
        {
            // Boxed as Double like the other spinner values and read back as float through
            // floatValue.
            letterSpinner.setValue(Double.valueOf(spacing));
        }

        public float getWordSpacing()
        {
            return floatValue(wordSpinner);
        }

        public void setWordSpacing(float spacing)
        {
            wordSpinner.setValue(Double.valueOf(spacing));
        }

        public void allowChanges(boolean enable)
        {
            decorationCombo.setEnabled(enable);
            letterSpinner.setEnabled(enable);
            wordSpinner.setEnabled(enable);
        }
    }
}
