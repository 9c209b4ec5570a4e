package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Glyphs  {
    public static int commandFor(int p0) { return 0; }
    public static char[] glyphsFor(short p0) { return null; }
}
