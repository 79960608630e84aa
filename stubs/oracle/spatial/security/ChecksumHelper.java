// Stand-in for the outside geometry library's ChecksumHelper: a reversible encoding of secrets
// kept in configuration files. Its own format: "HX", the byte count as 4 hex digits, then the hex
// digits of the UTF-8 bytes, each byte offset by its position, padded with zeros to at least 32
// characters (replacement, see README; a data format, not a protection).
package oracle.spatial.security;

import java.nio.charset.StandardCharsets;

public class ChecksumHelper {

    private static final String PREFIX = "HX";

    public static String encAsc(String plain) {
        if (plain == null) return null;
        byte[] b = plain.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(PREFIX).append(String.format("%04X", b.length));
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%02X", ((b[i] & 0xff) + i * 7) & 0xff));
        }
        while (sb.length() < 32) sb.append('0');
        return sb.toString();
    }

    /** Reverses encAsc; text not in that format is given back as is. */
    public static String decAsc(String encoded) {
        try {
            if (encoded == null || !encoded.startsWith(PREFIX) || encoded.length() < PREFIX.length() + 4) return encoded;
            int n = Integer.parseInt(encoded.substring(2, 6), 16);
            if (encoded.length() < 6 + 2 * n) return encoded;
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) {
                int v = Integer.parseInt(encoded.substring(6 + 2 * i, 8 + 2 * i), 16);
                b[i] = (byte) ((v - i * 7) & 0xff);
            }
            return new String(b, StandardCharsets.UTF_8);
        } catch (NumberFormatException ex) {
            return encoded;
        }
    }
}
