// Stand-in for the outside imaging library's InterpolationBicubic: resampling done by Java2D with
// its bicubic interpolation (replacement, see README).
package javax.media.jai;

import java.awt.RenderingHints;

public class InterpolationBicubic extends Interpolation {
    /** subsampleBits (precision of the kernel positions) is not needed: Java2D computes the kernel exactly. */
    public InterpolationBicubic(int subsampleBits) {
    }

    Object renderingHint() {
        return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
    }
}
