package unnamed;

/** Navigation settings: the wanted language pack, service addresses and the local file scheme. */
public class NaviManager {
    /** Set from the language pack (S569). */
    public static String adviseMenuUrl;
    /**
     * The language the program wants: the one of the pack it ships (/uclang.pk). The stored pack
     * is used while AppContext.loadedLanguage equals it.
     */
    public static String language = "en";
    /** Addresses of files on the phone; a file input showing one shows its file name instead. */
    public static String localScheme = "file:///";
    /** 1 once a route to the service servers is known. */
    public static int routeState;
    /** The service servers; [2] sends a link on (menu code 9). Empty: none. */
    public static String[] serverUrls = {"", "", ""};

    /**
     * Adds a bookmark row (type 59, the view's width, a line plus 8 px high) to form; its tuple
     * {bookmark index, row number} goes to BookmarkPage.paintItem.
     */
    public static void addRow(Form form, int bookmark, int row) {
        form.addRow(59, AppContext.viewWidth - (form.margin << 1), StringUtil.fontHeight(form.theme) + 8,
            new Object[]{new Integer(bookmark), new Integer(row)});
    }
}
