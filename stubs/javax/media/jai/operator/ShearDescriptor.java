// Stand-in for the outside imaging library's ShearDescriptor: the direction parameter of the
// "shear" operation of JAI.create (replacement, see README).
package javax.media.jai.operator;

public class ShearDescriptor {
    /** x' = x + shear * y */
    public static final Integer SHEAR_HORIZONTAL = 0;
    /** y' = y + shear * x */
    public static final Integer SHEAR_VERTICAL = 1;
}
