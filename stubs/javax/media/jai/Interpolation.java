// Stand-in for the outside imaging library's Interpolation: names the resampling that the Java2D
// based replacement applies (replacement, see README).
package javax.media.jai;

public abstract class Interpolation {
    /** The Java2D interpolation hint value used when an image is resampled. */
    abstract Object renderingHint();
}
