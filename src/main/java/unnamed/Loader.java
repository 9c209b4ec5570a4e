package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Loader  {
    public int currentIndex;
    public boolean hasPage() { return false; }
    public boolean isCancelled() { return false; }
    public void setEntries(Vector p0) {}
    public void setState(byte p0) {}
}
