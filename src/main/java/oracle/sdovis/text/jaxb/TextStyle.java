/*
 * JAXB binding of the textStyle element. Each attribute maps to a field that stays null when the
 * XML omits it, and each getter except getFontFamily substitutes a default for null. Numeric
 * attributes use boxed Float fields so that a missing attribute can be told apart from an explicit
 * zero. The setters take primitives, so once a value is set it cannot be cleared back to its
 * default through them.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Font and paint attributes of annotation text. Attributes left out of the XML read as their
 * defaults: font size 12, weight, style, spacings "normal", no decoration, fill and stroke
 * "black", opacities 1 and stroke width 1.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class TextStyle
{
    @XmlAttribute
    protected String fontFamily;
    @XmlAttribute
    protected Float fontSize;
    @XmlAttribute
    protected FontStyle fontStyle;
    @XmlAttribute
    protected String fontWeight;
    @XmlAttribute
    protected TextDecoration textDecoration;
    @XmlAttribute
    protected String letterSpacing;
    @XmlAttribute
    protected String wordSpacing;
    @XmlAttribute
    protected String fill;
    @XmlAttribute
    protected Float fillOpacity;
    @XmlAttribute
    protected String stroke;
    @XmlAttribute
    protected Float strokeWidth;
    @XmlAttribute
    protected Float strokeOpacity;

    public String getFontFamily()
    {
        return fontFamily;
    }

    public void setFontFamily(String value)
    {
        fontFamily = value;
    }

    public float getFontSize()
    {
        // Unboxes only when the value is set. For example, no fontSize gives 12.0, and
        // fontSize="9" gives 9.0.
        return fontSize == null ? 12.0f : fontSize.floatValue();
    }

    public void setFontSize(float value)
    {
        // Autoboxing always stores a non-null Float, so after any call the default no longer
        // applies.
        fontSize = value;
    }

    public FontStyle getFontStyle()
    {
        return fontStyle == null ? FontStyle.NORMAL : fontStyle;
    }

    public void setFontStyle(FontStyle value)
    {
        fontStyle = value;
    }

    public String getFontWeight()
    {
        return fontWeight == null ? "normal" : fontWeight;
    }

    public void setFontWeight(String value)
    {
        fontWeight = value;
    }

    public TextDecoration getTextDecoration()
    {
        return textDecoration == null ? TextDecoration.NONE : textDecoration;
    }

    public void setTextDecoration(TextDecoration value)
    {
        textDecoration = value;
    }

    public String getLetterSpacing()
    {
        return letterSpacing == null ? "normal" : letterSpacing;
    }

    public void setLetterSpacing(String value)
    {
        letterSpacing = value;
    }

    public String getWordSpacing()
    {
        return wordSpacing == null ? "normal" : wordSpacing;
    }

    public void setWordSpacing(String value)
    {
        wordSpacing = value;
    }

    /**
     * Colour strings are returned exactly as written; nothing here parses or checks them.
     */
    public String getFill()
    {
        return fill == null ? "black" : fill;
    }

    public void setFill(String value)
    {
        fill = value;
    }

    public float getFillOpacity()
    {
        return fillOpacity == null ? 1.0f : fillOpacity.floatValue();
    }

    public void setFillOpacity(float value)
    {
        fillOpacity = value;
    }

    public String getStroke()
    {
        return stroke == null ? "black" : stroke;
    }

    public void setStroke(String value)
    {
        stroke = value;
    }

    public float getStrokeWidth()
    {
        // A missing strokeWidth reads as 1.0, the same as the opacities.
        return strokeWidth == null ? 1.0f : strokeWidth.floatValue();
    }

    public void setStrokeWidth(float value)
    {
        strokeWidth = value;
    }

    public float getStrokeOpacity()
    {
        return strokeOpacity == null ? 1.0f : strokeOpacity.floatValue();
    }

    public void setStrokeOpacity(float value)
    {
        strokeOpacity = value;
    }
}
