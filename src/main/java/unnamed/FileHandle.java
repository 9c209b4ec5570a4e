package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class FileHandle  {
    public static String displayName(String p0) { return null; }
    public static String getExtension(String p0) { return null; }
    public static FileHandle open(String p0, int p1) { return null; }
    public boolean canRead() { return false; }
    public boolean canWrite() { return false; }
    public void close() {}
    public void create() {}
    public void delete() {}
    public boolean exists() { return false; }
    public long fileSize() { return 0; }
    public boolean isClosed() { return false; }
    public boolean isDirectory() { return false; }
    public boolean isHidden() { return false; }
    public long lastModified() { return 0; }
    public String[] listChildren() { return null; }
    public String[] listRoots() { return null; }
    public InputStream openInputStream() { return null; }
    public OutputStream openOutputStream() { return null; }
    public void rename(String p0) {}
}
