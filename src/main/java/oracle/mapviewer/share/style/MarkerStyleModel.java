/*
 * Holds the settings of a marker style and writes them out as an SVG style definition through
 * toXMLString. It builds that output with the svgStart, num, size and escape helpers of StyleModel
 * and the colorEntry helper of StyleUtils. Most setters only store a value. setMarkerSize also
 * sets or clears the forced pixel size, and the two TrueType setters create the TruetypeFont
 * holder on first use. markerType decides which one child element is written, so the vector,
 * image, glyph and SVG fields only reach the output when their type is chosen. clone gives the
 * copy its own TruetypeFont, while the arrays and image bytes stay shared through the shallow
 * Object.clone.
 */
package oracle.mapviewer.share.style;

import java.awt.Color;
import java.awt.Font;

import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;

/**
 * Model of a MARKER style. Marker types: 1 polygon, 2 polyline, 3 circle, 4 rectangle (each
 * drawn from the vector coordinates with the vector fill and stroke), 5 image (from the stored
 * image or a URL), 6 TrueType glyph, 7 embedded SVG. A marker has a size with a unit, an
 * optional label font, color and offset, an anchor point (fractions of its width and height)
 * and a rotation.
 * <p>
 * The definition is an SVG g element of class "marker" whose style holds fill, stroke,
 * stroke-width, width, height, the label's font-family, font-size, font-style, font-weight and
 * font-fill, text-offset-x, text-offset-y and background; it holds one polygon, polyline,
 * circle, rect, image, ttfSymbol or svgSymbol element.
 */
public class MarkerStyleModel extends StyleModel
{
    /**
     * Starts as 1, a polygon. toXMLString writes no child element for values outside 1 to 7.
     */
    private int markerType = 1;
    /**
     * Flat list x0,y0,x1,y1,... read by points() for polygon, polyline and rect. A circle reads
     * only element 0, as its radius.
     */
    private double[] vector = null;
    private Color vectorFillColor = null;
    private Color vectorStrokeColor = null;
    /**
     * -1 means unset, because toXMLString writes stroke-width only for values of 0 or more.
     */
    private float vectorStrokeWidth = -1;

    /**
     * The default is 16 by 16 with a null unit, which size() writes as the bare numbers width:16;
     * and height:16;.
     */
    private double markerWidth = 16;
    private double markerHeight = 16;
    private String markerSizeUnit = null;
    /**
     * 0 means not forced. setMarkerSize fills these from a pixel size.
     */
    private int forcedWidth = 0;
    private int forcedHeight = 0;
    /**
     * Written as max_size_in_px only when above 0.
     */
    private int markerMaxSize = 0;
    private Color backgroundColor = null;

    /**
     * The default anchor is the marker's center.
     */
    private double anchorX = 0.5;
    private double anchorY = 0.5;
    private double rotation = 0;
    /**
     * Rotation origin stored by setOrientation and zeroed by resetOrientation. toXMLString does
     * not write it.
     */
    private double originX = 0;
    private double originY = 0;

    private Font labelFont = null;
    private Color labelFontColor = null;
    /**
     * -1 means no explicit size, so getLabelFontSize falls back to the label font's size.
     */
    private float labelFontSizeValue = -1;
    private String labelFontSizeUnit = null;
    private double labelOffsetSizeX = 0;
    private double labelOffsetSizeY = 0;
    private String labelOffsetUnit = null;

    private byte[] markerImageBinary = null;
    private int markerImageType = 0;
    private String url = null;
    private String urlColumn = null;
    /**
     * Written as the markerType attribute of the image element, not as the marker type number.
     */
    private String urlMarkerImageFormat = null;

    private TruetypeFont truetypeFont = null;
    private int glyphCharCode = 0;

    private String rawSVGString = null;
    private double[] svgNaturalSize = null;

    /**
     * 2 is the MARKER entry of StyleUtils' type table, so getTypeName gives "MARKER".
     */
    public int getType()
    {
        return 2;
    }

    public int getMarkerType()
    {
        return markerType;
    }

    public void setMarkerType(int t)
    {
        markerType = t;
    }

    public double[] getVector()
    {
        return vector;
    }

    public void setVector(double[] v)
    {
        vector = v;
    }

    public Color getVectorFillColor()
    {
        return vectorFillColor;
    }

    public void setVectorFillColor(Color c)
    {
        vectorFillColor = c;
    }

    public Color getVectorStrokeColor()
    {
        return vectorStrokeColor;
    }

    public void setVectorStrokeColor(Color c)
    {
        vectorStrokeColor = c;
    }

    public float getVectorStrokeWidth()
    {
        return vectorStrokeWidth;
    }

    public void setVectorStrokeWidth(float w)
    {
        vectorStrokeWidth = w;
    }

    public SizeDefinition2D getMarkerSize()
    {
        // A new object is built on each call from the stored width, height and unit.
        return new SizeDefinition2D(markerWidth, markerHeight, markerSizeUnit);
    }

    public void setMarkerSize(SizeDefinition2D size)
    {
        // A null size leaves the size, the unit and the forced size unchanged.
        if (size == null)
            return;
        markerWidth = size.getWidth();
        markerHeight = size.getHeight();
        markerSizeUnit = size.getUnit();
        // A size in pixels is the size the marker is drawn at; other units are converted per map.
        if (size.isPixelUnit())
        {
            // The cast truncates, so a size of 16.7 by 9.2 px forces 16 by 9.
            forcedWidth = (int)markerWidth;
            forcedHeight = (int)markerHeight;
        }
        else
        {
            // A non-pixel size clears any earlier forced size, so the unit conversion applies
            // again.
            forcedWidth = 0;
            forcedHeight = 0;
        }
    }

    public double getMarkerWidth()
    {
        return markerWidth;
    }

    /**
     * Unlike setMarkerSize, this leaves the unit and forcedWidth as they are.
     */
    public void setMarkerWidth(double w)
    {
        markerWidth = w;
    }

    public double getMarkerHeight()
    {
        return markerHeight;
    }

    public void setMarkerHeight(double h)
    {
        markerHeight = h;
    }

    public void setMarkerSizeUnit(String unit)
    {
        markerSizeUnit = unit;
    }

    /**
     * Pixel width the marker is drawn at; 0 when not forced.
     */
    public int getForcedWidth()
    {
        return forcedWidth;
    }

    public void setForcedWidth(int w)
    {
        forcedWidth = w;
    }

    public int getForcedHeight()
    {
        return forcedHeight;
    }

    public void setForcedHeight(int h)
    {
        forcedHeight = h;
    }

    /**
     * Largest pixel size the marker may be scaled to; 0 or less for no limit.
     */
    public int getMarkerMaxSize()
    {
        return markerMaxSize;
    }

    public void setMarkerMaxSize(int s)
    {
        markerMaxSize = s;
    }

    public Color getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setBackgroundColor(Color c)
    {
        backgroundColor = c;
    }

    public double getAnchorX()
    {
        return anchorX;
    }

    public void setAnchorX(double x)
    {
        anchorX = x;
    }

    public double getAnchorY()
    {
        return anchorY;
    }

    public void setAnchorY(double y)
    {
        anchorY = y;
    }

    public double[] getAnchorPoint()
    {
        // A new array on each call, so writing into it does not move the anchor.
        return new double[] { anchorX, anchorY };
    }

    public double getRotation()
    {
        return rotation;
    }

    public void setRotation(double r)
    {
        rotation = r;
    }

    /**
     * Rotates the marker by the angle about the given origin; returns the rotation it had.
     */
    public double setOrientation(double originX, double originY, double rotationAngle)
    {
        // The old rotation is read before it is overwritten, so the caller can restore it with a
        // later call.
        double old = rotation;
        this.originX = originX;
        this.originY = originY;
        rotation = rotationAngle;
        return old;
    }

    public void resetOrientation()
    {
        // Clears origin and rotation together. The anchor and size are untouched.
        originX = 0;
        originY = 0;
        rotation = 0;
    }

    public Font getLabelFont()
    {
        return labelFont;
    }

    public void setLabelFont(Font f)
    {
        labelFont = f;
    }

    public Color getLabelFontColor()
    {
        return labelFontColor;
    }

    public void setLabelFontColor(Color c)
    {
        labelFontColor = c;
    }

    public void setLabelFontSizeValue(float v)
    {
        labelFontSizeValue = v;
    }

    public String getLabelFontSizeUnit()
    {
        return labelFontSizeUnit;
    }

    public void setLabelFontSizeUnit(String unit)
    {
        labelFontSizeUnit = unit;
    }

    /**
     * The label font size with its unit; the label font's size when none was given.
     */
    public SizeDefinition getLabelFontSize()
    {
        double v = labelFontSizeValue;
        // With no value set (-1), a label font of size 10 gives 10, and no label font gives 12.
        // The unit stays labelFontSizeUnit even when it is null.
        if (v < 0)
            v = labelFont != null ? labelFont.getSize2D() : 12;
        return new SizeDefinition(v, labelFontSizeUnit);
    }

    public double getLabelOffsetSizeX()
    {
        return labelOffsetSizeX;
    }

    public void setLabelOffsetSizeX(double x)
    {
        labelOffsetSizeX = x;
    }

    public double getLabelOffsetSizeY()
    {
        return labelOffsetSizeY;
    }

    public void setLabelOffsetSizeY(double y)
    {
        labelOffsetSizeY = y;
    }

    public void setLabelOffsetUnit(String unit)
    {
        labelOffsetUnit = unit;
    }

    public SizeDefinition2D getLabelOffsetSize()
    {
        return new SizeDefinition2D(labelOffsetSizeX, labelOffsetSizeY, labelOffsetUnit);
    }

    public int getLabelOffsetX()
    {
        // The cast drops the unit and truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int) labelOffsetSizeX;
    }

    public int getLabelOffsetY()
    {
        return (int) labelOffsetSizeY;
    }

    public byte[] getMarkerImageBinary()
    {
        return markerImageBinary;
    }

    public void setMarkerImageBinary(byte[] data)
    {
        markerImageBinary = data;
    }

    /**
     * 0 GIF, 1 JPEG, other PNG.
     */
    public int getMarkerImageType()
    {
        return markerImageType;
    }

    public void setMarkerImageType(int t)
    {
        markerImageType = t;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrlColumn()
    {
        return urlColumn;
    }

    public void setUrlColumn(String column)
    {
        urlColumn = column;
    }

    public void setUrlMarkerImageFormat(String format)
    {
        urlMarkerImageFormat = format;
    }

    public TruetypeFont getTruetypeFont()
    {
        return truetypeFont;
    }

    public void setTruetypeFont(Font font)
    {
        // The first call names the holder after the font's face name, or null for a null font.
        // Later calls keep the existing name and only replace the font.
        if (truetypeFont == null)
            truetypeFont = new TruetypeFont(font == null ? null : font.getFontName());
        truetypeFont.setFont(font);
    }

    public String getTruetypeFontName()
    {
        return truetypeFont == null ? null : truetypeFont.getName();
    }

    /**
     * Names the font of the glyph; the font itself is loaded later by that name.
     */
    public void setTruetypeFontName(String name)
    {
        // An existing holder keeps its font and is only renamed.
        if (truetypeFont == null)
            truetypeFont = new TruetypeFont(name);
        else
            truetypeFont.setName(name);
    }

    public int getGlyphCharCode()
    {
        return glyphCharCode;
    }

    public void setGlyphCharCode(int code)
    {
        glyphCharCode = code;
    }

    public String getRawSVGString()
    {
        return rawSVGString;
    }

    public void setRawSVGString(String svg)
    {
        rawSVGString = svg;
    }

    public double[] getSVGNaturalSize()
    {
        return svgNaturalSize;
    }

    public void setSVGNaturalSize(double[] size)
    {
        svgNaturalSize = size;
    }

    public Object clone()
    {
        MarkerStyleModel m = (MarkerStyleModel) super.clone();
        // Super.clone copies fields shallowly, so the TruetypeFont is cloned here so that changing
        // the copy's font does not reach this model.
        if (truetypeFont != null)
            m.truetypeFont = (TruetypeFont) truetypeFont.clone();
        return m;
    }

    /**
     * Joins vector as x,y pairs, with a comma inside a pair and a comma plus a space between
     * pairs. For example {0,0,10,5.5} gives "0,0, 10,5.5". A null vector gives "".
     */
    private String points()
    {
        StringBuilder sb = new StringBuilder();
        if (vector != null)
            for (int i = 0; i < vector.length; i++)
            {
                if (i > 0)
                    sb.append(i % 2 == 0 ? ", " : ",");
                sb.append(num(vector[i]));
            }
        return sb.toString();
    }

    public String toXMLString()
    {
        StringBuilder sb = svgStart(getDescription(), "marker");
        // A limit of 0 or less is left out, meaning no limit.
        if (markerMaxSize > 0)
            sb.append(" max_size_in_px=\"").append(markerMaxSize).append("\"");
        sb.append(" style=\"");
        // colorEntry returns "" for a null color, so an unset color adds nothing. A translucent
        // color also adds a name-opacity entry.
        sb.append(StyleUtils.colorEntry("fill", vectorFillColor));
        sb.append(StyleUtils.colorEntry("stroke", vectorStrokeColor));
        if (vectorStrokeWidth >= 0)
            sb.append("stroke-width:").append(num(vectorStrokeWidth)).append(";");
        // Width and height are always written, each followed by the unit or by nothing. For
        // example 16 with "px" gives width:16px;.
        sb.append("width:").append(size(markerWidth, markerSizeUnit)).append(";");
        sb.append("height:").append(size(markerHeight, markerSizeUnit)).append(";");
        // The font entries appear only with a label font. font-size comes from getLabelFontSize,
        // so an unset size writes the font's own size.
        if (labelFont != null)
        {
            sb.append("font-family:").append(escape(labelFont.getFamily())).append(";");
            SizeDefinition fs = getLabelFontSize();
            sb.append("font-size:").append(size(fs.getValue(), fs.getUnit())).append(";");
            sb.append("font-style:").append(labelFont.isItalic() ? "italic" : "normal").append(";");
            sb.append("font-weight:").append(labelFont.isBold() ? "bold" : "normal").append(";");
        }
        // The label color is written even when there is no label font.
        sb.append(StyleUtils.colorEntry("font-fill", labelFontColor));
        // If either offset is nonzero, both are written in the offset unit. Both zero writes
        // neither.
        if (labelOffsetSizeX != 0 || labelOffsetSizeY != 0)
        {
            sb.append("text-offset-x:").append(size(labelOffsetSizeX, labelOffsetUnit)).append(";");
            sb.append("text-offset-y:").append(size(labelOffsetSizeY, labelOffsetUnit)).append(";");
        }
        sb.append(StyleUtils.colorEntry("background", backgroundColor));
        sb.append("\">\n");
        switch (markerType)
        {
        case 1:
            sb.append("<polygon points=\"").append(points()).append("\"/>\n");
            break;
        case 2:
            sb.append("<polyline points=\"").append(points()).append("\"/>\n");
            break;
        case 3:
            // The radius is vector[0]. It is "0" when the vector is null or empty.
            sb.append("<circle r=\"").append(vector != null && vector.length > 0 ? num(vector[0]) : "0").append("\"/>\n");
            break;
        case 4:
            sb.append("<rect points=\"").append(points()).append("\"/>\n");
            break;
        case 5:
            // The image size is written as plain numbers without the size unit.
            sb.append("<image x=\"0\" y=\"0\" width=\"").append(num(markerWidth));
            sb.append("\" height=\"").append(num(markerHeight)).append("\"");
            if (urlMarkerImageFormat != null)
                sb.append(" markerType=\"").append(escape(urlMarkerImageFormat)).append("\"");
            // A null url writes the placeholder name dummy.gif.
            sb.append(" href=\"").append(url != null ? escape(url) : "dummy.gif").append("\"");
            if (urlColumn != null)
                sb.append(" hrefColumn=\"").append(escape(urlColumn)).append("\"");
            sb.append("/>\n");
            break;
        case 6:
            // escape turns a null name into "", so a marker without a glyph font writes
            // fontName="".
            sb.append("<ttfSymbol fontName=\"").append(escape(getTruetypeFontName()));
            sb.append("\" charCode=\"").append(glyphCharCode).append("\"/>\n");
            break;
        case 7:
            // The raw SVG goes through escape, like the other text values, as the text content of
            // svgSymbol. A null string gives an empty element.
            sb.append("<svgSymbol>").append(escape(rawSVGString)).append("</svgSymbol>\n");
            break;
        default:
            break;
        }
        // Closes the g and svg elements that svgStart opened.
        sb.append("</g>\n</svg>");
        return sb.toString();
    }
}
