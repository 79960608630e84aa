// Stand-in for the outside geometry library's WKB reader: well-known binary to JGeometry, read by
// JGeometry.load on JTS (replacement, see README).
package oracle.spatial.util;

import oracle.spatial.geometry.JGeometry;

public class WKB {

    public JGeometry toJGeometry(byte[] wkb) throws Exception {
        return JGeometry.load(wkb);
    }
}
