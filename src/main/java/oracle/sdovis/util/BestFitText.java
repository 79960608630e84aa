/*
 * Places a text label along a path shape, such as a line or polygon edge, without overlapping
 * labels already recorded in a RectArray. The shape-based putTextOnBestFitLine asks getCandidates
 * to split the path into runs of points (CandidateRuns1), densifying long edges as it goes. Runs
 * that are too short are skipped, and getBestFitSegment picks a straight line for each remaining
 * run. The coordinate overload centers the text on that line, checks it against crRects, and
 * rotates the outline into place through placeText. If no run fits and forcedLabeling is set, the
 * text is laid out at the shape's bounding-box center instead. The static PERCENTAGE scales every
 * length threshold.
 */
package oracle.sdovis.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.style.TextPath;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * This class finds the labeling position of the line string by finding largest 
 * segmnt of the line string on which text can be labeled and at the same time
 * best fit the line segment to keep the width of the text within to a max value
 */
public class BestFitText {

    private static final Logger log =
            LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Fraction of the label length that a run, an edge or a fitted stretch must reach to qualify;
     * with a text length of 100 the threshold is 75. It is public and mutable, so changing it
     * affects every instance.
     */
    public static double PERCENTAGE = 0.75;
    /**
     * Identity transform, antialiased, no fractional metrics; only the forced-labeling path
     * measures with it, because the coordinate overload uses tp.getFrc() in a local of the same
     * name.
     */
    final static FontRenderContext frc = new FontRenderContext(null, true,
                                                               false);
    
    /**
     * Measurements of a laid-out glyph vector that getGlyphOffset needs to shift text vertically:
     * the visual bounds, their vertical center, and the first glyph's position (ngx, ngy).
     */
    class GlyphVectorInfo {
        String txt = null;
        Rectangle2D visualBounds;
        double visualCenterY = 0;
        int ngi;
        double ngx;
        double ngy;
        double avgGW; // Average Glyph Width
    }
    

    /**
     * Tries every window of consecutive points that covers at least length*PERCENTAGE of path,
     * walking forward and then backward, and fits y on x by regression. It keeps the window with
     * the smallest mean square error and returns [startX, startY, endX, fitted y at endX, minMSE].
     * If no window qualifies, the first four stay 0 and the last is +Infinity.
     */
    private static float[] findLeastSquareLine(float[] x,
                                               float[] y, int offset,
                                               int numPoints, double length) {
        float[] result = new float[5];
        // For example, 100 becomes 75, so a window only needs to span three quarters of the text.
        length *= PERCENTAGE;
        
        SimpleRegression sr = new SimpleRegression();
        // An infinite minMSE marks that no window has been accepted yet.
        double minMSE = Double.POSITIVE_INFINITY, minArea = Double.POSITIVE_INFINITY;
        
        for (int i = 0; i < numPoints; i++) {
                float startX = 0f;
                float startY = 0f;
                float prevX = 0f;
                float prevY = 0f;
                float nextX = 0f;
                float nextY = 0f;
                double currentLength = 0;

                startX = x[offset + i];
                startY = y[offset + i];

                // The regression is reused, so it is cleared before each new start point.
                sr.clear();
                sr.addData(startX, startY);
                prevX = startX;
                prevY = startY;
                for (int j = i + 1; j < numPoints; j++) {
                    nextX = x[offset + j];
                    nextY = y[offset + j];
                    sr.addData(nextX, nextY);
                    currentLength +=
                            Math.sqrt((nextX - prevX) * (nextX - prevX) +
                                      (nextY - prevY) * (nextY - prevY));
                    // The point that crosses the target length is still part of the fit and
                    // becomes the window's end point.
                    if (currentLength >= length) {
                        break;
                    }
                    prevX = nextX;
                    prevY = nextY;
                }

                // A start too close to the end of the points never reaches the target length and
                // yields no window.
                if (currentLength < length) {
                    continue;
                }

                double mse = sr.getMeanSquareError();
                // SimpleRegression gives NaN for fewer than three points, so a window made of a
                // single long step is dropped here.
                if (Double.isNaN(mse)) {
                    continue;
                }
                
                // The first valid window is taken unconditionally, so even a poor fit gives the
                // caller something to judge.
                if (minMSE == Double.POSITIVE_INFINITY) {
                    minMSE = mse;
                    double intercept = sr.getIntercept();
                    double slope = sr.getSlope();
                    result[0] = startX;
                    result[1] = startY;
                    result[2] = nextX;
                    result[3] = (float)(intercept + slope * nextX);
                } else if (mse < minMSE) {
                    double intercept = sr.getIntercept();
                    double slope = sr.getSlope();
                    float y1 = (float)(intercept+slope*nextX);
                    // A lower error wins only if the chord from the start point to the fitted end
                    // is still longer than the scaled length.
                    if (Point2D.distance(startX, startY, nextX, y1) >  length) {
                        minMSE = mse;
                        result[0] = startX;
                        result[1] = startY;
                        result[2] = nextX;
                        result[3] = y1;
                    } 
                }
        }
        
        // The same search in reverse, so the end point can lie left of the start; the drawing code
        // swaps the ends later.
        for (int i = numPoints-1; i >= 0; i--) {
                float startX = 0f;
                float startY = 0f;
                float prevX = 0f;
                float prevY = 0f;
                float nextX = 0f;
                float nextY = 0f;
                double currentLength = 0;

                startX = x[offset + i];
                startY = y[offset + i];

                sr.clear();
                sr.addData(startX, startY);
                prevX = startX;
                prevY = startY;
                for (int j = i - 1; j >= 0; j--) {
                    nextX = x[offset + j];
                    nextY = y[offset + j];
                    sr.addData(nextX, nextY);
                    currentLength +=
                            Math.sqrt((nextX - prevX) * (nextX - prevX) +
                                      (nextY - prevY) * (nextY - prevY));
                    if (currentLength >= length) {
                        break;
                    }
                    prevX = nextX;
                    prevY = nextY;
                }

                if (currentLength < length) {
                    continue;
                }

                double mse = sr.getMeanSquareError();
                if (Double.isNaN(mse)) {
                    continue;
                }
                
                if (minMSE == Double.POSITIVE_INFINITY) {
                    minMSE = mse;
                    double intercept = sr.getIntercept();
                    double slope = sr.getSlope();
                    result[0] = startX;
                    result[1] = startY;
                    result[2] = nextX;
                    result[3] = (float)(intercept + slope * nextX);
                } else if (mse < minMSE) {
                    double intercept = sr.getIntercept();
                    double slope = sr.getSlope();
                    float y1 = (float)(intercept+slope*nextX);
                    if (Point2D.distance(startX, startY, nextX, y1) >  length) {
                        minMSE = mse;
                        result[0] = startX;
                        result[1] = startY;
                        result[2] = nextX;
                        result[3] = y1;
                    } 
                }
        }

        // Stays +Infinity when no window was found, and the caller's threshold of 25 then rejects
        // the run.
        result[4] = (float)minMSE;
        return result;
    }

    /**
     * Chooses the line for one run and returns it as int coordinates {x0, y0, x1, y1}, with the
     * fit error written to meanSquareError[0].
     */
    private static int[] getBestFitSegment(CandidateRuns1 cr, Graphics2D g2,
                                           double textLen,
                                           float[] meanSquareError) {
        int x0;
        int y0;
        int x1;
        int y1;
        if (cr.indexes[0] > 0 &&
            cr.numPoints[0] == 2) { // a single segment long enough for the text was found
            // idx is the point that append inserted before a long edge, and idx+1 is that edge's
            // end vertex. That edge is already straight, so its error is 0.
            int idx = cr.indexes[0];
            x0 = (int)cr.x[idx];
            y0 = (int)cr.y[idx];
            x1 = (int)cr.x[idx + 1];
            y1 = (int)cr.y[idx + 1];
            meanSquareError[0] = 0;
        } else {
            // Otherwise the line is a regression over every point of the run, including densified
            // points.
            float[] line =
                findLeastSquareLine(cr.x, cr.y, 0, cr.getSize(), textLen);
            x0 = (int)line[0];
            y0 = (int)line[1];
            x1 = (int)line[2];
            y1 = (int)line[3];
            meanSquareError[0] = line[4];
        }

        return new int[] { x0, y0, x1, y1 };
    }

    /**
     * Returns a path holding the first accepted label outline; it stays empty when nothing fits
     * and forcedLabeling is false. When forced labeling happens, the StyleText.getLayout shape is
     * returned instead. The loop breaks at the first placement.
     */
    public Shape putTextOnBestFitLine(TextPath tp, Graphics2D g2,
                                      Shape shp, String text,
                                      double textLen,
                                      RectArray crRects,
                                      boolean forcedLabeling,
                                      boolean labelOnlyOnce, boolean upsideDownLabels) {
        boolean foundPlace = false;
        GeneralPath gp = new GeneralPath();

        // getCandidates will return arrays of points that are candidates to put text
        // on, these runs looks for a continuous sequence of points in the given polygon
        // that are at least [total label width x PERCENTAGE] pixels long
        CandidateRuns1[] crs = getCandidates(shp, textLen, tp);
    
        for (int i = 0; i < crs.length && !(foundPlace && labelOnlyOnce); i++) {
            CandidateRuns1 cr = crs[i];
            
            // A single point has no edge to label.
            if (cr.size <= 1) {
                continue;
            }
            
            // cr.len was cached by setStartingIndexes in getCandidates. For example, a text length
            // of 80 needs a run of at least 60.
            if (cr.len < textLen*PERCENTAGE) {
                continue;
            }

            float[] meanSquareError = new float[1];
            int[] line = getBestFitSegment(cr, g2, textLen, meanSquareError);
            // An error of 25 squared units is an RMS deviation of about 5 from the line. An
            // infinite error, where no window was found, also fails this test.
            if (meanSquareError[0] > 25) {
                continue;
            }
            // The call returns null when the label's box collides with an earlier label, and the
            // next run is then tried.
            Shape s1 = putTextOnBestFitLine(tp, g2, line[0],
                                            line[1], line[2], line[3], text,
                                            crRects, upsideDownLabels);
            if (s1 != null) {
                gp.append(s1, false);
                foundPlace = true;
                // Found an acceptable label placement
                break;
            }
        }
        
        // -- start: forced labeling
        if (!foundPlace && forcedLabeling) {
            // Fallback: the label goes at the bounding-box center, rotated along the line from the
            // shape's start point to its end point.
            Rectangle2D mbr = shp.getBounds2D();
            int cx = (int) mbr.getCenterX();
            int cy = (int) mbr.getCenterY();

            double []endPts = ShapeUtil.getEndPoints(shp);
            double angle = 0d;
            if (endPts != null) {
                // Swapping makes the end lie to the right, so atan2 stays within [-π/2, π/2] and
                // the text reads left to right. Without end points the angle stays 0, which is
                // horizontal.
                if (!upsideDownLabels && endPts[2] < endPts[0]) {
                    // ensure that the text won't be upside down.
                    double x = endPts[0];
                    double y = endPts[1];
                    endPts[0] = endPts[2];
                    endPts[1] = endPts[3];
                    endPts[2] = x;
                    endPts[3] = y;
                }
                angle = Math.atan2(endPts[3] - endPts[1], endPts[2] - endPts[0]);
            }
            
            TextStyleModel bean = tp.getBean();
            Font f = bean.getFont();
            if(f != null && tp.getTextStyleModifiers() != null) {
                // The style-modifier font size overrides the style's size while keeping family and
                // style.
                f = new Font(f.getFamily(), f.getStyle(), tp.getTextStyleModifiers().getFontSize());
            }
            GlyphVectorInfo gvinfo = new GlyphVectorInfo();
            gvinfo.txt = text;
            GlyphVector gv = f.createGlyphVector(frc, text);
            gv.performDefaultLayout();
            gvinfo.visualBounds = gv.getVisualBounds();
            // Used with the static render context, so the result does not depend on tp's context.
            gvinfo.avgGW = gvinfo.visualBounds.getWidth() / gv.getNumGlyphs();
            gvinfo.visualCenterY = gvinfo.visualBounds.getCenterY();
            
            Point2D np = gv.getGlyphPosition(0);
            gvinfo.ngx = np.getX();
            gvinfo.ngy = np.getY();

            // Without a hint on the style, the point is aligned with the baseline.
            Object hint = bean.getLabelingHint(LabelingHints.KEY_LINE_VALIGN);
            if (hint == null) {
                hint = LabelingHints.VALUE_LINE_VALIGN_BASELINE;
            }        
                // With an angle of 0, only the vertical component offset[1] is nonzero, and it is
                // passed as the y offset for the rotated layout.
                double[] offset = getGlyphOffset(gvinfo, 0, hint);
                return StyleText.getLayout(g2, text, cx, cy, LabelingHints.VALUE_OPOINT_HALIGN_CENTER, angle,
                                   (int)offset[1], bean, tp.getTextStyleModifiers());
            // -- end: forced labeling
        }
        return gp;
    }

    /**
     * Turns a vertical alignment hint into an (x, y) shift, rotated by rotationAngle. For
     * baseline, visual bounds from y=-10 to 2 give center -4, and with a glyph y of 0 the result
     * at angle 0 is (0, -4). Top and bottom use half the bounds height plus 1. Hints are compared
     * by reference, and an unknown hint gives (0, 0).
     */
    private double[] getGlyphOffset(GlyphVectorInfo gvinfo,
                                    double rotationAngle, Object hint) {

        double gXOffset = 0;
        double gYOffset = 0;

        if (hint == LabelingHints.VALUE_LINE_VALIGN_MIDDLE) {
            // The position of the point is in line with the glyph's center line
            gXOffset = 0;
            gYOffset = 0;
        } else if (hint == LabelingHints.VALUE_LINE_VALIGN_BASELINE) {
            // The bottom of the glyph are in line with the point
            double offset = (gvinfo.visualCenterY - gvinfo.ngy);
            gXOffset = -offset * Math.sin(rotationAngle);
            gYOffset = offset * Math.cos(rotationAngle);
        } else if (hint == LabelingHints.VALUE_LINE_VALIGN_BOTTOM) {
            // The bottom of the text bounds are in line with point
            double offset = gvinfo.visualBounds.getHeight() / 2 + 1;
            gXOffset = offset * Math.sin(rotationAngle);
            gYOffset = -offset * Math.cos(rotationAngle);
        } else if (hint == LabelingHints.VALUE_LINE_VALIGN_TOP) {
            // The top of the text bounds are in line with point
            double offset = gvinfo.visualBounds.getHeight() / 2 + 1;
            gXOffset = -offset * Math.sin(rotationAngle);
            gYOffset = offset * Math.cos(rotationAngle);
        }

        return new double[] { gXOffset, gYOffset };
    }

    /**
     * Centers the text's measured width on the midpoint of the segment. It returns null if the
     * span's box conflicts with crRects; otherwise it places the text and reserves the box. It
     * also sets the style's line horizontal alignment to center and writes the style back to tp.
     */
    public Shape putTextOnBestFitLine(TextPath tp, Graphics g2d, int x1,
                                      int y1, int x2, int y2, String text,
                                      RectArray crRects, boolean upsideDownLabels) {
        TextStyleModel bean = tp.getBean();
        Font font = bean.getFont();
        if (tp.getTextStyleModifiers() != null) {
            font =
                    new Font(bean.getFont().getFamily(), bean.getFont().getStyle(),
                             tp.getTextStyleModifiers().getFontSize());
        }
        FontRenderContext frc = tp.getFrc();
        GlyphVector glyphVector = font.createGlyphVector(frc, text);
        glyphVector.performDefaultLayout();
        Rectangle2D visualBounds = glyphVector.getVisualBounds();
        bean.setLabelingHint(LabelingHints.KEY_LINE_HALIGN,
                             LabelingHints.VALUE_LINE_HALIGN_CENTER);
        tp.setBean(bean);
        
        boolean singleseg = false;
        double textlen = visualBounds.getWidth();
        Shape s = null;
        // Ordering the ends so that x1 <= x2 makes cos non-negative, so newx[0] <= newx[1].
        if (x1 > x2) {
            int tmp = x2;
            x2 = x1;
            x1 = tmp;
            tmp = y2;
            y2 = y1;
            y1 = tmp;
        }
        double seglen = Math.sqrt((x2-x1)*(x2-x1) + (y2-y1) * (y2 -y1));
    
        double halfLen = textlen/2;    
        double cos = (x2-x1)/seglen;
        double sin = (y2 - y1)/seglen;

        // Example: a segment from (0,0) to (100,0) with a 40-wide text has midpoint 50, span
        // 30..70, and box (30, 0, 41, 1).
        float mx = (x1 + x2)/2f;
        float my = (y1 + y2)/2f;
        float[] newx = new float[2];
        newx[0] =(float) (mx - halfLen * cos);
        newx[1] = (float)(mx + halfLen * cos);
        float[] newy = new float[2];
        newy[0] = (float)(my - halfLen * sin);
        newy[1] = (float)(my + halfLen * sin);
        // The box covers only the baseline span; the +1 keeps horizontal or vertical spans from
        // having zero width or height.
        boolean conflict =
                crRects.conflicts(Math.min(newx[0], newx[1]),
                                  Math.min(newy[0], newy[1]),
                                  Math.abs(newx[1] - newx[0]) + 1,
                                  Math.abs(newy[1] - newy[0]) + 1);
        if (!conflict) {
            singleseg = true;
            s = placeText(newx, newy, text, bean, g2d, tp.getTextStyleModifiers(), upsideDownLabels);
            // Recording the box makes later labels in the same RectArray conflict with this one.
            crRects.insert(Math.min(newx[0], newx[1]),
                           Math.min(newy[0], newy[1]),
                           Math.abs(newx[1] - newx[0]) + 1,
                           Math.abs(newy[1] - newy[0]) + 1);
        }

        return s;
    }


    /**
     * Rotates the text outline from StyleText.getStringOutline by the segment's angle, then moves
     * it to the start point shifted perpendicular by the style's path labeling offset. Returns
     * null if there is no outline.
     */
    private Shape placeText(float[] x, float[] y, String text,
                           TextStyleModel bean, Graphics g2d, StyleModifiers stymods, boolean upsideDownLabels) {
        Shape s = null;
        float x1 = x[0];
        float y1 = y[0];
        float x2 = x[1];
        float y2 = y[1];
        // When upside-down labels are not allowed, the right-hand end becomes the start so the
        // text runs left to right.
        if (!upsideDownLabels && x1 > x2) {
            // ensure that the text won't be upside down.
            x1 = x[1];
            y1 = y[1];
            x2 = x[0];
            y2 = y[0];
        }              
        s =
 StyleText.getStringOutline(text, bean,
                                                         stymods);

        if (null != s) {
            double angle = Math.atan2(y2 - y1, x2 - x1);
            float seglen = (float)Math.sqrt((x2 - x1) * (x2 - x1) +
                                            (y2 - y1) * (y2 - y1));
            // Add pathLabeling Offset
            int offsetPixels = 0;
            if (bean != null) {
                offsetPixels = bean.getPathLabelingOffset();
            }
            // The shift is perpendicular to the segment. For (0,0) to (10,0) with offset 3, offX
            // is 0 and offY is -3, which in y-down screen space moves the text up.
            float offX = offsetPixels * (y2 - y1) / seglen;
            float offY = offsetPixels * (x1 - x2) / seglen;
            x1 += offX;
            y1 += offY;
            

            // Rotation must come before translation; otherwise the text would pivot around the
            // origin rather than around its own start.
            s =
 AffineTransform.getRotateInstance(angle).createTransformedShape(s);
            s =
 AffineTransform.getTranslateInstance(x1, y1).createTransformedShape(s);

            return s;
        }
        return s;
    }

    /**
     * This method identifies the segments of the polygon's edge that
     * are long enough to place text on it
     * @param shp
     * @param textLen
     * @param tp
     * @return
     */
    private CandidateRuns1[] getCandidates(Shape shp, double textLen, TextPath tp) {
        // Walks the path and starts a new run at each move-to that does not coincide with the last
        // line-to point. Curve and close segments add no points. Each run gets its length and
        // centered stretch from setStartingIndexes, and at least one run is always returned.
        Vector v = null;
        PathIterator pi = shp.getPathIterator(null);
        float[] coord = new float[6];
        float mx = 0, my = 0;
        float x = 0f, y = 0f;
        double len = 0;
        int count = 0;
        CandidateRuns1 cr = new CandidateRuns1(true);
        
        while (!pi.isDone()) {
            switch (pi.currentSegment(coord)) {
            case PathIterator.SEG_MOVETO:
                mx = coord[0];
                my = coord[1];
                // The first segment just seeds the current run; a move-to equal to the previous
                // line-to end continues the same run.
                if (count == 0) {
                    cr.append(mx, my, textLen, tp);
                } else if (mx != x || my != y) {
                    cr.setStartingIndexes(textLen);
                    if (v == null) {
                        v = new Vector(1);
                    }
                    v.add(cr);
                    cr = new CandidateRuns1(true);
                    cr.append(mx, my, textLen, tp);
                }
                break;
            case PathIterator.SEG_LINETO:
                x = coord[0];
                y = coord[1];
                cr.append(x, y, textLen, tp);
                break;
            default:
                break;
            }
            count++;
            pi.next();
        }
        cr.setStartingIndexes(textLen);
        if (v == null) {
            return new CandidateRuns1[] { cr };
        }
        v.add(cr);
        return (CandidateRuns1[])v.toArray(new CandidateRuns1[v.size()]);
    }


    /*
     * A CandidateRuns1 instance stores a segment of the polygon that is long enough to place text on it.
     * The entire segment might be longer than text length, but there should be a point at [textwidth + offset*2]
     * pixels along the segment from the start point, where offset is at least 2
     * Another point may be in the middle of the segment where a straight line from the start point of the
     * segment and ends with the end point of the segment is longuest, this line should best fit the segment
     * and will be used as text baseline.
     */
    class CandidateRuns1 {
        /**
         * Parallel coordinate arrays; only entries [0, size) are valid, and capacity may be
         * larger.
         */
        float[] x;
        float[] y;
        /**
         * indexes[0] is the inserted point before the latest long edge (-1 if none); indexes[1] is
         * the start vertex of the centered stretch.
         */
        int[] indexes = new int[2]; // offset points to the run for text
        /**
         * numPoints[1] counts the vertices covering the centered stretch found by
         * setStartingIndexes.
         */
        int[] numPoints;// numPoints[0]==2: a single segment long enough for the text was found
        int size;
        /**
         * Cached by getLength; 0 until computed.
         */
        double len;
        boolean densify;

        /**
         * A value of -1 in indexes means no long edge and no centered stretch found yet.
         */
        public CandidateRuns1() {
            indexes[0] = -1;
            indexes[1] = -1;
            numPoints = new int[2];
            numPoints[0] = 0;
            numPoints[1] = 0;
            size = 0;
        }

        public CandidateRuns1(boolean densify) {
            this();
            this.densify = densify;
        }

        public int getSize() {
            return size;
        }

        /**
         * Adds a point to the run. Before an edge longer than textLen*PERCENTAGE, it inserts a
         * point and records it in indexes[0]. A shorter edge over 10 units is split, when densify
         * is set, into recursive appends every 5 units.
         */
        public void append(float _x, float _y, double textLen, TextPath tp) {
            tp.getAscent();
            if (size >= 1) {
                double prevX = x[size - 1];
                double prevY = y[size - 1];
                double dist = Point2D.distance(prevX, prevY, _x, _y);
                if (dist > textLen * PERCENTAGE) {
                    double dx = (_x - x[size - 1])/dist;
                    double dy = (_y - y[size - 1])/dist;
                    // Example: previous point (0,0), next (200,0), text 100: off is 50, and the
                    // point lands at x=48, leaving 152 to the end vertex.
                    double off = (dist - textLen) / 2;
                    float mx = (float)(x[size - 1] +dx*(off - 2));
                    float my = (float)(y[size - 1] +dy*(off - 2));
                    ensureCapacity(size + 1, tp.getGROW_SIZE());
                    indexes[0] = size;
                    numPoints[0] = 2;
                    x[size] = mx;
                    y[size] = my;
                    size++;

                } else if (dist > 10 && densify) {
                    double cos = (_x - prevX)/dist;
                    double sin = (_y - prevY)/dist;
                    // For an edge of 12, points go at 5 and 10 before the endpoint. For an exact
                    // multiple of 5, the last generated point coincides with the endpoint appended
                    // below.
                    for (int i=1; i <= (int)(dist / 5); i++) {
                        float c = 5*i;
                        float _x2 = (float)(prevX + c *cos);
                        float _y2 = (float)(prevY + c *sin);
                        append(_x2, _y2, textLen, tp);
                    }
                }
            }
            ensureCapacity(size + 1, tp.getGROW_SIZE());
            x[size] = _x;
            y[size] = _y;
            size++;
        }
        
        /**
         * Sums the Euclidean distances between consecutive points and caches the total in len.
         */
        public double getLength() {
            if (size == 0) {
                return 0;
            }
            len = 0;
            float x1 = x[0];
            float y1 = y[0];
            float x2 = 0f;
            float y2 = 0f;
            for (int i = 1; i < size; i++) {
                x2 = x[i];
                y2 = y[i];
                len += Point2D.distance(x1, y1, x2, y2);
                x1 = x2;
                y1 = y2;
            }
            return len;
        }

        /**
         * Grows both arrays to n+GROW_SIZE when x cannot hold index n, copying the first size
         * entries. Callers pass size+1 so that index size is writable.
         */
        public void ensureCapacity(int n, int GROW_SIZE) {
            if (x != null && x.length > n) {
                return;
            }
            float[] t = new float[n + GROW_SIZE];
            if (x != null) {
                System.arraycopy(x, 0, t, 0, size);
            }
            x = t;
            t = new float[n + GROW_SIZE];
            if (y != null) {
                System.arraycopy(y, 0, t, 0, size);
            }
            y = t;
        }

        /**
         * @param textLen
         */
        public void setStartingIndexes(double textLen) {
            // Without points there is no stretch, and indexes[1] becomes -1.
            if (x == null || y == null) {
                indexes[1] = -1;
                return;
            }

            // The length is computed only once; later appends do not refresh len.
            if (len <= 0) {
                getLength();
            }

            if (len < textLen) {
                indexes[1] = -1;
                return;
            }
            
            // Centers the text on the run: with len 200 and text 100, off is 50 and the stretch
            // covers 50..150.
            double off = (len - textLen)/2;
            indexes[1] = findStartVertexForOffset(off);
            numPoints[1] = findEndVertexForOffset(off + textLen) - indexes[1]+1;
        }
        
        /**
         * Returns the vertex that begins the edge containing distance off, or the vertex lying
         * exactly at off; -1 if the run is shorter. Vertices at 0, 40 and 90 with off 50 give 1.
         */
        private int findStartVertexForOffset(double off) {
            if (x == null || y == null) {
                return -1;
            }

            double alen = 0;
            float x1 = x[0];
            float y1 = y[0];
            float x2 = 0f;
            float y2 = 0f;
            for (int i = 1; i < size; i++) {
                x2 = x[i];
                y2 = y[i];
                alen += Point2D.distance(x1, y1, x2, y2);
                if (alen > off) {
                    return i-1;
                }
                if (alen == off) {
                    return i;
                }
                x1 = x2;
                y1 = y2;
            }
            return -1;
        }
                
        /**
         * Returns the first vertex whose cumulative distance reaches off, or the last vertex if
         * none does. Vertices at 0, 40, 90 and 160 with off 150 give 3.
         */
        private int findEndVertexForOffset(double off) {
            double alen = 0;
            float x1 = x[0];
            float y1 = y[0];
            float x2 = 0f;
            float y2 = 0f;
            for (int i = 1; i < size; i++) {
                x2 = x[i];
                y2 = y[i];
                alen += Point2D.distance(x1, y1, x2, y2);
                if (alen >= off) {
                    return i;
                }
                x1 = x2;
                y1 = y2;
            }
            return size - 1;
        }
    }
}
