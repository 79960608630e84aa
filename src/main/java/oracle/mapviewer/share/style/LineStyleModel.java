/*
 * Models a line style as mutable settings and writes them out with toXMLString. It builds that
 * text with the inherited helpers svgStart, num, size and escape and with StyleUtils.colorEntry.
 * Setters store values as given, except setMultipleMarkerPosition, which can also turn multiple
 * markers on, so the order of that call and setMultipleMarker matters. Each size is a number
 * paired with a unit field, and the *Size getters wrap the pair in a new SizeDefinition or
 * SizeDefinition2D. getStyleDependency lists the marker styles this style names, so callers can
 * resolve them.
 */
package oracle.mapviewer.share.style;

import java.awt.BasicStroke;
import java.awt.Color;

import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;

/**
 * Model of a LINE style. A line has an overall width and fill color, optional parallel lines
 * (wings) of their own width, color and dash, an optional center (base) line, optional hash
 * marks, an optional marker along the line (or at its end or all points) and an optional
 * marker pattern repeated along the line. Sizes carry a unit (null for pixels).
 * <p>
 * The definition is an SVG g element of class "line"; its style holds the overall entries
 * (fill, stroke, stroke-width, stroke-linecap, stroke-linejoin, marker-name, marker-position,
 * multiple-marker, marker-width, marker-height) and it holds line elements of class
 * "parallel", "base" and "hashmark" and a marker-pattern element.
 */
public class LineStyleModel extends StyleModel
{
    /**
     * Values for multipleMarkerPosition; setMultipleMarkerPosition and toXMLString compare against
     * them ignoring case.
     */
    public static final String MULTIMARKER_END_POINTS = "END_POINTS";
    public static final String MULTIMARKER_ALL_POINTS = "ALL_POINTS";
    public static final String MULTIMARKER_ALONG_PATH = "ALONG_PATH";

    private boolean cased = false;
    private Color fillColor = null;
    private float lineWidth = 0;
    private String lineWidthUnit = null;
    /**
     * cap and join hold BasicStroke constants; capName and joinName write any value they do not
     * recognise as ROUND.
     */
    private int cap = BasicStroke.CAP_ROUND;
    private int join = BasicStroke.JOIN_ROUND;

    /**
     * Center line settings. When the color is null or the width is 0, toXMLString falls back to
     * fillColor, or to lineWidth with its unit.
     */
    private Color centerLineColor = null;
    private float centerLineWidth = 0;
    private String centerLineWidthUnit = null;
    private float[] centerLineDashPattern = null;
    private String centerLineDashPatternUnit = null;
    private float centerLinePhase = 0;

    /**
     * Wing settings. A parallel element is written only when wingWidth is above 0 or wingColor is
     * set, and wingColor also supplies the overall stroke entry.
     */
    private Color wingColor = null;
    private float wingWidth = 0;
    private String wingWidthUnit = null;
    private float[] wingDashPattern = null;
    private String wingDashPatternUnit = null;
    private float wingPhase = 0;

    private boolean hashMarkEnabled = false;
    private Color hashMarkColor = null;
    /**
     * Hash mark defaults go into the hashmark dash as gap, length and width: 8.5, 3 and 1.
     */
    private float hashMarkGap = 8.5f;
    private float hashMarkLength = 3.0f;
    private float hashMarkWidth = 1.0f;
    private String hashMarkUnit = null;

    private String markerStyleName = null;
    /**
     * Written as a number only when markers run along the path or multipleMarker is false.
     */
    private double markerPosition = 0.75;
    private boolean multipleMarker = false;
    private String multipleMarkerPosition = MULTIMARKER_ALONG_PATH;
    /**
     * -1 means unset; toXMLString writes a marker size only when it is 0 or more.
     */
    private double markerWidth = -1;
    private double markerHeight = -1;
    private String markerSizeUnit = null;

    private float mpStartingOffset = 0;
    private String mpStartingOffsetUnit = null;
    private float mpInterval = 5;
    private String mpIntervalUnit = null;
    /**
     * Null until set; getMpMarkerSize then substitutes -1 by -1 with no unit.
     */
    private SizeDefinition2D mpMarkerSize = null;
    private String[] mpMarkerStyles = null;

    public int getType()
    {
        return 3;
    }

    public boolean isCased()
    {
        return cased;
    }

    public void setCased(boolean b)
    {
        cased = b;
    }

    public Color getFillColor()
    {
        return fillColor;
    }

    public void setFillColor(Color c)
    {
        fillColor = c;
    }

    public float getLineWidth()
    {
        return lineWidth;
    }

    public void setLineWidth(float w)
    {
        lineWidth = w;
    }

    public void setLineWidthUnit(String unit)
    {
        lineWidthUnit = unit;
    }

    public SizeDefinition getLineWidthSize()
    {
        // Builds a new SizeDefinition on each call from the current width and unit.
        return new SizeDefinition(lineWidth, lineWidthUnit);
    }

    public int getCap()
    {
        return cap;
    }

    public void setCap(int c)
    {
        cap = c;
    }

    public int getJoin()
    {
        return join;
    }

    public void setJoin(int j)
    {
        join = j;
    }

    /**
     * Fill color, overall width, end cap and join of the line.
     */
    public void setOverallStyle(Color c, float width, int endCapType, int joinType)
    {
        // Leaves lineWidthUnit alone, so a unit set earlier still applies to the new width.
        fillColor = c;
        lineWidth = width;
        cap = endCapType;
        join = joinType;
    }

    public Color getCenterLineColor()
    {
        return centerLineColor;
    }

    public void setCenterLineColor(Color c)
    {
        centerLineColor = c;
    }

    public float getCenterLineWidth()
    {
        return centerLineWidth;
    }

    public void setCenterLineWidth(float w)
    {
        centerLineWidth = w;
    }

    public void setCenterLineWidthUnit(String unit)
    {
        centerLineWidthUnit = unit;
    }

    public SizeDefinition getCenterLineWidthSize()
    {
        return new SizeDefinition(centerLineWidth, centerLineWidthUnit);
    }

    public float[] getCenterLineDashPattern()
    {
        return centerLineDashPattern;
    }

    public void setCenterLineDashPattern(float[] dash)
    {
        centerLineDashPattern = dash;
    }

    public String getCenterLineDashPatternUnit()
    {
        return centerLineDashPatternUnit;
    }

    public void setCenterLineDashPatternUnit(String unit)
    {
        centerLineDashPatternUnit = unit;
    }

    public float getCenterLinePhase()
    {
        return centerLinePhase;
    }

    public void setCenterLinePhase(float p)
    {
        centerLinePhase = p;
    }

    public void setCenterLineStyle(Color c, float width, float[] dash, float phase)
    {
        // Dash and width units are not touched here; they keep whatever their own setters last
        // stored.
        centerLineColor = c;
        centerLineWidth = width;
        centerLineDashPattern = dash;
        centerLinePhase = phase;
    }

    public Color getWingColor()
    {
        return wingColor;
    }

    public void setWingColor(Color c)
    {
        wingColor = c;
    }

    public float getWingWidth()
    {
        return wingWidth;
    }

    public void setWingWidth(float w)
    {
        wingWidth = w;
    }

    public String getWingWidthUnit()
    {
        return wingWidthUnit;
    }

    public void setWingWidthUnit(String unit)
    {
        wingWidthUnit = unit;
    }

    public SizeDefinition getWingWidthSize()
    {
        return new SizeDefinition(wingWidth, wingWidthUnit);
    }

    public float[] getWingDashPattern()
    {
        return wingDashPattern;
    }

    public void setWingDashPattern(float[] dash)
    {
        wingDashPattern = dash;
    }

    public String getWingDashPatternUnit()
    {
        return wingDashPatternUnit;
    }

    public void setWingDashPatternUnit(String unit)
    {
        wingDashPatternUnit = unit;
    }

    public float getWingPhase()
    {
        return wingPhase;
    }

    public void setWingPhase(float p)
    {
        wingPhase = p;
    }

    public void setWingLineStyle(Color c, float width, float[] dash, float phase)
    {
        // As with the center line, wingWidthUnit and wingDashPatternUnit keep their earlier
        // values.
        wingColor = c;
        wingWidth = width;
        wingDashPattern = dash;
        wingPhase = phase;
    }

    public boolean isHashMarkEnabled()
    {
        return hashMarkEnabled;
    }

    public void setHashMarkEnabled(boolean b)
    {
        hashMarkEnabled = b;
    }

    public Color getHashMarkColor()
    {
        return hashMarkColor;
    }

    public void setHashMarkColor(Color c)
    {
        hashMarkColor = c;
    }

    public float getHashMarkGap()
    {
        return hashMarkGap;
    }

    public void setHashMarkGap(float g)
    {
        hashMarkGap = g;
    }

    public float getHashMarkLength()
    {
        return hashMarkLength;
    }

    public void setHashMarkLength(float l)
    {
        hashMarkLength = l;
    }

    public float getHashMarkWidth()
    {
        return hashMarkWidth;
    }

    public void setHashMarkWidth(float w)
    {
        hashMarkWidth = w;
    }

    public String getHashMarkUnit()
    {
        return hashMarkUnit;
    }

    public void setHashMarkUnit(String unit)
    {
        hashMarkUnit = unit;
    }

    /**
     * Turns hash marks on with the given color, mark width, mark length and gap.
     */
    public void setHashMarkStyle(Color c, float width, float length, float gap)
    {
        // Always enables hash marks; only setHashMarkEnabled(false) turns them off. hashMarkUnit
        // is left as it was.
        hashMarkEnabled = true;
        hashMarkColor = c;
        hashMarkWidth = width;
        hashMarkLength = length;
        hashMarkGap = gap;
    }

    public String getMarkerStyleName()
    {
        return markerStyleName;
    }

    public void setMarkerStyleName(String name)
    {
        markerStyleName = name;
    }

    public double getMarkerPosition()
    {
        return markerPosition;
    }

    public void setMarkerPosition(double p)
    {
        markerPosition = p;
    }

    public boolean isMultipleMarker()
    {
        return multipleMarker;
    }

    public void setMultipleMarker(boolean b)
    {
        multipleMarker = b;
    }

    public String getMultipleMarkerPosition()
    {
        return multipleMarkerPosition;
    }

    /**
     * END_POINTS and ALL_POINTS put a marker at several points, so they also turn multiple
     * markers on.
     */
    public void setMultipleMarkerPosition(String pos)
    {
        multipleMarkerPosition = pos;
        // Only these two values set the flag. ALONG_PATH, null or any other value leaves
        // multipleMarker as it was, and nothing here clears it.
        if (MULTIMARKER_END_POINTS.equalsIgnoreCase(pos) || MULTIMARKER_ALL_POINTS.equalsIgnoreCase(pos))
            multipleMarker = true;
    }

    public double getMarkerWidth()
    {
        return markerWidth;
    }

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

    public String getMarkerSizeUnit()
    {
        return markerSizeUnit;
    }

    public void setMarkerSizeUnit(String unit)
    {
        markerSizeUnit = unit;
    }

    public SizeDefinition2D getMarkerSize2DDef()
    {
        // Width and height share the single markerSizeUnit.
        return new SizeDefinition2D(markerWidth, markerHeight, markerSizeUnit);
    }

    public float getMpStartingOffset()
    {
        return mpStartingOffset;
    }

    public void setMpStartingOffset(float o)
    {
        mpStartingOffset = o;
    }

    public void setMpStartingOffsetUnit(String unit)
    {
        mpStartingOffsetUnit = unit;
    }

    public SizeDefinition getMpStartingOffsetSize()
    {
        return new SizeDefinition(mpStartingOffset, mpStartingOffsetUnit);
    }

    public float getMpInterval()
    {
        return mpInterval;
    }

    public void setMpInterval(float i)
    {
        mpInterval = i;
    }

    public void setMpIntervalUnit(String unit)
    {
        mpIntervalUnit = unit;
    }

    public SizeDefinition getMpIntervalSize()
    {
        return new SizeDefinition(mpInterval, mpIntervalUnit);
    }

    /**
     * Width and height of the pattern markers; -1 for unset.
     */
    public SizeDefinition2D getMpMarkerSize()
    {
        // When no size has been set, each call builds a new default, so the three getMpMarker*
        // getters each build their own.
        return mpMarkerSize != null ? mpMarkerSize : new SizeDefinition2D(-1, -1, null);
    }

    public void setMpMarkerSize(SizeDefinition2D size)
    {
        mpMarkerSize = size;
    }

    public double getMpMarkerWidth()
    {
        return getMpMarkerSize().getWidth();
    }

    public double getMpMarkerHeight()
    {
        return getMpMarkerSize().getHeight();
    }

    public String getMpMarkerUnit()
    {
        return getMpMarkerSize().getUnit();
    }

    public String[] getMpMarkerStyles()
    {
        return mpMarkerStyles;
    }

    public void setMpMarkerStyles(String[] names)
    {
        mpMarkerStyles = names;
    }

    public String[] getStyleDependency()
    {
        // Counts the marker style plus every pattern style. For example, one marker style and two
        // pattern styles give n = 3 and the array [marker, p1, p2]; with none the method returns
        // null, not an empty array. Duplicates and null entries are copied as they are.
        int n = (markerStyleName != null ? 1 : 0) + (mpMarkerStyles != null ? mpMarkerStyles.length : 0);
        if (n == 0)
            return null;
        String[] deps = new String[n];
        int i = 0;
        if (markerStyleName != null)
            deps[i++] = markerStyleName;
        if (mpMarkerStyles != null)
            for (String s : mpMarkerStyles)
                deps[i++] = s;
        return deps;
    }

    /**
     * Joins the sized entries with commas, all in the same unit. For example, {4, 2} gives size(4,
     * unit) + "," + size(2, unit). The array must be non-null; each caller checks it first.
     */
    private static String dash(float[] d, String unit)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(size(d[i], unit));
        }
        return sb.toString();
    }

    private static String capName(int c)
    {
        // BUTT and SQUARE map to their names; CAP_ROUND and any unknown value give ROUND.
        return c == BasicStroke.CAP_BUTT ? "BUTT" : c == BasicStroke.CAP_SQUARE ? "SQUARE" : "ROUND";
    }

    private static String joinName(int j)
    {
        return j == BasicStroke.JOIN_BEVEL ? "BEVEL" : j == BasicStroke.JOIN_MITER ? "MITER" : "ROUND";
    }

    public String toXMLString()
    {
        StringBuilder sb = svgStart(getDescription(), "line");
        // The cased attribute is written only when true; its absence stands for false.
        if (cased)
            sb.append(" cased=\"true\"");
        sb.append(" style=\"");
        sb.append(StyleUtils.colorEntry("fill", fillColor));
        // The overall stroke color comes from wingColor, not from a separate field.
        sb.append(StyleUtils.colorEntry("stroke", wingColor));
        sb.append("stroke-width:").append(size(lineWidth, lineWidthUnit)).append(";");
        sb.append("stroke-linecap:").append(capName(cap)).append(";");
        sb.append("stroke-linejoin:").append(joinName(join)).append(";");
        // Every marker entry depends on a marker style being named; without one, position and size
        // settings are dropped from the output.
        if (markerStyleName != null)
        {
            sb.append("marker-name:").append(escape(markerStyleName)).append(";");
            // With multipleMarker true and END_POINTS, this writes "marker-position:END_POINTS"
            // and no multiple-marker entry. With ALONG_PATH, or with multipleMarker false, it
            // writes the numeric position, 0.75 by default, plus "multiple-marker:true" or
            // "false".
            if (multipleMarker && !MULTIMARKER_ALONG_PATH.equalsIgnoreCase(multipleMarkerPosition))
                sb.append("marker-position:").append(multipleMarkerPosition).append(";");
            else
            {
                sb.append("marker-position:").append(num(markerPosition)).append(";");
                sb.append("multiple-marker:").append(multipleMarker).append(";");
            }
            if (markerWidth >= 0)
                sb.append("marker-width:").append(size(markerWidth, markerSizeUnit)).append(";");
            if (markerHeight >= 0)
                sb.append("marker-height:").append(size(markerHeight, markerSizeUnit)).append(";");
        }
        sb.append("\">\n");
        // Computed once because it decides both the parallel element and whether the base line is
        // forced.
        boolean hasWing = wingWidth > 0 || wingColor != null;
        if (hasWing)
        {
            sb.append("<line class=\"parallel\" style=\"");
            sb.append(StyleUtils.colorEntry("fill", wingColor));
            sb.append("stroke-width:").append(size(wingWidth, wingWidthUnit)).append(";\"");
            if (wingDashPattern != null && wingDashPattern.length > 0)
                sb.append(" dash=\"").append(dash(wingDashPattern, wingDashPatternUnit)).append("\"");
            if (wingPhase != 0)
                sb.append(" phase=\"").append(num(wingPhase)).append("\"");
            sb.append("/>\n");
        }
        // A base line is also written when there is neither a wing nor hash marks, so a plain line
        // still gets one element. For example, a fresh model writes a base line using fillColor
        // and width 0.
        if (centerLineColor != null || centerLineWidth > 0 || (!hasWing && !hashMarkEnabled))
        {
            Color c = centerLineColor != null ? centerLineColor : fillColor;
            float w = centerLineWidth > 0 ? centerLineWidth : lineWidth;
            // The unit follows whichever width was chosen: with centerLineWidth 0, lineWidthUnit
            // is used even if centerLineWidthUnit is set.
            String u = centerLineWidth > 0 ? centerLineWidthUnit : lineWidthUnit;
            sb.append("<line class=\"base\" style=\"");
            sb.append(StyleUtils.colorEntry("fill", c));
            sb.append("stroke-width:").append(size(w, u)).append(";\"");
            if (centerLineDashPattern != null && centerLineDashPattern.length > 0)
                sb.append(" dash=\"").append(dash(centerLineDashPattern, centerLineDashPatternUnit)).append("\"");
            if (centerLinePhase != 0)
                sb.append(" phase=\"").append(num(centerLinePhase)).append("\"");
            sb.append("/>\n");
        }
        if (hashMarkEnabled)
        {
            sb.append("<line class=\"hashmark\" style=\"");
            sb.append(StyleUtils.colorEntry("fill", hashMarkColor));
            // The hash mark dash is written as gap, length and width, all in hashMarkUnit; with
            // the defaults that is 8.5, 3 and 1 sized with that unit.
            sb.append("\" dash=\"").append(dash(new float[] { hashMarkGap, hashMarkLength, hashMarkWidth }, hashMarkUnit));
            sb.append("\"/>\n");
        }
        // The marker pattern is written only when at least one style is listed. Offset and
        // interval are always included, 0 and 5 by default.
        if (mpMarkerStyles != null && mpMarkerStyles.length > 0)
        {
            sb.append("<marker-pattern offset=\"").append(size(mpStartingOffset, mpStartingOffsetUnit));
            sb.append("\" interval=\"").append(size(mpInterval, mpIntervalUnit)).append("\"");
            SizeDefinition2D mps = getMpMarkerSize();
            // Unset sizes (-1) are left out; width and height share the pattern size's unit.
            if (mps.getWidth() >= 0)
                sb.append(" width=\"").append(size(mps.getWidth(), mps.getUnit())).append("\"");
            if (mps.getHeight() >= 0)
                sb.append(" height=\"").append(size(mps.getHeight(), mps.getUnit())).append("\"");
            sb.append(">\n");
            // Each style name is escaped and written in list order, one marker element per name.
            for (String m : mpMarkerStyles)
                sb.append("<marker>").append(escape(m)).append("</marker>\n");
            sb.append("</marker-pattern>\n");
        }
        // Closes the g and svg elements opened by svgStart, after all child elements have been
        // written.
        sb.append("</g>\n</svg>");
        return sb.toString();
    }
}
