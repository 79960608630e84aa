package oracle.mapviewer.share.style;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import oracle.mapviewer.share.SizeDefinition;

/**
 * Helpers shared by the style models and the style classes: style type codes and names, colors
 * in style strings ("name:value;name:value"), and number formatting.
 */
public class StyleUtils
{
    private static final String[] TYPE_NAMES =
        { null, "COLOR", "MARKER", "LINE", "AREA", "TEXT", "TTF", null, null, "ADVANCED" };

    /**
     * Type code of a style type name (COLOR 1, MARKER 2, LINE 3, AREA 4, TEXT 5, TTF 6,
     * ADVANCED 9); -1 for an unknown name.
     */
    public static int getTypeCodeFromName(String name)
    {
        if (name == null)
            return -1;
        for (int i = 0; i < TYPE_NAMES.length; i++)
            if (TYPE_NAMES[i] != null && TYPE_NAMES[i].equalsIgnoreCase(name.trim()))
                return i;
        return -1;
    }

    /**
     * Type name of a style type code; null for an unknown code.
     */
    public static String getTypeNameFromCode(int code)
    {
        if (code < 0 || code >= TYPE_NAMES.length)
            return null;
        return TYPE_NAMES[code];
    }

    /**
     * Value of the entry "name:value" in a style string whose entries are separated by ';';
     * null when absent.
     */
    public static String getNamedString(String style, String name)
    {
        if (style == null || name == null)
            return null;
        String[] entries = style.split(";");
        for (String e : entries)
        {
            int idx = e.indexOf(':');
            if (idx < 0)
                continue;
            if (e.substring(0, idx).trim().equalsIgnoreCase(name))
                return e.substring(idx + 1).trim();
        }
        return null;
    }

    /**
     * Color of the entry "name" in a style string; an entry "name-opacity" (0 to 255, or a
     * fraction of 1) sets its alpha. Null when absent or unreadable.
     */
    public static Color getColor(String name, String style)
    {
        Color c = getColor(getNamedString(style, name));
        if (c == null)
            return null;
        String op = getNamedString(style, name + "-opacity");
        if (op != null && op.length() > 0)
        {
            try
            {
                int alpha;
                if (op.indexOf('.') >= 0)
                    alpha = (int) Math.round(Double.parseDouble(op) * 255);
                else
                    alpha = Integer.parseInt(op);
                alpha = Math.max(0, Math.min(255, alpha));
                c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
            }
            catch (NumberFormatException ex)
            {
                // keep the opaque color
            }
        }
        return c;
    }

    /**
     * Reads "#RRGGBB", "#AARRGGBB", "rgb(r,g,b)" (numbers or percents) or a color name.
     * Null when the value is none of those.
     */
    public static Color getColor(String value)
    {
        if (value == null)
            return null;
        String v = value.trim();
        if (v.length() == 0)
            return null;
        if (v.startsWith("#"))
        {
            try
            {
                String hex = v.substring(1);
                if (hex.length() == 3)
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                          + hex.charAt(2) + hex.charAt(2);
                if (hex.length() == 8)
                    return new Color((int) Long.parseLong(hex, 16), true);
                if (hex.length() == 6)
                    return new Color(Integer.parseInt(hex, 16));
            }
            catch (NumberFormatException ex)
            {
                // unreadable
            }
            return null;
        }
        if (v.toLowerCase().startsWith("rgb"))
            return getColorFromRGB(v);
        return namedColor(v);
    }

    /**
     * Reads "rgb(r,g,b)" or "rgba(r,g,b,a)"; each part a number 0..255 or a percent.
     */
    public static Color getColorFromRGB(String value)
    {
        if (value == null)
            return null;
        int open = value.indexOf('(');
        int close = value.lastIndexOf(')');
        if (open < 0 || close < open)
            return null;
        String[] parts = value.substring(open + 1, close).split(",");
        if (parts.length < 3)
            return null;
        try
        {
            int r = component(parts[0]);
            int g = component(parts[1]);
            int b = component(parts[2]);
            int a = 255;
            if (parts.length > 3)
            {
                String p = parts[3].trim();
                if (p.indexOf('.') >= 0 && !p.endsWith("%"))
                    a = (int) Math.round(Double.parseDouble(p) * 255);
                else
                    a = component(p);
            }
            return new Color(clamp(r), clamp(g), clamp(b), clamp(a));
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    private static int component(String s)
    {
        s = s.trim();
        if (s.endsWith("%"))
            return (int) Math.round(Double.parseDouble(s.substring(0, s.length() - 1)) * 255 / 100);
        return (int) Math.round(Double.parseDouble(s));
    }

    private static int clamp(int v)
    {
        return Math.max(0, Math.min(255, v));
    }

    private static Color namedColor(String name)
    {
        String n = name.toLowerCase();
        switch (n)
        {
        case "black": return Color.black;
        case "white": return Color.white;
        case "red": return Color.red;
        case "green": return Color.green;
        case "blue": return Color.blue;
        case "yellow": return Color.yellow;
        case "cyan": return Color.cyan;
        case "magenta": return Color.magenta;
        case "orange": return Color.orange;
        case "pink": return Color.pink;
        case "gray": case "grey": return Color.gray;
        case "darkgray": case "darkgrey": return Color.darkGray;
        case "lightgray": case "lightgrey": return Color.lightGray;
        default: return null;
        }
    }

    /**
     * "#RRGGBB" of a color (alpha left out); null for null.
     */
    public static String getHexidecimalString(Color c)
    {
        if (c == null)
            return null;
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Size of the "stroke-width" entry of a style string; null when absent or unreadable.
     */
    public static SizeDefinition getStrokeWidthSize(String style)
    {
        String w = getNamedString(style, "stroke-width");
        if (w == null || w.length() == 0)
            return null;
        return SizeDefinition.parse(w);
    }

    /**
     * The number with a point as decimal separator and up to 6 decimals, no grouping.
     */
    public static String getUSLocaleFormat(double d)
    {
        DecimalFormat df = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(d);
    }

    /**
     * Drops trailing zeros of the decimals, keeping at least minDecimals of them.
     */
    public static String cleanDecimalZeros(String s, int minDecimals)
    {
        if (s == null)
            return null;
        int dot = s.indexOf('.');
        if (dot < 0)
        {
            if (minDecimals <= 0)
                return s;
            StringBuilder sb = new StringBuilder(s).append('.');
            for (int i = 0; i < minDecimals; i++)
                sb.append('0');
            return sb.toString();
        }
        int end = s.length();
        while (end > dot + 1 + minDecimals && s.charAt(end - 1) == '0')
            end--;
        if (end == dot + 1)
            end = dot;
        String r = s.substring(0, end);
        if (minDecimals > 0 && end - dot - 1 < minDecimals)
        {
            StringBuilder sb = new StringBuilder(r);
            for (int i = end - dot - 1; i < minDecimals; i++)
                sb.append('0');
            r = sb.toString();
        }
        return r;
    }

    /**
     * numSteps colors running through the stops at even intervals, each with the given alpha.
     */
    public static Color[] createMultiStopGradient(Color[] stops, int numSteps, int alpha)
    {
        if (stops == null || stops.length == 0)
            throw new IllegalArgumentException("no color stops");
        if (numSteps < 1)
            throw new IllegalArgumentException("number of steps must be positive");
        Color[] colors = new Color[numSteps];
        for (int i = 0; i < numSteps; i++)
        {
            double t = numSteps == 1 ? 0 : (double) i / (numSteps - 1) * (stops.length - 1);
            int k = Math.min((int) t, stops.length - 1);
            double f = t - k;
            Color a = stops[k];
            Color b = stops[Math.min(k + 1, stops.length - 1)];
            colors[i] = new Color((int) Math.round(a.getRed() + f * (b.getRed() - a.getRed())),
                                  (int) Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
                                  (int) Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue())),
                                  alpha);
        }
        return colors;
    }

    /**
     * "name:value" entries of a color: "#RRGGBB" and, when not opaque, "name-opacity:alpha".
     */
    public static String colorEntry(String name, Color c)
    {
        if (c == null)
            return "";
        String s = name + ":" + getHexidecimalString(c) + ";";
        if (c.getAlpha() != 255)
            s += name + "-opacity:" + c.getAlpha() + ";";
        return s;
    }
}
