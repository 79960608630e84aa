package oracle.maps.layer.ui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.layer.BasicLayer;
import oracle.mapviewer.share.ScaleBar;
import oracle.mdeditor.session.layer.ConfigurableLayer;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.ScaleBarRenderer;

/**
 * This layer displays a scale bar for the current viewport.
 *
 * @see BasicLayer
 */
public class ScaleBarLayer extends BasicLayer implements ConfigurableLayer {

    /** The scale bar to be rendered. */
    protected ScaleBar scbar = null;
    /** The scale bar renderer. */
    protected ScaleBarRenderer scbarRender = null;
    /** The rendered scale bar. */
    protected BufferedImage img = null;
    /** True if the scale bar is ready to be rendered. */
    protected boolean isReady = false;

    /**
     * Creates a new instance of ScaleBarLayer.
     *
     * @param parent A parent map canvas.
     */
    public ScaleBarLayer(MapCanvas parent) {
        super(parent);

        // prepare the properties
        properties.setDefaultProperty("oracle.maps.core.Layer.name", "Scale Bar Layer");

        // creates a scale bar as requested by ScaleBarRenderer.
        scbar = new ScaleBar();
        // switch the mode to dual type
        scbar.setMode("DUAL_MODES");
        // The bar is drawn into a canvas-sized image, so this setting alone decides which corner
        // it sits in.
        scbar.setPosition("SOUTH_EAST");
        scbar.setLabelHaloSize(2.5f); 
    }

    /**
     * Event handler routine. It doesn't handle any event itself.
     * 
     * @param evt The event
     * @return  always true.
     */
    @Override
    public boolean handleEvent(EventObject evt) {
        // The layer does not react to input and always lets events propagate.
        return true;
    }

    /**
     * Paints scale bar according to current map region.
     * 
     * @param g  Graphics context
     * @return Time in milliseconds for rendering scale bar.
     */
    @Override
    public long render(Graphics2D g) {
        // Nothing is drawn until reload() has finished an image.
        if (!isReady)
            return 0L;

        long t1 = System.currentTimeMillis();
        // The image is canvas-sized and transparent outside the bar, so it is drawn at the origin.
        g.drawImage(img, 0, 0, null);
        long t2 = System.currentTimeMillis();
        return t2 - t1;
    }

    /**
     * Sets the visibility of the layer.
     *
     * @param visible The visibility to be set.
     */
    @Override
    public void setVisible(boolean visible)
    {
        // Built lazily on becoming visible, e.g. when the region had no SRID at the last change.
        if (visible && !isReady)
            reload();
        
        super.setVisible(visible);
    }

    /**
     * Rebuild the image for the scale bar whenever map region changes.
     *
     * @param e the details of the occurring event.
     */
    @Override
    public void mapRegionChanged(MapRegionEvent e)
    {
        reload();
    }

    /**
     * Rebuilds the scale bar image for the current region, SRS and canvas size. It leaves the
     * layer not ready when the region, its SRS or a nonzero SRID is missing.
     */
    private void reload()
    {
        // Cleared first, so an early return leaves nothing to draw rather than a stale image.
        isReady = false;
        img = null;

        // no scale bar without a map region with a known SRID
        if (canvas.getMapRegion() == null ||
            canvas.getMapRegion().getSRS() == null ||
            canvas.getMapRegion().getSRS().getSRID() == 0)
            return;

        // update scale bar
        int w = canvas.getWidth();
        // BufferedImage rejects a zero width or height with IllegalArgumentException.
        int h = canvas.getHeight();
        if (w <= 0 || h <= 0)
            return;
        scbarRender = new ScaleBarRenderer(scbar, 
                                           canvas.getMapRegion().getSRS(),
                                           canvas.getMapRegion().getDataWindow(), 
                                           new Rectangle2D.Double(0, 0, canvas.getWidth(), canvas.getHeight()),
                                           null);
        // ARGB keeps untouched pixels transparent so the layers below show through.
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        scbarRender.renderScaleBar(g);
        g.dispose();

        // Set only after the image is fully rendered, so render() never draws a partial image.
        isReady = true;
    }
    
    /** 
     * Get the layer configuration panel.
     * Currently, the configuration panel only has one checkbox to set
     * visibility of the layer.
     * 
     * @param parent The parent window the configuration panel to be created for.  
     * @return JPanel associated with this layer
     */
    @Override
    public JPanel getConfigurationPanel(Component parent)
    {
        final JCheckBox showscbarCBox =
                new JCheckBox(MessagesBundle.getMessage("Show_scale_bar"),
                              isVisible());
        showscbarCBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JCheckBox cb = (JCheckBox) e.getSource();
                // Toggles visibility directly, which triggers a reload when no image is ready.
                setVisible(cb.isSelected());
            }
        });

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.add(showscbarCBox,
                  new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE, 
                                         new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }
}
