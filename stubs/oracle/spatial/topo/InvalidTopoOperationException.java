// Stand-in for the outside geometry library's topology exception InvalidTopoOperationException (replacement, see README).
package oracle.spatial.topo;

public class InvalidTopoOperationException extends Exception {

    public InvalidTopoOperationException(String message) {
        super(message);
    }
}
