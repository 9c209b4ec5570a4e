package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class StyleTable  {
    public int getType(int p0, int p1) { return 0; }
    public int getValue(int p0, int p1) { return 0; }
    public int resolveValue(int p0, int p1, int p2) { return 0; }
}
