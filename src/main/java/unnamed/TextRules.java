package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class TextRules  {
    public static boolean isFolder(String p0) { return false; }
    public static boolean isNumeric(String p0) { return false; }
    public static boolean isSafeUrl(String p0) { return false; }
    public static boolean isSymbolText(String p0) { return false; }
}
