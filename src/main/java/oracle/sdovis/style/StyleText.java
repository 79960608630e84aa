package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.Bidi;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SphereCG;
import oracle.sdovis.SRS;
import oracle.sdovis.StyleCache;
import oracle.sdovis.TextPlacementInfo;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;

/**
 * StyleText represents the SVG fragment that defines a text marker style.
 * Below is a sample SVG fragment:
 * <code>
 * <svg version="1.1"
 *	xmlns:svg="http://www.w3.org/2000/svg"
 *	xmlns:xlink="http://www.w3.org/1999/xlink"
 *	xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
 *	<svg:g class="TEXT"
 *		style="font-family: Microsoft Sans Serif;
 *		font-style: normal; fill-opacity:0.5;
 *		font-size: 16pt;fill:rgb(100%,0%,0%);" float-width="2pt" float-color="rgb(100%,80%,0%)" />
 * </svg>
 * </code>
 * The following attributes are supported in a text style definition:
 * <ul>
 * <li>class. It should always be "TEXT"</li>
 * <li>auto-wrap. Optional. If "true", the text will be wrapped at roughly a
 * width of "wrapping-width".</li>
 * <li>wrapping-width. Optional. Only used if auto-wrap is specified. This
 * attribute defines the rough width at which the text will be wrapped.</li>
 * <li>multiline-spacing. Optional. A float that defines the spacing between
 * lines in a multiple-line text label. A value of zero or less means to use
 * the default interline spacing of the font.</li>
 * <li>honor-newline. Optional. If "true", the text will be broken into lines
 * at the position of each <code>\n</code> character.</li>
 * <li>float-width. Optional. The float-width attribute defines the width of the
 * float ("halo") around the text. It helps to highlight the text so that the
 * user could see the text more readily.</li>
 * <li>float-color. Optional. The float-color attribute defines the color of the text float,
 * that is, the "halo" around the text. This attribute should be used only
 * in conjunction with float-width.</li>
 * <li>float-color-opacity. Optional. The float-color-opacity attribute specifies the opacity
 * of the color used in "halo" of the text. Its value is an integer between 0 and 0xff. This
 * attribute defines the alpha-channel of the float-color. It is used to override the alpha-channel
 * part of the float-color attribute, if used in conjunction with the float-color attribute.</li>
 * <li>sticky. Optional. "true" or "false"; defaults to "false".</li>
 * <li>embedded-ttf. Optional. If "true", the font family refers to an
 * embedded TrueType font.</li>
 * <li>style: holds the font and color properties listed below.</li>
 * <li>text-align. Only used when the text is wrapped to multiple lines. It
 * defines how the text should be aligned horizontally. The value could be
 * "left", "center" and "right".</li>
 * <li>text-decoration. Optional. The text-decoration defines special effects on a text.
 * The value could be "none", "underline", "overline", or "line-through". This
 * attribute is used to implement underline text and strikethrough text. The text color
 * is not affected.</li>
 * <li>letter-spacing. Optional. It is the inter-character spacing as a percent
 * of the average width of the characters. For example, if the spacing is "10",
 * the inter-character space is 1/10th (10%) of that width. Values of 5 or less
 * are ignored.
 * </ul>
 * Below is a sample SVG fragment for styling multiline text. It produces a
 * two-line text. <code>
 * <svg version="1.1"
 *	xmlns:svg="http://www.w3.org/2000/svg"
 *	xmlns:xlink="http://www.w3.org/1999/xlink"
 *	xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
 *	<svg:g class="TEXT" style="font-family: Microsoft Sans Serif; font-style: normal; fill-opacity:0.5; font-size: 16pt;fill:rgb(100%,0%,0%);"
 *	auto-wrap="true" wrapping-width="50" text-align="left"
 *	/>
 * </svg>
 * </code>
 * The following attributes conform to the SVG 1.1 recommendation. All other
 * attributes are SVG extensions.
 * <ul>
 * <li>font-family</li>
 * <li>font-style</li>
 * <li>font-weight</li>
 * <li>font-size</li>
 * <li>min-font-size. Optional. The minimum font size allowed.</li>
 * <li>fill</li>
 * <li>background</li>
 * </ul>
 * The <code>oracle.mapviewer.share.style.TextStyleModel</code> bean holds the information from a text marker style definition.
 * 
 */
public class StyleText implements Style, StyleLabeler {
	/**
	 * Serialization id.
	 */
	static final long                 serialVersionUID = 6356666330058786798L;
	private static Logger	log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS); 
	/**
	 * This single context, antialiased with integer metrics and no transform, is used for every
	 * outline, so the measurements match whatever the Graphics2D settings are.
	 */
	private static FontRenderContext frc              = new FontRenderContext(null, true, false);
	transient AffineTransform          at                 = new AffineTransform();
	transient Properties               fontProperties;

	TextStyleModel bean;
	/**
	 * Zero means unknown, and getCoarseVisualLength then returns 0.
	 */
	double         visualWidthOfA     = 0;

	transient BasicStroke              floatingStroke   = null;
	
	// the cached embedded TrueType font
	private TruetypeFont ttFont = null;

	/**
	 * Constructs an empty text style object.
	 * 
	 */
	public StyleText() {
		bean = new TextStyleModel();
	}

	/**
	 * Constructs a text style object with a style model.
	 * StyleModel must be a TextStyleModel object.
	 * 
	 * @param model text style model instance.
	 */
	public StyleText(StyleModel model) {
		setModel(model);
	}

	/**
	 * Constructs a text style object with a font, a color, and float width.
	 * 
	 * @param font
	 * @param c
	 * @param fw
	 */
	public StyleText(Font font, Color c, float fw) {
		this(font, c);
		bean.setHaloWidth(fw);
	}

	/**
	 * Constructs a text style object given a SVG string.
	 * 
	 * @param svg
	 * @throws StyleException if svg parsing failed.
	 */
	public StyleText(String svg) throws StyleException {
		bean = new TextStyleModel();
		if (!parseTextStyle(svg)) {
			throw new StyleException("Invalid text style definition.");
		}
	}

	/**
	 * Constructs a text style object with font and color specified.
	 * 
	 * @param font
	 * @param c
	 */
	public StyleText(Font font, Color c) {
		bean = new TextStyleModel();
		bean.setFont(font);
		bean.setColor(c);

		// Unlike the SVG constructor, this one computes the width whatever the size unit is.
		Rectangle2D r2d = getVisualBounds("A", null);
		if (r2d != null) {
			visualWidthOfA = r2d.getWidth();
		}
	}

	/*
	 * Compute the "visual" width of the letter A. "A" is the widest char in most
	 * Latin-like fonts.
	 */
	public boolean updateVisualWidthOfA(TextStyleModifiers tsmods) {
		Rectangle2D r2d = getVisualBounds("A", tsmods);
		if (r2d != null) {
			visualWidthOfA = r2d.getWidth();
			return true;
		} else {
			return false;
		}
	}

	public StyleModel getModel() {
		return bean;
	}

	public void setModel(StyleModel model) {
		// Any other model type is rejected, because every method reads text-specific settings from
		// it.
		if (!(model instanceof TextStyleModel)) {
			throw new IllegalArgumentException("Not a TextStyleModel instance.");
		}
		bean = (TextStyleModel) model;
	}

	public String getDefinition() {
		return bean.toXMLString();
	}

	/**
	 * Get the font for this text style.
	 * 
	 * @return the font
	 */
	public Font getFont() {
		return bean.getFont();
	}

	/**
	 * Gets the color of this text style.
	 * 
	 * @return the color
	 */
	public Color getColor() {
		return bean.getColor();
	}

	public void setFontProperties(Properties p) {
		this.fontProperties = p;
		// createFont also sets the model's colour and font size from the properties.
		bean.setFont(createFont(p));
	}

	/**
	 * Get the font properties defined for the text style. This is not the same
	 * as the getFont() method which returns the actual font object used. This
	 * method simply returns the font properties object. Therefore, it will
	 * return null for text styles constructed by constructors other than the
	 * string constructor which takes the SVG definition.
	 * 
	 * @return the font properties of this text style, or null if not defined
	 */
	public Properties getFontProperties() {
		return fontProperties;
	}

	public Object clone() {
		try {
			StyleText sty = (StyleText) super.clone();
			// The model is cloned so that changes to the copy do not reach this style.
			sty.setModel((StyleModel) bean.clone());
			return sty;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public double getCoarseVisualLength(String s) {
		if (!bean.getFontSizes().isPixelUnit()) {
			// only pixel size text is estimated here;
			// use getVisualBounds instead
			return 0;
		}
		// Example: a visual width of 10 for "A" gives 40 for "Main". It gives 0 when the width is
		// unknown.
		return visualWidthOfA > 0 ? s.length() * visualWidthOfA : 0;
	}

	public Rectangle2D getVisualBounds(String s, StyleModifiers stymods) {
		if (bean.getFont() == null || frc == null) {
			System.err.println("no font specified.");
			return null;
		}
		if (s == null) {
			return null;
		}

		Shape shp = getStringOutline(s, bean, stymods);
		// getBounds rounds outward to whole pixels.
		return (shp == null ? null : shp.getBounds());
	}

	/**
	 * Gets the outline of the given string, using the given text style model. If
	 * the text style requires wrapping, or honors newlines and the string
	 * contains one, then we have to create the outline in terms of multiple
	 * lines, and join them in a path. Otherwise we can use a faster GlyphVector
	 * outline.
	 * 
	 * @param s the text string
	 * @param ts the text style model
	 * @param stymods the style modifiers to apply
	 * @return the text outline, or null if the string is empty, the modified
	 *         font size is less than 1, or the outline could not be created
	 */
	public static Shape getStringOutline(String s, TextStyleModel ts, StyleModifiers stymods) {
		if (stymods != null && stymods instanceof TextStyleModifiers) {
			// A modifier font size below 1 gives no outline, so nothing is measured or drawn.
			if (((TextStyleModifiers) stymods).getFontSize() < 1) {
				return null;
			}
		}
		// The fast single-line path is used unless auto-wrap is on, or newlines are honoured and
		// the string really contains an LF.
		if (!ts.isAutoTextWrap() && (!ts.isHonorNewline() || (!hasLF(s)))) {
			// one line, no wrapping
			return getSimpleStringOutline(s, ts, stymods);
		}

		return getStringOutline2(s, ts, stymods);
	}

	// handle auto-wrap and honor-newline
	// each line is wrapped independently
	protected static Shape getStringOutline2(String s, TextStyleModel ts, StyleModifiers stymods) {
		String[] lines = breakAtLF(s, ts); // for honorNewline

		GeneralPath path = new GeneralPath();
		float[] vspace = new float[1];
		float y = 0;
		for (int i = 0; i < lines.length; i++) {
			Shape shp = getWrappedOutline(lines[i], ts, vspace, stymods);
			if (shp != null) {
				// The first block stays at y=0. Later blocks move down by the height of all blocks
				// before them. An empty line returns a null shape and adds no height, so
				// consecutive LFs leave no blank line.
				if (i > 0) {
					shp = AffineTransform.getTranslateInstance(0, y).createTransformedShape(shp);
				}
				path.append(shp, false);
				// vspace contains the total vertical space needed for these wrapped
				// lines
				y += vspace[0];
			}
		}
		return path;
	}

	// outline of one line of text, wrapped into multiple lines if needed
	protected static Shape getWrappedOutline(String s, TextStyleModel ts, float[] vspace, StyleModifiers stymods) {
		if (s == null || s.length() == 0) {
			return null;
		}

		Font f = ts.getFont();
		if ((ts.getFont() != null && stymods != null) && stymods instanceof TextStyleModifiers) {
			f = ts.deriveFont(((TextStyleModifiers) stymods).getFontSize());
		}

		AttributedString attribString = new AttributedString(s);
		attribString.addAttribute(TextAttribute.FONT, f, 0, s.length());

		final float wrappingWidth;
		if (ts.isAutoTextWrap()) {
			wrappingWidth = ts.getWrappingWidth();
		} else {
			// no auto-wrap: use a very large wrapping width
			wrappingWidth = 25000;
		}
		final AttributedCharacterIterator attribCharIterator = attribString.getIterator();
		final LineBreakMeasurer lbm = new LineBreakMeasurer(attribCharIterator, frc);
		GeneralPath path = new GeneralPath();
		int pos = 0;
		int x = 0, y = 0;
		// x stays 0 and the first baseline is at y=0, so the first line's glyphs extend above y=0.
		while ((pos = lbm.getPosition()) < s.length()) {
			TextLayout layout = lbm.nextLayout(wrappingWidth);
			Shape shp = layout.getOutline(AffineTransform.getTranslateInstance(x, y));

			Object txtAlign = ts.getLabelingHint(LabelingHints.KEY_MULTILINE_TEXT_ALIGN);
			// Hint values are compared by identity, so the hint must be the shared constant stored
			// by parseTextStyle.
			if (LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_CENTER == txtAlign) {
				Rectangle2D r = shp.getBounds2D();
				// Lines are centred against the wrapping width, not the widest line. Example:
				// wrapping width 100 and a line centred at x=30 shifts the line by 20.
				double xtrans = wrappingWidth / 2.0f - r.getCenterX();
				shp = AffineTransform.getTranslateInstance(xtrans, 0).createTransformedShape(shp);
			} else if (LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_RIGHT == txtAlign) {
				Rectangle2D r = shp.getBounds2D();
				double xtrans = wrappingWidth - r.getMaxX();
				shp = AffineTransform.getTranslateInstance(xtrans, 0).createTransformedShape(shp);
			}
			path.append(shp, false);
			
			// y is an int, so each compound addition truncates the float metrics. Example: ascent
			// 12.7 + descent 3.2 + spacing 4 moves y by 19, not 19.9.
			y += layout.getAscent();
			// A multiline-spacing of zero or less uses the font's own leading. Otherwise the
			// spacing replaces the leading.
			if (ts.getMultilineSpacing() <= 0) {
				y += layout.getDescent() + layout.getLeading();
			} else {
				y += layout.getDescent() + ts.getMultilineSpacing();
			}
		}
		vspace[0] = y;
		return path;
	}

	// see if a string has at least one LF in it
	protected static boolean hasLF(String s) {
		if (s == null) {
			return false;
		}
		char[] ca = s.toCharArray();
		if (ca == null) {
			return false;
		}

		for (int i = 0; i < ca.length; i++) {
			if (ca[i] == '\n') {
				return true;
			}
		}
		return false;
	}

	// break a string into an array of strings at each LF (the LF itself is
	// dropped)
	protected static String[] breakAtLF(String s, TextStyleModel ts) {
		if (!ts.isHonorNewline()) {
			return new String[] { s };
		}
		final char[] ca = s.toCharArray();
		int count = 0;
		for (int i = 0; i < ca.length; i++) {
			if (ca[i] == '\n') {
				count++;
			}
		}
		// There is one entry per LF plus one, so a trailing LF gives a final empty string.
		// Example: "a\n\nb" becomes {"a", "", "b"}.
		final String[] rs = new String[count + 1];
		int last = 0;
		int k = 0;
		for (int i = 0; i < ca.length; i++) {
			if (ca[i] == '\n') {
				rs[k++] = s.substring(last, i);
				last = i + 1; // skip over the newline char
			}
		}
		rs[k] = s.substring(last);
		return rs;
	}

	// single line, no wrapping
	protected static Shape getSimpleStringOutline(String s, TextStyleModel ts, StyleModifiers stymods) {
		if (s == null || s.length() == 0) {
			return null;
		}
		Shape shp = null;
		Font font = ts.getFont();
		// apply text style modifiers
		if ((ts.getFont() != null && stymods != null) && stymods instanceof TextStyleModifiers) {
			font = ts.deriveFont(((TextStyleModifiers) stymods).getFontSize());
		}
		try {
			final char[] chars = s.toCharArray(); // checking bidi
			// GlyphVector does no bidirectional reordering, so text that needs it goes through
			// TextLayout. Letter spacing is applied only on the GlyphVector path.
			if (!Bidi.requiresBidi(chars, 0, chars.length)) {
				// optimize common non-bidi case
				GlyphVector glyphV = null;
				if (font == null) {
					glyphV = TextStyleModel.getDefaultFont().createGlyphVector(	frc, s);
				} else {
					glyphV = font.createGlyphVector(frc, s);
				}
				if (ts.getLetterSpacing() > 0) {
					glyphV = applySpacing(glyphV, ts.getLetterSpacing());
				}
				return glyphV.getOutline();
			} else {
				final TextLayout tl = new TextLayout(s, font == null ? TextStyleModel.getDefaultFont() : font, frc);
				shp = tl.getOutline(null);
				return shp;
			}
		} catch (Exception e) { // strange char
			log.log(Level.WARNING, e.getMessage(), e);
			return null;
		}
	}

	public static Shape getLayout(Graphics2D g, String s, float x, float y, 
			Object anchorHint, double rotation, int gap, TextStyleModel m, 
			StyleModifiers stymods) {
		Shape shp = null;
		// Any unrecognised anchor, including null, is treated as START.
		if (anchorHint != LabelingHints.VALUE_OPOINT_HALIGN_START && 
			anchorHint != LabelingHints.VALUE_OPOINT_HALIGN_CENTER && 
			anchorHint != LabelingHints.VALUE_OPOINT_HALIGN_END) {
			anchorHint = LabelingHints.VALUE_OPOINT_HALIGN_START;
		}
		
		shp = getStringOutline(s, m, stymods);
		if (shp == null) {
			return null;
		}
		Rectangle2D r = shp.getBounds2D();
		double width = r.getWidth();
		// The outline is first centred on (x,y), then moved by the anchor. Example: width 40,
		// x=100, gap 5 with START puts the left edge at 105.
		double xtrans = x - r.getCenterX();
		double ytrans = y - r.getCenterY();
		AffineTransform at = new AffineTransform();
		if (rotation != 0) { 
			// The rotation is about (x,y). The translations below are applied to the shape before
			// this rotation, so the gap follows the rotated baseline.
			at.setToRotation(rotation, x, y);
		}
		if(anchorHint == LabelingHints.VALUE_OPOINT_HALIGN_START) {
			at.translate(xtrans + width/2 + gap, ytrans);
		} else if(anchorHint == LabelingHints.VALUE_OPOINT_HALIGN_CENTER) {
			// For CENTER the gap moves the text down below the point, not sideways.
			at.translate(xtrans, ytrans + gap);
		} else {
			at.translate(xtrans - width/2 - gap, ytrans);
		}
		return at.createTransformedShape(shp);
	}
	
	private void _drawString(Graphics2D g, float x, float y, String s, StyleModifiers stymods) {
		Shape shp = getStringOutline(s, bean, stymods);
		if (shp == null) {
			return;
		}
		g.translate(x, y);
		g.getStroke();
		final Object oldaa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		final Object oldfm = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);

		try {
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			final Rectangle2D r = shp.getBounds2D();
			
			// The background is filled first so that the halo, the text and the decoration paint
			// over it.
			fillTextBackground(g, r, null, stymods);

			// halo
			if (bean.haloEnabled()) {
				applyHalo(g, shp, stymods);
			}

			// text color
			g.setPaint(bean.getColor());

			// draw
			g.fill(shp);

			// do text decoration
			drawTextDecoration(g, shp.getBounds2D(), null, stymods);
		} finally {
			// The translation and hints are undone in finally so that the shared Graphics2D is
			// left as it was even on an exception.
			g.translate(-x, -y);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldfm);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldaa);
		}
	}

	/**
	 * Apply a halo to the given shape using the given render context and style 
	 * modifiers.
	 * 
	 * @param g graphics context into which to draw
	 * @param shp shape around which to draw halo
	 * @param stymods style modifiers 
	 */
	public void applyHalo(Graphics2D g, Shape shp, StyleModifiers stymods) {
		if (stymods != null && stymods instanceof TextStyleModifiers) {
			// Halos thinner than 1.5 in the modifiers are not drawn at all.
			if (((TextStyleModifiers) stymods).getHaloWidth() < 1.5f) {
				return;
			}
		}
		// The stroke is centred on the glyph outline, so the halo extends half its width outside
		// the glyphs. The text fill drawn afterwards covers the inner half.
		Stroke strk = initFloatingStroke(stymods);
		final Stroke olds = g.getStroke();
		g.setStroke(strk);
		// float color
		g.setPaint(bean.getHaloColor());
		g.draw(shp);
		// Only the stroke is restored. The paint stays as the halo colour until the caller sets
		// the text colour.
		g.setStroke(olds);
	}

	// parse the SVG string
	private boolean parseTextStyle(String svg) {
		XMLDOMParser parser = new XMLDOMParser();
		if (!parser.parse(svg)) {
			return false;
		}

		// get class name
		String t = parser.getAttribute("g", "class");
		// The class name is matched case-insensitively.
		if (t == null || (!t.toUpperCase().equals("TEXT"))) {
			return false;
		}

		// find the "float-width" attribute
		String fws = parser.getAttribute("g", "float-width");
		if (fws != null && fws.length() > 0) {
			SizeDefinition hsize = SizeDefinition.parse(fws);
			if (hsize != null) {
				this.bean.setHaloWidth((float)hsize.getValue());
				this.bean.setHaloWidthUnit(hsize.getUnit());
			} else {
				// An unparsable float-width is stored as -1 with no unit.
				this.bean.setHaloWidth(-1.0f);
				this.bean.setHaloWidthUnit(null);
			}
		}

		// find the "float-color" attribute
		String fwc = parser.getAttribute("g", "float-color");
		if (fwc != null && fwc.length() > 0) {
			try {
				// getColor expects a "name:value" style string, hence the prefix.
				this.bean.setHaloColor(StyleUtils.getColor("float-color",
						"float-color:" + fwc));
				String fco = parser.getAttribute("g", "float-color-opacity");
				if (fco != null && fco.trim().length() > 0) {
					// The opacity replaces the alpha of float-color. A value that is not a number
					// or is outside 0 to 255 is caught and logged, and the colour already parsed
					// stays in place.
					int opacity = Integer.parseInt(fco.trim());
					Color hcolor = this.bean.getHaloColor();
					if (hcolor != null) {
						this.bean.setHaloColor(new Color(hcolor.getRed(),
								hcolor.getGreen(), hcolor.getBlue(), opacity));
					}
				}
			} catch (Exception e) {
				log.warning("error parsing float-color attr.");
			}
		}

		// find the "sticky" attribute
		this.bean.setSticky(false);
		String stickyS = parser.getAttribute("g", "sticky");
		if (stickyS != null && stickyS.length() > 0) {
			this.bean.setSticky("true".equalsIgnoreCase(stickyS));
		}

		// check if embedded-ttf="true", in which case the font family in
		// style definition refers to an embedded TT font
		this.bean.setEmbeddedTTFont(null);
		String embttf = parser.getAttribute("g", "embedded-ttf");
		if (embttf != null && embttf.length() > 0) {
			if (!"true".equalsIgnoreCase(embttf)) {
				embttf = "false";
			}
		} else {
			embttf = "false";
		}
		
		// get auto-wrap
		String autoWrapS = parser.getAttribute("g", "auto-wrap");
		// wrapping-width is read only when the auto-wrap attribute is present.
		if (autoWrapS != null && autoWrapS.length() > 0) {
			this.bean.setAutoTextWrap("true".equalsIgnoreCase(autoWrapS));
			String ww = parser.getAttribute("g", "wrapping-width");
			if (ww != null && ww.length() > 0) {
				// A non-numeric width throws NumberFormatException out of the constructor, not
				// StyleException. Fractions are truncated, so "50.9" becomes 50.
				this.bean.setWrappingWidth((int) Double.parseDouble(ww));
			}
		}

		// get honor-newline
		String hn = parser.getAttribute("g", "honor-newline");
		if (hn != null && hn.length() > 0) {
			this.bean.setHonorNewline("true".equalsIgnoreCase(hn));
		}

		// letter-spacing
		String spacing = parser.getAttribute("g", "letter-spacing");
		if (spacing != null && spacing.length() > 0) {
			try {
				this.bean.setLetterSpacing(Float.parseFloat(spacing));
			} catch (Exception e) {
				log.warning("invalid letter-spacing value.");
			}
		}
		
		// multiline-spacing
		String mlspacing = parser.getAttribute("g", "multiline-spacing");
		if (mlspacing != null && mlspacing.length() > 0) {
			try {
				this.bean.setMultilineSpacing(Float.parseFloat(mlspacing));
			} catch (Exception e) {
				log.warning("invalid multiline-spacing value.");
			}
		}

		// get style info
		String rootStyle = parser.getAttribute("g", "style");
		// Attributes already copied into the model stay set even when this returns false.
		if (rootStyle == null) {
			return false;
		}

		String fontFamily = StyleUtils.getNamedString(rootStyle, "font-family");
		String fontSize = StyleUtils.getNamedString(rootStyle, "font-size");
		String minFontSize = StyleUtils.getNamedString(rootStyle, "min-font-size");
		String fontWeight = StyleUtils.getNamedString(rootStyle, "font-weight");
		String fontStyle = StyleUtils.getNamedString(rootStyle, "font-style");
		String fontFill = StyleUtils.getNamedString(rootStyle, "fill");
		String fontBackground = StyleUtils.getNamedString(rootStyle, "background");
		
		String ta = StyleUtils.getNamedString(rootStyle, "text-align");
		// Any text-align value other than left or right means center.
		if (ta != null && ta.length() > 0) {
			if ("left".equalsIgnoreCase(ta)) {
				this.bean.setLabelingHint(LabelingHints.KEY_MULTILINE_TEXT_ALIGN, 
						LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_LEFT);
			} else if ("right".equalsIgnoreCase(ta)) {
				this.bean.setLabelingHint(LabelingHints.KEY_MULTILINE_TEXT_ALIGN, 
						LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_RIGHT);
			} else {
				this.bean.setLabelingHint(LabelingHints.KEY_MULTILINE_TEXT_ALIGN, 
						LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_CENTER);
			}
		}
		// text decoration
		String textDecoration = StyleUtils.getNamedString(rootStyle, "text-decoration");
		if(textDecoration != null && textDecoration.length() > 0){
			this.bean.setTextDecoration(textDecoration);
		}		

		// The raw strings are recorded, with "" for anything missing, so that setFontProperties
		// can rebuild the font later.
		fontProperties = new Properties();
		fontProperties.put("font-family", fontFamily != null ? fontFamily : "");
		fontProperties.put("font-size", fontSize != null ? fontSize : "");
		fontProperties.put("font-weight", fontWeight != null ? fontWeight : "");
		fontProperties.put("font-style", fontStyle != null ? fontStyle : "");
		fontProperties.put("font-fill", fontFill != null ? fontFill : "");

		if (fontFill != null) {
			// The whole style string is passed, and getColor picks the "fill" entry out of it.
			this.bean.setColor(StyleUtils.getColor("fill", rootStyle));
		}

		if (fontBackground != null) {
			this.bean.setBackground(StyleUtils.getColor("background", rootStyle));
		}

		int jfStyle = Font.PLAIN;
		if (fontStyle != null && fontStyle.toUpperCase().equals("ITALIC")) {
			jfStyle = Font.ITALIC;
		}

		// Bold together with italic gives BOLD|ITALIC. Bold alone gives BOLD.
		if (fontWeight != null && fontWeight.toUpperCase().equals("BOLD")) {
			if (jfStyle == Font.ITALIC) {
				jfStyle |= Font.BOLD;
			} else {
				jfStyle = Font.BOLD;
			}
		}

		// Without font-size the font is 12, the model's size is left unset, and min-font-size is
		// ignored.
		int jfSize = 12;
		if (fontSize != null) {
			SizeDefinition fsize = SizeDefinition.parse(fontSize);
			if (fsize != null) {
				// The Java font size is truncated, but the model keeps the float. Example:
				// "10.5pt" gives a size 10 font while the model records 10.5.
				jfSize = (int)fsize.getValue();
				this.bean.setFontSize((float)fsize.getValue(), fsize.getUnit());
			} else {
				this.bean.setFontSize(12, null);
			}
			if(minFontSize != null) {
				SizeDefinition minfsize = SizeDefinition.parse(minFontSize);
				if (minfsize != null) {
					int minjfSize = (int)minfsize.getValue();
					this.bean.setMinFontSize(minjfSize);
				} else {
					this.bean.setMinFontSize(-1.0f);
				}
			}
		} // default font size is 12 for unspecified font size
		
		// Any embedded-ttf value other than "true" selects a system font by family name.
		if ("false".equalsIgnoreCase(embttf)) {
			this.bean.setFont(new Font(fontFamily, jfStyle, jfSize));
		} else {
			// For an embedded font, a default-family font with the same style and size stands in
			// until resolveStyles loads the real one.
			this.bean.setFont(new Font(TextStyleModel.getDefaultFont().getFamily(), jfStyle, jfSize));
			this.bean.setEmbeddedTTFont(fontFamily);
		}

		// check if opoint is defined
		Node opointNd = parser.getElementNode("opoint");
		if (opointNd != null) {
			String halign = XMLDOMParser.getAttribute(opointNd, "halign");
			String valign = XMLDOMParser.getAttribute(opointNd, "valign");
			// A missing or unknown halign defaults to center, and a missing or unknown valign
			// defaults to middle.
			if (halign == null || halign.length() == 0)
				halign = "center";
			if (valign == null || valign.length() == 0)
				valign = "middle";

			halign = halign.toLowerCase();
			valign = valign.toLowerCase();
			Object h = null;
			Object v = null;
			if ("center".equals(halign))
				h = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
			else if ("start".equals(halign))
				h = LabelingHints.VALUE_OPOINT_HALIGN_START;
			else if ("end".equals(halign))
				h = LabelingHints.VALUE_OPOINT_HALIGN_END;
			else {
				h = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
			}
			if ("middle".equals(valign))
				v = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;
			else if ("top".equals(valign))
				v = LabelingHints.VALUE_OPOINT_VALIGN_TOP;
			else if ("bottom".equals(valign))
				v = LabelingHints.VALUE_OPOINT_VALIGN_BOTTOM;
			else if ("baseline".equals(valign))
				v = LabelingHints.VALUE_OPOINT_VALIGN_BASELINE;
			else {
				v = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;
			}
			this.bean.setLabelingHint(LabelingHints.KEY_OPOINT_HALIGN, h);
			this.bean.setLabelingHint(LabelingHints.KEY_OPOINT_VALIGN, v);

			String applyspt = XMLDOMParser.getAttribute(opointNd,
					"apply-to-simple-points");
			if (applyspt != null && applyspt.equalsIgnoreCase("true"))
				this.bean.setApplyOPointsHintsToSimplePoints(true);
			else
				this.bean.setApplyOPointsHintsToSimplePoints(false);
		}

		// check if text-along-path is defined
		Node pathtxtNd = parser.getElementNode("text-along-path");
		if (pathtxtNd != null) {
			String valign = XMLDOMParser.getAttribute(pathtxtNd, "valign");
			if (valign == null || valign.length() == 0)
				valign = "middle";
			valign = valign.toLowerCase();
			Object v = null;
			if ("middle".equals(valign))
				v = LabelingHints.VALUE_LINE_VALIGN_MIDDLE;
			else if ("top".equals(valign))
				v = LabelingHints.VALUE_LINE_VALIGN_TOP;
			else if ("bottom".equals(valign))
				v = LabelingHints.VALUE_LINE_VALIGN_BOTTOM;
			else if ("baseline".equals(valign))
				v = LabelingHints.VALUE_LINE_VALIGN_BASELINE;
			else {
				v = LabelingHints.VALUE_LINE_VALIGN_MIDDLE;
			}
			this.bean.setLabelingHint(LabelingHints.KEY_LINE_VALIGN, v);

			String halign = XMLDOMParser.getAttribute(pathtxtNd, "halign");
			if (halign == null || halign.length() == 0)
				halign = "center";
			halign = halign.toLowerCase();
			Object h = null;
			if ("start".equals(halign))
				h = LabelingHints.VALUE_LINE_HALIGN_START;
			else if ("end".equals(halign))
				h = LabelingHints.VALUE_LINE_HALIGN_END;
			else {
				h = LabelingHints.VALUE_LINE_HALIGN_CENTER;
			}
			this.bean.setLabelingHint(LabelingHints.KEY_LINE_HALIGN, h);

			String spf = XMLDOMParser.getAttribute(pathtxtNd,
					"smart-path-following");
			if (spf != null && "true".equalsIgnoreCase(spf))
				this.bean.setSmartPathFollowing(true);
			else
				this.bean.setSmartPathFollowing(false);

			String stf = XMLDOMParser.getAttribute(pathtxtNd,
					"straight-line-labeling");
			if (stf != null && "true".equalsIgnoreCase(stf))
				this.bean.setStraightLineLabeling(true);
			else
				this.bean.setStraightLineLabeling(false);

			String sof = XMLDOMParser.getAttribute(pathtxtNd,
					"path-label-offset");
			// A non-numeric path-label-offset falls back to 0.
			if (sof != null) {
				try {
					this.bean.setPathLabelingOffset(Integer.parseInt(sof));
				} catch (Exception ex) {
					this.bean.setPathLabelingOffset(0);
				}
			} else
				this.bean.setPathLabelingOffset(0);
		}

		// The width of "A" is only needed for pixel-sized fonts, because getCoarseVisualLength
		// estimates nothing else.
		if (this.bean.getFontSizes().isPixelUnit()) {
			Rectangle2D r2d = getVisualBounds("A", null);
			if (r2d != null) {
				visualWidthOfA = r2d.getWidth();
			}
		}

		return true;
	}

	// create the font to be used for this text style
	private Font createFont(Properties p) {
		String fontFamily = p.getProperty("font-family");
		String fontSize = p.getProperty("font-size");
		String fontWeight = p.getProperty("font-weight");
		String fontStyle = p.getProperty("font-style");
		String fontFill = p.getProperty("font-fill");
	
		// Here the value is only the fill colour, not a full style string.
		if (fontFill != null && fontFill.length() > 0) {
			this.bean.setColor(StyleUtils.getColor("fill", fontFill));
		}
		int jfStyle = Font.PLAIN;
		if (fontStyle != null && fontStyle.toUpperCase().equals("ITALIC")) {
			jfStyle = Font.ITALIC;
		}

		if (fontWeight != null && fontWeight.toUpperCase().equals("BOLD")) {
			if (jfStyle == Font.ITALIC) {
				jfStyle |= Font.BOLD;
			} else {
				jfStyle = Font.BOLD;
			}
		}

		int jfSize = 12;
		if (fontSize != null && fontSize.length() > 0) {
			SizeDefinition fsize = SizeDefinition.parse(fontSize);
			if (fsize != null) {
				jfSize = (int)fsize.getValue();
				this.bean.setFontSize((float)fsize.getValue(), fsize.getUnit());
			} else {
				this.bean.setFontSize(12, null);
			}
		} // default font size is 12 for unspecified font size

		return new Font(fontFamily, jfStyle, jfSize);
	}

	// creates the floating stroke for drawing text outline; the stroke without
	// modifiers is cached
	private Stroke initFloatingStroke(StyleModifiers stymods) {
		if (stymods != null) {
			// With modifiers a new stroke is made on every call and is never cached.
			return createFloatingStroke(stymods);
		}
		if (floatingStroke == null) {
			// The cached stroke keeps the halo width it had on first use. A later change to the
			// bean's halo width does not rebuild it. Because the field is transient, the stroke is
			// rebuilt after deserialization.
			floatingStroke = (BasicStroke) createFloatingStroke(null);
			return floatingStroke;
		}
		return floatingStroke;
	}

	public Stroke createFloatingStroke(StyleModifiers stymods) {
		float hwidth = bean.getHaloWidth();
		if (stymods != null && stymods instanceof TextStyleModifiers) {
			hwidth = ((TextStyleModifiers) stymods).getHaloWidth();
		}
		return new BasicStroke(hwidth, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL);
	}

	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		// default serialization
		stream.defaultReadObject();
		at = new AffineTransform();
	}

	public boolean resolveStyles(StyleCache sc, Hashtable dynaStyles) {
		// The embedded font is looked up again only when none is cached or the font name has
		// changed.
		if (this.bean.getEmbeddedTTFont() != null) {
			// look up the embedded TrueType font only if it is not cached yet
			// or its name has changed
			if ((ttFont == null)
					|| !this.bean.getEmbeddedTTFont().equalsIgnoreCase(
							ttFont.getName())) {
				ttFont = sc.getFont(this.bean.getEmbeddedTTFont());
				if (ttFont != null && ttFont.getFont() != null) {
					// The style comes from the placeholder font set during parsing, and the float
					// size comes from the model.
					this.bean.setFont(ttFont.getFont().deriveFont(
							this.bean.getFont().getStyle(),
							this.bean.getFontSizeValue()));
				} else {
					// If the font is not found, the default font is used and the cache is cleared
					// so that the next resolve tries again.
					this.bean.setFont(TextStyleModel.getDefaultFont());
					ttFont = null;
				}
			}
		} else {
			ttFont = null;
		}
		return true;
	}

	public boolean refreshResolvedStyles(StyleCache sc, Hashtable dynaStyles) {
		// Clearing the cache forces a new font lookup.
		ttFont = null;
		return resolveStyles(sc, dynaStyles);
	}

	/*
	 * The method draws a string at the specified location and specified rotation
	 * Note that it does not accept any modifiers for the style definition such as bold,
	 * plain etc.	The stymods has the capability of scaling the font.	The scaling will
	 * only be performed when the font size is specified with pixel units.
	 */
	public void drawString(Graphics2D g, float x, float y, double rotation, 
			String s, StyleModifiers stymods) throws StyleNotApplicableException {
		if (rotation == 0) {
			g.setFont(bean.getFont());
			getVisualBounds(s, stymods);
			_drawString(g, x, y, s, stymods);
			return;
		}

		// rotation at center
		final Shape shp = getStringOutline(s, bean, stymods);
		Shape shp3 = null;
		if (shp == null) {
			return; // empty string, or no viable font found, nothing to render
		}

		Rectangle2D r = shp.getBounds2D();
		
        // This reuses the instance transform, which is overwritten on every call.
        // The outline is rotated about its own origin, the start of the first baseline, and then
        // that origin is moved to (x,y).
        at.setToTranslation(x, y);
        at.rotate(rotation);
        fillTextBackground(g, r, at, stymods);
        shp3 = at.createTransformedShape(shp);

        if (bean.haloEnabled()) {
            applyHalo(g, shp3, stymods);
        }

        if (bean.getColor() != null) {
            g.setColor(bean.getColor());
        }
        g.fill(shp3);
        drawTextDecoration(g, r, at, stymods);
	}

	/**
	 * Applies this text style at the specified location with the specified
	 * string.
	 * 
	 * @param g graphics2d context to draw into.
	 * @param x x coord of point geometry to be styled.
     * @param y y coord of point geometry to be styled.
     * @param s text value to be rendered.
	 */
	public void apply(Graphics2D g, float x, float y, String s, StyleModifiers stymods)
			throws StyleNotApplicableException {
		apply(g, x, y, LabelingHints.VALUE_OPOINT_HALIGN_CENTER, 0, 0, s, stymods);
	}

	/**
	 * Applies this text style to the specified rectangle area with the
	 * specified string. The text is centered in the rectangle.
	 * 
	 * @param g graphics2d context to draw into.
	 * @param rect location to draw string, specified via rectangle.
	 * @param s text string to be rendered.
	 */
	public void apply(Graphics2D g, Rectangle2D rect, String s, StyleModifiers stymods)
			throws StyleNotApplicableException {
		// handle multi-line labels
		final Shape shp = getStringOutline(s, bean, stymods);
		if (shp == null) {
			return; // empty string, or no viable font found, nothing to render
		}
		Shape shp2 = null;
		Shape shp3 = null;
		final Rectangle2D r = shp.getBounds2D();

		at.setToTranslation(rect.getCenterX() - r.getCenterX(), rect.getCenterY()
				- r.getCenterY());

		fillTextBackground(g, r, at, stymods);
		shp2 = at.createTransformedShape(shp);

		if (bean.haloEnabled()) {
			applyHalo(g, shp2, stymods);
		}
		if (bean.getColor() != null) {
			g.setColor(bean.getColor());
		}
		g.fill(shp2);
		drawTextDecoration(g, r, at, stymods);
	}

	/**
	 * Applies this text style at the specified position and with the specified
	 * text justification/alignment, rotation and gap.
	 * 
	 * @param g graphics2d context to draw into.
	 * @param x x coord of point geometry to be styled.
     * @param y y coord of point geometry to be styled.
	 * @param anchorHint the anchor of the text
	 * @param rotation the rotation angle in radian.
	 * @param gap      the gap in pixel to the source point.
	 * @param s text string to be rendered.
	 * @param stymods style modifiers
	 */
	public void apply(Graphics2D g, float x, float y, Object anchorHint, 
			double rotation, int gap, String s, StyleModifiers stymods)
		throws StyleNotApplicableException {
		Shape shp2 = getLayout(g, s, x, y, anchorHint, rotation, gap, bean, stymods);
		if (shp2 == null) {
			return;
		}
		drawOutline(g, shp2, stymods);
	}

	private void drawOutline(Graphics2D g, Shape shp2, StyleModifiers stymods) {
		final Object oldaa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		final Object oldfm = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
		try {
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
					RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (bean.haloEnabled()) {
				applyHalo(g, shp2, stymods);
			}
			if (bean.getColor() != null) {
				g.setColor(bean.getColor());
			}
			g.fill(shp2);
		} finally {
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldfm);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldaa);
		}
	}

	private void drawTextDecoration(Graphics2D g, Rectangle2D r, AffineTransform aft, StyleModifiers stymods){

		if (g == null || r == null) {
			return;
		}
		String textDecor = bean.getTextDecoration();
		// The text decoration is read without a null check, so the model must always hold a value.
		if(textDecor.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_NONE)){
			return ;
		}else{
			double shpx = r.getBounds().x;
			double shpy = r.getBounds().y;
			double shpw = r.getBounds().width;
			double shph = r.getBounds().height;
			if (bean.haloEnabled()) {
				float hwidth = bean.getHaloWidth();
		        if (stymods != null && stymods instanceof TextStyleModifiers) {
		            hwidth = ((TextStyleModifiers)stymods).getHaloWidth();
		        }
				// The box grows by half the halo width on each side, matching the centred halo
				// stroke.
				shpx = shpx -hwidth/2 ;
				shpy = shpy - hwidth/2;
				shpw = shpw + hwidth;
				shph = shph + hwidth;
			}
			Line2D.Double ld = new Line2D.Double();
			if(textDecor.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_UNDERLINE)){
				// The underline sits on the bottom of the bounds, below any descenders, not on the
				// baseline.
				ld.setLine(shpx, shpy+shph, shpx+shpw, shpy+shph);
			}else if(textDecor.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_LINETHROUGH)){
				// Line-through uses the truncated half height. Example: a height of 15 puts the
				// line 7 below the top.
				ld.setLine(shpx, shpy+(int)(0.5*(shph)), shpx+shpw, shpy+(int)(0.5*(shph)));
			}else if(textDecor.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_OVERLINE)){
				ld.setLine(shpx, shpy, shpx+shpw, shpy);
			}else{
				return;
			}
			Shape lds = ld;
			if(aft != null) lds = aft.createTransformedShape(ld);
			g.draw(lds);
		}
	}
	
	private void fillTextBackground(Graphics2D g, Rectangle2D r, AffineTransform aft, StyleModifiers stymods){
		if (g == null || r == null) {
			return;
		}
		Color backColor = bean.getBackground();
		if(backColor == null){
			return;
		}else{
			double shpx = r.getBounds().x;
			double shpy = r.getBounds().y;
			double shpw = r.getBounds().width;
			double shph = r.getBounds().height;
			if (bean.haloEnabled()) {
				float hwidth = bean.getHaloWidth();
		        if (stymods != null && stymods instanceof TextStyleModifiers) {
		            hwidth = ((TextStyleModifiers)stymods).getHaloWidth();
		        }
				shpx = shpx - hwidth/2;
				shpy = shpy - hwidth/2;
				shpw = shpw + hwidth;
				shph = shph + hwidth;
			}
			Rectangle2D backRect = new Rectangle2D.Double(shpx, shpy, shpw, shph);
			Shape lds = backRect;
			if(aft != null) lds = aft.createTransformedShape(backRect);
			g.setPaint(backColor);
			g.fill(lds);
		}
	}

	/**
	 * This method is obsolete.	It throws StyleNotApplicableException.
	 */
	public void apply(VisContext vc, Graphics2D g, float x, float y, StyleModifiers stymods)
			throws StyleNotApplicableException {
		throw new StyleNotApplicableException("Invalid style application.");
	}

	/**
	 * Renders a Sample text in the specified rectangle area.
	 * 
	 * @param vc core rendering context for VisHints etc.
	 * @param g graphics2d context to draw into.
	 * @param rect location to draw string, specified via rectangle.
	 */
	public void apply(VisContext vc, Graphics2D g, Rectangle2D rect, StyleModifiers stymods)
			throws StyleNotApplicableException {
		// Fixed sample text, used to show the style inside a rectangle.
		apply(g, rect, "123 Main St", stymods);
	}

	/**
	 * This method is obsolete. It throws StyleNotApplicableException.
	 */
	public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, StyleModifiers stymods)
			throws StyleNotApplicableException {
		throw new StyleNotApplicableException("Invalid style application.");
	}

	/**
	 * This method is obsolete. It throws StyleNotApplicableException.
	 */
	public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
			Point2D labelPoint, ConflictResolver cr, Field[] values,
			StyleModifiers stymods) throws StyleNotApplicableException {
		throw new StyleNotApplicableException("Invalid style application.");
	}

	/**
	 * Delegates to the obsolete variant without style columns, which throws
	 * StyleNotApplicableException.
	 * @param vc VisContext
	 * @param g Graphics2D
	 * @param shp geometry to be styled
	 * @param gtype geometry type (can be special AWT geometry type)
	 * @param label text label value 
	 * @param labelPoint label point to be used instead of shp.getBounds()
	 * @param cr conflict resolver, to check whether to render, or null to draw.
	 * @param values array of available fields from which the text value will be retrieved
	 * @param styleColumns array of text column names
	 * @param stymods style modifiers
	 */
	public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,
			String label, Point2D labelPoint, ConflictResolver cr, Field[] values,
			String[] styleColumns, StyleModifiers stymods) throws StyleNotApplicableException {
		// This always ends in StyleNotApplicableException.
		apply(null, g, shp, gtype, label, labelPoint, cr, values, stymods);
	}

	/**
	 * Delegates to the obsolete variant without style columns, which throws
	 * StyleNotApplicableException.
	 * @param vc VisContext
	 * @param g Graphics2D
	 * @param shp geometry to be styled
	 * @param gtype geometry type (can be special AWT geometry type)
	 * @param label text label value 
	 * @param labelPoint label point to be used instead of shp.getBounds()
	 * @param cr conflict resolver, to check whether to render, or null to draw.
	 * @param values array of available fields from which the text value will be retrieved
	 * @param styleColumns array of text column names
	 * @param subStyle a substyle (e.g. symbol) directly under in pulldown hierarchy, or null if none
	 * @param substyleColumns string columns used for the substyle if necessary 
	 * @param stymods style modifiers 
	 */
	public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,
			String label, Point2D labelPoint, ConflictResolver cr, Field[] values,
			String[] styleColumns, Style subStyle, String[] substyleColumns,
			String changeProperty, StyleModifiers stymods) throws StyleNotApplicableException {
		apply(null, g, shp, gtype, label, labelPoint, cr, values, stymods);
	}

	/**
	 * Apply a StyleText object using previously computed text placement
	 * information. The cached text shape is rotated and translated so that it
	 * is centered on the text center of the placement info.
	 * @param g Graphics2D context
	 * @param tpi text placement information stored previously by a call to apply
	 * @param vc visualization context - needed to update the conflict resolver array, or null
	 */
	public void apply(Graphics2D g, TextPlacementInfo tpi, VisContext vc, StyleModifiers stymods) {
		Shape shp = tpi.getTextShape();

        Rectangle2D r = tpi.getTextShapeMBR();

        AffineTransform at = new AffineTransform();
        double rotation = tpi.getRotation();
        if (rotation != 0) { 
            at.setToRotation(rotation, tpi.getRotationAnchorX(), tpi.getRotationAnchorY());
        }

        // The translation is applied before the rotation, so the centre offset is measured in the
        // unrotated frame of the cached shape.
        float xtrans = (float)(tpi.getTextCenterX() - r.getCenterX());
        float ytrans = (float)(tpi.getTextCenterY() - r.getCenterY());
        if (xtrans != 0 || ytrans != 0) {
        	at.translate(xtrans,  ytrans);
        }

        fillTextBackground(g, r, at, stymods);
        shp = at.createTransformedShape(shp);

        // The halo and text fill are drawn after the background so that they paint over it.
        drawOutline(g, shp, stymods);
        drawTextDecoration(g, r, at, stymods);

        if (vc != null) {
			// The drawn bounds are registered with the conflict resolver so that later labels can
			// avoid this area.
			vc.getCRArray().insert(shp.getBounds2D());
		}
	}
	
	protected static GlyphVector applySpacing(GlyphVector gv, float spacing) {
		// Values of 5 or less leave the glyphs at their normal positions.
		if (spacing <= 5) {
			return gv;
		}
		int n = gv.getNumGlyphs();
		// Example: 4 glyphs with logical width 40 give an average of 10. Spacing 20 gives a step
		// of 2, so the glyphs shift by 0, 2, 4 and 6. The GlyphVector is changed in place.
		double w1 = gv.getLogicalBounds().getWidth() / (double)n;
		double inc = w1 * spacing / 100.0;
		double accum = 0;
		for (int i = 0; i < n; i++) {
			Point2D pt = gv.getGlyphPosition(i);
			Point2D pt2 = new Point2D.Double(pt.getX() + accum, pt.getY());
			gv.setGlyphPosition(i, pt2);
			accum += inc;
		}
		return gv;
	}

    public Object getPropertyValue(String propertyType) {
        return null;
    }

    public StyleModifiers convertToPixelSize(VisContext vc) {
    	// Null means no scaling is needed when both the font and halo sizes are already in pixels.
    	if (bean.getFontSizes().isPixelUnit() && bean.getHaloSize().isPixelUnit())
    		return null; // no modifiers if the font and halo sizes are defined with pixel units
    	
    	TextStyleModifiers textmods = new TextStyleModifiers();
    	// Sizes are converted only for a non-empty query window that is not the full extent.
    	// Otherwise only pixel-unit sizes are copied below.
    	if (vc != null && !Util.isFullExtent(vc.getQueryWindow().getMinX(), vc.getQueryWindow().getMinY(), vc.getQueryWindow().getMaxX(), vc.getQueryWindow().getMaxY())
    			&& (vc.getQueryWindow().getWidth() != 0 && vc.getQueryWindow().getHeight() != 0)) {
    		// need to convert the font sizes to pixel, only if there is a
    		// non-empty query window that is not the full extent.
    		final Rectangle2D devW = vc.getDeviceWindow();
    		final Rectangle2D queW = vc.getQueryWindow();
			double pixelX = queW.getWidth() / devW.getWidth();
			// Only the vertical ratio is used, for both font and halo. Example: a 1000 m high
			// query window on a 500 px high device gives 2 m per pixel, so a 20 m font gives 20 /
			// 2 + 0.5 = 10.5, stored as 10.
			double pixelY = queW.getHeight() / devW.getHeight();
			// use the same ratio for both directions
			pixelX = pixelY;

			// convert font sizes to pixel
			double v = getPixelValue(new SizeDefinition(bean.getFontSizeValue(), bean.getFontSizes().getUnit()), pixelY, vc);
			if (v > 0) {
				// The size is truncated to an int. A non-positive result leaves the modifier's
				// default.
				textmods.setFontSize((int)v);
			}
			if(bean.getMinFontSize() != -1.0f) {
				// convert min font size to pixel
				v = getPixelValue(new SizeDefinition(bean.getMinFontSize(), bean.getFontSizes().getUnit()), pixelY, vc);
				if(v > 0) {
					textmods.setMinFontSize((int)v);
				}
			} else
				textmods.setMinFontSize(-1);
			// convert halo size to pixel
			v = getPixelValue(bean.getHaloSize(), pixelX, vc);
			if (v > 0) {
				textmods.setHaloWidth((int)v);
			}
    	} else {
    		// not need to convert
    		SizeDefinition2D fsize = bean.getFontSizes();
    		if (fsize.isPixelUnit()) {
    			// In the pixel case the width of the 2D size holds the font size and the height
    			// holds the minimum font size.
    			textmods.setFontSize((int)fsize.getWidth());
    			textmods.setMinFontSize((int)fsize.getHeight());
    		}
    		SizeDefinition hsize = bean.getHaloSize();
    		if (hsize.isPixelUnit()) {
    			textmods.setHaloWidth((int)hsize.getValue());
    		}
    	}
    	return textmods; // the modifiers can be used to scale text when rendered
    }
    
    private double getPixelValue(SizeDefinition value, double pixelSize, VisContext vc) {
    	final Double conv_factor;
    	if (value.getUnit() != null) {
    		conv_factor = SRS.getDistanceConversionFactor(value.getUnit());
    	} else {
    		conv_factor = null;
    	}
    	if (value.isPixelUnit()) {
    		// Pixel sizes pass through unchanged, with no rounding added.
    		return value.getValue();
    	} else if (conv_factor != null) {
    		// converts the size to meter
    		final double cv = value.getValue() * conv_factor;
    		if (vc.getSrs() != null && vc.getSrs().isGeodetic()) {
    			double dgw = SphereCG.convertRadius(0, 0, cv); // convert it degree
    			// The size in metres is turned into degrees first, because a geodetic query window
    			// is measured in degrees. Adding 0.5 before the caller truncates to int rounds
    			// half up for positive sizes.
    			return ((dgw / pixelSize) + 0.5); // convert it pixel (rounding if necessary)
    		} else {
    			return ((cv / pixelSize) + 0.5); // convert it pixel (rounding if necessary)
    		}
    	}
    	// A size with no unit that is not in pixels gives 0. The caller then leaves that modifier
    	// unset.
    	return 0;
    }
}
