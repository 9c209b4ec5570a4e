package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class DataStore  {
    public Vector getOptions(byte[] p0) { return null; }
    public void request(int p0, char[] p1) {}
}
