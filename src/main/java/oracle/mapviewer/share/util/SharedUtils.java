package oracle.mapviewer.share.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Small text helpers shared by the engine: splitting lists and finding the binding variables
 * (JDBC "?" and named ":name" placeholders) of a SQL text.
 */
public class SharedUtils
{
    /**
     * Splits the text at any of the delimiter characters, as a StringTokenizer does (empty items
     * are dropped); null text gives null.
     */
    public static List<String> splitBy(String text, String delim) {
        if (text == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(text, delim == null ? "" : delim);
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        return list;
    }

    /**
     * The number of binding variables in the SQL text: each "?" and each ":name" (a colon
     * followed by a letter, digit or underscore) outside quoted literals and identifiers.
     */
    public static int countBindingVariables(String sql) {
        return scanBindingVariables(sql, null);
    }

    /**
     * The names (without the colon) of the ":name" binding variables of the SQL text, in order.
     */
    public static String[] getBindingVariablesNames(String sql) {
        ArrayList<String> names = new ArrayList<String>();
        scanBindingVariables(sql, names);
        return names.toArray(new String[names.size()]);
    }

    private static int scanBindingVariables(String sql, List<String> names) {
        if (sql == null) {
            return 0;
        }
        int count = 0;
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                // skip the quoted part; a doubled quote stays inside it
                int j = i + 1;
                while (j < n) {
                    if (sql.charAt(j) == c) {
                        if (j + 1 < n && sql.charAt(j + 1) == c) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                i = j + 1;
            } else if (c == '?') {
                count++;
                i++;
            } else if (c == ':' && i + 1 < n && isNameChar(sql.charAt(i + 1))
                       && (i == 0 || sql.charAt(i - 1) != ':')) {
                int j = i + 1;
                while (j < n && isNameChar(sql.charAt(j))) {
                    j++;
                }
                count++;
                if (names != null) {
                    names.add(sql.substring(i + 1, j));
                }
                i = j;
            } else {
                i++;
            }
        }
        return count;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
