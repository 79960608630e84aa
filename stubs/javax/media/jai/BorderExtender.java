// Stand-in for the outside imaging library's BorderExtender: how pixels beyond the image edge are
// taken when resampling, passed as the JAI.KEY_BORDER_EXTENDER hint (replacement, see README).
package javax.media.jai;

public class BorderExtender {
    private BorderExtender() {
    }

    /**
     * The callers ask for type 1, the copy extension (edge pixels repeated). The Java2D resampling
     * of the replacement always repeats the edge pixels, so the type selects nothing else.
     */
    public static BorderExtender createInstance(int type) {
        return new BorderExtender();
    }
}
