// Stand-in for the outside geometry library's DBF reader: fields and records of the dBase file of
// a shapefile (replacement, see README).
package oracle.spatial.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class DBFReaderJGeom {

    private RandomAccessFile file;
    private int numRecords;
    private int headerLength;
    private int recordLength;
    private String[] names;
    private byte[] types;
    private int[] lengths;
    private int[] decimals;
    private int[] offsets;

    /** Opens name + ".dbf" (name may already end with it). */
    public DBFReaderJGeom(String name) throws IOException {
        String fn = name.toLowerCase().endsWith(".dbf") ? name : name + ".dbf";
        java.io.File f = new java.io.File(fn);
        if (!f.exists()) {
            java.io.File up = new java.io.File(name + ".DBF");
            if (up.exists()) f = up;
        }
        file = new RandomAccessFile(f, "r");
        byte[] h = new byte[32];
        file.readFully(h);
        numRecords = le32(h, 4);
        headerLength = le16(h, 8);
        recordLength = le16(h, 10);
        int n = (headerLength - 33) / 32;
        byte[] fd = new byte[Math.max(0, n * 32)];
        file.readFully(fd);
        int valid = 0;
        while (valid < n && fd[valid * 32] != 0x0D) valid++;
        n = valid;
        names = new String[n];
        types = new byte[n];
        lengths = new int[n];
        decimals = new int[n];
        offsets = new int[n];
        int off = 1;
        for (int i = 0; i < n; i++) {
            int b = i * 32;
            int e = 0;
            while (e < 11 && fd[b + e] != 0) e++;
            names[i] = new String(fd, b, e, StandardCharsets.ISO_8859_1).trim();
            types[i] = fd[b + 11];
            lengths[i] = fd[b + 16] & 0xff;
            decimals[i] = fd[b + 17] & 0xff;
            offsets[i] = off;
            off += lengths[i];
        }
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    private static int le16(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8;
    }

    public int numFields() {
        return names.length;
    }

    public int numRecords() {
        return numRecords;
    }

    public String getFieldName(int i) {
        return names[i];
    }

    /** The dBase type character (C, N, F, D, L, ...) as a byte. */
    public byte getFieldType(int i) {
        return types[i];
    }

    /** The raw bytes of record i (0-based), deletion flag first. */
    public synchronized byte[] getRecord(int i) throws IOException {
        byte[] r = new byte[recordLength];
        file.seek((long) headerLength + (long) i * recordLength);
        file.readFully(r);
        return r;
    }

    /**
     * The value of field f: String for text, date and logical fields, Integer for numbers without
     * decimals that fit, else Double; null for an empty number.
     */
    public Object getFieldValue(byte[] record, int f) {
        String t = new String(record, offsets[f], lengths[f], StandardCharsets.ISO_8859_1).trim();
        switch (types[f]) {
            case 'N':
            case 'F':
            case 'O':
            case 'I':
                if (t.isEmpty() || t.startsWith("*")) return null;
                try {
                    if (decimals[f] == 0 && t.indexOf('.') < 0) {
                        long v = Long.parseLong(t);
                        if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return Integer.valueOf((int) v);
                        return Double.valueOf(v);
                    }
                    return Double.valueOf(t);
                } catch (NumberFormatException ex) {
                    return null;
                }
            default:
                return t;
        }
    }

    public void closeDBF() throws IOException {
        if (file != null) file.close();
        file = null;
    }
}
