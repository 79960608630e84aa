// Stand-in for the outside imaging library's InterpolationNearest: resampling done by Java2D with
// its nearest neighbor interpolation (replacement, see README).
package javax.media.jai;

import java.awt.RenderingHints;

public class InterpolationNearest extends Interpolation {
    public InterpolationNearest() {
    }

    Object renderingHint() {
        return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
    }
}
