/*
 * Places and draws text labels for styled features in device pixels, with every method static and
 * all shared state held in the VisContext and the Graphics2D passed in. applyTextLabel picks a
 * routine by geometry type code. Point routines build candidate rectangles around the point,
 * shrinking the font from its converted size to the minimum, and test each against the device
 * window and the rendered-label and rendered-marker conflict arrays. Lines are clipped to the
 * window and the text is laid along the path or a best-fit straight line, then filled directly.
 * Areas use LabelHelper to find a rectangle inside the shape, and the resulting TextPlacementInfo
 * is drawn through StyleText.apply.
 */
package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.Bidi;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.style.TextPath;
import oracle.sdovis.style.TextStyleModifiers;
import oracle.sdovis.util.BestFitText;
import oracle.sdovis.util.ShapeUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * The TextLabeler class is responsible for drawing text labels of styled features.
 */

public class TextLabeler {

  /**
   * Used only to record, at FINER level, exceptions raised while clipping or labeling line
   * strings.
   */
  private final static Logger log = LogFactory.getLogger (LogFactory.LoggerEnum.SDOVIS);

  /**
   * Where the specified style is a valid value, puts out a text label.  If forceLabeling parameter is
   * true or the ((TextStyleModel)stx.getModel()).isSticky() is true, the text label is always put in
   * the visual context, overriding any possible vis conflicts a label might create.
   *
   * @param g2
   * @param sf
   * @param stx
   * @param label
   * @param forcedLabeling
   * @param vc
   * @return true if label is placed false otherwise
   * @throws oracle.sdovis.style.StyleNotApplicableException
   */
  public static boolean applyTextLabel (Graphics2D g2, StyledFeatureI sf, StyleText stx, String label,
                                        boolean forcedLabeling, boolean labelOnlyOnce, boolean upsideDownLabels,
                                        VisContext vc) throws StyleNotApplicableException {
    // A missing text style means nothing can be drawn, so this returns false before the feature is
    // read.
    if (stx == null)
      return false;
    // clearly if the stx controls sticky labeling it must be true even if target sf sticky isn't yet true
    if (((TextStyleModel) stx.getModel()).isSticky())
      forcedLabeling = true;

    int i;
    TextPlacementInfo tpi;
    // Code 1 goes to point labeling, 2 and 6 to line labeling, 3 and 7 to area labeling, and 5 to
    // multipoint labeling; any other code falls through and returns false.
    switch (sf.getGeomType ()) {
      case 1:
        return labelPointFeature (g2, sf, stx, label, forcedLabeling, vc);
      case 2:
      case 6:
        // For lines and areas the feature's own force flag is ORed in here; labelPointFeature ORs
        // it in itself for single points.
        return labelLineStringWithText (g2, stx, sf.getShape (), label,
                forcedLabeling || sf.getForceLabel (), labelOnlyOnce, upsideDownLabels, vc);
      case 3:
      case 7:
        return labelPolygonWithText (g2, stx, sf, label,
                forcedLabeling || sf.getForceLabel (), vc);
      case 5:
        // Plain multipoints compute all placements first and then draw them, returning true even
        // when no point got a label; oriented multipoints label each point as an oriented point
        // instead.
        if (!sf.getGeometry ().isOrientedMultiPoint ()) {
          TextPlacementInfo[] tpis =
                  findTextLabelPointsOnMultiPoint (sf, stx, label,
                          forcedLabeling, vc);
          if (tpis != null) {
            // Converted once and reused for every placement in the loop.
            TextStyleModifiers textmods = (TextStyleModifiers) stx.convertToPixelSize (vc);
            for (i = 0; i < tpis.length; i++) {
              tpi = tpis[i];
              stx.apply (g2, tpi, vc, textmods);
            }
          }
          return true;
        } else {
          return labelOrientedMultiPoint (g2, sf, stx, label, forcedLabeling, vc);
        }
    }

    return false;
  }

  /**
   * Finds a location to place text label on sf, avoiding conflicts with already rendered labels and markers.
   * When forced labeling is requested, the smallest font size falls back to the position with the least
   * conflicting area.
   *
   * @param sf
   * @param stx
   * @param label
   * @param forcedLabeling
   * @param vc
   * @return
   */
  public static TextPlacementInfo findTextLabelPointOnPointFeature (StyledFeatureI sf, StyleText stx,
                                                                    String label, boolean forcedLabeling,
                                                                    VisContext vc) {
    int i, j;
    float sx = 0, sy = 0;

    // The conversion may yield null; in that case a new modifiers object is built from the model's
    // font size, halo width and minimum size.
    TextStyleModifiers textmods = (TextStyleModifiers) stx.convertToPixelSize (vc);
    int originalFontSize = (int) ((TextStyleModel) stx.getModel ()).getFontSizeValue ();
    int loopToSize = (int) ((TextStyleModel) stx.getModel ()).getMinFontSize ();
    if (textmods != null && textmods instanceof TextStyleModifiers) {
      // When pixel-converted modifiers exist, their font sizes replace the model values read just
      // above.
      originalFontSize = textmods.getFontSize ();
      loopToSize = textmods.getMinFontSize ();
    } else {
      textmods = new TextStyleModifiers ();
      textmods.setFontSize (originalFontSize);
      textmods.setHaloWidth (((TextStyleModel) stx.getModel ()).getHaloWidth ());
      textmods.setMinFontSize (loopToSize);
    }

    // A minimum outside 1..original collapses the shrink loop to one pass; for example original 12
    // and minimum 0 means only size 12 is tried.
    if (loopToSize < 1 || loopToSize > originalFontSize)
      loopToSize = originalFontSize;

    // Hint-driven placement is tried first when the style asks for it, and the eight-position
    // search below runs only when it returns null.
    if (((TextStyleModel) stx.getModel ()).getApplyOPointsHintsToSimplePoints ()) {
      TextPlacementInfo tpa = findTextLabelPointUsingHints (textmods, originalFontSize, loopToSize, stx,
              label, sf, forcedLabeling, vc);
      if (tpa != null)
        return tpa;
    }

    // The font shrinks one unit per pass; textmods is changed in place, so after the loop it holds
    // the last size tried.
    for (i = originalFontSize; i >= loopToSize; i--) {
      textmods.setFontSize (i);
      Shape outline = StyleText.getStringOutline (label, (TextStyleModel) stx.getModel (),
              textmods);
      // A null outline ends the whole search instead of trying a smaller size.
      if (outline == null) {
        return null;
      }
      Rectangle2D textRect = outline.getBounds2D ();

      TextPlacementInfo tpi = new TextPlacementInfo (label);
      tpi.setTextShape (outline);
      // The clone keeps the glyph-only bounds, because textRect is padded for the halo and later
      // reused for candidate rectangles.
      tpi.setTextShapeMBR ((Rectangle2D) textRect.clone ());

      if (((TextStyleModel) stx.getModel ()).haloEnabled ()) {
        float haloWidth = textmods.getHaloWidth ();
        // Halo padding grows the box on every side; for example a 40x10 box at (0,0) with halo 2
        // becomes 44x14 at (-2,-2).
        textRect.setRect (textRect.getX () - haloWidth, textRect.getY () - haloWidth,
                textRect.getWidth () + haloWidth * 2, textRect.getHeight () + haloWidth * 2);
      }

      float w = (float) textRect.getWidth ();
      float h = (float) textRect.getHeight ();

      sx = (float) sf.getPoint ().getX ();
      sy = (float) sf.getPoint ().getY ();
      Rectangle2D shpRect = sf.getShpMBR ();
      // Without marker bounds a 5x3 box is assumed and the feature point stays the anchor; with
      // bounds, the box center replaces it.
      if (shpRect == null) {
        // no actual data tied to the point, so, fake some
        shpRect = new Rectangle2D.Float (0, 0, 5, 3);
      } else {
        sx = (float) shpRect.getCenterX ();
        sy = (float) shpRect.getCenterY ();
      }

      // The gap keeps the label 2 px beyond half the marker box; the 5x3 fallback gives hgap 4.5
      // and vgap 3.5.
      float hgap = (float) shpRect.getWidth () / 2 + 2;
      float vgap = (float) shpRect.getHeight () / 2 + 2;

      // Eight candidate positions around the point: right, left, above, below, then the four corners
      float[][] positions = new float[][]{
              {sx + hgap, sy - h / 2},
              {sx - hgap - w, sy - h / 2},
              {sx - w / 2, sy - vgap - h},
              {sx - w / 2, sy + vgap},
              {sx + hgap - 2, sy - vgap + 2 - h},
              {sx + hgap - 2, sy + vgap - 2},
              {sx - hgap + 2 - w, sy + vgap - 2},
              {sx - hgap + 2 - w, sy - vgap + 2 - h}};

      // Collects indices of candidates that fit the window but conflict, only on the last size
      // with forced labeling, in increasing position order.
      Vector inWindow = new Vector (8);
      // Each entry gives the candidate's top-left corner; the corner entries pull 2 px back toward
      // the point.
      for (j = 0; j < positions.length; j++) {
        textRect.setRect (positions[j][0], positions[j][1], w, h);

        // the candidate must lie completely within the device window
        if (vc.deviceWindow.contains (textRect)) {
          // Now, test against already rendered labels and markers.
          if (!vc.getCRArray ().conflicts (textRect) && !vc.getRenderedMarkerCRArray ().conflicts (textRect)) {
            // The first free candidate wins, so list order sets the preference, starting with the
            // right side.
            tpi.setTextCenter ((float) textRect.getCenterX (), (float) textRect.getCenterY ());
            return tpi;
          } else if (i == loopToSize && forcedLabeling) {
            if (!inWindow.contains (j)) {
              inWindow.add (j);
            }
          }
        }
      }

      // The least-conflict fallback runs only on the final size under forced labeling, and for
      // tile requests only when some candidate lay inside the window; otherwise the method goes on
      // to return null.
      if (i == loopToSize &&
              forcedLabeling && (inWindow.size () > 0 || !vc.isTileRequest ())) {
        int minPos = 0;
        int minArea = Integer.MAX_VALUE;
        int tloop;
        // Prefer the candidates inside the window; otherwise consider all positions.
        if (inWindow.size () > 0)
          tloop = inWindow.size ();
        else
          tloop = positions.length;
        for (j = 0; j < tloop; j++) {
          int currentPosition;
          // When all eight candidates were in the window, inWindow holds 0..7 in order, so using j
          // directly gives the same positions.
          if (tloop < positions.length)
            currentPosition = (Integer) inWindow.get (j);
          else
            currentPosition = j;
          textRect.setRect (positions[currentPosition][0], positions[currentPosition][1], w, h);
          // Sums the overlap with both conflict arrays; the strict less-than keeps the earliest
          // position on ties.
          int currentArea = vc.getCRArray ().agregateConflictArea (textRect) +
                  vc.getRenderedMarkerCRArray ().agregateConflictArea (textRect);
          if (currentArea < minArea) {
            minPos = currentPosition;
            minArea = currentArea;
          }
        }
        textRect.setRect (positions[minPos][0], positions[minPos][1], w, h);
        tpi.setTextCenter ((float) textRect.getCenterX (), (float) textRect.getCenterY ());
        return tpi;
      }
    }

    // Reached when no size found a free spot and the forced fallback did not apply.
    return null;
  }

  /**
   * Places an oriented point label by aligning the text to the point using the hints, defaulting
   * to center and middle, and rotating it by the marker orientation. No conflict test is made;
   * only tile requests check the window.
   */
  public static TextPlacementInfo findTextLabelPointOnOrientedPoint (StyledFeatureI sf, StyleText stx,
                                                                     String label, boolean forcedLabeling,
                                                                     VisContext vc) {
    float sx = 0, sy = 0, cx = 0, cy = 0;

    TextStyleModifiers textmods = (TextStyleModifiers) stx.convertToPixelSize (vc);
    Shape outline = StyleText.getStringOutline (label, (TextStyleModel) stx.getModel (), textmods);
    if (outline == null) {
      return null;
    }
    TextPlacementInfo tpi = new TextPlacementInfo (label);
    tpi.setTextShape (outline);
    Rectangle2D textRect = outline.getBounds2D ();
    tpi.setTextShapeMBR (textRect);

    sx = (float) sf.getPoint ().getX ();
    sy = (float) sf.getPoint ().getY ();
    double angle = sf.getMarkerStyleOrientation ();

    LabelingHints hints = ((TextStyleModel) stx.getModel ()).getLabelingHints ();
    Object halign = hints.get (LabelingHints.KEY_OPOINT_HALIGN);
    Object valign = hints.get (LabelingHints.KEY_OPOINT_VALIGN);
    if (halign == null)
      halign = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
    if (valign == null)
      valign = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;

    double w = textRect.getWidth ();
    double h = textRect.getHeight ();

    // The hints are compared by reference, so only the LabelingHints constants match; START puts
    // the text's left edge at the point and any other value its right edge.
    if (LabelingHints.VALUE_OPOINT_HALIGN_CENTER == halign)
      cx = sx;
    else if (LabelingHints.VALUE_OPOINT_HALIGN_START == halign)
      cx = (float) (sx + w / 2);
    else
      cx = (float) (sx - w / 2);

    // TOP puts the text's top edge on the point in y-down device space; for example sy 100 and h
    // 10 give cy 105, and any other value uses the bottom edge.
    if (LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE == valign)
      cy = sy;
    else if (LabelingHints.VALUE_OPOINT_VALIGN_TOP == valign)
      cy = (float) (sy + h / 2);
    else
      cy = (float) (sy - h / 2);

    tpi.setTextCenter (cx, cy);
    // The rotation pivots on the point itself, so the alignment offset turns with the marker
    // angle.
    tpi.setRotation (angle, sx, sy);
    Rectangle2D dw = vc.getDeviceWindow ();

    // Conflicts are not checked for oriented points; only for tile requests is the label
    // rejected when it would leave the window.
    if (vc.isTileRequest ()) {
      // Bounds are taken after the rotation and the shift to the text center are applied to the
      // outline.
      Rectangle2D textMbr = getTextMBR (tpi);
      if (dw.contains (textMbr))
        return tpi;
      else {
        // Reject labels crossing a window edge when the point is not within the buffer near that edge.
        float buffer = vc.getThemeWindowBuffer ();
        // Example: in a 256-wide window with buffer 20, a label crossing the right edge is
        // rejected when sx < 236 and kept when the point lies within 20 px of that edge.
        if ((textMbr.getMinX () < 0d && sx > buffer) ||
                (textMbr.getMinY () < 0d && sy > buffer) ||
                (textMbr.getMaxX () > dw.getWidth () && sx < dw.getWidth () - buffer) ||
                (textMbr.getMaxY () > dw.getHeight () && sy < dw.getHeight () - buffer))
          return null;
      }

      return tpi;
    } else {
      // Non-tiling renderer doesn't use drawing window boundaries so ignore.
      return tpi;
    }

  }

  /**
   * Places a simple point label by the alignment hints, defaulting to start and middle, shrinking
   * the font as in the eight-position search and offsetting from the marker box gaps. Forced
   * labeling skips the conflict test but never the window test.
   */
  private static TextPlacementInfo findTextLabelPointUsingHints (TextStyleModifiers textmods,
                                                                 int originalFontSize,
                                                                 int loopToSize, StyleText stx, String label,
                                                                 StyledFeatureI sf, boolean forcedLabeling,
                                                                 VisContext vc) {
    int i;
    float sx = 0, sy = 0, cx = 0, cy = 0;

    LabelingHints hints = ((TextStyleModel) stx.getModel ()).getLabelingHints ();
    Object halign = hints.get (LabelingHints.KEY_OPOINT_HALIGN);
    Object valign = hints.get (LabelingHints.KEY_OPOINT_VALIGN);
    if (halign == null)
      halign = LabelingHints.VALUE_OPOINT_HALIGN_START;
    if (valign == null)
      valign = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;

    for (i = originalFontSize; i >= loopToSize; i--) {
      textmods.setFontSize (i);
      Shape outline = StyleText.getStringOutline (label, (TextStyleModel) stx.getModel (),
              textmods);
      if (outline == null) {
        return null;
      }
      Rectangle2D textRect = outline.getBounds2D ();

      TextPlacementInfo tpi = new TextPlacementInfo (label);
      tpi.setTextShape (outline);
      tpi.setTextShapeMBR ((Rectangle2D) textRect.clone ());

      if (((TextStyleModel) stx.getModel ()).haloEnabled ()) {
        float haloWidth = textmods.getHaloWidth ();
        textRect.setRect (textRect.getX () - haloWidth, textRect.getY () - haloWidth,
                textRect.getWidth () + haloWidth * 2, textRect.getHeight () + haloWidth * 2);
      }

      float w = (float) textRect.getWidth ();
      float h = (float) textRect.getHeight ();

      sx = (float) sf.getPoint ().getX ();
      sy = (float) sf.getPoint ().getY ();
      Rectangle2D shpRect = sf.getShpMBR ();
      if (shpRect == null) {
        // no actual data tied to the point, so, fake some
        shpRect = new Rectangle2D.Float (0, 0, 5, 3);
      } else {
        sx = (float) shpRect.getCenterX ();
        sy = (float) shpRect.getCenterY ();
      }

      float hgap = (float) shpRect.getWidth () / 2 + 2;
      float vgap = (float) shpRect.getHeight () / 2 + 2;


      // START centers the label hgap + w/2 past the point; for example sx 100, hgap 4.5 and w 40
      // give cx 124.5 and a left edge at 104.5.
      if (LabelingHints.VALUE_OPOINT_HALIGN_CENTER == halign)
        cx = sx;
      else if (LabelingHints.VALUE_OPOINT_HALIGN_START == halign)
        cx = sx + hgap + w / 2;
      else
        cx = sx - hgap - w / 2;

      // TOP moves the center vgap + h/2 toward larger y, and other non-middle values the same
      // distance toward smaller y.
      if (LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE == valign)
        cy = sy;
      else if (LabelingHints.VALUE_OPOINT_VALIGN_TOP == valign)
        cy = sy + vgap + h / 2;
      else
        cy = sy - vgap - h / 2;

      tpi.setTextCenter (cx, cy);

      // The halo-padded box is recentered on the chosen center before the tests.
      textRect.setRect (cx - w / 2, cy - h / 2, w, h);
      // the label must lie completely within the device window

      if (vc.deviceWindow.contains (textRect)) {
        // Now, test against all prior renderings.
        if (forcedLabeling ||
                (!vc.getCRArray ().conflicts (textRect) && !vc.getRenderedMarkerCRArray ().conflicts (textRect)))
          return tpi;
      }
    }

    return null;
  }

  /**
   * Finds a label placement for each point of a multi point feature; points that cannot be labeled are skipped.
   *
   * @param sf
   * @param stx
   * @param label
   * @param forcedLabeling
   * @param vc
   * @return
   */
  public static TextPlacementInfo[] findTextLabelPointsOnMultiPoint (StyledFeatureI sf,
                                                                     StyleText stx,
                                                                     String label, boolean forcedLabeling,
                                                                     VisContext vc) {
    Shape shp = sf.getShape ();
    // Without a shape there are no points to label.
    if (shp == null) {
      return null;
    }

    PathIterator pi = shp.getPathIterator (null);
    float[] seg = new float[6];

    Vector res = new Vector ();
    int index = 0;
    StyledFeature sfp;
    TextPlacementInfo candidate;
    int t;
    while (!pi.isDone ()) {
      t = pi.currentSegment (seg);
      // Every move-to or line-to vertex counts as one point, and index picks its entry in the
      // per-point MBR array, which must then hold one entry per such vertex.
      if (t == PathIterator.SEG_MOVETO || t == PathIterator.SEG_LINETO) {
        // Each vertex becomes a temporary point feature, so only the forcedLabeling argument, not
        // the parent feature's own flag, controls forcing.
        sfp = new StyledFeature ();
        sfp.setGeomType (1);
        sfp.setPoint (new Point2D.Float (seg[0], seg[1]));
        if (sf.getMultiPointShapeMBRs () != null)
          sfp.setMBR (sf.getMultiPointShapeMBRs ()[index]);
        candidate = findTextLabelPointOnPointFeature (sfp, stx, label, forcedLabeling, vc);
        if (candidate != null)
          res.add (candidate);
        index++;
      }
      pi.next ();
    }

    // Returns an empty array when no point could be placed.
    return (TextPlacementInfo[]) res.toArray (new TextPlacementInfo[res.size ()]);
  }

  /**
   * Finds a location to place text label inside the area of sf, taking already rendered labels into account.
   *
   * @param g2
   * @param sf
   * @param stx
   * @param label
   * @param forcedLabeling
   * @param vc
   * @return
   */
  public static TextPlacementInfo findTextLabelPointOnAreaFeature (Graphics2D g2, StyledFeatureI sf,
                                                                   StyleText stx, String label,
                                                                   boolean forcedLabeling,
                                                                   VisContext vc) {
    Shape shp = sf.getShape ();
    if (shp == null) {
      return null;
    }

    // A single font size is used here; area labels never shrink.
    TextStyleModifiers textmods = (TextStyleModifiers) stx.convertToPixelSize (vc);
    Shape outline = StyleText.getStringOutline (label, (TextStyleModel) stx.getModel (), textmods);
    if (outline == null) {
      return null;
    }

    TextPlacementInfo tpi = new TextPlacementInfo (label);
    tpi.setTextShape (outline);
    Rectangle2D textRect = outline.getBounds2D ();
    tpi.setTextShapeMBR ((Rectangle2D) textRect.clone ());


    float tx = (float) textRect.getMinX ();
    float ty = (float) textRect.getMinY ();
    float w = (float) textRect.getWidth ();
    float h = (float) textRect.getHeight ();

    float[] res = null;
    // Non-tile requests pass the graphics context and a box padded by 2 px; tile requests search
    // with the bare box.
    if (!vc.isTileRequest ()) {
      res = LabelHelper.findLoc4RectInPolygon (
              g2, shp, (int) w + 2, (int) h + 2,
              vc.getCRArray (),
              forcedLabeling, true,
              null);
    } else {
      // This is for the tiling case.
      res = LabelHelper.findLoc4RectInPolygon (
              shp, (int) w, (int) h,
              vc.getCRArray (),
              forcedLabeling, false,
              null);

      // Could be half in, make sure its center point falls in.
      if (res != null) {
        // res[1] is the rectangle's lower y, so subtracting h gives its top; for example res (50,
        // 120) with h 10 gives top 110 and center y 115.
        float x = res[0], y = res[1] - h;
        // The center must fall in the window, with the max edges excluded; otherwise the result is
        // dropped.
        if (x + w / 2 >= vc.deviceWindow.getMinX () &&
                x + w / 2 < vc.deviceWindow.getMaxX () &&
                y + h / 2 >= vc.deviceWindow.getMinY () &&
                y + h / 2 < vc.deviceWindow.getMaxY ()) {
          // When a corner lies outside, the search is repeated limited to the device window, and a
          // null result there means no label.
          if (!vc.deviceWindow.contains (x, y) || !vc.deviceWindow.contains (x + w, y + h)) {
            // Not fully inside the window: search again restricted to the device window.
            res = LabelHelper.findLoc4RectInPolygon (
                    shp, (int) w, (int) h,
                    vc.getCRArray (),
                    forcedLabeling, false,
                    vc.deviceWindow);
          }
        } else
          res = null;
      }
    }

    if (res != null) {
      // The center is x + w/2 and lower y - h/2, and the angle res[2] pivots at (res[0], res[1]).
      tpi.setTextCenter (res[0] + w / 2, res[1] - h / 2);
      tpi.setRotation (res[2], res[0], res[1]);

      return tpi;
    }
    return null;
  }

  private static boolean labelPointFeature (Graphics2D g2, StyledFeatureI sf, StyleText stx, String label,
                                            boolean forcedLabeling, VisContext vc)
          throws StyleNotApplicableException {
    // The point must lie in [0, w) by [0, h) in device pixels for the window checks below.
    int w = (int) vc.getDeviceWindow ().getWidth ();
    int h = (int) vc.getDeviceWindow ().getHeight ();
    float sx, sy;

    sx = (float) sf.getPoint ().getX ();
    sy = (float) sf.getPoint ().getY ();

    TextPlacementInfo tpi = null;
    // The oriented path is used when the geometry is an oriented point or the feature asks for it;
    // tile requests skip the window check, so points just outside a tile can still get a label.
    if (sf.getGeometry () != null &&
            (sf.getGeometry ().isOrientedPoint () ||
                    sf.labelAsOrientedPoint ())) {
      // The orientation of a marker is considered even if the marker
      // is eventually not drawn.
      if (!vc.isTileRequest () && // no window clipping for tiles
              (sx < 0 || sx >= w || sy < 0 || sy >= h)) {
        return false;
      } else tpi = findTextLabelPointOnOrientedPoint (
              sf, stx,
              label,
              forcedLabeling || sf.getForceLabel (),
              vc);


    } else {
      // Check if this point is within the window.
      if (sx < 0 || sx >= w || sy < 0 || sy >= h)
        return false;

      tpi = findTextLabelPointOnPointFeature (
              sf, stx,
              label,
              forcedLabeling || sf.getForceLabel (),
              vc);
    }
    // The flag is set before the marker is drawn, so a later call for the same feature skips this
    // block.
    if (tpi != null) {
      // relying here on the label placement routines to presume all necessary window checks and	conflicts.
      if (!sf.isAllowNakedPoints ()) {
        // Render the marker first before the label so the marker is not hiding
        // the text.
        sf.setAllowNakedPoints (true);
        Point2D pt = VectorRenderer.getPointOfPointFeature (sf, vc);
        if (pt != null) {
          Style sty = null;
          // The style is taken from the feature, then looked up by name, then default style 1.
          sty = sf.getFeatureStyle ();
          if (sty == null)
            sty = MapMaker.getStyleWithName (sf.getFeatureStyleName (),
                    sf.getDataSource (), vc);
          if (sty == null)
            sty = StyleFactory.getDefaultStyle (1);
          if (sty instanceof StyleMarker) {
            int msz = sf.getMarkerStyleSize ();
            // The marker box defaults to 9x9; an explicit marker size wins, then converted pixel
            // size, then desired size, and non-positive values keep 9.
            int realw = 9, realh = 9;
            StyleMarker msty = ((StyleMarker) sty);
            if (msz > 0) {
              realw = msz;
              realh = msz;
            } else {

              MarkerStyleModifiers stymods =
                      (MarkerStyleModifiers) msty.convertToPixelSize (vc);
              if (stymods != null) {
                if (stymods.getWidth () > 0)
                  realw = stymods.getWidth ();
                if (stymods.getHeight () > 0)
                  realh = stymods.getHeight ();
              } else {
                if (msty.getDesiredWidth () > 0)
                  realw = msty.getDesiredWidth ();
                if (msty.getDesiredHeight () > 0)
                  realh = msty.getDesiredHeight ();
              }
            }
            // Integer division centers the box; a width of 9 starts 4 px left of the point.
            Rectangle2D pr2 = new Rectangle2D.Float ((float) (pt.getX () - realw / 2),
                    (float) (pt.getY () - realh / 2),
                    realw, realh);
            // If the marker box conflicts and labeling is not forced, neither marker nor label is
            // drawn and false is returned.
            if (!vc.getCRArray ().conflicts (pr2) || forcedLabeling)
              VectorRenderer.drawMarkerOnPoint (g2,
                      (StyleMarker) sty,
                      sf,
                      pt,
                      vc, 9,
                      9);
            else // disallowed to draw the label as well
              return false;
          }
        }
      }
      TextStyleModifiers textmods = (TextStyleModifiers) stx.convertToPixelSize (vc);
      stx.apply (g2, tpi, vc, textmods);

      return true;
    }
    return false;
  }

  private static boolean labelOrientedMultiPoint (Graphics2D g2, StyledFeatureI sf, StyleText stx, String label,
                                                  boolean forcedLabeling, VisContext vc) {
    // The element info is read in groups of six per point, the point's triplet followed by its
    // orientation triplet, with one-based offsets converted below.
    int[] elemInfo = sf.getGeometry ().getElemInfo ();
    double[] oordsArray = sf.getGeometry ().getOrdinatesArray ();
    int dim = sf.getGeometry ().getDimensions ();
    float[] segCoords = new float[6];
    int t;

    PathIterator pi = sf.getShape ().getPathIterator (null);
    int index = 0;
    while (!pi.isDone ()) {
      t = pi.currentSegment (segCoords);
      if (t == PathIterator.SEG_MOVETO || t == PathIterator.SEG_LINETO) {
        StyledFeature sf2 = new StyledFeature ();
        sf2.setPoint (new Point2D.Double (segCoords[0], segCoords[1]));
        sf2.setGeomType (1);
        sf2.setFeatureStyle (sf.getFeatureStyle ());
        sf2.setFeatureStyleName (sf.getFeatureStyleName ());
        sf2.setLabelStyle (sf.getLabelStyle ());
        sf2.setLabelStyleName (sf.getLabelStyleName ());
        int oordStart = elemInfo[index * 6] - 1;
        int orientStart = elemInfo[index * 6 + 3] - 1;
        // The copy takes the dim + 2 values starting at the point's offset, the point ordinates
        // and the two that follow.
        int[] elinfo = {1, 1, 1, 3, 1, 0};
        double[] oords = new double[dim + 2];
        for (int i = 0; i < dim + 2; i++)
          oords[i] = oordsArray[oordStart + i];
        // The type code is dim * 1000 + 1; for example two dimensions give 2001.
        JGeometry geom = new JGeometry (dim * 1000 + 1,
                sf.getGeometry ().getSRID (),
                elinfo,
                oords);
        sf2.setGeometry (JSDOGeometry.recast (geom));
        double ox = oordsArray[orientStart];
        double oy = oordsArray[orientStart + 1];
        // The y component is negated for the angle; an orientation of (0, 1) gives -π/2.
        sf2.setMarkerStyleOrientation (Math.atan2 (-oy, ox));
        try {
          // The result is ignored and style failures are swallowed, so one bad point does not stop
          // the rest; the method always returns true.
          labelPointFeature (g2, sf2, stx, label, forcedLabeling, vc);
        } catch (StyleNotApplicableException e) {
          // we can't apply the style, so simply don't draw the labels
        }
      }
      pi.next ();
      // Unlike the multipoint finder, index advances on every segment, not only on move-to and
      // line-to ones.
      index++;
    }
    return true;
  }

  private static boolean labelLineStringWithText (Graphics2D g2, StyleText stx, Shape shpIn, String label,
                                                  boolean forcedLabeling, boolean labelOnlyOnce,
                                                  boolean upsideDownLabels, VisContext vc) {
    // Length is measured on the unclipped shape, and zero length returns false after clipping.
    double len = ShapeUtil.lengthOf (shpIn);
    Shape shp = null;
    int loopToSize;

    try {
      shp = ShapeUtil.clipLineString (vc.getDeviceWindow (), shpIn);
    } catch (Exception ex) {
      // Clipping failures are logged and give false.
      log.log (Level.FINER, "exception while clipping a line string.", ex);
      return false;
    }
    if (shp == null || len == 0)
      return false;

    TextStyleModifiers textmods = (TextStyleModifiers) stx.convertToPixelSize (vc);
    int originalFontSize = (int) ((TextStyleModel) stx.getModel ()).getFontSizeValue ();
    loopToSize = (int) ((TextStyleModel) stx.getModel ()).getMinFontSize ();

    if (textmods != null && textmods instanceof TextStyleModifiers) {
      originalFontSize = textmods.getFontSize ();
      loopToSize = textmods.getMinFontSize ();
    } else {
      // Here originalFontSize keeps the model value, and the size is set on textmods inside the
      // loop.
      textmods = new TextStyleModifiers ();
      textmods.setHaloWidth (((TextStyleModel) stx.getModel ()).getHaloWidth ());
      textmods.setMinFontSize (loopToSize);
    }

    if (loopToSize < 1 || loopToSize > originalFontSize)
      loopToSize = originalFontSize;


    for (int i = originalFontSize; i >= loopToSize; i--) {
      // Try each font size from the original down to the minimum; placement is forced
      // only at the minimum size when forced labeling is requested.

      StyleText nstx = (StyleText) stx.clone ();
      TextStyleModel tsm = (TextStyleModel) nstx.getModel ();
      tsm.setFont (tsm.deriveFont (i));
      tsm.setFontSizeValue (i);
      tsm.setFontSizeUnit ("px"); // it will otherwise try to redetect a font size unit, which defaults to
      // points.  We already converted ahead of time.
      textmods.setFontSize (i);

      // Refreshed after the font change and before the coarse length is measured.
      nstx.updateVisualWidthOfA (textmods);

      // A coarse length of zero falls back to the width of the exact visual bounds.
      double textLen = nstx.getCoarseVisualLength (label);
      if (textLen == 0.0) {
        // do it the accurate, painful way.
        Rectangle2D lr = nstx.getVisualBounds (label, textmods);
        textLen = lr.getWidth ();
      }

      // Text longer than the whole line is skipped unless forced; for example a 95 px label on an
      // 80 px line at size 12 moves on to size 11.
      if (textLen > len && !forcedLabeling)
        continue;

      try {
        Shape s = null;

        char[] chars;
        chars = label.toCharArray ();

        TextStyleModel bean = (TextStyleModel) nstx.getModel ();
        // Straight line labeling is used when requested by the style or when the text needs bidi
        // processing; otherwise the text follows the path.
        if (bean.isStraightLineLabeling () ||
                Bidi.requiresBidi (chars, 0, chars.length)
           )
        {
          BestFitText bft = new BestFitText ();
          TextPath tp;
          tp = new TextPath ((TextStyleModel) nstx.getModel (), textmods);
          // The best-fit placement gets forcedLabeling at every size, while path placement below
          // is forced only at the minimum size.
          s = bft.putTextOnBestFitLine (tp, g2, shp, label, textLen, vc.getCRArray (),
                  forcedLabeling, labelOnlyOnce, upsideDownLabels);
        } else {
          TextPath tp;
          tp = new TextPath ((TextStyleModel) nstx.getModel (), textmods);
          s = tp.putTextOnPath (g2, shp, label, textLen, vc.getCRArray (),
                  vc.getDeviceWindow (),
                  i == loopToSize && forcedLabeling, labelOnlyOnce, upsideDownLabels);
        }
        // No placement at this size, so a smaller one is tried.
        if (s == null)
          continue;

        // The halo is painted first so the text fill lies on top of it.
        if (((TextStyleModel) nstx.getModel ()).haloEnabled ())
          nstx.applyHalo (g2, s, textmods);
        g2.setColor (((TextStyleModel) nstx.getModel ()).getColor ());
        g2.fill (s);

        return true;
      } catch (Exception e) {
        // A failure at one size is logged and the loop goes on to the next size.
        log.log (Level.FINER, "Exception while labeling text along path.", e);
      }
    }

    return false;
  }

  private static boolean labelPolygonWithText (Graphics2D g2, StyleText stx, StyledFeatureI sf, String label,
                                               boolean forcedLabeling, VisContext vc) {
    // Area placement and drawing both use the converted pixel modifiers; false means no spot was
    // found.
    TextPlacementInfo tpi = findTextLabelPointOnAreaFeature (g2, sf,
            stx,
            label,
            forcedLabeling,
            vc);
    if (tpi != null) {
      TextStyleModifiers textmods = (TextStyleModifiers) stx.convertToPixelSize (vc);
      stx.apply (g2, tpi, vc, textmods);
      return true;
    }
    return false;

  }


  /**
   * Gives the label's bounds on the page. The translation is set after the rotation, so the
   * outline is first shifted to the text center and then rotated about the anchor; for example an
   * outline centered at (20, -5) with text center (120, 95) shifts by (100, 100).
   */
  private static Rectangle2D getTextMBR (TextPlacementInfo tpi) {
    Shape shp = tpi.getTextShape ();
    Rectangle2D r = tpi.getTextShapeMBR ();

    AffineTransform at = new AffineTransform ();
    double rotation = tpi.getRotation ();
    if (rotation != 0d)
      at.setToRotation (rotation, tpi.getRotationAnchorX (), tpi.getRotationAnchorY ());
    float xtrans, ytrans;
    xtrans = (float) (tpi.getTextCenterX () - r.getCenterX ());
    ytrans = (float) (tpi.getTextCenterY () - r.getCenterY ());
    if (xtrans != 0 || ytrans != 0)
      at.translate (xtrans, ytrans);

    shp = at.createTransformedShape (shp);
    return shp.getBounds2D ();
  }

}
