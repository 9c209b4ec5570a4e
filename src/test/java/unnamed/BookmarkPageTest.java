package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarkPageTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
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
