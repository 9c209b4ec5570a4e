package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class UrlUtil  {
    public static boolean allowsAttachment(String p0) { return false; }
    public static boolean isInternal(String p0) { return false; }
    public static String resolve(String p0, String p1) { return null; }
    public static String[] splitUrl(String p0) { return null; }
}
