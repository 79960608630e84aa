package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.AreaStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.ImageUtils;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;

/** 
 * A StyleArea instance represents multiple renditions of a feature of the same
 * area style. Such renditions can be generated using the apply method with
 * different instances of oracle.sdovis.VisContext. A StyleArea has all the
 * properties that the various renditions have in common, namely, fill pattern,
 * fill color, border color (for the boundary of the area) and fill pattern
 * repetitiveness. In addition, for a particular style definition, the area
 * style may have unspecified or "holding" values of properties. These
 * properties thus expected to be supplied during the actual rendering of a
 * feature through one or more parameters to one of the apply methods.
 */
public class StyleArea implements Style {
	/**
	 * Fixed so serialized instances stay readable; the transient fields below are rebuilt in
	 * readObject rather than stored.
	 */
	static final long serialVersionUID = 252711490847139593L;

	/**
	 * Holds every persistent property of the style; the transient fields are derived from it and
	 * must be rebuilt whenever it changes.
	 */
	AreaStyleModel bean;

	transient Rectangle2D.Double mbr = null;
	transient BasicStroke stroke = null;
	transient TexturePaint tp = null;
	transient BufferedImage bufferedImage = null;
	/**
	 * Set only by resolveStyles or setBorderLineStyle; when non-null it replaces the plain border
	 * stroke in apply.
	 */
	transient StyleLine borderLineStyle = null;
	
	public StyleArea() {
		bean = new AreaStyleModel();
		createGraphicsObjects();
	}
	
	public StyleArea(StyleModel pstyle) {
		setModel(pstyle);
	}

	/**
	 * Creates an object of this class by interpreting AREA style definition and
	 * a byte sequence containing image data.
	 * 
	 * @param style
	 *            Area style definition.
	 * @param bytes
	 *            Area fill pattern image data.
	 */
	public StyleArea(String style, byte[] bytes) throws StyleException {
		// Create a default style model object
		bean = new AreaStyleModel();
		// The image is stored before parsing so it is kept even if parseAreaStyle returns early on
		// a bad definition.
		bean.setFillPatternImage(bytes);
		parseAreaStyle(style);
		// Runs after parsing so a border width read from the definition affects the stroke.
		createGraphicsObjects();
	}

	public Object clone() {
		try {
			// The shallow copy shares the resolved border style with the original, but setModel
			// below gives the clone its own model and rebuilds stroke and texture from it.
			StyleArea sa = (StyleArea) super.clone();
			sa.setModel((StyleModel) bean.clone());
			return sa;
		} catch (CloneNotSupportedException e) {
			// impossible
			throw new InternalError(e.toString());
		}
	}

	public String getDefinition() {
		return this.bean.toXMLString();
	}

	private void parseAreaStyle(String style) throws StyleException {
		XMLDOMParser svgParser = new XMLDOMParser();
		// An unparsable definition is ignored silently, leaving the model at its defaults.
		if (!svgParser.parse(style))
			return;

		String type = svgParser.getAttribute("g", "class");
		if (!type.equalsIgnoreCase(bean.getTypeName())) {
			System.err.println("[StyleArea] svg error: wrong type of style (expecting AREA)");
			return;
		}

		try {
			// Reads the value after "line-style:" in the g element's style attribute; any failure
			// clears the border style name.
			bean.setBorderStyleName(parseLineStyleName(svgParser.getAttribute("g", "style")));
		} catch (Exception lex) {
			bean.setBorderStyleName(null);
		}

		boolean repeatFillPattern = true;
		// If a fill-pattern element is present, take the repeat setting from it
		try {
			Node f = svgParser.getElementNode("fill-pattern");
			if (f != null) {
				String r = XMLDOMParser.getAttribute(f, "repeat");
				// Any value other than "true", ignoring case, turns repeating off; without a
				// fill-pattern element the model's setting is left unchanged.
				repeatFillPattern = Boolean.parseBoolean(r);
				bean.setRepeatFillPattern(repeatFillPattern);
			}
		} catch (Exception ex) {
			// Do nothing
		}

		// Get stroke and fill colors
		try {
			StyleColor styColor = new StyleColor(style);
			bean.setBorderColor(styColor.getStrokeColor());
			bean.setFillColor(styColor.getFillColor());
			// A negative width means none was given, so the model's width is kept.
			if (styColor.getStrokeWidth() >= 0)
				bean.setBorderWidth(styColor.getStrokeWidth());
		} catch (Exception coex) {
			// do nothing
		}
	}

	public void createGraphicsObjects() {
		refreshFillPattern();
		refreshBorderStroke();
	}

	public void refreshFillPattern() {
		if (bean.getFillPatternImage() != null) {
			Image img = null;
			try {
				img = ImageIO.read(new ByteArrayInputStream(bean.getFillPatternImage()));
			} catch (IOException ex) {
				// ignored
			}
			if (img == null)
				return;
			// Converted to ARGB so pattern transparency survives; the anchor rectangle equals the
			// image size, so a 16x16 image tiles every 16 units from the user-space origin.
			bufferedImage = ImageUtils.makeBufferedImage(img, BufferedImage.TYPE_INT_ARGB);
			tp = new TexturePaint(bufferedImage, new Rectangle2D.Double(0, 0, bufferedImage.getWidth(),
					bufferedImage.getHeight()));
			mbr = new Rectangle2D.Double(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
			img.flush();
			img = null;
		}

	}

	public void refreshBorderStroke() {
		float sw = bean.getBorderWidth();
		// Widths below 1, such as 0 or 0.5, produce no stroke, so no plain border is drawn.
		if (sw < 1) {
			stroke = null;
		} else {
			stroke = new BasicStroke(sw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
		}
	}

	private String parseLineStyleName(String style) {
		if (style == null || style.length() == 0) {
			return null;
		}
		// Looking for line-style:LINE_STYLE
		final String LINE_STYLE_L = "line-style:";
		int idx = style.indexOf(LINE_STYLE_L);
		if (idx < 0) {
			return null;
		}

		// Without a trailing ';' the name runs to the end, so "fill:red;line-style:L.A" gives
		// "L.A"; the value is not trimmed.
		int idx2 = style.indexOf(";", idx);
		if (idx2 < 0) {
			idx2 = style.length();
		}

		if (idx2 <= 0) {
			return null;
		}
		return style.substring(idx + LINE_STYLE_L.length(), idx2);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Transient fields are recreated here; the border line style stays null until
		// resolveStyles runs again.
		ois.defaultReadObject();
		// create the graphics objects on the fly.
		createGraphicsObjects();
	}

	public StyleModel getModel() {
		return this.bean;
	}

	/**
	 * Set the model for this style. Only accept the specific model for this
	 * style type, throw IllegalArgumentException if other style model type is
	 * specified.
	 */
	public void setModel(StyleModel pModel) {
		if (!(pModel instanceof AreaStyleModel))
			throw new IllegalArgumentException("Not a valid Area style model");
		// The model is kept by reference, so later edits to it need createGraphicsObjects to take
		// effect.
		this.bean = (AreaStyleModel) pModel;
		createGraphicsObjects();
	}

	public boolean resolveStyles(StyleCache cache, Hashtable dynaStyles) {
		// Resolves only once; after success, later calls return true without looking up the style
		// again.
		if (borderLineStyle == null && bean.getBorderStyleName() != null) {
			// A named style of another type throws ClassCastException here.
			borderLineStyle = (StyleLine) Util.getStyle(bean.getBorderStyleName(), cache, dynaStyles);
			if (borderLineStyle == null) {
				return false;
			}
			return borderLineStyle.resolveStyles(cache, dynaStyles);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean refreshResolvedStyles(StyleCache cache, Hashtable dynaStyles) {
		// Clearing forces a fresh lookup so a changed entry in the cache is picked up.
		borderLineStyle = null;
		return resolveStyles(cache, dynaStyles);
	}

	public void apply(VisContext pctx, Graphics2D g2d, float x, float y, StyleModifiers modifiers)
			throws StyleNotApplicableException {
		throw new StyleNotApplicableException("AREA style cannot be applied to a point.");
	}

	public void apply(VisContext pctx, Graphics2D g2d, Rectangle2D rect, StyleModifiers modifiers)
			throws StyleNotApplicableException {
		apply(pctx, g2d, rect, 3, null, null, null, null, modifiers);
	}

	public void apply(VisContext pctx, Graphics2D g2d, Shape shp, int gtype, StyleModifiers modifiers)
			throws StyleNotApplicableException {
		apply(pctx, g2d, shp, gtype, null, null, null, null, modifiers);
	}

	public void apply(VisContext pctx, Graphics2D g2d, Shape shp, int gtype, String label,
			Point2D attachPoint, ConflictResolver resolver, Field[] data, StyleModifiers modifiers)
			throws StyleNotApplicableException {
		Color strokeC = bean.getBorderColor();
		Color fill = bean.getFillColor();
		// Type 2 paints the texture when one exists, type 1 the fill color; any other case keeps
		// the paint already on g2d.
		if (bean.getAreaStyleType() == 2 && tp != null)
			g2d.setPaint(tp);
		else if (bean.getAreaStyleType() == 1)
			g2d.setPaint(fill);
		if (bean.isRepeatFillPattern() || bean.getAreaStyleType() == 1) {
			g2d.fill(shp);
		} else {
			BufferedImage image = tp.getImage();
			Rectangle2D mbr = shp.getBounds2D();
			g2d.drawImage(image, (int) mbr.getMinX(), (int) mbr.getMinY(), (int) mbr.getWidth(),
					(int) mbr.getHeight(), Color.white, null);
		}
		// An unresolved border name only warns and falls back to the plain stroke.
		if (bean.getBorderStyleName() != null && borderLineStyle == null)
			System.err.println("Warning: border style not resolved.");
		if (borderLineStyle != null) {
			borderLineStyle.apply(pctx, g2d, shp, gtype, label, attachPoint, resolver, data, modifiers);
		} else if (strokeC != null && stroke != null) {
			g2d.setColor(strokeC);
			g2d.setStroke(stroke);
			g2d.draw(shp);
		}
	}

	public void applyUTFGrid(VisContext pctx, Graphics2D g2d, Shape shp, int gtype, String label,
			Point2D attachPoint, ConflictResolver resolver, Field[] data, StyleModifiers modifiers,
			Color color) throws StyleNotApplicableException {
		// The given color replaces both border and fill colors, though a type 2 texture is still
		// painted as in apply.
		Color strokeC = color;
		Color fill = color;
		if (bean.getAreaStyleType() == 2 && tp != null)
			g2d.setPaint(tp);
		else if (bean.getAreaStyleType() == 1)
			g2d.setPaint(fill);
		if (bean.isRepeatFillPattern() || bean.getAreaStyleType() == 1) {
			g2d.fill(shp);
		} else {
			BufferedImage image = tp.getImage();
			Rectangle2D mbr = shp.getBounds2D();
			g2d.drawImage(image, (int) mbr.getMinX(), (int) mbr.getMinY(), (int) mbr.getWidth(),
					(int) mbr.getHeight(), Color.white, null);
		}
		if (bean.getBorderStyleName() != null && borderLineStyle == null)
			System.err.println("Warning: border style not resolved.");
		if (borderLineStyle != null) {
			borderLineStyle.applyUTFGrid(pctx, g2d, shp, gtype, label, attachPoint, resolver, data, modifiers, color);
		} else if (strokeC != null && stroke != null) {
			g2d.setColor(strokeC);
			g2d.setStroke(stroke);
			g2d.draw(shp);
		}
	}

	/**
	 * Label columns are ignored; delegates to the basic apply method.
	 */
	public void apply(VisContext pctx, Graphics2D g2d, Shape shp, int gtype, String label, Point2D attachPoint,
			ConflictResolver cr, Field[] data, String[] labelColumns, StyleModifiers modifiers)
			throws StyleNotApplicableException {
		// The extra arguments are ignored.
		apply(pctx, g2d, shp, gtype, label, attachPoint, cr, data, modifiers);
	}

	public void apply(VisContext pctx, Graphics2D g2d, Shape shp, int gtype, String label,
			Point2D labelPosition, ConflictResolver resolver, Field[] data, String[] labelColmns,
			Style subStyle, String[] styleColmns, String styleType, StyleModifiers modifiers)
			throws StyleNotApplicableException {
		apply(pctx, g2d, shp, gtype, label, labelPosition, resolver, data, modifiers);
	}

	public void setBorderLineStyle(oracle.sdovis.style.StyleLine styleLine) {
		this.borderLineStyle = styleLine;
	}

	/**
	 * Returns null until the border style is resolved or set.
	 */
	public oracle.sdovis.style.StyleLine getBroderLineStyle() {
		return borderLineStyle;
	}

	public Object getPropertyValue(String propName) {
		return null;
	}

	public StyleModifiers convertToPixelSize(VisContext pctx) {
		return null;
	}
}
