package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class ProgressListener extends Thread {
    public ProgressListener(Object p0) {}
    public int action;
    public int options;
    public static HttpConnection openConnection(String p0, String p1, String p2) { return null; }
    public static ResponseStream openStream(HttpConnection p0, int[] p1) { return null; }
    public boolean isRunning() { return false; }
    public void update(String p0) {}
}
