/*
 * metersPerPixel derives the ground size of one device pixel from the SRS ratio at the data
 * window's center. renderScaleBar then takes the rows and corner from the ScaleBar, pick finds a
 * round length for each unit that fits MAX_BAR_PIXELS, and drawRow paints the bar, its end ticks
 * and its label. The passed Graphics2D keeps the font, rendering hint, color and stroke set here
 * afterwards.
 */
package oracle.sdovis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.ScaleBar;

/**
 * Draws a scale bar for a data window shown in a device window: a metric bar, an imperial bar,
 * or both (mode DUAL_MODES), at the corner named by the bar's position.
 */
public class ScaleBarRenderer {

    private static final int MAX_BAR_PIXELS = 120;
    private static final int MARGIN = 10;

    protected ScaleBar bar;
    protected SRS srs;
    protected Rectangle2D dataWindow;
    protected Rectangle2D deviceWindow;
    protected String dataSource;

    public ScaleBarRenderer(ScaleBar bar, SRS srs, Rectangle2D dataWindow, Rectangle2D deviceWindow,
                            String dataSource) {
        this.bar = bar;
        this.srs = srs;
        this.dataWindow = dataWindow;
        this.deviceWindow = deviceWindow;
        this.dataSource = dataSource;
    }

    /**
     * Ground meters covered by one device pixel at the center of the window; 0 when unknown.
     */
    protected double metersPerPixel() {
        // A missing SRS or window, or a zero device height (the divisor below), yields 0, which
        // renderScaleBar treats as nothing to draw.
        if (srs == null || dataWindow == null || deviceWindow == null || deviceWindow.getHeight() <= 0)
            return 0;
        Point2D center = new Point2D.Double(dataWindow.getCenterX(), dataWindow.getCenterY());
        double ratio = srs.getRatioScale(1.0, center);
        if (ratio <= 0)
            return 0;
        Double inch = SRS.getDistanceConversionFactor("INCH");
        // The SRS ratio becomes meters through the inch factor, or 0.0254 when the lookup returns
        // null. It is then scaled by data units per device pixel, taken from the two vertical
        // extents.
        double metersPerUnit = ratio * (inch == null ? 0.0254 : inch.doubleValue());
        return dataWindow.getHeight() / deviceWindow.getHeight() * metersPerUnit;
    }

    public void renderScaleBar(Graphics2D g) {
        double mpp = metersPerPixel();
        if (mpp <= 0 || Double.isInfinite(mpp) || Double.isNaN(mpp))
            return;
        String mode = bar.getMode() == null ? "METRIC_MODE" : bar.getMode().toUpperCase();
        // A US mode draws imperial only and a DUAL mode draws metric then imperial. Any other
        // value, null included, draws metric only.
        boolean metric = !mode.startsWith("US");
        boolean imperial = mode.startsWith("US") || mode.startsWith("DUAL");
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font("Dialog", Font.PLAIN, 11));
        FontMetrics fm = g.getFontMetrics();
        int rowH = fm.getHeight() + 6;
        int rows = (metric ? 1 : 0) + (imperial ? 1 : 0);
        int totalH = rows * rowH;
        String pos = bar.getPosition() == null ? "SOUTH_WEST" : bar.getPosition().toUpperCase();
        // An east position leaves room at the right edge for the longest bar plus 40 label pixels.
        // Unless the position is north, the block is lifted by its full height so every row stays
        // above the bottom margin.
        int x = pos.endsWith("EAST") ? (int) deviceWindow.getWidth() - MARGIN - MAX_BAR_PIXELS - 40 : MARGIN;
        int y = pos.startsWith("NORTH") ? MARGIN : (int) deviceWindow.getHeight() - MARGIN - totalH;
        if (metric) {
            double[] v = pick(mpp, 1.0);
            String label = v[0] >= 1000 ? fmt(v[0] / 1000) + " km" : fmt(v[0]) + " m";
            drawRow(g, x, y, (int) Math.round(v[1]), label, fm);
            y += rowH;
        }
        if (imperial) {
            double feet = 0.3048;
            double[] v = pick(mpp, feet);
            String label = fmt(v[0]) + " ft";
            // Once the length reaches a mile it is picked again in miles. At 100 m per pixel,
            // 20000 ft comes first, then 5 mi at about 80 pixels.
            if (v[0] >= 5280) {
                v = pick(mpp, feet * 5280);
                label = fmt(v[0]) + " mi";
            }
            drawRow(g, x, y, (int) Math.round(v[1]), label, fm);
        }
    }

    /**
     * The largest round length (1, 2 or 5 times a power of ten, in units of unitMeters) that fits
     * the maximum bar, and its length in pixels.
     */
    private static double[] pick(double metersPerPixel, double unitMeters) {
        // At 3 m per pixel in meters, maxUnits = 360 and p = 100. 500 is too long, so 200 is
        // taken, drawn as 200 / 3 ≈ 67 pixels. Below 1 unit, p is fractional, giving lengths such
        // as 0.5.
        double maxUnits = MAX_BAR_PIXELS * metersPerPixel / unitMeters;
        double p = Math.pow(10, Math.floor(Math.log10(maxUnits)));
        double len = p;
        if (5 * p <= maxUnits)
            len = 5 * p;
        else if (2 * p <= maxUnits)
            len = 2 * p;
        return new double[] { len, len * unitMeters / metersPerPixel };
    }

    private static String fmt(double v) {
        if (v == Math.rint(v))
            return String.valueOf((long) v);
        return String.valueOf((float) v);
    }

    private void drawRow(Graphics2D g, int x, int y, int len, String label, FontMetrics fm) {
        int by = y + fm.getAscent() + 3;
        g.setColor(Color.white);
        g.setStroke(new BasicStroke(4f));
        g.drawLine(x, by, x + len, by);
        g.setColor(Color.black);
        g.setStroke(new BasicStroke(2f));
        g.drawLine(x, by, x + len, by);
        g.drawLine(x, by - 4, x, by + 2);
        g.drawLine(x + len, by - 4, x + len, by + 2);
        int tx = x + len + 5;
        int ty = by + fm.getAscent() / 2 - 1;
        float halo = bar.getLabelHaloSize();
        if (halo > 0) {
            TextLayout tl = new TextLayout(label, g.getFont(), g.getFontRenderContext());
            Shape outline = tl.getOutline(AffineTransform.getTranslateInstance(tx, ty));
            g.setColor(Color.white);
            // A white stroke twice the halo size around the glyph outline leaves a border halo
            // pixels wide. It must precede drawString so the black text lands on top.
            g.setStroke(new BasicStroke(halo * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(outline);
        }
        g.setColor(Color.black);
        g.drawString(label, tx, ty);
    }
}
