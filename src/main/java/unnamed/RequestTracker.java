package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class RequestTracker  {
    public static RequestTracker getInstance() { return null; }
    public void addHeaders(String p0, String p1, HttpConnection p2) {}
    public String getCookies(String p0) { return null; }
    public void processResponse(String p0, HttpConnection p1) {}
}
