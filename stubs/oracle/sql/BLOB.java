// Stand-in for the outside database driver's BLOB: binary large object. Rows selected FOR UPDATE hand out
// a BLOB whose writes go back to that row (replacement, see README).
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.jdbc.standin.Locator;

public class BLOB extends Datum implements Blob
{
    private static final long serialVersionUID = 1L;

    private byte[] data;
    private final transient Locator locator;

    /** locator is null for a value that is only read. */
    public BLOB(byte[] data, Locator locator)
    {
        this.data = data == null ? new byte[0] : data;
        this.locator = locator;
    }

    private void store(byte[] b) throws SQLException
    {
        data = b;
        if (locator != null)
            locator.write(b);
    }

    public long length()
    {
        return data.length;
    }

    public byte[] getBytes(long pos, int length) throws SQLException
    {
        if (pos < 1 || length < 0)
            throw new SQLException("Invalid position or length: " + pos + ", " + length);
        int from = (int) Math.min(pos - 1, data.length);
        return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
    }

    public InputStream getBinaryStream()
    {
        return new ByteArrayInputStream(data);
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException
    {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start)
    {
        for (int i = (int) start - 1; i >= 0 && i + pattern.length <= data.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + pattern.length), pattern))
                return i + 1;
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException
    {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
    {
        int from = (int) pos - 1;
        byte[] b = Arrays.copyOf(data, Math.max(data.length, from + len));
        System.arraycopy(bytes, offset, b, from, len);
        store(b);
        return len;
    }

    /** The bytes written go to the value (and the row) on each flush and on close. */
    public OutputStream setBinaryStream(final long pos)
    {
        return new ByteArrayOutputStream()
        {
            private long at = pos;

            public void flush() throws java.io.IOException
            {
                if (size() == 0)
                    return;
                try
                {
                    at += setBytes(at, toByteArray());
                    reset();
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

    public void truncate(long len) throws SQLException
    {
        store(Arrays.copyOf(data, (int) Math.min(len, data.length)));
    }

    /**
     * Does nothing here, so the value stays readable and writable; by the JDBC contract any call
     * other than free after free throws SQLException.
     */
    public void free()
    {
    }

    public String stringValue()
    {
        return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
