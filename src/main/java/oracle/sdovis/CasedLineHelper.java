/*
 * Queues lines with their shape, line style and optional UTF grid key color, then replays the
 * queue once per pass, calling the style's first, second and third cased fill on each entry in
 * turn. Both render methods empty the queue when done, so each queued line is drawn by one render
 * call only. The plain render method pairs with addStyledFeature, and the UTFGrid one passes each
 * entry's color.
 */
package oracle.sdovis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleModifiers;

/**
 * Collects the lines drawn with cased line styles during a theme's rendering and draws them
 * afterwards in three passes (all casings, then all fills, then center lines and marks), so
 * that crossing lines join instead of cutting each other's casing.
 */
public class CasedLineHelper {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    private static class Entry {
        StyledFeatureI sf;
        Shape shape;
        StyleLine style;
        Color color;

        Entry(StyledFeatureI sf, Shape shape, StyleLine style, Color color) {
            this.sf = sf;
            this.shape = shape;
            this.style = style;
            this.color = color;
        }
    }

    /**
     * Insertion order is kept, and every pass walks the list in that order.
     */
    private final List<Entry> lines;

    public CasedLineHelper(int capacity) {
        lines = new ArrayList<Entry>(capacity);
    }

    public void addStyledFeature(StyledFeatureI sf, Shape shp, Style sty) {
        // The style must be a StyleLine, or the cast throws ClassCastException here, at queue
        // time; the color stays null.
        lines.add(new Entry(sf, shp, (StyleLine) sty, null));
    }

    /**
     * Queues a line for the UTF grid, painted in the given key color.
     */
    public void addStyledFeatureUTFGrid(StyledFeatureI sf, Shape shp, Style sty, Color color) {
        lines.add(new Entry(sf, shp, (StyleLine) sty, color));
    }

    public int size() {
        return lines.size();
    }

    public void clear() {
        lines.clear();
    }

    public void renderCasedLines(Graphics2D g2, VisContext vc) {
        // Pass 1 finishes for every line before pass 2 starts, so all casings are down before any
        // fill is drawn.
        for (int pass = 1; pass <= 3; pass++) {
            for (Entry e : lines) {
                try {
                    // Pixel sizes are recomputed for every entry on every pass.
                    StyleModifiers mods = e.style.convertToPixelSize(vc);
                    int gtype = e.sf.getGeomType();
                    if (pass == 1)
                        e.style.casedFill1(vc, g2, e.shape, gtype, null, null, vc.getCRArray(),
                                           e.sf.getRenderableAttributes(), mods);
                    else if (pass == 2)
                        e.style.casedFill2(vc, g2, e.shape, gtype, null, null, vc.getCRArray(),
                                           e.sf.getRenderableAttributes(), mods);
                    else
                        e.style.casedFill3(vc, g2, e.shape, gtype, null, null, vc.getCRArray(),
                                           e.sf.getRenderableAttributes(), mods);
                } catch (Exception ex) {
                    // A failing entry is logged at FINE and skipped for that pass only; later
                    // entries and passes still run.
                    log.log(Level.FINE, "cased line not drawn", ex);
                }
            }
        }
        // Because the queue is cleared here, a second render without new adds draws nothing.
        lines.clear();
    }

    public void renderCasedLinesUTFGrid(Graphics2D g2, VisContext vc) {
        for (int pass = 1; pass <= 3; pass++) {
            for (Entry e : lines) {
                try {
                    StyleModifiers mods = e.style.convertToPixelSize(vc);
                    int gtype = e.sf.getGeomType();
                    if (pass == 1)
                        e.style.casedFill1UTFGrid(vc, g2, e.shape, gtype, null, null, vc.getCRArray(),
                                                  e.sf.getRenderableAttributes(), mods, e.color);
                    else if (pass == 2)
                        e.style.casedFill2UTFGrid(vc, g2, e.shape, gtype, null, null, vc.getCRArray(),
                                                  e.sf.getRenderableAttributes(), mods, e.color);
                    else
                        e.style.casedFill3UTFGrid(vc, g2, e.shape, gtype, null, null, vc.getCRArray(),
                                                  e.sf.getRenderableAttributes(), mods, e.color);
                } catch (Exception ex) {
                    log.log(Level.FINE, "cased line not drawn", ex);
                }
            }
        }
        lines.clear();
    }
}
