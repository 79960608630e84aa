package oracle.sdovis.util;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML2;

import org.w3c.dom.Node;

/**
 * Conversion of geometries to and from GML 2 text, as stored in annotation text XML and sent in
 * WFS transactions.
 */
public class GMLGeometryUtils
{
    private static final String GML_NS = "http://www.opengis.net/gml";

    /**
     * The GML 2 geometry element of a geometry, with the gml namespace declared on it so the text
     * can be parsed on its own. Empty for a null geometry.
     */
    public static String toGML(JGeometry geom) throws Exception
    {
        String gml = GML2.to_GMLGeometry(geom);
        if (gml == null || gml.length() == 0 || gml.indexOf("xmlns:gml") >= 0)
            return gml;
        int end = gml.indexOf('>');
        if (end < 0)
            return gml;
        if (gml.charAt(end - 1) == '/')
            end--;
        int space = gml.indexOf(' ');
        int insert = (space > 0 && space < end) ? space : end;
        return gml.substring(0, insert) + " xmlns:gml=\"" + GML_NS + "\"" + gml.substring(insert);
    }

    /**
     * The geometry of the first GML geometry element under a node (or of the node itself when it
     * is one); null when there is none.
     */
    public static JGeometry parseGML(Node node) throws Exception
    {
        if (node == null)
            return null;
        String name = node.getNodeName();
        if (node.getNodeType() == Node.ELEMENT_NODE
            && (name.startsWith("gml:") || GML_NS.equals(node.getNamespaceURI())))
            return GML.fromNodeToGeometry(node);
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.ELEMENT_NODE)
            {
                JGeometry geom = parseGML(c);
                if (geom != null)
                    return geom;
            }
        }
        return null;
    }
}
