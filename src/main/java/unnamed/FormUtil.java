package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class FormUtil  {
    public static Object decode(String p0, byte[] p1, int p2) { return null; }
    public static int getImageId(byte[] p0) { return 0; }
    public static String getLabel(Vector p0, byte[] p1) { return null; }
    public static String getSelection(Vector p0, Vector p1, byte[] p2) { return null; }
    public static String getValue(String[] p0, String[] p1, String p2) { return null; }
    public static char[] getValue(Vector p0, byte[] p1) { return null; }
}
