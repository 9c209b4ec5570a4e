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
    /** The bookmark list as BookmarkPage wrote it (one record of the store "bookmarks"), or null. */
    public static byte[] loadBookmarks() {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore("bookmarks", false);
            javax.microedition.rms.RecordEnumeration e = rs.enumerateRecords(null, null, false);
            return e.hasNextElement() ? e.nextRecord() : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
    public static byte[] readRecord(String p0, int p1) { return null; }
    public static byte[] readStore(String p0) { return null; }
    /** Replaces the stored bookmark list. Throws when it cannot be written (e.g. the store is full). */
    public static void saveBookmarks(byte[] data) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("bookmarks", true);
        try {
            javax.microedition.rms.RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                rs.setRecord(e.nextRecordId(), data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }
    public static void setEnabled(boolean p0) {}
    public static void setState(int p0) {}
    public static void writeStore(String p0, byte[] p1) {}
}
