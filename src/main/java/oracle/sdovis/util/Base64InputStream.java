package oracle.sdovis.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads the bytes encoded by the Base64 text of an input stream (line breaks are skipped). A
 * read of an array fills it as far as the data goes.
 */
public class Base64InputStream extends FilterInputStream
{
    public Base64InputStream(InputStream in)
    {
        super(Base64.getMimeDecoder().wrap(in));
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            int n = in.read(b, off + total, len - total);
            if (n < 0)
                break;
            total += n;
        }
        return (total == 0 && len > 0) ? -1 : total;
    }
}
