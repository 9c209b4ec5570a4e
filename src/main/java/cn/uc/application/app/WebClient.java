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
    /** The look in use; applyTheme replaces it. */
    public Theme theme;

    /**
     * The look in use. Until a theme is applied it is the default one, whose only share image
     * (0, the share form's banner) is /share.png, a blank placeholder.
     */
    public Theme getTheme() {
        if (this.theme == null) {
            this.theme = new Theme();
            this.theme.images = new java.util.Vector();
            byte[] png = null;
            try {
                png = StringUtil.readAll(WebClient.class.getResourceAsStream("/share.png"), -1, 1024);
            } catch (Exception e) {
            }
            this.theme.images.addElement(new Object[]{"share.png", "/share.png", png});
        }
        return this.theme;
    }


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
            loader = new Loader();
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
