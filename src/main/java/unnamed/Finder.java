package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Finder  {
    public byte[] findNext(LayoutNode p0, long p1, int[] p2, LayoutNode[] p3, int[] p4, int p5) { return null; }
    public byte[] query(LayoutNode p0, long p1, LayoutNode[] p2, int[] p3) { return null; }
}
