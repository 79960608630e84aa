package oracle.sdovis;

/**
 * A device point where a labeling grid line crosses a shape's outline, with its alpha: 1 for an
 * ordinary crossing, 0 where the line only touches the outline.
 */
public class PointWithAlpha {

    private final int x;
    private final int y;
    private final int alpha;

    public PointWithAlpha(int x, int y, int alpha) {
        this.x = x;
        this.y = y;
        this.alpha = alpha;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getAlpha() {
        return alpha;
    }
}
