package oracle.maps.core;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The event manager communicates with registered components in order to send
 * and process notifications.
 * 
 * The event manager communicates with a canvas, which can manage Layers.
 * Events received by the EventManager are transmitted to the Layers by the 
 * attached MapCanvas. For example when the user decides to drag/pan the map
 * Layers within the MapCanvas are informed about the new MapRegion. 
 * A Layer can prevent the further activation of Layers by returning false
 * from its handleEvent method.
 *
 */
public class EventManager
implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener,
		   ComponentListener, ActionListener, ChangeListener, FocusListener
{	
	/**
	 * Holds only the newest region event; events that arrive while the timer is still waiting are
	 * replaced and never processed.
	 */
	private MapRegionEvent lastEvent ;
	
	// Maintain a link back to the MapCanvas
	private MapCanvas canvas;
	
	/**
	 * Filled by runLater and drained in FIFO order at the end of each input event, not after
	 * region changes.
	 */
	private LinkedList<Runnable> runLaterList = new LinkedList<Runnable>();
	
	/**
	 * Quiet period in milliseconds that region changes must wait before layers are told about
	 * them.
	 */
	private final int WAIT = 250;
	private Timer waitTimer;
	
	//
	// Interaction Handlers
	//
	
	/**
	 * Forward KeyListener Events to all Layers
	 * @see KeyListener#keyPressed(KeyEvent)
	 */
	@Override
    public void keyPressed(KeyEvent e) 
      { processInputEvent(e); }

	/**
	 * Forward KeyListener Events to all Layers
	 * @see KeyListener#keyReleased(KeyEvent)
	 */
	@Override
    public void keyReleased(KeyEvent e)
      { processInputEvent(e); }

	/**
	 * Forward KeyListener Events to all Layers
	 * @see KeyListener#keyTyped(KeyEvent)
	 */
	@Override
    public void keyTyped(KeyEvent e)
      { processInputEvent(e); }

	/**
	 * Forward MouseListener Events to all Layers
	 * @see MouseListener#mouseEntered(MouseEvent)
	 */
	@Override
    public void mouseEntered(MouseEvent e)
      { processInputEvent(e); }

	/**
	 * Forward MouseListener Events to all Layers
	 * @see MouseListener#mouseExited(MouseEvent)
	 */
	@Override
    public void mouseExited(MouseEvent e)
      { processInputEvent(e); }

	/**
	 * Forward MouseListener Events to all Layers
	 * @see MouseListener#mouseClicked(MouseEvent)
	 */
	@Override
    public void mouseClicked(MouseEvent e)
    {
		// A fresh popup menu is set before dispatch so that layers handling this right-click can
		// add their entries to it.
		if( e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3 ) {
			canvas.setPopupMenu( new JPopupMenu() ) ;
		}
		
		processInputEvent(e); 
		
		// The menu is shown only after every layer has had the event, at the click point. Double
		// right-clicks get no menu.
		if( e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3 ) {
			canvas.getPopupMenu().show( canvas, e.getX(), e.getY() ) ;
			// Cleared after showing so a later click never sees a stale menu.
			canvas.setPopupMenu(null) ;
		}
    }

	/**
	 * Forward MouseListener Events to all Layers
	 * @see MouseListener#mousePressed(MouseEvent)
	 */
	@Override
    public void mousePressed(MouseEvent e)
      { processInputEvent(e); }

	/**
	 * Forward MouseListener Events to all Layers
	 * @see MouseListener#mouseReleased(MouseEvent)
	 */
	@Override
    public void mouseReleased(MouseEvent e)
      { processInputEvent(e); }

	/**
	 * Forward MouseMotionListener Events to all Layers
	 * @see MouseMotionListener#mouseDragged(MouseEvent)
	 */
	@Override
    public void mouseDragged(MouseEvent e)
      { processInputEvent(e); }

	/**
	 * Forward MouseMotionListener Events to all Layers
	 * @see MouseMotionListener#mouseMoved(MouseEvent)
	 */
	@Override
    public void mouseMoved(MouseEvent e)
      { processInputEvent(e); }

	/**
	 * Forward MouseWheelListener Events to all Layers
	 * @see MouseWheelListener#mouseWheelMoved(MouseWheelEvent)
	 */
	@Override
    public void mouseWheelMoved(MouseWheelEvent e)
      { processInputEvent(e); }

	/**
	 * Forward MapRegionChange Events to all Layers
	 * @see ChangeEvent
	 */
	@Override
    public void stateChanged(ChangeEvent e)
      { enqueMapRegionChange((MapRegionEvent)e); }

	/**
	 * ComponentHidden Events are ignored
	 * @see ComponentListener#componentHidden(ComponentEvent)
	 */
	@Override
    public void componentHidden(ComponentEvent e)
      { }

	/**
	 * ComponentMoved Events are ignored
	 * @see ComponentListener#componentMoved(ComponentEvent)
	 */
	@Override
    public void componentMoved(ComponentEvent e)
      { }

	/**
	 * ComponentResized Events are ignored
	 * @see ComponentListener#componentResized(ComponentEvent)
	 */
	@Override
    public void componentResized(ComponentEvent e)
      { }

	/**
	 * ComponentShown Events are ignored
	 * @see ComponentListener#componentShown(ComponentEvent)
	 */
	@Override
    public void componentShown(ComponentEvent e)
      { }
	

	/**
	 * FocusEvent Events are ignored
	 * @see FocusListener#focusGained(FocusEvent)
	 */
	@Override
    public void focusGained(FocusEvent e)
      { }

	/**
	 * FocusEvent Events are ignored
	 * @see FocusListener#focusLost(FocusEvent)
	 */
	@Override
    public void focusLost(FocusEvent e)
      { }
	
	//
	// Helper methods
	//
   
	protected void enqueMapRegionChange(MapRegionEvent e) {
		// Coalesces bursts: each change replaces the pending event and restarts the 250 ms wait.
		// Changes at 0, 100 and 200 ms lead to one call with the last event at about 450 ms.
		lastEvent = e ;
		if( waitTimer == null ) {
			waitTimer = new Timer( WAIT, this);
			waitTimer.start();
		}
		else {
			waitTimer.restart();
		}
	}

	/**
	 * 
	 * Receive timer events (used to throttle map region changes)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		// This class is also the timer's listener, so only events from the current wait timer
		// trigger processing.
		if( evt.getSource() == waitTimer ) {
			waitTimer.stop();						// Stop the timer
			// Nulled so that the next change creates and starts a new timer instead of restarting
			// a stopped one.
			waitTimer = null;					
			processMapRegionChange( lastEvent);	// Process event
		}		
	}
	
	/**
	 * Forward MapRegionChanged Event to all visible Layers
	 * @param e the map region event
	 */

    private void processMapRegionChange(MapRegionEvent e) {

        /*
         * Ensure: Component has valid size AND MapRegion is defined
         */
        if (canvas != null
            && canvas.getWidth() != 0
            && canvas.getHeight() != 0
            && canvas.getMapRegion().getDataWindow() != null) {

            // Failures are collected rather than rethrown, so one failing layer does not keep the
            // layers below it from seeing the change.
            ArrayList<Layer> exceptedLayers = new ArrayList<Layer>();
            ArrayList<Throwable> exceptions = new ArrayList<Throwable>();
            
            /*
             * Process top-most Layer first
             */
            Iterator<Layer> itr =
                canvas.getLayerManager().descendingLayerIterator();
            while (itr.hasNext()) {
                Layer layer = itr.next();

                try {
                    // Hidden layers are skipped for region changes, although they still receive
                    // input events.
                    if (layer.isVisible()) {
                        layer.mapRegionChanged(e);
                    }
                } catch (Throwable ex) {
                    exceptedLayers.add(layer);
                    exceptions.add(ex);
                }
            }
            if (!exceptedLayers.isEmpty()) {
                // Reported once, after all layers have run, with layers and throwables at matching
                // indexes.
                getCanvas().onLayerException(exceptedLayers, exceptions);
            }
        }
    }
	
	/**
	 * Abstract behaviour of mouse/ component events.
	 * 
	 * Forward Events to all Layers until one consumes the event
	 * 
	 * @param e : The AWTEvent to process
	 */
    private void processInputEvent(EventObject e) {
        // The cursor is reset before dispatch. Layers can then set their own, and
        // actuallySetCursor is called only after everything below has run.
        canvas.setCursor(Cursor.getDefaultCursor());

        ArrayList<Layer> exceptedLayers = new ArrayList<Layer>();
        ArrayList<Throwable> exceptions = new ArrayList<Throwable>();

        /*
         * Process top-most Layer first
         */
        Iterator<Layer> itr =
            canvas.getLayerManager().descendingLayerIterator();
        while (itr.hasNext()) {
            Layer layer = itr.next();

            try {
                /*
                 * Try sending event until one Layer 'consumes' the event.
                 */
                if (!layer.handleEvent(e)) {
                    // A layer returning false stops the event, so lower layers never see it. A
                    // layer that throws does not stop it.
                    break;
                }
            } catch (Throwable ex) {
                exceptedLayers.add(layer);
                exceptions.add(ex);
            }
        }

        // Queued tasks run even if a layer stopped the event. A task queued while draining runs in
        // this same loop, because the size is checked again each time.
        while (runLaterList.size() > 0) {
            Runnable r = runLaterList.poll();

            try {
                r.run();
            } 
            catch (Exception ex) {
                // A failing task is printed and skipped so the rest of the queue still runs.
                ex.printStackTrace();
            }
        }

        if (!exceptedLayers.isEmpty()) {
            getCanvas().onLayerException(exceptedLayers, exceptions);
        }
        
        canvas.actuallySetCursor();
        
        /*
             * Don't consume KeyEvents, since otherwise it is impossible
             * to navigate out any Swing InputComponent.
             */
        if (e instanceof InputEvent && !(e instanceof KeyEvent)) {
            ((InputEvent)e).consume();
        }
    }

	/**
	 * Queue a Runnable, run after the next input event has been processed
	 * 
	 * @param r the Runnable to queue
	 */
	public void runLater( Runnable r ) {		
		// Nothing runs here. The task waits for the next input event.
		runLaterList.offer( r );
	}
	
	//
	// Getter & Setter
	//
	
	/**
	 * Get the MapCanvas of this EventManager
	 * @return the 'canvas' instance variable
	 */
	public MapCanvas getCanvas()
	  { return canvas; }
	
	/**
	 * Set the MapCanvas for this EventManager
	 * @param c the MapCanvas to be used
	 */
	public void setCanvas(MapCanvas c)
	  { this.canvas = c; }

}
