package unnamed;

import cn.uc.application.app.WebClient;
import java.util.*;
import javax.microedition.lcdui.*;

/**
 * The program's one canvas (the ResourceFetcher the start makes; getInstance()), full screen.
 * It holds the windows (viewStack; activeIndex is the one shown, mainView the browser window the
 * start opens), the soft key commands and the main menu, and hands keys, pointer events and
 * painting to the shown window.
 * <p>
 * Keys: keyPressed/keyRepeated take the raw code through ResourceFetcher.mapKey (QWERTY phones)
 * and toKey, then give it to the first of: the window's open popup or overlay menu
 * (Menu.handleKey), the page hosted in the window (content: BookmarkPage.dispatchWith,
 * FileBrowser.handleKey), the window itself (Window.dispatchKey). state[0] is 1 for a repeated key.
 * <p>
 * Main menu (Menu keyMode 0, codes as Menu.updateItemState names them; runCommand runs them):
 * 1 open address, 2 bookmarks, 12 back, 11 forward, Windows (23 new, 21 next, 22 previous,
 * 25 close, 24 close the others), Page (89 select text, -15 share, 7 download), 3 files,
 * 4 saved pages, -127 exit. Submenu heads have code 0 (always enabled).
 */
public class AppContext extends Canvas {
    private static AppContext instance;
    /** Bottom of the page area (= softKeyBar[0]). */
    public static int contentBottom;
    /** Top of the page area (= titleBar[1]). */
    public static int contentTop;
    /** The default font id (Painter, StringUtil). */
    public static int font;
    public static int frameColor = 0x808080;
    public static String languageName;
    public static short languageVersion;
    /** 2 puts menus of a full-screen window one line above the soft key bar. */
    public static int layoutMode;
    /** The language of the pack in the record stores (settings store). */
    public static String loadedLanguage;
    /** Menus open at the right edge (unless AppInfo.isLeftHanded). */
    public static boolean menuOnRight;
    public static Vector pendingItems = new Vector();
    public static int screenHeight;
    public static int screenWidth;
    /** {top, bottom} of each bar. */
    public static int[] softKeyBar = {0, 0};
    public static int[] tabBar = {0, 0};
    public static int[] titleBar = {0, 0};
    public static int viewHeight;
    public static int viewWidth;
    /** An image wider than this is wide (the whole page width). */
    public static int wideThreshold;
    public int activeIndex;
    /** The back item of a touch submenu (Menu.paintWithTitle). */
    public Bookmark backButton;
    public Command backCommand;
    public Command blankCmd;
    public Command cancelCommand;
    public Command clearCmd;
    public Command closeCommand;
    public Command exitCommand;
    public int flags;
    /** Images LayoutNode builds once (slot 15 the tint tile, 19 the hatch). */
    public Image[] imageCache = new Image[20];
    public int inputMode;
    public String inputText = "";
    public Window mainView;
    public Command menuCommand;
    public Command selectCommand;
    /** Shown in the title bar. */
    public String title;
    /** The open windows. */
    public Vector viewStack = new Vector();
    public WebClient client;
    public Menu mainMenu;
    private String toast;
    private long toastEnd;
    /** Runs the toast's end; cancelled when the program ends. */
    public Timer timer = new Timer();

    public AppContext(WebClient client) {
        instance = this;
        this.client = client;
        this.setFullScreenMode(true);
        // a screen that takes pointer events gets the touch menus
        Resources.touchMode = this.hasPointerEvents() ? 1 : 0;
        this.title = StringTable.get(197);
        this.menuCommand = new Command(StringTable.get(429), (short) -1);
        this.exitCommand = new Command(StringTable.get(424), (short) -1);
        this.selectCommand = new Command(StringTable.get(422), (short) -1);
        this.backCommand = new Command(StringTable.get(423), (short) -1);
        this.closeCommand = new Command(StringTable.get(425), (short) -1);
        this.cancelCommand = new Command(StringTable.get(627), (short) -1);
        this.clearCmd = new Command(StringTable.get(654), (short) -1);
        this.blankCmd = new Command("", (short) -1);
        this.backButton = new Bookmark();
        this.backButton.type = 16;
        this.backButton.enabled = true;
        this.backButton.title = this.backCommand.label;
        this.initSizes();
        this.mainView = new Window(this, (byte) 0);
        this.viewStack.addElement(this.mainView);
        this.mainView.setForm(Form.create());
        this.mainMenu = this.buildMainMenu();
    }

    /** The main menu: nine items at most, so that each has its digit (made again after a language install). */
    /** A FileBrowser (its mode and variant) in a window of its own over the shown one. */
    void openFiles(int mode, int variant) {
        Window window = new Window(this, (byte) 2);
        window.setForm(Form.create());
        this.pushWindow(window);
        FileBrowser files = new FileBrowser(this, window, mode, variant);
        window.content = files;
        window.popup = files.menu;
        files.render(null);
    }

    Menu buildMainMenu() {
        Menu menu = new Menu(this);
        menu.addItem(StringTable.get(437), (byte) 1, null);
        menu.addItem(StringTable.get(438), (byte) 2, null);
        menu.addItem(StringTable.get(423), (byte) 12, null);
        menu.addItem(StringTable.get(442), (byte) 11, null);
        Bookmark windows = menu.addItem(StringTable.get(445), (byte) 0, null);
        menu.addItem(StringTable.get(446), (byte) 23, windows);
        menu.addItem(StringTable.get(447), (byte) 21, windows);
        menu.addItem(StringTable.get(448), (byte) 22, windows);
        menu.addItem(StringTable.get(449), (byte) 25, windows);
        menu.addItem(StringTable.get(450), (byte) 24, windows);
        Bookmark page = menu.addItem(StringTable.get(441), (byte) 0, null);
        menu.addItem(StringTable.get(443), (byte) 89, page);
        menu.addItem(StringTable.get(529), (byte) -15, page);
        menu.addItem(StringTable.get(444), (byte) 7, page);
        menu.addItem(StringTable.get(440), (byte) 4, page);
        menu.addItem(StringTable.get(439), (byte) 3, null);
        menu.addItem(StringTable.get(452), (byte) 85, null);
        menu.addItem(StringTable.get(424), (byte) -127, null);
        return menu;
    }

    /** The bars and the page area for the screen size; the title bar is hidden in full screen. */
    private void initSizes() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        int bar = Font.getDefaultFont().getHeight() + 4;
        Window window = this.activeWindow();
        titleBar = new int[]{0, window != null && window.isFullScreen() ? 0 : bar};
        tabBar = new int[]{titleBar[1], titleBar[1]};
        softKeyBar = new int[]{screenHeight - bar, screenHeight};
        contentTop = titleBar[1];
        contentBottom = softKeyBar[0];
        viewWidth = screenWidth;
        viewHeight = contentBottom - contentTop;
        wideThreshold = viewWidth;
    }

    protected void sizeChanged(int w, int h) {
        this.refresh();
    }

    /**
     * An internal address: prefix, then the parts joined by '&' (a null part empty), each with
     * '%' and '&' written as %25 and %26 (ResourceFetcher.download reads "ext:add_dl/" ones).
     */
    public static String buildUrl(String prefix, String[] parts) {
        StringBuffer sb = new StringBuffer(prefix);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append('&');
            String part = parts[i] == null ? "" : parts[i];
            for (int k = 0; k < part.length(); k++) {
                char c = part.charAt(k);
                sb.append(c == '%' ? "%25" : c == '&' ? "%26" : String.valueOf(c));
            }
        }
        return sb.toString();
    }

    /** The size {w, h} to decode a picture at that is drawn w x h: the drawn size. */
    public static int[] getImageSize(Form form, byte[] element, int w, int h) {
        return new int[]{w, h};
    }

    public static AppContext getInstance() {
        return instance;
    }

    /** A file PathPicker.open shows as a page: a saved page (".uhtml") or an ".html"/".htm" file. */
    public static boolean isOpenable(String path) {
        String ext = FileHandle.getExtension(path);
        return ext.equals(".uhtml") || ext.equals(".html") || ext.equals(".htm");
    }
    /** Setting: the most characters a text selection may hold. */
    public static int maxSelection = 1024;

    /** The most characters a text selection may hold (setting maxSelection). */
    public static int selectionLimit() {
        return maxSelection;
    }

    /** The window shown. */
    public Window activeWindow() {
        if (this.viewStack.size() == 0) return null;
        return (Window) this.viewStack.elementAt(this.activeIndex);
    }

    /** The window shown (a view is a window). */
    public Window currentView() {
        return this.activeWindow();
    }

    public void flushPaint() {
        this.serviceRepaints();
    }

    /**
     * Picture imageIndex of form (the child index of node; flags as Form.getFlags) at size {w, h}:
     * an address "ext:li:N" is the program's image N (Resources.getImage), others are decoded from
     * form.imageData (DataStore.getImage). null while it is not loaded (its load is asked for),
     * StringUtil.missingImage when its bytes make no image.
     */
    public Image getImage(Form form, LayoutNode node, int index, int flags, int imageIndex, int[] size) {
        String address = (String) form.imageRefs.elementAt(imageIndex);
        if (address != null && address.startsWith("ext:li:") && form.imageData.elementAt(imageIndex) == null) {
            return Resources.getImage(StringUtil.toInt(address.substring(7)));
        }
        return form.dataStore.getImage(imageIndex, size);
    }

    /** The window the shown one was opened from. */
    public Window getParentWindow() {
        Window window = this.activeWindow();
        return window == null ? null : window.parent;
    }

    /** The first open window of the type (0 the browser window). */
    public Window getWindow(byte type) {
        for (int i = 0; i < this.viewStack.size(); i++) {
            Window window = (Window) this.viewStack.elementAt(i);
            if (window.type == type) return window;
        }
        return null;
    }

    /**
     * Leaves the page of the program that the shown window holds (Window.content: bookmarks,
     * files, a picker): a window opened for it (type 2 and up) closes, a browser window (type 0,
     * 1) hosting it shows its web page again with the Menu and Exit soft keys. A web page is not
     * left, so that the pages that call it again after leaving (FileBrowser.saveLocation, then
     * Alerts.goBack) leave one page only; the main menu's Back (12) goes back between web pages.
     */
    public void goBack() {
        Window window = this.activeWindow();
        if (window != null && window.content != null) {
            if (window.type > 1) {
                window.close();
            } else {
                window.content = null;
                window.setSoftKeys(this.menuCommand, this.exitCommand);
                window.showPage(0);
            }
        }
        this.repaint();
    }
    /** Action 2: a form was sent from a dialog that closed; the window under it shows again. */
    public void handleAction(int action) {
        if (action == 2) this.refresh();
    }
    /** The form control edited last (InputField.edit): the file input the file picker fills. */
    public InputField inputField() {
        return InputField.current;
    }

    /**
     * Loads url into target (the shown window when null) on a thread of its own
     * (ProgressListener.LOAD_PAGE: redirects followed, cookies sent and stored, gzip unpacked,
     * BusyState busy while it runs); the page read by HtmlReader replaces the window's form, a
     * failed load shows a message. An address without a scheme gets "http://". Internal "ext:"
     * addresses are pages of the program: they go to openCommand, not to the network. direct (a
     * bookmark's flag 16) and source (5 from the bookmarks) tell where the address came from;
     * every load here goes straight to its server, so they change nothing.
     */
    public void loadUrl(String url, int direct, int source, Window target) {
        url = StringUtil.normalize(url);
        if (url.length() == 0) return;
        if (UrlUtil.isInternal(url)) {
            this.openCommand(url);
            return;
        }
        if (url.indexOf("://") == -1) url = "http://" + url;
        if (target == null) target = this.activeWindow();
        ProgressListener task = new ProgressListener(target);
        task.action = ProgressListener.LOAD_PAGE;
        task.url = url;
        task.start();
    }

    /** Opens a browser window (type 1) with an empty page over the shown one and shows it. */
    public Window newWindow(byte type) {
        Window window = new Window(this, type);
        window.setForm(Form.create());
        this.pushWindow(window);
        return window;
    }

    /** A key the shown page used itself (the text selection passes 44); the app keeps no key state. */
    public void notifyKey(int key) {}
    /**
     * Opens an internal address (loadUrl hands it "ext:..." addresses), by its prefix:
     * - "u:bsc" (BookmarkPage code 5, after refreshSoftKeys as before each goBack) leaves the
     *   bookmark screen;
     * - "ext:bmk..." the bookmark manager and its forms;
     * - "ext:fls..." the file manager and its forms;
     * - "ext:lp:" (the share form's action, see submitAddress), "ext:wo:" (its picture link),
     *   "ext:add_dl/" (a download, buildUrl);
     * - "ext:li:N" is the program's image N as a picture's address (getImage): nothing to open.
     */
    public void openCommand(String url) {
        if (url.equals("u:bsc")) {
            this.goBack();
        } else if (url.startsWith("ext:bmk")) {
            // the bookmark manager, as from the main menu
            this.runCommand((byte) 2);
        } else if (url.startsWith("ext:fls")) {
            // the file manager, as from the main menu
            this.runCommand((byte) 3);
        } else if (url.startsWith("ext:lp:lp_share")) {
            // the share form's own address: the share dialog of the shown page
            this.runCommand((byte) -15);
        } else if (url.startsWith("ext:wo:")) {
            // the share form's picture link: the address it names, in a new window
            this.newWindow((byte) 1);
            this.loadUrl(url.substring(7), 0, 0, null);
        } else if (url.startsWith("ext:add_dl/")) {
            ResourceFetcher.download(url);
        }
    }

    /**
     * The web address a form whose action is the internal address action is sent to
     * (Submitter.submit), or null when a page of the program takes the submit (openCommand gets
     * the action with the fields as its query). "ext:lp:lp_share": the share form.
     */
    public String submitAddress(String action) {
        if (action.startsWith("ext:lp:lp_share")) return ResourceFetcher.shareUrl;
        return null;
    }

    /** Opens url in the browser: see openUrl(String, int). */
    public void openUrl(String url) {
        this.openUrl(url, 0);
    }

    /**
     * Loads url (from source, as in loadUrl) into the shown window, or when that hosts a page of
     * the program (bookmarks or files in a window of their own), into the window under it.
     */
    public void openUrl(String url, int source) {
        Window target = this.activeWindow();
        if (target != null && target.content != null && target.parent != null) target = target.parent;
        this.loadUrl(url, 0, source, target);
    }
    /** Before a page of the program lays out its list: the bars and the page area for the screen. */
    public void prepareLayout() {
        this.initSizes();
    }

    /** Shows window over the shown one, which becomes its parent (Window.parent). */
    public void pushWindow(Window window) {
        window.parent = this.activeWindow();
        // the newest window goes first (Menu rule 24 reads the browser window after it)
        this.viewStack.insertElementAt(window, 0);
        this.activeIndex = 0;
        this.refresh();
    }

    /** Sizes for the shown window, and a repaint. */
    public void refresh() {
        this.initSizes();
        this.repaint();
    }

    /**
     * Request 74/2: installs the .jar file item (its name is the file's path, as PathPicker.open
     * gives it) by handing it to the phone (MIDlet.platformRequest); when the phone cannot, S646.
     */
    public void request(byte code, byte sub, Item item) {
        if (code != 74 || sub != 2) return;
        try {
            if (this.client.platformRequest("file://" + item.name)) this.client.exit();
        } catch (Exception e) {
            this.showToast(StringTable.get(646));
        }
    }

    /** Repaints; mask 16 is the menu only, 62 more of the screen (the whole screen is repainted). */
    public void requestRepaint(int mask) {
        this.repaint();
    }

    /**
     * Runs a command of the main menu, or of the text selection's menu (PredictiveTextController,
     * while it selects): 96 copies the selected text into the Clipboard and shows it, 94 searches
     * for it (the address of the setting "search.url" with the text appended), 5 sends it as a
     * message (sms:), -15 shares it (from the Clipboard); these end the selection. 63 shows the
     * focused link's address (resolved against the page's).
     */
    public void runCommand(byte code) {
        int n = this.viewStack.size();
        PredictiveTextController selection = PredictiveTextController.getInstance();
        boolean selected = selection.isActive();
        String text = selected && code != 96 && code != 63 ? selection.commitText() : null;
        switch (code) {
            case 1:
                this.askAddress();
                break;
            case 89:
                selection.init();
                break;
            case 96:
                Clipboard.getInstance().setText(selection.getSelectedText());
                selection.showCommitted();
                break;
            case 94: {
                String search = StringUtil.getProperty("search.url");
                if (text != null && search != null) this.openUrl(search + UrlUtil.encode(text));
                break;
            }
            case 5:
                try {
                    if (text != null) this.client.platformRequest("sms:?body=" + UrlUtil.encode(text));
                } catch (Exception e) {
                }
                break;
            case 63:
                this.showUrl(this.activeWindow().currentForm().getDownloadUrl());
                break;
            case 7:
                ResourceFetcher.downloadCurrent();
                break;
            case -15: {
                // the shown web page, else the clipboard's text (type -1: the default texts)
                Form page = this.activeWindow().currentForm();
                if (selected) Clipboard.getInstance().setText(text);
                if (!selected && page != null && page.url != null && !UrlUtil.isInternal(page.url)) {
                    ResourceFetcher.sharePage(-1, "share", 0, 140, true, StringTable.get(529), StringTable.get(540), null);
                } else {
                    ResourceFetcher.shareClipboardText(-1, "share", 0, 140, true, StringTable.get(529), StringTable.get(540), null);
                }
                break;
            }
            case 85:
                this.client.loader.show();
                break;
            case 2: {
                // the bookmarks (the two defaults are stored on a first start): the browser window
                // hosts the manager (BookmarkPage mode 4: options and Exit); another window opens
                // the light chooser (mode 2) in a window of its own, which opens a link in it
                if (Resources.loadBookmarks() == null) {
                    Vector list = new Vector();
                    BookmarkPage.saveTo(list, BookmarkPage.addDefaults(list, (short) 1) - 1);
                }
                Window window = this.activeWindow();
                BookmarkPage bookmarks;
                if (window == this.mainView) {
                    bookmarks = new BookmarkPage(this, window, 4);
                    bookmarks.form = Form.create();
                    bookmarks.form.page = bookmarks;
                    window.content = bookmarks;
                    window.popup = bookmarks.localMenu;
                    window.setForm(bookmarks.form);
                    bookmarks.loadRoot(bookmarks.form);
                } else {
                    window = new Window(this, (byte) 2);
                    this.pushWindow(window);
                    bookmarks = new BookmarkPage(this, window);
                    window.content = bookmarks;
                    bookmarks.reset();
                    bookmarks.showRoot();
                }
                break;
            }
            case 3:
            case 4: {
                // the file manager (3) and the saved pages (4)
                this.openFiles(0, code == 3 ? 0 : 1);
                break;
            }
            case 12:
                // back: out of a page of the program (the page under it counts as the one
                // before, Window.neighbourIndex), else to the previous page
                if (this.activeWindow().content != null) {
                    this.goBack();
                    break;
                }
                // fall through
            case 11:
                // forward and back between the pages of the window (Window.neighbourIndex)
                this.activeWindow().showPage(code == 11 ? 1 : -1);
                break;
            case 21:
            case 22:
                this.activeIndex = (this.activeIndex + (code == 21 ? 1 : n - 1)) % n;
                this.refresh();
                break;
            case 23:
                this.newWindow((byte) 1);
                break;
            case 24:
                for (int i = n - 1; i >= 0; i--) {
                    Window window = (Window) this.viewStack.elementAt(i);
                    if (window != this.mainView && window != this.activeWindow()) window.close();
                }
                break;
            case 25:
                this.activeWindow().close();
                break;
            case -127:
                this.client.exit();
                break;
        }
    }

    /** Asks for an address in a text box and opens it. */
    private void askAddress() {
        final TextBox box = new TextBox(StringTable.get(451), "http://", 1024, TextField.URL);
        final javax.microedition.lcdui.Command ok = new javax.microedition.lcdui.Command(
                StringTable.get(9), javax.microedition.lcdui.Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new javax.microedition.lcdui.Command(
                StringTable.get(627), javax.microedition.lcdui.Command.CANCEL, 2));
        box.setCommandListener(new CommandListener() {
            public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
                Display.getDisplay(AppContext.this.client).setCurrent(AppContext.this);
                if (c == ok) AppContext.this.openUrl(box.getString());
            }
        });
        Display.getDisplay(this.client).setCurrent(box);
    }

    /**
     * Runs item code of a page's own menu on the page shown in the window (its content): keyMode
     * -120 the bookmarks (BookmarkPage.handleAction(code, arg)), -121 the files
     * (FileBrowser.handleAction(code)). A confirmed question of Window.showMessage comes back here.
     */
    public void runMenuCommand(byte keyMode, byte code, Object arg) {
        Object page = this.currentView().content;
        if (keyMode == -120 && page instanceof BookmarkPage) {
            ((BookmarkPage) page).handleAction(code, arg);
        } else if (keyMode == -121 && page instanceof FileBrowser) {
            ((FileBrowser) page).handleAction(code);
        }
    }
    /** The bookmarks were changed (set when the bookmark manager is left after a change). */
    public boolean bookmarksChanged;

    public void setBookmarksChanged(boolean changed) {
        this.bookmarksChanged = changed;
    }
    /** Shows an error, its lines one after another, as a toast. */
    public void showError(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) sb.append(i > 0 ? " " : "").append(lines[i]);
        this.showToast(sb.toString());
    }
    /**
     * Screen 12 (Back) or 11 (Forward) of the main menu, from a page of the program: the page the
     * shown window hosts is left, which shows the web page under it; with none hosted the window
     * goes back or forward between its pages.
     */
    public void showScreen(byte screen) {
        if (this.activeWindow().content != null) {
            this.goBack();
        } else {
            this.runCommand(screen);
        }
    }
    /**
     * Shows text in a text box (where the phone's editor can copy it) with room for size
     * characters (0: the text's length); mode 1 (a text without letters or digits) starts it in
     * the digit input mode. OK shows window.
     */
    public void showText(String text, int mode, int size, final Window window) {
        if (text == null) return;
        TextBox box = new TextBox(null, text, Math.max(1, Math.max(size, text.length())), TextField.ANY);
        box.setInitialInputMode(mode == 1 ? "IS_LATIN_DIGITS" : null);
        box.addCommand(new javax.microedition.lcdui.Command(StringTable.get(9), javax.microedition.lcdui.Command.OK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
                int index = AppContext.this.viewStack.indexOf(window);
                if (index >= 0) AppContext.this.activeIndex = index;
                Display.getDisplay(AppContext.this.client).setCurrent(AppContext.this);
                AppContext.this.refresh();
            }
        });
        Display.getDisplay(this.client).setCurrent(box);
    }

    /** Shows text over the page for a few seconds. */
    public void showToast(String text) {
        final long end = System.currentTimeMillis() + 2500;
        this.toast = text;
        this.toastEnd = end;
        this.repaint();
        this.timer.schedule(new TimerTask() {
            public void run() {
                if (AppContext.this.toastEnd == end) {
                    AppContext.this.toast = null;
                    AppContext.this.repaint();
                }
            }
        }, 2500);
    }


    /** Shows an address to the user (the bookmarks' "show url"). */
    public void showUrl(String url) {
        this.showToast(url);
    }

    protected void keyPressed(int keyCode) {
        this.onKey(keyCode, 0);
    }

    protected void keyRepeated(int keyCode) {
        this.onKey(keyCode, 1);
    }

    /**
     * The code the pages expect for a raw key code: after mapKey, digits (48..57), '*' (42), '#'
     * (35) and the soft and clear keys (-6, -7, -8) stay; a key with the game action UP, DOWN,
     * LEFT, RIGHT or FIRE becomes that action (1, 6, 2, 5, 8); any other stays as it is.
     */
    public int toKey(int keyCode) {
        int key = this instanceof ResourceFetcher ? ((ResourceFetcher) this).mapKey(keyCode) : keyCode;
        if (KeyUtil.isDigitKey(key) || key == -6 || key == -7 || key == -8) return key;
        try {
            int action = this.getGameAction(key);
            if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
                return action;
            }
        } catch (IllegalArgumentException e) {
        }
        return key;
    }

    private void onKey(int keyCode, int repeated) {
        int key = this.toKey(keyCode);
        int[] state = new int[]{repeated};
        Window window = this.activeWindow();
        Menu menu = this.openMenu(window);
        if (window.question != null) {
            window.answer(key);
        } else if (menu != null) {
            menu.handleKey(key);
        } else if (PredictiveTextController.getInstance().onKey(window, keyCode, key)) {
            // text is being selected: it takes every key
        } else if (window.content instanceof BookmarkPage) {
            ((BookmarkPage) window.content).dispatchWith(key, state);
        } else if (window.content instanceof FileBrowser) {
            ((FileBrowser) window.content).handleKey(key, state);
        } else {
            window.dispatchKey(key, state);
        }
        this.repaint();
    }

    /** The window's menu that is open (popup before overlay), or null. */
    private Menu openMenu(Window window) {
        if (window.popup != null && window.popup.state == 1) return window.popup;
        if (window.overlay != null && window.overlay.state == 1) return window.overlay;
        return null;
    }

    protected void pointerPressed(int x, int y) {
        this.onPointer(x, y, 0);
    }

    protected void pointerDragged(int x, int y) {
        this.onPointer(x, y, 1);
    }

    protected void pointerReleased(int x, int y) {
        this.onPointer(x, y, 2);
    }

    /** The screen y of the last pointer event (a drag's previous position) and of the last press; whether the pen scrolled the page since. */
    private int pointerY;
    private int pressY;
    private boolean dragged;

    /**
     * Pointer events (0 press, 1 drag, 2 release) go to an open menu; a drag on the page scrolls
     * it; a release on the soft key bar is the left or right soft key, one on the page a tap
     * (Window.tap) unless the pen scrolled it. While text is being selected, a press on the page
     * and its drags go to the selection in page coordinates (a drag that holds no end of it
     * scrolls the page) and its release ends the drag.
     */
    private void onPointer(int x, int y, int type) {
        Window window = this.activeWindow();
        Menu menu = this.openMenu(window);
        PredictiveTextController selection = PredictiveTextController.getInstance();
        Form f = window.currentForm();
        int lastY = this.pointerY;
        this.pointerY = y;
        if (type == 0) {
            this.pressY = y;
            this.dragged = false;
        }
        if (menu != null) {
            menu.handleTouch(x, y, type);
        } else if (selection.isActive() && f != null && this.pressY < softKeyBar[0]) {
            PredictiveTextController.pointerX = x;
            PredictiveTextController.pointerY = y;
            int top = contentTop - f.viewY;
            if (type == 0) {
                selection.onPointerDown(x + f.viewX, y - top);
            } else if (type == 2) {
                selection.cancelScroll();
                selection.clearFlags();
            } else if (!selection.onPointerDrag(x + f.viewX, y - top, lastY - top)) {
                f.scroll(0, lastY - y);
            }
        } else if (type == 1 && f != null && this.pressY < softKeyBar[0]) {
            this.dragged = true;
            f.scroll(0, lastY - y);
        } else if (type == 2 && !this.dragged) {
            if (y >= softKeyBar[0]) this.onKey(x < screenWidth / 2 ? -6 : -7, 0);
            else window.tap(x, y);
        }
        this.repaint();
    }

    /** The shown window, then the toast. */
    protected void paint(Graphics g) {
        Painter painter = new Painter(g);
        this.activeWindow().paint(painter);
        String text = this.toast;
        if (text != null) {
            this.paintToast(g, text);
        }
    }

    /** The toast: text wrapped in a box above the soft key bar. */
    void paintToast(Graphics g, String text) {
        Font f = Font.getDefaultFont();
        int w = screenWidth - 16;
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && f.substringWidth(text, start, end - start + 1) <= w - 8) {
                if (text.charAt(end) == ' ') lastSpace = end;
                end++;
            }
            if (end < text.length() && lastSpace > start) end = lastSpace + 1;
            if (end == start) end++;
            lines.addElement(text.substring(start, end).trim());
            start = end;
        }
        int h = lines.size() * f.getHeight() + 8;
        int y = softKeyBar[0] - h - 4;
        g.setFont(f);
        g.setColor(Resources.colors[3]);
        g.fillRect(8, y, w, h);
        g.setColor(Resources.colors[1]);
        g.drawRect(8, y, w - 1, h - 1);
        g.setColor(Resources.colors[141]);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), screenWidth / 2, y + 4 + i * f.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
