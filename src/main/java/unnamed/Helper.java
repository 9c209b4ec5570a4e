package unnamed;

/**
 * Help for the bookmark list (its context menu item "Help"): shows the list's keys as a message.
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
        AppContext.getInstance().showToast("5: open   1: menu   0: full screen   C: delete");
    }
}
