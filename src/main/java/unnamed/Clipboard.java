package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Clipboard  {
    public static Clipboard getInstance() { return null; }
    public String getText() { return null; }
}
