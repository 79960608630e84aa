package oracle.mdeditor.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.SelectionEvent;
import oracle.maps.core.SelectionListener;
import oracle.mdeditor.ui.resources.MessagesBundle;

/**
 * Status line under the map canvas: the target layer and the number of selected features on the
 * left, the canvas's progress bar on the right. It listens to the layer manager of the current
 * canvas for layer and selection changes.
 */
public class StatusBarPanel extends JPanel implements ChangeListener, SelectionListener
{
    private JLabel statusLabel = new JLabel();
    private JProgressBar progressBar = null;
    private LayerManager layerManager = null;

    public StatusBarPanel(JProgressBar progressBar)
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        setProgressBar(progressBar);
        updateStatus();
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        this.add(statusLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                     new Insets(1, 0, 1, 2), 0, 0));
    }

    /**
     * Shows the given progress bar in place of the current one; null removes it.
     */
    public void setProgressBar(JProgressBar bar)
    {
        if (progressBar != null)
            remove(progressBar);
        progressBar = bar;
        if (progressBar != null)
            add(progressBar, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                                                    new Insets(1, 0, 1, 0), 100, 0));
        revalidate();
        repaint();
    }

    /**
     * Sets the layer manager whose target layer and selections are shown; null shows none.
     */
    public void setLayerManager(LayerManager lm)
    {
        layerManager = lm;
        updateStatus();
    }

    public void stateChanged(ChangeEvent e)
    {
        updateStatus();
    }

    public void selectionChanged(SelectionEvent e)
    {
        updateStatus();
    }

    private void updateStatus()
    {
        String target = MessagesBundle.getMessage("Status_no_target_layer");
        int selected = 0;
        if (layerManager != null)
        {
            Layer layer = layerManager.getLayerByTag("targetLayer");
            if (layer != null)
                target = layer.getName();
            List<GeoObject> selections = layerManager.getAllSelections();
            if (selections != null)
                selected = selections.size();
        }
        final String text = " " + MessagesBundle.getFormattedMessage("Status_target_layer", target) +
                            "   " + MessagesBundle.getFormattedMessage("Status_selected_features", selected);
        // Selection events may come from loader threads.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                statusLabel.setText(text);
            }
        });
    }
}
