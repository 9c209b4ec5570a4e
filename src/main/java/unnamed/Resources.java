package unnamed;

import cn.uc.application.app.WebClient;
import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

/**
 * Settings, colours, icons and the record stores. A store is named by its index in stores:
 * 0 the settings, 1 the bookmarks, 23 the language pack index, 24 the language pack records.
 */
public class Resources {
    /** Brushes of list rows (the file rows take 250); none is set, so rows keep the plain colours. */
    public static Brush[] brushes = new Brush[251];
    /**
     * The palette. 0 bar background, 1 bar edge, 2 page background, 3 toast background, 4 bar
     * text; 26-56 keypad menu, 130-148 and 226-242 page text and controls, 298-301 image
     * placeholders, 308/309 list rows, 335-380 touch menu.
     */
    public static int[] colors = defaultColors();
    /** Setting: text size 0 small, 1 medium, 2 large. */
    public static int fontSize = 1;
    /** The program has its browser window: a bookmark chosen in a list opens there. */
    public static boolean hasBrowser = true;
    /** Setting: 1 loads page images as they come, 0 on request. */
    public static int imageLoading = 1;
    /** Setting: 1 shows a link's address on focus. */
    public static int linkPreview;
    /** Setting: 0 shows no images. */
    public static int loadImages = 1;
    /** Setting: 0 page layout as authored, 1 fitted to the screen. */
    public static int pageLayout;
    /** Setting: the download size level 0..7 (ResourceFetcher.initSizes). */
    public static byte sizeLevel = 5;
    public static String[] stores = {
        "settings", "bookmarks", "rs2", "rs3", "rs4", "rs5", "rs6", "rs7", "rs8", "rs9", "rs10",
        "rs11", "rs12", "rs13", "rs14", "rs15", "rs16", "rs17", "rs18", "rs19", "rs20", "rs21",
        "rs22", "langidx", "lang"
    };
    /**
     * Setting: 1 for touch menus (Menu.paintWithTitle, handleTouch), 0 keypad menus (Menu.paint);
     * the start sets 1 when the screen takes pointer events (AppContext).
     */
    public static int touchMode;
    public static int useHttpClient;
    private static boolean enabled = true;
    private static int state;
    private static Image[] icons = new Image[64];

    private static int[] defaultColors() {
        // {first index, last index, colour}; every other entry is black
        int[][] ranges = {
            {0, 0, 0x2c3e50}, {1, 1, 0x5d6d7e}, {2, 2, 0xffffff}, {3, 3, 0xfff8c4},
            {4, 4, 0xffffff}, {21, 21, 0xc8d8f0}, {25, 25, 0x808080},
            {26, 26, 0xf4f4f4}, {27, 27, 0xffffff}, {28, 28, 0x505050}, {29, 29, 0x3a6ea5},
            {30, 30, 0xeaeef4}, {31, 31, 0x9a9a9a}, {32, 32, 0xffffff}, {37, 37, 0xffffff},
            {38, 38, 0x505050}, {39, 39, 0x9a9a9a}, {43, 43, 0xe4e4e4}, {44, 44, 0xffffff},
            {46, 46, 0x2a5a95}, {47, 47, 0x6a9ad5}, {48, 48, 0xffffff}, {49, 49, 0xececec},
            {50, 50, 0xffffff}, {51, 51, 0xa0a0a0}, {52, 52, 0xffffff}, {53, 56, 0x4a7eb5},
            {133, 133, 0xffffff}, {134, 134, 0x808080}, {135, 138, 0xe0e0e0}, {139, 139, 0x808080},
            {142, 142, 0x0033cc}, {146, 146, 0x000000}, {147, 147, 0xffffff}, {148, 148, 0x808080},
            {226, 226, 0xffffff}, {227, 227, 0x808080}, {228, 231, 0xe0e0e0}, {232, 232, 0x808080},
            {235, 235, 0x404040}, {236, 239, 0xe8e8e8}, {240, 240, 0xffffff}, {241, 241, 0xadadad},
            {298, 298, 0xfff8c4}, {299, 299, 0x909090}, {300, 300, 0x404040}, {301, 301, 0xe8e8e8},
            {308, 308, 0xffffff}, {309, 309, 0xeef2f8}, {335, 335, 0xf4f4f4}, {336, 336, 0x505050},
            {337, 344, 0xd8e0ea}, {345, 345, 0xffffff}, {348, 355, 0xe4e4e4}, {356, 356, 0xffffff},
            {357, 364, 0x3a6ea5}, {365, 365, 0xe4e4e4}, {367, 367, 0x9a9a9a}, {368, 368, 0x606060},
            {369, 378, 0x3a6ea5}, {379, 379, 0xffffff}, {380, 380, 0xffffff}
        };
        int[] c = new int[381];
        for (int i = 0; i < ranges.length; i++) {
            for (int k = ranges[i][0]; k <= ranges[i][1]; k++) {
                c[k] = ranges[i][2];
            }
        }
        return c;
    }

    /** Adds a record (null or empty data too) and returns its id. */
    public static int addRecord(String store, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.addRecord(data, 0, data == null ? 0 : data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Files read for later use ({ path, bytes }), by the id cache returned. */
    public static Vector cached = new Vector();

    /** Keeps data read from path (a theme file) and returns its id, -1 for no data. */
    public static int cache(byte[] data, String path) {
        if (data == null) return -1;
        cached.addElement(new Object[] { path, data });
        return cached.size() - 1;
    }

    /** Empties the store. It is deleted and made anew, so that record ids start again at 1. */
    public static void clearStore(String store) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException e) {
        }
        RecordStore.openRecordStore(store, true).closeRecordStore();
    }

    public static int currentState() {
        return state;
    }

    /** Icon index: a blank placeholder image (16x16, transparent), one per index. */
    public static Image getImage(int index) {
        if (icons[index] == null) {
            icons[index] = Image.createRGBImage(new int[16 * 16], 16, 16, true);
        }
        return icons[index];
    }

    /** A dark page background: text colours are taken from the palette instead of the page. */
    public static boolean isDarkTheme() {
        int c = colors[2];
        return ((c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff)) < 3 * 128;
    }

    /** A display without colours: rows get no shading. */
    public static boolean isPlainMode() {
        return WebClient.instance != null && !Display.getDisplay(WebClient.instance).isColor();
    }

    /** The bookmark list as BookmarkPage wrote it (store 1), or null. */
    public static byte[] loadBookmarks() {
        return readStore(stores[1]);
    }

    /** Record id of store, or null when it is missing or anything fails. */
    public static byte[] readRecord(String store, int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            return rs.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** The first record of the store, or null when it is missing or empty. */
    public static byte[] readStore(String store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            return e.hasNextElement() ? e.nextRecord() : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Replaces the stored bookmark list. Throws when it cannot be written (e.g. the store is full). */
    public static void saveBookmarks(byte[] data) throws RecordStoreException {
        writeStore(stores[1], data);
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void setState(int s) {
        state = s;
    }

    /** Makes data the store's one record. */
    public static void writeStore(String store, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            int n = data == null ? 0 : data.length;
            if (e.hasNextElement()) {
                rs.setRecord(e.nextRecordId(), data, 0, n);
            } else {
                rs.addRecord(data, 0, n);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Reads the settings (store 0): the language of the stored pack. */
    public static void loadSettings() {
        byte[] b = readStore(stores[0]);
        if (b == null) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            AppContext.loadedLanguage = in.readUTF();
        } catch (IOException e) {
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new DataOutputStream(out).writeUTF(AppContext.loadedLanguage);
            writeStore(stores[0], out.toByteArray());
        } catch (Exception e) {
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
