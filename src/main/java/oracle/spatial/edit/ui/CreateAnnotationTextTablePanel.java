/*
 * Shows a form inside the given dialog for creating an annotation text table, prefilled with
 * defaults, and makes the dialog's OK button run createButton_actionPerformed. That handler checks
 * the fields and looks up the SRS to pick the dimension bounds. It then creates the table and its
 * annotation text metadata, and can also create a key sequence, opening and closing a separate
 * connection for each of these three steps. Callers read the outcome through
 * getSpatialTableMetadata, getKeyColumn and getKeySequence, which stay null until a create
 * succeeds.
 */
package oracle.spatial.edit.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.maps.core.Layer;
import oracle.mapviewer.share.DimensionInfo;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.ui.AnnotationTextMetadataAttrsPanel;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.SRS;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;

public class CreateAnnotationTextTablePanel extends JPanel {
	
	protected OlafDialog dlg = null;
    protected AbstractDataSource dataSource = null;
    /**
     * Set only after both the table and its annotation metadata were created; a failed attempt
     * leaves any earlier value in place.
     */
    protected SpatialTableMetadata result = null;
    protected String keyColumn = null;
    /**
     * Stays null when the sequence box is unchecked or the sequence could not be created.
     */
    protected String keySequence = null;
	
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
	private JLabel mbscaleLabel = new JLabel();
	private JTextField mbscaleTxt = new JTextField();
	private JLabel textexpLabel = new JLabel();
	private JTextField textexpTxt = new JTextField();
	private GridBagLayout gridBagLayout = new GridBagLayout();
	private JLabel label_Filler = new JLabel();
	private JLabel textattrLabel = new JLabel();
	private AnnotationTextMetadataAttrsPanel textattrPanel = new AnnotationTextMetadataAttrsPanel(null);
	private JLabel basetableLabel = new JLabel();
	private JLabel basecolumnLabel = new JLabel();
	private JTextField basetableTxt = new JTextField();
	private JTextField basecolumnTxt = new JTextField();
	private JLabel keyLabel = new JLabel();
	private JTextField keyTxt = new JTextField();
	private JLabel labelLabel = new JLabel();
	private JTextField labelTxt = new JTextField();
	private JLabel sridLabel = new JLabel();
	private JTextField sridTxt = new JTextField();
	/**
	 * Checked by default in jbInit; when checked, a sequence named TABLE_KEY_SEQ in upper case is
	 * created after the table.
	 */
	private JCheckBox createSequenceBox = new JCheckBox();


    public CreateAnnotationTextTablePanel(AbstractDataSource dataSource, OlafDialog dlg) {
    	
        this.dataSource = dataSource;
        this.dlg = dlg;
    	// The dialog shows this panel before the null check below, so a null data source still
    	// replaces the dialog's content before the exception is thrown.
    	dlg.setContentPane(this);
        
        if(dataSource==null) 
        	throw new IllegalArgumentException("null datasource");
        
        // Any layout error is printed and swallowed, so the constructor can return a partly built
        // panel.
        try {
                jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Column 0 holds right-aligned labels and column 1 holds fields that stretch horizontally, one
	 * pair per row from 0 to 6. The attribute panel spans rows 8 and 9 across three columns and
	 * takes all spare space in both directions. The checkbox sits in row 10.
	 */
	private void jbInit() throws Exception {
		
		setLayout(gridBagLayout);
		setPreferredSize(new Dimension( 440, 640 ));
		
		basetableLabel.setText(MessagesBundle.getMessage("Label_annotation_table"));
		add(basetableLabel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
						,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		basetableTxt.setText("texttb");
		add(basetableTxt,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		basecolumnLabel.setText(MessagesBundle.getMessage("Label_annotation_column"));
		add(basecolumnLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		basecolumnTxt.setText("textgeom");
		add(basecolumnTxt,  new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		keyLabel.setText(MessagesBundle.getMessage("Label_primarykey_integer"));
		add(keyLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		keyTxt.setText("featid");
		add(keyTxt, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		labelLabel.setText(MessagesBundle.getMessage("Label_labelcolumn_64char"));
		add(labelLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		labelTxt.setText("name");
		add(labelTxt,  new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		sridLabel.setText(MessagesBundle.getMessage("Label_srid"));
		add(sridLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		sridTxt.setText("8307");
		add(sridTxt,  new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		mbscaleLabel.setText(MessagesBundle.getMessage("Label_metadata_map_base_scale"));
		add(mbscaleLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		// Goes through the locale number format, so the field shows grouping separators, e.g.
		// "10,000,000" in an English locale.
		setMapBaseScale(10000000);
		mbscaleTxt.setToolTipText(MessagesBundle.getMessage("Tooltip_annotation_map_scale"));
		add(mbscaleTxt,  new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		textexpLabel.setText(MessagesBundle.getMessage("Label_metadata_text_expression"));
		add(textexpLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		textexpTxt.setText("name");
		add(textexpTxt,  new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		textattrLabel.setText(MessagesBundle.getMessage("Metadata_text_attributes"));
		add(textattrLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
		add(textattrPanel, new GridBagConstraints(0, 8, 3, 2, 1.0, 1.0
				,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

		createSequenceBox.setText(MessagesBundle.getMessage("Create_sequence"));
		createSequenceBox.setSelected(true);
		add(createSequenceBox,  new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 5, 5, 0), 0, 0));
		
		
		dlg.getOkButton().setText(MessagesBundle.getMessage("Create_table"));
		// Each new panel adds its own listener to the dialog's OK button.
		dlg.getOkButton().addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
        	   createButton_actionPerformed(e);
           }
        });
	}

	public Layer getLayer()
    {
    	// Always null; this panel produces table metadata, not a layer.
    	return null;
    }
    
	public void setMapBaseScale(double scale) {
       NumberFormat nf = NumberFormat.getInstance();
       // NaN or anything below 1 clears the field, which getMapBaseScale reads back as NaN.
       if(Double.isNaN(scale) || scale<1.0) {
    	   mbscaleTxt.setText("");
       } else {
    	   mbscaleTxt.setText(nf.format(scale));
       }
    }
	
	/**
	 * Parses with the locale number format, which reads the leading number and ignores the rest:
	 * "10,000,000" gives 1.0E7, while an empty field, text with no leading number, or "0.5" gives
	 * NaN.
	 */
	public double getMapBaseScale() {
		String text = mbscaleTxt.getText();
		if(text==null || text.length()==0)
			return Double.NaN;
		NumberFormat nf = NumberFormat.getInstance();
		try {
			double scale = nf.parse(text).doubleValue();
	    	if(scale<1.0) {
				return Double.NaN;
	    	} else {
	    		return scale;
	    	}
		} catch(Exception ex) {
			return Double.NaN;
		}
    }
    
    public String getExpression() {
    	return textexpTxt.getText();
    }
    
    public void setExpression(String expr) {
    	if(expr==null) {
    		textexpTxt.setText("");
    	} else {
        	textexpTxt.setText(expr);
    	}
    }
	
    public AnnotationTextMetadataAttrsPanel getMetadataAttributesPanel() {
    	return textattrPanel;
    }
    
    public String getBaseTable()
	{
		// A field holding only blanks trims to "" and so yields null, the same as an empty field.
		String value = basetableTxt.getText().trim();
		if(value==null || value.length()==0) return null;
		return value;
	}
    
    public String getBaseColumn()
	{
		String column = basecolumnTxt.getText().trim();
		if(column==null || column.length()==0) return null;
		return column;
	}
    
    /**
     * Uses the same locale parsing, so "8307" and "8,307" both give 8307, and text that does not
     * start with a number gives 0.
     */
    public long getSRID()
	{
		NumberFormat nf = NumberFormat.getInstance();
		try {
			return nf.parse(sridTxt.getText()).longValue();
		} catch(Exception ex) {
			return 0;
		}
	}
    
	/**
	 * Checks the table, column, key and label fields in that order and stops at the first empty
	 * one with a warning. Then it looks up the SRS and builds the column and dimension metadata.
	 * It creates the table and annotation metadata, records the result, and may create the
	 * sequence.
	 */
	private void createButton_actionPerformed(ActionEvent e)
	{
		AbstractDataAccessObject da;
		
		String table = getBaseTable();
		if(table==null) {
			JOptionPane.showMessageDialog(this,
				MessagesBundle.getMessage("Undefined_table_name"),
				MessagesBundle.getMessage("Warning"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}

		String column = getBaseColumn();
		if(column==null) {
			JOptionPane.showMessageDialog(this,
				MessagesBundle.getMessage("Undefined_annotationtext_column"),
				MessagesBundle.getMessage("Warning"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}

		if(keyTxt.getText()==null || keyTxt.getText().trim().length()==0) {
			JOptionPane.showMessageDialog(this,
				MessagesBundle.getMessage("Undefined_key_column"),
				MessagesBundle.getMessage("Warning"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}
		String key = keyTxt.getText().trim();

		
		if(labelTxt.getText()==null || labelTxt.getText().trim().length()==0) {
			JOptionPane.showMessageDialog(this,
				MessagesBundle.getMessage("Undefined_label_column"),
				MessagesBundle.getMessage("Warning"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}
		String label = labelTxt.getText().trim();


		// An unparsable SRID arrives here as 0 and is still passed to the SRS lookup as the string
		// "0".
		long srid = getSRID();
		
		
		// get the SRS to choose the dimension bounds (geodetic or not)
		Throwable exception = null;
		SRS srs = null;
		// This connection serves only the SRS lookup and is closed in the finally block whether or
		// not the lookup succeeded.
		da = dataSource.getDataAccessObject();
		try {
	        da.openConnection();
			srs = da.getSRS(""+srid);
		} catch(MDSException ex) {
			exception = ex;
		} catch(Exception ex) {
			exception = ex;
		} finally {
			try {
				da.closeConnection();
			} catch(Exception ex1) {
				ex1.printStackTrace();
			}
		}

		if(exception!=null) {
			ErrorDialog.showErrorDialog(exception, this,
					MessagesBundle.getFormattedMessage("Unable_toget_srs"," "+srid),
					MessagesBundle.getMessage("Warning"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		String[] dimnames = new String[2];
		double[] minvalues = new double[2];
		double[] maxvalues = new double[2];
		double[] tolvalues = new double[2];

		dimnames[0] = "X";
		dimnames[1] = "Y";

		// Geodetic systems get longitude and latitude bounds. A projected system, or an SRID for
		// which getSRS returned null without an error, gets the unit square from 0 to 1.
		if(srs!=null && srs.isGeodetic()) {
			minvalues[0] = -180;
			minvalues[1] = -90;
			maxvalues[0] = 180;
			maxvalues[1] = 90;
		} else {
			minvalues[0] = 0;
			minvalues[1] = 0;
			maxvalues[0] = 1;
			maxvalues[1] = 1;
		}

		// The same tolerance is used on both axes.
		tolvalues[0] = 5e-6;
		tolvalues[1] = 5e-6;

		// May be NaN when the scale field is empty or invalid, and is passed to
		// createAnnotationTextMetadata as it is.
		double mapScale = getMapBaseScale();
		String textExpression = textexpTxt.getText().trim();
		String graphicAttrs = textattrPanel.getCurrentXML();
		
		// Three columns: the key as a non-null NUMBER, which is also passed to createTable as the
		// key column, then the annotation column and the 64-character label, both nullable.
		String[] attrs = new String[3];
		String[] types = new String[3];
		boolean[] notNull = new boolean[3];

		attrs[0] = key;
		types[0] = "NUMBER";
		notNull[0] = true;

		attrs[1] = column;
		types[1] = "MDSYS.ST_ANNOTATION_TEXT";
		notNull[1] = false;

		attrs[2] = label;
		types[2] = "VARCHAR2(64)";
		notNull[2] = false;
		
		// The wait cursor is restored at the setCursor call below on success and on failure,
		// because both catch blocks take every Exception.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
	    
		Vector<SpatialTableMetadata> metadata = new Vector<SpatialTableMetadata>();
		SpatialTableMetadata meta = new SpatialTableMetadata();
		// Only the metadata name is upper-cased; createTable and the later metadata and sequence
		// calls receive the table name as typed.
		meta.setName(table.toUpperCase());
		meta.setType(SpatialTableMetadata.ANNOTATION_TYPE);
		meta.setSpatialColumn(column);
		meta.setSRID((int)srid);
		meta.setOwner(dataSource.getConnectionProperties().getProperty("dataSource").toUpperCase());
		
	    DimensionInfo dinfo;
	    for(int i=0;i<2;i++) {
	    	dinfo = new DimensionInfo(dimnames[i],minvalues[i],maxvalues[i],tolvalues[i]);
	    	meta.addDimensionInfo(dinfo);
		}
		metadata.add(meta);
			
		// A fresh connection for creating objects. createTable runs first, so a failure there
		// skips createAnnotationTextMetadata.
		da = dataSource.getDataAccessObject();
		try {
	        da.openConnection();
	        da.createTable(table, attrs, types, notNull, key, metadata);

			da.createAnnotationTextMetadata(table, column, mapScale, textExpression, graphicAttrs);

	    } catch(MDSException ex) {
			exception = ex;
	    } catch(Exception ex) {
			exception = ex;
	    } finally {
	        try {
	            da.closeConnection();
	        } catch(Exception ex) {
	            ex.printStackTrace();
	        }
	    }

		setCursor(Cursor.getDefaultCursor());
		
		// On failure the getters keep returning what they held before, so callers can tell that
		// nothing was created.
		if(exception!=null) {
			ErrorDialog.showErrorDialog(exception, this,
				MessagesBundle.getFormattedMessage("Unable_tocreate_table",table),
				MessagesBundle.getMessage("Warning"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The result is recorded before the sequence is tried, so a failed sequence does not undo
		// a successful table creation.
		this.result = meta;
		this.keyColumn = key.toUpperCase();


		if(createSequenceBox.isSelected())
		{
			// For table "texttb" and key "featid" this gives "TEXTTB_FEATID_SEQ".
			String seqName = (table+"_"+key+"_SEQ").toUpperCase();
			try {
		        da.openConnection();
				da.createSequence(seqName, 1);
				this.keySequence = seqName;
			} catch(MDSException ex) {
				// A failed sequence is only printed to standard output, and keySequence stays
				// unset.
				System.out.println("Warning: "+
						MessagesBundle.getFormattedMessage("Unable_tocreate_sequence_name",seqName)+"\n"+ex.getMessage());
		    } catch(Exception ex) {
				System.out.println("Warning: "+
						MessagesBundle.getFormattedMessage("Unable_tocreate_sequence_name",seqName)+"\n"+ex.getMessage());
		    } finally {
		        try {
		            da.closeConnection();
		        } catch(Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		}

	    // Shown whether or not the sequence was created; the dialog itself is not closed here.
	    JOptionPane.showMessageDialog(this,
				MessagesBundle.getFormattedMessage("Table_created_registered_indexed",table),
				MessagesBundle.getMessage("Information"), 
				JOptionPane.INFORMATION_MESSAGE);

	}
	
	/**
	 * Null until a create succeeds.
	 */
	public SpatialTableMetadata getSpatialTableMetadata()
	{
		return this.result;
	}

	public String getKeyColumn()
	{
		// Upper-cased key column name, or null before a successful create.
		return this.keyColumn;
	}

	public String getKeySequence()
	{
		// Upper-cased sequence name, or null if no sequence was created.
		return this.keySequence;
	}

}
