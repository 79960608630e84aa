package oracle.maps.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * Actual map tip rendering node that can render the map tip
 * at a specific point. It also provides rendering supports
 * and caching of the map tip.
 */

public class MapTip
{
	protected int padding = 15;
	protected int minimumWidth = 120;
	protected int minimumHeight = 13;

	protected int preferredWidth = 140;
	protected int preferredHeight = 25;

	// should be the largest width possible. Start with minimumWidth.
	// this value is set in setText in conjunction with the input length
	// of the text (start anchor point to end of text).
	private int maxWidth = minimumWidth;

	private Font font = new Font("Tahoma" , Font.PLAIN , 11);
	private FontMetrics fm = null;
	private String text;

	/**
	 * This single 1x1 image is shared by all tips and only supplies a graphics context for
	 * measuring text.
	 */
	private static Image dummyImage = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);

	private Color textColor = new Color(56,58,71);
	private Color borderColor = new Color(155,162,176);

	private Image shapeImage;
	private Image shadowImage;

	private boolean rounded = false;
	private boolean draggable = false;
	private boolean shadow = true;
	private boolean borderless = false;
	private boolean neverShrink = false;

	// ---------------------------------------------------------------------------
	// Compute the text width, caching the font metrics of the current font.
	// ---------------------------------------------------------------------------
	//

	protected double calculateTextLength(Graphics2D g){

		// The metrics are cached per font. setFont clears them so the next measurement uses the
		// new font.
		if (fm == null)
			fm = g.getFontMetrics(font);

		return SwingUtilities.computeStringWidth(fm , text);
	}

	// ---------------------------------------------------------------------------
	// Render the map tip accordingly.
	// ---------------------------------------------------------------------------
	//

	public long render(Graphics2D g , Point2D topLeftCorner){
		// Returns the milliseconds spent, including rebuilding the images on every call.
		long t1 = System.currentTimeMillis();

		// render the shape, and text.

		renderTipShapeAndText();

		// render the shape shadow. the shadow does not offset the map tip.

		if (shadow)
			renderTipShadow();

		// now render the shadow first. This ensures that the shadow
		// is NOT drawn over the map tip.

		if (shadow)
			g.drawImage(shadowImage , (int)topLeftCorner.getX() , (int)topLeftCorner.getY() , null);

		// now render the map tip.

		g.drawImage(shapeImage , (int)topLeftCorner.getX() , (int)topLeftCorner.getY() , null);

		long t2 = System.currentTimeMillis();
		return t2-t1;
	}

	// ---------------------------------------------------------------------------
	// Render the tip shape and text to the image.
	// ---------------------------------------------------------------------------
	//

	protected void renderTipShapeAndText(){

		// With no text the image keeps whatever it held before.
		if (text == null)
			return;

		Graphics2D g = (Graphics2D)shapeImage.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0,0,0,0));

		int w = shapeImage.getWidth(null);
		int h = shapeImage.getHeight(null);

		// zero out the image.

		Composite oldComp = g.getComposite();
		// The image is reused between renders. Without clearing it, the translucent fill below
		// would pile up over the previous frame's pixels.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR,0f));
		g.fillRect(0 , 0 , w , h);
		g.setComposite(oldComp);

		// This is a vertical gradient from y = 1 to h - 1. Both ends have alpha 200 of 255, so the
		// tip stays partly see-through.
		Paint p = new GradientPaint(w/2 , 1 , new Color(193,204,215,200) , w/2 , h-1 , new Color(255,255,255,200));
		g.setPaint(p);

		if (rounded)
			g.fillRoundRect(0 , 0 , w , h , 20 , 20);
		else
			g.fillRect(0 , 0 , w , h);

		if (!borderless){
			g.setColor(borderColor);
			// The outline is drawn one pixel inside because drawRect covers width + 1 pixels. This
			// keeps the border within the image.
			if (rounded)
				g.drawRoundRect(0,0,w-1,h-1,20,20);
			else
				g.drawRect(0, 0, w-1, h-1);
		}

		int sx = 10;
		// With the fixed height of 25 the baseline falls at y = 17. Text starts at x = 10, inside
		// the 15-pixel padding.
		int sy = (h/2) + 5;
		g.setColor(textColor);
		g.setFont(font);
		g.drawString(text, sx, sy);
		g.dispose();
	}

	// ---------------------------------------------------------------------------
	// Render the shadow.
	// ---------------------------------------------------------------------------
	//

	protected void renderTipShadow(){

		shadowImage = null;
		ShadowRenderer sr = new ShadowRenderer();
		// The cast holds because setText only ever allocates a BufferedImage.
		shadowImage = sr.createShadow((BufferedImage)shapeImage);
	}

	/**
	 * Gets current map tip text.
	 *
	 * @return map tip text.
	 */

	public String getText() {
		return text;
	}

	/**
	 * Sets the current map tip text.
	 */

	public void setText(String text) {
		this.text = text;

		// a dummy image provides the graphics instance used for measuring
		// (this graphics instance is never rendered up to the screen).
		Graphics2D g = (Graphics2D)dummyImage.getGraphics();
		// This measures the text field, so the assignment above must come first.
		double stringLen = calculateTextLength(g);
		g.dispose();

		// The width is the wider of 140 and the text plus 15 on each side. For example, 100 pixels
		// of text gives 140, and 150 pixels gives 180.
		int w = (int)Math.max(preferredWidth , stringLen+(padding*2));

		// image allocation is required.
		// if shapeImage is null, then a new shapeImage is generated.
		// else the shapeImage
		// is only regenerated if the width changes. If neverShrink is set,
		// this map tip will only grow in size- the map tip will not shrink.
		if (shapeImage != null){

			if (shapeImage.getWidth(null) == w)
				return;

			if (neverShrink && w < maxWidth){
				return;
			}
		}

		// if w is wider, then make this the new max width.
		if (maxWidth < w)
			maxWidth = w;

		shapeImage = null;
		// The height is always preferredHeight, whatever the font or text.
		shapeImage = new BufferedImage(w , preferredHeight , BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Gets the current map tip font.
	 *
	 * @return font
	 */

	public Font getFont() {
		return font;
	}

	/**
	 * Sets the current map tip font.
	 *
	 * @param font
	 */

	public void setFont(Font font) {
		this.font = font;
		fm = null;
	}

	/**
	 * Should a round rectangle be used for the map tip.
	 *
	 * @return true if should be rounded.
	 */

	public boolean isRounded() {
		return rounded;
	}

	/**
	 * Whether the map tip should be rounded.
	 *
	 * @param rounded indicator
	 */
	public void setRounded(boolean rounded) {
		this.rounded = rounded;
	}

	/**
	 * Whether user should be able to drag the map tip.
	 *
	 * @return if draggable
	 */
	public boolean isDraggable() {
		return draggable;
	}

	/**
	 * Set to make the tip draggable.
	 *
	 * @param draggable indicator
	 */

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	/**
	 * Whether the image should spawn a shadow.
	 *
	 * @return spawn shadow indicator.
	 */

	public boolean isShadow() {
		return shadow;
	}

	/**
	 * Whether the image should spawn a shadow.
	 *
	 * @param indicator
	 */

	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	/**
	 * Should this map tip draw a border around?
	 *
	 * @return border.
	 */

	public boolean isBorderless() {
		return borderless;
	}

	/**
	 * Should this map tip draw a border around.
	 *
	 * @param indicator
	 */

	public void setBorderless(boolean borderless) {
		this.borderless = borderless;
	}

	public boolean isNeverShrink() {
		return neverShrink;
	}

	/**
	 * Should the map tip ever shrink once its expanded to
	 * accomodate text.
	 *
	 * @param indicator
	 */

	public void setNeverShrink(boolean neverShrink) {
		this.neverShrink = neverShrink;
	}

	/**
	 * Gets the current tip shape image's width.
	 */
	public int getWidth(){
		// Before any setText call there is no image, so this reports 0.
		return shapeImage != null ? shapeImage.getWidth(null) : 0;
	}

	/**
	 * Gets the current tip shape's image height.
	 */
	public int getHeight(){
		return shapeImage != null ? shapeImage.getHeight(null) : 0;
	}
}
