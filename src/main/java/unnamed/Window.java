package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;

public class Window  {
    // the window's app, type (0 the browser window, 1 another browser window, 13 the
    // share dialog), soft keys and full-screen state
    public AppContext app;
    public byte type;
    private Command leftCommand;
    private Command rightCommand;
    private Command middleCommand;
    private boolean fullScreen;

    /** A window with the soft keys Menu and Exit; callers set others. */
    public Window(AppContext app, byte type) {
        this.app = app;
        this.type = type;
        this.leftCommand = app.menuCommand;
        this.rightCommand = app.exitCommand;
    }
    /** The fields of a list row (57, 59): 0 the index of its tuple in form.rows. */
    public static byte[] ROW_FIELDS = {2};
    public Menu overlay;
    public Menu popup;
    /** Adds a list row of type (57 a file row) w x h to form; drawRow hands tuple to its page. */
    public static void addListRow(Form form, int type, int w, int h, Object[] tuple) {
        form.addRow(type, w, h, tuple);
    }

    /** The box of a frame node (type 51): its outline in AppContext.frameColor. */
    public static void drawFrameBox(Painter p, byte[] data) {
        p.setColor(AppContext.frameColor);
        p.drawFrame(LayoutNode.getPackedLeft(data, 1), LayoutNode.getPackedValueLow(data, 1), LayoutNode.getWidth(data), LayoutNode.getHeight(data));
    }

    /** A list row with its tuple from form.rows: 57 drawn by FileBrowser.drawItem, 59 by BookmarkPage.paintItem. */
    public static void drawRow(Painter p, byte[] e, Form form) {
        Object tuple = form.rows.elementAt(LayoutNode.getField(e, ROW_FIELDS, 0));
        if (e[0] == 57) {
            FileBrowser.drawItem(p, form, e, tuple);
        } else if (e[0] == 59) {
            BookmarkPage.paintItem(p, form, e, tuple);
        }
    }
    /** Back can act: the window hosts a page of the program (AppContext.goBack leaves it) or has a page before the shown one. */
    public boolean canGoBack() {
        return this.content != null || this.neighbourIndex(-1) != -1;
    }
    /**
     * Closes an open menu, and removes the window from the app's windows (the browser window
     * stays); the window it was opened from is shown, or the one before it.
     */
    public void close() {
        if (this.popup != null && this.popup.state == 1) this.popup.close();
        if (this.overlay != null && this.overlay.state == 1) this.overlay.close();
        Vector windows = this.app.viewStack;
        int index = windows.indexOf(this);
        if (this == this.app.mainView || index < 0) return;
        Window shown = this.app.activeWindow();
        windows.removeElementAt(index);
        if (shown == this) shown = this.parent;
        int at = windows.indexOf(shown);
        this.app.activeIndex = at >= 0 ? at : Math.max(0, Math.min(index, windows.size()) - 1);
        this.app.refresh();
    }
    public Form currentForm() {
        return this.form;
    }

    /**
     * A key the page and the menus left: UP/DOWN (1/6) move the focus to the previous/next link,
     * field or row when it is in view, else scroll a third of the view; LEFT/RIGHT (2/5) scroll a
     * view up/down; FIRE (8) follows the focused link; the soft keys (-6/-7) run their commands.
     */
    public void dispatchKey(int key, int[] state) {
        if (key == -6 || key == -7) {
            this.onCommand(key == -6 ? this.getLeftCommand() : this.getRightCommand());
            return;
        }
        Form f = this.form;
        if (f == null || !f.isPainting()) {
            return;
        }
        this.prepare(f);
        int line = StringUtil.fontHeight(f.defaultFont);
        if (key == 1 || key == 6) {
            if (!this.moveFocus(f, key == 6 ? 1 : -1)) {
                this.scrollBy(f, (key == 6 ? 1 : -1) * Math.max(line, f.viewHeight / 3));
            }
        } else if (key == 2 || key == 5) {
            this.scrollBy(f, (key == 5 ? 1 : -1) * Math.max(line, f.viewHeight - line));
        } else if (key == 8) {
            this.activate(f);
        }
        this.requestRepaint();
    }

    /** A pointer release at screen (x, y) on the page: focuses what it hits and activates it. */
    public void tap(int x, int y) {
        if (this.question != null) return;
        Form f = this.form;
        if (f == null || y < AppContext.contentTop || y >= AppContext.contentBottom) {
            return;
        }
        this.prepare(f);
        int px = x + f.viewX;
        int py = y - AppContext.contentTop + f.viewY;
        f.setTouch(px, py);
        LayoutNode[] nodes = {f.rootNode};
        int[] offsets = {-1};
        while (f.finder.findNext(f.rootNode, Form.FOCUS_TYPES, new int[]{px, py, 1, 1}, nodes, offsets, 1) != null) {
            if (f.isSelectable(nodes[0], offsets[0])) {
                this.focus(nodes[0], offsets[0], 0);
                if (this.content instanceof BookmarkPage) {
                    ((BookmarkPage) this.content).dispatchWith(8, new int[1]);
                } else if (this.content instanceof FileBrowser) {
                    ((FileBrowser) this.content).handleKey(8, new int[1]);
                } else {
                    this.activate(f);
                }
                break;
            }
        }
        this.requestRepaint();
    }

    /** Lays the form out to the page area (AppContext contentTop..contentBottom, viewWidth). */
    private void prepare(Form f) {
        f.setBounds(AppContext.contentTop, AppContext.viewWidth, AppContext.contentBottom - AppContext.contentTop);
        try {
            f.layout();
        } catch (RuntimeException e) {
        }
    }

    /** Focuses the next (dir 1) or previous (-1) focusable element that is at least partly in view. */
    private boolean moveFocus(Form f, int dir) {
        boolean from = f.focusNode != null && this.inView(f, f.focusNode, f.focusIndex);
        LayoutNode[] nodes = {from ? f.focusNode : f.rootNode};
        int[] offsets = {from ? f.focusIndex : -1};
        int[] view = from ? null : new int[]{0, f.viewY, Math.max(f.contentWidth, f.viewWidth), f.viewHeight};
        while (f.finder.findNext(f.rootNode, Form.FOCUS_TYPES, view, nodes, offsets, dir) != null) {
            if (f.isSelectable(nodes[0], offsets[0])) {
                if (!this.inView(f, nodes[0], offsets[0])) {
                    return false;
                }
                this.focus(nodes[0], offsets[0], 0);
                return true;
            }
        }
        return false;
    }

    private boolean inView(Form f, LayoutNode node, int index) {
        int[] b = f.bounds(node, index);
        return b[1] < f.viewY + f.viewHeight && b[1] + b[3] > f.viewY;
    }

    /** Scrolls by dy; a focus that leaves the view goes to the first focusable element in view. */
    private void scrollBy(Form f, int dy) {
        f.scroll(0, dy);
        if (f.focusNode == null || !this.inView(f, f.focusNode, f.focusIndex)) {
            f.setFocus(null, -1);
            this.moveFocus(f, dy > 0 ? 1 : -1);
        }
    }

    /** FIRE on the focus: a link loads its address (relative to the page's) into this window. */
    private void activate(Form f) {
        byte[] e = Form.nodeBytes(f.focusNode, f.focusIndex);
        if (f.linkUrl != null) {
            this.app.loadUrl(f.url == null ? f.linkUrl : UrlUtil.resolve(f.url, f.linkUrl), 0, 0, this);
        } else if (e != null && e[0] != 14 && LayoutNode.getAttribute(e, 2) != -1) {
            // a form control is edited, changed or submitted
            new InputField(this, e).edit();
        }
    }
    /** A key of the soft keys (-6, -7) runs its command; any other goes to the open overlay menu. */
    public void executeCommand(int key, int keyCode, int[] state) {
        if (key == -6 || key == -7) {
            this.onCommand(key == -6 ? this.getLeftCommand() : this.getRightCommand());
        } else if (this.overlay != null && this.overlay.state == 1) {
            this.overlay.handleKey(key);
        }
    }
    public Command getLeftCommand() {
        return this.leftCommand;
    }

    public Command getRightCommand() {
        return this.rightCommand;
    }
    /** A page load for the window runs. */
    public boolean isBusy() {
        return this.isLoading();
    }
    public boolean isFullScreen() {
        return this.fullScreen;
    }
    /** A page load for this window runs (AppContext.loadUrl). */
    public boolean isLoading() {
        return ProgressListener.isLoading(this);
    }
    /** Text is being selected on the window's page: it keeps its page until that ends. */
    public boolean isLocked() {
        return this.app.activeWindow() == this && PredictiveTextController.getInstance().isActive();
    }
    /** A page is shown and none is loading: the window can take a command. */
    public boolean isReady(boolean strict) {
        return this.currentForm() != null && !this.isLoading();
    }
    /** The index of the page dir steps from the shown one (-1 back, 1 forward) among the window's pages, -1 when there is none. */
    public int neighbourIndex(int dir) {
        // a page of the program hosted here is the shown one: the web page under it is the one before it
        int index = this.pageIndex + (this.content != null && dir < 0 ? 0 : dir);
        return this.pageIndex >= 0 && index >= 0 && index < this.pages.size() ? index : -1;
    }

    // back and forward
    /** The web pages loaded into the window (Forms), oldest first, at most 10. */
    private Vector pages = new Vector();
    /** The index in pages of the page shown (or under a hosted page of the program), -1 for none. */
    private int pageIndex = -1;

    /**
     * A page loaded into the window (ProgressListener): the pages after the shown one are dropped,
     * it is added and shown (unless a page of the program is hosted here: it shows when that is
     * left), and its images start loading (unless Resources.loadImages is 0).
     */
    public void addPage(Form form) {
        this.pages.setSize(this.pageIndex + 1);
        this.pages.addElement(form);
        if (this.pages.size() > 10) {
            this.pages.removeElementAt(0);
        }
        this.pageIndex = this.pages.size() - 1;
        if (this.content == null) {
            this.setForm(form);
        }
        for (int i = 0; Resources.loadImages != 0 && i < form.imageRefs.size(); i++) {
            form.dataStore.request(i, null);
        }
    }

    /** Shows the page dir steps from the shown one (-1 back, 1 forward; 0 the shown one again, an empty page when there is none). */
    public void showPage(int dir) {
        int index = dir == 0 ? this.pageIndex : this.neighbourIndex(dir);
        if (dir != 0 && index == -1) {
            return;
        }
        this.pageIndex = index;
        this.setForm(index == -1 ? Form.create() : (Form) this.pages.elementAt(index));
    }
    /**
     * A soft key command the page does not handle: Menu opens the main menu (popup), Exit ends
     * the program, Close closes an open menu or else the window, Cancel closes the window, Back
     * goes back, Select acts as FIRE, the share command sends the share form. While text is
     * being selected, the selection's commands go to it.
     */
    public void onCommand(Command c) {
        AppContext app = this.app;
        if (PredictiveTextController.getInstance().onCommand(c)) {
            // the selection's soft keys
        } else if (c == app.menuCommand) {
            this.popup = app.mainMenu;
            this.popup.show(this);
        } else if (c == app.exitCommand) {
            app.client.exit();
        } else if (c == app.closeCommand) {
            if (this.popup != null && this.popup.state == 1) this.popup.close();
            else if (this.overlay != null && this.overlay.state == 1) this.overlay.close();
            else this.close();
        } else if (c == app.cancelCommand) {
            this.close();
        } else if (c == app.backCommand) {
            app.goBack();
        } else if (c == app.selectCommand) {
            this.dispatchKey(8, new int[1]);
        } else if (app instanceof ResourceFetcher && c == ((ResourceFetcher) app).shareCommand) {
            ResourceFetcher.sendShare();
        }
        app.requestRepaint(62);
    }
    /** Shows form (as setForm) without repainting. */
    public void refreshItemNoRepaint(Form form) {
        this.form = form;
        // a form still being built (FileBrowser lists on a Worker) is laid out once it is ready
        if (form != null) {
            form.view = this;
        }
        if (form != null && form.isReady()) {
            this.prepare(form);
            if (form.focusNode == null && form.selectedNode != null) {
                this.focus(form.selectedNode, form.selectedIndex, 0);
            } else if (form.focusNode == null) {
                this.moveFocus(form, 1);
            }
        }
    }

    /** Lays the shown form out again without repainting. */
    public void relayout() {
        if (this.form != null) {
            this.form.rootNode.reset();
            this.prepare(this.form);
        }
    }

    /** Repaints the screen when this window is the one shown. */
    public void requestRepaint() {
        if (this.app.activeWindow() == this) {
            this.app.requestRepaint(62);
        }
    }
    /** The middle command, drawn in the middle of the soft key bar (blankCmd for none). */
    public void setCommand(Command c) {
        this.middleCommand = c;
        this.app.requestRepaint(62);
    }
    /** Shows form: laid out to the page area, focus on its selected element or the first focusable one in view. */
    public void setForm(Form form) {
        this.refreshItemNoRepaint(form);
        this.requestRepaint();
    }
    /** Puts text into the focused field of the window's form (the directory picker's choice). */
    public void setItemText(String text) {
        Form form = this.currentForm();
        if (form != null) form.setValue(text.toCharArray());
        this.requestRepaint();
    }
    /** The left and right soft keys (null for none); app.clearCmd puts the window's own back (Menu, Exit). */
    public void setSoftKeys(Command left, Command right) {
        if (left == this.app.clearCmd) {
            left = this.app.menuCommand;
            right = this.app.exitCommand;
        }
        this.leftCommand = left;
        this.rightCommand = right;
        this.app.requestRepaint(62);
    }
    /**
     * Opens menu over form's page (at screen x, y; -1: its usual place) as the overlay, so that the
     * window's popup (the page's options) stays; an open one stays as it is.
     */
    public void showMenu(Form form, int x, int y, Menu menu) {
        if (this.overlay == menu && menu.state == 1) {
            return;
        }
        this.overlay = menu;
        menu.anchorX = x;
        menu.anchorY = y;
        menu.show(this);
        this.app.requestRepaint(62);
    }
    /** The question showMessage asks, shown above the soft key bar until it is answered; or null. */
    public String question;
    /** What the question is about: keyMode, code, arg, and the soft keys before it. */
    private Object[] asked;
    /** keyMode << 8 | code of the question being carried out (answer), -1 while none. */
    private static int confirmed = -1;

    /**
     * Asks the user to confirm command code of the page menu keyMode (-120 bookmarks, -121 files)
     * and returns true: the caller stops. The soft keys become Yes and No (AppContext hands the
     * keys to answer meanwhile). On Yes the command runs again through
     * AppContext.runMenuCommand(keyMode, code, arg), and there this call returns false, so the
     * caller carries it out.
     */
    public boolean showMessage(byte keyMode, byte code, Object arg) {
        int key = (keyMode & 0xff) << 8 | code & 0xff;
        if (confirmed == key) {
            confirmed = -1;
            return false;
        }
        // 20 delete a bookmark, 23 a folder, 24 all bookmarks, 33 replace a same-named entry,
        // 629 delete a file
        int text = keyMode == -121 ? 629 : code == 16 ? 23 : code == 4 ? 24 : code == 33 || code == 34 ? 33 : 20;
        this.question = StringTable.get(text);
        this.asked = new Object[]{new Integer(key), arg, this.leftCommand, this.rightCommand};
        this.setSoftKeys(new Command(StringTable.get(162), (short) -1), new Command(StringTable.get(163), (short) -1));
        return true;
    }

    /** A key while the question is open: the left soft key (-6) is Yes, the right (-7) No. */
    public void answer(int key) {
        Object[] asked = this.asked;
        if (key != -6 && key != -7) {
            return;
        }
        this.question = null;
        this.asked = null;
        this.setSoftKeys((Command) asked[2], (Command) asked[3]);
        if (key == -6) {
            int askedKey = ((Integer) asked[0]).intValue();
            confirmed = askedKey;
            this.app.runMenuCommand((byte) (askedKey >> 8), (byte) askedKey, asked[1]);
            confirmed = -1;
        }
    }
    /** Full screen hides the title bar; the page gets its height. */
    public void toggleFullScreen() {
        this.fullScreen = !this.fullScreen;
        this.app.refresh();
    }

    /**
     * Paints the window: the title bar (unless full screen), the page, the open menus (popup,
     * then overlay; the touch grid when Resources.touchMode is 1), the soft key bar.
     */
    public void paint(Painter p) {
        Graphics g = p.graphics;
        Font font = Font.getDefaultFont();
        int w = AppContext.screenWidth;
        g.setFont(font);
        if (AppContext.titleBar[1] > 0) {
            int[] bar = AppContext.titleBar;
            g.setColor(Resources.colors[0]);
            g.fillRect(0, bar[0], w, bar[1] - bar[0]);
            g.setColor(Resources.colors[4]);
            String title = this.form != null && this.form.title != null ? this.form.title : this.app.title;
            if (title != null) g.drawString(title, 3, bar[0] + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, AppContext.contentTop, w, AppContext.contentBottom - AppContext.contentTop);
        g.setColor(Resources.colors[2]);
        g.fillRect(0, AppContext.contentTop, w, AppContext.contentBottom - AppContext.contentTop);
        this.paintPage(p);
        g.setClip(0, 0, w, AppContext.screenHeight);
        PredictiveTextController selection = PredictiveTextController.getInstance();
        if (this.form != null && this.app.activeWindow() == this && selection.getSelectedText() != null) {
            // a selection: its magnifier and count in place of the title (over the page's top in full screen)
            int h = AppContext.titleBar[1] > 0 ? AppContext.titleBar[1] : font.getHeight() + 4;
            g.setColor(Resources.colors[0]);
            g.fillRect(0, 0, w, h);
            selection.paintChars(p, this.form, 0, w, h);
        }
        g.setFont(font);
        Menu[] menus = {this.popup, this.overlay};
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null && menus[i].state == 1) {
                if (Resources.touchMode == 1) menus[i].paintWithTitle(p);
                else menus[i].paint(p);
                g.setClip(0, 0, w, AppContext.screenHeight);
            }
        }
        int[] bar = AppContext.softKeyBar;
        g.setFont(font);
        g.setColor(Resources.colors[0]);
        g.fillRect(0, bar[0], w, bar[1] - bar[0]);
        g.setColor(Resources.colors[1]);
        g.drawLine(0, bar[0], w, bar[0]);
        g.setColor(Resources.colors[4]);
        int y = bar[0] + 2;
        if (this.leftCommand != null) g.drawString(this.leftCommand.label, 3, y, Graphics.TOP | Graphics.LEFT);
        if (this.middleCommand != null) g.drawString(this.middleCommand.label, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        if (this.rightCommand != null) g.drawString(this.rightCommand.label, w - 3, y, Graphics.TOP | Graphics.RIGHT);
        if (this.question != null) this.app.paintToast(g, this.question);
    }

    // the shown form
    /** The form shown (setForm). */
    public Form form;

    /** The form: laid out to the page area, painted from its scroll position, the focus outlined. */
    private void paintPage(Painter p) {
        Form f = this.form;
        if (f == null || !f.isReady()) {
            return;
        }
        this.prepare(f);
        int x = p.translateX;
        int y = p.translateY;
        p.translate(-f.viewX, AppContext.contentTop - f.viewY);
        f.textStyle = 0;
        f.rootNode.paint(p, f, f.viewX, f.viewY, f.viewWidth, f.viewHeight, 2);
        if (f.focusNode != null && f.isPainting()) {
            LayoutNode.paintRegions(p, f, f.focusRegions(f.focusNode, f.focusIndex), 0);
        }
        if (this.app.activeWindow() == this) {
            // a text selection's ends
            PredictiveTextController.getInstance().paint(p, f);
        }
        // back to where it was, also when a node's paint stopped before undoing its translation
        p.translate(x - p.translateX, y - p.translateY);
    }
    public Object content;
    /** Focuses child index of node (selected, focus and cursor of the form) and scrolls it into view. */
    public void focus(LayoutNode node, int index, int flags) {
        Form f = this.form;
        if (f == null) {
            return;
        }
        this.prepare(f);
        f.setFocus(node, index);
        if (node != null && index >= 0) {
            int[] b = f.bounds(node, index);
            if (b[1] + b[3] > f.viewY + f.viewHeight) {
                f.scroll(0, Math.min(b[1], b[1] + b[3] - f.viewHeight) - f.viewY);
            }
            if (b[1] < f.viewY) {
                f.scroll(0, b[1] - f.viewY);
            }
        }
        this.requestRepaint();
    }
    public Window parent;
    /**
     * Entry menus (Menu keyMode -125) open or pick an entry of the shown list by its id; no page of
     * this program builds such a menu or list, so there is no entry to act on.
     */
    public void openEntry(int id, int[] result) {}
    public void selectEntry(int id) {}
}
