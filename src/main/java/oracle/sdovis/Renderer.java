package oracle.sdovis;

import java.awt.Graphics2D;

/**
 * Renderer accepts the geometry and theme definition, then
 * produces the rendering primitives, to draw the map on
 * platform specific graphical surface.
 */
public interface Renderer
{
    /**
     * Drawing and labeling are separate calls on the same theme and context.
     */
    public void render(Graphics2D g2d, Theme theme, VisContext ctx);
    public void label(Graphics2D g2d, Theme theme, VisContext ctx);
}
