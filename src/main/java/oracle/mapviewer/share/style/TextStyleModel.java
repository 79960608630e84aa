/*
 * Holds the settings of a text (label) style and writes them through toXMLString as an SVG
 * definition. That output has g attributes, a style string and optional opoint and text-along-path
 * children. The font size is stored as a value and a unit. A negative value falls back to the
 * font's own size, and the minimum size shares the same unit. Labeling hints live in a
 * LabelingHints map. toXMLString reads its multiline text-align key and its point and line
 * alignment keys. clone gives the copy its own map, while font and colors stay shared.
 */
package oracle.mapviewer.share.style;

import java.awt.Color;
import java.awt.Font;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;

/**
 * Model of a TEXT style: font (or an embedded TrueType font by name), font size and minimum
 * size with a unit, color, background, halo ("float") width and color, text decoration,
 * spacing and wrapping, and labeling hints for points and paths.
 * <p>
 * The definition is an SVG g element of class "TEXT"; its attributes hold float-width,
 * float-color, float-color-opacity, sticky, embedded-ttf, auto-wrap, wrapping-width,
 * honor-newline, letter-spacing and multiline-spacing, its style the font entries, fill,
 * background, text-align and text-decoration; optional opoint and text-along-path elements
 * hold the labeling hints.
 */
public class TextStyleModel extends StyleModel
{
    public static final String TEXT_DECORATION_NONE = "none";
    public static final String TEXT_DECORATION_UNDERLINE = "underline";
    public static final String TEXT_DECORATION_OVERLINE = "overline";
    public static final String TEXT_DECORATION_LINETHROUGH = "line-through";

    /**
     * A single shared SansSerif 12 font. It is returned by getDefaultFont and used by toXMLString
     * whenever font is null.
     */
    private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 12);

    /**
     * setFont may store null, but deriveFont needs a non-null font.
     */
    private Font font = DEFAULT_FONT;
    /**
     * When set, this name replaces the font family in font-family, and embedded-ttf="true" is
     * added.
     */
    private String embeddedTTFont = null;
    /** Negative: the font's own size. */
    private float fontSizeValue = -1;
    private String fontSizeUnit = null;
    /**
     * -1 means no minimum. It is written only when 0 or more, in fontSizeUnit.
     */
    private float minFontSize = -1;
    private Color color = Color.black;
    private Color background = null;

    /**
     * -1 means no halo. The float attributes are written only for widths above 0.
     */
    private float haloWidth = -1;
    private String haloWidthUnit = null;
    private Color haloColor = Color.white;

    /**
     * Any case of "none", or null, writes no text-decoration entry.
     */
    private String textDecoration = TEXT_DECORATION_NONE;
    private float letterSpacing = 0;
    private float multilineSpacing = 0;
    private boolean autoTextWrap = false;
    /**
     * Written only together with auto-wrap="true".
     */
    private int wrappingWidth = 0;
    private boolean honorNewline = false;
    private boolean sticky = false;

    private boolean smartPathFollowing = false;
    private boolean straightLineLabeling = false;
    /**
     * A nonzero offset alone is enough to write a text-along-path element.
     */
    private int pathLabelingOffset = 0;
    private boolean applyOPointsHintsToSimplePoints = false;
    private LabelingHints labelingHints = new LabelingHints();

    /**
     * 5 is the TEXT entry of StyleUtils' type table.
     */
    public int getType()
    {
        return 5;
    }

    public static Font getDefaultFont()
    {
        return DEFAULT_FONT;
    }

    public Font getFont()
    {
        return font;
    }

    public void setFont(Font f)
    {
        font = f;
    }

    /**
     * The font at the given size.
     */
    public Font deriveFont(int size)
    {
        // Returns a new font at that size, for example 14 for 14. The stored font keeps its size.
        return font.deriveFont((float) size);
    }

    public String getEmbeddedTTFont()
    {
        return embeddedTTFont;
    }

    public void setEmbeddedTTFont(String name)
    {
        embeddedTTFont = name;
    }

    public float getFontSizeValue()
    {
        // With no value set (-1) and a 10-point font, this gives 10. With a null font it gives 12.
        if (fontSizeValue >= 0)
            return fontSizeValue;
        return font != null ? font.getSize2D() : 12;
    }

    /**
     * Sets only the value. The unit stays as it was.
     */
    public void setFontSizeValue(int size)
    {
        fontSizeValue = size;
    }

    public void setFontSizeUnit(String unit)
    {
        fontSizeUnit = unit;
    }

    public void setFontSize(float size, String unit)
    {
        fontSizeValue = size;
        fontSizeUnit = unit;
    }

    /**
     * Font size (width) and minimum font size (height, -1 for none) with their unit.
     */
    public SizeDefinition2D getFontSizes()
    {
        return new SizeDefinition2D(getFontSizeValue(), minFontSize, fontSizeUnit);
    }

    public void setFontSizes(SizeDefinition2D sizes)
    {
        // Replaces all three values, so sizes must not be null. A negative width brings back the
        // font-size fallback, and a negative height means no minimum.
        fontSizeValue = (float) sizes.getWidth();
        minFontSize = (float) sizes.getHeight();
        fontSizeUnit = sizes.getUnit();
    }

    public float getMinFontSize()
    {
        return minFontSize;
    }

    public void setMinFontSize(float size)
    {
        minFontSize = size;
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color c)
    {
        color = c;
    }

    public Color getBackground()
    {
        return background;
    }

    public void setBackground(Color c)
    {
        background = c;
    }

    public float getHaloWidth()
    {
        return haloWidth;
    }

    public void setHaloWidth(float w)
    {
        haloWidth = w;
    }

    public void setHaloWidthUnit(String unit)
    {
        haloWidthUnit = unit;
    }

    public SizeDefinition getHaloSize()
    {
        // Returns -1 with the unit when no halo is set. Check haloEnabled before using it.
        return new SizeDefinition(haloWidth, haloWidthUnit);
    }

    public Color getHaloColor()
    {
        return haloColor;
    }

    public void setHaloColor(Color c)
    {
        haloColor = c;
    }

    public void setHalo(float width, Color c)
    {
        // The halo unit is left as it was.
        haloWidth = width;
        haloColor = c;
    }

    public boolean haloEnabled()
    {
        // Width 2 with a null color gives false, and width 0 with any color gives false.
        return haloWidth > 0 && haloColor != null;
    }

    public String getTextDecoration()
    {
        return textDecoration;
    }

    public void setTextDecoration(String decoration)
    {
        textDecoration = decoration;
    }

    public float getLetterSpacing()
    {
        return letterSpacing;
    }

    public void setLetterSpacing(float s)
    {
        letterSpacing = s;
    }

    public float getMultilineSpacing()
    {
        return multilineSpacing;
    }

    public void setMultilineSpacing(float s)
    {
        multilineSpacing = s;
    }

    public boolean isAutoTextWrap()
    {
        return autoTextWrap;
    }

    public void setAutoTextWrap(boolean b)
    {
        autoTextWrap = b;
    }

    public int getWrappingWidth()
    {
        return wrappingWidth;
    }

    public void setWrappingWidth(int w)
    {
        wrappingWidth = w;
    }

    public boolean isHonorNewline()
    {
        return honorNewline;
    }

    public void setHonorNewline(boolean b)
    {
        honorNewline = b;
    }

    public boolean isSticky()
    {
        return sticky;
    }

    public void setSticky(boolean b)
    {
        sticky = b;
    }

    public boolean isSmartPathFollowing()
    {
        return smartPathFollowing;
    }

    public void setSmartPathFollowing(boolean b)
    {
        smartPathFollowing = b;
    }

    public boolean isStraightLineLabeling()
    {
        return straightLineLabeling;
    }

    public void setStraightLineLabeling(boolean b)
    {
        straightLineLabeling = b;
    }

    public int getPathLabelingOffset()
    {
        return pathLabelingOffset;
    }

    public void setPathLabelingOffset(int offset)
    {
        pathLabelingOffset = offset;
    }

    public boolean getApplyOPointsHintsToSimplePoints()
    {
        return applyOPointsHintsToSimplePoints;
    }

    public void setApplyOPointsHintsToSimplePoints(boolean b)
    {
        applyOPointsHintsToSimplePoints = b;
    }

    public LabelingHints getLabelingHints()
    {
        return labelingHints;
    }

    public Object getLabelingHint(Object key)
    {
        return labelingHints.get(key);
    }

    public void setLabelingHint(Object key, Object value)
    {
        labelingHints.put(key, value);
    }

    public Object clone()
    {
        TextStyleModel m = (TextStyleModel) super.clone();
        // The hint map is cloned so that hints set on the copy do not change this model.
        m.labelingHints = (LabelingHints) labelingHints.clone();
        return m;
    }

    public String toXMLString()
    {
        StringBuilder sb = svgStart(getDescription(), "TEXT");
        if (haloWidth > 0)
        {
            sb.append(" float-width=\"").append(size(haloWidth, haloWidthUnit)).append("\"");
            if (haloColor != null)
            {
                // The halo color is written as #RRGGBB without alpha. Its alpha goes to
                // float-color-opacity as 0 to 255, for example 128.
                sb.append(" float-color=\"").append(StyleUtils.getHexidecimalString(haloColor)).append("\"");
                if (haloColor.getAlpha() != 255)
                    sb.append(" float-color-opacity=\"").append(haloColor.getAlpha()).append("\"");
            }
        }
        if (sticky)
            sb.append(" sticky=\"true\"");
        if (embeddedTTFont != null)
            sb.append(" embedded-ttf=\"true\"");
        // wrapping-width is written only together with auto-wrap.
        if (autoTextWrap)
            sb.append(" auto-wrap=\"true\" wrapping-width=\"").append(wrappingWidth).append("\"");
        if (honorNewline)
            sb.append(" honor-newline=\"true\"");
        if (letterSpacing != 0)
            sb.append(" letter-spacing=\"").append(num(letterSpacing)).append("\"");
        if (multilineSpacing != 0)
            sb.append(" multiline-spacing=\"").append(num(multilineSpacing)).append("\"");
        sb.append(" style=\"");
        // A null font falls back to DEFAULT_FONT for style, family and weight.
        Font f = font != null ? font : DEFAULT_FONT;
        sb.append("font-style:").append(f.isItalic() ? "italic" : "normal").append(";");
        sb.append("font-family:").append(escape(embeddedTTFont != null ? embeddedTTFont : f.getFamily())).append(";");
        // With no size set, a 12-point font and a null unit, this writes font-size:12;.
        sb.append("font-size:").append(size(getFontSizeValue(), fontSizeUnit)).append(";");
        // The minimum size uses the same unit as the font size.
        if (minFontSize >= 0)
            sb.append("min-font-size:").append(size(minFontSize, fontSizeUnit)).append(";");
        sb.append("font-weight:").append(f.isBold() ? "bold" : "normal").append(";");
        sb.append(StyleUtils.colorEntry("fill", color));
        sb.append(StyleUtils.colorEntry("background", background));
        // The hint value is written through its toString, without escaping.
        Object ta = labelingHints.get(LabelingHints.KEY_MULTILINE_TEXT_ALIGN);
        if (ta != null)
            sb.append("text-align:").append(ta).append(";");
        if (textDecoration != null && !TEXT_DECORATION_NONE.equalsIgnoreCase(textDecoration))
            sb.append("text-decoration:").append(textDecoration).append(";");
        sb.append("\">\n");
        Object oh = labelingHints.get(LabelingHints.KEY_OPOINT_HALIGN);
        Object ov = labelingHints.get(LabelingHints.KEY_OPOINT_VALIGN);
        // An opoint element is written if either point alignment hint is set or the simple-points
        // flag is on.
        if (oh != null || ov != null || applyOPointsHintsToSimplePoints)
        {
            sb.append("<opoint");
            if (oh != null)
                sb.append(" halign=\"").append(oh).append("\"");
            if (ov != null)
                sb.append(" valign=\"").append(ov).append("\"");
            if (applyOPointsHintsToSimplePoints)
                sb.append(" apply-to-simple-points=\"true\"");
            sb.append("/>\n");
        }
        Object lh = labelingHints.get(LabelingHints.KEY_LINE_HALIGN);
        Object lv = labelingHints.get(LabelingHints.KEY_LINE_VALIGN);
        if (lh != null || lv != null || smartPathFollowing || straightLineLabeling || pathLabelingOffset != 0)
        {
            sb.append("<text-along-path");
            if (lh != null)
                sb.append(" halign=\"").append(lh).append("\"");
            if (lv != null)
                sb.append(" valign=\"").append(lv).append("\"");
            if (smartPathFollowing)
                sb.append(" smart-path-following=\"true\"");
            if (straightLineLabeling)
                sb.append(" straight-line-labeling=\"true\"");
            // Always written inside text-along-path, even when 0.
            sb.append(" path-label-offset=\"").append(pathLabelingOffset).append("\"");
            sb.append("/>\n");
        }
        // Closes the g and svg elements that svgStart opened.
        sb.append("</g>\n</svg>");
        return sb.toString();
    }
}
