package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A size with its unit, as styles write it: a number optionally followed by a unit, e.g.
 * "10", "10px", "2.5km" or "100 m". A null unit, "px" and "pt" are screen pixels; any other
 * unit is a distance unit on the ground.
 */
public class SizeDefinition implements Serializable
{
    private double value;
    private String unit;

    public SizeDefinition(double value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Reads a size; null when the text is null or does not start with a number.
     */
    public static SizeDefinition parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        int end = numberEnd(s);
        if (end == 0) {
            return null;
        }
        double v;
        try {
            v = Double.parseDouble(s.substring(0, end));
        } catch (NumberFormatException ex) {
            return null;
        }
        String u = s.substring(end).trim();
        return new SizeDefinition(v, u.length() == 0 ? null : u);
    }

    /**
     * The length of the number at the start of s (sign, digits, fraction, exponent).
     */
    static int numberEnd(String s) {
        int i = 0;
        int n = s.length();
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            i++;
        }
        int digits = 0;
        while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
            i++;
            digits++;
        }
        if (digits == 0) {
            return 0;
        }
        if (i + 1 < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (s.charAt(j) == '-' || s.charAt(j) == '+')) {
                j++;
            }
            if (j < n && Character.isDigit(s.charAt(j))) {
                while (j < n && Character.isDigit(s.charAt(j))) {
                    j++;
                }
                i = j;
            }
        }
        return i;
    }

    static boolean isPixel(String unit) {
        return unit == null || unit.equalsIgnoreCase("px") || unit.equalsIgnoreCase("pt");
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isPixelUnit() {
        return isPixel(unit);
    }
}
