package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * The styles of a form. A style is a set of attribute values (ids 0..60) with
 * a unit type each: 0 pixels or a keyword, 1 percent, 9 fixed pixels (table cells), 16 a keyword
 * converted by TextMetrics.toPixels (1 = auto). Unset colours (0, 4, 26-29) and border styles
 * (34-37) read 0, an unset vertical-align (60) reads 111 (baseline), anything else unset -1.
 * Keywords: 8 centre, 56 top, 57 right, 58 bottom, 59 left, 111 baseline, 114 text-top, 115
 * middle, 116 text-bottom, 37 inline, 38 block, 41 inline-block, 103 underline, 105 overline,
 * 106 line-through, 21/22/23 repeat-x/repeat-y/no-repeat, border styles 27 dotted, 28 dashed,
 * 29 solid. Equal styles share one id.
 */
public class StyleTable  {
    public static final int SIZE = 61;
    private final Vector values = new Vector();
    private final Vector types = new Vector();

    /** A style with every attribute unset. */
    public static int[] newValues() {
        int[] v = new int[SIZE];
        for (int i = 0; i < SIZE; i++) {
            v[i] = i == 0 || i == 4 || i >= 26 && i <= 29 || i >= 34 && i <= 37 ? 0 : i == 60 ? 111 : -1;
        }
        return v;
    }

    /** The id of the style with these values and types, added if new. */
    public int add(int[] v, byte[] t) {
        for (int id = 0; id < this.values.size(); id++) {
            if (same((int[]) this.values.elementAt(id), v) && same((byte[]) this.types.elementAt(id), t)) {
                return id;
            }
        }
        this.values.addElement(v);
        this.types.addElement(t);
        return this.values.size() - 1;
    }

    public int getType(int id, int attr) {
        return ((byte[]) this.types.elementAt(id))[attr];
    }

    public int getValue(int id, int attr) {
        return ((int[]) this.values.elementAt(id))[attr];
    }

    /** The value in pixels: a percent is taken of base. */
    public int resolveValue(int id, int attr, int base) {
        int v = this.getValue(id, attr);
        return this.getType(id, attr) == 1 ? v * base / 100 : v;
    }

    /**
     * Puts the CSS declarations of css ("width:100%;color:#f00") into values and types: colours,
     * background-color, width, height, margin(-*), padding(-*), border(-*), text-align,
     * vertical-align, display, line-height, font-weight, font-style, font-size, text-decoration.
     * font is the font the font properties change.
     */
    public static void parse(String css, int[] v, byte[] t, int font) {
        int start = 0;
        while (start < css.length()) {
            int end = css.indexOf(';', start);
            if (end == -1) {
                end = css.length();
            }
            String decl = css.substring(start, end);
            start = end + 1;
            int colon = decl.indexOf(':');
            if (colon == -1) {
                continue;
            }
            String name = decl.substring(0, colon).trim().toLowerCase();
            String value = decl.substring(colon + 1).trim().toLowerCase();
            String[] words = StringUtil.split(value, " ");
            int f = v[7] == -1 ? font : v[7];
            if (name.equals("color")) {
                v[4] = color(value);
            } else if (name.equals("background-color") || name.equals("background")) {
                v[0] = color(words[0]);
            } else if (name.equals("width")) {
                length(value, v, t, 42);
            } else if (name.equals("height")) {
                length(value, v, t, 43);
            } else if (name.equals("line-height")) {
                length(value, v, t, 12);
            } else if (name.startsWith("margin") || name.startsWith("padding")) {
                sides(name, words, v, t, name.startsWith("margin") ? 22 : 38);
            } else if (name.startsWith("border")) {
                border(name, words, v, t);
            } else if (name.equals("text-align")) {
                v[16] = keyword(value, new String[]{"left", "center", "right"}, new int[]{59, 8, 57});
            } else if (name.equals("vertical-align")) {
                v[60] = keyword(value, new String[]{"top", "middle", "bottom", "baseline", "text-top", "text-bottom"}, new int[]{56, 115, 58, 111, 114, 116});
            } else if (name.equals("display")) {
                v[5] = keyword(value, new String[]{"inline", "block", "inline-block"}, new int[]{37, 38, 41});
            } else if (name.equals("font-weight")) {
                v[7] = value.equals("bold") ? f | Font.STYLE_BOLD : f & ~Font.STYLE_BOLD;
            } else if (name.equals("font-style")) {
                v[7] = value.equals("italic") ? f | Font.STYLE_ITALIC : f & ~Font.STYLE_ITALIC;
            } else if (name.equals("font-size")) {
                int px = value.indexOf("small") != -1 ? 0 : value.indexOf("large") != -1 ? 99 : StringUtil.toInt(StringUtil.split(value, "px")[0]);
                int h = StringUtil.fontHeight(font);
                v[7] = f & ~0x18 | (value.equals("medium") || px == h ? Font.SIZE_MEDIUM : px < h ? Font.SIZE_SMALL : Font.SIZE_LARGE);
            } else if (name.equals("text-decoration")) {
                v[17] = keyword(value, new String[]{"underline", "overline", "line-through"}, new int[]{103, 105, 106});
                if (v[17] == 103) {
                    v[7] = f | Font.STYLE_UNDERLINED;
                }
            }
        }
    }

    /** A colour: #rgb, #rrggbb or one of a few names; 0 (none) otherwise. */
    private static int color(String s) {
        if (s.startsWith("#")) {
            try {
                int c = Integer.parseInt(s.substring(1), 16);
                return s.length() == 4 ? (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11 : c;
            } catch (Exception e) {
                return 0;
            }
        }
        return keyword(s, new String[]{"white", "red", "green", "blue", "yellow", "gray", "grey", "silver", "navy", "maroon", "purple", "orange"},
                new int[]{0xffffff, 0xff0000, 0x008000, 0x0000ff, 0xffff00, 0x808080, 0x808080, 0xc0c0c0, 0x000080, 0x800000, 0x800080, 0xffa500}) & 0xffffff;
    }

    private static int keyword(String s, String[] names, int[] values) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(s)) {
                return values[i];
            }
        }
        return -1;
    }

    /** A length into attribute attr: px (or a plain number), % (type 1), em, auto/thin/medium/thick (type 16). */
    private static void length(String s, int[] v, byte[] t, int attr) {
        int k = keyword(s, new String[]{"auto", "thin", "medium", "thick"}, new int[]{1, 2, 3, 4});
        t[attr] = 0;
        if (k != -1) {
            v[attr] = k;
            t[attr] = 16;
        } else if (s.endsWith("%")) {
            v[attr] = StringUtil.toInt(s.substring(0, s.length() - 1));
            t[attr] = 1;
        } else if (s.endsWith("em")) {
            v[attr] = StringUtil.toInt(s.substring(0, s.length() - 2)) * StringUtil.fontHeight(AppContext.font);
        } else {
            v[attr] = StringUtil.toInt(s.endsWith("px") ? s.substring(0, s.length() - 2) : s);
        }
    }

    /** margin/padding (first attribute base: top, right, bottom, left), one to four values. */
    private static void sides(String name, String[] words, int[] v, byte[] t, int base) {
        String[] sides = {"-top", "-right", "-bottom", "-left"};
        for (int i = 0; i < 4; i++) {
            if (name.endsWith(sides[i])) {
                length(words[0], v, t, base + i);
                return;
            }
        }
        int n = Math.min(4, words.length);
        int[] pick = n == 1 ? new int[]{0, 0, 0, 0} : n == 2 ? new int[]{0, 1, 0, 1} : n == 3 ? new int[]{0, 1, 2, 1} : new int[]{0, 1, 2, 3};
        for (int i = 0; i < 4; i++) {
            length(words[pick[i]], v, t, base + i);
        }
    }

    /** border, border-top/right/bottom/left, border-width/color/style: width 30-33, colour 26-29, style 34-37. */
    private static void border(String name, String[] words, int[] v, byte[] t) {
        String[] sides = {"-top", "-right", "-bottom", "-left"};
        int from = 0;
        int to = 4;
        for (int i = 0; i < 4; i++) {
            if (name.startsWith("border" + sides[i])) {
                from = i;
                to = i + 1;
            }
        }
        for (int w = 0; w < words.length; w++) {
            String s = words[w];
            if (s.length() == 0) {
                continue;
            }
            int style = keyword(s, new String[]{"none", "dotted", "dashed", "solid"}, new int[]{0, 27, 28, 29});
            for (int i = from; i < to; i++) {
                if (style != -1) {
                    v[34 + i] = style;
                } else if (s.startsWith("#") || s.charAt(0) > '9') {
                    v[26 + i] = color(s);
                } else {
                    length(s, v, t, 30 + i);
                    if (v[34 + i] == 0) {
                        v[34 + i] = 29;
                    }
                }
            }
        }
    }

    private static boolean same(int[] a, int[] b) {
        for (int i = 0; i < SIZE; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(byte[] a, byte[] b) {
        for (int i = 0; i < SIZE; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
