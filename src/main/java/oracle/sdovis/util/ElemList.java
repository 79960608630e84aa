package oracle.sdovis.util;

/**
 * A growable list of int element info values.
 */
public class ElemList
{
    private int[] elems;
    private int size = 0;

    public ElemList()
    {
        this(12);
    }

    public ElemList(int capacity)
    {
        elems = new int[Math.max(capacity, 1)];
    }

    public void add(int e)
    {
        if (size == elems.length)
        {
            int[] n = new int[elems.length * 2];
            System.arraycopy(elems, 0, n, 0, size);
            elems = n;
        }
        elems[size++] = e;
    }

    public int size()
    {
        return size;
    }

    /** Shrinks the backing array to the size, so getElems returns exactly the values. */
    public void trim()
    {
        if (elems.length != size)
        {
            int[] n = new int[size];
            System.arraycopy(elems, 0, n, 0, size);
            elems = n;
        }
    }

    /** The backing array (call trim first to have it hold only the values). */
    public int[] getElems()
    {
        return elems;
    }
}
