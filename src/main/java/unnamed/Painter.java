package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.*;

/**
 * Drawing over an lcdui Graphics. Fonts are ids (see StringUtil.getFont). save/restore keep the
 * colour, font and stroke; pushClip/popClip keep the clip. translateX/translateY hold the translation
 * (the origin of the current coordinates on the screen). Text alignments: 1 left/top, 2 centre,
 * 3 right/bottom.
 */
public class Painter  {
    public int translateX;
    public int translateY;
    public Graphics graphics;
    private int font;
    private int stroke;
    private Brush brush;
    private final Vector states = new Vector();
    private final Vector clips = new Vector();

    public Painter(Graphics graphics) {
        this.graphics = graphics;
        this.font = AppContext.font;
        graphics.setFont(StringUtil.font(this.font));
    }

    public void save() {
        this.states.addElement(new int[]{this.graphics.getColor(), this.font, this.stroke});
    }

    public void restore() {
        int[] state = (int[]) this.states.lastElement();
        this.states.removeElementAt(this.states.size() - 1);
        this.graphics.setColor(state[0]);
        this.setFont(state[1]);
        this.setStroke(state[2]);
    }

    public void pushClip() {
        Graphics g = this.graphics;
        this.clips.addElement(new int[]{g.getClipX() + this.translateX, g.getClipY() + this.translateY, g.getClipWidth(), g.getClipHeight()});
    }

    public void popClip() {
        int[] c = (int[]) this.clips.lastElement();
        this.clips.removeElementAt(this.clips.size() - 1);
        this.graphics.setClip(c[0] - this.translateX, c[1] - this.translateY, c[2], c[3]);
    }

    public void clipRect(int x, int y, int w, int h) {
        this.graphics.clipRect(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    /** Back to the screen origin, clipped to the whole screen. */
    public void resetClip() {
        this.translate(-this.translateX, -this.translateY);
        this.resetClipAll();
    }

    public void resetClipAll() {
        this.graphics.setClip(-this.translateX, -this.translateY, AppContext.screenWidth, AppContext.screenHeight);
    }

    public int getClipX() { return this.graphics.getClipX(); }
    public int getClipY() { return this.graphics.getClipY(); }
    public int getClipWidth() { return this.graphics.getClipWidth(); }
    public int getClipHeight() { return this.graphics.getClipHeight(); }

    public void translate(int dx, int dy) {
        this.graphics.translate(dx, dy);
        this.translateX += dx;
        this.translateY += dy;
    }

    public void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public void setFont(int font) {
        this.font = font;
        this.graphics.setFont(StringUtil.font(font));
    }

    public Font getFont() {
        return this.graphics.getFont();
    }

    /** The font used for list rows (Form.theme is a font id). */
    public void setTheme(int font) {
        this.setFont(font);
    }

    /** Border style codes: 27 dotted, 28 dashed (both drawn dotted), anything else solid. */
    public void setStroke(int stroke) {
        this.stroke = stroke;
        this.graphics.setStrokeStyle(stroke == 27 || stroke == 28 ? Graphics.DOTTED : Graphics.SOLID);
    }

    /** The brush that fills list rows; a null brush keeps the plain colour fills. */
    public void setBrush(Brush brush) {
        this.brush = brush;
    }

    public void fillRect(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        this.graphics.drawRect(x, y, w, h);
    }

    /** The outline of a w x h box. */
    public void drawFrame(int x, int y, int w, int h) {
        this.graphics.drawRect(x, y, w - 1, h - 1);
    }

    /** The outline of a w x h box; corner > 0 leaves its corner pixels out, dotted draws it dotted. */
    public void drawFrame(int x, int y, int w, int h, int corner, boolean dotted) {
        int old = this.graphics.getStrokeStyle();
        this.graphics.setStrokeStyle(dotted ? Graphics.DOTTED : Graphics.SOLID);
        if (corner <= 0) {
            this.graphics.drawRect(x, y, w - 1, h - 1);
        } else {
            this.graphics.drawLine(x + corner, y, x + w - 1 - corner, y);
            this.graphics.drawLine(x + corner, y + h - 1, x + w - 1 - corner, y + h - 1);
            this.graphics.drawLine(x, y + corner, x, y + h - 1 - corner);
            this.graphics.drawLine(x + w - 1, y + corner, x + w - 1, y + h - 1 - corner);
        }
        this.graphics.setStrokeStyle(old);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawLine(int x1, int y1, int x2, int y2, boolean dotted) {
        int old = this.graphics.getStrokeStyle();
        this.graphics.setStrokeStyle(dotted ? Graphics.DOTTED : Graphics.SOLID);
        this.graphics.drawLine(x1, y1, x2, y2);
        this.graphics.setStrokeStyle(old);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            this.graphics.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    public void drawChar(char c, int x, int y) {
        this.graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawChars(char[] text, int off, int len, int x, int y) {
        if (len > 0) {
            this.graphics.drawChars(text, off, len, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawString(String s, int x, int y, int anchor) {
        this.graphics.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        this.drawText(s, x, y, w, h, hAlign, vAlign);
    }

    /** drawText cut to the box's width with "..." (a touch menu's cell), clipped to the box when clip is true. */
    public void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip) {
        this.drawTextClipped(s, x, y, w, h, hAlign, vAlign, "...", clip, 0);
    }

    /** One line of text aligned in the box (x, y, w, h). */
    public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        if (s == null) {
            return;
        }
        Font f = this.graphics.getFont();
        int tx = x;
        int ty = y;
        if (hAlign == 2) {
            tx += (w - f.stringWidth(s)) / 2;
        } else if (hAlign == 3) {
            tx += w - f.stringWidth(s);
        }
        if (vAlign == 2) {
            ty += (h - f.getHeight()) / 2;
        } else if (vAlign == 3) {
            ty += h - f.getHeight();
        }
        this.graphics.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * One line of text in the box, cut to the width with the ellipsis appended when it is too wide;
     * clip limits the drawing to the box; scroll moves the text left by that many pixels.
     */
    public void drawTextClipped(String s, int x, int y, int w, int h, int hAlign, int vAlign, String ellipsis, boolean clip, int scroll) {
        if (s == null) {
            return;
        }
        Font f = this.graphics.getFont();
        if (ellipsis != null && f.stringWidth(s) > w) {
            int room = w - f.stringWidth(ellipsis);
            int n = s.length();
            while (n > 0 && f.substringWidth(s, 0, n) > room) {
                n--;
            }
            s = s.substring(0, n) + ellipsis;
        }
        if (clip) {
            this.pushClip();
            this.clipRect(x, y, w, h);
        }
        this.drawText(s, x - scroll, y, w, h, hAlign, vAlign);
        if (clip) {
            this.popClip();
        }
    }

    /** The text broken into lines of width w from y down, as far as the height h allows. */
    public void drawWrapped(char[] text, int x, int y, int w, int h) {
        int font = StringUtil.fontOf(this.graphics.getFont());
        int lineHeight = StringUtil.fontHeight(font);
        int[] state = new int[3];
        int start = 0;
        int end;
        int bottom = y + h;
        while (start < text.length && y + lineHeight <= bottom) {
            state[2] = w;
            if ((end = StringUtil.breakLine(text, start, w, font, state)) <= start) {
                break;
            }
            this.drawChars(text, start, end - start, x, y);
            start = end;
            y += lineHeight;
        }
    }

    /** The grey bar standing for a text in a thumbnail: it fills the clip height from y. */
    public void drawTextPlaceholder(int x, int y, int w, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y + 1, w, Math.max(1, this.graphics.getClipY() + this.graphics.getClipHeight() - y - 2));
    }

    /** A box filled by fillGradient with the count colours of palette from first on. */
    public void drawPanel(int x, int y, int w, int h, int[] palette, int first, int count) {
        this.fillGradient(palette, x, y, w, h, true, first, count);
    }

    /**
     * Fills the box with a gradient through palette[first .. first + count - 1], top to bottom when
     * vertical, else left to right. One colour gives a plain fill.
     */
    public void fillGradient(int[] palette, int x, int y, int w, int h, boolean vertical, int first, int count) {
        int length = vertical ? h : w;
        if (w <= 0 || h <= 0) {
            return;
        }
        int color = this.graphics.getColor();
        for (int i = 0; i < length; i++) {
            int rgb = palette[first];
            if (count > 1 && length > 1) {
                int pos = i * (count - 1) * 256 / (length - 1);
                int k = Math.min(count - 2, pos >> 8);
                int t = pos - (k << 8);
                int a = palette[first + k];
                int b = palette[first + k + 1];
                rgb = mix(a >> 16 & 0xff, b >> 16 & 0xff, t) << 16 | mix(a >> 8 & 0xff, b >> 8 & 0xff, t) << 8 | mix(a & 0xff, b & 0xff, t);
            }
            this.graphics.setColor(rgb);
            if (vertical) {
                this.graphics.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                this.graphics.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
        this.graphics.setColor(color);
    }

    private static int mix(int a, int b, int t) {
        return a + ((b - a) * t >> 8);
    }
}
