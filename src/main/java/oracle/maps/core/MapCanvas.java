/*
 * Shows a map by drawing a stack of layers on a Swing panel, updates those layers on each tick,
 * and merges progress reports from many sources into one shared progress bar. The constructor
 * creates a CoreLoop bound to the canvas and starts it. A component listener starts the loop again
 * when the canvas is shown and stops it when hidden. Both update(elapsedTime) and paintComponent
 * walk the layer manager's iterator and catch a throwable from each layer, so one failing layer
 * never stops the rest; the failures then go to onLayerException as one batch. The setters for the
 * region and the event manager rewire listeners so the current event manager stays registered on
 * the component and on the current region. Progress events are keyed by their source in
 * progressRecord, and the most recently touched record decides what the bar shows.
 */
package oracle.maps.core;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.maps.layer.MVImageLayer;
import oracle.maps.layer.ui.ProgressIndicatorLayer;

/**
 * <p>
 * A component that displays a map to the user.</p>
 *
 * <p>
 * The MapCanvas is the central component for displaying maps using MapViewer.
 * </p>
 *
 */
public class MapCanvas extends JPanel implements PropertyChangeListener
{
    /**
     * The name of the property used to describe the progress state.
     */
    public static final String PROGRESS_STATE = "state";
    /**
     * The name of the property used to describe the progress value (in percent, [0 .. 100]).
     */
    public static final String PROGRESS_VALUE = "progress";
    /**
     * The name of the property used to describe the progress string.
     */
    public static final String PROGRESS_STRING = "progressString";
    /**
     * The name of the property used to determine if the progress bar should be used in indeterminate mode.
     */
    public static final String PROGRESS_INDETERMINATE = "progressIndeterminate";

    //additional members
    private long paintTime;

    /**
     * The shown/hidden listener reads this field each time, so after setCoreLoop those events
     * start and stop the new loop.
     */
    private CoreLoop loop = null;
    private EventManager eventManager = null;
    private LayerManager layerManager = null;
    private MapUndoManager undoManager = null;
    private MapRegion mapRegion = null;
    private JPopupMenu popUpMenu = null;
    private JProgressBar progressBar = new JProgressBar();
    /**
     * Holds progress state per event source. The constructor seeds a "Ready" entry keyed by a
     * private bean that no event source can equal, so that entry is never removed. Because it is
     * stamped at construction, it loses to any later record and only shows once every other source
     * has finished.
     */
    private Hashtable<Object, ProgressBean> progressRecord = new Hashtable<Object, ProgressBean>();
    /**
     * Starts as the component's real cursor, because the overridden setCursor only records values.
     */
    private Cursor myCursor = getCursor();
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Constructor.
     */
    public MapCanvas(){
        // Passing null makes setLayerManager create a default manager bound to this canvas.
        this(null);
    }

    /**
     * Constructor.
     *
     * @param layerManager The LayerManager to associate with this MapCanvas or null for a default LayerManager
     */
    public MapCanvas(LayerManager layerManager){
        super();

        // Created first, because the component listener and the final start() both use it.
        this.loop = new CoreLoop(this);
        this.progressBar.setStringPainted(true);

        ProgressBean rdy = new ProgressBean();
        rdy.lastModify = System.currentTimeMillis();
        rdy.progress = 0;
        rdy.string = "Ready";
        progressRecord.put(rdy, rdy);
        // The bar is not yet displayed here, so getGraphics returns null and the "Ready" text is
        // set without width truncation.
        updateBarInfo(rdy);

        this.setFocusable(true);

        addComponentListener(new ComponentAdapter(){
            public void componentShown(ComponentEvent e){
                loop.start();
            }

            public void componentHidden(ComponentEvent e){
                loop.stop();
            }
        });

        //associate layer manager
        setLayerManager(layerManager);
        //set map region
        setMapRegion(new MapRegion(this));
        //set event manager
        setEventManager(new EventManager());
        //set undo manager
        setUndoManager(new MapUndoManager());

        //start core loop
        loop.start();
    }

    /**
     * <p>
     * Sets the cursor for this map canvas.</p>
     *
     * <p>
     * The cursor is only stored here; it is applied to the component
     * by calling actuallySetCursor().</p>
     * 
     * @param cursor the Cursor instance
     * @see #actuallySetCursor()
     */
    public void setCursor(Cursor cursor){
        myCursor = cursor;         
    }
    
    /**
     * Compares by reference and applies through super.setCursor, because this class's own
     * setCursor only stores the value.
     */
    public void actuallySetCursor(){
        if (myCursor != getCursor()){
            super.setCursor(myCursor);
        }
    }

    /**
     * Tries to find a Frame that can be used as a parent when creating Dialogs
     * corresponding to this MapCanvas.
     * Will return either the Frame instance in whose hierarchie this MapCanvas
     * is displayed or null if no such Frame instance could be obtained.
     */
    public Frame getFrameForDialog(){
        // The walk starts at the canvas itself and climbs parents. It returns null when the top
        // window is not a Frame, for example a JDialog, or when the canvas is not attached.
        for (Container c = this; c != null; c = c.getParent()){
            if (c instanceof Frame)
                return (Frame)c;
        }
        return null;
    }

    @Override
    protected void paintComponent(Graphics g){
        // The measured time covers the background clearing done by super.paintComponent as well as
        // every layer's render.
        long start = System.currentTimeMillis();
        super.paintComponent(g);

        //paint layers if they're visible
        ArrayList<Layer> exceptedLayers = new ArrayList<Layer>();
        ArrayList<Throwable> exceptions = new ArrayList<Throwable>();
        Layer layer;
        // Layers are drawn in iterator order, so a later layer paints over an earlier one.
        Iterator<Layer> iter = getLayerManager().iterator();

        while (iter.hasNext()){
            layer = iter.next();
            try{
                if (layer.isVisible()){
                    // Each layer gets its own copy of the Graphics, so any transform, clip or
                    // colour it sets does not leak into the next layer. The finally block disposes
                    // the copy even when render throws.
                    Graphics2D lg = (Graphics2D)g.create();
                    try{
                        layer.render(lg);
                    }
                    finally{
                        lg.dispose();
                    }
                }
            }
            catch (Throwable ex){
                exceptedLayers.add(layer);
                exceptions.add(ex);
            }
        }

        if (!exceptedLayers.isEmpty()){
            onLayerException(exceptedLayers, exceptions);
        }

        paintTime = System.currentTimeMillis() - start;
    }

    /**
     * Milliseconds spent in the last paint; zero before the first paint.
     */
    public long getPaintTime(){
        return paintTime;
    }

    //----------------------------------------------------------------------------------
    //---------------------------------UPDATE--------------------------------------------
    //----------------------------------------------------------------------------------
    public void update(long elapsedTime){
        // Passes elapsedTime unchanged to each visible layer, and also seeds the region's data
        // window from layer extents.
        Layer layer;

        ArrayList<Layer> exceptedLayers = new ArrayList<Layer>();
        ArrayList<Throwable> exceptions = new ArrayList<Throwable>();

        Iterator<Layer> iter = getLayerManager().iterator();

        while (iter.hasNext()){
            layer = iter.next();

            try{
                //update visible layers
                if (layer.isVisible()){
                    layer.update(elapsedTime);
                }

                //if the data window is yet to be initialized, use data MBR
                if (mapRegion.getDataWindow() == null){
                    // Invisible layers count here too. The first layer in iteration order with a
                    // non-null MBR sets the window, and every later layer is then skipped.
                    // Example: A returns null and B returns (0,0,100,50), so the window becomes
                    // B's rectangle.
                    Rectangle2D mbr = layer.getDataMBR();
                    if (mbr != null){
                        mapRegion.setDataWindowQuietly(mbr);
                    }
                }
            }
            catch (Throwable ex){
                // A throw from update or from getDataMBR is handled the same way as in painting.
                exceptedLayers.add(layer);
                exceptions.add(ex);
            }
        }

        if (!exceptedLayers.isEmpty()){
            onLayerException(exceptedLayers, exceptions);
        }
    }

    //Override for custom exception handler
    void onLayerException(ArrayList<Layer> layers, ArrayList<Throwable> exceptions){
        // Package-private, so only classes in this package can override it. Layers and exceptions
        // are paired by position, and pairing stops at the end of the shorter list.
        Iterator<Layer> li = layers.iterator();
        Iterator<Throwable> ei = exceptions.iterator();
        
        while (li.hasNext() && ei.hasNext()){
            Layer layer = li.next();
            Throwable exception = ei.next();
            System.err.println("Layer \"" + layer.getName() + "\" (" + layer.getClass().getName() + ") has thrown an exception.");
            exception.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------
    //---------------------------------SETTERS/GETTERS------------------------------------
    //----------------------------------------------------------------------------------

    public LayerManager getLayerManager(){
        return layerManager;
    }

    public void setLayerManager(LayerManager layerManager){
        // Null is replaced by a new manager for this canvas. setMapCanvas is then called in both
        // cases so the manager points back here.
        if (layerManager == null){
            layerManager = new LayerManager(this);
        }
        this.layerManager = layerManager;
        layerManager.setMapCanvas(this);
    }

    public MapUndoManager getUndoManager(){
        return undoManager;
    }

    public void setUndoManager(MapUndoManager undoManager){
        this.undoManager = undoManager;
    }

    public MapRegion getMapRegion(){
        return mapRegion;
    }

    public void setMapRegion(MapRegion mapRegion){
        // Moves the event manager's change listener from the old region to the new one, and
        // accepts null. During construction the event manager is still null at this point, so the
        // link is made later by setEventManager.
        MapRegion old = getMapRegion();
        if (old != null && getEventManager() != null){
            old.removeChangeListener(getEventManager());
        }

        this.mapRegion = mapRegion;
        if (mapRegion == null)
            return;

        if (getEventManager() != null){
            mapRegion.addChangeListener(getEventManager());
        }
    }

    /**
     * Get the transform that transforms data coordinates to screen coordinates.
     *
     * @return The actual viewport transform.
     */
    public AffineTransform getViewportTransform(){
        // Dereferences mapRegion directly, so this fails with a NullPointerException when no
        // region is set.
        return mapRegion.getViewportTransform();
    }

    /**
     * <p>
     * Retrieves the progress indicator, if one is found on this map.</p>
     *
     * @return The progress indicator instance or null
     */
    public ProgressIndicatorLayer getProgressIndicator(){
        // Looks up the tag exactly as written. The cast throws ClassCastException if a layer with
        // that tag has another type.
        return (ProgressIndicatorLayer)layerManager.getLayerByTag("progresIndicatorLayer");
    }

    /**
     * <p>
     * Retrieves the associated TileLayerConfig instance, if any</p>
     *
     * @return A reference to a TileLayerConfig instance of null if the associated layer did not have one
     */
    public TileLayerConfig getTileLayerConfig(){
        TileLayerConfig tlc = null;

        // Only visible image layers that carry a non-null config pass the filter, and its
        // parameter array is ignored. The first entry of the returned set decides the result.
        Layer sml = layerManager.filterSet(new Filter<Layer>(){
            public boolean accept(Layer l, Object[] p){
                return l.isVisible() && l instanceof MVImageLayer && ((MVImageLayer)l).getTileLayerConfig() != null;
            }
        }, 1).getFirst();

        // Stays null when no layer matched.
        if (sml != null)
            tlc = ((MVImageLayer)sml).getTileLayerConfig();

        return tlc;
    }

    public void zoomToLayer(Layer layer){
        if (layer == null)
            return;

        // The extent is in data coordinates. Its two corners are mapped to the screen, and the
        // zoom box is built there.
        Rectangle2D dataMbr = layer.getDataMBR();
        if (dataMbr == null){
            // With no extent the view is left unchanged.
            System.err.println("No data MBR found.");
            return;
        }

        AffineTransform xfm = mapRegion.getViewportTransform();

        Point2D p = new Point2D.Double(dataMbr.getMinX(), dataMbr.getMinY());
        xfm.transform(p, p);

        Point2D p2 = new Point2D.Double(dataMbr.getMaxX(), dataMbr.getMaxY());
        xfm.transform(p2, p2);

        // min and abs are needed because the transform may flip an axis. Example: data x and y
        // both 0..10 with scale (2,-2) and translate (0,100) give corners (0,100) and (20,80), so
        // the window is (0,80,20,20).
        Rectangle2D window = new Rectangle2D.Double(
        Math.min(p.getX(), p2.getX()), Math.min(p.getY(), p2.getY()),
        Math.abs(p2.getX() - p.getX()), Math.abs(p2.getY() - p.getY()));

        mapRegion.zoomBox(window);
    }

    public EventManager getEventManager(){
        return eventManager;
    }

    public void setEventManager(EventManager eventManager){
        // The old manager is fully detached: its canvas is cleared, all six listener kinds are
        // removed, and its region listener is dropped. The new manager is then attached in the
        // same way; null leaves the canvas without one.
        EventManager old = getEventManager();
        if (old != null){
            old.setCanvas(null);

            removeMouseListener(old);
            removeKeyListener(old);
            removeMouseMotionListener(old);
            removeMouseWheelListener(old);
            removeComponentListener(old);
            removeFocusListener(old);

            if (getMapRegion() != null){
                getMapRegion().removeChangeListener(old);
            }
        }

        this.eventManager = eventManager;
        if (eventManager == null)
            return;

        eventManager.setCanvas(this);

        addMouseListener(eventManager);
        addKeyListener(eventManager);
        addMouseMotionListener(eventManager);
        addMouseWheelListener(eventManager);
        addComponentListener(eventManager);
        addFocusListener(eventManager);

        if (getMapRegion() != null){
            getMapRegion().addChangeListener(eventManager);
        }
    }

    public CoreLoop getCoreLoop(){
        return loop;
    }

    /**
     * Only swaps the reference. The old loop is neither stopped nor is the new one started here.
     */
    public void setCoreLoop(CoreLoop loop){
        this.loop = loop;
    }

    public void setPopupMenu(JPopupMenu popUpMenu){
        this.popUpMenu = popUpMenu;
    }

    public JPopupMenu getPopupMenu(){
        return popUpMenu;
    }

    // /////////////////////////////////////////////
    // Change listeners
    // /////////////////////////////////////////////
    public void addChangeListener(ChangeListener l){
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l){
        listenerList.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged(){
        // The list alternates listener class and listener, so the loop steps by two from the end
        // and the last-added listener is notified first. One event is created lazily and shared by
        // all listeners.
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent changeEvent = null;

        for (int i = listeners.length - 2; i >= 0; i -= 2){
            if (listeners[i] == ChangeListener.class){
                if (changeEvent == null){
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

    /**
     * Wraps the arguments in an event so callers that are not beans go through the same progress
     * logic.
     */
    public void propertyChange(Object src, String propertyName, Object oldValue, Object newValue){
        propertyChange(new PropertyChangeEvent(src, propertyName, oldValue, newValue));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt){
        Object src = evt.getSource();
        ProgressBean bean = progressRecord.get(src);

        if (bean == null){
            //do not allow the progress bean to be restored, if the worker has been cancelled
            if (src instanceof SwingWorker && ((SwingWorker)src).isCancelled())
                return;

            // An unknown source gets a fresh bean. Late events from a worker that was cancelled
            // after its record was removed are ignored above.
            bean = new ProgressBean();
            progressRecord.put(src, bean);
        }

        String propName = evt.getPropertyName();
        Object newVal = evt.getNewValue();

        // Names are matched by literal strings equal to the public constants. The casts expect
        // Integer, String and Boolean, and any other type throws ClassCastException.
        if ("progress".equals(propName)){
            bean.progress = (Integer)newVal;
        }
        else if ("progressString".equals(propName)){
            bean.string = (String)newVal;
        }
        else if ("progressIndeterminate".equals(propName)){
            bean.indeterminate = (Boolean)newVal;
        }
        else if ("state".equals(propName) && newVal == SwingWorker.StateValue.DONE){
            progressRecord.remove(src);

            ProgressBean mostRecent = null;
            for (ProgressBean b : progressRecord.values()){
                if (mostRecent == null || b.lastModify > mostRecent.lastModify)
                    mostRecent = b;
            }

            if (mostRecent != null){
                updateBarInfo(mostRecent);
                return;
            }
        }

        // Any event that gets here, including unrecognised names, marks this source as the latest,
        // so the bar follows whichever source reported last.
        bean.lastModify = System.currentTimeMillis();
        updateBarInfo(bean);
    }

    private void updateBarInfo(ProgressBean bean){
        // A bean whose text is null is never shown. A new source therefore leaves the bar
        // unchanged until it sends a progress string.
        if (bean.string != null){
            String status = bean.string;
            String percent = "";

            // The percent suffix only appears when progress is above zero.
            if (bean.progress > 0){
                percent = " [" + bean.progress + "%]";
            }

            Graphics g = progressBar.getGraphics();
            if (g != null){
                FontMetrics metrics = g.getFontMetrics(progressBar.getFont());
                int statusWidth = metrics.stringWidth(status);
                int percentWidth = metrics.stringWidth(percent);
                g.dispose();
                if (statusWidth + percentWidth > progressBar.getWidth()){
                    // The status is cut in proportion to the width left after the suffix, minus
                    // one character. Example: 40 characters at 200 px, a 30 px suffix and a 150 px
                    // bar give 40 × 120/200 − 1 = 23 characters.
                    int chars = (int)(status.length() * ((1.0 * progressBar.getWidth() - percentWidth) / statusWidth)) - 1;
                    // Results below 1 leave the text uncut, for example when the suffix is wider
                    // than the bar.
                    if (chars > 0 && chars <= status.length())
                        status = status.substring(0, chars);
                }
            }

            // setValue uses the bar's default model range of 0 to 100.
            progressBar.setIndeterminate(bean.indeterminate);
            progressBar.setString(status + percent);
            progressBar.setValue(bean.progress);
        }
    }

    public JProgressBar getProgressBar(){
        return progressBar;
    }

    /**
     * Mutable progress state for one source. lastModify stays -1 until the bean is first stamped.
     */
    private class ProgressBean
    {
        public long lastModify = -1;
        public String string = null;
        public int progress = 0;
        public boolean indeterminate = false;
    }
}
