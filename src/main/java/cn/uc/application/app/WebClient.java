package cn.uc.application.app;

import unnamed.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

/**
 * The MIDlet. The first startApp loads the language pack (the stored one, or /uclang.pk from the
 * jar), then makes the ResourceFetcher, the one AppContext canvas, and shows it with the browser
 * window. Later startApp calls (after pauseApp) only show the canvas again.
 */
public class WebClient extends MIDlet {
    public static ResourceFetcher fetcher;
    public static WebClient instance;
    public Loader loader;

    public void applyTheme(int p0) {}
    public void freeSpace(int p0) {}
    public Theme getTheme() { return null; }

    protected void startApp() {
        if (fetcher == null) {
            instance = this;
            Resources.loadSettings();
            // Before any StringTable.get: the ResourceFetcher's fields read the string table.
            if (ResourceFetcher.loadConfig()
                    && !NaviManager.language.equals(AppContext.loadedLanguage)) {
                AppContext.loadedLanguage = NaviManager.language;
                Resources.saveSettings();
            }
            String platform = System.getProperty("microedition.platform");
            if (platform != null) {
                ResourceFetcher.detectDevice(platform.toLowerCase());
            }
            fetcher = new ResourceFetcher(this);
        }
        Display.getDisplay(this).setCurrent(fetcher);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        if (fetcher != null) fetcher.timer.cancel();
        fetcher = null;
        instance = null;
    }

    /** Ends the program (the Exit command). */
    public void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
