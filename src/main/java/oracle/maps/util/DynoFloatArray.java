/*
 * A growable float buffer: add appends one value and grows storage in steps of delta, clear resets
 * the count but keeps the storage, and getActualArray copies out only the filled part.
 */
package oracle.maps.util;

class DynoFloatArray {
    static int delta = 120;

    int capacity;
    int count;
    float[] array;

    public DynoFloatArray(int initCap) {
        if (initCap < 0 || initCap > 10000000)
            throw new IllegalArgumentException("Illegal capacity.");
        array = new float[initCap];
    }

    public void clear() {
        count = 0;
    }

    public void add(float v) {
        ensureCapacity(count + 1);
        array[count] = v;
        count++;
    }

    public float[] getActualArray() {
        float[] res = new float[this.count];
        System.arraycopy(this.array, 0, res, 0, this.count);
        return res;
    }

    private void ensureCapacity(int cap) {
        if (capacity >= cap)
            return;

        // Rounds up past cap to a multiple of delta. For example, cap 121 gives (1+1)*120 = 240,
        // and cap 120 also gives 240.
        int newCap = (cap / delta + 1) * delta;
        if (newCap > 10000000) throw new IllegalArgumentException("max capacity reached.");

        float[] temp = new float[newCap];
        System.arraycopy(array, 0, temp, 0, count);
        array = temp;
        capacity = newCap;
    }
}
