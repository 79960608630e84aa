// Stand-in for the outside database driver's CLOB: character large object. Rows selected FOR UPDATE hand
// out a CLOB whose writes go back to that row (replacement, see README).
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

import oracle.jdbc.standin.Locator;

public class CLOB extends Datum implements Clob
{
    private static final long serialVersionUID = 1L;

    private String text;
    private final transient Locator locator;

    /** locator is null for a value that is only read. */
    public CLOB(String text, Locator locator)
    {
        this.text = text == null ? "" : text;
        this.locator = locator;
    }

    private void store(String s) throws SQLException
    {
        text = s;
        if (locator != null)
            locator.write(s);
    }

    public long length()
    {
        return text.length();
    }

    public int getChunkSize()
    {
        // A fixed 8192 here, whatever the text, where the driver reports the chunk size of the
        // stored LOB.
        return 8192;
    }

    public String getSubString(long pos, int length) throws SQLException
    {
        if (pos < 1 || length < 0)
            throw new SQLException("Invalid position or length: " + pos + ", " + length);
        int from = (int) Math.min(pos - 1, text.length());
        return text.substring(from, Math.min(text.length(), from + length));
    }

    public Reader getCharacterStream()
    {
        return new StringReader(text);
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream()
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    public long position(String searchstr, long start)
    {
        int i = text.indexOf(searchstr, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException
    {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    public int setString(long pos, String str) throws SQLException
    {
        StringBuilder sb = new StringBuilder(text);
        int from = (int) pos - 1;
        while (sb.length() < from)
            sb.append(' ');
        sb.replace(from, Math.min(sb.length(), from + str.length()), str);
        store(sb.toString());
        return str.length();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        return setString(pos, str.substring(offset, offset + len));
    }

    /** The text written goes to the value (and the row) on each flush and on close. */
    public Writer setCharacterStream(final long pos)
    {
        return new Writer()
        {
            private final StringBuilder buf = new StringBuilder();
            private long at = pos;

            public void write(char[] c, int off, int len)
            {
                buf.append(c, off, len);
            }

            public void flush() throws java.io.IOException
            {
                if (buf.length() == 0)
                    return;
                try
                {
                    at += setString(at, buf.toString());
                    buf.setLength(0);
                }
                catch (SQLException e)
                {
                    throw new java.io.IOException(e);
                }
            }

            public void close() throws java.io.IOException
            {
                flush();
            }
        };
    }

    public OutputStream setAsciiStream(final long pos)
    {
        final Writer w = setCharacterStream(pos);
        return new OutputStream()
        {
            public void write(int b) throws java.io.IOException
            {
                w.write(b & 0x7f);
            }

            public void flush() throws java.io.IOException
            {
                w.flush();
            }

            public void close() throws java.io.IOException
            {
                w.close();
            }
        };
    }

    public void truncate(long len) throws SQLException
    {
        store(text.substring(0, (int) Math.min(len, text.length())));
    }

    public void trim(long len) throws SQLException
    {
        truncate(len);
    }

    /**
     * Does nothing here, so the text stays readable and writable; by the JDBC contract any call
     * other than free after free throws SQLException.
     */
    public void free()
    {
    }

    public String stringValue()
    {
        return text;
    }
}
