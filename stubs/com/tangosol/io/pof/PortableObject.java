// Stand-in for the outside cache grid API's portable object (replacement, see README): a value
// that writes its state to, and reads it back from, indexed properties.
package com.tangosol.io.pof;

import java.io.IOException;

public interface PortableObject {

    void readExternal(PofReader in) throws IOException;

    void writeExternal(PofWriter out) throws IOException;
}
