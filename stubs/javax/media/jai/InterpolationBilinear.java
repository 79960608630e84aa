// Stand-in for the outside imaging library's InterpolationBilinear: resampling done by Java2D with
// its bilinear interpolation (replacement, see README).
package javax.media.jai;

import java.awt.RenderingHints;

public class InterpolationBilinear extends Interpolation {
    public InterpolationBilinear() {
    }

    Object renderingHint() {
        return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    }
}
