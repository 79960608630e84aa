package oracle.mapviewer.share;

import java.io.Serializable;

import java.sql.Timestamp;

import java.util.Arrays;
import java.util.Objects;

/**
 * One typed attribute value of a feature, with the attribute's name and display name.
 * The type codes are the ones the readers and writers of fields test: 0 unknown, 1 byte,
 * 2 short, 3 int, 4 long, 5 float, 6 double, 8 string, 9 boolean, 10 date (milliseconds).
 * A field whose value is null holds no data.
 */
public class Field implements Serializable, Cloneable, Comparable<Field>
{
    private static final int UNKNOWN = 0;
    private static final int BYTE    = 1;
    private static final int SHORT   = 2;
    private static final int INT     = 3;
    private static final int LONG    = 4;
    private static final int FLOAT   = 5;
    private static final int DOUBLE  = 6;
    private static final int STRING  = 8;
    private static final int BOOLEAN = 9;
    private static final int DATE    = 10;

    protected int    type = UNKNOWN;
    protected Object value = null;
    protected String name = null;
    protected String displayName = null;
    protected boolean key = false;

    public Field() {
    }

    public Field(String v) {
        setString(v);
    }

    public Field(int v) {
        setInt(v);
    }

    public Field(long v) {
        setLong(v);
    }

    public Field(float v) {
        setFloat(v);
    }

    public Field(double v) {
        setDouble(v);
    }

    /**
     * Makes a field of the named type from its text. Type names are the short Java names that
     * getShortJavaTypeName gives, the XML schema names of WFS feature types and the database
     * names (number, varchar2...), in any case; an unknown or null type gives a string field.
     * A null text gives a field of that type without a value; a text that does not read as the
     * type gives a string field.
     */
    public static Field createField(String v, String typeName) {
        Field f = new Field();
        String t = (typeName == null) ? "string" : typeName.trim().toLowerCase();
        if (t.startsWith("array-") || t.startsWith("array:")) {
            t = t.substring(6);
        }
        int ftype;
        if (t.equals("byte")) {
            ftype = BYTE;
        } else if (t.equals("short")) {
            ftype = SHORT;
        } else if (t.equals("int") || t.equals("integer") || t.equals("nonnegativeinteger")
                   || t.equals("positiveinteger")) {
            ftype = INT;
        } else if (t.equals("long")) {
            ftype = LONG;
        } else if (t.equals("float")) {
            ftype = FLOAT;
        } else if (t.equals("double") || t.equals("decimal") || t.equals("number")
                   || t.equals("numeric") || t.equals("real") || t.equals("bigdecimal")) {
            ftype = DOUBLE;
        } else if (t.equals("boolean")) {
            ftype = BOOLEAN;
        } else if (t.equals("date") || t.equals("datetime") || t.equals("timestamp")
                   || t.equals("time")) {
            ftype = DATE;
        } else {
            ftype = STRING;
        }
        f.type = ftype;
        if (v == null) {
            return f;
        }
        String s = v.trim();
        if (s.length() == 0 && ftype != STRING) {
            return f;
        }
        try {
            switch (ftype) {
                case BYTE:
                    f.value = Byte.valueOf(s);
                    break;
                case SHORT:
                    f.value = Short.valueOf(s);
                    break;
                case INT:
                    // integral columns may come with a fraction part, e.g. "12.0"
                    f.value = (s.indexOf('.') >= 0) ? Integer.valueOf((int)Double.parseDouble(s))
                                                    : Integer.valueOf(s);
                    break;
                case LONG:
                    f.value = (s.indexOf('.') >= 0) ? Long.valueOf((long)Double.parseDouble(s))
                                                    : Long.valueOf(s);
                    break;
                case FLOAT:
                    f.value = Float.valueOf(s);
                    break;
                case DOUBLE:
                    f.value = Double.valueOf(s);
                    break;
                case BOOLEAN:
                    f.value = Boolean.valueOf(s);
                    break;
                case DATE:
                    f.value = new Timestamp(parseDate(s));
                    break;
                default:
                    f.value = v;
            }
        } catch (IllegalArgumentException ex) {
            // text that does not read as the type (e.g. "#DEFAULT#" in a numeric bucket) is kept
            // as a string
            f.type = STRING;
            f.value = v;
        }
        return f;
    }

    /**
     * Dates come as milliseconds, as JDBC escape text (yyyy-mm-dd[ hh:mm:ss[.f]]) or as
     * XML schema dateTime text.
     */
    private static long parseDate(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
        }
        try {
            return java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception ex) {
        }
        String t = s.replace('T', ' ');
        if (t.length() == 10) {
            return java.sql.Date.valueOf(t).getTime();
        }
        return Timestamp.valueOf(t).getTime();
    }

    public String getName() {
        return name;
    }

    public Field setName(String name) {
        this.name = name;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setNameAndKey(String name, boolean isKey, String displayName) {
        this.name = name;
        this.key = isKey;
        this.displayName = displayName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNoData() {
        return value == null;
    }

    public boolean isArray() {
        return false;
    }

    public boolean isNumeric() {
        return type >= BYTE && type <= DOUBLE;
    }

    /**
     * The lower-case simple name of the value's Java class: byte, short, integer, long, float,
     * double, string, boolean or date.
     */
    public String getShortJavaTypeName() {
        switch (type) {
            case BYTE:    return "byte";
            case SHORT:   return "short";
            case INT:     return "integer";
            case LONG:    return "long";
            case FLOAT:   return "float";
            case DOUBLE:  return "double";
            case BOOLEAN: return "boolean";
            case DATE:    return "date";
            default:      return "string";
        }
    }

    public Field setString(String v) {
        type = STRING;
        value = v;
        return this;
    }

    public Field setInt(int v) {
        type = INT;
        value = Integer.valueOf(v);
        return this;
    }

    public Field setLong(long v) {
        type = LONG;
        value = Long.valueOf(v);
        return this;
    }

    public Field setShort(short v) {
        type = SHORT;
        value = Short.valueOf(v);
        return this;
    }

    public Field setFloat(float v) {
        type = FLOAT;
        value = Float.valueOf(v);
        return this;
    }

    public Field setDouble(double v) {
        type = DOUBLE;
        value = Double.valueOf(v);
        return this;
    }

    public Field setBoolean(boolean v) {
        type = BOOLEAN;
        value = Boolean.valueOf(v);
        return this;
    }

    public Field setDate(long millis) {
        type = DATE;
        value = new Timestamp(millis);
        return this;
    }

    public String getString() {
        return (value == null) ? null : value.toString();
    }

    public String getSvalue() {
        return toString();
    }

    public int getInt() {
        return (int)getLong();
    }

    public long getLong() {
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date)value).getTime();
        }
        return (value == null) ? 0L : (long)Double.parseDouble(value.toString().trim());
    }

    public float getFloat() {
        return (float)getDouble();
    }

    public double getDouble() {
        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        return (value == null) ? Double.NaN : Double.parseDouble(value.toString().trim());
    }

    public boolean getBoolean() {
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        }
        return (value != null) && Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * The date in milliseconds, 0 without a value.
     */
    public long getDate() {
        if (value instanceof java.util.Date) {
            return ((java.util.Date)value).getTime();
        }
        return (value == null) ? 0L : getLong();
    }

    /**
     * The numeric value as a double; NaN when there is none.
     */
    public double convertToDouble() {
        return (value instanceof Number) ? ((Number)value).doubleValue() : Double.NaN;
    }

    /**
     * Numbers compare by value, anything else by its text. A field without a value comes first.
     */
    public int compareTo(Field other) {
        Object ov = (other == null) ? null : other.value;
        if (value == null || ov == null) {
            return (value == null ? 0 : 1) - (ov == null ? 0 : 1);
        }
        if (value instanceof Number && ov instanceof Number) {
            return Double.compare(((Number)value).doubleValue(), ((Number)ov).doubleValue());
        }
        if (value instanceof java.util.Date && ov instanceof java.util.Date) {
            return ((java.util.Date)value).compareTo((java.util.Date)ov);
        }
        return value.toString().compareTo(ov.toString());
    }

    /**
     * Fields are equal when they have the same name, type and value.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Field)) {
            return false;
        }
        Field f = (Field)o;
        return type == f.type && Objects.equals(name, f.name)
               && Objects.deepEquals(value, f.value);
    }

    public int hashCode() {
        return Objects.hash(name, type, (value instanceof Object[]) ? Arrays.hashCode((Object[])value) : value);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.getMessage());
        }
    }

    public String toString() {
        return (value == null) ? "" : value.toString();
    }
}
