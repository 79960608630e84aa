// Stand-in for the outside imaging library's MedianFilterDescriptor: the mask shape parameter of
// the "MedianFilter" operation of JAI.create (replacement, see README).
package javax.media.jai.operator;

public class MedianFilterDescriptor {
    /** A size x size square of neighbours. */
    public static final Integer MEDIAN_MASK_SQUARE = 0;
}
