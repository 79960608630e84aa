/*
 * Converts geometries between lon/lat and World Mercator by running their coordinates through the
 * coordinate transformer and building a new geometry with the target SRID. Point-only geometries
 * and geometries with an ordinate array take separate paths in transform, and the label point is
 * carried over transformed.
 */
package oracle.sdovis.util;

import oracle.maps.cs.CSTransformer;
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

    private static JSDOGeometry transform(JSDOGeometry geom, int from, int to)
    {
        if (geom == null)
            return null;
        int[] fromTo = { from, to };
        double[] ords = geom.getOrdinatesArray();
        if (ords == null)
        {
            double[] pt = geom.getPoint();
            if (pt == null)
                return geom;
            // Only x and y of the point are transformed and the result is a 2-D point.
            double[] xy = { pt[0], pt[1] };
            CSTransformer.transform(xy, 2, fromTo, null);
            return JSDOGeometry.recast(JGeometry.createPoint(xy, 2, to));
        }
        int step = geom.getDimensions();
        if (step < 2)
            step = 2;
        // Transformed on a copy, so the source geometry's ordinate array is left unchanged.
        double[] newOrds = ords.clone();
        CSTransformer.transform(newOrds, step, fromTo, null);
        double[] label = geom.getLabelPointXYZ();
        // A NaN label means there is none; it stays NaN in the result rather than being
        // transformed.
        if (label != null && !Double.isNaN(label[0]))
        {
            label = new double[] { label[0], label[1], label[2] };
            CSTransformer.transform(label, 3, fromTo, null);
        }
        else
            label = new double[] { Double.NaN, Double.NaN, Double.NaN };
        // The type code is rebuilt from its parts, e.g. a 2-D polygon without LRM gives 2*1000 + 0
        // + 3 = 2003.
        int gtype = geom.getDimensions() * 1000 + geom.getLRMDimension() * 100 + geom.getType();
        return new JSDOGeometry(gtype, to, label[0], label[1], label[2], geom.getElemInfo(), newOrds);
    }
}
