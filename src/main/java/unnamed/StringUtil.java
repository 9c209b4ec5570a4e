package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;

public class StringUtil  {
    public static Image missingImage;
    public static int sizeLimit;
    /** a and b joined, a null part counting as empty. */
    public static String append(String a, String b) {
        return (a == null ? "" : a) + (b == null ? "" : b);
    }
    /** Decodes len bytes of a record string (modified UTF-8) at off into sb. */
    public static void appendString(byte[] data, int off, int len, StringBuffer sb) {
        appendUtf8(data, off, len, sb);
    }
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
    /**
     * The end of the next part of text from start that fits in room pixels: after the last blank
     * (or CJK character) that fits, or, on a fresh line (room at least state[2], the line width),
     * after as many characters as fit but at least one. state[2] then holds the part's width.
     * Returns -1 when nothing is left, and start when nothing fits on a partly filled line.
     */
    public static int breakLine(char[] text, int start, int room, int font, int[] state) {
        if (start >= text.length) {
            return -1;
        }
        Font f = font(font);
        int width = 0;
        int end = start;
        int lastBreak = -1;
        int lastBreakWidth = 0;
        while (end < text.length) {
            char c = text[end];
            int w = f.charWidth(c);
            if (width + w > room) {
                break;
            }
            width += w;
            end++;
            if (c == ' ' || c >= 0x2e80) {
                lastBreak = end;
                lastBreakWidth = width;
            }
        }
        if (end < text.length) {
            if (lastBreak > start) {
                end = lastBreak;
                width = lastBreakWidth;
            } else if (room < state[2]) {
                return start;
            } else if (end == start) {
                width = f.charWidth(text[start]);
                end = start + 1;
            }
        }
        state[2] = width;
        return end;
    }
    /** The width of a wide glyph ('W') of the font. */
    public static int charWidth(int font) {
        return font(font).charWidth('W');
    }
    public static int charWidth(int font, char c) {
        return font(font).charWidth(c);
    }
    public static int charsWidth(int font, char[] text, int off, int len) {
        return len <= 0 ? 0 : font(font).charsWidth(text, off, len);
    }
    public static void close(Connection c) {
        try {
            c.close();
        } catch (Exception e) {
        }
    }
    public static void close(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }
    public static void close(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
        }
    }
    /** A value for a form field: the form keeps values as they are (Submitter.getFields gives them back), so it is unchanged. */
    public static String encodeValue(String s) {
        return s;
    }
    /** Where sub first occurs in s from index from, or -1. */
    public static int find(String s, String sub, int from) {
        return s.indexOf(sub, from);
    }
    public static int fontHeight(int font) {
        return font(font).getHeight();
    }
    /** The id of an lcdui font: its face, style and size bits. */
    public static int fontOf(Font f) {
        return f.getFace() | f.getStyle() | f.getSize();
    }
    /** The lcdui font of a font id (face | style | size, the lcdui constants). */
    public static Font font(int font) {
        font &= 0x7f;
        Font f = fonts[font];
        if (f == null) {
            f = fonts[font] = Font.getFont(font & 0x60, font & 0x07, font & 0x18);
        }
        return f;
    }
    private static final Font[] fonts = new Font[128];
    /** Puts arg in place of the first "%s" of pattern, or appends it when there is none. */
    public static String formatMessage(String pattern, String arg) {
        int at = pattern.indexOf("%s");
        if (at == -1) {
            return pattern + arg;
        }
        return pattern.substring(0, at) + arg + pattern.substring(at + 2);
    }
    /** A byte count as text: 512B, 1.5K, 2.3M. */
    public static String formatSize(long n) {
        if (n < 1024) {
            return n + "B";
        }
        long unit = n < 1048576 ? 1024 : 1048576;
        long tenths = n * 10 / unit;
        return tenths / 10 + "." + tenths % 10 + (unit == 1024 ? "K" : "M");
    }
    /** A time in ms since 1970 as the phone's local date and time, "2024-05-01 09:30" (style -1, the one used). */
    public static String formatTime(int style, long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int[] parts = {c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        StringBuffer sb = new StringBuffer().append(c.get(Calendar.YEAR));
        for (int i = 0; i < parts.length; i++) {
            sb.append(i == 2 ? ' ' : i == 3 ? ':' : '-').append(parts[i] < 10 ? "0" : "").append(parts[i]);
        }
        return sb.toString();
    }
    /** The plain font id of an lcdui face and size. */
    public static byte getFont(int face, int size) {
        return (byte) (face | size);
    }
    /** A system property of the phone (e.g. fileconn.dir.photos), or null. */
    public static String getProperty(String key) {
        return System.getProperty(key);
    }
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }
    /** {width, height} read from a PNG, GIF or JPEG header, else from the decoded image. */
    public static int[] imageSize(byte[] d) {
        if (d.length > 24 && d[0] == (byte) 0x89 && d[1] == 'P') {
            return new int[]{Form.readInt(d, 16), Form.readInt(d, 20)};
        }
        if (d.length > 10 && d[0] == 'G' && d[1] == 'I') {
            return new int[]{(d[6] & 0xff) | (d[7] & 0xff) << 8, (d[8] & 0xff) | (d[9] & 0xff) << 8};
        }
        for (int i = 2; d[0] == (byte) 0xff && i + 8 < d.length; i += 2 + ((d[i + 2] & 0xff) << 8 | d[i + 3] & 0xff)) {
            int marker = d[i + 1] & 0xff;
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                return new int[]{(d[i + 7] & 0xff) << 8 | d[i + 8] & 0xff, (d[i + 5] & 0xff) << 8 | d[i + 6] & 0xff};
            }
        }
        Image image = Image.createImage(d, 0, d.length);
        return new int[]{image.getWidth(), image.getHeight()};
    }
    /** Whether two rectangles overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
    public static String join(String a, String b, String c) {
        return append(append(a, b), c);
    }
    /** The widest character's width (that of 'W'). */
    public static int maxCharWidth(int font) {
        return charWidth(font);
    }
    /** A name or url as it is kept: without surrounding blanks, "" for null. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }
    /** Whether the point (px, py) is inside the rectangle. */
    public static boolean overlaps(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
    /** Two 16-bit values in one int: high << 16 | low. */
    public static int pack(int high, int low) {
        return high << 16 | low & 0xffff;
    }
    public static String prefix(String head, String s) {
        return append(head, s);
    }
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
    /** The 2-byte length of the record string at off. */
    public static int readLength(byte[] data, int off) {
        return (data[off] & 0xff) << 8 | data[off + 1] & 0xff;
    }
    /** The record string (2-byte length, then modified UTF-8) at off; "" for off -1. */
    public static String readString(byte[] data, int off) {
        if (off < 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        appendString(data, off + 2, readLength(data, off), sb);
        return sb.toString();
    }
    /** The address of a built-in resource (e.g. "ext:li:26", icon 26) as Form.addImage takes its source. */
    public static byte[] resourceData(String address) {
        return toBytes(address);
    }
    public static int setFlag(int value, int flag) {
        return value | flag;
    }
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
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
    public static int stringWidth(int font, String s) {
        return s == null ? 0 : font(font).stringWidth(s);
    }
    public static int textWidth(int font, char[] text) {
        return text == null ? 0 : font(font).charsWidth(text, 0, text.length);
    }
    public static byte[] toBytes(String s) {
        return s == null ? null : toBytes(s.toCharArray());
    }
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
    /** UTF-8 bytes as text. */
    public static String toText(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length);
        appendUtf8(data, 0, data.length, sb);
        return sb.toString();
    }
    /** A copy of the image with every pixel at the alpha (0..255). */
    public static Image withAlpha(int alpha, Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            argb[i] = alpha << 24 | argb[i] & 0xffffff;
        }
        return Image.createRGBImage(argb, w, h, true);
    }
}
