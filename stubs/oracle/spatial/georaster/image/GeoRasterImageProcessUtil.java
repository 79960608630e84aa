// Stand-in for the outside geometry library's raster image processing: per band stretches,
// normalization, equalization, brightness, contrast and threshold on 8-bit images, done with
// Java2D (replacement, see README).
package oracle.spatial.georaster.image;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.function.IntUnaryOperator;

public class GeoRasterImageProcessUtil {

    private BufferedImage image;

    public GeoRasterImageProcessUtil(RenderedImage image) {
        setImage(image);
    }

    public void setImage(RenderedImage im) {
        if (im instanceof BufferedImage) {
            image = (BufferedImage) im;
        } else {
            BufferedImage b = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_ARGB);
            b.createGraphics().drawRenderedImage(im, new java.awt.geom.AffineTransform());
            image = b;
        }
    }

    /** Applies f[band] to the red, green and blue values of every pixel, keeping alpha. */
    private RenderedImage map(IntUnaryOperator[] f) {
        int w = image.getWidth(), h = image.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = image.getRGB(x, y);
                int r = clamp(f[0].applyAsInt((p >> 16) & 0xff));
                int g = clamp(f[1].applyAsInt((p >> 8) & 0xff));
                int b = clamp(f[2].applyAsInt(p & 0xff));
                out.setRGB(x, y, (p & 0xff000000) | r << 16 | g << 8 | b);
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /** Histograms of the red, green and blue values of the visible pixels. */
    private long[][] histograms() {
        long[][] hist = new long[3][256];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                if ((p >>> 24) == 0) continue;
                hist[0][(p >> 16) & 0xff]++;
                hist[1][(p >> 8) & 0xff]++;
                hist[2][p & 0xff]++;
            }
        }
        return hist;
    }

    private static int percentile(long[] h, double q) {
        long n = 0;
        for (long c : h) n += c;
        long target = (long) Math.ceil(q * n), acc = 0;
        for (int i = 0; i < 256; i++) {
            acc += h[i];
            if (acc >= target && acc > 0) return i;
        }
        return 255;
    }

    private RenderedImage stretch(int[] lo, int[] hi) {
        IntUnaryOperator[] f = new IntUnaryOperator[3];
        for (int b = 0; b < 3; b++) {
            int l = lo[b], span = Math.max(1, hi[b] - lo[b]);
            f[b] = v -> (v - l) * 255 / span;
        }
        return map(f);
    }

    /** Stretches each band from its smallest to its largest value onto 0..255. */
    public RenderedImage amplitudeRescaling() {
        long[][] h = histograms();
        int[] lo = new int[3], hi = new int[3];
        for (int b = 0; b < 3; b++) {
            lo[b] = percentile(h[b], 0);
            hi[b] = percentile(h[b], 1);
        }
        return stretch(lo, hi);
    }

    /** Stretches low..high onto 0..255, clipping outside. */
    public RenderedImage amplitudeRescaling(int low, int high) {
        return stretch(new int[] {low, low, low}, new int[] {high, high, high});
    }

    /** Stretches the 2% to 98% range of each band onto 0..255. */
    public RenderedImage piecewiseLinearStretch() {
        long[][] h = histograms();
        int[] lo = new int[3], hi = new int[3];
        for (int b = 0; b < 3; b++) {
            lo[b] = percentile(h[b], 0.02);
            hi[b] = percentile(h[b], 0.98);
        }
        return stretch(lo, hi);
    }

    /** Gives each band mean 128 and standard deviation 48. */
    public RenderedImage normalize() {
        long[][] h = histograms();
        IntUnaryOperator[] f = new IntUnaryOperator[3];
        for (int b = 0; b < 3; b++) {
            double n = 0, s = 0, s2 = 0;
            for (int i = 0; i < 256; i++) {
                n += h[b][i];
                s += (double) i * h[b][i];
                s2 += (double) i * i * h[b][i];
            }
            double mean = n == 0 ? 128 : s / n;
            double sd = n == 0 ? 1 : Math.sqrt(Math.max(1e-9, s2 / n - mean * mean));
            f[b] = v -> (int) Math.round(128 + (v - mean) * 48 / sd);
        }
        return map(f);
    }

    /** Histogram equalization of each band. */
    public RenderedImage equalize() {
        long[][] h = histograms();
        IntUnaryOperator[] f = new IntUnaryOperator[3];
        for (int b = 0; b < 3; b++) {
            long[] cdf = new long[256];
            long acc = 0;
            for (int i = 0; i < 256; i++) cdf[i] = acc += h[b][i];
            long total = Math.max(1, acc);
            f[b] = v -> (int) (cdf[v] * 255 / total);
        }
        return map(f);
    }

    /** Adds the value to every band. */
    public RenderedImage changeBrightness(int brightness) {
        IntUnaryOperator add = v -> v + brightness;
        return map(new IntUnaryOperator[] {add, add, add});
    }

    /** Spreads values away from 128 by the factor 1 + contrast / 256. */
    public RenderedImage changeContrast(int contrast) {
        double k = 1 + contrast / 256.0;
        IntUnaryOperator c = v -> (int) Math.round(128 + (v - 128) * k);
        return map(new IntUnaryOperator[] {c, c, c});
    }

    /** Values under threshold become low, the others high. */
    public RenderedImage changeThreshold(double low, double high, double threshold) {
        IntUnaryOperator t = v -> (int) Math.round(v < threshold ? low : high);
        return map(new IntUnaryOperator[] {t, t, t});
    }
}
