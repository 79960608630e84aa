package oracle.mapviewer.share;

/**
 * Escaping of text put into XML documents.
 */
public class XMLUtil
{
    /**
     * Replaces the characters that XML reserves (&amp; &lt; &gt; &quot; &apos;) by their
     * entities, so the text can stand in element content or in an attribute value. Null stays
     * null.
     */
    public static String replaceXMLEntities(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String doXMLescape(String s) {
        return replaceXMLEntities(s);
    }
}
