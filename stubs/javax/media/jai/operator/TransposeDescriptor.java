// Stand-in for the outside imaging library's TransposeDescriptor: the type parameter of the
// "transpose" operation of JAI.create (replacement, see README).
package javax.media.jai.operator;

public class TransposeDescriptor {
    /** Upside down: row y becomes row height-1-y. */
    public static final Integer FLIP_VERTICAL = 0;
}
