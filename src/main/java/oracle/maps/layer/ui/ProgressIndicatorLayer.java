package oracle.maps.layer.ui;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.graphics.SpinningClock;
import oracle.maps.layer.BasicLayer;
import oracle.mapviewer.share.util.LogFactory;

/**
 * This layer monitors the beginning and completion of multithreaded tasks
 * and displays a spinning clock while any task is active. While no task is
 * active, nothing is rendered.
 *
 * @see BasicLayer
 */
public class ProgressIndicatorLayer extends BasicLayer
{
    private static final Logger log =
            LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);

    /**
     * Number of tasks started minus those completed. render() shows the clock only while it is
     * positive. It changes only inside the synchronized methods.
     */
    private int taskCount = 0;  // no tasks at startup

    // top left corner of the clock, recomputed to center it on the canvas
    private Point2D topLeftCorner;

    // SpinningClock will be used to show activity
    SpinningClock clock = new SpinningClock();

    /**
     * Caller descriptions of started tasks, newest first.
     */
    ArrayList<String> active = new ArrayList<String>();
    

    /**
     * Creates a new instance of ProgressIndicatorLayer.
     *
     * @param canvas a parent map canvas.
     */
    public ProgressIndicatorLayer(MapCanvas canvas)
    {
        super(canvas);

        // prepare the properties
        properties.setDefaultProperty("oracle.maps.core.Layer.name", "Progress Indicator Layer");

        // starting point at upper left corner shouldn't matter
        topLeftCorner = new Point2D.Float(0, 0);
        // The clock receives this same Point2D. mapRegionChanged mutates it and hands it over
        // again.
        clock.setTopLeftCorner(topLeftCorner);
    }

    /**
     * This is for use by other layers to inform the progress indicator of the
     * beginning of some multithreaded action. External actions which also utilize
     * multithreading could notify as well.
     */
    public synchronized void taskStarted()
    {
        taskCount++;
        // record the caller so active processes can be listed later
        StackTraceElement[] st = new Exception().getStackTrace();
        // Element 0 of the stack is this method, so element 1 is the code that called taskStarted.
        active.add(0, st[1].toString());
    }

    /**
     * This is for use by other layers to inform this progress indicator of the
     * completion of the multithreaded action being monitored.
     */
    public synchronized void taskCompleted()
    {
        // Removes the newest recorded entry, which need not be the task that just finished.
        taskCount--;
        // drop the most recently recorded task; reset() may have emptied the list already
        if (!active.isEmpty())
            active.remove(0);
    }

    /**
     * Logs every recorded task at INFO level. The popup item added in handleEvent calls it.
     */
    private synchronized void showActive()
    {
        for (String task : active)
            log.info(task);
    }

    /**
     * Updates the clock animation.
     *
     * @param elapsedTime the amount of time, in milliseconds, since the time
     *                    this method was last invoked.
     */
    @Override
    public void update(long elapsedTime)
    {
        clock.update(elapsedTime);
    }

    /**
     * While any task is active, sets the wait cursor and adds a popup item that lists active
     * tasks. The event is propagated in every case.
     */
    @Override
    public boolean handleEvent(EventObject evt)
    {
        if (taskCount > 0) {

            // adjust the mouse icon to "busy" if there is an active process
            canvas.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

            JPopupMenu menu = canvas.getPopupMenu();
            if (menu != null)
            {
                JMenuItem mi = new JMenuItem("See active processes");
                mi.addActionListener(new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                showActive();
                            }
                        });
                menu.add(mi);
            }

            return true;
        }

        return true;
    }

    /**
     * Recompute the location of the clock; it should be in the center of the visible
     * area of the canvas.
     *
     * @param e the details of the occurring event.
     */
    @Override
    public void mapRegionChanged(MapRegionEvent e)
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Centers the clock, then raises it 30 px. With an 800x600 canvas and a 64x64 clock this
        // gives x = 400 - 32 = 368 and y = 300 - 32 - 30 = 238.
        topLeftCorner.setLocation((w / 2.0) - (clock.getClockWidth() / 2.0),
                                  (h / 2.0) - (clock.getClockHeight() / 2.0) - 30);

        clock.setTopLeftCorner(topLeftCorner);
    }

    /**
     * Renders the clock display, but only if there is an un-cleared task.
     *
     * @param g the 2D context immediately prior to rendering.
     * @return time in milliseconds for rendering, or 0 if there is no
     *         active task.
     */
    @Override
    public long render(Graphics2D g)
    {
        // "<= 0" also covers a count that has gone below zero.
        if (taskCount <= 0)
            return 0L;

        AffineTransform oldXfm = g.getTransform();
        // Identity transform so the clock position is in canvas pixels. The old transform is
        // restored afterwards.
        g.setTransform(new AffineTransform());
        long res = clock.render(g);
        g.setTransform(oldXfm);
        return res;
    }

    /**
     * Resets the task count, for tasks that failed to call taskCompleted.
     */
    public synchronized void reset() {
        // The counter is zeroed and the active list is emptied.
        taskCount = 0;
        active.clear();
    }
}
