package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class TextMetrics  {
    public static int toPixels(int p0) { return 0; }
}
