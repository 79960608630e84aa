/*
 * Keeps an ordered list of legend entries for one column of a legend and lays them out top to
 * bottom. Entries take the profile, background and font family of the owning Legend when added.
 * prepare restamps the profile on each entry, lets each entry resolve its style and build its
 * text, then measures the column's bounding box. paint must follow prepare, because it fills the
 * background from that box and draws each entry at the height reached by the entries above it.
 * destroy releases the entries' images once rendering is done.
 */
package oracle.sdovis;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.AdvancedStyle;
import oracle.sdovis.stylex.BarChartStyle;
import oracle.sdovis.stylex.CollectionStyle;
import oracle.sdovis.stylex.PieChartStyle;

/**
 * <code>LegendColumn</code> represents a column in a legend. <p>
 * A LegnedColumn includes mutiple instances of <code>LegendEntry</code>. Please note that the container
 * classes (<code>Legend</code>, <code>LegendFrame</code>, <code>LegendColumn</code>, and so on) require elaborate works
 * to make sure all components are still alive when the components are drawed. Otherwise a NPE may be thrown.
 */
public class LegendColumn {

  private static Logger log = 
  LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  public static final String SEPARATOR= "_-_SEPARATOR_-_";
  private static  Style defaultTitleStyle = new StyleText(new Font("Dialog", Font.BOLD, 14), Color.blue, 2.0f);

  /**
   * Supplies profile, colors, border and font family; the profile, color and border getters and
   * every add method read it, so it must be set.
   */
  Legend     owner   =  null;
  /**
   * Entries in drawing order, top to bottom; every reader casts the elements to LegendEntry.
   */
  Vector     items   =  new Vector(5);
  /**
   * Column size from getMaxTextBounds, with its origin at 0,0; stays null until prepare runs on a
   * non-empty column.
   */
  Rectangle2D mbr    =  null;
  private StyleText descriptionTextStyle = (StyleText)StyleFactory.getDefaultTextStyle();

  /**
   * Create a legend column
   * @param owner
   */
  public LegendColumn(Legend owner) {
    this.owner = owner;
  }

  /**
   * Retrieve the profile of the legend
   * @return profile
   * @see LegendFrame
   */
  public int getProfile() {
    return owner.profile;
  }

  /**
   * Retrieve the background color
   */
  public Color getBackground() {
    return owner.background;
  }

  public Color getBorderColor() {
    return owner.borderColor;
  }

  public Rectangle2D getMBR() {
    return mbr;
  }

  public int getBorderWidth() {
    return owner.borderWidth;
  }

  public Color getTextColor() {
    return owner.textColor;
  }

  public LegendEntry setTitle(String title) {
        LegendEntry le = new LegendEntry(title);
        le.setProfile(owner.profile);
        le.setBackground(owner.background);
        le.setFontFamily(owner.fontFamily);
        items.add(le);
        return le;
  }

  /**
   * Only the profile is copied from the owner; the entry keeps its own background and font family.
   */
  public void addEntry(LegendEntry le) {
    le.setProfile(owner.profile);
    items.add(le);
  }


  public LegendEntry addStyle(String styleName, String shortDesc) {
    LegendEntry le = new LegendEntry(styleName, shortDesc);
    le.setProfile(owner.profile);
    le.setFontFamily(owner.fontFamily);
    le.setBackground(owner.background);
    items.addElement(le);
    return le;
  }

  public LegendEntry addStyleWithCustomDimension(String styleName, String shortDesc, int usrWidth, int usrHeight) {
    LegendEntry le = new LegendEntry(styleName, shortDesc);
    le.setProfile(owner.profile);
    // Values of zero or less leave the entry at its profile or style size, since LegendEntry only
    // honours positive user dimensions.
    le.setUserSpcifiedDimensioin(usrWidth, usrHeight);
    le.setFontFamily(owner.fontFamily);
    le.setBackground(owner.background);
    items.addElement(le);
    return le;
  }

  public void addSeparator() {
    LegendEntry le = new LegendEntry();
    le.setProfile(owner.profile);
    le.setBackground(owner.background);
    items.addElement(le);

  }

  public void deleteAllEntries() {
    items.removeAllElements();
  }

  public int getNumEntries() {
    return items.size();
  }

  /**
   * The empty case returns before mbr is set, so mbr stays null for a column with no entries;
   * paint returns early in that case too.
   */
  public void prepare(VisContext vc) {
    LegendEntry item = null;
    int sz = items.size();
    if (sz == 0) return;
    
    for( int i=0; i<items.size(); i++) {
      item = (LegendEntry)items.get(i);
      // Restamping the profile resets each entry's cached width and height to the profile's image
      // size before the entry's prepare enlarges them.
      item.setProfile(owner.profile);
      item.prepare(vc);
    }
    mbr = getMaxTextBounds();
  }

  /**
   * Destroy the graphic resources associated with the frame (such as images).
   * It should be called when the frame is no longer necessary (typically at the end of a rendering request).
   *
   */
  public void destroy() {
    if( items == null ) return;
    LegendEntry item = null;
    for( int i=0; i<items.size(); i++) {
      item = (LegendEntry)items.get(i);
      item.destroy();
    }
  }

  /**
   * sx, sy is the column's top-left corner; all drawing happens in a space translated there, and
   * the finally block restores it.
   */
  public void paint (Graphics2D g2, int sx, int sy) {
    int sz = items.size();
    if (sz == 0) return;
    String g2name = g2.toString();
    AttributedCharacterIterator iter = null;
    Color background = owner.background;
    Color textColor = owner.textColor;

    // Fill in background color
    if (background != null) {
      g2.setColor(background);
      // mbr comes from prepare, so paint needs a prepared column here.
      g2.fillRect(sx, sy, (int)mbr.getWidth(), (int)mbr.getHeight());
    }

    g2.translate(sx, sy);
    g2.setColor(textColor);
    // Running y offset of the next entry, starting 3 pixels below the top edge and advanced by
    // each entry's preferred height.
    int height = 3;
    LegendEntry item = null;
    try {
      for (int i = 0; i < items.size(); i++) {
        item = (LegendEntry) items.get(i);
        int pheight = item.getPreferredHeight();
        // Graphics whose description names XDOGraphics2D get the style applied directly instead of
        // through the image embedded in the attributed string; titles, separators and entries
        // without a style always take the text path.
        if (g2name.indexOf("XDOGraphics2D") >= 0 && item.getType() != LegendEntry.ITEM_TYPE_SEPARATOR &&
            item.getType() != LegendEntry.ITEM_TYPE_TITLE &&
            item.getStyle() != null) {
          // Apply styles to the final output
          Font f;
          int pwidth = item.getPreferredWidth();

          if (!item.hasAdvancedStyle() ||
              item.getStyle() instanceof PieChartStyle ||
              item.getStyle() instanceof BarChartStyle ||
              item.getStyle() instanceof CollectionStyle) {
            // Simple and chart styles get the profile's fixed image width, or the user width when
            // positive; for profile 1 with no user width pwidth is 40, so the text starts at x 50.
            pwidth = LegendEntry.PROFILE_IMAGE_WIDTH[getProfile()];
            if (item.getUserWidth() > 0)
              pwidth = item.getUserWidth();
          }

          // Indent in pixels, half the text size per space: with one tab (4 spaces) and profile 1
          // text size 13, spaces is 26, so the style box starts at x 28.
          double spaces = ( item.getNumSpaces()*item.getTextSize())/2.0;
          Rectangle2D r = new Rectangle2D.Double(2 + spaces, height, pwidth, pheight);
          StyleModifiers smods = item.getStyle().convertToPixelSize(null);
          item.getStyle().apply(null, g2, r, smods);
          // Draw text
          if ( (item.getText() != null) && (item.getText().trim().length()>0)) {
            f = item.getFont();
            if (f == null) {
              f = new Font("Serif", Font.PLAIN, LegendEntry.PROFILE_TEXT_SIZE[getProfile()]);
            }
            g2.setFont(f);

            Color fg = item.getForeground();
            if (fg == null)
              fg = Color.black;
            g2.setColor(fg);

            // Advanced styles draw a legend as wide as their widest item, so the text is placed
            // past that width rather than past pwidth.
            if (item.hasAdvancedStyle() &&
                !(item.getStyle() instanceof PieChartStyle) &&
                !(item.getStyle() instanceof BarChartStyle) &&
                !(item.getStyle() instanceof CollectionStyle)) {
              // place the text after the widest legend image of the advanced style
              g2.drawString(item.getText(), 10 + ( (AdvancedStyle) item.getStyle()).getMaxLegendWidth(null, item.getTextSize()),
                            height + (int)(pheight / 2.0 + 0.5));
            }
            else {
              g2.drawString(item.getText(), 10 + pwidth, 3 + height + (int)(pheight / 2.0 + 0.5));
            }
          }
          height += pheight;
        }
        else {
          // For non XDOGraphics2D output or Separators, draw text only
          AttributedString as = item.getAttrString();
          if (as != null) {
            iter = as.getIterator();
            height += pheight;
            // The baseline sits halfway down the entry's slot: with height 3 and pheight 23,
            // height becomes 26 and the baseline is at 15.
            g2.drawString(iter, 2, height - pheight / 2);
          }
        }
      }
    }catch (Exception ex){
      // Any failure stops the column partway and keeps the entries already drawn; the finally
      // block still undoes the translation.
      return;
    }finally {
      g2.translate( -sx, -sy);
    }
  }

  public LegendEntry getEntry(int i) {
    // Indexes past the end return null, while a negative index reaches the Vector and throws.
    if (i>=items.size()) return null;
    return (LegendEntry)items.get(i);
  }

  /**
   * Separators add height but no width. Example with profile 1: entries 80 and 120 wide, each 23
   * high, give width 125 (5 padding) and height 46 plus one extra image height of 23, so 69.
   */
  private Rectangle2D getMaxTextBounds() {
    int index = 0;
    int maxW = 0, accuH=0;
    for (int i = 0; i < items.size(); i++) {
      LegendEntry item = (LegendEntry) items.get(i);
      if (item.type == LegendEntry.ITEM_TYPE_SEPARATOR){
        accuH += item.getPreferredHeight();
        continue;
      }

      // getPreferredWidth also stores the width in the entry and measures its attributed string,
      // so it must follow the entry's prepare.
      int width = item.getPreferredWidth();
      int height = item.getPreferredHeight();
      accuH += height;
      if (maxW < width) {
        maxW = width;
      }
    }
    maxW += 5;
    accuH += LegendEntry.PROFILE_IMAGE_HEIGHT[owner.profile];
    return new Rectangle2D.Double(0, 0, maxW, accuH);
  }
}
