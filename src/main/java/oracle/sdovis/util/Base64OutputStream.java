package oracle.sdovis.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes the Base64 encoding of the bytes written to it. The bytes are kept until flush or
 * close, which write their complete encoding (padded); with lineBreaks the text is cut into
 * lines of 76 characters.
 */
public class Base64OutputStream extends FilterOutputStream
{
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final Base64.Encoder encoder;

    public Base64OutputStream(OutputStream out, boolean lineBreaks)
    {
        super(out);
        encoder = lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder();
    }

    public void write(int b) throws IOException
    {
        pending.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        pending.write(b, off, len);
    }

    public void flush() throws IOException
    {
        if (pending.size() > 0)
        {
            out.write(encoder.encode(pending.toByteArray()));
            pending.reset();
        }
        out.flush();
    }

    public void close() throws IOException
    {
        flush();
        out.close();
    }
}
