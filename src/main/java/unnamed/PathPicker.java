package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class PathPicker  {
    public PathPicker(AppContext p0) {}
    public static String lastAltRoot;
    public static String lastRoot;
    public AppContext owner;
    public static boolean hasFeature(int p0) { return false; }
    public boolean accepts(Entry p0) { return false; }
    public Entry currentEntry() { return null; }
    public String currentPath() { return null; }
    public void enter(Item p0) {}
    public boolean isFolder(Item p0) { return false; }
    public void open(String p0, FileBrowser p1) {}
}
