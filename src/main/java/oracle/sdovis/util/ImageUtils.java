package oracle.sdovis.util;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Loading of AWT images with a shared MediaTracker, and conversion to BufferedImage.
 */
public class ImageUtils
{
    private static final Component component = new Component() { };
    private static final MediaTracker tracker = new MediaTracker(component);
    private static int nextId = 0;

    /**
     * Waits until an image is fully loaded. Returns false when loading failed or was
     * interrupted.
     */
    public static boolean waitForImage(Image img)
    {
        if (img == null)
            return false;
        if (img instanceof BufferedImage)
            return true;
        int id;
        synchronized (tracker)
        {
            id = nextId++;
            tracker.addImage(img, id);
        }
        try
        {
            tracker.waitForID(id);
            return !tracker.isErrorID(id);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Loads the image at a URL and waits for it; null when it cannot be loaded. */
    public static Image blockingLoad(URL url)
    {
        Image img = Toolkit.getDefaultToolkit().createImage(url);
        return waitForImage(img) ? img : null;
    }

    /** Decodes image bytes (GIF, JPEG, PNG) and waits for them; null when they cannot be read. */
    public static Image blockingLoad(byte[] data)
    {
        if (data == null)
            return null;
        Image img = Toolkit.getDefaultToolkit().createImage(data);
        return waitForImage(img) ? img : null;
    }

    /** Lets the tracker forget an image. */
    public static void removeImageFromTracker(Image img)
    {
        if (img != null)
            tracker.removeImage(img);
    }

    public static BufferedImage makeBufferedImage(Image img)
    {
        return makeBufferedImage(img, BufferedImage.TYPE_INT_ARGB);
    }

    /** Draws an image into a new BufferedImage of the given type. */
    public static BufferedImage makeBufferedImage(Image img, int imageType)
    {
        if (img == null)
            return null;
        if (img instanceof BufferedImage && ((BufferedImage) img).getType() == imageType)
            return (BufferedImage) img;
        waitForImage(img);
        removeImageFromTracker(img);
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        if (w <= 0 || h <= 0)
            return null;
        BufferedImage bi = new BufferedImage(w, h, imageType);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }
}
