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
    public static void appendUtf8(byte[] p0, int p1, int p2, StringBuffer p3) {}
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
    public static String formatMessage(String p0, String p1) { return null; }
    public static String formatSize(long p0) { return null; }
    public static String formatTime(int p0, long p1) { return null; }
    public static byte getFont(int p0, int p1) { return 0; }
    public static String getProperty(String p0) { return null; }
    public static boolean hasFlag(int p0, int p1) { return false; }
    public static int[] imageSize(byte[] p0) { return null; }
    public static boolean intersects(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) { return false; }
    public static boolean isEmpty(String p0) { return false; }
    public static boolean isNotEmpty(String p0) { return false; }
    public static String join(String p0, String p1, String p2) { return null; }
    public static int maxCharWidth(int p0) { return 0; }
    public static String normalize(String p0) { return null; }
    public static boolean overlaps(int p0, int p1, int p2, int p3, int p4, int p5) { return false; }
    public static int pack(int p0, int p1) { return 0; }
    public static String prefix(String p0, String p1) { return null; }
    public static byte[] readAll(InputStream p0, int p1, int p2) { return null; }
    public static int readLength(byte[] p0, int p1) { return 0; }
    public static String readString(byte[] p0, int p1) { return null; }
    public static byte[] resourceData(String p0) { return null; }
    public static int setFlag(int p0, int p1) { return 0; }
    public static void sleep(long p0) {}
    public static String[] split(String p0, String p1) { return null; }
    public static int stringWidth(int p0, String p1) { return 0; }
    public static int textWidth(int p0, char[] p1) { return 0; }
    public static byte[] toBytes(String p0) { return null; }
    public static byte[] toBytes(char[] p0) { return null; }
    public static int toInt(String p0) { return 0; }
    public static String toText(byte[] p0) { return null; }
    public static Image withAlpha(int p0, Image p1) { return null; }
}
