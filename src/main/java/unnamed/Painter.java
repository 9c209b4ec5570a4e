package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Painter  {
    public int clipX;
    public int clipY;
    public Graphics graphics;
    public void clipRect(int p0, int p1, int p2, int p3) {}
    public void drawChar(char p0, int p1, int p2) {}
    public void drawChars(char[] p0, int p1, int p2, int p3, int p4) {}
    public void drawFrame(int p0, int p1, int p2, int p3) {}
    public void drawFrame(int p0, int p1, int p2, int p3, int p4, boolean p5) {}
    public void drawImage(Image p0, int p1, int p2, int p3) {}
    public void drawLine(int p0, int p1, int p2, int p3) {}
    public void drawLine(int p0, int p1, int p2, int p3, boolean p4) {}
    public void drawPanel(int p0, int p1, int p2, int p3, int[] p4, int p5, int p6) {}
    public void drawRect(int p0, int p1, int p2, int p3) {}
    public void drawString(String p0, int p1, int p2, int p3) {}
    public void drawString(String p0, int p1, int p2, int p3, int p4, int p5, int p6) {}
    public void drawString(String p0, int p1, int p2, int p3, int p4, int p5, int p6, boolean p7) {}
    public void drawText(String p0, int p1, int p2, int p3, int p4, int p5, int p6) {}
    public void drawTextClipped(String p0, int p1, int p2, int p3, int p4, int p5, int p6, String p7, boolean p8, int p9) {}
    public void drawTextPlaceholder(int p0, int p1, int p2, int p3) {}
    public void drawWrapped(char[] p0, int p1, int p2, int p3, int p4) {}
    public void fillGradient(int[] p0, int p1, int p2, int p3, int p4, boolean p5, int p6, int p7) {}
    public void fillRect(int p0, int p1, int p2, int p3) {}
    public int getClipHeight() { return 0; }
    public int getClipWidth() { return 0; }
    public int getClipX() { return 0; }
    public int getClipY() { return 0; }
    public Font getFont() { return null; }
    public void popClip() {}
    public void pushClip() {}
    public void resetClip() {}
    public void resetClipAll() {}
    public void restore() {}
    public void save() {}
    public void setBrush(Brush p0) {}
    public void setClip(int p0, int p1, int p2, int p3) {}
    public void setColor(int p0) {}
    public void setFont(int p0) {}
    public void setStroke(int p0) {}
    public void setTheme(int p0) {}
    public void translate(int p0, int p1) {}
}
