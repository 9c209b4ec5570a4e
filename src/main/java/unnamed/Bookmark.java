package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Bookmark  {
    public Bookmark() {}
    public Bookmark child;
    public byte code;
    public boolean enabled;
    public byte flags;
    public short height;
    public String hint;
    public short id;
    public String name;
    public Bookmark next;
    public Bookmark parent;
    public short parentId;
    public Bookmark prev;
    public String title;
    public byte type;
    public String url;
    public short width;
    public short x;
    public short y;
}
