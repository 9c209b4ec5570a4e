package unnamed;

import cn.uc.application.app.WebClient;
import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class AppContext extends Canvas {
    public AppContext(WebClient p0) {}
    public static int contentBottom;
    public static int contentTop;
    public static int font;
    public static int frameColor;
    public static String languageName;
    public static short languageVersion;
    public static int layoutMode;
    public static String loadedLanguage;
    public static boolean menuOnRight;
    public static Vector pendingItems;
    public static int screenHeight;
    public static int screenWidth;
    public static int[] softKeyBar;
    public static int[] tabBar;
    public static int[] titleBar;
    public static int viewHeight;
    public static int viewWidth;
    public static int wideThreshold;
    public int activeIndex;
    public Bookmark backButton;
    public Command backCommand;
    public Command blankCmd;
    public Command cancelCommand;
    public Command clearCmd;
    public Command closeCommand;
    public Command exitCommand;
    public int flags;
    public Image[] imageCache;
    public int inputMode;
    public String inputText;
    public Window mainView;
    public Command menuCommand;
    public Command selectCommand;
    public String title;
    public Vector viewStack;
    public static String buildUrl(String p0, String[] p1) { return null; }
    public static int[] getImageSize(Form p0, byte[] p1, int p2, int p3) { return null; }
    public static AppContext getInstance() { return null; }
    public static boolean isOpenable(String p0) { return false; }
    public static int selectionLimit() { return 0; }
    public Window activeWindow() { return null; }
    public Window currentView() { return null; }
    public void flushPaint() {}
    public Image getImage(Form p0, LayoutNode p1, int p2, int p3, int p4, int[] p5) { return null; }
    public Window getParentWindow() { return null; }
    public Window getWindow(byte p0) { return null; }
    public void goBack() {}
    public void handleAction(int p0) {}
    public InputField inputField() { return null; }
    public void loadUrl(String p0, int p1, int p2, Window p3) {}
    public Window newWindow(byte p0) { return null; }
    public void notifyKey(int p0) {}
    public void openCommand(String p0) {}
    public void openUrl(String p0) {}
    public void openUrl(String p0, int p1) {}
    public void prepareLayout() {}
    public void pushWindow(Window p0) {}
    public void refresh() {}
    public void request(byte p0, byte p1, Item p2) {}
    public void requestRepaint(int p0) {}
    public void runCommand(byte p0) {}
    public void runMenuCommand(byte p0, byte p1, Object p2) {}
    public void setBookmarksChanged(boolean p0) {}
    public void showError(String[] p0) {}
    public void showScreen(byte p0) {}
    public void showText(String p0, int p1, int p2, Window p3) {}
    public void showToast(String p0) {}
    public void showUrl(String p0) {}
    protected void paint(Graphics g) {}
}
