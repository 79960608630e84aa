/*
 * Appends x,y pairs to a double array that doubles in length when full, and hands out a trimmed
 * copy.
 */
package oracle.sdovis;

/**
 * A growing array of x,y coordinate pairs.
 */
public class CoordArray {

    private double[] coords;
    private int size = 0;

    public CoordArray(int capacity) {
        // Two slots per pair, with at least two, so a capacity of 0 or less still holds one pair.
        coords = new double[Math.max(2, capacity * 2)];
    }

    public void add(double x, double y) {
        // size counts doubles, not pairs.
        if (size + 2 > coords.length) {
            double[] n = new double[coords.length * 2];
            System.arraycopy(coords, 0, n, 0, size);
            coords = n;
        }
        coords[size++] = x;
        coords[size++] = y;
    }

    /**
     * The pairs added so far, x1,y1,x2,y2...
     */
    public double[] getAll() {
        double[] res = new double[size];
        System.arraycopy(coords, 0, res, 0, size);
        return res;
    }
}
