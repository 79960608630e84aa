/*
 * Shows and saves the annotation text metadata of one base table and text column: a map base
 * scale, a text expression and text attributes held in an embedded attributes panel. The
 * constructor builds the grid and fills the read-only table and column fields. updateFields then
 * shows the metadata that was passed in, or loads it from the layer's source. The update button
 * writes the fields back through the data access object, copies them into the cached metadata on
 * success and notifies change listeners. The column button copies a chosen table attribute into
 * the expression field.
 */
package oracle.mdeditor.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.maps.core.Layer;
import oracle.maps.layer.ServerMapLayer;
import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.spatial.edit.layer.AnnotationTextSetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.annotationtext.AnnotationTextSet;

/**
 * Panel for editing annotation text metadata
 *
 */
public class AnnotationTextMetadataPanel extends JPanel
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPBUILDER);

    private AbstractDataSource dataSource = null;
    private String baseTable = null;
    private String baseColumn = null;
    private String[] tableAttrs = null;
    /**
     * Cached metadata shown by the panel. When it is null at construction, updateFields tries to
     * load it, and a successful update writes the new values into it.
     */
    private AnnotationTextMetadata atextMetadata = null;
    /**
     * Decides where updateFields looks for metadata: a server map layer is queried through the
     * data source, and an annotation text set layer supplies it from its data set. Other layer
     * types leave it unloaded.
     */
    private Layer layer = null;
    private JLabel mbscaleLabel = new JLabel();
    private JTextField mbscaleTxt = new JTextField();
    private JLabel textexpLabel = new JLabel();
    private JTextField textexpTxt = new JTextField();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JLabel textattrLabel = new JLabel();
    /**
     * Created with null and filled later by updateUI with the metadata's text attributes; its
     * current XML is what the update button saves.
     */
    private AnnotationTextMetadataAttrsPanel textattrPanel = new AnnotationTextMetadataAttrsPanel(null);
    private JLabel basetableLabel = new JLabel();
    private JLabel basecolumnLabel = new JLabel();
    private JTextField basetableTxt = new JTextField();
    private JTextField basecolumnTxt = new JTextField();
    private JButton updateMetadata = new JButton();
    private JButton tableColumns = new JButton();
    /**
     * Holds the change listeners that fireStateChanged notifies after a successful metadata
     * update.
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Constructs this panel with the specified parameters
     * @param dsrc data source
     * @param table base table name
     * @param atextColumn text column name in the base table
     * @param tableColumns column names of the base table
     * @param layer active layer or annotation text set layer
     * @param atmeta layer's annotation text metadata
     */
    public AnnotationTextMetadataPanel(AbstractDataSource dsrc,
                                       String table,
                                       String atextColumn,
                                       String[] tableColumns,
                                       Layer layer,AnnotationTextMetadata atmeta)
    {
        this.dataSource = dsrc;
        this.baseTable = table;
        this.baseColumn = atextColumn;
        // All fields, tableAttrs included, must be set before jbInit runs, since jbInit enables
        // the column button only when tableAttrs has entries.
        this.tableAttrs = tableColumns;
        this.layer = layer;
        this.atextMetadata = atmeta;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            // A failure while building the components is only printed; the constructor goes on and
            // fills whatever fields exist.
            e.printStackTrace();
        }
        // The table and column fields stay blank unless a data source, table and column are all
        // given, the same three values updateFields needs before it will load anything.
        if(dsrc != null && table != null && atextColumn != null)
        {
            basetableTxt.setText(table);
            basecolumnTxt.setText(atextColumn);
        }
        // Runs last so the metadata lookup sees every constructor argument and the components
        // exist to receive its values.
        updateFields();
    }

    /**
     * Component initialization
     * @throws Exception
     */
    private void jbInit() throws Exception
    {
        // Rows 0 to 3 pair a right-aligned label in column 0 with a field in column 1 that takes
        // the spare width. The attribute panel fills rows 5 and 6 across three columns and absorbs
        // spare height, and the update button sits in row 7.
        this.setLayout(gridBagLayout1);
        this.setSize(new Dimension(381, 410));
        this.setPreferredSize(new Dimension(275, 335));

        basetableLabel.setText(MessagesBundle.getMessage("Table"));
        this.add(basetableLabel,    new GridBagConstraints(0, 0, 1, 1, 0, 0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        // Table and column names are shown only; they come from the constructor and cannot be
        // edited here.
        basetableTxt.setEditable(false);
        basecolumnTxt.setEditable(false);
        this.add(basetableTxt, new GridBagConstraints(1, 0, 1, 1, 1, 0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
        basecolumnLabel.setText(MessagesBundle.getMessage("Label_annotation_column"));
        this.add(basecolumnLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        this.add(basecolumnTxt, new GridBagConstraints(1, 1, 1, 1, 1, 0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
        mbscaleLabel.setText(MessagesBundle.getMessage("Label_map_base_scale"));
        this.add(mbscaleLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        this.add(mbscaleTxt, new GridBagConstraints(1, 2, 1, 1, 1, 0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
        textexpLabel.setText(MessagesBundle.getMessage("Label_text_expression"));
        this.add(textexpLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        this.add(textexpTxt, new GridBagConstraints(1, 3, 1, 1, 1, 0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
        textattrLabel.setText(MessagesBundle.getMessage("Text_attributes"));
        this.add(textattrLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        this.add(textattrPanel,   new GridBagConstraints(0, 5, 3, 2, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        updateMetadata.setText(MessagesBundle.getMessage("Update_metadata"));
        updateMetadata.addActionListener(new java.awt.event.ActionListener()
        { public void actionPerformed(ActionEvent e)
            {updateMetadata_actionPerformed(e);}
        });
        this.add(updateMetadata, new GridBagConstraints(1, 7, 1, 1, 0, 0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        tableColumns.setText(MessagesBundle.getMessage("Column"));
        // With no table columns to choose from, the column button is disabled, so
        // tableColumns_actionPerformed is reached only with a non-empty array.
        if(tableAttrs == null || tableAttrs.length == 0)
            tableColumns.setEnabled(false);
        else
            tableColumns.setEnabled(true);
        tableColumns.addActionListener(new ActionListener()
                                      {
                                          public void actionPerformed(ActionEvent e)
                                          {
                                              tableColumns_actionPerformed(e);
                                          }
                                      });
        // Placed in column 2 of row 3, beside the text expression field it fills.
        this.add(tableColumns, new GridBagConstraints(2, 3, 1, 1, 0, 0
                                                     ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
    }
    
    public Layer getLayer()
    {
        return layer;
    }
    
    /**
     * Scales below 1 are shown as an empty field, including the 0 that updateFields passes for
     * missing metadata, and so is NaN. Other values use the default locale's number format, so
     * 25000 shows as 25,000 where the locale groups digits with commas.
     */
    public void setMapBaseScale(double scale)
    {
        NumberFormat nf = NumberFormat.getInstance();
        if (Double.isNaN(scale) || scale< 1)
           mbscaleTxt.setText("");
        else
           mbscaleTxt.setText(nf.format(scale));
    }

    /**
     * Parses the field with the default locale's number format. An empty field, unparsable text or
     * a negative value gives NaN, so a field reading 25,000 returns 25000.0 and -5 returns NaN.
     */
    public double getMapBaseScale()
    {
        String text = mbscaleTxt.getText();
        if(text == null || text.length() == 0)
            return Double.NaN;
        NumberFormat nf = NumberFormat.getInstance();
        try
        {
            double scale = nf.parse(text).doubleValue();
            if(scale < 0)
                return Double.NaN;
            return scale;
        }catch(Exception e)
        {}
        return Double.NaN;
    }

    public String getExpression()
    {
        return textexpTxt.getText();
    }

    /**
     * Null is shown as an empty field, so getExpression afterwards returns an empty string rather
     * than null.
     */
    public void setExpression(String expr)
    {
        if(expr == null)
            textexpTxt.setText("");
        else
            textexpTxt.setText(expr);
    }

    public AnnotationTextMetadataAttrsPanel getMetadataAttributesPanel()
    {
        return textattrPanel;
    }

    public String getBaseTable()
    {
        return baseTable;
    }

    public String getBaseColumn()
    {
        return baseColumn;
    }

    /**
     * Fills the scale, expression and attribute fields from the metadata, loading it first when a
     * layer is known and no metadata was passed in. Without a data source, table and column, every
     * field is cleared.
     */
    private void updateFields()
    {
        if(dataSource == null || baseTable == null || baseColumn == null)
        {
            setMapBaseScale(0);
            setExpression("");
            textattrPanel.updateUI(null);
            return;
        }
        if(layer != null && atextMetadata == null)
        {
            // The metadata is read under an opened connection that the finally block closes again.
            // Any failure leaves the metadata null, so the fields are cleared below.
            if(layer instanceof ServerMapLayer)
            {
                AbstractDataAccessObject da = dataSource.getDataAccessObject();
                try
                {
                    da.openConnection();
                    atextMetadata = da.loadAnnotationTextMetadata(baseTable, baseColumn);
                }
                catch(MDSException ex)
                {
                    atextMetadata = null;
                } catch (Exception ex)
                {
                    atextMetadata = null;
                } finally {
                    try{ da.closeConnection(); } catch (Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }
            }
            else if(layer instanceof AnnotationTextSetLayer)
            {
                // An annotation text set layer already carries its metadata in its data set, so no
                // connection is opened.
                atextMetadata =
                                      ((AnnotationTextSet)((AnnotationTextSetLayer)layer).
                                                          getIndexedDataSet().getDataSet()).
                                                          getMetadata();
            }
        }
        // Reached also after a failed load or with a layer of another type; in each case the
        // fields are cleared just as for missing input.
        if(atextMetadata == null)
        {
            setMapBaseScale(0);
            setExpression("");
            textattrPanel.updateUI(null);
        }
        else
        {
            setMapBaseScale(atextMetadata.getMapBaseScale());
            setExpression(atextMetadata.getTextExpression());
            textattrPanel.updateUI(atextMetadata.getTextAtttributes());
        }
    }

    /**
     * Checks the scale text, then saves the scale, expression and attribute XML for the base table
     * and column under an opened connection, which is closed again in every case. Returns true
     * only when the data access object reports success. An invalid scale, a missing data source or
     * an exception shows a warning and returns false.
     */
    private boolean updateMetadata_actionPerformed(ActionEvent e)
    {
        NumberFormat nf = NumberFormat.getInstance();
        // A blank scale is allowed and reaches the update as NaN through getMapBaseScale. A
        // non-blank one must start with a number, since NumberFormat.parse throws only when no
        // number can be read at the start of the text.
        if(mbscaleTxt.getText().trim().length() > 0)
        {
            try
            {
                nf.parse(mbscaleTxt.getText()).doubleValue();
            }catch(Exception ex)
            {
                JOptionPane.showMessageDialog(this,
                   MessagesBundle.getMessage("Invalid_scale_value"),
                   MessagesBundle.getMessage("Warning"),
                   JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        if(dataSource == null)
        {
            JOptionPane.showMessageDialog(this,
               MessagesBundle.getMessage("Undefined_data_source"),
               MessagesBundle.getMessage("Warning"),
               JOptionPane.WARNING_MESSAGE);
            return false;
        }
        AbstractDataAccessObject da = dataSource.getDataAccessObject();
        boolean status = false;
        try
        {
            da.openConnection();
            status = da.updateAnnotationTextMetadata(baseTable,
                                                     baseColumn, getMapBaseScale(), getExpression(),
                                                     textattrPanel.getCurrentXML());
            // The cached metadata is changed only after the update succeeds, so a failed save
            // leaves it matching what was last loaded or saved.
            if(status && atextMetadata != null)
            {
                atextMetadata.setMapBaseScale(getMapBaseScale());
                atextMetadata.setTextExpression(getExpression());
                atextMetadata.setTextAttributes(textattrPanel.getCurrentXML());
            }
        }
        catch(MDSException ex)
        {
            JOptionPane.showMessageDialog(this,
               MessagesBundle.getMessage("Unable_toupdate_metadata") + " " + ex.getMessage(),
               MessagesBundle.getMessage("Warning"),
               JOptionPane.WARNING_MESSAGE);
            return false;
        } catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this,
               MessagesBundle.getMessage("Unable_toupdate_metadata") + " " + ex.getMessage(),
               MessagesBundle.getMessage("Warning"),
               JOptionPane.WARNING_MESSAGE);
            return false;
        } finally {
            try{ da.closeConnection(); } catch (Exception ee)
            {
                ee.printStackTrace();
            }
        }
        // Listeners are told only on success and only after the connection has been closed.
        if(status)
        {
            fireStateChanged();
            String message = "Update of annotation text metadata for table " + baseTable +
                             " and column " + baseColumn + " was successful.";
            System.out.println(message);
        }
        return status;
    }

    /**
     * Offers the table's column names in a single-selection list dialog. Unless the dialog is
     * cancelled, the text expression is replaced with the first selected name.
     */
    private void tableColumns_actionPerformed(ActionEvent e)
    {
        String[] allAttributes = tableAttrs;
        if (allAttributes == null)
        {
            return;
        }
        // Copies the array into a list for ListPanel, keeping the column order.
        ArrayList<String> attrs = new ArrayList<String>(allAttributes.length);
        for (String attr : allAttributes)
        {
            attrs.add(attr);
        }
        oracle.mdeditor.ui.ListPanel listPanel = new oracle.mdeditor.ui.ListPanel(attrs, "Attributes",
                                                                                  ListSelectionModel.SINGLE_SELECTION);
        OlafDialog txtDlg =
                new OlafDialog(getFrameForDialog(), MessagesBundle.getMessage("Select_table_attribute"),
                               listPanel);
        txtDlg.setVisible(true);
        // When nothing is selected, the expression is left unchanged.
        if (!txtDlg.isCancelled())
        {
            Object[] items = listPanel.getSelectedItems();
            if (items != null && items.length > 0)
            {
                setExpression(items[0].toString());
            }
        }
    }

    public void addChangeListener(ChangeListener l)
    {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Walks the listener list from its end; its entries come in class and listener pairs, so
     * listeners added last are called first. A single ChangeEvent is created on first need and
     * shared by every listener.
     */
    protected void fireStateChanged()
    {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent changeEvent = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ChangeListener.class)
            {
                if (changeEvent == null)
                {
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

    /**
     * Returns the nearest enclosing Frame to own the attribute dialog, or null when the panel is
     * not inside a frame.
     */
    private Frame getFrameForDialog()
    {
        for (Container c = this; c != null; c = c.getParent())
        {
            if (c instanceof Frame)
            {
                return (Frame)c;
            }
        }
        return null;
    }
}
