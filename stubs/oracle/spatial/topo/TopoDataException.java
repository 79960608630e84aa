// Stand-in for the outside geometry library's topology exception TopoDataException (replacement, see README).
package oracle.spatial.topo;

public class TopoDataException extends Exception {

    public TopoDataException(String message) {
        super(message);
    }
}
