// Stand-in for the outside cache grid API's portable-object writer (replacement, see README):
// writes a value as the property with the given index.
package com.tangosol.io.pof;

import java.io.IOException;

public interface PofWriter {

    void writeInt(int index, int value) throws IOException;

    void writeIntArray(int index, int[] values) throws IOException;

    void writeDoubleArray(int index, double[] values) throws IOException;
}
