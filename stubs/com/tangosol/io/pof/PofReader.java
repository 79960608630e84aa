// Stand-in for the outside cache grid API's portable-object reader (replacement, see README):
// reads the property with the given index.
package com.tangosol.io.pof;

import java.io.IOException;

public interface PofReader {

    int readInt(int index) throws IOException;

    int[] readIntArray(int index) throws IOException;

    double[] readDoubleArray(int index) throws IOException;
}
