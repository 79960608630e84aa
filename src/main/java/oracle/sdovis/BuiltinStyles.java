/*
 * Provides shared, statically created styles under fixed names: a translucent yellow highlight, a
 * fully transparent null style, a black line of width 1, a circle marker parsed from inline SVG,
 * and a point-cluster marker style built on demand from AdvancedStyle XML.
 */
package oracle.sdovis;

import java.awt.Color;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.util.XMLDOMParser;

/**
 * Builtin Styles
 */
public class BuiltinStyles
{

  /**
   * Style name of the highlight style that is used to draw
   * theme features as selected.
   */
  public static String highlightColorStyleName = "HILIGHT_COLOR";

  /**
   * Yellow at alpha 138 of 255, about 54% opaque, paired with gray as the second colour.
   */
  public static Style highlightColorStyle =
     new StyleColor(new Color(255, 255, 0, 138), (Color.gray));

  public static String invisibleColorStyleName = "NULL_STYLE";

  /**
   * Alpha 0 makes this colour fully transparent.
   */
  public static Style invisibleColorStyle =
      new StyleColor(new Color(255, 255, 255, 0));

  public static String blackLineStyleName = "BLACK_LINE";
  /**
   * Stays null until the static block below builds it; static initializers run in source order, so
   * circleMarkerStyle is created first.
   */
  public static Style blackLineStyle = null;
  public static String pointClusterStyleName      = "DEFAULT_POINT_CLUSTER_STYLE";
  public static Style circleMarkerStyle = createCircleMarkerStyle();

  public static String circleMarkerStyleName      = "PINK_CIRCLE_MARKER";

  static
  {
    LineStyleModel blackLineStyleModel = new LineStyleModel();
    blackLineStyleModel.setName("BLACK_LINE");
    blackLineStyleModel.setCenterLineWidth(1.0f);
    blackLineStyleModel.setCenterLineColor(Color.black);
    blackLineStyle = new StyleLine(blackLineStyleModel);
  }

  /**
   * Parses an inline SVG marker definition through StyleFactory once, during class initialization.
   */
  private static Style createCircleMarkerStyle()
  {
    String markerStyle =
      "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
      "<svg width=\"1in\" height=\"1in\">\n" +
      "    <desc/>\n" +
      "    <g class=\"marker\" style=\"stroke:#3333FF;fill:#FF6666;width:15;height:15;font-family:Dialog;font-size:12;font-fill:#FF0000\">\n" +
      "        <circle cx=\"0\" cy=\"0\" r=\"0\"/>\n" +
      "  </g>\n" +
      "</svg>\n" +
      "";
      return StyleFactory.createStyleFromXML(markerStyle);
  }
  /**
   * Builds a new VariableMarkerStyle on each call from AdvancedStyle XML whose base marker is
   * referenced only by the name in circleMarkerStyleName, with six ranged buckets covering counts
   * from 0 upward.
   */
  public static VariableMarkerStyle getPointClusterStyle() throws DataException, OMSException
  {
    StringBuilder clusterAdvancedStyle = new StringBuilder();

    clusterAdvancedStyle.append("<?xml version=\"1.0\" ?>\n");
    clusterAdvancedStyle.append("<AdvancedStyle>\n");
    clusterAdvancedStyle.append("  <VariableMarkerStyle basemarker=\""+
                                circleMarkerStyleName + "\" startsize=\"18\" increment=\"4\">\n");
    clusterAdvancedStyle.append("    <Buckets>\n");
    // Adjacent buckets share boundaries, such as 10 as the high of seq 0 and the low of seq 1, and
    // the last bucket's high of Infinity leaves it open-ended.
    clusterAdvancedStyle.append("       <RangedBucket seq=\"0\" label=\"0 - 10\" low=\"0\" high=\"10\"/>\n");
    clusterAdvancedStyle.append("       <RangedBucket seq=\"1\" label=\"10-50\" low=\"10\" high=\"50\"/>\n");
    clusterAdvancedStyle.append("       <RangedBucket seq=\"2\" label=\"50-100\" low=\"50\" high=\"100\"/>\n");
    clusterAdvancedStyle.append("       <RangedBucket seq=\"3\" label=\"100-500\" low=\"100\" high=\"500\"/>\n");
    clusterAdvancedStyle.append("       <RangedBucket seq=\"4\" label=\"500-1000\" low=\"500\" high=\"1000\"/>\n");
    clusterAdvancedStyle.append("       <RangedBucket seq=\"5\" label=\"1000-\" low=\"1000\" high=\"Infinity\"/>\n");
    clusterAdvancedStyle.append("    </Buckets>\n");
    clusterAdvancedStyle.append("   </VariableMarkerStyle>\n");
    clusterAdvancedStyle.append("</AdvancedStyle>\n");

    // The cast throws ClassCastException if the factory returns any other advanced style type.
    return (VariableMarkerStyle)StyleFactory.createAdvancedStyle(
            XMLDOMParser.parseToDoc(clusterAdvancedStyle.toString()));
  }
}
