/*
 * Models one legend line, which is either a style sample with a description, a separator or a
 * title, sized by a profile index from 0 to 2 into the PROFILE_* tables. setProfile sets the base
 * size. prepare then resolves the style by name through the VisContext and grows the height to fit
 * marker or pie-chart buckets. It also builds an attributed string in which the style is rendered
 * into an image that replaces a placeholder character. The column measures that string with
 * getPreferredWidth and draws it; destroy drops the string and image, and toXMLString writes the
 * entry back as an entry element.
 */
package oracle.sdovis;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.ImageGraphicAttribute;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.VariableMarkerStyleModel;
import oracle.mapviewer.share.stylex.VariablePieChartStyleModel;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.stylex.AdvancedStyle;
import oracle.sdovis.stylex.AdvancedStyleModifiers;
import oracle.sdovis.stylex.PieChartStyle;
import oracle.sdovis.stylex.PieChartStyleModifiers;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;

/**
 * <code>LegendEntry</code> represents a legend line item. <p>
 * A LegendEntry is usually customized to fit the need for out put in different profiles.
 * A profile is used to identify the character size of each individual item, which are rendered
 * differently when output has different sizes. The profile is an index into the
 * PROFILE_* size tables of this class.
 */
public class LegendEntry {

  /**
   * Type codes fixed by the constructor used: the no-argument constructor makes separators, the
   * single String constructor makes titles, and the two-argument ones make style entries.
   */
  public static final int ITEM_TYPE_STYLE = 0;
  public static final int ITEM_TYPE_SEPARATOR = 1;
  public static final int ITEM_TYPE_TITLE = 2;

  /**
   * Each table is indexed by profile, so a profile outside 0 to 2 throws on lookup.
   */
  public static final int PROFILE_TEXT_SIZE[]     = {9, 12, 16};
  public static final int PROFILE_IMAGE_WIDTH[]   = {24, 40, 64};
  public static final int PROFILE_IMAGE_HEIGHT[]  = {14, 23, 38};

  /**
   * Advanced styles start from these larger boxes; the width is a minimum and the height grows
   * with the bucket count.
   */
  public static final int PROFILE_AVSTYLE_WIDTH[]  = {95, 120, 160};
  public static final int PROFILE_AVSTYLE_HEIGHT[]  = {75, 120, 180};

  int    type  =  ITEM_TYPE_STYLE;
  String styleName  =  null;
  String text       =  null;
  /**
   * Index into the profile tables; only setProfile also resets pWidth and pHeight, which this
   * default does not.
   */
  int    profile = 1;

  /**
   * Cached preferred size: setProfile sets pHeight and materializeStyles enlarges it, while
   * getPreferredWidth recomputes pWidth.
   */
  int    pWidth, pHeight;
  /**
   * Zero means the profile's text size is used.
   */
  int pTextSize  =  0; // custom text size
  /**
   * Only positive values count; -1 leaves the computed size in place.
   */
  int userWidth = -1;
  int userHeight = -1;

  String fontFamily = null;

  Color  background =  Color.white;
  Color  foreground =  Color.black;

  Style  style  =  null;
  AttributedString as = null;
  boolean isAVStyle = false;
  /**
   * Indent in spaces; addTab adds 4 per call, and toXMLString writes it back as a tab count of
   * numSpaces / 4.
   */
  int numSpaces = 0;

  /**
   * Style sample drawn by assembleAttrString; held so destroy can flush it.
   */
  BufferedImage bimage = null;

  public LegendEntry (String styleName, String desc) {
    this.styleName  = styleName;
    // A null description becomes empty, so the text built from it never contains null.
    this.text       = (desc==null)?"":desc;
  }

  public LegendEntry() { type = ITEM_TYPE_SEPARATOR; }

  public LegendEntry (Style style, String desc) {
    this.text       = (desc==null)?"":desc;
    this.style = style;
    if (style instanceof AdvancedStyle)
      isAVStyle = true;
  }

  public LegendEntry(String title) {
    type = ITEM_TYPE_TITLE;
    text = title;
  }

  public void setUserSpcifiedDimensioin(int w, int h) {
    userWidth = w;
    userHeight = h;
  }

  public void setBackground(Color c) { background = c; }

   public void setForeground(Color c) {
     foreground = c;
   }

  public void setFontFamily(String font) {
    fontFamily = font;
  }

  /**
   * Null makes LegendColumn.paint fall back to a Serif font at the profile text size.
   */
  public Font getFont() {
    if (fontFamily != null)
      return new Font(fontFamily, Font.PLAIN, getTextSize());
    else
      return null;
  }

  public String getFontFamily() {
    return fontFamily;
  }

  public void addTab() {
    numSpaces += 4;
  }

  public int getNumSpaces() {
    return numSpaces;
  }

  public boolean hasAdvancedStyle() { return isAVStyle; }

  public Color getBackground() {
    return background;
  }

  public Color getForeground() {
    return foreground;
  }

  /**
   * Returns true without sizing when there is neither a style nor a style name. A style that is
   * already set is sized again. Returns false only when
   * the name does not resolve.
   */
  public boolean materializeStyles(VisContext vc) {

    if( (style == null) && ((styleName == null) || (styleName.length()==0)) )
      return true;
    
    if( style == null ) {
      // A style looked up by name is cached in style, so later calls skip the lookup.
      style = vc.resolveStyle(styleName);
      if (style == null) return false;
      // Resolves references inside the style against the master data source's style cache and the
      // request's dynamic styles.
      style.resolveStyles(DSManager.getStyleCache(vc.getMasterDataSourceName()), vc.getDynamicStyles());
    }

    StyleModifiers stymods = style.convertToPixelSize(null);

    if (style instanceof AdvancedStyle)  {
      // Advanced styles start from the profile box height and grow to fit their stacked buckets.
      pHeight = PROFILE_AVSTYLE_HEIGHT[profile]; 
      isAVStyle = true;

      if (style instanceof VariableMarkerStyle) {
        // Each non-null bucket adds its height plus a 2 pixel gap below a 2 pixel top margin.
        // Example with profile 0: ten 10 pixel markers give 2 + 10 * 12 = 122, which exceeds 75,
        // so pHeight becomes 122.
        int sy = 2;
        VariableMarkerStyleModel vm = (VariableMarkerStyleModel) ((VariableMarkerStyle)style).getModel();
        BucketSeries buckets = vm.getBucketSeries();
        int nBuckets = buckets.size();

        for (int i = 0; i < nBuckets; i++) {
          Bucket bucket = buckets.getBucket(i);
          StyleMarker sty = (StyleMarker) bucket.getRenderStyle();

          if (sty != null) {
            StyleModifiers smods = null;
            // Per-bucket modifiers are keyed by the base marker name in upper case, an underscore
            // and the bucket index, and their height replaces the marker's own.
            if (stymods != null && stymods instanceof AdvancedStyleModifiers)
              smods = ((AdvancedStyleModifiers) stymods).getStyleModifiers(((VariableMarkerStyle)style).getBaseMarkerName().toUpperCase() + "_" + i);

            int styleH = sty.getDesiredHeight();
            if (smods != null && smods instanceof MarkerStyleModifiers)
              styleH = ((MarkerStyleModifiers)smods).getHeight();
            sy += (styleH + 2);
            if (sy > pHeight) pHeight = sy;
          }
        }
      }
      else if (style instanceof VariablePieChartStyle) {
        int sy = 2;
        VariablePieChartStyleModel model = (VariablePieChartStyleModel)((VariablePieChartStyle)style).getModel();
        BucketSeries series = model.getBucketSeries();
        for (int i = 0; i < series.size(); i++) {
          Bucket bucket = series.getBucket(i);
          PieChartStyle sty = (PieChartStyle) bucket.getRenderStyle();
          if (sty != null) {
            StyleModifiers smods = null;
            if (stymods != null && stymods instanceof AdvancedStyleModifiers)
              smods = ((AdvancedStyleModifiers)stymods).getStyleModifiers("PIECHART_" + i);

            // A pie bucket needs its diameter; a radius from the PIECHART_ plus index modifiers
            // replaces the style's radius.
            int styleH = sty.getPieRadius() * 2;
            if (smods != null && smods instanceof PieChartStyleModifiers)
              styleH = ((PieChartStyleModifiers)smods).getPieRadius()*2;
            sy += (styleH + 2);
            if (sy > pHeight) pHeight = sy;
          }
        }
      }
    }
    else if (style instanceof StyleMarker) {
      // the render style of a theme is not an AVStyle, get the width,height of the style
      StyleMarker sm = (StyleMarker) style;
      int w = sm.getDesiredWidth();
      int h = sm.getDesiredHeight();
      if (stymods != null && stymods instanceof MarkerStyleModifiers) {
        w = ((MarkerStyleModifiers)stymods).getWidth();
        h = ((MarkerStyleModifiers)stymods).getHeight();
      }
      // A marker only enlarges pHeight when it is taller than the profile image height and never
      // shrinks it, so this relies on setProfile having reset pHeight first.
      if (h > 0) {
        if (h > PROFILE_IMAGE_HEIGHT[profile])
          pHeight = h;
      }
    }
    // A positive user height replaces every computed height, including bucket stacks.
    if (userHeight > 0)
      pHeight = userHeight;
    return true;
  }

  public int getUserWidth() {
    return userWidth;
  }

  public int getUseHeight() {
    return userHeight;
  }

  /**
   * Besides returning the width, this stores it in pWidth.
   */
  public int getPreferredWidth() {
    if (userWidth > 0) {
      pWidth = userWidth;
      return pWidth;
    }
    
    if( as != null ){
      AttributedCharacterIterator iter = null;
      iter = as.getIterator();
      FontRenderContext frc = new FontRenderContext(null, true, false);
      LineBreakMeasurer measure = new LineBreakMeasurer(iter, frc);
      // A wrap width this large keeps an ordinary legend line in one layout, so the advance covers
      // indent, image, text and trailing space.
      float wrapWidth = 9999;

      TextLayout layout = measure.nextLayout(wrapWidth);
      pWidth = (int)layout.getAdvance();
    }
    else if (hasAdvancedStyle())
      pWidth = PROFILE_AVSTYLE_WIDTH[profile];
    else
      pWidth = 0;
    return pWidth;
  }

  public int getPreferredHeight() {
    return pHeight;
  }

  /**
   * Order matters: assembleAttrString sizes its image from the pHeight that materializeStyles
   * computes. The boolean result is ignored, so a name that does not resolve leaves style null and
   * yields a text-only entry.
   */
  public void prepare(VisContext vc) {
    materializeStyles(vc);
    assembleAttrString(true);
  }

  public AttributedString getAttrString() { 
    return as; 
  }

  /**
   * aa turns on anti-aliasing for the style image.
   */
  public boolean assembleAttrString(boolean aa) {
    // Text here uses the profile size itself, one less than getTextSize reports unless a custom
    // size is set.
    double w = PROFILE_TEXT_SIZE[profile];
    if (pTextSize > 0) w = pTextSize;
    int imgw=PROFILE_IMAGE_WIDTH[profile];

    if (type == ITEM_TYPE_SEPARATOR) {
      as = new AttributedString(" ");
      as.addAttribute(TextAttribute.SIZE, new Float(w));
      as.addAttribute(TextAttribute.FOREGROUND, background);
      return true;
    }

    String tab="";
    if (numSpaces>0)
      for (int i=0; i<numSpaces; i++)
        tab += " ";

    if (type == ITEM_TYPE_TITLE) {
      as = new AttributedString(tab+text);
      if (foreground != null)
        as.addAttribute(TextAttribute.FOREGROUND, foreground);
      else
        as.addAttribute(TextAttribute.FOREGROUND, Color.black);
      if (fontFamily != null) {
        as.addAttribute(TextAttribute.FAMILY, fontFamily);
      }
      as.addAttribute(TextAttribute.SIZE, new Float(w));
      return true;
    }

    // The A sits at index numSpaces, right after the indent, and is the character the style image
    // replaces below.
    if (style != null)
      as = new AttributedString(tab+"A " + text + " ");
    else
      as = new AttributedString(tab+text +" ");
    if (foreground != null)
      as.addAttribute(TextAttribute.FOREGROUND, foreground);
    else
      as.addAttribute(TextAttribute.FOREGROUND, Color.black);
    if (fontFamily != null) {
        as.addAttribute(TextAttribute.FAMILY, fontFamily);
    }
    as.addAttribute(TextAttribute.SIZE, new Float(w));
    if (style != null) {
      int height = pHeight;
      int maxWidth=0;
      int tsize = PROFILE_TEXT_SIZE[profile];
      if (pTextSize>0)
        tsize = pTextSize;
      if (hasAdvancedStyle() && userWidth <= 0) {
        maxWidth = ((AdvancedStyle)style).getMaxLegendWidth(null, tsize);
        // An advanced style's image is as wide as its widest legend item but never narrower than
        // the profile box; a positive user width replaces both.
        imgw = Math.max(maxWidth, LegendEntry.PROFILE_AVSTYLE_WIDTH[profile]);
      }
      else if (userWidth > 0)
        imgw = userWidth;
      // The image height is pHeight, so materializeStyles must have run first.
      bimage = new BufferedImage(imgw, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = (Graphics2D)bimage.getGraphics();
      if( aa )
          g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      
      if (background != null) {
        g2.setColor(new Color(0,0,0,0));
        g2.fillRect(0, 0, imgw, height);
      }
      // Leaves a 1 pixel margin on every side of the image.
      Rectangle2D sr = new Rectangle2D.Float(1, 1, imgw-2, height-2);
      try {
        StyleModifiers stymods = style.convertToPixelSize(null);
        style.apply(null, g2, sr, stymods);
      }catch (Exception ex){
        // A failure while drawing the sample is printed, and the image is still used as it stands.
        ex.printStackTrace(System.err);
      } finally{
        g2.dispose();
      }
      // the style image replaces the "A" placeholder character after the tab
      ImageGraphicAttribute imgrep = new ImageGraphicAttribute(bimage, 0,  0.0f, height/2+3);
      // The image origin is at y = height/2 + 3 on the roman baseline: for pHeight 23 that is 14,
      // so 14 rows sit above the text baseline and 9 below.
      as.addAttribute(TextAttribute.CHAR_REPLACEMENT, imgrep, numSpaces, numSpaces+1);

    }
    return true;
  }

  /**
   * After this the text path draws nothing for the entry until prepare runs again.
   */
  public void destroy() {
    as = null;
    if (bimage != null) {
      bimage.flush();
      bimage = null;
    }
  }

  public String toXMLString() {
    switch (type) {
      case ITEM_TYPE_STYLE:
        // Only positive user dimensions are written, matching how they are honoured when sizing.
        String t = (text!=null)?" text=\""+escapeXml(text)+"\" ":"";
        String w = userWidth>0? " width=\"" + userWidth + "\"" : "";
        String h = userHeight>0? " height=\"" + userHeight + "\"" : "";
        return "<entry style=\""+ escapeXml(styleName) +"\"" + t + w + h +
          ((numSpaces>0)? " tab=\"" + (numSpaces/4) +"\" " :"") + "/>" ;
      case ITEM_TYPE_SEPARATOR:
        return "<entry is_separator=\"true\" />";
      case ITEM_TYPE_TITLE:
        return "<entry is_title=\"true\" text=\""+escapeXml(text)+"\"/>";
      default:
        return "";
    }
  }

  // escapes characters that are not allowed inside an XML attribute value
  private static String escapeXml(String s) {
    if (s == null)
      return null;
    // & is replaced first, so the & of the entities added after it is not escaped again.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public int getImageHeight() { return PROFILE_IMAGE_HEIGHT[profile]; }

  /**
   * Reports profile defaults only and ignores user sizes and the advanced style's measured width.
   */
  public int getImageWidth() {
    if (hasAdvancedStyle())
      return PROFILE_AVSTYLE_WIDTH[profile];
    else
      return PROFILE_IMAGE_WIDTH[profile];
  }

  public int getType() { return type; }

  /**
   * Profile size plus one unless a custom size is set, giving 13 for profile 1; LegendColumn.paint
   * uses it for fonts and indents.
   */
  public int getTextSize() {
    if (pTextSize>0)
     return pTextSize;
    else
      return PROFILE_TEXT_SIZE[profile]+1;

  }

  public void setTextSize(int tsize) {
    pTextSize = tsize;
  }

  public Style getStyle() { return style; }

  /**
   * Prefixes the indent spaces; separators return an empty string.
   */
  public String getText() {
    String tab="";
    if (numSpaces>0)
      for (int i=0; i<numSpaces; i++)
        tab += " ";

    if (type == ITEM_TYPE_TITLE)
      return tab+text;
    else if (type == ITEM_TYPE_STYLE)
      return tab+text;
    else return "";
  }


  /**
   * Throws for a profile outside 0 to 2. It resets the cached size, so calling it after prepare
   * discards the heights materializeStyles computed.
   */
  public void setProfile(int profile) {
    this.profile = profile;
    pHeight = PROFILE_IMAGE_HEIGHT[profile];
    pWidth = PROFILE_IMAGE_WIDTH[profile];
  }

  public int getProfile() {
    return profile;
  }
}
