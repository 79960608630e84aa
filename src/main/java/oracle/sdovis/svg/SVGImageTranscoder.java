/*
 * Subclasses Batik's ImageTranscoder so that the rendered image is kept in memory instead of being
 * written to a TranscoderOutput. A caller may supply its own buffer, which is reused only when the
 * size being transcoded matches it.
 */
package oracle.sdovis.svg;

import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

public class SVGImageTranscoder extends ImageTranscoder {
    private static final Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    BufferedImage userImage;
    BufferedImage resultImage;

    public SVGImageTranscoder() {
        super();
    }

    public SVGImageTranscoder(BufferedImage buffer) {
        super();
        if (buffer != null)
            userImage = buffer;
    }


    /**
     * With a 200x100 buffer, a 200x100 request returns that buffer; a 300x100 request makes a new
     * ARGB image.
     */
    public BufferedImage createImage(int width, int height) {
        if ((userImage != null) && (userImage.getWidth() == width) && (userImage.getHeight() == height))
            return userImage;
        else {
            log.finest("creating a new buffered image for transcoding: width=" +
                       width + ", height=" +
                       height);
        }
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public void writeImage(BufferedImage img,
                           TranscoderOutput output) throws TranscoderException {
        // The output is ignored, which is why callers can pass null.
        resultImage = img;
    }
 
    /**
     * Stays null until a transcode has finished.
     */
    public BufferedImage getRenderedImage() {
        return resultImage;
    }
 
    
}
