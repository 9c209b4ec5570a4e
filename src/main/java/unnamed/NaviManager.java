package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class NaviManager  {
    public static String adviseMenuUrl;
    public static String language;
    public static String localScheme;
    public static int routeState;
    public static String[] serverUrls;
    public static void addRow(Form p0, int p1, int p2) {}
}
