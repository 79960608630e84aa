package oracle.sdovis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.sdovis.theme.ThemeDefinition;

/**
 * A map legend: columns of entries (LegendColumn) drawn side by side in a frame. It is either
 * built by the application, or made by prepare from the rendering styles of the rendered
 * themes.
 */
public class Legend {

    /**
     * Size profile of the entries: 0 small, 1 medium, 2 large.
     */
    public int profile = 1;
    public Color background = new Color(255, 255, 255, 200);
    public Color borderColor = Color.black;
    public int borderWidth = 1;
    public String fontFamily = "Dialog";
    public Color textColor = Color.black;

    /**
     * Position on the device; null to place the legend by its position hint.
     */
    protected Point2D location = null;
    /**
     * NORTH_WEST, NORTH_EAST, SOUTH_WEST, SOUTH_EAST, NORTH, SOUTH, EAST, WEST or CENTER.
     */
    protected String positionHint = "SOUTH_WEST";
    protected int offsetX = 10;
    protected int offsetY = 10;
    /**
     * Space between columns, in pixels.
     */
    protected int columnGap = 5;

    protected List<LegendColumn> columns = new ArrayList<LegendColumn>();

    public Legend() {
    }

    public LegendColumn addColumn() {
        LegendColumn c = new LegendColumn(this);
        columns.add(c);
        return c;
    }

    public int getNumColumns() {
        return columns.size();
    }

    public Point2D getLocation() {
        return location;
    }

    public String getPositionHint() {
        return positionHint;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Fills one column with the rendering styles of the themes, under each theme's name.
     */
    public void prepare(ThemeDefinition[] themes, VisContext vc) {
        columns.clear();
        LegendColumn col = addColumn();
        for (int i = 0; i < themes.length; i++) {
            ThemeStyleInfo[] styles = themes[i].getStyleList(vc);
            if (styles == null)
                continue;
            boolean titled = false;
            for (int k = 0; k < styles.length; k++) {
                if (!styles[k].isRendering())
                    continue;
                if (!titled) {
                    if (col.getNumEntries() > 0)
                        col.addSeparator();
                    col.setTitle(themes[i].getName());
                    titled = true;
                }
                col.addStyle(styles[k].getName(), styles[k].getName());
            }
        }
        for (LegendColumn c : columns)
            c.prepare(vc);
    }

    /**
     * The legend's size (at origin 0,0): the columns side by side, framed by the border.
     */
    public Rectangle2D computeMBR() {
        double w = 0, h = 0;
        for (LegendColumn c : columns) {
            Rectangle2D m = c.getMBR();
            if (m == null)
                continue;
            if (w > 0)
                w += columnGap;
            w += m.getWidth();
            h = Math.max(h, m.getHeight());
        }
        return new Rectangle2D.Double(0, 0, w + 2 * borderWidth, h + 2 * borderWidth);
    }

    public void paint(Graphics2D g2, int sx, int sy) {
        Rectangle2D mbr = computeMBR();
        if (background != null) {
            g2.setColor(background);
            g2.fillRect(sx, sy, (int) mbr.getWidth(), (int) mbr.getHeight());
        }
        int x = sx + borderWidth;
        for (LegendColumn c : columns) {
            Rectangle2D m = c.getMBR();
            if (m == null)
                continue;
            c.paint(g2, x, sy + borderWidth);
            x += (int) m.getWidth() + columnGap;
        }
        if (borderColor != null && borderWidth > 0) {
            g2.setColor(borderColor);
            g2.setStroke(new BasicStroke(borderWidth));
            g2.drawRect(sx, sy, (int) mbr.getWidth() - 1, (int) mbr.getHeight() - 1);
        }
    }
}
