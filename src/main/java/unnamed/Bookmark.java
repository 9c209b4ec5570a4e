package unnamed;

/**
 * One class for two things: a bookmark entry (id, parentId, flags, name, url; kept by
 * BookmarkPage) and a menu item (title, code, type, hint, the sibling ring and its drawn
 * rectangle; kept by Menu). Equality and hashCode stay those of Object: BookmarkPage remembers an
 * entry by its hashCode and finds it in its Vector by identity.
 */
public class Bookmark {
    /** Entry id, or the menu item's id. */
    public short id;
    /** The folder holding the entry; -1 is the root. */
    public short parentId = -1;
    /** Entry flags: 1 folder, 2 the ".." row, 4 added by the user, 8 fixed, 16 direct. */
    public byte flags;
    public String name;
    public String url;
    /** Menu item: label, command code, type (16 back-step) and hint. */
    public String title;
    public byte code;
    public byte type;
    public String hint;
    public boolean enabled = true;
    /** Menu item: where it was drawn; -1 when it was not. */
    public short x = -1;
    public short y = -1;
    public short width = -1;
    public short height = -1;
    /** Menu item: its list and the circular ring of its siblings. */
    public Bookmark parent;
    public Bookmark child;
    public Bookmark next;
    public Bookmark prev;

    public Bookmark() {
    }
}
