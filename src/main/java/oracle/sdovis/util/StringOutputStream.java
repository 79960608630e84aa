package oracle.sdovis.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An output stream that collects what is written and gives it back as a string, decoded with
 * the given character encoding (UTF-8 when null).
 */
public class StringOutputStream extends ByteArrayOutputStream
{
    private final Charset charset;

    public StringOutputStream(String encoding)
    {
        this.charset = (encoding == null) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    public String getString()
    {
        return toString(charset);
    }
}
