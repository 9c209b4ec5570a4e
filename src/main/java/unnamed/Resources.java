package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Resources  {
    public static Brush[] brushes;
    public static int[] colors;
    public static int fontSize;
    public static boolean hasBrowser;
    public static int imageLoading;
    public static int linkPreview;
    public static int loadImages;
    public static int pageLayout;
    public static byte sizeLevel;
    public static String[] stores;
    public static int touchMode;
    public static int useHttpClient;
    public static int addRecord(String p0, byte[] p1) { return 0; }
    public static int cache(byte[] p0, String p1) { return 0; }
    public static void clearStore(String p0) {}
    public static int currentState() { return 0; }
    public static Image getImage(int p0) { return null; }
    public static boolean isDarkTheme() { return false; }
    public static boolean isPlainMode() { return false; }
    public static byte[] loadBookmarks() { return null; }
    public static byte[] readRecord(String p0, int p1) { return null; }
    public static byte[] readStore(String p0) { return null; }
    public static void saveBookmarks(byte[] p0) {}
    public static void setEnabled(boolean p0) {}
    public static void setState(int p0) {}
    public static void writeStore(String p0, byte[] p1) {}
}
