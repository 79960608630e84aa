// Stand-in for the outside geometry library's GML 2 writer: JGeometry to GML 2 geometry text,
// writing handed on to JTS (replacement, see README).
package oracle.spatial.util;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.io.gml2.GMLWriter;

public class GML2 {

    public static String to_GMLGeometry(JGeometry geom) throws Exception {
        if (geom == null) return "";
        GMLWriter w = new GMLWriter(false);
        w.setPrefix("gml");
        if (geom.getSRID() != 0) w.setSrsName("SDO:" + geom.getSRID());
        return w.write(geom.toJTS()).trim();
    }
}
