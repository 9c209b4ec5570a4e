package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class LimitedInputStream extends InputStream {
    public LimitedInputStream(InputStream p0) {}
    public int limit;
    public int read() { return -1; }
}
