/*
 * Two labelled number fields, one for an x value and one for a y value, laid out with
 * GridBagLayout. Values go in and come out as doubles through the default-locale NumberFormat, so
 * display and parsing follow the user's locale. The validity checks let callers tell an unparsable
 * field from a real value before they read it. Labels, border title, tooltips and the fields'
 * enabled state can all be changed after construction.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * Utility panel to obtain x, y value.
 */
public class XYPanel extends JPanel 
{
    private JLabel xLabel = new JLabel();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JTextField xTxt  = new JTextField();
    private JTextField yTxt  = new JTextField();
    private JLabel yLabel = new JLabel();
    /**
     * Empty labels that only take up spare space. jLabelFiller in row 2 has weighty 1 and pushes
     * the rows to the top; jLabelFillerX in column 3 has weightx 1 and pushes them to the left.
     */
    private JLabel jLabelFiller  = new JLabel();
	private JLabel jLabelFillerX  = new JLabel();

    public XYPanel() 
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
        this.setLayout(gridBagLayout1);
        this.setSize(new Dimension(210, 51));

        // Default captions come from the message bundle; setLabels can replace them later.
        xLabel.setText(MessagesBundle.getMessage("Label_x"));
        yLabel.setText(MessagesBundle.getMessage("Label_y"));
        
        // The text fields go in column 1 beside their labels in column 0. An internal padding of
        // 50 widens each field by 50 pixels beyond its preferred width, and a left inset of 10
        // keeps it off its label.
        this.add(xTxt, 
                 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.NORTHWEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 10, 0, 0), 50, 0));
        this.add(xLabel, 
                 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,  
                 						GridBagConstraints.NORTHWEST,
                 						GridBagConstraints.NONE, 
                 						new Insets(0, 0, 0, 0), 0, 0));
        // The second row gets a top inset of 10 to separate it from the first.
        this.add(yTxt, 
        		 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.NORTHWEST,
										GridBagConstraints.NONE,
										new Insets(10, 10, 0, 0), 50, 0));
        this.add(yLabel, 
        		 new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.NORTHWEST, 
										GridBagConstraints.NONE,
										new Insets(10, 0, 0, 0), 0, 0));
        this.add(jLabelFiller, 
        		 new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,												
												GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
												new Insets(0, 0, 0, 0), 0, 0));
												
        this.add(jLabelFillerX, 
        		 new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,												
												GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
    }
    
    /**
     * Convenience setter that fills both fields in one call.
     */
    public void setSize2D(double x, double y)
    {        
        setXValue(x);
        setYValue(y);        
    }
    public void setXValue(double x) 
    {
		// The default number instance groups thousands and keeps at most three fraction digits.
		// For example, 1234.56789 shows as "1,234.568" in an English locale, and reading it back
		// gives 1234.568.
		NumberFormat nf = NumberFormat.getInstance();
		xTxt.setText(nf.format(x));
    }

    public double getXValue() 
    {
		NumberFormat nf = NumberFormat.getInstance();
		try
		{
			// NumberFormat.parse reads the leading number and ignores anything after it, so
			// "12abc" gives 12.0. Any failure, such as an empty field, returns the fixed fallback
			// 12.0, so call isXNumberValid first to detect bad input.
			return nf.parse(xTxt.getText()).doubleValue();		
		}
		catch(Exception e)
		{
			// failed to parse
			return 12.0d;
		}    	
    }
    
    /**
     * Uses the same parsing rules as getXValue, so true means only that the text starts with a
     * number. An empty or non-numeric field gives false.
     */
    public boolean isXNumberValid()
    {
		NumberFormat nf = NumberFormat.getInstance();
		try
		{
			nf.parse(xTxt.getText()).doubleValue();
			return true;	
		}
		catch(Exception e)
		{
			// failed to parse
			return false;
		}    	
    	
    }

    /**
     * Same formatting as setXValue, applied to the y field.
     */
    public void setYValue(double y) 
    {
		NumberFormat nf = NumberFormat.getInstance();
		yTxt.setText(nf.format(y));
    }

    /**
     * Same parsing and 12.0 fallback as getXValue, applied to the y field; check isYNumberValid
     * first.
     */
    public double getYValue() 
    {
		NumberFormat nf = NumberFormat.getInstance();
		try
		{
			return nf.parse(yTxt.getText()).doubleValue();		
		}
		catch(Exception e)
		{
			// failed to parse
			return 12.0d;
		}    	
    }
    
    /**
     * Mirrors isXNumberValid for the y field.
     */
    public boolean isYNumberValid()
    {
		NumberFormat nf = NumberFormat.getInstance();
		try
		{
			nf.parse(yTxt.getText()).doubleValue();
			return true;	
		}
		catch(Exception e)
		{
			// failed to parse
			return false;
		}
    }

    /**
     * Only the text fields are disabled; the labels keep their normal look.
     */
    public void disableItems() 
    {
        xTxt.setEnabled(false);
        yTxt.setEnabled(false);
    }

    public void enableItems() 
    {
        xTxt.setEnabled(true);
        yTxt.setEnabled(true);
    }

    public void setLabels(String labelX, String labelY) 
    {
        xLabel.setText(labelX);
        yLabel.setText(labelY);
    }
    
    /**
     * A null title removes the border entirely instead of showing an empty titled border.
     */
    public void setBorderTitle(String title)
    {
    	if(title != null)
    		this.setBorder(BorderFactory.createTitledBorder(title));
    	else
    		this.setBorder(null);
    }
    
    /**
     * A null tooltip is stored as an empty string.
     */
    public void setXFieldTooltip(String tooltip)
    {
    	if(tooltip == null)
    		xTxt.setToolTipText("");
    	else
    		xTxt.setToolTipText(tooltip);
    }  
    
    /**
     * Same null handling as setXFieldTooltip.
     */
    public void setYFieldTooltip(String tooltip)
    {
    	if(tooltip == null)
    		yTxt.setToolTipText("");
    	else
    		yTxt.setToolTipText(tooltip);
    }   
}
