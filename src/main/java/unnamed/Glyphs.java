package unnamed;

/**
 * Shortcut glyphs of menu commands and the command an entry stands for. The browser window binds
 * no shortcut key to a menu command, so no item gets a glyph box, and a picker entry is enabled
 * by its own code.
 */
public class Glyphs {
    /** The command the entry id stands for; -1 means the item's own code (Menu.updateItemState). */
    public static int commandFor(int id) {
        return -1;
    }

    /** The shortcut keys of command code, drawn as boxes next to the item; null for none. */
    public static char[] glyphsFor(short code) {
        return null;
    }
}
