// Stand-in for the outside geometry library's WKT reader/writer: well-known text to and from
// JGeometry, parsing handed on to JTS (replacement, see README).
package oracle.spatial.util;

import java.nio.charset.StandardCharsets;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.io.WKTReader;

public class WKT {

    /** Reads WKT text given as bytes; an "SRID=n;" prefix sets the SRID. */
    public JGeometry toJGeometry(byte[] wkt) throws Exception {
        if (wkt == null) return null;
        String s = new String(wkt, StandardCharsets.UTF_8).trim();
        int srid = 0;
        if (s.toUpperCase().startsWith("SRID=") && s.indexOf(';') > 0) {
            srid = Integer.parseInt(s.substring(5, s.indexOf(';')).trim());
            s = s.substring(s.indexOf(';') + 1);
        }
        return JGeometry.fromJTS(new WKTReader().read(s), srid);
    }
}
