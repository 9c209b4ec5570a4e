package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Window  {
    public Window(AppContext p0, byte p1) {}
    public static byte[] dataTag;
    public Menu overlay;
    public Menu popup;
    public static void addListRow(Form p0, int p1, int p2, int p3, Object[] p4) {}
    public static void drawFrameBox(Painter p0, byte[] p1) {}
    public static void drawOption(Painter p0, byte[] p1, Form p2) {}
    public boolean canGoBack() { return false; }
    public void close() {}
    public Form currentForm() { return null; }
    public void dispatchKey(int p0, int[] p1) {}
    public void executeCommand(int p0, int p1, int[] p2) {}
    public Command getLeftCommand() { return null; }
    public Command getRightCommand() { return null; }
    public boolean isBusy() { return false; }
    public boolean isFullScreen() { return false; }
    public boolean isLoading() { return false; }
    public boolean isLocked() { return false; }
    public boolean isReady(boolean p0) { return false; }
    public int neighbourIndex(int p0) { return 0; }
    public void onCommand(Command p0) {}
    public void refreshItemNoRepaint(Form p0) {}
    public void refreshItemNoRepaint_() {}
    public void requestRepaint() {}
    public void setCommand(Command p0) {}
    public void setForm(Form p0) {}
    public void setItemText(String p0) {}
    public void setSoftKeys(Command p0, Command p1) {}
    public void showMenu(Form p0, int p1, int p2, Menu p3) {}
    public boolean showMessage(byte p0, byte p1, Object p2) { return false; }
    public void toggleFullScreen() {}
    public Object content;
    public void focus(LayoutNode p0, int p1, int p2) {}
    public Window window;
    public void openEntry(int p0, int[] p1) {}
    public void selectEntry(int p0) {}
}
