package oracle.sdovis.svg;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.text.Bidi;
import java.util.ArrayList;

import oracle.sdovis.SRS;
import oracle.sdovis.Spheroid;

/**
 * SVGUtil implements utility methods for SVG generation
 * 
 */
public class SVGUtil
{

  private static final double HalfPI = (Math.PI / 2.0);

  /**
   * Identity transform with antialiasing and fractional metrics, so widths do not depend on any
   * display.
   */
  private static FontRenderContext frc = new FontRenderContext(null, true, true);

  /**
   * Get a double string from a double variable, and keep the accuracy for one significance digit
   *  
   * @param d
   * @return 
   *  A double string
   */
  public static String getDoubleString(double d)
  {
    return getDoubleString(d, 1);
  }

  /**
   * Get a double string from a double variable 
   * @param d double value
   * @param precision the number of significant digits after the decimal point
   * @return 
   *  A double string
   */
  public static String getDoubleString(double d, int precision)
  {
    // Integral values drop the fraction: 3.0 gives "3".
    if (precision < 1 || d == (int) d)
      return Integer.toString((int) d);

    String dstr = Double.toString(d);
    int didx = dstr.indexOf('.');
    // NaN, Infinity and exponent forms such as 1.0E-5 have no plain fraction to cut, so they come
    // back unchanged.
    if (didx < 0 || dstr.indexOf('E')>0)
      return dstr;

    // Above 1 in magnitude, precision counts digits after the point. At or below 1 it counts
    // significant digits: 12.3456 with precision 2 gives "12.34", and 0.00345 with precision 1
    // gives "0.003".
    if (Math.abs(d) > 1)
      didx++;
    else
      // find the first significance digit
    {
      didx++;
      while (didx < dstr.length() && dstr.charAt(didx) == '0')
        didx++;
    }

    // Digits are cut, not rounded. A trailing zero or point is dropped, so 2.05 with precision 1
    // gives "2".
    int endIdx = Math.min(didx + precision, dstr.length()) - 1;
    while (dstr.charAt(endIdx) == '0')
      endIdx--;
    if (dstr.charAt(endIdx) == '.')
      endIdx--;
    return dstr.substring(0, endIdx + 1);
  }

  /**
   * Get the intersection points between a rectangle extent and a line segment defined by two points: (llx, lly) and (lx, ly).
   * 
   * @param minX
   *   Minimum X value of the extent. 
   * @param minY
   *   Minimum Y value of the extent.
   * @param maxX
   *   Maximum X value of the extent.
   * @param maxY
   *   Maximum Y value of the extent.
   * @param llx
   *   X-cordinate of the start point of the line segment.
   * @param lly
   *   Y-cordinate of the start point of the line segment.
   * @param lx
   *   X-cordinate of the end point of the line segment.
   * @param ly
   *   Y-cordinate of the end point of the line segment.
   * 
   * @return ArrayList<Point2D>
   *   If the line segment intersects with the extent, array of the intersection points will be returned; otherwise null will be returned.
   */
  public static ArrayList getIntersectionPoints(double minX, double minY,
                                                double maxX, double maxY,
                                                double llx, double lly, double lx,
                                                double ly)
  {
    return getIntersectionPoints(minX, minY, maxX, maxY, llx, lly, lx, ly, true);
  }


  public static ArrayList getIntersectionPoints(double minX, double minY,
                                                double maxX, double maxY,
                                                double llx, double lly, double lx,
                                                double ly, boolean forLineString)
  {
    // A zero-length segment, or one with both ends inside or on the extent, yields null rather
    // than an empty list.
    if (llx == lx && lly == ly)
      return null;

    if (llx >= minX && llx <= maxX && lly >= minY && lly <= maxY &&
        lx >= minX && lx <= maxX && ly >= minY && ly <= maxY)
      return null;

    ArrayList points = new ArrayList(2);

    if (llx == lx)
    {
      if (lx < minX || lx > maxX || (ly > maxY && lly> maxY) || (ly < minY && lly<minY))
        return null;

      if (ly > maxY)
      {
        if (lly < minY)
        {
          points.add(new Point2D.Double(lx, minY));
          points.add(new Point2D.Double(lx, maxY));
        }
        else
          points.add(new Point2D.Double(lx, maxY));
      }
      else if (ly < minY)
      {
        if (lly > maxY)
        {
          points.add(new Point2D.Double(lx, maxY));
          points.add(new Point2D.Double(lx, minY));
        }
        else
          points.add(new Point2D.Double(lx, minY));
      }
      else
      {
        if (lly < minY)
          points.add(new Point2D.Double(lx, minY));
        else if (lly > maxY)
          points.add(new Point2D.Double(lx, maxY));
      }

      return points;
    }

    if (lly == ly)
    {
      if (ly < minY || ly > maxY || (lx > maxX && llx>maxX) || (lx < minX && llx<minX))
        return null;

      if (lx > maxX)
      {
        if (llx < minX)
        {
          points.add(new Point2D.Double(minX, ly));
          points.add(new Point2D.Double(maxX, ly));
        }
        else
          points.add(new Point2D.Double(maxX, ly));
      }
      else if (lx < minX)
      {
        if (llx > maxX)
        {
          points.add(new Point2D.Double(maxX, ly));
          points.add(new Point2D.Double(minX, ly));
        }
        else
          points.add(new Point2D.Double(minX, ly));
      }
      else
      {
        if (llx < minX)
          points.add(new Point2D.Double(minX, ly));
        else if (llx > maxX)
          points.add(new Point2D.Double(maxX, ly));
      }

      return points;
    }

    // The segment is neither vertical nor horizontal here, so the line is y = k*x + b with k
    // finite and non-zero, and both divisions by k below are defined.
    double k = (lly - ly) * 1. / (llx - lx);
    double b = (ly * llx - lly * lx) * 1. / (llx - lx);
    double tmpX1, tmpY1, tmpX2, tmpY2;
    Point2D point1 = null, point2 = null, point=null;

    tmpY1 = k * maxX + b;
    if (tmpY1 <= maxY && tmpY1 >= minY)
    {
      // On a sloped line a Y inside the segment's Y range means the X is inside its X range too,
      // so this keeps only crossings on the segment itself.
      if ((tmpY1 >= lly && tmpY1 <= ly) || (tmpY1 <= lly && tmpY1 >= ly))
      {
        point=new Point2D.Double(maxX, tmpY1);
        // point1 is where the segment enters the extent and point2 where it leaves, judged by
        // which side the start point lies on. Callers get them in that order.
        if (llx > maxX)
          point1 = point;
        else
          point2 = point;
      }
    }

    tmpY2 = k * minX + b;
    if (tmpY2 <= maxY && tmpY2 >= minY)
    {
      if ((tmpY2 >= lly && tmpY2 <= ly) || (tmpY2 <= lly && tmpY2 >= ly))
      {
        point=new Point2D.Double(minX, tmpY2);
        if (llx<minX)
          point1 = point;
        else
          point2 = point;
      }
    }
    
    // Top and bottom edges fill only an empty slot, so a corner already found on a side edge is
    // not added twice.
    if (point1==null||point2==null)
    {
      tmpX1 = (maxY - b) / k;
      if (tmpX1 <= maxX && tmpX1 >= minX)
      {
        if ((tmpX1 >= llx && tmpX1 <= lx) || (tmpX1 <= llx && tmpX1 >= lx))
        {
          if (lly>maxY)
          {
            if (point1==null)
              point1=new Point2D.Double(tmpX1, maxY);
          }
          else
          {
            if (point2==null)
              point2=new Point2D.Double(tmpX1, maxY);
          }
        }
      }

      tmpX2 = (minY - b) / k;
      if (tmpX2 <= maxX && tmpX2 >= minX)
      {
        if ((tmpX2 >= llx && tmpX2 <= lx) || (tmpX2 <= llx && tmpX2 >= lx))
        {
          if (lly<minY)
          {
            if (point1==null)
              point1=new Point2D.Double(tmpX2, minY);
          }
          else
          {
            if (point2==null)
              point2=new Point2D.Double(tmpX2, minY);
          }
        }
      }
    }

    if (point1!=null)
      points.add(point1);
    if (point2!=null)
      points.add(point2);
    
    // An empty list, not null, means no crossing. In polygon mode one marker point may be added
    // instead. Its coordinates are not a crossing: X is 0 or maxX by which side the qualifying
    // vertex lies on.
    if (points.size()==0 && !forLineString)//no intersection points, check there any vertex inside the extent
    {
      if ((llx>maxX && lx>maxX) ||
          (llx<minX && lx<minX) ||
          (lly>maxY && ly>maxY) ||
          (lly<minY && ly<minY))
        return points;
      if (tmpY1<minY&&tmpY2<minY)
      {
        if ((llx<minX&&lly>minY) || (lx<minX&&ly>minY))
          points.add(new Point2D.Double(0., 0.));//0,0 means point is the one inside the extent
        else if ((llx>maxX&&lly>minY) || (lx>maxX&&ly>minY))
          points.add(new Point2D.Double(maxX, 0.));//only cares for Y-values
      }
      else if (tmpY1>maxY&&tmpY2>maxY)
      {
        if ((llx<minX&&lly<maxY) || (lx<minX&&ly<maxY))
          points.add(new Point2D.Double(0., maxY));
        else if ((llx>maxX&&lly<maxY) || (lx>maxX&&ly<maxY))
          points.add(new Point2D.Double(maxX, maxY));
      }
    }       
    
    return points;
  }

  public final static String getJSDistFunction(SRS srs)
  {
    String unit=srs.getUnit();
    boolean geodetic=srs.isGeodetic();
    Spheroid spheroid=srs.getSpheroid();

    // Double concatenation may write exponent form such as 1.0E-4, which JavaScript also reads as
    // a number.
    Double df_=SRS.getDistanceConversionFactor(unit);

    // A projected SRS with an unknown unit, or a geodetic one without a spheroid, gets plain
    // distance with useunit=0.
    if (df_==null &&!geodetic)
      return getNonGeodeticJSDistFunction(null);

    double inMeter=-1.;
    if (geodetic)
    {
      if (spheroid==null)//no spheroid defined, fall back to plain distance
      {
        return getNonGeodeticJSDistFunction(null);
      }
      return getGeodeticJSDistFunction(spheroid.getSemiMajorAxis(), Math.sqrt(1. - spheroid.getEccentricity2()),spheroid.getFlattening());
    }
    else
      return getNonGeodeticJSDistFunction(df_);
  }
  private static String getNonGeodeticJSDistFunction(Double df_)
  {
    StringBuffer sb=new StringBuffer(100);
    if (df_==null)
      sb.append("    var useunit=0;\n");
    else
      sb.append("    var useunit=1;\n");

    sb.append("    function getDistance(x1, y1, x2, y2)\n");
    sb.append("    {\n");
    sb.append("      var x=x2-x1;y=y2-y1;\n");
    sb.append("      var dist=Math.sqrt(x*x+y*y);\n");
    if (df_==null)
      sb.append("      return dist;\n");
    else
      sb.append("      return dist*"+df_.doubleValue()+";\n");
    sb.append("    }\n");
    return sb.toString();
  }
  private static final String getGeodeticJSDistFunction(double smax, double t, double flat)
  {
    // The generated function takes degrees, with x as longitude and y as latitude.
    StringBuffer sb=new StringBuffer(1000);
    sb.append("    var useunit=1;\n");
    
    sb.append("    function getDistance(x1, y1, x2, y2)\n");
    sb.append("    {\n");
    sb.append("      var DEG2RAD=0.017453292519943295,HalfPI=1.5707963267948966;\n");
    sb.append("      x1=x1*DEG2RAD;x2=x2*DEG2RAD;y1=y1*DEG2RAD;y2=y2*DEG2RAD;\n");
    sb.append("      var lamm,phim,dphim,cl,d,ce,cyp,ctp,cx,cy;\n");
    sb.append("      var ct,cd,ca,phi1,phi2;\n");
    sb.append("      var sphim,cphim,sdphim,cdphim,slamm,sd;\n");
    
    sb.append("      if(HalfPI-Math.abs(y1)<1.e-10)\n");
    sb.append("        phi1=y1;\n");
    sb.append("      else\n");
    // t is sqrt(1 - e^2), so this turns geodetic latitude into reduced latitude. The pole guard
    // avoids tan at pi/2.
    sb.append("        phi1=Math.atan("+t+"*Math.tan(y1));\n");

    sb.append("      if(HalfPI-Math.abs(y2)<1.e-10)\n");
    sb.append("        phi2=y2;\n");
    sb.append("      else\n");
    sb.append("        phi2=Math.atan("+t+"*Math.tan(y2));\n");
    sb.append("      phim=(phi1+phi2)/2.;\n");
    sb.append("      dphim=(phi1-phi2)/2.;\n");
    sb.append("      lamm=Math.abs(x1 - x2);\n");

    // Wrapping the longitude gap to at most pi takes the shorter way across the antimeridian.
    sb.append("      if(lamm>Math.PI)\n");
    sb.append("        lamm=2.*Math.PI-lamm;\n");
    sb.append("      lamm/=2.;\n");
    // Coincident points return 0. Near-antipodal or degenerate pairs return -1, because sd or cl
    // would be zero and the divisions below would fail.
    sb.append("      if((lamm<5.e-8||HalfPI-Math.abs(phim)<5.e-8)&&Math.abs(dphim)<5.e-8)\n");
    sb.append("        return 0.;\n");
    sb.append("      else if((HalfPI-lamm<5.e-8&&Math.abs(phim)<5.e-8)||");
    sb.append("HalfPI-Math.abs(dphim)<5.e-8)\n");
    sb.append("        return -1.;\n");

    sb.append("      sphim=Math.sin(phim);\n");
    sb.append("      cphim=Math.cos(phim);\n");
    sb.append("      sdphim=Math.sin(dphim);\n");
    sb.append("      cdphim=Math.cos(dphim);\n");
    sb.append("      slamm=Math.sin(lamm);\n");
    
    sb.append("      cl=sdphim*sdphim+slamm*slamm*(cdphim*cdphim-sphim*sphim);\n");
    sb.append("      d=Math.acos(1.-2.*cl);\n");

    sb.append("      sd=Math.sin(d);\n");
    sb.append("      ce=2.*(1.-2.*cl);\n");
    sb.append("      cyp=2.*sphim*sphim*cdphim*cdphim/(1.-cl);\n");
    sb.append("      ctp=2.*sdphim*sdphim*cphim*cphim/cl;\n");
    sb.append("      cx=cyp+ctp;\n");
    sb.append("      cy=cyp-ctp;\n");

    sb.append("      ct=d/sd;\n");
    sb.append("      cd=4.*ct*ct;\n");
    sb.append("      ca=cd*ce;\n");
    
    // The result is a series in the flattening, in the units of the semi-major axis.
    sb.append("      return "+smax+"*sd*(ct-"+flat+"*(ct*cx-cy)/4.+"+flat+"*"+flat+"*");
    sb.append("(cx*(ca+(ct-(ca-ce)/2.)*cx)-cy*(2.*cd+ce*cy)+cd*cx*cy)/64.);\n");
    sb.append("    }\n");


    return sb.toString();
  }

  /**
   * Encode into JavaScript/SVG compatible UTF.
   * 
   * @param instr
   *   Source string to be encoded.
   * @return JavaScript/SVG compatible UTF string.
   */
  public static String UTFEncode(String instr, boolean escapeQuote)
  {
    if (instr == null)
      return instr;

    StringBuffer sb = new StringBuffer(instr.length());

    for (int i = 0; i < instr.length(); i++)
    {
      char ch = instr.charAt(i);

      // Unsafe characters become decimal references, so "a<b" becomes "a&#60;b". An ampersand that
      // starts an existing &#digits; reference is kept so encoded input is not encoded twice.
      if (!isSafe(ch) || (ch == '&' && !andSignIsPartOfUTFCode(instr, i)))
        sb.append("&#" + (int) ch + ";");
      else
      {
        // The apostrophe passes isSafe, so it is escaped for a JavaScript single-quoted string
        // only when asked. The one-argument form emits it raw.
        if (escapeQuote && ch=='\'')
          sb.append("\\'");
        else
          sb.append(ch);
      }
    }
    return new String(sb);
  }
  
  public static String UTFEncode(String instr)
  {
    if (instr == null)
      return instr;

    StringBuffer sb = new StringBuffer(instr.length());

    boolean beginquote = false;
    for (int i = 0; i < instr.length(); i++)
    {
      char ch = instr.charAt(i);

      if (!isSafe(ch) || (ch == '&' && !andSignIsPartOfUTFCode(instr, i)))
        sb.append("&#" + (int) ch + ";");
      else
        sb.append(ch);
    }
    return new String(sb);
  }

  private static boolean andSignIsPartOfUTFCode(String instr, int i)
  {
    // This needs '&', '#', at least one decimal digit and ';'. Hexadecimal references such as
    // &#x41; are not recognised, so their '&' gets encoded.
    if (instr.length() <= i + 3)
      return false;
    if (instr.charAt(i + 1) != '#')
      return false;
    else
    {
      int j = i + 2;
      for (; j < instr.length() && instr.charAt(j) <= '9' && instr.charAt(j) >= '0'; j++)
        ;

      if (j == i + 2 || j == instr.length() || instr.charAt(j) != ';')
        return false;
      else
        return true;
    }
  }

  private static boolean isSafe(char c)
  {
    return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '&' || c == '-' || c == '_'
        || c == '.' || c == '*' || c == '#'|| c ==' '||c == '\t'|| c==';'||c=='$'||c==','||c==']'||c=='['
        ||c == '\'');
  }

  public static int getStringLength(String s, Font font)
  {
    // A null font gives width 0. The width is truncated to whole units.
    if (font == null)
      return 0;
    char [] chars=s.toCharArray();
    // Bidirectional text needs TextLayout to reorder and shape runs. Other text uses a glyph
    // vector directly.
    if(!Bidi.requiresBidi(chars, 0,chars.length))
    {
      GlyphVector gV = font.createGlyphVector(frc, s);
      return gV != null ? (int) gV.getVisualBounds().getWidth() : 0;
    }
    else
    {
      TextLayout tl=new TextLayout(s,font,frc);
      return (int)tl.getBounds().getWidth();
    }     
  }
}
