package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class StringUtil  {
    public static Image missingImage;
    public static int sizeLimit;
    public static String append(String p0, String p1) { return null; }
    public static void appendString(byte[] p0, int p1, int p2, StringBuffer p3) {}
    /** Decodes len bytes of UTF-8 at off and appends the characters to sb. */
    public static void appendUtf8(byte[] data, int off, int len, StringBuffer sb) {
        int end = off + len;
        while (off < end) {
            int b = data[off++] & 0xff;
            if (b >= 0xe0 && off + 1 < end) {
                b = ((b & 0x0f) << 12) | ((data[off] & 0x3f) << 6) | (data[off + 1] & 0x3f);
                off += 2;
            } else if (b >= 0xc0 && off < end) {
                b = ((b & 0x1f) << 6) | (data[off++] & 0x3f);
            }
            sb.append((char) b);
        }
    }
    public static int breakLine(char[] p0, int p1, int p2, int p3, int[] p4) { return 0; }
    public static int charWidth(int p0) { return 0; }
    public static int charWidth(int p0, char p1) { return 0; }
    public static int charsWidth(int p0, char[] p1, int p2, int p3) { return 0; }
    public static void close(Connection p0) {}
    public static void close(InputStream p0) {}
    public static void close(OutputStream p0) {}
    public static String encodeValue(String p0) { return null; }
    public static int find(String p0, String p1, int p2) { return 0; }
    public static int fontHeight(int p0) { return 0; }
    public static int fontOf(Font p0) { return 0; }
    /** Puts arg in place of the first "%s" of pattern, or appends it when there is none. */
    public static String formatMessage(String pattern, String arg) {
        int at = pattern.indexOf("%s");
        if (at == -1) {
            return pattern + arg;
        }
        return pattern.substring(0, at) + arg + pattern.substring(at + 2);
    }
    public static String formatSize(long p0) { return null; }
    public static String formatTime(int p0, long p1) { return null; }
    public static byte getFont(int p0, int p1) { return 0; }
    public static String getProperty(String p0) { return null; }
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }
    public static int[] imageSize(byte[] p0) { return null; }
    public static boolean intersects(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) { return false; }
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
    public static String join(String p0, String p1, String p2) { return null; }
    public static int maxCharWidth(int p0) { return 0; }
    /** A name or url as it is kept: without surrounding blanks, "" for null. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }
    public static boolean overlaps(int p0, int p1, int p2, int p3, int p4, int p5) { return false; }
    public static int pack(int p0, int p1) { return 0; }
    public static String prefix(String p0, String p1) { return null; }
    /** Reads the stream to its end (or max bytes when max is not -1), chunk bytes at a time. */
    public static byte[] readAll(InputStream in, int max, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[chunk];
        int n;
        while ((max == -1 || out.size() < max)
                && (n = in.read(buf, 0, max == -1 ? chunk : Math.min(chunk, max - out.size()))) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
    public static int readLength(byte[] p0, int p1) { return 0; }
    public static String readString(byte[] p0, int p1) { return null; }
    public static byte[] resourceData(String p0) { return null; }
    public static int setFlag(int p0, int p1) { return 0; }
    public static void sleep(long p0) {}
    /** Splits s at every sep, keeping empty fields: "a||b|" gives "a", "", "b", "". */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, at));
            start = at + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
    public static int stringWidth(int p0, String p1) { return 0; }
    public static int textWidth(int p0, char[] p1) { return 0; }
    public static byte[] toBytes(String p0) { return null; }
    /** Encodes the characters as UTF-8 (the inverse of appendUtf8). */
    public static byte[] toBytes(char[] chars) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(chars.length);
        for (int i = 0; i < chars.length; i++) {
            int c = chars[i];
            if (c > 0 && c < 0x80) {
                out.write(c);
            } else if (c < 0x800) {
                out.write(0xc0 | (c >> 6));
                out.write(0x80 | (c & 0x3f));
            } else {
                out.write(0xe0 | (c >> 12));
                out.write(0x80 | ((c >> 6) & 0x3f));
                out.write(0x80 | (c & 0x3f));
            }
        }
        return out.toByteArray();
    }
    /** The number in s, or 0 when s is not one. */
    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
    public static String toText(byte[] p0) { return null; }
    public static Image withAlpha(int p0, Image p1) { return null; }
}
