package unnamed;

/** Short messages of the file pages, shown as toasts of the app. */
public class Alerts {
    /**
     * Shows the screen again after a step of a file page. It leaves nothing: a page that leaves
     * has done so already (FileBrowser.saveLocation), and after the Clear key's delete the page
     * stays while its question is open.
     */
    public static void goBack() {
        AppContext.getInstance().repaint();
    }

    public static void showGenericError() {
        AppContext.getInstance().showToast(StringTable.get(454));
    }

    public static void showMessage(String text) {
        AppContext.getInstance().showToast(text);
    }

    public static void showSuccess() {
        AppContext.getInstance().showToast(StringTable.get(455));
    }
}
