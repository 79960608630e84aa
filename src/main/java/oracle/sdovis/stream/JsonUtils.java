/*
 * Turns a Java string into a JSON string literal in one pass over its characters, escaping quotes,
 * backslashes and control characters as it goes, so the result can be written straight into JSON
 * output.
 */
package oracle.sdovis.stream;

/**
 * JSON text helpers.
 */
public class JsonUtils
{
    /**
     * A string as a JSON string literal, quotes included and special characters escaped; null
     * gives the literal null.
     */
    public static String encode(String s)
    {
        if (s == null)
            return "null";
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
