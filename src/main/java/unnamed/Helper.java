package unnamed;

/**
 * Help for the bookmark list (its context menu item "Help"): shows the list's keys (S46) as a
 * message.
 */
public class Helper {
    private static Helper instance;

    public static Helper getInstance() {
        if (instance == null) {
            instance = new Helper();
        }
        return instance;
    }

    public void show() {
        AppContext.getInstance().showToast(StringTable.get(46));
    }
}
