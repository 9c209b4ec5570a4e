package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The popup menu on the shown window, driven with the phone's keys and pointer. The menu: A (33),
 * Windows with Next window (21, off while there is one window) and New window (23), C (34).
 */
public class MenuTest {
    private AppContext app;
    private Window window;
    private int touchMode;
    private Menu menu;
    private Bookmark windows;
    private Bookmark next;
    private Bookmark fresh;

    @Before
    public void build() {
        this.app = Emulator.start();
        this.window = this.app.activeWindow();
        this.touchMode = Resources.touchMode;
        this.menu = new Menu(this.app);
        this.menu.addItem("A", (byte) 33, null);
        this.windows = this.menu.addItem("Windows", (byte) 0, null);
        this.next = this.menu.addItem("Next window", (byte) 21, this.windows);
        this.fresh = this.menu.addItem("New window", (byte) 23, this.windows);
        this.menu.addItem("C", (byte) 34, null);
    }

    @After
    public void leave() {
        Resources.touchMode = this.touchMode;
        if (this.menu.state == 1) this.menu.close();
        if (this.window.content != null) this.app.goBack();
        this.window.popup = this.app.mainMenu;
        for (int i = this.app.viewStack.size() - 1; i >= 0; i--) {
            Window w = (Window) this.app.viewStack.elementAt(i);
            if (w != this.window) w.close();
        }
    }

    private void show() {
        this.window.popup = this.menu;
        Emulator.run(() -> {
            this.menu.show(this.window);
            this.app.flushPaint();
        });
    }

    private void keys(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            Emulator.key(keys[i]);
        }
    }

    /** A press and release on the middle of where item was drawn; then the repaint is done. */
    private void tap(Bookmark item) {
        assertTrue(item.x >= 0);
        final int x = item.x + item.width / 2;
        final int y = item.y + item.height / 2;
        Emulator.run(() -> {
            this.app.pointerPressed(x, y);
            this.app.pointerReleased(x, y);
            this.app.flushPaint();
        });
    }

    /**
     * Keypad lists: RIGHT opens Windows' list and LEFT goes back out, LEFT at the top closes the
     * menu and the soft keys come back. Then: DOWN DOWN to C, RIGHT on that leaf keeps the
     * highlight, UP to Windows, RIGHT into its list on New window (Next window is off and
     * skipped), SELECT runs it.
     */
    @Test
    public void keysIntoAndOutOfASubmenu() {
        Resources.touchMode = 0;
        Command left = this.window.getLeftCommand();
        Command right = this.window.getRightCommand();
        this.show();
        assertSame(this.app.closeCommand, this.window.getRightCommand());
        this.keys(new int[]{-2, -4, -3, -3});
        assertEquals(0, this.menu.state);
        assertSame(left, this.window.getLeftCommand());
        assertSame(right, this.window.getRightCommand());

        this.show();
        this.keys(new int[]{-2, -2, -4, -1, -4, -5});
        assertFalse(this.next.enabled);
        assertEquals(0, this.menu.state);
        assertEquals(2, this.app.viewStack.size());
    }

    /**
     * Touch grid: a tap on the Windows cell shows its list under a title row with the back button;
     * the back button returns to the top list; a tap on Windows and then on New window runs it.
     */
    @Test
    public void tapOnACell() {
        Resources.touchMode = 1;
        this.show();
        assertEquals(-1, this.fresh.x);
        this.tap(this.windows);
        assertEquals(1, this.menu.state);
        assertEquals(-1, this.windows.x);
        assertTrue(this.app.backButton.y + this.app.backButton.height <= this.fresh.y);
        this.tap(this.app.backButton);
        assertEquals(-1, this.fresh.x);
        this.tap(this.windows);
        this.tap(this.fresh);
        assertEquals(0, this.menu.state);
        assertEquals(2, this.app.viewStack.size());
    }

    /**
     * A press on a submenu's back button that slides off it and is released between the cells
     * leaves the arrow keys to the cells: RIGHT moves to New window, SELECT runs it.
     */
    @Test
    public void slideOffTheBackButton() {
        Resources.touchMode = 1;
        this.show();
        this.tap(this.windows);
        final Bookmark back = this.app.backButton;
        Emulator.run(() -> {
            this.app.pointerPressed(back.x + back.width / 2, back.y + back.height / 2);
            this.app.pointerDragged(1, AppContext.softKeyBar[0] - 1);
            this.app.pointerReleased(1, AppContext.softKeyBar[0] - 1);
        });
        assertEquals(1, this.menu.state);
        this.keys(new int[]{-4, -5});
        assertEquals(2, this.app.viewStack.size());
    }

    /**
     * The bookmark manager hosted over a web page: its Back (7, digit 7 of its options) is on
     * and leaves it to that page.
     */
    @Test
    public void backFromTheBookmarksOverAPage() {
        Resources.touchMode = 0;
        final Form page = Form.create();
        Emulator.run(() -> this.window.addPage(page));
        this.app.runCommand((byte) 2);
        this.keys(new int[]{-6, '7'});
        assertNull(this.window.content);
        assertSame(page, this.window.currentForm());
    }

    private static Bookmark entry(int id, int flags, String name, String url) {
        Bookmark b = new Bookmark();
        b.id = (short) id;
        b.flags = (byte) flags;
        b.name = name;
        b.url = url;
        return b;
    }

    /**
     * The bookmark menu (keyMode -120) follows the focused row. Folder F (first): '1' opens the
     * row's menu, where Open in new window (6: not for a folder) and Move up (13: nothing above)
     * are off, so their digits do nothing, and Move down (14) runs. Bookmark B, now first: Open in
     * new window runs.
     */
    @Test
    public void bookmarkMenuFollowsTheRow() {
        Resources.touchMode = 0;
        Vector v = new Vector();
        v.addElement(new Bookmark());
        v.addElement(entry(1, 5, "F", ""));
        v.addElement(entry(2, 4, "B", "http://127.0.0.1:1/"));
        BookmarkPage.saveTo(v, 2);
        this.app.runCommand((byte) 2);
        BookmarkPage page = (BookmarkPage) this.window.content;
        assertEquals("F", page.getSelected().name);
        this.keys(new int[]{'1', '1', '4'});
        assertSame(this.app.closeCommand, this.window.getRightCommand());
        assertEquals(1, this.app.viewStack.size());
        assertEquals("F", ((Bookmark) BookmarkPage.bookmarks.elementAt(1)).name);
        this.keys(new int[]{'5'});
        assertEquals("B", ((Bookmark) BookmarkPage.bookmarks.elementAt(1)).name);
        this.keys(new int[]{-1, '1', '1'});
        assertEquals(2, this.app.viewStack.size());
    }
}
