// Part of the database driver stand-in: turns SQL text of the outside database's dialect into what the H2
// stand-in runs (:name bind markers become ?, single-table SELECT ... FOR UPDATE also fetches the row id so
// LOBs and row updates can be written back, the ROWID pseudo column is H2's _ROWID_, TABLE(:list) unnests
// a bound ARRAY) (replacement, see README).
package oracle.jdbc.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Sql
{
    static final String ROWID = "_ROWID_";

    private static final Pattern LOCKING = Pattern.compile(
        "(?is)\\s*select\\s+(.+?)\\s+from\\s+([A-Za-z_][\\w$#.\"]*)(\\s+(?:[A-Za-z_]\\w*\\s+)?where\\s.*)?\\s+for\\s+update(\\s+nowait|\\s+wait\\s+\\d+)?\\s*");

    /** The text to run. */
    final String text;
    /** Name of each bind marker in order; null for a ? marker. */
    final List<String> binds = new ArrayList<String>();
    /** Table of a single-table SELECT ... FOR UPDATE, else null; its row id is the last column. */
    final String lockedTable;

    Sql(String sql)
    {
        StringBuilder sb = new StringBuilder(sql.length());
        int n = sql.length();
        for (int i = 0; i < n; i++)
        {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"')
            {
                int j = sql.indexOf(c, i + 1);
                while (j > 0 && j + 1 < n && sql.charAt(j + 1) == c)
                    j = sql.indexOf(c, j + 2);
                j = j < 0 ? n - 1 : j;
                sb.append(sql, i, j + 1);
                i = j;
            }
            else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-')
            {
                int j = sql.indexOf('\n', i);
                j = j < 0 ? n - 1 : j;
                sb.append(sql, i, j + 1);
                i = j;
            }
            else if (c == '?')
            {
                binds.add(null);
                sb.append(c);
            }
            else if (c == ':' && i + 1 < n && Character.isJavaIdentifierPart(sql.charAt(i + 1))
                && (i == 0 || sql.charAt(i - 1) != ':'))
            {
                int j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(sql.charAt(j)))
                    j++;
                binds.add(sql.substring(i + 1, j).toUpperCase());
                sb.append('?');
                i = j - 1;
            }
            else if (Character.isJavaIdentifierStart(c))
            {
                int j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(sql.charAt(j)))
                    j++;
                String word = sql.substring(i, j);
                sb.append(word.equalsIgnoreCase("ROWID") ? ROWID : word);
                i = j - 1;
            }
            else
                sb.append(c);
        }
        // A bound collection read as a table: TABLE(:list) gives rows of COLUMN_VALUE.
        String s = sb.toString().replaceAll("(?i)\\btable\\s*\\(\\s*\\?\\s*\\)",
            "UNNEST(CAST(? AS VARCHAR ARRAY)) AS TABLE_(COLUMN_VALUE)");
        Matcher m = LOCKING.matcher(s);
        if (m.matches())
        {
            lockedTable = m.group(2);
            s = "SELECT " + m.group(1) + ", " + ROWID + " FROM " + m.group(2)
                + (m.group(3) == null ? "" : m.group(3)) + " FOR UPDATE" + (m.group(4) == null ? "" : m.group(4));
        }
        else
            lockedTable = null;
        text = s;
    }

    /** 1-based positions of the marker with this name (names compare ignoring case). */
    List<Integer> positions(String name)
    {
        List<Integer> p = new ArrayList<Integer>();
        String u = name.toUpperCase();
        for (int i = 0; i < binds.size(); i++)
            if (u.equals(binds.get(i)))
                p.add(i + 1);
        return p;
    }
}
