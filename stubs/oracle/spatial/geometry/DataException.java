// Stand-in for the outside geometry library's DataException: invalid geometry data (replacement,
// see README).
package oracle.spatial.geometry;

public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
