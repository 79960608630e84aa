package oracle.sdovis.util;

/**
 * A growable list of double ordinates.
 */
public class CoordList
{
    private double[] coords;
    private int size = 0;

    public CoordList()
    {
        this(16);
    }

    public CoordList(int capacity)
    {
        coords = new double[Math.max(capacity, 1)];
    }

    public void add(double d)
    {
        if (size == coords.length)
        {
            double[] n = new double[Math.max(coords.length * 2, 1)];
            System.arraycopy(coords, 0, n, 0, size);
            coords = n;
        }
        coords[size++] = d;
    }

    public double get(int i)
    {
        if (i >= size)
            throw new ArrayIndexOutOfBoundsException(i);
        return coords[i];
    }

    public int size()
    {
        return size;
    }

    public void clear()
    {
        size = 0;
    }

    /** Shrinks the backing array to the size, so getCoords returns exactly the ordinates. */
    public void trim()
    {
        if (coords.length != size)
        {
            double[] n = new double[size];
            System.arraycopy(coords, 0, n, 0, size);
            coords = n;
        }
    }

    /** The backing array (call trim first to have it hold only the ordinates). */
    public double[] getCoords()
    {
        return coords;
    }
}
