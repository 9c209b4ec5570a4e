package cn.uc.application.app;

import unnamed.*;
import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class WebClient extends MIDlet {
    public static ResourceFetcher fetcher;
    public static WebClient instance;
    public Loader loader;
    public void applyTheme(int p0) {}
    public void freeSpace(int p0) {}
    public Theme getTheme() { return null; }
    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp(boolean u) {}
}
