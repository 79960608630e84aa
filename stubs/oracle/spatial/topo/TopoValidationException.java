// Stand-in for the outside geometry library's topology exception TopoValidationException (replacement, see README).
package oracle.spatial.topo;

public class TopoValidationException extends Exception {

    public TopoValidationException(String message) {
        super(message);
    }
}
