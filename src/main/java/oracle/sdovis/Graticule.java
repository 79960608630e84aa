/*
 * Builds graticule line geometries once, in the constructor. It makes meridians at spacing-degree
 * steps out from clon and parallels out from clat, where proj.getParallel supplies each parallel
 * at the given density. Both pole parallels are added, and so is a boundary line if proj supplies
 * one. project passes each meridian and parallel through SRS.proj into res, and get returns that
 * stored array.
 */
package oracle.sdovis;

import java.awt.Color;
import java.util.Vector;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;

/**
 * The graticule generator class.
 * It has information of graticule, such as, the density
 * of the graticule, the longitude/latitude spacing, and the
 * center of the graticule.
 */

public class Graticule
{
  double clon;
  double clat;
  double spacing;
  double density =1.0D;
  Proj proj;
  JSDOGeometry bg;
  JSDOGeometry res[];
  int srid;

  private static StyleColor style = new StyleColor(null,new Color(0x55,0x55,0xCC,140));

  public Graticule(Proj proj,
           double clon,double clat,double spacing,double density,
           int srid)
  {
    this.proj = proj;
    this.clon = clon;
    this.clat = clat;
    // The absolute values make the loops in getGraticule step away from the centre; a negative
    // spacing would make them step toward it.
    this.spacing = Math.abs(spacing);
    this.density = Math.abs(density);
    this.srid = srid;
    getGraticule();
  }

  /**
   * Retrieve all meridians and parallels.
   *
   * @return an array of graticules objs.
   */
  public JSDOGeometry[] get()
  {
    return res;
  }

  private void project(JSDOGeometry[] lmers,JSDOGeometry[] lpars)
  {
    JSDOGeometry[] pmers = new JSDOGeometry[lmers.length];
    JSDOGeometry[] ppars = new JSDOGeometry[lpars.length];

    for(int i=0; i<pmers.length; i++)
    {
      pmers[i] = SRS.proj(lmers[i],proj,srid);
    }
    for(int i=0; i<ppars.length; i++)
    {
      ppars[i] = SRS.proj(lpars[i],proj,srid);
    }
    int len = pmers.length+ppars.length;
    if(bg!=null) len++;
    res = new JSDOGeometry[len];
    for(int i=0; i<pmers.length; i++)
      res[i] = pmers[i];
    for(int i=0; i<ppars.length; i++)
      res[i+pmers.length] = ppars[i];
    // The boundary geometry goes last and is not passed through SRS.proj, unlike the meridians and
    // parallels.
    if(bg!=null)
      res[len-1] = bg;
  }

  public static Style getStyle()
  {
    return style;
  }

  private void getGraticule()
  {
    Vector lmers = new Vector(60);

    lmers.add(getMeridian(clon));
    // Meridians run out to ±360, not ±180. With clon=0 and spacing=30 this gives 0, then 30
    // through 360 (12 lines) and -30 through -360 (12 lines), 25 meridians in all.
    for(double lon=clon+spacing; lon<=360D; lon+=spacing)
    {
      lmers.add(getMeridian(lon));
    }
    for(double lon=clon-spacing; lon>=-360D; lon-=spacing)
    {
      lmers.add(getMeridian(lon));
    }
    Vector lpars = new Vector(60);
    JSDOGeometry pp = getParallel(clat);
    if(pp!=null) lpars.add(pp);
    // Parallels stop strictly short of each pole, and then 90 and -90 are added explicitly. With
    // clat=0 and spacing=30 this gives 0, 30, 60, 90, -30, -60, -90; any latitude for which proj
    // returns null is skipped.
    for(double lat=clat+spacing; lat<90D; lat+=spacing)
    {
      pp = getParallel(lat);
      if(pp!=null) lpars.add(pp);
    }
    pp = getParallel(90D);
    if(pp!=null) lpars.add(pp);
    for(double lat=clat-spacing; lat>-90D; lat-=spacing)
    {
      pp = getParallel(lat);
      if(pp!=null) lpars.add(pp);
    }
    pp = getParallel(-90D);
    if(pp!=null) lpars.add(pp);
    double[] pts = proj.getBoundingGeom();
    if(pts!=null)
    {
      bg = JSDOGeometry.recast(JSDOGeometry.createLinearLineString(pts,2,0));
    }

    project(
      (JSDOGeometry[])lmers.toArray(new JSDOGeometry[lmers.size()]),
      (JSDOGeometry[])lpars.toArray(new JSDOGeometry[lpars.size()])
    );
  }

  private JSDOGeometry getMeridian(double lon)
  {
    CoordArray coords = new CoordArray(400);
    // Each meridian has 181 points at one-degree steps from 90 down to -90 at a fixed longitude.
    for(int i=90; i>=-90; i--)
    {
      coords.add(lon,i);
    }
    return JSDOGeometry.recast(JSDOGeometry.createLinearLineString(coords.getAll(),2,0));
  }

  private JSDOGeometry getParallel(double lat)
  {
    double[] coords = proj.getParallel(lat,density);
    if(coords!=null)
      return JSDOGeometry.recast(JSDOGeometry.createLinearLineString(coords,2,0));
    return null;
  }
}
