package oracle.sdovis;

import java.awt.Color;
import java.awt.Font;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.BarChartStyle;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.CollectionStyle;
import oracle.sdovis.stylex.ColorSchemeStyle;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.stylex.PieChartStyle;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds style objects from their stored definitions: SVG-like XML whose g element names the
 * style class (COLOR, MARKER, LINE, AREA, TEXT), or an AdvancedStyle document; and gives the
 * default styles used when a feature has none.
 */
public class StyleFactory {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /** Style type codes as stored (see StyleUtils). */
    public static final int COLOR = 1;
    public static final int MARKER = 2;
    public static final int LINE = 3;
    public static final int AREA = 4;
    public static final int TEXT = 5;
    public static final int ADVANCED = 9;

    private static Style defaultPointStyle = null;
    private static Style defaultLineStyle = null;
    private static Style defaultAreaStyle = null;
    private static Style defaultTextStyle = null;

    private StyleFactory() {
    }

    /**
     * A style of the stored type from its definition and image (marker image or area fill
     * pattern); null for a true type font entry or an unknown type.
     */
    public static Style createStyleObject(int type, String definition, byte[] image)
        throws DataException, OMSException {
        try {
            switch (type) {
            case COLOR:
                return new StyleColor(definition);
            case MARKER:
                if (image != null && image.length > 0)
                    return new StyleMarker(0, image, definition);
                return new StyleMarker(definition);
            case LINE:
                return new StyleLine(definition);
            case AREA:
                return new StyleArea(definition, image);
            case TEXT:
                return new StyleText(definition);
            case ADVANCED:
                return createAdvancedStyle(XMLDOMParser.parseToDoc(definition));
            default:
                return null;
            }
        } catch (DataException e) {
            throw e;
        } catch (OMSException e) {
            throw e;
        } catch (Exception e) {
            throw new DataException(e.getMessage(), e);
        }
    }

    /**
     * A style from its XML definition: an AdvancedStyle document, or an SVG whose g element's
     * class names the style type. Logs and returns null when the definition cannot be used.
     */
    public static Style createStyleFromXML(String xml) {
        if (xml == null)
            return null;
        try {
            if (xml.indexOf("<AdvancedStyle") >= 0)
                return createAdvancedStyle(XMLDOMParser.parseToDoc(xml));
            String cls = getStyleClass(xml);
            if (cls == null) {
                log.severe(RSBundle.getMsg("MAPVIEWER-01010"));
                return null;
            }
            int type = StyleUtils.getTypeCodeFromName(cls);
            if (type >= COLOR && type <= TEXT)
                return createStyleObject(type, xml, null);
            log.severe(RSBundle.getMsg("MAPVIEWER-01009") + " [" + cls.toUpperCase() + "]");
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    /**
     * The class attribute of the first g element; null when there is none.
     */
    private static String getStyleClass(String xml) {
        int g = xml.indexOf("<g ");
        if (g < 0)
            g = xml.indexOf(":g ");
        if (g < 0)
            return null;
        int c = xml.indexOf("class", g);
        int end = xml.indexOf('>', g);
        if (c < 0 || (end >= 0 && c > end))
            return null;
        int q1 = xml.indexOf('"', c);
        if (q1 < 0)
            return null;
        int q2 = xml.indexOf('"', q1 + 1);
        if (q2 < 0) {
            log.severe(RSBundle.getMsg("MAPVIEWER-01008"));
            return null;
        }
        return xml.substring(q1 + 1, q2).trim();
    }

    /**
     * An advanced style from its document, chosen by the element under AdvancedStyle.
     */
    public static Style createAdvancedStyle(Document doc) throws DataException {
        Node root = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
        if (root == null)
            throw new DataException("Invalid advanced style definition: no AdvancedStyle element.");
        String kind = null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                kind = n.getNodeName();
                break;
            }
        }
        try {
            if ("BucketStyle".equals(kind))
                return new BucketStyle(doc);
            if ("ColorSchemeStyle".equals(kind))
                return new ColorSchemeStyle(doc);
            if ("VariableMarkerStyle".equals(kind))
                return new VariableMarkerStyle(doc);
            if ("CollectionStyle".equals(kind))
                return new CollectionStyle(doc);
            if ("HeatMapStyle".equals(kind))
                return new HeatMapStyle(doc);
            if ("BarChartStyle".equals(kind))
                return new BarChartStyle(doc);
            if ("PieChartStyle".equals(kind))
                return new PieChartStyle(doc);
            if ("VariablePieChartStyle".equals(kind))
                return new VariablePieChartStyle(doc);
        } catch (Exception e) {
            throw new DataException(e.getMessage(), e);
        }
        throw new DataException("Unsupported advanced style: " + kind);
    }

    /**
     * The default style for features of the geometry type (point/multipoint: a marker;
     * line/multiline: a line; others: an area color).
     */
    public static synchronized Style getDefaultStyle(int gtype) {
        switch (gtype % 100) {
        case 1:
        case 5:
            if (defaultPointStyle == null)
                defaultPointStyle = createStyleFromXML(
                    "<?xml version=\"1.0\" standalone=\"yes\"?>\n<svg width=\"1in\" height=\"1in\">\n<desc/>\n"
                    + "<g class=\"marker\" style=\"stroke:#000000;fill:#FF0000;width:8;height:8\">\n"
                    + "<circle cx=\"0\" cy=\"0\" r=\"0\"/>\n</g>\n</svg>\n");
            return defaultPointStyle;
        case 2:
        case 6:
            if (defaultLineStyle == null)
                defaultLineStyle = new StyleColor(null, Color.blue);
            return defaultLineStyle;
        default:
            if (defaultAreaStyle == null)
                defaultAreaStyle = new StyleColor(new Color(255, 255, 0, 128), Color.black);
            return defaultAreaStyle;
        }
    }

    public static synchronized Style getDefaultTextStyle() {
        if (defaultTextStyle == null)
            defaultTextStyle = new StyleText(new Font("Dialog", Font.PLAIN, 12), Color.black);
        return defaultTextStyle;
    }
}
