package unnamed;

import cn.uc.application.app.WebClient;
import javax.microedition.lcdui.Display;

/** What the phone offers. */
public class AppInfo {
    /** Whether the file picker takes any file type. */
    public static boolean allowsAll() {
        return false;
    }

    /** Files can be opened and changed: the phone has FileConnection. */
    public static boolean canEdit() {
        return supportsFileConn();
    }

    /** A .jar can be handed to the phone to install (MIDlet.platformRequest). */
    public static boolean canInstall() {
        return true;
    }

    public static void finishTransfer() {}

    /** At least 2 MB of heap: the selection may hold more text. */
    public static boolean hasLargeHeap() {
        return Runtime.getRuntime().totalMemory() >= 2L * 1024 * 1024;
    }

    public static boolean hasNandStorage() {
        return false;
    }

    public static boolean hasPermission() {
        return false;
    }

    /** Setting: menus stay on the left even when AppContext.menuOnRight. */
    public static boolean isLeftHanded() {
        return false;
    }

    public static boolean supportsAlpha() {
        return WebClient.instance != null
                && Display.getDisplay(WebClient.instance).numAlphaLevels() > 2;
    }

    public static boolean supportsFileConn() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** The phone names a memory card folder. */
    public static boolean supportsMmc() {
        return System.getProperty("fileconn.dir.memorycard") != null;
    }
}
