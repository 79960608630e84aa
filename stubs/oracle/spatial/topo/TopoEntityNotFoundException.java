// Stand-in for the outside geometry library's topology exception TopoEntityNotFoundException (replacement, see README).
package oracle.spatial.topo;

public class TopoEntityNotFoundException extends Exception {

    public TopoEntityNotFoundException(String message) {
        super(message);
    }
}
