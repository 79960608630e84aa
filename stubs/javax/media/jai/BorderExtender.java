// Stand-in for the outside imaging library's BorderExtender: how pixels beyond the image edge are
// taken when resampling, passed as the JAI.KEY_BORDER_EXTENDER hint (replacement, see README).
package javax.media.jai;

public class BorderExtender {
    /** The copy extension: edge pixels repeated. */
    public static final int BORDER_COPY = 2;

    private BorderExtender() {
    }

    /**
     * The callers ask for BORDER_COPY. The Java2D resampling of the replacement always repeats the
     * edge pixels, so the type selects nothing else.
     */
    public static BorderExtender createInstance(int type) {
        return new BorderExtender();
    }
}
