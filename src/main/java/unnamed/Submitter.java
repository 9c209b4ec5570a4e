package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Submitter  {
    public String[][] getFields() { return null; }
    public void submit(byte[] p0, AppContext p1, Window p2) {}
}
