/*
 * Lets the user preview geometry simplification in one of two modes: a typed threshold (dpRbutton)
 * or a slider value (vwRbutton), drawing the results over the originals in a GeometryViewPanel.
 * setGeometries loads the base geometries and sizes the view. The Simplify handler then simplifies
 * each feature of the view's base theme, stores the results in simplifiedGeoms for
 * getSimplifiedGeometries, draws them as highlight geometries and shows the percentage of points
 * kept. When setTopologySet attaches a set with edge geometries, box selection in the view fills
 * selEdges, and the apply-to combo can limit simplification to selected or unselected edges.
 */
package oracle.mdeditor.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.edit.util.GeometryUtil;
import oracle.spatial.edit.util.SelectionBoxListener;
import oracle.spatial.edit.util.SimplifyGeometrySet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.Point2DD;

/**
 * SimplifyPreviewPanel is a panel that contains elements to configure and
 * display a preview of the simplification of geometries. Can be used to
 * simplify regular or topology geometries.
 */
public class SimplifyPreviewPanel extends JPanel 
{
  private JLabel simpliLabel = new JLabel(MessagesBundle.getMessage("Label_algorithm"));
  /**
   * The two radio buttons are joined in simpliGroup in jbInit, so only one is selected at a time;
   * the Simplify handler runs the slider-driven path whenever dpRbutton is not selected.
   */
  private JRadioButton dpRbutton = new JRadioButton(MessagesBundle.getMessage("Douglas_peucker"));
  private JRadioButton vwRbutton = new JRadioButton(MessagesBundle.getMessage("Visvalingham_whyatt"));
  private ButtonGroup simpliGroup = new ButtonGroup();
  /**
   * themeView belongs to themeRenderPanel: base, highlight and selection geometries, rendering and
   * box selection all go through it, while the render panel is what gets laid out and what enables
   * the selection button.
   */
  private GeometryRenderPanel themeRenderPanel = new GeometryRenderPanel();
  private GeometryViewPanel themeView = themeRenderPanel.getGeometryViewPanel();
  
  /**
   * Controls of the threshold mode; dpPanel and vwPanel share grid row 1 and are swapped there by
   * the radio handlers.
   */
  private JPanel dpPanel = new JPanel();
  private JLabel thresholdLabel = new JLabel();
  /**
   * Parsed with the default-locale NumberFormat by the Simplify handler; zero or a negative value
   * clears the preview instead of simplifying.
   */
  private JTextField thresholdTxt = new JTextField();
  private JLabel ratioLabel = new JLabel();
  /**
   * Read-only; written only by the Simplify handler with the rounded percentage of points kept,
   * where "100" means nothing was removed.
   */
  private JTextField ratioTxt = new JTextField();
  private JButton previewButton = new JButton();
  private JButton resetButton = new JButton();
  
  private JPanel vwPanel = new JPanel();
  private JLabel percentLabel = new JLabel();
  /**
   * Its value is passed unchanged as the threshold of simplifyVW; with the default JSlider range
   * of 0 to 100 and snapping to the minor ticks, released values are multiples of 5, and 0 clears
   * the preview.
   */
  private JSlider percentSlider = new JSlider();
  /**
   * Its selected state is passed as the flag argument of both simplifyVW calls.
   */
  JCheckBox tallertriBox = new JCheckBox();
  private JLabel ratiowvLabel = new JLabel();
  private JTextField ratiowvTxt = new JTextField();
  private JButton previewButton1 = new JButton();
  
  /**
   * Null until setTopologySet is called. Box selection does nothing while it is null or holds no
   * edge geometries, and the Simplify handler uses it to turn selected edge ids into feature
   * indexes.
   */
  private SimplifyGeometrySet topoSimplifySet = null;
  /**
   * Keyed by the edge id as a string, so an edge can appear at most once; shift-selection toggles
   * entries in and out.
   */
  private Hashtable<String, Edge> selEdges = new Hashtable<String, Edge>();
  private JLabel applyToLabel = new JLabel();
  private JComboBox applyCombo = new JComboBox();
  private JButton clearSelectionButton = new JButton();
  
  /**
   * Simplified geometries
   */
  private JGeometry[] simplifiedGeoms = null;
  
  /**
   * Spatial referencing system of geometries
   */
  private SRS srs = null;
  
  /**
   * Boxselection listener
   */
  private class BoxSelection implements SelectionBoxListener
  {
    public BoxSelection() {}
    
    /**
     * Searches the topology's edge R-tree with the box, then tests each candidate edge against the
     * box outline. Without shift, the selection is replaced by the edges that hit; with shift,
     * each hit edge is toggled. The selected edges' geometries are then shown as the view's
     * selection and the view is refreshed.
     */
    public void processBox(Rectangle2D box, boolean isShiftDown)
    {
      // Without an attached topology set that holds edge geometries, the method returns without
      // changing the selection or refreshing the view.
      if( box != null && topoSimplifySet!= null && topoSimplifySet.getTopologyEdgeGeometries() != null && topoSimplifySet.getTopologyEdgeGeometries().size() != 0)
      {
        // The search rectangle is laid out as [axis][min,max], with the X row first and the Y row
        // second; a box from (2,3) to (5,7) gives {{2,5},{3,7}}.
        double mbr[][] = new double[2][2];
        mbr[0][0] = box.getMinX();
        mbr[0][1] = box.getMaxX();
        mbr[1][0] = box.getMinY();
        mbr[1][1] = box.getMaxY();
        
        // search
        ArrayList edges = new ArrayList();
        // The R-tree search only filters by bounding rectangles and adds the candidate edges to
        // the list; the exact intersection test follows.
        topoSimplifySet.getTopology().searchEdgeRTree(mbr,edges);
        if( edges != null && edges.size() > 0)
        {
          // Five points trace the box outline and return to the start, so the outline forms a
          // closed line string that lineStringsIntersect can test against each edge's coordinates.
          Point2D pts[] = new Point2D[5];
          pts[0] = new Point2D.Double(box.getMinX(), box.getMinY());
          pts[1] = new Point2D.Double(box.getMinX(), box.getMaxY());
          pts[2] = new Point2D.Double(box.getMaxX(), box.getMaxY());
          pts[3] = new Point2D.Double(box.getMaxX(), box.getMinY());
          pts[4] = new Point2D.Double(box.getMinX(), box.getMinY());
          if(isShiftDown)
          { // Shift multiple selection: finer intersection analysis!
            // In this case use a finer analysis to determine the selection...
            // the previous search only did a filter...not very fine
            Edge e = null;
            String eid = null;
            for (int i = 0; i < edges.size(); i++)
            {
              e = (Edge)edges.get(i);
              eid = "" + e.getId();
              // Check if the edge intersects the box outline
              if(GeometryUtil.lineStringsIntersect(pts,getEdgeCoords(e), true))
              {
                // Toggle: an edge that is already selected is removed, otherwise it is added, so a
                // second shift-drag over the same edge deselects it.
                if( selEdges.get(eid)!=null)
                {
                  selEdges.remove(eid);
                }
                else
                  selEdges.put(eid,e);
              }
            }
          }
          else
          { // Regular single selection
            // A plain drag starts from an empty selection, so edges outside the new box are
            // dropped.
            selEdges.clear();
            Edge e = null;
            String eid = null;
            for (int i = 0; i < edges.size(); i++)
            {
              e = (Edge)edges.get(i);
              eid = "" + e.getId();
              // Check if the edge intersects the box outline
              if(GeometryUtil.lineStringsIntersect(pts,getEdgeCoords(e), true))
              {
                selEdges.put(eid,e);
              }
            }
          }
        }
        else
        { // no edges found
          // A box that finds no edges clears the selection only without shift, so a shift-drag
          // over an empty area keeps the current selection.
          if(!isShiftDown)
            selEdges.clear();
        }
        if( selEdges.size()==0)
          themeView.setSelectionGeometries(null);
        else
        {
          ArrayList<JSDOGeometry> jsdoGeoms = new ArrayList<JSDOGeometry>();
          Enumeration el = selEdges.elements();
          Edge e = null;
          JGeometry geom = null;
          while(el.hasMoreElements())
          {
            e = (Edge)el.nextElement();
            // Geometry is looked up by edge id; edges with no stored geometry are skipped, and if
            // none are left the selection display is cleared.
            geom = topoSimplifySet.getTopologyEdgeGeometry(e.getId());
            if(geom == null)
              continue;
            jsdoGeoms.add(JSDOGeometry.recast(geom));
          }
          if( jsdoGeoms.size()>0)
            themeView.setSelectionGeometries(jsdoGeoms.toArray(new JSDOGeometry[jsdoGeoms.size()]));
          else
            themeView.setSelectionGeometries(null);
        }
        themeView.refresh();
      }
    }
  }

  /**
   * Get coords of specified edge
   * @param e Edge to get coords
   * @return coords of edge or null
   */
  private Point2D[] getEdgeCoords(Edge e)
  {
    // Copies each Point2DD into a Point2D.Double so edge coordinates can be passed to
    // GeometryUtil.lineStringsIntersect; returns null for a null edge or null coordinates.
    if(e!=null && e.getCoords()!=null)
    {
      Point2DD ecoords[] = e.getCoords();
      Point2D pts[] = new Point2D[ecoords.length];
      for(int i=0;i<ecoords.length;i++)
        pts[i] = new Point2D.Double(ecoords[i].getX(),ecoords[i].getY());
      return pts;
    }
    return null;
  }
  
  /**
   * Creates a new SimplifyPreviewPanel object with a spatial referencing system.
   * @param srs Spatial referencing system of the geometries
   */
  public SimplifyPreviewPanel(SRS srs)
  {
    // srs is kept for the geodetic checks in setGeometries and the Simplify handler; the box
    // listener is installed before the layout is built. If jbInit throws, the trace is printed and
    // the panel is left with whatever layout was built up to that point.
    this.srs = srs;
    themeView.setBoxSelectionListener(new BoxSelection());
    themeView.setSRS(srs);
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
    this.setSize(new Dimension(521, 386));
    // Initial texts match the handler's reset state: threshold 0 and both ratios at 100, meaning
    // nothing simplified yet.
    thresholdTxt.setText("0");
    ratioTxt.setText("100");
    ratiowvTxt.setText("100");
    simpliGroup.add(dpRbutton);simpliGroup.add(vwRbutton);
    // dpRbutton starts selected, which matches dpPanel being the only mode panel added below.
    dpRbutton.setSelected(true);
    dpRbutton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dpRbutton_actionPerformed(e);
      }
    });
    vwRbutton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        vwRbutton_actionPerformed(e);
      }
    });
    createDPpanel();
    createVWpanel();
    applyToLabel.setText(MessagesBundle.getMessage("Label_apply_to"));
    // The order of the items fixes the indexes the Simplify handler checks: 0 all geometries, 1
    // selected only, 2 unselected only.
    applyCombo.addItem(MessagesBundle.getMessage("All_geometries"));
    applyCombo.addItem(MessagesBundle.getMessage("Selected_geometries"));
    applyCombo.addItem(MessagesBundle.getMessage("Unselected_geometries"));
    clearSelectionButton.setText(MessagesBundle.getMessage("Clear_selected_geometries"));
    clearSelectionButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        clearSelectionButton_actionPerformed(e);
      }
    });
    // Grid rows: 0 is the algorithm choice, 1 the mode panel, 2 the apply-to controls, and 3 the
    // render panel, which takes all extra width and height through its weights of 1.0.
    this.add(simpliLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    this.add(dpRbutton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    this.add(vwRbutton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    this.add(applyToLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    this.add(applyCombo, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    this.add(clearSelectionButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    // The radio handlers add the mode panels again with these same constraints, so either panel
    // occupies exactly this cell.
    this.add(dpPanel, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
    this.add(themeRenderPanel, new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,10,10,10), 0, 0));
  }
  
  /**
   * Creates panel for DP method
   */
  private void createDPpanel()
  {
    dpPanel.setLayout(new GridBagLayout());
    dpPanel.setSize(new Dimension(240, 240));
    dpPanel.setBorder(BorderFactory.createEtchedBorder());
    thresholdLabel.setText(MessagesBundle.getMessage("Label_threshold"));
    previewButton.setText(MessagesBundle.getMessage("Simplify"));
    ratioLabel.setText(MessagesBundle.getMessage("Points_percentage"));
    ratioTxt.setToolTipText(MessagesBundle.getMessage("Tooltip_simplified_points"));
    ratioTxt.setEditable(false);
    previewButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        previewButton_actionPerformed(e);
      }
    });
    resetButton.setText(MessagesBundle.getMessage("Reset"));
    resetButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        resetButton_actionPerformed(e);
      }
    });
    dpPanel.add(thresholdLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    // Horizontal weight 1.0 lets the threshold field take the spare width of the row; the ratio
    // field below does the same.
    dpPanel.add(thresholdTxt, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 0), 0, 0));
    dpPanel.add(previewButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 10), 0, 0));
    dpPanel.add(ratioLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
    dpPanel.add(ratioTxt, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 10, 0), 0, 0));
    dpPanel.add(resetButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));
  }
  
  /**
   * Associates a topology set to use its method to simplify edges geometry and
   * to enable the selection mode.
   * @param topoSet Topology set to use its method for simplification
   */
  public void setTopologySet(SimplifyGeometrySet topoSet)
  {
    // The selection button, combo and clear button are enabled only when the set has at least one
    // edge geometry; passing null, or a set with none, disables all three.
    topoSimplifySet = topoSet;
    if(topoSet!= null && topoSet.getTopologyEdgeGeometries() != null && topoSet.getTopologyEdgeGeometries().size() != 0)
    {
      themeRenderPanel.enableSelectionButton(true);
      applyCombo.setEnabled(true);
      clearSelectionButton.setEnabled(true);
    }
    else
    {
      themeRenderPanel.enableSelectionButton(false);
      applyCombo.setEnabled(false);
      clearSelectionButton.setEnabled(false);
    }
  }
  
  /**
   * Creates panel for VW method
   */
  private void createVWpanel()
  {
    vwPanel.setLayout(new GridBagLayout());
    vwPanel.setSize(new Dimension(240, 240));
    vwPanel.setBorder(BorderFactory.createEtchedBorder());
    ratiowvLabel.setText(MessagesBundle.getMessage("Points_percentage"));
    ratiowvTxt.setToolTipText(MessagesBundle.getMessage("Tooltip_simplified_points"));
    ratiowvTxt.setEditable(false);
    
    percentLabel.setText(MessagesBundle.getMessage("Label_percentage_ofpoints_remove"));
    // Snapping moves a released value to the nearest multiple of 5, so 37 becomes 35 and 38
    // becomes 40.
    percentSlider.setMinorTickSpacing(5);
    percentSlider.setMajorTickSpacing(10);
    percentSlider.setPaintTicks(true);
    percentSlider.setSnapToTicks(true);
    percentSlider.setPaintTrack(true);
    percentSlider.setPaintLabels(true);
    // The slider starts at 0, which the handler treats as no simplification.
    percentSlider.setValue(0);
    percentSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        if( !percentSlider.getValueIsAdjusting())
        {
        }
      }
    });
    previewButton1.setText(MessagesBundle.getMessage("Simplify"));
    // Shares the handler with previewButton; the handler picks the algorithm from the radio
    // buttons, not from the button that fired.
    previewButton1.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        previewButton_actionPerformed(e);
      }
    });
    tallertriBox.setText(MessagesBundle.getMessage("Taller_triangles"));
    tallertriBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
      }
    });
    vwPanel.add(percentLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
    vwPanel.add(percentSlider, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 100), 0, 0));
    vwPanel.add(previewButton1, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 10, 10), 0, 0));
    vwPanel.add(tallertriBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 10, 0), 0, 0));
    vwPanel.add(ratiowvLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 10, 0), 0, 0));
    vwPanel.add(ratiowvTxt, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 10, 10), 0, 0));
  }
  
  /**
   * Set geometries to simplify
   * @param dataSource Name of data source
   * @param geoms Array of geometries to simplify
   */
  public void setGeometries(String dataSource, JGeometry geoms[])
  {
    double mbr[], minX = Double.NaN, minY = Double.NaN, maxX = Double.NaN, maxY = Double.NaN,
            centerX = Double.NaN,centerY = Double.NaN,size = Double.NaN;
    
    // A null data source name or a null or empty array returns at once and leaves the view
    // unchanged.
    if(dataSource == null || geoms ==null || geoms.length ==0)
    {
      return;
    }
    try
    {
      int dim, srid = 0;
      // featGeoms keeps the input positions; null inputs leave null slots, so index i still refers
      // to geoms[i].
      JSDOGeometry featGeoms[] = new JSDOGeometry[geoms.length];
      for(int i=0;i<geoms.length;i++)
      {
        if(geoms[i] == null)
          continue;
        featGeoms[i] = JSDOGeometry.recast(geoms[i]);
        // getMBR returns the minimum ordinates and then the maximum ordinates, each dim long, so
        // mbr[dim] and mbr[dim+1] are max X and max Y; for a 3D geometry [x0,y0,z0,x1,y1,z1], max
        // X is at index 3.
        mbr = geoms[i].getMBR();
        if(mbr != null)
        {
          dim = geoms[i].getDimensions();
          // first geometry with an MBR initializes the extent
          if(Double.isNaN(minX))
          {
            minX = mbr[0];
            minY = mbr[1];
            maxX = mbr[dim];
            maxY = mbr[dim+1];
          }
          else
          {
            minX = Math.min(minX,mbr[0]);
            minY = Math.min(minY,mbr[1]);
            maxX = Math.max(maxX,mbr[dim]);
            maxY = Math.max(maxY,mbr[dim+1]);
          }
        }
      }
      // If no geometry had an MBR, the center and size stay NaN and are passed to renderData
      // unchanged.
      if(!Double.isNaN(minX) && !Double.isNaN(minY) && !Double.isNaN(maxX) && !Double.isNaN(maxY))
      {
        // The view is centered on the extent and sized by its larger side: X from 10 to 30 and Y
        // from 0 to 8 give center (20,4) and size 20.
        centerX = minX + (maxX-minX)/2.0;
        centerY = minY + (maxY-minY)/2.0;
        size = (maxY-minY);
        if(size < (maxX-minX))
          size = (maxX-minX);
        // The size is zero when all geometries collapse to one location. The view size then falls
        // back to a quarter of the absolute centerY, so a centerY of 40 gives a size of 10.
        if(size<=0)
          size=0.25*Math.abs(centerY);
        // A single location at centerY 0 still gives 0 from the quarter rule, so the size falls
        // back to 1.
        if(size<=0)
          size=1.0;
      }
      // Highlight and selection geometries are cleared so that a preview or selection from earlier
      // data is not drawn over the new data.
      themeView.setBaseGeometries(featGeoms);
      themeView.setHighliteGeometries(null);
      themeView.setSelectionGeometries(null);
      themeView.renderData(centerX,centerY,size);
      // The tooltip gives the threshold's unit: meters for a geodetic SRS, data units otherwise,
      // matching the spheroid parameters the Simplify handler passes only in the geodetic case.
      boolean isGeodetic = false;
      if(srs != null)
        isGeodetic = srs.isGeodetic();
      if(isGeodetic)
      {
        setThresholdTooltip("in meters");
      }
      else
      {
        setThresholdTooltip("in data units");
      }
    }
    catch(Exception ex)
    {
      // On any failure, all three geometry sets of the view are cleared; the view is not rendered
      // again here.
      System.out.println("Exception: "+ex.getMessage());
      themeView.setBaseGeometries(null);
      themeView.setHighliteGeometries(null);
      themeView.setSelectionGeometries(null);
    }
  }
  
  /**
   * Handler for 'Simplify' button
   * @param e Event
   */
  private void previewButton_actionPerformed(ActionEvent e)
  {
    // Verify there are geoms
    Theme th = themeView.getBaseTheme();
    if(th == null)
    {
      JOptionPane.showMessageDialog(this,MessagesBundle.getMessage("No_geometries_to_simplify"),
                  MessagesBundle.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    // Get the threshold
    double threshold = 0.0;
    // Reset before any validation, so getSimplifiedGeometries returns null after every early
    // return below.
    simplifiedGeoms = null;
    if( dpRbutton.isSelected())
    {
      // Uses the default locale, so where the comma is the decimal separator "0,5" reads as 0.5;
      // parse reads only the leading number, so "2abc" gives 2 and only text that does not start
      // with a number is rejected.
      NumberFormat nf = NumberFormat.getInstance();
      try
      {
        threshold = nf.parse(thresholdTxt.getText()).doubleValue();
      }
      catch(Exception ex)
      {
        JOptionPane.showMessageDialog(this,MessagesBundle.getMessage("Invalid_threshold_value"),
                  MessagesBundle.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
        return;
      }
      // A threshold of zero or less clears the highlights, redraws, and sets the fields back to 0
      // and 100; Reset and switching to this mode both end here.
      if (threshold <= 0.0) 
      {
        themeView.setHighliteGeometries(null);
        themeView.renderData();
        thresholdTxt.setText("0");
        ratioTxt.setText("100");
        return;
      }
    }
    else
    {
      // The slider's integer is used as the threshold, so a setting of 30 is passed as 30.0.
      threshold = percentSlider.getValue();
      if( threshold == 0.0)
      {
        themeView.setHighliteGeometries(null);
        themeView.renderData();
        ratiowvTxt.setText("100");
        return;
      }
    }
    // Render geoms w/Tolerance
    StyledFeatureI feats[] = th.getStyledFeatures();
    if(feats == null || feats.length == 0)
    {
      JOptionPane.showMessageDialog(this,MessagesBundle.getMessage("No_geometries_to_simplify"),
              MessagesBundle.getMessage("Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    
    boolean isGeodetic = false;
    if(srs != null)
      isGeodetic = srs.isGeodetic();
    
    // Defaults for VW algorithm
    double M = 1.0;	//1.0 makes k identical to perpendicular distance. In reality this should vary with the longest axis and its relationship to the data resolution.
    double N = 0.0;
    double KS = 1.0;
    double KH = 1.0;	//1.0 gives equilateral triangles, >1.0 gives taller narrower triangles 2=2*sqrt(3)
    double SM = 1.0;	//make sure map scale/resolution does not cause squeezing/warping in X against Y
    double SK = 1.0;	//make sure scale in Z is correct
    // The totals are doubles so the final ratio is computed with floating-point division.
    double origPoints = 0;
    double simpliPoints = 0;
    
    // One slot per feature; features that are not simplified keep null in both arrays, so only
    // simplified features get a highlight geometry.
    JSDOGeometry highliteGeoms[] = new JSDOGeometry[feats.length];
    simplifiedGeoms = new JGeometry[feats.length];
    
    // determine if the features selected are to be processed
    Hashtable<Integer,Integer> selEdgeIndexes = new Hashtable<Integer,Integer>();
    // The map holds edge indexes but is looked up by feature position i in the loop, so feature i
    // of the base theme must match edge index i of the topology set. With "All", or with no
    // selection, the map stays empty, and "Selected" then skips every feature.
    if( applyCombo.getSelectedIndex()!=0 && selEdges.size()>0)
    {
      Enumeration el = selEdges.elements();
      while(el.hasMoreElements())
      {
        Edge edge = (Edge)el.nextElement();
        int index = topoSimplifySet.getEdgeIndex(edge.getId());
        selEdgeIndexes.put(new Integer(index), new Integer(index));
      }
    }
    
    // The wait cursor is set on the parent for the loop and is reset to the default after the
    // ratio is shown.
    if(getParent()!=null)
      getParent().setCursor(new Cursor(Cursor.WAIT_CURSOR));
    
    System.out.println("Starting simplification of ["+feats.length+"] geometries...");
    int pts;
    for(int i=0;i<feats.length;i++)
    {
      highliteGeoms[i] = null;
      simplifiedGeoms[i] = null;
      JSDOGeometry jsdogeom = feats[i].getGeometry();
      if(jsdogeom==null)
        continue;
      double joords[] = jsdogeom.getOrdinatesArray();
      if (joords == null)  continue;
      
      // Skipped features add their full point count to both totals, so the ratio covers the whole
      // data set: 100 points skipped plus 100 points simplified to 40 give 140 of 200, or 70.
      if( applyCombo.getSelectedIndex()==1)
      { // selected geoms
        if(selEdgeIndexes.get(i)==null)
        {
          origPoints +=  feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions();
          simpliPoints +=  feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions();
          continue;
        }
      }
      else if( applyCombo.getSelectedIndex() == 2)
      { // not selected
        if(selEdgeIndexes.get(i)!=null)
        {
          origPoints +=  feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions();
          simpliPoints +=  feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions();
          continue;
        }
      }
      
      // Get the initial and end points of geom
      int dim = jsdogeom.getDimensions();
      // The first point and the last point are read before simplifying, the last by stepping back
      // dim ordinates from the end, so they can be written back into the result.
      double xini = joords[0];
      double yini = joords[1];
      double xend = joords[joords.length-dim];
      double yend = joords[joords.length-dim+1];

      // Simplify the geometry
      JGeometry simpgeom = null;
      if(dpRbutton.isSelected())
      {
        try{
          if(isGeodetic)
            simpgeom = jsdogeom.simplify(threshold,srs.getSpheroid().getSemiMajorAxis(),1.0/srs.getSpheroid().getFlattening());
          else
            simpgeom = jsdogeom.simplify(threshold);
        }
        catch(Exception ex)
        {
          // A feature whose simplification throws is logged, counted as unchanged and left null in
          // both result arrays.
          System.out.println("Exception during simplification of geometry ["+(i+1)+"]. "+ex.getMessage());
          pts = (feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions());
          origPoints += pts;
          simpliPoints += pts;
          continue;
        }
      }
      else
      {
        try{
          if(isGeodetic)
            simpgeom = JGeometry.simplifyVW(jsdogeom, threshold, tallertriBox.isSelected(), M, N, KS, KH, SM, SK,srs.getSpheroid().getSemiMajorAxis(),1.0/srs.getSpheroid().getFlattening());
          else
            simpgeom = JGeometry.simplifyVW(jsdogeom, threshold, tallertriBox.isSelected(), M, N, KS, KH, SM, SK);
        }
        catch(Exception ex)
        {
          System.out.println("Exception during simplification of geometry ["+(i+1)+"]. "+ex.getMessage());
          pts = (feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions());
          origPoints += pts;
          simpliPoints += pts;
          continue;
        }
      }
      
      // A null result or one without ordinates is counted as unchanged and left out of the
      // results.
      if(simpgeom==null || simpgeom.getOrdinatesArray() == null)
      {
        System.out.println("Simplification of geometry ["+(i+1)+"] generated a null geometry or a null array of points. Ignored.");
        pts = (feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions());
        origPoints += pts;
        simpliPoints += pts;
        continue;
      }

      // A result that collapsed to a point is not stored; the feature is counted as unchanged.
      if(simpgeom.getType()==JGeometry.GTYPE_POINT)
      {
        System.out.println(MessagesBundle.getFormattedMessage("Simplification_generate_point",""+(i+1)));
        pts = (feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions());
        origPoints += pts;
        simpliPoints += pts;
      }
      else if(simpgeom.getType()==JGeometry.GTYPE_CURVE && simpgeom.getOrdinatesArray().length/simpgeom.getDimensions()==1)
      {
        System.out.println("Simplification of geometry ["+(i+1)+"] generated a line with just one point. Ignored.");
        pts = (feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions());
        origPoints += pts;
        simpliPoints += pts;
      }
      else
      {
        if( simpgeom!=null)
        {
          // Force initial and end coords back to the original ones
          double oords[] = simpgeom.getOrdinatesArray();
          // The first and last X/Y are overwritten with the original values, so each stored result
          // starts and ends exactly where its original does, whatever the algorithm returned.
          oords[0] = xini; oords[1] = yini;
          oords[oords.length-dim] = xend;
          oords[oords.length-dim+1] = yend;

          // Check if it is geodetic and mbr crosses the boundary
          double cleanOords[];
          if( isGeodetic)
          {
            // For a geodetic SRS, an X extent wider than 180 degrees is taken as the line jumping
            // across the ±180 longitude; for example, points at 179 and -179 give a width of 358.
            double mbr[] = simpgeom.getMBR();
            if(mbr!=null && mbr.length>2)
            {
              double wd = mbr[simpgeom.getDimensions()]-mbr[0];
              if( wd>180)
              { // Drop points that jump more than 180 degrees from the previous one
                  ArrayList<Double> ptsdb = new ArrayList<Double>();
                  boolean start = false;
                  double prevX = 0.0;
                  // The first point is always kept; each later point is kept only if its X is
                  // within 180 of the last kept X. The sequence 170, 175, -178, 176 keeps 170, 175
                  // and 176, because -178 is 353 away from 175.
                  for(int oo=0;oo<oords.length;oo+=dim)
                  {
                    if(!start || ! (Math.abs(oords[oo] - prevX) > 180))
                    {
                      prevX = oords[oo];
                      ptsdb.add(new Double(oords[oo]));
                      ptsdb.add(new Double(oords[oo+1]));
                      // Ordinates past X and Y are copied as well, so each kept point keeps all
                      // dim values.
                      if(dim>2)
                      {
                        for(int oox=2;oox<dim;oox++)
                          ptsdb.add(new Double(oords[oo+oox]));
                      }
                      start = true;
                    }
                  }
                  oords = new double[ptsdb.size()];
                  for(int oo=0;oo<ptsdb.size();oo++)
                    oords[oo] = ptsdb.get(oo).doubleValue();
              }
            }
          }
          cleanOords = oords;
          // The full gtype is rebuilt as dimensions times 1000 plus the type digit, so a 2D line
          // of type 2 becomes 2002; the SRID and elem info come from the simplified geometry.
          simpgeom = new JGeometry(simpgeom.getType() + (simpgeom.getDimensions()*1000), simpgeom.getSRID(), simpgeom.getElemInfo(), cleanOords);
          simplifiedGeoms[i] = simpgeom;
          highliteGeoms[i] = JSDOGeometry.recast(simpgeom);
          int featPoints = feats[i].getGeometry().getOrdinatesArray().length / feats[i].getGeometry().getDimensions();
          int featSimpliPoints = simpgeom.getOrdinatesArray().length/simpgeom.getDimensions();
          origPoints += featPoints;
          simpliPoints += featSimpliPoints;
          // Progress is logged for every 300th feature so that long runs show activity.
          if( (i+1)%300==0)
            System.out.println("Geometry ["+(i+1)+"]: # orig_points= "+featPoints+" # simplified_points= "+featSimpliPoints);
        }
      }
    }
    System.out.println("End of simplification: # orig_points= "+origPoints+" # simplified_points= "+simpliPoints);
    themeView.setHighliteGeometries(highliteGeoms);
    // render data w/highlites
    double mbr[] = th.getDataMBR();
    
    double centerX = mbr[0] + ((mbr[2]-mbr[0])/2.0);
    double centerY = mbr[1] + ((mbr[3]-mbr[1])/2.0);
    double size = (mbr[3]-mbr[1]);
    if(size < (mbr[2]-mbr[0]))
      size = (mbr[2]-mbr[0]);
    if(size<=0)
      size=0.25*Math.abs(centerY);
    if(size<=0)
      size=1.0;
    
    themeView.renderData(centerX,centerY,size);
    // Rounded half up: 140 of 200 points gives 70, and 1 of 3 gives 33.83 truncated to 33; the
    // result goes to the ratio field of the active mode.
    int ratio = (int)(simpliPoints/origPoints*100.0+0.5);
    if(dpRbutton.isSelected())
      ratioTxt.setText(""+ratio);
    else
      ratiowvTxt.setText(""+ratio);
    if(getParent()!=null)
      getParent().setCursor(Cursor.getDefaultCursor());
  }
  
  /**
   * Re-renders current data
   */
  public void renderData()
  {
    // Redraws the view with its current geometries and view settings.
    themeView.renderData();
  }
  
  /**
   * Defines the tooltip for the threshold box
   * @param tooltip Tooltip
   */
  public void setThresholdTooltip(String tooltip)
  {
    // A null tooltip is stored as an empty string.
    if(tooltip==null)
      thresholdTxt.setToolTipText("");
    else
      thresholdTxt.setToolTipText(tooltip);
  }

  /**
   * Returns the array of simplified geometries
   * @return Array of simplified geometries
   */
  public JGeometry[] getSimplifiedGeometries()
  {
    // Returns the array from the last Simplify run, where a null slot marks a feature that was not
    // simplified; the array is null before the first run and after any run that returned early.
    return simplifiedGeoms;
  }

  /**
   * Handles "Reset" button
   * @param e Event
   */
  private void resetButton_actionPerformed(ActionEvent e)
  {
    // With the threshold at 0, the Simplify handler takes its non-positive path, which clears the
    // highlights, sets the ratio back to 100 and leaves simplifiedGeoms null.
    thresholdTxt.setText("0");
    previewButton_actionPerformed(null);
  }

  private void dpRbutton_actionPerformed(ActionEvent e)
  {
    // The VW panel is removed before the DP panel is added, so row 1 holds only one mode panel;
    // the reset then clears any preview left from the other mode.
    vwPanel.setVisible(false);
    this.remove(vwPanel);
    this.add(dpPanel, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
    dpPanel.setVisible(true);
    resetButton_actionPerformed(null);
  }

  private void vwRbutton_actionPerformed(ActionEvent e)
  {
    dpPanel.setVisible(false);
    this.remove(dpPanel);
    this.add(vwPanel, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
    vwPanel.setVisible(true);
    // Setting the slider to 0 first sends the handler down its zero path, which clears the
    // highlights and sets the ratio back to 100.
    percentSlider.setValue(0);
    previewButton_actionPerformed(null);
  }

  private void clearSelectionButton_actionPerformed(ActionEvent e)
  {
    // Clears only the edge selection and its display; the apply-to choice and any preview are left
    // as they are.
    selEdges.clear();
    themeView.setSelectionGeometries(null);
    themeView.refresh();
  }
}
