package oracle.sdovis.util;

import oracle.mapviewer.utils.CSTransformUtils;
import oracle.sdovis.JSDOGeometry;
import oracle.spatial.geometry.JGeometry;

/**
 * In-memory transformation of geometries between lon/lat (8307) and World Mercator (54004, on
 * the WGS84 ellipsoid).
 */
public class WorldMercatorUtil
{
    public static JSDOGeometry geodeticToMercator(JSDOGeometry geom)
    {
        return transform(geom, 8307, 54004);
    }

    public static JSDOGeometry mercatorToGeodetic(JSDOGeometry geom)
    {
        return transform(geom, 54004, 8307);
    }

    private static void transformPoint(double x, double y, int from, int to, double[] out)
    {
        if (from == 8307)
            CSTransformUtils.geodeticToMercator(x, y, from, to, out);
        else
            CSTransformUtils.mercatorToGeodetic(x, y, from, to, out);
    }

    private static JSDOGeometry transform(JSDOGeometry geom, int from, int to)
    {
        if (geom == null)
            return null;
        double[] xy = new double[2];
        double[] ords = geom.getOrdinatesArray();
        if (ords == null)
        {
            double[] pt = geom.getPoint();
            if (pt == null)
                return geom;
            transformPoint(pt[0], pt[1], from, to, xy);
            return JSDOGeometry.recast(JGeometry.createPoint(xy, 2, to));
        }
        int step = geom.getDimensions() + geom.getLRMDimension();
        if (step < 2)
            step = 2;
        double[] newOrds = ords.clone();
        for (int i = 0; i + 1 < ords.length; i += step)
        {
            transformPoint(ords[i], ords[i + 1], from, to, xy);
            newOrds[i] = xy[0];
            newOrds[i + 1] = xy[1];
        }
        double[] label = geom.getLabelPointXYZ();
        if (label != null && !Double.isNaN(label[0]))
        {
            transformPoint(label[0], label[1], from, to, xy);
            label = new double[] { xy[0], xy[1], label[2] };
        }
        else
            label = new double[] { Double.NaN, Double.NaN, Double.NaN };
        int gtype = geom.getDimensions() * 1000 + geom.getLRMDimension() * 100 + geom.getType();
        return new JSDOGeometry(gtype, to, label[0], label[1], label[2], geom.getElemInfo(), newOrds);
    }
}
