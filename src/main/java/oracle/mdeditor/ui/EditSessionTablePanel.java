/*
 * Shows the edit session's data layers in a single-selection table backed by EditSessionTableModel
 * and passes its row selections to the EditSessionPanel, which is registered as the selection
 * listener. jbInit gives all seven columns the same header and cell renderers, puts an icon in
 * every header except the name column and caps the icon columns at 20 pixels. The cell renderer
 * draws layer icons and names as they are and flag values as check or uncheck images. Where the
 * model refuses editing, it draws a not-selectable image instead. The header renderer paints a
 * gradient behind its icon or text and sets a tooltip per model column.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import oracle.maps.core.Layer;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class EditSessionTablePanel
  extends JPanel
{
  private EditSessionPanel panel = null;
  private JTable table = null;

  private ImageIcon checkboxImage = Icons.getIcon( "check.png" );
  private ImageIcon uncheckboxImage = Icons.getIcon("uncheck.png" );
  private ImageIcon nonselectableImage = Icons.getIcon("delete.gif" );
  
  private ImageIcon iconIcon = Icons.getIcon( "mark_as_fav.png" );
  private ImageIcon editImage = Icons.getIcon("edit16.png" );
  private ImageIcon snapIcon = Icons.getIcon("snap.png" );
  private ImageIcon selectIcon = Icons.getIcon("select-point.png" );
  private ImageIcon targetIcon = Icons.getIcon("target.png" );
  private ImageIcon glassIcon = Icons.getIcon("glass.png");

  /**
   * Tooltips indexed by model column, in the model's column order; the icon column has none.
   */
  private String[] headerTooltip = { null, 
  																	 MessagesBundle.getMessage( "Tooltip_data_layer" ),
  																	 MessagesBundle.getMessage( "Tooltip_layer_visible" ),
  																	 MessagesBundle.getMessage( "Tootltip_layer_editable" ),
  																	 MessagesBundle.getMessage( "Tooltip_current_target" ),
  																	 MessagesBundle.getMessage( "Tooltip_snapping_layer" ),
  																	 MessagesBundle.getMessage( "Tooltip_selection_layer" ) };

  private JPopupMenu dataLayerPopup = new JPopupMenu();

  private JMenuItem dataLayerPopupMenuProps = null;

  public EditSessionTablePanel( EditSessionPanel panel )
  {
    this.panel = panel;

    // The table must exist before getSelectionModel is called, since that method delegates to it.
    table = new JTable( new EditSessionTableModel( panel ) );

	  getSelectionModel().addListSelectionListener( panel );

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
    this.setPreferredSize( new Dimension(0, 0) );

    table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

	  TableColumnModel columnModel = table.getColumnModel();
    TableHeaderRenderer headerRenderer = new TableHeaderRenderer();
    DataPanelCellRenderer cellRenderer = new DataPanelCellRenderer();
  
    int iconColumnMaxWidth = 20;
    // Column indices here follow the model's columns array order: icon, name, visible, editable,
    // target, snap, select.
    TableColumn column = columnModel.getColumn( 0 );
    column.setHeaderRenderer( headerRenderer );
    column.setHeaderValue( iconIcon );
    column.setCellRenderer( cellRenderer );
    column.setMaxWidth( iconColumnMaxWidth );
    
    // The name column keeps its header text from the model and has no width cap.
    column = columnModel.getColumn( 1 );
    column.setHeaderRenderer( headerRenderer );
    column.setCellRenderer( cellRenderer );
  
    column = columnModel.getColumn( 2 );
    column.setHeaderRenderer( headerRenderer );
    column.setHeaderValue( glassIcon );
    column.setCellRenderer( cellRenderer );
    column.setMaxWidth( iconColumnMaxWidth );
    
    column = columnModel.getColumn( 3 );
    column.setHeaderRenderer( headerRenderer );
    column.setHeaderValue( editImage );
    column.setCellRenderer( cellRenderer );
    column.setMaxWidth( iconColumnMaxWidth );

    column = columnModel.getColumn( 4 );
    column.setHeaderRenderer( headerRenderer );
    column.setHeaderValue( targetIcon );
    column.setCellRenderer( cellRenderer );
    column.setMaxWidth( iconColumnMaxWidth );

    column = columnModel.getColumn( 5 );
    column.setHeaderRenderer( headerRenderer );
    column.setHeaderValue( snapIcon );
    column.setCellRenderer( cellRenderer );
    column.setMaxWidth( iconColumnMaxWidth );
    
    column = columnModel.getColumn( 6 );
    column.setHeaderRenderer( headerRenderer );
    column.setHeaderValue( selectIcon );
    column.setCellRenderer( cellRenderer );
    column.setMaxWidth( iconColumnMaxWidth );
    
    JScrollPane scrollPane = new JScrollPane( table );
		scrollPane.setBorder( BorderFactory.createEmptyBorder() );

    this.add( scrollPane,
              new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
       ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		dataLayerPopupMenuProps = new JMenuItem( MessagesBundle.getMessage("Properties" ) );
		dataLayerPopup.add( dataLayerPopupMenuProps );
  }


  public int getSelectedRow()
  {
    return table.getSelectedRow();
  }

  public ListSelectionModel getSelectionModel()
  {
    return table.getSelectionModel();
  }

  public Layer getSelectedLayer()
  {
    // No row sorter is installed on this table, so the view row is passed to the model as its row;
    // -1 means no selection and yields null.
    int selRow = getSelectedRow();
    if ( selRow != -1 )
    {
      return ( (EditSessionTableModel) table.getModel()).getLayer( selRow );
    }
    return null;
  }

  public int getRowCount()
  {
  	return ( (EditSessionTableModel) table.getModel() ).getRowCount();
  }
  
  /**
   * Fires a full data change on the model, so every row and the row count are read again.
   */
  public void tableDataChanged()
  {
	( (EditSessionTableModel) table.getModel() ).fireTableDataChanged();
  }


    private class DataPanelCellRenderer
  extends DefaultTableCellRenderer
{
  public DataPanelCellRenderer()
  {
    super();
  }

  public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row,
                                                 int column)
  {
	  // The superclass call sets selection and focus colors and the font; the icon, text and
	  // alignment set below then replace its content.
	  super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    EditSessionTableModel model = (EditSessionTableModel)table.getModel();

    setHorizontalAlignment( SwingConstants.CENTER );
    Icon icon = null;
    String txt = null;

    if ( value instanceof Icon )
    {
      // The column with the "Layer Icon" in it...
      icon = (Icon)value;
    }
    else
    if ( value instanceof String )
    {
      txt = (String)value;
    }
    else
    {
      // isCellEditable takes a model index, so the view column is converted first. It also returns
      // false for a row without a layer, so the null value getValueAt gives there takes this
      // branch and is never cast to Boolean.
      if ( !model.isCellEditable( row, table.convertColumnIndexToModel( column ) ) )
      {
        icon = nonselectableImage;
      }
      else
      {
        // Reached only for an editable flag cell, whose value is the Boolean from getValueAt.
        if ( (Boolean)value )
        {
          icon = checkboxImage;
        }
        else
        {
          icon = uncheckboxImage;
        }
      }
    }

    setIcon( icon );
    setText( txt );
	  setVerticalAlignment(SwingConstants.CENTER);
    // Text cells end up left-aligned and icon cells centred; this replaces the centre alignment
    // set earlier.
    setHorizontalAlignment( txt == null ? SwingConstants.CENTER : SwingConstants.LEFT );

    return this;
  }
}


	private class TableHeaderRenderer
	  extends DefaultTableCellRenderer
	{
		public TableHeaderRenderer()
		{
		}


		/**
		 * Paints a vertical gradient from light gray at the top to white at the bottom, then a
		 * light gray outline, before the superclass draws the label content over it.
		 */
		protected void paintComponent( Graphics g )
		{
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

			int h = 32;
			Paint paint = new GradientPaint( new Point2D.Double( getWidth() / 2.0, 0.0 ),
					Color.lightGray,
					new Point2D.Double( getWidth() / 2.0, getHeight() ),
					Color.white );

			g2.setPaint( paint );
			g2.fillRect( 0, 0, getWidth(), getHeight() );
			g2.setColor( Color.lightGray );
			// Starting the outline at x = -1 pushes its left edge outside the cell, so
			// neighbouring headers show one line between them rather than two.
			g2.drawRect( -1, 0, getWidth() - 1, getHeight() - 1 );

  		super.paintComponent( g );
		}


		public Component getTableCellRendererComponent( JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column)
		{
      		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      		if (table != null)
      		{
        		JTableHeader header = table.getTableHeader();
        		if (header != null)
        		{
		          // Colors and font come from the table header, so the custom cells match the look
		          // and feel's header.
		          setForeground(header.getForeground());
		          setBackground(header.getBackground());
		          setFont(header.getFont());
        		}
      		}

			if ( value instanceof Icon )
			{
				setIcon( (Icon)value );
				setText( null );
				setHorizontalAlignment( SwingConstants.CENTER );
			}
			else
			{
				setIcon( null );
				setText( value == null ? null : value.toString() );
				setHorizontalAlignment( SwingConstants.LEFT );
			}

			// Width 0 leaves column widths to the column model; the height of 24 sets the header
			// row height.
			setPreferredSize( new Dimension( 0, 24 ) );
			setBorder( UIManager.getBorder( "TableHeader.cellBorder" ) );

			// column is a view index. It is converted to the model index so the tooltip follows its
			// column when columns are reordered.
			int modelColumn = table == null ? column : table.convertColumnIndexToModel( column );
			// The range check covers columns without a tooltip entry; index 0 maps to null, which
			// clears the tooltip for the icon column.
			if ( modelColumn >= 0 && modelColumn < headerTooltip.length )
			{
				setToolTipText( headerTooltip[modelColumn] );
			}

			return this;
		}
	}
	
	
}
