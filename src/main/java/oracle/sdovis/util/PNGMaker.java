/*
 * Writes an image as PNG via ImageIO to the constructor's stream, then flushes without closing.
 */
package oracle.sdovis.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes images as PNG to an output stream.
 */
public class PNGMaker
{
    private final OutputStream out;

    public PNGMaker(OutputStream out)
    {
        this.out = out;
    }

    public void encode(BufferedImage img) throws IOException
    {
        // A false result means no PNG writer was found.
        if (!ImageIO.write(img, "png", out))
            throw new IOException("No PNG writer");
        out.flush();
    }
}
