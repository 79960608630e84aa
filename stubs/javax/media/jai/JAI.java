// Stand-in for the outside imaging library's JAI operation factory: the operations the renderer
// names ("scale", "rotate", "shear", "transpose", "MedianFilter", "stream") done with Java2D and
// ImageIO (replacement, see README).
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.media.jai.operator.MedianFilterDescriptor;
import javax.media.jai.operator.ShearDescriptor;
import javax.media.jai.operator.TransposeDescriptor;

public final class JAI {
    /** Hint key whose value is a BorderExtender. */
    public static final RenderingHints.Key KEY_BORDER_EXTENDER = new RenderingHints.Key(1) {
        public boolean isCompatibleValue(Object val) {
            return val instanceof BorderExtender;
        }
    };

    private JAI() {
    }

    /**
     * scale (scaleX, scaleY, transX, transY, interpolation), rotate (xOrigin, yOrigin, angle,
     * interpolation), shear (shear, direction, transX, transY, interpolation) and MedianFilter
     * (mask shape, mask size) on the block's first source. The result holds the whole transformed
     * image, its bounds moved to the origin.
     */
    public static PlanarImage create(String op, ParameterBlock pb, RenderingHints hints) {
        BufferedImage src = (BufferedImage) pb.getSource(0);
        AffineTransform at;
        if ("scale".equalsIgnoreCase(op)) {
            at = new AffineTransform(pb.getFloatParameter(0), 0, 0, pb.getFloatParameter(1),
                                     pb.getFloatParameter(2), pb.getFloatParameter(3));
            return new PlanarImage(transform(src, at, (Interpolation) pb.getObjectParameter(4)));
        } else if ("rotate".equalsIgnoreCase(op)) {
            at = AffineTransform.getRotateInstance(pb.getFloatParameter(2), pb.getFloatParameter(0),
                                                   pb.getFloatParameter(1));
            return new PlanarImage(transform(src, at, (Interpolation) pb.getObjectParameter(3)));
        } else if ("shear".equalsIgnoreCase(op)) {
            float shear = pb.getFloatParameter(0);
            if (ShearDescriptor.SHEAR_HORIZONTAL.equals(pb.getObjectParameter(1))) {
                at = new AffineTransform(1, 0, shear, 1, pb.getFloatParameter(2), 0);
            } else {
                at = new AffineTransform(1, shear, 0, 1, 0, pb.getFloatParameter(3));
            }
            return new PlanarImage(transform(src, at, (Interpolation) pb.getObjectParameter(4)));
        } else if ("MedianFilter".equalsIgnoreCase(op)) {
            if (!MedianFilterDescriptor.MEDIAN_MASK_SQUARE.equals(pb.getObjectParameter(0))) {
                throw new IllegalArgumentException("Unsupported median mask: " + pb.getObjectParameter(0));
            }
            return new PlanarImage(medianSquare(src, pb.getIntParameter(1)));
        }
        throw new IllegalArgumentException("Unsupported operation: " + op);
    }

    /** "transpose" of the source by the given type. */
    public static PlanarImage create(String op, RenderedImage src, Object type) {
        if (!"transpose".equalsIgnoreCase(op) || !TransposeDescriptor.FLIP_VERTICAL.equals(type)) {
            throw new IllegalArgumentException("Unsupported operation: " + op + " " + type);
        }
        return new PlanarImage(transform((BufferedImage) src, AffineTransform.getScaleInstance(1, -1),
                                         new InterpolationNearest()));
    }

    /** "stream": decodes the image the stream holds; null when no reader knows its format. */
    public static PlanarImage create(String op, Object stream) {
        if (!"stream".equalsIgnoreCase(op)) {
            throw new IllegalArgumentException("Unsupported operation: " + op);
        }
        try {
            BufferedImage img = ImageIO.read((InputStream) stream);
            return img == null ? null : new PlanarImage(img);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Draws src through at into a new image just large enough for the transformed bounds. */
    private static BufferedImage transform(BufferedImage src, AffineTransform at, Interpolation interp) {
        Rectangle2D b = at.createTransformedShape(
            new Rectangle2D.Double(0, 0, src.getWidth(), src.getHeight())).getBounds2D();
        // pixel bounds as the centre rule gives them: a coordinate ending in .5 rounds down
        int x0 = (int) Math.ceil(b.getMinX() - 0.5), y0 = (int) Math.ceil(b.getMinY() - 0.5);
        int x1 = (int) Math.ceil(b.getMaxX() - 0.5), y1 = (int) Math.ceil(b.getMaxY() - 0.5);
        int type = src.getType();
        if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED
            || type == BufferedImage.TYPE_BYTE_BINARY) {
            type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        BufferedImage dst = new BufferedImage(Math.max(1, x1 - x0), Math.max(1, y1 - y0), type);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp.renderingHint());
        g.translate(-x0, -y0);
        g.drawImage(src, at, null);
        g.dispose();
        return dst;
    }

    /** Median of each colour band over a size x size square; the edge pixels are repeated. */
    private static BufferedImage medianSquare(BufferedImage src, int size) {
        int w = src.getWidth(), h = src.getHeight(), r = size / 2;
        int[] in = src.getRGB(0, 0, w, h, null, 0, w);
        int[] out = new int[in.length];
        int[][] band = new int[4][size * size];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int n = 0;
                for (int dy = -r; dy <= r; dy++) {
                    int row = Math.min(h - 1, Math.max(0, y + dy)) * w;
                    for (int dx = -r; dx <= r; dx++) {
                        int p = in[row + Math.min(w - 1, Math.max(0, x + dx))];
                        for (int c = 0; c < 4; c++) {
                            band[c][n] = (p >>> (c * 8)) & 0xff;
                        }
                        n++;
                    }
                }
                int v = 0;
                for (int c = 0; c < 4; c++) {
                    Arrays.sort(band[c], 0, n);
                    v |= band[c][n / 2] << (c * 8);
                }
                out[y * w + x] = v;
            }
        }
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        dst.setRGB(0, 0, w, h, out, 0, w);
        return dst;
    }
}
