/*
 * Builds a three-tab Swing panel for choosing how a map layer is drawn: a Color tab (fill color,
 * stroke color, opacity), a Line tab (stroke color, width, opacity) and a Marker tab (shape, fill,
 * stroke, size, opacity). The chosen settings are encoded as an underscore-separated style name
 * such as color_green_black_255, which StyleModelUtils turns into a StyleModel. setStyleParameters
 * parses the same format back into the controls. Selection changes in the edit session call
 * valueChanged, which reads the selected layer's render-style property and loads it; the Apply
 * button writes the current style name back to that property. Each tab's controls are held in a
 * StylePanel, and each combo box draws live previews through a ComboRenderer that reads the other
 * controls of the same tab.
 */
package oracle.mdeditor.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oracle.maps.core.Layer;
import oracle.maps.util.StyleModelUtils;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class RenderingStylePicker extends JPanel implements SDEUIComponent,
                                                            ListSelectionListener {

    /**
     * Renderer kinds passed to ComboRenderer. Each one selects which attribute a cell's value
     * replaces and which preview paintComponent draws. They are constant variables, so they can
     * serve as switch labels.
     */
    private final int TYPE_FILL_COLOR = 0;
    private final int TYPE_STROKE_COLOR = 1;
    private final int TYPE_STROKE_WIDTH = 2;
    private final int TYPE_MARKER_TYPE = 3;
    private final int TYPE_MARKER_SIZE = 4;

    /**
     * Pixel insets for the label and control rows in every tab: LPAD goes left of labels, RPAD
     * right of both columns, and TPAD only above the first row.
     */
    private final int LPAD = 10;
    private final int RPAD = 10;
    private final int TPAD = 10;

    /**
     * Source of the selected layer and of the selection model this picker listens to; it is set
     * once in the constructor and is never null after it.
     */
    private EditSessionPanel editSessionPanel = null;
    private JTabbedPane tabPane = new JTabbedPane();
    /**
     * Control holders for the Line, Color and Marker tabs. Getters for controls a tab does not
     * have return null, and ComboRenderer checks for that before reading them.
     */
    private StylePanel lineSP = new StylePanel();
    private StylePanel colorSP = new StylePanel();
    private StylePanel markerSP = new StylePanel();
    /**
     * Icons for the left-column row labels, keyed by the names the create*StylePanel methods look
     * up; filled by buildIconsHash.
     */
    private Hashtable<String, ImageIcon>labelIcons = new Hashtable<String, ImageIcon>(6);
    /**
     * Color names shown in every color combo box and used by ComboRenderer to turn a selected name
     * back into a Color; the same names become segments of style names.
     */
    private Hashtable<String, Color>colors = new Hashtable<String, Color>(13);
    /**
     * Preview outlines keyed by marker type name, each in its own coordinate range; ComboRenderer
     * rescales them to the chosen marker size.
     */
    private Hashtable<String, Shape>markerShapes = new Hashtable<String, Shape>(3);
    /**
     * Enabled only by valueChanged, once it finds a selected layer that carries a render-style
     * property.
     */
    private JButton applyButton =
        new JButton(MessagesBundle.getMessage("Apply"));


    /**
     * RenderingStylePicker constructor
     * @param editSessionPanel
     */
    public RenderingStylePicker(EditSessionPanel editSessionPanel) {
        super();
        // A null panel is rejected at once, before any listener is registered on it.
        if (editSessionPanel == null) {
            throw new IllegalArgumentException();
        }
        this.editSessionPanel = editSessionPanel;
        // From here on, every selection change in the session panel's list reaches valueChanged.
        editSessionPanel.getSelectionModel().addListSelectionListener(this);
        try {
            // Failures while building the UI are printed, not thrown, so the picker is still
            // created with whatever parts were built.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the whole layout, with the tab pane above a centered Apply button.
     */
    private void jbInit() throws Exception {
        setName(MessagesBundle.getMessage("Rendering_properties"));
        setLayout(new GridBagLayout());

        // Both tables must be filled first: the create*StylePanel methods iterate colors to fill
        // combos and look up labelIcons for row labels.
        buildColorsHash();
        buildIconsHash();

        // Adding order fixes the tab indexes used elsewhere: 0 Color, 1 Line, 2 Marker.
        tabPane.addTab(MessagesBundle.getMessage("Color"), createColorStylePanel());
        tabPane.addTab(MessagesBundle.getMessage("Line"), createLineStylePanel());
        tabPane.addTab(MessagesBundle.getMessage("Marker"), createMarkerStylePanel());

        // The tab pane takes all extra space in row 0; the Apply button in row 1 keeps its natural
        // size, with a 10-pixel bottom inset.
        add(tabPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                             ,GridBagConstraints.CENTER
                                             ,GridBagConstraints.BOTH
                                             ,new Insets(0, 0, 0, 0), 0, 0));

        applyButton.setEnabled(false);
        applyButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Get the selected layer
                Layer layer = editSessionPanel.getSelectedLayer();
                // Nothing is written when no layer is selected.
                if (layer == null) {
                    return;
                }
                
                // The style comes from whichever tab is showing. Only its name is stored on the
                // layer, in the same property that valueChanged reads.
                StyleModel stm = getStyleModel();
                layer.setProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle",stm.getName());
            }
        });

        add(applyButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                                 ,GridBagConstraints.CENTER
                                                 ,GridBagConstraints.NONE
                                                 ,new Insets(0, 0, 10, 0), 0, 0));

    }

    /**
     * Implementation of SDEUIComponent interface.
     * See {@link oracle.mdeditor.ui.SDEUIComponent#getComponent()}
     */
    public Component getComponent() {
        // The picker is its own UI component.
        return this;
    }


    /**
     * Implementation of SDEUIComponent interface.
     * See {@link oracle.mdeditor.ui.SDEUIComponent#updateUIStatus()}
     */
    public void updateUIStatus() {
        // A null event makes valueChanged skip the adjusting check and refresh from the current
        // selection.
        valueChanged(null);
    }


    /**
     * Update UI status according to selection changes in the TOC
     */
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while a selection is still changing are skipped; only the final one is
        // handled.
        if (e != null && e.getValueIsAdjusting()) {
            return;
        }

        // Disabled first, so a missing layer or a missing render style leaves Apply unavailable.
        applyButton.setEnabled(false);

        // Get the selected layer
        Layer layer = editSessionPanel.getSelectedLayer();
        if (layer == null) {
            return;
        }

        // A layer without this property leaves the controls as they were and Apply disabled.
        String renderStyle = layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle");
        if (renderStyle != null){
            applyButton.setEnabled(true);
            // Loading the name switches to the matching tab and sets its controls.
            setStyleParameters(renderStyle);
        }
    }

    /**
     * Builds the Color tab. It has fill and stroke color combos plus a 0-255 opacity slider, all
     * registered in colorSP and laid out as icon-label and control rows above a filler row. Every
     * control repaints the picker on change, so the combo previews follow the new values.
     */
    private JPanel createColorStylePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        // A tiny preferred size keeps this tab from driving the picker's size; the grid weights of
        // the tab pane decide how large it gets.
        panel.setPreferredSize(new Dimension(10,10));

        final JComboBox fillComboBox = new JComboBox();
        fillComboBox.setToolTipText(MessagesBundle.getMessage("Tooltip_fill_color"));
        fillComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();   // used to refresh preview of style
                fillComboBox_actionPerformed(e);
            }
        });

        String color;
        // Items appear in the Hashtable's key iteration order, which does not follow the order of
        // the put calls in buildColorsHash.
        for (Iterator<String> it = colors.keySet().iterator(); it.hasNext();){
            color = it.next();
            fillComboBox.addItem(color);
        }
        // Selecting an item fires the listener added above, which only repaints at this point.
        fillComboBox.setSelectedItem("green");

        final JComboBox strkComboBox = new JComboBox();
        strkComboBox.setToolTipText(MessagesBundle.getMessage("Tooltip_stroke_color"));
        strkComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();  // used to refresh preview of style
                strkComboBox_actionPerformed(e);
            }
        });

        for (Iterator<String> it = colors.keySet().iterator(); it.hasNext();){
            color = it.next();
            strkComboBox.addItem(color);
        }
        strkComboBox.setSelectedItem("black");

        // Opacity is a raw 0-255 alpha value: 255 is fully opaque, and the number is written into
        // style names unchanged.
        final JSlider opacSlider = new JSlider(0,255);
        opacSlider.setToolTipText(MessagesBundle.getMessage("Tooltip_fill_opacity"));
        opacSlider.setValue(255);
        opacSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                repaint();  // used to refresh preview of style
                opacSlider_stateChanged(e);
            }
        });

        colorSP.setFillComboBox(fillComboBox);
        colorSP.setStrkComboBox(strkComboBox);
        colorSP.setOpacSlider(opacSlider);
        // Each renderer reads its sibling controls through colorSP, so colorSP must hold every
        // control of this tab before the combos are shown.
        colorSP.setFillComboBoxRenderer(new ComboRenderer(TYPE_FILL_COLOR, colorSP));
        fillComboBox.setRenderer(colorSP.getFillComboBoxRenderer());
        // This tab has no width combo, so its stroke-color rows preview as bars of the renderer's
        // default width, 1 pixel.
        colorSP.setStrkComboBoxRenderer(new ComboRenderer(TYPE_STROKE_COLOR, colorSP));
        strkComboBox.setRenderer(colorSP.getStrkComboBoxRenderer());

        // gridY advances only after each control, so every label shares a row with its control;
        // only the first row gets the TPAD top inset.
        int gridY = 0;
        panel.add(new JLabel(labelIcons.get("fillColor")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(TPAD, LPAD, 0, RPAD),0,0));
        panel.add(fillComboBox, new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(TPAD, 0, 0, RPAD),0,0));
        panel.add(new JLabel(labelIcons.get("lineColor")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, LPAD, 0, RPAD),0,0));
        panel.add(strkComboBox, new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(0, 0, 0, RPAD),0,0));
        panel.add(new JLabel(labelIcons.get("opacity")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, LPAD, 0, RPAD),0,0));
        panel.add(opacSlider    , new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(0, 0, 0, RPAD),0,0));
        // An empty panel spanning both columns with full vertical weight soaks up leftover height,
        // keeping the rows packed at the top.
        panel.add(new JPanel(), new GridBagConstraints(0,gridY,2,1,1.0,1.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, 0, 0, 0),0,0));
        return panel;
    }

    /**
     * Builds the Line tab in the same way as the Color tab, with controls registered in lineSP: a
     * stroke color combo defaulting to red, a width combo and an opacity slider.
     */
    private JPanel createLineStylePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setPreferredSize(new Dimension(10,10));

        final JComboBox strkComboBox = new JComboBox();
        strkComboBox.setToolTipText(MessagesBundle.getMessage("Tooltip_stroke_color"));
        strkComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();  // used to refresh preview of style
                strkComboBox_actionPerformed(e);
            }
        });

        String color;
        for (Iterator<String> it = colors.keySet().iterator(); it.hasNext();){
            color = it.next();
            strkComboBox.addItem(color);
        }
        strkComboBox.setSelectedItem("red");

        final JComboBox strkwdCombo = new JComboBox();
        strkwdCombo.setToolTipText(MessagesBundle.getMessage("Tooltip_stroke_width"));
        strkwdCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();  // used to refresh preview of style
                strkwdCombo_actionPerformed(e);
            }
        });

        // Widths are numeric strings for three reasons: getLineStyleModel and ComboRenderer parse
        // them with Integer.parseInt, and setStyleParameters selects them by the text found in a
        // style name.
        strkwdCombo.addItem("1");
        strkwdCombo.addItem("2");
        strkwdCombo.addItem("4");
        strkwdCombo.addItem("8");

        final JSlider opacSlider = new JSlider(0,255);
        opacSlider.setToolTipText(MessagesBundle.getMessage("Tooltip_stroke_opacity"));
        opacSlider.setValue(255);
        opacSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                repaint();  // used to refresh preview of style
                opacSlider_stateChanged(e);
            }
        });

        lineSP.setStrkComboBox(strkComboBox);
        lineSP.setStrkwdCombo(strkwdCombo);
        lineSP.setOpacSlider(opacSlider);
        // Stroke-color rows preview each color as a bar of the currently chosen width. Width rows
        // preview each width in the currently chosen stroke color.
        lineSP.setStrkComboBoxRenderer(new ComboRenderer(TYPE_STROKE_COLOR, lineSP));
        strkComboBox.setRenderer(lineSP.getStrkComboBoxRenderer());
        lineSP.setStrkwdComboRenderer(new ComboRenderer(TYPE_STROKE_WIDTH, lineSP));
        strkwdCombo.setRenderer(lineSP.getStrkwdComboRenderer());

        int gridY = 0;
        panel.add(new JLabel(labelIcons.get("lineColor")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(TPAD, LPAD, 0, RPAD),0,0));
        panel.add(strkComboBox, new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(TPAD, 0, 0, RPAD),0,0));
        panel.add(new JLabel(labelIcons.get("lineWidth")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, LPAD, 0, RPAD),0,0));
        panel.add(strkwdCombo, new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(0, 0, 0, RPAD),0,0));
        panel.add(new JLabel(labelIcons.get("opacity")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, LPAD, 0, RPAD),0,0));
        panel.add(opacSlider    , new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(0, 0, 0, RPAD),0,0));

        panel.add(new JPanel(), new GridBagConstraints(0,gridY,2,1,1.0,1.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, 0, 0, 0),0,0));
        return panel;
    }

    /**
     * Builds the Marker tab, with controls registered in markerSP: marker type, fill color, stroke
     * color, size and opacity. Unlike the other tabs, it asks for a preferred height of 120.
     */
    private JPanel createMarkerStylePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setPreferredSize(new Dimension(10,120));

        final JComboBox mktypeCombo = new JComboBox();
        mktypeCombo.setToolTipText(MessagesBundle.getMessage("Tooltip_marker_type"));
        mktypeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();  // used to refresh preview of style
                mktypeCombo_actionPerformed(e);
            }
        });

        // Type names must match the markerShapes keys, because ComboRenderer looks the shape up by
        // the selected text.
        mktypeCombo.addItem("star");
        mktypeCombo.addItem("circle");
        mktypeCombo.addItem("rect");
        mktypeCombo.addItem("arrow");

        final JComboBox fillComboBox = new JComboBox();
        fillComboBox.setToolTipText(MessagesBundle.getMessage("Tooltip_fill_color"));
        fillComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();  // used to refresh preview of style
                fillComboBox_actionPerformed(e);
            }
        });

        String color;
        for (Iterator it = colors.keySet().iterator(); it.hasNext();){
            color = (String)it.next();
            fillComboBox.addItem(color);
        }
        fillComboBox.setSelectedItem("red");

        final JComboBox strkComboBox = new JComboBox();
        strkComboBox.setToolTipText(MessagesBundle.getMessage("Tooltip_stroke_color"));
        strkComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();  // used to refresh preview of style
                strkComboBox_actionPerformed(e);
            }
        });

        for (Iterator it = colors.keySet().iterator(); it.hasNext();){
            color = (String)it.next();
            strkComboBox.addItem(color);
        }
        strkComboBox.setSelectedItem("black");

        final JComboBox mksizeCombo = new JComboBox();
        mksizeCombo.setToolTipText(MessagesBundle.getMessage("Tooltip_marker_size"));
        mksizeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();  // used to refresh preview of style
                mksizeCombo_actionPerformed(e);
            }
        });

        // Sizes are in pixels: the preview scales the shape to fit a square with this side.
        mksizeCombo.addItem("8");
        mksizeCombo.addItem("12");
        mksizeCombo.addItem("18");
        mksizeCombo.addItem("24");
        mksizeCombo.addItem("32");

        final JSlider opacSlider = new JSlider(0,255);
        opacSlider.setToolTipText(MessagesBundle.getMessage("Tooltip_marker_opacity"));
        opacSlider.setValue(255);
        opacSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                repaint();  // used to refresh preview of style
                opacSlider_stateChanged(e);
            }
        });

        markerSP.setMktypeCombo(mktypeCombo);
        markerSP.setFillComboBox(fillComboBox);
        markerSP.setStrkComboBox(strkComboBox);
        markerSP.setMksizeCombo(mksizeCombo);
        markerSP.setOpacSlider(opacSlider);
        // Type and size rows preview the marker shape itself. Fill and stroke rows reuse the
        // rectangle and bar previews used on the Color and Line tabs.
        markerSP.setMktypeComboRenderer(new ComboRenderer(TYPE_MARKER_TYPE, markerSP));
        mktypeCombo.setRenderer(markerSP.getMktypeComboRenderer());
        markerSP.setFillComboBoxRenderer(new ComboRenderer(TYPE_FILL_COLOR, markerSP));
        fillComboBox.setRenderer(markerSP.getFillComboBoxRenderer());
        markerSP.setStrkComboBoxRenderer(new ComboRenderer(TYPE_STROKE_COLOR, markerSP));
        strkComboBox.setRenderer(markerSP.getStrkComboBoxRenderer());
        markerSP.setMksizeComboRenderer(new ComboRenderer(TYPE_MARKER_SIZE, markerSP));
        mksizeCombo.setRenderer(markerSP.getMksizeComboRenderer());

        int gridY = 0;
        panel.add(new JLabel(labelIcons.get("markerType")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(TPAD, LPAD, 0, RPAD),0,0));
        panel.add(mktypeCombo, new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(TPAD, 0, 0, RPAD),0,0));
        panel.add(new JLabel(labelIcons.get("fillColor")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, LPAD, 0, RPAD),0,0));
        panel.add(fillComboBox, new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(0, 0, 0, RPAD),0,0));
        panel.add(new JLabel(labelIcons.get("lineColor")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, LPAD, 0, RPAD),0,0));
        panel.add(strkComboBox, new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(0, 0, 0, RPAD),0,0));
        panel.add(new JLabel(labelIcons.get("markerSize")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, LPAD, 0, RPAD),0,0));
        panel.add(mksizeCombo, new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(0, 0, 0, RPAD),0,0));
        panel.add(new JLabel(labelIcons.get("opacity")), new GridBagConstraints(0,gridY,1,1,0.0,0.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, LPAD, 0, RPAD),0,0));
        panel.add(opacSlider    , new GridBagConstraints(1,gridY++,1,1,1.0,0.0
                                                      ,GridBagConstraints.CENTER
                                                      ,GridBagConstraints.BOTH
                                                      ,new Insets(0, 0, 0, RPAD),0,0));

        panel.add(new JPanel(), new GridBagConstraints(0,gridY,2,1,1.0,1.0
                                              ,GridBagConstraints.CENTER
                                              ,GridBagConstraints.BOTH
                                              ,new Insets(0, 0, 0, 0),0,0));
        return panel;
    }

    /**
     * Fills labelIcons and builds the marker outlines. The star and arrow are closed polygons
     * built from x,y pairs: the first pair starts the path, each later pair adds a straight edge,
     * and closePath joins back to the start. Only each shape's bounding box matters for size,
     * because ComboRenderer rescales it.
     */
    private void buildIconsHash() {
        labelIcons.put("fillColor", Icons.getIcon("fill.png"));
        labelIcons.put("lineWidth", Icons.getIcon("linethickness_ena.png"));
        labelIcons.put("opacity", Icons.getIcon("notstarted.png"));
        labelIcons.put("lineColor", Icons.getIcon("linetool_ena.png"));
        labelIcons.put("markerType", Icons.getIcon("mark_as_fav.png"));
        labelIcons.put("markerSize", Icons.getIcon("layoutpane_ena.png"));

        GeneralPath gp;
        int i;

        double [] star =
            { 138,123,
              161,198,
              100,152,
              38 ,198,
              61 ,123,
              0  ,76 ,
              76 ,76 ,
              100,0  ,
              123,76 ,
              199,76 };

        gp = new GeneralPath();
        gp.moveTo(star[0], star[1]);
        // Steps by two, so i points at each x with its y at i+1; this relies on the array having
        // an even length.
        for (i=2; i < star.length; i+=2)
        gp.lineTo(star[i], star[i+1]);
        gp.closePath();
        markerShapes.put("star", gp);

        // Rectangle and circle share a 100 by 100 box, so both preview at the full marker size.
        markerShapes.put("rect", new Rectangle2D.Double(0,0,100,100));
        markerShapes.put("circle", new Ellipse2D.Double(0,0,100,100));

        // The arrow's bounds run from 50 to 130 in x and from 60 to 120 in y. The renderer's
        // translate removes that offset from the origin.
        double [] arrow =
            { 50 ,100,
              100,100,
              100,120,
              130,90 ,
              100,60 ,
              100,80,
              50 ,80 ,
              50 ,100 };

        gp = new GeneralPath();
        gp.moveTo(arrow[0], arrow[1]);
        for (i=2; i < arrow.length; i+=2)
        gp.lineTo(arrow[i], arrow[i+1]);
        gp.closePath();
        markerShapes.put("arrow", gp);
    }

    /**
     * Thirteen named colors. A style name with any other color text cannot be shown in the combos
     * and cannot be turned into a Color by ComboRenderer.
     */
    private void buildColorsHash() {
        colors.put("black", Color.black);
        colors.put("white", Color.white);
        colors.put("red", Color.red);
        colors.put("green", Color.green);
        colors.put("blue", Color.blue);
        colors.put("yellow", Color.yellow);
        colors.put("magenta", Color.magenta);
        colors.put("orange", Color.orange);
        colors.put("pink", Color.pink);
        colors.put("cyan", Color.cyan);
        colors.put("darkGray", Color.darkGray);
        colors.put("gray", Color.gray);
        colors.put("lightGray", Color.lightGray);
    }

    private void fillComboBox_actionPerformed(ActionEvent e) {
    }

    private void strkComboBox_actionPerformed(ActionEvent e) {
    }

    private void strkwdCombo_actionPerformed(ActionEvent e) {
    }

    private void opacSlider_stateChanged(ChangeEvent e) {
    }

    private void mktypeCombo_actionPerformed(ActionEvent e) {
    }

    private void mksizeCombo_actionPerformed(ActionEvent e) {
    }


    /**
     * Loads a style name into the controls. The name is split at underscores. The first segment
     * picks the tab, ignoring case, and the remaining segments fill that tab's controls in the
     * order the get*StyleModel methods write them. For example, color_green_black_128 selects tab
     * 0, fill green, stroke black and opacity 128. A null name falls back to
     * StyleModelUtils.defaultColorName, and an unknown prefix changes nothing.
     */
    public void setStyleParameters(String name){
        String style = name;
        
        if (name == null)
        {
        	style = StyleModelUtils.defaultColorName;
        }
        
        String []params = style.split("_");

        // The tab switches before the segment count is checked, so a malformed line name still
        // shows the Line tab but leaves its controls untouched.
        if (params[0].equalsIgnoreCase("line")){
            tabPane.setSelectedIndex(1);
            if (params.length != 4) return;
            // On these non-editable combos, setSelectedItem ignores text that is not one of the
            // items and keeps the earlier selection.
            lineSP.getStrkComboBox().setSelectedItem(params[1]);
            lineSP.getStrkwdCombo().setSelectedItem(params[2]);
            try{
                // Opacity is set last, so a non-numeric segment leaves the combos already changed.
                // The slider's model clamps values outside 0-255.
                lineSP.getOpacSlider().setValue(Integer.parseInt(params[3]));
            }catch (NumberFormatException nfe){
                return;
            }
        }
        else if (params[0].equalsIgnoreCase("color")){
            tabPane.setSelectedIndex(0);
            if (params.length != 4) return;
            colorSP.getFillComboBox().setSelectedItem(params[1]);
            colorSP.getStrkComboBox().setSelectedItem(params[2]);
            try{
                colorSP.getOpacSlider().setValue(Integer.parseInt(params[3]));
            }catch (NumberFormatException nfe){
                return;
            }
        }
        else if (params[0].equalsIgnoreCase("marker")){
            tabPane.setSelectedIndex(2);
            // Marker names carry six segments: the prefix, then type, fill, stroke, size and
            // opacity.
            if (params.length != 6) return;
            markerSP.getMktypeCombo().setSelectedItem(params[1]);
            markerSP.getFillComboBox().setSelectedItem(params[2]);
            markerSP.getStrkComboBox().setSelectedItem(params[3]);
            markerSP.getMksizeCombo().setSelectedItem(params[4]);
            try{
                markerSP.getOpacSlider().setValue(Integer.parseInt(params[5]));
            }catch (NumberFormatException nfe){
                return;
            }
        }
        else return;
    }

    /**
     * Builds the style for the visible tab; any index other than 0, 1 or 2 falls back to the Color
     * tab.
     */
    public StyleModel getStyleModel() {
        int tab = tabPane.getSelectedIndex();
        if (tab==0) return getColorStyleModel();
        if (tab==1) return getLineStyleModel();
        if (tab==2) return getMarkerStyleModel();
        return getColorStyleModel();
    }

    /**
     * Encodes the Line tab as line_<stroke color>_<width>_<opacity> and looks it up through
     * StyleModelUtils; red, 4 and 200 give line_red_4_200. The width is parsed and re-appended, so
     * its segment keeps plain integer form.
     */
    public StyleModel getLineStyleModel() {
        String fillColor = lineSP.getStrkComboBox().getSelectedItem().toString();
        int lineWidth = Integer.parseInt(lineSP.getStrkwdCombo().getSelectedItem().toString());
        int opacity = lineSP.getOpacSlider().getValue();
        StringBuilder modelName = new StringBuilder("line");
        modelName.append("_" + fillColor);
        modelName.append("_" + lineWidth);
        modelName.append("_" + opacity);
        return StyleModelUtils.getStyleModel(modelName.toString());
    }

    /**
     * Encodes the Color tab as color_<fill>_<stroke>_<opacity>: green, black and 255 give
     * color_green_black_255, the layout setStyleParameters expects.
     */
    public StyleModel getColorStyleModel() {
        String fillColor = colorSP.getFillComboBox().getSelectedItem().toString();
        String strokeColor = colorSP.getStrkComboBox().getSelectedItem().toString();
        int opacity = colorSP.getOpacSlider().getValue();
        StringBuilder modelName = new StringBuilder("color");
        modelName.append("_"+fillColor);
        modelName.append("_"+strokeColor);
        modelName.append("_"+opacity);
        return (StyleModelUtils.getStyleModel(modelName.toString()));
    }

    /**
     * Encodes the Marker tab as marker_<type>_<fill>_<stroke>_<size>_<opacity>, for example
     * marker_star_red_black_12_255, in the order setStyleParameters reads the segments back.
     */
    public StyleModel getMarkerStyleModel() {
        String fillColor = markerSP.getFillComboBox().getSelectedItem().toString();
        String strokeColor = markerSP.getStrkComboBox().getSelectedItem().toString();
        int opacity = markerSP.getOpacSlider().getValue();
        String mkType = markerSP.getMktypeCombo().getSelectedItem().toString();
        int mkSize = Integer.parseInt(markerSP.getMksizeCombo().getSelectedItem().toString());
        StringBuilder modelName = new StringBuilder("marker");
        modelName.append("_"+mkType);
        modelName.append("_"+fillColor);
        modelName.append("_"+strokeColor);
        modelName.append("_"+mkSize);
        modelName.append("_"+opacity);
        return StyleModelUtils.getStyleModel(modelName.toString());
    }

    /**
     * Shows or hides the Apply button without changing whether it is enabled.
     */
    public void setApplyButtonVisible(boolean visible) {
        applyButton.setVisible(visible);
    }
    
    /**
     * Tab indexes follow the addTab order in jbInit: 0 Color, 1 Line, 2 Marker.
     */
    public void setColorTabEnabled(boolean enabled){
        tabPane.setEnabledAt(0, enabled);
    }
    
    public void setLineTabEnabled(boolean enabled){
        tabPane.setEnabledAt(1, enabled);
    }
    
    public void setMarkerTabEnabled(boolean enabled){
        tabPane.setEnabledAt(2, enabled);
    }
    
    /**
     * Holds references to one tab's controls and their renderers, so the tab's ComboRenderers and
     * the picker's style getters can reach them. The tab's visible layout is the separate panel
     * built by create*StylePanel. Setters for controls a tab lacks are not called, so those fields
     * stay null.
     */
    private class StylePanel extends JPanel {

        private JComboBox fillComboBox = null;
        private JComboBox strkwdCombo = null;
        private JSlider opacSlider = null;
        private JComboBox strkComboBox = null;
        private JComboBox mktypeCombo = null;
        private JComboBox mksizeCombo = null;
        private ListCellRenderer fillComboBoxRenderer = null;
        private ListCellRenderer strkwdComboRenderer = null;
        private ListCellRenderer strkComboBoxRenderer = null;
        private ListCellRenderer mktypeComboRenderer = null;
        private ListCellRenderer mksizeComboRenderer = null;

        public StylePanel(){
            super();
        }

        public void setFillComboBox(JComboBox fillButton) {
            this.fillComboBox = fillButton;
        }

        public JComboBox getFillComboBox() {
            return fillComboBox;
        }

        public void setStrkwdCombo(JComboBox strkwdCombo) {
            this.strkwdCombo = strkwdCombo;
        }

        public JComboBox getStrkwdCombo() {
            return strkwdCombo;
        }

        public void setOpacSlider(JSlider opacSlider) {
            this.opacSlider = opacSlider;
        }

        public JSlider getOpacSlider() {
            return opacSlider;
        }

        public void setStrkComboBox(JComboBox strkButton) {
            this.strkComboBox = strkButton;
        }

        public JComboBox getStrkComboBox() {
            return strkComboBox;
        }

        public void setMktypeCombo(JComboBox mktypeCombo) {
            this.mktypeCombo = mktypeCombo;
        }

        public JComboBox getMktypeCombo() {
            return mktypeCombo;
        }

        public void setMksizeCombo(JComboBox mksizeCombo) {
            this.mksizeCombo = mksizeCombo;
        }

        public JComboBox getMksizeCombo() {
            return mksizeCombo;
        }

        public void setFillComboBoxRenderer(ListCellRenderer fillComboBoxRenderer) {
            this.fillComboBoxRenderer = fillComboBoxRenderer;
        }

        public ListCellRenderer getFillComboBoxRenderer() {
            return fillComboBoxRenderer;
        }

        public void setStrkwdComboRenderer(ListCellRenderer strkwdComboRenderer) {
            this.strkwdComboRenderer = strkwdComboRenderer;
        }

        public ListCellRenderer getStrkwdComboRenderer() {
            return strkwdComboRenderer;
        }

        public void setStrkComboBoxRenderer(ListCellRenderer strkComboBoxRenderer) {
            this.strkComboBoxRenderer = strkComboBoxRenderer;
        }

        public ListCellRenderer getStrkComboBoxRenderer() {
            return strkComboBoxRenderer;
        }

        public void setMktypeComboRenderer(ListCellRenderer mktypeComboRenderer) {
            this.mktypeComboRenderer = mktypeComboRenderer;
        }

        public ListCellRenderer getMktypeComboRenderer() {
            return mktypeComboRenderer;
        }

        public void setMksizeComboRenderer(ListCellRenderer mksizeComboRenderer) {
            this.mksizeComboRenderer = mksizeComboRenderer;
        }

        public ListCellRenderer getMksizeComboRenderer() {
            return mksizeComboRenderer;
        }

    }

    /**
     * Draws each combo cell as a preview plus right-aligned text. One JLabel instance is reused
     * for every cell. getListCellRendererComponent copies the current selections of the sibling
     * controls in sp, then replaces the attribute named by type with the cell's own value. Each
     * row therefore shows how that option would look with the other current choices, and
     * paintComponent draws that preview at the left.
     */
    private class ComboRenderer extends JLabel implements ListCellRenderer {

        private int type;

        private StylePanel sp = null;
        /**
         * Preview attributes. Each render call overwrites those for which sp holds a control; the
         * rest keep these starting values.
         */
        private Color fillColor = Color.RED;
        private Color strokeColor = Color.BLUE;
        private int strokeWidth = 1;
        private String markerType = "star";
        private int markerSize = 12;

        /**
         * Render a JLabel
         * @param type specifies the type: TYPE_FILL_COLOR, TYPE_STROKE_COLOR, etc
         * @param sp the StylePanel handling the combo box
         */
        public ComboRenderer(int type, StylePanel sp) {
            super();
            this.type=type;
            this.sp=sp;
        }

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // Selected rows take the list's selection colors, so the highlight shows behind the
            // preview.
            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            String text = value.toString();
            // Starts from the tab's current selections; a control the tab lacks leaves its field
            // as it was.
            if (sp.getFillComboBox() != null)
                fillColor = colors.get(sp.getFillComboBox().getSelectedItem().toString());
            if (sp.getStrkComboBox() != null)
                strokeColor = colors.get(sp.getStrkComboBox().getSelectedItem().toString());
            if (sp.getStrkwdCombo() != null)
                strokeWidth = Integer.parseInt(sp.getStrkwdCombo().getSelectedItem().toString());
            if (sp.getMktypeCombo() != null)
                markerType = sp.getMktypeCombo().getSelectedItem().toString();
            if (sp.getMksizeCombo() != null)
                markerSize = Integer.parseInt(sp.getMksizeCombo().getSelectedItem().toString());

            // The cell's own value then overrides the one attribute this renderer varies. In a
            // fill-color combo, for example, each row shows its own color with the current stroke
            // color.
            switch(type){
                case TYPE_FILL_COLOR:{
                    fillColor=colors.get(text);
                    break;
                }
                case TYPE_STROKE_COLOR:{
                    strokeColor=colors.get(text);
                    break;
                }
                case TYPE_STROKE_WIDTH:{
                    strokeWidth = Integer.parseInt(text);
                    break;
                }
                case TYPE_MARKER_TYPE:{
                    markerType = text;
                    // Marker rows get an empty 32 by 40 icon, which makes each cell large enough
                    // for the biggest 32-pixel marker preview.
                    Image i = Icons.getIcon("blank.png").getImage().getScaledInstance(32,40,java.awt.Image.SCALE_FAST);
                    ImageIcon ii = new ImageIcon(i);
                    setIcon(ii);
                    break;
                }
                case TYPE_MARKER_SIZE:{
                    markerSize = Integer.parseInt(text);
                    Image i = Icons.getIcon("blank.png").getImage().getScaledInstance(32,40,java.awt.Image.SCALE_FAST);
                    ImageIcon ii = new ImageIcon(i);
                    setIcon(ii);
                    break;
                }
            }

            setText(text);
            // Right alignment keeps the text clear of the preview painted at the left in
            // paintComponent.
            setHorizontalAlignment(RIGHT);

            return this;
        }

        /**
         * Paints the label normally, then draws the preview over it at the tab's opacity. The
         * slider value divided by 255 becomes the SRC_OVER alpha, so 128 draws at about 0.5.
         */
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D)g;

            super.paintComponent(g2);
            float alpha = (float)(sp.getOpacSlider().getValue()/255.0);
            AlphaComposite composite =
                AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
            g2.setComposite(composite);

            int yPad = 3;
            int xPad = 5;

            switch(type){
                case TYPE_FILL_COLOR:{
                    // The space reserved for text is measured from a fixed sample string rather
                    // than the cell's own text, so every row's swatch ends at the same x. The
                    // swatch runs from xPad to the cell width minus that text width minus 2*xPad.
                    Rectangle2D textBounds =
                            this.getFont().createGlyphVector(g2.getFontRenderContext(),"DarkGray"). // this is the longest label in combo
                                    getVisualBounds();
                    g2.setColor(fillColor);
                    g2.fillRect(xPad, yPad, (int)(this.getWidth()-textBounds.getWidth()-xPad*2), this.getHeight()-yPad*2);
                    g2.setColor(strokeColor);
                    g2.drawRect(xPad, yPad, (int)(this.getWidth()-textBounds.getWidth()-xPad*2), this.getHeight()-yPad*2);
                    break;
                }
                case TYPE_STROKE_COLOR:
                case TYPE_STROKE_WIDTH:{
                    Rectangle2D textBounds =
                            this.getFont().createGlyphVector(g2.getFontRenderContext(),"DarkGray"). // this is the longest label in combo
                                    getVisualBounds();
                    g2.setColor(strokeColor);
                    // Draws a horizontal bar strokeWidth pixels tall, centered vertically: in a
                    // 20-pixel cell, a width of 4 starts at y 8.
                    g2.fillRect(xPad, (this.getHeight()-strokeWidth)/2, (int)(this.getWidth()-textBounds.getWidth()-xPad*2), strokeWidth);
                    break;
                }
                case TYPE_MARKER_TYPE:
                case TYPE_MARKER_SIZE:{
                    // The shape's bounding box is moved to the origin and scaled to markerSize on
                    // each side; because translate is concatenated after scale, it applies to the
                    // points first. For the arrow (x 50-130, y 60-120) at size 12, the shift is
                    // -50,-60 and the scale is 0.15 by 0.2.
                    Shape mkr = markerShapes.get(markerType);
                    AffineTransform af = new AffineTransform();
                    af.scale(markerSize/mkr.getBounds2D().getWidth(), markerSize/mkr.getBounds2D().getHeight()); // scale shape to markerSize x markerSize
                    af.translate(-mkr.getBounds2D().getMinX(), -mkr.getBounds2D().getMinY()); // start it at 0,0
                    mkr = af.createTransformedShape(mkr);
                    // Centers the marker vertically; the graphics origin is shifted back
                    // afterwards so later painting on g2 is not displaced.
                    g2.translate(xPad, (this.getHeight()-markerSize)/2);
                    g2.setColor(fillColor);
                    g2.fill(mkr);
                    g2.setColor(strokeColor);
                    g2.draw(mkr);
                    g2.translate(-xPad, -(this.getHeight()-markerSize)/2);
                    break;
                }
            }
        }

        public void setFillColor(Color fillColor) {
            this.fillColor = fillColor;
        }

        public Color getFillColor() {
            return fillColor;
        }

        public void setStrokeColor(Color strokeColor) {
            this.strokeColor = strokeColor;
        }

        public Color getStrokeColor() {
            return strokeColor;
        }

        public void setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public int getStrokeWidth() {
            return strokeWidth;
        }

        public void setMarkerType(String markerType) {
            this.markerType = markerType;
        }

        public String getMarkerType() {
            return markerType;
        }

        public void setMarkerSize(int markerSize) {
            this.markerSize = markerSize;
        }

        public int getMarkerSize() {
            return markerSize;
        }

        /**
         * Changing type changes which attribute a cell's value overrides and which preview is
         * painted.
         */
        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setSp(StylePanel sp) {
            this.sp = sp;
        }

        public StylePanel getSp() {
            return sp;
        }

    }

}
