package oracle.maps.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * The update/repaint cycle of a MapCanvas. While running, it calls the canvas's update with the
 * milliseconds passed since the previous cycle, so layers can advance animations, and then asks
 * the canvas to repaint. The cycle runs on the event dispatch thread.
 */
public class CoreLoop implements ActionListener
{
    /** Milliseconds between two cycles (25 per second). */
    private static final int PERIOD = 40;

    private MapCanvas canvas = null;
    private Timer timer = null;
    private long lastTime = 0;

    public CoreLoop(MapCanvas canvas)
    {
        this.canvas = canvas;
        timer = new Timer(PERIOD, this);
        timer.setCoalesce(true);
    }

    /**
     * Starts the cycle; calling it while running does nothing.
     */
    public synchronized void start()
    {
        if (!timer.isRunning())
        {
            lastTime = System.currentTimeMillis();
            timer.start();
        }
    }

    public synchronized void stop()
    {
        timer.stop();
    }

    public void actionPerformed(ActionEvent e)
    {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        lastTime = now;
        canvas.update(elapsed);
        canvas.repaint();
    }
}
