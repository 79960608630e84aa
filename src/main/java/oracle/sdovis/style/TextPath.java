/*
 * Lays a text label glyph by glyph along the vertices of a shape so the label follows its line
 * work. putTextOnPath asks getCandidates to cut the path into runs that are straight enough, each
 * carrying StartingPoint candidates. It orders those candidates by the line horizontal alignment
 * hint and hands each one to processStartPoint, which fits every glyph onto successive segments
 * and returns the rotated outlines, or null when a turn, a collision or the device window rejects
 * the label. The glyph vector, glyph count and glyph transform are instance fields that each
 * processStartPoint call rebuilds, and that call also swaps the model's vertical alignment hint
 * for reversed runs and restores it before returning. When nothing fits and labeling is forced, a
 * straight label centered on the shape is built instead.
 */
package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.ShapeUtil;

public class TextPath {
    private static Logger log     =
        LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Identity transform, anti-aliasing on and fractional metrics off; every glyph vector and line
     * metric in this class is measured with it, so all sizes are in untransformed user-space
     * units.
     */
    static final FontRenderContext frc =
        new FontRenderContext(null, true, false);

    // minimum glyph width
    static int MIN_GLYPH_WIDTH  = 4;

    /**
     * Slack added whenever CandidateRuns grows its vertex arrays, so a run needing room for 5
     * entries gets arrays of length 37 instead of growing on every append.
     */
    static int GROW_SIZE = 32;

    /**
     * Turn between consecutive segments, in radians (about 91.7 degrees), above which
     * getCandidates always ends a run.
     */
    private double angleReject = 1.6;
    /**
     * Largest turn, in radians (about 32.9 degrees), allowed between the chords of two consecutive
     * glyphs in processStartPoint; a larger turn rejects the whole placement unless labeling is
     * forced.
     */
    private double angleGlyphReject = 0.575;
    /**
     * Turn in radians (about 36.7 degrees) above which a flip of horizontal heading also ends a
     * run in getCandidates, unless upside-down labels are allowed.
     */
    private double angleTolerance = 0.64;
    
    /*
     * This parameter indicates how much percentage of the space that the device
     * window takes will be provided to non-conflicting areas
     */
    private float  screenPercentPadding = 0.15f;

    private TextStyleModel bean;
    /**
     * Optional overrides; when present, its font size and halo width replace the model's in each
     * layout.
     */
    private TextStyleModifiers textmods = null;
    /**
     * Base font from the model, kept at its own size; each layout derives the modified size from
     * it afresh.
     */
    private Font font;
    /**
     * Rebuilt from the text on each processStartPoint call and in the forced fallback;
     * processStartPoint reads glyph outlines, positions and metrics from it while placing glyphs.
     */
    private GlyphVector glyphVector;

    /**
     * Glyph count of the current glyphVector, set in processStartPoint and used to detect the last
     * glyph in either reading direction.
     */
    private int nGlyphs;
    private AffineTransform at = new AffineTransform();
    /**
     * Reset to identity and rebuilt for every glyph; it maps a glyph from glyph-vector space onto
     * its spot on the path.
     */
    private AffineTransform glyphTransform = new AffineTransform();

    /**
     * Ascent of the font.
     */
    private double ascent;

    /**
     * Create a new text path.
     * @param model Text style model
     * @param mods Text style modifiers to be applied to the style model; may
     * be null.
     */
    public TextPath(TextStyleModel model, TextStyleModifiers mods) {
        this.bean = model;
        textmods = mods; 
 
        // retrieve the font:
        this.font = bean.getFont();
        // Local copy used only to measure the ascent at the modified size; the font field keeps
        // the unmodified font.
        Font f = bean.getFont();
        // The float cast selects the size overload of deriveFont.
        if (mods != null) f = font.deriveFont((float)mods.getFontSize());
        
        // calculate ascent:
        LineMetrics metrics = f.getLineMetrics("ljqLJQ", frc);
        this.ascent = metrics.getAscent();
    }

    
    public TextStyleModifiers getTextStyleModifiers() {
	return textmods;
    }

    public double getAscent() {
        return ascent;
    }




    public TextStyleModel getBean() {
        return bean;
    }

    /**
     * Only the model is replaced; the font and ascent taken from the constructor's model stay as
     * they were, while alignment hints, background and halo settings are read from the new model.
     */
    public void setBean(TextStyleModel newBean) {
        bean = newBean;
    }

    public FontRenderContext getFrc() {
        return frc;
    }

    /**
     * Tries candidate positions along shp and returns the outlines of every accepted label merged
     * into one GeneralPath, a straight fallback layout when nothing fit and forcedLabeling is set,
     * or null otherwise. textLen is the label length measured along the path and sizes the runs;
     * crRects receives the bounds of accepted glyphs so later labels avoid them. ncMBR is local to
     * this call and collects padding rectangles around labels placed here, so repeated labels of
     * the same shape keep apart.
     */
    public Shape putTextOnPath(Graphics2D g2, Shape shp, String text, double textLen,
                               RectArray crRects, Rectangle2D deviceWindow, boolean forcedLabeling,
                               boolean labelOnlyOnce, boolean upsideDownLabels) {
        boolean foundPlace = false;

        GeneralPath gp = null;

        // Starts empty and is filled only from placements made during this call.
        RectArray ncMBR = new RectArray(1);

        // Passing forcedLabeling as the upside-down flag keeps heading reversals from splitting
        // runs when a label must be placed anyway.
        CandidateRuns[] crs =
            getCandidates(shp, textLen, upsideDownLabels || forcedLabeling);

        // With labelOnlyOnce the loop stops after the first success; otherwise every run is tried
        // and each may add another label.
        for (int i = 0; i < crs.length && (!foundPlace || !labelOnlyOnce); i++) {
            CandidateRuns cr = crs[i];

            // A run needs at least one segment, and a run shorter than the text is skipped unless
            // labeling is forced.
            if (cr.getSize() > 1 && (forcedLabeling || !(cr.getLen() < textLen))) {
                Vector runs = cr.getRuns();
                Vector allRuns = new Vector();
		if (runs.size() != 0) {
                    Object lhint = bean.getLabelingHint(LabelingHints.KEY_LINE_HALIGN);
                    
                    // Sorts the points by distFromStart ascending through StartingPoint.compareTo,
                    // which the ordering below relies on.
                    Collections.sort(runs);
                    
                    // Center alignment, also used when no hint is set, tries the point nearest the
                    // middle of the run first and then works outward.
                    if (lhint == null || lhint == LabelingHints.VALUE_LINE_HALIGN_CENTER) {
                        double midLen = cr.getLen() / 2.0;
                        double prevDif = Math.abs(midLen - ((TextPath.StartingPoint)runs.elementAt(0)).getDistFromStart());
                        double thisDif = 0;
                        int run;
                        // Because the list is sorted, the distance to the middle falls and then
                        // rises; this loop stops one past the minimum and the decrement steps back
                        // onto it. Example: midLen 50 with points at 10, 45, 60 and 90 gives
                        // differences 40, 5 and 10, so the loop halts at index 2 and run becomes
                        // 1. If the differences never rise, run ends on the last index.
                        for (run = 1;
                             runs.size() > run && (thisDif = Math.abs(midLen - ((TextPath.StartingPoint)runs.elementAt(run)).getDistFromStart())) <= prevDif;
                             run++, prevDif = thisDif);
                        run--;
                        int leftIdx = run;
                        int rightIdx = run;
                        // Merges outward from the nearest point, each time taking whichever
                        // neighbor is closer to the middle, ties going to the earlier one.
                        // Continuing the example, the order becomes 45, 60, 10, 90: 60 beats 10
                        // (10 against 40), then 10 and 90 tie at 40 and 10 wins.
                        for(;;) {
                            if (leftIdx < 0) {
                                for (;rightIdx < runs.size(); rightIdx++) {
                                    allRuns.add(runs.elementAt(rightIdx));
                                }
                                break;
                            }
                            if (rightIdx >= runs.size()) {
                                for (;leftIdx >= 0; leftIdx--) {
                                    allRuns.add(runs.elementAt(leftIdx));
                                }
                                break;
                            }
                            if (leftIdx == rightIdx) {
                                allRuns.add(runs.elementAt(leftIdx));
                                leftIdx--;
                                rightIdx++;
                                continue;
                            }
                            double leftDist = Math.abs(midLen - ((TextPath.StartingPoint)runs.elementAt(leftIdx)).getDistFromStart());
                            double rightDist = Math.abs(midLen - ((TextPath.StartingPoint)runs.elementAt(rightIdx)).getDistFromStart());
                            if (leftDist <= rightDist) {
                                allRuns.add(runs.elementAt(leftIdx));
                                leftIdx--;
                            } else {
                                allRuns.add(runs.elementAt(rightIdx));
                                rightIdx++;
                            }
                        }
                    } else if (lhint == LabelingHints.VALUE_LINE_HALIGN_END) {
                        // End alignment reverses the sorted vector itself, so the candidates
                        // nearest the end of the run come first.
                        allRuns = runs;
                        Collections.reverse(allRuns);
                    } else {
                        // Start alignment and any other hint keep the ascending order.
                        allRuns = runs;
                    }
                }
                
                // Remembers the last distance tried so a point at the same distance as the one
                // just tried is not laid out twice; clamped percentage offsets, such as 0 and 10
                // percent on a short run, can both land at the run start.
                double prevRunDist = -1.0;
                
                for (int j = 0; j < allRuns.size(); j++) {
                    StartingPoint sp = (StartingPoint)allRuns.elementAt(j);
                    
                    if (sp.getDistFromStart() != prevRunDist) {
                        prevRunDist = sp.getDistFromStart();
                        // Direction is judged from this point over one text length; false makes
                        // processStartPoint lay the glyphs from the last one backward and turn
                        // each by an extra PI.
                        sp.setDirection(sp.calculateDirection(cr.getX(), cr.getY(), textLen, cr.getSize()));
                        // Forced labeling is passed only for the last candidate, so every earlier
                        // one must clear crRects and the glyph turn limit on its own.
                        Shape s = processStartPoint(cr, sp, text, crRects, (j == allRuns.size() - 1) && forcedLabeling, upsideDownLabels, ncMBR, deviceWindow, g2);
                        
                        if (s != null) {
                            if (gp == null) gp = new GeneralPath();
                            
                            gp.append(s, false);
                            foundPlace = true;
                            
                            // reserve a non-conflicting area around the label:
                            Rectangle2D tr = s.getBounds2D();
                            // Reserves a padding rectangle with the label's aspect ratio and an
                            // area of screenPercentPadding of the device window, but never shorter
                            // than the label. Example: a 1000 by 800 window gives 120000; a 200 by
                            // 20 label has ratio 0.1, so the height is sqrt(12000), about 109.5,
                            // and the width about 1095. It is centered horizontally on the label,
                            // with its vertical middle on the label's top edge.
                            double ncArea = deviceWindow.getHeight() * deviceWindow.getWidth() * this.screenPercentPadding;
                            double hwRatio = tr.getHeight() / tr.getWidth();
                            double ncHeight = Math.sqrt(ncArea * hwRatio);
                            double tH = Math.max(ncHeight, tr.getHeight());
                            double tW = tH / hwRatio;
                            Rectangle2D nr =
                                new Rectangle2D.Double(tr.getCenterX() - tW / 2.0,
                                                tr.getY() - tH / 2.0, tW, tH);
                            // Later candidates in this call whose glyphs overlap any of these
                            // rectangles are rejected in processStartPoint.
                            ncMBR.insert(nr);
                            
                            // Leaves only the inner loop; the outer loop condition then stops too,
                            // because foundPlace is set.
                            if (labelOnlyOnce) break;
                        }
                    }
                }
            }
        }
        // Fallback: a straight label at the center of the shape's bounding box, turned along the
        // chord between the shape's end points.
        if (!foundPlace && forcedLabeling) {
            Rectangle2D mbr = shp.getBounds2D();

            int cx = (int)mbr.getCenterX();
            int cy = (int)mbr.getCenterY();

            double x;
            double y;

            double [] endPts = ShapeUtil.getEndPoints(shp);

            double angle = 0.0;

            // Without end points the label stays horizontal.
            if (endPts != null) {
                // Make sure -PI/2 <= angle <= PI/2:
                // That means endPts[2] >= endPts[0]
                if (!upsideDownLabels &&
                    endPts[2] < endPts[0]) {
                    // Example: ends at (10,0) then (0,10) are swapped to run from (0,10) to
                    // (10,0), so the angle below is atan2(-10, 10), or -PI/4.
                    x = endPts[0];
                    y = endPts[1];
                    endPts[0] = endPts[2];
                    endPts[1] = endPts[3];
                    endPts[2] = x;
                    endPts[3] = y;
                }

                angle = Math.atan2(endPts[3] - endPts[1], endPts[2] - endPts[0]);
            }

            GlyphVectorInfo gvinfo; 
            Font f = font;

            // adjust the font size to match the scale change:
            if (font != null && textmods != null)
                f = f.deriveFont((float)textmods.getFontSize());

            // Only the fields getGlyphOffset reads matter here: the text's visual bounds and
            // center and the first glyph's position, whose y lies on the baseline.
            gvinfo = new GlyphVectorInfo();
            gvinfo.txt = text;

            glyphVector = f.createGlyphVector(frc, text);
            glyphVector.performDefaultLayout();
            gvinfo.visualBounds = glyphVector.getVisualBounds();
            gvinfo.avgGW = gvinfo.visualBounds.getWidth() / glyphVector.getNumGlyphs();
            
            gvinfo.visualCenterY = gvinfo.visualBounds.getCenterY();
            
            Point2D np = glyphVector.getGlyphPosition(0);
            gvinfo.ngx = np.getX();
            gvinfo.ngy = np.getY();
                
            Object hint = bean.getLabelingHint(LabelingHints.KEY_LINE_VALIGN);
            if (hint == null)
                hint = LabelingHints.VALUE_LINE_VALIGN_BASELINE;
            
            // Computed as if the label were not upside down; only the perpendicular y part is
            // used, as the vertical offset passed to StyleText.getLayout.
            double[] offset = getGlyphOffset(gvinfo,
                                       angle,
                                       hint,
                                       false);
            
            // fall back to a straight label centered on the shape
            return StyleText.getLayout(g2, text, cx, cy,
				       LabelingHints.VALUE_OPOINT_HALIGN_CENTER,
				       angle, (int)offset[1],
				       bean, textmods);
        } // force fit

        return gp;
    }

    /**
     * Cuts the shape's path into CandidateRuns, each a polyline along which a label may run. A run
     * ends at a new subpath unless it starts exactly where the last line ended, at any turn
     * sharper than angleReject, and at a heading flip sharper than angleTolerance when upside-down
     * labels are off. A split run's last vertex also opens the next run, so runs stay joined.
     * Every finished run gets its percentage starting points, and the result always holds at least
     * one run, which is empty for an empty path.
     */
    private CandidateRuns[] getCandidates(Shape shp, double textLen, boolean upsideDownLabels) {
        Vector v = null;

        PathIterator pi = shp.getPathIterator(null);

        double[] coord = new double[6];

        double mx = 0.0;
        double my = 0.0;

        // End of the last line segment, compared with each new subpath start; -1 marks that no
        // line has been read yet.
        double x = -1.0;
        double y = -1.0;

        // Whether the current run heads toward larger x; set by the run's first segment and at
        // each split.
        boolean direction = true;
        // Eleven positions from 0 to 100 percent of a run's length; findPercentRuns centers a
        // candidate on each, clamped to the run.
        float[] linePercents =
            new float[]{
                        0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f,
                        0.6f, 0.7f, 0.8f, 0.9f, 1.0f
            };

        CandidateRuns cr = new CandidateRuns();

        while (!pi.isDone()) {
            // Other segment types are skipped, so curves and closes add no points.
            switch (pi.currentSegment(coord)) {
            case PathIterator.SEG_MOVETO:
                mx = coord[0];
                my = coord[1];

                // The first move only seeds the run.
                if (cr.getSize() == 0) {
                    cr.append(mx, my, textLen);

                    break;
                }

                // A subpath that starts where the last line ended continues the current run.
                if (mx == x && my == y) break;

                cr.findPercentRuns(textLen, linePercents);

                if (v == null) v = new Vector(1);

                v.add(cr);

                cr = new CandidateRuns();

                cr.append(mx, my, textLen);

                break;

            case PathIterator.SEG_LINETO:
                x = coord[0];
                y = coord[1];

                // The turn is measured at the run's last vertex, between the previous segment and
                // the new one. Example: a run heading right meets a segment going left with a turn
                // of 0.7 radians; that exceeds angleTolerance, so unless upside-down labels are
                // allowed the run is closed and a new one starts at the shared vertex.
                if (cr.getSize() > 1) {
                    double prevX = cr.getX()[cr.getSize() - 1];
                    double prevY = cr.getY()[cr.getSize() - 1];
                    double ax = prevX - cr.getX()[cr.getSize() - 2];
                    double ay = prevY - cr.getY()[cr.getSize() - 2];
                    double bx = x - prevX;
                    double by = y - prevY;
                    double angle = angleDifference(ax, ay, bx, by);

                    if ((angle > angleReject) ||
                        ((!upsideDownLabels) && (direction != (x >= prevX)) &&
                         angle > angleTolerance)) {
                        cr.findPercentRuns(textLen, linePercents);

                        if (v == null) v = new Vector(1);

                        v.add(cr);

                        cr = new CandidateRuns();

                        direction = (x >= prevX);

                        cr.append(prevX, prevY, textLen);
                    }

                    cr.append(x, y, textLen);
                } else {
                    // The second vertex fixes the run's heading.
                    if (cr.getSize() == 1) {
                        direction = (x >= cr.getX()[0]);

                        cr.append(x, y, textLen);
                    } else {
                        // Reached only when no move preceded this line, so the point starts the
                        // run.
                        cr.append(x, y, textLen);
                    }
                }

                break;
            }

            pi.next();
        }

        // Closes the last run, which is always part of the result.
        cr.findPercentRuns(textLen, linePercents);

        if (v == null) {
            return new CandidateRuns[]{ cr };
        } else {
            v.add(cr);

            return (CandidateRuns[])v.toArray(new CandidateRuns[v.size()]);
        }
    }

    /**
     * Lays the glyphs of text along cr from sp and returns their transformed outlines, or null
     * when the label cannot be placed. Each glyph spans a chord as long as its logical width, from
     * the current target point to where a circle of that radius meets a later segment, so glyphs
     * bend at vertices. A glyph turn over angleGlyphReject, a collision with crRects or ncMBR,
     * running out of vertices or leaving the device window rejects the whole label; on success the
     * glyph bounds go into crRects and background gaps are painted into g.
     */
    public Shape processStartPoint(CandidateRuns cr, StartingPoint sp, String text, RectArray crRects,
                                   boolean forcedLabeling, boolean upsideDownLabels, RectArray ncMBR, 
                                   Rectangle2D deviceWindow, Graphics2D g) {

        //array to hold the background gap areas, filled at the very end
        Shape[] bgGaps = new Shape[text.length()-1];

        //holds the GlyphCorners of the previous background - used to build the gap array
        GlyphCorners prevBGCorners = null;

        int index = sp.getIndex();
        boolean crDirection = sp.getDirection();
        double[] x = cr.getX();
        double[] y = cr.getY();

        // A run heading left is laid from the last glyph backward, each glyph turned by an extra
        // PI.
        boolean upsideDown = !crDirection;
        
	// *** BIDI CHANGE BEGIN **** 
	Object vhint = null;
        // For a reversed run under smart path following, TOP and BOTTOM swap on the shared model
        // for the duration of this call; other hints are left alone and the finally block puts the
        // read value back.
        if (upsideDown && bean.isSmartPathFollowing()) {
	    vhint = bean.getLabelingHint(LabelingHints.KEY_LINE_VALIGN);
	    if (vhint != null) {
		if (vhint == LabelingHints.VALUE_LINE_VALIGN_BOTTOM)
		    bean.setLabelingHint(LabelingHints.KEY_LINE_VALIGN,
                                         LabelingHints.VALUE_LINE_VALIGN_TOP);
		else if (vhint == LabelingHints.VALUE_LINE_VALIGN_TOP)
		    bean.setLabelingHint(LabelingHints.KEY_LINE_VALIGN,
                                         LabelingHints.VALUE_LINE_VALIGN_BOTTOM);
	    }
        }
	// *** BIDI CHANGE END **** 

        try {
            Font f = font;

            // adjust the font size to match the scale change:
            if (font != null && textmods != null)
                f = f.deriveFont(textmods.getFontSize());

            // Rebuilt on every call, so glyphVector and nGlyphs describe only the text of the
            // latest call.
            glyphVector = f.createGlyphVector(frc, text);
            glyphVector.performDefaultLayout();
            nGlyphs = glyphVector.getNumGlyphs();

            GlyphVectorInfo gvinfo = new GlyphVectorInfo();
            // Index of the next glyph to place: it counts up from 0, or down from the last glyph
            // on a reversed run.
            gvinfo.ngi = upsideDown ? (nGlyphs - 1) : 0;
            gvinfo.txt = text;

            gvinfo.visualBounds = glyphVector.getVisualBounds();
            gvinfo.visualCenterY = gvinfo.visualBounds.getCenterY();

            // Tracks the current segment from (sx, sy) to (ex, ey), the outline and bounds
            // gathered so far, and the corners of the last two glyphs.
            SegmentCtl ctl = new SegmentCtl();
            ctl.sx = sp.getX();
            ctl.sy = sp.getY();

            double prevVecX = 0.0;
            double prevVecY = 0.0;

            segment_loop:
            for (int i = index; i < cr.size; i++) {
                ctl.ex = x[i];
                ctl.ey = y[i];

                double segLength = Point2D.distance(ctl.sx, ctl.sy, ctl.ex, ctl.ey);
                double targetX = ctl.sx;
                double targetY = ctl.sy;

                // real start point:
                if ((!upsideDown && gvinfo.ngi != 0) ||
                    (upsideDown && (gvinfo.ngi != nGlyphs - 1))) {
                    // find the projection point of the existing glyphs
                    // on the current segment.
                    Point2D pt = getRealStartPoint(ctl, gvinfo);

                    if (pt == null) return null;

                    // A projection inside the segment becomes the target; one behind the segment
                    // start, farther than a segment length from the end, leaves the target at the
                    // start; one beyond the end means the glyphs already laid cover this whole
                    // segment.
                    if (pt.distance(ctl.ex, ctl.ey) <= segLength &&
                        pt.distance(ctl.sx, ctl.sy) <= segLength) {
                        targetX = pt.getX();
                        targetY = pt.getY();
                    }
                    else if (pt.distance(ctl.ex, ctl.ey) > segLength) {
                        targetX = ctl.sx;
                        targetY = ctl.sy;
                    }
                    else {
                        // the existing glyphs cover this segment; go to the next one
                        ctl.sx = ctl.ex;
                        ctl.sy = ctl.ey;

                        continue segment_loop;
                    }
                }

                double rotationAngle = 0;
                double targetCX = 0;
                double targetCY = 0;
                double dx = 0.0;
                double dy = 0.0;
                double gXOffset;
                double gYOffset;

                boolean forcedFit = false;

                int nidx = -1;

                // Places glyphs on the current segment: it repeats while each chord ends on
                // segment i or forced fitting is on, and otherwise leaves so the outer loop can
                // jump to the segment where the last chord ended.
                placement_loop:
                for (;;) {

                    // The logical width is the chord length the glyph occupies along the path.
                    Rectangle2D r2d = glyphVector.getGlyphLogicalBounds(gvinfo.ngi).
			getBounds2D();

                    // ngw: new glyph width
                    double ngw = r2d.getWidth();

                    if (!forcedFit) {
                        nidx = -1;

                        // find nidx:       
                        for (int j = i; j < cr.size; j++) {
                            // The first vertex at least one glyph width from the target marks the
                            // segment, from nidx - 1 to nidx, on which the glyph's chord ends.
                            if (Point2D.distance(targetX, targetY, x[j], y[j]) >= ngw) {
                                // this means there exists enough space
                                nidx = j;

                                break;
                            }
                        }

                        // Intersects a circle of radius ngw around the target with that segment's
                        // line: t is the target's signed position along the line measured from its
                        // end vertex, lec its distance from the line and dt half the chord, so t +
                        // dt gives the crossing ahead. Example: segment (0,0) to (10,0), target
                        // (2,0) and width 3 give t = -8, lec 0, dt 3 and a crossing at (5,0).
                        if (nidx != -1) {
                            double nsx = x[nidx - 1];
                            double nsy = y[nidx - 1];
                            double nex = x[nidx];
                            double ney = y[nidx];
                            double nlen = Point2D.distance(nsx, nsy, nex, ney);
                            double ndx = (nex - nsx) / nlen;
                            double ndy = (ney - nsy) / nlen;
                            double t =
                                ndx * (targetX - nex) + ndy * (targetY - ney);
                            double lec =
                                Point2D.distance(t * ndx + nex, t * ndy + ney, targetX, targetY);
                            double dt = Math.sqrt(ngw * ngw - lec * lec);
                            double rx = (t + dt) * ndx + nex;
                            double ry = (t + dt) * ndy + ney;

                            // Dividing by ngw gives a unit vector because the crossing lies
                            // exactly ngw from the target; the glyph center is then the chord's
                            // midpoint.
                            dx = (rx - targetX) / ngw;
                            dy = (ry - targetY) / ngw;

                            targetCX = targetX + ngw * 0.5 * dx;
                            targetCY = targetY + ngw * 0.5 * dy;

                            rotationAngle = Math.atan2(ry - targetY, rx - targetX);

                            // Only glyphs after the first are checked, since the first has no
                            // previous chord to compare with.
                            if (!forcedLabeling &&
                                ((upsideDown && gvinfo.ngi != nGlyphs - 1) ||
                                 (!upsideDown && gvinfo.ngi != 0))) {
                                // if the current angle difference between
                                // current glyph line direction and previous
                                // glyph line direction is too big, we should stop
                                // (including current glyph and characters behind).
                                // But we make sure there's something being drawn.
                                double angleDif =
                                    angleDifference(prevVecX, prevVecY,
                                                    ngw * dx, ngw * dy);

                                if (angleDif > angleGlyphReject)
                                    // just stop
                                    return null;
                            }
                        } else if (forcedLabeling ||
                                (upsideDown && gvinfo.ngi == 0) ||
                                (!upsideDown && gvinfo.ngi == nGlyphs - 1) ||
                                (upsideDown &&
                                (gvinfo.ngi + 1) / (double)nGlyphs <= 0.14) ||
                                (!upsideDown &&
                                (nGlyphs - gvinfo.ngi) / (double)nGlyphs <= 0.14)) {
                            // double check to see whether
                            // (1) force mode is on for this iteration;
                            // (2) reach the end/beginning of the text;
                            // (3) only a small part of the text remains
                            double nlen =
                                Point2D.distance(targetX, targetY, x[cr.size - 1],
                                                 y[cr.size - 1]);

                            // Reached when no vertex is a glyph width away, so the run ends inside
                            // this glyph; the text is finished straight toward the run's last
                            // vertex when labeling is forced, this is the final glyph, or at most
                            // 14 percent of the glyphs remain. Example: with 20 glyphs laid
                            // forward, index 18 leaves 2/20 = 0.1 and goes on, while index 17
                            // leaves 0.15 and returns null.
                            dx = (x[cr.size - 1] - targetX) / nlen;
                            dy = (y[cr.size - 1] - targetY) / nlen;

                            targetCX = targetX + ngw * 0.5 * dx;
                            targetCY = targetY + ngw * 0.5 * dy;

                            rotationAngle =
                                Math.atan2(y[cr.size - 1] - targetY, x[cr.size - 1] -
                                           targetX);

                            // Set once, so the remaining glyphs skip the vertex search and keep
                            // this direction.
                            forcedFit = true;
                        } else {
                            // space is not enough and forcefit is not required.
                            // We also reached the cutoff point of the section
                            return null;
                        }
                    }

                    // Chord of this glyph, compared with the next glyph's chord in the turn check.
                    prevVecX = ngw * dx;
                    prevVecY = ngw * dy;

                    Object hint = bean.getLabelingHint(LabelingHints.KEY_LINE_VALIGN);

                    if (hint == null)
                        hint = LabelingHints.VALUE_LINE_VALIGN_BASELINE;

                    // Shifts the glyph across its chord for the vertical alignment hint, mirrored
                    // on reversed runs.
                    double[] offset = getGlyphOffset(gvinfo,
                                               rotationAngle,
                                               hint,
                                               upsideDown);
                    gXOffset = offset[0];
                    gYOffset = offset[1];
                    
                    ctl.previousAngle = rotationAngle;

                    Shape glyph = glyphVector.getGlyphOutline(gvinfo.ngi);
                    
                    Point2D np = glyphVector.getGlyphPosition(gvinfo.ngi);
                    gvinfo.ngx = np.getX();
                    gvinfo.ngy = np.getY();

                    // The glyph's own center: x from its layout position plus half its width, y
                    // the visual center of the whole text, so every glyph shares one vertical
                    // reference.
                    double gcx = gvinfo.ngx + ngw / 2.0;
                    double gcy = gvinfo.visualCenterY;

                    // the shape just conforms to the line direction. Although
                    // it can be offsetted via gXOffset/gYOffset, it is hard to
                    // change it's angle.
                    glyphTransform.setToIdentity();
                    // Java applies the later translate first, so the glyph center is moved onto
                    // the target center plus offset and then rotated about that point; reversed
                    // runs add PI.
                    glyphTransform.rotate(upsideDown ? rotationAngle + Math.PI : rotationAngle,
                                          targetCX + gXOffset, targetCY + gYOffset);
                    glyphTransform.translate(targetCX + gXOffset - gcx,
                                             targetCY + gYOffset - gcy);
                
                    // Corners of the logical box in glyph space, top-left, top-right, bottom-right
                    // and bottom-left, mapped onto the path; they feed the next glyph's start
                    // point and the background gaps.
                    Point2D[] originalCorners = new Point2D[4];
                    originalCorners[0] = new Point2D.Double(r2d.getX(),r2d.getY());
                    originalCorners[1] = new Point2D.Double(r2d.getX()+r2d.getWidth(), r2d.getY());
                    originalCorners[2] = new Point2D.Double(r2d.getX()+r2d.getWidth(), r2d.getY()+r2d.getHeight());
                    originalCorners[3] = new Point2D.Double(r2d.getX(),r2d.getY()+r2d.getHeight());
                    Point2D[] transformedCorners = new Point2D[4];
                    for(int p=0; p<4; p++) {
                        transformedCorners[p] = new Point2D.Double(0,0);
                        glyphTransform.transform(originalCorners[p], transformedCorners[p]);
                    }

                    // Moves the former latest corners into previousCorners2 before storing these.
                    ctl.setCornersPoints(transformedCorners);

                    //create the background area and store the corners
                    if (bean.getBackground() != null) {
                        // With a background color, the gap between this glyph and the one before
                        // it is covered by a polygon joining their boxes.
                        GlyphCorners[] gc = new GlyphCorners[2];
                        // With a halo, the boxes are widened by the halo width, half on each side,
                        // and tracked in prevBGCorners; without it, the last two plain glyph boxes
                        // are used.
                        if (bean.haloEnabled()) {
                            //if the halo is enabled, the gap is built from the halo corners
                            float hwidth = bean.getHaloWidth();
                            if (textmods != null) hwidth = textmods.getHaloWidth();
                            double shpx = r2d.getX()-(hwidth/2);
                            double shpy = r2d.getY()-(hwidth/2);
                            double shpw = r2d.getWidth()+hwidth;
                            double shph = r2d.getHeight()+hwidth;

                            //corners of the halo (in glyph space)
                            Point2D[] bgHaloCorners = new Point2D[4];
                            bgHaloCorners[0] = new Point2D.Double(shpx, shpy);
                            bgHaloCorners[1] = new Point2D.Double(shpx+shpw, shpy);
                            bgHaloCorners[2] = new Point2D.Double(shpx+shpw, shpy+shph);
                            bgHaloCorners[3] = new Point2D.Double(shpx, shpy+shph);
                        
                            Point2D[] tCorners = new Point2D[4];
                            for (int p=0; p<4; p++) {
                                tCorners[p] = new Point2D.Double(0,0);
                                glyphTransform.transform(bgHaloCorners[p], tCorners[p]);
                            }
                        
                            GlyphCorners gcrn = new GlyphCorners();
                            gcrn.setCornersPoints(tCorners);

                            // gc[0] is the glyph earlier in the text: on a reversed run the
                            // current glyph precedes the previous one.
                            if (prevBGCorners != null) {
                                if (upsideDown) {
                                    gc[0] = gcrn;
                                    gc[1] = prevBGCorners;
                                } else {
                                    gc[0] = prevBGCorners;
                                    gc[1] = gcrn;
                                }
                            }
                            prevBGCorners = gcrn;
                        
                        } else {
                            if (ctl.previousCorners2 != null) {
                                if (upsideDown) {
                                    gc[0] = ctl.previousCorners;
                                    gc[1] = ctl.previousCorners2;
                                } else {
                                    gc[0] = ctl.previousCorners2;
                                    gc[1] = ctl.previousCorners;
                                }
                            }
                        }
                        if (gc[0] != null && gc[1] != null) {
                            // The polygon follows the earlier glyph's top edge, the later glyph's
                            // whole box and the earlier glyph's bottom edge, covering both boxes
                            // and the space between them.
                            GeneralPath bgGap = new GeneralPath();
                            bgGap.moveTo(gc[0].getCorners()[0].getX(), gc[0].getCorners()[0].getY());
                            bgGap.lineTo(gc[0].getCorners()[1].getX(), gc[0].getCorners()[1].getY());
                            bgGap.lineTo(gc[1].getCorners()[0].getX(), gc[1].getCorners()[0].getY());
                            bgGap.lineTo(gc[1].getCorners()[1].getX(), gc[1].getCorners()[1].getY());
                            bgGap.lineTo(gc[1].getCorners()[2].getX(), gc[1].getCorners()[2].getY());
                            bgGap.lineTo(gc[1].getCorners()[3].getX(), gc[1].getCorners()[3].getY());
                            bgGap.lineTo(gc[0].getCorners()[2].getX(), gc[0].getCorners()[2].getY());
                            bgGap.lineTo(gc[0].getCorners()[3].getX(), gc[0].getCorners()[3].getY());
                            bgGap.closePath();
                            // bgGaps has one slot per pair of neighboring glyphs, indexed by the
                            // earlier glyph: ngi - 1 going forward, ngi itself on a reversed run;
                            // a single-character text has no slots.
                            bgGaps[gvinfo.ngi + (upsideDown ? 0 : -1)] = bgGap;
                        }
                    }
                    
                    // verify space
                    glyph = glyphTransform.createTransformedShape(glyph);
                    r2d = glyph.getBounds2D();
                    
                    // One glyph touching an accepted label (unless forced) or a padding rectangle
                    // from this call rejects the whole label; nothing has been committed yet,
                    // since crRects gets these bounds only at the end.
                    if ((crRects != null && !forcedLabeling &&
                         crRects.conflicts(r2d)) ||
                        ncMBR.conflicts(r2d)) return null;
                    else {
                        ctl.mbrs.addElement(r2d);
                        ctl.s.append(glyph, false);
                    }

                    gvinfo.ngi += upsideDown ? -1 : 1;

                    // Every glyph placed ends both loops.
                    if ((upsideDown && gvinfo.ngi < 0) ||
                        (!upsideDown && (gvinfo.ngi >= nGlyphs))) break segment_loop;

                    // Distance from this glyph's target to the next: forward, the advance of the
                    // glyph just placed; reversed, the next glyph's advance plus this glyph's
                    // width minus the next glyph's width. Example: width 6, next advance 8 and
                    // next width 7 move the target 8 + 6 - 7 = 7 along the chord.
                    double advance = upsideDown ? glyphVector.getGlyphMetrics(gvinfo.ngi).
                        getAdvance() + ngw -
                        glyphVector.getGlyphLogicalBounds(gvinfo.ngi).
                        getBounds2D().getWidth() :
                        glyphVector.getGlyphMetrics(gvinfo.ngi - 1).
                        getAdvance();

                    targetX += advance * dx;
                    targetY += advance * dy;

                    // Stays on this segment only when the chord ended on it or in forced fitting;
                    // otherwise the outer loop moves on.
                    if (forcedFit || nidx == i) {
                        continue placement_loop;
                    } else {
                        break placement_loop;
                    }
                } // placement_loop


                // The chord crossed vertices between i and nidx - 1, so the next segment starts at
                // vertex nidx - 1 and the loop's increment lands i on nidx.
                if (nidx > i + 1) {
                    ctl.ex = x[nidx - 1];
                    ctl.ey = y[nidx - 1];

                    i = nidx - 1;
                }

                ctl.sx = ctl.ex;
                ctl.sy = ctl.ey;
            } // segment_loop


            // A label is rejected if some glyph was never placed, the abort flag is set, or its
            // outline bounds are not wholly inside the device window.
            if ((upsideDown && gvinfo.ngi >= 0) ||
                (!upsideDown && gvinfo.ngi < nGlyphs) ||
                ctl.abort || !deviceWindow.contains(ctl.s.getBounds2D()))
                return null;

            // Glyph bounds are committed only now, after the whole label passed.
            if (crRects != null) crRects.addAll(ctl.mbrs);

            // Fill the background area
            Color backColor = bean.getBackground();
            // Gaps are painted only for accepted labels, and g keeps backColor as its paint
            // afterwards whenever there is at least one slot.
            if (backColor != null) {
               for (int i = 0; i < bgGaps.length; i++) { 
                   // Set the text background color:
                   g.setPaint(backColor);
                   if (bgGaps[i] != null) g.fill(bgGaps[i]);
               }
            }

            return ctl.s;
        } catch (Exception e) {
            // Any exception is logged at INFO and the method falls through to return null, the
            // same as no fit.
            log.log(Level.INFO, e.getMessage(), e);
        } finally {
            // *** BIDI CHANGES START ***
            if (upsideDown && vhint != null && bean.isSmartPathFollowing()) {
                // Runs before the caller sees the result, so the model's hint is back to its read
                // value after every path out of this method.
                bean.setLabelingHint(LabelingHints.KEY_LINE_VALIGN, vhint);
            }
            // *** BIDI CHANGES END ***
        }

        return null;
    }


    /**
     * Returns the point on the line through the current segment that lies furthest along it among
     * the projections of the last glyph's corners and, when known, those of the glyph before it.
     * Call only after a glyph has been placed, since previousCorners must exist; each projection
     * is computed by ShapeUtil.projection into prjpts.
     */
    private Point2D getRealStartPoint(SegmentCtl ctl, GlyphVectorInfo gvinfo) {
        int nps = ctl.previousCorners2 == null ? 4 : 8;
        Point2D[] prjpts = new Point2D[nps];

        for (int i = 0; i < nps; i++)
            prjpts[i] = new Point2D.Double(0.0, 0.0);

        Point2D[] corners = new Point2D[nps];

        for (int i = 0; i < 4; i++)
            corners[i] = ctl.previousCorners.getCorners()[i];

        if (nps > 4) {
            for (int i = 4; i < 8; i++)
                corners[i] = ctl.previousCorners2.getCorners()[i-4];
        }

        for (int i = 0; i < nps; i++) {
            Point2D pt = corners[i];
            ShapeUtil.projection(pt.getX(), pt.getY(),
                                 ctl.sx, ctl.sy, ctl.ex, ctl.ey, prjpts[i]);
        }

        //
        // find the projection point which lies furthest along the
        // new segment (points before the start point count as negative)
        //
        double maxDist = Double.NEGATIVE_INFINITY;
        double segLen = Point2D.distance(ctl.sx, ctl.sy, ctl.ex, ctl.ey);

        int idx = -1;

        for (int i = 0; i < nps; i++) {
            double dS = Point2D.distance(prjpts[i].getX(),prjpts[i].getY(), ctl.sx, ctl.sy);
            double dE = Point2D.distance(prjpts[i].getX(),prjpts[i].getY(), ctl.ex, ctl.ey);

            // A projection nearer the start than the end yet at least a segment length from the
            // end lies behind the start and counts as negative. Example: on (0,0) to (10,0),
            // (-3,0) scores -3, (4,0) scores 4 and (12,0) scores 12, so (12,0) wins.
            if (dS < dE && dE >= segLen) dS *= -1;

            if (dS > maxDist) {
                maxDist = dS;
                idx = i;
            }
        }

        return prjpts[idx];
    }


    /**
     * Returns the x and y shift of a glyph center away from its chord for the vertical alignment
     * hint, less the model's path labeling offset. Baseline and top move along (-sin, cos) of the
     * chord angle, which for a rightward chord points down the screen in y-down coordinates, and
     * bottom moves the opposite way; reversed runs flip the sign to match the glyph's extra PI
     * turn. An unknown hint gives (0, 0).
     */
    private double[] getGlyphOffset(GlyphVectorInfo gvinfo,
                                    double rotationAngle,
                                    Object hint,
                                    boolean upsideDown) {
        double gXOffset = 0.0;
        double gYOffset = 0.0;
        double labelOffset = 0.0;        
        
        TextStyleModel model = getBean();        
        if (model != null)
            labelOffset = model.getPathLabelingOffset();            
        
        // Middle shifts both axes by the same amount whatever the angle.
        if (hint == LabelingHints.VALUE_LINE_VALIGN_MIDDLE) {
            gXOffset = 0.0 - labelOffset;
            gYOffset = 0.0 - labelOffset;
        }
        else if (hint == LabelingHints.VALUE_LINE_VALIGN_BASELINE) {
            // Baseline moves the center by its distance from the baseline, which puts the baseline
            // on the line when the label offset is zero. Example: a visual center 5 above a
            // baseline at 0 gives -5, so a horizontal glyph moves up 5.
            double offset = (gvinfo.visualCenterY - gvinfo.ngy);
            offset -= labelOffset; 
            if (upsideDown) offset *= -1.0;

            gXOffset = -offset * Math.sin(rotationAngle);
            gYOffset = offset * Math.cos(rotationAngle);
        }
        else if (hint == LabelingHints.VALUE_LINE_VALIGN_BOTTOM) {
            // Bottom raises the center by half the text height plus 1, so on a rightward line the
            // text sits just above it. Example: height 20 and angle 0 give (0, -11).
            double offset = gvinfo.visualBounds.getHeight() / 2.0 +1;
            offset -= labelOffset;
            if (upsideDown) offset *= -1.0;

            gXOffset = offset * Math.sin(rotationAngle);
            gYOffset = -offset * Math.cos(rotationAngle);
        }
        else if (hint == LabelingHints.VALUE_LINE_VALIGN_TOP) {
            // Top uses the same distance with the opposite sign, so height 20 and angle PI/2 give
            // (-11, 0).
            double offset = gvinfo.visualBounds.getHeight() / 2.0 + 1;
            offset -= labelOffset;
            if (upsideDown) offset *= -1.0;

            gXOffset = -offset * Math.sin(rotationAngle);
            gYOffset = offset * Math.cos(rotationAngle);
        }
        
        return new double[] {gXOffset, gYOffset};
    }

    /**
     * Angle between two vectors from the arccosine of their normalized dot product, from 0 to PI;
     * (1,0) and (0,1) give PI/2. A zero-length vector yields NaN, and every greater-than test
     * against NaN is false, so such a turn never splits a run or rejects a glyph.
     */
    private double angleDifference(double ax, double ay, double bx, double by) {
        return Math.acos((ax * bx + ay * by) /
                         (Point2D.distance(0, 0, ax, ay) *
                          Point2D.distance(0, 0, bx, by)));
    }

    public int getGROW_SIZE() { return GROW_SIZE; }


    /**
     * Scratch data for one layout: the index and layout position of the glyph being placed and the
     * visual bounds and center of the whole text; avgGW is filled only by the forced fallback.
     */
    class GlyphVectorInfo {
        String txt = null;
        Rectangle2D visualBounds;
        double visualCenterY = 0.0;
        int ngi;
        double ngx;
        double ngy;
        double avgGW;
    }


    /**
     * Four corner points of one glyph box.
     */
    class GlyphCorners {
        Point2D[] pts;

        public GlyphCorners() {
            pts = new Point2D[4];
            for (int i = 0; i < 4; i++)
                pts[i] = new Point2D.Double(0.0, 0.0);
        }

        /**
         * Copies the coordinates into fresh points, so the copy is unaffected when the original
         * later receives a new array.
         */
        public Object clone() {
            GlyphCorners obj = new GlyphCorners();
            for (int i = 0; i < 4; i++)
                obj.pts[i].setLocation(pts[i]);
            return obj;
        }

        /**
         * Uses the axis-aligned bounds of the transformed glyph, not its rotated box.
         */
        public void setCorners(Shape glyph, AffineTransform xfm) {
            Rectangle2D r2d = xfm.createTransformedShape(glyph).getBounds2D();

            // pts[0]: left,bottom  (xmi,ymma)
            // pts[1]: left,top     (xmi,ymi)
            // pts[2]: right,top    (xma,ymi)
            // pts[3]: right,bottom (xma,ymma)
            pts[0].setLocation(r2d.getMinX(), r2d.getMaxY());
            pts[1].setLocation(r2d.getMinX(), r2d.getMinY());
            pts[2].setLocation(r2d.getMaxX(), r2d.getMinY());
            pts[3].setLocation(r2d.getMaxX(), r2d.getMaxY());
        }

        public void setCornersPoints(Point2D[] pts) {
            // Keeps the caller's array itself; processStartPoint hands in a new array for each
            // glyph.
            this.pts = pts;
        }

        public Point2D[] getCorners() { return pts; }
    }


    /**
     * Per-call state of processStartPoint: the current segment, the accumulated outline s with
     * each glyph's bounds in mbrs, and the corners of the last two glyphs.
     */
    class SegmentCtl {
        boolean abort = false;
        boolean fits = true;

        GeneralPath s = new GeneralPath();
        Vector mbrs = new Vector(24);

        int numSharpTurns;

        double sx;
        double sy;
        double ex;
        double ey;

        GlyphCorners previousCorners = null;
        GlyphCorners previousCorners2 = null;
        double previousAngle;

        /**
         * Same shift as setCornersPoints, but the new corners come from the axis-aligned bounds of
         * the transformed glyph.
         */
        public void setCorners(Shape glyph, AffineTransform glyphTransform) {
            if (previousCorners != null)
                previousCorners2 = (GlyphCorners)previousCorners.clone();

            if (previousCorners == null)
                previousCorners = new GlyphCorners();

            previousCorners.setCorners(glyph, glyphTransform);
        }

        /**
         * Shifts the latest corners into previousCorners2 as a copy and then stores the new ones,
         * so previousCorners holds the newest glyph and previousCorners2 the one before it.
         */
        public void setCornersPoints(Point2D[] pts) {
            if (previousCorners != null)
                previousCorners2 = (GlyphCorners)previousCorners.clone();

            if (previousCorners == null)
                previousCorners = new GlyphCorners();

            previousCorners.setCornersPoints(pts);
        }
    }


    /**
     * A candidate label position on a run: the point, the index of the first vertex after it, the
     * arc length from the run start to the label's center, and the reading direction later set by
     * putTextOnPath.
     */
    class StartingPoint implements Comparable{
        private double x;
        private double y;


        private int index         = -1;
        private double distFromStart = 0.0;
        private boolean direction = true;


        public StartingPoint(double x, double y, int index, double distFromStart) {
            this.x = x;
            this.y = y;
            this.index = index;
            this.distFromStart = distFromStart;
        }

        public void setIndex(int index) { this.index = index; }
        public int getIndex() { return index; }

        public void setDistFromStart(double distFromStart) {
            this.distFromStart = distFromStart;
        }

        public double getDistFromStart() { return distFromStart; }

        public void setX(double x) { this.x = x; }
        public double getX() { return x; }

        public void setY(double y) { this.y = y; }
        public double getY() { return y; }

        public void setDirection(boolean direction) {
            this.direction = direction;
        }

        public boolean getDirection() { return direction; }

        /**
         * Walks one text length along the run from this point, summing each segment's length with
         * a minus sign when it heads toward smaller x and cutting the last segment at textLen; a
         * segment with no horizontal movement counts as positive. Returns true only for a positive
         * sum. Example: 30 units right then 20 left with textLen 50 gives 10, so true.
         */
        public boolean calculateDirection(double[] x, double[] y,
                                          double textLen, int size) {
            double directionRatio = 0.0;

            double alen = 0.0;

            double x1 = getX();
            double y1 = getY();

            for (int i = getIndex(); i < size; i++) {
                double x2 = x[i];
                double y2 = y[i];
                double dist = Point2D.distance(x1, y1, x2, y2);

                alen += dist;

                if (alen > textLen) {
                    double dx = (x2 - x1) / dist;
                    double dy = (y2 - y1) / dist;

                    double mx = x1 + dx * (textLen - (alen - dist));
                    double my = y1 + dy * (textLen - (alen - dist));

                    directionRatio +=
                            ((mx < x1) ? -1 : 1) * Point2D.distance(x1, y1, mx, my);

                    break;
                } else if (alen == textLen) {
                    directionRatio +=
                            ((x2 < x1) ? -1 : 1) * Point2D.distance(x1, y1, x2, y2);

                    break;
                } else {
                    directionRatio +=
                            ((x2 < x1) ? -1 : 1) * Point2D.distance(x1, y1, x2, y2);

                    x1 = x2;
                    y1 = y2;
                }
            }

            return (directionRatio > 0.0);
        }

        /**
         * Ascending by distFromStart; equal distances compare as 0, so the stable Collections.sort
         * keeps their prior order.
         */
        public int compareTo(Object o) {
            if (((StartingPoint)o).getDistFromStart() <
                getDistFromStart()) return 1;
            else if (((StartingPoint)o).getDistFromStart() >
                     getDistFromStart()) return -1;

            return 0;
        }
    }


    /**
     * A polyline run in two parallel coordinate arrays, the count of entries used, its total
     * length and the StartingPoint candidates found on it.
     */
    class CandidateRuns {
        private double[] x;
        private double[] y;
        private Vector runs = new Vector();
        private int size = 0;
        private double len = 0.0;

        public CandidateRuns() { }

        public CandidateRuns(int numPoints) {
            this();

            this.x = new double[numPoints];
            this.y = new double[numPoints];
        }

        /**
         * Adds a vertex; when the new segment is longer than textLen it also spreads floor(dist /
         * textLen) label slots along it, with equal gaps before, between and after them. Example:
         * dist 100 and textLen 30 give 3 slots and gaps of (100 - 90) / 4 = 2.5, so slots start at
         * 2.5, 35 and 67.5, and each distFromStart adds textLen / 2 to reach the slot center.
         */
        public void append(double x, double y, double textLen) {
            if (size >= 1) {
                double dist = Point2D.distance(this.x[size - 1], this.y[size - 1], x, y);

                if (dist > textLen) {
                    len += dist;

                    int n = (int)(dist / textLen);
                    double offset = (dist - textLen * n) / (double)(n + 1);

                    double x1 = this.x[size - 1];
                    double y1 = this.y[size - 1];

                    double dx = (x - this.x[size - 1]) / dist;
                    double dy = (y - this.y[size - 1]) / dist;

                    ensureCapacity(size + n);

                    for (int i = 0; i < n; i++) {
                        double mx = x1 + dx * ((i + 1) * offset + i * textLen);
                        double my = y1 + dy * ((i + 1) * offset + i * textLen);

                        // The stored index is size, the index the new vertex is about to take, so
                        // layout begins on this segment.
                        runs.add(new StartingPoint(mx, my, size,
                                                   len - dist + (((i + 1) * offset + i * textLen) + textLen / 2.0)));
                    }
                } else {
                    len += dist;
                }
            } else {
                // The first vertex resets the length.
                len = 0.0;
            }

            ensureCapacity(size + 1);

            this.x[size] = x;
            this.y[size++] = y;
        }

        /**
         * Recomputes len as the sum of all segment lengths and returns it; an empty run gives 0.
         */
        public double calculateLength() {
            if (size == 0) return 0.0;

            len = 0.0;

            double x1 = x[0];
            double y1 = y[0];
            double x2 = 0.0;
            double y2 = 0.0;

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
         * Keeps each array strictly longer than n, growing both to n + GROW_SIZE and copying the
         * first size entries when they are not.
         */
        public void ensureCapacity(int n) {
            if (x != null && x.length > n) return;

            double[] t = new double[n + GROW_SIZE];

            if (x != null) System.arraycopy(x, 0, t, 0, size);

            x = t;

            t = new double[n + GROW_SIZE];

            if (y != null) System.arraycopy(y, 0, t, 0, size);

            y = t;
        }

        /**
         * Adds one candidate per entry of linePercents, placed so the text is centered at that
         * fraction of the run but never spills past either end; a run shorter than textLen gets
         * none.
         */
        public void findPercentRuns(double textLen, float[] linePercents) {
            if (x == null || y == null) {
                return;
            }

            // A length not yet above zero is measured from the vertices first.
            if (len <= 0.0) {            
                calculateLength();
            }

            if (len < textLen) return;

            double[] offsets = new double[linePercents.length];

            for (int i = 0; i < linePercents.length; i++) {
                // Example: len 100 and textLen 30 give starts of 0 at 0 percent, 35 at 50 percent
                // and 70 at 100 percent, since 85 is clamped to len - textLen.
                offsets[i] =
                        Math.min(len - textLen, Math.max(0.0, len * linePercents[i] -
                                                         textLen / 2.0));
            }

            double alen = 0.0;
            double dist = 0.0;

            double x1 = x[0];
            double y1 = y[0];
            double x2 = 0.0;
            double y2 = 0.0;

            int percIdx = 0;

            // Offsets never decrease, so percIdx only moves forward and each segment picks up
            // every offset that falls inside it.
            for (int i = 1; i < size; i++) {
                x2 = x[i];
                y2 = y[i];

                dist = Point2D.distance(x1, y1, x2, y2);

                alen += dist;

                for (int j = percIdx; j < linePercents.length; j++) {
                    double off = offsets[j];

                    if (alen > off) {
                        double dx = (x2 - x1) / dist;
                        double dy = (y2 - y1) / dist;

                        // Interpolates on the segment from vertex i - 1 to vertex i, and i is
                        // stored as the first vertex after the point.
                        double mx = x1 + dx * (off - (alen - dist));
                        double my = y1 + dy * (off - (alen - dist));

                        runs.add(new StartingPoint(mx, my, i, off + textLen / 2.0));
                        percIdx++;
                    } else if (alen == off) {
                        // An offset exactly on vertex i stores i + 1 as the next vertex.
                        runs.add(new StartingPoint(x2, y2, i + 1,
                                                   off + textLen / 2.0));
                        percIdx++;
                    } else {
                        break;
                    }
                }

                // Stops once every percentage has a point.
                if (percIdx >= linePercents.length) return;

                x1 = x2;
                y1 = y2;
            }
        }

        public void setX(double[] x) { this.x = x; }
        public double[] getX() { return x; }

        public void setY(double[] y) { this.y = y; }
        public double[] getY() { return y; }

        public void setRuns(Vector runs) { this.runs = runs; }
        public Vector getRuns() { return runs; }

        public void setSize(int size) { this.size = size; }
        public int getSize() { return size; }

        public void setLen(double len) { this.len = len; }
        public double getLen() { return len; }
    }
}
