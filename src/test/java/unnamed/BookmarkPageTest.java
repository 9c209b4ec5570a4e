package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarkPageTest {
    @BeforeClass
    public static void start() {
        app = Emulator.start();
    }

    private static Bookmark entry(int id, int parentId, int flags, String name, String url) {
        Bookmark b = new Bookmark();
        b.id = (short) id;
        b.parentId = (short) parentId;
        b.flags = (byte) flags;
        b.name = name;
        b.url = url;
        return b;
    }

    private static Bookmark at(int i) {
        return (Bookmark) BookmarkPage.bookmarks.elementAt(i);
    }

    private static AppContext app;

    /** Stores the entries (after the placeholder), then opens the bookmarks from the main menu. */
    private static BookmarkPage open(Bookmark[] entries) {
        Vector v = new Vector();
        v.addElement(new Bookmark());
        for (int i = 0; i < entries.length; i++) {
            v.addElement(entries[i]);
        }
        BookmarkPage.saveTo(v, 20);
        app.activeIndex = 0;
        app.runCommand((byte) 2);
        return (BookmarkPage) app.mainView.content;
    }

    private static Form form() {
        return app.mainView.currentForm();
    }

    /** The names of the rows shown, the focused one in brackets. */
    private static String rows() {
        Form f = form();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < f.rootNode.childCount; i++) {
            byte[] e = Form.nodeBytes(f.rootNode, i);
            Object[] tuple = (Object[]) f.rows.elementAt(LayoutNode.getField(e, Window.ROW_FIELDS, 0));
            String name = at(((Integer) tuple[0]).intValue()).name;
            sb.append(i == f.selectedIndex ? "[" + name + "]" : name).append(i + 1 < f.rootNode.childCount ? "," : "");
        }
        return sb.toString();
    }

    /** Types value into the form's field called name, as the phone's text box would. */
    private static void fill(String name, String value) {
        Vector store = form().store;
        for (int i = 0; i < store.size(); i++) {
            Object[] c = (Object[]) store.elementAt(i);
            if (name.equals(c[0])) {
                c[1] = value.toCharArray();
            }
        }
    }

    private static void choose(int id) {
        Vector store = form().store;
        for (int i = 0; i < store.size(); i++) {
            Object[] c = (Object[]) store.elementAt(i);
            if ("catalog".equals(c[0])) {
                c[1] = (String.valueOf(id).equals(c[3]) ? "1" : "0").toCharArray();
            }
        }
    }

    private static void menu(int code) {
        app.runMenuCommand((byte) -120, (byte) code, null);
    }

    private static void key(int code) {
        Emulator.key(code);
    }

    /** The stored entries' names, in order. */
    private static String stored() {
        BookmarkPage.reloadStore();
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < BookmarkPage.bookmarks.size(); i++) {
            sb.append(i > 1 ? "," : "").append(at(i).name);
        }
        return sb.toString();
    }

    /** Into a folder with FIRE (title with the path, its first child focused), up with "..". */
    @Test
    public void browse() {
        open(new Bookmark[]{entry(1, -1, 5, "F", ""), entry(2, 1, 4, "A", "http://a"), entry(3, -1, 4, "B", "http://b")});
        assertEquals("[F],B", rows());
        assertEquals(StringUtil.formatMessage(StringTable.get(8), " "), form().title);
        key(-5);
        assertEquals(StringUtil.formatMessage(StringTable.get(8), " /F/"), form().title);
        assertEquals(" .. ,[A]", rows());
        key(-1);
        key(-5);
        assertEquals("[F],B", rows());
    }

    /** Open in new window leaves the manager in the browser window and shows the new window. */
    @Test
    public void openInNewWindow() {
        open(new Bookmark[]{entry(1, -1, 4, "A", "")});
        menu(6);
        assertNull(app.mainView.content);
        assertNotSame(app.mainView, app.activeWindow());
        app.runCommand((byte) 25);
    }

    /**
     * Add a folder and bookmarks through their forms: an empty name and a second folder of the
     * same name are refused, a same-named bookmark replaces the old one once confirmed.
     */
    @Test
    public void addWithRefusals() {
        open(new Bookmark[0]);
        menu(22);
        key(-6);
        assertEquals("ext:bmk-add-catalog", form().action);
        fill("n", "F");
        key(-6);
        assertEquals("[F]", rows());
        menu(22);
        fill("n", "F");
        key(-6);
        assertEquals("F", stored());
        key(-7);
        menu(21);
        fill("n", "A");
        fill("v", "http://a");
        key(-6);
        menu(21);
        fill("n", "A");
        fill("v", "http://b");
        key(-6);
        key(-6);
        assertEquals("F,A", stored());
        assertEquals("http://b", at(2).url);
    }

    /** Clear deletes a folder with everything in it once confirmed; then all are deleted once confirmed. */
    @Test
    public void deleteWithSubtree() {
        open(new Bookmark[]{entry(1, -1, 5, "F", ""), entry(2, 1, 5, "G", ""), entry(3, 2, 4, "A", "http://a"), entry(4, -1, 4, "B", "http://b")});
        key(-8);
        assertEquals("F,G,A,B", stored());
        key(-6);
        assertEquals("[B]", rows());
        assertEquals("B", stored());
        menu(4);
        key(-6);
        assertEquals("", rows());
        assertEquals("", stored());
    }

    /** Up, to the top, into a folder; a move onto a same-named entry merges them once confirmed. */
    @Test
    public void moves() {
        open(new Bookmark[]{entry(1, -1, 4, "A", "http://a"), entry(2, -1, 4, "B", "http://b"), entry(3, -1, 4, "C", "http://c"), entry(4, -1, 5, "F", ""), entry(5, 4, 4, "A", "http://x")});
        key(-2);
        key(-2);
        menu(13);
        assertEquals("A,[C],B,F", rows());
        key(-2);
        menu(2);
        assertEquals("[B],A,C,F", rows());
        menu(15);
        choose(4);
        key(-6);
        assertEquals(" .. ,[B],A", rows());
        key(-1);
        key(-5);
        assertEquals("[A],C,F", rows());
        menu(15);
        choose(4);
        key(-6);
        key(-6);
        assertEquals(" .. ,B,[A]", rows());
        assertEquals("B,A,C,F", stored());
        assertEquals("http://a", at(2).url);
    }

    /** A folder moved onto a same-named folder takes over that folder's entries once confirmed. */
    @Test
    public void folderMerge() {
        open(new Bookmark[]{entry(1, -1, 5, "work", ""), entry(2, -1, 5, "home", ""), entry(3, 1, 5, "sub", ""), entry(4, 2, 5, "sub", ""), entry(5, 3, 4, "A", "http://a")});
        key(-2);
        key(-5);
        menu(15);
        choose(1);
        key(-6);
        key(-6);
        BookmarkPage.reloadStore();
        key(-5);
        assertEquals(" .. ,[A]", rows());
    }

    /** What is saved is what is read back: order, ids, parents, flags, names and urls. */
    @Test
    public void storeRoundTrip() {
        Vector v = new Vector();
        v.addElement(new Bookmark());
        v.addElement(entry(1, -1, 5, "News", ""));
        v.addElement(entry(2, 1, 4, "Site", "http://a|b"));
        v.addElement(entry(3, -1, 20, "Direct", "http://d"));
        BookmarkPage.saveTo(v, 3);
        BookmarkPage.reloadStore();
        assertEquals(4, BookmarkPage.bookmarks.size());
        for (int i = 1; i < 4; i++) {
            Bookmark a = (Bookmark) v.elementAt(i);
            assertEquals(a.id, at(i).id);
            assertEquals(a.parentId, at(i).parentId);
            assertEquals(a.flags, at(i).flags);
            assertEquals(a.name, at(i).name);
            assertEquals(a.url, at(i).url);
        }
    }

    /**
     * The exported text, imported again, gives the same tree: root entries (an empty parent
     * column), a folder, the direct flag, and names and urls holding both separators.
     */
    @Test
    public void exportThenImport() {
        Vector v = new Vector();
        v.addElement(new Bookmark());
        v.addElement(entry(4, -1, 5, "Folder", ""));
        v.addElement(entry(5, 4, 4, "a`b|c", "http://x/?q=`|`"));
        v.addElement(entry(6, -1, 20, "Direct", "http://d"));
        BookmarkPage.saveTo(v, 6);
        String[] chunks = BookmarkPage.exportText();
        for (int i = 0; i < chunks.length; i++) {
            BookmarkPage.loadBookmarkText(chunks[i]);
        }
        assertTrue(BookmarkPage.flushBuffer());
        assertEquals(4, BookmarkPage.bookmarks.size());
        assertEquals(-1, at(1).parentId);
        assertEquals(5, at(1).flags);
        assertEquals(4, at(2).parentId);
        assertEquals(4, at(2).flags);
        assertEquals("a\uff40b\uff5cc", at(2).name);
        assertEquals("http://x/?q=%60%7C%60", at(2).url);
        assertEquals(20, at(3).flags);
        assertEquals(-1, at(3).parentId);
        // the import is stored as well
        BookmarkPage.reloadStore();
        assertEquals("Direct", at(3).name);
    }
}
