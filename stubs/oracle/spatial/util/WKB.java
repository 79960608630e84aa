// Stand-in for the outside geometry library's WKB reader/writer: well-known binary to and from
// JGeometry, parsing handed on to JTS (replacement, see README).
package oracle.spatial.util;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBReader;

public class WKB {

    public JGeometry toJGeometry(byte[] wkb) throws Exception {
        if (wkb == null) return null;
        Geometry g = new WKBReader().read(wkb);
        return JGeometry.fromJTS(g, g.getSRID());
    }
}
