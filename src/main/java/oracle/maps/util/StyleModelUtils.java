package oracle.maps.util;

import java.awt.Color;
import java.util.Hashtable;

import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.style.Style;

/**
 * Builds style models from the editor's style names. A name lists the style kind and its
 * parameters separated by underscores, the way the style pickers build them:
 * <ul>
 * <li>color_&lt;fill&gt;_&lt;stroke&gt;_&lt;opacity&gt;</li>
 * <li>line_&lt;color&gt;_&lt;width&gt;_&lt;opacity&gt;</li>
 * <li>marker_&lt;type&gt;_&lt;fill&gt;_&lt;stroke&gt;_&lt;size&gt;_&lt;opacity&gt;, type one of star,
 * circle, rect, arrow</li>
 * <li>text_&lt;font&gt;_&lt;color&gt;_&lt;size&gt;_&lt;italic&gt;_&lt;bold&gt;</li>
 * </ul>
 * Colors are the names of the java.awt.Color constants (black, darkGray, ...), opacity is 0..255.
 * The model is made from the matching SVG style definition and carries the name as its own.
 */
public class StyleModelUtils {

    public static String defaultColorName = "color_green_black_255";
    public static String defaultLineName = "line_red_1_255";
    public static String defaultMarkerName = "marker_star_red_black_8_255";
    public static String defaultTextName = "text_Dialog_black_12_false_false";

    /**
     * Models already built, by name. The same name always gives the same definition, and
     * layers ask for their styles on every repaint.
     */
    private static Hashtable<String, StyleModel> models = new Hashtable<String, StyleModel>();

    /** Marker outlines as x,y lists; only their proportions matter. */
    private static final String STAR_POINTS =
        "138,123,161,198,100,152,38,198,61,123,0,76,76,76,100,0,123,76,199,76";
    private static final String ARROW_POINTS =
        "50,100,100,100,100,120,130,90,100,60,100,80,50,80,50,100";
    private static final String RECT_POINTS = "0,0,100,0,100,100,0,100,0,0";

    public static StyleModel getDefaultRenderStyle() {
        return getStyleModel(defaultColorName);
    }

    public static StyleModel getDefaultLineStyle() {
        return getStyleModel(defaultLineName);
    }

    public static StyleModel getDefaultMarkerStyle() {
        return getStyleModel(defaultMarkerName);
    }

    public static StyleModel getDefaultLabelStyle() {
        return getStyleModel(defaultTextName);
    }

    /**
     * Returns the model for a style name, or null when the name is null or not in one of the
     * forms above.
     */
    public static StyleModel getStyleModel(String name) {
        if (name == null) {
            return null;
        }
        StyleModel model = models.get(name);
        if (model != null) {
            return model;
        }
        String svg = null;
        try {
            svg = toSVG(name.split("_"));
        } catch (Exception ex) {
            // a bad color or number: not one of the editor's names
            return null;
        }
        if (svg == null) {
            return null;
        }
        Style style = StyleFactory.createStyleFromXML(svg);
        if (style == null || style.getModel() == null) {
            return null;
        }
        model = style.getModel();
        model.setName(name);
        models.put(name, model);
        return model;
    }

    private static String toSVG(String[] p) {
        String kind = p[0];
        if (kind.equalsIgnoreCase("color") && p.length == 4) {
            return svg("<g class=\"color\" style=\"stroke:" + hex(p[2]) + ";fill:" + hex(p[1]) +
                       ";fill-opacity:" + opacity(p[3]) + "\">\n" +
                       "    <rect width=\"50\" height=\"50\"/>\n  </g>");
        }
        if (kind.equalsIgnoreCase("line") && p.length == 4) {
            String style = "fill:" + hex(p[1]) + ";stroke-width:" + Integer.parseInt(p[2]) +
                           ";fill-opacity:" + opacity(p[3]);
            return svg("<g class=\"line\" style=\"" + style + "\">\n" +
                       "    <line class=\"base\" style=\"" + style + "\"/>\n  </g>");
        }
        if (kind.equalsIgnoreCase("marker") && p.length == 6) {
            int size = Integer.parseInt(p[4]);
            String shape;
            if (p[1].equalsIgnoreCase("circle")) {
                shape = "<circle cx=\"0\" cy=\"0\" r=\"0\"/>";
            } else if (p[1].equalsIgnoreCase("star")) {
                shape = "<polygon points=\"" + STAR_POINTS + "\"/>";
            } else if (p[1].equalsIgnoreCase("arrow")) {
                shape = "<polygon points=\"" + ARROW_POINTS + "\"/>";
            } else if (p[1].equalsIgnoreCase("rect")) {
                shape = "<polygon points=\"" + RECT_POINTS + "\"/>";
            } else {
                return null;
            }
            return svg("<g class=\"marker\" style=\"stroke:" + hex(p[3]) + ";fill:" + hex(p[2]) +
                       ";fill-opacity:" + opacity(p[5]) + ";width:" + size + ";height:" + size +
                       "\">\n    " + shape + "\n  </g>");
        }
        if (kind.equalsIgnoreCase("text") && p.length == 6) {
            return svg("<g class=\"text\" style=\"font-family:" + p[1] + ";font-size:" +
                       Integer.parseInt(p[3]) + ";font-style:" +
                       (p[4].equalsIgnoreCase("true") ? "italic" : "normal") + ";font-weight:" +
                       (p[5].equalsIgnoreCase("true") ? "bold" : "normal") + ";fill:" + hex(p[2]) +
                       "\">\n    Hello World!\n  </g>");
        }
        return null;
    }

    private static String svg(String g) {
        return "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
               "<svg width=\"1in\" height=\"1in\">\n" +
               "  <desc/>\n  " + g + "\n</svg>\n";
    }

    /**
     * The name of a java.awt.Color constant as #RRGGBB; throws for an unknown name.
     */
    private static String hex(String colorName) {
        try {
            Color c = (Color)Color.class.getField(colorName).get(null);
            return String.format("#%06X", c.getRGB() & 0xFFFFFF);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Unknown color: " + colorName);
        }
    }

    private static int opacity(String s) {
        return Math.max(0, Math.min(255, Integer.parseInt(s)));
    }
}
