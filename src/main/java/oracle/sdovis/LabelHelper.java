package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.RectArray;

/** This class defines some helper method to get the available location for
    a label or rectangular text boxs */
public class LabelHelper {

    private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );

    /** Defines the min width of a text box. */
    public static final int MIN_TEXT_BOX_WIDTH = 10;

    /**
     * Edges whose endpoints differ by no more than this many units in both x and y are skipped
     * while walking a polygon path, unless they close the subpath; the start point is then kept,
     * so a run of tiny edges is measured from the same start until one ends far enough away.
     */
    static final int TOLERANCE = 5;

    /**
     * Places the box inside an ellipse by trying a fixed list of candidates in order and taking
     * the first that does not conflict with limitRects: the center, then centers moved left and
     * right by a sixth of the ellipse width, then up and down by a sixth of its height, and, when
     * rotation is allowed and the ellipse is taller than wide, the same pattern for the box turned
     * by -PI/2. Returns null when every candidate fails.
     */
    public static float[] findLoc4RectInEllipse(Shape shp, double width, double height,
                                           RectArray[] limitRects, boolean ignoreGeoCollision, boolean allowRotation,
                                           Rectangle2D deviceView)
    {
        // [0] and [1] are the text origin, for upright text the box's left x and its max-y edge
        // (the bottom when y grows downward); [2] is the rotation in radians.
        float[] result=new float[3];
        // Only an Ellipse2D is accepted; findLoc4RectInPolygon comes here only after an instanceof
        // check, and any other Shape would throw ClassCastException.
        Ellipse2D e=(Ellipse2D)shp;

        // The ellipse's bounding frame; every candidate offset below is a fraction of w or h
        // around the center (cx, cy).
        double cx=e.getCenterX(), cy=e.getCenterY(), w=e.getWidth(), h=e.getHeight();

        // With ignoreGeoCollision the box is centered without testing or reserving space in
        // limitRects, so two such labels may overlap each other.
        if( ignoreGeoCollision )
        {
            result[0]=(float)(cx-width/2);
            result[1]=(float)(cy+height/2);
            result[2]=0f;
            return result;
        }

        // Upright candidates are tried only when the box fits inside the ellipse's bounding frame
        // in both directions.
        if( w>=width && h>=height )
        {
            // Example: an ellipse centered at (100,50) with w=120, h=60 and a 40 by 10 box gives
            // the rectangle x 80..120, y 45..55; if it is free it is reserved and (80, 55) is
            // returned.
            if( !rectConflictsWithRectArrays(limitRects, cx-width/2, cy-height/2, width, height) )
            {
                // Reserving the box before returning is what makes later calls on the same
                // RectArray objects keep clear of this label.
                insertRectIntoRectArrays(limitRects, cx-width/2, cy-height/2, width, height);
                result[0]=(float)(cx-width/2);
                result[1]=(float)(cy+height/2);
                result[2]=0f;
                return result;
            }

            // Moving the box center by w/6 keeps it inside the frame only while half the box width
            // is below w/3: with w=120 and width 40, 20 < 40, so the boxes at x 60..100 and then
            // 100..140 are tried.
            if( w/3>width/2 )
            {
                if( !rectConflictsWithRectArrays(limitRects, cx-w/6-width/2, cy-height/2, width, height) )
                {
                    insertRectIntoRectArrays(limitRects, cx-w/6-width/2, cy-height/2, width, height);
                    result[0]=(float)(cx-w/6-width/2);
                    result[1]=(float)(cy+height/2);
                    result[2]=0f;
                    return result;
                }

                if( !rectConflictsWithRectArrays(limitRects, cx+w/6-width/2, cy-height/2, width, height) )
                {
                    insertRectIntoRectArrays(limitRects, cx+w/6-width/2, cy-height/2, width, height);
                    result[0]=(float)(cx+w/6-width/2);
                    result[1]=(float)(cy+height/2);
                    result[2]=0f;
                    return result;
                }
            }
            // Vertical shifts by h/6 are tried only when the box uses less than 80% of the frame
            // width, leaving room in the narrower upper and lower parts of the ellipse; with h=60
            // the box center moves to cy-10 and then cy+10.
            if( w*0.8>width )
            {
                if( !rectConflictsWithRectArrays(limitRects, cx-width/2, cy-h/6-height/2, width, height) )
                {
                    insertRectIntoRectArrays(limitRects, cx-width/2, cy-h/6-height/2, width, height);
                    result[0]=(float)(cx-width/2);
                    // The returned y is the shifted box's max-y edge, cy - h/6 + height/2,
                    // matching the rectangle reserved just above.
                    result[1]=(float)(cy-h/6+height/2);
                    result[2]=0f;
                    return result;
                }

                if( !rectConflictsWithRectArrays(limitRects, cx-width/2, cy+h/6-height/2, width, height) )
                {
                    insertRectIntoRectArrays(limitRects, cx-width/2, cy+h/6-height/2, width, height);
                    result[0]=(float)(cx-width/2);
                    result[1]=(float)(cy+h/6+height/2);
                    result[2]=0f;
                    return result;
                }
            }
        }

        // Every upright candidate has failed by now, so without rotation there is no place.
        if( !allowRotation)
        {
            return null;
        }

        // Turning is only tried for an ellipse taller than wide whose frame holds the turned box;
        // after the swap width and height describe the turned footprint, so the conflict tests
        // below use them as they stand.
        if( w<h && w>=height && h>=width )
        {
            double tmp=height;
            height=width;
            width=tmp;
            // A rotation of -PI/2 turns text so that, with y growing downward, its baseline runs
            // upward from the returned point and its ascent extends to the left, which is why the
            // returned x is the footprint's right edge.
            float r=(float)(-Math.PI/2);
           
            if( !rectConflictsWithRectArrays(limitRects, cx-width/2, cy-height/2, width, height) )
            {
                insertRectIntoRectArrays(limitRects, cx-width/2, cy-height/2, width, height);
                // Example: center (100,100), w=60, h=160 and an original 80 by 12 box give a 12 by
                // 80 footprint at x 94..106, y 60..140, and (106, 140) is returned.
                result[0]=(float)(cx+width/2);
                result[1]=(float)(cy+height/2);
                result[2]=r;
                return result;
            }

            // height now holds the original box width, so this asks whether the turned box still
            // fits when moved up or down by h/6, mirroring the sideways test for upright boxes.
            if( h/3>height/2 )
            {
                if( !rectConflictsWithRectArrays(limitRects, cx-width/2, cy-h/6-height/2, width, height) )
                {
                    insertRectIntoRectArrays(limitRects, cx-width/2, cy-h/6-height/2, width, height);
                    result[0]=(float)(cx+width/2);
                    result[1]=(float)(cy-h/6+height/2);
                    result[2]=r;
                    return result;
                }

                if( !rectConflictsWithRectArrays(limitRects, cx-width/2, cy+h/6-height/2, width, height) )
                {
                    insertRectIntoRectArrays(limitRects, cx-width/2, cy+h/6-height/2, width, height);
                    result[0]=(float)(cx+width/2);
                    result[1]=(float)(cy+h/6+height/2);
                    result[2]=r;
                    return result;
                }
            }

            // Sideways shifts by w/6 for the turned box; the returned x is again the right edge of
            // the shifted footprint, cx - w/6 + width/2 or cx + w/6 + width/2.
            if( h*0.8>height )
            {
                if( !rectConflictsWithRectArrays(limitRects, cx-w/6-width/2, cy-height/2, width, height) )
                {
                    insertRectIntoRectArrays(limitRects, cx-w/6-width/2, cy-height/2, width, height);
                    result[0]=(float)(cx-w/6+width/2);
                    result[1]=(float)(cy+height/2);
                    result[2]=r;
                    return result;
                }

                if( !rectConflictsWithRectArrays(limitRects, cx+w/6-width/2, cy-height/2, width, height) )
                {
                    insertRectIntoRectArrays(limitRects, cx+w/6-width/2, cy-height/2, width, height);
                    result[0]=(float)(cx+w/6+width/2);
                    result[1]=(float)(cy+height/2);
                    result[2]=r;
                    return result;
                }
            }
        }

        // All turned candidates conflicted, or the ellipse could not hold the turned box at all.
        return null;
    }

    /**
     * Form for a single RectArray with no Graphics2D; it funnels into the array-based search
     * below.
     */
    public static float[] findLoc4RectInPolygon(Shape shp, double width, double height, RectArray limitRects,
                                         boolean ignoreGeoCollision, boolean allowRotation, Rectangle2D deviceView)
    {
        return findLoc4RectInPolygon(null, shp, width, height, limitRects, ignoreGeoCollision,
                                     allowRotation, deviceView);
    }

    /**
     * Wraps the single RectArray in a one-element array; a null limitRects becomes an array
     * holding null, which the conflict and insert helpers skip.
     */
    public static float[] findLoc4RectInPolygon(Graphics2D g2, Shape shp, double width, double height,
                                         RectArray limitRects, boolean ignoreGeoCollision,
                                         boolean allowRotation, Rectangle2D deviceView)
    {
        RectArray[] tmpRectArrayList = new RectArray[1];
        tmpRectArrayList[0] = limitRects;
        return findLoc4RectInPolygon(g2, shp, width, height, tmpRectArrayList, ignoreGeoCollision,
                                     allowRotation, deviceView);
    }

    /**
     * Form without a device view, so candidate boxes get no boundary limit beyond the shape
     * itself.
     */
    public static float[] findLoc4RectInPolygon(Shape shp, double width, double height, RectArray[] limitRects,
                                         boolean ignoreGeoCollision, boolean allowRotation)
    {
        return findLoc4RectInPolygon(null, shp, width, height, limitRects, ignoreGeoCollision, allowRotation, null);
    }

    /**
     * This method tries to find available locations without intersecting
     * the limitRects.
     * @param g2 The Graphics2D to use.
     * @param shp The shape of interest.
     * @param width the width of the rectangle whose left-bottom corner is to be determined.
     * @param height the height of the rectangle.
     * @param limitRects the rectangle array describing the shapes to avoid.
     * @param ignoreGeoCollision If there is no available space avaiable inside the specified
     * shape, system will return a required location outside of the shape if the value of this
     * parameter is true; otherwise, system returns null.
     * @param allowRotation defines if the rectangular text box could be rotated.
     * @param deviceView the rectangle boundary for the rect; null means no limit.
     * @return float[] an array of float: the first two values are the x, and y coordinate
     * of the requested location; the third value is the required rotation angle (in radians) if successful.
     */
    public static float[] findLoc4RectInPolygon(Graphics2D g2, Shape shp, double width, double height,
                                         RectArray[] limitRects, boolean ignoreGeoCollision,
                                         boolean allowRotation, Rectangle2D deviceView)
    {
        // Ellipses use their own fixed candidate list; null is not an instance of Ellipse2D, so a
        // null shape falls through to the null check below.
        if( shp instanceof Ellipse2D)
        {
            return findLoc4RectInEllipse(shp, width, height, limitRects, ignoreGeoCollision,
                                         allowRotation, deviceView);
        }

        // A square box has the same footprint turned or not, so turned candidates would only
        // repeat the upright ones.
        if( width==height )
        {
            allowRotation=false;
        }

        if( shp==null )
        {
            return null;
        }

        float off=5f;
        // Integer bounds of the shape; every grid line below is placed relative to them, and their
        // sides later decide whether horizontal or vertical lines can carry the box.
        Rectangle shpRect=shp.getBounds();

        // The box must fit the bounds upright or turned by 90 degrees, whether or not rotation is
        // allowed; bounds 50 by 200 with a 100 by 20 box fit only turned and pass this test. When
        // neither fits, ignoreGeoCollision yields a box centered on the bounds with no conflict
        // test, otherwise null.
        if( ((shpRect.getWidth()<width) || (shpRect.getHeight()<height)) &&
            ((shpRect.getWidth()<height) || (shpRect.getHeight()<width)) )
        {
            return ignoreGeoCollision?new float[]{(float)(shpRect.getCenterX()-width/2), (float)(shpRect.getCenterY()+height/2), 0f}:null; //the polygon is too small
        }

        // sw and sh, the bounds' width and height, are compared with the box width later to decide
        // whether horizontal lines or vertical lines get crossings at all.
        float sx=(float)shpRect.getCenterX();
        float sy=(float)shpRect.getCenterY();
        float sw=(float)shpRect.getWidth();
        float sh=(float)shpRect.getHeight();

        // Nine vertical grid lines in three triples: the bounds' center and the two quarter
        // points, each followed by its neighbours one box height to the left and right. The order
        // matters, because the first line of each triple is the baseline and the next two are the
        // lines a box beside it must also stay inside.
        int[] xArray={(int)shpRect.getCenterX(),
                       (int)(shpRect.getCenterX()-height),
                       (int)(shpRect.getCenterX()+height),
                       (int)(shpRect.getCenterX()-shpRect.getWidth()/4),
                       (int)(shpRect.getCenterX()-shpRect.getWidth()/4-height),
                       (int)(shpRect.getCenterX()-shpRect.getWidth()/4+height),
                       (int)(shpRect.getCenterX()+shpRect.getWidth()/4),
                       (int)(shpRect.getCenterX()+shpRect.getWidth()/4-height),
                       (int)(shpRect.getCenterX()+shpRect.getWidth()/4+height)
        };
        // Fifteen horizontal lines in five triples: the center, then a sixth and a third of the
        // height above and below, each with neighbours one box height above and below. Example:
        // bounds (0,0,200,100) give main lines at y 50, 33, 66, 16 and 83 after truncation to int.
        int[] yArray={(int)shpRect.getCenterY(),
                       (int)(shpRect.getCenterY()-height),
                       (int)(shpRect.getCenterY()+height),
                       (int)(shpRect.getCenterY()-shpRect.getHeight()/6),
                       (int)(shpRect.getCenterY()-shpRect.getHeight()/6-height),
                       (int)(shpRect.getCenterY()-shpRect.getHeight()/6+height),
                       (int)(shpRect.getCenterY()+shpRect.getHeight()/6),
                       (int)(shpRect.getCenterY()+shpRect.getHeight()/6-height),
                       (int)(shpRect.getCenterY()+shpRect.getHeight()/6+height),
                       (int)(shpRect.getCenterY()-shpRect.getHeight()/3),
                       (int)(shpRect.getCenterY()-shpRect.getHeight()/3-height),
                       (int)(shpRect.getCenterY()-shpRect.getHeight()/3+height),
                       (int)(shpRect.getCenterY()+shpRect.getHeight()/3),
                       (int)(shpRect.getCenterY()+shpRect.getHeight()/3-height),
                       (int)(shpRect.getCenterY()+shpRect.getHeight()/3+height)
        };
        // Eighteen slanted lines in six triples, each described as y = a*x + b: the first nine
        // share slope -h/w, the last nine slope +h/w, so each family runs parallel to one diagonal
        // of the bounds.
        double[] aArray=new double[6*3];
        double[] bArray=new double[6*3];
        for( int i=0; i<9; i++)
        {
            aArray[i]=-shpRect.getHeight()/shpRect.getWidth();
            aArray[9+i]=shpRect.getHeight()/shpRect.getWidth();
        }

        // Two parallel lines whose intercepts differ by height*sqrt(1+a*a) lie exactly one box
        // height apart measured perpendicular to them, so slanted neighbours keep the same spacing
        // as horizontal and vertical ones.
        double offset=height*Math.sqrt(1+aArray[0]*aArray[0]);
        // Intercept that makes the line pass through (minX, minY); adding the bounds' height below
        // makes it pass through (minX, maxY) and (maxX, minY), the diagonal of the -h/w family.
        double boffset=shpRect.getMinY()-aArray[0]*shpRect.getMinX();
        bArray[0]=shpRect.getHeight()+boffset;
        bArray[1]=bArray[0]-offset;
        bArray[2]=bArray[0]+offset;
        // Parallel to that diagonal but shifted by half the bounds' height toward smaller y; entry
        // 6 is shifted the same amount the other way, giving three evenly spaced slanted baselines
        // across the shape.
        bArray[3]=shpRect.getHeight()/2+boffset;
        bArray[4]=bArray[3]-offset;
        bArray[5]=bArray[3]+offset;
        bArray[6]=shpRect.getHeight()*1.5+boffset;
        bArray[7]=bArray[6]-offset;
        bArray[8]=bArray[6]+offset;

        // aArray.length/2 is 9, the first entry of the +h/w family, whose line through (minX,
        // minY) also passes through (maxX, maxY), the other diagonal.
        boffset=shpRect.getMinY()-aArray[aArray.length/2]*shpRect.getMinX();
        bArray[9]=boffset;
        bArray[10]=bArray[9]-offset;
        bArray[11]=bArray[9]+offset;
        bArray[12]=-shpRect.getHeight()/2+boffset;
        bArray[13]=bArray[12]-offset;
        bArray[14]=bArray[12]+offset;
        bArray[15]=shpRect.getHeight()/2+boffset;
        bArray[16]=bArray[15]-offset;
        bArray[17]=bArray[15]+offset;

        int lineNum=xArray.length + yArray.length + aArray.length;
        ArrayList[] intsectArray=new ArrayList[lineNum];
        for( int i=0; i<lineNum; i++)
        {
            // Each list collects PointWithAlpha crossings of one grid line with the shape's edges,
            // in path order until sortPointArray orders them.
            intsectArray[i]=new ArrayList(6);
        }

        PathIterator pi=shp.getPathIterator(null);

        // A path with no segments has no edges to cross any line.
        if( pi.isDone() )
        {
            return null;
        }

        double segcoords[]=new double[6];
        // The first segment's coordinates are taken as the start of the first subpath without
        // checking its type.
        pi.currentSegment(segcoords);
        pi.next();

        // Coordinates are truncated to int, so every crossing test compares integer vertices; (fx,
        // fy) remembers the subpath's first point for SEG_CLOSE.
        int lx=(int)segcoords[0], ly=(int)segcoords[1];
        int fx=lx, fy=ly;

        while( !pi.isDone() )
        {
            int type=0;
            try
            {
                type=pi.currentSegment(segcoords);
            }
            catch( Exception e )
            {
                return null; //shouldn't reach here
            }
           
            pi.next();

            // Only the first coordinate pair of the segment is read, which for a line segment is
            // its endpoint.
            int x=(int)segcoords[0], y=(int)segcoords[1];
            // SEG_CLOSE supplies no coordinates, so its edge runs back to the subpath's first
            // point.
            if( type==PathIterator.SEG_CLOSE )
            {
                x=fx;
                y=fy;
            }

            // A move starts a new subpath: no edge is produced, and both the current and the first
            // point are reset.
            if( type==PathIterator.SEG_MOVETO )
            {
                lx=x;
                ly=y;
                fx=x;
                fy=y;
                continue;
            }

            // segments shorter than the tolerance are skipped without moving the last point
            if( (type==PathIterator.SEG_CLOSE ||
                 !(Math.abs(x-lx)<=TOLERANCE && Math.abs(y-ly)<=TOLERANCE)) &&
                !(x==lx && y==ly))
            {

                // y=ax+b
                double a=0;
                // The slope stays 0 for vertical edges; those take the lx==x branch and never use
                // a or b.
                if(lx-x!=0)
                {
                    a=(double)(y-ly)/(x-lx);
                }
                // Intercept of the edge's line through its start point; for a horizontal edge this
                // is just ly.
                double b=ly-a*lx;

                // Edges split into vertical, horizontal and slanted cases, so no case divides by a
                // zero x difference or a zero slope.
                if( lx==x )
                {
                    //vertical line
                    if( sw>=width )
                    {
                        // horizontal text box
                        for( int j=0; j<yArray.length; j++)
                        {
                            // The inclusive test works whichever way the edge runs; a line passing
                            // exactly through a vertex is recorded here and again by the
                            // neighbouring edge, and getAlphaValue tags both copies so
                            // sortPointArray can tell a crossing from a touch.
                            if( yArray[j]>=ly && yArray[j]<=y ||
                                yArray[j]<=ly && yArray[j]>=y)
                            {
                                // Horizontal lines receive crossings only when the bounds are at
                                // least as wide as the box, since narrower shapes cannot carry
                                // upright text; a vertical edge meets y = yArray[j] at (lx,
                                // yArray[j]).
                                intsectArray[j].add(new PointWithAlpha(lx,yArray[j],
                                    getAlphaValue(x, y, lx, ly, lx, yArray[j], true, false, 0.0, 0.0)));
                            }
                        }

                        for( int j=0; j<xArray.length; j++)
                        {
                            // An edge lying on a vertical grid line contributes both its endpoints
                            // with alpha 1 instead of a single crossing; only the first matching
                            // line takes them.
                            if( xArray[j]==lx )
                            {
                                intsectArray[yArray.length+j].add(new PointWithAlpha(lx, ly, 1));
                                intsectArray[yArray.length+j].add(new PointWithAlpha(x, y, 1));
                                break;
                            }
                        }
                    }
                    // Slanted lines receive crossings only when rotation is allowed; a vertical
                    // edge meets y = a*x + b at x = lx.
                    if( allowRotation )
                    {
                        // rotated text box
                        for( int j=0; j<aArray.length; j++)
                        {
                            double tmpy=aArray[j]*lx+bArray[j];
                            if( tmpy>=ly && tmpy<=y ||
                                tmpy<=ly && tmpy>=y)
                            {
                                intsectArray[xArray.length+yArray.length+j].add(new PointWithAlpha(lx,(int)tmpy,
                                    getAlphaValue(x, y, lx, ly, lx, (int)tmpy, false, false, aArray[j], bArray[j])));
                            }
                        }
                    }
                }
                else if( ly==y )
                {
                    //horizontal line
                    for( int j=0; j<yArray.length; j++)
                    {
                        // A horizontal edge can meet a horizontal grid line only by lying on it,
                        // in which case both endpoints are added with alpha 1.
                        if( yArray[j]==ly)
                        {
                            intsectArray[j].add(new PointWithAlpha(lx,ly, 1));
                            intsectArray[j].add(new PointWithAlpha(x,y, 1));
                            break;
                        }
                    }

                    if( allowRotation )
                    {
                        // Vertical lines carry text turned by -PI/2, so they get crossings only
                        // when rotation is allowed and the bounds are at least as tall as the box
                        // is wide.
                        if( sh>=width )
                        {
                            // vertical text box
                            for( int j=0; j<xArray.length; j++)
                            {
                                if( xArray[j]>=lx && xArray[j]<=x ||
                                    xArray[j]<=lx && xArray[j]>=x)
                                {
                                    intsectArray[yArray.length+j].add(new PointWithAlpha(xArray[j], ly,
                                        getAlphaValue(x, y, lx, ly,xArray[j], ly, false, true, 0.0, 0.0)));
                                }
                            }
                        }
                        for( int j=0; j<aArray.length; j++)
                        {
                            // Solves a*x + b = ly for the slanted line; aArray entries are nonzero
                            // whenever the bounds have a nonzero height.
                            double tmpx=(ly-bArray[j])/aArray[j];
                            if( tmpx>=lx && tmpx<=x ||
                                tmpx<=lx && tmpx>=x )
                            {
                                intsectArray[xArray.length+yArray.length+j].add(
                                    new PointWithAlpha((int)tmpx,ly,
                                    getAlphaValue(x, y, lx, ly,(int)tmpx, ly, false, false, aArray[j], bArray[j])));
                            }
                        }
                    }
                }
                else
                {
                    // normal line
                    for( int j=0; j<yArray.length; j++)
                    {
                        double tmpx;
                        // When the grid line passes exactly through an endpoint, that endpoint's x
                        // is used instead of rounding (yArray[j]-b)/a, so getAlphaValue's exact
                        // integer comparison recognizes the crossing as that endpoint.
                        if( yArray[j]==ly )
                        {
                            tmpx=lx;
                        }
                        else if( yArray[j]==y )
                        {
                            tmpx=x;
                        }
                        else
                        {
                            tmpx=(yArray[j]-b)/a; 
                        }
                        // Crossings with slanted edges are kept only when the bounds are strictly
                        // wider than the box and the solved x lies within the edge's x range.
                        if( sw>width &&
                            (tmpx<=lx && tmpx>=x ||
                             tmpx>=lx && tmpx<=x) )
                        {
                            intsectArray[j].add(new PointWithAlpha((int)tmpx,yArray[j],
                                getAlphaValue(x, y, lx, ly,(int)tmpx, yArray[j], true, false, 0.0, 0.0)));
                        }
                    }
                    if( allowRotation )
                    {
                        for( int j=0; j<xArray.length; j++)
                        {
                            double tmpy;
                            // Same endpoint snapping as above, for vertical grid lines and the
                            // solved y.
                            if( xArray[j]==x )
                            {
                                tmpy=y;
                            }
                            else if( xArray[j]==lx )
                            {
                                tmpy=ly;
                            }
                            else
                            {
                                tmpy=a*xArray[j]+b;
                            }
                            if( sh>width  &&
                                (tmpy<=ly && tmpy>=y ||
                                 tmpy>=ly && tmpy<=y) )
                            {
                                intsectArray[j+yArray.length].add(new PointWithAlpha(xArray[j],(int)tmpy,
                                    getAlphaValue(x, y, lx, ly,xArray[j],(int)tmpy, false, true, 0.0, 0.0)));
                            }
                        }
                        for( int j=0; j<aArray.length; j++)
                        {
                            // Equal slopes would zero the denominator below; the edge's endpoints
                            // are then added with alpha 1 to that slanted line and the loop over
                            // slanted lines ends for this edge.
                            if( a==aArray[j] )
                            {
                                intsectArray[xArray.length + yArray.length + j].add(new PointWithAlpha(lx, ly, 1));
                                intsectArray[xArray.length + yArray.length + j].add(new PointWithAlpha(x, y, 1));
                                break;
                            }

                            // Intersection of y = a*x + b with y = aArray[j]*x + bArray[j]; the
                            // crossing's y is then recomputed from the edge's own line.
                            double tmpx=(b-bArray[j])/(aArray[j]-a);
                            if (tmpx <= x && tmpx >= lx ||
                                tmpx >= x && tmpx <= lx)
                            {
                                intsectArray[xArray.length + yArray.length + j].add(
                                    new PointWithAlpha((int)tmpx, (int)(tmpx * a + b),
                                    getAlphaValue(x, y, lx, ly,(int)tmpx, (int)(tmpx * a + b), false, false, aArray[j], bArray[j])));
                            }
                        }
                    }
                }

                if(type==PathIterator.SEG_CLOSE)
                {
                    lx=(int)segcoords[0];
                    ly=(int)segcoords[1];
                    continue;
                }

                // Only edges that passed the length test advance the start point, so skipped short
                // edges merge into the following one.
                lx=x;
                ly=y;
            }
        }

        // now the intsectArray is constructed

        Point2D pos=null;
        // Rotation in radians for the family of the winning grid line.
        double r=0;

        // Triples are tried in index order, so any upright placement on a horizontal line beats a
        // turned one on a vertical line, and both beat slanted lines; within each group the line
        // through the center comes first.
        for(int i=0; i<intsectArray.length; i+=3)
        {
            pos = findPointInPointArray(g2, intsectArray, i, shpRect, width, height, limitRects,
									ignoreGeoCollision, deviceView);
            if( pos != null )
            {
               
                // The index of the triple's first line identifies its family from the layout of
                // intsectArray.
                if( i<yArray.length )
                {
                        r=0;    // horizontal text
                }
                else if( i<xArray.length+yArray.length )
                {
                        r=-Math.PI/2;	// vertical
                }
                else
                {
                        // Slanted text takes the angle of its line's slope; bounds 200 by 100 give
                        // slopes -0.5 and 0.5, so r is about -0.4636 or 0.4636 radians.
                        r=Math.atan(aArray[i-xArray.length-yArray.length]);
                }

		float[] coords=new float[3];
                coords[0]=(float)pos.getX();
                coords[1]=(float)pos.getY();
                coords[2]=(float)r;

                return coords;
            }
        }

        // When no grid placement works and ignoreGeoCollision is set, the box is centered on the
        // bounds with no conflict test, and nothing is reserved.
        if( ignoreGeoCollision )
        {
            float[] coords=new float[3];
            coords[0]=(float)(shpRect.getCenterX()-width/2);
            coords[1]=(float)(shpRect.getCenterY()+height/2);
            coords[2]=0f;
            // check boundary
            if( deviceView!=null )
            {
                // A device view smaller than the box cannot hold it, so there is no result even
                // with ignoreGeoCollision.
                if( deviceView.getWidth()<width || deviceView.getHeight()<height )
                {
                    return null;
                }
                // The centered coordinates are moved back inside deviceView independently in x and
                // in y.
                if( coords[0]<deviceView.getMinX() )
                {
                    coords[0]=(float)deviceView.getMinX();
                }
                else if( coords[0]+width>deviceView.getMaxX() )
                {
                    coords[0]=(float)(deviceView.getMaxX()-width);
                }

                if( coords[1]<deviceView.getMinY() )
		{
                    coords[1]=(float)deviceView.getMinY();
		}
                else if( coords[1]+height>deviceView.getMaxY() )
		{
                    coords[1]=(float)(deviceView.getMaxY()-height);
                }
            }

            return coords;
        }
      
        // No grid placement and no fallback requested.
        return null;
    }

    /**
     * @param x1 is not the startpoint from which crossing point left side alpha value is counted.
     * @param y1 is not the startpoint either.
     */
    private static int getAlphaValue(int x1, int y1, int x2, int y2, int ix, int iy, boolean isHorizontal, boolean isVertical, 
                               double gridA, double gridB)
    {
        // Alpha is nonzero only when the crossing coincides with one of the edge's integer
        // endpoints; a crossing strictly inside an edge gets 0.
        if (x1 == ix && y1 == iy || x2 == ix && y2 == iy)
        {//the crossing point is one of the endpoints
            // After the swap (x2, y2) is the endpoint away from the crossing, which shows on which
            // side of the grid line the edge continues.
            if (x2 == ix && y2 == iy)
            {//swap so that (x2,y2) is the other endpoint
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
            }
            // Horizontal line: -1 if the edge leaves toward smaller y, else 1. Example: vertex
            // (50,40) on y=40 shared by edges to (30,20) and (70,60) yields -1 and 1, the product
            // is -1 and sortPointArray keeps one point. Edges to (30,20) and (70,30) yield -1
            // twice and both points are dropped, since the line only touches the vertex.
            if (isHorizontal)
            {
               if (y2 < iy)
               {
                   return -1;
               }
               else
               {
                   return 1;
               }
            }
            else if (isVertical)
            {//Vertical line is supmposed to cross a horizontal line with allowRotation to be true
                // Vertical line: the sign tells whether the other endpoint has smaller x than the
                // crossing.
                if (x2 < ix)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
            else
            {
                // Slanted line: the other endpoint's y is compared with the line's y at that
                // endpoint's x.
                if (y2 < gridA * x2 + gridB)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
        // 0 never gives a product of -1 in sortPointArray, so two coinciding mid-edge crossings
        // are both dropped.
        return 0;
    }
    
    /**
     * Finds a location for the text box on the intersection points of the grid line at
     * <code>curIdx</code>, starting with the segment nearest to the center of the area.
     * @param intsectArray the intersection points of all grid lines.
     * @param curIdx the index of the grid line; the two following lines are its neighbours.
     * @param areaShape the bounds of the base shape.
     * @param tw the width of the text box.
     * @param th the height of the text box.
     * @param limitRects an array of <code>RectArray</code> objects.
     * @param deviceView the rectangle boundary for the rect; null means no limit.
     * @return <code>Point2D</code> object.
     */
    private static Point2D findPointInPointArray(Graphics2D g2, ArrayList[] intsectArray, int curIdx, Rectangle areaShape, double tw,
                                                 double th, RectArray[] limitRects, boolean ignoreGeoCollision, Rectangle2D deviceView)
    {
        // pa holds the baseline's crossings; pa1 and pa2 hold those of its two neighbours one box
        // height away, which findPointOnSegment consults through segmentValidInPointArray.
        ArrayList pa = intsectArray[curIdx];
        ArrayList pa1 = intsectArray[curIdx + 1];
        ArrayList pa2 = intsectArray[curIdx + 2];

        // Sorting also removes doubled points in place, so the lists inside intsectArray change;
        // afterwards consecutive pairs from index 0 are read as inside spans.
        sortPointArray(pa);
        sortPointArray(pa1);
        sortPointArray(pa2);
        int centerIdx = -1;
        Point2D result = null;
        if (pa.size() == 0)
        {
            return null;
        }
        double cx=areaShape.getCenterX(), cy=areaShape.getCenterY();
        // Equal first and last x means a vertical line, whose points are ordered by y, so the
        // center is matched on y instead of x.
        if(((PointWithAlpha)pa.get(0)).getX() != ((PointWithAlpha)pa.get(pa.size()-1)).getX()) {
          for (int i = 0; i < pa.size() - 1; i += 2)
          {
              PointWithAlpha p1 = (PointWithAlpha) pa.get(i);
              PointWithAlpha p2 = (PointWithAlpha) pa.get(i + 1);
              // The first span that starts at or beyond the center, or contains it, is chosen;
              // spans are sorted, so earlier ones lie wholly before the center.
              if (p1.getX() >= cx)
              {
                  centerIdx = i;
                  break;
              }
              if(i+1>=pa.size()) {
                centerIdx=i;
                break;
              }
              if (p1.getX() <= cx && p2.getX() >= cx)
              {
                  centerIdx = i;
                  break;
              }
          }
          // If every span lies before the center, the last full pair is used; with 6 points that
          // is index 4.
          if(centerIdx<0)
              centerIdx=((pa.size()-2)/2)*2;
        }
        else {
              for (int i = 0; i < pa.size() - 1; i += 2)
              {
                  PointWithAlpha p1 = (PointWithAlpha) pa.get(i);
                  PointWithAlpha p2 = (PointWithAlpha) pa.get(i + 1);
                  if (p1.getY() >= cy)
                  {
                      centerIdx = i;
                      break;
                  }
                  if(i+1>=pa.size()) {
                    centerIdx=i;
                    break;
                  }
                  if (p1.getY() <= cy && p2.getY() >= cy)
                  {
                      centerIdx = i;
                      break;
                  }
              }
              if(centerIdx<0)
                  centerIdx=((pa.size()-2)/2)*2;
        }

        // Only a one-point list gets here: centerIdx is ((1-2)/2)*2 = 0 under Java's truncating
        // division, becomes -2, and both loops below are skipped, so null is returned.
        if (centerIdx == pa.size() - 1)
        {
            centerIdx -= 2;
        }

        // Spans are tried from the center one toward smaller coordinates first, then the spans
        // beyond it, so placements near the middle of the shape win.
        for (int i = centerIdx; i >= 0; i -= 2)
        {
            result = findPointOnSegment((PointWithAlpha) pa.get(i),
                                        (PointWithAlpha) pa.get(i + 1),
                                        pa1, pa2, tw, th, intsectArray, limitRects, ignoreGeoCollision,
                                        deviceView);
            if (result != null)
            {
                return result;
            }
        }

        for (int i = centerIdx + 2; i < pa.size() - 1; i += 2)
        {
            result = findPointOnSegment((PointWithAlpha) pa.get(i),
                                        (PointWithAlpha) pa.get(i + 1),
                                        pa1, pa2, tw, th, intsectArray, limitRects, ignoreGeoCollision,
                                        deviceView);
            if (result != null)
            {
                return result;
            }
        }

        return result;
    }

    /**
     * Here the pa has to have all the other two points and should be cleaned one by one.
     * @param x the left-bottom corner of the text box.
     * @param y the left-bottom corner of the text box.
     */
    private static boolean segmentValidInPointArray(ArrayList pa, double x, double y, double tw)
    {
        // pa is a sorted neighbour-line list read as inside spans; the method answers whether a
        // box side starting at (x, y) and running tw along that line stays within one span.
        if (pa.size() < 2)
        {
            return false; //This should never happen for polygons
        }
        PointWithAlpha p1 = (PointWithAlpha) pa.get(0);
        PointWithAlpha p2 = (PointWithAlpha) pa.get(pa.size() - 1);

        if (p1.getX() == p2.getX() && p1.getY() == p2.getY())
        {
            return false; //This should never happen for polygons
        }
        // Equal x at both ends means a vertical neighbour, so spans are compared on y; otherwise
        // on x, with the room left measured as a distance to the span's end.
        if (p1.getX() - p2.getX() == 0)
        {
            for (int i = 0; i < pa.size() - 1; i += 2)
            {
                p1 = (PointWithAlpha) pa.get(i);
                p2 = (PointWithAlpha) pa.get(i + 1);

                // Spans are sorted, so once one starts past y no later span can contain it.
                if (p1.getY() > y)
                {
                    return false;
                }
                // Example: span y 20..150 with y=40 and tw=80 gives 150-40 = 110 > 80, so the box
                // side fits.
                if (y >= p1.getY() && y <= p2.getY() && (p2.getY() - y) > tw)
                {
                    return true;
                }
            }
        }
        else
        {
            for (int i = 0; i < pa.size() - 1; i += 2)
            {
                p1 = (PointWithAlpha) pa.get(i);
                p2 = (PointWithAlpha) pa.get(i + 1);

                if (p1.getX() > x)
                {
                    return false;
                }
                // The distance from (x, y) to the span's end must exceed tw; span (10,40) to
                // (200,40) with x=120 and tw=60 gives 80 > 60.
                if (x >= p1.getX() && x <= p2.getX() &&
                    ( (x - p2.getX()) * (x - p2.getX()) +
                     (y - p2.getY()) * (y - p2.getY())) > tw * tw)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /** Tests if a rectangle intersects with the specified rect array <code>RectArray</code>.  */
    public static boolean rectConflictsWithRectArrays(RectArray[] limitRects, Rectangle2D rect)
    {
        // A null array means no limits, so nothing conflicts.
        if (limitRects == null)
        {
            return false;
        }

         for( int i=0; i<limitRects.length; i++)
         {
            // Null entries are skipped; the first RectArray reporting a conflict decides.
            if ( limitRects[i]!=null && limitRects[i].conflicts ( rect ))
            {
                return true;
            }
        }
        return false;
    }

    /** Tests if a rectangle intersects with the specified rect array <code>RectArray</code>.  */
    public static boolean rectConflictsWithRectArrays(RectArray[] limitRects, double x, double y, double width, double height)
    {
        if (limitRects == null)
        {
            return false;
        }

         for( int i=0; i<limitRects.length; i++)
         {
            if ( limitRects[i]!=null && limitRects[i].conflicts ( x, y, width, height))
            {
                return true;
            }
        }
        return false;
    }

    /** Insert a rectangle into the specified rect array <code>RectArray</code>  */
    public static void insertRectIntoRectArrays (RectArray[] limitRects, Rectangle2D rect)
    {
        if (limitRects == null)
        {
            return;
        }
         // The rectangle goes into every non-null RectArray, so a later test against any of them
         // sees it.
         for( int i=0; i<limitRects.length; i++)
         {
            if(limitRects[i] != null )
                limitRects[i].insert ( rect );
        }
    }

    /** Insert a rectangle into the specified rect array <code>RectArray</code>  */
    public static void insertRectIntoRectArrays (RectArray[] limitRects, double x, double y,
        double width, double height)
    {
        if (limitRects == null)
        {
            return;
        }
         for( int i=0; i<limitRects.length; i++)
         {
            if(limitRects[i] != null )
                limitRects[i].insert ( x, y, width, height );
        }
    }

    /**
     * Tries candidate boxes along the span p1..p2 of a baseline, on both sides of it, first
     * centered and then at more positions when the span is long. The first candidate that lies in
     * deviceView, whose far side stays inside the neighbour's span (pa1 for one side, pa2 for the
     * other) and that misses limitRects is reserved and its text origin returned. If none is free
     * and ignoreGeoCollision is set, the first candidate that failed only on a conflict is
     * reserved and returned anyway.
     */
    private static Point2D.Double findPointOnSegment(PointWithAlpha p1,
        PointWithAlpha p2, ArrayList pa1, ArrayList pa2,
        double tw, double th, ArrayList[] intsectArray,
        RectArray[] limitRects, boolean ignoreGeoCollision, Rectangle2D deviceView)
    {
        Point2D.Double result = null;
        double length = 0;
        double rx=0, ry=0;
        double fx=0, fy=0;
        // Set by the first candidate that is in place but conflicts; (fx, fy) is the origin to
        // return for it and (rx, ry) the corner of the rectangle to reserve.
        boolean foundRegardLessConfict=false;

        // Same x at both ends: a span on a vertical line, so the box is turned by -PI/2 and takes
        // th horizontally and tw vertically.
        if (p1.getX() == p2.getX())
        {
            length = p2.getY() - p1.getY();
            if (length > tw)
            {
                // x is one box height left of the line, where the first neighbour line lies, and y
                // centers the box on the span. Example: span y 20..220 at x=100 with tw=60, th=12
                // gives x=88, y=90, the rectangle 88..100 by 90..150 and origin (100, 150).
                double x = p1.getX() - th;
                double y = p1.getY() + (length - tw) / 2;

                if (segmentValidInPointArray(pa1, x, y, tw))
                {
                    Rectangle2D.Double rect=new Rectangle2D.Double(x, y, th, tw);
                    // The box must lie inside deviceView when one is given and miss every limit
                    // rectangle.
                    if((deviceView==null || deviceView.contains(rect))&&!rectConflictsWithRectArrays (limitRects, rect))
                    {
                        insertRectIntoRectArrays (limitRects, rect);
                        // The origin is the box's right edge at its max y, matching the -PI/2
                        // rotation chosen by the caller.
                        return new Point2D.Double (x + th, y + tw);
                    }
                    else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                    {
                        // Recorded only once, so the fallback is the earliest in-place candidate.
                        foundRegardLessConfict=true;
                        fx=x; fy=y+tw;
                        rx=x; ry=y;
                    }
                }
                // Right-hand box between the line and its right neighbour; a vertical list makes
                // segmentValidInPointArray read only y, so passing x rather than x+th gives the
                // same answer.
                if (segmentValidInPointArray(pa2, x, y, tw))
                {
                    Rectangle2D.Double rect=new Rectangle2D.Double(x + th, y, th, tw);
                    if((deviceView==null || deviceView.contains(rect)) && !rectConflictsWithRectArrays(limitRects, x + th, y, th, tw))
                    {
                        insertRectIntoRectArrays(limitRects, x + th, y, th, tw);
                        return new Point2D.Double(x + th + th, y + tw);
                    }
                    else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                    {
                        foundRegardLessConfict=true;
                        fx=x+th; fy=y+tw;
                        rx=x+th; ry=y;
                    }
                }
                // Spans longer than twice the box also get boxes centered at a quarter and three
                // quarters; for span 20..220 and tw=60, y = 20 + (100-60)/2 = 40, a box centered
                // at y 70.
                if (length > tw * 2)
                {
                    y = p1.getY() + (length / 2 - tw) / 2;
                    Rectangle2D.Double rect=new Rectangle2D.Double(x, y, th, tw);
                    if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa1, x, y, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x, y, th, tw))
                        {
                            insertRectIntoRectArrays(limitRects, x, y, th, tw);
                            return new Point2D.Double(x + th, y + tw);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y+tw;
                            rx=x; ry=y;
                        }
                    }
                    rect=new Rectangle2D.Double(x + th, y, th, tw);
                    if((deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa2, x, y, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x + th, y, th, tw))
                        {
                            insertRectIntoRectArrays(limitRects, x + th, y, th, tw);
                            return new Point2D.Double(x + th + th, y + tw);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x+th; fy=y+tw;
                            rx=x+th; ry=y;
                        }
                    }


                    // Box centered at three quarters of the span; for the same example y = 20 +
                    // (300-60)/2 = 140, centered at 170.
                    y = p1.getY() + (3 * length / 2 - tw) / 2;
                    rect=new Rectangle2D.Double(x, y, th, tw);
                    if((deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa1, x, y, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x, y, th,
                                                     tw))
                        {
                            insertRectIntoRectArrays(limitRects, x, y, th, tw);
                            return new Point2D.Double(x + th, y + tw);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y+tw;
                            rx=x; ry=y;
                        }
                    }
                    rect=new Rectangle2D.Double(x + th, y, th, tw);
                    if((deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa2, x, y, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x + th, y, th, tw))
                        {
                            insertRectIntoRectArrays(limitRects, x + th, y, th, tw);
                            return new Point2D.Double(x + th + th, y + tw);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x+th; fy=y+tw;
                            rx=x+th; ry=y;
                        }
                    }
                }
            }
            // The fallback rectangle is reserved as (rx, ry, tw, th), so the sizes are swapped to
            // match the turned box's horizontal th and vertical tw.
            double tmp = tw;
            tw = th;
            th = tmp;
        }
        else if (p1.getY() == p2.getY())
        {
            // Horizontal span: upright text whose box sits above the line, toward smaller y, or
            // below it.
            length = p2.getX() - p1.getX();

            if (length > tw)
            {
                // Example: span x 0..300 on y=100 with tw=60, th=12 gives x=120 and y=88; the
                // first box is 120..180 by 88..100 and returns (120, 100), its lower-left corner
                // on the baseline.
                double x = p1.getX() + (length - tw) / 2;
                double y = p1.getY() - th;

                Rectangle2D.Double rect=new Rectangle2D.Double(x, y, tw, th);
                if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa1, x, y, tw))
                {
                    if (!rectConflictsWithRectArrays(limitRects, x, y, tw, th))
                    {
                        insertRectIntoRectArrays(limitRects, x, y, tw, th);
                        return new Point2D.Double(x, y + th);
                    }
                    else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                    {
                        foundRegardLessConfict=true;
                        fx=x; fy=y;
                        rx=x; ry=y;
                    }
                }
                // The second box lies below the baseline, reaching the lower neighbour line, so
                // its origin is one height further down.
                rect=new Rectangle2D.Double(x, y + th, tw, th);
                if ( (deviceView==null || deviceView.contains(rect)) &&segmentValidInPointArray(pa2, x, y + th, tw))
                {
                    if (!rectConflictsWithRectArrays(limitRects, x, y + th, tw, th))
                    {
                        insertRectIntoRectArrays(limitRects, x, y + th, tw, th);
                        return new Point2D.Double(x, y + th + th);
                    }
                    else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                    {
                        foundRegardLessConfict=true;
                        fx=x; fy=y+th;
                        rx=x; ry=y+th;
                    }
                }
                // Spans longer than 1.5 box widths also try boxes centered at a third and two
                // thirds; for the example, x = 100-30 = 70 and 200-30 = 170.
                if (length > tw * 1.5)
                {
                    x = p1.getX() + (length / 3 - tw / 2);
                    rect=new Rectangle2D.Double(x, y, tw, th);
                    if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa1, x, y, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x, y, tw, th))
                        {
                            insertRectIntoRectArrays(limitRects, x, y, tw, th);
                            return new Point2D.Double(x, y + th);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y;
                            rx=x; ry=y;
                        }
                    }
                    rect=new Rectangle2D.Double(x, y + th, tw, th);
                    if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa2, x, y + th, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x, y + th, tw, th))
                        {
                            insertRectIntoRectArrays(limitRects, x, y + th, tw, th);
                            return new Point2D.Double(x, y + th + th);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y+th;
                            rx=x; ry=y+th;
                        }
                    }

                    x = p1.getX() + (2 * length / 3 - tw / 2);
                    rect=new Rectangle2D.Double(x, y, tw, th);
                    if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa1, x, y, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x, y, tw,
                                                     th))
                        {
                            insertRectIntoRectArrays(limitRects, x, y, tw, th);
                            return new Point2D.Double(x, y + th);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y;
                            rx=x; ry=y;
                        }
                    }
                    rect=new Rectangle2D.Double(x, y + th, tw, th);
                    if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa2, x, y + th, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x,
                                                     y + th, tw, th))
                        {
                            insertRectIntoRectArrays(limitRects, x, y + th, tw,
                                                 th);
                            return new Point2D.Double(x, y + th + th);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y+th;
                            rx=x; ry=y+th;
                        }
                    }
                }
                // Spans longer than three box widths also try a sixth and five sixths; for the
                // example, x = 50-30 = 20 and 250-30 = 220.
                if (length > tw * 3)
                {
                    x = p1.getX() + (length / 6 - tw / 2);
                    rect=new Rectangle2D.Double(x, y, tw, th);
                    if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa1, x, y, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x, y, tw,
                                                     th))
                        {
                            insertRectIntoRectArrays(limitRects, x, y, tw, th);
                            return new Point2D.Double(x, y + th);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y;
                            rx=x; ry=y;
                        }
                    }
                    rect=new Rectangle2D.Double(x, y + th, tw, th);
                    if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa2, x, y + th, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x,
                                                     y + th, tw, th))
                        {
                            insertRectIntoRectArrays(limitRects, x, y + th, tw,
                                                 th);
                            return new Point2D.Double(x, y + th + th);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y+th;
                            rx=x; ry=y+th;
                        }
                    }

                    x = p1.getX() + (5 * length / 6 - tw / 2);
                    rect=new Rectangle2D.Double(x, y, tw, th);
                    if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa1, x, y, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x, y, tw,
                                                     th))
                        {
                            insertRectIntoRectArrays(limitRects, x, y, tw, th);
                            return new Point2D.Double(x, y + th);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y;
                            rx=x; ry=y;
                        }
                    }
                    rect=new Rectangle2D.Double(x, y + th, tw, th);
                    if( (deviceView==null || deviceView.contains(rect)) && segmentValidInPointArray(pa2, x, y + th, tw)){
                        if (!rectConflictsWithRectArrays(limitRects, x,
                                                     y + th, tw, th))
                        {
                            insertRectIntoRectArrays(limitRects, x, y + th, tw,
                                                 th);
                            return new Point2D.Double(x, y + th + th);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict && (deviceView==null || deviceView.contains(rect)))
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y+th;
                            rx=x; ry=y+th;
                        }
                    }
                }
            }
        }
        else
        {
            // Slanted span: text runs along the line at its angle, and each candidate is the piece
            // from (x, y) to (x2, y2), of length tw, on or beside the baseline.
            length = Math.sqrt( (p2.getX() - p1.getX()) * (p2.getX() - p1.getX()) +
                               (p2.getY() - p1.getY()) * (p2.getY() - p1.getY()));

            if (length > tw)
            {
                // belta is the line's angle; its cos and sin turn the box height into a
                // perpendicular offset.
                double belta = Math.atan(1 *
                                        (p2.getY() - p1.getY()) /
                                        (p2.getX() - p1.getX()));
                double cos = Math.cos(belta);
                double sin = Math.sin(belta);

                // rw and rh form an axis-aligned size used only when reserving a fallback
                // rectangle for a conflicting slanted box.
                double rw = 1 * cos * (tw + th);
                double rh = 1 * Math.abs(sin * (tw + th));
                // (x + xoffset, y - yoffset) lies one box height from (x, y) perpendicular to the
                // line, on the first neighbour line, the side toward which text turned by belta
                // extends its ascent when y grows downward.
                double xoffset = 1 * sin * th;
                double yoffset = 1 * cos * th;
                // (x, y) starts a length-tw piece centered on the span and (x2, y2) ends it; span
                // (0,0) to (80,60), length 100, with tw=40 gives (24,18) and (56,42).
                double x = p1.getX() + 1 * (length - tw) *
                    (p2.getX() - p1.getX()) / (2 * length);
                double y = p1.getY() + 1 * (length - tw) *
                    (p2.getY() - p1.getY()) / (2 * length);
                double x2 = p1.getX() + 1 * (length + tw) *
                    (p2.getX() - p1.getX()) / (2 * length);
                double y2 = p1.getY() + 1 * (length + tw) *
                    (p2.getY() - p1.getY()) / (2 * length);

                // Both ends must lie in deviceView, and the neighbour line must hold the piece
                // shifted one height perpendicular.
                if( (deviceView==null || deviceView.contains(x, y) && deviceView.contains(x2, y2)) && segmentValidInPointArray(pa1, x + xoffset, y - yoffset, tw))
                {
                    // lineConflictsWithRectArray reserves the strips covering the band when it
                    // finds no conflict, so no separate insert is done before returning.
                    if (!lineConflictsWithRectArray(limitRects, x, y, x2, y2, th))
                    {
                        // The origin is the start of the piece on the grid line itself.
                        return new Point2D.Double(x, y);
                    }
                    else if(ignoreGeoCollision && !foundRegardLessConfict)
                    {
                        foundRegardLessConfict=true;
                        fx=x; fy=y;
                        // For the fallback rectangle the corner's y is y itself when sin > 0, that
                        // is when y grows with x, and y - rh otherwise.
                        rx=x; ry=sin>0?y:(y-rh);
                    }
                }
                // Second side: the baseline moves one height the other way, so the box lies
                // between it and the main line and ends at the second neighbour.
                if( (deviceView==null || deviceView.contains(x - xoffset, y + yoffset) && deviceView.contains(x2 - xoffset, y2 + yoffset)) &&
                   segmentValidInPointArray(pa2, x - xoffset, y + yoffset, tw))
                {
                    if (!lineConflictsWithRectArray(limitRects, x - xoffset, 
                        y + yoffset, x2 - xoffset, y2 + yoffset, th))
                    {
                        return new Point2D.Double(x - xoffset, y + yoffset);
                    }
                    else if(ignoreGeoCollision && !foundRegardLessConfict)
                    {
                        foundRegardLessConfict=true;
                        fx=x-xoffset; fy=y+yoffset;
                        rx=fx; ry=(sin>0?y:(y-rh))+yoffset;
                    }
                }

                // Long spans also try pieces centered at a quarter and three quarters; in the
                // example (length/2 - tw)/2 = 5 along the line gives (4,3) to (36,27).
                if (length > tw * 2)
                {
                    x = p1.getX() + 1 * (length / 2 - tw) *
                        (p2.getX() - p1.getX()) / (2 * length);
                    y = p1.getY() + 1 * (length / 2 - tw) *
                        (p2.getY() - p1.getY()) / (2 * length);
                    x2 = p1.getX() + 1 * (length / 2 + tw) *
                        (p2.getX() - p1.getX()) / (2 * length);
                    y2 = p1.getY() + 1 * (length / 2 + tw) *
                        (p2.getY() - p1.getY()) / (2 * length);
                    if( (deviceView==null || deviceView.contains(x, y) && deviceView.contains(x2, y2)) && segmentValidInPointArray(pa1, x + xoffset, y - yoffset, tw))
                    {
                        if (!lineConflictsWithRectArray(limitRects, x, y, x2, y2, th))
                        {
                            return new Point2D.Double(x, y);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict)
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y;
                            rx=x; ry=sin>0?y:(y-rh);
                        }
                    }
                    if((deviceView==null || deviceView.contains(x - xoffset, y + yoffset) && deviceView.contains(x2 - xoffset, y2 + yoffset)) && 
                        segmentValidInPointArray(pa2, x - xoffset, y + yoffset, tw))
                    {
                        if (!lineConflictsWithRectArray(limitRects, x - xoffset, 
                            y + yoffset, x2 - xoffset, y2 + yoffset, th))
                        {
                            return new Point2D.Double(x - xoffset, y + yoffset);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict)
                        {
                            foundRegardLessConfict=true;
                            fx=x-xoffset; fy=y+yoffset;
                            rx=fx; ry=(sin>0?y:(y-rh))+yoffset;
                        }
                    }

                    x = p1.getX() + 1 * (3 * length / 2 - tw) *
                        (p2.getX() - p1.getX()) / (2 * length);
                    y = p1.getY() + 1 * (3 * length / 2 - tw) *
                        (p2.getY() - p1.getY()) / (2 * length);
                    x2 = p1.getX() + 1 * (3 * length / 2 + tw) *
                        (p2.getX() - p1.getX()) / (2 * length);
                    y2 = p1.getY() + 1 * (3 * length / 2 + tw) *
                        (p2.getY() - p1.getY()) / (2 * length);
                    if((deviceView==null || deviceView.contains(x, y) && deviceView.contains(x2, y2))  && segmentValidInPointArray(pa1, x + xoffset, y - yoffset, tw))
                    {
                        if (!lineConflictsWithRectArray(limitRects, x, y, x2, y2, th))
                        {
                            return new Point2D.Double(x, y);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict)
                        {
                            foundRegardLessConfict=true;
                            fx=x; fy=y;
                            rx=x; ry=sin>0?y:(y-rh);
                        }
                    }
                    if( (deviceView==null || deviceView.contains(x - xoffset, y + yoffset) && deviceView.contains(x2 - xoffset, y2 + yoffset)) && 
                        segmentValidInPointArray(pa2, x - xoffset, y + yoffset, tw))
                    {
                        if (!lineConflictsWithRectArray(limitRects, x - xoffset, 
                            y + yoffset, x2 - xoffset, y2 + yoffset, th))
                        {
                            return new Point2D.Double(x - xoffset, y + yoffset);
                        }
                        else if(ignoreGeoCollision && !foundRegardLessConfict)
                        {
                            foundRegardLessConfict=true;
                            fx=x-xoffset; fy=y+yoffset;
                            rx=fx; ry=(sin>0?y:(y-rh))+yoffset;
                        }
                    }
                }
                // From here tw and th hold the axis-aligned size rw by rh for the fallback
                // rectangle.
                tw = rw;
                th = rh;
            }
        }

        // Fallback: reserve the first in-place but conflicting box and return its origin despite
        // the overlap; otherwise result is still null.
        if(ignoreGeoCollision && foundRegardLessConfict )
        {
            insertRectIntoRectArrays (limitRects, rx, ry, tw, th);
            return new Point2D.Double(fx, fy);
        }
        else
            return result;
    }


    /**
     * Sort all points according the x coordinates. It also delete those are not seen in the
     * shape or just in the middle of a line segment.
     */
    private static void sortPointArray(ArrayList pa)
    {
        // Bubble sort by x, then by y for equal x, so points on a vertical line come out ordered
        // by y.
        boolean switched = true;
        while (switched)
        {
            switched = false;
            for (int j = 0; j < pa.size() - 1; j++)
            {
                PointWithAlpha p1 = (PointWithAlpha) pa.get(j);
                PointWithAlpha p2 = (PointWithAlpha) pa.get(j + 1);

                if (p1.getX() > p2.getX())
                {
                    pa.set(j, p2);
                    pa.set(j + 1, p1);
                    switched = true;
                }
                else if (p1.getX() == p2.getX() && p1.getY() > p2.getY())
                {
                    pa.set(j, p2);
                    pa.set(j + 1, p1);
                    switched = true;
                }
            }
        }
        // Coinciding neighbours after sorting are two records of one point, such as a vertex met
        // by two edges.
        for (int i = 0; i < pa.size() - 1; )
        {
            PointWithAlpha p1 = (PointWithAlpha) pa.get(i);
            PointWithAlpha p2 = (PointWithAlpha) pa.get(i + 1);

            if (p1.getY() == p2.getY() && p1.getX() == p2.getX())
            {
                // Opposite alphas mean the edges leave to opposite sides of the line, a real
                // crossing, so one copy stays; any other product, including 0, means a touch or a
                // collinear join and both copies go. Removing at i without advancing re-checks the
                // new pair at i.
                if (p1.getAlpha() * p2.getAlpha() == -1)
                {
                    pa.remove(i);
                }
                else
                {
                    pa.remove(i);
                    pa.remove(i);
                }
            }
            else
            {
                i++;
            }
        }
    }

    /**
     * get an ArrayList filled with rectArray. All the rectangles have the same width <code>width</code>.
     * The total bounding rectangle has the inclination angle as the line y1-y2 has.
     * @param limitRects Array of <code>RectArray</code> object.
     */
    public static ArrayList getBoundingRectsWithoutConflicts(
        RectArray limitRects, double x1, double y1, double x2, double y2,
        double width)
    {
        // Single RectArray form; wraps it in a one-element array like the findLoc4RectInPolygon
        // overload.
        RectArray[] tmpRectArrayList = new RectArray[1];
        tmpRectArrayList[0] = limitRects;
        return getBoundingRectsWithoutConflicts(tmpRectArrayList, x1, y1, x2,
                                                y2, width);
    }

    /**
     * get an ArrayList filled with rectArray. All the rectangles have the same width <code>width</code>.
     * The total bounding rectangle has the inclination angle as the line y1-y2 has.
     * @param limitRects Array of <code>RectArray</code> to define the restricting area.
     */
    public static ArrayList getBoundingRectsWithoutConflicts(
        RectArray[] limitRects, double x1, double y1, double x2, double y2,
        double width)
    {
        // A vertical segment needs one rectangle of the given width on its smaller-x side.
        if (x1 == x2)
        {
            Rectangle2D.Double rect = new Rectangle2D.Double(x1 - width,
                Math.min(y1, y2), width, Math.abs(y2 - y1));
            if (rectConflictsWithRectArrays(limitRects, rect))
            {
                return null;
            }
            ArrayList result = new ArrayList(1);
            result.add(rect);
            return result;
        }
        else if (y1 == y2)
        {
            // A horizontal segment needs one rectangle of the given width above it, toward smaller
            // y.
            Rectangle2D.Double rect = new Rectangle2D.Double(Math.min(x1, x2),
                y1 - width, Math.abs(x2 - x1), width);
            if (rectConflictsWithRectArrays(limitRects, rect))
            {
                return null;
            }
            ArrayList result = new ArrayList(1);
            result.add(rect);
            return result;
        }

        double xlen = Math.abs(x2 - x1);
        double ylen = Math.abs(y2 - y1);
        double len = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
      
        // For a slanted segment, the band between the segment's line and a parallel line one width
        // away is covered by a row of axis-aligned strips.
        double a = 1.0 * (y2 - y1) / (x2 - x1); //above line equation: y=ax (+-) c1
        // xoff and yoff split the width into x and y parts perpendicular to the segment: width
        // times |sin| and |cos| of its angle.
        double xoff = width * ylen / len;
        double yoff = width * xlen / len;

        // Intercept of the line through both endpoints.
        double b1 = (1.0 * y1 * x2 - x1 * y2) / (x2 - x1);
        double b2;

        if (x1 < x2)
        {
            b2 = b1;
            // width*len/xlen is the vertical gap between two parallel lines one width apart; here
            // b2 keeps the original line and b1 becomes the parallel line above it.
            b1 -= (width * len / xlen);
            if (y1 < y2)
            {
                x1 += xoff;
                y1 -= yoff;
                x2 += xoff;
                y2 -= yoff;
            }
            else
            {
                x1 -= xoff;
                y1 -= yoff;
                x2 -= xoff;
                y2 -= yoff;
            }
        }
        else
        {
            // Segments given right to left keep b1 as the original line and put b2 one width below
            // it.
            b2 = b1 + (width * len / xlen);
        }

        // Endpoints are reordered so (x1, y1) has the smaller y; the strip walk then runs from
        // there toward x2.
        if (y1 > y2)
        {
            double tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
        }

        // Strips are at least MIN_TEXT_BOX_WIDTH wide in x, so a thin band is not cut into many
        // tiny strips.
        double step = Math.max(MIN_TEXT_BOX_WIDTH, width);
        ArrayList rectArray = new ArrayList(1+(int)(xlen / step));

        // Example: (0,0) to (100,50) with width 10 gives a=0.5, b2=0, b1 about -11.18 and
        // endpoints moved to (4.47,-8.94) and (104.47,41.06); the walk starts at x=0 with step 10
        // and builds 11 strips, the first 0..10 by -8.94..5.
        step=x2<x1?-step:step;
        double xstart=x1+(x1<x2?-xoff:xoff), ystart=y1;
        while((step>0 && xstart<x2)||(step<0 && xstart>x2)) {
            double xend=xstart+step;
            if((step>0 && xend>x2)||(step<0 && xend<x2))
                xend=x2;
            // One y side of each strip is the b2 line at xend, capped at y2 + width; the other,
            // set at the end of each pass, is the b1 line at the shared x.
            double yend=xend*a+b2;
            yend=Math.min(yend, y2+width);
            Rectangle2D rect=new Rectangle2D.Double(Math.min(xstart, xend),
                                            Math.min(ystart, yend), Math.abs(xend-xstart), Math.abs(yend-ystart));
            // Any conflicting strip rejects the whole band, and nothing has been reserved yet.
            if(rectConflictsWithRectArrays(limitRects, rect))
            {
                return null;
            }
            rectArray.add(rect);
            xstart=xend;
            ystart= xend*a+b1;
        }
        return rectArray;
    }

    /**
     * Answers whether a band of the given width along (x1, y1)-(x2, y2) hits limitRects; when it
     * does not, the band's strips are reserved in every RectArray, so a false result also claims
     * the space.
     */
    public static boolean lineConflictsWithRectArray(
        RectArray[] limitRects, double x1, double y1, double x2, double y2,
        double width)
   {
       ArrayList boundingRects = getBoundingRectsWithoutConflicts(limitRects,
           x1, y1, x2, y2, width);
       // null from the strip builder means a conflict; nothing is inserted.
       if (boundingRects == null)
       {
           return true;
       }
       for (int i = 0; i < boundingRects.size(); i++)
       {
           insertRectIntoRectArrays(limitRects, (Rectangle2D) boundingRects.get(i));
       }
       return false;
   }
}
