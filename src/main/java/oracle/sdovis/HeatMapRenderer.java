/*
 * Draws a heat map of a theme's point features directly onto the device graphics, with no state
 * kept between calls. renderHeatMap resolves the heat map style and spot radius, then adds each
 * point's falloff into one density value per device pixel. It scales those values by the largest
 * one, maps them onto a color ramp built from the style's stops, and draws the result as one image
 * at the device origin.
 */
package oracle.sdovis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.HeatMapStyleModel;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.stylex.HeatMapStyleModifiers;
import oracle.sdovis.theme.ThemeUtils;

/**
 * Draws a heat map theme: each point feature adds a spot of heat (falling off to zero at the
 * spotlight radius) to a density grid of the device window, and the grid is colored through
 * the heat map style's color stops; cells without heat stay transparent.
 */
public class HeatMapRenderer {

    private static final int DEFAULT_RADIUS = 25;

    private HeatMapRenderer() {
    }

    public static void renderHeatMap(Graphics2D g2, Theme t, VisContext vc) {
        HeatMapStyle sty = ThemeUtils.getHeatMapStyle(t.getDefinition(), vc);
        if (sty == null || t.size() == 0)
            return;
        HeatMapStyleModel model = (HeatMapStyleModel) sty.getModel();
        // The radius comes from the style model, is replaced by the pixel-size modifiers when
        // those give a positive value, and falls back to DEFAULT_RADIUS when still not positive.
        int radius = (int) model.getSpotLightRadius();
        HeatMapStyleModifiers mods = (HeatMapStyleModifiers) sty.convertToPixelSize(vc);
        if (mods != null && mods.getSpotLightRadius() > 0)
            radius = mods.getSpotLightRadius();
        if (radius <= 0)
            radius = DEFAULT_RADIUS;

        int w = (int) vc.getDeviceWindow().getWidth();
        int h = (int) vc.getDeviceWindow().getHeight();
        if (w <= 0 || h <= 0)
            return;
        // One cell per device pixel, stored row by row at index y * w + x.
        double[] grid = new double[w * h];
        AffineTransform at = vc.getAffineXF();
        Point2D dp = new Point2D.Double();
        double r2 = (double) radius * radius;
        for (int i = 0; i < t.size(); i++) {
            StyledFeatureI sf = t.getStyledFeature(i);
            if (sf == null || sf.getGeometry() == null)
                continue;
            Point2D[] pts = sf.getGeometry().getJavaPoints();
            if (pts == null) {
                Point2D p = sf.getGeometry().getJavaPoint();
                if (p == null)
                    continue;
                pts = new Point2D[] { p };
            }
            for (Point2D p : pts) {
                // Without an affine transform, coordinates are taken to be device pixels already.
                if (at != null)
                    at.transform(p, dp);
                else
                    dp.setLocation(p);
                int cx = (int) Math.round(dp.getX()), cy = (int) Math.round(dp.getY());
                // The loops stay inside the window, so points outside it still add heat to the
                // cells within radius.
                for (int y = Math.max(0, cy - radius); y <= Math.min(h - 1, cy + radius); y++) {
                    for (int x = Math.max(0, cx - radius); x <= Math.min(w - 1, cx + radius); x++) {
                        double d2 = (double) (x - cx) * (x - cx) + (double) (y - cy) * (y - cy);
                        // The weight (1 - d²/r²)² is 1 at the point and zero at the radius: with
                        // radius 25 and a cell 10 pixels away, f = 1 - 100/625 = 0.84 and the cell
                        // gains about 0.7056.
                        if (d2 < r2) {
                            double f = 1.0 - d2 / r2;
                            grid[y * w + x] += f * f;
                        }
                    }
                }
            }
        }
        double max = 0;
        for (double v : grid)
            max = Math.max(max, v);
        // A zero maximum means no point reached the window, so nothing is drawn.
        if (max <= 0)
            return;
        Color[] stops = model.getColorStops();
        if (stops == null || stops.length == 0)
            stops = new Color[] { Color.blue, Color.green, Color.yellow, Color.red };
        // At least two steps, so the ramp always holds two or more colors.
        int steps = Math.max(2, model.getNumSteps());
        Color[] ramp = StyleUtils.createMultiStopGradient(stops, steps, model.getAlpha());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double v = grid[y * w + x] / max;
                // Cells without heat keep the image's transparent default.
                if (v <= 0)
                    continue;
                // The scaled value picks a ramp bucket: with 4 steps, v = 0.3 gives k = 1, and v =
                // 1.0 gives 4, clamped to 3.
                int k = Math.min(steps - 1, (int) (v * steps));
                img.setRGB(x, y, ramp[k].getRGB());
            }
        }
        g2.drawImage(img, 0, 0, null);
    }
}
