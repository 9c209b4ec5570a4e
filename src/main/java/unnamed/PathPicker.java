package unnamed;

/**
 * Shows a local path: a saved page (".uhtml") or an ".html" file as a page, a folder in the file
 * manager. Also holds the folders the pickers start in.
 */
public class PathPicker {
    /** Start folder of the file picker and of the directory picker, variant 0. */
    public static String lastRoot = "/";
    /** Start folder of the saved pages and of the directory picker, variant 1. */
    public static String lastAltRoot = "/";

    public AppContext owner;
    /** The path shown, "" before open. */
    private String path = "";

    public PathPicker(AppContext owner) {
        this.owner = owner;
    }

    /**
     * No feature of the local viewer's own menu (keyMode -122) is offered.
     */
    public static boolean hasFeature(int feature) {
        return false;
    }

    /**
     * The viewer lists no entries of its own, so there is no current entry and none is accepted.
     */
    public Entry currentEntry() {
        return null;
    }

    public boolean accepts(Entry entry) {
        return entry != null;
    }

    public String currentPath() {
        return this.path;
    }

    /**
     * An item named with a trailing '/' is a folder.
     */
    public boolean isFolder(Item item) {
        return item.name.endsWith("/");
    }

    public void enter(Item item) {
        open(this.path.substring(0, this.path.lastIndexOf('/') + 1) + item.name, null);
    }

    public void open(String path, FileBrowser caller) {
        this.path = path;
    }
}
