package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A geometry in the form the streaming writers (GeoJSON, vector tiles) read: the SDO geometry
 * type, SRID, dimension, element info and ordinates, the label point (x, y, z; NaN when not
 * known), the LRS measure dimension and the MBR {minx, miny, maxx, maxy}.
 */
public class SimpleGeometry implements Serializable
{
    public int gtype = 0;
    public int srid = 0;
    public int dim = 2;
    public double x = Double.NaN;
    public double y = Double.NaN;
    public double z = Double.NaN;
    public int[] elemInfo = null;
    public double[] ordinates = null;
    private int linfo = 0;
    private double[] mbr = null;

    public int getGtype() {
        return gtype;
    }

    public void setGtype(int gtype) {
        this.gtype = gtype;
    }

    public int getSrid() {
        return srid;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }

    public int getDim() {
        return dim;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    public void setElemInfo(int[] elemInfo) {
        this.elemInfo = elemInfo;
    }

    public double[] getOrdinates() {
        return ordinates;
    }

    public void setOrdinates(double[] ordinates) {
        this.ordinates = ordinates;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setLinfo(int linfo) {
        this.linfo = linfo;
    }

    public double[] getMbr() {
        return mbr;
    }

    public void setMbr(double[] mbr) {
        this.mbr = mbr;
    }

    /**
     * A point with an orientation: a point element followed by an orientation element
     * (etype 1, interpretation 0).
     */
    public boolean isOrientedPoint() {
        return gtype % 10 == 1 && elemInfo != null && elemInfo.length >= 6
               && elemInfo[1] == 1 && elemInfo[4] == 1 && elemInfo[5] == 0;
    }

    /**
     * A multipoint holding at least one orientation element (etype 1, interpretation 0).
     */
    public boolean isOrientedMultiPoint() {
        if (gtype % 10 != 5 || elemInfo == null) {
            return false;
        }
        for (int i = 2; i < elemInfo.length; i += 3) {
            if (elemInfo[i - 1] == 1 && elemInfo[i] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A polygon made of one optimized rectangle (interpretation 3).
     */
    public boolean isRectangle() {
        return gtype % 10 == 3 && elemInfo != null && elemInfo.length == 3
               && elemInfo[1] % 1000 == 3 && elemInfo[2] == 3;
    }

    /**
     * A polygon made of one circle given by three points (interpretation 4).
     */
    public boolean isCircle() {
        return gtype % 10 == 3 && elemInfo != null && elemInfo.length == 3
               && elemInfo[1] % 1000 == 3 && elemInfo[2] == 4;
    }
}
