package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.io.file.*;

/**
 * A JSR-75 FileConnection opened on a path without its scheme ("/e/music/a.mp3"), or, opened
 * with a null path, a handle on the FileSystemRegistry that only lists the roots.
 */
public class FileHandle {
    private FileConnection conn;

    /**
     * mode is a Connector mode (3 = READ_WRITE). The path is used as the phone gives it, unescaped.
     */
    public static FileHandle open(String path, int mode) throws IOException {
        FileHandle handle = new FileHandle();
        if (path != null) {
            handle.conn = (FileConnection) Connector.open("file://" + path, mode);
        }
        return handle;
    }

    /**
     * Names end with '/' for directories, as FileConnection.list gives them.
     */
    public String[] listChildren() throws IOException {
        return toArray(this.conn.list());
    }

    public String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    private static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) v.addElement(e.nextElement());
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    /**
     * The extension of the last name in the path with its dot ("/e/a.jpg" gives ".jpg"), "" when
     * that name has none.
     */
    public static String getExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** The whole file at path. */
    public static byte[] read(String path) throws IOException {
        FileHandle file = open(path, Connector.READ);
        InputStream in = null;
        try {
            in = file.openInputStream();
            return StringUtil.readAll(in, -1, 1024);
        } finally {
            StringUtil.close(in);
            file.close();
        }
    }

    public boolean isClosed() { return this.conn == null || !this.conn.isOpen(); }

    public void close() throws IOException { if (this.conn != null) this.conn.close(); }

    public boolean exists() { return this.conn.exists(); }

    public boolean isDirectory() { return this.conn.isDirectory(); }

    public long fileSize() throws IOException { return this.conn.fileSize(); }

    public long lastModified() { return this.conn.lastModified(); }

    public boolean isHidden() { return this.conn.isHidden(); }

    public boolean canRead() { return this.conn.canRead(); }

    public boolean canWrite() { return this.conn.canWrite(); }

    public void create() throws IOException { this.conn.create(); }

    public void delete() throws IOException { this.conn.delete(); }

    public void truncate(long size) throws IOException { this.conn.truncate(size); }

    public void rename(String name) throws IOException { this.conn.rename(name); }

    public InputStream openInputStream() throws IOException { return this.conn.openInputStream(); }

    public OutputStream openOutputStream() throws IOException { return this.conn.openOutputStream(); }
}
