/*
 * Serves the data layers of the session currently shown by an EditSessionPanel as table rows, with
 * columns for icon, name, visibility, editability and the target, snap and selection tags. Rows
 * are not cached: getLayer and getRowCount walk the session's layer entries on every call and
 * count only those tagged "dataLayer". stateChanged moves this model's listener to the new
 * session's layer manager when the panel switches sessions and fires refreshes for layer changes.
 * setValueAt writes visibility and editability to the layer and the three flags as layer-manager
 * tags.
 */
package oracle.mdeditor.ui;

import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import oracle.maps.core.EditableLayer;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.LayerManagerEvent;
import oracle.maps.core.SelectableLayer;
import oracle.maps.core.SnappableLayer;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class EditSessionTableModel
  extends AbstractTableModel
  implements ChangeListener
{
  /**
   * Registering with the panel at once lets every later session switch reach stateChanged.
   */
  public EditSessionTableModel( EditSessionPanel editSessionPanel )
  {
    this.editSessionPanel = editSessionPanel;

  	editSessionPanel.addChangeListener( this );
  }

  public class Column
  {
    public Class c;
    public String name;

    public Column( Class c, String name )
    {
      this.c = c;
      this.name = name;
    }
  }

  protected EditSessionPanel editSessionPanel = null;

  /**
   * Maps a row to the row-th entry tagged "dataLayer", skipping all others: with entries [control,
   * data A, data B], row 1 gives B. Returns null with no session or for a row past the last data
   * layer.
   */
  public Layer getLayer( int row )
  {
    EditSession es = editSessionPanel.getEditSession();
    if ( es == null )
    {
      return null;
    }

    int c = 0;

    Iterator<LayerManager.Entry> itr = es.getLayers().entryIterator();
    while ( itr.hasNext() )
    {
      LayerManager.Entry e = itr.next();
      if ( e.getTags().contains("dataLayer") )
      {
        if ( c == row )
        {
          return e.getLayer();
        }
        c++;
      }
    }

    return null;
  }


  public void stateChanged( ChangeEvent evt )
  {
    Object src = evt.getSource();
		if ( src instanceof EditSessionPanel ) // e.g. different session selected
    {
      // Events from the panel are cast to SessionChangeEvent, which carries both the old and the
      // new session.
      EditSessionPanel.SessionChangeEvent e = (EditSessionPanel.SessionChangeEvent)evt;

			EditSession oldSession = e.getOldSession();
      if ( oldSession != null )
      {
        // Unsubscribing from the old session stops its layer changes from refreshing this table
        // after the switch.
        oldSession.getLayers().removeChangeListener( this );
        fireTableDataChanged();
      }

			EditSession newSession = e.getNewSession();
      if ( newSession != null )
      {
        newSession.getLayers().addChangeListener( this );
        fireTableDataChanged();
      }
    }
    else
    if ( src instanceof LayerManager ) // e.g. data layer added/removed
    {
      LayerManagerEvent lme = (LayerManagerEvent)evt;
      // Only tag and untag events have the tag test below; every other event type refreshes the whole
      // table.
      if ( ( lme.getType() == LayerManagerEvent.LAYER_TAGGED ) ||
           ( lme.getType() == LayerManagerEvent.LAYER_UNTAGGED ) )
      {
        // full refresh only if the event concerns data layers, else just repaint the rows
        if ( lme.getTags().contains("dataLayer") )
        {
          fireTableDataChanged();
        }
        else
        {
          // Tags other than "dataLayer" do not change which layers are rows, only their flag
          // cells, so the existing rows are repainted; the check skips the call on an empty table,
          // where the range would be 0 to -1.
          int rowCount = getRowCount();
          if ( rowCount > 0 )
          {
            fireTableRowsUpdated( 0, rowCount - 1 );
          }
        }
      }
      else
      {
        fireTableDataChanged();
      }
    }
  }

  /**
   * These fields must stay declared before columns: field initializers run in textual order, so
   * moving the array above them would fill it with nulls.
   */
  protected Column ICON_COLUMN = new Column( ImageIcon.class, MessagesBundle.getMessage( "Layer_icon" ) );
  protected Column NAME_COLUMN = new Column( String.class, MessagesBundle.getMessage("Data_layer" ) );
  protected Column VISIBLE_COLUMN = new Column( Boolean.class, MessagesBundle.getMessage( "Visible" ) );
  protected Column EDITABLE_COLUMN = new Column( Boolean.class, MessagesBundle.getMessage( "Editable" ) );
  protected Column TARGET_COLUMN = new Column( Boolean.class, MessagesBundle.getMessage( "Target" ) );
  protected Column SNAP_COLUMN = new Column( Boolean.class, MessagesBundle.getMessage( "Snap" ) );
  protected Column SELECT_COLUMN = new Column( Boolean.class, MessagesBundle.getMessage( "Select" ) );

  /**
   * The array order is the model column index used by every method here and by the fixed column
   * indices in EditSessionTablePanel.
   */
  protected Column[] columns = { ICON_COLUMN, NAME_COLUMN, VISIBLE_COLUMN, EDITABLE_COLUMN, TARGET_COLUMN, 
                                 SNAP_COLUMN, SELECT_COLUMN };


  public String getColumnName(int col)
  {
    if (col < columns.length && (col >= 0))
    {
      return columns[col].name;
    }
    return "";
  }

  public Class getColumnClass(int col)
  {
    if (col < columns.length && (col >= 0))
    {
      return columns[col].c;
    }
    return Object.class;
  }

  public int getColumnCount() { return columns.length; }

  public boolean isCellEditable(int row, int col)
  {
    Layer layer = getLayer( row );
    if ( layer == null )
    {
      return false;
    }

    Column column = columns[col];
    if ( column == ICON_COLUMN )
    {
      return false;
    }
    else
	if ( column == NAME_COLUMN )
    {
      return false;
    }
    else
    if ( column == VISIBLE_COLUMN )
    {
      return true;
    }
    else
    if ( column == EDITABLE_COLUMN )
    {
      // The editable and target flags are offered only on an EditableLayer; snap and select need
      // SnappableLayer and SelectableLayer.
      return layer instanceof EditableLayer;
    }
    else
    if ( column == TARGET_COLUMN )
    {
      return layer instanceof EditableLayer;
    }
    else
    if ( column == SNAP_COLUMN )
    {
      return layer instanceof SnappableLayer;
    }
    else
    if ( column == SELECT_COLUMN )
    {
      return layer instanceof SelectableLayer;
    }

    return false;
  }

  public int getRowCount()
  {
	int c = 0;

    EditSession es = editSessionPanel.getEditSession();
    if ( es != null )
    {
      Iterator<LayerManager.Entry> itr = es.getLayers().entryIterator();
      while ( itr.hasNext() )
      {
        LayerManager.Entry e = itr.next();
        if ( e.getTags().contains("dataLayer") )
        {
          c++;
        }
      }
    }

    return c;
  }

  public Object getValueAt(int row, int col)
  {
    // Null for a row without a layer; the cell renderer then draws the flag as not selectable,
    // because isCellEditable is false for the same row.
    Layer layer = getLayer( row );
    if ( layer == null )
    {
      return null;
    }

    LayerManager lm = editSessionPanel.getEditSession().getLayers();

    Column column = columns[col];
    if ( column == ICON_COLUMN )
    {
      return layer.getIcon();
    }
    else
    if ( column == NAME_COLUMN )
	{
      return layer.getName();
    }
    else
    if ( column == VISIBLE_COLUMN )
    {
      return layer.isVisible();
    }
    else
    if ( column == EDITABLE_COLUMN )
	{
      return ( layer instanceof EditableLayer ) &&
      			 ( ( (EditableLayer) layer ).isEditable() );
    }
    else
    if ( column == TARGET_COLUMN )
	{
      // Target, snap and select are read from the layer manager's tags for this layer, not from
      // the layer itself.
      return lm.getTags( layer ).contains( "targetLayer" );
    }
    else
	if ( column == SNAP_COLUMN )
    {
      return lm.getTags( layer ).contains( "snapLayer" );
    }
    else
	if ( column == SELECT_COLUMN )
    {
      return lm.getTags( layer ).contains( "selectionLayer" );
    }

    return null;
  }

  public void setValueAt(Object value, int row, int col)
  {
    // Null values are ignored; other values are cast to Boolean, the class getColumnClass reports
    // for every editable column.
    if ( value == null )
    {
      return;
    }

    Layer layer = getLayer( row );
    if ( layer == null )
    {
      return;
    }

    LayerManager lm = editSessionPanel.getEditSession().getLayers();

    Column column = columns[col];
    if ( column == VISIBLE_COLUMN )
    {
      layer.setVisible( (Boolean)value );
    }
    else
    if ( column == EDITABLE_COLUMN )
	{
      ( (EditableLayer) layer ).setEditable( (Boolean)value );
    }
    else
	if ( column == TARGET_COLUMN )
    {
      // The tag is removed by name first and set on this layer only when the value is true, so
      // unchecking clears it and checking moves it here.
      lm.untag( "targetLayer" );
      if ( (Boolean)value )
      {
        lm.tag( layer, "targetLayer" );
      }
    }
    else
	if ( column == SNAP_COLUMN )
    {
      // Snap is per layer: only this layer is tagged or untagged, and other layers keep theirs.
      if ( (Boolean)value )
      {
        lm.tag( layer, "snapLayer" );
      }
      else
      {
        lm.untag( layer, "snapLayer" );
      }
    }
    else
	if ( column == SELECT_COLUMN )
    {
      lm.untag( "selectionLayer" );
      if ( (Boolean)value )
      {
        lm.tag( layer, "selectionLayer" );
      }
    }

    fireTableCellUpdated( row, col );

  }
}
