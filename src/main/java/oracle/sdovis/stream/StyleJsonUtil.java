/*
 * Turns the sdovis style objects (area, color, line, marker, text and variable marker) into
 * JavaScript object-literal text with unquoted keys, built by string concatenation. Each public
 * method opens with a name and type entry, appends properties read from the style's model, and
 * closes the brace. The area and variable-marker converters also look up a style they refer to in
 * the StyleCache and append its literal after ", ", so their output is two sibling objects.
 * Private helpers produce the shared stroke, fill, font and dash fragments. Nothing is kept
 * between calls.
 */
package oracle.sdovis.stream;

import java.awt.Color;
import java.awt.Font;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SimpleGeometry;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.AreaStyleModel;
import oracle.mapviewer.share.style.ColorStyleModel;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.VariableMarkerStyleModel;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyleCache;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.spatial.geometry.JGeometry;

public class StyleJsonUtil {

  /**
   * A border style name takes precedence over a border color. When a name is set, the area refers
   * to it by name and the line style's own definition follows as a second object.
   */
  public static String styleAreaToJSON(StyleArea s, String styleName, StyleCache cache) {
    StringBuilder sb = new StringBuilder(100);
    AreaStyleModel sm = (AreaStyleModel) s.getModel();
    sb.append("{name:" + "\"" + styleName + "\",type:\"area\"");

    /*
     * Stroke/Border Styles
     */
    String strokeStyle       = sm.getBorderStyleName();
    Color strokeColor        = sm.getBorderColor();
    Color fillColor          = sm.getFillColor();
    // The border width is used only when there is no border style name and a border color is
    // present.
    float strokeWidth        = sm.getBorderWidth();
    if(strokeStyle != null || strokeColor != null){
      if (strokeStyle != null) {
        // Refer to the line style by name; its definition is appended below.
        sb.append(",stroke:\"" + XMLUtil.replaceXMLEntities(strokeStyle) + "\"");
      } else if (strokeColor != null) {
        sb.append("," + getJSONStrokeDef(strokeColor, strokeWidth, null));
      }
    }
    if(fillColor != null){
      sb.append("," + getJSONFillDef(fillColor));
    }
    // The area object is closed before the referenced line style is added, so that style becomes a
    // sibling object rather than a nested one.
    sb.append("}");
    
    // The name goes through the same entity replacement as the stroke reference above, so the
    // definition's name matches it. The cache entry is cast to StyleLine and then dereferenced, so
    // it must be a StyleLine and not null.
    if (strokeStyle != null) {
      StyleLine sl = (StyleLine) cache.get(strokeStyle);
      sb.append(", " + styleLineToJSON(sl, XMLUtil.replaceXMLEntities(strokeStyle)));
    }
    return sb.toString();
  }
  
  /**
   * Stroke and fill are each written only when their color is non-null; the stroke width is
   * written with no unit.
   */
  public static String styleColorToJSON(StyleColor s, String styleName) {
    ColorStyleModel sm = (ColorStyleModel) s.getModel();
    StringBuilder sb = new StringBuilder(100);
    sb.append("{name:" + "\"" + styleName + "\",type:\"color\"");
    Color strokeColor        = sm.getStrokeColor();
    float strokeWidth        = sm.getStrokeWidth();
    Color fillColor          = sm.getFillColor();

    if(strokeColor != null){
      sb.append("," + getJSONStrokeDef(strokeColor, strokeWidth, null));
    }
    if(fillColor != null){
      sb.append("," + getJSONFillDef(fillColor));
    }
    sb.append("}");
    return sb.toString();
  }

  public static String styleLineToJSON(StyleLine s, String styleName) {
    LineStyleModel sm        = (LineStyleModel) s.getModel();
    StringBuilder  sb = new StringBuilder(100);
    sb.append("{name:" + "\"" + styleName + "\",type:\"line\"");

    // The cased flag is written as the string "true", and only when the model is cased.
    String lineCap = sm.isCased() ? ",cased:" + "\"" + "true"+ "\"" : "";
    sb.append(lineCap);
    // Line style properties
    Color strokeColor        = sm.getFillColor();
    SizeDefinition lineSizeDef = sm.getLineWidthSize();
    // A width of zero or less leaves out the stroke entry entirely. A null or "px" unit becomes
    // the empty string, which getJSONStrokeDef drops. For example, 2.5 in "m" gives
    // strokeThickness:2.5,strokeThicknessUnit:"m".
    if(lineSizeDef.getValue()>0) {
      String unit = "";
      if(lineSizeDef.getUnit()!=null && !lineSizeDef.getUnit().equalsIgnoreCase("px"))
        unit = lineSizeDef.getUnit();
      sb.append("," + getJSONStrokeDef(strokeColor, lineSizeDef.getValue(), unit));
    }
    // Cap code 2 maps to SQUARE and 0 to BUTT; every other value, including 1, falls through to
    // ROUND.
    int cap                  = sm.getCap();
    if (cap == 2){
      sb.append(",strokeLineCap:\"SQUARE\"");
    }
    else if (cap == 0){
      sb.append(",strokeLineCap:\"BUTT\"");
    }
    else{
      sb.append(",strokeLineCap:\"ROUND\"");
    }
    // Join codes follow the same pattern: 2 is BEVEL, 0 is MITER, and anything else is ROUND.
    int join                 = sm.getJoin();
    if (join == 2){
      sb.append(",strokeLineJoin:\"BEVEL\"");
    }
    else if (join == 0){
      sb.append(",strokeLineJoin:\"MITER\"");
    }
    else{
      sb.append(",strokeLineJoin:\"ROUND\"");
    }

    int compositePartCntr    = 0;
    Color wingColor          = sm.getWingColor();
    // Wing and center-line parts are nested objects. Their unit is passed through unchanged, so
    // "px" is written here, unlike the main width. The dash fragment brings its own leading comma,
    // or nothing when there is no pattern.
    if (wingColor != null) {
      compositePartCntr++;
      sb.append(",wingLine:{");
      SizeDefinition wingSizeDef = sm.getWingWidthSize();
      sb.append(getJSONStrokeDef(wingColor, wingSizeDef.getValue(), wingSizeDef.getUnit()));
      sb.append(getJSONDashPattern(sm.getWingDashPattern(), sm.getWingDashPatternUnit()));
      sb.append("}");
    }
    Color centerLineColor    = sm.getCenterLineColor();
    if (centerLineColor != null) {
      compositePartCntr++;
      sb.append(",centerLine:{");
      SizeDefinition centerLineSizeDef = sm.getCenterLineWidthSize();
      sb.append(getJSONStrokeDef(centerLineColor, centerLineSizeDef.getValue(), centerLineSizeDef.getUnit()));
      sb.append(getJSONDashPattern(sm.getCenterLineDashPattern(), sm.getCenterLineDashPatternUnit()));
      sb.append("}");
    }
    sb.append("}");
    return sb.toString();
  }
  
  public static String styleMarkerToJSON(StyleMarker s, String styleName) {
  StringBuilder sb = new StringBuilder(100);
  MarkerStyleModel sm = (MarkerStyleModel) s.getModel();
  sb.append("{name:" + "\"" + styleName + "\",type:\"marker\"");

    // Marker type
    int markerType           = sm.getMarkerType();
    sb.append(",markerType:" + "\"" + getMarkerTypeString(markerType) + "\"");
    String sizesUnit         = "";
    // Do the label first.
    Font labelFont           = sm.getLabelFont();
    // The label sub-object is written only when a label font is set. Its size is wrapped with
    // height -1, so getJSONFontDef emits no minfontSize.
    if (labelFont != null) {
      SizeDefinition labelFontSizeDef = sm.getLabelFontSize();
      sb.append(",label:{");
      sb.append(getJSONFontDef(labelFont, new SizeDefinition2D(labelFontSizeDef.getValue(), -1.0, labelFontSizeDef.getUnit())));
      Color color            = sm.getLabelFontColor();
      if (color != null) {
        sb.append("," + getJSONFillDef(color));
      }
      SizeDefinition2D labelOffsetSizeDef = sm.getLabelOffsetSize();
      double widthD = labelOffsetSizeDef.getWidth();
      double heightD = labelOffsetSizeDef.getHeight();
      String widthS="";
      String heightS="";
      // Pixel offsets are truncated to int, so 3.7 px gives offsetX:3. Other units go through
      // US-locale formatting and cleanDecimalZeros. A zero offset is left out.
      if(labelOffsetSizeDef.isPixelUnit()){
        if(widthD != 0){
          widthS = String.valueOf((int)widthD);
          sb.append(",offsetX:" + widthS);
        }
        if(heightD != 0){
          heightS = String.valueOf((int)heightD);
          sb.append(",offsetY:" + heightS);
        }
      } else{
        if(widthD != 0){
          widthS = StyleUtils.getUSLocaleFormat(widthD);
          widthS = StyleUtils.cleanDecimalZeros(widthS, 1);
          sb.append(",offsetX:" + widthS);
        }
        if(heightD != 0){
          heightS = StyleUtils.getUSLocaleFormat(heightD);
          heightS = StyleUtils.cleanDecimalZeros(heightS, 1);
          sb.append(",offsetY:" + heightS);
        }        
      }
      sizesUnit = labelOffsetSizeDef.getUnit();
      if(sizesUnit!=null && !sizesUnit.equalsIgnoreCase("px")){
        sb.append(",offsetUnit:" + "\"" + sizesUnit + "\"");
      }
      sb.append("}");
    }

    // Now do the marker
    String markerSizeString = "";
    String markerWidthString = "";
    String markerHeightString = "";
    
    // Width and height are always written. Pixel sizes are truncated to int; other units keep the
    // double text, for example 12.0.
    SizeDefinition2D sd = sm.getMarkerSize();
    sizesUnit                = sd.getUnit();
    if(sizesUnit != null && !sizesUnit.equalsIgnoreCase("px")){
      sb.append(",sizeUnit:" + "\"" + sizesUnit + "\"");
    }
    markerWidthString = String.valueOf(sd.getWidth());
    markerHeightString = String.valueOf(sd.getHeight());
    if(sd.isPixelUnit()){
      markerWidthString = String.valueOf((int)sd.getWidth());
      markerHeightString = String.valueOf((int)sd.getHeight());
    }
    sb.append(",width:" + markerWidthString + ",height:" + markerHeightString);
    String anchorPointString = "";
    // The anchor is written only when it differs from the default (0.5, 0.5). The code reads two
    // entries from the array.
    double[] anchorPt = sm.getAnchorPoint();
    if (anchorPt[0]!=0.5 || anchorPt[1]!=0.5)
      sb.append(",anchorX:"+ anchorPt[0]+",anchorY:"+anchorPt[1]);
    // 1 = polygon, 2 = polyline, 3 = circle, 4 = rectangle
    if (markerType == 1 ||
        markerType == 2 ||
        markerType == 4 ||
        markerType == 3) {
      sb.append("," + getJSONFillDef(sm.getVectorFillColor()));
      sb.append("," + getJSONStrokeDef(sm.getVectorStrokeColor(), sm.getVectorStrokeWidth(), null));

      JGeometry geoMarker = null;
      // A rectangle needs exactly four values, used as the corners passed to the JGeometry
      // constructor. A circle is always the unit circle at the origin and ignores the vector.
      // Polygons and polylines need an even-length list of x,y pairs. In every case the SRID is
      // -1, and when the vector does not fit, no shape key is written.
      switch(markerType) {
      case 4:
        double[] xy = sm.getVector();
        if (xy != null && xy.length == 4) {
          geoMarker = new JGeometry(xy[0], xy[1], xy[2], xy[3], -1);
        }
        break;
      case 3:
        geoMarker = JGeometry.createCircle(0, 0, 1.0, -1);
        break;
      case 1:
        double[] oxy = sm.getVector();
        if (oxy != null && (oxy.length%2 == 0)) {
          geoMarker = JGeometry.createLinearPolygon(oxy, 2, -1);
        }
        break;
      case 2:
        oxy = sm.getVector();
        if (oxy != null && (oxy.length%2 == 0)) {
          geoMarker = JGeometry.createLinearLineString(oxy, 2, -1);
        }
        break;
      default:
        break;
      }
      if (geoMarker != null)
        sb.append(",shape:" + geometryToJSON(geoMarker));
    } else if (markerType == 5) {
    } else if (markerType == 6) {
    } else if (markerType == 7) {
      String svg = sm.getRawSVGString();
    }
    sb.append("}");
    return sb.toString();
  }
  
  public static String styleTextToJSON(StyleText s, String styleName) {
  StringBuilder sb = new StringBuilder(100);
  TextStyleModel sm = (TextStyleModel) s.getModel();
  sb.append("{name:" + "\"" + styleName + "\",type:\"text\"");

  /*
   * Text Style Properties
   */
  // Do the Fonts
  Font font = sm.getFont();
  
  // Without a font on the model, the TextStyleModel default font is used, so a font entry is
  // always written.
  if (font == null) {
    font = TextStyleModel.getDefaultFont();
  }

  // The width of fontSizes is the font size and its height is the minimum size; see
  // getJSONFontDef.
  SizeDefinition2D fontSizeDef = sm.getFontSizes();
  sb.append("," + getJSONFontDef(font, fontSizeDef));
  // Do the text color
  sb.append("," + getJSONFillDef(sm.getColor()));
  // Do the background color
  Color backgroundColor = sm.getBackground();
  if (backgroundColor != null) {
    // The background is wrapped in its own object holding a fill key.
    sb.append(",background:{" + getJSONFillDef(backgroundColor) + "}");
  }
  String floatWidthS = "";
  String floatWidthUnit = "";
  // The halo is written as floatWidth. Pixel halos need a value of at least 1, for example 0.5 px
  // is dropped; other units need a value above zero, and only those carry floatWidthUnit.
  SizeDefinition haloDef = sm.getHaloSize();
  if (haloDef.getUnit() != null && !haloDef.getUnit().equalsIgnoreCase("px")) {
    floatWidthUnit = ",floatWidthUnit:\"" + haloDef.getUnit() + "\"";
  }
  
  String floatWidth = StyleUtils.getUSLocaleFormat(haloDef.getValue());
  floatWidthS = StyleUtils.cleanDecimalZeros(floatWidth, 1);
  if(haloDef.isPixelUnit()){
    floatWidthS = StyleUtils.cleanDecimalZeros(floatWidth, 0);
  }
  if ((haloDef.getValue() > 0 && !haloDef.isPixelUnit()) ||
      (haloDef.getValue() >= 1 && haloDef.isPixelUnit())) {
    sb.append(",floatWidth:" + floatWidthS);
    if(!haloDef.isPixelUnit()){
      sb.append(floatWidthUnit);
    }
    // The color is compared by reference, so only the Color.white constant itself is left out.
    Color haloColor = sm.getHaloColor();
    if (haloColor != Color.white){
      sb.append(",floatColor:{" + getJSONFillDef(haloColor) + "}");
    }
  }
  LabelingHints hints = sm.getLabelingHints();
  // Hint values are compared by identity. Any non-null value other than center or right becomes
  // "left".
  Object alignObj              = hints.get(LabelingHints.KEY_MULTILINE_TEXT_ALIGN);
  String alignS = "";
  if (alignObj!=null) {
    alignS = alignObj==LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_CENTER ?
             "center":alignObj==LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_RIGHT ?
             "right":"left";
    sb.append(",multiLineAlign:\"" + alignS + "\"");
  }
  String textDecoration = "";
  // The decoration is dereferenced without a null check. NONE is skipped in any letter case; other
  // values are lowercased.
  textDecoration = sm.getTextDecoration();
    if (!textDecoration.equalsIgnoreCase(TextStyleModel.TEXT_DECORATION_NONE)) {
      sb.append(",textDecoration:\"" + textDecoration.toLowerCase() + "\"");
  }
  LabelingHints oHints         = sm.getLabelingHints();
  Object oHAlign               = oHints.get(LabelingHints.KEY_OPOINT_HALIGN);
  Object oVAlign               = oHints.get(LabelingHints.KEY_OPOINT_VALIGN);
  // The block runs when either alignment is set. A missing one defaults to center or middle, so
  // both halign and valign are written, separated by a comma. Unrecognised values become "end" and
  // "baseline".
  if (oHAlign != null || oVAlign != null) {
    oHAlign = (oHAlign == null) ? LabelingHints.VALUE_OPOINT_HALIGN_CENTER : oHAlign;
    oVAlign = (oVAlign == null) ? LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE : oVAlign;
    sb.append(",oPointOptions:{");
    if (oHAlign != null) {
      oHAlign = oHAlign == LabelingHints.VALUE_OPOINT_HALIGN_CENTER ? 
                "center":oHAlign == LabelingHints.VALUE_OPOINT_HALIGN_START ? "start":"end";
        sb.append("halign:" + "\"" + oHAlign + "\"");
    }
    if (oVAlign != null) {
      oVAlign = (oVAlign == LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE) ? "middle":
                (oVAlign == LabelingHints.VALUE_OPOINT_VALIGN_TOP) ? "top":
                (oVAlign == LabelingHints.VALUE_OPOINT_VALIGN_BOTTOM) ? "bottom":"baseline";
      if(oHAlign != null){
        sb.append(",");
      }
      sb.append("valign:" + "\"" + oVAlign + "\"");
    }
    sb.append("}");
  }
  Object lineVAlign = null;
  lineVAlign = hints.get(LabelingHints.KEY_LINE_VALIGN);
  
  // Line (path) label alignment maps to middle, top or bottom, and anything else to baseline.
  if (lineVAlign != null) {
    sb.append(",pathOptions:{");
    lineVAlign = (lineVAlign == LabelingHints.VALUE_LINE_VALIGN_MIDDLE) ? "middle":
                 (lineVAlign == LabelingHints.VALUE_LINE_VALIGN_TOP) ? "top":
                 (lineVAlign == LabelingHints.VALUE_LINE_VALIGN_BOTTOM) ? "bottom":"baseline";
    sb.append("valign:" + "\"" + lineVAlign + "\"");
    sb.append("}");
  }
  sb.append("}");
  return sb.toString();
  }
  
  /**
   * The size unit, start size, increment, base marker name and buckets are written first. The base
   * marker's full definition is then taken from the cache and appended as a second object.
   */
  public static String varirableMarkerStyleToJSON(VariableMarkerStyle s, String styleName, StyleCache cache) {
    VariableMarkerStyleModel sm = (VariableMarkerStyleModel) s.getModel();
    StringBuilder sb = new StringBuilder(200);
    sb.append("{name:" + "\"" + styleName + "\",type:\"variable_marker\"");

    String sizesUnit = sm.getSizesUnit();
    if(sizesUnit != null && !sizesUnit.equalsIgnoreCase("px")){
      sb.append(",sizeUnit:" + "\"" + sizesUnit + "\"");
    }
    sb.append(",startSize:" + sm.getStartSize());
    sb.append(",increment:" + sm.getIncrement());

    String baseMarkerName = sm.getBaseMarkerName();
    sb.append(",baseMarker:" + "\"" + baseMarkerName + "\"");

    // One {id, label} object per bucket, in bucket order.
    BucketSeries buckets = sm.getBucketSeries();
    sb.append(",buckets:[");
    // The comma goes before every entry except the first, so two buckets give
    // buckets:[{id:"a",label:"x"},{id:"b",label:"y"}].
    for (int i = 0; i < buckets.size(); i++) {
      Bucket b = buckets.getBucket(i);
      sb.append((i > 0 ? "," : "") + "{id:\"" + b.getId() + "\",label:\"" + b.getBucketLabel() + "\"}");
    }
    sb.append("]");

    sb.append("}");
    
    StyleMarker marker = (StyleMarker) cache.get(baseMarkerName);
    sb.append(", " + styleMarkerToJSON(marker, baseMarkerName));
    return sb.toString();
  }
  
  /**
   * The size comes from the width and the minimum size from the height; both are floats, truncated
   * to int for pixel units. minfontSize appears only when the height is above zero. Italic and
   * bold each add a key. The fragment has no leading comma.
   */
  private static String getJSONFontDef(Font font, SizeDefinition2D fontSizeDef) {
    StringBuilder sb = new StringBuilder(50);
    int style = font.getStyle();
    String fontSize = "";
    String minFontSize = "";
    String sizeUnit = "";
    String fontStyle = "";
    String fontWeight = "";
    sb.append("fontFamily:" + "\"" + font.getFamily() + "\"");
    if (font.isItalic())
      sb.append(",fontStyle:" + "\"italic\"");
    float fs = (float)fontSizeDef.getWidth();
    fontSize = String.valueOf(fs);
    if(fontSizeDef.isPixelUnit()){
      fontSize = String.valueOf((int)fs);
    }
    sb.append(",fontSize:" + fontSize);
    
    fs = (float)fontSizeDef.getHeight();
    if (fs > 0) {
      minFontSize = String.valueOf(fs);
      if(fontSizeDef.isPixelUnit()){
        minFontSize = String.valueOf((int)fs);
      }
      sb.append(",minfontSize:" + minFontSize);
    }
    
    sizeUnit = "";
    if(fontSizeDef.getUnit()!=null && !fontSizeDef.getUnit().equalsIgnoreCase("px")){
      String unit = fontSizeDef.getUnit();
      sb.append(",fontSizeUnit:" + "\"" + unit + "\"");
    }

    fontWeight = "";
    if (font.isBold())
      sb.append(",fontWeight:\"bold\"");
    return sb.toString();
  }
  
  /**
   * A width of zero or less becomes 1. The ternary promotes the 1 to double, so it prints as
   * strokeThickness:1.0. Opacity is the raw alpha value 0 to 254, not a fraction, and is written
   * only when the color is not opaque. The fragment starts with "stroke:" and has no leading
   * comma.
   */
  private static String getJSONStrokeDef(Color strokeColor, double strokeWidth, String unit) {
    String strokeThickness = String.valueOf(strokeWidth);
    strokeThickness = ",strokeThickness:" + (strokeWidth > 0 ? strokeWidth : 1);
    String strokeColorS = StyleUtils.getHexidecimalString(strokeColor);
    String strokeOpacity = "";
    String unitStr = "";
    if (strokeColor.getAlpha() < 255)
      strokeOpacity = ",strokeOpacity:" + strokeColor.getAlpha();
    if(unit != null && unit.length() > 0)
      unitStr = ",strokeThicknessUnit:" + "\"" + unit + "\"";
    return "stroke:\"" + strokeColorS + "\"" + strokeThickness + strokeOpacity + unitStr;
  }
  
  /**
   * As with stroke, fillOpacity is the integer alpha, written only when it is below 255.
   */
  private static String getJSONFillDef(Color fillColor) {
    String fillStyle = "fill:" + "\"" + StyleUtils.getHexidecimalString(fillColor) + "\"";
    if(fillStyle!=null){
      int transparency = fillColor.getAlpha();
      if (transparency < 255)
        fillStyle += ",fillOpacity:" + transparency;
    }
    return fillStyle;
  }
  
  /**
   * A null or empty array gives "[]". Elements print as Java float text, so {4,2} gives [4.0,2.0].
   */
  private static String arrayToJSONString(float[] pattern){
    StringBuilder sb = new StringBuilder(50);
    int len = pattern==null?0:pattern.length;
    sb.append("[");
    if(pattern!=null && pattern.length > 0){
      sb.append(pattern[0]);
      for (int i = 1; i < len; i++) {
        sb.append("," + pattern[i]);
      }
    }
    sb.append("]");
    return sb.toString();
  }
  
  /**
   * Returns the empty string when there is no pattern, and otherwise a fragment that starts with a
   * comma. The unit is added only when it is not "px".
   */
  private static String getJSONDashPattern(float[] pattern, String dashPatternUnit){
    String dashString="";
    if(pattern!=null && pattern.length>0){
      dashString = ",dash:"+arrayToJSONString(pattern);
      if(dashPatternUnit!=null && !dashPatternUnit.equalsIgnoreCase("px")){
        dashString += ",dashUnit:"+ "\"" + dashPatternUnit + "\"";
      }
    }
    return dashString;  
  }
  
  /**
   * Codes 1 to 5 and 7 have their own names; 6 and any unlisted code map to "TTF".
   */
  private static String getMarkerTypeString(int markerType) {
    if (markerType == 1)
      return "polygon";
    else if (markerType == 2)
      return "polyline";
    else if (markerType == 3)
      return "circle";
    else if (markerType == 4)
      return "rectangle";
    else if (markerType == 5)
      return "image";
    else if (markerType == 7)
      return "SVG";
    else
      return "TTF";
  }

  /**
   * The geometry is recast to a JSDOGeometry, converted to a SimpleGeometry, and then written as
   * GeoJSON text using the number format returned by getNumberFormat(0).
   */
  private static String geometryToJSON(JGeometry geom) {
    SimpleGeometry sGeom = GeometryFeaturePump.toSimpleGeometry(JSDOGeometry.recast(geom));
    StringBuilder buf = new StringBuilder(100);
    GeoJsonUtils2.simpleGeometry2GeoJson(sGeom, buf,
               GeoJsonUtils2.getNumberFormat(0), false);
    return buf.toString();
  }

}
