/*
 * Encodes each image with ImageIO's GIF writer onto the stream given at construction and flushes
 * that stream after every image.
 */
package oracle.sdovis.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes images as GIF to an output stream.
 */
public class GIFMaker
{
    private final OutputStream out;

    public GIFMaker(OutputStream out)
    {
        this.out = out;
    }

    public void encode(BufferedImage img) throws IOException
    {
        // ImageIO.write returns false when no writer handles the format; that case becomes an
        // IOException.
        if (!ImageIO.write(img, "gif", out))
            throw new IOException("No GIF writer");
        out.flush();
    }
}
