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

    public static void addRow(Form p0, int p1, int p2) {}
}
