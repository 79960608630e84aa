/*
 * Shows a map image fetched from a MapViewer server for the current view. The server URL and data
 * source properties are turned into an MVImageProducer, rebuilt whenever those properties or the
 * workspace name change. A change of map region asks the producer for the current data window.
 * When the data arrives, onDataReady keeps the image together with the viewport transform it was
 * made for, and render uses that transform to fit the image to the view the canvas shows now. The
 * themeName, baseMap and tileName properties set the theme descriptor type, which in turn picks
 * the icon and how the full extent is found.
 */
package oracle.maps.layer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;

import oracle.lbs.mapclient.ThemeDescriptor;
import oracle.maps.core.MVThemeLayer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.core.TileLayerConfig;
import oracle.maps.geoobject.ImageObject;
import oracle.maps.producer.MVImageProducer;
import oracle.maps.util.TileLayerUtils;
import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;

import org.w3c.dom.Element;

/**
 * A layer that renders a map from a MapViewer instance using a MVImageProducer 
 * 
 */
public class MVImageLayer extends BasicLayer implements MVThemeLayer, PropertyChangeListener {
    public static final String PROPERTY_SERVERURL = "oracle.lbs.mapviewer.serverURL";

    public static final String PROPERTY_DATASOURCE = "oracle.lbs.mapviewer.dataSource";

    protected TileLayerConfig tileConfig = null;

    protected Vector<MVThemeMetadata> themes = null;

    protected MVImageProducer producer = null;

    protected Image img = null;

    /**
     * A copy of the viewport transform taken when the image arrived; render compares it with the
     * current transform to move and scale the image.
     */
    protected AffineTransform lastViewXFM = null;

    /**
     * Constructor
     */
    public MVImageLayer(MapCanvas mapCanvas) {
        super(mapCanvas);

        this.properties.setDefaultProperty("oracle.maps.core.Layer.name", "MapViewer image layer");
    	this.properties.setDefaultProperty("oracle.mdeditor.session.layer.WorkspaceLayer.workspacename", "LIVE");
        // The layer listens to its own properties, so setting the server URL, data source or
        // workspace name rebuilds the producer through propertyChange.
        addPropertyChangeListener(this);
    }

    
    @Override
    public void fromXMLElement(Element element) {
    	super.fromXMLElement(element);
    	// Builds the producer only after the superclass has applied every property from the
    	// element.
    	updateProducer();
    }

    /**
     * Invoked when a bound property is changed.
     * 
     * @param evt
     *            A PropertyChangeEvent object describing the event source and
     *            the property that has changed. Must not be <code>null</code>.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("oracle.maps.core.Layer.visible")) {
            if (Boolean.parseBoolean(evt.getNewValue().toString()) && this.tileConfig != null) {
                // The data window is set to the value it already has, so only the setter's side
                // effects matter here; this happens only when the layer becomes visible and a tile
                // configuration exists.
                this.canvas.getMapRegion().setDataWindow(this.canvas.getMapRegion().getDataWindow());
            }
        } else if (evt.getPropertyName().equals(PROPERTY_SERVERURL)
        		|| evt.getPropertyName().equals(PROPERTY_DATASOURCE)
        		|| evt.getPropertyName().equals("oracle.mdeditor.session.layer.WorkspaceLayer.workspacename")) {
        	updateProducer();
        }

    }

    private void updateProducer() {

    	String mapViewerURL = this.getProperty(PROPERTY_SERVERURL);
    	String dataSourceName = this.getProperty(PROPERTY_DATASOURCE);
    	
    	// If either setting is null or only whitespace (for example a URL of "  "), nothing
    	// changes and any earlier producer stays in place.
    	if (mapViewerURL == null || mapViewerURL.trim().isEmpty() ||
    			dataSourceName == null || dataSourceName.trim().isEmpty())
    		return;
    	
        // Each call that gets this far replaces any earlier producer with a new one.
        this.producer = new MVImageProducer(this, mapViewerURL, dataSourceName);
        this.producer.addMVThemeLayer(this);
        // The tile configuration is looked up only while none is set, so later URL or data source
        // changes keep the first configuration found.
        if(tileConfig==null){
        
	        String tileName = this.getProperty("tileName");
	        if ( tileName != null && !tileName.trim().isEmpty()) {
	            try {
	                this.tileConfig = TileLayerUtils.getTileLayerConfig(mapViewerURL, dataSourceName, tileName);
	            } catch (Exception ex) {
	                // On failure tileConfig stays null; a message and the exception's stack trace
	                // are printed.
	                System.err.println(MessagesBundle.getMessage("Unable_toget_tilelayer_config"));
	                ex.printStackTrace();
	            }
	        }
        
        }
    
    }
    
    /**
     * Notifies a MapSource that it has been added to a data source.
     * 
     * @param src
     */
    public void added(Object src) {
        super.added(src);

        if (src instanceof MapCanvas && this.tileConfig != null) {
            Rectangle2D window = this.canvas.getMapRegion().getDataWindow();
            if (window == null) {
                window = getFullExtent();
            }

            this.canvas.getMapRegion().setDataWindow(window);
        }
    }

    /**
     * Returns the full extent for this layer
     * 
     * @return the extent, or null if it is not known
     */
    public Rectangle2D getFullExtent() {
        // Infinite bounds mean "unknown"; if any bound is still infinite after the type checks,
        // the method returns null.
        double xmin = Double.NEGATIVE_INFINITY;
        double ymin = Double.NEGATIVE_INFINITY;
        double xmax = Double.POSITIVE_INFINITY;
        double ymax = Double.POSITIVE_INFINITY;
        Iterator iterator;

        int type = getThemeDescriptor().type;
        
        // themes (1) and tile layers (9) carry their extent in properties
        if (type == 1 || type == 9) {
            // Double.parseDouble throws if one of these properties is missing or is not a number.
            xmin = Double.parseDouble(this.getProperty("xmin"));
            ymin = Double.parseDouble(this.getProperty("ymin"));
            xmax = Double.parseDouble(this.getProperty("xmax"));
            ymax = Double.parseDouble(this.getProperty("ymax"));
        } else if (type == 0) {
            if (this.themes != null) {
                iterator = this.themes.iterator();
                // Only the first theme's bounds are used, even when there are several.
                if (iterator.hasNext()) {
                    MVThemeMetadata mvmeta = (MVThemeMetadata) iterator.next();
                    xmin = mvmeta.getXMin();
                    ymin = mvmeta.getYMin();
                    xmax = mvmeta.getXMax();
                    ymax = mvmeta.getYMax();
                }
            }
        }
        Rectangle2D extent = null;

        if (xmin != Double.NEGATIVE_INFINITY && ymin != Double.NEGATIVE_INFINITY && xmax != Double.POSITIVE_INFINITY
                && ymax != Double.POSITIVE_INFINITY) {
            extent = new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
        }
        if (extent == null) {
            return null;
        }

        // The transform scales about the origin first and then translates. For example, an extent
        // of (0, 0, 100, 50) becomes (0, 0, 30, 15); with SRID 8307 it is then moved by (-28.57,
        // 14.29).
        AffineTransform at = new AffineTransform();
        if (this.getSRID() == 8307) {
            at.translate(-extent.getWidth() / 3.5, extent.getHeight() / 3.5);
        }

        // shrink the extent
        at.scale(0.3f, 0.3f);
        return at.createTransformedShape(extent).getBounds2D();
    }

    /**
     * 
     * @param themes
     */
    public void setBaseMapThemes(Vector<MVThemeMetadata> themes) {
        this.themes = themes;
    }

    /**
     * Returns an icon representing this layer
     * 
     * @return the icon, or null for an unknown theme type
     */
    public Icon getIcon() {
        // Types other than 0, 1 and 9 leave the icon null.
        Icon icon = null;

        int type = getThemeDescriptor().type;
        
        if (type == 1) {
            icon = Icons.getIcon("theme.gif");
        } else if (type == 9) {
            icon = Icons.getIcon("image_theme.png");
        } else if (type == 0) {
            icon = Icons.getIcon("basemap.png");
        }

        return icon;
    }

    public long render(Graphics2D g) {
        long t1 = System.currentTimeMillis();

        if (this.img != null) {
            AffineTransform xfm = this.canvas.getViewportTransform();
            AffineTransform diff = null;

            // map the image from the view it was loaded for to the current view
            if (this.lastViewXFM != null && !xfm.equals(this.lastViewXFM)) {
                try {
                    diff = new AffineTransform(this.lastViewXFM.createInverse());
                    diff.preConcatenate(xfm);
                } catch (NoninvertibleTransformException ex) {
                }
            }

            // Centers the image instead when the views match, no earlier view is known or the
            // inverse fails. For example, a 1000x600 image on an 800x600 canvas is drawn at (-100,
            // 0).
            if (diff == null) {
                int x = (this.canvas.getWidth() - this.img.getWidth(null)) / 2;
                int y = (this.canvas.getHeight() - this.img.getHeight(null)) / 2;
                diff = AffineTransform.getTranslateInstance(x, y);
            }

            g.drawImage(this.img, diff, null);
        }

        long t2 = System.currentTimeMillis();
        return t2 - t1;
    }

    public void setCanvas(MapCanvas canvas) {
        super.setCanvas(canvas);
        // Attaching a canvas that already has a data window starts a load right away when the
        // layer is visible, instead of waiting for a region event.
        if (canvas != null && isVisible() && canvas.getMapRegion().getDataWindow() != null) {
            mapRegionChanged(null);
        }
    }

    public void mapRegionChanged(MapRegionEvent evt) {
        if (!isVisible()) {
            return;
        }

        // A canvas with no width or height gets no load request.
        if (this.canvas.getWidth() == 0 || this.canvas.getHeight() == 0) {
            return;
        }

        Rectangle2D dataWindow = this.canvas.getMapRegion().getDataWindow();
        if (dataWindow != null) {
            if (dataWindow.isEmpty()) {
                return;
            }
            if (this.producer != null) {
                // Stops any load in progress before asking for the current window in its SRID.
                this.producer.abortLoad();
                this.producer.loadData(dataWindow, this.canvas.getMapRegion().getDataWindowSrid());
            }
        }
    }

    /**
     * Returns the ThemeDescriptor configured with this map source
     * 
     * @return theme
     */
    public ThemeDescriptor getThemeDescriptor() {
        ThemeDescriptor td = null;
        String name = null;

        // themeName is checked before baseMap and baseMap before tileName, so the first one set
        // decides the type; the result is null when none is set.
        if ((name = this.getProperty("themeName")) != null) {
            td = new ThemeDescriptor();
            td.type = 1;
        } else if ((name = this.getProperty("baseMap")) != null) {
            td = new ThemeDescriptor();
            td.type = 0;
        } else if ((name = this.getProperty("tileName")) != null) {
            td = new ThemeDescriptor();
            td.type = 9;
            // Only the tile type records the tile name as the cache map source.
            td.cacheMapSource = name;
        }
        //HAS A THEME?
        if(td != null){
	        td.name = name;
	        td.SRID = this.getSRID();
	        
	        // The constructor defaults this workspace name to "LIVE".
	        td.workspaceName = this.getProperty("oracle.mdeditor.session.layer.WorkspaceLayer.workspacename");
        }
        return td;
    }

    public void onDataException(Throwable exception) {
        // Load failures are only printed; the last image stays on display.
        exception.printStackTrace();
    }

    public void onDataReady() {
        // Takes the first element of the producer's data as the image. The viewport transform is
        // copied so that later changes to the canvas transform don't alter the reference view.
        this.img = ((ImageObject) this.producer.getData()[0]).getImage();
        this.lastViewXFM = new AffineTransform(this.canvas.getViewportTransform());
    }

    public void setTileLayerConfig(TileLayerConfig tileConfig) {
        // A configuration set here before the producer is built stops updateProducer from looking
        // one up by tileName.
        this.tileConfig = tileConfig;
    }


    public TileLayerConfig getTileLayerConfig() {
        return tileConfig;
    }
}
