// Stand-in for the outside imaging library's InterpolationBicubic2: resampling done by Java2D with
// its bicubic interpolation (replacement, see README).
package javax.media.jai;

import java.awt.RenderingHints;

public class InterpolationBicubic2 extends Interpolation {
    /** subsampleBits (precision of the kernel positions) is not needed: Java2D computes the kernel exactly. */
    public InterpolationBicubic2(int subsampleBits) {
    }

    Object renderingHint() {
        return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
    }
}
