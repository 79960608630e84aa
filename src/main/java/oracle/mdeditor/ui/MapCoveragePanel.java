/*
 * Shows the current map center x, y and the map size, either as data window height or as scale,
 * and records each area in a previous/next history. stateChanged takes the MapRegion from the
 * event, fills the fields from its data window and records the area. The previous and next buttons
 * move through the history and set the region's data window again, with restoring set so that the
 * change event this causes is not recorded a second time. getCenterSize parses the fields back
 * into numbers for the tool bar's refresh action, and dataHeight and ratioScale are cached so that
 * switching the size combo can show the other measure without reading the region again.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.maps.core.MapRegion;
import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * Coverage panel: previous / next navigation, center x and y, and the
 * map size given as data height or scale.
 */

public class MapCoveragePanel extends JToolBar implements ChangeListener {

    /**
     * Holds the recorded areas, each with a center, a size and a flag that says whether the size
     * is a scale.
     */
    protected PrevNextCoveragePanel prevnextPanel = new PrevNextCoveragePanel();
    
    private JLabel jLabel1 = new JLabel(MessagesBundle.getMessage("Label_center_x"));
    private JTextField jTextField_cx = new JTextField();
    private JLabel jLabel2 = new JLabel(MessagesBundle.getMessage("Label_center_y"));
    private JTextField jTextField_cy = new JTextField();
    
    private JComboBox jComboBox_size = new JComboBox();
    private JTextField jTextField_size = new JTextField();
    
    /**
     * Popup shown when the right mouse button is pressed on the panel itself.
     */
    private JPopupMenu clipboardMenu = new JPopupMenu();
    private JMenuItem copyItem = new JMenuItem();
    private JMenuItem pasteItem = new JMenuItem();
    private JMenuItem clearItem = new JMenuItem();

    /**
     * Height of the last data window, and below it the region's ratio scale; both are NaN when no
     * window is known.
     */
    private double dataHeight = Double.NaN;
    private double ratioScale = Double.NaN;

    /**
     * The region of the last change event, which previous / next set again. restoring is true
     * while they do, so the area they go to is not recorded once more.
     */
    private MapRegion region = null;
    private boolean restoring = false;

    /**
     * An exception from jbInit is only printed, leaving the panel possibly incomplete.
     */
    public MapCoveragePanel(){
        super();
        try {
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    private void jbInit() throws Exception    {
        this.setLayout(new GridBagLayout());
        this.setRollover(true);

        this.setBorder(BorderFactory.createEmptyBorder());

        this.addMouseListener((new MouseAdapter(){
                public void mousePressed(MouseEvent e) {
                    int button = e.getButton();
                    // BUTTON3 is the right mouse button.
                    if (button==MouseEvent.BUTTON3){
                        clipboardMenu.show(e.getComponent(),e.getX(),e.getY());
                    }
                }
            }));

        this.jTextField_cx.setToolTipText(MessagesBundle.getMessage("Tooltip_preview_map_cx"));
        this.jTextField_cy.setToolTipText(MessagesBundle.getMessage("Tooltip_preview_map_cy"));

        /** jComboBox_size **/

        this.jComboBox_size.addItem(MessagesBundle.getMessage("Label_height"));
        this.jComboBox_size.addItem(MessagesBundle.getMessage("Label_scale"));
        // Changing the size mode converts the displayed size to the cached height or scale.
        jComboBox_size.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    jComboBox_size_actionPerformed(e);
                }});
        // The first item added to the combo is selected, so the tooltip starts in height mode.
        this.updateSizeTooltip();
        
        /** Spacer taking up the free width **/

        JPanel jPanel_controler = new JPanel();
        // A zero preferred size with weight 1 lets this spacer take all the free width, which
        // pushes the controls to the right.
        jPanel_controler.setPreferredSize(new Dimension(0,0));

        int gridX = 0;
        this.add(jPanel_controler, 
                 new GridBagConstraints(gridX++, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        /** PrevNext **/
        
        this.add(this.prevnextPanel, 
                 new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));

        /** X***/

        this.add(this.jLabel1, 
                 new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        
        // ipadx 50, and 30 for the size field below, widens each text field beyond its preferred
        // width.
        this.add(this.jTextField_cx, 
                 new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 50, 0));
        
        /** Y **/
        
        this.add(this.jLabel2, 
                 new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        
        this.add(this.jTextField_cy, 
                 new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 50, 0));
        
        /** Size **/

        this.add(this.jComboBox_size, 
                 new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        
        this.add(this.jTextField_size, 
                 new GridBagConstraints(gridX++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 30, 0));


        // Finally fix data
        this.clear();

        ActionListener copyAction = null;
        ActionListener pasteAction = null;
        ActionListener clearAction = null;

        // Previous / next step through the recorded areas and set the region to the one reached.
        ActionListener prevNextAction = new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // Moves back when the previous button fired and forward otherwise.
                    if (e.getSource() == prevnextPanel.getPreviousButton()) prevnextPanel.prev();
                    else prevnextPanel.next();
                    // The history moves even when there is no region or no valid area; only the
                    // map update is skipped.
                    if (region == null || !prevnextPanel.hasValidArea()) return;
                    // Any stateChanged call that arrives while the window is being set sees
                    // restoring as true and does not record the area.
                    restoring = true;
                    try {
                        if (prevnextPanel.isScaleSize())
                            region.setDataWindowByScale(prevnextPanel.getCenterX(), prevnextPanel.getCenterY(), prevnextPanel.getAreaSize());
                        else
                            region.setDataWindowByHeight(prevnextPanel.getCenterX(), prevnextPanel.getCenterY(), prevnextPanel.getAreaSize());
                    } catch (Exception ex) {
                        // A failure is only printed; finally always resets restoring so later
                        // changes are recorded again.
                        ex.printStackTrace();
                    } finally {
                        restoring = false;
                    }
                }};
        prevnextPanel.getPreviousButton().addActionListener(prevNextAction);
        prevnextPanel.getNextButton().addActionListener(prevNextAction);
    }

    public  void stateChanged(ChangeEvent e) {
        Object src = e.getSource();
        if (src instanceof MapRegion) {
            // Another region (another session's canvas) starts a new history.
            if (src != region) prevnextPanel.clear();
            // The region is kept even when its data window is null, so previous and next can still
            // drive it.
            region = (MapRegion)src;
            Rectangle2D rect = region.getDataWindow();
            // A region without a data window blanks the fields and records nothing.
            if (rect==null) { 
                this.clear();
                return;
            }
            this.dataHeight = rect.getHeight();
            this.ratioScale = region.getCurrentRatioScale();
            // Scale is shown only when scale mode is selected and the region has a known scale;
            // otherwise the combo is forced to height mode, so a NaN scale in scale mode switches
            // the display to height.
            if (!Double.isNaN(ratioScale) && (this.getSizeMode() == 1)) { // MODE SCALE
                this.setCenterSize(rect.getCenterX(),rect.getCenterY(),this.ratioScale); //MODE SCALE
            } 
            else {
                this.setSizeMode(0);
                // minX plus half the width equals the center x, the same value used in the scale
                // branch.
                this.setCenterSize(rect.getMinX()+rect.getWidth()/2.0,
                                   rect.getMinY()+rect.getHeight()/2.0,
                                   rect.getHeight());
            }
            // The recorded size matches the mode now shown: the ratio scale in scale mode, the
            // window height otherwise.
            if (!restoring) {
                boolean scale = this.getSizeMode() == 1;
                prevnextPanel.addArea(rect.getCenterX(), rect.getCenterY(), scale ? this.ratioScale : rect.getHeight(), scale);
            }
        } 
        else {
            // Any source other than a MapRegion, such as the tool bar in setCanvas(null), clears
            // the fields and leaves the history and the region as they are.
            this.clear();
        }
    }

    /**
     * Setting NaN makes setCenterSize write empty fields.
     */
    public void clear() {
        this.dataHeight = Double.NaN;
        this.ratioScale = Double.NaN;

        this.setCenterSize(Double.NaN,Double.NaN,Double.NaN);

        this.updateUIStatus();
    }

    /**
     * Returns {x, y, size}, or null when any of the three fields is empty or fails to parse. The
     * default-locale NumberFormat accepts the grouped text that setCenterSize writes, so "1,234.5"
     * reads back as 1234.5 in a US locale; parse reads only the leading number, so "12abc" gives
     * 12.
     */
    public double[] getCenterSize(){
        // Fast basic check
        String text = this.jTextField_size.getText();
        if (text == null) return null;
        if (text.length()==0) return null;
        text = this.jTextField_cx.getText();
        if (text == null) return null;
        if (text.length()==0) return null;
        text = this.jTextField_cy.getText();
        if (text == null) return null;
        if (text.length()==0) return null;

        double x = 0, y = 0, s = 0;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(6);
        try {
            x = nf.parse(this.jTextField_cx.getText()).doubleValue();
            y = nf.parse(this.jTextField_cy.getText()).doubleValue();
            s = nf.parse(this.jTextField_size.getText()).doubleValue();
        }
        catch(Exception e){
            return null;
        }
        return new double[]{x,y,s};
    }

    /**
     * A NaN value blanks its field and sets 3 columns; a number is written with at most 4 fraction
     * digits and 0 columns, so the field width follows the text.
     */
    public void setCenterSize(double x, double y, double size) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(4);

        String text = ""; int columns = 3;
        if (!Double.isNaN(x)) {
            text = nf.format(x);
            columns = 0;
        }
        this.jTextField_cx.setColumns(columns);
        this.jTextField_cx.setText(text);

        text = ""; columns = 3;
        if (!Double.isNaN(y)) {
            text = nf.format(y);
            columns = 0;
        }
        this.jTextField_cy.setColumns(columns);
        this.jTextField_cy.setText(text);

        text = ""; columns = 3;
        if(!Double.isNaN(size)) {
            if (getSizeMode()==0){
                text = nf.format(size);
            }
            else{
                // In scale mode the size is rounded to a whole number, so 25000.6 shows as 25,001
                // in a US locale; rint rounds halves to even, so 2.5 becomes 2.
                text = nf.format((long)Math.rint(size));
            }
            columns = 0;
        }
        this.jTextField_size.setColumns(columns);
        this.jTextField_size.setText(text);

        // Re-lays out the panel and the tool bar around it, because column counts and text widths
        // may have changed.
        this.updateUIStatus();
        this.revalidate();
    }
   

    public String getCenterX(){
        return this.jTextField_cx.getText();
    }

    public String getCenterY(){
        return this.jTextField_cy.getText();
    }

    public String getViewSize(){
        return this.jTextField_size.getText();
    }

    /**
     * 0 is data height and 1 is scale, following the order in which the items were added.
     */
    public int getSizeMode() {
        return this.jComboBox_size.getSelectedIndex();
    }

    public void setSizeMode(int index) {
        // Indexes other than 0 and 1 are ignored.
        if (index<0 || index>1) return;
        this.jComboBox_size.setSelectedIndex(index);
        this.updateSizeTooltip();
    }

    public double getDataHeight() {
        return this.dataHeight;
    }

    /**
     * Only the cached value changes; the fields are not redrawn until the size mode changes or a
     * new region event arrives.
     */
    public void setDataHeight(double height) {
        this.dataHeight = height;
    }

    public double getRatioScale() {
        return this.ratioScale;
    }

    public void setRatioScale(double scale) {
        this.ratioScale = scale;
    }

    /**
     * Keeps the typed center and shows the cached measure for the new mode: with height 500 and
     * scale 25000, switching to scale shows 25,000. If the fields cannot be parsed, the center is
     * blanked too, and a NaN cache blanks the size field.
     */
    private void jComboBox_size_actionPerformed(java.awt.event.ActionEvent e) {
        double[] xys = this.getCenterSize();
        double x= Double.NaN,y= Double.NaN;
        if (xys!=null) {
            x = xys[0]; y = xys[1];
        }
        this.setCenterSize(x, y, (this.getSizeMode()==0)?(this.dataHeight):(this.ratioScale));
        this.updateSizeTooltip();
    }

    private void updateSizeTooltip(){
        if (this.getSizeMode()==0){
            this.jTextField_size.setToolTipText(MessagesBundle.getMessage("Tooltip_mapsize_in_data_height"));
        }
        else{
            this.jTextField_size.setToolTipText(MessagesBundle.getMessage("Tooltip_mapsize_in_scale"));
        }
    }

    /**
     * Covers the labels, the three text fields and the size combo, but not the previous/next
     * panel.
     */
    private void setAllEnabled(boolean status){
        this.jLabel1.setEnabled(status);
        this.jTextField_cx.setEnabled(status);
        this.jLabel2.setEnabled(status);
        this.jTextField_cy.setEnabled(status);
        this.jComboBox_size.setEnabled(status);
        this.jTextField_size.setEnabled(status);
    }

    /**
     * Every control is always enabled here, whatever state the map is in.
     */
    public void updateUIStatus(){
        // By Default.
        // The whole Panel Never should be disabled

        this.setAllEnabled(true);
    }

}
