/*
 * Builds a side panel that edits a text label style for the layer selected in the owning
 * EditSessionPanel, using font, color and size combo boxes plus italic and bold toggles. Each time
 * that selection settles, valueChanged enables Apply only for a layer with a label column and
 * loads the layer's stored style name into the controls through setStyleParameters. Apply packs
 * the controls into a name of the form text_font_color_size_italic_bold, asks StyleModelUtils for
 * the matching StyleModel and stores its name back on the layer. The combo renderers read the
 * picker's current choices, so every control change repaints the panel to keep the previews in
 * step.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oracle.maps.core.Layer;
import oracle.maps.util.StyleModelUtils;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class LabelingStylePicker extends JPanel implements SDEUIComponent, ListSelectionListener {
    /**
     * Renderer kinds passed to ComboRenderer; each one picks the single property that a combo's
     * items vary in their preview.
     */
    private final int TYPE_FONT = 0;
    private final int TYPE_SIZE = 1;
    private final int TYPE_COLOR = 2;
    /**
     * Left, right and top padding in pixels for the GridBag layout; the top pad is applied only to
     * the first row.
     */
    private final int LPAD = 10;
    private final int RPAD = 10;
    private final int TPAD = 10;
    private EditSessionPanel editSessionPanel = null;
    /**
     * Maps each color name shown in fillComboBox to the Color used for swatches and previews, and
     * it also decides which names setFillColor accepts.
     */
    private Hashtable<String, Color> colors = new Hashtable<String, Color>();
    private Hashtable<String, ImageIcon> labelIcons = new Hashtable<String, ImageIcon>();
    private ImageIcon fontIcon = Icons.getIcon("text.png");
    private ImageIcon colorIcon = Icons.getIcon("fill.png");
    private ImageIcon sizeIcon = Icons.getIcon("fontsize.png");
    private JLabel fontLabel = new JLabel(fontIcon);
    private JComboBox fontCombo = new JComboBox();
    private JLabel fillLabel = new JLabel(colorIcon);
    private JComboBox fillComboBox = new JComboBox();
    private JLabel sizeLabel = new JLabel(sizeIcon);
    private JComboBox txtsizeCombo = new JComboBox();
    private JToggleButton italButton = new JToggleButton(Icons.getIcon("italic_ena.png"));
    private JToggleButton boldButton = new JToggleButton(Icons.getIcon("bold_ena.png"));
    /**
     * Selected color name, kept in step with fillComboBox by its action listener, so the initial
     * red is replaced by black when jbInit selects black.
     */
    private String fillColor = "red";
    private JButton applyButton = new JButton(MessagesBundle.getMessage("Apply"));

    /**
     * Rejects a null panel, then subscribes to its selection model before the controls are built,
     * so later selection changes reach valueChanged; if jbInit fails, the exception is only
     * printed and the constructor still returns.
     */
    public LabelingStylePicker(EditSessionPanel editSessionPanel) {
        if(editSessionPanel == null) {
            throw new IllegalArgumentException();
        }
        this.editSessionPanel = editSessionPanel;
        editSessionPanel.getSelectionModel().addListSelectionListener(this);

        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        setName(MessagesBundle.getMessage("Labeling_properties"));

        setLayout(new GridBagLayout());
        this.buildColorsHash();
        this.buildIconsHash();

        fontCombo.setToolTipText(MessagesBundle.getMessage("Tooltip_font_name"));
        // Each control repaints the whole panel on change because every combo's renderer draws its
        // items with the other controls' current font, color, size and style.
        fontCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();
                fontCombo_actionPerformed(e);
            }
        });
        fontCombo.addItem("Dialog");
        fontCombo.addItem("SansSerif");
        fontCombo.addItem("Serif");
        fontCombo.addItem("Monospaced");
        fontCombo.addItem("DialogInput");

        fillComboBox.setToolTipText(MessagesBundle.getMessage("Tooltip_font_color"));
        fillComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();
                fillComboBox_actionPerformed(e);
            }
        });

        // Items appear in the Hashtable's key iteration order, which need not match the order used
        // in buildColorsHash.
        for(String key: colors.keySet()) {
            fillComboBox.addItem(key);
        }

        // This must follow the loop above, because a non-editable JComboBox ignores an item it
        // does not hold. The action event it fires sets fillColor to black.
        fillComboBox.setSelectedItem("black");

        txtsizeCombo.setToolTipText(MessagesBundle.getMessage("Tooltip_font_size"));
        txtsizeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();
                txtsizeCombo_actionPerformed(e);
            }
        });

        txtsizeCombo.addItem("8");
        txtsizeCombo.addItem("12");
        txtsizeCombo.addItem("18");
        txtsizeCombo.addItem("24");
        txtsizeCombo.addItem("32");

        // 12 matches the fallback size used by getFontSize and setStyleParameters.
        txtsizeCombo.setSelectedItem("12");

        italButton.setToolTipText(MessagesBundle.getMessage("Tooltip_font_italic"));
        italButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();
                italButton_actionPerformed(e);
            }
        });

        boldButton.setToolTipText(MessagesBundle.getMessage("Tooltip_font_bold"));
        boldButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();
                boldButton_actionPerformed(e);
            }
        });

        // Each combo gets its own renderer instance, and that instance is reused for every cell of
        // the combo.
        fontCombo.setRenderer(new ComboRenderer(TYPE_FONT));
        fillComboBox.setRenderer(new ComboRenderer(TYPE_COLOR));
        txtsizeCombo.setRenderer(new ComboRenderer(TYPE_SIZE));

        // italic and bold toggles are in a separate panel
        JPanel btnPnl = new JPanel();
        btnPnl.add(italButton);
        btnPnl.add(boldButton);

        // filler below the style toggles
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(0,0));

        applyButton.setEnabled(false);
        // Stores the current style model's name as the layer's label style, which is the same
        // property that valueChanged reads back. With no layer selected, a click does nothing.
        // Listeners added through addActionListenerToApplyButton also run on the same click.
        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Layer layer = editSessionPanel.getSelectedLayer();
                if(layer == null) {
                    return;
                }
                StyleModel stm = getStyleModel();
                layer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelStyle", stm.getName());
            }
        });

        // Rows are font, color, size, the toggle panel, a spacer and Apply; gridY++ on each
        // right-hand cell moves layout to the next row.
        int gridY = 0;

        // Labels take weightx 0.0 and combos 1.0, so any extra width goes to the combos.
        add(fontLabel, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(TPAD, LPAD, 0, RPAD), 0, 0));
        add(fontCombo, new GridBagConstraints(1, gridY++, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(TPAD, 0, 0, RPAD), 0, 0));
        add(fillLabel, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, LPAD, 0, RPAD), 0, 0));
        add(fillComboBox, new GridBagConstraints(1, gridY++, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, RPAD), 0, 0));
        add(sizeLabel, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, LPAD, 0, RPAD), 0, 0));
        add(txtsizeCombo, new GridBagConstraints(1, gridY++, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, RPAD), 0, 0));
        add(btnPnl, new GridBagConstraints(0, gridY++, 2, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // spacer takes up the remaining vertical space
        add(spacer, new GridBagConstraints(0, gridY++, 2, 1, 1.0,1.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // NONE fill keeps Apply at its preferred size, centered, with a 10-pixel bottom margin
        // below the spacer's stretch.
        add(applyButton, new GridBagConstraints(0, gridY, 2, 1, 0.0,0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    }

    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * Passing null skips the adjusting check in valueChanged, so this forces a refresh from the
     * layer that is currently selected.
     */
    @Override
    public void updateUIStatus() {
        valueChanged(null);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // ignore events while the selection is still adjusting
        if(e != null && e.getValueIsAdjusting()) {
            return;
        }
        // the Apply button starts out disabled
        applyButton.setEnabled(false);
        // first check a label column of a selected layer is not null
        Layer layer = editSessionPanel.getSelectedLayer();
        if(layer == null) {
            return;
        }
        String labelColumn = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn");
        // A layer with no label column keeps Apply disabled and leaves the controls showing
        // whatever values they held before.
        if(labelColumn != null) {
            // enable the Apply button and load the layer's current label style into the controls
            applyButton.setEnabled(true);

            String labelStyle = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelStyle");
            if(labelStyle != null) {
                // A stored name that does not split into the six-part text form is ignored by
                // setStyleParameters, so the controls keep their earlier values.
                setStyleParameters(labelStyle);
            }
        }
    }

    private void buildColorsHash() {
        colors.put("black", Color.black);
        colors.put("white", Color.white);
        colors.put("red", Color.red);
        colors.put("green", Color.green);
        colors.put("blue", Color.blue);
        colors.put("yellow",Color.yellow);
        colors.put("magenta",Color.magenta);
        colors.put("orange",Color.orange);
        colors.put("pink",Color.pink);
        colors.put("cyan",Color.cyan);
        colors.put("darkGray", Color.darkGray);
        colors.put("gray", Color.gray);
        colors.put("lightGray", Color.lightGray);

    }

    private void buildIconsHash() {
        labelIcons.put("font", Icons.getIcon("bgcolor16x16.gif"));
        labelIcons.put("color", Icons.getIcon("bgcolor16x16.gif"));
        labelIcons.put("size", Icons.getIcon("bgcolor16x16.gif"));
    }

    /**
     * Assumes an item is selected; fontCombo has one from the moment jbInit adds its first font,
     * because adding to an empty model selects that item.
     */
    public String getFontName() {
        return fontCombo.getSelectedItem().toString();
    }

    /**
     * A name that is not in fontCombo's list leaves the current font selected, since a
     * non-editable JComboBox ignores items it does not hold.
     */
    public void setFontName(String font) {
        if(font == null) {
            return;
        }
        fontCombo.setSelectedItem(font);
    }

    public String getFillColor() {
        return this.fillColor;
    }

    /**
     * A null color or any name missing from colors falls back to red, so setFillColor("purple")
     * selects red. The combo's listener then sets fillColor again to the same value.
     */
    public void setFillColor(String color) {
        if(color == null || colors.get(color) == null) {
            this.fillColor = "red";
        } else {
            this.fillColor = color;
        }
        fillComboBox.setSelectedItem(this.fillColor);
    }

    public int getFontSize() {
        // Parses the selected size string, so the item "18" returns 18; if parsing fails, the
        // result is 12.
        String size = txtsizeCombo.getSelectedItem().toString();
        try {
            return Integer.parseInt(size);
        }
        catch(Exception ex) {
        }
        return 12;
    }

    /**
     * Only 8, 12, 18, 24 and 32 are in the combo; another size such as 10 leaves the current
     * selection unchanged.
     */
    public void setTextSize(int size){
        txtsizeCombo.setSelectedItem(String.valueOf(size));
    }

    public boolean isItalic(){
        return italButton.isSelected();
    }

    public void setItalic(boolean ital) {
        italButton.setSelected(ital);
    }

    public boolean isBold(){
        return boldButton.isSelected();
    }

    public void setBold(boolean bold){
        boldButton.setSelected(bold);
    }

    private void fontCombo_actionPerformed(ActionEvent e) {

    }

    private void txtsizeCombo_actionPerformed(ActionEvent e) {
    }

    /**
     * Runs for user choices and for programmatic selections alike, because setSelectedItem also
     * fires action events.
     */
    private void fillComboBox_actionPerformed(ActionEvent e) {
        fillColor = fillComboBox.getSelectedItem().toString();
    }

    private void italButton_actionPerformed(ActionEvent e) {
    }

    private void boldButton_actionPerformed(ActionEvent e) {

    }

    /**
     * Joins the current choices with underscores and no leading text token; for example Dialog,
     * black, 12, not italic and not bold gives Dialog_black_12_false_false.
     */
    public String getStyleName(){

        String style = getFontName();
        style += "_"+ getFillColor();
        style += "_"+ getFontSize();
        style += "_"+ isItalic();
        style += "_"+ isBold();
        return style;
    }

    /**
     * Reverses the naming in getStyleModel: part 0 must equal text in any case, and parts 1 to 5
     * are font, color, size, italic and bold. For example, text_Serif_blue_18_true_false selects
     * Serif, blue and 18 and turns italic on and bold off.
     */
    public void setStyleParameters(String name) {
        String style = name;
        if(name == null) {
            style = StyleModelUtils.defaultTextName;
        }
        // Any name that does not split into exactly six parts changes nothing, for example
        // text_Serif_blue.
        String[] params = style.split("_");
        if(!params[0].equalsIgnoreCase("text")) {
            return;
        }
        if(params.length != 6) {
            return;
        }

        setFontName(params[1]);
        setFillColor(params[2]);
        // A non-numeric size part falls back to 12, the same default that getFontSize uses.
        try {
            setTextSize(Integer.parseInt(params[3]));
        } catch(Exception ex) {
            setTextSize(12);
        }
        // Only true, in any case, turns a toggle on; any other text turns it off.
        if(params[4].equalsIgnoreCase("true")) {
            setItalic(true);
        } else {
            setItalic(false);
        }
        if(params[5].equalsIgnoreCase("true")) {
            setBold(true);
        } else {
            setBold(false);
        }
    }

    /**
     * Builds the six-part name from the current controls and delegates to
     * StyleModelUtils.getStyleModel; the numbered comments give each part's index as
     * setStyleParameters reads it.
     */
    public StyleModel getStyleModel() {
        String fontName = getFontName();
        String fColor = getFillColor();
        int fontSize = getFontSize();
        boolean isItalic = isItalic();
        boolean isBold = isBold();
        StringBuilder modelName = new StringBuilder("text");// 0
        modelName.append("_"+fontName); // 1
        modelName.append("_"+fColor); // 2
        modelName.append("_"+fontSize); // 3
        modelName.append("_"+isItalic); // 4
        modelName.append("_"+isBold); // 5

        return StyleModelUtils.getStyleModel(modelName.toString());
    }

    /**
     * Draws each combo item as right-aligned text. It starts from the picker's current font, size
     * and color, then overrides the one property its type varies with the item's own value. One
     * instance serves every cell of its combo, so these fields hold the values of the cell
     * prepared most recently.
     */
    private class ComboRenderer extends JLabel implements ListCellRenderer {
        private int type;
        private String font="Dialog";
        private int size=12;
        private Color color = Color.BLACK;
        private boolean bold = false;
        private boolean ital = false;

        public ComboRenderer(int type) {
            this.type = type;
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // Items are the strings added in jbInit, so value is a font name, a numeric size or a
            // key of colors.
            String text = value.toString();

            color = colors.get(getFillColor());
            font = getFontName();
            size = getFontSize();

            switch(type){
            case TYPE_FONT:
                font = text;
                break;
            case TYPE_SIZE:
                size = Integer.parseInt(text);
                break;
            case TYPE_COLOR:
                color = colors.get(text);
                break;
            default:
                break;
            }

            setText(text);
            setHorizontalAlignment(JLabel.RIGHT);
            return this;
        }

        protected void paintComponent(Graphics g) {

            Graphics2D g2 = (Graphics2D)g;

            if(type == TYPE_FONT) {
                // Style bits add up as Font.PLAIN 0, Font.BOLD 1 and Font.ITALIC 2, so bold italic
                // gives 3. Each font item is drawn at the picker's selected size and in its
                // selected color.
                int style = Font.PLAIN;
                if (isBold()) style++;
                if (isItalic()) style +=2;
                Font tF = new Font(font, style, getFontSize());
                setFont(tF);
                setForeground(colors.get(getFillColor()));
            }

            super.paintComponent(g2);

            Rectangle2D textBounds = null;
            int xPad = 5;
            int yPad = 3;
            switch(type){
            case TYPE_FONT:
            case TYPE_SIZE:
                break;
            case TYPE_COLOR:
                // Measures the text DarkGray in the current font and leaves that width, plus both
                // pads, free on the right for the right-aligned name. For a 120-pixel cell and a
                // 50-pixel measurement, the swatch is 60 pixels wide and as tall as the cell minus
                // 6.
                textBounds = getFont().createGlyphVector(g2.getFontRenderContext(),
                                                         "DarkGray")
                                      .getVisualBounds();

                g2.setColor(color);
                g2.fillRect(xPad,
                            yPad,
                            (int)(getWidth() - textBounds.getWidth() - xPad * 2),
                            getHeight() - yPad * 2
                            );
                break;
            default:
            }
        }

    }

    /**
     * A null listener is ignored; an added listener fires on each click alongside the built-in
     * handler that stores the label style.
     */
    public void addActionListenerToApplyButton(ActionListener action) {
        if(action == null) {
            return;
        }
        applyButton.addActionListener(action);
    }

    public void removeActionListenerFromApplyButton(ActionListener action) {
        if(action == null) {
            return;
        }
        applyButton.removeActionListener(action);
    }

    /**
     * The next settled selection change or updateUIStatus call resets this enabled state through
     * valueChanged.
     */
    public void setApplyButtonEnabled(boolean enable) {
        applyButton.setEnabled(enable);
    }

    public void setApplyButtonVisible(boolean visible) {
        applyButton.setVisible(visible);
    }
}
