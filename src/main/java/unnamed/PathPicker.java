package unnamed;

/**
 * Opens a file of the phone (FileBrowser's Open): a saved page (".uhtml") or an ".html" file as a
 * page, other files through ResourceFetcher.handleClick, a folder in the file manager. Also holds
 * the folders the pickers start in.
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

    /** No feature of a local file view's own menu (keyMode -122; the program builds none) is offered. */
    public static boolean hasFeature(int feature) {
        return false;
    }

    /** The picker lists no entries of its own, so there is no current entry and none is accepted. */
    public Entry currentEntry() {
        return null;
    }

    public boolean accepts(Entry entry) {
        return false;
    }

    public String currentPath() {
        return this.path;
    }

    /** An item whose name (a path) ends with '/' is a folder. */
    public boolean isFolder(Item item) {
        return item.name.endsWith("/");
    }

    /** Shows the folder item names in the file manager. */
    public void enter(Item item) {
        FileBrowser.rootPath = item.name;
        this.owner.runCommand((byte) 3);
    }

    /**
     * Shows the file at path: a saved page (".uhtml") or an ".html"/".htm" file
     * (AppContext.isOpenable) is read as a page (HtmlReader) into the browser window under the file
     * manager, which is left first (caller, when given). Any other file goes to
     * ResourceFetcher.handleClick as an item (type 2) named by its path: a .jar is offered to the
     * phone to install, others cannot be opened here (S646).
     */
    public void open(String path, FileBrowser caller) {
        this.path = path;
        if (!AppContext.isOpenable(path)) {
            Item item = new Item();
            item.name = path;
            item.type = 2;
            ResourceFetcher.handleClick(item, this);
            return;
        }
        byte[] data;
        try {
            data = FileHandle.read(path);
        } catch (Exception e) {
            Alerts.showGenericError();
            return;
        }
        if (caller != null) caller.saveLocation();
        this.owner.activeWindow().addPage(HtmlReader.read(data, null, "file://" + path));
    }
}
