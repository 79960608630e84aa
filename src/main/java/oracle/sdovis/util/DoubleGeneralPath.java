package oracle.sdovis.util;

import java.awt.geom.Path2D;

/**
 * A general path kept in double precision (GeneralPath stores floats), for device shapes that
 * must not lose precision.
 */
public class DoubleGeneralPath extends Path2D.Double
{
    public DoubleGeneralPath()
    {
        super();
    }
}
