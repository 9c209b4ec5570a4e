package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class AppInfo  {
    public static boolean allowsAll() { return false; }
    public static boolean canEdit() { return false; }
    public static boolean canInstall() { return false; }
    public static void finishTransfer() {}
    public static boolean hasLargeHeap() { return false; }
    public static boolean hasNandStorage() { return false; }
    public static boolean hasPermission() { return false; }
    public static boolean isLeftHanded() { return false; }
    public static boolean supportsAlpha() { return false; }
    public static boolean supportsFileConn() { return false; }
    public static boolean supportsMmc() { return false; }
}
