// Stand-in for the outside geometry library's IntArrayList: a list of int values (replacement,
// see README).
package oracle.spatial.topo;

import java.util.ArrayList;

public class IntArrayList extends ArrayList<Integer> {

    public IntArrayList() {
        super();
    }

    public IntArrayList(int capacity) {
        super(capacity);
    }

    public int getInt(int i) {
        return get(i).intValue();
    }

    public int[] toIntArray() {
        int[] r = new int[size()];
        for (int i = 0; i < r.length; i++) r[i] = get(i).intValue();
        return r;
    }
}
