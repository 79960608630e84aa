/*
 * Draws one geometry by applying, in list order, each member style held in a CollectionStyleModel.
 * Each member is chosen either by its declared shape or, when no shape is declared, by its style
 * class, checked against the geometry type code. Members are defined by name, from XML or from a
 * supplied model. resolveStyles or refreshResolvedStyles must run before drawing: they look each
 * name up and store the resolved Style into the model, which the apply methods then read by index.
 * convertToPixelSize builds per-member modifiers keyed by the upper-cased member name, and the
 * apply methods look them up with the same key.
 */
package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.stylex.CollectionStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CollectionStyle implements AdvancedStyle {
	/**
	 * Used only by the XML constructor, to report style entries that have no name.
	 */
	private static Logger log =
	    LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	/**
	 * Holds the member names, optional shapes and resolved styles. The resolve and apply methods
	 * return early when it is null.
	 */
	private CollectionStyleModel bean = null;

	/**
	 * Starts with an empty member list and a red StyleColor as the model's default style.
	 */
	public CollectionStyle() {
		bean = new CollectionStyleModel();
		bean.setDefaultStyle(new StyleColor(Color.red));
	}

	public CollectionStyle(CollectionStyleModel model) {
		setModel(model);
	}

	public void setModel(CollectionStyleModel model) {
		// The parameter is already typed CollectionStyleModel, so this check only rejects null,
		// which instanceof treats as false.
		if (!(model instanceof CollectionStyleModel))
			throw new IllegalArgumentException("Not a CollectionStyleModel instance.");
		bean = model;
		bean.setDefaultStyle(new StyleColor(Color.red));
	}

	public StyleModel getModel() {
		return (bean);
	}

	/**
	 * Rejects null and any other model type, then overwrites the model's default style with red
	 * each time a model is set.
	 */
	public void setModel(StyleModel model) {
		if (!(model instanceof CollectionStyleModel))
			throw new IllegalArgumentException("Not a CollectionStyleModel instance.");
		bean = (CollectionStyleModel)model;
		bean.setDefaultStyle(new StyleColor(Color.red));
	}

	/**
	 * Reads the member list from an AdvancedStyle/CollectionStyle element. This constructor never
	 * sets a default style on the new model.
	 */
	public CollectionStyle(Document doc) throws StyleException {
		bean = new CollectionStyleModel();
		try {
			Node elem = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
			Node elemCCSS = XMLDOMParser.getSubElement(elem, "CollectionStyle");
			ArrayList nl2 = XMLDOMParser.getRealChildNodes(elemCCSS);
			// Having no child elements is not an error; the style simply ends up with no members.
			if (nl2 == null || nl2.size() <= 0) {
				return;
			}

			for (int i = 0; i < nl2.size(); i++) {
				Node e = (Node)nl2.get(i);
				// Children not named "style" (in any letter case) are ignored.
				if (e.getNodeName().equalsIgnoreCase("style")) {
					String styleName = XMLDOMParser.getAttribute(e, "name");
					if (styleName == null ||
						styleName.trim().length() < 1) {
						// A nameless entry cannot be resolved later, so it is skipped instead of
						// failing the whole definition.
						log.info("Style name (index " + i + ") must be defined.");
						continue;
					}
					String styleShape = XMLDOMParser.getAttribute(e, "shape");
					if (styleShape == null ||
						styleShape.trim().length() < 1) {
						// A blank shape is stored as null, which makes the apply methods filter
						// this member by its style class instead of by shape.
						styleShape = null;
					}
					// No Style object exists yet; resolveStyles fills it in later by name.
					bean.addStyle(styleName, null, styleShape);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing AdvancedStyle or CollectionStyle element, is
			// reported with this one generic message.
			throw (new StyleException("Invalid Collection style definition."));
		}
	}

	public String getDefinition() {
		return (bean.toXMLString());
	}

	// Resolve the member styles by name. Returns false if there is no model.
	public boolean resolveStyles(StyleCache sc, Hashtable dynaStyles) {
		if (bean == null) {
			return false;
		}

		for (int i = 0; i < bean.getNumberOfStyles(); i++) {
			String styleName = bean.getStyleName(i);
			// A name that cannot be found leaves that member unresolved, and the method still
			// returns true.
			Style style = Util.getStyle(styleName, sc, dynaStyles);
			if (style != null) {
				bean.setStyle(styleName, style);
				// Resolves the member's own references too, so nested collections are resolved at
				// every depth.
				style.resolveStyles(sc, dynaStyles);
			}
		}

		return (true);
	}

	// Look up the member styles again and refresh their resolved styles.
	public boolean refreshResolvedStyles(StyleCache sc, Hashtable dynaStyles) {
	    if (bean == null) {
	    	return false;
	    }

		for (int i = 0; i < bean.getNumberOfStyles(); i++) {
			String styleName = bean.getStyleName(i);
			Style style = Util.getStyle(styleName, sc, dynaStyles);
			if (style != null) {
				bean.setStyle(styleName, style);
				// Differs from resolveStyles only here: the member's resolved styles are refreshed
				// rather than resolved for the first time.
				style.refreshResolvedStyles(sc, dynaStyles);
			}
		}

		return (true);
	}

	/**
	 * Draws at a single point. Shaped members are drawn only if their shape is POINT_SHAPE and
	 * they are not AdvancedStyles. Unshaped members are drawn only if they are a StyleMarker or a
	 * StyleColor. Members always receive a null VisContext.
	 */
	public void apply(VisContext vc, Graphics2D g, float x, float y,
					  StyleModifiers stymods) throws StyleNotApplicableException {
		if (bean == null)
			return;
		int i;

		for (i = 0; i < bean.getNumberOfStyles(); i++) {
    		Style style = (Style)bean.getStyle(i);
    		if (style == null) {
    			continue;
			}

    		StyleModifiers smods = null;
    		// Per-member modifiers are found by upper-cased name, matching the keys written by
    		// convertToPixelSize. For example, member "road" reads entry "ROAD". Any other
    		// modifier type leaves each member with null modifiers.
    		if (stymods != null && stymods instanceof AdvancedStyleModifiers) {
    			smods = ((AdvancedStyleModifiers)stymods).
    			    getStyleModifiers(bean.getStyleName(i).toUpperCase());
    		}

    		// 1. Check if we need to apply this style at all
    		String shape = bean.getStyleShape(i);
    		if (shape != null) {
    			if (shape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE) &&
    			    !(style instanceof AdvancedStyle)) {
					style.apply(null, g, x, y, smods);						
    			}
    		} else {
    			if (style instanceof StyleMarker ||
    				style instanceof StyleColor) {
    				style.apply(null, g, x, y, smods);
    			}
    		}
		}
	}

	/**
	 * Splits the rectangle into equal strips side by side, one per member, left to right. For
	 * example, a width of 90 with 3 members gives strips 30 wide at offsets 0, 30 and 60.
	 */
	public void apply(VisContext vc, Graphics2D g, Rectangle2D rect,
					  StyleModifiers stymods) throws StyleNotApplicableException {
		if (bean == null)
			return;
		double width_step = rect.getWidth() / bean.getNumberOfStyles();
		double cur_step = 0;
		for (int i = 0; i < bean.getNumberOfStyles(); i++) {
			Style sty = (Style)bean.getStyle(i);
			Rectangle2D.Double rec = new Rectangle2D.Double();
			rec.setRect(rect.getMinX() + cur_step, rect.getMinY(),
						width_step, rect.getHeight());
			// An unresolved member still uses up its strip, which leaves a gap. Unlike the other
			// apply methods, the caller's modifiers are passed through whole rather than per
			// member.
			if (sty != null) {
				sty.apply(null, g, rec, stymods);
			}
			cur_step += width_step;
		}
	}

	/**
	 * Members are chosen by gtype. Codes 1 and 5 pair with POINT_SHAPE, 2 and 6 with LINE_SHAPE,
	 * and 3 and 7 with POLYGON_SHAPE. Code 4 applies every member, and any other code draws
	 * nothing.
	 */
	public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,
					  StyleModifiers stymods) throws StyleNotApplicableException {
		if (bean == null)
			return;
		if (shp == null)
			return;

		for (int i = 0; i < bean.getNumberOfStyles(); i++) {
    		Style style = (Style)bean.getStyle(i);
    		if (style == null) {
    			continue;
			}

    		StyleModifiers smods = null;
    		if (stymods != null && stymods instanceof AdvancedStyleModifiers) {
    			smods = ((AdvancedStyleModifiers)stymods).
					getStyleModifiers(bean.getStyleName(i).toUpperCase());
    		}

    		// 1. Check if we need to apply this style at all
    		String shape = bean.getStyleShape(i);
    		// With a declared shape, an AdvancedStyle member is skipped for every code except 4.
    		if (shape != null) {
    			switch (gtype) {
    				case 1:
    				case 5:
    					if (shape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE) &&
    					    !(style instanceof AdvancedStyle)) {
    						style.apply(null, g, shp, gtype, smods);
    					}
    					break;

    				case 2:
    				case 6:
    					if (shape.equalsIgnoreCase(CollectionStyleModel.LINE_SHAPE) &&
    					    !(style instanceof AdvancedStyle)) {
    						style.apply(null, g, shp, gtype, smods);
    					}
    					break;

    				case 3:
    				case 7:
    					if (shape.equalsIgnoreCase(CollectionStyleModel.POLYGON_SHAPE) &&
    					    !(style instanceof AdvancedStyle)) {
    						style.apply(null, g, shp, gtype, smods);
    					}
    					break;

    				case 4:
    					style.apply(null, g, shp, gtype, smods);
    					break;
    			}
			} else {
				// Without a shape, the member's class decides. Polygon codes also accept
				// StyleLine, so an outline can be drawn over a fill.
				switch (gtype) {
					case 1:
					case 5:
						if (style instanceof StyleMarker ||
							style instanceof StyleColor) {
							style.apply(null, g, shp, gtype, smods);
						}
						break;
				
					case 2:
					case 6:
						if (style instanceof StyleLine ||
							style instanceof StyleColor) {
							style.apply(null, g, shp, gtype, smods);
						}
						break;
					
					case 3:
					case 7:
						if (style instanceof StyleArea ||
							style instanceof StyleColor || 
							style instanceof StyleLine) {
							style.apply(null, g, shp, gtype, smods);
						}
						break;
					
					case 4:
	    				style.apply(null, g, shp, gtype, smods);
	    				break;
				}
			}
		}
	}

	/**
	 * Follows the same gtype selection as the unlabelled shape method, but never excludes
	 * AdvancedStyle members. Here shaped members are drawn whatever their class, and unshaped
	 * AdvancedStyle members are accepted for codes 1, 2, 3, 5, 6 and 7.
	 */
	public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,
	                  String label, Point2D labelPoint, ConflictResolver cr, 
	                  Field[] values, StyleModifiers stymods) 
			throws StyleNotApplicableException {
		if (bean == null)
			return;
		if (shp == null)
			return;

		for (int i = 0; i < bean.getNumberOfStyles(); i++) {
    		Style style = (Style)bean.getStyle(i);
    		if (style == null) {
    			continue;
			}

    		StyleModifiers smods = null;
    		if (stymods != null && stymods instanceof AdvancedStyleModifiers) {
    			smods = ((AdvancedStyleModifiers)stymods).
					getStyleModifiers(bean.getStyleName(i).toUpperCase());
    		}

    		// 1. Check if we need to apply this style at all
    		String shape = bean.getStyleShape(i);
    		if (shape != null) {
    			switch (gtype) {
    				case 1:
    				case 5:
    					if (shape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE)) {
    						style.apply(null, g, shp, gtype, label, labelPoint, cr, values,
    									smods);
    					}
    					break;

    				case 2:
    				case 6:
    					if (shape.equalsIgnoreCase(CollectionStyleModel.LINE_SHAPE)) {
    						style.apply(null, g, shp, gtype, label, labelPoint, cr, values,
    									smods);
    					}
    					break;

    				case 3:
    				case 7:
    					if (shape.equalsIgnoreCase(CollectionStyleModel.POLYGON_SHAPE)) {
    						style.apply(null, g, shp, gtype, label, labelPoint, cr, values,
    									smods);
    					}
    					break;

    				case 4:
    					style.apply(null, g, shp, gtype, label, labelPoint, cr, values,
    								smods);
    					break;
    			}
			} else {
				switch (gtype) {
					case 1:
					case 5:
						if (style instanceof StyleMarker ||
							style instanceof StyleColor ||
							style instanceof AdvancedStyle) {
							style.apply(null, g, shp, gtype, label, labelPoint, cr, values,
										smods);
						}
						break;
				
					case 2:
					case 6:
						if (style instanceof StyleLine ||
							style instanceof StyleColor ||
							style instanceof AdvancedStyle) {
							style.apply(null, g, shp, gtype, label, labelPoint, cr, values,
										smods);
						}
						break;
					
					case 3:
					case 7:
						if (style instanceof StyleArea ||
							style instanceof StyleColor || 
							style instanceof StyleLine ||
							style instanceof AdvancedStyle) {
							style.apply(null, g, shp, gtype, label, labelPoint, cr, values,
										smods);
						}
						break;
					
					case 4:
	    				style.apply(null, g, shp, gtype, label, labelPoint, cr, values,
	    							smods);
	    				break;
				}
			}
		}
	}

	/**
	 * Style columns are ignored; this forwards to the labelled apply and drops the VisContext.
	 */
	public void apply(VisContext vc, Graphics2D g, Shape shp,
				int gtype, String label, Point2D labelPoint,
				ConflictResolver cr, Field[] values, String[] styleColumns,
				StyleModifiers stymods) throws StyleNotApplicableException {
		apply(null, g, shp, gtype, label, labelPoint, cr,
				values, stymods);
	}

	/**
	 * Sub-style, sub-style columns and the change property are all ignored; this forwards to the
	 * labelled apply in the same way.
	 */
	public void apply(VisContext vc, Graphics2D g, Shape shp,
				int gtype, String label, Point2D labelPoint,
				ConflictResolver cr, Field[] values, String[] styleColumns,
				Style subStyle, String[] substyleColumns, String changeProperty,
				StyleModifiers stymods) throws StyleNotApplicableException {
		apply(null, g, shp, gtype, label, labelPoint, cr,
				values, stymods);
	}

	/**
	 * The collection reports no legend width of its own.
	 */
	public int getMaxLegendWidth(Graphics2D g, int fontSize) {
		return (0);
	}

	/**
	 * No properties are exposed for any property type.
	 */
	public Object getPropertyValue(String propertyType) {
		return null;
	}

	/**
	 * Asks each resolved member for its pixel-size modifiers and gathers the non-null results
	 * under the member's upper-cased name.
	 */
	public StyleModifiers convertToPixelSize(VisContext vc) {
		AdvancedStyleModifiers stymods = new AdvancedStyleModifiers();

		for (int i = 0; i < bean.getNumberOfStyles(); i++) {
		    Style style = (Style)bean.getStyle(i);
		    if (style == null) {
		    	continue;
			}

		    StyleModifiers smods = style.convertToPixelSize(vc);
		    if (smods != null) {
		    	stymods.addStyleModifiers(bean.getStyleName(i).toUpperCase(), smods);
			}
		} 
		
		// Returns null rather than an empty container when no member produced modifiers. The apply
		// methods then give every member null modifiers.
		if (stymods.getStyleModifiers().size() == 0) {
			return null;
		}

		return (stymods);
	}
}
