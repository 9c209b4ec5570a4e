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

    /**
     * Applies the theme file that Resources.cache keeps under id (FileBrowser "Apply Theme"): its
     * colours go into the palette and its images (or, when it names none, the ones in use) become
     * the look in use; the screen shows them at once. -1 (nothing was read) changes nothing.
     */
    public void applyTheme(int id) {
        if (id < 0) return;
        Object[] file = (Object[]) Resources.cached.elementAt(id);
        Theme next = Theme.read((byte[]) file[1], (String) file[0]);
        if (next.images == null) next.images = this.getTheme().images;
        this.theme = next;
        // the form shown takes the new text colour too (a form takes it when it is made)
        unnamed.Form shown = AppContext.getInstance().activeWindow().currentForm();
        if (shown != null) shown.color = Resources.colors[141];
        AppContext.getInstance().refresh();
    }
    /**
     * Frees about bytes of the phone's record store space (a save found it full, BookmarkPage
     * saveTo): the record stores of the suite the program does not keep (every one but the
     * settings, the bookmarks and the language pack, Resources.stores 0, 1, 23, 24) are deleted.
     */
    public void freeSpace(int bytes) {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        String kept = "/" + Resources.stores[0] + "/" + Resources.stores[1] + "/" + Resources.stores[23] + "/" + Resources.stores[24] + "/";
        for (int i = 0; names != null && i < names.length && bytes > 0; i++) {
            if (kept.indexOf("/" + names[i] + "/") == -1) {
                try {
                    javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(names[i], false);
                    bytes -= rs.getSize();
                    rs.closeRecordStore();
                    javax.microedition.rms.RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e) {
                }
            }
        }
    }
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
